/*
 * Keeps remotely fetched settings in two in-memory maps, one for ints and one for strings, and
 * mirrors the keys listed in SharedPreferencesKey into SharedPreferences. getRemoteConfig fetches
 * JSON on a pool thread, hands appConfig to setAppConfig and webViewConfig to WebViewConfig, and
 * then calls the listener. setAppConfig refills the maps under lock. The getConfig overloads read
 * a map first, then fall back to preferences for listed keys, and otherwise return the default.
 * The set of listed keys is built by reflection when the class loads, so lookups can use it before
 * any fetch.
 */
package com.garrenor.lib;

import android.content.Context;
import android.text.TextUtils;

import com.garrenor.joke.JokeApplication;
import com.garrenor.joke.api.UrlBuilder;
import com.garrenor.joke.browser.WebViewConfig;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IllegalFormatException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class AppConfig {
    private static final String TAG = "AppConfig";
    
    public static class Key{
    }

    /**
     * Stays null until setAppConfig sees a config_int section, which is why the getters check for
     * null; hashMapString behaves the same way for config_string.
     */
    private static HashMap<String, Integer> hashMapInt;
    private static HashMap<String, String> hashMapString;
    
    /** SharedPreferences存放字段 */
    public static class SharedPreferencesKey {
        /**
         * setAppConfig persists the value of every String constant in this class, and the getters
         * fall back to preferences for it; adding a constant is enough to make a key persistent.
         */
        public static final String useSystemToast = "useSystemToast";
        public static final String crash_gather = "crash_gather";

        public static final String weiboLoginWeb = "weiboLoginWeb";
        public static final String qq_login_appid = "qq_login_appid";
        
        public static final String read_novel_state = "read_novel_state";
        public static final String read_novel_app_name = "read_novel_app_name";
        public static final String read_novel_apk_package_name = "read_novel_apk_package_name";
        public static final String read_novel_apk_download_url = "read_novel_apk_download_url";
        public static final String read_novel_dlg_tips = "read_novel_dlg_tips"; 
        
        public static final String photo_preview_loading_pic = "photo_preview_loading_pic";
        public static final String photo_preview_save_success = "photo_preview_save_success";
        public static final String photo_preview_save_error = "photo_preview_save_error";
        public static final String doodle_loading_pic = "doodle_loading_pic";
        public static final String doodle_default_content = "doodle_default_content";
        public static final String doodle_max_text_size = "doodle_max_text_size";
        public static final String doodle_max_pop_up_count = "doodle_max_pop_up_count";
        public static final String doodle_click_can_doodle = "doodle_click_can_doodle";
        public static final String doodle_max_text_size_tips = "doodle_max_text_size_tips";
        public static final String doodle_min_text_size_tips = "doodle_min_text_size_tips";
        
        public static final String imageCacheSize = "imageCacheSize";
        public static final String gifCacheSize = "gifCacheSize";
        
        public static final String about_us_url = "about_us_url";
        public static final String about_us_state = "about_us_state";
        
        public static final String getMsgFastModeInternal = "getMsgFastModeInternal";
        public static final String getMsgNormalModeInternal = "getMsgNormalModeInternal";
        
        public static final String mtaCatchNativeCrash = "mtaCatchNativeCrash";	
        
        public static final String upArrowDefaultShowState = "upArrowDefaultShowState";
        
        public static final String mta_report="mta_report";
    }
    
    /** 类加载时收集SharedPreferencesKey中的所有键 */
    private static HashSet<String> sharedPrefrenceKeySet = null;
    /**
     * Serializes setAppConfig and the getters' map reads, so a getter never sees a map that is
     * being cleared and refilled.
     */
    private static Object lock = new Object();
    /**
     * Static initializers run in textual order, so this call must stay after the declarations of
     * sharedPrefrenceKeySet and lock. If it came first, the later "= null" initializer would wipe
     * out the set it built.
     */
    private static boolean init = traverseSharedPreferencesKey();

    /**
     * Null input changes nothing. Each section that is present replaces its map wholesale, and a
     * missing section leaves its map as it was. Each section has its own try, so a failure in the
     * int section still lets the string section load, although the failed map may be left cleared
     * or partly filled.
     */
    public static void setAppConfig(JSONObject jsonObj) {
        synchronized (lock) {
            if (jsonObj != null) {
                try {
                    // 拉取全局int配置
                    if (jsonObj.has("config_int")) {
                        // optJSONObject returns null when config_int is not an object; keys() then
                        // throws, the catch absorbs it, and hashMapInt is left empty.
                        JSONObject jsonObjInt = jsonObj.optJSONObject("config_int");
                        if (hashMapInt == null) {
                            hashMapInt = new HashMap<String, Integer>();
                        }

                        hashMapInt.clear();
                        @SuppressWarnings("rawtypes")
                        Iterator iter = jsonObjInt.keys();
                        if (iter != null) {
                            while (iter.hasNext()) {
                                String configName = (String) iter.next();
                                if (!TextUtils.isEmpty(configName)) {
                                    // Integer.MIN_VALUE marks a value that cannot be read as an
                                    // int, so that entry is skipped. For example, "abc" is
                                    // skipped, the string "12" is stored as 12, and a real
                                    // MIN_VALUE is also skipped.
                                    int configValue = jsonObjInt.optInt(configName, Integer.MIN_VALUE);

                                    if (configValue != Integer.MIN_VALUE) {
                                        hashMapInt.put(configName, configValue);
                                        
                                        if(isSharedPreferenceKey(configName)){
                                            // Persisting the value lets getConfig return it on a
                                            // later launch before a fetch has filled the map.
                                            PrefrencesUtils.setValueToPrefrences(configName, configValue);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                }

                try {
                    // 拉取全局string配置
                    if (jsonObj.has("config_string")) {
                        JSONObject jsonObjStr = jsonObj.optJSONObject("config_string");
                        if (hashMapString == null) {
                            hashMapString = new HashMap<String, String>();
                        }

                        hashMapString.clear();
                        @SuppressWarnings("rawtypes")
                        Iterator iter = jsonObjStr.keys();
                        if (iter != null) {
                            while (iter.hasNext()) {
                                String configName = (String) iter.next();
                                if (!TextUtils.isEmpty(configName)) {
                                    // optString turns non-string values into text, for example 5
                                    // becomes "5", so any key that is present gets stored.
                                    String configValue = jsonObjStr.optString(configName);
                                    if (configValue != null) {
                                        hashMapString.put(configName, configValue);
                                        
                                        if(isSharedPreferenceKey(configName)){
                                            PrefrencesUtils.setValueToPrefrences(configName, configValue);
                                        }                                        
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                }
                
            }
        }
    }

    /**
     * Lookup order is the int map, then preferences (only for keys in SharedPreferencesKey), then
     * defaultValue. For example, "imageCacheSize" that is missing from the map is read from
     * preferences, while an unlisted missing key returns defaultValue. An empty or null key always
     * returns defaultValue.
     */
    public static int getConfig(String key, int defaultValue) {
        int ret = defaultValue;
        if (!TextUtils.isEmpty(key)) {
            boolean isFindedConfig = false;
            if (hashMapInt != null) {
                Integer value;
                // The lock covers only the map read, so a concurrent setAppConfig cannot be
                // halfway through clearing and refilling the map while this get runs.
                synchronized (lock) {
                    value = hashMapInt.get(key);
                }
                if (value != null) {
                    ret = value;
                    isFindedConfig = true;
                }
            }
            
            // This is reached both when the map is still null and when the key is absent from it.
            if(!isFindedConfig && isSharedPreferenceKey(key)){
                ret = PrefrencesUtils.getValueFromPrefrences(key, defaultValue);
            }
        }
        return ret;
    }

    /**
     * Follows the same lookup order as the int overload, applied to the string map.
     */
    public static String getConfig(String key, String defaultValue) {
        String ret = defaultValue;
        if (!TextUtils.isEmpty(key)) {
            boolean isFindedConfig = false;
            if (hashMapString != null) {
                String value;
                synchronized (lock) {
                    value = hashMapString.get(key);
                }
                if (value != null) {
                    ret = value;
                    isFindedConfig = true;
                }
            }
            
            if(!isFindedConfig && isSharedPreferenceKey(key)){
                ret = PrefrencesUtils.getValueFromPrefrences(key, defaultValue);
            }
        }
        return ret;
    }
    
    public static interface OnGetRomoteConfigFinishListener{
        public void onFinish();
    }
    
    /**
     * The listener is called on the pool thread, not the UI thread, and it is called whether or
     * not the request succeeded.
     */
    public static void getRemoteConfig(final Context context, final OnGetRomoteConfigFinishListener onGetRomoteConfigFinishListener){
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                String url = UrlBuilder.makeAppConfigUrl();
                try {
                    String result = HttpRequest.getResultForHttpGet(url, 3);
                    // The request is considered failed when the result equals
                    // HttpRequest.REQUEST_FAILED; in that case neither config is touched.
                    if (!result.equals(HttpRequest.REQUEST_FAILED)) {
                        JSONObject obj = new JSONObject(result);
                        int errCode = obj.getInt("errCode");
                        // Only errCode 0 updates appConfig, but webViewConfig is applied for any
                        // errCode.
                        if (errCode == 0) {
                            setAppConfig(obj.optJSONObject("appConfig"));
                        }

                        WebViewConfig.setConfig(obj.optJSONArray("webViewConfig"));            
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                
                if(onGetRomoteConfigFinishListener != null){
                    onGetRomoteConfigFinishListener.onFinish();
                }
            }
        });
    }

    
    /**
     * The resource string is the default and a remote string with the same key overrides it. If
     * the resource lookup throws, the default becomes "".
     */
    public static String getConfigTips(String key, int resId){
		String defaultValue = "";
    	
    	try{
    		defaultValue = JokeApplication.getAppContext().getResources().getString(resId);
    	}catch(Exception e){
    	}
    	
    	return getConfig(key, defaultValue);
    }
    	
    /**
     * A bad template or bad arguments leave the template unformatted. For example, "%d items" with
     * 3 gives "3 items", but with "x" the conversion throws and "%d items" is returned as is.
     */
    public static String getConfigTips(String key, int resId, Object... formatArgs){
    	String strTemplete = getConfigTips(key, resId);
    	if(strTemplete != null){
    		try{
    			strTemplete = String.format(strTemplete,formatArgs);
    		}catch(IllegalFormatException e){
    			
    		}
    	}

    	return strTemplete;
    }
    
    /**
     * Reads every declared field of SharedPreferencesKey through an instance; a non-String or
     * empty field is skipped by the catch or the empty check. It always returns true, which is the
     * value stored in init.
     */
    @SuppressWarnings("rawtypes")
    private static boolean traverseSharedPreferencesKey(){
        Class keyClass = SharedPreferencesKey.class;
        SharedPreferencesKey temp = new SharedPreferencesKey();
        Field[] fields = keyClass.getDeclaredFields();
        if(sharedPrefrenceKeySet == null){
            sharedPrefrenceKeySet = new HashSet<String>();
        }
        
        sharedPrefrenceKeySet.clear();
        for (Field field : fields) {
            try {
                String key = (String)field.get(temp);
                if(!TextUtils.isEmpty(key)){
                    sharedPrefrenceKeySet.add(key);
                }
            } catch (Throwable e) {
            }
        }
        return true;
    }

    /**
     * Returns false while the set is null, so before the set is built no key falls back to
     * preferences or is persisted.
     */
    private static boolean isSharedPreferenceKey(String key){
        boolean ret = false;
        if(sharedPrefrenceKeySet != null){
            ret = sharedPrefrenceKeySet.contains(key);
        }
        
        return ret;
    }
}
