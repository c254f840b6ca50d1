/*
 * Wraps a Vitamio VideoView inflated from the player layout and drives the loading, error, volume,
 * brightness and seek-time overlays drawn over it. startPlay stores the url, resolves it in the
 * background when videoType is 1, initialises Vitamio, then posts MSG_OPEN_VIDEO to the
 * main-thread handler, which calls openVideo. The player's prepared, seek, buffering and error
 * callbacks then show or hide the shared loading container. addController must run before setLand,
 * setPortrait, toggleMediaControlsVisiblity or showScrollProgressView, because those call
 * mMediaController without a null check. The host attaches getView() to its layout and forwards
 * onPause, onResume and onDestroy.
 */
package com.garrenor.joke;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrenor.lib.AppConfig;
import com.garrenor.lib.QQlivePlayUrlUtils;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.utils.Reporter;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.Vitamio;
import io.vov.vitamio.widget.MediaController;
import io.vov.vitamio.widget.VideoView;

import java.util.Formatter;
import java.util.Locale;

public class PlayerHelper
{
    /**
     * Single playback surface, found in the inflated layout; every open, pause, seek and position
     * query goes through it.
     */
    private VideoView videoView;

    // 上面loading的整个栏
    protected ProgressBar loadingProgress;
    // 网速
    protected TextView netSpeedTv;
    // 详细的加载提示：正在加载视频...
    protected TextView loadingTip;
    // 播放开始时的加载窗口
    private LinearLayout mProgressContainer;
    // 播放失败时的加载提示
    private TextView errorOperate;

    // 播放器根View
    private View view;
    /**
     * The drag type constants are the values switched on by showScrollProgressView and
     * setScrollProgressValue; 0 in mShowType means no type.
     */
    public static final int DRAG_TYPE_VOLUME = 1; // 指示是操作音量
    public static final int DRAG_TYPE_BRIGHTNESS = 2; // 指示是操作亮度
    public static final int DRAG_TYPE_PLAYPROGRESS = 3; // 指示是操作播放进度
    /**
     * The music stream is the one both read and written by the volume gesture.
     */
    private static final int STREAM_TYPE = AudioManager.STREAM_MUSIC;
    protected AudioManager mAudioManager;

    private TextView mDragTiming;
    private ImageView mImgDragback;
    private ImageView mImgDragforward;
    private LinearLayout mLayoutDragTiming;
    private LinearLayout mLayoutVolumeCenter;
    private LinearLayout mLayoutBrightnessCenter;
    private TextView mTextViewVolume;
    private TextView mTextViewBright;
    private ImageView mImageViewVolume;
    private ImageView mImageViewBright;

    private GestureUiHelper mGestureUiHelper;

    private MediaController mMediaController;

    // layout 根节点
    private RelativeLayout layoutRoot;

    private Activity activity;

    private PlayerControlListener playerControlListener;

    private String playUrl;
    private String vid;

    /**
     * A value of 1 means vid must be turned into a play url with getPlayUrl before opening, both
     * in startPlay and in reOpenVideo.
     */
    private int videoType;

    private static final String TIME_FORMAT_WITHOUT_HOUR = "%02d:%02d";
    private static final String TIME_FORMAT_WITH_HOUR = "%d:%02d:%02d";

    /**
     * mFormatter writes into this builder; stringForTime clears it before each use, so results do
     * not pile up.
     */
    private StringBuilder mFormatBuilder;
    private Formatter mFormatter;

    /**
     * True from showScrollProgressView until hideScrollProgressView; mShowType holds the last drag
     * type shown.
     */
    private boolean mScrollShowing;
    private int mShowType = 0;

    /**
     * Only MSG_OPEN_VIDEO is handled below, with the url to open carried in msg.obj.
     */
    private static final int MSG_OPEN_VIDEO = 1;
    private static final int MSG_INIT_CONTROLLER = 2;

