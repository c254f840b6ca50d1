/*
 * Builds the intents that pick and crop square photos, and reads or saves the resulting images.
 * The three intent builders share putCropExtras, which asks for a 480 × 480 JPEG written to
 * outPath. getSelectPicBitmap uses readStream and getPicFromBytes to decode a picked image off the
 * main thread. saveBitmapToSD loads the image on a pool thread and reports the outcome back on the
 * main thread.
 */
package com.garrenor.utils;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.joke.JokeApplication;
import com.garrenor.joke.R;
import com.garrenor.lib.AppConfig;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Config;
import com.garrenor.lib.HttpDownloader;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.view.MyToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

/**
 * 选图、裁剪、图片读取与保存
 */
public class PhotoUtils {
	/**
	 * 保存到相册的图片所在目录，在Config.getSDPath()之下
	 */
	private static final String SAVE_DIR = "photo/";
	/**
	 * 裁剪输出的边长
	 */
	private static final int CROP_SIZE = 480;

	/**
	 * 从相册选图并裁剪成正方形，结果写到outPath
	 */
	public static Intent getSelectAlbumIntent(String outPath) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setType("image/*");
		putCropExtras(intent, outPath);
		return intent;
	}

	/**
	 * 裁剪拍照得到的图片，结果写到outPath
	 */
	public static Intent getCropImageIntent(Bitmap data, String outPath) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setType("image/*");
		intent.putExtra("data", data);
		putCropExtras(intent, outPath);
		return intent;
	}

	/**
	 * 裁剪uri指向的图片，结果写到outPath
	 */
	public static Intent getCropImageIntent(Uri uri, String outPath) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// Lets the receiving crop activity read uri with this app's access.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		putCropExtras(intent, outPath);
		return intent;
	}

	private static void putCropExtras(Intent intent, String outPath) {
		File outFile = new File(outPath);
		// Creates the output's parent folder first, so the crop result has a place to be written.
		AppUtils.creatSDDir(outFile.getParent());
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", CROP_SIZE);
		intent.putExtra("outputY", CROP_SIZE);
		intent.putExtra("scale", true);
		// With "return-data" false and EXTRA_OUTPUT set, the crop result goes to the file at
		// outPath rather than into the result intent.
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(outFile));
	}

	/**
	 * 取选图返回的图片：返回数据里直接带的"data"，或者从返回的uri解码。失败返回null，需在后台线程调用
	 */
	public static Bitmap getSelectPicBitmap(Intent data) {
		Bitmap photo = null;
		try {
			// A bitmap in the "data" extra is used as it is; otherwise the picked uri is read
			// whole and decoded.
			photo = data.getParcelableExtra("data");
			if (photo == null) {
				InputStream in = JokeApplication.getAppContext().getContentResolver()
						.openInputStream(data.getData());
				byte[] content = readStream(in);
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
				photo = getPicFromBytes(content, opt);
			}
		} catch (Throwable e) {
			// Catching Throwable also turns a null intent, a missing uri, an unreadable stream or
			// an OutOfMemoryError into a null result.
			photo = null;
		}
		return photo;
	}

	/**
	 * 读出流的全部内容，读完关闭流
	 */
	public static byte[] readStream(InputStream inStream) throws Exception {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[4096];
			int len;
			// Reads 4 KB at a time until read returns -1; the finally block closes the stream even
			// when a read throws.
			while ((len = inStream.read(buffer)) != -1) {
				outStream.write(buffer, 0, len);
			}
		} finally {
			inStream.close();
		}
		return outStream.toByteArray();
	}

	public static Bitmap getPicFromBytes(byte[] bytes, BitmapFactory.Options opts) {
		// decodeByteArray returns null for bytes it cannot decode.
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
	}

	/**
	 * 把图片(优先取缓存)保存到SD卡并通知相册，过程和结果用toast提示
	 */
	public static void saveBitmapToSD(final String url) {
		// Created on the calling thread but bound to the main looper, so the result toast shows on
		// the UI thread.
		final Handler handler = new Handler(Looper.getMainLooper());
		MyToast.showToast(AppConfig.getConfigTips(
				AppConfig.SharedPreferencesKey.photo_preview_loading_pic,
				R.string.photo_preview_loading_pic), 1000);
		ThreadPoolUtils.execute(new Runnable() {

			@Override
			public void run() {
				boolean suc = false;
				Bitmap bitmap = ImageDownLoader.getInstance().sycLoadImage(url);
				if (bitmap != null) {
					String dir = Config.getSDPath() + SAVE_DIR;
					String name = System.currentTimeMillis() + ".jpg";
					HttpDownloader.saveFile(bitmap, dir, name, 100,
							Bitmap.CompressFormat.JPEG);
					File file = new File(dir + name);
					// Success is judged by the file on disk, not by saveFile: the file must exist
					// and hold at least one byte.
					if (file.exists() && file.length() > 0) {
						suc = true;
						// Asks the media scanner to index the new file so it appears in the
						// gallery.
						MediaScannerConnection.scanFile(JokeApplication.getAppContext(),
								new String[] { file.getPath() }, null, null);
					}
				}
				final boolean saved = suc;
				handler.post(new Runnable() {

					@Override
					public void run() {
						if (saved) {
							MyToast.showToast(AppConfig.getConfigTips(
									AppConfig.SharedPreferencesKey.photo_preview_save_success,
									R.string.photo_preview_save_success), 1000);
						} else {
							MyToast.showToast(AppConfig.getConfigTips(
									AppConfig.SharedPreferencesKey.photo_preview_save_error,
									R.string.photo_preview_save_error), 1000);
						}
					}
				});
			}
		});
	}
}
