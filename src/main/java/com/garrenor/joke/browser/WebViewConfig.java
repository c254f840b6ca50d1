/*
 * Keeps a static list of url fragments paired with extra HTTP headers. setConfig fills it from a
 * JSON array, and getUrlHeader reads it when BrowserActivity loads a page. Each array entry gives
 * a url and an optional header object of name-value pairs.
 */
package com.garrenor.joke.browser;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebViewConfig {
	private static final String TAG = "WebViewConfig";
	/**
	 * Null until setConfig first gets a non-null array, so getUrlHeader returns null until then.
	 */
	private static ArrayList<UrlConfig> urlConfigList ;

	public static void setConfig(JSONArray jsonArray) {
		try {
			if (jsonArray == null) {
				return;
			}
			if(urlConfigList == null)
				urlConfigList = new ArrayList<UrlConfig>();
			// Each call replaces the earlier entries; a null array returns before this point and
			// keeps them.
			urlConfigList.clear();
			int length = jsonArray.length();
			for(int i = 0; i < length; i++) {
				UrlConfig config = new UrlConfig();
				// A failure while reading, such as a non-object element, ends the loop through the
				// catch below and keeps the entries added so far.
				JSONObject entry = jsonArray.optJSONObject(i);
				String url = entry.optString("url");
				config.setUrl(url);
				//获取header
				JSONObject header = entry.optJSONObject("header");
				if (header == null) {
					// An entry without headers is kept, with none, and the entries after it are read.
					header = new JSONObject();
				}
				Iterator<?> iterator = header.keys();
				// map stays null for an empty header object, so such entries store no map rather
				// than an empty one.
				HashMap<String, String> map = null;
				while (iterator.hasNext()) {
					if (map == null) {
						map = new HashMap<String, String>();
					}
					String key = iterator.next().toString();
					String value = header.getString(key);
					map.put(key, value);
				}
				config.setHeader(map);
				urlConfigList.add(config);
			}
		} catch(Throwable e) {

		}
	}

	public static HashMap<String, String> getUrlHeader(String url) {
		HashMap<String, String> header = null;
		if(TextUtils.isEmpty(url)) return header;
		if(urlConfigList == null) return header;
		int length = urlConfigList.size();
		// Matching is by substring and the loop never breaks, so the last matching entry wins.
		// With entries news and news/detail, a url containing news/detail gets the second entry's
		// headers.
		for(int i = 0; i < length; i++) {
			UrlConfig config = urlConfigList.get(i);
			if(config.getUrl() != null && url.indexOf(config.getUrl()) != -1) {
				header = config.getHeader();
			}
		}
		return header;
	}

	public static class UrlConfig {
		private String url;
		private HashMap<String, String> header;

		public String getUrl() {
			return url;
		}
		public void setUrl(String url) {
			this.url = url;
		}
		public HashMap<String, String> getHeader() {
			return header;
		}
		public void setHeader(HashMap<String, String> header) {
			this.header = header;
		}
	}
}
