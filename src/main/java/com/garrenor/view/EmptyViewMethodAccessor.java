package com.garrenor.view;

import android.view.View;

/**
 * Separates the public empty-view setter from an internal one that skips the existence check.
 */
public interface EmptyViewMethodAccessor {

    /**
     * 设置自定义空页面
     * 
     * @param emptyView
     */
    public void setEmptyView(View emptyView);

    /**
     * 
     * <p>
     * [内部使用 禁止调用]不需要判断空页面是否存在
     * </p>
     * 
     * @param emptyView
     */
    public void setEmptyViewInternal(View emptyView);
}
