/*
 * Owns a comment ListView and pages through get_comment.php for one essay, fetching on a pool
 * thread and applying results on the UI thread. A sequence number drops results of loads made
 * stale by initData or setData, and pageId, hasMore and isLoading drive the next page when the
 * list scrolls to its end. Failures turn the wait row or footer into a tap-to-retry line. A static
 * list of weak references lets onCommentPosted reload every paged list showing the same essay.
 */
package com.garrenor.joke.comment;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrenor.joke.R;
import com.garrenor.joke.api.CommentGroup;
import com.garrenor.joke.api.CommentItem;
import com.garrenor.joke.api.ParseManager;
import com.garrenor.joke.api.UrlBuilder;
import com.garrenor.lib.HttpRequest;
import com.garrenor.lib.ThreadPoolUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/*****************************************************
 * 段子评论列表控制器：分页加载get_comment.php，滚到底部加载下一页
 *******************************************************/
public class CommentViewController {

	/**
	 * 加载状态回调，由自己处理进度条的页面使用
	 */
	public interface OnLoadStateListener {
		void onLoading();

		void onError();

		void onEmpty();

		void onShowList();
	}

	/* 活着的评论列表，发表评论成功后通知同一段子的列表重新加载 */
	private static ArrayList<WeakReference<CommentViewController>> controllers = new ArrayList<WeakReference<CommentViewController>>();

	private Activity activity;
	private String essayId;
	private boolean isShowLoading;/* 是否由调用者自己显示进度条 */
	private ListView listView;
	private View commentHeader;
	private View waitView, emptyView, footerView;
	private CommentListAdapter adapter;
	private ArrayList<CommentItem> dataList = new ArrayList<CommentItem>();
	private OnLoadStateListener onLoadStateListener;
	/**
	 * Created on the constructing thread, normally the UI thread, so results posted to it touch
	 * views there.
	 */
	private Handler uiHandler = new Handler();

	/**
	 * Index of the next page to fetch.
	 */
	private int pageId = 0;
	private boolean hasMore = false;
	private boolean isLoading = false;
	private int loadSeq = 0;/* 重新加载后丢弃旧请求的结果 */
	private boolean isPaged = false;/* 数据来自get_comment.php，而不是setData */
	private boolean isShowFirstView = false;

	public CommentViewController(Activity activity, String essayId) {
		// View only; the caller calls initData later.
		this(activity, essayId, true, false);
	}

	/**
	 * @param isInitViewOnly 为true时只初始化View，由调用者之后调用initData加载（初始化view与加载数据分开）；为false时立即加载
	 * @param isShowLoading 是否由调用者自己处理进度条，为false时在列表里显示等待和空数据行
	 */
	public CommentViewController(Activity activity, String essayId, boolean isInitViewOnly,
			boolean isShowLoading) {
		this.activity = activity;
		this.essayId = essayId;
		this.isShowLoading = isShowLoading;
		initView();
		controllers.add(new WeakReference<CommentViewController>(this));
		if (!isInitViewOnly) {
			initData();
		}
	}

