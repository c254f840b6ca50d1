/*
 * Stand-in for the MTA statistics SDK's StatService: takes the calls and reports nothing anywhere.
 */
package com.tencent.stat;

import android.content.Context;

import java.util.Properties;

public class StatService {
	public static void startStatService(Context context, String appKey, String sdkVersion) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void trackCustomKVEvent(Context context, String eventId, Properties properties) {
	}
}
