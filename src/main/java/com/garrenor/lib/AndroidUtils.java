/*
 * Small platform helpers: an API-level check, and a WebView cleanup that removes three named
 * JavaScript interfaces.
 */
package com.garrenor.lib;

import android.annotation.TargetApi;
import android.os.Build;
import android.webkit.WebView;

public class AndroidUtils {

	public static boolean hasHoneycomb() {
		// HONEYCOMB is API level 11.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	/**
	 * 移除系统自带的可被网页利用的JS接口
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void removeJavascriptInterface(WebView webView) {
		// WebView.removeJavascriptInterface exists only from API 11, hence this guard and the
		// TargetApi annotation; on older versions nothing is removed.
		if (hasHoneycomb()) {
			webView.removeJavascriptInterface("searchBoxJavaBridge_");
			webView.removeJavascriptInterface("accessibility");
			webView.removeJavascriptInterface("accessibilityTraversal");
		}
	}
}
