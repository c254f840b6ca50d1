/*
 * Stand-in for the Sina Weibo SDK's WeiboMultiMessage: a message to the Weibo client.
 */
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
	public ShareObject mediaObject;
}
