/*
 * Builds the user-center tab: it inflates the layout and wires its rows to login-gated screens, a
 * night-mode toggle, posting images or text, and launching or downloading a configured reading
 * app. Unread counts are read from DBHelper on a worker thread and posted through the shared
 * handler to up to three badge views. updateMsgCount is triggered by message-task callbacks, tab
 * clicks and resume. The download listener registered in onCreate drives the progress bar only for
 * the configured apk URL. A picked image returns through onActivityResult, is decoded off the main
 * thread, cached, edited in the doodle screen and handed to the send screen.
 */
package com.garrenor.joke;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.joke.account.LoginManager;
import com.garrenor.joke.message.DBHelper;
import com.garrenor.joke.message.GetMsgTask;
import com.garrenor.joke.message.MessageItem;
import com.garrenor.joke.sendEssay.JudgeEssay;
import com.garrenor.joke.sendEssay.SendEssayActivity;
import com.garrenor.lib.AppConfig;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Config;
import com.garrenor.lib.PrefrencesUtils;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.ui.CircularImageView;
import com.garrenor.utils.ApkDownloadManager;
import com.garrenor.utils.DialogUtils;
import com.garrenor.utils.PhotoUtils;
import com.garrenor.view.MyToast;
import com.tencent.qqlive.doodle.ui.StartDoodleManager;

public class UserCenterFragement extends Fragment {
	private CircularImageView avatarIv;
	TextView unLoginTips;
	TextView nicknameTv;
	TextView msgCountTv;
	TextView chatMsgCountTv;
	TextView commentMsgCountTv;
	
	/**
	 * The total badge is never looked up in onCreateView, so updateMsgCount only updates it after
	 * a caller supplies the view here; until then msgCountTv is null and is skipped.
	 */
	public void setMsgCountTv(TextView msgCountTv) {
		this.msgCountTv = msgCountTv;
	}

	/**
	 * Set in onCreate; both download callbacks compare against it, so events for any other
	 * download are ignored.
	 */
	private String apk_download_url;
	ProgressBar apkPb;

