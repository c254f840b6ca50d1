/*
 * Installs a process-wide handler for uncaught exceptions that reports the crash and then either
 * restarts the app or passes the crash to the previous handler. init must run first: it saves the
 * previous default handler, installs this singleton, and stores the context used for preferences,
 * memory and version lookups. Each crash records its time in preferences; a crash more than 60
 * seconds after the previous one writes crash.txt, posts the details on a pool thread, and then
 * restarts the app or delegates. initRestartIntent, called with MainActivity, supplies the
 * activity and PendingIntent the restart needs; without them every crash is delegated.
 */
package com.garrenor.lib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import com.garrenor.joke.JokeApplication;
import com.garrenor.joke.MainActivity;
import com.garrenor.joke.account.LoginManager;
import com.garrenor.utils.MemoryUtils;

import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private Context mContext;
	private Thread.UncaughtExceptionHandler mDefaultHandler;
	private static CrashHandler INSTANCE;
	private static PendingIntent RESTART_INTENT = null;
	private static MainActivity ACTIVITY = null;

	private CrashHandler() {
	}

	/**
	 * Lazily creates the single instance on first call.
	 */
	public static CrashHandler getInstance() {
		if (null == INSTANCE) {
			INSTANCE = new CrashHandler();
		}
		return INSTANCE;
	}

	public void init(Context context) {
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
		mContext = context;
	}

	@Override
	public void uncaughtException(final Thread thread, final Throwable ex) {
		long now = System.currentTimeMillis();
		// The previous time is read before it is overwritten with now, so the check below compares
		// against the last crash. Example: last 1,000,000 ms, now 1,050,000 ms gives a gap of
		// 50,000, which is not over 60,000, so nothing is written or posted.
		long lastCrashTime = PrefrencesUtils.getLastCrashTime(mContext);
		PrefrencesUtils.setLastCrashTime(mContext, now);
		if (null != ex) {
			String msg = "";
			msg += "总内存: " + MemoryUtils.getTotalMemory(mContext) + ",可用内存: "
					+ MemoryUtils.getAvailMemory(mContext);
			msg += " type:" + Build.MODEL + "sdk:" + Build.VERSION.SDK_INT
					+ "build:" + Build.VERSION.RELEASE + "error msg:"
					+ ex.getMessage() + ex.toString()
					+ Log.getStackTraceString(ex);
			System.out.println(msg);
			if (now - lastCrashTime > 60000) {
				try {
					// FileWriter without append overwrites crash.txt, so only the latest report is
					// kept.
					FileWriter fw = new FileWriter(Config.getSDPath()
							+ "crash.txt");
					fw.write(msg, 0, msg.length());
					fw.flush();
					fw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// The map and url are final so the Runnable can capture them; the POST then runs
				// on a pool thread instead of the crashing thread.
				final Map<String, String> map = new HashMap<String, String>();
				map.put("account", LoginManager.getAccount() + "");
				map.put("type", Build.MODEL);
				map.put("sdk", Build.VERSION.SDK);
				map.put("build", AppUtils.getAppVersionCode(mContext) + "");
				map.put("errmsg", Log.getStackTraceString(ex));
				map.put("app_ver", AppUtils.getAppVersionName(mContext) + "");
				map.put("app_which", "1");
				// The endpoint comes from the "crash_gather" setting of AppConfig, with a built-in
				// default when it is absent.
				final String url = AppConfig.getConfig("crash_gather", "http://reports.example/interface/db2/error_gather.php");
				ThreadPoolUtils.execute(new Runnable() {

					@Override
					public void run() {
						HttpRequest.sendPOSTRequestStr(url, map, 1, false);
					}
				});
			}
		}

		if (now - lastCrashTime > 60000) {
			// handleException always returns true, so this condition is never met and control
			// always goes to the else branch.
			if (!handleException(ex) && mDefaultHandler != null) {
				mDefaultHandler.uncaughtException(thread, ex);
			} else {
				if (ACTIVITY != null && RESTART_INTENT != null) {
					try {
						// 退出整个应用程序
						// 约320毫秒后重新启动当前应用程序
						AlarmManager mgr = (AlarmManager) ACTIVITY
								.getSystemService(Context.ALARM_SERVICE);
						// The RTC alarm fires RESTART_INTENT 320 ms after now, while the 300 ms
						// sleep holds off the kill, so the alarm goes off just after the process
						// is gone.
						mgr.set(AlarmManager.RTC, 320 + now, RESTART_INTENT);
						Thread.sleep(300);
					} catch (Exception e) {
					}
					// Activities are released before the process kills itself; System.exit follows
					// as a second way out.
					JokeApplication.releaseActivity();
					android.os.Process.killProcess(android.os.Process.myPid());
					System.exit(10);
				} else {
					if (mDefaultHandler == null) {
						mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
					}
					if (mDefaultHandler != null) {
						mDefaultHandler.uncaughtException(thread, ex);
					}
				}
			}
		} else {
			// A crash within 60 seconds of the last one is never reported or restarted, only
			// passed on, so repeated crashes do not loop through restarts.
			if (mDefaultHandler == null) {
				mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			}
			if (mDefaultHandler != null) {
				mDefaultHandler.uncaughtException(thread, ex);
			}
		}
	}

	/*
	 * 异常不为空时启动一个带Looper的线程，始终返回true
	 */
	private boolean handleException(final Throwable ex) {
		if (ex == null) {
			return true;
		}
		// Starts a background thread that prepares a Looper and then blocks in Looper.loop().
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				Looper.loop();

			}

		}.start();

		return true;
	}

	/**
	 * 初始化崩溃后用于重启应用的PendingIntent
	 */
	public static void initRestartIntent(MainActivity mainActivity) {
		try {
			// Only the first MainActivity passed in is kept; later calls are ignored.
			if (ACTIVITY == null) {
				ACTIVITY = mainActivity;
				Intent intent = new Intent();
				// The restart targets CrashOpenActivity in com.garrenor.joke. If anything here
				// throws, the error is ignored, and since the restart needs both fields set, the
				// crash is delegated.
				ComponentName comp = new ComponentName(Config.packageName,
						Config.packageName + ".CrashOpenActivity");
				intent.setComponent(comp);
				RESTART_INTENT = PendingIntent.getActivity(
						mainActivity.getBaseContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
			}
		} catch (Exception ex) {
		}
	}
}
