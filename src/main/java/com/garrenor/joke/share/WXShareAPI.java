/*
 * Shares a web page to WeChat, into a chat session or onto the timeline, with a thumbnail built
 * from the inherited imgUrl. share stores the target and listener, shows a wait indicator when an
 * image URL is set, and posts IMG_DATA_PREPARE so the handler starts prepareThumb. prepareThumb
 * runs on a pool thread: it loads the image synchronously, falls back to the app icon, shrinks it
 * below 32 KB of pixel data, encodes it and calls shareWebPage. It then posts FINISH or FAILED
 * back to the handler, which hides the wait indicator and, on failure, tells the listener. The
 * inherited title, summary, jumpUrl and activity must be set before share is called.
 */
package com.garrenor.joke.share;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.joke.R;
import com.garrenor.lib.BitmapUtils;
import com.garrenor.lib.ThreadPoolUtils;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXVideoObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import static com.garrenor.joke.wxapi.WXConstants.APP_ID;

public class WXShareAPI extends ShareAPI {
	/**
	 * isInstallWeixin compares the API level that WeChat reports against this constant; any lower
	 * level makes it return false.
	 */
	private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;

	/**
	 * SHARE_TO_WEIXIN_FRIEND sends to a chat session. Any other value sends to the timeline.
	 */
	private int shareType = ShareType.SHARE_TO_WEIXIN_FRIEND;

	/**
	 * Static, so every instance shares one listener and each share call replaces it; only the
	 * FAILED branch of the handler calls it.
	 */
	public static OnShareListener onShareListener = null;

	public WXShareAPI(Activity activity) {
		super(activity);
	}

	/**
	 * Returns at once; the thumbnail and the send happen later through the handler and the thread
	 * pool.
	 */
	public void share(int type, OnShareListener listener) {
		shareType = type;
		onShareListener = listener;

		if (!TextUtils.isEmpty(imgUrl)) {
			showWait();
		}

		// The handler reacts to this message by calling prepareThumb, which moves the blocking
		// image load onto a pool thread.
		handler.sendEmptyMessage(IMG_DATA_PREPARE);
	}

	private static final int IMG_DATA_FINISH = 1;
	private static final int IMG_DATA_PREPARE = 2;
	private static final int IMG_DATA_FAILED = 3;

	/**
	 * A no-argument Handler binds to the looper of the thread that constructs this object, so the
	 * FINISH and FAILED messages posted from the pool thread are handled on that thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case IMG_DATA_PREPARE:
				prepareThumb();
				break;
			case IMG_DATA_FINISH:
				hideWait();
				break;
			case IMG_DATA_FAILED:
				hideWait();

				if(onShareListener != null){
					onShareListener.onShareFailed();
				}
				break;
			}
		}
	};

	/**
	 * Written by the pool thread in prepareThumb and read there; one instance reuses the field
	 * across shares.
	 */
	private byte [] imgData;
	
	private void prepareThumb() {
		ThreadPoolUtils.execute(new Runnable() {
			@Override
			public void run() {
				boolean isPNG = false;
				// A thumbnail of an earlier share on this object is not sent again.
				imgData = null;
				// A blocking load, so it must stay off the handler's thread; a null result means
				// the image could not be loaded.
				Bitmap thumb = ImageDownLoader.getInstance().sycLoadImage(imgUrl);
				if(thumb == null){
					// The icon is a local bitmap, so it is encoded as PNG and recycled after
					// encoding.
					thumb =  BitmapFactory.decodeResource(activity.getResources(),R.drawable.icon);
					isPNG = true;
				}
				
				if(thumb != null){
					// Returns the same bitmap when it already holds less than 32768 bytes of pixel
					// data; otherwise it returns a smaller copy.
					Bitmap zoomed = BitmapUtils.zoomOutBitmap(thumb, 32 * 1024);
					// Recycles only a bitmap made here, not the one that the memory cache still holds.
					imgData = BitmapUtils.bmpToByteArray(zoomed, isPNG || zoomed != thumb, isPNG);
				}
				
				// Null when the icon could not be decoded either, or when encoding returned
				// nothing.
				if(imgData == null){
					handler.sendEmptyMessage(IMG_DATA_FAILED);
				}else{
					// The request is sent from the pool thread before FINISH is posted, so the
					// wait indicator is hidden only after sendReq returns.
					shareWebPage(title, summary, jumpUrl, imgData);
					
					handler.sendEmptyMessage(IMG_DATA_FINISH);
				}
			}
		});
	}

	/**
	 * Builds a web page message in which jumpUrl is the page, title and summary are the text and
	 * thumbData is the thumbnail. Any shareType other than SHARE_TO_WEIXIN_FRIEND selects the
	 * timeline.
	 */
	private void shareWebPage(String title, String summary, String jumpUrl,
			byte[] thumbData) {
		IWXAPI mIWXApi = WXAPIFactory.createWXAPI(activity, APP_ID);
		mIWXApi.registerApp(APP_ID);

		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = jumpUrl;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = title;
		msg.description = summary;
		msg.thumbData = thumbData;

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The transaction is "webpage" followed by the current time in milliseconds.
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		if (shareType == ShareType.SHARE_TO_WEIXIN_FRIEND) {
			req.scene = SendMessageToWX.Req.WXSceneSession;
		} else {
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
		}

		mIWXApi.sendReq(req);
	}

	/**
	 * Sends an image referenced by its URL, with imgData as the thumbnail; the scene is chosen by
	 * the same rule as in shareWebPage.
	 */
	private void shareImage(String imgUrl, byte[] imgData) {
		IWXAPI mIWXApi = WXAPIFactory.createWXAPI(activity, APP_ID);
		mIWXApi.registerApp(APP_ID);

		WXImageObject imgObj = new WXImageObject();
		imgObj.imageUrl = imgUrl;

		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = imgObj;
		msg.thumbData = imgData;

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("img");
		req.message = msg;
		if (shareType == ShareType.SHARE_TO_WEIXIN_FRIEND) {
			req.scene = SendMessageToWX.Req.WXSceneSession;
		} else {
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
		}

		mIWXApi.sendReq(req);
	}

	/**
	 * Sends jumpUrl as a video URL; it uses the "img" transaction prefix and the same scene rule
	 * as shareWebPage.
	 */
	private void shareVideo(String title, String summary, String jumpUrl,
			byte[] thumbData) {
		IWXAPI mIWXApi = WXAPIFactory.createWXAPI(activity, APP_ID);
		mIWXApi.registerApp(APP_ID);

		WXVideoObject video = new WXVideoObject();
		video.videoUrl = jumpUrl;
		WXMediaMessage msg = new WXMediaMessage(video);
		msg.thumbData = thumbData;
		msg.title = title;
		msg.description = summary;

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("img");
		req.message = msg;
		if (shareType == ShareType.SHARE_TO_WEIXIN_FRIEND) {
			req.scene = SendMessageToWX.Req.WXSceneSession;
		} else {
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
		}

		mIWXApi.sendReq(req);
	}

	/**
	 * A null type yields only the millisecond timestamp.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	/**
	 * Returns true only when WeChat is installed and its supported API level is at least
	 * TIMELINE_SUPPORTED_VERSION.
	 */
	public static boolean isInstallWeixin(Context activity) {
		IWXAPI mIWXApi = WXAPIFactory.createWXAPI(activity, APP_ID);
		mIWXApi.registerApp(APP_ID);

		if (mIWXApi != null && mIWXApi.isWXAppInstalled()) {
			if (mIWXApi.getWXAppSupportAPI() >= TIMELINE_SUPPORTED_VERSION) {
				return true;
			}
		}
		return false;
	}
}
