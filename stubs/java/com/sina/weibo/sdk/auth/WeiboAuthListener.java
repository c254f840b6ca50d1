/*
 * Stand-in for the Sina Weibo SDK's WeiboAuthListener: the result of an authorization.
 */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

import com.sina.weibo.sdk.exception.WeiboException;

public interface WeiboAuthListener {
	/**
	 * values holds "uid", "access_token" and "expires_in" (seconds, as a string), as
	 * Oauth2AccessToken.parseAccessToken reads them.
	 */
	void onComplete(Bundle values);

	void onCancel();

	void onWeiboException(WeiboException e);
}
