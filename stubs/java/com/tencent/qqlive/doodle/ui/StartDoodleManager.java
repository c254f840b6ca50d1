/*
 * Stand-in for the doodle picture editor (com.tencent.qqlive.doodle), which no registry serves:
 * it takes the picked picture and hands it back unchanged, as the editor hands back its result.
 * The picture is found in the image memory cache under picPath (where the callers put it) or in
 * that file; it is saved to picPath (folders made as needed) and kept in the image cache under
 * that path, and onDoodleFinish(picPath, ...) follows on the main thread. A picture that can be
 * found nowhere ends in onDoodleError.
 */
package com.tencent.qqlive.doodle.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.lib.HttpDownloader;

import java.io.File;

public class StartDoodleManager {
	public interface OnDoodleFinishListener {
		void onDoodleFinish(String newPath, int requestId, ReportInfo reportInfo);

		void onDoodleError(int requestId);

		void onDoodleCancel(int requestId);
	}

	/** What the editor did to the picture: nothing, here. */
	public static class ReportInfo {
	}

	/** mode (how the editor opens) is not used: there is no editor to open. */
	public static void startDoodle(Activity activity, final String picPath, final int requestId,
			int mode, final OnDoodleFinishListener listener) {
		Bitmap bitmap = ImageDownLoader.getInstance().sycLoadImage(picPath);
		final boolean found = bitmap != null;
		if (found) {
			File file = new File(picPath);
			if (!file.isFile()) {
				File dir = file.getParentFile();
				if (dir != null) {
					dir.mkdirs();
				}
				HttpDownloader.saveFile(bitmap, dir == null ? "" : dir.getPath() + File.separator,
						file.getName(), 100, Bitmap.CompressFormat.JPEG);
			}
			ImageDownLoader.getInstance().addBitmapToMemoryCache(picPath, bitmap);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener == null) {
					return;
				}
				if (found) {
					listener.onDoodleFinish(picPath, requestId, new ReportInfo());
				} else {
					listener.onDoodleError(requestId);
				}
			}
		});
	}
}
