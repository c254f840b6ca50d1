/*
 * Stand-in for the XG push SDK's XGPushManager: registering succeeds through the callback, on the
 * main thread, with a device token made for this process; unregistering drops it. No push server
 * is reached and no message ever arrives.
 */
package com.tencent.android.tpush;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class XGPushManager {
	private static String token;

	/**
	 * account is ignored here; the XG SDK binds the device token to it.
	 */
	public static void registerPush(Context context, String account,
			final XGIOperateCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				String deviceToken;
				synchronized (XGPushManager.class) {
					if (token == null) {
						token = UUID.randomUUID().toString().replace("-", "");
					}
					deviceToken = token;
				}
				if (callback != null) {
					callback.onSuccess(deviceToken, 0);
				}
			}
		});
	}

	public static synchronized void unregisterPush(Context context) {
		token = null;
	}
}
