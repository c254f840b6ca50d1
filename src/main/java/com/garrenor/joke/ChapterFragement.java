/*
 * Shows a pull-to-refresh list of essay items fetched for one request URL, and a full-screen paged
 * gallery over the same list. Work is split between pool threads and the UI thread. The pool
 * threads read DataCache, call the network and parse the results, then post numbered messages to
 * uiHandler. On the UI thread, uiHandler merges the fetched batch (arrayData_temp) into arrayData
 * and refreshes both adapters. Newer items are requested with the first item's id and "up" and go
 * in front of the list. Older items use the last item's id and "down" and are added at the end
 * when the list or gallery nears its end. After each merge the next older page is prefetched into
 * FsCache. The shared flags loading, freshing, upMore and downMore guard against a second fetch of
 * the same kind and stop paging once a response reports no more items.
 */
package com.garrenor.joke;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.joke.api.EssayGroup;
import com.garrenor.joke.api.EssayItem;
import com.garrenor.joke.api.ParseManager;
import com.garrenor.joke.api.UrlBuilder;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Config;
import com.garrenor.lib.DataCache;
import com.garrenor.lib.FsCache;
import com.garrenor.lib.HttpRequest;
import com.garrenor.lib.PraiseUtils;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.view.PullToRefreshBase;
import com.garrenor.view.PullToRefreshListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class ChapterFragement extends Fragment implements
		PullToRefreshBase.OnRefreshListener, AdapterView.OnItemClickListener {

	/**
	 * Key of the argument bundle holding the request URL. onCreate reads it with getArguments(),
	 * so the fragment must be created with arguments containing it.
	 */
	public static final String URL = "url";

	private PullToRefreshListView pullToRefreshListview;
	private ListView mListView;
	private LinearLayout mFooterLoadingLayout = null;
	private ProgressBar mFooterProgressBar = null;
	private TextView mFooterTextView = null;
	private TextView notifyView;
	private String requestUrl = null;
	/**
	 * lastVisibleIndex and totalnum are updated in onScroll. They are equal when the last row of
	 * the list view, the footer included, is on screen.
	 */
	private int lastVisibleIndex;
	private int totalnum;
	/**
	 * arrayData is shown by both the list adapter and the gallery adapter. arrayData_temp holds a
	 * batch fetched on a pool thread until a handler message merges it on the UI thread.
	 */
	private ArrayList<EssayItem> arrayData = null;
	private ArrayList<EssayItem> arrayData_temp = null;
	private CustomBaseAdapter adapter = null;
	private RelativeLayout layout_wait = null;
	private LinearLayout layout_loading = null;
	private LinearLayout layout_error = null;
	/**
	 * loading is true while a "down" fetch or prefetch runs. upMore and downMore hold the has-more
	 * flag of the latest "up" and "down" response.
	 */
	private boolean loading = false;
	private boolean upMore = true;
	private boolean downMore = true;
	private MyPageAdapter pageAdapter;
	private AlertDialog showDialog;
	/**
	 * Makes initData create the lists and read the cache only once per view.
	 */
	private boolean init = false;
	/**
	 * Marks only the first item whose id matches and adds one to its top count, unless it is marked
	 * already. Runs on the UI thread, where the list is changed, and the adapter is refreshed there.
	 */
	private PraiseUtils.OnEssayPraiseClickListener onEssayPraiseClickListener = new PraiseUtils.OnEssayPraiseClickListener() {

		@Override
		public void onPraiseClick(final String id) {
			uiHandler.post(new Runnable() {

				@Override
				public void run() {
					if (arrayData != null) {
						int size = arrayData.size();
						for (int i = 0; i < size; i++) {
							EssayItem item = arrayData.get(i);
							if (item.getId() != null && item.getId().equals(id)) {
								// The gallery (MyPageAdapter) praises this same item and has added its 1 already.
								boolean counted = item.isDigged();
								item.setDigged(true);
								item.setTopNum(item.getTopNum() + (counted ? 0 : 1));
								uiHandler.post(new Runnable() {

									@Override
									public void run() {
										if (adapter != null) {
											adapter.notifyDataSetChanged();
										}
									}
								});
								return;
							}
						}
					}
				}
			});
		}
	};
	/**
	 * Receives the messages that pool threads send. Every change to the shown lists and views
	 * happens here, on the thread that created the fragment.
	 */
	private Handler uiHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Refresh found newer items. When the response said more exist, the old items are
			// dropped and only the new batch remains. Otherwise the batch goes in front: 3 old
			// items plus 5 new give 8, with the new 5 first.
			case 0:
				pullToRefreshListview.onRefreshComplete();
				mListView.setVisibility(View.INVISIBLE);
				if (upMore) {
					arrayData.clear();
				}
				arrayData.addAll(0, arrayData_temp);
				arrayData_temp.clear();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				uiHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						if (adapter != null) {
							adapter.showFirstPage();
						}
					}
				}, 300);
				mListView.setVisibility(View.VISIBLE);
				int totalNum = msg.arg1;
				// arg1 is the response's new count. The banner shows it for one second, after
				// which message 5 hides it.
				if (totalNum > 0) {
					notifyView.setVisibility(View.VISIBLE);
					notifyView.setText(totalNum + "条更新");
					uiHandler.sendEmptyMessageDelayed(5, 1000);
				}
				if (upMore) {
					preLoadMore();
				}
				break;
			// An older page arrived and is appended. The gallery shares arrayData, so its page
			// count is updated as well, and then the footer is hidden.
			case 1:
				mListView.setVisibility(View.INVISIBLE);
				arrayData.addAll(arrayData_temp);
				arrayData_temp.clear();
				if (adapter != null) {

					adapter.notifyDataSetChanged();
				}
				mListView.setVisibility(View.VISIBLE);
				if(pageAdapter!=null){
					pageAdapter.updateViewCount();
					pageAdapter.notifyDataSetChanged();
				}
				setFootViewComplete();
				preLoadMore();
				break;
			// Refresh succeeded with nothing new (2) or failed (3). Either way a banner shows for
			// one second.
			case 2:
				pullToRefreshListview.onRefreshComplete();
				notifyView.setVisibility(View.VISIBLE);
				notifyView.setText("暂无更新");
				uiHandler.sendEmptyMessageDelayed(5, 1000);
				break;
			case 3:
				pullToRefreshListview.onRefreshComplete();
				notifyView.setVisibility(View.VISIBLE);
				notifyView.setText("刷新失败，请重试");
				uiHandler.sendEmptyMessageDelayed(5, 1000);
				break;
			case 5:
				notifyView.setVisibility(View.GONE);
				break;
			// The first non-empty list is ready, from the cache or the network. If the fragment
			// has no activity, no adapter is made and the overlay simply hides.
			case 6:
				showLoading(false);
				Activity activity = getActivity();
				if (activity != null) {
					adapter = new CustomBaseAdapter(mListView, arrayData,
							activity, uiHandler);
					mListView.setAdapter(adapter);
					uiHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							mListView.setVisibility(View.INVISIBLE);
							adapter.notifyDataSetChanged();
							mListView.setVisibility(View.VISIBLE);
						}
					}, 0);
					preLoadMore();
				}

				break;
			// The footer shows no-more (7) or failure (8), and message 9 hides it one second
			// later.
			case 7:
				setFootViewLoadNoMore();
				uiHandler.sendEmptyMessageDelayed(9, 1000);
				break;
			case 8:
				setFootViewLoadFailed();
				uiHandler.sendEmptyMessageDelayed(9, 1000);
				break;
			case 9:
				setFootViewComplete();
				break;
			// Nothing could be loaded. The error overlay replaces the spinner, and tapping it
			// retries the full load.
			case 10:
				showLoadError();
				break;
			// arg1 carries the list position at which the gallery opens.
			case 11:
				int pos = msg.arg1;
				showFullImageDlg(pos);
				break;
			case 16:
				hideDlg();
				break;
			case 17:
				if(pullToRefreshListview!=null){
					pullToRefreshListview.pullDownToRefresh();
				}
				break;
			default:
				break;
			}
		};
	};
	/**
	 * isShowCacheData is set when the list came from DataCache. hasData is set once any non-empty
	 * list is loaded, and decides between the error overlay and a banner and between merging and
	 * replacing. lastPos stays -1 until a gallery page is selected.
	 */
	private boolean isShowCacheData = false;
	private boolean hasData = false;
	private boolean freshing = false;
	private int lastPos=-1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestUrl = getArguments().getString(URL);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_list, container, false);
		notifyView = (TextView) view.findViewById(R.id.notify_view);
		pullToRefreshListview = (PullToRefreshListView) view
				.findViewById(R.id.layout_list);
		pullToRefreshListview.setOnRefreshListener(this);
		mListView = pullToRefreshListview.getRefreshableView();
		mListView.setOnItemClickListener(this);
		mListView.setDividerHeight(0);
		mFooterLoadingLayout = (LinearLayout) inflater.inflate(
				R.layout.refresh_list_footer, null);
		mFooterProgressBar = (ProgressBar) mFooterLoadingLayout
				.findViewById(R.id.refresh_list_footer_progressbar);
		mFooterTextView = (TextView) mFooterLoadingLayout
				.findViewById(R.id.refresh_list_footer_text);
		// The footer is not selectable and counts in totalItemCount, so reaching it is what
		// triggers loadMore.
		mListView.addFooterView(mFooterLoadingLayout, null, false);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Checked on scroll-state changes, not on every onScroll call. At the end of the
				// list it loads the next page, or shows the no-more footer once downMore is false.
				if (lastVisibleIndex == totalnum && !loading) {
					if (downMore) {
						loadMore();
					} else {
						setFootViewLoadNoMore();
					}
				}
				// The list view holds a single scroll listener, so the adapter's own listener is
				// fed from here.
				if (adapter != null) {
					adapter.onScrollListener.onScrollStateChanged(view,
							scrollState);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				lastVisibleIndex = firstVisibleItem + visibleItemCount;
				totalnum = totalItemCount;
				if (adapter != null) {
					adapter.onScrollListener.onScroll(view, firstVisibleItem,
							visibleItemCount, totalItemCount);
				}
			}
		});
		layout_wait = (RelativeLayout) view.findViewById(R.id.layout_wait);
		layout_loading = (LinearLayout) view.findViewById(R.id.layout_loading);
		layout_error = (LinearLayout) view.findViewById(R.id.layout_error);
		layout_error.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showLoading(true);
				getFreshData(getUpId());
			}
		});
		PraiseUtils
				.registerEssayPraiseClickListener(onEssayPraiseClickListener);
		initData();
		return view;
	}

	/**
	 * Both lists are created before the cache read, so handler messages never meet a null list.
	 */
	private void initData() {
		if (!init) {
			showLoading(true);
			arrayData = new ArrayList<EssayItem>();
			arrayData_temp = new ArrayList<EssayItem>();
			getFromCache();
			init = true;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Empties the shared list and notifies the adapter, so the adapter drops its rows together
		// with the view.
		if (arrayData != null) {
			arrayData.clear();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
		// A view made again for this fragment loads its list again, as the first one did.
		init = false;
		hasData = false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}

	@Override
	public void onRefresh() {

	}

	/**
	 * Pulling the header fetches items newer than the current first one. onRefresh and
	 * onFooterRefresh do nothing.
	 */
	@Override
	public void onHeaderRefresh() {
		getFreshData(getUpId());
	}

	@Override
	public void onFooterRefresh() {

	}

	/**
	 * Returns the first item's id. It falls back to "00" when the list is empty, its first entry
	 * is null or the id is empty.
	 */
	private String getUpId() {
		String id = "00";
		if (arrayData != null && arrayData.size() > 0) {
			EssayItem item = arrayData.get(0);
			if (item != null) {
				if (!TextUtils.isEmpty(item.getId())) {
					id = item.getId();
				}
			}
		}
		return id;
	}

	/**
	 * Returns the last item's id. It falls back to "0" followed by Integer.MAX_VALUE, which gives
	 * "02147483647".
	 */
	private String getDownId() {
		String id = "0" + String.valueOf(Integer.MAX_VALUE);
		if (arrayData != null && arrayData.size() > 0) {
			EssayItem item = arrayData.get(arrayData.size() - 1);
			if (item != null) {
				if (!TextUtils.isEmpty(item.getId())) {
					id = item.getId();
				}
			}
		}
		return id;
	}

	/**
	 * loading is set before the fetch is queued, so scroll or gallery calls made meanwhile do
	 * nothing.
	 */
	private void loadMore() {
		if (!loading && downMore) {
			loading = true;
			setFootViewLoading();
			getMoreData(getDownId());
		}
	}

	/**
	 * Tapping the tab refreshes when the list is already at the top. Otherwise it only scrolls
	 * back to the top.
	 */
	public void onTabClick() {
		if (mListView.getFirstVisiblePosition() == 0) {
			pullToRefreshListview.pullDownToRefresh();
		} else {
			mListView.setSelection(0);
		}
	}

	/**
	 * While the error overlay shows, the list is empty, so the full load is retried with the
	 * spinner instead of pulling the list.
	 */
	public void pullRefresh() {
		if (layout_error != null && layout_error.getVisibility() == View.VISIBLE) {
			showLoading(true);
			getFreshData(getUpId());
		}else{
			pullToRefreshListview.pullDownToRefresh();
		}

	}

	/**
	 * Runs on a pool thread. Cached JSON that is missing, empty, unparsable or parses to no items
	 * leaves hasData false and falls through to a network fetch.
	 */
	private void getFromCache() {
		ThreadPoolUtils.execute(new Runnable() {

			@Override
			public void run() {
				String result = DataCache.getInstance().get(requestUrl);
				try {
					if (!TextUtils.isEmpty(result)) {
						JSONArray jsonArray = new JSONArray(result);
						arrayData = ParseManager.parseItemList(jsonArray);
						if (arrayData != null && arrayData.size() > 0) {
							hasData = true;
							isShowCacheData = true;
						}
					}
				} catch (JSONException e) {
				}
				if (hasData) {
					uiHandler.sendEmptyMessage(6);
				} else {
					getFreshData(getUpId());
				}
			}
		});
	}

	/**
	 * Refreshes at most once per URL recorded in RefreshRecord, and only when cached data is on
	 * screen. It posts message 17 after 100 ms.
	 */
	public void autoFefresh() {
		if (isShowCacheData && !RefreshRecord.isExist(requestUrl)) {
			RefreshRecord.addRecord(requestUrl);
			uiHandler.sendEmptyMessageDelayed(17, 100);
		}
	}

	private void getFreshData(final String upId) {
		if (!freshing) {
			// Set before the fetch starts, so a second request made meanwhile starts none.
			freshing = true;
			ThreadPoolUtils.execute(new Runnable() {

				@Override
				public void run() {
					String result = HttpRequest
							.getResultForHttpGet(UrlBuilder.getEssayUrl(
									requestUrl, upId, "up"), 3);
					EssayGroup essayGroup = ParseManager.parseEssay(result);
					int errCode = essayGroup.getErrCode();
					// upMore takes the response's flag even when errCode reports a failure.
					upMore = essayGroup.isHasMore();
					if (errCode == 0) {
						// With data already shown, only a positive new count leads to a merge.
						// Without data, the returned list becomes arrayData directly, and message
						// 6 builds the adapter from it.
						if (hasData) {
							int newCount = essayGroup.getNewCount();
							if (newCount > 0) {
								arrayData_temp = essayGroup.getEssayList();
								Message msg = uiHandler.obtainMessage(0);
								msg.arg1 = newCount;
								msg.sendToTarget();
							} else {
								uiHandler.sendEmptyMessage(2);
							}
						} else {
							arrayData = essayGroup.getEssayList();
							if (arrayData.size() > 0) {

								uiHandler.sendEmptyMessage(6);
								hasData = true;
							} else {
								if (hasData) {
									uiHandler.sendEmptyMessage(3);
								} else {
									uiHandler.sendEmptyMessage(10);
								}
							}
						}
					} else {
						if (hasData) {
							uiHandler.sendEmptyMessage(3);
						} else {
							uiHandler.sendEmptyMessage(10);
						}
					}
					// Whatever the response marks for caching is stored under requestUrl, whatever
					// errCode was. getFromCache reads it on the next first load.
					if (!TextUtils.isEmpty(essayGroup.getNeedCacheData())) {
						DataCache.getInstance().put(
								requestUrl,
								essayGroup.getNeedCacheData());
					}
					freshing = false;
				}
			});
		}
	}

	/**
	 * Fetches the next older page without touching the list or downMore. It stores the raw
	 * response in FsCache under the same URL that getMoreData builds for the same last id.
	 */
	private void preLoadMore() {
		if (!loading && downMore) {
			loading = true;
			ThreadPoolUtils.execute(new Runnable() {

				@Override
				public void run() {
					loading = true;
					String url = UrlBuilder.getEssayUrl(requestUrl,
							getDownId(), "down");
					String result = HttpRequest.getResultForHttpGet(url, 2);
					EssayGroup essayGroup = ParseManager
							.preLoadParseEssay(result);
					int errCode = essayGroup.getErrCode();
					if (errCode == 0) {
						FsCache.getInstance().put(url,
								result);
					}
					loading = false;
				}
			});
		}
	}

	/**
	 * On success the batch goes through message 1 and downMore takes the response's flag. On
	 * failure message 8 shows the failure footer.
	 */
	private void getMoreData(final String downId) {

		ThreadPoolUtils.execute(new Runnable() {

			@Override
			public void run() {
				loading = true;
				String url = UrlBuilder.getEssayUrl(requestUrl,
						downId, "down");
				// The same FsCache expiry constant is passed here, and the parsed response is
				// stored again under this URL.
				String result = HttpRequest.fetchFromUrl(url, 3,
						FsCache.CACHE_EXPIRE_TIME_10MINUTE, false, null);
				EssayGroup essayGroup = ParseManager.parseEssay(result);
				int errCode = essayGroup.getErrCode();
				if (errCode == 0) {
					arrayData_temp = essayGroup.getEssayList();
					uiHandler.sendEmptyMessage(1);
					downMore = essayGroup.isHasMore();
					FsCache.getInstance().put(url,
							result);
				} else {
					uiHandler.sendEmptyMessage(8);
				}
				loading = false;
			}
		});
	}

	/**
	 * Shows the footer with its spinner and the loading text.
	 */
	private void setFootViewLoading() {
		if (mFooterLoadingLayout != null) {
			mFooterLoadingLayout.setVisibility(View.VISIBLE);
		}
		if (mFooterProgressBar != null) {
			mFooterProgressBar.setVisibility(View.VISIBLE);
		}
		if (mFooterTextView != null) {
			mFooterTextView.setText(R.string.loading);
		}
	}

	/**
	 * Shows the footer with the error text and no spinner.
	 */
	private void setFootViewLoadFailed() {
		if (mFooterLoadingLayout != null) {
			mFooterLoadingLayout.setVisibility(View.VISIBLE);
		}
		if (mFooterProgressBar != null) {
			mFooterProgressBar.setVisibility(View.GONE);
		}
		if (mFooterTextView != null) {
			mFooterTextView.setText(R.string.load_data_error);
		}
	}

	/**
	 * Shows the footer with the no-more text and no spinner.
	 */
	private void setFootViewLoadNoMore() {
		if (mFooterLoadingLayout != null) {
			mFooterLoadingLayout.setVisibility(View.VISIBLE);
		}
		if (mFooterProgressBar != null) {
			mFooterProgressBar.setVisibility(View.GONE);
		}
		if (mFooterTextView != null) {
			mFooterTextView.setText(R.string.no_more_data);
		}
	}

	private void setFootViewComplete() {
		if (mFooterLoadingLayout != null) {
			mFooterLoadingLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * The parameter hides the field of the same name. true shows the overlay with the spinner and
	 * hides the error; false hides the whole overlay.
	 */
	private void showLoading(boolean loading) {
		if (loading) {
			if (layout_wait != null) {
				layout_wait.setVisibility(View.VISIBLE);
			}
			if (layout_error != null) {
				layout_error.setVisibility(View.GONE);
			}
			if (layout_loading != null) {
				layout_loading.setVisibility(View.VISIBLE);
			}
		} else {
			if (layout_wait != null) {
				layout_wait.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Shows the overlay with the error layout instead of the spinner.
	 */
	private void showLoadError() {
		if (layout_wait != null) {
			layout_wait.setVisibility(View.VISIBLE);
		}
		if (layout_loading != null) {
			layout_loading.setVisibility(View.GONE);
		}
		if (layout_error != null) {
			layout_error.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Any Throwable from dismiss is swallowed, so the handler keeps running.
	 */
	private void hideDlg() {
		try {
			if (showDialog != null) {
				showDialog.dismiss();
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * The dialog and the page adapter are created once and reused. Each opening recounts pages
	 * from arrayData and resets lastPos.
	 */
	private void showFullImageDlg(int pos) {
		Activity activity = getActivity();
		if (activity != null) {
			if(showDialog==null){
				showDialog = new AlertDialog.Builder(
						activity).create();
			}
			// On close, the list scrolls to lastPos. Selecting gallery page 4 sets lastPos to 5,
			// so the list selects row 5.
			showDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface arg0) {
					if(lastPos!=-1&&mListView!=null){
						try {
							mListView.setSelection(lastPos);
							if(adapter!=null){
								adapter.showInexPage(lastPos);
							}
						} catch (Throwable e) {	
						}
					}
				}
			});
			showDialog.show();
			Window window = showDialog.getWindow();
			window.setWindowAnimations(R.style.diagAnimation);
			window.setContentView(R.layout.layout_gallery);
			window.setLayout(Config.getScreenWidth(), Config.getScreenHeight()
					- AppUtils.getStatusBarHeight(activity));
			ViewPager viewPager = (ViewPager) window
					.findViewById(R.id.viewPager);
			viewPager.setVisibility(View.INVISIBLE);
			if(pageAdapter==null){
				pageAdapter = new MyPageAdapter(arrayData, activity, uiHandler);
			}
			if (pageAdapter != null) {
				pageAdapter.updateViewCount();
				pageAdapter.notifyDataSetChanged();
			}
			lastPos = -1;
			viewPager.setAdapter(pageAdapter);
			viewPager.setCurrentItem(pos);
			viewPager.setVisibility(View.VISIBLE);
			viewPager
			.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					// Nearing the end loads more. With 20 items, selecting page 18 or 19 calls
					// loadMore.
					lastPos = position+1;
					if (position == arrayData.size() - 1
							|| (position == arrayData.size() - 2)) {
						loadMore();
					}
					if (pageAdapter != null) {
						pageAdapter.updateUpView(position);
					}
					// Preloads the image of the item at lastPos, which is position plus one.
					preLoadImage(lastPos);
				}
				

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
					
				}

				@Override
				public void onPageScrollStateChanged(int arg0) {
					
				}
			});
		}
	}
	
	/**
	 * Skips the last item. With 20 items, pos 19 loads nothing, while pos 18 loads item 18's
	 * image.
	 */
	private void preLoadImage(int pos){
		if(pos<arrayData.size()-1){
			EssayItem item = arrayData.get(pos);
			if(item!=null){
				if(!TextUtils.isEmpty(item.getImageUrl())){
					ImageDownLoader.loadImage(item.getImageUrl());
				}
			}
		}
	}

}
