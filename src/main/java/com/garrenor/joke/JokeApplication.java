/*
 * Sets up process-wide state at startup: the backend root address, remote configuration followed
 * by crash and statistics reporting, the saved day or night theme, the crash handler, channel
 * lists and URL parameters. Static members then serve every screen: an id-keyed registry of open
 * activities, the current theme, listener slots, the shared context and a throttled low-memory
 * handler.
 */
package com.garrenor.joke;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.util.SparseArray;

import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.joke.api.UrlBuilder;
import com.garrenor.lib.AppConfig;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Config;
import com.garrenor.lib.CrashHandler;
import com.garrenor.lib.MtaReporter;
import com.garrenor.lib.PrefrencesUtils;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.utils.ChannelManager;
import com.tencent.stat.StatConfig;

public class JokeApplication extends Application {
	private static Context mContext = null;
	private Handler mHandler;
	private static long lastTime = 0;
	/**
	 * Open activities keyed by ids from createActivityId; SparseArray keeps its keys sorted, which
	 * getTopActivity relies on.
	 */
	public static SparseArray<CommonActivity> activityList = new SparseArray<CommonActivity>();
	public static int activityId = 1;
	public static int theme = R.style.DaytimeTheme;
	public static OnThemeChangeListener themeChangeListener = null;
	public static OnMainActivityStartListener onMainActivityStartListener = null;
	@Override
	public void onCreate() {
		super.onCreate();
		mContext = this;
		// joke.server: the backend's base address, e.g. http://127.0.0.1:PORT/interface/
		UrlBuilder.setCgiRoot(System.getProperty("joke.server", UrlBuilder.getCgiRoot()));
		mHandler = new Handler();
		AppConfig.getRemoteConfig(mContext,
				new AppConfig.OnGetRomoteConfigFinishListener() {
					@Override
					public void onFinish() {
						// Posting to mHandler, created on the main thread in onCreate, runs the
						// reporting setup there; the native crash report is turned on when the
						// config key is absent or equals 1.
						mHandler.post(new Runnable() {
							public void run() {
								if (AppConfig.getConfig("mtaCatchNativeCrash", 1) == 1) {
									StatConfig.initNativeCrashReport(
											mContext,
											Config.getSDPath());
								}
								MtaReporter.init(mContext);
							}
						});
					}
				});
		theme = PrefrencesUtils.isNightMode() ? R.style.NightTheme
				: R.style.DaytimeTheme;
		CrashHandler.getInstance().init(this);
		ChannelManager.initChannelList();
		UrlBuilder.configParams();
	}
	
	public static void delayInit() {
		ThreadPoolUtils.execute(new Runnable () {

			@Override
			public void run() {
				AppUtils.hidePicPath();
			}
			
		});
	}

	@Override
	public void onLowMemory() {
		onWarnLowMemory();
		super.onLowMemory();
	}

	public static void onWarnLowMemory() {
		ImageDownLoader.getInstance().clearCache();
		long now=System.currentTimeMillis();
		// The image cache is cleared on every call, but System.gc is requested at most once per
		// 8000 ms; e.g. after a gc at time T, a call at T+5000 skips it and one at T+9000 runs it.
		if (now-lastTime > 8000) {
			System.gc();
			lastTime=now;
		}
	}

	public static Context getAppContext() {
		return mContext;
	}

	/**
	 * Synchronized so concurrent callers never receive the same id; ids start at 1 and only
	 * increase.
	 */
	public static synchronized int createActivityId() {
		return activityId++;
	}

	public static void putActivity(int activityId, CommonActivity activity) {
		if (activityList != null) {
			activityList.put(activityId, activity);
		}
	}

	/**
	 * Finishes the activity and drops it from the registry; an unknown id does nothing.
	 */
	public static void finishActivity(int activityId) {
		if (activityList != null) {
			CommonActivity activity = activityList.get(activityId);
			if (activity != null) {
				activity.finish();
				activityList.remove(activityId);
			}
		}
	}

	public static void removeActivity(int activityId) {
		if (activityList != null) {
			activityList.remove(activityId);
		}
	}

	public static void releaseActivity() {
		if (activityList != null) {
			int size = activityList.size();
			CommonActivity activity;
			for (int i = 0; i < size; i++) {
				activity = activityList.valueAt(i);
				if (activity != null) {
					activity.finish();
				}
			}
		}
	}

	/**
	 * Because ids only grow and keys stay sorted, the last entry is the most recently registered
	 * activity still present; if that one is finishing, the result is null rather than an older
	 * activity.
	 */
	public static CommonActivity getTopActivity() {
		if (activityList != null && activityList.size() > 0) {
			int size = activityList.size();
			CommonActivity activity = activityList.valueAt(size - 1);
			return activity != null && !activity.isFinishing() ? activity
					: null;
		}
		return null;
	}

	public static boolean isNightMode() {
		return theme == R.style.NightTheme;
	}

	public static void setOnThemeChangeListener(
			OnThemeChangeListener onThemeChangeListener) {
		themeChangeListener = onThemeChangeListener;
	}

	public interface OnThemeChangeListener {
		void onThemeChange();
	}

	public interface OnMainActivityStartListener {
		void onStart();
	}
}
