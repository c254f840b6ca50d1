/*
 * Static helpers that build explicit Intents for the app's screens, put each screen's arguments
 * under fixed extra keys, start it, and usually apply the push-left slide transition. openEssay
 * picks the target screen from the essay's category and jump type. goBrowser hands a URL to an
 * outside browser and falls back when the preferred one is missing. goBirthdayActivity and
 * goEditInfo also store a listener in a shared static field, replacing any previous one.
 */
package com.garrenor.joke;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.garrenor.joke.account.AccountActivity;
import com.garrenor.joke.account.BirthdayActivity;
import com.garrenor.joke.account.EditInfoActivity;
import com.garrenor.joke.account.LoginManager;
import com.garrenor.joke.api.EssayItem;
import com.garrenor.joke.browser.BrowserActivity;
import com.garrenor.joke.comment.CommentListActivity;
import com.garrenor.joke.comment.WriteCommentActivity;
import com.garrenor.joke.message.ChatActivity;
import com.garrenor.joke.message.CommentMsgListActivity;
import com.garrenor.joke.message.ContactListActivity;
import com.garrenor.joke.sendEssay.SendEssayActivity;
import com.garrenor.lib.AppConfig;
import com.garrenor.utils.ActionUtils;

public class SwitchPageUtils {

	public static void goVideoDetailActivity(Activity activity, EssayItem essayItem){
		Intent intent = new Intent();
		intent.setClass(activity, VideoDetailActivity.class);
		intent.putExtra("data", essayItem);
		activity.startActivity(intent);
		
		// overridePendingTransition has to follow startActivity directly to apply to that
		// transition.
		activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}
	
	public static void goWebView(Activity activity, String url){
		// Passes a null EssayItem, so the "data" extra is set but holds null.
		goWebView(activity, url, null);
	}
	
