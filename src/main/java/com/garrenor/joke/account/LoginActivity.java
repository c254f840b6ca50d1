/*
 * Lets the user sign in with QQ or Sina Weibo and turns the provider's id and token into an app
 * account. Each button asks its SDK manager for a token. On success the id and token go to
 * login(), which calls the app's login URL on a pool thread, stores the returned account details
 * in preferences and posts the outcome back through handler. Callers learn the result through the
 * static LoginManager.onLoginListener, and state listeners learn it through
 * LoginManager.notifyLogin. isWaitting, set by showWait and cleared by hideWait, makes both
 * buttons ignore presses while a server login is in flight.
 */
package com.garrenor.joke.account;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrenor.joke.R;
import com.garrenor.joke.SlideActivity;
import com.garrenor.joke.account.QQLoginManager.OnQQLoginListener;
import com.garrenor.joke.account.WBLoginManager.OnGetTokenListener;
import com.garrenor.joke.api.UrlBuilder;
import com.garrenor.lib.HttpRequest;
import com.garrenor.lib.PrefrencesUtils;
import com.garrenor.lib.ThreadPoolUtils;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.openapi.AccessTokenKeeper;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends SlideActivity {
	private ProgressBar progress;
	/**
	 * True only between showWait and hideWait, so a second server login cannot start while one is
	 * pending.
	 */
	private boolean isWaitting = false;
	/**
	 * Main-thread handler created at the end of onCreate, before any click can occur. SDK
	 * callbacks and the worker thread in login() post UI and listener work through it.
	 */
	private Handler handler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		initTitleBar();
		progress = (ProgressBar) findViewById(R.id.progressBar);
		LinearLayout btnLoginByQQ = (LinearLayout) findViewById(R.id.btnLoginByQQ);
		btnLoginByQQ.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!isWaitting) {
					// The spinner shows here, but isWaitting stays false until login() runs, so
					// onPause may hide it again while the QQ screen is up.
					progress.setVisibility(View.VISIBLE);
					// Passing force as true skips the saved-session shortcut in QQLoginManager, so
					// the QQ authorization UI always runs.
					QQLoginManager.doLogin(LoginActivity.this,
							new OnQQLoginListener() {

								@Override
								public void onSuccess() {
									// login type 1: QQ
									login(QQLoginManager.getOpenId(),
											QQLoginManager.getAccessToken(),
											1);
								}

								@Override
								public void onFailed() {
									Toast.makeText(LoginActivity.this,
											R.string.qq_auth_failed,
											Toast.LENGTH_SHORT).show();
									// Posted so the caller's listener runs on the main thread.
									handler.post(new Runnable() {
										@Override
										public void run() {
											if (LoginManager.onLoginListener != null)
												LoginManager.onLoginListener
														.onException();
										}
									});
								}

								// A cancel leaves the screen as it is and does not notify
								// LoginManager.onLoginListener.
								@Override
								public void onCancel() {
								}
							}, true);
				}
			}
		});

		LinearLayout btnLoginBySina = (LinearLayout) findViewById(R.id.btnLoginBySina);
		btnLoginBySina.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!isWaitting) {
					WBLoginManager.getToken(LoginActivity.this,
							new OnGetTokenListener() {

								@Override
								public void onSuccess() {
									// WBLoginActivity saves the token with AccessTokenKeeper
									// before it calls onSuccess, so reading it back here yields
									// the fresh uid and token.
									Oauth2AccessToken accessToken = AccessTokenKeeper
											.readAccessToken(LoginActivity.this);
									// login type 2: Sina Weibo
									login(accessToken.getUid(),
											accessToken.getToken(),
											2);
								}

								@Override
								public void onException() {
									Toast.makeText(LoginActivity.this,
											R.string.sina_auth_failed,
											Toast.LENGTH_SHORT).show();
									handler.post(new Runnable() {
										@Override
										public void run() {
											if (LoginManager.onLoginListener != null)
												LoginManager.onLoginListener
														.onException();
										}
									});
								}

								@Override
								public void onCancel() {
								}
							});
				}
			}
		});
		handler = new Handler();
	}

	private void initTitleBar() {
		TextView title_tv = (TextView) findViewById(R.id.title_tv);
		title_tv.setText(R.string.fast_login);

		LinearLayout layout_btn_back = (LinearLayout) findViewById(R.id.layout_btn_back);
		final Button btnBack = (Button) findViewById(R.id.titlebar_btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoginActivity.this.onBackPressed();
			}
		});
		layout_btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnBack.performClick();
			}
		});

	}

	/**
	 * Exchanges a provider id and token for an app account, with loginType selecting the provider
	 * in the URL. The network request runs off the main thread, and every UI and listener step is
	 * posted back through handler.
	 */
	private void login(final String openId, final String accessToken,
			final int loginType) {
		showWait();
		ThreadPoolUtils.execute(new Runnable() {
			@Override
			public void run() {
				final int ERROR_SUCCESS = 0;
				final int ERROR_FIAL= -1;
				String url = UrlBuilder.getLoginUrl(openId, accessToken,
						loginType);
				String result = HttpRequest.getResultForHttpGet(url, 3);
				int error = ERROR_FIAL;
				try {
					JSONObject jsonObj = new JSONObject(result);
					// optInt yields 0 when errCode is missing, so a reply without that key counts
					// as success. Text that is not JSON throws, and error stays at ERROR_FIAL.
					int errCode = jsonObj.optInt("errCode");
					if (errCode == 0) {
						String account = jsonObj.optString("account");
						String psd = jsonObj.optString("password");
						String nickname = jsonObj.optString("nick_name");
						String avatar = jsonObj.optString("avatar");
						// The account and password saved here are the values LoginManager.isLogin
						// checks later.
						PrefrencesUtils.setAccount(LoginActivity.this, account);
						PrefrencesUtils.setPsd(LoginActivity.this, psd);
						PrefrencesUtils.setNickname(nickname);
						PrefrencesUtils.setAvatar(LoginActivity.this, avatar);
						error = ERROR_SUCCESS;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (error == ERROR_SUCCESS) {
					// On success the caller's listener runs first, then the registered state
					// listeners through notifyLogin, and then the screen closes.
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (LoginManager.onLoginListener != null)
								LoginManager.onLoginListener.onLoginSuc();
							LoginManager.notifyLogin();
							LoginActivity.this.onBackPressed();
						}
					});
				} else {
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (LoginManager.onLoginListener != null)
								LoginManager.onLoginListener.onException();
							Toast.makeText(LoginActivity.this,
									R.string.login_failed, Toast.LENGTH_SHORT)
									.show();
						}
					});
				}
				// Posted after the result runnable, so the spinner clears and the buttons unlock
				// only once the outcome has been handled.
				handler.post(new Runnable() {
					@Override
					public void run() {
						hideWait();
					}
				});
			}
		});
	}

	private void showWait() {
		progress.setVisibility(View.VISIBLE);
		isWaitting = true;
	}

	private void hideWait() {
		progress.setVisibility(View.INVISIBLE);
		isWaitting = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The spinner stays visible while a server login is pending, so it is still shown when the
		// user returns.
		if (!isWaitting) {
			progress.setVisibility(View.INVISIBLE);
		}
	}
}
