/*
 * Stand-in for the Sina Weibo SDK's WeiboAuth (web authorization): authorizing completes the
 * listener, on the main thread, with a new token for the local Weibo identity (LocalWeiboAccount).
 * No Weibo page is shown and no Weibo server is reached.
 */
package com.sina.weibo.sdk.auth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class WeiboAuth {
	private final Context context;

	/**
	 * appKey, redirectUrl and scope are dropped here; the Weibo SDK puts them into its
	 * authorization request.
	 */
	public WeiboAuth(Context context, String appKey, String redirectUrl, String scope) {
		this.context = context;
	}

	/** Spelled as the callers spell it. */
	public void anthorize(final WeiboAuthListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onComplete(LocalWeiboAccount.authorize(context));
				}
			}
		});
	}
}
