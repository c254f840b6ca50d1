/*
 * Checks the server for a newer app build and offers it to the user. checkAppVersion runs the
 * request on a worker thread and stores the parsed description, download URL and name in shared
 * static state. It then posts the outcome to the main thread, where the listener hears it first
 * and showAppUpdateDlg runs when there is a new version. autoCheck runs the check only when
 * PrefrencesUtils.isTodayFirstUse reports true for its key. The confirm dialog's positive button
 * passes the stored URL to ApkDownloadManager, and isDlgShow stops a second dialog from stacking
 * on an open one.
 */
package com.garrenor.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.garrenor.joke.JokeApplication;
import com.garrenor.joke.R;
import com.garrenor.joke.api.UrlBuilder;
import com.garrenor.lib.Config;
import com.garrenor.lib.HttpRequest;
import com.garrenor.lib.PrefrencesUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUpdateManager {
	
	/**
	 * Set true by a successful check, and read together with appUpdateInfo by isHasNewVersion().
	 */
	private static boolean isHasNewVersion = false;
	private static AppUpdateInfo appUpdateInfo = null;
	/**
	 * Set once a dialog really exists and cleared by that dialog's dismiss listener, so at most
	 * one update dialog is open at a time.
	 */
	private static boolean isDlgShow = false;
	
	public static AppUpdateInfo getAppUpdateInfo() {
		return appUpdateInfo;
	}

	public static void setAppUpdateInfo(AppUpdateInfo appUpdateInfo) {
		AppUpdateManager.appUpdateInfo = appUpdateInfo;
	}
	
	public static boolean isHasNewVersion() {
		// Needs both the flag and stored info, so the dialog code never dereferences a null
		// appUpdateInfo.
		return isHasNewVersion && appUpdateInfo != null;
	}

	public static void setHasNewVersion(boolean isHasNewVersion) {
		AppUpdateManager.isHasNewVersion = isHasNewVersion;
	}

	public static void autoCheck() {
		// Automatic checks pass true, which goes into the version URL; manual callers use
		// checkAppVersion directly.
		boolean needCheck = PrefrencesUtils.isTodayFirstUse("app_auto_check");
		if(needCheck){
			checkAppVersion(true, null);
		}
	}
	public static void showAppUpdateDlg() {

		if(isHasNewVersion()){
			Activity topActivity = JokeApplication.getTopActivity();
			// Returns silently when no activity is in front or a dialog is already up, so repeated
			// successful checks raise at most one dialog.
			if(topActivity == null || isDlgShow){
				return;
			}
			Dialog dlg = DialogUtils.showConfirmDlg(JokeApplication.getTopActivity(), null, appUpdateInfo.description, JokeApplication.getAppContext().getResources().getString(R.string.cancel), null, JokeApplication.getAppContext().getResources().getString(R.string.sure), new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The download always targets one fixed file name under Config.getSDPath().
					String localPath = Config.getSDPath() + "Duanzijie.apk";
					ApkDownloadManager.getInstance().start(appUpdateInfo.downloadUrl, appUpdateInfo.name, localPath);
				}
			});
			// no dialog is returned when the activity is finishing
			if(dlg == null){
				return;
			}
			// Set only after a dialog was returned, so a finishing activity cannot leave the flag
			// stuck at true.
			isDlgShow = true;
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					isDlgShow = false;
				}
			});
		}
	}
	
	public static void checkAppVersion(boolean isAutoCheck, final OnAppVersionCheckListener onAppVersionCheckListener){
		// Bound to the main looper whatever thread calls this, so every callback and the dialog
		// run on the UI thread.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(){

			@Override
			public void run() {
				
				super.run();
				int resultCode = -1; //0:有新版本   1:无新版本   -1:数据错误
				String urlString = UrlBuilder.makeVersionCheckUrl(isAutoCheck);
				// A blocking request, which is why this runs on its own thread.
				String result = HttpRequest.getResultForHttpGet(urlString, 3);
				if (!result.equals(HttpRequest.REQUEST_FAILED)) {
					try {
						JSONObject jsonObj = new JSONObject(result);
						// A missing errCode reads as -1, which leaves resultCode at -1 and ends in
						// onFailed.
						int errCode = jsonObj.optInt("errCode", -1);
						if (errCode == 0) {
							JSONObject dataJsonObj = jsonObj.optJSONObject("data");
							if(dataJsonObj != null){
								String description = dataJsonObj.optString("description");
								String downloadUrl = dataJsonObj.optString("downloadUrl");
								String name = dataJsonObj.optString("name");
								// Both description and downloadUrl must be non-empty, but name may
								// be empty; if either is empty under errCode 0, resultCode stays
								// -1 and the caller gets onFailed rather than onSuc(1).
								if(!TextUtils.isEmpty(description) && 
										!TextUtils.isEmpty(downloadUrl)){
									resultCode = 0;
									AppUpdateInfo info = new AppUpdateInfo();
									info.description = description;
									info.downloadUrl = downloadUrl;
									info.name = name;
									AppUpdateManager.setAppUpdateInfo(info);
									AppUpdateManager.setHasNewVersion(true);
								}
							}
						} else if(errCode == 1){
							resultCode = 1;
						}
					} catch (JSONException e) {
						// Malformed JSON also leaves resultCode at -1.
						e.printStackTrace();
					}
				}
				if(resultCode == 0){
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							if(onAppVersionCheckListener != null){
								onAppVersionCheckListener.onSuc(0);
							}
							
							// Runs after the listener, so the caller sees the result before the
							// dialog is attempted, for manual and automatic checks alike.
							AppUpdateManager.showAppUpdateDlg();
						}
					});
				}else if(resultCode == 1){
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							if(onAppVersionCheckListener != null){
								onAppVersionCheckListener.onSuc(1);
							}
						}
					});
				}else{
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							if(onAppVersionCheckListener != null){
								onAppVersionCheckListener.onFailed();
							}
						}
					});
				}
			}
			
		}.start();
	}

	/**
	 * Plain holder, filled only by checkAppVersion.
	 */
	public static class AppUpdateInfo{
		public String description;
		public String downloadUrl;
		public String name;
	}
	/**
	 * Callbacks always arrive on the main thread; onFailed covers network failure and unusable
	 * responses alike.
	 */
	public interface OnAppVersionCheckListener{
		public void onSuc(int result); //0:有新版本   1:无新版本
		public void onFailed();
	}
}
