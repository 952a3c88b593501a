package com.melrorix.sharif.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;

import com.melrorix.sharif.Melrorix;

import java.io.File;
import java.io.FileOutputStream;

public class Generate {

	/**
	 * Generates a melrorix on a png file
	 * 
	 * @param text text to encode
	 * @param codeType code type to generate
	 * @param colorMode color type
	 * @param robustness robustness level
	 * @param password encrypt algorithm pass
	 * @param squareSize squre size 
	 * @param fileName output filename
	 * @throws Exception 
	 */
	public static void generateMelrorix(String text, int codeType, int colorMode, int robustness, String password, int squareSize, String fileName) throws Exception {
		Melrorix melrorix = new Melrorix();
		byte[][] mtrx;
		try {
			mtrx = melrorix.generate(text, codeType, colorMode, robustness, false, password);

			int quietzone = 2;

			int countRow = mtrx.length;
			// Assumes the matrix has at least one row and that all rows are as long as row 0. An
			// empty matrix throws here.
			int countCol = mtrx[0].length;

			// The quiet zone adds two modules on each side. For example, a 21x21 matrix with
			// squareSize=10 gives (21+4)*10 = 250 px square.
			Bitmap TheBitmap = Bitmap.createBitmap((countCol + quietzone * 2) * squareSize, (countRow + quietzone * 2) * squareSize, Bitmap.Config.ARGB_8888);

			Canvas TheCanvas = new Canvas(TheBitmap);
			TheCanvas.drawColor(Color.WHITE);

			Paint MyPaint = new Paint();
			MyPaint.setColor(Color.WHITE);
			// Drawing on the Canvas
			TheCanvas.drawRect(0,0, TheBitmap.getWidth(), TheBitmap.getHeight(), MyPaint);
			
			int startCell = squareSize * quietzone;
			int CS_BLACK = Color.BLACK;
			int CS_RED = Color.rgb(255, 0, 127);
			int CS_GREEN = Color.rgb(127, 255, 0);
			int CS_BLUE = Color.rgb(0, 127, 255);
			for (int i = 0; i < countRow; i++) {
				for (int j = 0; j < countCol; j++) {
					// Zero cells stay white. Only the values 1 to 4 change the paint color.
					if (mtrx[i][j] != 0) {
						int X = startCell + (j * squareSize);
						int Y = startCell + (i * squareSize);
						
						if (mtrx[i][j] == 1) {
							MyPaint.setColor(CS_BLACK);
						} else if (mtrx[i][j] == 2) {
							MyPaint.setColor(CS_RED);
						} else if (mtrx[i][j] == 3) {
							MyPaint.setColor(CS_GREEN);
						} else if (mtrx[i][j] == 4) {
							MyPaint.setColor(CS_BLUE);
						}
						TheCanvas.drawRect(X, Y, X + squareSize, Y + squareSize, MyPaint);
					}

				}
			}

			String xfilename = Environment.getExternalStorageDirectory()+"/melrorix/";
			File folder = new File(xfilename);
			folder.mkdirs();

			xfilename = xfilename+fileName;
			File pictureFile = new File(xfilename);
			try {
				FileOutputStream fos = new FileOutputStream(pictureFile);
				// PNG is lossless, so the quality value 90 has no effect.
				TheBitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
				fos.close();
			} catch (Exception e) {
				throw e;
			}

		} catch (Exception e1) {
			throw e1;
		}

	}

}
