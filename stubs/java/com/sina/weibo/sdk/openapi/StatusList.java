/*
 * Stand-in for the Sina Weibo SDK's StatusList: a page of statuses; the callers read only its
 * total_number.
 */
package com.sina.weibo.sdk.openapi;

import org.json.JSONObject;

public class StatusList {
	public int total_number;

	/** Null when the text is not a statuses body. */
	public static StatusList parse(String jsonString) {
		try {
			JSONObject json = new JSONObject(jsonString);
			if (!json.has("statuses")) {
				return null;
			}
			// Reads only total_number; the SDK's parse also fills statuses.
			StatusList list = new StatusList();
			list.total_number = json.optInt("total_number");
			return list;
		} catch (Exception e) {
			return null;
		}
	}
}
