/*
 * Binds a feed item with an avatar, text and an optional picture, GIF or video thumbnail into a
 * recycled list row, and wires the row's tap, like, comment and share actions. inflateDetailView
 * builds the row once and keeps its views in an ImageTxtViewHolder; fillDataToView then refills
 * that holder for each item. For static pictures it uses only a cached bitmap or a placeholder,
 * and it tags the avatar and picture views with their URLs. The static showImage, called with a
 * root view that contains the rows, finds those views by tag, starts the downloads and sizes each
 * row when its bitmap arrives. GIFs go through loadGif, which returns bytes at once when it has
 * them and otherwise reports through a callback.
 */
package com.garrenor.joke;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.image.utils.ImageViewHelper;
import com.garrenor.joke.api.EssayItem;
import com.garrenor.joke.api.UrlBuilder;
import com.garrenor.joke.share.ShareDialog;
import com.garrenor.joke.share.ShareInfo;
import com.garrenor.lib.AppConfig;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Config;
import com.garrenor.lib.PraiseUtils;
import com.garrenor.ui.ActionAnimView;
import com.garrenor.ui.CircularImageView;
import com.garrenor.ui.GifView;
import com.garrenor.ui.SmilesTextView;
import com.garrenor.utils.AnimationUtils;
import com.garrenor.utils.DialogUtils;
import com.garrenor.utils.Reporter;
import com.garrenor.utils.TimeUtils;

public class ImageTxtViewController extends ItemViewController {
	
	/**
	 * Width every picture and GIF in the row is scaled to: the screen width less dip2px of 30,
	 * e.g. 1080 - 90 = 990 when dip2px returns 90.
	 */
	private int imgWidth;
	/**
	 * One flag for the whole controller, not one per GIF; each GIF bind resets it to false, so the
	 * next tap on any bound GIF starts playback.
	 */
	private boolean isGifAnimation = false;
	
	public ImageTxtViewController(Context context, View containerView,
			Handler mHandler) {
		super(context, containerView, mHandler);
		imgWidth = Config.getScreenWidth() - AppUtils.dip2px(context, 30);
	}
	
