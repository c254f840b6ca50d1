/*
 * Keeps the app's login state and tells the rest of the app when it changes. login() stores the
 * caller's listener in the static onLoginListener and opens LoginActivity, which reports the
 * result back through it. A user counts as logged in when the stored account and password are both
 * non-empty. Components register weak state listeners, and notifyLogin and notifyLogout refresh
 * UrlBuilder's parameters and then call each listener that is still alive.
 */
package com.garrenor.joke.account;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.garrenor.joke.JokeApplication;
import com.garrenor.joke.R;
import com.garrenor.joke.api.UrlBuilder;
import com.garrenor.lib.PrefrencesUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class LoginManager {
	/**
	 * Created on the first registration. Weak references do not keep a listener alive, so callers
	 * must hold their own reference for as long as they want updates.
	 */
	private static ArrayList<WeakReference<OnLoginStateChangeListster>> listerList;
	public static OnLoginListener onLoginListener = null;

	public interface OnLoginListener {
		public void onLoginSuc();

		public void onLoginCancel();

		public void onException();
	}

	public interface OnLoginStateChangeListster {
		public void onLogin();

		public void onLogout();
	}

	/**
	 * Replaces any earlier listener, so only the most recent caller hears the outcome.
	 */
	public static void login(Activity activity, OnLoginListener onLoginListener) {
		LoginManager.onLoginListener = onLoginListener;
		Intent intent = new Intent();
		intent.setClass(activity, LoginActivity.class);
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.push_left_in,
				R.anim.push_left_out);
	}

	public static void logout() {
		// Only the account and password are cleared, and the nickname and avatar stay in
		// preferences. notifyLogout runs afterwards, so listeners see the cleared state.
		PrefrencesUtils.setAccount(JokeApplication.getAppContext(), null);
		PrefrencesUtils.setPsd(JokeApplication.getAppContext(), null);
		notifyLogout();
	}

	public static boolean isLogin() {
		boolean ret = false;
		if (!TextUtils.isEmpty(LoginManager.getAccount())
				&& !TextUtils.isEmpty(LoginManager.getPsd())) {
			ret = true;
		}
		return ret;
	}

	public static String getHeadImg() {
		return PrefrencesUtils.getAvatar(JokeApplication
				.getAppContext());
	}

	public static String getNickname() {
		return PrefrencesUtils
				.getNickname();
	}

	public static String getAccount() {
		return PrefrencesUtils.getAccount(JokeApplication
				.getAppContext());
	}

	public static String getPsd() {
		return PrefrencesUtils.getPsd(JokeApplication.getAppContext());
	}

	public static void registerOnLoginStateChangeListster(
			OnLoginStateChangeListster onLoginStateChangeListster) {
		if (listerList == null) {
			listerList = new ArrayList<WeakReference<OnLoginStateChangeListster>>();
		}
		WeakReference<OnLoginStateChangeListster> weakRef;
		OnLoginStateChangeListster listener;
		boolean exist = false;
		// Compares by identity against every entry, so a listener already present is not added
		// twice. Entries whose referent was collected stay in the list.
		for (int i = listerList.size() - 1; i >= 0; i--) {
			weakRef = listerList.get(i);
			listener = weakRef.get();
			if (listener == onLoginStateChangeListster) {
				exist = true;
			}
		}
		if (!exist) {
			listerList.add(new WeakReference<OnLoginStateChangeListster>(
					onLoginStateChangeListster));
		}
	}

	public static void notifyLogin() {
		UrlBuilder.configParams();
		if (listerList != null) {
			WeakReference<OnLoginStateChangeListster> weakRef;
			OnLoginStateChangeListster listener;
			// Walks from the newest registration to the oldest and skips references that were
			// collected.
			for (int i = listerList.size() - 1; i >= 0; i--) {
				weakRef = listerList.get(i);
				listener = weakRef.get();
				if (listener != null) {
					listener.onLogin();
				}
			}

		}
	}

	public static void notifyLogout() {
		UrlBuilder.configParams();
		if (listerList != null) {
			WeakReference<OnLoginStateChangeListster> weakRef;
			OnLoginStateChangeListster listener;
			for (int i = listerList.size() - 1; i >= 0; i--) {
				weakRef = listerList.get(i);
				listener = weakRef.get();
				if (listener != null) {
					listener.onLogout();
				}
			}

		}
	}
}
