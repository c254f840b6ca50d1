/*
 * Callback that reports whether a GIF parse succeeded and at which frame index.
 */
package com.garrenor.ui;

//GIF回调接口
public interface GifAction{
	public void parseOk(boolean parseStatus,int frameIndex);
}
