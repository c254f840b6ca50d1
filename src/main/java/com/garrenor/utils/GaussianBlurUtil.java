/*
 * Blurs a bitmap by averaging 21 pixels (radius 10) along each line, with three passes in each
 * direction. BoxBlurFilter copies the pixels into an int array, and each pass calls blur twice.
 * The first call averages the rows and writes them transposed; the second does the same to that
 * result, so the image ends upright again in inPixels.
 */
package com.garrenor.utils;

import android.graphics.Bitmap;

/**
 * 模糊处理，多次盒式模糊近似高斯模糊
 */
public class GaussianBlurUtil {
	/**
	 * 水平和垂直方向的模糊半径
	 */
	private static final int RADIUS = 10;
	/**
	 * 模糊次数，三次盒式模糊已很接近高斯模糊
	 */
	private static final int ITERATIONS = 3;

	/**
	 * 返回模糊后的新图，原图不变。可在后台线程调用
	 * 
	 * @param src
	 *            为null时返回null
	 */
	public static Bitmap BoxBlurFilter(Bitmap src) {
		if (src == null) {
			return null;
		}
		int width = src.getWidth();
		int height = src.getHeight();
		int[] inPixels = new int[width * height];
		int[] outPixels = new int[width * height];
		src.getPixels(inPixels, 0, width, 0, 0, width, height);
		for (int i = 0; i < ITERATIONS; i++) {
			// 每次先横向模糊并转置，再对转置结果做同样处理，两次后方向复原
			blur(inPixels, outPixels, width, height, RADIUS);
			blur(outPixels, inPixels, height, width, RADIUS);
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(inPixels, 0, width, 0, 0, width, height);
		return bitmap;
	}

	/**
	 * 对每一行做半径为radius的盒式模糊(边缘取最近像素)，结果转置写入out
	 */
	private static void blur(int[] in, int[] out, int width, int height, int radius) {
		int tableSize = 2 * radius + 1;
		int inIndex = 0;
		for (int y = 0; y < height; y++) {
			int outIndex = y;
			int ta = 0, tr = 0, tg = 0, tb = 0;

			// Primes the window for x = 0. Indices below 0 clamp to the first pixel, so it is
			// counted 11 times.
			for (int i = -radius; i <= radius; i++) {
				int rgb = in[inIndex + clamp(i, 0, width - 1)];
				ta += (rgb >>> 24) & 0xff;
				tr += (rgb >> 16) & 0xff;
				tg += (rgb >> 8) & 0xff;
				tb += rgb & 0xff;
			}

			for (int x = 0; x < width; x++) {
				out[outIndex] = ((ta / tableSize) << 24) | ((tr / tableSize) << 16)
						| ((tg / tableSize) << 8) | (tb / tableSize);

				// Slides the window one step by adding the pixel that enters on the right and
				// subtracting the one that leaves on the left, both clamped to the row; each sum
				// stays at most 21 × 255.
				int i1 = Math.min(x + radius + 1, width - 1);
				int i2 = Math.max(x - radius, 0);
				int rgb1 = in[inIndex + i1];
				int rgb2 = in[inIndex + i2];

				ta += ((rgb1 >>> 24) & 0xff) - ((rgb2 >>> 24) & 0xff);
				tr += ((rgb1 >> 16) & 0xff) - ((rgb2 >> 16) & 0xff);
				tg += ((rgb1 >> 8) & 0xff) - ((rgb2 >> 8) & 0xff);
				tb += (rgb1 & 0xff) - (rgb2 & 0xff);
				// This is the transpose: the next pixel of this row goes to the next row of out.
				outIndex += height;
			}
			inIndex += width;
		}
	}

	private static int clamp(int x, int a, int b) {
		return (x < a) ? a : (x > b) ? b : x;
	}
}
