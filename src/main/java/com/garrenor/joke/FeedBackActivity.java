/*
 * Screen for typing and posting feedback, with an emoticon input panel bound to the edit box.
 * Tapping the commit button reads the parsed text and either asks for input again or calls
 * sendFeedback. sendFeedback disables the button, posts on a background thread, and returns to the
 * main thread through handler to report the result and close the screen. Its protected members let
 * a subclass reuse the same layout and flow for another kind of post.
 */
package com.garrenor.joke;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrenor.emoticon.EmoticonEditText;
import com.garrenor.emoticon.EmoticonInputPopupView;
import com.garrenor.emoticon.EmoticonPopupable;
import com.garrenor.emoticon.EmoticonRelativeLayout;
import com.garrenor.joke.account.LoginManager;
import com.garrenor.joke.api.UrlBuilder;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.HttpRequest;
import com.garrenor.view.MyToast;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedBackActivity extends SlideActivity {
	private EmoticonRelativeLayout rootLayout;
	private ViewGroup mInputContainer;// 输入框所在的容器
	private LinearLayout btnComment;
	private ProgressBar progressBar;

	private EmoticonPopupable mEmoticonPopupable;
	protected EmoticonEditText mEditTextInput;
	
	/**
	 * Created with the activity on the main thread, so runnables posted to it from the feedback
	 * thread run on the UI thread.
	 */
	protected Handler handler = new Handler();
	/** The toast for an empty input; WriteCommentActivity asks for a comment instead. */
	protected int emptyTipsId = R.string.please_input_feedback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(JokeApplication.theme);
		setContentView(R.layout.activity_write_comment);
		initTitleBar(R.string.feedback);
		
		rootLayout = (EmoticonRelativeLayout) findViewById(R.id.root_layout);
		mInputContainer = (ViewGroup) findViewById(R.id.inputContainer);
		
		mEditTextInput = (EmoticonEditText) findViewById(R.id.edit_content);
		mEditTextInput.clearFocus();
		mEditTextInput.setHint(R.string.hint_feedback);
		// Starts with the keyboard hidden; showSoftInput later switches the window to resize mode
		// and opens the panel.
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		mEmoticonPopupable = new EmoticonInputPopupView(this);
		mEmoticonPopupable.setParentView(mInputContainer);
		mEmoticonPopupable.bindEmoticonEditText(mEditTextInput, new TextView(this),
				200);
		rootLayout.setEmoticonInputPopupView(mEmoticonPopupable);
		btnComment = (LinearLayout) findViewById(R.id.layout_commit);
		btnComment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String inputStr = mEditTextInput.getParsedString();
				// A null parse result does nothing; an empty one shows the tip and reopens the
				// input.
				if (inputStr != null) {
					if (inputStr.length() == 0) {
						MyToast.showToast(emptyTipsId,
								700);
						showSoftInput();
					} else {
						sendFeedback(inputStr);
					}
				}
			}
		});
		TextView tipTv = (TextView) findViewById(R.id.post_comment_tv);
		tipTv.setText(R.string.submit);
		progressBar = (ProgressBar) findViewById(R.id.loading_progressBar);
		showSoftInput();
	}

	/**
	 * Disabling the button stops a second tap from starting another request while one is running.
	 */
	protected void showLoading() {
		btnComment.setEnabled(false);
		progressBar.setVisibility(View.VISIBLE);
	}

	protected void hideLoading() {
		btnComment.setEnabled(true);
		progressBar.setVisibility(View.GONE);
	}

	private void showSoftInput() {
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				mEmoticonPopupable.show();
				mEditTextInput.requestFocus();

			}
		}, 200);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		if (mEmoticonPopupable.isShowing()) {
			// In keyboard mode Back leaves the screen; with the emoticon panel open it only closes
			// the panel.
			boolean isSoftInputMode = mEmoticonPopupable.isSoftInputMode();
			if (isSoftInputMode) {
				exit();
			} else {
				mEmoticonPopupable.dismiss();
			}
		} else {
			exit();
		}
	}

	protected void exit() {
		// Calls the parent's handler directly, skipping this class's onBackPressed and its panel
		// check.
		super.onBackPressed();
	}

	protected void hideSoftInut() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mEditTextInput.getWindowToken(), 0);
		mEditTextInput.clearFocus();
		// The panel is dismissed only in emoticon mode; in keyboard mode it is left as it is.
		if (mEmoticonPopupable.isShowing()) {
			boolean isSoftInputMode = mEmoticonPopupable.isSoftInputMode();
			if (!isSoftInputMode) {
				mEmoticonPopupable.dismiss();
			}
		}
	}

	// 发送反馈
	protected void sendFeedback(final String content) {
		if (TextUtils.isEmpty(content)) {
			return;
		}

		showLoading();
		
		new Thread() {

			@Override
			public void run() {
				super.run();

				HashMap<String, String> param = new HashMap<String, String>();
				param.put("content", content);
				// The account is sent only when LoginManager returns a non-empty one.
				if (!TextUtils.isEmpty(LoginManager.getAccount())) {
					param.put("account", LoginManager.getAccount());
				}
				param.put("appver", AppUtils.getAppVersionName(JokeApplication.getAppContext()));
				String result = HttpRequest.sendPOSTRequestStr(UrlBuilder.makeFeedbackUrl(), param, 3);
				// Stays -1 when the request fails or the body is not JSON; optInt yields 0 when
				// errCode is absent, so such a reply counts as success.
				int errCode = -1;
				if (!HttpRequest.REQUEST_FAILED.equals(result)) {
					JSONObject jsonObj;
					
					try {
						jsonObj = new JSONObject(result);
						errCode = jsonObj.optInt("errCode");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				final int ret = errCode;
				handler.post(new Runnable() {

					@Override
					public void run() {
						if (ret == 0) {
							MyToast.showToast(R.string.feedback_suc,
									1000);
							// 先收起软键盘，延时100ms再退出
							hideSoftInut();
							handler.postDelayed(new Runnable() {
								
								@Override
								public void run() {
									exit();
								}
							}, 100);
						} else {
							MyToast.showToast(R.string.submit_failed,
									700);
						}
						// Runs after either outcome, re-enabling the button.
						hideLoading();
					}
				});
			}
		}.start();
	}

}
