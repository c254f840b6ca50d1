/*
 * Stand-in for the WeChat SDK's WXAPIFactory: gives an IWXAPI whose WeChat client counts as
 * installed, supports Moments sharing and takes every share request (sendReq returns true).
 * Nothing is sent anywhere and no answer comes back.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public class WXAPIFactory {
	/** The API level the stand-in client reports: the first one with Moments sharing. */
	private static final int SUPPORTED_API = 0x21020001;

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String appId) {
				return true;
			}

			@Override
			public boolean isWXAppInstalled() {
				return true;
			}

			@Override
			public int getWXAppSupportAPI() {
				return SUPPORTED_API;
			}

			@Override
			public boolean sendReq(SendMessageToWX.Req req) {
				return req != null;
			}
		};
	}
}
