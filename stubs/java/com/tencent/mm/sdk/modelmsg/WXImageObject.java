/*
 * Stand-in for the WeChat SDK's WXImageObject: an image (by URL) to share.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXImageObject implements WXMediaMessage.IMediaObject {
	public String imageUrl;
}
