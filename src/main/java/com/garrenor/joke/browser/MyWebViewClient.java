/*
 * Relays the WebView's page start, finish and error to the given handler as messages, and sends
 * every link whose scheme is not http or https to the system instead of loading it.
 */
package com.garrenor.joke.browser;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 把页面开始、结束和出错(带错误码)通知给BrowserActivity的handler；
 * 不是http/https的链接(joke://、tel:、market:等)交给系统打开
 */
public class MyWebViewClient extends WebViewClient {
	private Handler mHandler;
	private Activity activity;

	public MyWebViewClient(Handler mHandler, Activity activity) {
		this.mHandler = mHandler;
		this.activity = activity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		// A URL with no scheme gives null here, which matches neither, so it also goes to the
		// system.
		if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
			// false lets the WebView load http and https itself.
			return false;
		}
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
		}
		// true even when no app could open the link, so the WebView never tries to load it.
		return true;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		mHandler.sendEmptyMessage(MessageInfo.PAGE_STARTED);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		mHandler.sendEmptyMessage(MessageInfo.PAGE_FINISH);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description,
			String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		Message msg = mHandler.obtainMessage(MessageInfo.PAGE_ERROR);
		// The handler reads the WebView error code from arg1.
		msg.arg1 = errorCode;
		msg.sendToTarget();
	}
}
