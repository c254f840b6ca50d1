/*
 * Posts the inherited summary, jump URL and optional image to Tencent Weibo using the QQ login
 * session. share(listener) stores the listener, then posts at once or, when the QQ session is
 * invalid, goes through reShare, which logs in and then posts. A post is plain text when imgUrl is
 * empty. Otherwise the image is downloaded on the thread pool and the text and picture are sent
 * from the Handler's thread. TQQApiListener turns the reply's "ret" code into listener callbacks,
 * and code 100030 starts a fresh login followed by another send.
 */
package com.garrenor.joke.share;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;

import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.joke.R;
import com.garrenor.joke.account.QQLoginManager;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.ThreadPoolUtils;
import com.tencent.t.Weibo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class TWBShareApi extends ShareAPI {

	/**
	 * Created in the constructor with new Handler(), so it posts to the constructing thread's
	 * Looper; the constructor must run on a thread that has one, such as the main thread.
	 */
	private Handler handler = null;
	private Weibo mWeibo = null;
	private OnShareListener onShareListener = null;

	public TWBShareApi(Activity activity) {
		super(activity);
		handler = new Handler();
	}

	private String getShareContent() {
		// Built anew on each call, so a share sent again after a new login carries one tag and URL.
		String content = "#" + activity.getResources().getString(R.string.app_name)
				+ "#" + summary;
		// Only the tag and summary are capped at 120 characters, before the URL is appended, so
		// the link is never cut; with a 4-character app name the "#name#" tag takes 6 characters
		// and leaves 114 for the summary.
		if (content.length() > 120) {
			content = content.substring(0, 120);
		}
		content += " " + jumpUrl;
		return content;
	}

	private class TQQApiListener implements IUiListener {

		@Override
		public void onComplete(Object obj) {
			// Assumes the reply is a JSONObject; a reply without "ret" throws JSONException and is
			// reported as a failure.
			JSONObject response = (JSONObject) obj;
			try {
				int ret = response.getInt("ret");
				if (ret == 0) {
					if (onShareListener != null) {
						onShareListener.onShareSuccess();
					}
				} else if (ret == 100030) {
					reShare();
				} else if (onShareListener != null) {
					onShareListener.onShareFailed();
				}
			} catch (JSONException e) {
				if (onShareListener != null) {
					onShareListener.onShareFailed();
				}
			}
		}

		@Override
		public void onCancel() {
			if (onShareListener != null) {
				onShareListener.onShareFailed();
			}
		}

		@Override
		public void onError(UiError arg0) {
			if (onShareListener != null) {
				onShareListener.onShareFailed();
			}
		}
	}

	private void reShare() {
		QQLoginManager.doLogin(activity, new QQLoginManager.OnQQLoginListener() {

			@Override
			public void onSuccess() {
				// Calls share() directly on the login callback's thread, while the failure and
				// cancel paths below post to handler.
				share();
			}

			@Override
			public void onFailed() {
				handler.post(new Runnable() {

					@Override
					public void run() {
						if (onShareListener != null) {
							onShareListener.onShareFailed();
						}
					}
				});
			}

			@Override
			public void onCancel() {
				handler.post(new Runnable() {

					@Override
					public void run() {
						if (onShareListener != null) {
							onShareListener.onShareCanceled();
						}
					}
				});
			}
		}, true);

	}

	public void share(final OnShareListener onShareListener) {
		this.onShareListener = onShareListener;
		if (!QQLoginManager.getQQAuth().isSessionValid()) {
			reShare();
		} else {
			share();
		}
	}

	private void share() {
		// A new Weibo is built for each post so it uses the token from the latest login, including
		// one just made by reShare.
		mWeibo = new Weibo(activity, QQLoginManager.getQQAuth().getQQToken());
		if (TextUtils.isEmpty(imgUrl)) {
			mWeibo.sendText(getShareContent(), new TQQApiListener());
		} else {
			showWait();
			ThreadPoolUtils.execute(new Runnable() {

				@Override
				public void run() {
					final Bitmap bitmap = ImageDownLoader.getInstance()
							.sycLoadImage(imgUrl);
					handler.post(new Runnable() {

						@Override
						public void run() {
							if (bitmap == null) {
								if (onShareListener != null) {
									onShareListener.onShareFailed();
								}
							} else {
								// The bitmap only confirms that the download worked; sendPicText
								// gets a file path that AppUtils.getDefaultPath computes from the
								// same URL.
								String filePaht = AppUtils
										.getDefaultPath(imgUrl);
								mWeibo.sendPicText(getShareContent(), filePaht,
										new TQQApiListener());
							}
							hideWait();
						}
					});
				}
			});
		}

	}
}
