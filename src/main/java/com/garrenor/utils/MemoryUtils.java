/*
 * Reads system-wide memory through ActivityManager and returns it as size text in the context's
 * locale, such as "1.82 GB". Each call queries afresh, so the total and available figures may come
 * from different moments.
 */
package com.garrenor.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.text.format.Formatter;

/**
 * 系统内存信息，用于崩溃日志
 */
public class MemoryUtils {

	/**
	 * 总内存，格式化后的文字
	 */
	public static String getTotalMemory(Context context) {
		return Formatter.formatFileSize(context, getMemoryInfo(context).totalMem);
	}

	/**
	 * 当前可用内存，格式化后的文字
	 */
	public static String getAvailMemory(Context context) {
		return Formatter.formatFileSize(context, getMemoryInfo(context).availMem);
	}

	private static ActivityManager.MemoryInfo getMemoryInfo(Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		return mi;
	}
}
