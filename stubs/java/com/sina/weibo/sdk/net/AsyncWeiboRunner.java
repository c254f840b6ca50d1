/*
 * Stand-in for the Sina Weibo SDK's AsyncWeiboRunner: runs a Weibo API request and answers it
 * through the listener on the main thread. It reaches no outside host: the one request the app
 * makes, oauth2/get_token_info, is answered here from the token itself (LocalWeiboAccount), with
 * Weibo's error body for a token that is not good. Any other request ends in a WeiboException.
 */
package com.sina.weibo.sdk.net;

import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.LocalWeiboAccount;
import com.sina.weibo.sdk.exception.WeiboException;

import org.json.JSONObject;

public class AsyncWeiboRunner {
	private static final String TOKEN_INFO = "oauth2/get_token_info";

	/**
	 * httpMethod is ignored here, while the Weibo SDK sends the request with it.
	 */
	public static void requestAsync(final String url, final WeiboParameters params,
			String httpMethod, final RequestListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener == null) {
					return;
				}
				if (url == null || !url.endsWith(TOKEN_INFO)) {
					listener.onWeiboException(new WeiboException(
							"request not served by the Weibo stand-in: " + url));
					return;
				}
				String token = params == null ? null : params.get("access_token");
				String error = LocalWeiboAccount.tokenError(token, "/" + TOKEN_INFO);
				if (error != null) {
					listener.onWeiboException(new WeiboException(error));
					return;
				}
				try {
					long issued = LocalWeiboAccount.issuedAt(token);
					JSONObject info = new JSONObject();
					info.put("uid", Long.parseLong(LocalWeiboAccount.uidOf(token)));
					info.put("create_at", issued);
					info.put("expire_in", issued + LocalWeiboAccount.TOKEN_LIFETIME
							- System.currentTimeMillis() / 1000L);
					listener.onComplete(info.toString());
				} catch (Exception e) {
					listener.onWeiboException(new WeiboException(e.toString()));
				}
			}
		});
	}
}
