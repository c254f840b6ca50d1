/*
 * Helpers for the share thumbnail: zoomOutBitmap shrinks a bitmap until its pixel data is below a
 * byte limit, and bmpToByteArray encodes it to PNG or JPEG at quality 100. It can optionally
 * recycle the source, and it returns null for a null or recycled bitmap.
 */
package com.garrenor.lib;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;

public class BitmapUtils {

	public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle, boolean isPNG) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		
		byte[] result = null;
		
		if(bmp != null && !bmp.isRecycled()){
		    if(isPNG){
                bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		    }else{
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, output);
		    }
			
			// Recycling happens after compress, so the bytes are already in output; the caller
			// must not use bmp afterwards.
			if (needRecycle) {
				bmp.recycle();
			}
			
			result = output.toByteArray();
			try {
				output.close();
			} catch (Exception e) {
			}
		}

		return result;
	}

	public static Bitmap zoomOutBitmap(Bitmap bitmap, int maxSize) {
		Bitmap thumBitmap = bitmap;
		
		if (thumBitmap != null) {
			int imgHeight = thumBitmap.getHeight();
			int imgWidth = thumBitmap.getWidth();
			int imgRowBytes = thumBitmap.getRowBytes();
			int imgSize = imgHeight * imgRowBytes;
			// Pixel bytes shrink with the square of the scale. For example, a 200x200 bitmap with
			// 800 row bytes holds 160000 bytes; with a limit of 32768 the scale is
			// sqrt(0.2048)*0.99 ≈ 0.448, which gives about 90x90 and 32400 bytes. The 0.99 keeps
			// the result under the limit.
			if (imgSize >= maxSize) {
				Matrix matrix = new Matrix();
				float ratio = ((float) maxSize) / imgSize;
				ratio = (float) Math.sqrt(ratio) + 0.000001f;
				matrix.postScale(ratio * 0.99f, ratio * 0.99f);
				thumBitmap = Bitmap.createBitmap(thumBitmap, 0, 0, imgWidth,
						imgHeight, matrix, true);
			}
		}
		
		return thumBitmap;
	}
}
