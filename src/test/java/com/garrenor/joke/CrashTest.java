/*
 * Drives the app's uncaught-exception handling end to end. A handler installed before the app
 * starts stands in for the system's. Each crash is thrown on a throwaway thread that is joined,
 * and the test then reads crash.txt and the stub server's "crash" log. report finds a logged
 * report by its errmsg text, so every crash uses its own message. Order matters: the remote config
 * must be loaded first, the stored crash time is rewound between crashes, and the main screen is
 * built only at the end, after the last crash.
 */
package com.garrenor.joke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.garrenor.lib.AppConfig;
import com.garrenor.lib.Config;
import com.garrenor.lib.CrashHandler;
import com.garrenor.lib.PrefrencesUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * J21: an uncaught crash is written to crash.txt and sent to crash_gather; the restart screen opens the app.
 * Once MainActivity has set the restart intent, CrashHandler ends with System.exit, which would end the test
 * JVM: the crashes here happen before that, as in a fresh process (AppTestBase.NewProcess).
 */
public class CrashTest extends AppTestBase {
	/** Stands for the system's handler, which the app's handler hands the crash on to (on a device it ends the process). */
	private static final List<Throwable> handedOn = new CopyOnWriteArrayList<Throwable>();

	/** Set before the app starts, so that CrashHandler.init takes it as the handler before its own. */
	@BeforeClass
	public static void systemHandler() {
		// Runs once per class, before any test builds the app. The lambda only records the
		// throwable, so a crash handed on here never ends the JVM, and the test can check that
		// each crash arrived.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
	}

	@Test
	public void crashIsWrittenSentAndTheAppRestarts() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The report is sent to the crash_gather address from the remote config, so the test waits
		// until that address points at the stub server.
		waitUntil("the remote config", () -> AppConfig.getConfig("crash_gather", "").startsWith(server.baseUrl()));
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
		// crash returns only after joining the dying thread. The uncaught handler runs on that
		// thread before it ends, so crash.txt is written by the next line.
		Throwable crash = crash("crash-test-1");
		File crashTxt = new File(Config.getSDPath() + "crash.txt");
		assertTrue(new String(Files.readAllBytes(crashTxt.toPath()), StandardCharsets.UTF_8).contains("crash-test-1"));
		// The report may reach the server after crash returns, so the test waits for it instead of
		// reading the log at once.
		waitUntil("the crash report", () -> report("crash-test-1") != null);
		assertEquals("1", report("crash-test-1").get("app_which"));
		assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName, report("crash-test-1").get("app_ver"));
		assertTrue(handedOn.contains(crash));

		// another crash within a minute of the last is not written or sent again; after a minute it is
		assertTrue(handedOn.contains(crash("crash-test-2")));
		// Moves the stored last-crash time back 61 s, one second past the minute. crash-test-3
		// then counts as a new crash, while crash-test-2, thrown right after crash-test-1, fell
		// inside the window.
		PrefrencesUtils.setLastCrashTime(app, System.currentTimeMillis() - 61000);
		crash("crash-test-3");
		waitUntil("the second report", () -> report("crash-test-3") != null);
		// By this point crash-test-3 has been reported, so crash-test-2 has had as long to show
		// up. Its absence shows that the crash inside the window was dropped.
		assertEquals(null, report("crash-test-2"));
		assertTrue(new String(Files.readAllBytes(crashTxt.toPath()), StandardCharsets.UTF_8).contains("crash-test-3"));

		// the restart screen, which the restart intent set by the main screen opens, opens the main screen
		Robolectric.buildActivity(MainActivity.class).setup();
		// The restart intent is looked up with an equal intent. FLAG_NO_CREATE makes getActivity
		// return null instead of creating one, so the non-null check shows MainActivity registered
		// it.
		Intent restart = new Intent().setComponent(new ComponentName(app, CrashOpenActivity.class));
		PendingIntent pending = PendingIntent.getActivity(app, 0, restart, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
		assertNotNull(pending);
		// Builds the restart screen with the exact intent saved inside the pending intent, not
		// with a copy made here.
		CrashOpenActivity screen = Robolectric.buildActivity(CrashOpenActivity.class, shadowOf(pending).getSavedIntent()).setup().get();
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	/** A thread that dies of an uncaught exception. */
	private static Throwable crash(String message) throws Exception {
		// The same instance is thrown and returned. Throwable keeps identity equality, so
		// handedOn.contains matches this very object.
		RuntimeException e = new IllegalStateException(message);
		Thread thread = new Thread(() -> {
			throw e;
		});
		thread.start();
		thread.join();
		return e;
	}

	/**
	 * Returns the first crash report whose errmsg contains the message, or null when none has
	 * arrived yet.
	 */
	private static Map<String, String> report(String message) {
		for (Map<String, String> r : server.log("crash")) {
			if (r.get("errmsg").contains(message)) {
				return r;
			}
		}
		return null;
	}
}
