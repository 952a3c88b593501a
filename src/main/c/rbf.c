/*
 * Native part of com.melrorix.sharif.RBF: an interpolating radial-basis warp (thin-plate spline
 * with an affine part) fitted to point pairs, then applied to points.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

static int n_points = 0;
static double *px = NULL, *py = NULL;
/* weights of the n kernels, then the affine part a0 + a1*x + a2*y; for x and for y */
static double *wx = NULL, *wy = NULL;

static double kernel(double dx, double dy)
{
	double r2 = dx * dx + dy * dy;
	return r2 > 0 ? 0.5 * r2 * log(r2) : 0;
}

/* Solves a*x = b for two right-hand sides by Gaussian elimination with partial pivoting. */
static void solve(double *a, double *b1, double *b2, int n)
{
	for (int c = 0; c < n; c++) {
		int p = c;
		for (int r = c + 1; r < n; r++)
			if (fabs(a[r * n + c]) > fabs(a[p * n + c]))
				p = r;
		if (p != c) {
			for (int k = 0; k < n; k++) {
				double t = a[c * n + k]; a[c * n + k] = a[p * n + k]; a[p * n + k] = t;
			}
			double t = b1[c]; b1[c] = b1[p]; b1[p] = t;
			t = b2[c]; b2[c] = b2[p]; b2[p] = t;
		}
		for (int r = c + 1; r < n; r++) {
			double f = a[r * n + c] / a[c * n + c];
			for (int k = c; k < n; k++)
				a[r * n + k] -= f * a[c * n + k];
			b1[r] -= f * b1[c];
			b2[r] -= f * b2[c];
		}
	}
	for (int r = n - 1; r >= 0; r--) {
		for (int k = r + 1; k < n; k++) {
			b1[r] -= a[r * n + k] * b1[k];
			b2[r] -= a[r * n + k] * b2[k];
		}
		b1[r] /= a[r * n + r];
		b2[r] /= a[r * n + r];
	}
}

static void warp(double x, double y, double *ox, double *oy)
{
	double sx = wx[n_points] + wx[n_points + 1] * x + wx[n_points + 2] * y;
	double sy = wy[n_points] + wy[n_points + 1] * x + wy[n_points + 2] * y;
	for (int i = 0; i < n_points; i++) {
		double k = kernel(x - px[i], y - py[i]);
		sx += wx[i] * k;
		sy += wy[i] * k;
	}
	*ox = sx;
	*oy = sy;
}

/* Fits the warp to the points at indices 4 to 3+numPoints: slots 0 to 3 hold the corners. */
JNIEXPORT void JNICALL Java_com_melrorix_sharif_RBF_createTransform(JNIEnv *env, jclass cls,
		jdoubleArray inputX, jdoubleArray inputY, jintArray outputX, jintArray outputY, jint numPoints)
{
	int n = numPoints, m = numPoints + 3;
	jdouble *ix = (*env)->GetDoubleArrayElements(env, inputX, NULL);
	jdouble *iy = (*env)->GetDoubleArrayElements(env, inputY, NULL);
	jint *ox = (*env)->GetIntArrayElements(env, outputX, NULL);
	jint *oy = (*env)->GetIntArrayElements(env, outputY, NULL);
	double *a = calloc((size_t) m * m, sizeof(double));

	n_points = n;
	px = realloc(px, n * sizeof(double));
	py = realloc(py, n * sizeof(double));
	wx = realloc(wx, m * sizeof(double));
	wy = realloc(wy, m * sizeof(double));
	memset(wx, 0, m * sizeof(double));
	memset(wy, 0, m * sizeof(double));
	for (int i = 0; i < n; i++) {
		px[i] = ix[i + 4];
		py[i] = iy[i + 4];
		wx[i] = ox[i + 4];
		wy[i] = oy[i + 4];
	}
	for (int i = 0; i < n; i++) {
		for (int j = 0; j < n; j++)
			a[i * m + j] = kernel(px[i] - px[j], py[i] - py[j]);
		a[i * m + n] = a[n * m + i] = 1;
		a[i * m + n + 1] = a[(n + 1) * m + i] = px[i];
		a[i * m + n + 2] = a[(n + 2) * m + i] = py[i];
	}
	solve(a, wx, wy, m);
	free(a);
	(*env)->ReleaseDoubleArrayElements(env, inputX, ix, JNI_ABORT);
	(*env)->ReleaseDoubleArrayElements(env, inputY, iy, JNI_ABORT);
	(*env)->ReleaseIntArrayElements(env, outputX, ox, JNI_ABORT);
	(*env)->ReleaseIntArrayElements(env, outputY, oy, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_melrorix_sharif_RBF_transformPoint(JNIEnv *env, jclass cls,
		jdouble x, jdouble y, jintArray output)
{
	double ox, oy;
	jint out[2];
	warp(x, y, &ox, &oy);
	out[0] = (jint) lround(ox);
	out[1] = (jint) lround(oy);
	(*env)->SetIntArrayRegion(env, output, 0, 2, out);
}

JNIEXPORT void JNICALL Java_com_melrorix_sharif_RBF_transformPoints(JNIEnv *env, jclass cls,
		jdoubleArray x, jdoubleArray y, jint numPoints, jintArray outputX, jintArray outputY)
{
	jdouble *ix = (*env)->GetDoubleArrayElements(env, x, NULL);
	jdouble *iy = (*env)->GetDoubleArrayElements(env, y, NULL);
	jint *ox = (*env)->GetIntArrayElements(env, outputX, NULL);
	jint *oy = (*env)->GetIntArrayElements(env, outputY, NULL);
	for (int i = 0; i < numPoints; i++) {
		double wxp, wyp;
		warp(ix[i], iy[i], &wxp, &wyp);
		ox[i] = (jint) lround(wxp);
		oy[i] = (jint) lround(wyp);
	}
	(*env)->ReleaseDoubleArrayElements(env, x, ix, JNI_ABORT);
	(*env)->ReleaseDoubleArrayElements(env, y, iy, JNI_ABORT);
	(*env)->ReleaseIntArrayElements(env, outputX, ox, 0);
	(*env)->ReleaseIntArrayElements(env, outputY, oy, 0);
}
