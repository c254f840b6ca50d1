/*
 * Base for the app's Robolectric tests. startServer runs before each test class, and
 * NewProcess.onCreate clears static state before each test's app start. After each test,
 * endProcess stops message polling, waits for app threads to finish and restores the JVM's
 * uncaught-exception handler. waitUntil lets a test wait on work done by the app's worker threads
 * while still running the main looper.
 */
package com.garrenor.joke;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getStaticField;
import static org.robolectric.util.ReflectionHelpers.setStaticField;

import android.os.Looper;
import android.widget.TabHost;

import androidx.test.platform.app.InstrumentationRegistry;

import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.joke.account.LoginManager;
import com.garrenor.joke.account.QQLoginManager;
import com.garrenor.joke.message.DBHelper;
import com.garrenor.joke.message.GetMsgTask;
import com.garrenor.joke.sendEssay.JudgeEssayModule;
import com.garrenor.lib.AppConfig;
import com.garrenor.lib.CrashHandler;
import com.garrenor.lib.DataCache;
import com.garrenor.lib.FsCache;
import com.garrenor.stubserver.StubServer;
import com.garrenor.utils.ApkDownloadManager;
import com.garrenor.utils.AppUpdateManager;
import com.garrenor.utils.ChannelManager;
import com.garrenor.utils.DialogUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Starts the stand-in server once and points the app at it (the joke.server setting) before the app starts.
 * Each test begins as a new process would: Robolectric keeps the app's statics between tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTestBase.NewProcess.class, shadows = { AppTestBase.RealTabHost.class, AppTestBase.RealTabSpec.class })
public abstract class AppTestBase {
	protected static StubServer server;
	private static Thread.UncaughtExceptionHandler jvmHandler;

	/** Let the framework's TabHost run: Robolectric's ShadowTabHost puts the tabs outside the TabWidget. */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	// Like RealTabHost, this empty @Implements class replaces Robolectric's shadow so the real
	// TabSpec code runs.
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@BeforeClass
	public static void startServer() throws Exception {
		// The static guard starts the server only while none is held. It records the JVM's default
		// handler at that point, before any app start installs its own. The property is set again
		// for every test class.
		if (server == null) {
			server = StubServer.start(0);
			jvmHandler = Thread.getDefaultUncaughtExceptionHandler();
		}
		System.setProperty("joke.server", server.baseUrl());
	}

	/** The app as a new process starts it: the statics it would find are reset first. */
	public static class NewProcess extends JokeApplication {
		@Override
		public void onCreate() {
			// Fields are named by strings, so a renamed field makes setStaticField throw and every
			// test fails at app start.
			setStaticField(GetMsgTask.class, "instance", null);
			setStaticField(DBHelper.class, "instance", null);
			setStaticField(QQLoginManager.class, "_instance", null);
			setStaticField(ApkDownloadManager.class, "_instance", null);
			setStaticField(AppUpdateManager.class, "isDlgShow", false);
			setStaticField(AppUpdateManager.class, "isHasNewVersion", false);
			setStaticField(CrashHandler.class, "ACTIVITY", null);
			setStaticField(CrashHandler.class, "RESTART_INTENT", null);
			setStaticField(MainActivity.class, "isExist", false);
			JokeApplication.activityList.clear();
			// the caches would keep the folder of the first test (each test has its own) and what it loaded
			setStaticField(DataCache.class, "_instance", null);
			setStaticField(FsCache.class, "_instance", null);
			setStaticField(ImageDownLoader.class, "instance", null);
			setStaticField(RefreshRecord.class, "set", null);
			setStaticField(AppConfig.class, "hashMapInt", null);
			setStaticField(AppConfig.class, "hashMapString", null);
			ChannelManager.essayChannelList.clear();
			ChannelManager.imageChannelList.clear();
			ChannelManager.videoChannelList.clear();
			setStaticField(JudgeEssayModule.class, "essayList", null);
			setStaticField(JudgeEssayModule.class, "isLoading", false);
			setStaticField(DialogUtils.class, "dialog", null);
			// The resets come before super.onCreate, so the app builds its state afresh during
			// startup.
			super.onCreate();
		}
	}

	@Before
	public void touchModeOff() {
		// Runs before each test builds its activities, so they start outside touch mode.
		InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
	}

	@After
	public void endProcess() throws Exception {
		// Polling is stopped first so its threads can leave their loops before awaitAppThreads
		// waits on them.
		stopMessagePolling();
		awaitAppThreads();
		// the next start's CrashHandler hands on to the JVM's handler, not to this start's
		Thread.setDefaultUncaughtExceptionHandler(jvmHandler);
	}

	/**
	 * Waits until no thread runs the app's code (but threads idle in a Looper of their own): what it does later
	 * would reach the next test (its posts, its requests for the next test's account). GetMsgTask's comment
	 * refresh sleeps 3 s after each fetch: it is woken.
	 */
	private static void awaitAppThreads() throws InterruptedException {
		// Polls every 10 ms for up to 10 s; if app threads are still running by then, it returns
		// without failing.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			boolean running = false;
			for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
				String stack = Arrays.toString(t.getValue());
				// A thread counts as running when its stack shows app code. The test thread, the
				// stub server's threads and any thread idling in Looper.loop are excluded.
				if (t.getKey() != Thread.currentThread() && stack.contains("com.garrenor.")
						&& !stack.contains("com.garrenor.stubserver.") && !stack.contains("android.os.Looper.loop(")) {
					running = true;
					if (stack.contains(GetMsgTask.class.getName())) {
						// The thread is interrupted on each pass, which wakes its sleep, until it
						// ends.
						t.getKey().interrupt();
					}
				}
			}
			if (!running) {
				return;
			}
		}
	}

	/** Every GetMsgTask listens to LoginManager: a log out stops its polling loop. */
	protected static void stopMessagePolling() {
		// Reads LoginManager's private listener list by reflection; weak references whose listener
		// is already gone are skipped.
		ArrayList<WeakReference<LoginManager.OnLoginStateChangeListster>> tasks = getStaticField(LoginManager.class, "listerList");
		if (tasks != null) {
			for (WeakReference<LoginManager.OnLoginStateChangeListster> task : tasks) {
				if (task.get() != null) {
					task.get().onLogout();
				}
			}
			// Clearing the list means LoginManager no longer calls this test's listeners in later
			// tests.
			tasks.clear();
		}
	}

	/** Runs the main looper until the condition holds: the app's requests run on its own worker threads. */
	public static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			// Idling runs whatever was posted to the main looper, such as results handed back by
			// worker threads, before the condition is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		// After 15 s, the test fails with a message naming what it waited for.
		assertTrue("timed out waiting for " + what, false);
	}
}
