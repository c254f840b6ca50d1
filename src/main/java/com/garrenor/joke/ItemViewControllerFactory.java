/*
 * Maps an integer view type to the controller subclass that builds and fills that kind of list
 * item. It also routes image display for an item to the matching controller's static showImage.
 */
package com.garrenor.joke;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.garrenor.joke.api.EssayItem;

public class ItemViewControllerFactory {
	public static final int IMAGE_TXT_VIEW_TYPE = 1;
	public static final int IMAGE_VIDEO_VIEW_TYPE = 2;
	public static final int MAX_VIEW_TYPE_COUNT = 3;

	/**
	 * Any type other than the two constants falls through the switch and returns null; showImage
	 * likewise does nothing for such items or for a null item.
	 */
	public static ItemViewController getItemViewController(int viewType, Context context, View containerView,
			Handler mUiHandler) {
		ItemViewController itemViewController = null;
		switch (viewType) {
		case IMAGE_TXT_VIEW_TYPE:
			itemViewController = new ImageTxtViewController(context,containerView,
					mUiHandler);
			break;
		case IMAGE_VIDEO_VIEW_TYPE:
			itemViewController = new VideoViewController(context,containerView, mUiHandler);
			break;
		}
		return itemViewController;
	}
	
	public static void showImage(View container,EssayItem item,int imgShowWidth) {
		if (item!=null) {
			int viewType=item.getViewType();
			if (viewType==IMAGE_TXT_VIEW_TYPE) {
				ImageTxtViewController.showImage(container, item,imgShowWidth);
			} else if (viewType==IMAGE_VIDEO_VIEW_TYPE) {
				VideoViewController.showImage(container, item,imgShowWidth);
			}
		}
	}
}
