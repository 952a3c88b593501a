/*
 * Declares an empty public class with no members or behavior.
 */
package com.melrorix.phonegap.plugin;

public class FaraCaptureActivity {
    
}