	/**
	 * Makes the confirm dialog appear at most once per fragment instance; later taps download
	 * directly.
	 */
	private boolean download_tips = false;
	private ApkDownloadManager.OnDownloadListener onDownloadListener = new ApkDownloadManager.OnDownloadListener() {

		@Override
		public void onDownloadStateChanged(String downloadUrl, int state) {
			if (apk_download_url != null && apk_download_url.equals(downloadUrl)) {
				// Success or failure hides the bar; every other state, such as a started or queued
				// task, shows it.
				if (state == ApkDownloadManager.TASK_DWONLOAD_SUC
						|| state == ApkDownloadManager.TASK_DOWNLOAD_FAILED) {
					apkPb.setVisibility(View.INVISIBLE);
				} else {
					apkPb.setVisibility(View.VISIBLE);
				}
			}
		}

		@Override
		public void onDownloadProgressChanged(String downloadUrl,
				int progressPercent) {
			if (apk_download_url != null && apk_download_url.equals(downloadUrl)) {
				apkPb.setVisibility(View.VISIBLE);
				apkPb.setProgress(progressPercent);
			}
		}
	};
	/**
	 * Per-item callbacks are ignored; counts are recomputed once, when a whole batch has been
	 * received.
	 */
	private GetMsgTask.OnReceivedNewMsgListener onReceivedNewMsgListener = new GetMsgTask.OnReceivedNewMsgListener() {

		@Override
		public void onReceived(String uin, MessageItem item) {
		}

		@Override
		public void onReceivedComplete() {
			updateMsgCount();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The second argument is the fallback used when the config has no value for this key.
		apk_download_url = AppConfig.getConfig(
				"read_novel_apk_download_url",
				"http://downloads.example/reader.apk");
		// Registered in onCreate, so callbacks can arrive before the view exists or after it is
		// destroyed.
		GetMsgTask.getInstance().registerOnReceivedNewMsgListener(
				onReceivedNewMsgListener);
		ApkDownloadManager.getInstance().registerDownloadListener(
				onDownloadListener);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with a null parent, so root layout params from the XML are not applied.
		View view = inflater.inflate(R.layout.activity_user_center, null);
		avatarIv = (CircularImageView) view
				.findViewById(R.id.account_avatar_iv);
		unLoginTips = (TextView) view.findViewById(R.id.login_state);
		nicknameTv = (TextView) view.findViewById(R.id.account_name);

		RelativeLayout layout_account_info = (RelativeLayout) view
				.findViewById(R.id.layout_account_info);
		layout_account_info.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// After a successful login the account row only refreshes the header and does not
				// open the account page, whereas the message rows go on to their screens.
				if (LoginManager.isLogin()) {
					SwitchPageUtils.goAccountActivity(getActivity());
				} else {
					LoginManager.login(getActivity(), new LoginManager.OnLoginListener() {

						@Override
						public void onLoginSuc() {
							updateLoginView();
						}

						@Override
						public void onLoginCancel() {
						}

						@Override
						public void onException() {
						}
					});
				}
			}
		});
		chatMsgCountTv = (TextView) view.findViewById(R.id.chat_msg_count);
		RelativeLayout layoutMsg = (RelativeLayout) view
				.findViewById(R.id.layout_my_message);
		layoutMsg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (LoginManager.isLogin()) {
					SwitchPageUtils.goContactActivity(getActivity());
				} else {
					LoginManager.login(getActivity(), new LoginManager.OnLoginListener() {

						@Override
						public void onLoginSuc() {
							SwitchPageUtils.goContactActivity(getActivity());
						}

						@Override
						public void onLoginCancel() {
						}

						@Override
						public void onException() {
						}
					});
				}
			}
		});
		commentMsgCountTv = (TextView) view.findViewById(R.id.comment_msg_count);
		RelativeLayout layoutComment = (RelativeLayout) view
				.findViewById(R.id.layout_my_comment_message);
		layoutComment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (LoginManager.isLogin()) {
					SwitchPageUtils.goCommentMsgActivity(getActivity());
				} else {
					LoginManager.login(getActivity(), new LoginManager.OnLoginListener() {

						@Override
						public void onLoginSuc() {
							SwitchPageUtils.goCommentMsgActivity(getActivity());
						}

						@Override
						public void onLoginCancel() {
						}

						@Override
						public void onException() {
						}
					});
				}
			}
		});
		RelativeLayout layoutSet = (RelativeLayout) view
				.findViewById(R.id.layout_setting);
		layoutSet.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SwitchPageUtils.goSetActivity(getActivity());
			}
		});

		final ImageView nightModeIv = (ImageView) view
				.findViewById(R.id.check_night_mode);
		// Drawable level 2 marks night mode and level 1 marks day mode.
		if (JokeApplication.isNightMode()) {
			nightModeIv.getBackground().setLevel(2);
		} else {
			nightModeIv.getBackground().setLevel(1);
		}
		RelativeLayout layoutNightMode = (RelativeLayout) view
				.findViewById(R.id.layout_night_mode);
		layoutNightMode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The icon is flipped from the current mode before the new mode is stored, and
				// listeners are notified only after the preference is written.
				if (JokeApplication.isNightMode()) {
					nightModeIv.getBackground().setLevel(1);
				} else {
					nightModeIv.getBackground().setLevel(2);
				}
				PrefrencesUtils
						.setNightMode(!JokeApplication.isNightMode());
				if (JokeApplication.themeChangeListener != null) {
					JokeApplication.themeChangeListener.onThemeChange();
				}
			}
		});
		LinearLayout layoutSendImage = (LinearLayout) view
				.findViewById(R.id.layout_send_image);
		layoutSendImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				// The request code must equal PHOTO_PICKED_WITH_DATA for onActivityResult below to
				// handle the picked image.
				getActivity().startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
			}
		});
		LinearLayout layoutSendEssay = (LinearLayout) view
				.findViewById(R.id.layout_send_txt);
		layoutSendEssay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SwitchPageUtils.startActivity(getActivity(), SendEssayActivity.class);
			}
		});
		LinearLayout layoutJudgeEssay = (LinearLayout) view
				.findViewById(R.id.layout_judge);
		layoutJudgeEssay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SwitchPageUtils.startActivity(getActivity(), JudgeEssay.class);
			}
		});
		LinearLayout layoutRead = (LinearLayout) view
				.findViewById(R.id.layout_read);
		layoutRead.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String packgeName = AppConfig.getConfig(
						"read_novel_apk_package_name",
						"com.garrenor.yuexinba");
				// A result of 1 or more counts as installed, and the app is launched instead of
				// downloaded.
				if (AppUtils.isAppInstall(JokeApplication.getAppContext(),
						packgeName) >= 1) {
					AppUtils.launchAPP(JokeApplication.getAppContext(),
							packgeName);
				} else {
					// The dialog needs the config flag to be 1 and must not have been shown yet.
					// download_tips is set as soon as it is shown, whatever the user picks, so
					// after a cancel the next tap downloads without asking.
					if (AppConfig.getConfig("read_novel_dlg_tips", 0) == 1 && !download_tips) {
						DialogUtils.showConfirmDlg(
								getActivity(),
								null,
								getActivity().getResources().getString(
										R.string.yuexinba_download_tips),
								getActivity().getResources().getString(
										R.string.cancel),
								null,
								getActivity().getResources().getString(R.string.sure),
								new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										downloadNovelApk();
									}
								});
						download_tips = true;
					} else {
						downloadNovelApk();
					}
				}
			}
		});
		apkPb = (ProgressBar) view.findViewById(R.id.apk_progress);
		// The reading row stays visible only when read_novel_state is 1; with the default of 0 it
		// is hidden.
		boolean showNovel = AppConfig.getConfig("read_novel_state", 0) == 1;
		if (!showNovel) {
			layoutRead.setVisibility(View.GONE);
		}

		// Runs last because it uses avatarIv, unLoginTips and nicknameTv, which are bound above.
		updateLoginView();
		return view;
	}

	/**
	 * The comment refresh reports completion through its own callback. The chat refresh has no
	 * callback here; its counts reach the badges through onReceivedNewMsgListener.
	 */
	public void onTabClick() {
		GetMsgTask.getInstance().refreshCommentMsg(new GetMsgTask.OnCommentMsgRefreshListener() {

			@Override
			public void onRefreshComplete() {
				updateMsgCount();
			}
		});
		GetMsgTask.getInstance().refreshChatMsg();
	}
	
	@Override
	public void onResume() {
		// A null avatarIv means onCreateView has not bound the views yet.
		if(avatarIv != null){
			super.onResume();
			updateLoginView();
			// Shows the stored counts after 500 ms. The comment refresh below may then update them
			// again when it completes.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					updateMsgCount();
				}
			}, 500);
			
			GetMsgTask.getInstance().refreshCommentMsg(new GetMsgTask.OnCommentMsgRefreshListener() {

				@Override
				public void onRefreshComplete() {
					updateMsgCount();
				}
			});
		}
	}

	/**
	 * Created when the fragment is constructed and bound to that thread's looper; every UI update
	 * from a worker thread is posted through it.
	 */
	private Handler handler = new Handler();

	private void downloadNovelApk() {
		String mFileName = "yuexinba.apk";
		String path = Config.getSDPath() + mFileName;
		ApkDownloadManager.getInstance().start(
				apk_download_url,
				AppConfig.getConfigTips("read_novel_app_name",
						R.string.yuexinba), path);
	}

	/**
	 * Both counts are read off the main thread. The badges are changed only inside the posted
	 * runnable, and each badge is skipped while its view is null.
	 */
	private void updateMsgCount() {
		new Thread() {
			public void run() {
				super.run();
				final int contactUnPerViewNum = DBHelper.getInstance()
						.queryUnPerViewContactNum();
				final int commentMsgUnPerViewNum = DBHelper.getInstance()
						.queryUnPerViewCommentMesNum();
				handler.post(new Runnable() {
					public void run() {
						if (chatMsgCountTv != null) {
							if (contactUnPerViewNum > 0) {
								chatMsgCountTv.setVisibility(View.VISIBLE);
								// Counts above 10 are shown as "..". For example, 12 shows "..",
								// 10 shows "10", and 0 hides the badge.
								if (contactUnPerViewNum > 10) {
									chatMsgCountTv.setText("..");
								} else {
									chatMsgCountTv.setText(contactUnPerViewNum
											+ "");
								}
							} else {
								chatMsgCountTv.setVisibility(View.INVISIBLE);
							}
						}
						
						if (commentMsgCountTv != null) {
							if (commentMsgUnPerViewNum > 0) {
								commentMsgCountTv.setVisibility(View.VISIBLE);
								if (commentMsgUnPerViewNum > 10) {
									commentMsgCountTv.setText("..");
								} else {
									commentMsgCountTv.setText(commentMsgUnPerViewNum
											+ "");
								}
							} else {
								commentMsgCountTv.setVisibility(View.INVISIBLE);
							}
						}
						
						// The total is the sum of both counts. For example, 4 chat plus 7 comment
						// gives 11, which shows "..".
						int msgNum = commentMsgUnPerViewNum + contactUnPerViewNum;
						if (msgCountTv != null) {
							if (msgNum > 0) {
								msgCountTv.setVisibility(View.VISIBLE);
								if (msgNum > 10) {
									msgCountTv.setText("..");
								} else {
									msgCountTv.setText(msgNum+ "");
								}
							} else {
								msgCountTv.setVisibility(View.INVISIBLE);
							}
						}
					}
				});
			};
		}.start();
	}
	/**
	 * Shared with the image-pick request started in onCreateView.
	 */
	private static final int PHOTO_PICKED_WITH_DATA = 3001;
	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		// Cancelled or failed picks are dropped before any wait dialog is shown.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}

		switch (requestCode) {
		case PHOTO_PICKED_WITH_DATA:
			// The wait dialog is hidden in the posted runnable on both the failure and the success
			// path.
			DialogUtils.showWait(getActivity(), null);
			new Thread() {

				@Override
				public void run() {
					super.run();
					final Bitmap bitmap = PhotoUtils.getSelectPicBitmap(data);
					handler.post(new Runnable() {

						@Override
						public void run() {
							if (bitmap == null) {
								MyToast.showToast(R.string.pic_select_failed,
										1000);
							} else {
								// The timestamp makes each key distinct. Here the bitmap is only
								// placed in the memory cache under this path, and the same path is
								// handed to the doodle editor.
								String name = System.currentTimeMillis() + ".jpg";
								String picFilePath = Config.getSDPath()
										+ "temp/" + name;
								ImageDownLoader.getInstance().addBitmapToMemoryCache(picFilePath, bitmap);
								StartDoodleManager.startDoodle(getActivity(),
										picFilePath, 0, 2, new StartDoodleManager.OnDoodleFinishListener() {

											@Override
											public void onDoodleError(
													int requestId) {

											}

											@Override
											public void onDoodleFinish(String doodleFilePath, int requestId, StartDoodleManager.ReportInfo reportInfo) {
						                       // Only a finished doodle continues to the send
						                       // screen, with the edited file's path; an error or a
						                       // cancel does nothing.
						                       SwitchPageUtils.startSendEssayActivity(getActivity(), doodleFilePath);
											}

											@Override
											public void onDoodleCancel(int requestId) {
												
											}
										});
							}
							DialogUtils.hideWait();
						}
					});

				}

			}.start();
			break;
		}
	}

	/**
	 * Logged in: the avatar URL is loaded on the thread pool while the nickname is set at once. An
	 * empty URL or a failed load leaves the current image. Logged out: the default picture and the
	 * tip are restored.
	 */
	private void updateLoginView() {
		if (LoginManager.isLogin()) {
			ThreadPoolUtils.execute(new Runnable() {

				@Override
				public void run() {
					final String url = LoginManager.getHeadImg();
					if (!TextUtils.isEmpty(url)) {
						final Bitmap bitmap = ImageDownLoader.getInstance()
								.sycLoadImage(url);
						handler.post(new Runnable() {

							@Override
							public void run() {
								if (bitmap != null) {
									// A null bitmap keeps whatever image is already shown.
									avatarIv.setImageBitmap(bitmap);
								}
							}
						});
					}
				}
			});
			unLoginTips.setVisibility(View.INVISIBLE);

			nicknameTv.setVisibility(View.VISIBLE);
			nicknameTv.setText(LoginManager.getNickname());
		} else {
			avatarIv.setImageResource(R.drawable.default_person);

			unLoginTips.setVisibility(View.VISIBLE);

			nicknameTv.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

	}
}