    /**
     * A Handler built without a Looper binds to the constructing thread's looper, so this object
     * must be created on the main thread for openVideo to touch views there.
     */
    private Handler mHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case MSG_OPEN_VIDEO:
                    String url = (String)msg.obj;
                    openVideo(url);
                    break;
            }
        }
    };

    /**
     * Set by setLand and setPortrait; while true, the back icon follows the controller's shown and
     * hidden events.
     */
    private boolean isFullScreen = false;
    /**
     * Last url handed to openVideo, reused by reOpenVideo; when null or empty and videoType is 1,
     * reOpenVideo resolves a fresh url instead.
     */
    private String url;

    private ImageView smallPlayerBack;
    /**
     * Height given to the host container in setPortrait; stays WRAP_CONTENT (-2) until
     * setSmallPlayerViewHeight is called.
     */
    private int smallPlayerViewHeight = ViewGroup.LayoutParams.WRAP_CONTENT;

    /**
     * Refreshed by setLand and setPortrait from the display metrics, and overwritable through the
     * setters.
     */
    private int curPlayerWidth;
    private int curPlayerHeight;

    /**
     * Sent with the error report when the feedback link is tapped; null until setEssayId.
     */
    private String essayId = null;

    /**
     * Everything except the media controller is built here; addController has to follow before the
     * orientation and overlay methods are used.
     */
    public PlayerHelper(Activity activity)
    {
        this.activity = activity;
        init();
    }

    /**
     * 初始化来自player.xml的View的成员变量
     */
    private void init()
    {
        // 获取媒体管理器
        mAudioManager = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
        // The formatter wraps mFormatBuilder so that stringForTime can reset the builder and reuse
        // it.
        mFormatBuilder = new StringBuilder();
        mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());

        // Inflated with no parent; the host adds it, and setLand/setPortrait resize whatever
        // parent it gets.
        view = activity.getLayoutInflater().inflate(R.layout.player, null);
        layoutRoot = (RelativeLayout)view.findViewById(R.id.layout_root);
        // 竖屏时左侧的图标
        smallPlayerBack = (ImageView)view.findViewById(R.id.img_back_two);
        // Back taps go to the listener and are ignored when none is set.
        smallPlayerBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                if (playerControlListener != null)
                {
                    playerControlListener.onBack();
                }
            }
        });
        // 视频加载
        loadingProgress = ((ProgressBar)view.findViewById(R.id.progress));
        loadingTip = ((TextView)view.findViewById(R.id.player_load_text));
        netSpeedTv = ((TextView)view.findViewById(R.id.player_load_net_speed));
        mProgressContainer = ((LinearLayout)view.findViewById(R.id.palyer_layout_load));
        errorOperate = (TextView)view.findViewById(R.id.error_operate);

        mLayoutDragTiming = (LinearLayout)view.findViewById(R.id.layout_timing);
        mDragTiming = (TextView)view.findViewById(R.id.drag_time);
        mImgDragback = (ImageView)view.findViewById(R.id.img_drag_back);
        mImgDragforward = (ImageView)view.findViewById(R.id.img_drag_forward);
        mLayoutVolumeCenter = (LinearLayout)view.findViewById(R.id.layout_volume_center);
        mImageViewVolume = (ImageView)view.findViewById(R.id.bg_volume);
        mTextViewVolume = (TextView)view.findViewById(R.id.volume_percent);
        mLayoutBrightnessCenter = (LinearLayout)view.findViewById(R.id.layout_brightness);
        mImageViewBright = (ImageView)view.findViewById(R.id.bg_brightness);
        mTextViewBright = (TextView)view.findViewById(R.id.brightness_percent);

        videoView = (VideoView)view.findViewById(R.id.videoView);

        // Once prepared, playback starts and the loading overlay is hidden.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mp)
            {
                if (mp != null)
                {
                    mp.start();
                }
                removeLoading();
            }
        });

        // Seek start shows the overlay with the loading_video text; seek completion hides it
        // again.
        videoView.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener()
        {
            @Override
            public void onSeekComplete(MediaPlayer arg0)
            {
                removeLoading();
            }
        });
        videoView.setOnSeekStartListener(new MediaPlayer.OnSeekStartListener()
        {
            @Override
            public void onSeekStart(MediaPlayer arg0)
            {
                showLoading(activity.getResources().getString(R.string.loading_video));
            }
        });

        /* 判断缓冲开始，结束时间，间隔 */
        videoView.setOnInfoListener(new MediaPlayer.OnInfoListener()
        {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra)
            {
                // Buffering start passes a null tip, so showLoading keeps whatever tip text is
                // already shown.
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START)
                {
                    // 开始缓冲
                    showLoading(null);
                }
                else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END)
                {
                    // 缓冲结束
                    removeLoading();
                }
                else if (what == MediaPlayer.MEDIA_INFO_DOWNLOAD_RATE_CHANGED)
                {
                    // 下载速度
                    showNetworkSpeed(extra + "KB/s");
                    // While already playing, each rate update also clears the overlay.
                    if (mp.isPlaying())
                    {
                        removeLoading();
                    }
                }
                return false;
            }
        });
        // 播放失败的提示
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra)
            {
                // The third argument joins the player's codes, e.g. what 1 and extra -110 give
                // "1_-110", which is reported if the user taps the feedback link.
                showErrorTip(AppConfig.getConfigTips("video_load_failed", R.string.video_load_failed),
                        activity.getResources().getString(R.string.feed_back_error), what + "_" + extra);
                // 主动显示控制条
                if (mMediaController != null)
                {
                    // A timeout of 0 keeps the controller up until it is hidden explicitly, so the
                    // play button stays reachable after a failure.
                    mMediaController.show(0);
                }
                return false;
            }
        });

        // 播放完成的监听
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                // mediacontroller主动显示
                if (mMediaController != null)
                {
                    mMediaController.show(0);
                }
            }
        });
        // 手势
        mGestureUiHelper = new GestureUiHelper(activity, this);
        // Black until openVideo's delayed runnable turns the background transparent.
        videoView.setBackgroundColor(Color.BLACK);
    }

    /**
     * Creates the controller and wires its full-screen, play/pause and show/hide hooks, plus tap
     * and gesture handling on the root layout.
     */
    public void addController()
    {
        mMediaController = new MediaController(activity);
        mMediaController.setFullScreenBtnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                if (playerControlListener != null)
                {
                    playerControlListener.onFullScreen();
                }
            }
        });
        videoView.setMediaController(mMediaController);

        /**
         * 为mediacontroller设置播放或者暂停监听器
         */
        mMediaController.setDoPauseResumeListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                // When the player is in a playback state the button toggles pause; otherwise, e.g.
                // after an error, it reopens the video.
                if (videoView.isInPlaybackState())
                {
                    if (videoView.isPlaying())
                    {
                        // 播放器正在播放则暂停
                        videoView.pause();
                    }
                    else
                    {
                        videoView.start();
                    }
                }
                else
                {
                    // 如果播放器没加载好，重新打开播放
                    reOpenVideo(); // 重新打开播放
                }
            }
        });

        mMediaController.setOnShownListener(new MediaController.OnShownListener()
        {
            @Override
            public void onShown()
            {
                // Only in full screen does the back icon track the controller; setPortrait makes
                // it visible again.
                if (isFullScreen == true)
                {
                    setSmallBackIconVisible(true);
                }
            }
        });

        mMediaController.setOnHiddenListener(new MediaController.OnHiddenListener()
        {
            @Override
            public void onHidden()
            {
                if (isFullScreen == true)
                {
                    setSmallBackIconVisible(false);
                }
            }
        });

        layoutRoot.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                // During playback the touch listener below returns true, which stops the click
                // from being dispatched; so this toggle only fires when the player is not in a
                // playback state.
                if (!videoView.isInPlaybackState() && mMediaController != null)
                {
                    videoView.toggleMediaControlsVisiblity();
                }
            }
        });

        // 给背景区域加手势
        layoutRoot.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View arg0, MotionEvent event)
            {
                boolean ret = false;
                // Gestures are forwarded only during playback with a controller; returning false
                // otherwise leaves default touch handling, which produces the click above.
                if (videoView.isInPlaybackState() && mMediaController != null && mGestureUiHelper != null)
                {
                    mGestureUiHelper.onTouchEvent(event);
                    ret = true;
                }
                return ret;
            }
        });
    }

    /**
     * Reuses the loading overlay as an error panel: showLoading runs first, and the following
     * lines undo parts of it by hiding the spinner and the speed text, swapping the feedback link
     * in, and letting the tip wrap.
     */
    public void showErrorTip(String tipStr, String errorOperateStr, final String errorMsg)
    {
        showLoading(tipStr);

        loadingProgress.setVisibility(View.INVISIBLE);

        netSpeedTv.setVisibility(View.GONE);
        if (errorOperate != null)
        {
            if (errorOperateStr == null)
            {
                errorOperate.setVisibility(View.GONE);
            }
            else
            {
                errorOperate.setVisibility(View.VISIBLE);
                // errorOperateStr is inserted into the HTML as markup and shown underlined in
                // orange.
                errorOperate.setText(Html.fromHtml("<u><font color=\"#FF7F00\">" + errorOperateStr + "</font></u>"));
                // The listener is replaced on every call; a tap reports the current essayId with
                // this call's errorMsg and changes the link text to feed_complete.
                errorOperate.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View arg0)
                    {
                        Reporter.videoError(essayId, errorMsg);
                        errorOperate.setText(R.string.feed_complete);
                    }
                });
            }
        }

        // showLoading made the tip single-line; an error message may need several lines.
        loadingTip.setSingleLine(false);
        if (videoView != null)
        {
            // Play is re-enabled so the controller's button can trigger reOpenVideo.
            videoView.setPlayBtnEnable(true);
        }
    }

    /**
     * 隐藏/显示bottom和topcontroller
     */
    public void toggleMediaControlsVisiblity()
    {
        // mMediaController is not checked here, so addController must have run.
        if (mMediaController.isShowing())
        {
            mMediaController.hide();
        }
        else
        {
            mMediaController.show();
        }
    }

    /**
     * Fields are stored first so that reOpenVideo can later resolve or reopen the same video.
     */
    public void startPlay(String url, final String vid, final int videoType)
    {
        playUrl = url;
        this.vid = vid;
        this.videoType = videoType;

        new AsyncTask<Object, Object, Boolean>()
        {

            // Runs on the UI thread before the background work, showing the spinner with whatever
            // tip text is already set.
            protected void onPreExecute()
            {
                showLoading(null);
            }

            protected Boolean doInBackground(Object... params)
            {
                // For videoType 1 the url argument is replaced by the one resolved from vid; for
                // any other type it is used as given.
                if (videoType == 1)
                {
                    playUrl = QQlivePlayUrlUtils.getPlayUrl(vid);
                }

                // Vitamio is initialised with the raw resource looked up by the name "libarm"; its
                // boolean result decides whether anything is opened.
                return Vitamio
                        .initialize(activity, activity.getResources().getIdentifier("libarm", "raw", activity.getPackageName()));
            }

            protected void onPostExecute(Boolean inited)
            {
                // When initialisation returns false, nothing is opened and the loading overlay
                // stays on screen.
                if (inited)
                {
                    // openVideo runs on a later turn of the main handler, with playUrl as the
                    // message object.
                    Message msg = mHandler.obtainMessage(MSG_OPEN_VIDEO);
                    msg.obj = playUrl;
                    msg.sendToTarget();
                }
            }
        }.execute();
    }

    /**
     * Called from the play button when the player is not in a playback state; it shows the loading
     * text first so the retry is visible at once.
     */
    private void reOpenVideo()
    {
        showLoading(activity.getResources().getString(R.string.loading_video));
        // With no url opened yet and videoType 1, the url is resolved on a pool thread and
        // openVideo is posted back to the main handler; otherwise the stored url is reopened, and
        // an empty one produces the "1301" error tip.
        if (TextUtils.isEmpty(url) == true && videoType == 1)
        {
            ThreadPoolUtils.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    playUrl = QQlivePlayUrlUtils.getPlayUrl(vid);
                    mHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            openVideo(playUrl);
                        }
                    });
                }
            });
        }
        else
        {
            openVideo(url);
        }
    }

    /**
     * Also reached from the handler and from reOpenVideo; an empty url goes to the error tip
     * instead of the player.
     */
    private void openVideo(final String url)
    {
        // The screen may have closed while the url was resolved or Vitamio was initialised.
        if (activity.isDestroyed())
        {
            return;
        }
        // Stored even when empty, so a later retry sees the same value.
        this.url = url;
        if (!TextUtils.isEmpty(url))
        {
            // 视频播放时延迟把视频容器的背景改为透明
            mHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (videoView != null)
                    {
                        videoView.setBackgroundColor(Color.TRANSPARENT);
                    }
                }
            }, 600);
            // Path, start and loading text are set here; the prepared listener later hides the
            // overlay.
            videoView.setVideoPath(url);
            videoView.start();
            showLoading(activity.getResources().getString(R.string.loading_video));
        }
        else
        {
            // "1301" is the error code reported if the user taps the feedback link.
            showErrorTip(AppConfig.getConfigTips("video_load_failed", R.string.video_load_failed),
                    activity.getResources().getString(R.string.feed_back_error), "1301");
        }
    }

    /**
     * Switches to full screen: window flag, display size recorded, the host container and
     * layoutRoot's parent stretched, then the controller hidden and put into full-screen mode.
     */
    public void setLand()
    {
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // 切换成横屏后，手机自身的尺寸信息
        DisplayMetrics metric = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
        // In landscape the reported size is the whole display, e.g. 1920 by 1080.
        curPlayerWidth = metric.widthPixels;
        curPlayerHeight = metric.heightPixels;

        ViewGroup vg = (ViewGroup)view.getParent();

        // Before the view is attached its parent is null and the resize is skipped.
        if (vg != null)
        {
            ViewGroup.LayoutParams vp = vg.getLayoutParams();
            // Both the host container and layoutRoot's parent are stretched.
            vp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            vp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            vg.setLayoutParams(vp);
        }

        vg = (ViewGroup)layoutRoot.getParent();

        if (vg != null)
        {
            ViewGroup.LayoutParams vp = vg.getLayoutParams();
            vp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            vp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            vg.setLayoutParams(vp);
        }

        // Set before the controller is hidden, so the hidden event hides the back icon too.
        isFullScreen = true;
        videoView.setVideoLayout();
        // 初始必隐藏
        mMediaController.hide();
        mMediaController.setFullScreenMode(true);
    }

    /**
     * Leaves full screen: clears the full-screen and no-limits window flags and shrinks only the
     * host container to smallPlayerViewHeight; layoutRoot's parent keeps the MATCH_PARENT size set
     * by setLand.
     */
    public void setPortrait()
    {
        DisplayMetrics metric = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
        curPlayerWidth = metric.widthPixels;
        // Without setSmallPlayerViewHeight this records WRAP_CONTENT, so
        // getCurrentPlayerViewHeight returns -2 instead of pixels.
        curPlayerHeight = smallPlayerViewHeight;

        final WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
        attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.getWindow().setAttributes(attrs);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        ViewGroup vg = (ViewGroup)view.getParent();

        if (vg != null)
        {
            ViewGroup.LayoutParams vp = vg.getLayoutParams();
            vp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            vp.height = smallPlayerViewHeight;
            vg.setLayoutParams(vp);
        }

        videoView.setVideoLayout();
        // Cleared before hide() so the hidden event no longer hides the back icon, and the next
        // line makes it visible.
        isFullScreen = false;
        // 初始必隐藏
        mMediaController.hide();
        mMediaController.setFullScreenMode(false);
        setSmallBackIconVisible(true);
    }

    /**
     * A null or empty tip leaves the previous text in place, which is how buffering and startPlay
     * keep the last message.
     */
    private void showLoading(final String tip)
    {
        if (loadingProgress != null)
        {
            loadingProgress.setVisibility(View.VISIBLE);
        }

        if (loadingTip != null)
        {
            loadingTip.setVisibility(View.VISIBLE);
            loadingTip.setSingleLine(true);
            if (TextUtils.isEmpty(tip) == false)
            {
                loadingTip.setText(tip);
            }
        }

        netSpeedTv.setVisibility(View.VISIBLE);

        if (errorOperate != null)
        {
            // Showing loading always removes a feedback link left by showErrorTip.
            errorOperate.setVisibility(View.GONE);
        }

        if (mProgressContainer != null)
        {
            mProgressContainer.setVisibility(View.VISIBLE);
        }

        // The back icon is forced visible while loading, even in full screen with the controller
        // hidden.
        setSmallBackIconVisible(true);
    }

    /**
     * Only the container goes INVISIBLE; its children keep their own visibility, so a spinner
     * hidden by showErrorTip stays hidden until showLoading.
     */
    private void removeLoading()
    {
        if (mProgressContainer != null)
        {
            mProgressContainer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 显示/隐藏播放器左侧的返回图标。 全屏播放时，返回图标同控制条共显示隐藏，非全屏时，返回图标一直显示
     * 
     * @param visible
     */
    private void setSmallBackIconVisible(boolean visible)
    {
        if (visible)
        {
            if (smallPlayerBack != null)
            {
                smallPlayerBack.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (smallPlayerBack != null)
            {
                smallPlayerBack.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * 设置小屏播放器的高度
     * 
     * @param smallPlayerViewHeight
     */
    public void setSmallPlayerViewHeight(int smallPlayerViewHeight)
    {
        // Takes effect at the next setPortrait, not immediately.
        this.smallPlayerViewHeight = smallPlayerViewHeight;
    }

    /**
     * 获得当前播放器view的宽度
     * 
     * @return
     */
    public int getCurrentPlayerViewWidth()
    {
        // Display width after the last orientation switch, or the value from setCurPlayerWidth.
        return curPlayerWidth;
    }

    public int getCurrentPlayerViewHeight()
    {
        return curPlayerHeight;
    }

    public void setCurPlayerWidth(int curPlayerWidth)
    {
        // Overwritten by the next setLand or setPortrait.
        this.curPlayerWidth = curPlayerWidth;
    }

    public void setCurPlayerHeight(int curPlayerHeight)
    {
        this.curPlayerHeight = curPlayerHeight;
    }

    public View getView()
    {
        // The root inflated in init, which the host attaches; the orientation methods resize its
        // parent.
        return view;
    }

    private void showNetworkSpeed(String speed)
    {
        if (netSpeedTv != null)
        {
            netSpeedTv.setText(speed);
        }
    }

    public void onStart()
    {
    }

    public void onPause()
    {
        // Lifecycle calls go straight to the VideoView.
        videoView.pause();
    }

    public void onResume()
    {
        videoView.resume();
    }

    public void onDestroy()
    {
        videoView.stopPlayback();
    }

    public void setPlayerControlListener(PlayerControlListener playerControlListener)
    {
        this.playerControlListener = playerControlListener;
    }

    /**
     * onFullScreen comes from the controller's full-screen button, onBack from the small back
     * icon.
     */
    public interface PlayerControlListener
    {
        public void onFullScreen();

        public void onBack();
    }

    /**
     * show上下滑动过程的分类提示， type： 上下滑动的类型，音量，亮度，播放进度
     */
    @SuppressWarnings("deprecation")
    public void showScrollProgressView(int showType)
    {
        // Records the type so hideScrollProgressView knows there is something to clear, and hides
        // the controller so it does not cover the overlay.
        mShowType = showType;
        mScrollShowing = true;
        mMediaController.hide();

        // Each case hides the other two overlays and shows its own; an unknown type only hides the
        // controller.
        switch (showType)
        {
            case DRAG_TYPE_VOLUME: // 操作音量
            {
                if (mLayoutDragTiming != null && mLayoutDragTiming.getVisibility() == View.VISIBLE)
                {
                    mLayoutDragTiming.setVisibility(View.GONE);
                }
                if (mLayoutBrightnessCenter != null && mLayoutBrightnessCenter.getVisibility() == View.VISIBLE)
                {
                    mLayoutBrightnessCenter.setVisibility(View.GONE);
                }
                if (mLayoutVolumeCenter != null && mLayoutVolumeCenter.getVisibility() == View.GONE)
                {
                    mLayoutVolumeCenter.setVisibility(View.VISIBLE);
                }

                if (mTextViewVolume != null)
                {
                    int currentVolume = mAudioManager.getStreamVolume(STREAM_TYPE);
                    int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    // A negative volume is clamped to 0, which also selects the mute icon.
                    if (currentVolume < 0)
                    {
                        currentVolume = 0;
                    }
                    // E.g. volume 7 of a maximum 15 gives 46.66, shown as "46%".
                    float percent = (float)currentVolume / maxVolume * 100;
                    String strPercent = Integer.toString((int)percent) + "%";
                    mTextViewVolume.setText(strPercent);
                    if (mImageViewVolume != null)
                    {
                        if ((int)percent <= 0)
                        {
                            mImageViewVolume.setImageResource(R.drawable.control_volume_center_mute);
                        }
                        else
                        {
                            mImageViewVolume.setImageResource(R.drawable.control_volume_center);
                        }
                    }
                }

            }
                break;
            case DRAG_TYPE_BRIGHTNESS: // 操作亮度
            {
                if (mLayoutDragTiming != null && mLayoutDragTiming.getVisibility() == View.VISIBLE)
                {
                    mLayoutDragTiming.setVisibility(View.GONE);
                }

                if (mLayoutVolumeCenter != null && mLayoutVolumeCenter.getVisibility() == View.VISIBLE)
                {
                    mLayoutVolumeCenter.setVisibility(View.GONE);
                }

                if (mLayoutBrightnessCenter != null && mLayoutBrightnessCenter.getVisibility() == View.GONE)
                {
                    mLayoutBrightnessCenter.setVisibility(View.VISIBLE);
                }
            }
                break;
            case DRAG_TYPE_PLAYPROGRESS: // 操作播放进度
            {
                if (mLayoutVolumeCenter != null && mLayoutVolumeCenter.getVisibility() == View.VISIBLE)
                {
                    mLayoutVolumeCenter.setVisibility(View.GONE);
                }
                if (mLayoutBrightnessCenter != null && mLayoutBrightnessCenter.getVisibility() == View.VISIBLE)
                {
                    mLayoutBrightnessCenter.setVisibility(View.GONE);
                }
                if (mLayoutDragTiming != null && mLayoutDragTiming.getVisibility() == View.GONE)
                {
                    mLayoutDragTiming.setVisibility(View.VISIBLE);
                }

                // A position of 0 or less leaves the time text as it was.
                if (mDragTiming != null)
                {
                    int timing = (int)videoView.getCurrentPosition();
                    if (timing > 0)
                    {
                        mDragTiming.setText(stringForTime(timing));
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    public void hideScrollProgressView()
    {
        if (mScrollShowing == true)
        {
            // A play-progress type is kept in mShowType after hiding, while volume and brightness
            // reset it to 0.
            if (mShowType == DRAG_TYPE_VOLUME || mShowType == DRAG_TYPE_BRIGHTNESS)
            {
                mShowType = 0;
            }
            if (mLayoutVolumeCenter != null && mLayoutVolumeCenter.getVisibility() == View.VISIBLE)
            {
                mLayoutVolumeCenter.setVisibility(View.GONE);
            }

            if (mLayoutBrightnessCenter != null && mLayoutBrightnessCenter.getVisibility() == View.VISIBLE)
            {
                mLayoutBrightnessCenter.setVisibility(View.GONE);
            }

            if (mLayoutDragTiming != null && mLayoutDragTiming.getVisibility() == View.VISIBLE)
            {
                mLayoutDragTiming.setVisibility(View.GONE);
            }

            mScrollShowing = false;
        }
    }

    /**
     * 根据上下滑动的距离值，将设置到相应的进度显示和真正改变音量、亮度或播放进度上。 progress的百分率
     */
    public void setScrollProgressValue(int type, float progress, float dY)
    {
        // The meaning of progress depends on type: the absolute volume index, a brightness
        // fraction from 0 to 1, or a play position in ms; dY only picks the seek arrow.
        switch (type)
        {
            case DRAG_TYPE_VOLUME:
            {
                if (mTextViewVolume != null)
                {
                    // E.g. progress 7.8 with maximum 15 shows "52%" and sets volume 7 after
                    // truncation; flags 0 shows no system volume UI.
                    int mMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    float currentVolume = progress;
                    float percent = currentVolume / mMaxVolume * 100;
                    String strPercent = Integer.toString((int)percent) + "%";
                    mTextViewVolume.setText(strPercent);
                    mAudioManager.setStreamVolume(STREAM_TYPE, (int)progress, 0);
                }
                int volumeValue = (int)progress;

                if (mImageViewVolume != null)
                {
                    // The icon follows the truncated value, so any progress below 1 shows mute.
                    if (volumeValue <= 0)
                    {
                        mImageViewVolume.setImageResource(R.drawable.control_volume_center_mute);
                    }
                    else
                    {
                        mImageViewVolume.setImageResource(R.drawable.control_volume_center);
                    }
                }

            }
                break;
            case DRAG_TYPE_BRIGHTNESS:
            {
                // percent => [0,1]
                int showPercent = (int)(progress * 100); // 转换为亮度的百分比的整数
                // Only the label and icon change in this case; e.g. progress 0.1 shows "10%" and,
                // being below 0.11, the darkness image.
                if (mTextViewBright != null)
                {
                    String strPercent = Integer.toString(showPercent) + "%";
                    mTextViewBright.setText(strPercent);
                }

                if (mImageViewBright != null)
                {
                    // 设置亮度的图片, 进度小于0.11时显示黑屏图片
                    if (progress < 0.11f)
                    {
                        mImageViewBright.setImageResource(R.drawable.bg_player_darkness);
                    }
                    else
                    {
                        mImageViewBright.setImageResource(R.drawable.bg_player_brightness);
                    }
                }

                break;
            }
            case DRAG_TYPE_PLAYPROGRESS:
            {
                if (mDragTiming != null)
                {
                    // A negative position is clamped to 0 and shown as "00:00".
                    if (progress < 0)
                    {
                        progress = 0;
                    }
                    mDragTiming.setText(stringForTime((int)progress));
                }

                if (mImgDragback != null && mImgDragforward != null)
                {
                    // A positive dY shows the forward arrow, a negative one the back arrow; a dY
                    // of 0 leaves both as they were.
                    if (dY > 0)
                    {
                        mImgDragback.setVisibility(View.GONE);
                        mImgDragforward.setVisibility(View.VISIBLE);
                    }
                    else if (dY < 0)
                    {
                        mImgDragback.setVisibility(View.VISIBLE);
                        mImgDragforward.setVisibility(View.GONE);
                    }
                }

                changeProgressWithGesture((int)progress);
                break;
            }
            default:
                break;
        }
    }

    private void changeProgressWithGesture(int p)
    {
    }

    /**
     * 将毫秒转换为 hh:mm:ss
     * 
     * @param timeMs
     * @return
     */
    protected String stringForTime(int timeMs)
    {
        // E.g. 3,725,000 ms is 3725 s, giving "1:02:05"; 65,000 ms has no hours and gives "01:05".
        String timeFormat = TIME_FORMAT_WITHOUT_HOUR;
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        // format appends to the shared builder and toString returns all of it, so without this
        // reset earlier results would be prefixed.
        mFormatBuilder.setLength(0);
        if (hours > 0)
        {
            timeFormat = TIME_FORMAT_WITH_HOUR;
            return mFormatter.format(timeFormat, hours, minutes, seconds).toString();
        }
        else
        {
            return mFormatter.format(timeFormat, minutes, seconds).toString();
        }
    }

    public void seekPlayer(int position)
    {
        // Delegates to the VideoView; the registered seek listeners show and hide the loading
        // overlay.
        videoView.seekTo(position);
    }

    /**
     * 获取播放时长
     * 
     * @return
     */
    public int getDuration()
    {
        // The player's long duration is narrowed to int.
        return (int)videoView.getDuration();
    }

    /**
     * 获取当前播放节点
     * 
     * @return
     */
    public int getCurrentPosition()
    {
        return (int)videoView.getCurrentPosition();
    }

    public void setEssayId(String essayId)
    {
        // The feedback tap reads this field when it fires, so setting it after an error was shown
        // still applies.
        this.essayId = essayId;
    }

}
