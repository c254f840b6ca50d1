/*
 * Stand-in for the Sina Weibo SDK's share-message objects: what WebpageObject, MusicObject and
 * VideoObject have in common (the fields the callers set).
 */
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

public abstract class ShareObject {
	public String identify;
	public String title;
	public String description;
	public String actionUrl;
	public String defaultText;
	public Bitmap thumbImage;

	/**
	 * This stub keeps the Bitmap itself. The Weibo SDK compresses it into thumbData bytes.
	 */
	public void setThumbImage(Bitmap bitmap) {
		thumbImage = bitmap;
	}
}
