/*
 * Sends fire-and-forget report requests. Each public method wraps an HTTP GET, whose URL is built
 * by UrlBuilder, in a Runnable handed to ThreadPoolUtils, so the request runs off the calling
 * thread and its result is discarded.
 */
package com.garrenor.utils;

import android.text.TextUtils;

import com.garrenor.joke.api.UrlBuilder;
import com.garrenor.lib.HttpRequest;
import com.garrenor.lib.ThreadPoolUtils;

public class Reporter {

    public static void shareEssayReport(final String essayId) {
        // A null or empty essayId sends nothing. videoError applies the same check to id only, and
        // errMsg goes to the URL builder as given.
        if (!TextUtils.isEmpty(essayId)) {
            ThreadPoolUtils.execute(new Runnable() {

                @Override
                public void run() {
                    HttpRequest.getResultForHttpGet(
                            UrlBuilder.makeShareReportUrl(essayId),
                            3);
                }

            });
        }
    }

    public static void videoError(final String id, final String errMsg) {
        if (!TextUtils.isEmpty(id)) {
            ThreadPoolUtils.execute(new Runnable() {

                @Override
                public void run() {
                    HttpRequest.getResultForHttpGet(
                            UrlBuilder.makeVideoErrorReportUrl(id, errMsg),
                            3);
                }

            });
        }
    }

    /**
     * Unlike the other two methods, this one sends even when cId is null or empty, and it passes 1
     * instead of 3 as the second argument.
     */
    public static void essayRead(final String cId) {
        ThreadPoolUtils.execute(new Runnable() {

            @Override
            public void run() {
                HttpRequest.getResultForHttpGet(
                        UrlBuilder.getEssayReadReportUrl(cId),
                        1);
            }

        });
    }
}
