/*
 * Sends one chat message by HTTP POST on a background thread and reports success or an error code
 * back on the thread that called sendMessage.
 */
package com.garrenor.joke.message;

import android.os.Handler;
import android.text.TextUtils;

import com.garrenor.joke.api.UrlBuilder;
import com.garrenor.lib.HttpRequest;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageModule {

	public interface OnResponseListener {
		public void onSuccess(int id);
		public void onFailed(int id, int errCode);
	}
	
	public static void sendMessage(final int messageId, final String content, final String picUrl, final String toAccount, 
			final String meAccount, final OnResponseListener onResponseListener) {

		// Bound to the calling thread's looper, so sendMessage must be called from a thread that
		// has one, such as the UI thread, and the listener runs there.
		final Handler handler = new Handler();
		Thread thread = new Thread()
		{
		
			public void run() {
				super.run();
				
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("to", toAccount);
				map.put("from", meAccount);
				
				if (!TextUtils.isEmpty(picUrl)) {
					map.put("img_url", picUrl);
				}
				
				if (!TextUtils.isEmpty(content)) {
					map.put("content", content);
				}
				
				String result = HttpRequest.sendPOSTRequestStr(UrlBuilder.makeSendMsgUrl(), map, 3);
				// Outcome codes are -2 when the request failed, -1 when the reply is not valid
				// JSON, and otherwise the reply's errCode. A reply without errCode reads as 0 and
				// counts as success. messageId is never sent and is only handed back to the
				// listener.
				int error = -1;
				if (HttpRequest.REQUEST_FAILED.equals(result)) {
					error = -2;
				}
				else {
					try {
						JSONObject json = new JSONObject(result);
						error = json.optInt("errCode");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				final int errCode = error;
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						if (errCode == 0 ) {
							if (onResponseListener != null) {
								onResponseListener.onSuccess(messageId);
							}
						}
						else {
							if (onResponseListener != null) {
								onResponseListener.onFailed(messageId, errCode);
							}
						}
						
					}
				});
			};
		};
		
		thread.start();
	}
	
}
