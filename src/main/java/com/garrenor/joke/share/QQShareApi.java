/*
 * Shares a link card to mobile QQ through the Tencent SDK, logging in first when the QQ session is
 * not valid. share() packs the ShareAPI title, target URL, summary, optional image and app name
 * into a Bundle. It then calls doShareToQQ either directly or after a successful QQ login, and
 * doShareToQQ issues the SDK call from a new thread. Every outcome reaches the caller's
 * OnShareListener through the Handler made in the constructor, so callbacks run on the
 * constructing thread.
 */
package com.garrenor.joke.share;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.garrenor.joke.R;
import com.garrenor.joke.account.QQLoginManager;
import com.tencent.connect.share.QQShare;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

public class QQShareApi extends ShareAPI {
    public final static int SHARE_QQ = 1;
    public final static int SHARE_QZONE = 2;
    /**
     * Sent unchanged as the cflag bundle value; nothing here changes it from 0.
     */
    private int mExtarFlag = 0;
    /**
     * Created in the constructor, so the object must be built on a thread that has a Looper.
     */
    private Handler handler = null;
    private QQShare mQQShare = null;
    /**
     * Set by share() and read by doShareToQQ's callbacks, so a second share() before the first
     * completes sends the first share's results to the newer listener.
     */
    private OnShareListener onShareListener = null;

    public QQShareApi(Activity activity) {
        super(activity);
        handler = new Handler();
    }

    /**
     * setShareInfo must have been called first, since the Bundle is built from those fields right
     * away.
     */
    public void share(int type, final OnShareListener onShareListener) {
        this.onShareListener = onShareListener;
        final Bundle params = new Bundle();
        params.putString("title", title);
        params.putString("targetUrl", jumpUrl);
        params.putString("summary", summary);
        // The imageUrl key is left out entirely when no image is set.
        if (!TextUtils.isEmpty(imgUrl)) {
            params.putString("imageUrl", imgUrl);
        }
        params.putString("appName", activity.getResources().getString(R.string.app_name));
        params.putInt("req_type", 1);
        params.putInt("cflag", mExtarFlag);
        // With an invalid session, login runs first and the same Bundle is shared on success. A
        // failed or cancelled login is reported as share failure or cancel without any share
        // attempt.
        if (!QQLoginManager.getQQAuth().isSessionValid()) {
            QQLoginManager.doLogin(activity, new QQLoginManager.OnQQLoginListener() {
                @Override
                public void onSuccess() {
                    doShareToQQ(params);
                }

                @Override
                public void onFailed() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (onShareListener != null) {
                                onShareListener.onShareFailed();
                            }
                        }
                    });
                }

                @Override
                public void onCancel() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (onShareListener != null) {
                                onShareListener.onShareCanceled();
                            }
                        }
                    });
                }
            }, false);
        } else {
            doShareToQQ(params);
        }
    }

    private void doShareToQQ(final Bundle params) {
        final Activity activity = this.activity;
        Thread shareThread = new Thread(new Runnable() {
            public void run() {
                // A new QQShare is built for each share from the current QQ token, replacing
                // mQQShare.
                mQQShare = new QQShare(activity, QQLoginManager.getQQAuth().getQQToken());
                mQQShare.shareToQQ(activity, params, new IUiListener() {
                    @Override
                    public void onComplete(Object response) {
                        // ret is read, but its value does not change the outcome, and a missing or
                        // non-JSON response is ignored; every onComplete reports success.
                        try {
                            JSONObject ret = (JSONObject) response;
                            ret.getInt("ret");
                        } catch (Exception e) {
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (onShareListener != null) {
                                    onShareListener.onShareSuccess();
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(UiError e) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (onShareListener != null) {
                                    onShareListener.onShareFailed();
                                }
                            }
                        });
                    }

                    @Override
                    public void onCancel() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (onShareListener != null) {
                                    onShareListener.onShareCanceled();
                                }
                            }
                        });
                    }
                });
            }
        });
        shareThread.start();
    }

}
