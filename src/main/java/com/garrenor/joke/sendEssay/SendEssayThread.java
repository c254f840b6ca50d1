/*
 * Performs one essay upload off the main thread and reports its result through the Handler given
 * by SendEssayModule. run() builds POST form fields from the current account and whichever of text
 * and image is present. It sends them to the essay URL and turns the reply into an integer code.
 * It then posts onSuc for code 0, or onFailed with the code otherwise. Uploads from concurrent
 * threads run one at a time because the whole body locks SendEssayModule.class.
 */
package com.garrenor.joke.sendEssay;

import android.os.Handler;
import android.text.TextUtils;

import com.garrenor.joke.account.LoginManager;
import com.garrenor.joke.api.UrlBuilder;
import com.garrenor.lib.HttpRequest;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

class SendEssayThread extends Thread {

    private final String content;
    private final Handler handler;
    private final SendEssayModule.OnSendEssayListener onSendEssayListener;
    private final String imgUrl;
    private final int width;
    private final int height;

    SendEssayThread(String content, String imgUrl, int width, int height, Handler handler, SendEssayModule.OnSendEssayListener onSendEssayListener) {
        this.content = content;
        this.imgUrl = imgUrl;
        this.width = width;
        this.height = height;
        this.handler = handler;
        this.onSendEssayListener = onSendEssayListener;
    }

    @Override
    public void run() {
        // The lock also covers the network call, so a slow request delays every queued upload.
        synchronized (SendEssayModule.class) {
            super.run();
            HashMap<String, String> params = new HashMap<String, String>();
            // Always sent. Appending "" sends a missing account as "null".
            params.put("account", LoginManager.getAccount() + "");

            if (!TextUtils.isEmpty(content)) {
                params.put("content", content);
            }

            // Image dimensions are only sent with an image; without imgUrl, width and height are
            // dropped.
            if (!TextUtils.isEmpty(imgUrl)) {
                params.put("imgUrl", imgUrl);
                params.put("width", width + "");
                params.put("height", height + "");
            }

            String url = UrlBuilder.makeSendEssayUrl();
            String result = HttpRequest.sendPOSTRequestStr(url, params, 3);
            // Declared final so the posted Runnables can capture it.
            final int errCode;
            // REQUEST_FAILED is treated as a request failure and mapped to -2.
            if (result.equals(HttpRequest.REQUEST_FAILED)) {
                errCode = -2;
            } else {
                JSONObject obj;
                // Stays -2 if the reply is not valid JSON. optInt returns 0 when errCode is
                // missing, so a JSON reply without that key, for example {}, gives 0 and counts as
                // success.
                int status = -2;
                try {
                    obj = new JSONObject(result);
                    status = obj.optInt("errCode");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                errCode = status;
            }

            // Both callbacks run on the Handler's thread, not on this worker, so listener code may
            // touch the UI when that Handler sits on the main looper.
            if (errCode == 0) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (onSendEssayListener != null) {
                            onSendEssayListener.onSuc();
                        }
                    }
                });
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (onSendEssayListener != null) {
                            onSendEssayListener.onFailed(errCode);
                        }
                    }
                });
            }
        }
    }
}
