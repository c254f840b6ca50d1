/*
 * Keeps a per-account record of which essays the user has praised and passes praise events on to
 * registered listeners. setHasPraise stores a true flag under "account_id" in the private
 * "essay_praise_list" preferences file and then sends the praise request on a background thread;
 * isHasPraise reads that same key. Listeners are held only through weak references in one static
 * list, so registering never keeps them alive, and notifyEssayPraise delivers to them on the main
 * thread.
 */
package com.garrenor.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.garrenor.joke.JokeApplication;
import com.garrenor.joke.account.LoginManager;
import com.garrenor.joke.api.UrlBuilder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PraiseUtils {
	/**
	 * Created by the first registration and null until then, which is why notifyEssayPraise checks
	 * for null.
	 */
	private static ArrayList<WeakReference<OnEssayPraiseClickListener>> onEssayPraiseClickListenerList = null;
	public interface OnEssayPraiseClickListener {
		public void onPraiseClick(String id);
	}

	private static final String PRAISE_LIST = "essay_praise_list";
	public static void setHasPraise(String id) {
		// The flag is written before the request is sent and whatever its outcome, so isHasPraise
		// reports true even if the request fails; with account u1 and id 42 the key is "u1_42".
		setValueToPrefrences(LoginManager.getAccount() + "_" + id, true);
		praise(id);
	}

	private static void praise(final String essayId) {
		// An empty or null id sends nothing, although setHasPraise has already stored its flag.
		if(!TextUtils.isEmpty(essayId)){
			ThreadPoolUtils.execute(new Runnable() {
				
				public void run() {
					HttpRequest.getResultForHttpGet(UrlBuilder.makePraiseEssayUrl(essayId), 3);
				}
			});
		}
	}

	public static boolean isHasPraise(String id){
		return getValueFromPrefrences(LoginManager.getAccount() + "_" + id, false);
	}

	/**
	 * Any exception, such as from a null app context, gives the default, which is false for every
	 * caller here.
	 */
	private static boolean getValueFromPrefrences(String key, boolean defaultValue) {
		boolean result = defaultValue;
		Context appContext = JokeApplication.getAppContext();
		try {
			SharedPreferences sharedPreferences = appContext.getSharedPreferences(PRAISE_LIST, Context.MODE_PRIVATE);
			result = sharedPreferences.getBoolean(key, defaultValue);
		} catch (Exception e) {
		}
		return result;
	}
	
	private static void setValueToPrefrences(String key, boolean value) {
		try {
			Context appContext = JokeApplication.getAppContext();
			SharedPreferences sharedPreferences = appContext.getSharedPreferences(PRAISE_LIST, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean(key, value);
			editor.commit();
		} catch (Exception e) {
		}
	}
	
	public static void registerEssayPraiseClickListener(OnEssayPraiseClickListener onEssayPraiseClickListener){
		if(onEssayPraiseClickListenerList == null){
			onEssayPraiseClickListenerList = new ArrayList<WeakReference<OnEssayPraiseClickListener>>();
		}
		boolean exist = false;
		// Walks backwards so that removing index i leaves the indices still to visit unchanged;
		// duplicates are decided by identity, not equals.
		for (int i = onEssayPraiseClickListenerList.size() - 1; i >= 0; i--) {
			WeakReference<OnEssayPraiseClickListener> weakRef = onEssayPraiseClickListenerList.get(i);
			OnEssayPraiseClickListener listener = weakRef.get();
			if(listener == onEssayPraiseClickListener){
				exist = true;
			} else if(listener == null){
				onEssayPraiseClickListenerList.remove(i); // its screen is gone
			}
		}
		// Added only when not already present, so registering the same listener twice still
		// delivers each event once.
		if(!exist){
			onEssayPraiseClickListenerList.add(new WeakReference<OnEssayPraiseClickListener>(onEssayPraiseClickListener));
		}
	}
	
	public static void notifyEssayPraise(final String id) {
		// Posting to the main looper lets callers notify from any thread; listeners run later, not
		// during this call.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {

			public void run() {
				if (onEssayPraiseClickListenerList != null) {
					for (int i = onEssayPraiseClickListenerList.size() - 1; i >= 0; i--) {
						WeakReference<OnEssayPraiseClickListener> weakRef = onEssayPraiseClickListenerList.get(i);
						OnEssayPraiseClickListener listener = weakRef.get();
						// Cleared references are skipped here but removed only by the next
						// registration, and a null id reaches no listener.
						if (listener != null && id != null)
							listener.onPraiseClick(id);
					}
				}
			}
		});
	}
}
