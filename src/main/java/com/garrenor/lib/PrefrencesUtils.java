/*
 * Reads and writes app settings and account data as key-value pairs in the private "joke_config"
 * preferences file. Accessors that take a Context call SharedPreferences directly and let
 * exceptions propagate, while the generic getValueFromPrefrences and setValueToPrefrences
 * overloads use the application context and fall back to the default on any exception. Every write
 * uses commit, so it is written before the call returns. Defaults differ by key: account,
 * password, avatar, token and app ID read null when unset, while nickname and open ID read an
 * empty string.
 */
package com.garrenor.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.garrenor.joke.JokeApplication;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PrefrencesUtils {
	
	public static final String LAST_CRASH_TIME = "last_crash_time";
	
	private static final String ACCOUNT = "account";

	private static final String PASSWORD = "password";

	private static final String AVATAR = "avatar";

	private static final String NICK_NAME = "nick_name";

	private static final String OPENID = "qq_openid";

	private static final String ACCESS_TOKEN = "qq_access_token";

	private static final String ACCESS_TOKEN_EXPIRE = "qq_access_expire";

	private static final String SEXY = "sexy";

	private static final String APPID = "appid";
	
	private static final String PUSH_ON = "PUSH_ON";
	
	private static final String FULL_SCREEN_LOCK_ORIENTATION = "full_screen_lock_orientation";
	
	private static final String IS_LAUNCH_AUTO_ROATE_SCREEN = "is_launch_auto_roate_screen";
	
	private static final String IS_NIGHT_MOE = "is_night_mode";
	
	/**
	 * One file holds every key in this class, so a new key name must not clash with an existing
	 * one.
	 */
	public static final String SHARED_CONFIG = "joke_config";
	
	public static final String NET_EXCEPTION_TIP_TIME = "net_exception_tip_time";
	
	/**
	 * Reads through the application context rather than a passed Context; if that read fails, an
	 * empty string comes back.
	 */
	public static String getNickname() {
		return getValueFromPrefrences(NICK_NAME, "");
	}

	public static void setNickname(String nickname) {
		setValueToPrefrences(NICK_NAME, nickname);
	}

	public static String getAccount(Context context) {
		return context.getSharedPreferences(SHARED_CONFIG, Context.MODE_PRIVATE).getString(ACCOUNT, null);
	}

	public static void setAccount(Context context, String account) {
		context.getSharedPreferences(SHARED_CONFIG, Context.MODE_PRIVATE).edit().putString(ACCOUNT, account).commit();
	}

	public static String getPsd(Context context) {
		return context.getSharedPreferences(SHARED_CONFIG, Context.MODE_PRIVATE).getString(PASSWORD, null);
	}

	/**
	 * Keeps a SHA-256 digest of the password, never the password: no request needs it, and
	 * LoginManager.isLogin needs only a stored value.
	 */
	public static void setPsd(Context context, String psd) {
		// Null or empty passwords skip hashing and are stored as given.
		if (!TextUtils.isEmpty(psd)) {
			try {
				// BigInteger drops leading zeros, so a digest whose first byte is 0x0a gives 63
				// hex digits instead of 64; any comparison must use this same conversion.
				psd = new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(psd.getBytes("UTF-8"))).toString(16);
			} catch (Exception e) {
				// Storing null through putString removes the key, so a failed hash clears any
				// earlier value.
				psd = null;
			}
		}
		context.getSharedPreferences(SHARED_CONFIG, Context.MODE_PRIVATE).edit().putString(PASSWORD, psd).commit();
	}

	public static String getAvatar(Context context) {
		return context.getSharedPreferences(SHARED_CONFIG, Context.MODE_PRIVATE).getString(AVATAR, null);
	}

	public static void setAvatar(Context context, String avatar) {
		context.getSharedPreferences(SHARED_CONFIG, Context.MODE_PRIVATE).edit().putString(AVATAR, avatar).commit();
	}

	public static void setQQOpenId(Context context, String openid) {
		context.getSharedPreferences(SHARED_CONFIG, Context.MODE_PRIVATE).edit().putString(OPENID, openid).commit();
	}

	public static String getQQOpenId(Context context) {
		return context.getSharedPreferences(SHARED_CONFIG, Context.MODE_PRIVATE).getString(OPENID, "");
	}

	public static void setQQAccessToken(Context context, String access_token) {
		context.getSharedPreferences(SHARED_CONFIG, Context.MODE_PRIVATE).edit().putString(ACCESS_TOKEN, access_token)
				.commit();
	}

	public static String getQQAccessToken(Context context) {
		return context.getSharedPreferences(SHARED_CONFIG, Context.MODE_PRIVATE).getString(ACCESS_TOKEN, null);

	}

	public static void setQQAccessExpire(Context context, long expipe) {
		context.getSharedPreferences(SHARED_CONFIG, Context.MODE_PRIVATE).edit().putLong(ACCESS_TOKEN_EXPIRE, expipe)
				.commit();
	}

	public static long getQQAccessExpire(Context context) {
		return context.getSharedPreferences(SHARED_CONFIG, Context.MODE_PRIVATE).getLong(ACCESS_TOKEN_EXPIRE, 0);

	}
	
	public static void setSexy(Context context,int sexy){
		context.getSharedPreferences(SHARED_CONFIG, Context.MODE_PRIVATE).edit().putInt(SEXY, sexy).commit();
	}
	
	public static int getSexy(Context context)
	{
		return context.getSharedPreferences(SHARED_CONFIG, Context.MODE_PRIVATE).getInt(SEXY, 2);
	}

	public static void setAppID(Context context, String appid) {
		context.getSharedPreferences(SHARED_CONFIG, Context.MODE_PRIVATE).edit().putString(APPID, appid).commit();
	}

	public static String getAppID(Context context) {
		return context.getSharedPreferences(SHARED_CONFIG, Context.MODE_PRIVATE).getString(APPID, null);
	}
	
	/**
	 * 设置程序上次崩溃的时间
	 * 
	 * @param context 
	 * @param time 崩溃时间
	 */
	public static void setLastCrashTime(Context context,Long time){
		// A null time throws when unboxed to long; the exception is swallowed and nothing is
		// written.
		try {
			context.getSharedPreferences(SHARED_CONFIG, Context.MODE_PRIVATE).edit().putLong(LAST_CRASH_TIME, time).commit();
		} catch (Exception e) {
		}
	}
	
	/**
	 * 获得软件上次崩溃的时间
	 * 
	 * @return 崩溃时间
	 */
	public static long getLastCrashTime(Context context) {
		// Long.MAX_VALUE comes back only when the read throws, while an unset key gives 0, so a
		// failed read and no recorded crash give different results.
		long time=Long.MAX_VALUE;
		try {
			time = context.getSharedPreferences(SHARED_CONFIG, Context.MODE_PRIVATE).getLong(LAST_CRASH_TIME, 0);
		} catch (Exception e) {
		} 
		return time;
	}
	
	/**
	 * 设置上次网络提示时间
	 * @param context
	 * @param time
	 */
	public static void setLastNetExceptionTime(Context context,long time){
		if(context!=null){
			context.getSharedPreferences(SHARED_CONFIG, Context.MODE_PRIVATE).edit().putLong(NET_EXCEPTION_TIP_TIME, time).commit();
		}
	}
	
	/**
	 * 获取上次网络提示时间
	 * @param context
	 * @return
	 */
	public static long getLastNetExceptionTipTime(Context context){
		// A null context yields Long.MAX_VALUE, while an unset key yields 0.
		long time=Long.MAX_VALUE;
		if(context!=null){
			time =  context.getSharedPreferences(SHARED_CONFIG, Context.MODE_PRIVATE).getLong(NET_EXCEPTION_TIP_TIME, 0);
		}
		return time;
	}
	
	/**
	 * Returns the default when the app context is null, when the key holds a non-int value (getInt
	 * then throws ClassCastException), or on any other error.
	 */
	public static int getValueFromPrefrences(String key,int defaultValue){
		int result=defaultValue;
		Context appContext=JokeApplication.getAppContext();
		try{
			SharedPreferences sharedPreferences = appContext.getSharedPreferences(SHARED_CONFIG, Context.MODE_PRIVATE);
			result=sharedPreferences.getInt(key, defaultValue);
		}
		catch(Exception e){
		}
		return result;
	}
	
	/**
	 * Any exception, such as from a null app context, is swallowed and the value is simply not
	 * stored.
	 */
	public static void setValueToPrefrences(String key,int value){
		try{
			Context appContext=JokeApplication.getAppContext();
			SharedPreferences sharedPreferences = appContext.getSharedPreferences(SHARED_CONFIG, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor=sharedPreferences.edit();
			editor.putInt(key, value);
			editor.commit();
		}
		catch(Exception e){
		}
	}
	/**
	 * Same fallback rules as the int overload: a null context or a non-string stored value returns
	 * the default.
	 */
	public static String getValueFromPrefrences(String key,String defaultValue){
		String result=defaultValue;
		Context appContext=JokeApplication.getAppContext();
		try{
			SharedPreferences sharedPreferences = appContext.getSharedPreferences(SHARED_CONFIG, Context.MODE_PRIVATE);
			result=sharedPreferences.getString(key, defaultValue);
		}
		catch(Exception e){
		}
		return result;
	}
	
	public static void setValueToPrefrences(String key,String value){
		try{
			Context appContext=JokeApplication.getAppContext();
			SharedPreferences sharedPreferences = appContext.getSharedPreferences(SHARED_CONFIG, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor=sharedPreferences.edit();
			editor.putString(key, value);
			editor.commit();
		}
		catch(Exception e){
		}
	}
	/**
	 * Same fallback rules as the int overload, applied to booleans.
	 */
	public static boolean getValueFromPrefrences(String key,boolean defaultValue){
		boolean result=defaultValue;
		Context appContext=JokeApplication.getAppContext();
		try{
			SharedPreferences sharedPreferences = appContext.getSharedPreferences(SHARED_CONFIG, Context.MODE_PRIVATE);
			result=sharedPreferences.getBoolean(key, defaultValue);
		}
		catch(Exception e){
		}
		return result;
	}
	
	public static void setValueToPrefrences(String key,boolean value){
		try{
			Context appContext=JokeApplication.getAppContext();
			SharedPreferences sharedPreferences = appContext.getSharedPreferences(SHARED_CONFIG, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor=sharedPreferences.edit();
			editor.putBoolean(key, value);
			editor.commit();
		}
		catch(Exception e){
		}
	}
	
	/**
	 * 获取全屏时锁定的屏幕方向
	 * 
	 * @return int
	 */
	public static int getFullScreenOrientation(){
		// Reads 0 when no orientation has been saved.
		return PrefrencesUtils.getValueFromPrefrences(FULL_SCREEN_LOCK_ORIENTATION , 0);
	}
	/**
	 * 设置全屏时锁定的屏幕方向
	 * 
	 * @param windowOrientation
	 *            屏幕方向
	 */
	public static void setFullScreenOrientation(int windowOrientation){
		PrefrencesUtils.setValueToPrefrences(FULL_SCREEN_LOCK_ORIENTATION , windowOrientation);
	}
	/**
	 * 是否自动旋转屏幕
	 * 
	 * @return true/false
	 */
	public static boolean isAutoRoateScreen(){
		// Defaults to true until the user turns it off.
		return PrefrencesUtils.getValueFromPrefrences(IS_LAUNCH_AUTO_ROATE_SCREEN, true);
	}
	/**
	 * 设置是否自动旋转屏幕
	 * 
	 * @param open
	 *            是否自动旋转
	 */
	public static void setAutoRoateScreen(boolean open){
		PrefrencesUtils.setValueToPrefrences(IS_LAUNCH_AUTO_ROATE_SCREEN, open);
	}
	
	public static boolean isNightMode(){
		return PrefrencesUtils.getValueFromPrefrences(IS_NIGHT_MOE, false);
	}
	
	public static void setNightMode(boolean nightMode){
		PrefrencesUtils.setValueToPrefrences(IS_NIGHT_MOE, nightMode);
	}
	/**
	 * record the day of use.
	 * 
	 * @param key
	 *            record identity
	 * @return true if it is today's first time
	 */
	public static boolean isTodayFirstUse(String key) {
		// Compares today's formatted date with the one last stored under key and then stores
		// today, so the first call on a given day returns true and every later call that day
		// returns false.
		boolean ret = true;
		// A null or empty key skips both the read and the write and reports true on every call.
		if(!TextUtils.isEmpty(key)){
			// Formats in the device's default time zone, so the day rolls over at local midnight.
			SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			String today = sDateFormat.format(new Date());
			String preday = getValueFromPrefrences(key, "");
			if (today.equals(preday)) {
				ret = false;
			}
			// Written on every call, even a repeat one, so the record always holds the latest day
			// of use.
			setValueToPrefrences(key, today);
		}
		return ret;
	}
	
	public static boolean isPushOn() {
		// Push counts as on until it is set otherwise.
		return getValueFromPrefrences(PUSH_ON, true);
	}

	public static void setPushOn(boolean on) {
		setValueToPrefrences(PUSH_ON, on);
	}
}
