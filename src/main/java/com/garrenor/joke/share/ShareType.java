/*
 * Integer ids for share targets; ShareItem carries them and ShareDialog switches on them, so each
 * value must stay distinct.
 */
package com.garrenor.joke.share;

public class ShareType {
	/**
	 * 分享到新浪微博
	 */
	public final static int SHARE_TO_SINA_BLOG = 2;
	/**
	 * 分享到腾讯微博
	 */
	public final static int SHARE_TO_TENCENT_BLOG = 3;
	/**
	 * 分享到微信朋友
	 */
	public final static int SHARE_TO_WEIXIN_FRIEND = 4;
	/**
	 * 分享到微信朋友圈
	 */
	public final static int SHARE_TO_WEIXIN_CIRCLE = 5;
	/**
	 * 分享到QQ
	 */
	public final static int SHARE_TO_MOBLEQQ = 6;	
	/**
	 * 分享到QQ空间
	 */
	public final static int SHARE_TO_QZONE = 1;
}
