/*
 * Shows one channel group as a row of tabs above a ViewPager of ChapterFragement pages, keeping
 * the two in step both ways. The 'from' argument picks the essay, image or video channel list;
 * each channel's name becomes a tab and its URL a page. Selecting a page updates the tab after a
 * short delay and auto-refreshes the visible page later. Scrolling slides and resizes a highlight
 * view under the tabs. The refresh button and the bottom-bar listener forward actions to the page
 * currently shown.
 */
package com.garrenor.joke;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.garrenor.lib.AppUtils;
import com.garrenor.lib.ChannelConfig;
import com.garrenor.utils.ChannelManager;

import java.util.ArrayList;

public class JokeFragement extends Fragment {
	private TabHost mTabHost;
	private ViewPager viewPager;
	private ChapterPagerAdapter pageAdapter;
	public static final String FROM = "from";
	/**
	 * Set from the FROM argument: 0 for essay, 1 for image, 2 for video channels.
	 */
	private int from = -1;
	private int mImageChannelPadding;
	private View mImageViewChannelBg;
	/**
	 * True while a swipe sits partway between two tabs; setScrollPosition then leaves the
	 * highlight to the swipe.
	 */
	private boolean isImageViewChannelScrolling;
    private int imageViewLastPosition;
	private Handler handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imageViewLastPosition=-1;
		from = getArguments().getInt(FROM);
		handler = new Handler();
		mImageChannelPadding = AppUtils.dip2px(getActivity(), 5);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.activity_joke, container, false);
		// set TabHost
		mTabHost = (TabHost) view.findViewById(android.R.id.tabhost);
		mTabHost.setup();
		mImageViewChannelBg = view.findViewById(R.id.channel_bg);
		ArrayList<ChannelConfig> tabList=null;
		if (from==0) {
			tabList=ChannelManager.essayChannelList;
		} else if (from==1) {
			tabList=ChannelManager.imageChannelList;
		} else if (from==2) {
			tabList=ChannelManager.videoChannelList;
		}
		setTabs(tabList);

		viewPager = (ViewPager) view.findViewById(R.id.viewPager);
		pageAdapter = new ChapterPagerAdapter(getChildFragmentManager());
        // Pages follow the list order, so page index i lines up with tab index i.
        ArrayList<String> urls=new ArrayList<String>();
        for (int i = 0; i < tabList.size(); i++) {
        	ChannelConfig item=tabList.get(i);
        	if (item!=null) {
				urls.add(item.getUrl());
			}
		}
        pageAdapter.setUrlItems(urls);
		viewPager.setAdapter(pageAdapter);
        pageAdapter.notifyDataSetChanged();
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			final public void onPageSelected(final int position) {
				// Both steps are posted rather than run at once. The tab follows after 50 ms, and
				// after 800 ms whichever page is current at that moment, not necessarily position,
				// is auto-refreshed.
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						setTabSelected(position);
					}
				}, 50);
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						ChapterFragement fragement = pageAdapter
								.getInstantiateItem(viewPager
										.getCurrentItem());
						if (fragement != null) {
							fragement.autoFefresh();
						}
					}
				}, 800);
			}

			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				setChannelIndexPosition(position, positionOffset);
			}

			public void onPageScrollStateChanged(int state) {
			}
		});
		// Selecting page 0 again fires no onPageSelected, so the first page's auto-refresh is
		// posted here with the same 800 ms delay.
		viewPager.setCurrentItem(0, false);
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				ChapterFragement fragement = pageAdapter
						.getInstantiateItem(0);
				if (fragement != null) {
					fragement.autoFefresh();
				}
			}
		}, 800);
		Button btnRefresh = (Button) view.findViewById(R.id.refresh_btn);
		btnRefresh.setOnClickListener(onRefreshBtnClickListener);
		return view;
	}
	
	/**
	 * Re-notifies the adapter each time this fragment becomes visible; pageAdapter is still null
	 * before onCreateView.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser && pageAdapter!=null) {
			pageAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (pageAdapter!=null) {
			pageAdapter.clearData();
		}
	}

	private View.OnClickListener onRefreshBtnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			ChapterFragement fragement = pageAdapter
					.getInstantiateItem(viewPager
							.getCurrentItem());
			if (fragement != null) {
				fragement.pullRefresh();
			}
		}
	};
	
	private void setTabs(ArrayList<ChannelConfig> items) {
		mTabHost.clearAllTabs();
		LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		if (items!=null) {
			for (ChannelConfig tabCofig : items) {
				TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tabCofig.getName());
				View v = vi.inflate(R.layout.tab_indicator, mTabHost.getTabWidget(),
						false);
				TextView tx = (TextView) v.findViewById(R.id.title);
				tx.setText(tabCofig.getName());
				tabSpec.setIndicator(v);
				tabSpec.setContent(new DummyTabFactory(getActivity()));
				mTabHost.addTab(tabSpec);
			}
			mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
				@Override
				public void onTabChanged(String tabId) {// 点击到上面
					int position = mTabHost.getCurrentTab();
					viewPager.setCurrentItem(position, false);
				}
			});
			mTabHost.setCurrentTab(0);
		}
	}

	private void setChannelIndexPosition(int position, float positionOffset) {
		final TabWidget tabWidget = mTabHost.getTabWidget();
		// Only moves the highlight when a tab exists at that page index.
		View view=tabWidget.getChildTabViewAt(position);
		if (view!=null) {
			scrollBySlide(position, positionOffset);
		}
	}
	
	/**
	 * Places the highlight by interpolating between tab itemIndex and the next tab by rate (0 to
	 * 1), then pads it by mImageChannelPadding p on each side. E.g. a tab at left 100 with width
	 * 80, and the next at left 190 with width 60: the gap is 10. At rate 0.5 the left is
	 * 100+90*0.5=145 and the width is 80*0.5+60*0.5=70, giving margin 145-p and width 70+2p. The
	 * last tab has no next, so the highlight simply covers it.
	 */
	public void scrollBySlide(int itemIndex, float rate) {
		if (itemIndex < 0)
			return;
		View view = mTabHost.getTabWidget().getChildTabViewAt(itemIndex);
		if (view != null) {
			int curItemLeft = view.getLeft();
			int curItemWidth = view.getWidth();
			int channelGap = 0;
			int nextItemWidth = 0;

			if (itemIndex + 1 < mTabHost.getTabWidget().getTabCount()) {
				View nextView = mTabHost.getTabWidget().getChildTabViewAt(itemIndex + 1);
				nextItemWidth = nextView.getWidth();
				channelGap = nextView.getLeft() - curItemLeft - curItemWidth;
			}

			int mCurrentPosImageBg = 0;
			int mImageBgWidth = 0;
			if (nextItemWidth > 0) {
				mCurrentPosImageBg = (int) (curItemLeft + (curItemWidth + channelGap) * rate);
				mImageBgWidth = (int) (curItemWidth * (1 - rate) + nextItemWidth * rate);
			} else {
				mCurrentPosImageBg = curItemLeft;
				mImageBgWidth = curItemWidth;
			}
			int newWidth = mImageBgWidth + mImageChannelPadding * 2;
			int newLeftMargin = mCurrentPosImageBg - mImageChannelPadding;
			
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mImageViewChannelBg.getLayoutParams();
			// Layout is requested only when a value changes, so repeated scroll callbacks with the
			// same result cause no extra pass.
			if (lp.width != newWidth || lp.leftMargin != newLeftMargin) {
				lp.width = newWidth;
				lp.leftMargin = newLeftMargin;
				mImageViewChannelBg.requestLayout();
			}
			// A rate of 0 means the swipe has settled exactly on a tab.
			isImageViewChannelScrolling = rate != 0;
		}
	}

	public MainActivity.OnCurBottomClickListener onBottomClickListener = new MainActivity.OnCurBottomClickListener() {

		@Override
		public void onSingleClick(int tab) {
			// Acts only when the tapped bottom tab is this fragment's own group.
			if (tab==from) {
				ChapterFragement fragement = pageAdapter
						.getInstantiateItem(viewPager
								.getCurrentItem());
				if (fragement != null) {
					fragement.onTabClick();
				}
			}
		}
	};

	/**
	 * Tabs need content views, but the pages live in the ViewPager, so each tab gets an empty
	 * zero-size view.
	 */
	class DummyTabFactory implements TabHost.TabContentFactory {
		private final Context mContext;

		public DummyTabFactory(Context context) {
			mContext = context;
		}

		@Override
		public View createTabContent(String tag) {
			View v = new View(mContext);
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
		}
	}

	private void setTabFocusWidget(int position) {
		final TabWidget tabWidget = mTabHost.getTabWidget();
		View selectTabView = tabWidget.getChildTabViewAt(position);
		int[] location = new int[2];
		selectTabView.getLocationOnScreen(location);
		setScrollPosition(position);
	}
	
	private void setScrollPosition(int itemIndex) {
		// Skipped mid-swipe so that snapping does not fight the offset set by onPageScrolled.
		if (!isImageViewChannelScrolling) {
			imageViewLastPosition = itemIndex;
			scrollBySlide(imageViewLastPosition, 0);
		}
	}

	private void setTabSelected(int position) {
		TabWidget tw = mTabHost.getTabWidget();
		int old = tw.getDescendantFocusability();
		// Blocking descendant focus while switching keeps the tab views from taking focus, and the
		// old setting is restored afterwards.
		tw.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		mTabHost.setCurrentTab(position);
		tw.setDescendantFocusability(old);
		setTabFocusWidget(position);
		
	}
	
}
