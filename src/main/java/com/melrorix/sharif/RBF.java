/*
 * Declares native methods backed by the library rbf, which the static initializer loads when the
 * class initializes.
 */
package com.melrorix.sharif;

public class RBF 
{
	static
	{
		System.loadLibrary("rbf");
	}
	public static native void createTransform(double[] inputX, double[] inputY, int[] outputX, int[] outputY, int numPoints);
	public static native void transformPoint(double x, double y, int[] output);
	public static native void transformPoints(double[] x, double[] y, int numPoints, int[] outputX, int[] outputY);
}
