/*
 * Builds and fills list rows for video essays. inflateDetailView inflates the row layout and keeps
 * its views in a VideoViewHolder, and fillDataToView binds one EssayItem to that holder. Tapping
 * the content opens the video detail screen or a web page, depending on category and jump type.
 * The thumbnail is tagged with its URL so showImage can later find that ImageView inside a parent
 * view and start the download, showing a default image (night variant in night mode) until it
 * arrives.
 */
package com.garrenor.joke;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.image.utils.ImageViewHelper;
import com.garrenor.joke.api.EssayItem;
import com.garrenor.utils.TimeUtils;

public class VideoViewController extends ItemViewController{
	
	public VideoViewController(Context context, View containerView, Handler mUiHandler) {
		super(context,  containerView, mUiHandler);
	}
	
	@Override
	public void inflateDetailView(int viewType , LayoutInflater inflater) {
		view = inflater.inflate(R.layout.list_item_video, null);
		VideoViewHolder viewHolder = new VideoViewHolder();
		viewHolder.timeTv = (TextView) view.findViewById(R.id.time);
		viewHolder.contentTv = (TextView) view.findViewById(R.id.content_tv);
		viewHolder.contentIv = (ImageView) view.findViewById(R.id.content_iv);
		viewHolder.diggBtn = (TextView) view.findViewById(R.id.tv_digg);
		viewHolder.layoutContent = (LinearLayout) view.findViewById(R.id.layout_content);
		viewHolder.layoutVideoIcon = (RelativeLayout) view.findViewById(R.id.layout_video_icon);
		// Stores the view type so fillDataToView binds only holders created for the same type; on
		// a mismatch nothing is bound.
		viewHolder.viewType = viewType;
		this.viewHolder = viewHolder;
	}

	@Override
	public void fillDataToView(int viewType, ItemViewHolder viewHolder, final EssayItem item, int position) {
		if(viewHolder.viewType == viewType) {
			VideoViewHolder videoViewHolder = (VideoViewHolder) viewHolder;
			videoViewHolder.contentTv.setText(item.getContent());
			videoViewHolder.timeTv.setText(TimeUtils.formatTime(item.getTime()));
			String url = item.getImageUrl();
			// The URL tag lets showImage find this ImageView with findViewWithTag. A reused row
			// that now shows another item carries a different tag and is not updated.
			videoViewHolder.contentIv.setTag(url);
			
			// A cached bitmap is shown at once; otherwise the placeholder is shown and the real
			// image is left for showImage to load.
			Bitmap cachedImage = ImageDownLoader.getInstance().getCacheBitmap(url);
			try {
				if (cachedImage != null) {
					ImageViewHelper.setImageData(cachedImage, videoViewHolder.contentIv, null, 0);
				} else {

					int defaultImageResId = R.drawable.list_video_default_image;
					if (JokeApplication.isNightMode()) {
						defaultImageResId = R.drawable.night_list_video_default_image;
					}
					Bitmap defaultBitmap = ImageDownLoader.getInstance().loadImage(defaultImageResId);
					ImageViewHelper.setImageData(defaultBitmap, videoViewHolder.contentIv, null, 0);
				}
			} catch (OutOfMemoryError e) {
				System.gc();
			}
			int diggIconId;
			String diggTextColor;
			if (item.isDigged()) {
				if (JokeApplication.isNightMode()) {
					diggIconId = R.drawable.night_btn_good_1;
					diggTextColor = "#7ff13641";
				} else {
					diggIconId = R.drawable.btn_good_1;
					diggTextColor = "#fff13641";
				}
			} else {
				if (JokeApplication.isNightMode()) {
					diggIconId = R.drawable.night_btn_good_0;
					diggTextColor = "#60ffffff";
				} else {
					diggIconId = R.drawable.btn_good_0;
					diggTextColor = "#ff999999";
				}
			}
			// If parsing the colour fails, the previous text colour is kept.
			try {
				videoViewHolder.diggBtn.setTextColor(Color.parseColor(diggTextColor));
			} catch (Exception e) {
			}
			Drawable drawable = context.getResources().getDrawable(diggIconId);
			if (drawable != null) {
				// setCompoundDrawables draws nothing unless bounds are set, so they are taken from
				// the drawable's minimum size.
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				videoViewHolder.diggBtn.setCompoundDrawables(drawable, null, null, null);
			}
			// The praise count is display-only here; the leading space separates the number from
			// the icon.
			videoViewHolder.diggBtn.setClickable(false);
			videoViewHolder.diggBtn.setText(" " + item.getTopNum());
			
			final int category = item.getCategory();
			if(category == 2) {
				videoViewHolder.layoutVideoIcon.setVisibility(View.VISIBLE);
			}else {
				videoViewHolder.layoutVideoIcon.setVisibility(View.INVISIBLE);
			}
			videoViewHolder.layoutContent.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Category 2 with jump type 1 opens the video detail screen with the item.
					// Other category 2 items and category 3 items open the source URL in a web
					// view with the item, and every other category opens it without one.
					if(category == 2) {
						if(item.getJumpType() == 1){
							SwitchPageUtils.goVideoDetailActivity((Activity)context, item);
						}else{
							String url = item.getSourceUrl();
							SwitchPageUtils.goWebView((Activity)context, url, item);
						}
					}else if(category == 3) {
						String url = item.getSourceUrl();
						SwitchPageUtils.goWebView((Activity)context, url, item);
					}else {
						String url = item.getSourceUrl();
						SwitchPageUtils.goWebView((Activity)context, url, null);
					}
				}
			});
		}
	}
	/**
	 * Adds the row's text, praise and layout views; timeTv and contentIv are assigned through the
	 * parent holder type.
	 */
	public class VideoViewHolder extends ItemViewController.ItemViewHolder{
		private TextView contentTv;
		private TextView diggBtn;
		private LinearLayout layoutContent;
		private RelativeLayout layoutVideoIcon;
	}
	
	/**
	 * Does nothing for an empty URL or a GIF, or when no view under parentView still carries this
	 * URL as its tag.
	 */
	public static void showImage(View parentView , final EssayItem item , int imgShowWidth) {
		String url = item.getImageUrl();
		if(!TextUtils.isEmpty(url)){
			boolean isGif = item.isGif();
			if(!isGif){
				
				final ImageView mImageView = (ImageView) parentView.findViewWithTag(url);
				if (mImageView != null) {
					int defaultImageResId = R.drawable.list_video_default_image;
					if(JokeApplication.isNightMode()){
						defaultImageResId = R.drawable.night_list_video_default_image;
					}
					Bitmap backBitmap = ImageDownLoader.getInstance().loadImage(defaultImageResId);
					if(backBitmap != null) {
						ImageViewHelper.setImageData(backBitmap, mImageView, null, 0);
					}
					ImageDownLoader.loadImage(url, mImageView, null, 0, defaultImageResId, 0, 0);
				}
			}			
		}
	}
}
