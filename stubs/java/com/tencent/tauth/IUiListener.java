/*
 * Stand-in for the Tencent Open SDK's IUiListener: the result of a QQ sign-in or share. onComplete
 * gets a JSONObject.
 */
package com.tencent.tauth;

public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
