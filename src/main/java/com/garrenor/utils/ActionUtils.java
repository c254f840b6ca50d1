/*
 * Turns an action string into an Intent for launching an activity. getActionParams splits the text
 * after the first "?" into URL-decoded key/value pairs, and parseAction loads the class named by
 * the "page" value and copies every other pair onto the Intent as a string extra. The result is
 * null when the action string has no parameters, has no page, or names a class that cannot be
 * loaded.
 */
package com.garrenor.utils;

import android.content.Intent;
import android.text.TextUtils;

import com.garrenor.joke.JokeApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ActionUtils {

    // 解析获取Intent
    public static Intent parseAction(String jumpAction) {
        Intent intent = null;

        // 解析分发
        HashMap<String, String> params = getActionParams(jumpAction);
        if (params != null) {
            String activityName = params.get("page");    // 具体Activity
            if (!TextUtils.isEmpty(activityName)) {
                intent = new Intent();
                try {
                    // "page" must hold a fully qualified class name; a ClassNotFoundException
                    // turns the whole result into null.
                    Class activityClass = Class.forName(activityName);
                    intent.setClass(JokeApplication.getAppContext(), activityClass);

                    Iterator<Map.Entry<String, String>> iter = params.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry<String, String> entry = iter.next();
                        String key = entry.getKey();
                        String value = entry.getValue();
                        // The "page" key selects the class only and is never copied as an extra.
                        if (!"page".equals(key)) {
                            intent.putExtra(key, value);
                        }
                    }
                } catch (ClassNotFoundException e) {
                    intent = null;
                }
            }
        }

        return intent;
    }

    /**
     * 将ACTION里的参数取出
     */
    public static HashMap<String, String> getActionParams(String actionUrl) {
        if (TextUtils.isEmpty(actionUrl))
            return null;

        HashMap<String, String> parmsMap = new HashMap<String, String>();
        // With no "?" the result is null, but with a "?" and no usable pairs it is an empty map,
        // so callers must handle both cases.
        int startIndex = actionUrl.indexOf("?");
        if (startIndex == -1)
            return null;
        String[] keyValueString = actionUrl.substring(startIndex + 1).split("&");
        for (String s : keyValueString) {
            String[] keyValue = s.split("=");
            if (keyValue.length == 2) {
                String key = keyValue[0];
                String value = keyValue[1];
                try {
                    // If decoding fails, the raw value is kept.
                    value = URLDecoder.decode(value, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (Throwable tr) {
                }
                // Pairs with an empty key or value are skipped, and a repeated key overwrites the
                // earlier value.
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                    parmsMap.put(key, value);
                }
            }
        }

        return parmsMap;
    }
}