	/**
	 * 
	 * @param activity
	 * @param url
	 * @param data
	 */
	public static void goWebView(Activity activity, String url, EssayItem data){
		Intent intent = new Intent();
		intent.setClass(activity, BrowserActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("data", data);
		activity.startActivity(intent);
		
		activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}
	
	public static void goAccountActivity(Activity activity){
		// Does nothing when the user is not logged in.
		if(LoginManager.isLogin()){
			Intent intent = new Intent();
			intent.setClass(activity, AccountActivity.class);
			activity.startActivity(intent);
			
			activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}
	}
	
	public static void goCommentListActivity(Activity activity, String essayId, EssayItem item){
		// Comment lists opened this way scroll automatically by default.
		goCommentListActivity(activity, essayId, item, true);
	}
	
	public static void goCommentListActivity(Activity activity, String essayId, EssayItem item, boolean autoScroll){
		Intent intent = new Intent();
		intent.setClass(activity, CommentListActivity.class);
		intent.putExtra("essay_id", essayId);
		intent.putExtra("data", item);
		intent.putExtra("AUTO_SCROLL", autoScroll);
		activity.startActivity(intent);
		
		activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}
	
	public static void goWriteCommentActivity(Activity activity, String essayId, String toAccount
			, String toNickname){
		Intent intent = new Intent();
		intent.putExtra("essay_id", essayId);
		intent.putExtra("to_account", toAccount);
		intent.putExtra("to_nickname", toNickname);
		intent.setClass(activity, WriteCommentActivity.class);
		activity.startActivity(intent);
		
		activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}
	
	public static void goSetActivity(Activity activity){
		Intent intent = new Intent();
		intent.setClass(activity, SetActivity.class);
		activity.startActivity(intent);
		
		activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}
	
	public static void startSendEssayActivity(Activity activity, String path){
		// A null activity makes this a no-op.
		if(activity != null){
			Intent intent = new Intent();
			intent.setClass(activity, SendEssayActivity.class);
			intent.putExtra("img_path", path);
			activity.startActivity(intent);
			
			activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}
	}
	
	public static void startActivity(Activity activity, Class<?> mClass){
		if(activity != null){
			Intent intent = new Intent();
			intent.setClass(activity, mClass);
			activity.startActivity(intent);
			
			activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}
	}
	
	public static void goContactActivity(Activity activity){
		if(activity != null){
			Intent intent = new Intent();
			intent.setClass(activity, ContactListActivity.class);
			activity.startActivity(intent);
			
			activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}
	}
	
	public static void goCommentMsgActivity(Activity activity){
		if(activity != null){
			Intent intent = new Intent();
			intent.setClass(activity, CommentMsgListActivity.class);
			activity.startActivity(intent);
			
			activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}
	}
	
	public static void goChatActivity(Activity activity, String account, String nickName, String headUrl){
		if(activity != null){
			Intent intent = new Intent();
			intent.setClass(activity, ChatActivity.class);
			intent.putExtra("chat_account", account);
			intent.putExtra("chat_nickname", nickName);
			intent.putExtra("chat_head_url", headUrl);
			activity.startActivity(intent);
			
			activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}
	}
	
	public static void goPersonInfoActivity(Activity activity, String account, String nickName, String headUrl){
		goPersonInfoActivity(activity, account, nickName, headUrl, true);
	}
	
	public static void goPersonInfoActivity(Activity activity, String account, String nickName, String headUrl
			, boolean chatEnable){
		if(activity != null){
			Intent intent = new Intent();
			intent.setClass(activity, PersonInfoActivity.class);
			intent.putExtra("account", account);
			intent.putExtra("nickname", nickName);
			intent.putExtra("head_url", headUrl);
			intent.putExtra("chat_enable", chatEnable);
			activity.startActivity(intent);
			
			activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}
	}
	
	public static void startIntent(Intent intent){
		// Starts from the application's top activity, so callers need no Activity of their own.
		// Nothing happens if either the intent or that activity is null.
		Activity activity = JokeApplication.getTopActivity();
		if(intent != null && activity != null){
			activity.startActivity(intent);
			
			activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}
	}
	
	/**
	 * Returns true only when the action string parses to an Intent and the activity is non-null.
	 * No transition animation is applied here.
	 */
	public static boolean startAction(Activity activity, String action){
		boolean ret = false;
		Intent intent = ActionUtils.parseAction(action);
		if(intent != null && activity != null){
			activity.startActivity(intent);
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Example routes: category 1 opens the comment list with auto-scroll off. Category 2 with jump
	 * type 1 opens video detail. Category 2 with any other jump type, and category 3, open the
	 * in-app browser with the URL and the item. Category 4 opens it with the URL only. Any other
	 * category does nothing. None of these branches apply the slide transition.
	 */
	public static void openEssay(Activity activity, EssayItem essayItem){
		if(activity != null && essayItem != null){
			int category = essayItem.getCategory();
			if(category == 1){
				Intent intent = new Intent();
				intent.setClass(activity, CommentListActivity.class);
				intent.putExtra("essay_id", essayItem.getId());
				intent.putExtra("data", essayItem);
				intent.putExtra("AUTO_SCROLL", false);
				activity.startActivity(intent);
			}else if(category == 2){
				int jumpType = essayItem.getJumpType();
				if(jumpType == 1){
					Intent intent = new Intent();
					intent.setClass(activity, VideoDetailActivity.class);
					intent.putExtra("data", essayItem);
					activity.startActivity(intent);
				}else{
					String url = essayItem.getSourceUrl();
					Intent intent = new Intent();
					intent.setClass(activity, BrowserActivity.class);
					intent.putExtra("url", url);
					intent.putExtra("data", essayItem);
					activity.startActivity(intent);
				}
			}else if(category == 3){
				String url = essayItem.getSourceUrl();
				Intent intent = new Intent();
				intent.setClass(activity, BrowserActivity.class);
				intent.putExtra("url", url);
				intent.putExtra("data", essayItem);
				activity.startActivity(intent);
			}else if(category == 4){
				String url = essayItem.getSourceUrl();
				Intent intent = new Intent();
				intent.setClass(activity, BrowserActivity.class);
				intent.putExtra("url", url);
				activity.startActivity(intent);
			}
		}
	}
	
	/**
	 * @return  void
	 * @param activity
	 * @param year
	 * @param month
	 * @param day
	 * @param empty
	 * @param obverser
	 */
	public static void goBirthdayActivity(Activity activity, String year, String month, String day
			, boolean empty, OnEditPersonInfoListener obverser){
		if(activity != null){
			Intent intent = new Intent();
			intent.setClass(activity, BirthdayActivity.class);
			intent.putExtra("year", year);
			intent.putExtra("month", month);
			intent.putExtra("day", day);
			// show_birthday is the inverse of empty, so the receiver gets a flag saying whether to
			// display a date.
			intent.putExtra("show_birthday", !empty);
			activity.startActivity(intent);
			
			activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			
			// The listener is stored only when the activity is non-null, whereas goEditInfo always
			// stores it.
			onEditPersonInfoListener = obverser;
		}
	}
	
	/**
	 * @return  void
	 * @param activity
	 * @param title
	 * @param key
	 * @param value
	 * @param line
	 * @param emptyCheck
	 * @param emptyTips
	 */
	public static void goEditInfo(Activity activity, String title, String key, String value
			, int line, boolean emptyCheck, String emptyTips, boolean emotionEnable, OnEditPersonInfoListener obverser){
		Intent intent = new Intent();
		intent.setClass(activity, EditInfoActivity.class);
		intent.putExtra("title", title);
		intent.putExtra("key", key);
		intent.putExtra("value", value);
		intent.putExtra("line", line);
		intent.putExtra("empty_check", emptyCheck);
		intent.putExtra("empty_tips", emptyTips);
		intent.putExtra("emotion_enable", emotionEnable);
		activity.startActivity(intent);
		
		activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		
		onEditPersonInfoListener = obverser;
	}
	
	/**
	 * The config value go_browser_with_mtt chooses which browser package is tried first. A value
	 * of 1 selects the first package, and any other value, including the default 0, selects the
	 * second.
	 */
	public static void goBrowser(Context context, String url){
		Intent intent = new Intent();    
        intent.setAction(Intent.ACTION_VIEW);    
        Uri content_url = Uri.parse(url);   
        intent.setData(content_url);
        int goBrowserType = AppConfig.getConfig("go_browser_with_mtt", 0);
        if(goBrowserType == 1){
        	intent.setPackage("com.tencent.mtt");
        }else{
        	intent.setPackage("com.android.browser");
        }
        
        // The first attempt is limited to the chosen package. If it is missing, or the start fails
        // in some other way, the package is cleared and the system picks any handler for the URL.
        // Failures of that second attempt are swallowed, so nothing escapes from the start calls.
        try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			//如果编辑不是手机浏览器编辑,则仍然是跳转到默认的浏览器
			intent.setPackage(null);
			try {
				context.startActivity(intent);
			} catch (Exception e2) {
			}
		} catch (Exception e) {
			try {
				intent.setPackage(null);
				context.startActivity(intent);
			} catch (Throwable e2) {
			}
		}
	}
	
	/**
	 * Called with the edited field's key and its new value.
	 */
	public interface OnEditPersonInfoListener{
		void onSuccess(String key, String value);
	}
	
	/**
	 * A single shared slot: each call to goBirthdayActivity or goEditInfo overwrites it, and
	 * nothing in this class clears it.
	 */
	public static OnEditPersonInfoListener onEditPersonInfoListener = null;
}
