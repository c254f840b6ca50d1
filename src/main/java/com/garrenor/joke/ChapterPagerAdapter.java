/*
 * Supplies a ViewPager with one ChapterFragement per chapter URL, passing the URL in the
 * fragment's arguments under ChapterFragement.URL. The URL list sets the page count and drives
 * lookups between positions and URLs. instantiateItem and destroyItem keep a map of the fragments
 * currently alive, so callers can reach a page by its position. setUrlItems replaces the list
 * without notifying, so notifyDataSetChanged must follow it; clearData empties both and notifies.
 */
package com.garrenor.joke;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.garrenor.utils.Utils;

import java.util.ArrayList;

public class ChapterPagerAdapter extends FragmentStatePagerAdapter {
	private ArrayList<String> mChapterUrls = new ArrayList<String>();
	/**
	 * Keyed by page position, it holds only pages between instantiateItem and destroyItem, so
	 * getInstantiateItem returns null for any other position.
	 */
	private SparseArray<ChapterFragement> mInitedFragments = new SparseArray<ChapterFragement>();

    public ChapterPagerAdapter(FragmentManager fm) {
        super(fm);
    }
	
	@Override
    public Fragment getItem(int position) {
	    String url = mChapterUrls.get(position);
	    Bundle bundle = new Bundle();
	    bundle.putString(ChapterFragement.URL, url);
	    return Fragment.instantiate(JokeApplication.getAppContext(), ChapterFragement.class.getName(), bundle);
    }

	@Override
    public int getCount() {
	    return mChapterUrls.size();
    }
	
	public void setUrlItems(ArrayList<String> urls) {
		if (urls == null) {
			mChapterUrls.clear();
		} else {
			// Keeps the caller's list itself, so a later clearData empties that same list.
			mChapterUrls = urls;
		}
    }
	
	public String getItemId(int position) {
		return (position >= 0 && position < mChapterUrls.size()) ? mChapterUrls.get(position):null;
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ChapterFragement fragment = (ChapterFragement) super
				.instantiateItem(container, position);
		mInitedFragments.put(position, fragment);
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
		mInitedFragments.remove(position);
	}
	
	public ChapterFragement getInstantiateItem(int position) {
		return mInitedFragments.get(position);
	}
	
	public int getItemPosition(String id) {
		if (Utils.isEmpty(mChapterUrls) || TextUtils.isEmpty(id)) {
			return POSITION_NONE;
		}
		for (int i = 0; i < mChapterUrls.size(); i++) {
			String url = mChapterUrls.get(i);
			if (url != null) {
				if (url.equals(id)) {
					return i;
				}
			}
		}
		return POSITION_NONE;
	}
	
	public void clearData() {
		mChapterUrls.clear();
		mInitedFragments.clear();
		notifyDataSetChanged();
	}
	
}
