package com.garrenor.joke.comment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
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
import com.garrenor.joke.JokeApplication;
import com.garrenor.joke.R;
import com.garrenor.joke.SlideActivity;
import com.garrenor.joke.account.LoginManager;
import com.garrenor.joke.api.DataLoadManager;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.view.MyToast;

/*****************************************************
 * 写评论、回复评论
 *******************************************************/
public class WriteCommentActivity extends SlideActivity {
	private EmoticonRelativeLayout rootLayout;
	private ViewGroup mInputContainer;// 输入框所在的容器
	private LinearLayout btnComment;
	private ProgressBar progressBar;

	private EmoticonPopupable mEmoticonPopupable;
	private EmoticonEditText mEditTextInput;

	private String essayId;
	private String toAccount;/* 回复的人，为空时是评论段子 */
	private String toNickname;

	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(JokeApplication.theme);
		setContentView(R.layout.activity_write_comment);

		Intent intent = getIntent();
		essayId = intent.getStringExtra("essay_id");
		toAccount = intent.getStringExtra("to_account");
		toNickname = intent.getStringExtra("to_nickname");

		rootLayout = (EmoticonRelativeLayout) findViewById(R.id.root_layout);
		mInputContainer = (ViewGroup) findViewById(R.id.inputContainer);

		mEditTextInput = (EmoticonEditText) findViewById(R.id.edit_content);
		mEditTextInput.clearFocus();
		if (TextUtils.isEmpty(toNickname)) {
			initTitleBar(R.string.write_comment);
			mEditTextInput.setHint(R.string.input_comment_here);
		} else {
			// 回复时提示回复的是谁的哪条评论
			initTitleBar(R.string.reply);
			mEditTextInput.setHint(getString(R.string.reply) + " " + toNickname);
		}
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
				if (inputStr != null) {
					if (inputStr.length() == 0) {
						MyToast.showToast(R.string.please_input_content,
								700);
						showSoftInput();
					} else {
						postComment(inputStr);
					}
				}
			}
		});
		progressBar = (ProgressBar) findViewById(R.id.loading_progressBar);
		showSoftInput();
	}

	private void showLoading() {
		btnComment.setEnabled(false);
		progressBar.setVisibility(View.VISIBLE);
	}

	private void hideLoading() {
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
	public void onBackPressed() {
		// 表情面板显示时，返回键先收起面板
		if (mEmoticonPopupable.isShowing()) {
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

	private void exit() {
		super.onBackPressed();
	}

	private void hideSoftInut() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mEditTextInput.getWindowToken(), 0);
		mEditTextInput.clearFocus();
		if (mEmoticonPopupable.isShowing()) {
			boolean isSoftInputMode = mEmoticonPopupable.isSoftInputMode();
			if (!isSoftInputMode) {
				mEmoticonPopupable.dismiss();
			}
		}
	}

	// 发表评论
	private void postComment(final String content) {
		// 发送期间按钮不可点，防止重复提交
		showLoading();

		ThreadPoolUtils.execute(new Runnable() {

			@Override
			public void run() {
				final int ret = DataLoadManager.postComment(essayId, content,
						LoginManager.getAccount(), toAccount);
				handler.post(new Runnable() {

					@Override
					public void run() {
						if (ret == 0) {
							MyToast.showToast(R.string.post_comment_suc,
									1000);
							// 评论列表重新加载，显示新评论
							CommentViewController.onCommentPosted(essayId);
							setResult(RESULT_OK);
							// 先收起软键盘，延时100ms再退出
							hideSoftInut();
							handler.postDelayed(new Runnable() {

								@Override
								public void run() {
									exit();
								}
							}, 100);
						} else {
							MyToast.showToast(R.string.post_comment_failed,
									700);
						}
						hideLoading();
					}
				});
			}
		});
	}

}
