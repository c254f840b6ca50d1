package com.garrenor.joke.wxapi;

/**
 * WXShareAPI keeps its own APP_ID with the same value, so changing one leaves the other.
 */
public class WXConstants {

	public static final String APP_ID = "YOUR_WX_APP_ID";
	
}
