/*
 * Posts a comment on an essay, or a reply to another user's comment, from the feedback input
 * screen this activity inherits. onCreate reads the essay id, the reply target's account and their
 * nickname from the intent, and sets the title and hint to match. The inherited send flow calls
 * sendFeedback, which posts off the UI thread and then returns to it through the inherited handler
 * to report the result and, on success, close the screen.
 */
package com.garrenor.joke.comment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.garrenor.joke.FeedBackActivity;
import com.garrenor.joke.R;
import com.garrenor.joke.account.LoginManager;
import com.garrenor.joke.api.DataLoadManager;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.view.MyToast;

/*****************************************************
 * 写评论、回复评论：与意见反馈同一个输入界面，发送的是评论
 *******************************************************/
public class WriteCommentActivity extends FeedBackActivity {
	private String essayId;
	private String toAccount;/* 回复的人，为空时是评论段子 */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, so the value is already in place for anything the parent's
		// onCreate does with it.
		emptyTipsId = R.string.please_input_content;
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// essayId and toAccount are kept as fields, because sendFeedback reads them later on a
		// pool thread.
		essayId = intent.getStringExtra("essay_id");
		toAccount = intent.getStringExtra("to_account");
		String toNickname = intent.getStringExtra("to_nickname");
		// A missing or empty nickname means a plain comment on the essay; otherwise the screen is
		// in reply mode.
		if (TextUtils.isEmpty(toNickname)) {
			initTitleBar(R.string.write_comment);
			mEditTextInput.setHint(R.string.input_comment_here);
		} else {
			// 回复时提示回复的是谁的哪条评论
			initTitleBar(R.string.reply);
			mEditTextInput.setHint(getString(R.string.reply) + " " + toNickname);
		}
		((TextView) findViewById(R.id.post_comment_tv)).setText(R.string.post_comment);
	}

	// 发表评论
	@Override
	protected void sendFeedback(final String content) {
		// 发送期间按钮不可点，防止重复提交
		showLoading();

		ThreadPoolUtils.execute(new Runnable() {

			@Override
			public void run() {
				// This is a blocking network call and must stay on the pool thread; only its
				// return code is carried back to the UI thread.
				final int ret = DataLoadManager.postComment(essayId, content,
						LoginManager.getAccount(), toAccount);
				// The result is shown through handler.post, because toasts and view changes must
				// run on the main thread.
				handler.post(new Runnable() {

					@Override
					public void run() {
						// A return code of 0 means success; any other value takes the failure
						// branch and leaves the screen open.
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
						// This runs in both branches, so the button becomes usable again after a
						// failure; on success it runs before the delayed exit.
						hideLoading();
					}
				});
			}
		});
	}
}
