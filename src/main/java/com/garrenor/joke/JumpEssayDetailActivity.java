/*
 * Fetches a single essay by the id in the 'essay_id' extra on a background thread, then opens its
 * detail screen and closes itself. If the fetch returns null, it shows an error view that retries
 * when tapped.
 */
package com.garrenor.joke;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import com.garrenor.joke.api.DataLoadManager;
import com.garrenor.joke.api.EssayItem;

public class JumpEssayDetailActivity extends SlideActivity {
	private Handler mUihandler;
	private String essayId;
	private EssayItem essayItem;
	private LinearLayout layoutError;
	private LinearLayout layoutLoading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(JokeApplication.theme);
		setContentView(R.layout.activity_jump);
		essayId=getIntent().getStringExtra("essay_id");
		mUihandler=new Handler();
		layoutError=(LinearLayout) findViewById(R.id.layout_error);
		layoutLoading=(LinearLayout) findViewById(R.id.layout_loading);
		layoutError.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				getData();
			}
		});
		initTitleBar(R.string.open_waittig);
		getData();
	}
	
	private void getData() {
		showLoading();
		// The blocking fetch runs on a plain thread, and results reach the views only through
		// mUihandler, because views must be touched on the main thread.
		new Thread() {
			public void run() {
				super.run();
				essayItem=DataLoadManager.sycGetEssayInfo(essayId);
				if (essayItem!=null) {
					mUihandler.post(new Runnable () {
						@Override
						public void run() {
							SwitchPageUtils.openEssay(
									JumpEssayDetailActivity.this,
									essayItem);
							JumpEssayDetailActivity.this.overridePendingTransition(
									R.anim.fade, R.anim.hold);
							// Finishing waits 500 ms after the opened screen's fade transition
							// starts, instead of closing in the same step.
							mUihandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									JumpEssayDetailActivity.this.finish();
								}
							},500);
						}
					});                                               
				} else {
					mUihandler.post(new Runnable () {
						@Override
						public void run() {
							showError();
						}
					});
				}
			}
		}.start();
	}
	
	/**
	 * Loading and error views swap between VISIBLE and INVISIBLE, so both keep their space in the
	 * layout.
	 */
	private void showLoading() {
		layoutError.setVisibility(View.INVISIBLE);
		layoutLoading.setVisibility(View.VISIBLE);
	}
	
	private void showError() {
		layoutError.setVisibility(View.VISIBLE);
		layoutLoading.setVisibility(View.INVISIBLE);
	}
}