	@Override
	public void fillDataToView(int viewType, ItemViewHolder viewHolder,
			final EssayItem item, final int position) {
		// A holder built for another view type is left as is, since the cast below would fail on
		// it.
		if (viewHolder.viewType != viewType) {
			return;
		}
		
		final ImageTxtViewHolder holder = (ImageTxtViewHolder) viewHolder;

		holder.nicknameTv.setText(item.getNickname());
		if (!TextUtils.isEmpty(item.getContent())) {
			holder.contentTv.setMultiText(item.getContent());
			holder.contentTv.setVisibility(View.VISIBLE);
		} else {
			holder.contentTv.setVisibility(View.GONE);
		}

		final LinearLayout.LayoutParams layoutParam = (LinearLayout.LayoutParams) holder.layoutImage.getLayoutParams();
		final String avatar_url = item.getAvatar();
		// The URL tag lets showImage find this avatar later with findViewWithTag.
		holder.avatarIv.setTag(avatar_url);

		holder.timeTv.setText(TimeUtils.formatTime(item.getTime()));
		// The top bar appears only when both avatar URL and nickname are present; otherwise the
		// time moves to time2Tv and the spacer view fills the gap.
		if (!TextUtils.isEmpty(avatar_url) && !TextUtils.isEmpty(item.getNickname())) {
			Bitmap cachedImage = ImageDownLoader.getInstance().getCacheBitmap(avatar_url);
			// An OutOfMemoryError here is swallowed and the avatar keeps whatever image the
			// recycled row had.
			try {
				if (cachedImage != null) {
					holder.avatarIv.setImageBitmap(cachedImage);
				} else {
					holder.avatarIv.setImageResource(R.drawable.default_person);
				}
			} catch (OutOfMemoryError e) {
			}
			holder.contentSpaceView.setVisibility(View.GONE);
			holder.layoutTopBar.setVisibility(View.VISIBLE);
			holder.time2Tv.setVisibility(View.GONE);
			
			holder.layoutTopBar.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// Without an account there is no profile to open, so the tap does nothing.
					if (!TextUtils.isEmpty(item.getAccount())) {
						SwitchPageUtils.goPersonInfoActivity((Activity) context, item.getAccount(), item.getNickname(), item.getAvatar());
					}
				}
			});
			
		} else {
			holder.layoutTopBar.setVisibility(View.GONE);
			holder.contentSpaceView.setVisibility(View.VISIBLE);
			holder.time2Tv.setVisibility(View.VISIBLE);
			holder.time2Tv.setText(TimeUtils.formatTime(item.getTime()));
		}

		//1: 图片, 2: 视频, 3: 网页
		final int category = item.getCategory();
		
		// INVISIBLE rather than GONE keeps the icon's space in the layout.
		if (category == 2) {
			holder.layoutVideoIcon.setVisibility(View.VISIBLE);
		} else {
			holder.layoutVideoIcon.setVisibility(View.INVISIBLE);
		}

		final String url = item.getImageUrl();
		boolean isGif = item.isGif();
		if (!TextUtils.isEmpty(url)) {
			if (!isGif) {
				holder.layoutGif.setVisibility(View.GONE);
				holder.layoutImage.setVisibility(View.VISIBLE);
				
				holder.contentIv.setVisibility(View.VISIBLE);
				// Tagging with the URL is what lets showImage find this view once the download is
				// started.
				holder.contentIv.setTag(url);
				
				Bitmap cachedContentImage = ImageDownLoader.getInstance().getCacheBitmap(url);
				try {
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.contentIv.getLayoutParams();
					if (cachedContentImage != null) {
						// With isImgUseDefault the row is sized from the item's declared width and
						// height; otherwise from the bitmap's own size.
						if (item.isImgUseDefault()) {
							ImageViewHelper.setLayoutParam(holder.layoutImage, layoutParam, imgWidth, item.getImgWidth(), item.getImgHeight());
							ImageViewHelper.setImageData(cachedContentImage, holder.contentIv, params, imgWidth, item.getImgWidth(), item.getImgHeight());
						} else {
							ImageViewHelper.setLayoutParam(holder.layoutImage, layoutParam, imgWidth, cachedContentImage.getWidth(), cachedContentImage.getHeight());
							ImageViewHelper.setImageData(cachedContentImage, holder.contentIv, params, imgWidth);
						}
					} else {
						// With no cached bitmap the row still takes the item's declared size, so
						// its height is set before the download finishes; the placeholder is drawn
						// at that size.
						ImageViewHelper.setLayoutParam(holder.layoutImage, layoutParam, imgWidth, item.getImgWidth(), item.getImgHeight());
						int resId = R.drawable.list_video_default_image;
						if (JokeApplication.isNightMode()) {
							resId = R.drawable.night_list_video_default_image;
						}
						Bitmap defaultBitmap = ImageDownLoader.getInstance().loadImage(resId);
						if (defaultBitmap != null) {
							if (item.isImgUseDefault()) {
								ImageViewHelper.setImageData(defaultBitmap, holder.contentIv, params, imgWidth, item.getImgWidth(), item.getImgHeight());
							} else {
								ImageViewHelper.setImageData(defaultBitmap, holder.contentIv, params, imgWidth);
							}
						}
						
					}
				} catch (OutOfMemoryError e) {
					// Binding goes on after the error; the picture may be left unset.
					JokeApplication.onWarnLowMemory();
				}

				holder.contentIv.setOnLongClickListener(new View.OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View arg0) {
						// The saved image is the item's URL at press time, not the bitmap in the
						// view.
						DialogUtils.saveImage(item.getImageUrl());
						return true;
					}
				});
			} else {
				// For a GIF, contentIv shows the placeholder under layoutGif, which holds the
				// GifView and its play button.
				holder.layoutImage.setVisibility(View.VISIBLE);
				holder.layoutGif.setVisibility(View.VISIBLE);
				
				RelativeLayout.LayoutParams gifContentParams = (RelativeLayout.LayoutParams) holder.contentIv.getLayoutParams();
				int resId = R.drawable.list_video_default_image;
				if (JokeApplication.isNightMode()) {
					resId = R.drawable.night_list_video_default_image;
				}
				
				Bitmap defaultBitmap = ImageDownLoader.getInstance().loadImage(resId);
				if (defaultBitmap != null) {
					if (item.isImgUseDefault()) {
						ImageViewHelper.setImageData(defaultBitmap, holder.contentIv, gifContentParams, imgWidth, item.getImgWidth(), item.getImgHeight());
					} else {
						ImageViewHelper.setImageData(defaultBitmap, holder.contentIv, gifContentParams, imgWidth);
					}
				}
				
				// A GifView at child 0 whose tag equals this URL is reused with the button at
				// child 1; any other content is removed so a stale GIF from a recycled row is not
				// shown.
				boolean isNeedAdd = true;
				GifView gifView = null;
				ImageButton imageBtn = null;
				View view = holder.layoutGif.getChildAt(0);
				if (view != null) {
					if (view.getTag() != null && view.getTag().equals(url)) {
						gifView = (GifView) view;
						imageBtn = (ImageButton) holder.layoutGif.getChildAt(1);
						isNeedAdd = false;
					} else {
						holder.layoutGif.removeAllViews();
					}
				}

				if (isNeedAdd) {
					gifView = new GifView(context);
					gifView.setTag(url);
					RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					param.addRule(RelativeLayout.CENTER_IN_PARENT);
					holder.layoutGif.addView(gifView, param);
					
					imageBtn = new ImageButton(context);
					imageBtn.setBackgroundResource(R.drawable.controller_small_play_drawable);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					params.addRule(RelativeLayout.CENTER_IN_PARENT);
					// The button is inserted at index 1 so the reuse check above finds it with
					// getChildAt(1).
					holder.layoutGif.addView(imageBtn, 1, params);
				}
				
				final ImageButton imageButton = imageBtn;
				// The button stays hidden until a decode finishes or setGifViewOnClickListener
				// shows it.
				imageButton.setVisibility(View.INVISIBLE);
				if (gifView != null) {
					// A non-null return means the bytes are at hand now; otherwise only the
					// callback below delivers them.
					byte[] bytes = ImageDownLoader.getInstance().loadGif(url, gifView, new ImageDownLoader.GifCallback() {
						
						@Override
						public void gifLoaded(byte[] bytes, String imageUrl, final GifView selftGifView) {
							if (bytes != null) {
								// Only while the row still shows this gif: it may have been rebound
								// to another item while the gif loaded.
								if (selftGifView != null && selftGifView.getParent() == holder.layoutGif
										&& holder.layoutGif.getVisibility() == View.VISIBLE) {
									// The container is resized to the GIF's real size once the
									// GifView knows it.
									ImageViewHelper.setLayoutParam(holder.layoutImage, layoutParam, imgWidth, selftGifView.getGifWidth(),
											selftGifView.getGifHeigth());
									
									RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) selftGifView.getLayoutParams();
									ImageViewHelper.setGifImageViewData(bytes, selftGifView, params, imgWidth, new GifView.OnDecodeFinishListener() {
										
										@Override
										public void onFinish(GifView gifView) {
											imageButton.setVisibility(View.VISIBLE);
										}
									});
									isGifAnimation = false;
									setGifViewOnClickListener(selftGifView, imageButton);
								}
							}
						}
					});
					
					// The item's declared size is applied first; when a decode finishes, the
					// onFinish below resizes to the GIF's real size.
					ImageViewHelper.setLayoutParam(holder.layoutImage, layoutParam, imgWidth, item.getImgWidth(), item.getImgHeight());
					if (bytes != null) {
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) gifView.getLayoutParams();
						
						ImageViewHelper.setGifImageViewData(bytes, gifView, params, imgWidth, new GifView.OnDecodeFinishListener() {
							
							@Override
							public void onFinish(GifView gifView) {
								imageButton.setVisibility(View.VISIBLE);
								ImageViewHelper.setLayoutParam(holder.layoutImage, layoutParam, imgWidth, gifView.getGifWidth(),
										gifView.getGifHeigth());
							}
						});
						isGifAnimation = false;
						setGifViewOnClickListener(gifView, imageButton);
					}
				}
			}
		} else {
			holder.layoutImage.setVisibility(View.GONE);
			holder.layoutGif.setVisibility(View.GONE);
		}

		// Category 1 sends message 11 with the item and its position to the UI handler; category 2
		// opens the video page when jumpType is 1 and the source URL in a web view otherwise;
		// category 3 opens the source URL; any other category does nothing.
		holder.contentIv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (category == 1) {
					if (mUiHandler != null) {
						Message msg = mUiHandler.obtainMessage(11);
						msg.obj = item;
						msg.arg1 = position;
						msg.sendToTarget();
					}
				} else if (category == 2) {
					int jumpType = item.getJumpType();
					if (jumpType == 1) {
						SwitchPageUtils.goVideoDetailActivity((Activity) context, item);
					} else {
						String url = item.getSourceUrl();
						SwitchPageUtils.goWebView((Activity) context, url, item);
					}
				} else if (category == 3) {
					String url = item.getSourceUrl();
					SwitchPageUtils.goWebView((Activity) context, url, item);
				}
			}
		});

		holder.btnDigg.setText(item.getTopNum() + "");
		holder.btnDigg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the first tap counts: the count is raised locally, the button is disabled
				// and the item id is recorded through PraiseUtils, e.g. 41 becomes 42.
				if (!item.isDigged()) {
					holder.diggAnimation.setVisibility(View.VISIBLE);
					holder.diggAnimation.start();
					holder.btnDigg.setText((item.getTopNum() + 1) + "");
					holder.btnDigg.setEnabled(false);
					item.setDigged(true);
					item.setTopNum(item.getTopNum() + 1);
					PraiseUtils.setHasPraise(item.getId());
				}
			}
		});
		// Enabled state must be set on every bind, since a recycled row may still carry the
		// disabled button of an earlier, liked item.
		if (item.isDigged()) {
			holder.btnDigg.setEnabled(false);
		} else {
			holder.btnDigg.setEnabled(true);
		}

		holder.btnComment.setText(item.getCommentNum() + "");
		holder.btnComment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The limit comes from config with 100 as fallback; e.g. 150 comments against the
				// default passes null instead of the item.
				if (item.getCommentNum() >= AppConfig.getConfig("comment_num_limit", 100)) {
					//评论数达到配置上限时不传递条目
					SwitchPageUtils.goCommentListActivity((Activity) context, item.getId(), null);
				} else {
					SwitchPageUtils.goCommentListActivity((Activity) context, item.getId(), item);
				}
			}
		});

		holder.btnShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String title;
                // Items without an image URL use the essay title; with one, category 2 gets the
                // video title, 3 the web title, and every other category the image title.
                if (!TextUtils.isEmpty(url)) {
                    if (category == 2) {
                    	title = AppConfig.getConfigTips("share_wx_title_video", R.string.share_video);
                    } else if (category == 3) {
                    	title = AppConfig.getConfigTips("share_wx_title_web", R.string.app_name);
                    } else {
                    	title = AppConfig.getConfigTips("share_wx_title_image", R.string.share_image);
                    }
                } else {
                	title = AppConfig.getConfigTips("share_wx_title_essay", R.string.share_essay);
                }
				// Null content is shared as an empty string.
				ShareDialog dialog = new ShareDialog((Activity) context, new ShareInfo(title, item.getContent() == null ? "" : item
						.getContent(), item.getImageUrl(), UrlBuilder.getShareUrl(item.getId())));
				dialog.show();
				// The share is reported when the dialog opens, whether or not the user completes
				// it.
				Reporter.shareEssayReport(item.getId());
			}
		});

		// A tap on the row replays the contentIv or comment listener set above, so it follows
		// whatever those do for this item.
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (category != 1) {
					//如果是视频或h5直接打开详情
					holder.contentIv.performClick();
				} else {
					//如果是图片直接打开评论
					holder.btnComment.performClick();
				}
				
			}
		});
	}
	
	@Override
	public void inflateDetailView(int viewType, LayoutInflater inflater) {
		// Inflated with no parent; the stored viewType lets fillDataToView reject a holder of
		// another type.
		view = inflater.inflate(R.layout.list_item_image, null);

		ImageTxtViewHolder holder = new ImageTxtViewHolder();
		holder.layoutTopBar = (RelativeLayout) view.findViewById(R.id.list_item_top_bar);
		holder.avatarIv = (CircularImageView) view.findViewById(R.id.avatar);
		holder.nicknameTv = (TextView) view.findViewById(R.id.nickname);
		holder.timeTv = (TextView) view.findViewById(R.id.time);
		holder.contentTv = (SmilesTextView) view.findViewById(R.id.content_tv);
		holder.contentIv = (ImageView) view.findViewById(R.id.content_iv);
		holder.layoutGif = (RelativeLayout) view.findViewById(R.id.layout_gif);
		holder.layoutImage = (RelativeLayout) view.findViewById(R.id.layout_image);
		holder.btnDigg = (Button) view.findViewById(R.id.btn_digg);
		holder.btnComment = (Button) view.findViewById(R.id.btnComment);
		holder.btnShare = (Button) view.findViewById(R.id.btnShare);
		holder.diggAnimation = (ActionAnimView) view.findViewById(R.id.digg_anim);
		holder.contentSpaceView = view.findViewById(R.id.content_space_view);
		holder.time2Tv = (TextView) view.findViewById(R.id.time2);
		holder.layoutVideoIcon = (RelativeLayout) view.findViewById(R.id.layout_video_icon);
		
		holder.viewType = viewType;
		// The holder kept here is what fillDataToView later receives and casts.
		viewHolder = holder;
	
	}
	
	/**
	 * The GifView and the button share one toggle on isGifAnimation: from cover it plays and hides
	 * the button, and while playing it shows the cover and brings the button back.
	 */
	private void setGifViewOnClickListener(final GifView gifView, final ImageButton imageButton) {
		gifView.setOnClickListener(new View.OnClickListener() {
			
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

		// The button is shown at once, even if the decode has not finished yet.
		if (imageButton != null) {
			imageButton.setVisibility(View.VISIBLE);
			imageButton.setOnClickListener(new View.OnClickListener() {
				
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
	 * Meant to run after fillDataToView has tagged the views: it looks them up under rootView by
	 * URL, so rows that are off screen or now show another item are skipped.
	 */
	public static void showImage(final View rootView, final EssayItem item, final int imgShowWidth) {
		//显示头像
		final String avatar_url = item.getAvatar();
		if (!TextUtils.isEmpty(avatar_url)) {
			ImageView mImageView = (ImageView) rootView.findViewWithTag(avatar_url);
			if (mImageView != null) {
				// The avatar goes through the static loader with default_person as fallback; GIFs
				// are not handled here.
				ImageDownLoader.loadImage(avatar_url, mImageView, R.drawable.default_person);
			}
		}
		
		//显示图片
		final String url = item.getImageUrl();
		if (!TextUtils.isEmpty(url)) {
			boolean isGif = item.isGif();
			if (!isGif) {
				ImageView mImageView = (ImageView) rootView.findViewWithTag(url);
				if (mImageView != null) {
					// The parent is taken to be layoutImage, whose params belong to a
					// LinearLayout, as in the row layout.
					final RelativeLayout layout = (RelativeLayout)mImageView.getParent();
					final LinearLayout.LayoutParams layoutParam = (LinearLayout.LayoutParams) layout.getLayoutParams();
					
					final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mImageView.getLayoutParams();
					//开始下载图片
					Bitmap bitmap = ImageDownLoader.getInstance().downloadImage(url, new ImageDownLoader.OnImageLoaderListener() {
						
						@Override
						public void onImageLoader(final Bitmap loadedBitmap, String loadedUrl) {
							if (loadedBitmap != null) {
								// The view is looked up again by URL because the row may have been
								// rebound while the download ran. Only the row that shows this URL now
								// is sized, with its own layout and params.
								final ImageView imageView = (ImageView) rootView.findViewWithTag(loadedUrl);
								if (imageView != null) {
									final RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
									RelativeLayout imageLayout = (RelativeLayout) imageView.getParent();
									if (item.isImgUseDefault()) {
										ImageViewHelper.setLayoutParam(imageLayout, imageLayout.getLayoutParams(), imgShowWidth, item.getImgWidth(), item.getImgHeight());
									} else {
										ImageViewHelper.setLayoutParam(imageLayout, imageLayout.getLayoutParams(), imgShowWidth, loadedBitmap.getWidth(), loadedBitmap.getHeight());
									}
									
									// A 130 ms fade from 0.1 to 0 alpha, held at its end by
									// setFillAfter, hides the placeholder; at its end the bitmap
									// is swapped in and faded in over 500 ms.
									AlphaAnimation mHideAnimation = new AlphaAnimation(0.1f, 0.0f);
									mHideAnimation.setDuration(130);
									mHideAnimation.setFillAfter(true);
									mHideAnimation.setAnimationListener(new Animation.AnimationListener() {

										@Override
										public void onAnimationStart(
												Animation arg0) {
										}

										@Override
										public void onAnimationRepeat(
												Animation arg0) {
										}

										@Override
										public void onAnimationEnd(
												Animation arg0) {
											if (item.isImgUseDefault()) {
												ImageViewHelper.setImageData(loadedBitmap, imageView, imageParams, imgShowWidth, item.getImgWidth(), item.getImgHeight());
											} else {
												ImageViewHelper.setImageData(loadedBitmap, imageView, imageParams, imgShowWidth);
											}
											AnimationUtils.setShowAnimation(imageView, 500);
										}
										
									});
									
									// Clearing first cancels a fade still running on this view, so
									// only this animation's end swaps the bitmap.
									imageView.clearAnimation();
									imageView.startAnimation(mHideAnimation);
								}
							}
						}
					});
					
					if (bitmap != null) {

						if (item.isImgUseDefault()) {
							ImageViewHelper.setLayoutParam(layout, layoutParam, imgShowWidth, item.getImgWidth(), item.getImgHeight());
							ImageViewHelper.setImageData(bitmap, mImageView, params, imgShowWidth, item.getImgWidth(), item.getImgHeight());
						} else {
							ImageViewHelper.setLayoutParam(layout, layoutParam, imgShowWidth, bitmap.getWidth(), bitmap.getHeight());
							ImageViewHelper.setImageData(bitmap, mImageView, params, imgShowWidth);
						}
						
					} else {
						// No bitmap yet: the placeholder is shown at the item's declared size, and
						// any Throwable is swallowed so the view keeps its current image.
						int resId = R.drawable.list_video_default_image;
						try {
							if (JokeApplication.isNightMode()) {
								resId = R.drawable.night_list_video_default_image;
							}
							
							Bitmap defaultBitmap = ImageDownLoader.getInstance().loadImage(resId);
							if (defaultBitmap != null) {
								ImageViewHelper.setLayoutParam(layout, layoutParam, imgShowWidth, item.getImgWidth(), item.getImgHeight());
								if (item.isImgUseDefault()) {
									ImageViewHelper.setImageData(defaultBitmap, mImageView, params, imgShowWidth, item.getImgWidth(), item.getImgHeight());
								} else {
									ImageViewHelper.setImageData(defaultBitmap, mImageView, params, imgShowWidth);
								}
							}
						} catch (Throwable e) {}
						
					}
				}
			}
		}
	}
	
	/**
	 * Private fields are still reachable from the outer controller, which fills every one of them
	 * in inflateDetailView.
	 */
	public static class ImageTxtViewHolder extends ItemViewHolder {
		private CircularImageView avatarIv;
		private TextView nicknameTv;
		private TextView time2Tv;
		private SmilesTextView contentTv;
		private View contentSpaceView;
		public RelativeLayout layoutTopBar;
		public RelativeLayout layoutImage;
		private RelativeLayout layoutVideoIcon;

		public Button btnComment;
		public Button btnDigg;
		public Button btnShare;
		public ActionAnimView diggAnimation;
		public RelativeLayout layoutGif;
	}

}
