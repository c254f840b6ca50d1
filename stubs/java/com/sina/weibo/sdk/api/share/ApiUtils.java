/*
 * Stand-in for the Sina Weibo SDK's ApiUtils: finds the Weibo client app. The stand-ins have no
 * Weibo client, so there is none to find.
 */
package com.sina.weibo.sdk.api.share;

import android.content.Context;

public class ApiUtils {
	public static class WeiboInfo {
		public String packageName;
	}

	/** Null: no Weibo client app. */
	public static WeiboInfo queryWeiboInfo(Context context) {
		// Always null in this stub. The Weibo SDK returns the installed client's info when one
		// exists.
		return null;
	}
}
