/*
 * Builds the settings screen: a push toggle, cache size display and clearing, a version check, app
 * sharing, feedback, an optional about page, and login or logout. onCreate sets the layout through
 * the slide frame and then calls initView, which binds each row's click handler and starts two
 * background jobs. Cache sizing and cache deletion run on plain threads and post their results
 * back through uiHandler, which therefore has to exist before initView runs. The version row holds
 * three views: the loading layout, the current-version text and the new-version tip. The showCheck
 * helpers and updateVersionTips each switch these so only one is visible.
 */
package com.garrenor.joke;

import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrenor.joke.account.LoginManager;
import com.garrenor.joke.share.ShareDialog;
import com.garrenor.joke.share.ShareInfo;
import com.garrenor.lib.AppConfig;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Config;
import com.garrenor.lib.FileUtils;
import com.garrenor.lib.PrefrencesUtils;
import com.garrenor.push.PushManager;
import com.garrenor.utils.AppUpdateManager;
import com.garrenor.utils.AppUpdateManager.OnAppVersionCheckListener;
import com.garrenor.view.MyToast;

public class SetActivity extends SlideActivity{
	/**
	 * Shows the formatted cache size, or the waiting and success strings while the cache is
	 * cleared.
	 */
	private TextView cacheSizeTv;
	/**
	 * Push switch whose background drawable level mirrors the stored push preference.
	 */
	private ImageView checkPush;
	/**
	 * Created in onCreate on the main thread, so runnables posted from worker threads run where
	 * views may be touched.
	 */
	private Handler uiHandler;
	private TextView currentVersionTv;
	private TextView updateNewTv;
	private LinearLayout layoutCheckLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seting);
        // Must be assigned before initView, because calculateCacheSize posts to it from its
        // thread.
        uiHandler = new Handler();
        
        initTitleBar(R.string.setting);
        
        initView();
    }
    
    /**
     * Measures the cache on a worker thread so the file walk does not block the UI, then posts the
     * result back to set the label.
     */
    private void calculateCacheSize(){
    	new Thread(){
    		public void run() {
    			super.run();
    			
    			final long size = FileUtils.calculateCacheFile();
    			
    			uiHandler.post(new Runnable() {
					
					@Override
					public void run() {
						
						// A size of 0 hides the label with INVISIBLE, which keeps its space in the
						// row so the layout does not shift.
						if(size > 0){
							cacheSizeTv.setVisibility(View.VISIBLE);
							cacheSizeTv.setText(FileUtils.storageSizeLongToString(size));
						}else{
							cacheSizeTv.setVisibility(View.INVISIBLE);
						}
					}
				});
    		};
    	}.start();
    }
    
    /**
     * Reads the preference on every call and maps on to level 2 and off to level 1, leaving the
     * drawable to pick the matching image for each level.
     */
    private void updatePushStateIv(){
    	if(PrefrencesUtils.isPushOn()){
    		checkPush.getBackground().setLevel(2);
    	}else{
    		checkPush.getBackground().setLevel(1);
    	}
    }
    
	private void initView(){
		checkPush = (ImageView)findViewById(R.id.check_push);
		RelativeLayout layoutPush = (RelativeLayout)findViewById(R.id.layout_push);
		layoutPush.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The stored flag is flipped first, so both the redraw and the register or
				// unregister branch below read the new value.
				PrefrencesUtils.setPushOn(!PrefrencesUtils.isPushOn());
				updatePushStateIv();
				
				if(PrefrencesUtils.isPushOn()){
					PushManager.register();
				}else{
					PushManager.unRegister();
				}
			}
		});
		// Draws the switch once from the stored preference before any click happens.
		updatePushStateIv();
		
		cacheSizeTv = (TextView)findViewById(R.id.cache_size_tv);
		// cacheSizeTv is looked up first because the posted runnable writes to it.
		calculateCacheSize();
		
		RelativeLayout layoutCacheSize = (RelativeLayout)findViewById(R.id.layout_clear_cache);
		layoutCacheSize.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The placeholder is shown at once, while the deletion thread is still running.
				cacheSizeTv.setText(R.string.clear_waitting);
				new Thread(){
					public void run() {
						super.run();
						
						// Deletes everything under Config.getSDPath() off the UI thread. The size
						// is not measured again afterwards, and the label only switches to the
						// success string.
						AppUtils.delAllFile(Config.getSDPath());
						uiHandler.post(new Runnable() {
							
							@Override
							public void run() {
								cacheSizeTv.setText(R.string.clear_suc);
							}
						});
					};
				}.start();
			}
		});
		
		currentVersionTv = (TextView)findViewById(R.id.current_version_tv);
		updateNewTv = (TextView)findViewById(R.id.update_tips_tv);
		layoutCheckLoading = (LinearLayout)findViewById(R.id.layout_check_loading);
		
    	// Needs the three version views found just above.
    	updateVersionTips();
		
    	RelativeLayout layoutShareApp = (RelativeLayout)findViewById(R.id.layout_share_app);
    	layoutShareApp.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Share text comes from config keys, with string resources as fallback. The image
				// URL may be null when no config value exists.
				String title = AppConfig.getConfigTips("app_share_title", R.string.app_share_title);
				String content = AppConfig.getConfigTips("app_share_content", R.string.app_share_content);
				String imgUrl = AppConfig.getConfig("app_share_img_url", null);
				String jumpUrl = AppConfig.getConfig("app_share_jump_url", "http://jokeapp.example/");
				
				ShareInfo shareInfo = new ShareInfo(title, content, imgUrl, jumpUrl);
				ShareDialog shareDlg = new ShareDialog(SetActivity.this, shareInfo);
				shareDlg.show();
			}
		});
    	
    	RelativeLayout layoutFeedback = (RelativeLayout)findViewById(R.id.layout_feedback);
    	layoutFeedback.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SwitchPageUtils.startActivity(SetActivity.this, FeedBackActivity.class);
			}
		});
    	
    	final RelativeLayout layoutVersion = (RelativeLayout)findViewById(R.id.layout_version);
    	layoutVersion.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// When a newer version is already known, the update dialog opens directly and no
				// new check is made.
				if(AppUpdateManager.isHasNewVersion()){
					AppUpdateManager.showAppUpdateDlg();
				}else{
					// The row is disabled while a check is outstanding so clicks cannot start
					// overlapping checks. Both callbacks enable it again.
					layoutVersion.setEnabled(false);
					showCheckLoading();
					AppUpdateManager.checkAppVersion(false, new OnAppVersionCheckListener() {
						
						@Override
						public void onSuc(int result) {
							// 0: a newer version exists, 1: already the latest version
							if(result == 0){
								showCheckHasNew();
							}else if(result == 1){
								showCheckEmpty();
							}
							layoutVersion.setEnabled(true);
						}
						
						@Override
						public void onFailed() {
							showCheckError();
							layoutVersion.setEnabled(true);
						}
					});
				}
			}
		});
    	
    	RelativeLayout layoutAbout = (RelativeLayout)findViewById(R.id.layout_about);
    	// The URL and the row's visibility are read once, when the screen is built. The row is
    	// GONE unless about_us_state is exactly 1.
    	final String url = AppConfig.getConfig("about_us_url", "http://jokeapp.example/about/");
    	boolean state = (AppConfig.getConfig("about_us_state", 0) == 1);
    	if(state){
    		layoutAbout.setVisibility(View.VISIBLE);
    	}else{
    		layoutAbout.setVisibility(View.GONE);
    	}
    	layoutAbout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SwitchPageUtils.goWebView(SetActivity.this, url);
			}
		});
    	
    	final Button btnLogout = (Button)findViewById(R.id.btn_login_out);
    	// The label reflects the login state at creation time. The click handler checks the state
    	// again instead of trusting the label.
    	if(LoginManager.isLogin()){
    		btnLogout.setText(R.string.logout);
    	}else{
    		btnLogout.setText(R.string.fast_login);
    	}
    	btnLogout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(LoginManager.isLogin()){
					LoginManager.logout();
					// Leaves the screen after logging out, so the button label is never left
					// stale.
					onBackPressed();
				}else{
					LoginManager.login(SetActivity.this, new LoginManager.OnLoginListener() {
						
						@Override
						public void onLoginSuc() {
							btnLogout.setText(R.string.logout);
						}
						
						@Override
						public void onLoginCancel() {
							
						}
						
						@Override
						public void onException() {
							
						}
					});
					// Closes this screen right after login starts, without waiting for any of the
					// listener callbacks.
					finish();
				}
			}
		});
    	
    	// Silent check run when the screen opens. Only a "newer version" result changes the UI. A
    	// latest-version or failed result leaves the current version text as it is and shows no
    	// toast, unlike the click handler.
    	AppUpdateManager.checkAppVersion(false, new OnAppVersionCheckListener() {
			
			@Override
			public void onSuc(int result) {
				if(result == 0){
					showCheckHasNew();
				}
				layoutVersion.setEnabled(true);
			}
			
			@Override
			public void onFailed() {
				layoutVersion.setEnabled(true);
			}
		});
	}
	
	/**
	 * If a newer version is already known, shows the tip. Otherwise it builds HTML from the
	 * current-version label plus the app's version name wrapped in a font tag. Html.fromHtml then
	 * renders that name in the given colour; for version name 1.2, the text reads as the label
	 * followed by a coloured 1.2.
	 */
	private void updateVersionTips(){
		if(AppUpdateManager.isHasNewVersion()){
			showCheckHasNew();
		}else{
			String version = getResources().getString(R.string.current_version);
			String versionHtml = version + "<font size=\"3\" color=\"#f13641\">" + AppUtils.getAppVersionName(SetActivity.this) + "</font>";
			layoutCheckLoading.setVisibility(View.INVISIBLE);
			currentVersionTv.setVisibility(View.VISIBLE);
			updateNewTv.setVisibility(View.INVISIBLE);
			currentVersionTv.setText(Html.fromHtml(versionHtml));
		}
	}
	
	/**
	 * Shows only the new-version tip and hides the loading layout and the version text.
	 */
	private void showCheckHasNew(){
		layoutCheckLoading.setVisibility(View.INVISIBLE);
		currentVersionTv.setVisibility(View.INVISIBLE);
		updateNewTv.setVisibility(View.VISIBLE);
	}
	
	private void showCheckLoading(){
		layoutCheckLoading.setVisibility(View.VISIBLE);
		currentVersionTv.setVisibility(View.INVISIBLE);
		updateNewTv.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Reuses the current-version text to show the error, so the version name is replaced until
	 * updateVersionTips runs again.
	 */
	private void showCheckError(){
		layoutCheckLoading.setVisibility(View.INVISIBLE);
		currentVersionTv.setVisibility(View.VISIBLE);
		currentVersionTv.setText(R.string.check_error);
		updateNewTv.setVisibility(View.INVISIBLE);
		MyToast.showToast(R.string.check_error, 400);
	}
	
	/**
	 * Shows the latest-version string in place of the version name, with a matching toast.
	 */
	private void showCheckEmpty(){
		layoutCheckLoading.setVisibility(View.INVISIBLE);
		currentVersionTv.setVisibility(View.VISIBLE);
		updateNewTv.setVisibility(View.INVISIBLE);
		currentVersionTv.setText(R.string.is_last_version);
		MyToast.showToast(R.string.is_last_version, 400);
	}
}
