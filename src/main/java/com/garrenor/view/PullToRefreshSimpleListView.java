/*
 * PullToRefreshBase with one extra name, onRefreshPageOver, for onRefreshComplete. Called while no
 * refresh is running, it still resets the header and hides it.
 */
package com.garrenor.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 聊天用的下拉刷新列表.
 */
public class PullToRefreshSimpleListView extends PullToRefreshBase {

	public PullToRefreshSimpleListView(Context context) {
		super(context);
	}

	public PullToRefreshSimpleListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Ends a refresh (the chat calls it on every list update).
	 */
	public void onRefreshPageOver() {
		onRefreshComplete();
	}
}
