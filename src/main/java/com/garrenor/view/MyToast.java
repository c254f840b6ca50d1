/*
 * Shows a message either with the platform Toast or with com.garrenor.view.Toast. The choice is
 * made from the useSystemToast config value, where the default of 1 selects the platform one.
 */
package com.garrenor.view;

import android.text.TextUtils;

import com.garrenor.joke.JokeApplication;
import com.garrenor.lib.AppConfig;

public class MyToast {

    /**
     * Read once when the class is initialised; later config changes are not seen by this class.
     */
    private static boolean isUseSysToast = AppConfig.getConfig(
            "useSystemToast", 1) == 1;

    public static void showToast(String tips, int duration) {
        if (isUseSysToast) {
            // Platform toasts accept only the two length constants, so any other value is treated
            // as milliseconds: 2000 becomes LENGTH_LONG, and 1000 or 1500 becomes LENGTH_SHORT.
            if ((duration != android.widget.Toast.LENGTH_LONG)
                    && (duration != android.widget.Toast.LENGTH_SHORT)) {
                if (duration > 1500) {
                    duration = android.widget.Toast.LENGTH_LONG;
                } else {
                    duration = android.widget.Toast.LENGTH_SHORT;
                }
            }
            android.widget.Toast.makeText(JokeApplication.getAppContext(), tips, duration)
                    .show();
        } else {
            com.garrenor.view.Toast.makeText(JokeApplication.getAppContext(),
                    tips, duration).show();
        }
    }

    public static void showToast(int resId, int duration) {
        String ret = null;
        // A missing resource or context is swallowed; ret then stays null and nothing is shown.
        try {
            ret = JokeApplication.getAppContext().getString(resId);
        } catch (Throwable e) {
        }
        if (!TextUtils.isEmpty(ret)) {
            showToast(ret, duration);
        }
    }
}
