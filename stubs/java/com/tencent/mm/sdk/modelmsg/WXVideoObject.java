/*
 * Stand-in for the WeChat SDK's WXVideoObject: a video (by URL) to share.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXVideoObject implements WXMediaMessage.IMediaObject {
	public String videoUrl;
}