	private void initView() {
		LayoutInflater inflater = activity.getLayoutInflater();
		listView = (ListView) inflater.inflate(R.layout.page_comment, null).findViewById(R.id.comment_lv);
		// 加到容器里时铺满
		listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		commentHeader = inflater.inflate(R.layout.coment_header_layout, listView, false);
		// Added as not selectable; it must stay the last header.
		listView.addHeaderView(commentHeader, null, false);

		waitView = inflater.inflate(R.layout.list_item_wait_comment, listView, false);
		footerView = inflater.inflate(R.layout.list_item_wait_comment, listView, false);
		// 自己处理进度条时，列表里不显示空数据行
		emptyView = isShowLoading ? null : inflater.inflate(R.layout.list_item_empty_comment, listView, false);

		adapter = new CommentListAdapter(listView, dataList, activity);
		adapter.setEssayId(essayId);
		adapter.setExtraView(waitView, emptyView);
		listView.setAdapter(adapter);

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// 滚到底部时加载下一页
				if (hasMore && !isLoading && firstVisibleItem + visibleItemCount >= totalItemCount) {
					loadData();
				}
			}
		});
	}

	public View getView() {
		return listView;
	}

	/**
	 * 加入段子等头部，评论标题头保持在最后
	 */
	public void addHeadView(View v) {
		// Removed and added again so the comment header stays below the new header.
		listView.removeHeaderView(commentHeader);
		listView.addHeaderView(v);
		listView.addHeaderView(commentHeader, null, false);
	}

	/**
	 * 从第一页开始（重新）加载评论
	 */
	public void initData() {
		// Bumping the sequence makes any load still in flight discard its result.
		loadSeq++;
		pageId = 0;
		isPaged = true;
		if (onLoadStateListener != null) {
			onLoadStateListener.onLoading();
		}
		// 重新加载时先保留旧列表
		if (dataList.isEmpty()) {
			adapter.setState(CommentListAdapter.WAIT);
		}
		loadData();
	}

	private void loadData() {
		isLoading = true;
		// Captured so a later reset of pageId or loadSeq does not change this request.
		final int page = pageId;
		final int seq = loadSeq;
		setWaitTips(page == 0 ? waitView : footerView, true, R.string.loading);
		ThreadPoolUtils.execute(new Runnable() {

			@Override
			public void run() {
				// Runs off the UI thread; a failed fetch or parse gives a null group.
				String result = HttpRequest.getResultForHttpGet(
						UrlBuilder.getEssayCommentUrl(essayId, page), 3);
				final CommentGroup commentGroup = ParseManager.parseEssayComment(result);
				uiHandler.post(new Runnable() {

					@Override
					public void run() {
						// Results of a stale load are dropped.
						if (seq == loadSeq) {
							isLoading = false;
							showResult(page, commentGroup);
						}
					}
				});
			}
		});
	}

	private void showResult(int page, CommentGroup commentGroup) {
		if (commentGroup == null) {
			// 失败后不再随滚动自动加载，点击重试
			hasMore = false;
			setWaitTips(dataList.isEmpty() ? waitView : footerView, false, R.string.load_data_error);
			if (page == 0 && onLoadStateListener != null) {
				onLoadStateListener.onError();
			}
			return;
		}

		if (page == 0) {
			// Page 0 replaces the old list only once the new one has arrived.
			dataList.clear();
		}
		if (commentGroup.getList() != null) {
			dataList.addAll(commentGroup.getList());
		}
		pageId = page + 1;
		hasMore = commentGroup.isHasMore();
		showList();

		if (isShowFirstView && !dataList.isEmpty()) {
			isShowFirstView = false;
			// 滚到评论标题头
			listView.setSelection(listView.getHeaderViewsCount() - 1);
		}
	}

	private void showList() {
		if (dataList.isEmpty()) {
			listView.removeFooterView(footerView);
		} else {
			// The footer is added once and removed again when the list is empty.
			if (listView.getFooterViewsCount() == 0) {
				listView.addFooterView(footerView, null, false);
			}
			setWaitTips(footerView, hasMore, hasMore ? R.string.loading : R.string.no_more_comment);
		}
		adapter.setState(CommentListAdapter.SUC);
		if (onLoadStateListener != null) {
			if (dataList.isEmpty()) {
				onLoadStateListener.onEmpty();
			} else {
				onLoadStateListener.onShowList();
			}
		}
	}

	/**
	 * 等待行和底部加载行的显示，加载失败时点击文字重试
	 */
	private void setWaitTips(View v, boolean showProgress, int textId) {
		v.findViewById(R.id.progressBar).setVisibility(showProgress ? View.VISIBLE : View.GONE);
		TextView loadTv = (TextView) v.findViewById(R.id.load_tv);
		loadTv.setText(textId);
		if (textId == R.string.load_data_error) {
			loadTv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					if (pageId == 0) {
						// A first page that failed reloads from scratch; a later page retries just
						// that page.
						initData();
					} else {
						loadData();
					}
				}
			});
		} else {
			loadTv.setOnClickListener(null);
		}
	}

	/**
	 * 直接显示给定的评论（他与你之间的评论），不分页
	 */
	public void setData(List<CommentItem> list) {
		// Drops pending paged results; isPaged false keeps onCommentPosted from replacing this
		// list.
		loadSeq++;
		isLoading = false;
		isPaged = false;
		hasMore = false;
		dataList.clear();
		if (list != null) {
			dataList.addAll(list);
		}
		showList();
	}

	/**
	 * 数据加载后滚到第一条评论
	 */
	public void showFirstView() {
		isShowFirstView = true;
	}

	/**
	 * 滚到第position条评论
	 */
	public void showItemView(int position) {
		// Positions count headers, so comment 0 sits after all of them.
		listView.setSelection(listView.getHeaderViewsCount() + position);
	}

	public void hideCommentTipsView() {
		adapter.hideCommentTipsView();
	}

	public void setOnLoadStateListener(OnLoadStateListener onLoadStateListener) {
		this.onLoadStateListener = onLoadStateListener;
	}

	/**
	 * 发表评论成功后调用，同一段子的评论列表从第一页重新加载
	 */
	public static void onCommentPosted(String essayId) {
		Iterator<WeakReference<CommentViewController>> it = controllers.iterator();
		while (it.hasNext()) {
			CommentViewController controller = it.next().get();
			if (controller == null) {
				it.remove();
			} else if (controller.isPaged && essayId != null && essayId.equals(controller.essayId)) {
				// initData updates views, so this must run on the UI thread.
				controller.initData();
			}
		}
	}
}
