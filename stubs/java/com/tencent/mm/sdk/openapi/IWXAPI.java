/*
 * Stand-in for the WeChat SDK's IWXAPI: the app's line to the WeChat client.
 */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public interface IWXAPI {
	boolean registerApp(String appId);

	boolean isWXAppInstalled();

	/** The API level the WeChat client supports. */
	int getWXAppSupportAPI();

	/** True when the client took the request. */
	boolean sendReq(SendMessageToWX.Req req);
}
