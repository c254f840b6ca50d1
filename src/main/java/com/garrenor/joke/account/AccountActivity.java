/*
 * Shows the signed-in user's profile page: the avatar, a blurred backdrop, the nickname and the
 * profile text fields. onCreate first decodes a local copy of the avatar if one exists, then
 * starts a background fetch of the user info. onResume downloads the avatar again and blurs it on
 * a worker thread. Worker results come back through a Handler created in onCreate, so the view
 * updates they make run on the main thread. The userInfo field is shared by the fetch, the
 * edit-screen launcher and onActivityResult, which replaces it with the edited copy returned under
 * request code 100.
 */
package com.garrenor.joke.account;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.joke.JokeApplication;
import com.garrenor.joke.R;
import com.garrenor.joke.SlideActivity;
import com.garrenor.joke.api.DataLoadManager;
import com.garrenor.joke.api.UserInfo;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.FsCache;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.ui.CircularImageView;
import com.garrenor.ui.SmilesTextView;
import com.garrenor.utils.DialogUtils;
import com.garrenor.utils.GaussianBlurUtil;

public class AccountActivity extends SlideActivity {
	
	/**
	 * Created in onCreate on the main thread, so runnables posted from pool threads in getInfo and
	 * updateUserHeader touch the views on the UI thread.
	 */
	private Handler mHandler;
	private CircularImageView mUserAvatarIv;
	private ImageView mBackgroungImg;
	private View mBackgroundImgMask;
	private TextView mUserNameTv;
	private TextView briefTv;
	private TextView locationfTv;
	private SmilesTextView hobbyTv; 
	private SmilesTextView descriptioTv;
	/**
	 * Written from a pool thread in getInfo and from onActivityResult on the main thread. It stays
	 * null until the fetch finishes, so tapping edit before then sends null under "userInfo".
	 */
	private UserInfo userInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_user_account);
		
		mHandler = new Handler();
		mUserAvatarIv = (CircularImageView) findViewById(R.id.iv_account);
		mBackgroungImg = (ImageView) findViewById(R.id.backgroung_img);
		mBackgroundImgMask = findViewById(R.id.backgroung_img_mask);
		mUserNameTv = (TextView) findViewById(R.id.tv_user_name);
		mUserNameTv.setText(LoginManager.getNickname());
		
		briefTv = (TextView) findViewById(R.id.user_extra_info);
		hobbyTv = (SmilesTextView) findViewById(R.id.hobby_content_tv);
		locationfTv = (TextView) findViewById(R.id.location_content_tv);
		descriptioTv = (SmilesTextView) findViewById(R.id.description_content_tv);
		mUserAvatarIv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DialogUtils.showFullImageDlg(AccountActivity.this, LoginManager.getHeadImg());
			}
		});
		
		// Shows the avatar straight away from a cached file, before the network refresh in
		// onResume. If the path is empty, the file is missing or decoding returns null, the views
		// keep their layout defaults.
		final String url = LoginManager.getHeadImg();
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
		opt.inInputShareable = true;
		// These flags let the decoded pixels be reclaimed and decoded again later on platform
		// versions that honour them.
		opt.inPurgeable = true;
		try {
			String path = AppUtils.getDefaultPath(url);
			if (!TextUtils.isEmpty(path) && AppUtils.isFileExist(path)) {
				Bitmap bitmap = BitmapFactory.decodeFile(path, opt);
				 if (bitmap != null) {
					 mUserAvatarIv.setImageBitmap(bitmap);
					 // The same unblurred bitmap fills the backdrop until updateUserHeader puts
					 // the blurred version in its place.
					 mBackgroungImg.setBackgroundDrawable(new BitmapDrawable(bitmap));
				 }
			}
			
		} catch (Throwable e) {
			 // Catching Throwable also covers an OutOfMemoryError from decoding. The application
			 // is warned about low memory and the screen carries on without the local image.
			 JokeApplication.onWarnLowMemory();
		}
		
		initTitleBar();
		
		// This runs asynchronously; the text views are filled in later by updateInfoView.
		getInfo();
		
		RelativeLayout layoutEdit = (RelativeLayout) findViewById(R.id.layout_bottom);
		layoutEdit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// Passes the current profile so the editor starts from it; request code 100 is
				// matched in onActivityResult.
				intent.putExtra("userInfo", userInfo);
				intent.setClass(AccountActivity.this, EditPersonInfoActivity.class);
				startActivityForResult(intent, 100);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Posting defers the refresh until the resume pass has finished. Because it runs on every
		// resume, coming back from the editor also reloads the avatar.
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				updateUserHeader();
				
			}
		});
	}
	
	private void initTitleBar() {
		LinearLayout layout_btn_back;
		final Button btnBack;
		layout_btn_back = (LinearLayout) findViewById(R.id.layout_btn_back);
		btnBack = (Button) findViewById(R.id.titlebar_btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// A tap anywhere in the wider back area is forwarded to the button, so both go through the
		// single onBackPressed handler.
		layout_btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				btnBack.performClick();
			}
		});
	}
	
	/**
	 * 更新个人头像
	 */
	private void updateUserHeader() {
		final String url = LoginManager.getHeadImg();
		// With no avatar URL, no work is started and the images keep whatever onCreate set.
		if (!TextUtils.isEmpty(url)) {
			ThreadPoolUtils.execute(new Runnable() {
				
				@Override
				public void run() {
					 final Bitmap avatarBm = ImageDownLoader.getInstance().sycLoadImage(url);
					 // The blur also runs on the worker thread, which keeps the pixel work off the
					 // UI thread.
					 final Bitmap bitmap = GaussianBlurUtil.BoxBlurFilter(avatarBm);
					  mHandler.post(new Runnable() {
						    @SuppressWarnings("deprecation")
							@Override
							public void run() {
						    	// If the download failed, the default person drawable is shown. If
						    	// there is no blurred image, the mask view is taken out of the
						    	// layout (GONE).
						    	if(avatarBm != null) {
						    		mUserAvatarIv.setImageBitmap(avatarBm);
						    	} else {
						    		mUserAvatarIv.setImageResource(R.drawable.default_person);
						    	}
						    	
						    	if(bitmap != null) {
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
	
	/**
	 * 获取用户信息
	 */
	private void getInfo() {
		ThreadPoolUtils.execute(new Runnable() {
			
			@Override
			public void run() {
				// The result is assigned on the pool thread and only read on the main thread after
				// the post below, through updateInfoView.
				userInfo = DataLoadManager.sycGetUserInfo(LoginManager.getAccount(), FsCache.CACHE_EXPIRE_TIME_1MINUTE);
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						updateInfoView();
						
					}
				});
			}
		});
	}
	
	/**
	 * 更新控件信息
	 */
	private  void updateInfoView(){
		// A null result leaves the fields unchanged. The nickname is read again from LoginManager
		// so that edits show up.
		if(userInfo != null) {
			briefTv.setText(userInfo.makeBrief());
			descriptioTv.setMultiText(userInfo.getDescription());
			hobbyTv.setMultiText(userInfo.getHobbies());
			locationfTv.setText(userInfo.getLocation());
			
			mUserNameTv.setText(LoginManager.getNickname());
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK together with request code 100 brings a new profile; cancels and other
		// codes are ignored. A returned intent without "userInfo" is skipped by the null check.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 100:
				UserInfo info = data.getParcelableExtra("userInfo");
				if(info != null) {
					userInfo = info;
					updateInfoView();
				}
				break;

			default:
				break;
			}
		}
	}
}
