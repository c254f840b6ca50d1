/*
 * Stand-in for the Tencent Open SDK's QQToken: the QQ session (open id, access token and its
 * lifetime) that QQAuth holds.
 */
package com.tencent.connect.auth;

import android.text.TextUtils;

public class QQToken {
	private String openId;
	private String accessToken;
	/** The lifetime the token was given, in seconds. */
	private long expiresIn;
	/** When the token ends, in epoch milliseconds. */
	private long expireTime;

	public String getOpenId() {
		return openId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	/** The token's lifetime in seconds, as it was given. */
	public long getExpireTimeInSecond() {
		return expiresIn;
	}

	/** True while an open id and a token are held and the token has not ended. */
	public boolean isSessionValid() {
		return !TextUtils.isEmpty(openId) && !TextUtils.isEmpty(accessToken)
				&& System.currentTimeMillis() < expireTime;
	}

	void setOpenId(String openId) {
		this.openId = openId;
	}

	void setAccessToken(String accessToken, long expiresIn) {
		this.accessToken = accessToken;
		this.expiresIn = expiresIn;
		this.expireTime = System.currentTimeMillis() + expiresIn * 1000L;
	}
}
