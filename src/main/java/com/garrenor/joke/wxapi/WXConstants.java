package com.garrenor.joke.wxapi;

/**
 * The WeChat app id, which WXShareAPI registers with.
 */
public class WXConstants {

	public static final String APP_ID = "YOUR_WX_APP_ID";
	
}
