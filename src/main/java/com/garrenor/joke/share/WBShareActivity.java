/*
 * Runs the Sina Weibo share flow as an Activity that reads a ShareInfo from the SHARE_INFO extra
 * and reports outcomes through the static WBShareApi.onShareListener. onCreate requests a token
 * when the saved one is invalid, and onResume finishes the activity on every resume after the
 * first. share(ShareInfo) posts a text status, or downloads and scales a thumbnail on the thread
 * pool and lets handler post an image status, falling back to text when no image is available.
 * mListener then reports and finishes. onResponse maps client reply codes to the same listener,
 * and other helpers build WeiboMultiMessage media objects and check for a supporting Weibo client.
 */
package com.garrenor.joke.share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Window;

import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.joke.R;
import com.garrenor.joke.account.WBLoginManager;
import com.garrenor.lib.BitmapUtils;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.ui.CustomAlertDialog;
import com.sina.weibo.sdk.api.MusicObject;
import com.sina.weibo.sdk.api.VideoObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.ApiUtils;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.VersionCheckHandler;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.AccessTokenKeeper;
import com.sina.weibo.sdk.openapi.StatusList;
import com.sina.weibo.sdk.openapi.StatusesAPI;
import com.sina.weibo.sdk.utils.Utility;

public class WBShareActivity extends Activity implements IWeiboHandler.Response {

	public static final String SHARE_INFO = "SHARE_INFO";
	private final static String TAG = "WBShareActivity";

