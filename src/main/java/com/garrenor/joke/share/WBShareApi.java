/*
 * Posts the inherited summary, jump URL and optional image to Sina Weibo through the OpenAPI
 * StatusesAPI. share stores the listener in a static field that WBShareActivity also reads, then
 * posts at once if the token is valid or after WBLoginManager.getToken succeeds; a cancelled or
 * failed token request reports nothing. A post is plain text when imgUrl is empty; otherwise the
 * image is downloaded and scaled on the thread pool and handler sends an image status, or text if
 * no image is available. mListener reports the result and clears the saved token on some error
 * codes.
 */
package com.garrenor.joke.share;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.joke.JokeApplication;
import com.garrenor.joke.R;
import com.garrenor.joke.account.WBLoginManager;
import com.garrenor.lib.BitmapUtils;
import com.garrenor.lib.ThreadPoolUtils;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.AccessTokenKeeper;
import com.sina.weibo.sdk.openapi.ErrorInfo;
import com.sina.weibo.sdk.openapi.StatusList;
import com.sina.weibo.sdk.openapi.StatusesAPI;

public class WBShareApi extends ShareAPI {

	/**
	 * Static, so each share call replaces the listener for every WBShareApi instance and for
	 * WBShareActivity; the latest caller receives the callbacks.
	 */
	public static OnShareListener onShareListener = null;

	public WBShareApi(Activity activity) {
		super(activity);
	}

	public void share(int type, final OnShareListener onShareListener) {
		WBShareApi.onShareListener = onShareListener;
		if (WBLoginManager.isTokenValid()) {
			share();
		} else {
			WBLoginManager.getToken(activity, new WBLoginManager.OnGetTokenListener() {

				@Override
				public void onSuccess() {
					share();
				}

				@Override
				public void onException() {
				}

				@Override
				public void onCancel() {
				}
			});
		}
	}

	private Bitmap shareBitmap = null;
	private static final int IMG_DATA_FINISH = 1;
	private static final int IMG_DATA_PREPARE = 2;
	private static final int IMG_DATA_FAILED = 3;
	/**
	 * A field initializer, so the handler binds to the Looper of the thread constructing this
	 * object; construct it on the main thread or another Looper thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case IMG_DATA_FINISH:
				sendImageMsg(getShareContent(), shareBitmap);
				break;
			case IMG_DATA_PREPARE:
				String imgUrl = (String) msg.obj;
				prepareThumb(imgUrl);
				break;
			case IMG_DATA_FAILED:
				sendTextMsg(getShareContent());
				break;
			}
		}
	};

	private void prepareThumb(final String imgUrl) {
		ThreadPoolUtils.execute(new Runnable() {

			@Override
			public void run() {
				shareBitmap = ImageDownLoader.getInstance().sycLoadImage(imgUrl);
				if (shareBitmap != null) {
					// Scaled with a limit of 1024 * 1024 = 1048576, eight times the one in
					// WBShareActivity; a null result falls back to a text post.
					shareBitmap = BitmapUtils.zoomOutBitmap(shareBitmap, 1024 * 1024);
				}
				if (shareBitmap == null) {
					handler.sendEmptyMessage(IMG_DATA_FAILED);
				} else {
					handler.sendEmptyMessage(IMG_DATA_FINISH);
				}
			}
		});
	}

	private String getShareContent() {
		// Overwrites the inherited summary field rather than a local copy, so after the call
		// summary holds the tagged, capped text plus URL; the tag and summary are cut to 120
		// characters before the URL is added.
		summary = "#" + activity.getResources().getString(R.string.app_name) + "#" + summary;
		if (summary.length() > 120) {
			summary = summary.substring(0, 120);
		}
		summary += " " + jumpUrl;
		return summary;
	}

	private void share() {
		if (!TextUtils.isEmpty(imgUrl)) {
			prepareThumb(imgUrl);
		} else {
			sendTextMsg(getShareContent());
		}
	}

	private Oauth2AccessToken mAccessToken;

	private StatusesAPI mStatusesAPI;

	/**
	 * 发送一条文字微博
	 */
	private void sendTextMsg(String content) {
		// 获取当前已保存过的 Token
		mAccessToken = AccessTokenKeeper.readAccessToken(activity);
		mStatusesAPI = new StatusesAPI(mAccessToken);
		// 发送文字微博
		mStatusesAPI.update(content, null, null, mListener);
	}

	/**
	 * 发送一条带图片的微博
	 */
	private void sendImageMsg(String content, Bitmap bitmap) {
		// 获取当前已保存过的 Token
		mAccessToken = AccessTokenKeeper.readAccessToken(activity);
		mStatusesAPI = new StatusesAPI(mAccessToken);
		// 发送图片微博
		mStatusesAPI.upload(content, bitmap, null, null, mListener);
	}

	/**
	 * 微博 OpenAPI 回调接口。
	 */
	private RequestListener mListener = new RequestListener() {
		@Override
		public void onComplete(String response) {
			if (!TextUtils.isEmpty(response)) {
				// Same prefix test as WBShareActivity's listener, but here no activity is finished
				// afterwards.
				if (response.startsWith("{\"statuses\"")) {
					// 调用 StatusList#parse 解析字符串成微博列表对象
					StatusList statuses = StatusList.parse(response);
					if (statuses != null) {
						int total_number = statuses.total_number;
					}
				} else if (response.startsWith("{\"created_at\"")) {
					if (WBShareApi.onShareListener != null) {
						WBShareApi.onShareListener.onShareSuccess();
					}
				} else {
					if (WBShareApi.onShareListener != null) {
						WBShareApi.onShareListener.onShareFailed();
					}
				}
			}
		}

		@Override
		public void onWeiboException(WeiboException e) {
			ErrorInfo info = ErrorInfo.parse(e.getMessage());
			// A missing or non-numeric error_code makes Integer.parseInt throw inside this try,
			// where it is ignored, so the failure callback below still fires.
			try {
				// 错误码大于 21101 时清除已保存的 Token
				if (info != null && Integer.parseInt(info.error_code) > 21101) {
					AccessTokenKeeper.clear(JokeApplication.getAppContext());
				}
			} catch (Exception exception) {

			}
			if (WBShareApi.onShareListener != null) {
				WBShareApi.onShareListener.onShareFailed();
			}
		}
	};
}
