/*
 * Shows one web page in its own activity. onCreate reads the url and an optional EssayItem from
 * the intent, builds the layout and a WebView, then loads the url with any headers WebViewConfig
 * holds for it. Page events from MyWebViewClient and MyWebChromeClient arrive as MessageInfo
 * messages on mHander, which switches between the loading spinner, the error panel and the page,
 * and sets the title. When an EssayItem came with the intent, a bottom bar offers praise, comments
 * and sharing for it. Back leaves full-screen video first, and onDestroy tears the WebView down.
 */
package com.garrenor.joke.browser;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrenor.joke.CommonActivity;
import com.garrenor.joke.JokeApplication;
import com.garrenor.joke.R;
import com.garrenor.joke.SwitchPageUtils;
import com.garrenor.joke.account.LoginManager;
import com.garrenor.joke.api.EssayItem;
import com.garrenor.joke.api.UrlBuilder;
import com.garrenor.joke.share.ShareDialog;
import com.garrenor.joke.share.ShareInfo;
import com.garrenor.lib.AndroidDeviceUtils;
import com.garrenor.lib.AndroidNetworkUtils;
import com.garrenor.lib.AndroidUtils;
import com.garrenor.lib.PraiseUtils;
import com.garrenor.ui.ActionAnimView;
import com.garrenor.utils.Reporter;

import java.util.HashMap;

