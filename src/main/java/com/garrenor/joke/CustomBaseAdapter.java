/*
 * Binds a ListView to a list of EssayItem and hands each row's inflation and filling to an
 * ItemViewController, which is chosen by the item's view type and kept in the row's tag for reuse.
 * Image loading follows scrolling: the public onScrollListener records the visible range, loads
 * images for it when scrolling stops or on the first scroll that shows rows, and cancels pending
 * downloads while the list moves. showVisibleImage, showFirstPage and showInexPage reuse the last
 * recorded range to start loads directly.
 */
package com.garrenor.joke;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.joke.api.EssayItem;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Config;

import java.util.ArrayList;

public class CustomBaseAdapter extends BaseAdapter {
	private ArrayList<EssayItem> arraylist;
	private LayoutInflater inflater;
	private Context mContext;
	private ListView listview;
	private Handler uiHandler;
	private int imgWidth;
	private int mFirstVisibleItem;
	private int mVisibleItemCount;
	private boolean isFirstEnter = true;

	public CustomBaseAdapter(ListView listview, ArrayList<EssayItem> arraylist,
			Context mContext, Handler uiHandler) {
		super();
		this.listview = listview;
		this.arraylist = arraylist;
		this.mContext = mContext;
		this.uiHandler =uiHandler;
		this.inflater = ((Activity) mContext).getLayoutInflater();
		// Image width is the screen width less 30 dp, and it is passed to each image load in
		// showImage.
		imgWidth = Config.getScreenWidth() - AppUtils.dip2px(mContext, 30);
	}

	public int getCount() {
		return arraylist.size();
	}

	public Object getItem(int position) {
		return arraylist.get(position);
	}
	
	@Override
	public int getViewTypeCount() {
		return ItemViewControllerFactory.MAX_VIEW_TYPE_COUNT;
	}

	@Override
	public int getItemViewType(int position) {
		EssayItem item = arraylist.get(position);
		// Each type must be below MAX_VIEW_TYPE_COUNT, since the ListView recycles views per type.
		return item.getViewType();
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ItemViewController itemViewController;
		EssayItem item = arraylist.get(position);
		if (convertView == null) {
			itemViewController = ItemViewControllerFactory
					.getItemViewController(item.getViewType(), mContext,
							listview, uiHandler);
			// If the factory has no controller for the type, convertView stays null and null is
			// returned.
			if (itemViewController != null) {
				itemViewController.inflateDetailView(item.getViewType(), inflater);
				convertView = itemViewController.view;
				convertView.setTag(itemViewController);
			}
		} else {
			itemViewController = (ItemViewController) convertView.getTag();
		}
		if (itemViewController != null) {
			itemViewController.fillDataToView(item.getViewType(), itemViewController.viewHolder, item, position);
		}
		return convertView;
	}

	public AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == SCROLL_STATE_IDLE) {
				showImage(mFirstVisibleItem, mVisibleItemCount);
			} else {
				cancelTask();
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			mFirstVisibleItem = firstVisibleItem;
			mVisibleItemCount = visibleItemCount;
			if (isFirstEnter && visibleItemCount > 0) {
				showImage(mFirstVisibleItem, mVisibleItemCount);
				isFirstEnter = false;
			}
		}
	};

	private void showImage(int firstVisibleItem, int visibleItemCount) {
		int size = arraylist.size();
		for (int i = firstVisibleItem; i < firstVisibleItem + visibleItemCount; i++) {
			// Visible index i maps to list position i - 1, so for first 0 and count 3 only
			// positions 0 and 1 load.
			int position = i - 1;
			if (position >= 0 && position < size) {
				EssayItem item = arraylist.get(position);
				ItemViewControllerFactory.showImage(listview, item, imgWidth);
			}
		}
	}

	private void cancelTask() {
		ImageDownLoader.getInstance().cancelTask();
	}
	
	public void showVisibleImage() {
		showImage(mFirstVisibleItem, mVisibleItemCount);
	}
	
	public void showFirstPage() {
		// Keeps the count from the last scroll; before any scroll it is 0 and nothing loads.
		mFirstVisibleItem = 0;
		showVisibleImage();
	}
	
	public void showInexPage(int index) {
		// Combined with the offset in showImage, index 5 loads positions 3 to 6.
		mFirstVisibleItem = index - 1;
		mVisibleItemCount = 4; //默认加载4个
		showVisibleImage();
	}
	
}
