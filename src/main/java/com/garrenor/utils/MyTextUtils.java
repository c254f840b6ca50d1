/*
 * Maps a birth date to a zodiac sign name and copies text to the clipboard.
 */
package com.garrenor.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class MyTextUtils {
	private static final String[] ASTRO = new String[] { "摩羯座", "水瓶座", "双鱼座",
			"白羊座", "金牛座", "双子座", "巨蟹座", "狮子座", "处女座", "天秤座", "天蝎座",
			"射手座", "摩羯座" };
	/**
	 * 每月换星座的日子：1月20日起是水瓶座，2月19日起是双鱼座……12月22日起是摩羯座
	 */
	private static final int[] ASTRO_START_DAY = new int[] { 20, 19, 21, 20, 21,
			22, 23, 23, 23, 24, 23, 22 };

	/**
	 * 星座名称
	 * 
	 * @param month
	 *            月份，1~12
	 * @param day
	 *            日，1~31
	 */
	public static String getAstro(int month, int day) {
		// A day before the month's start day keeps the previous sign. Month 3, day 10 is before
		// 21, giving index 2, 双鱼座; day 25 gives index 3, 白羊座. The second 摩羯座 covers December from
		// day 22 on.
		int index = month;
		if (day < ASTRO_START_DAY[month - 1]) {
			index = month - 1;
		}
		return ASTRO[index];
	}

	/**
	 * 复制文字到剪贴板
	 */
	public static void copy(String text, Context context) {
		ClipboardManager cm = (ClipboardManager) context
				.getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setPrimaryClip(ClipData.newPlainText(null, text));
	}
}