public class BrowserActivity extends CommonActivity {
	public static final String DATA = "data";
	public static final String URL = "url";
	private static final String MEIZU_MARK = "Meizu_M040";
	private FrameLayout webViewLayout;
	// 显示全屏的View，WebView加入此view就可以全屏
	private FrameLayout videoview;
	/**
	 * Set by PAGE_ERROR or by an offline PAGE_STARTED, and cleared by a successful retry;
	 * PAGE_FINISH shows the error panel while it is true.
	 */
	private boolean isRequestError = false;
	private WebView mWebView;
	private Handler mHander;
	private String mUrl;
	private int errCode = 0;
	private TextView tilteTv;
	private String title;
	private MyWebChromeClient webChromeClient;
	private EssayItem essayItem;
	private LinearLayout layoutError;
	private ProgressBar progressView;
	private Button btnRefresh;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		String mark = Build.MANUFACTURER + "_" + Build.MODEL;
		// Hardware acceleration is requested on API levels above 10, except on the one device
		// whose manufacturer and model joined by an underscore equal MEIZU_MARK.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 && !MEIZU_MARK.equals(mark)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
		// Created on the UI thread in onCreate, so the web clients' messages are handled on the
		// main thread, where views can be changed.
		mHander = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
					case MessageInfo.RECEIVE_TITLE:
						title = (String) msg.obj;
						setTitle(title);
						break;
					// After an error the load is stopped and the view cleared, then the
					// PAGE_STARTED branch runs as well. Offline, the error panel shows at once.
					// Online, the spinner shows, and the error panel follows at PAGE_FINISH
					// because isRequestError stays true.
					case MessageInfo.PAGE_ERROR:
						isRequestError = true;
						errCode = msg.arg1;
						if(mWebView != null) {
							mWebView.stopLoading();
							mWebView.clearView();
						} // 没有break，继续执行下面的case
					case MessageInfo.PAGE_STARTED:
						if(isNetException())
						{
							isRequestError = true;
							showErrorInfo();
						} else
							showWattingInfo(true);
						break;
					case MessageInfo.PAGE_OVER_LOAD:
						showWattingInfo(true);
						break;
					// Clears and reloads the current page only when a network is available, and
					// resets isRequestError so the next PAGE_FINISH leaves the page visible.
					case MessageInfo.PAGE_RETRY_GET_DATA:
						if(isNetException()) showErrorInfo();
						else {
							if(mWebView != null) {
								mWebView.clearView();
								mWebView.stopLoading();
								 mWebView.reload();
								isRequestError = false;
							}
						}
						break;
					case MessageInfo.MSG_PROGRESS:
						// arg1 is the 0 to 100 progress from onProgressChanged. The spinner hides
						// once the page is 60 loaded: 45 keeps it, 60 hides it, and later updates
						// keep it hidden.
						if(msg.arg1 >= 60) {
							showWattingInfo(false);
						}
						break;
					case MessageInfo.PAGE_FINISH:
						if(isRequestError) showErrorInfo();
						break;

				}
			}
		};
		// parserIntentData must run first, because it fills mUrl and essayItem, and initView reads
		// essayItem to decide whether the bottom bar appears.
		if(!parserIntentData()) {
			finish();
		} else {
			setContentView(R.layout.activity_browser);
			initView();
			initBrowser();

			if (JokeApplication.isNightMode()) {
				mWebView.setBackgroundColor(this.getResources().getColor(R.color.black_normal));
			} else {
				mWebView.setBackgroundColor(this.getResources().getColor(R.color.item_color_grey));
			}
			if(mWebView != null) {
				// Headers come from the last WebViewConfig entry whose url is contained in mUrl; a
				// null or empty map falls back to a plain load.
				HashMap<String, String> map = WebViewConfig.getUrlHeader(mUrl);
				if (map != null && map.size() > 0) {
					mWebView.loadUrl(mUrl, map);
				} else {
					mWebView.loadUrl(mUrl);
				}
			}
		}
	}

	private void initView() {
		webViewLayout = (FrameLayout)findViewById(R.id.webview_layout);
		videoview = (FrameLayout) findViewById(R.id.video_view_full);
		// The touch listener returns true for every event, so touches that reach the full-screen
		// video container are consumed there.
		videoview.setOnTouchListener(listClick);
		tilteTv = (TextView) findViewById(R.id.title_tv);
		tilteTv.setSingleLine();
		tilteTv.setTextSize(15);

		final Button btn_back = (Button) findViewById(R.id.titlebar_btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				onBackPressed();
			}
		});

		// Tapping anywhere in the wider back area runs the same back action as the button.
		LinearLayout layout_btn_back = (LinearLayout) findViewById(R.id.layout_btn_back);
		layout_btn_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				btn_back.performClick();
			}
		});

		// Offline shows the error panel directly; otherwise the retry goes through the handler,
		// which checks the network again.
		btnRefresh = (Button) findViewById(R.id.refresh_btn);
		btnRefresh.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(isNetException()) showErrorInfo();
				else {
					mHander.sendEmptyMessage(MessageInfo.PAGE_RETRY_GET_DATA);
				}
			}
		});

		RelativeLayout layoutBottomBar = (RelativeLayout) findViewById(R.id.list_item_bottom_bar);
		// essayItem is non-null only when the intent carried a DATA extra.
		if (essayItem != null) {
			layoutBottomBar.setVisibility(View.VISIBLE);
			initBottomBar();
		}

		// Must run before any handler message arrives, since showWattingInfo and showErrorInfo use
		// progressView and layoutError without null checks.
		initTipsViews();
	}

	/**
	 * Binds the praise, comment and share buttons to essayItem and records a read report; called
	 * only when essayItem is non-null.
	 */
	private void initBottomBar() {
		final Button btnDigg = (Button) findViewById(R.id.btn_digg);
		final Button btnComment = (Button) findViewById(R.id.btnComment);
		final Button btnShare = (Button) findViewById(R.id.btnShare);
		final ActionAnimView diggAnimation = (ActionAnimView) findViewById(R.id.digg_anim);

		btnDigg.setText(essayItem.getTopNum() + "");

		btnDigg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Praise is one-shot. The shown count jumps by one at once (12 becomes 13), the
				// button is disabled, and both the item and PraiseUtils record it so it stays
				// praised.
				if(!essayItem.isDigged()) {
					diggAnimation.setVisibility(View.VISIBLE);
					diggAnimation.start();
					btnDigg.setText(essayItem.getTopNum() + 1 + "");
					btnDigg.setEnabled(false);

					essayItem.setDigged(true);
					essayItem.setTopNum(essayItem.getTopNum() + 1);
					PraiseUtils.setHasPraise(essayItem.getId());
					PraiseUtils.notifyEssayPraise(essayItem.getId());
				}
			}
		});

		// Reflects an earlier praise, so it cannot be given twice.
		if(essayItem.isDigged()) {
			btnDigg.setEnabled(false);
		} else {
			btnDigg.setEnabled(true);
		}

		btnComment.setText(essayItem.getCommentNum() + "");
		btnComment.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				SwitchPageUtils.goCommentListActivity(
						BrowserActivity.this, essayItem.getId(), null);
			}
		});

		btnShare.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The title is whatever the page last reported. Before any title arrives it is
				// shared as an empty string, and null content likewise becomes empty.
				if(title == null) {
					title = "";
				}
				ShareDialog dialog = new ShareDialog(BrowserActivity.this, new ShareInfo(title, essayItem.getContent() == null ? "" : essayItem.getContent(), essayItem.getImageUrl(), UrlBuilder.getShareUrl(essayItem.getId())));
				dialog.show();

				Reporter.shareEssayReport(essayItem.getId());
			}
		});

		// Reported each time the bottom bar is set up, which is once per activity created with an
		// item.
		Reporter.essayRead(essayItem.getId());
	}

	private void initTipsViews() {
		progressView = (ProgressBar)findViewById(R.id.loading_progressBar);
		layoutError = (LinearLayout) findViewById(R.id.layout_error);
		layoutError.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				mHander.sendEmptyMessage(MessageInfo.PAGE_RETRY_GET_DATA);
			}
		});
	}

	/**
	 * Either way the error panel is hidden; show only picks whether the spinner is visible or
	 * gone.
	 */
	public void showWattingInfo(boolean show) {
		layoutError.setVisibility(View.INVISIBLE);
		if(show) {
			progressView.setVisibility(View.VISIBLE);
		}else
			progressView.setVisibility(View.GONE);
	}

	public void showErrorInfo() {
		layoutError.setVisibility(View.VISIBLE);
		progressView.setVisibility(View.GONE);
    }

	private void setTitle(String title) {
		if (tilteTv != null) {
			tilteTv.setText(title);
		}
	}

	@SuppressWarnings("deprecation")
	private void initBrowser() {
		// The WebView is built with the application context rather than the activity, and it is
		// attached to webViewLayout at the end of this method.
		if (mWebView == null) {
			mWebView = new WebView(JokeApplication.getAppContext());
		}

		// 水平不显示小方块
		mWebView.setHorizontalFadingEdgeEnabled(false);

		//WebView setting
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		mWebView.getSettings().setLayoutAlgorithm(LayoutAlgorithm.NARROW_COLUMNS);

		mWebView.getSettings().setRenderPriority(RenderPriority.NORMAL);

		mWebView.getSettings().setDatabaseEnabled(true);
		// Both clients share mHander, which is how page start, error, finish, title and progress
		// reach the activity.
		mWebView.setWebViewClient(new MyWebViewClient(mHander, this));

		webChromeClient = new MyWebChromeClient(mHander, this);
		// The chrome client needs the container and the WebView before it can switch to
		// full-screen video; without them it falls back to default handling.
		webChromeClient.setVideoviewFullContainer(videoview);
		webChromeClient.setWebview(mWebView);
		mWebView.setWebChromeClient(webChromeClient);

		mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		mWebView.getSettings().setUseWideViewPort(true);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			mWebView.getSettings().setPluginState(PluginState.ON);
		}
		mWebView.getSettings().setSaveFormData(true);

		// 启用支持javascript
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setSavePassword(true);
		mWebView.requestFocus();
		mWebView.setFocusableInTouchMode(true);

		//WebView 下载监听
		mWebView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
										String contentDisposition, String mimetype,
										long contentLength) {
				isValidUrl(url);
			}
		});

		AndroidUtils.removeJavascriptInterface(mWebView);

		// On API 17 and above, page script can call Android.login() and Android.getDeviceId(), and
		// only methods marked @JavascriptInterface are reachable. Below API 17 no object is added.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			mWebView.addJavascriptInterface(new WebAppInterface(this), "Android");
		}
		// Returning true consumes long presses, so the WebView's own long-press handling never
		// runs.
		mWebView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});
		webViewLayout.addView(mWebView);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onPause() {
		super.onPause();
		// WebView.onPause and onResume are called only from Honeycomb on; older versions skip
		// them.
		if(mWebView != null && AndroidUtils.hasHoneycomb()) {
			mWebView.onPause();
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onResume() {
		super.onResume();
		if(mWebView != null && AndroidUtils.hasHoneycomb()) {
			mWebView.onResume();
		}
	}

	@SuppressWarnings("deprecation")
	private void destroyWebView() {
		if(mWebView != null) {
			try {
				mWebView.loadUrl("about:blank");
				mWebView.stopLoading();
				mWebView.clearCache(true);
				mWebView.clearHistory();

				webViewLayout.removeView(mWebView);
				mWebView.removeAllViews();
				mWebView.freeMemory();
				mWebView.destroy();
			} catch(Throwable exception) {}
		}
	}

	@Override
	protected void onDestroy() {
		destroyWebView();
		super.onDestroy();
	}

	/**
	 * Returns false only when Uri.parse throws for the url, as it does when the url extra is
	 * missing. essayItem may be null, which only leaves the bottom bar hidden.
	 */
	private boolean parserIntentData() {
		Intent intent = getIntent();
		boolean ret = true ;
		mUrl = intent.getStringExtra(URL);
		essayItem = intent.getParcelableExtra(DATA);
		if(!isValidUrl(mUrl)) {
			finish();
			ret = false;
		}
		return ret;
	}

	/**
	 * Exposed to page script under the name Android; mContext is stored, but the methods act on
	 * the activity itself.
	 */
	public class WebAppInterface {
		Context mContext;

		/** Instantiate the interface and set the context */
		WebAppInterface(Context c) {
			mContext = c;
		}

		@JavascriptInterface
		public void login() {
			LoginManager.login(BrowserActivity.this, null);
		}

		@JavascriptInterface
		public String getDeviceId() {
			return AndroidDeviceUtils.getDeviceId();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes full-screen video if one is showing; only otherwise does it run normal
		// back handling. Other keys return false without calling super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (webChromeClient != null && webChromeClient.inCustomView()) {
                webChromeClient.hideCustomView();
            } else {
                onBackPressed();
            }
			return true;
		}
		return false;
	}

	/**
	 * The result depends only on whether Uri.parse throws; no further check of the url is made.
	 */
	private boolean isValidUrl(String url) {
		boolean flag = true;
		try {
			Uri.parse(url);
		} catch(Exception e) {
			flag = false;
		}
		return flag;
	}

	/**
	 * True only when the application context exists and reports no network; a null context counts
	 * as online.
	 */
	private static boolean isNetException() {
		boolean isException = false;
		Context ct = JokeApplication.getAppContext();
		if(ct != null) {
			if(!AndroidNetworkUtils.isNetworkAvailable(ct)) {
				isException = true;
			}
		}
		return isException;
	}

	private int lastProgress = 0;
	private long firClick;
	private long secClick;
	//双击监听类
	class onDoubleClick implements OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				count++;
				if(count == 1) {
					firClick = System.currentTimeMillis();
				} else if(count == 2) {
					secClick = System.currentTimeMillis();
					count = 0;
					firClick = 0;
					secClick = 0;
				}
			}
			return true;
		}

	}

	private int count = 0;
	private onDoubleClick listClick = new onDoubleClick();
}
