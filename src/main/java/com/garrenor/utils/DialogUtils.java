/*
 * Builds the app's dialogs from AlertDialog windows. Each dialog is shown first, then its window
 * gets a custom layout through setContentView, and views are found by id in that window. One wait
 * dialog is kept in a static field, so showWait can update its text and hideWait can close it from
 * anywhere. showFullImageDlg shows an image across the screen; a long press goes through saveImage
 * into showUpMenuDlg, a menu of up to five text entries. showConfirmDlg returns its dialog, or
 * null for a missing or finishing activity, so callers such as the update prompt can add a dismiss
 * listener.
 */
package com.garrenor.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.joke.JokeApplication;
import com.garrenor.joke.R;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Config;
import com.garrenor.ui.CustomAlertDialog;

public class DialogUtils {
	
	/**
	 * Only one wait dialog exists at a time; a new one is built only when this is null or no
	 * longer showing.
	 */
	private static CustomAlertDialog dialog;
	
	public static void showWait(Activity context,String text) {
		// A dialog that is still showing is reused, so repeated calls only change the text, and it
		// stays tied to the activity it was first built with even if another activity is passed.
		if(dialog == null || !dialog.isShowing()){
			dialog = new CustomAlertDialog(context);
			dialog.show();
			dialog.setCanceledOnTouchOutside(false);
			Window window = dialog.getWindow();
			window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			window.setContentView(R.layout.layout_trans_wait_dlg);
		}
		
		Window window = dialog.getWindow();
		TextView percentTv = (TextView) window.findViewById(R.id.percent_tv);
		// A null or empty text hides the label with INVISIBLE, which keeps its space so the dialog
		// does not resize.
		if(TextUtils.isEmpty(text)){
			percentTv.setVisibility(View.INVISIBLE);
		}else{
			percentTv.setVisibility(View.VISIBLE);
			percentTv.setText(text);
		}
	}
	
	public static void hideWait() {
		// Throwables from dismiss are swallowed so callers can call this at any time; if dismiss
		// throws, the field keeps the old dialog, and showWait reuses it only while isShowing() is
		// true.
		try {
			if(dialog != null) dialog.dismiss();
			dialog = null;
		} catch (Throwable e) {
		}
	}
	
