/*
 * Shows the stored comment messages. onCreate loads them from DBHelper at once, then one second
 * later asks GetMsgTask to refresh and reloads from the database when that refresh completes. Each
 * load runs on a worker thread, copies the rows and posts back to uiHandler, where dataList is
 * refilled in place and updateView switches between the list and the empty layout. On destroy it
 * records off the UI thread that the list was viewed, and then tells GetMsgTask it has finished.
 */
package com.garrenor.joke.message;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garrenor.joke.R;
import com.garrenor.joke.SlideActivity;
import com.garrenor.joke.message.GetMsgTask.OnCommentMsgRefreshListener;
import com.garrenor.view.PullToRefreshListView;

import java.util.ArrayList;

public class CommentMsgListActivity extends SlideActivity {
	private PullToRefreshListView pullToRefreshListview;
	private ListView mListView;
	private Handler uiHandler;
	private LinearLayout layoutEmpty;
	private ArrayList<CommentMesItem> dataList;
	private CommentMsgAdapter adapter;
	/**
	 * Holds the last first-visible row reported by the scroll listener, so updateView jumps back
	 * to the top only when the user is already near it.
	 */
	private int firstPosition = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment_msg_list);
		uiHandler = new Handler();
		dataList = new ArrayList<CommentMesItem>();
		initView();
		initTitleBar(R.string.my_comment);
		getCommentMsgData();
		// The delay lets the stored rows show first, and GetMsgTask's refresh result then arrives
		// through onRefreshComplete.
		uiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				refreshCommentMsgData();
			}
		}, 1000);
	}

	private void initView() {
		pullToRefreshListview = (PullToRefreshListView) findViewById(R.id.list);
		mListView = pullToRefreshListview.getRefreshableView();
		mListView.setDividerHeight(0);
		mListView.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int fPosition,
					int visibleItemCount, int totalItemCount) {
				firstPosition = fPosition;
			}
		});
		layoutEmpty = (LinearLayout) findViewById(R.id.layout_empty);
		TextView emptyTv = (TextView) findViewById(R.id.empty_tv);
		emptyTv.setText(R.string.comment_mes_list_empty);
	}

	private void showEmpty() {
		pullToRefreshListview.setVisibility(View.INVISIBLE);
		layoutEmpty.setVisibility(View.VISIBLE);
	}

	private void hideEmpty() {
		pullToRefreshListview.setVisibility(View.VISIBLE);
		layoutEmpty.setVisibility(View.INVISIBLE);
	}

	private void getCommentMsgData() {
		new Thread() {
			@Override
			public void run() {
				super.run();
				ArrayList<CommentMesItem> list = DBHelper.getInstance()
						.queryCommentMesList();
				final ArrayList<CommentMesItem> tempList = new ArrayList<CommentMesItem>();
				// A null query result leaves the current list as it is instead of clearing it.
				if (list == null) {
					return;
				}
				for (int i = 0; i < list.size(); i++) {
					tempList.add(list.get(i));
				}
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						// dataList is cleared and refilled rather than replaced, because the
						// adapter holds this same list object.
						dataList.clear();
						dataList.addAll(tempList);
						updateView();
					}
				});
			};
		}.start();
	}

	private void refreshCommentMsgData() {
		GetMsgTask.getInstance().refreshCommentMsg(
				new OnCommentMsgRefreshListener() {
					@Override
					public void onRefreshComplete() {
						getCommentMsgData();
					}
				});
	}

	private void updateView() {
		// The adapter is created on the first load only. Its delete listener redraws the list and
		// shows the empty layout once the last row is removed.
		if (adapter == null) {
			adapter = new CommentMsgAdapter(this);
			adapter.setMsgList(dataList);
			mListView.setAdapter(adapter);
			adapter.setItemDeleteClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					adapter.notifyDataSetChanged();
					if (dataList.size() <= 0) {
						showEmpty();
					}
				}
			});
		}
		adapter.notifyDataSetChanged();
		if (dataList.size() > 0) {
			// For example, if the first visible row is 3 the list jumps to row 0, while at row 7
			// the scroll position is kept.
			if (firstPosition < 5) {
				mListView.setSelection(0);
			}
			hideEmpty();
		} else {
			showEmpty();
		}

	}
	
	@Override
	protected void onDestroy() {
		// notifyComplete is called only after the database has been marked viewed, and both run
		// after onDestroy has returned.
		new Thread() {
			public void run() {
				DBHelper.getInstance().setCommentMesPerViewed();
				GetMsgTask.getInstance().notifyComplete();
				super.run();
			};
		}.start();
		super.onDestroy();
	}

}
