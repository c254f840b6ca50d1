/*
 * Shows one essay per page in a ViewPager, keeping one inflated page view per list item in `views`
 * and reusing it each time the pager asks for that position. instantiateItem detaches the stored
 * view from any old parent and rebinds it through setItemView, which fills in the image or GIF,
 * text, digg count, share action and the expandable extra panel. The open or closed state of that
 * panel is a static flag, so it is shared by every page and adapter and is saved to preferences.
 * Two taps on the content within 1500 ms post message 16 to uiHandler. Call updateViewCount after
 * the list grows and before the pager reaches the new positions, or views.get(position) throws
 * IndexOutOfBoundsException.
 */
package com.garrenor.joke;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.image.utils.ImageViewHelper;
import com.garrenor.joke.api.EssayItem;
import com.garrenor.joke.api.UrlBuilder;
import com.garrenor.joke.share.ShareDialog;
import com.garrenor.joke.share.ShareInfo;
import com.garrenor.lib.AppConfig;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.PraiseUtils;
import com.garrenor.lib.PrefrencesUtils;
import com.garrenor.ui.ActionAnimView;
import com.garrenor.ui.GifView;
import com.garrenor.ui.SmilesTextView;
import com.garrenor.utils.DialogUtils;
import com.garrenor.utils.Reporter;

import java.util.ArrayList;
import java.util.List;

public class MyPageAdapter extends PagerAdapter {
	private ArrayList<EssayItem> arraylist;
	private Context mContext;
	private LayoutInflater inflater;
	private List<View> views = new ArrayList<View>();
	/**
	 * Static, so it is shared by all adapter instances. Each constructor overwrites it with the
	 * stored preference value.
	 */
	private static boolean isUped = false;
	private static final String UpArrowStateKey = "UpArrowStateKey";
	private Handler uiHandler;
	public MyPageAdapter(ArrayList<EssayItem> arraylist, Context ct, Handler uiHandler) {
		// When nothing is stored yet, the panel starts open only if the config value is exactly 1.
		isUped = PrefrencesUtils.getValueFromPrefrences(UpArrowStateKey, AppConfig.getConfig("upArrowDefaultShowState", 0) == 1);
		this.arraylist = arraylist;
		mContext = ct;
		this.uiHandler = uiHandler;
		imgWidth = AppUtils.getScreenWidth(ct);
		// The context must be an Activity, or this cast throws ClassCastException.
		inflater = ((Activity) mContext).getLayoutInflater();
		updateViewCount();
	}

	/**
	 * Screen width in pixels, passed to the image and GIF loaders as the target width.
	 */
	private int imgWidth;

	/**
	 * Only appends views, from the current view count up to the list size. For example, 10 items
	 * and 6 views inflates 4 more. Views are never removed when the list shrinks, but getCount
	 * still follows the list size.
	 */
	public void updateViewCount() {
		int viewCount = arraylist.size();
		int existCount = views.size();
		for (int i = existCount; i < viewCount; i++) {
			// Inflated with no root, so the view has no parent until the pager container adds it.
			View view = inflater.inflate(R.layout.list_item_gallery, null);
			views.add(view);
		}
	}

