/*
 * Runs StartScreen through JUnit as a standalone program, prints each failure's stack trace and
 * exits with 0 on success or 1 on failure.
 */
package com.garrenor.joke;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/** The start command (README): runs StartScreen, the launcher Activity under Robolectric, and ends. */
public class StartApp {
	public static void main(String[] args) {
		// The property is set before any Robolectric runner is loaded.
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		Result result = JUnitCore.runClasses(StartScreen.class);
		for (org.junit.runner.notification.Failure f : result.getFailures()) {
			System.out.println(f.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
