/*
 * Runs Weibo authorization in its own activity and hands the result to WBLoginManager's static
 * listener. onCreate builds WeiboAuth from WeiBoConstants and starts web authorization when the
 * weiboLoginWeb config is 1, or SSO otherwise. The SSO path returns through onActivityResult.
 * AuthListener saves a valid token with AccessTokenKeeper, reports success, cancel or failure, and
 * closes the activity in each case.
 */
package com.garrenor.joke.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.garrenor.lib.AppConfig;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.openapi.AccessTokenKeeper;

public class WBLoginActivity extends Activity {
	public static final String IS_NEED_LOGIN = "IS_NEED_LOGIN";
	private boolean isNeedLogin = true;

	/** 微博 Web 授权类，提供登陆等功能 */
	private WeiboAuth mWeiboAuth;

	/** 封装了 "access_token"，"expires_in"，"refresh_token"，并提供了他们的管理功能 */
	private Oauth2AccessToken mAccessToken;

	/** SSO 授权处理，仅在未配置网页授权时使用 */
	private SsoHandler mSsoHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before any content is set, as requestWindowFeature requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Intent intent = getIntent();
		if (intent != null && intent.hasExtra(IS_NEED_LOGIN)) {
			isNeedLogin = intent.getBooleanExtra(IS_NEED_LOGIN, true);
		}
		mWeiboAuth = new WeiboAuth(this, WeiBoConstants.APP_KEY,
				WeiBoConstants.REDIRECT_URL, WeiBoConstants.SCOPE);
		if (AppConfig.getConfig("weiboLoginWeb", 0) == 1) {
			mWeiboAuth.anthorize(new AuthListener());
		} else {
			// Kept in a field only on this path, so onActivityResult forwards results only when
			// SSO was used.
			mSsoHandler = new SsoHandler(this, mWeiboAuth);
			mSsoHandler.authorize(new AuthListener());
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 当 SSO 授权 Activity 退出时，该函数被调用。
	 * 
	 * @see {@link Activity#onActivityResult}
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// SSO 授权回调
		if (mSsoHandler != null) {
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	/**
	 * 微博授权认证回调，将结果转给 WBLoginManager 的监听器并关闭页面。
	 */
	class AuthListener implements WeiboAuthListener {
		@Override
		public void onComplete(Bundle values) {
			// 从 Bundle 中解析 Token
			mAccessToken = Oauth2AccessToken.parseAccessToken(values);
			// A token that fails isSessionValid is not saved and is reported as an exception.
			if (mAccessToken.isSessionValid()) {
				AccessTokenKeeper.writeAccessToken(WBLoginActivity.this,
						mAccessToken);
				if (WBLoginManager.onGetTokenListener != null) {
					WBLoginManager.onGetTokenListener.onSuccess();
				}
			} else {
				if (WBLoginManager.onGetTokenListener != null) {
					WBLoginManager.onGetTokenListener.onException();
				}
			}
			// Finishes on every outcome, so the user returns to the screen that started
			// authorization.
			WBLoginActivity.this.finish();
		}

		@Override
		public void onCancel() {
			if (WBLoginManager.onGetTokenListener != null) {
				WBLoginManager.onGetTokenListener.onCancel();
			}
			WBLoginActivity.this.finish();
		}

		@Override
		public void onWeiboException(WeiboException e) {
			if (WBLoginManager.onGetTokenListener != null) {
				WBLoginManager.onGetTokenListener.onException();
			}
			WBLoginActivity.this.finish();
		}
	}
}
