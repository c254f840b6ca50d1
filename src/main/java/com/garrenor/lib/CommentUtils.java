/*
 * Records, per account, which comments the user has upvoted, as boolean flags in the private
 * "comment_up_list" preferences under keys of the form account_cId. setHasUp sets the flag and
 * then calls commentUp, which schedules a pool task only when cId is not empty.
 */
package com.garrenor.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.garrenor.joke.JokeApplication;

public class CommentUtils {
    private static final String COMMENT_LIST = "comment_up_list";

    /**
     * The key joins account and cId with "_"; for example, account u1 and comment 42 give "u1_42".
     */
    public static void setHasUp(String account, String cId) {
        setValueToPrefrences(account + "_" + cId, true);

        commentUp(cId);
    }

    public static boolean isHasUp(String account, String cId) {
        return getValueFromPrefrences(account + "_" + cId, false);
    }

    /**
     * Any failure, such as the preferences being unavailable, returns defaultValue.
     */
    private static boolean getValueFromPrefrences(
            String key, boolean defaultValue) {
        boolean result = defaultValue;

        Context appContext = JokeApplication.getAppContext();
        try {
            SharedPreferences sharedPreferences = appContext
                    .getSharedPreferences(COMMENT_LIST,
                            Context.MODE_PRIVATE);

            result = sharedPreferences.getBoolean(key, defaultValue);
        } catch (Exception e) {
        }

        return result;
    }

    private static void setValueToPrefrences(String key, boolean value) {
        try {
            SharedPreferences.Editor editor = JokeApplication
                    .getAppContext()
                    .getSharedPreferences(COMMENT_LIST,
                            Context.MODE_PRIVATE).edit();
            editor.putBoolean(key, value);
            // commit writes synchronously, so the flag is on disk before setHasUp calls commentUp.
            editor.commit();
        } catch (Exception e) {
        }
    }

    private static void commentUp(String cId) {
        if (!TextUtils.isEmpty(cId)) {
            ThreadPoolUtils.execute(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    }
}
