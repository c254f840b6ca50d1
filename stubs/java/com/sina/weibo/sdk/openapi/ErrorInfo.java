/*
 * Stand-in for the Sina Weibo SDK's ErrorInfo: a Weibo error body
 * {"error":..., "error_code":..., "request":...}.
 */
package com.sina.weibo.sdk.openapi;

import org.json.JSONObject;

public class ErrorInfo {
	public String error;
	public String error_code;
	public String request;

	/** Null when the text is not an error body. */
	public static ErrorInfo parse(String jsonString) {
		try {
			JSONObject json = new JSONObject(jsonString);
			if (!json.has("error_code")) {
				return null;
			}
			ErrorInfo info = new ErrorInfo();
			info.error = json.optString("error");
			info.error_code = json.optString("error_code");
			info.request = json.optString("request");
			return info;
		} catch (Exception e) {
			return null;
		}
	}
}