	public static void showFullImageDlg(final Activity activity, final String url){
		// With no larger image, the same url serves as both the first image and the full one.
		showFullImageDlg(activity, url, null);
	}
	public static void showFullImageDlg(final Activity activity, final String url, String bigImageUrl){
		// Falls back to url when no larger image is given; for example, a null bigImageUrl gives
		// fullImageUrl equal to url.
		final String fullImageUrl = TextUtils.isEmpty(bigImageUrl) ? url : bigImageUrl;
		final AlertDialog dialog = new AlertDialog.Builder(activity).create();
		// The window's layout and content are set after show(), so they replace what the
		// AlertDialog puts in place when first shown.
		dialog.show();
		Window window = dialog.getWindow();
		window.setWindowAnimations(R.style.diagAnimation);//设置窗口弹出动画
		window.setContentView(R.layout.layout_image_full);
		// Uses the full screen width and the screen height minus the status bar.
		window.setLayout(Config.getScreenWidth(),Config.getScreenHeight()-AppUtils.getStatusBarHeight(activity));
		ImageView iv = (ImageView) window.findViewById(R.id.content_iv);
		
		RelativeLayout.LayoutParams layoutParamsImage = (RelativeLayout.LayoutParams) iv.getLayoutParams();
		// When the smaller image is already on SD, it is drawn first and the larger one is
		// requested into the same view after it. With no SD copy, only the full image is loaded.
		// Equal URLs skip the second load.
		boolean hasSDCache = ImageDownLoader.hasSDCache(url);
		int maxWidth = AppUtils.getScreenWidth(activity);
		if(hasSDCache){
			ImageDownLoader.loadImage(url, iv, layoutParamsImage, maxWidth, 0, 0, 0);
			if(fullImageUrl != null && !fullImageUrl.equals(url)){
				ImageDownLoader.loadImage(fullImageUrl, iv, layoutParamsImage, maxWidth, 0, 0, 0);
			}
		}else{
			ImageDownLoader.loadImage(fullImageUrl, iv, layoutParamsImage, maxWidth, 0, 0, 0);
		}
		
		RelativeLayout layout = (RelativeLayout) window.findViewById(R.id.layout);
		// A tap on the image or on the area around it closes the dialog; a long press offers
		// saving instead.
		iv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		iv.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// Saves the full image, not the smaller url.
				saveImage(fullImageUrl);
				// Returning true uses up the long press, so the click listener does not also
				// dismiss the dialog.
				return true;
			}
		});
		layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}
	
	/**
	 * Receives the text of the chosen entry, not its position.
	 */
	public interface OnUpMentItemClickListener{
		public void onItemClick(String menuContent);
	}
	public static void showUpMenuDlg(final Activity activity, String title, final String[] itemMenus, final OnUpMentItemClickListener onUpMentItemClickListener) {
		// Does nothing for a missing or finishing activity or an empty menu.
		if(activity == null || activity.isFinishing() || itemMenus == null || itemMenus.length <= 0){
			return;
		}
		final Dialog dlg = new AlertDialog.Builder(activity).create();
		dlg.show();
		dlg.setCanceledOnTouchOutside(true);
		Window window = dlg.getWindow();
		window.setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		window.setContentView(R.layout.layout_up_menu);
		
		TextView titleTv = (TextView) window.findViewById(R.id.title_tv);
		if(!TextUtils.isEmpty(title)){
			titleTv.setVisibility(View.VISIBLE);
			titleTv.setText(title);
		}else{
			titleTv.setVisibility(View.GONE);
		}
		

		final TextView menuTv1 = (TextView) window.findViewById(R.id.menu_tv1);
		final TextView menuTv2 = (TextView) window.findViewById(R.id.menu_tv2);
		final TextView menuTv3 = (TextView) window.findViewById(R.id.menu_tv3);
		final TextView menuTv4 = (TextView) window.findViewById(R.id.menu_tv4);
		final TextView menuTv5 = (TextView) window.findViewById(R.id.menu_tv5);
		
		final RelativeLayout layout1 = (RelativeLayout) window.findViewById(R.id.layout_menu1);
		final RelativeLayout layout2 = (RelativeLayout) window.findViewById(R.id.layout_menu2);
		final RelativeLayout layout3 = (RelativeLayout) window.findViewById(R.id.layout_menu3);
		final RelativeLayout layout4 = (RelativeLayout) window.findViewById(R.id.layout_menu4);
		final RelativeLayout layout5 = (RelativeLayout) window.findViewById(R.id.layout_menu5);
		View deviderView2 = window.findViewById(R.id.devider_view2);
		View deviderView3 = window.findViewById(R.id.devider_view3);
		View deviderView4 = window.findViewById(R.id.devider_view4);
		View deviderView5 = window.findViewById(R.id.devider_view5);
		// Every row after the first starts hidden, along with its divider. Each extra item shows
		// its row and divider, and items past the fifth are ignored, so seven items show only the
		// first five.
		deviderView2.setVisibility(View.GONE);
		deviderView3.setVisibility(View.GONE);
		deviderView4.setVisibility(View.GONE);
		deviderView5.setVisibility(View.GONE);
		layout2.setVisibility(View.GONE);
		layout3.setVisibility(View.GONE);
		layout4.setVisibility(View.GONE);
		layout5.setVisibility(View.GONE);

		if(itemMenus.length > 0){
			menuTv1.setText(itemMenus[0]);
			// Each row's tag holds its text, which its click listener passes back.
			layout1.setTag(itemMenus[0]);
		}
		if(itemMenus.length > 1){
			deviderView2.setVisibility(View.VISIBLE);
			layout2.setVisibility(View.VISIBLE);
			menuTv2.setText(itemMenus[1]);
			layout2.setTag(itemMenus[1]);
		}
		if(itemMenus.length > 2){
			deviderView3.setVisibility(View.VISIBLE);
			layout3.setVisibility(View.VISIBLE);
			menuTv3.setText(itemMenus[2]);
			layout3.setTag(itemMenus[2]);
		}
		if(itemMenus.length > 3){
			deviderView4.setVisibility(View.VISIBLE);
			layout4.setVisibility(View.VISIBLE);
			menuTv4.setText(itemMenus[3]);
			layout4.setTag(itemMenus[3]);
		}
		if(itemMenus.length > 4){
			deviderView5.setVisibility(View.VISIBLE);
			layout5.setVisibility(View.VISIBLE);
			menuTv5.setText(itemMenus[4]);
			layout5.setTag(itemMenus[4]);
		}
		
		
		layout1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(onUpMentItemClickListener != null){
					onUpMentItemClickListener.onItemClick((String) layout1.getTag());
				}
				// The listener runs before the dialog is dismissed.
				dlg.dismiss();
			}
		});
		
		layout2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(onUpMentItemClickListener != null){
					onUpMentItemClickListener.onItemClick((String) layout2.getTag());
				}
				dlg.dismiss();
			}
		});
		
		layout3.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(onUpMentItemClickListener != null){
					onUpMentItemClickListener.onItemClick((String) layout3.getTag());
				}
				dlg.dismiss();
			}
		});
		
		layout4.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(onUpMentItemClickListener != null){
					onUpMentItemClickListener.onItemClick((String) layout4.getTag());
				}
				dlg.dismiss();
			}
		});
		
		layout5.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(onUpMentItemClickListener != null){
					onUpMentItemClickListener.onItemClick((String) layout5.getTag());
				}
				dlg.dismiss();
			}
		});
	}

	/**
	 * Returns null, showing nothing, for a null or finishing activity; otherwise returns the
	 * dialog, already shown.
	 */
	public static Dialog showConfirmDlg(Activity activity, String title, String content, final String negitave, final View.OnClickListener negitaveOnClickListener, final String positve, final View.OnClickListener positveOnClickListener){
		if(activity == null || activity.isFinishing()) return null;
		
		final Dialog dlg = new AlertDialog.Builder(activity).create();
		dlg.show();
		dlg.setCanceledOnTouchOutside(true);
		Window window = dlg.getWindow();
		window.setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		window.setContentView(R.layout.layout_confirm_dlg);
		
		LinearLayout titleLayout = (LinearLayout) window.findViewById(R.id.layout_title);
		TextView titleTv = (TextView) window.findViewById(R.id.title_tv);
		// An empty title hides the whole title layout, not just the text.
		if(!TextUtils.isEmpty(title)){
			titleLayout.setVisibility(View.VISIBLE);
			titleTv.setText(title);
		}else{
			titleLayout.setVisibility(View.GONE);
		}
		
		TextView contentTv = (TextView) window.findViewById(R.id.content_tv);
		contentTv.setText(content);
		
		TextView menuTv1 = (TextView) window.findViewById(R.id.menu_tv1);
		menuTv1.setText(negitave);
		final RelativeLayout layout1 = (RelativeLayout) window.findViewById(R.id.layout_menu1);
		layout1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Unlike showUpMenuDlg, the dialog is dismissed before the listener runs, and a
				// null listener only closes the dialog.
				dlg.dismiss();
				if(negitaveOnClickListener != null){
					negitaveOnClickListener.onClick(layout1);
				}
			}
		});

		TextView menuTv2 = (TextView) window.findViewById(R.id.menu_tv2);
		menuTv2.setText(positve);
		final RelativeLayout layout2 = (RelativeLayout) window.findViewById(R.id.layout_menu2);
		layout2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dlg.dismiss();
				if(positveOnClickListener != null){
					positveOnClickListener.onClick(layout2);
				}
			}
		});
		
		return dlg;
	}

	static public void saveImage(final String url) {
		Activity topActivity = JokeApplication.getTopActivity();
		// The menu is placed on the activity in front, not on one passed in, and nothing happens
		// if there is none or it is finishing.
		if(topActivity == null || topActivity.isFinishing()) return;
		final String[] itemMenus = new String[] { JokeApplication.getAppContext().getString(R.string.save_to_gallery)};
		DialogUtils.showUpMenuDlg(topActivity, null, itemMenus, new OnUpMentItemClickListener() {
			
			@Override
			public void onItemClick(String menuContent) {
				// Matches by text, so the save runs only for the single menu entry.
				if(itemMenus[0].equals(menuContent)){
					PhotoUtils.saveBitmapToSD(url);
				}
			}
		});
	}
}
