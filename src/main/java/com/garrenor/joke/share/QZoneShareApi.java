/*
 * Shares a link card to QZone through the Tencent SDK, without the QQ login step that QQShareApi
 * performs. share() packs title, summary, target URL and an image list into a Bundle.
 * doShareToQzone then makes the SDK call from a new thread. Each outcome is posted through the
 * constructor's Handler to the stored OnShareListener.
 */
package com.garrenor.joke.share;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.garrenor.joke.account.QQLoginManager;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;

import org.json.JSONObject;

public class QZoneShareApi extends ShareAPI {
	private Handler handler = null;
	private Tencent tencent;
	private OnShareListener onShareListener = null;

	public QZoneShareApi(Activity activity) {
		super(activity);
		handler = new Handler();
	}

	/**
	 * Requires setShareInfo first; the listener is stored in the field that the SDK callbacks
	 * read.
	 */
	public void share(final OnShareListener onShareListener) {
		this.onShareListener = onShareListener;
		final Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title",
                title);// 标题
        params.putString("summary",
                summary);// 摘要
        params.putString("targetUrl",
                jumpUrl);// 内容地址

        // imageUrl is always put as a list: one entry when an image is set, empty otherwise.
        ArrayList<String> imgs = new ArrayList<String>();
        if( ! TextUtils.isEmpty(imgUrl)){
        	imgs.add(imgUrl);
        }
        params.putStringArrayList("imageUrl", imgs);
        doShareToQzone(params);
	}

	private void doShareToQzone(final Bundle params) {
		final Activity activity = this.activity;
		// A Tencent instance is created for the app id on every share, before the worker thread
		// starts.
		tencent = Tencent.createInstance(QQLoginManager.APP_ID, activity);
		Thread shareThread = new Thread(new Runnable() {
			public void run() {
				tencent.shareToQzone(activity, params, new IUiListener() {
					@Override
					public void onComplete(Object response) {
						// As in QQShareApi, any onComplete counts as success whatever ret holds.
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
