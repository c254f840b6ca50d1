/*
 * Shows the detail screen for one video essay: a player sized to 16:9 of the screen's shorter side
 * sits on top, and the essay is the header of a comment list below it. onCreate reads the
 * EssayItem from the intent and closes the screen if it is missing. Otherwise it builds the
 * player, the rotation-lock button, the comment list and an OrientationDetector. The detector maps
 * sensor angles to portrait, landscape or reverse landscape. With auto-rotation on it switches the
 * requested orientation and full-screen mode; with it off it only flashes the lock button through
 * uiHandler messages. Back in landscape returns to portrait instead of leaving.
 */
package com.garrenor.joke;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.garrenor.joke.api.EssayItem;
import com.garrenor.joke.comment.CommentViewController;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.PraiseUtils;
import com.garrenor.lib.PrefrencesUtils;
import com.garrenor.utils.Reporter;
import com.garrenor.view.SlideInterceptRelativeLayout;

import java.lang.ref.WeakReference;

public class VideoDetailActivity extends SlideActivity {
	public static final String TAG = "VideoDetailActivity";
	public static final String DATA = "data";

	private String url;
	private String vid;
	private String essayId;
	private EssayItem essayItem;
	/**
	 * Overwritten in onCreate with the height computed from the 16:9 ratio.
	 */
	private int smallPlayerViewHeight = 250;
	/**
	 * PLAYER_WIDTH and PLAYER_HEIGHT form the 16:9 aspect ratio used to derive the small player
	 * height from the width.
	 */
	private final int PLAYER_WIDTH = 16;
	private final int PLAYER_HEIGHT = 9;
	private int videoType = 0;
	private PlayerHelper playHelper;
	private CommentViewController commentViewController;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_video_detail);
		// 开启硬件加速
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}

		// 解析数据
		if (!parseIntent()) {
			finish();
			return;
		}

		// 初始化视频播放器
		{
			int disWidth = AppUtils.getScreenWidth(this);
			int disHeight = AppUtils.getScreenHeight(this);
			// Uses the shorter screen side as the width, so the player height is the same whether
			// the screen reports portrait or landscape size.
			if (disWidth > disHeight) {
				disWidth = disHeight;
			}

			// Multiplies before dividing to keep integer precision, e.g. a 1080x1920 screen gives
			// 1080*9/16 = 607.
			smallPlayerViewHeight = disWidth * PLAYER_HEIGHT / PLAYER_WIDTH;
			SlideInterceptRelativeLayout layout_player = (SlideInterceptRelativeLayout) findViewById(R.id.playerContainer);
			ViewGroup.LayoutParams playerParams = layout_player.getLayoutParams();
			playerParams.height = smallPlayerViewHeight;
			layout_player.setLayoutParams(playerParams);

			// 小窗口播放
			playHelper = new PlayerHelper(this);
			playHelper.setEssayId(essayId);
			playHelper.setCurPlayerWidth(disWidth);
			playHelper.setCurPlayerHeight(smallPlayerViewHeight);
			playHelper.setSmallPlayerViewHeight(smallPlayerViewHeight);

			RelativeLayout.LayoutParams playerViewParams;
			playerViewParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			playerViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			layout_player.addView(playHelper.getView(), playerViewParams);
			playHelper.addController();
			playHelper
					.setPlayerControlListener(new PlayerHelper.PlayerControlListener() {
						@Override
						public void onFullScreen() {
							// The player's full-screen button forces landscape and switches the
							// player to its landscape layout.
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
							setFullScreenMode(true);
						}

						@Override
						public void onBack() {
							VideoDetailActivity.this.onBackPressed();
						}
					});
			playHelper.startPlay(url, vid, videoType);
			playHelper.onStart();
			rotationLock = (ImageButton) findViewById(R.id.rotation_lock);
			rotationLock.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Clicking toggles auto-rotation: the unlock icons are shown when turning it
					// off, and the lock icons when turning it on. The pending hide message is
					// replaced so the button stays visible a full 2.5 s after each click.
					if (isStartAutoRotation) {
						setOrientationTipsBackBround(true);
						uiHandler.removeMessages(ANIMATION_OVER);
						uiHandler.sendEmptyMessageDelayed(ANIMATION_OVER, 2500);
						isStartAutoRotation = false;
						// 用户关闭了自动旋转
						PrefrencesUtils.setAutoRoateScreen(false);

						// Remembers which landscape side full screen should use: 0 for landscape
						// (or portrait), 1 for reverse landscape.
						int orien = getRequestedOrientation();
						if (orien == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
								|| orien == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
							PrefrencesUtils.setFullScreenOrientation(0);
						} else if (orien == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
							PrefrencesUtils.setFullScreenOrientation(1);
						}
					} else {
						setOrientationTipsBackBround(false);
						uiHandler.removeMessages(ANIMATION_OVER);
						uiHandler.sendEmptyMessageDelayed(ANIMATION_OVER, 2500);
						isStartAutoRotation = true;
						// 用户开启了自动旋转
						PrefrencesUtils.setAutoRoateScreen(true);
					}
				}
			});

			// 评论区域
			RelativeLayout commentContainer = (RelativeLayout) findViewById(R.id.commentContainer);
			commentViewController = new CommentViewController(this, essayId);
			View commentView = commentViewController.getView();
			commentContainer.addView(commentView);

			// 图文布局
			ImageTxtViewController imageTxtViewController = new ImageTxtViewController(
					this, commentView, null);
			imageTxtViewController.inflateDetailView(essayItem.getViewType(),
					getLayoutInflater());
			imageTxtViewController.fillDataToView(essayItem.getViewType(),
					imageTxtViewController.viewHolder, essayItem, 0);
			final ImageTxtViewController.ImageTxtViewHolder imageViewHolder = (ImageTxtViewController.ImageTxtViewHolder) imageTxtViewController.viewHolder;

			// Hides the image, GIF and top-bar parts of the essay view so only its text and
			// buttons remain as the list header.
			imageViewHolder.layoutImage.setVisibility(View.GONE);
			imageViewHolder.layoutGif.setVisibility(View.GONE);
			imageViewHolder.layoutTopBar.setVisibility(View.GONE);

			// 顶
			imageViewHolder.btnDigg.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Praise counts only once per item: the button is disabled and the item
					// marked. The shown count is topNum+1, set just before topNum itself is
					// incremented.
					if (!essayItem.isDigged()) {
						imageViewHolder.diggAnimation.setVisibility(View.VISIBLE);
						imageViewHolder.diggAnimation.start();
						imageViewHolder.btnDigg.setText(essayItem.getTopNum() + 1
								+ "");
						imageViewHolder.btnDigg.setEnabled(false);
						essayItem.setDigged(true);
						essayItem.setTopNum(essayItem.getTopNum() + 1);
						PraiseUtils.setHasPraise(essayId);
						PraiseUtils.notifyEssayPraise(essayId);
					}
				}
			});
			// 评论
			imageViewHolder.btnComment.setText(null);
			imageViewHolder.btnComment
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							SwitchPageUtils.goWriteCommentActivity(
									VideoDetailActivity.this, essayId, null, null);
						}
					});

			// Drops the click listener of the header view so tapping the essay itself does
			// nothing.
			imageTxtViewController.view.setOnClickListener(null);
			commentViewController.addHeadView(imageTxtViewController.view);

			commentViewController.initData();
			// The detector ignores all sensor events until this flag is set; it only starts
			// listening in onResume.
			isAllowAutoRotaion = true;
			orientationDetector = new OrientationDetector(
					JokeApplication.getAppContext(),
					SensorManager.SENSOR_DELAY_NORMAL, uiHandler, this);

			// Posted so that these steps run after onCreate returns.
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					delayInitView();
				}
			});

			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					Reporter.essayRead(essayId);
				}
			});
		}
	}

	private void delayInitView(){
		Button btnComment = (Button) findViewById(R.id.btnWrite);
		btnComment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SwitchPageUtils.goWriteCommentActivity(VideoDetailActivity.this,
						essayId, null, null);
			}
		});
	}

	private boolean parseIntent() {
		essayItem = getIntent().getParcelableExtra(DATA);
		if (essayItem != null) {
			url = essayItem.getPlayUrl();
			vid = essayItem.getVid();
			videoType = essayItem.getVideoType();
			essayId = essayItem.getId();
			return true;
		}
		return false;
	}

	/**
	 * ANIMATION_START shows the lock button with the icon for the current auto-rotation state and
	 * hides it 2 s later. ANIMATION_OVER hides it with INVISIBLE, which keeps its layout space.
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case ANIMATION_START:
				uiHandler.removeMessages(ANIMATION_OVER);
				if (isStartAutoRotation) {
					setOrientationTipsBackBround(false);
				} else {
					setOrientationTipsBackBround(true);
				}
				if (rotationLock != null) {
					rotationLock.setVisibility(View.VISIBLE);
				}
				uiHandler.sendEmptyMessageDelayed(ANIMATION_OVER, 2000);
				break;

			case ANIMATION_OVER:
				if (rotationLock != null) {
					rotationLock.setVisibility(View.INVISIBLE);
				}
				break;

			}
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		playHelper.onPause();
		// Sensor listening stops while paused and restarts in onResume.
		orientationDetector.disable();
	}

	@Override
	protected void onResume() {
		super.onResume();
		playHelper.onResume();
		orientationDetector.enable();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 解析数据失败时播放器未创建
		if (playHelper != null) {
			playHelper.onDestroy();
		}
		orientationDetector = null;
	}

	/**
	 * Inner class that reads and writes the activity's isAllowAutoRotaion, isStartAutoRotation and
	 * screenOrientation directly, and holds weak references to the handler and activity it posts
	 * to.
	 */
	private class OrientationDetector extends OrientationEventListener {
		private final WeakReference<Handler> mHandler;
		private final WeakReference<VideoDetailActivity> mDeatailWeakReference;
		/**
		 * detectorLastOrientation tracks the last side seen while auto-rotation is off, and
		 * currentDetectorOrientation the side last applied while it is on. Both start at 0, i.e.
		 * portrait.
		 */
		private int detectorLastOrientation = 0;
		private int currentDetectorOrientation = 0;

		public OrientationDetector(Context context, int rate, Handler handler,
				VideoDetailActivity activity) {
			super(context, rate);
			mHandler = new WeakReference<Handler>(handler);
			mDeatailWeakReference = new WeakReference<VideoDetailActivity>(activity);
		}

		public OrientationDetector(Context context, Handler handler,
				VideoDetailActivity activity) {
			super(context);
			mHandler = new WeakReference<Handler>(handler);
			mDeatailWeakReference = new WeakReference<VideoDetailActivity>(activity);
		}

		@Override
		public void onOrientationChanged(int orientation) {
			if (isAllowAutoRotaion) {
				if (orientation != ORIENTATION_UNKNOWN) {
					int side = 0;
					// Only angles within 10 degrees of 0, 90 or 270 count; anything else returns,
					// so in-between tilts change nothing. For example 95 gives side 90, 45
					// returns, and 270 is stored in screenOrientation as -90.
					if (orientation > 350 || orientation < 10) {
						side = 0;
						screenOrientation = side;
					} else if (orientation > 80 && orientation < 100) {
						side = 90;
						screenOrientation = side;
					} else if (orientation > 260 && orientation < 280) {
						side = 270;
						screenOrientation = -90;
					} else {
						return;
					}

					VideoDetailActivity tmpDetailActivity = mDeatailWeakReference.get();
					Handler tmpHandler = mHandler.get();
					if (tmpDetailActivity != null) {
						int currentOrientation = tmpDetailActivity
								.getRequestedOrientation();
						// Portrait side: with auto-rotation on, the first portrait reading after
						// another side requests portrait and leaves full screen. With it off, the
						// first reading flashes the button and repeats refresh the icon; the
						// button is shown only if not already portrait.
						if (side == 0) {
							if (isStartAutoRotation) {
								if (currentDetectorOrientation != side) {
									if (tmpHandler != null
											&& currentOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
										tmpHandler
												.sendEmptyMessage(ANIMATION_START);
									}
									tmpDetailActivity
											.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
									tmpDetailActivity.setFullScreenMode(false);
									currentDetectorOrientation = side;
								}
							} else {
								if (detectorLastOrientation != side) {
									if (tmpHandler != null
											&& currentOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
										tmpHandler
												.sendEmptyMessage(ANIMATION_START);
									}
									detectorLastOrientation = side;
								} else {
									tmpDetailActivity
											.setOrientationTipsBackBround(true);
								}
							}
						} else if (side == 90) {
							if (isStartAutoRotation) {
								if (currentDetectorOrientation != side) {
									if (tmpHandler != null
											&& currentOrientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
										tmpHandler
												.sendEmptyMessage(ANIMATION_START);
									}
									tmpDetailActivity
											.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
									tmpDetailActivity.setFullScreenMode(true);
									currentDetectorOrientation = side;
								}
							} else {
								if (detectorLastOrientation == side
										|| currentOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
									tmpDetailActivity
											.setOrientationTipsBackBround(true);
								} else {
									if (tmpHandler != null) {
										tmpHandler
												.sendEmptyMessage(ANIMATION_START);
									}
									detectorLastOrientation = side;
								}
							}
						} else if (side == 270) {
							if (isStartAutoRotation) {
								if (currentDetectorOrientation != side) {
									if (tmpHandler != null
											&& currentOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
										tmpHandler
												.sendEmptyMessage(ANIMATION_START);
									}
									tmpDetailActivity
											.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
									tmpDetailActivity.setFullScreenMode(true);
									currentDetectorOrientation = side;
								}
							} else {
								if (detectorLastOrientation != side) {
									if (tmpHandler != null
											&& currentOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
										tmpHandler
												.sendEmptyMessage(ANIMATION_START);
									}
									detectorLastOrientation = side;
								} else {
									tmpDetailActivity
											.setOrientationTipsBackBround(true);
								}
							}
						}
					}
				}
			}
		}
	}

	private OrientationDetector orientationDetector;
	// android锁定按钮相关
	private ImageButton rotationLock;
	/**
	 * Holds 0, 90 or -90 as set by the detector; setOrientationTipsBackBround compares it with the
	 * requested orientation.
	 */
	private int screenOrientation;// 手机屏幕的方向
	/**
	 * Message codes handled by uiHandler.
	 */
	private final int ANIMATION_START = 13;
	private final int ANIMATION_OVER = 14;
	private boolean isFullScreenMode = false;// 判断全屏播放模式
	private boolean isAllowAutoRotaion = false;// 判断是否允许监听手机方向
	/**
	 * Read from preferences when the activity is constructed, and written back when the lock
	 * button is clicked.
	 */
	private boolean isStartAutoRotation = PrefrencesUtils.isAutoRoateScreen();// 判断用户是否开启了自动旋转

	/**
	 * Acts only when the mode actually changes, so repeated detector calls for the same side are
	 * no-ops; entering full screen also hides the comment tips.
	 */
	public void setFullScreenMode(boolean fullScreenMode) {
		if (isFullScreenMode != fullScreenMode) {
			isFullScreenMode = fullScreenMode;
			if (isFullScreenMode) {
				playHelper.setLand();
				commentViewController.hideCommentTipsView();
			} else {
				playHelper.setPortrait();
			}
		}
	}

	/**
	 * Picks the lock icon from pianCha, the device angle minus the angle of the requested
	 * orientation. For example, device at -90 with portrait requested (0) gives -90 and the *270
	 * drawable; device at 90 with landscape (-90) gives 180. isLocked true selects the
	 * button_unlock drawables, false the button_lock ones.
	 */
	public void setOrientationTipsBackBround(boolean isLocked) {

		int currentOrientation = getRequestedOrientation();
		int currentOrientationAngel = 0;
		if (currentOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			currentOrientationAngel = 0;
		} else if (currentOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			currentOrientationAngel = -90;
		} else if (currentOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
			currentOrientationAngel = 90;
		}

		int pianCha = screenOrientation - currentOrientationAngel;
		if (isLocked) {
			if (pianCha == 0) {
				rotationLock.setBackgroundResource(R.drawable.button_unlock0);
			} else if (pianCha == 90) {
				rotationLock.setBackgroundResource(R.drawable.button_unlock90);
			} else if (pianCha == -90) {
				rotationLock.setBackgroundResource(R.drawable.button_unlock270);
			} else if (pianCha == 180 || pianCha == -180) {
				rotationLock.setBackgroundResource(R.drawable.button_unlock180);
			}
		} else {
			if (pianCha == 0) {
				rotationLock.setBackgroundResource(R.drawable.button_lock0);
			} else if (pianCha == 90) {
				rotationLock.setBackgroundResource(R.drawable.button_lock90);
			} else if (pianCha == -90) {
				rotationLock.setBackgroundResource(R.drawable.button_lock270);
			} else if (pianCha == 180 || pianCha == -180) {
				rotationLock.setBackgroundResource(R.drawable.button_lock180);
			}
		}

	}

	/**
	 * In either landscape this returns to portrait and leaves full screen instead of closing; only
	 * in portrait does back close the screen.
	 */
	@Override
	public void onBackPressed() {
		if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
				|| getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			setFullScreenMode(false);
		} else if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			super.onBackPressed();
		}
	}
}
