/*
 * Shows the signed-in user's profile, lets each field be edited, and uploads a new avatar.
 * onCreate reads a UserInfo parcel from the launching intent and shows it, then refetches the
 * profile on a pool thread and repaints. Text fields are edited on other screens through
 * SwitchPageUtils, whose callbacks update both the label and userInfo; gender is chosen in an
 * inline dialog and saved through AccountModule. The avatar path goes popup menu, then album or
 * camera, then crop, then a background decode and re-save, then a confirm dialog, then an upload
 * whose progress is polled through uiHandler. Pressing back returns the possibly edited userInfo
 * as the activity result.
 */
package com.garrenor.joke.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.joke.JokeApplication;
import com.garrenor.joke.R;
import com.garrenor.joke.SlideActivity;
import com.garrenor.joke.SwitchPageUtils;
import com.garrenor.joke.SwitchPageUtils.OnEditPersonInfoListener;
import com.garrenor.joke.account.AccountModule.OnResponseListener;
import com.garrenor.joke.api.DataLoadManager;
import com.garrenor.joke.api.UrlBuilder;
import com.garrenor.joke.api.UserInfo;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Config;
import com.garrenor.lib.FsCache;
import com.garrenor.lib.HttpDownloader;
import com.garrenor.lib.PrefrencesUtils;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.lib.UploadUtil;
import com.garrenor.ui.SmilesTextView;
import com.garrenor.utils.DialogUtils;
import com.garrenor.utils.PhotoUtils;
import com.garrenor.view.MyToast;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class EditPersonInfoActivity extends SlideActivity {
	private ImageView avatarIv;
	private TextView nicknameTv;
	private TextView genderTv;
	private TextView birthdayTv;
	private TextView oftenLocationTv;
	private SmilesTextView mottoTv;
	private SmilesTextView hobbyTv;
	
	/**
	 * Request codes for startActivityForResult; a camera shot is sent on to a crop screen, whose
	 * output also arrives under PHOTO_PICKED_WITH_DATA.
	 */
	private static final int PHOTO_PICKED_WITH_DATA = 3021;
	private static final int CAMERA_WITH_DATA = 3023;
	/**
	 * Message code for the self-repeating upload progress poll in uiHandler.
	 */
	private static final int UPDATA_PERCENT = 1;

	/**
	 * Last decoded avatar bitmap; it is recycled before being replaced and again in onDestroy.
	 */
	private Bitmap photo = null;
	/**
	 * Target file for album or crop output; it is set just before each launch and read back in
	 * onActivityResult.
	 */
	private String photoPath = null;
	private Handler uiHandler;
	private UserInfo userInfo;
	/**
	 * Both flags are set to the shown gender when the gender dialog opens; lastMale follows each
	 * pick so repeats send no request, while currentMale is what a failed save restores the label
	 * to.
	 */
	private boolean currentMale = false;
	private boolean lastMale = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_personinfo);
		userInfo = getIntent().getParcelableExtra("userInfo");
		// Built on the main thread, so runnables posted from worker threads run on the UI thread;
		// UPDATA_PERCENT reposts itself every 500 ms, refreshing the wait text until the upload
		// finishes and removes the message.
		uiHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case UPDATA_PERCENT:
					String percent = UploadUtil.getSendedPercentage() + "%";
					DialogUtils.showWait(EditPersonInfoActivity.this, percent);
					uiHandler.sendEmptyMessageDelayed(UPDATA_PERCENT, 500);
					break;
				}
			}
		};

		initTitleBar(R.string.edit_person_info);

		// initView must run before updateInfoView, because it assigns the TextViews that
		// updateInfoView writes to.
		initView();

		// The intent's copy is shown at once; getInfo then replaces it with data cached for at
		// most one minute or freshly loaded.
		updateInfoView();
		getInfo();
	}

	private void initView() {
		RelativeLayout layoutUpLoad = (RelativeLayout) this
				.findViewById(R.id.layout_avatar);
		layoutUpLoad.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showAvatarSelectMenu();
			}
		});

		avatarIv = (ImageView) findViewById(R.id.avatar_iv);
		updateAvatarView();
		avatarIv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The same head image URL is passed for both image arguments.
				DialogUtils.showFullImageDlg(EditPersonInfoActivity.this,
						LoginManager.getHeadImg(), LoginManager.getHeadImg());
			}
		});

		RelativeLayout layoutNickname = (RelativeLayout) this
				.findViewById(R.id.layout_nickname);
		layoutNickname.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The callback writes the new nickname to the label, to userInfo and to the stored
				// preferences. nicknameTv is assigned just after this listener is set, which is
				// before any click can happen.
				SwitchPageUtils.goEditInfo(EditPersonInfoActivity.this, getResources().getString(R.string.edit_nickname),
						"nickname", (userInfo == null ? "" : userInfo.getNickname()),
						1, true, getResources().getString(R.string.nickname_no_empty), false,
						new OnEditPersonInfoListener() {
							@Override
							public void onSuccess(String key, String value) {
								nicknameTv.setText(value);
								if (userInfo != null) {
									userInfo.setNickname(value);
								}
								PrefrencesUtils.setNickname(value);
							}
						});
			}
		});
		nicknameTv = (TextView) findViewById(R.id.nickname_tv);

		genderTv = (TextView) findViewById(R.id.gender_tv);
		RelativeLayout layoutGender = (RelativeLayout) this
				.findViewById(R.id.layout_gender);
		layoutGender.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// A gender of 1 means male; any other value, or no userInfo, opens the dialog with
				// female selected.
				boolean male = false;
				if (userInfo != null && userInfo.getGender() == 1) {
					male = true;
				}
				showGenderSelect(male);
			}
		});

		RelativeLayout layoutBirthday = (RelativeLayout) this
				.findViewById(R.id.layout_birthday);
		layoutBirthday.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {

				// A birthday such as "1990-05-12" splits into "1990", "05" and "12"; any other
				// shape leaves all three parts empty.
				String year = "", month = "", day = "";
				boolean showBirthday = true;
				if (userInfo != null) {
					String brith = userInfo.getBirthday();
					if (brith != null) {
						String[] parts = brith.split("-");
						if (parts != null && parts.length == 3) {
							year = parts[0];
							month = parts[1];
							day = parts[2];
						}
					}

					// showbirth 1 means the birthday is shown; with no userInfo the editor opens
					// with showing on.
					if (userInfo.getShowbirth() == 1) {
						showBirthday = true;
					} else {
						showBirthday = false;
					}
				}

				SwitchPageUtils.goBirthdayActivity(EditPersonInfoActivity.this,
						year, month, day, showBirthday, new OnEditPersonInfoListener() {
							@Override
							public void onSuccess(String key, String value) {
								// The birthday screen can report several keys through the same
								// callback, so each key updates only its own field.
								if ("birthday".equals(key)) {
									birthdayTv.setText(value);
									if (userInfo != null) {
										userInfo.setBirthday(value);
									}
								} else if ("constellation".equals(key)) {
									if (userInfo != null) {
										userInfo.setConstellation(value);
									}
									
								} else if ("secret_birthday".equals(key)) {
									// A secret_birthday of 1 hides the birthday (showbirth 0), any
									// other number shows it, and non-numeric values are ignored.
									try {
										int secret = Integer.parseInt(value);
										if (userInfo != null) {
											if (secret == 1) {
												userInfo.setShowbirth(0);
											} else {
												userInfo.setShowbirth(1);
											}
										}
									} catch (Exception e) {
										
									}
								}
							}
						});
			}
		});
		birthdayTv = (TextView) findViewById(R.id.birthday_tv);

		RelativeLayout layoutOften = (RelativeLayout) this
				.findViewById(R.id.layout_often_location);
		layoutOften.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				SwitchPageUtils.goEditInfo(EditPersonInfoActivity.this, getResources().getString(R.string.often_location), "location",
						(userInfo == null ? "" : userInfo.getLocation()), 1, false,
						null, false,
						new OnEditPersonInfoListener() {
							@Override
							public void onSuccess(String key, String value) {
								if ("location".equals(key)) {
									oftenLocationTv.setText(value);
									if (userInfo != null) {
										userInfo.setLocation(value);
									}
								}
							}
						});
			}
		});
		oftenLocationTv = (TextView) findViewById(R.id.often_location_tv);

		RelativeLayout layoutMotto = (RelativeLayout) this
				.findViewById(R.id.layout_motto);
		layoutMotto.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The motto is stored under the server key "description".
				SwitchPageUtils.goEditInfo(EditPersonInfoActivity.this, getResources().getString(R.string.edit_motto), "description",
						(userInfo == null ? "" : userInfo.getDescription()), 1, false,
						null, true,
						new OnEditPersonInfoListener() {
							@Override
							public void onSuccess(String key, String value) {
								mottoTv.setText(value);
								if (userInfo != null) {
									userInfo.setDescription(value);
								}
							}
						});
			}
		});
		mottoTv = (SmilesTextView) findViewById(R.id.motto_tv);

		RelativeLayout layoutHobby = (RelativeLayout) this
				.findViewById(R.id.layout_hobby);
		layoutHobby.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				SwitchPageUtils.goEditInfo(EditPersonInfoActivity.this,
						getResources().getString(R.string.edit_hobby), "hobbies",
						(userInfo == null ? "" : userInfo.getHobbies()), 1, false,
						null, true,
						new OnEditPersonInfoListener() {
							@Override
							public void onSuccess(String key, String value) {
								hobbyTv.setText(value);
								if (userInfo != null) {
									userInfo.setHobbies(value);
								}
							}
						});
			}
		});
		hobbyTv = (SmilesTextView) findViewById(R.id.hobby_tv);
	}

	private void showAvatarSelectMenu() {
		View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.layout_upload_avatar_menu, null);
		WindowManager windowmanager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics outMetrics = new DisplayMetrics();
		windowmanager.getDefaultDisplay().getMetrics(outMetrics);
		// The popup is full width and 180 dp high; at 3x density that is 540 px, so on a 1920 px
		// tall screen the y offset is 1920 - 540 + 50 = 1430 px from the center gravity.
		int width = outMetrics.widthPixels;
		int height = outMetrics.heightPixels;
		int view_height = AppUtils.dip2px(this, 180);
		final PopupWindow dropdown_menu = new PopupWindow(view, width,
				view_height);
		dropdown_menu.setOutsideTouchable(true);
		dropdown_menu.setFocusable(true);
		// PopupWindow needs a background drawable so that touches outside it and the back key can
		// dismiss it.
		dropdown_menu.setBackgroundDrawable(new BitmapDrawable());
		dropdown_menu.setAnimationStyle(-1);
		dropdown_menu.showAtLocation(
				(View) findViewById(R.id.layout_edit_personinfo), Gravity.CENTER, 0,
				height - view_height + 50);

		LinearLayout layout_local_album = (LinearLayout) view
				.findViewById(R.id.layout_local_album);
		LinearLayout layout_camera = (LinearLayout) view
				.findViewById(R.id.layout_camera);
		LinearLayout layout_cancel = (LinearLayout) view
				.findViewById(R.id.layout_cancel);
		layout_local_album.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dropdown_menu.dismiss();
				// A fresh path is stored before the picker is launched, so the result handler
				// decodes the very file the picker wrote.
				photoPath = getPhotoPath();
				Intent intent = PhotoUtils.getSelectAlbumIntent(photoPath);
				startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
			}
		});
		layout_camera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dropdown_menu.dismiss();
				// Without an output extra the camera returns its image in the intent, which
				// onActivityResult passes on to the crop screen.
				Intent intent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				startActivityForResult(intent, CAMERA_WITH_DATA);
			}
		});
		layout_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dropdown_menu.dismiss();
			}
		});
	}

	/**
	 * Shows the picked bitmap full screen and, on confirm, uploads the file at filePath as the new
	 * avatar.
	 */
	private void showAvatarConfirmDlg(final Bitmap photo, final String filePath) {
		final AlertDialog showAvatarDialog = new AlertDialog.Builder(this)
				.create();
		showAvatarDialog.show();
		Window window = showAvatarDialog.getWindow();

		window.setContentView(R.layout.layout_avatar_confirm_dlg);
		WindowManager windowmanager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		int width = windowmanager.getDefaultDisplay().getWidth();
		int height = windowmanager.getDefaultDisplay().getHeight();
		window.setLayout(width, height);

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

		RelativeLayout layout = (RelativeLayout) window
				.findViewById(R.id.layout_avatar);
		ImageView imageview = new ImageView(this);
		// The preview is at least screen-width square.
		imageview.setMinimumWidth(width);
		imageview.setMinimumHeight(width);
		imageview.setImageBitmap(photo);

		layout.addView(imageview, layoutParams);

		Button btn_upload = (Button) window.findViewById(R.id.btn_upload);
		btn_upload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAvatarDialog.dismiss();
				// Polling starts before the upload is queued, so the progress dialog appears at
				// once.
				uiHandler.sendEmptyMessage(UPDATA_PERCENT);
				ThreadPoolUtils.execute(new Runnable() {
					@Override
					public void run() {
						// The upload blocks the pool thread; the server reply is reduced to a URL,
						// and a null or empty URL is treated as failure.
						String result = UploadUtil.uploadFile(new File(
								filePath), UrlBuilder.getAvatarUploadUrl(),
								LoginManager.getAccount());
						final String url = parseAvatarUrl(result);
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								if (TextUtils.isEmpty(url)) {
									MyToast.showToast(
											R.string.avatar_upload_failed, 2000);
								} else {
									// Saving the URL lets updateAvatarView load it, since that
									// method reads the head image through LoginManager.
									PrefrencesUtils.setAvatar(
											JokeApplication.getAppContext(), url);
									updateAvatarView();
								}
								// Both outcomes stop the polling loop and close the wait dialog.
								uiHandler.removeMessages(UPDATA_PERCENT);
								DialogUtils.hideWait();
							}
						});
					}
				});
			}
		});

		Button btn_cancel = (Button) window.findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAvatarDialog.dismiss();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case CAMERA_WITH_DATA:
				try {
					// The camera result carries either a bitmap in the "data" extra or a URI from
					// getData; if reading it throws, for example on null data, nothing happens.
					photo = data.getParcelableExtra("data");
					if (photo != null) {
						doCropPhoto(photo);
					} else {
						doCropPhoto(data.getData());
					}
				} catch (Exception e) {
					break;
				}
				break; // the cropped photo comes back as PHOTO_PICKED_WITH_DATA
			case PHOTO_PICKED_WITH_DATA:
				try {
					// Decoding and re-saving the file run off the UI thread, and every outcome is
					// posted back through uiHandler.
					new Thread() {
						@Override
						public void run() {
							super.run();
							try {
								if (AppUtils.isFileExist(photoPath)) {
									BitmapFactory.Options opt = new BitmapFactory.Options();
									opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
									opt.inInputShareable = true;
									opt.inPurgeable = true;
									// The previous bitmap is released before being replaced, so at
									// most one decoded avatar is held.
									if (photo != null && !photo.isRecycled()) {
										photo.recycle();
									}
									photo = BitmapFactory.decodeFile(photoPath, opt);
									if (photo != null) {
										// The decoded image is re-saved to one fixed file under
										// temp, and the confirm dialog opens only if that file
										// exists; that file is what gets uploaded.
										final String path = Config.getSDPath()
												+ "temp/" + "avatarupload.png";
										HttpDownloader.saveFile(photo, Config.getSDPath() 
												+ "temp/", "avatarupload.png", 96);
										uiHandler.post(new Runnable() {
											@Override
											public void run() {
												if (new File(path).exists()) {
													showAvatarConfirmDlg(photo, path);
												} else {
													MyToast.showToast(R.string.avatar_select_failed,
															2000);
												}
											}
										});
									} else {
										uiHandler.post(new Runnable() {
											@Override
											public void run() {
												MyToast.showToast(R.string.avatar_select_failed, 2000);
											}
										});
									}
								} else {
									uiHandler.post(new Runnable() {
										@Override
										public void run() {
											MyToast.showToast(R.string.avatar_select_failed, 2000);
										}
									});
								}
							} catch (Exception e){
								
							}
						}
					}.start();
				} catch (Exception e) {
				}
				break;
			}
		}
	}

	/**
	 * An empty head image URL leaves the current picture unchanged.
	 */
	private void updateAvatarView() {
		String url = LoginManager.getHeadImg();
		if (!TextUtils.isEmpty(url)) {
			ImageDownLoader.loadImage(url, avatarIv, R.drawable.default_person);
		}
	}

	/**
	 * Both crop overloads choose a new output path and request the crop under
	 * PHOTO_PICKED_WITH_DATA, so cropped camera shots go through the same decode branch as album
	 * picks.
	 */
	private void doCropPhoto(Bitmap data) {
		photoPath = getPhotoPath();
		Intent intent = PhotoUtils.getCropImageIntent(data, photoPath);
		this.startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
	}

	private void doCropPhoto(Uri uri) {
		photoPath = getPhotoPath();
		Intent intent = PhotoUtils.getCropImageIntent(uri, photoPath);
		this.startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing every callback and message stops the progress poll and any pending UI posts
		// after the activity is gone.
		uiHandler.removeCallbacksAndMessages(null);
		if (photo != null && !photo.isRecycled()) {
			photo.recycle();
		}
		photo = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Expects a reply such as {"errCode":0,"path":"..."} and returns the path. A non-zero errCode,
	 * an empty reply or malformed JSON gives null.
	 */
	private String parseAvatarUrl(String result) {
		String ret = null;
		try {
			if (!TextUtils.isEmpty(result)) {
				JSONObject jsonobj = new JSONObject(result);
				int errCode = jsonobj.getInt("errCode");
				if (errCode == 0) {
					ret = jsonobj.getString("path");
				}
			}
		} catch (JSONException e) {
		}
		return ret;
	}

	private void updateInfoView() {
		if (userInfo != null) {
			nicknameTv.setText(userInfo.getNickname() + "");
			birthdayTv.setText(userInfo.getBirthday() + "");
			// Gender 1 is shown as male and anything else as female.
			genderTv.setText((userInfo.getGender() == 1 ? getResources()
					.getString(R.string.male) : getResources().getString(
					R.string.female)));
			oftenLocationTv.setText(userInfo.getLocation() + "");
			mottoTv.setMultiText(userInfo.getDescription() + "");
			hobbyTv.setMultiText(userInfo.getHobbies() + "");
		}
	}

	/**
	 * Runs on a pool thread and replaces userInfo with the loaded copy before repainting. If the
	 * load yields null, userInfo becomes null, updateInfoView does nothing and the labels keep
	 * their old text.
	 */
	private void getInfo() {
		ThreadPoolUtils.execute(new Runnable() {
			@Override
			public void run() {
				userInfo = DataLoadManager.sycGetUserInfo(
						LoginManager.getAccount(), FsCache.CACHE_EXPIRE_TIME_1MINUTE);
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						updateInfoView();
					}
				});
			}
		});

	}

	@Override
	public void onBackPressed() {
		// Hands the edited userInfo back to the caller as the result before closing.
		Intent data = new Intent();
		data.putExtra("userInfo", userInfo);
		setResult(RESULT_OK, data);
		super.onBackPressed();
	}
	
	/**
	 * The millisecond timestamp gives each pick or crop its own file under the temp folder.
	 */
	private String getPhotoPath() {
		return Config.getSDPath() + "temp/" + "avatar_upload" 
				+ System.currentTimeMillis() + ".jpg";
	}
	
	/**
	 * In the dialog's icons, background level 2 marks the selected gender and level 1 marks the
	 * other.
	 */
	private void showGenderSelect(boolean male) {
		final AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.show();
		dlg.setCanceledOnTouchOutside(true);
		final Window window = dlg.getWindow();
		window.setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		window.setContentView(R.layout.layout_gender_select);
		
		
		final ImageView femaleIv = (ImageView) window.findViewById(R.id.female_select_iv);
		final ImageView maleIv = (ImageView) window.findViewById(R.id.male_select_iv);
		final RelativeLayout layoutFemale = (RelativeLayout) window.findViewById(R.id.layout_female);
		final RelativeLayout layoutMale = (RelativeLayout) window.findViewById(R.id.layout_male);
		
		maleIv.getBackground().setLevel(1);
		femaleIv.getBackground().setLevel(1);
		
		if (male) {
			maleIv.getBackground().setLevel(2);
		} else {
			femaleIv.getBackground().setLevel(2);
		}
		lastMale = male;
		currentMale = male;
		layoutFemale.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				maleIv.getBackground().setLevel(1);
				femaleIv.getBackground().setLevel(2);
				// A request is sent only when the choice differs; for example, if the dialog
				// opened on male, tapping male only dismisses it.
				if (lastMale) {
					setGender(false);
				}
				lastMale = false;
				dlg.dismiss();
			}
		});

		layoutMale.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				maleIv.getBackground().setLevel(2);
				femaleIv.getBackground().setLevel(1);
				if (!lastMale) {
					setGender(true);
				}
				lastMale = true;
				
				dlg.dismiss();
			}
		});
		
	}
	
	/**
	 * The label changes before the request finishes. On success userInfo is updated and the cached
	 * user info is dropped, so the next load refetches it; on failure a toast is shown and the
	 * label reverts to currentMale. The server gets "1" for male and "0" for female.
	 */
	private void setGender(final boolean male) {
		if (male) {
			genderTv.setText(R.string.male);
		} else {
			genderTv.setText(R.string.female);
		}
		
		HashMap<String, String> map = new HashMap<String, String>();
		if (male) {
			map.put("gender", "1");
		} else {
			map.put("gender", "0");
		}
		AccountModule.editPersonInfo(map, new OnResponseListener() {
			@Override
			public void onSuccess() {
				if (userInfo != null) {
					userInfo.setGender(male ? 1 : 0);
				}
				DataLoadManager.removeUserInfoCache(LoginManager.getAccount());
			}
			
			@Override
			public void onFailed(int errCode, String errMsg) {
				MyToast.showToast(R.string.gender_save_faied, 1000);
				if (currentMale) {
					genderTv.setText(R.string.male);
				} else {
					genderTv.setText(R.string.female);
				}
			}
		});
	}
}
