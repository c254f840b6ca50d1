/*
 * Registers this device for XGPush messages under the logged-in account, or under the device id
 * when no account is set, and can unregister it again. Both methods are static and always use the
 * application context.
 */
package com.garrenor.push;

import android.text.TextUtils;

import com.garrenor.joke.JokeApplication;
import com.garrenor.joke.account.LoginManager;
import com.garrenor.lib.AndroidDeviceUtils;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;

public class PushManager {
    public static void register() {
        String account = AndroidDeviceUtils.getDeviceId();
        if (!TextUtils.isEmpty(LoginManager.getAccount())) {
            account = LoginManager.getAccount();
        }
        // Both callbacks are empty, so a failed registration is neither retried nor reported to
        // the caller.
        XGPushManager.registerPush(JokeApplication.getAppContext(), account, new XGIOperateCallback() {
            @Override
            public void onSuccess(Object o, int i) {
            }

            @Override
            public void onFail(Object o, int i, String s) {
            }
        });

    }

    public static void unRegister() {
        XGPushManager.unregisterPush(JokeApplication.getAppContext());
    }
}
