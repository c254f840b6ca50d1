/*
 * Gives a device identifier that stays the same for the whole process, cached in a static field.
 */
package com.garrenor.lib;

import android.provider.Settings;
import android.text.TextUtils;

import com.garrenor.joke.JokeApplication;

import java.util.UUID;

/**
 * 设备标识
 */
public class AndroidDeviceUtils {
	private static final String DEVICE_ID_KEY = "device_id";
	private static String deviceId = null;

	/**
	 * 设备ID：取ANDROID_ID，取不到时生成一个UUID并保存，以后一直用它
	 */
	public static synchronized String getDeviceId() {
		// Lookup order: the system ANDROID_ID, then an id saved earlier in preferences, then a new
		// random one, which is saved. Only the generated id is ever persisted.
		if (TextUtils.isEmpty(deviceId)) {
			String id = Settings.Secure.getString(JokeApplication.getAppContext()
					.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (TextUtils.isEmpty(id)) {
				id = PrefrencesUtils.getValueFromPrefrences(DEVICE_ID_KEY, "");
				if (TextUtils.isEmpty(id)) {
					// A random UUID without its dashes gives 32 hex characters.
					id = UUID.randomUUID().toString().replace("-", "");
					PrefrencesUtils.setValueToPrefrences(DEVICE_ID_KEY, id);
				}
			}
			deviceId = id;
		}
		return deviceId;
	}
}
