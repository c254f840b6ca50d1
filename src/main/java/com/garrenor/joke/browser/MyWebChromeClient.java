/*
 * Forwards WebView page progress and titles to a Handler as MessageInfo messages, and plays HTML5
 * full-screen video by moving the video view into a container supplied by the activity.
 * Full-screen handling runs only when the config flag is enabled and both
 * setVideoviewFullContainer and setWebview have been called; otherwise the platform defaults
 * apply. onShowCustomView and onHideCustomView form a pair. Showing locks landscape and hides the
 * system bars and the page. Hiding restores portrait, the bars and the page, and tells WebView the
 * custom view is gone.
 */
package com.garrenor.joke.browser;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.garrenor.joke.R;
import com.garrenor.lib.AppConfig;

public class MyWebChromeClient extends WebChromeClient {
    private View xprogressvideo;
    private View xCustomView;
    private Handler mHandler;
    private Activity activity;
    private  FrameLayout videoviewFullContainer;
    private CustomViewCallback xCustomViewCallback;
    private View webview;
    /**
     * Read from AppConfig once per client with a default of 1, so full screen is on unless the
     * config sets another value.
     */
    private boolean isFullScreenEnable = (AppConfig.getConfig("html5_full_screen_enale", 1) == 1);
    private boolean isFullScreen = false;

    public MyWebChromeClient(Handler mHandler, Activity activity) {
        this.mHandler = mHandler;
        this.activity = activity;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        super.onJsAlert(view, url, message, result);
        return false;
    }

    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        Message msg = mHandler.obtainMessage(MessageInfo.MSG_PROGRESS);
        msg.arg1 = newProgress;
        msg.sendToTarget();
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        Message msg = mHandler.obtainMessage(MessageInfo.RECEIVE_TITLE);
        msg.obj = title;
        msg.sendToTarget();
    }
    @Override
    public View getVideoLoadingProgressView() {
        if (!isFullScreenEnable){
            return super.getVideoLoadingProgressView();
        }
        // Inflated once and reused for every later video.
        if (xprogressvideo == null) {
            xprogressvideo = LayoutInflater.from(activity).inflate(R.layout.video_loading_progress,null);
        }
        return  xprogressvideo;
    }

    @Override
    public void onHideCustomView() {
        if (videoviewFullContainer != null && webview != null && isFullScreenEnable){
            try {
                // Runs only while a custom view is shown, so a second hide changes nothing. Any
                // exception is swallowed, leaving whatever state was reached.
                if (xCustomView != null){
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    setFullScreenMode(false);
                    xCustomView.setVisibility( View.GONE );

                    videoviewFullContainer.removeView( xCustomView );
                    xCustomView = null;
                    videoviewFullContainer.setVisibility( View.INVISIBLE );
                    xCustomViewCallback.onCustomViewHidden();
                    webview.setVisibility( View.VISIBLE );
                }
            } catch (Exception e) {
            }
        }else{
            super.onHideCustomView();
        }
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        if (videoviewFullContainer != null && webview != null && isFullScreenEnable){
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            setFullScreenMode(true);
            webview.setVisibility( View.GONE );

            // If a custom view is already shown, the new one is refused by telling its callback it
            // is hidden. The landscape, full-screen and hidden-page changes above have already
            // been applied by then.
            if (xCustomView != null) {
                callback.onCustomViewHidden();
            } else {

                videoviewFullContainer.addView(view);
                xCustomView = view;
                xCustomViewCallback = callback;
                videoviewFullContainer.setVisibility( View.VISIBLE );
            }
        }else{
            super.onShowCustomView(view, callback);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void hideSystemBars() {

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            // Starts from layout flags that let content lie under the bars. Each XOR then adds a
            // flag, because none is in the starting value, giving full screen, hidden navigation
            // and sticky immersive mode.
            int newUiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE  | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            newUiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
            newUiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            newUiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            activity.getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void showSystemUI() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            activity.getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        }
    }

    private void setFullScreenMode(boolean isFull) {
        // Skips the work when the mode is already the requested one, so repeated calls change
        // nothing.
        if (isFullScreen != isFull) {
            if (isFull) {
                activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
                hideSystemBars();
            }else{
                // Leaving full screen clears FLAG_FULLSCREEN and FLAG_LAYOUT_NO_LIMITS, drops any
                // system UI listener, and resets the decor view to the stable layout flag alone.
                WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
                attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                activity.getWindow().setAttributes(attrs);
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    activity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
                    showSystemUI();
                }
            }
            isFullScreen = isFull;
        }
    }

    public void setVideoviewFullContainer(FrameLayout videoviewFullContainer) {
        this.videoviewFullContainer = videoviewFullContainer;
    }

    public void setWebview(View webview) {
        this.webview = webview;
    }

    /**
     * True while a video is shown full screen; BrowserActivity uses it to send Back to
     * hideCustomView.
     */
    public boolean inCustomView() {
        return (xCustomView != null);
    }

    public void hideCustomView() {
        onHideCustomView();
    }

}