	@Override
	public int getCount() {
		return arraylist.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The page view is itself the key object that instantiateItem returns.
		return view == object;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The view stays in `views`, so it can be rebound when this position comes back.
		container.removeView((View) object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = views.get(position);
		// A View can have only one parent, so it must be detached before addView, or addView
		// throws IllegalStateException.
		ViewGroup parent = (ViewGroup) view.getParent();
		if (parent != null) {
			parent.removeView(view);
		}
		// Rebinds on every instantiation, because the reused view may still hold the listeners and
		// content of an earlier binding.
		setItemView(view, arraylist.get(position));
		container.addView(view);
		return views.get(position);
	}

	/**
	 * Applies the shared panel state to an already built page. An index outside the built views is
	 * ignored.
	 */
	public void updateUpView(int index) {
		if (index < views.size()) {
			View view = views.get(index);
			if (view != null) {
				ImageView upIv = (ImageView) view.findViewById(R.id.up_iv);
				LinearLayout layout_extra = (LinearLayout) view.findViewById(R.id.layout_extra);
				updateControlView(layout_extra, upIv, isUped);
			}
		}
	}

	/**
	 * One timestamp for the whole adapter. setItemView resets it to 0, so the first tap on a
	 * freshly bound page is never counted as a second tap.
	 */
	private long lastClickTime = 0;

	private void setItemView(View convertView, final EssayItem item) {
		lastClickTime = 0;
		final ImageView contentIv = (ImageView) convertView.findViewById(R.id.content_iv);
		final RelativeLayout layoutGif = (RelativeLayout) convertView.findViewById(R.id.layout_gif);
		RelativeLayout layoutImage = (RelativeLayout) convertView.findViewById(R.id.layout_image);
		RelativeLayout layout = (RelativeLayout) convertView.findViewById(R.id.layout);
		final ActionAnimView diggAnimation = (ActionAnimView) convertView.findViewById(R.id.digg_anim);
		SmilesTextView contentTv = (SmilesTextView) convertView.findViewById(R.id.content_tv);

		final Button btnDigg = (Button) convertView.findViewById(R.id.btn_digg);
		Button btnComment = (Button) convertView.findViewById(R.id.btnComment);
		final Button btnShare = (Button) convertView.findViewById(R.id.btnShare);
		LinearLayout layout_up = (LinearLayout) convertView.findViewById(R.id.layout_up);
		final ImageView upIv = (ImageView) convertView.findViewById(R.id.up_iv);
		final LinearLayout layout_extra = (LinearLayout) convertView.findViewById(R.id.layout_extra);
		layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				clickDismiss();
			}
		});
		layoutImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				clickDismiss();
			}
		});
		contentIv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				clickDismiss();
			}
		});

		final String url = item.getImageUrl();
		final String bigImageUrl = item.getBigImageUrl();
		contentIv.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				DialogUtils.saveImage(bigImageUrl);
				return true;
			}
		});
		// When the image URL is empty, neither branch runs and the image and GIF layouts keep the
		// visibility from the last binding.
		final boolean isGif = item.isGif();
		if (!TextUtils.isEmpty(url)) {
			if (!isGif) {
				layoutGif.setVisibility(View.GONE);
				contentIv.setVisibility(View.VISIBLE);
				layoutImage.setVisibility(View.VISIBLE);
				LayoutParams params = (LayoutParams) contentIv.getLayoutParams();
				// If the thumbnail is on the SD cache it is shown first, and the big image is then
				// loaded over it only when it differs. Without the cache the thumbnail is skipped
				// and only the big image is loaded. For example, equal URLs give a single load.
				boolean hasCache = ImageDownLoader.hasSDCache(url);
				if (hasCache) {
					ImageDownLoader.loadImage(url, contentIv, params, imgWidth, 0, 0, 0);
					if (bigImageUrl != null && !bigImageUrl.equals(url)) {
						ImageDownLoader.loadImage(bigImageUrl, contentIv, params, imgWidth, 0, 0, 0);
					}
				} else {
					ImageDownLoader.loadImage(bigImageUrl, contentIv, params, imgWidth, 0, 0, 0);
				}
			} else {
				layoutImage.setVisibility(View.VISIBLE);
				contentIv.setVisibility(View.GONE);
				// INVISIBLE keeps the layout space while decoding. The decode-finish callback
				// makes it VISIBLE together with the play button.
				layoutGif.setVisibility(View.INVISIBLE);
				boolean isNeedAdd = true;
				GifView gifView = null;
				ImageButton imageBtn = null;
				// Child 0 is tagged with the URL it was created for. If that URL matches, the
				// existing GifView and the play button at index 1 are reused and not rebuilt;
				// otherwise both are cleared.
				View view = layoutGif.getChildAt(0);
				if (view != null) {
					if (view.getTag() != null && view.getTag().equals(url)) {
						gifView = (GifView) view;
						imageBtn = (ImageButton) layoutGif.getChildAt(1);
						isNeedAdd = false;
					} else {
						layoutGif.removeAllViews();
					}
				}
				if (isNeedAdd) {
					gifView = new GifView(mContext);
					gifView.setTag(url);
					RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					param.addRule(RelativeLayout.CENTER_IN_PARENT);
					layoutGif.addView(gifView, param);
					imageBtn = new ImageButton(mContext);
					imageBtn.setBackgroundResource(R.drawable.controller_small_play_drawable);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					params.addRule(RelativeLayout.CENTER_IN_PARENT);
					// Added at index 1, which is where the reuse check above looks for the button.
					layoutGif.addView(imageBtn, 1, params);
				}
				final ImageButton imageButton = imageBtn;
				imageButton.setVisibility(View.INVISIBLE);
				if (gifView != null) {
					// Both a direct byte result and the later callback are handled. Each path runs
					// the same decode, the same flag reset and the same click setup.
					byte[] bytes = ImageDownLoader.getInstance().loadGif(url, gifView, new ImageDownLoader.GifCallback() {
						@Override
						public void gifLoaded(byte[] data, String imageUrl, final GifView selftGifView) {
							if (data != null && selftGifView != null) {
								RelativeLayout.LayoutParams params = (LayoutParams) selftGifView.getLayoutParams();
								ImageViewHelper.setGifImageViewData(data, selftGifView, params, imgWidth, new GifView.OnDecodeFinishListener() {
									@Override
									public void onFinish(GifView gifView) {
										layoutGif.setVisibility(View.VISIBLE);
										imageButton.setVisibility(View.VISIBLE);
									}

								});
								// isGifAnimation is one field for the whole adapter. Resetting it
								// means the next tap on any GIF starts the animation.
								isGifAnimation = false;
								setGifViewOnClickListener(selftGifView, imageButton);
							}
						}
					});
					if (bytes != null) {
						RelativeLayout.LayoutParams params = (LayoutParams) gifView.getLayoutParams();
						ImageViewHelper.setGifImageViewData(bytes, gifView, params, imgWidth, new GifView.OnDecodeFinishListener() {
							@Override
							public void onFinish(GifView gifView) {
								layoutGif.setVisibility(View.VISIBLE);
								imageButton.setVisibility(View.VISIBLE);
							}

						});
						isGifAnimation = false;
						setGifViewOnClickListener(gifView, imageButton);
					}
				}
			}
		}
		if (!TextUtils.isEmpty(item.getContent())) {
			contentTv.setMultiText(item.getContent());
			contentTv.setVisibility(View.VISIBLE);
		} else {
			contentTv.setVisibility(View.GONE);
		}
		btnDigg.setText(item.getTopNum() + "");
		btnDigg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the first digg counts. The button is also disabled, so a second tap cannot
				// add again.
				if (!item.isDigged()) {
					diggAnimation.setVisibility(View.VISIBLE);
					diggAnimation.start();
					// Shows the new count before the model changes. For example, a count of 5
					// shows 6, and the model is then set to 6.
					btnDigg.setText((item.getTopNum() + 1) + "");
					btnDigg.setEnabled(false);
					item.setDigged(true);
					item.setTopNum(item.getTopNum() + 1);
					final String essayId = item.getId();
					PraiseUtils.setHasPraise(essayId);
					PraiseUtils.notifyEssayPraise(essayId);
				}
			}
		});
		// Applied on every binding, because the reused button may still hold the previous item's
		// enabled state.
		if (item.isDigged()) {
			btnDigg.setEnabled(false);
		} else {
			btnDigg.setEnabled(true);
		}
		btnComment.setText(item.getCommentNum() + "");
		btnShare.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The title depends on whether the item has an image URL. A null content is sent
				// as an empty string.
				String title = null;
				if (!TextUtils.isEmpty(url)) {
					title = AppConfig.getConfigTips("share_wx_title_image", R.string.share_image);
				} else {
					title = AppConfig.getConfigTips("share_wx_title_essay", R.string.share_essay);
				}
				ShareDialog dialog = new ShareDialog((Activity) mContext, new ShareInfo(title, (item.getContent() == null ? "" : item.getContent()), item.getImageUrl(), UrlBuilder.getShareUrl(item.getId())));
				dialog.show();

				Reporter.shareEssayReport(item.getId());
			}
		});
		// Applies the current shared panel state when the page is bound.
		updateControlView(layout_extra, upIv, isUped);
		layout_up.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips the shared static flag but refreshes only this page's views. Other built
				// pages change only when updateUpView is called for them.
				isUped = !isUped;
				updateControlView(layout_extra, upIv, isUped);
				PrefrencesUtils.setValueToPrefrences(UpArrowStateKey, isUped);
			}
		});

	}

	/**
	 * true shows the down arrow and the extra panel; false shows the up arrow and hides the panel.
	 */
	private void updateControlView(final LinearLayout layout_extra, final ImageView upIv, boolean isUp) {
		if (isUp) {
			upIv.setBackgroundResource(R.drawable.down_arrow);
			layout_extra.setVisibility(View.VISIBLE);
		} else {
			upIv.setBackgroundResource(R.drawable.up_arrow);
			layout_extra.setVisibility(View.GONE);
		}
	}

	private boolean isGifAnimation = false;

	/**
	 * The GifView and the play button toggle the same adapter-wide flag. Each tap alternates
	 * between playing the animation with the button hidden and showing the cover with the button
	 * visible.
	 */
	private void setGifViewOnClickListener(final GifView gifView, final ImageButton imageButton) {
		gifView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!isGifAnimation) {
					gifView.showAnimation();
					if (imageButton != null) {
						imageButton.setVisibility(View.INVISIBLE);
					}
					isGifAnimation = true;
				} else {
					gifView.showCover();
					if (imageButton != null) {
						imageButton.setVisibility(View.VISIBLE);
					}
					isGifAnimation = false;
				}
			}

		});
		// Made visible here as well, so the button appears even if this runs before the decode
		// callback.
		if (imageButton != null) {
			imageButton.setVisibility(View.VISIBLE);
			imageButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!isGifAnimation) {
						gifView.showAnimation();
						if (imageButton != null) {
							imageButton.setVisibility(View.INVISIBLE);
						}
						isGifAnimation = true;
					} else {
						gifView.showCover();
						if (imageButton != null) {
							imageButton.setVisibility(View.VISIBLE);
						}
						isGifAnimation = false;
					}
				}
			});
		}
	}

	/**
	 * The timestamp is updated on every tap, so a chain of taps each under 1500 ms apart keeps
	 * firing. For example, taps at 1000, 2200 and 3000 ms give gaps of 1200 and 800 ms, and both
	 * gaps trigger the message.
	 */
	private void clickDismiss() {
		long time = System.currentTimeMillis();
		if (((time - lastClickTime) < 1500)) {
			if (uiHandler != null) {
				// notify the host of a double click
				uiHandler.sendEmptyMessage(16);
			}
		}
		lastClickTime = time;
	}
}
