/*
 * Wraps the QQ SDK's QQAuth in a lazily created single instance and keeps the QQ open id, access
 * token and expiry in preferences. doLogin either reuses a valid SDK session or runs the SDK login
 * with SCOPE, then saves the token and reports through the static listener. check() loads the
 * saved token back into QQAuth so a session carries over to a later run. getOpenId and
 * getAccessToken read from preferences, not from the SDK.
 */
package com.garrenor.joke.account;

import android.app.Activity;
import android.text.TextUtils;

import com.garrenor.joke.JokeApplication;
import com.garrenor.lib.AppConfig;
import com.garrenor.lib.PrefrencesUtils;
import com.tencent.connect.auth.QQAuth;
import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class QQLoginManager {
	/**
	 * Read from the app config under qq_login_appid, falling back to the given default.
	 */
	public final static String APP_ID = AppConfig.getConfig("qq_login_appid",
			"YOUR_QQ_APP_ID");
	private static final String SCOPE = "get_user_info,get_simple_userinfo,get_user_profile,get_app_friends,add_share,"
			+ "add_topic,list_album,upload_pic,add_album,set_user_face,get_vip_info,"
			+ "get_vip_rich_info,get_intimate_friends_weibo,match_nick_tips_weibo";
	public QQAuth mQQAuth;
	private static QQLoginManager _instance;
	/**
	 * Static, so each doLogin call replaces the previous listener, and SDK callbacks report to
	 * whichever one was set last.
	 */
	private static OnQQLoginListener onQQLoginListener = null;

	public interface OnQQLoginListener {
		public void onSuccess();

		public void onFailed();

		public void onCancel();
	}

	private static QQLoginManager getInstance() {
		if (_instance == null) {
			_instance = new QQLoginManager();
		}
		return _instance;
	}

	private QQLoginManager() {
		mQQAuth = QQAuth.createInstance(APP_ID,
				JokeApplication.getAppContext());
	}

	/**
	 * A null activity returns with no callback at all. Without force, a valid session is copied to
	 * preferences and success is reported at once, before this method returns.
	 */
	private void login(Activity activity, OnQQLoginListener onQQLoginListener,
			boolean force) {
		if (activity != null) {
			QQLoginManager.onQQLoginListener = onQQLoginListener;
			if (mQQAuth.isSessionValid() && !force) {
				QQToken qqToken = mQQAuth.getQQToken();
				PrefrencesUtils.setQQOpenId(JokeApplication.getAppContext(),
						qqToken.getOpenId());
				PrefrencesUtils.setQQAccessToken(JokeApplication
						.getAppContext(), qqToken.getAccessToken());
				if (QQLoginManager.onQQLoginListener != null) {
					QQLoginManager.onQQLoginListener.onSuccess();
				}
			} else {
				IUiListener listener = new IUiListener() {

					@Override
					public void onCancel() {
						if (QQLoginManager.onQQLoginListener != null) {
							QQLoginManager.onQQLoginListener.onCancel();
						}
					}

					@Override
					public void onComplete(Object response) {
						QQToken qqToken = mQQAuth.getQQToken();
						PrefrencesUtils
								.setQQOpenId(JokeApplication.getAppContext(),
										qqToken.getOpenId());
						PrefrencesUtils.setQQAccessToken(JokeApplication
								.getAppContext(), qqToken.getAccessToken());
						// Stored as an absolute time in epoch seconds. With the clock at 1000 s
						// and a token lifetime of 3600 s, 4600 is saved.
						long expire = (System.currentTimeMillis() / 1000L)
								+ qqToken.getExpireTimeInSecond();
						PrefrencesUtils.setQQAccessExpire(JokeApplication
								.getAppContext(), expire);
						if (QQLoginManager.onQQLoginListener != null) {
							QQLoginManager.onQQLoginListener.onSuccess();
						}
					}

					@Override
					public void onError(UiError error) {
						if (QQLoginManager.onQQLoginListener != null) {
							QQLoginManager.onQQLoginListener.onFailed();
						}
					}

				};
				mQQAuth.login(activity, SCOPE, listener);
			}
		}
	}

	/**
	 * Does nothing unless both the open id and the token are stored.
	 */
	private void checkToken() {
		if (TextUtils.isEmpty(PrefrencesUtils.getQQOpenId(JokeApplication
				.getAppContext()))
				|| TextUtils.isEmpty(PrefrencesUtils
						.getQQAccessToken(JokeApplication.getAppContext()))) {
			return;
		} else {
			// Turns the stored absolute expiry back into remaining seconds. A saved 4600 with the
			// clock at 2000 gives 2600, passed as the string "2600", and an expiry already passed
			// gives a negative number.
			long expire = PrefrencesUtils.getQQAccessExpire(JokeApplication
					.getAppContext()) - (System.currentTimeMillis() / 1000L);
			mQQAuth.setAccessToken(PrefrencesUtils
					.getQQAccessToken(JokeApplication.getAppContext()),
					expire + "");
			mQQAuth.setOpenId(JokeApplication.getAppContext(),
					PrefrencesUtils.getQQOpenId(JokeApplication
							.getAppContext()));
		}
	}

	public static QQAuth getQQAuth() {
		return getInstance().mQQAuth;
	}

	public static void doLogin(Activity activity,
			OnQQLoginListener onQQLoginListener, boolean force) {
		getInstance().login(activity, onQQLoginListener, force);
	}

	public static void check() {
		getInstance().checkToken();
	}

	public static String getAccessToken() {
		return PrefrencesUtils.getQQAccessToken(JokeApplication
				.getAppContext());
	}

	public static String getOpenId() {
		return PrefrencesUtils.getQQOpenId(JokeApplication.getAppContext());
	}

}
