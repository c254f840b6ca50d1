/*
 * Shows a user's profile, built from intent extras: account, nickname, avatar URL and a chat flag.
 * The avatar is loaded and box-blurred on a pool thread for the background. The profile details
 * are fetched on another pool thread with a one-minute cache. Both results are posted back to the
 * main thread through mHandler. A send area opens chat for a logged-in user or starts login
 * otherwise, and it is hidden when chat is disabled or the profile belongs to the logged-in
 * account.
 */
package com.garrenor.joke;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.joke.account.LoginManager;
import com.garrenor.joke.api.DataLoadManager;
import com.garrenor.joke.api.UserInfo;
import com.garrenor.lib.FsCache;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.ui.CircularImageView;
import com.garrenor.ui.SmilesTextView;
import com.garrenor.utils.DialogUtils;
import com.garrenor.utils.GaussianBlurUtil;

public class PersonInfoActivity extends SlideActivity {
	public static final String ACCOUNT = "account";
	public static final String NICKNAME = "nickname";
	public static final String HEAD_URL = "head_url";
	public static final String CHAT_ENABLE = "chat_enable";

	private String account;
	private String nickname;
	private String headUrl;
	private boolean chatEnable = true;

	private Handler mHandler;
	private CircularImageView mUserAvatarIv;
	private ImageView mBackgroungImg;
	private View mBackgroundImgMask;
	private TextView mUserNameTv;
	private TextView briefTv;
	private SmilesTextView hobbyTv;
	private TextView locationfTv;
	private SmilesTextView descriptioTv;
	private UserInfo userInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_person_info);
		parseIntent();
		// Created on the main thread, so posted results run there. It must exist before
		// updateUserHeader and getInfo, which post to it.
		mHandler = new Handler();
		mUserAvatarIv = (CircularImageView) findViewById(R.id.iv_account);
		mBackgroungImg = (ImageView) findViewById(R.id.backgroung_img);
		mBackgroundImgMask = findViewById(R.id.backgroung_img_mask);
		mUserNameTv = (TextView) findViewById(R.id.tv_user_name);
		mUserNameTv.setText(nickname);
		briefTv = (TextView) findViewById(R.id.user_extra_info);
		hobbyTv = (SmilesTextView) findViewById(R.id.hobby_content_tv);
		locationfTv = (TextView) findViewById(R.id.location_content_tv);
		descriptioTv = (SmilesTextView) findViewById(R.id.description_content_tv);

		mUserAvatarIv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The avatar URL is passed as both image arguments.
				DialogUtils.showFullImageDlg(PersonInfoActivity.this, headUrl, headUrl);
			}
		});
		updateUserHeader();
		initTitleBar();
		getInfo();
		RelativeLayout layoutEdit = (RelativeLayout) findViewById(R.id.layout_send);
		layoutEdit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (LoginManager.isLogin()) {
					SwitchPageUtils.goChatActivity(PersonInfoActivity.this, account, nickname, headUrl);
				} else {
					LoginManager.login(PersonInfoActivity.this, null);
				}
			}
		});
		// When the account is null, only the chat flag decides whether the send area is hidden.
		if (!chatEnable || (account != null && account.equals(LoginManager.getAccount()))) {
			layoutEdit.setVisibility(View.GONE);
		}
	}

	private void parseIntent() {
		account = getIntent().getStringExtra(ACCOUNT);
		nickname = getIntent().getStringExtra(NICKNAME);
		headUrl = getIntent().getStringExtra(HEAD_URL);
		// Defaults to true when the extra is missing.
		chatEnable = getIntent().getBooleanExtra(CHAT_ENABLE, true);
	}

	private void initTitleBar() {
		LinearLayout layout_btn_back = (LinearLayout) findViewById(R.id.layout_btn_back);
		final Button btnBack = (Button) findViewById(R.id.titlebar_btn_back);
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		layout_btn_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Forwards taps on the wider back layout to the button's handler.
				btnBack.performClick();
			}
		});
	}

	private void updateUserHeader() {
		final String url = headUrl;
		// With an empty URL nothing is loaded, and the avatar and background keep their layout
		// defaults.
		if (!TextUtils.isEmpty(url)) {
			ThreadPoolUtils.execute(new Runnable() {

				@Override
				public void run() {
					final Bitmap avatarBm = ImageDownLoader.getInstance().sycLoadImage(url);
					// Blurring runs on the worker thread. Only the finished bitmaps are handed to
					// the UI thread.
					final Bitmap bitmap = GaussianBlurUtil.BoxBlurFilter(avatarBm);
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							// A null avatar falls back to the default image. A null blurred bitmap
							// hides the mask instead of setting a background.
							if (avatarBm != null) {
								mUserAvatarIv.setImageBitmap(avatarBm);
							} else {
								mUserAvatarIv.setImageResource(R.drawable.default_person);
							}
							if (bitmap != null) {
								mBackgroungImg.setBackgroundDrawable(new BitmapDrawable(bitmap));
							} else {
								mBackgroundImgMask.setVisibility(View.GONE);
							}
						}
					});
				}
			});
		}
	}

	private void getInfo() {
		ThreadPoolUtils.execute(new Runnable() {
			@Override
			public void run() {
				// userInfo is written on the worker thread and read on the main thread only after
				// this post.
				userInfo = DataLoadManager.sycGetUserInfo(account, FsCache.CACHE_EXPIRE_TIME_1MINUTE);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						updateInfoView();
					}
				});

			}
		});
	}

	private void updateInfoView() {
		// If the fetch returns null, the nickname from the intent stays and the other fields stay
		// empty.
		if (userInfo != null) {
			briefTv.setText(userInfo.getBrief());
			descriptioTv.setMultiText(userInfo.getDescription());
			hobbyTv.setMultiText(userInfo.getHobbies());
			locationfTv.setText(userInfo.getLocation());
			// The nickname from the intent is replaced by the fetched value.
			mUserNameTv.setText(userInfo.getNickname());
		}
	}

}
