package com.melrorix.sharif;

/**
 * Projective map of the plane, set from four point pairs. The result of transformPoint is left in
 * result_x and result_y.
 */
public class PerspectiveTransform {
	public double result_x, result_y;
	// row-major 3x3 matrix: (x, y, 1) maps to (m[0..2], m[3..5], m[6..8]) times (x, y, 1)
	private double[] m = new double[9];

	public void init() {
		m = new double[] { 1, 0, 0, 0, 1, 0, 0, 0, 1 };
	}

	/**
	 * Sets the map that takes (x0,y0)..(x3,y3) to (x0p,y0p)..(x3p,y3p).
	 */
	public void quadrilateralToQuadrilateral(double x0, double y0, double x1, double y1, double x2, double y2,
			double x3, double y3, double x0p, double y0p, double x1p, double y1p, double x2p, double y2p,
			double x3p, double y3p) {
		double[] toSquare = adjoint(squareToQuadrilateral(x0, y0, x1, y1, x2, y2, x3, y3));
		double[] fromSquare = squareToQuadrilateral(x0p, y0p, x1p, y1p, x2p, y2p, x3p, y3p);
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 3; j++)
				m[i * 3 + j] = fromSquare[i * 3] * toSquare[j] + fromSquare[i * 3 + 1] * toSquare[3 + j]
						+ fromSquare[i * 3 + 2] * toSquare[6 + j];
	}

	/** The map that takes the unit square's corners (0,0), (1,0), (1,1), (0,1) to the four points. */
	private static double[] squareToQuadrilateral(double x0, double y0, double x1, double y1, double x2, double y2,
			double x3, double y3) {
		double dx3 = x0 - x1 + x2 - x3, dy3 = y0 - y1 + y2 - y3;
		double dx1 = x1 - x2, dx2 = x3 - x2, dy1 = y1 - y2, dy2 = y3 - y2;
		double denominator = dx1 * dy2 - dx2 * dy1;
		double g = (dx3 * dy2 - dx2 * dy3) / denominator;
		double h = (dx1 * dy3 - dx3 * dy1) / denominator;
		return new double[] { x1 - x0 + g * x1, x3 - x0 + h * x3, x0, y1 - y0 + g * y1, y3 - y0 + h * y3, y0, g, h, 1 };
	}

	private static double[] adjoint(double[] a) {
		return new double[] { a[4] * a[8] - a[5] * a[7], a[2] * a[7] - a[1] * a[8], a[1] * a[5] - a[2] * a[4],
				a[5] * a[6] - a[3] * a[8], a[0] * a[8] - a[2] * a[6], a[2] * a[3] - a[0] * a[5],
				a[3] * a[7] - a[4] * a[6], a[1] * a[6] - a[0] * a[7], a[0] * a[4] - a[1] * a[3] };
	}

	public void transformPoint(double x, double y) {
		double w = m[6] * x + m[7] * y + m[8];
		result_x = (m[0] * x + m[1] * y + m[2]) / w;
		result_y = (m[3] * x + m[4] * y + m[5]) / w;
	}

	/** Maps the n points from index offset of xIn, yIn into the same indices of xOut, yOut. */
	public void transformPoints(int[] xIn, int[] yIn, double[] xOut, double[] yOut, int n, int offset) {
		for (int i = offset; i < offset + n; i++) {
			transformPoint(xIn[i], yIn[i]);
			xOut[i] = result_x;
			yOut[i] = result_y;
		}
	}
}
