/*
 * Stand-in for the Sina Weibo SDK's WeiboMessage: a single-object message to the Weibo client
 * (the callers only pass it to VersionCheckHandler).
 */
package com.sina.weibo.sdk.api;

public class WeiboMessage {
}
