/*
 * Adds nothing to PullToRefreshBase: both constructors pass straight through, so all pull and
 * refresh behaviour comes from the base.
 */
package com.garrenor.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 下拉刷新列表 (ChapterFragement, contact and comment-message lists).
 */
public class PullToRefreshListView extends PullToRefreshBase {

	public PullToRefreshListView(Context context) {
		super(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
