package com.melrorix.home;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
