/*
 * Base activity that wraps every subclass layout in a slide frame and gives subclasses a shared
 * title bar setup. setContentView inflates the frame, inflates the subclass layout into the
 * frame's stub, and registers this activity as the slide-back observer, so a completed edge slide
 * calls onBackPressed. The initTitleBar overloads look up views in the inflated content, so they
 * work only after setContentView has run.
 */
package com.garrenor.joke;

import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrenor.view.SlideOutFrameLayout;

public class SlideActivity extends CommonActivity implements SlideOutFrameLayout.SlideBackObserver {

	/**
	 * The slide frame holding the content. It is assigned only in setContentView.
	 */
	private SlideOutFrameLayout mInsideMsgViewContent = null;
	
	/**
	 * Root view of the subclass layout, inflated from the customPanel stub.
	 */
	View mCustmPanel;

	// 默认边缘滑动关闭功能是开启的
	protected boolean slideBackEnabled = true;

	/**
	 * Final so every subclass layout goes through the slide frame. The layout is inflated into the
	 * customPanel stub and the frame root becomes the content view. slideBackEnabled is read
	 * only here, so a subclass must set it before calling this.
	 */
	@Override
	public final void setContentView(final int layoutResID) {
		// Inflated with a null parent so it is not attached yet. super.setContentView attaches it
		// at the end.
		ViewGroup rootView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.activity_frame_base_content, null);
		mInsideMsgViewContent = (SlideOutFrameLayout) rootView.findViewById(R.id.frame_base_activity_content);

		// 填充内容
		final ViewStub custmViewStub = (ViewStub) mInsideMsgViewContent.findViewById(R.id.customPanel);

		custmViewStub.setLayoutResource(layoutResID);
		// A ViewStub can inflate only once. Each setContentView call inflates a fresh frame, so it
		// always gets a fresh stub.
		mCustmPanel = custmViewStub.inflate();

		// 是否支持边缘滑动
		if (slideBackEnabled) {
			mInsideMsgViewContent.enableSlideBack();
			mInsideMsgViewContent.setOnSlideBackListener(this);
		}

		super.setContentView(rootView);
	}

	@Override
	public void onSlideBack() {
		// A finished slide is handled exactly like a back press, so subclasses that override
		// onBackPressed also control slide-back.
		onBackPressed();
	}

	/**
	 * 初始化标题栏
	 * @param resId
	 */
	protected void initTitleBar(int resId){
		TextView titleTv = (TextView)findViewById(R.id.title_tv);
		titleTv.setText(resId);
		
		LinearLayout layout_btn_back = (LinearLayout)findViewById(R.id.layout_btn_back);
		final Button btnBack = (Button)findViewById(R.id.titlebar_btn_back);
		
		btnBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		// The surrounding layout forwards its clicks to the button, so the larger area also
		// triggers back through the same handler.
		layout_btn_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				btnBack.performClick();
			}
		});
	}
	
	/**
	 * 初始化标题栏
	 * @param title
	 */
	protected void initTitleBar(String title){
		// Same as the resource-id overload, but sets a literal title string.
		TextView titleTv = (TextView)findViewById(R.id.title_tv);
		titleTv.setText(title);
		
		LinearLayout layout_btn_back = (LinearLayout)findViewById(R.id.layout_btn_back);
		final Button btnBack = (Button)findViewById(R.id.titlebar_btn_back);
		
		btnBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		layout_btn_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				btnBack.performClick();
			}
		});
	}
}
