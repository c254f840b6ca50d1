/*
 * Stand-in for the Sina Weibo SDK's StatusesAPI (posting a status): update and upload complete
 * their RequestListener on the main thread, as Weibo answers them. A good token (LocalWeiboAccount)
 * gets the new status {"created_at":...,"id":...,"text":...,"user":{...}}; any other token gets
 * Weibo's error body through onWeiboException. Nothing leaves the device.
 */
package com.sina.weibo.sdk.openapi;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.LocalWeiboAccount;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class StatusesAPI {
	private final Oauth2AccessToken accessToken;

	public StatusesAPI(Oauth2AccessToken accessToken) {
		this.accessToken = accessToken;
	}

	/** Posts a text status. lat and lon may be null. */
	public void update(String content, String lat, String lon, RequestListener listener) {
		// lat and lon are unused here; the Weibo SDK sends them as the post's location.
		post("/2/statuses/update.json", content, listener);
	}

	/** Posts a status with a picture. lat and lon may be null. */
	public void upload(String content, Bitmap bitmap, String lat, String lon,
			RequestListener listener) {
		// bitmap, lat and lon are dropped here; the Weibo SDK uploads the picture and sends the
		// position.
		post("/2/statuses/upload.json", content, listener);
	}

	private void post(final String request, final String content,
			final RequestListener listener) {
		final String token = accessToken == null ? null : accessToken.getToken();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener == null) {
					return;
				}
				String error = LocalWeiboAccount.tokenError(token, request);
				if (error != null) {
					listener.onWeiboException(new WeiboException(error));
					return;
				}
				long now = System.currentTimeMillis();
				StringBuilder status = new StringBuilder();
				// Built by hand so that the body starts with "created_at", as the callers test.
				status.append("{\"created_at\":").append(JSONObject.quote(
						new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US)
								.format(new Date(now))));
				status.append(",\"id\":").append(now);
				status.append(",\"text\":").append(JSONObject.quote(content == null ? "" : content));
				status.append(",\"user\":{\"id\":").append(LocalWeiboAccount.uidOf(token))
						.append("}}");
				listener.onComplete(status.toString());
			}
		});
	}
}
