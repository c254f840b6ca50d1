/*
 * Stand-in for the Sina Weibo SDK's SsoHandler (sign-in through the Weibo client app): there is no
 * Weibo client here, so authorizing goes the way of WeiboAuth and completes the listener with a
 * token for the local Weibo identity.
 */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

public class SsoHandler {
	private final WeiboAuth weiboAuth;

	/**
	 * The activity is unused here; the Weibo SDK opens client sign-in from it.
	 */
	public SsoHandler(Activity activity, WeiboAuth weiboAuth) {
		this.weiboAuth = weiboAuth;
	}

	public void authorize(WeiboAuthListener listener) {
		weiboAuth.anthorize(listener);
	}

	/** No client activity is started, so no result ever comes back here. */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
