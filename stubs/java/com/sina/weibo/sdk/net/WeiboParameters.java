/*
 * Stand-in for the Sina Weibo SDK's WeiboParameters: the parameters of a Weibo API request.
 */
package com.sina.weibo.sdk.net;

import java.util.LinkedHashMap;

public class WeiboParameters {
	private final LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

	public void put(String key, String value) {
		params.put(key, value);
	}

	public String get(String key) {
		return params.get(key);
	}
}
