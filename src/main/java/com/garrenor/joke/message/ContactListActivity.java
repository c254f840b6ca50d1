/*
 * Lists chat contacts loaded from DBHelper and opens a chat with the one that is tapped. On create
 * it registers a listener with GetMsgTask, loads the stored list, and asks GetMsgTask to refresh
 * chat messages, and every onReceivedComplete reloads the list from the database. Each load runs
 * on a worker thread and posts the copied rows to uiHandler, which refills the shared dataList and
 * switches between the list and the empty layout. onDestroy unregisters the listener and, on a
 * background thread, marks the list viewed and calls notifyComplete.
 */
package com.garrenor.joke.message;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garrenor.joke.R;
import com.garrenor.joke.SlideActivity;
import com.garrenor.joke.SwitchPageUtils;
import com.garrenor.joke.message.GetMsgTask.OnReceivedNewMsgListener;
import com.garrenor.view.PullToRefreshListView;

import java.util.ArrayList;

public class ContactListActivity extends SlideActivity {
	private PullToRefreshListView pullToRefreshListview;
	private ListView mListView;
	private Handler uiHandler;
	private LinearLayout layoutEmpty;
	private ArrayList<ContactItem> dataList;
	private ContactListAdapter adapter;
	/**
	 * Holds the last first-visible row from the scroll listener, and updateView uses it to decide
	 * whether to jump back to the top.
	 */
	private int firstPosition = 0;
	/**
	 * Only the completion callback is used: single messages are ignored, and the whole list is
	 * read again once a batch finishes.
	 */
	private OnReceivedNewMsgListener onReceivedNewMsgListener = new OnReceivedNewMsgListener() {
		@Override
		public void onReceived(String sender, MessageItem item) {
		}

		@Override
		public void onReceivedComplete() {
			getContactData();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_list);
		uiHandler = new Handler();
		dataList = new ArrayList<ContactItem>();
		initView();
		initTitleBar(R.string.my_message);
		// Registering before refreshChatMsg means the completion of this refresh reaches the
		// listener.
		GetMsgTask.getInstance().registerOnReceivedNewMsgListener(
				onReceivedNewMsgListener);
		getContactData();
		GetMsgTask.getInstance().refreshChatMsg();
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
			public void onScroll(AbsListView view, int fPosition, int visibleItemCount,
					int totalItemCount) {
				firstPosition = fPosition;
			}
		});
		mListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					// List positions include the pull-to-refresh header rows, so the header count
					// is subtracted. A tap on a header gives a negative index, and the empty catch
					// swallows the exception this throws.
					ContactItem item = dataList.get(position - mListView.getHeaderViewsCount());
					SwitchPageUtils.goChatActivity(ContactListActivity.this,
							item.account, item.nickame, item.avatar);
				} catch (Exception e) {
				}
			}
		});
		
		layoutEmpty = (LinearLayout) findViewById(R.id.layout_empty);
		TextView emptyTv = (TextView) findViewById(R.id.empty_tv);
		emptyTv.setText(R.string.mes_list_empty);
	}

	private void showEmpty() {
		pullToRefreshListview.setVisibility(View.INVISIBLE);
		layoutEmpty.setVisibility(View.VISIBLE);
	}

	private void hideEmpty() {
		pullToRefreshListview.setVisibility(View.VISIBLE);
		layoutEmpty.setVisibility(View.INVISIBLE);
	}

	private void getContactData() {
		new Thread() {
			@Override
			public void run() {
				super.run();
				final ArrayList<ContactItem> list = DBHelper.getInstance()
						.queryContactList();
				final ArrayList<ContactItem> tempChatList = new ArrayList<ContactItem>();
				// A null query result leaves the current list as it is.
				if (list == null) {
					return;
				}
				for (int i = 0; i < list.size(); i++) {
					tempChatList.add(list.get(i));
				}
				uiHandler.post(new Runnable() {

					@Override
					public void run() {
						// The list is refilled in place because the adapter holds this same
						// object.
						dataList.clear();
						dataList.addAll(tempChatList);
						updateView();
					}
				});
			};
		}.start();
	}

	private void updateView() {
		// The adapter is created once. Its delete listener redraws the list and shows the empty
		// layout after the last contact is removed.
		if (adapter == null) {
			adapter = new ContactListAdapter(this);
			adapter.setDataList(dataList);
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
			// For example, a first visible row of 2 resets the list to the top, while a first
			// visible row of 9 keeps the scroll position.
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
		// Unregistering first means later completions no longer call getContactData for this
		// activity.
		GetMsgTask.getInstance().unregisterOnReceivedNewMsgListener(onReceivedNewMsgListener);
		new Thread() {
			@Override
			public void run() {
				DBHelper.getInstance().setContactListPerViewed();
				GetMsgTask.getInstance().notifyComplete();
				super.run();
			}
		}.start();
		super.onDestroy();
	}
}
