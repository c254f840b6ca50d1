/*
 * Starts Weibo authorization and checks the token that AccessTokenKeeper has saved. getToken
 * stores the static listener that WBLoginActivity reports to and opens that activity. isTokenValid
 * only checks that a token string is saved, not whether it has expired. checkToken asks Weibo's
 * token info endpoint about the token in the background and clears the saved token when the reply
 * is an error above a fixed code.
 */
package com.garrenor.joke.account;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.garrenor.joke.JokeApplication;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.AsyncWeiboRunner;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.WeiboParameters;
import com.sina.weibo.sdk.openapi.AccessTokenKeeper;
import com.sina.weibo.sdk.openapi.ErrorInfo;

public class WBLoginManager {
	private static String tokenInfoUrl = "https://api.weibo.com/oauth2/get_token_info";
	public static OnGetTokenListener onGetTokenListener = null;

	public static void checkToken() {
		Oauth2AccessToken oauth2AccessToken = AccessTokenKeeper
				.readAccessToken(JokeApplication.getAppContext());
		if (oauth2AccessToken != null
				&& !TextUtils.isEmpty(oauth2AccessToken.getToken())) {
			WeiboParameters params = new WeiboParameters();
			params.put("access_token", oauth2AccessToken.getToken());
			AsyncWeiboRunner.requestAsync(tokenInfoUrl, params, "POST",
					new RequestListener() {
						// A successful reply changes nothing.
						@Override
						public void onComplete(String response) {
						}

						@Override
						public void onWeiboException(WeiboException e) {
							ErrorInfo info = ErrorInfo.parse(e.getMessage());
							if (info != null) {
								try {
									// A missing or non-numeric code throws and is ignored, which
									// leaves the token in place. Codes above 21101 clear it, so
									// 21102 clears and 21101 does not.
									int code = Integer.parseInt(info.error_code);
									// clear the stored token on token errors
									if (code > 21101) {
										AccessTokenKeeper.clear(JokeApplication
												.getAppContext());
									}
								} catch (Exception e2) {
								}
							}
						}
					});
		}
	}

	public static boolean isTokenValid() {
		boolean ret = false;
		Oauth2AccessToken oauth2AccessToken = AccessTokenKeeper
				.readAccessToken(JokeApplication.getAppContext());
		if (oauth2AccessToken != null
				&& !TextUtils.isEmpty(oauth2AccessToken.getToken())) {
			ret = true;
		}
		return ret;
	}

	public interface OnGetTokenListener {
		public void onSuccess();

		public void onCancel();

		public void onException();
	}

	public static void getToken(Activity activity,
			OnGetTokenListener onGetTokenListener) {
		if (activity != null) {
			// Replaces any earlier listener. A null activity starts nothing, and no callback
			// follows.
			WBLoginManager.onGetTokenListener = onGetTokenListener;
			Intent intent = new Intent();
			intent.setClass(activity, WBLoginActivity.class);
			intent.putExtra(WBLoginActivity.IS_NEED_LOGIN, false);
			activity.startActivity(intent);
		}
	}
}
