/*
 * Maps ad space ids to an integer "which" that is fetched once from a server and held in a static
 * map. requestAdWhich answers from the map after a successful fetch. Otherwise getAdData runs
 * HttpRequest.getResultForHttpGet on a ThreadPoolUtils thread, parses {errCode, data:[{space_id,
 * which}]}, and posts errCode and the space id to the handler, which calls the listener. The
 * static id getters pick one of two constants by comparing Yuexinba with "DuanZiJie".
 */
package com.garrenor.lib;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyAdManager
{

	private static final String AD_ID_ADCHINA_TIAN = "ADCHINA_TIAN_ID_PLACEHOLDER";// adchina单例广告ID
	private static final String AD_ID_ADCHINA_YUE = "ADCHINA_YUE_ID_PLACEHOLDER";// adchina单例广告ID
	private static final String AD_ID_ADWO_TIAN="ADWO_TIAN_ID_PLACEHOLDER";
	private static final String AD_ID_ADWO_YUE="ADWO_YUE_ID_PLACEHOLDER";
	private static final String AD_ID_MOBISAGE_TIAN = "MOBISAGE_TIAN_ID_PLACEHOLDER";
	private static final String AD_ID_MOBISAGE_YUE = "MOBISAGE_YUE_ID_PLACEHOLDER";
	private static final String AD_ID_DOMO_TIAN="DOMO_TIAN_ID_PLACEHOLDER";
	private static final String AD_ID_DOMO_YUE="DOMO_YUE_ID_PLACEHOLDER";

	private static final String AD_ID_ADCHINA_FULL_TIAN = "ADCHINA_FULL_ID_PLACEHOLDER";// adchina插屏广告ID
	private static final String AD_ID_ADCHINA_FULL_YUE = "ADCHINA_FULL_ID_PLACEHOLDER";// adchina插屏广告ID
	
	private static final String CGI_GET_AD_DATA = "";

	public static interface AdResultListener
	{
		void onSuccess(String spaceid, int which);

		void onFailed(String spaceid, int errcode);
	}

	/**
	 * Built with no looper argument, so it binds to the looper of the thread that first calls
	 * getInstance, and the listener is called on that thread. That thread needs a looper.
	 */
	private Handler handler = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);

			Bundle b = msg.getData();
			final int errCode = b.getInt("errCode");
			final String spaceid = b.getString("spaceid");

			if (spaceid != null)
			{

				if (adResultListener != null)
				{
					// With errCode 0 but the space id missing from the map, no callback fires at
					// all.
					if (errCode == 0)
					{
						Integer which = adDataHashMap.get(spaceid);
						if (which != null)
							adResultListener.onSuccess(spaceid, which);
					} else
					{
						// errCode is -1 when the request or JSON parsing failed, or is the
						// server's own nonzero code.
						adResultListener.onFailed(spaceid, errCode);
					}
				}

			}

		}
	};

	private AdResultListener adResultListener = null;

	private static boolean success = false; // 从服务器获取的正常标志

	private MyAdManager()
	{
		adDataHashMap = new HashMap<String, Integer>();
	}

	private static MyAdManager uniqueInstance = null;
	private static HashMap<String, Integer> adDataHashMap = null;

	/**
	 * Lazy and unsynchronized. The constructor also resets the static map.
	 */
	public static MyAdManager getInstance()
	{
		if (uniqueInstance == null)
		{
			uniqueInstance = new MyAdManager();
		}

		return uniqueInstance;
	}

	/**
	 * 请求天、月话要显示的广告平台
	 * 
	 * @param spaceId
	 */
	public void requestAdWhich(String spaceId)
	{
		// After a successful fetch the answer comes back immediately on the caller's thread.
		// Before that it comes later through the handler.
		if (adDataHashMap != null)
		{
			if (success)
			{
				Integer which = adDataHashMap.get(spaceId);
				if (which != null && adResultListener != null)
					adResultListener.onSuccess(spaceId, which);
			} else
			{
				getAdData(spaceId);
			}
		} else
		{

			getAdData(spaceId);
		}
	}

	public void setAdResultListener(AdResultListener listener)
	{

		adResultListener = listener;
	}

	private void getAdData(final String spaceid)
	{
		ThreadPoolUtils.execute(new Runnable()
		{

			@Override
			public void run()
			{
				// Serializes fetches on the singleton. A queued fetch that runs after a success
				// skips the network and reports errCode 0.
				synchronized (uniqueInstance)
				{
					int errCode = -1;
					if (!success)
					{
						final String url = CGI_GET_AD_DATA;
						// Three attempts, with the throttled network tip on network loss.
						String result = HttpRequest.getResultForHttpGet(url, 3);
						if (!result.equals(HttpRequest.REQUEST_FAILED))
						{
							try
							{
								JSONObject jsonObj = new JSONObject(result);
								errCode = jsonObj.getInt("errCode");
								if (errCode == 0)
								{
									if (adDataHashMap == null)
										adDataHashMap = new HashMap<String, Integer>();
									JSONArray jsonData = jsonObj.getJSONArray("data");
									// A repeated space_id overwrites the earlier entry.
									for (int i = 0; i < jsonData.length(); i++)
									{
										JSONObject dataItemObj = jsonData.optJSONObject(i);
										String spaceId = dataItemObj.getString("space_id");
										int which = dataItemObj.getInt("which");
										adDataHashMap.put(spaceId, which);
									}
									// Set only after every item parses. If an item lacks a key,
									// the JSONException leaves the earlier entries in the map,
									// success false and errCode 0, so the handler can still report
									// success, and the next request fetches again.
									success = true;
								}
							} catch (JSONException e)
							{
								e.printStackTrace();
							}
						}
					} else
					{
						errCode = 0; // 已经成功获取过数据，不需要再取了
					}

					Bundle b = new Bundle();
					b.putInt("errCode", errCode);
					b.putString("spaceid", spaceid);
					Message msg = handler.obtainMessage();
					msg.setData(b);
					msg.sendToTarget();
				}
			}
		});

	}
	
	/**
	 * Returns the YUE id only when Yuexinba equals "DuanZiJie", otherwise the TIAN id. The other
	 * getters below follow the same rule.
	 */
	public static String getAdwoID(){
		
		if("DuanZiJie".equals(Yuexinba))
			return AD_ID_ADWO_YUE;
		else
		    return AD_ID_ADWO_TIAN;
	}

	public static String getAdchinaID()
	{
		if ("DuanZiJie".equals(Yuexinba))
			return AD_ID_ADCHINA_YUE;
		else
			return AD_ID_ADCHINA_TIAN;
	}
	
	public static String getMobisageID(){
	    
		if("DuanZiJie".equals(Yuexinba))
			return AD_ID_MOBISAGE_YUE;
		else
		    return AD_ID_MOBISAGE_TIAN;
 
	}
	
	public static String getDomoID(){
		if("DuanZiJie".equals(Yuexinba))
			return AD_ID_DOMO_YUE;
		else
		    return AD_ID_DOMO_TIAN;
	    
	}

	public static String getAdchinaFullID(){
		if("DuanZiJie".equals(Yuexinba))
			return AD_ID_ADCHINA_FULL_YUE;
		else
		    return AD_ID_ADCHINA_FULL_TIAN;
	}
	
	
	private static final String Yuexinba = "yuexinba";

}
