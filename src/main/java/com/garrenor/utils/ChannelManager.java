/*
 * Holds the tab lists for the essay, image and video sections as shared static lists.
 * initChannelList first fills them with hard-coded defaults. Then, on a worker thread, it replaces
 * each list with the copy cached in DataCache under one key, when that copy parses to a non-empty
 * list. It next fetches the server list and only writes the raw response into DataCache, leaving
 * the live lists alone, so a newer server list takes effect on the next initChannelList call. An
 * errCode of 2 from the server removes the cached copy, so the next start uses the defaults.
 */
package com.garrenor.utils;

import android.text.TextUtils;

import com.garrenor.joke.api.UrlBuilder;
import com.garrenor.lib.ChannelConfig;
import com.garrenor.lib.DataCache;
import com.garrenor.lib.FsCache;
import com.garrenor.lib.HttpRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelManager {
	
	/**
	 * A single DataCache key holds the whole server response, with all three arrays in it.
	 */
	private static final String CHANNEL_LIST_DATA_KEY = "channel_list_key";

	/**
	 * Public, and cleared and refilled from the worker thread in initChannelList, so a reader sees
	 * either the defaults or the cached lists depending on timing.
	 */
	public static ArrayList<ChannelConfig> essayChannelList = new ArrayList<ChannelConfig>();
	public static ArrayList<ChannelConfig> imageChannelList = new ArrayList<ChannelConfig>();
	public static ArrayList<ChannelConfig> videoChannelList = new ArrayList<ChannelConfig>();
	
	
	/**
	 * Appends to the three lists without clearing them first.
	 */
	private static void initDefaultChannelConfig() {
		ChannelConfig channel = new ChannelConfig();
		channel.setName("最新");
		channel.setUrl(UrlBuilder.getCgiRoot() + "essay_hot.php?");
		essayChannelList.add(channel);
		
        channel = new ChannelConfig();
		channel.setName("热点");
		channel.setUrl(UrlBuilder.getCgiRoot() + "essay/web_essay.php?");
		essayChannelList.add(channel);
		
		channel = new ChannelConfig();
		channel.setName("内涵");
		channel.setUrl(UrlBuilder.getCgiRoot() + "image_latest.php?");
		imageChannelList.add(channel);
		
		channel = new ChannelConfig();
		channel.setName("美女");
		channel.setUrl(UrlBuilder.getCgiRoot() + "image_girl.php?");
		imageChannelList.add(channel);
		
		channel = new ChannelConfig();
		channel.setName("搞笑");
		channel.setUrl(UrlBuilder.getCgiRoot() + "video/funny.php?");
		videoChannelList.add(channel);
		
		channel = new ChannelConfig();
		channel.setName("美女");
		channel.setUrl(UrlBuilder.getCgiRoot() + "video/beauty.php?");
		videoChannelList.add(channel);
		
		channel = new ChannelConfig();
		channel.setName("百科");
		channel.setUrl(UrlBuilder.getCgiRoot() + "video/baike.php?");
		videoChannelList.add(channel);
		
		channel = new ChannelConfig();
		channel.setName("雷人");
		channel.setUrl(UrlBuilder.getCgiRoot() + "video/neiren.php?");
		videoChannelList.add(channel);
	}
	
	public static void initChannelList(){
		// add default channel config
		initDefaultChannelConfig();
		
		new Thread(){

			@Override
			public void run() {
				
				super.run();
				String result = DataCache.getInstance().get(CHANNEL_LIST_DATA_KEY);
				// An empty cache skips straight to the network fetch.
				if(!TextUtils.isEmpty(result)){
					try {
						JSONObject jsonObj = new JSONObject(result);
						// optInt with no fallback gives 0 for a missing errCode, so a cached body
						// without one is still taken as a success.
						int errCode = jsonObj.optInt("errCode");
						if (errCode == 0) {
							JSONArray jsonArrayEssay = jsonObj.optJSONArray("essay");
							JSONArray jsonArrayImage = jsonObj.optJSONArray("image");
							JSONArray jsonArrayVideo = jsonObj.optJSONArray("video");
							
							ArrayList<ChannelConfig> channelList = parseChannelList(jsonArrayEssay);
							// Each section is replaced only if its parsed list is non-empty. For
							// example, a cache holding only a valid "video" array replaces the
							// video tabs and keeps the default essay and image tabs.
							if(!Utils.isEmpty(channelList)){
								essayChannelList.clear();
								essayChannelList.addAll(channelList);
							}
							
							channelList = parseChannelList(jsonArrayImage);
							if(!Utils.isEmpty(channelList)){
								imageChannelList.clear();
								imageChannelList.addAll(channelList);
							}
							
							channelList = parseChannelList(jsonArrayVideo);
							if(!Utils.isEmpty(channelList)){
								videoChannelList.clear();
								videoChannelList.addAll(channelList);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				// A single-element array passed so fetchFromUrl can report back whether the result
				// came from the network.
				boolean[] isFromNet = new boolean[1];
				String urlString = UrlBuilder.makeGetChannelListUrl();
				result = HttpRequest.fetchFromUrl(urlString, 3, FsCache.CACHE_EXPIRE_TIME_6HOUR, false, isFromNet);
				// A result not fetched from the network is ignored, so DataCache is only rewritten
				// from a fresh response.
				if (!result.equals(HttpRequest.REQUEST_FAILED) && isFromNet[0]) {
					try {
						JSONObject jsonObj = new JSONObject(result);
						int errCode = jsonObj.optInt("errCode");
						if (errCode == 0) {
							JSONArray jsonArrayEssay = jsonObj.optJSONArray("essay");
							JSONArray jsonArrayImage = jsonObj.optJSONArray("image");
							JSONArray jsonArrayVideo = jsonObj.optJSONArray("video");
							
							ArrayList<ChannelConfig> parseChannelListEssay = parseChannelList(jsonArrayEssay);
							ArrayList<ChannelConfig> parseChannelListImage = parseChannelList(jsonArrayImage);
							ArrayList<ChannelConfig> parseChannelListVideo = parseChannelList(jsonArrayVideo);
							// The response is stored if at least one section has valid items. The
							// raw string is kept, so the next start parses it again with the
							// per-section rule above.
							if(!Utils.isEmpty(parseChannelListEssay)||!Utils.isEmpty(parseChannelListImage)||!Utils.isEmpty(parseChannelListVideo)){
								DataCache.getInstance().put(CHANNEL_LIST_DATA_KEY, result);
							}

						} else if(errCode == 2){
							// errCode 2 drops the cached list, so the next start keeps the
							// defaults.
							DataCache.getInstance().remove(CHANNEL_LIST_DATA_KEY);
						}
					} catch (Exception e) {
					}
				}
			}
			
		}.start();
		
	}
	
	/**
	 * Returns null for a null array, and otherwise a list, possibly empty, holding only the items
	 * that have both a non-empty name and a non-empty url.
	 */
	private static ArrayList<ChannelConfig> parseChannelList(JSONArray jsonArray) {

		ArrayList<ChannelConfig> channelList = null;
		if(jsonArray != null){
			channelList = new ArrayList<ChannelConfig>();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonItem = jsonArray.optJSONObject(i);
				ChannelConfig channelConfig = new ChannelConfig();
				channelConfig.setName(jsonItem.optString("name"));
				channelConfig.setUrl(jsonItem.optString("url"));
				if(!TextUtils.isEmpty(channelConfig.getName()) && !TextUtils.isEmpty(channelConfig.getUrl())){
					channelList.add(channelConfig);
				}
			}
		}
		
		return channelList;
	}

}
