/*
 * Stand-in for the Tencent Open SDK's Tencent entry point: shareToQzone completes its IUiListener,
 * on the main thread, with {"ret":0}. Nothing is posted anywhere.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.tencent.connect.share.QQShare;

public class Tencent {
	private Tencent() {
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	/** QZone shares succeed locally, as QQ shares do. */
	public void shareToQzone(Activity activity, Bundle params, final IUiListener listener) {
		new QQShare(null, null).shareToQQ(activity, params, listener);
	}
}
