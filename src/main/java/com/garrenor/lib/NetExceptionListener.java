/*
 * Callback with one method, which callers supply so a network-error notice can be shown.
 */
package com.garrenor.lib;

/**
 * 网络异常时显示提示的监听器，见HttpRequest.setNetExceptionListener
 */
public interface NetExceptionListener {
	public void onShow();
}
