/*
 * A single GIF frame, holding its bitmap and delay and chained to the next frame through
 * nextFrame.
 */
package com.garrenor.ui;

import android.graphics.Bitmap;

//GIF图层对象
public class GifFrame{
	public Bitmap image;
	public int delay;
	public GifFrame nextFrame = null;
	
	public GifFrame(Bitmap im,int del){
		image=im;
		delay=del;
	}
}
