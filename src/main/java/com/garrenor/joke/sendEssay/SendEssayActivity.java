/*
 * Lets the user write a text post with an optional picture, send it through SendEssayModule, and
 * then optionally repost it to Sina Weibo and Tencent Weibo. A picture comes from the IMG_PATH
 * extra or from the system picker followed by the doodle editor. Either way it is uploaded on a
 * background thread, and the server path that comes back is kept in imgUrl. That imgUrl is what
 * gets sent with the text and the picture's width and height. The imgPath, imgUrl and isUploading
 * fields are shared between UI callbacks and worker threads, and the worker threads hand results
 * back only through mUIHandler.
 */
package com.garrenor.joke.sendEssay;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrenor.emoticon.EmoticonEditText;
import com.garrenor.emoticon.EmoticonInputPopupView;
import com.garrenor.emoticon.EmoticonPopupable;
import com.garrenor.emoticon.EmoticonRelativeLayout;
import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.joke.JokeApplication;
import com.garrenor.joke.R;
import com.garrenor.joke.SlideActivity;
import com.garrenor.joke.account.LoginManager;
import com.garrenor.joke.account.QQLoginManager;
import com.garrenor.joke.account.QQLoginManager.OnQQLoginListener;
import com.garrenor.joke.account.WBLoginManager;
import com.garrenor.joke.api.UrlBuilder;
import com.garrenor.lib.AppConfig;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Config;
import com.garrenor.lib.PrefrencesUtils;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.lib.UploadUtil;
import com.garrenor.utils.DialogUtils;
import com.garrenor.utils.DialogUtils.OnUpMentItemClickListener;
import com.garrenor.utils.PhotoUtils;
import com.garrenor.view.MyToast;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.AccessTokenKeeper;
import com.sina.weibo.sdk.openapi.ErrorInfo;
import com.sina.weibo.sdk.openapi.StatusList;
import com.sina.weibo.sdk.openapi.StatusesAPI;
import com.tencent.qqlive.doodle.ui.StartDoodleManager;
import com.tencent.t.Weibo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class SendEssayActivity extends SlideActivity {
    private EmoticonEditText mEditTextInput;
    private RelativeLayout btnComment;
    private ProgressBar progressBar;
    private EmoticonRelativeLayout rootLayout;
    private ViewGroup mInputContainer;
    private EmoticonPopupable mEmoticonPopupable;
    private Handler mUIHandler;
    private ImageView thumbIv;
    private ImageView tencentWeibo;
    /**
     * Mirrors the Tencent icon state; set from session validity plus the TWB_ENABLE preference,
     * and read by weiboShare after a successful post.
     */
    private boolean tencentWeiboEnable = false;
    private ImageView sinaWeibo;
    private boolean sinaWeiboEnable = false;

    private ProgressBar uploadProgressBar;
    private Button reUploadBtn;
    /**
     * Local file of the picture to upload and to share to Tencent Weibo; null when no picture is
     * chosen or after the user deletes it.
     */
    private String imgPath = null;
    /**
     * Server path parsed from the upload reply; null until an upload succeeds, and sent as the
     * essay's picture URL.
     */
    private String imgUrl = null;
    /**
     * Bitmap shown by showUploadWaitting; recycled in onDestroy, so it must not be drawn after the
     * screen is destroyed.
     */
    private Bitmap uploadBp;
    private ImageView selectIv;
    /**
     * Picture dimensions sent with the essay; they stay 0 when the initial picture was not found
     * in the memory cache.
     */
    private int width = 0;
    private int height = 0;
    /**
     * Read by the upload worker so it does not post UI updates after onDestroy has run.
     */
    private boolean isDestroy = false;
    /**
     * True from the start of an upload until its result is posted back; while set, the thumbnail
     * menu is blocked and sending asks for confirmation.
     */
    private boolean isUploading = false;
    private static final int PHOTO_PICKED_WITH_DATA = 3001;

    /**
     * Intent extra key; a caller that passes a file path here gets the picture shown and its
     * upload started as soon as the screen opens.
     */
    public static final String IMG_PATH = "img_path";
    /**
     * Preference keys for the two share switches; both are read with a default of true, so a
     * logged-in user starts with sharing on.
     */
    private static final String TWB_ENABLE = "twb_enable";
    private static final String SWB_ENABLE = "swb_enable";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Theme is applied before setContentView so the inflated layout picks it up.
        this.setTheme(JokeApplication.theme);
        this.setContentView(R.layout.activity_send_essay);

        imgPath = getIntent().getStringExtra(IMG_PATH);
        mUIHandler = new Handler();
        initTitleBar(R.string.contribution);
        rootLayout = (EmoticonRelativeLayout) findViewById(R.id.root_layout);
        mInputContainer = (ViewGroup) findViewById(R.id.inputContainer);
        mEditTextInput = (EmoticonEditText) findViewById(R.id.edit_content);
        // The keyboard is kept hidden at first; showSoftInput switches the window to adjust-resize
        // and focuses the field 200 ms later.
        mEditTextInput.clearFocus();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        mEmoticonPopupable = new EmoticonInputPopupView(this);
        mEmoticonPopupable.setParentView(mInputContainer);
        mEmoticonPopupable.bindEmoticonEditText(mEditTextInput, new TextView(this), 200);
        rootLayout.setEmoticonInputPopupView(mEmoticonPopupable);
        btnComment = (RelativeLayout) findViewById(R.id.layout_commit);
        progressBar = (ProgressBar) findViewById(R.id.loading_progressBar);

        tencentWeibo = (ImageView) findViewById(R.id.tencent_weibo);
        sinaWeibo = (ImageView) findViewById(R.id.sina_weibo);
        thumbIv = (ImageView) findViewById(R.id.thumbIv);
        uploadProgressBar = (ProgressBar) findViewById(R.id.upload_progressbar);
        reUploadBtn = (Button) findViewById(R.id.reupload_btn);
        selectIv = (ImageView) findViewById(R.id.selectIv);

        showSoftInput();

        // Restores both share switches from login state and the saved choice before their click
        // handlers are attached.
        updateTWBState();

        updateSWBState();

        tencentWeibo.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Toggle: an enabled switch turns off and saves false; a disabled one turns on
                // directly if the QQ session is valid, otherwise only after a successful QQ login.
                // Failure or cancel leaves it off.
                if (tencentWeiboEnable) {
                    tencentWeiboEnable = false;
                    tencentWeibo.setImageResource(R.drawable.ic_follows_tecentfriends_normal_night);
                    PrefrencesUtils.setValueToPrefrences(TWB_ENABLE, false);
                } else if (QQLoginManager.getQQAuth().isSessionValid()) {
                    tencentWeibo.setImageResource(R.drawable.ic_follows_tecentfriends_checked);
                    tencentWeiboEnable = true;
                    PrefrencesUtils.setValueToPrefrences(TWB_ENABLE, true);
                } else {
                    QQLoginManager.doLogin(SendEssayActivity.this, new OnQQLoginListener() {

                        @Override
                        public void onSuccess() {
                            tencentWeibo.setImageResource(R.drawable.ic_follows_tecentfriends_checked);
                            tencentWeiboEnable = true;
                            PrefrencesUtils.setValueToPrefrences(TWB_ENABLE, true);
                        }

                        @Override
                        public void onFailed() {
                        }

                        @Override
                        public void onCancel() {
                        }
                    }, true);
                }
            }
        });

        sinaWeibo.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same toggle for Sina: turning off saves false, and turning on needs a valid
                // token or a successful token request; exception or cancel leaves it off.
                if (sinaWeiboEnable) {
                    sinaWeibo.setImageResource(R.drawable.ic_follows_sinafriends_normal_night);
                    sinaWeiboEnable = false;
                    PrefrencesUtils.setValueToPrefrences(SWB_ENABLE, false);
                } else if (WBLoginManager.isTokenValid()) {
                    sinaWeibo.setImageResource(R.drawable.ic_follows_sinafriends_checked);
                    sinaWeiboEnable = true;
                    PrefrencesUtils.setValueToPrefrences(SWB_ENABLE, true);
                } else {

                    WBLoginManager.getToken(SendEssayActivity.this,
                            new WBLoginManager.OnGetTokenListener() {

                                @Override
                                public void onSuccess() {
                                    sinaWeibo.setImageResource(R.drawable.ic_follows_sinafriends_checked);
                                    sinaWeiboEnable = true;
                                    PrefrencesUtils.setValueToPrefrences(SWB_ENABLE, true);
                                }

                                @Override
                                public void onException() {
                                }

                                @Override
                                public void onCancel() {
                                }
                            });
                }
            }
        });
        reUploadBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // As showUploadWaitting, but the thumbnail keeps the picture it shows.
                uploadProgressBar.setVisibility(View.VISIBLE);
                reUploadBtn.setVisibility(View.INVISIBLE);
                isUploading = true;
                // Retries with the same imgPath; uploadPic hides the spinner and sets imgUrl again
                // when it finishes.
                uploadPic();
            }
        });

        selectIv.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Clears the previous upload's URL so it cannot be sent with a newly picked
                // picture; the pick result arrives in onActivityResult.
                imgUrl = null;
                final Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);

            }
        });
        thumbIv.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The menu opens only when no upload is running. Delete clears both imgPath and
                // imgUrl, so a later send goes out as text only.
                if (!isUploading) {
                    final String deletePhoto = getResources().getString(R.string.delete_photo);
                    final String selectPhoto = getResources().getString(R.string.select_photo);
                    String[] itemMenus = new String[] {deletePhoto, selectPhoto};

                    DialogUtils.showUpMenuDlg(SendEssayActivity.this,
                            getResources().getString(R.string.upload_photo), itemMenus,
                            new OnUpMentItemClickListener() {

                                @Override
                                public void onItemClick(String tag) {
                                    if (deletePhoto.equals(tag)) {
                                        thumbIv.setVisibility(View.INVISIBLE);
                                        selectIv.setVisibility(View.VISIBLE);
                                        imgPath = null;
                                        imgUrl = null;
                                    } else if (selectPhoto.equals(tag)) {
                                        final Intent intent = new Intent();
                                        intent.setType("image/*");
                                        intent.setAction(Intent.ACTION_GET_CONTENT);
                                        startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
                                    }
                                }
                            });

                }
            }
        });

        // With a preset picture, its dimensions come from the memory cache. If the bitmap is not
        // cached, width and height stay 0 and the thumbnail bitmap is null, but the upload still
        // starts.
        if (!TextUtils.isEmpty(imgPath)) {
            ImageDownLoader.loadImage(imgPath, thumbIv, 0);
            thumbIv.setVisibility(View.VISIBLE);
            selectIv.setVisibility(View.INVISIBLE);
            Bitmap bitmap = ImageDownLoader.getInstance().getBitmapFromMemCache(imgPath);
            if (bitmap != null) {
                width = bitmap.getWidth();
                height = bitmap.getHeight();
            }
            uploadBp = bitmap;
            showUploadWaitting();
            uploadPic();
        }

        btnComment.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // While an upload runs, the user must confirm. Confirming sends the imgUrl current
                // at that moment, which is still null until the upload finishes, so the post goes
                // without the picture.
                final String content = mEditTextInput.getText().toString();
                if (isUploading) {
                    DialogUtils.showConfirmDlg(SendEssayActivity.this, null, getResources().getString(R.string.upload_photo_tips),
                            getResources().getString(R.string.no), null,
                            getResources().getString(R.string.yes), new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    sendRequest(content, imgUrl, width, height);
                                }
                            });
                } else if (TextUtils.isEmpty(content) && TextUtils.isEmpty(imgUrl)) {
                    MyToast.showToast(R.string.empty_send_tips, 1000);
                } else {
                    sendRequest(content, imgUrl, width, height);
                }
            }
        });
    }

    /**
     * Switch is on only when the QQ session is valid and the saved choice is not false; an expired
     * session shows it off without changing the preference.
     */
    private void updateTWBState() {
        if (QQLoginManager.getQQAuth().isSessionValid()
                && PrefrencesUtils.getValueFromPrefrences(TWB_ENABLE, true)) {
            tencentWeibo.setImageResource(R.drawable.ic_follows_tecentfriends_checked);
            tencentWeiboEnable = true;
        } else {
            tencentWeibo.setImageResource(R.drawable.ic_follows_tecentfriends_normal_night);
            tencentWeiboEnable = false;
        }

    }

    /**
     * Sina counterpart of updateTWBState, driven by token validity and SWB_ENABLE.
     */
    private void updateSWBState() {
        if (WBLoginManager.isTokenValid()
                && PrefrencesUtils.getValueFromPrefrences(SWB_ENABLE, true)) {
            sinaWeibo.setImageResource(R.drawable.ic_follows_sinafriends_checked);
            sinaWeiboEnable = true;
        } else {
            sinaWeibo.setImageResource(R.drawable.ic_follows_sinafriends_normal_night);
            sinaWeiboEnable = false;
        }

    }

    /**
     * Disables the send button while a request is in flight so a second tap cannot submit the
     * essay twice.
     */
    private void showLoading() {
        btnComment.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        btnComment.setEnabled(true);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Puts the picture area into its uploading state; callers must set uploadBp first, because it
     * is drawn here.
     */
    private void showUploadWaitting() {
        uploadProgressBar.setVisibility(View.VISIBLE);
        reUploadBtn.setVisibility(View.INVISIBLE);
        thumbIv.setVisibility(View.VISIBLE);
        thumbIv.setImageBitmap(uploadBp);
        isUploading = true;
    }

    /**
     * Does nothing when imgPath is empty. Otherwise the upload runs on the pool thread, the reply
     * is parsed there, and only the result is posted to the UI thread. On failure the result is a
     * null imgUrl, a toast and the retry button. In every case the spinner is hidden and
     * isUploading is cleared.
     */
    private void uploadPic() {
        if (!TextUtils.isEmpty(imgPath)) {
            ThreadPoolUtils.execute(new Runnable() {

                @Override
                public void run() {
                    final String result = UploadUtil.uploadFile(new File(imgPath), UrlBuilder.getPicUploadUrl(),
                            LoginManager.getAccount());
                    final String url = parserUploadRet(result);
                    // Skips the UI post once the activity is destroyed; onDestroy also removes any
                    // post already queued on mUIHandler.
                    if (!isDestroy) {
                        mUIHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (TextUtils.isEmpty(url)) {
                                    MyToast.showToast(R.string.pic_upload_failed, 1000);
                                    reUploadBtn.setVisibility(View.VISIBLE);
                                }
                                uploadProgressBar.setVisibility(View.INVISIBLE);
                                imgUrl = url;
                                isUploading = false;
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * 显示输入法键盘
     */
    private void showSoftInput() {
        // Delayed by 200 ms after onCreate before changing the input mode, opening the emoticon
        // popup and focusing the text field.
        mUIHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                mEmoticonPopupable.show();
                mEditTextInput.requestFocus();
            }
        }, 200);

    }

    @Override
    public void onBackPressed() {
        // First back press closes the emoticon panel when it is shown in its non-keyboard mode;
        // otherwise back leaves the screen.
        if (mEmoticonPopupable.isShowing() && !mEmoticonPopupable.isSoftInputMode()) {
            mEmoticonPopupable.dismiss();
        } else {
            super.onBackPressed();
        }
    }

    private void sendRequest(final String content, String picUrl, int width, int height) {
        // Minimum text length comes from remote config, default 5. It is checked only for
        // text-only posts: with limit 5, "haha" (length 4) and no picture gives the limit toast,
        // while any text passes once a picture URL exists.
        int limit = AppConfig.getConfig("send_essay_min_words", 5);
        if (TextUtils.isEmpty(picUrl) && content != null && content.length() < limit) {
            MyToast.showToast(
                    AppConfig.getConfigTips("send_essay_limit_tips",
                            R.string.send_essay_limit, limit), 1000);
        } else {
            // On success the keyboard and emoticon panel are hidden first, so the delayed
            // onBackPressed closes the screen instead of only dismissing the panel; sharing is
            // started before that.
            showLoading();
            SendEssayModule.sendEssay(content, picUrl, width, height,
                    new SendEssayModule.OnSendEssayListener() {
                        @Override
                        public void onSuc() {
                            MyToast.showToast(R.string.contribution_suc, 300);
                            hideSoftInut();
                            weiboShare(content);
                            mUIHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    SendEssayActivity.this.onBackPressed();
                                }
                            }, 100);
                            hideLoading();

                        }

                        @Override
                        public void onFailed(int error) {
                            // On failure only the loading state is reset; text and picture stay so
                            // the user can send again.
                            MyToast.showToast(R.string.contribution_failed, 700);
                            hideLoading();
                        }
                    });
        }
    }

    /**
     * Hides the keyboard, drops focus and closes the emoticon panel when it is in its non-keyboard
     * mode.
     */
    private void hideSoftInut() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditTextInput.getWindowToken(), 0);
        mEditTextInput.clearFocus();
        if (mEmoticonPopupable.isShowing() && !mEmoticonPopupable.isSoftInputMode()) {
            mEmoticonPopupable.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // Drops the cached bitmap for imgPath, cancels queued handler work, recycles the thumbnail
        // bitmap and flags destruction for the upload worker.
        ImageDownLoader.getInstance().removeBitmapFromCache(imgPath);
        mUIHandler.removeCallbacksAndMessages(null);
        if (uploadBp != null && !uploadBp.isRecycled()) {
            uploadBp.recycle();
        }
        isDestroy = true;
        super.onDestroy();
    }

    /**
     * Returns the "path" field when errCode is 0 and null for an empty reply, invalid JSON or a
     * nonzero code. {"errCode":0,"path":"a.jpg"} gives "a.jpg", while {"errCode":2} gives null.
     * optInt also yields 0 when errCode is absent, and a missing path yields an empty string that
     * callers treat as failure.
     */
    private String parserUploadRet(String result) {
        String url = null;
        if (!TextUtils.isEmpty(result)) {

            try {
                JSONObject jsonObj = new JSONObject(result);
                int error = jsonObj.optInt("errCode");
                if (error == 0) {
                    url = jsonObj.optString("path");
                }
            } catch (JSONException e) {

            }
        }
        return url;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks are ignored, leaving the current picture and state as they
        // were.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case PHOTO_PICKED_WITH_DATA:
                    new Thread() {

                        @Override
                        public void run() {
                            super.run();
                            // Decoding the picked picture happens off the UI thread; the result is
                            // handed back through mUIHandler.
                            final Bitmap bitmap = PhotoUtils.getSelectPicBitmap(data);
                            mUIHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // A null bitmap means the pick could not be read; the picture
                                    // area is left unchanged.
                                    if (bitmap == null) {
                                        MyToast.showToast(R.string.pic_select_failed, 1000);
                                        isUploading = false;
                                    } else {
                                        uploadBp = bitmap;
                                        // Dimensions are taken from the picked bitmap before
                                        // doodling, and are sent even if the doodled file differs.
                                        SendEssayActivity.this.width = bitmap.getWidth();
                                        SendEssayActivity.this.height = bitmap.getHeight();
                                        // A new name is made from the current time in
                                        // milliseconds, such as temp/<millis>.jpg under the SD
                                        // path, and the bitmap is cached under that key before the
                                        // doodle screen opens with the same path.
                                        String name = System.currentTimeMillis() + ".jpg";
                                        final String path = Config.getSDPath() + "temp/" + name;
                                        ImageDownLoader.getInstance().addBitmapToMemoryCache(path, bitmap);
                                        StartDoodleManager.startDoodle(SendEssayActivity.this, path, 0, 2,
                                                new StartDoodleManager.OnDoodleFinishListener() {
                                                    @Override
                                                    public void onDoodleFinish(final String newPath, int requsetCode, StartDoodleManager.ReportInfo ignored) {
                                                        mUIHandler.post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // The doodle result path becomes imgPath and is
                                                                // uploaded. Doodle error or cancel leaves everything
                                                                // as it was and starts no upload.
                                                                showUploadWaitting();
                                                                imgPath = newPath;
                                                                selectIv.setVisibility(View.INVISIBLE);
                                                                // Thumbnail is replaced with the doodled file when
                                                                // it loads; until then it shows uploadBp, the picked
                                                                // bitmap.
                                                                ImageDownLoader.getInstance().loadImage(imgPath, new ImageDownLoader.OnImageLoaderListener() {
                                                                    @Override
                                                                    public void onImageLoader(Bitmap bitmap, String url) {
                                                                        if (bitmap != null) {
                                                                            thumbIv.setImageBitmap(bitmap);
                                                                        }
                                                                    }
                                                                });
                                                                thumbIv.setVisibility(View.VISIBLE);
                                                                isUploading = true;
                                                                uploadPic();
                                                            }
                                                        });
                                                    }

                                                    @Override
                                                    public void onDoodleError(int requsetCode) {
                                                    }

                                                    @Override
                                                    public void onDoodleCancel(int requsetCode) {
                                                    }
                                                });
                                    }
                                }
                            });
                        }

                    }.start();
                    break;
            }
        }
    }

    // 微博分享
    private void weiboShare(final String content) {
        // Share text is the configured title wrapped in hashes followed by the post: with title
        // "Jokes" and content "hi" it becomes "#Jokes#hi".
        String shareContent = "#" + AppConfig.getConfigTips("send_essay_share_title", R.string.app_name) + "#" + content;
        // Sina share needs both the user's switch and the remote flag, default 1. With no imgUrl
        // it posts text; otherwise it downloads the uploaded picture and posts it with the text,
        // or posts nothing if the download yields no bitmap.
        if (sinaWeiboEnable && AppConfig.getConfig("sinaWeiboEnable", 1) == 1) {
            try {
                Oauth2AccessToken mAccessToken = AccessTokenKeeper
                        .readAccessToken(SendEssayActivity.this);
                final StatusesAPI mStatusesAPI = new StatusesAPI(mAccessToken);
                if (TextUtils.isEmpty(imgUrl)) {
                    mStatusesAPI.update(shareContent, null, null, mListener);
                } else {
                    ImageDownLoader.getInstance().loadImage(imgUrl,
                            new ImageDownLoader.OnImageLoaderListener() {
                                @Override
                                public void onImageLoader(Bitmap bitmap, String url) {
                                    if (bitmap != null) {
                                        mStatusesAPI.upload(shareContent, bitmap, null, null,
                                                mListener);
                                    }
                                }
                            });
                }
            } catch (Throwable e) {
            }
        }

        // Tencent share uses the local imgPath rather than the server URL. It sends text when
        // there is no path, a picture with text when the file exists, and nothing when the path is
        // set but the file is gone.
        if (tencentWeiboEnable && AppConfig.getConfig("tencentWeiboEnable", 1) == 1) {
            try {
                Weibo mWeibo = new Weibo(SendEssayActivity.this, QQLoginManager.getQQAuth()
                        .getQQToken());
                if (TextUtils.isEmpty(imgPath)) {
                    mWeibo.sendText(shareContent, new IUiListener() {
                        @Override
                        public void onError(UiError arg0) {
                        }

                        @Override
                        public void onComplete(Object arg0) {
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
                } else {
                    if (AppUtils.isFileExist(imgPath)) {
                        mWeibo.sendPicText(shareContent, imgPath, new IUiListener() {
                            @Override
                            public void onError(UiError arg0) {
                            }

                            @Override
                            public void onComplete(Object arg0) {
                            }

                            @Override
                            public void onCancel() {
                            }
                        });

                    }

                }
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Receives Sina posting results for both text and picture updates.
     */
    private RequestListener mListener = new RequestListener() {
        @Override
        public void onComplete(String response) {
            // Replies are only matched on their leading JSON key; nothing is shown to the user
            // either way.
            if (!TextUtils.isEmpty(response)) {
                if (response.startsWith("{\"statuses\"")) {
                    StatusList statuses = StatusList.parse(response);
                    if (statuses != null) {
                        int total_number = statuses.total_number;
                    }
                } else if (response.startsWith("{\"created_at\"")) {
                }
            }
        }

        @Override
        public void onWeiboException(WeiboException e) {
            // A Sina error whose numeric code is above 21101 clears the stored Sina token, for
            // example 21332 does and 20019 does not. A missing or non-numeric code is ignored.
            ErrorInfo info = ErrorInfo.parse(e.getMessage());
            if (info != null) {
                try {
                    int errorCode = Integer.parseInt(info.error_code);
                    if (errorCode > 21101) {
                        AccessTokenKeeper.clear(JokeApplication.getAppContext());
                    }
                } catch (Exception exception) {
                }
            }
        }
    };

}
