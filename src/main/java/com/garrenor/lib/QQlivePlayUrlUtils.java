/*
 * Fetches a video's metadata as JSON through HttpRequest and takes the first playable URL from it,
 * stripping the "QZOutputJson=" prefix the response carries before parsing.
 */
package com.garrenor.lib;

import org.json.JSONObject;

public class QQlivePlayUrlUtils {
	public static String getPlayUrl(String vid){
		String ret=null;
		String url="http://vv.video.qq.com/geturl?otype=json&vid="+vid;
		String result=HttpRequest.getResultForHttpGet(url, 3, true, AppConfig.getConfig("qqlive_url_ua", null));
		result=escapeQZOutputJson(result);
		try{
			JSONObject json=new JSONObject(result);
			// A missing vd, vi or first element throws and is caught, so the method returns null.
			ret=json.optJSONObject("vd").optJSONArray("vi").optJSONObject(0).optString("url");
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return ret;
	}

	public static String escapeQZOutputJson(String source) {
		String dest=null;
		if(source!=null){
			// Only the first occurrence is removed, and a null response stays null.
			dest=source.replaceFirst("QZOutputJson=", "");
		}
		return dest;
	}
}
