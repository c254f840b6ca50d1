/*
 * Wraps StatService so that statistics are reported only when the config key "mta_report" is 1,
 * which is also its default. init must run first: it starts the service and sets isInit, and until
 * then onResume, onPause and trackCustomKVEvent do nothing. Every call swallows any Throwable the
 * service throws.
 */
package com.garrenor.lib;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.stat.StatService;

import java.util.Properties;

public class MtaReporter {

    public static final String APPID = "MTA_APP_ID_PLACEHOLDER";
    private static boolean isOn = true;
    private static boolean isInit = false;

    public static String getAppID() {
        return APPID;
    }

    public static void init(Context context) {

        isOn = AppConfig.getConfig("mta_report", 1) == 1;
        if (isOn) {
            try {
                StatService.startStatService(context, getAppID(), "2.0.0");
            } catch (Throwable e) {
            }
            // Set even if startStatService threw, so later calls still reach StatService.
            isInit = true;
        }

    }

    public static void onResume(Context context) {
        if (isInit) {
            try {
                StatService.onResume(context);
            } catch (Throwable e) {
            }
        }
    }

    public static void onPause(Context context) {
        if (isInit) {
            try {
                StatService.onPause(context);
            } catch (Throwable e) {
            }
        }
    }

    public static void trackCustomKVEvent(Context context, String eventId, Properties prop) {
        if (isInit) {
            try {
                // An empty event id or null properties is dropped without reporting.
                if (!TextUtils.isEmpty(eventId) && prop != null) {
                    StatService.trackCustomKVEvent(context, eventId, prop);
                }
            } catch (Throwable e) {
            }
        }
    }

}
