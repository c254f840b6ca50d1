/*
 * Sends profile edits to the server and reports the outcome through OnResponseListener. The
 * field-by-field overload builds a map that holds only the values to change and passes it to the
 * map overload. The map overload adds the account as "uin" and POSTs the map on a new thread.
 * Callbacks are delivered through a Handler created on the calling thread, so that thread needs a
 * Looper, the main thread for example; onSuccess fires only when the reply's errCode is 0.
 */
package com.garrenor.joke.account;

import android.os.Handler;
import android.text.TextUtils;

import com.garrenor.joke.api.UrlBuilder;
import com.garrenor.lib.HttpRequest;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人中心数据类
 */
public class AccountModule {
	public interface OnResponseListener { // 接口回调
		public void onSuccess();

		public void onFailed(int errCode, String msg);
	}
	
	/**
	 * 编辑个人信息
	 * @param options
	 * @param onResponseListener
	 */
	public static void editPersonInfo(final HashMap<String, String> options,
			final OnResponseListener onResponseListener) {
		// A null map fails at once on the caller's thread without any network call. A non-null map
		// is changed in place by adding "uin".
		if (options != null) {
			options.put("uin", LoginManager.getAccount());

			// new Handler() binds to the calling thread's Looper and throws on a thread that has
			// none.
			final Handler handler = new Handler(); // 建立一个handler 在主线程中运行代码

			new Thread() {
				public void run() {
					super.run();
					String url = UrlBuilder.getEditInfoUrl();
					String result = HttpRequest.sendPOSTRequestStr(url, options, 3);
					// A result equal to HttpRequest.REQUEST_FAILED marks a transport failure and
					// goes to the final else branch.
					if (!result.equals(HttpRequest.REQUEST_FAILED)) {
						// Stays -2 if parsing throws, so a malformed body gives onFailed(-2,
						// null). A body that parses but has no errCode gives optInt's 0, which
						// counts as success.
						int error = -2;
						String errMsg = null;
						try {
							JSONObject jsonObj = new JSONObject(result);
							error = jsonObj.optInt("errCode");
							errMsg = jsonObj.optString("errMsg");

						} catch (JSONException e) {
							e.printStackTrace();
						}
						final int ferror = error;
						final String ferrMsg = errMsg;
						if (ferror == 0) {
							handler.post(new Runnable() {
								public void run() {
									if (onResponseListener != null) {
										onResponseListener.onSuccess();
									}

								}
							});
						} else {
							handler.post(new Runnable() {
								public void run() {
									if (onResponseListener != null) {
										onResponseListener.onFailed(ferror,
												ferrMsg);
									}

								}
							});
						}
					} else {
						// A transport failure reports the same code and message as a null map, so
						// callers cannot tell the two apart from the callback.
						handler.post(new Runnable() {
							public void run() {
								if (onResponseListener != null) {
									onResponseListener.onFailed(-2,
											"acount is empty");
								}

							}
						});
					}
				};
			}.start();
		} else {
			if (onResponseListener != null) {
				onResponseListener.onFailed(-2, "acount is empty");
			}

		}
	}
	
	/**
	 * 编辑个人信息
	 * @param nickname 昵称，不修改为null
	 * @param gender 0 女 1男 -1不修改
	 * @param constellation
	 * @param description
	 * @param birth_day 格式yyyy-mm-dd 不修改为null
	 * @param show_birth 0自己可见 1所有人可见 -1不修改
	 * @param hobbies 爱好
	 * @param show_location 0自己可见 1所有人可见 -1不修改
	 * @param onResponseListener
	 */
	public static void editPersonInfo(String nickname, int gender, String constellation,
			String description, String birth_day, int show_birth, String hobbies, int show_location,
			final OnResponseListener onResponseListener) {
		// Empty strings and -1 ints are left out, so the server receives only the changed fields.
		// For example, gender 1 with show_birth -1 sends "gender"="1" and no "show_birth". Gender
		// 0 is still sent, but no field can be cleared to an empty string this way.
		HashMap<String, String> map = new HashMap<String, String>();
		if (!TextUtils.isEmpty(nickname)) {
			map.put("nickname", nickname);
		}
		if (!TextUtils.isEmpty(constellation)) {
			map.put("constellation", constellation);
		}
		if (!TextUtils.isEmpty(description)) {
			map.put("description", description);
		}
		if (!TextUtils.isEmpty(birth_day)) {
			map.put("birth_day", birth_day);
		}
		if (!TextUtils.isEmpty(hobbies)) {
			map.put("hobbies", hobbies);
		}
		if (gender != -1) {
			map.put("gender", gender + "");
		}
		if (show_location != -1) {
			map.put("show_location", show_location + "");
		}
		if (show_birth != -1) {
			map.put("show_birth", show_birth + "");
		}
		
		editPersonInfo(map, onResponseListener);
	}
}
