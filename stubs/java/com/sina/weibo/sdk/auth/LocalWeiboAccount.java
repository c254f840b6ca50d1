/*
 * Stand-in for the Sina Weibo service behind the SDK: the one local Weibo identity that the
 * sign-in stand-ins hand out, and the check of its tokens. No Weibo server is reached.
 * The identity's uid is made once per install and kept in SharedPreferences. Each authorization
 * issues a new token "<uid>.<issued, epoch seconds>.<random>", so a token tells whose it is and
 * when it ends without anything else being kept.
 */
package com.sina.weibo.sdk.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.Random;
import java.util.UUID;

import org.json.JSONObject;

public class LocalWeiboAccount {
	/** Lifetime of an issued token: 30 days, in seconds. */
	public static final long TOKEN_LIFETIME = 30L * 24 * 3600;
	/** Weibo's error codes for a token it did not issue and for one that has ended. */
	public static final int ERROR_INVALID_TOKEN = 21332;
	public static final int ERROR_EXPIRED_TOKEN = 21327;

	private static final String PREFS_NAME = "weibo_sdk_local_account";
	private static final String KEY_UID = "uid";

	/** The local identity's uid: ten digits, made on first use. */
	static synchronized String getUid(Context context) {
		SharedPreferences prefs = context.getApplicationContext()
				.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String uid = prefs.getString(KEY_UID, null);
		if (TextUtils.isEmpty(uid)) {
			uid = String.valueOf(1000000000L + (long) (new Random().nextDouble() * 8999999999L));
			prefs.edit().putString(KEY_UID, uid).commit();
		}
		return uid;
	}

	/** A new token for the local identity, as an authorization completes with it. */
	static Bundle authorize(Context context) {
		String uid = getUid(context);
		long now = System.currentTimeMillis() / 1000L;
		Bundle values = new Bundle();
		values.putString("uid", uid);
		// Unlike Weibo's opaque tokens, this token carries the uid and issue time, so tokenError
		// can check it with nothing stored.
		values.putString("access_token", uid + "." + now + "."
				+ UUID.randomUUID().toString().replace("-", ""));
		values.putString("expires_in", String.valueOf(TOKEN_LIFETIME));
		return values;
	}

	/** The uid a token was issued to, or null when it is not a token issued here. */
	public static String uidOf(String token) {
		String[] parts = split(token);
		return parts == null ? null : parts[0];
	}

	/** When a token was issued (epoch seconds), or -1 when it is not a token issued here. */
	public static long issuedAt(String token) {
		String[] parts = split(token);
		return parts == null ? -1 : Long.parseLong(parts[1]);
	}

	/**
	 * The error body Weibo answers a request with when the token is not one it issued or has
	 * ended; null when the token is good.
	 */
	public static String tokenError(String token, String request) {
		long issued = issuedAt(token);
		if (issued < 0) {
			return errorBody("invalid_access_token", ERROR_INVALID_TOKEN, request);
		}
		// Expiry is judged by the device clock here, not by a Weibo server.
		if (System.currentTimeMillis() / 1000L >= issued + TOKEN_LIFETIME) {
			return errorBody("expired_token", ERROR_EXPIRED_TOKEN, request);
		}
		return null;
	}

	private static String errorBody(String error, int code, String request) {
		try {
			JSONObject body = new JSONObject();
			body.put("error", error);
			body.put("error_code", code);
			body.put("request", request);
			return body.toString();
		} catch (Exception e) {
			return error;
		}
	}

	private static String[] split(String token) {
		if (TextUtils.isEmpty(token)) {
			return null;
		}
		String[] parts = token.split("\\.");
		if (parts.length != 3 || !parts[0].matches("\\d+") || !parts[1].matches("\\d{1,12}")) {
			return null;
		}
		return parts;
	}
}
