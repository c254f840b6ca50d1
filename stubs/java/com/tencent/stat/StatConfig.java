/*
 * Stand-in for the MTA statistics SDK's StatConfig: native crash reporting is taken as set up;
 * nothing is collected or reported.
 */
package com.tencent.stat;

import android.content.Context;

public class StatConfig {
	public static void initNativeCrashReport(Context context, String dir) {
	}
}
