/*
 * Stand-in for the Sina Weibo SDK's VersionCheckHandler: tells whether the Weibo client app
 * supports a message. The stand-ins have no Weibo client, so none is supported.
 */
package com.sina.weibo.sdk.api.share;

import android.content.Context;

import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class VersionCheckHandler {
	/**
	 * The package name is ignored in this stub.
	 */
	public VersionCheckHandler(String packageName) {
	}

	public boolean check(Context context, WeiboMessage message) {
		// Always false in this stub. The Weibo SDK checks whether the installed client supports
		// the message.
		return false;
	}

	public boolean check(Context context, WeiboMultiMessage message) {
		return false;
	}
}
