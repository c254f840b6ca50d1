/*
 * Stand-in for the Sina Weibo SDK's VideoObject: a video to share.
 */
package com.sina.weibo.sdk.api;

public class VideoObject extends ShareObject {
	public String dataUrl;
	public String dataHdUrl;
	public int duration;
}
