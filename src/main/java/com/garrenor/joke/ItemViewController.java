/*
 * Defines the base for controllers that inflate a list item's layout for a given view type and
 * then bind an EssayItem into it. It holds the context, container view and UI-thread handler that
 * subclasses use.
 */
package com.garrenor.joke;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrenor.joke.api.EssayItem;

public abstract class ItemViewController {
	protected Context context;
	protected View containerView;
	protected Handler mUiHandler;

	public ItemViewController(Context context, View containerView,
			Handler mUiHandler) {
		this.context = context;
		this.containerView = containerView;
		this.mUiHandler = mUiHandler;
	}

	public View view;
	public ItemViewHolder viewHolder;

	/**
	 * Cached child views of one inflated item; viewType records which layout they came from.
	 */
	public static class ItemViewHolder {
		public ImageView contentIv;
		public TextView timeTv;
		public int viewType;
	}

	/**
	 * 填充数据
	 */
	public abstract void fillDataToView(int viewType, ItemViewHolder viewHolder,
			EssayItem essayItem, int listPosition);

	/**
	 * 填充布局
	 */
	public abstract void inflateDetailView(int viewType, LayoutInflater inflater);
}
