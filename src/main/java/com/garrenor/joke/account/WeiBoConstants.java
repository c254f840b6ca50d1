/*
 * Holds the app key, redirect page and scope that WBLoginActivity passes to WeiboAuth when it
 * starts Weibo authorization.
 */
package com.garrenor.joke.account;

public interface WeiBoConstants {


	/**
	 * 微博应用的 APP_KEY
	 */
	public static final String APP_KEY = "YOUR_WEIBO_APP_KEY";

	/**
	 * 授权回调页
	 */
	public static final String REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";
	public static final String SCOPE =
            "statuses_to_me_read,follow_app_official_microblog";
}
