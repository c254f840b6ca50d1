/*
 * Thin wrappers over android.util.Log; i logs the throwable's string as the message, plus its
 * stack trace.
 */
package com.garrenor.lib;

import android.util.Log;

/**
 * 日志输出
 */
public class Mlog {

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void i(String tag, Throwable e) {
		Log.i(tag, String.valueOf(e), e);
	}
}