	private ShareInfo shareInfo = null;
	/**
	 * Lets the first showing keep the activity open, while any later onResume closes it.
	 */
	private boolean isFirstResume = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Intent intent = getIntent();
		// shareInfo stays null when the extra is missing, and getShareContent and the media-object
		// builders dereference it, so the launching intent must carry SHARE_INFO.
		if (intent != null && intent.hasExtra(SHARE_INFO)) {
			shareInfo = intent.getParcelableExtra(SHARE_INFO);
		}
		if (!WBLoginManager.isTokenValid()) {
			// The token callbacks are empty, so getting a token here starts no share and sends no
			// listener callback.
			WBLoginManager.getToken(this, new WBLoginManager.OnGetTokenListener() {

				@Override
				public void onSuccess() {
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

	private boolean isAppInstalled() {
		WeiboMultiMessage weiboMessage = new WeiboMultiMessage();

		// 微博客户端调用支持分享
		weiboMessage.mediaObject = getWebpageObj();
		// getWebpageObj reads shareBitmap, which is still null unless prepareThumb has finished,
		// so this probe message may carry no thumbnail.
		return isInstallSupportWbApp(weiboMessage);
	}

	/**
	 * 检测是否安装了支持该消息的微博客户端
	 */
	private boolean isInstallSupportWbApp(WeiboMessage msg) {
		// Returns false when no Weibo client is found or its version check rejects the message;
		// the WeiboMultiMessage overload below does the same, and Java picks it for isAppInstalled
		// and sendShareMessage because their argument's static type is WeiboMultiMessage.
		boolean ret = false;
		ApiUtils.WeiboInfo mWeiboInfo = ApiUtils.queryWeiboInfo(this);
		if (mWeiboInfo != null) {
			VersionCheckHandler mVersionCheckHandler = new VersionCheckHandler(
					mWeiboInfo.packageName);
			if (mVersionCheckHandler.check(this, msg)) {
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * 检测是否安装了支持该消息的微博客户端
	 */
	private boolean isInstallSupportWbApp(WeiboMultiMessage msg) {
		boolean ret = false;
		ApiUtils.WeiboInfo mWeiboInfo = ApiUtils.queryWeiboInfo(this);
		if (mWeiboInfo != null) {
			VersionCheckHandler mVersionCheckHandler = new VersionCheckHandler(
					mWeiboInfo.packageName);
			if (mVersionCheckHandler.check(this, msg)) {
				ret = true;
			}
		}
		return ret;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (isFirstResume) {
			isFirstResume = false;
		} else {
			finish();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	public void onResponse(BaseResponse baseResp) {
		// 0: 成功, 1: 取消, 2: 失败
		switch (baseResp.errCode) {
		case 0:
			// The listener lives in WBShareApi's static field, set by WBShareApi.share, so this
			// activity reports to whichever caller shared last.
			if (WBShareApi.onShareListener != null) {
				WBShareApi.onShareListener.onShareSuccess();
			}
			break;
		case 1:
			if (WBShareApi.onShareListener != null) {
				WBShareApi.onShareListener.onShareCanceled();
			}
			break;
		case 2:
			if (WBShareApi.onShareListener != null) {
				WBShareApi.onShareListener.onShareFailed();
			}
			break;
		}

		// Finishes for every errCode, including codes outside 0 to 2, which close the activity
		// without any listener callback.
		finish();
	}

	private Bitmap shareBitmap = null;
	private static final int IMG_DATA_FINISH = 1;
	private static final int IMG_DATA_PREPARE = 2;
	private static final int IMG_DATA_FAILED = 3;
	/**
	 * Built as a field initializer, so it binds to the Looper of the thread creating the activity,
	 * and its messages run there; IMG_DATA_PREPARE expects the image URL as msg.obj.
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
				// shareBitmap is written here on a pool thread and read by handler's
				// IMG_DATA_FINISH case, so it is set before that message is sent.
				shareBitmap = ImageDownLoader.getInstance().sycLoadImage(imgUrl);
				if (shareBitmap != null) {
					// A null result from zoomOutBitmap also sends IMG_DATA_FAILED, so the share
					// falls back to text; the limit 128 * 1024 = 131072 is one eighth of the one
					// WBShareApi uses.
					shareBitmap = BitmapUtils.zoomOutBitmap(shareBitmap, 128 * 1024);
				}
				if (shareBitmap == null) {
					handler.sendEmptyMessage(IMG_DATA_FAILED);
				} else {
					handler.sendEmptyMessage(IMG_DATA_FINISH);
				}
			}
		});
	}

	/**
	 * 检测微博客户端后构建多媒体分享消息。
	 * 
	 * @see {@link #isInstallSupportWbApp}
	 * @see {@link #sendMultiMessage}
	 */
	private void sendShareMessage(boolean hasText, boolean hasImage, boolean hasWebpage, boolean hasMusic,
			boolean hasVideo, boolean hasVoice) {
		// check to see if weibo app installed
		// 创建微博分享消息对象
		WeiboMultiMessage weiboMessage = new WeiboMultiMessage();

		// 微博客户端调用支持分享
		weiboMessage.mediaObject = getWebpageObj();
		// When no supporting client is found, nothing is sent and no listener callback fires.
		if (isInstallSupportWbApp(weiboMessage)) {
			sendMultiMessage(hasText, hasImage, hasWebpage, hasMusic, hasVideo, hasVoice);
		}

	}

	/**
	 * 构建包含 {@link WebpageObject}、{@link MusicObject} 或 {@link VideoObject} 的消息请求
	 * 
	 * @see {@link #getMusicObj}
	 * @see {@link #getVideoObj}
	 * @see {@link #getWebpageObj}
	 */
	private void sendMultiMessage(boolean hasText, boolean hasImage, boolean hasWebpage, boolean hasMusic,
			boolean hasVideo, boolean hasVoice) {
		WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
		// 1. 初始化微博的分享消息
		if (hasWebpage) {
			// The checks run in the order webpage, music, video, each replacing mediaObject, so
			// with hasWebpage and hasVideo both true the video object is kept.
			weiboMessage.mediaObject = getWebpageObj();
		}
		if (hasMusic) {
			weiboMessage.mediaObject = getMusicObj();
		}
		if (hasVideo) {
			weiboMessage.mediaObject = getVideoObj();
		}
		// 初始化从第三方到微博的消息请求
		SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
		request.transaction = String.valueOf(System.currentTimeMillis());
		request.multiMessage = weiboMessage;

	}

	/**
	 * 创建多媒体（网页）消息对象。
	 * 
	 * @return 多媒体（网页）消息对象。
	 */
	private WebpageObject getWebpageObj() {
		WebpageObject mediaObject = new WebpageObject();
		// A fresh GUID on each call gives each media object its own identify value; the music and
		// video builders do the same.
		mediaObject.identify = Utility.generateGUID();
		mediaObject.title = shareInfo.getTitle();
		mediaObject.description = shareInfo.getSummary();

		// 设置 Bitmap 类型的图片到网页对象里
		mediaObject.setThumbImage(shareBitmap);
		mediaObject.actionUrl = shareInfo.getJumpUrl();
		mediaObject.defaultText = shareInfo.getSummary();
		return mediaObject;
	}

	/**
	 * 创建多媒体（音乐）消息对象。
	 * 
	 * @return 多媒体（音乐）消息对象。
	 */
	private MusicObject getMusicObj() {
		// 创建媒体消息
		MusicObject musicObject = new MusicObject();
		musicObject.identify = Utility.generateGUID();
		musicObject.title = shareInfo.getTitle();
		musicObject.description = shareInfo.getSummary();

		// 设置 Bitmap 类型的图片到音乐对象里
		musicObject.setThumbImage(shareBitmap);
		musicObject.actionUrl = shareInfo.getJumpUrl();
		musicObject.dataUrl = "www.weibo.com";
		musicObject.dataHdUrl = "www.weibo.com";
		musicObject.duration = 10;
		musicObject.defaultText = shareInfo.getSummary();
		return musicObject;
	}

	/**
	 * 创建多媒体（视频）消息对象。
	 * 
	 * @return 多媒体（视频）消息对象。
	 */
	private VideoObject getVideoObj() {
		// 创建媒体消息
		VideoObject videoObject = new VideoObject();
		videoObject.identify = Utility.generateGUID();
		videoObject.title = shareInfo.getTitle();
		videoObject.description = shareInfo.getSummary();

		// 设置 Bitmap 类型的图片到视频对象里
		videoObject.setThumbImage(shareBitmap);
		videoObject.actionUrl = shareInfo.getJumpUrl();
		videoObject.dataUrl = "www.weibo.com";
		videoObject.dataHdUrl = "www.weibo.com";
		videoObject.duration = 10;
		// Unlike the webpage and music objects, the video's default text is the app name rather
		// than the summary.
		videoObject.defaultText = getResources().getString(R.string.app_name);
		return videoObject;
	}

	private String getShareContent() {
		String summary = shareInfo.getSummary();
		String jumpUrl = shareInfo.getJumpUrl();
		summary = "#" + getResources().getString(R.string.app_name) + "#" + summary;
		// Only the local copy is capped, so shareInfo keeps its original summary and each call
		// rebuilds the same text; with a 4-character app name the 6-character tag leaves 84 of the
		// 90 characters for the summary before the space and URL.
		if (summary.length() > 90) {
			summary = summary.substring(0, 90);
		}
		return summary + " " + jumpUrl;
	}

	private void share(ShareInfo shareInfo) {
		// A non-empty image URL goes through prepareThumb and handler, which post an image status,
		// or plain text if the download or scaling fails.
		if (!TextUtils.isEmpty(shareInfo.getImgUrl())) {
			prepareThumb(shareInfo.getImgUrl());
		} else {
			sendTextMsg(getShareContent());
		}
	}

	private CustomAlertDialog mDialog;

	private Oauth2AccessToken mAccessToken;

	private StatusesAPI mStatusesAPI;

	/**
	 * 发送一条文字微博
	 */
	private void sendTextMsg(String content) {
		// 获取当前已保存过的 Token
		mAccessToken = AccessTokenKeeper.readAccessToken(this);
		// The token is re-read from AccessTokenKeeper on each send, so the latest saved token is
		// used.
		mStatusesAPI = new StatusesAPI(mAccessToken);
		// 发送文字微博
		mStatusesAPI.update(content, null, null, mListener);
	}

	/**
	 * 发送一条带图片的微博
	 */
	private void sendImageMsg(String content, Bitmap bitmap) {

		// 获取当前已保存过的 Token
		mAccessToken = AccessTokenKeeper.readAccessToken(this);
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
				// Replies are told apart by prefix: a status list sends no callback, a reply
				// starting with "created_at" counts as the posted status and reports success, any
				// other text reports failure, and an empty reply sends nothing; each case still
				// finishes below.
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
			finish();
		}

		@Override
		public void onWeiboException(WeiboException e) {
			if (WBShareApi.onShareListener != null) {
				WBShareApi.onShareListener.onShareFailed();
			}
			finish();
		}

	};
}
