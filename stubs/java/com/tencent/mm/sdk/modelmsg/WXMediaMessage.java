/*
 * Stand-in for the WeChat SDK's WXMediaMessage: a message to share (title, description, thumbnail
 * bytes and the object it carries).
 */
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {
	/** What a message carries: a web page, an image or a video. */
	public interface IMediaObject {
	}

	public String title;
	public String description;
	public byte[] thumbData;
	public IMediaObject mediaObject;

	public WXMediaMessage() {
	}

	public WXMediaMessage(IMediaObject mediaObject) {
		this.mediaObject = mediaObject;
	}
}
