/*
 * Entry point for posting an essay: a post with neither text nor image URL is rejected at once
 * with onFailed(-1), and any other post starts a SendEssayThread.
 */
package com.garrenor.joke.sendEssay;

import android.os.Handler;
import android.text.TextUtils;

public class SendEssayModule {

    public interface OnSendEssayListener {
        public void onSuc();

        public void onFailed(int errCode);
    }

    public static void sendEssay(String content, String imgUrl, int width, int height, OnSendEssayListener onSendEssayListener) {
        if (TextUtils.isEmpty(content) && TextUtils.isEmpty(imgUrl)) {
            if (onSendEssayListener != null) {
                onSendEssayListener.onFailed(-1);
            }
        } else {
            // The caller must be on a Looper thread, because the worker posts results back through
            // this Handler.
            Handler handler = new Handler();
            SendEssayThread sendEssayThread = new SendEssayThread(content, imgUrl, width, height, handler, onSendEssayListener);
            sendEssayThread.start();
        }
    }
}
