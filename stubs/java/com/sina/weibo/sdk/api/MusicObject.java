/*
 * Stand-in for the Sina Weibo SDK's MusicObject: a piece of music to share.
 */
package com.sina.weibo.sdk.api;

public class MusicObject extends ShareObject {
	public String dataUrl;
	public String dataHdUrl;
	public int duration;
}
