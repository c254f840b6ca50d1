/*
 * Inflates the panel hidden, and once added to a parent and bound to an editor it switches between
 * the soft keyboard and the emoticon picker. mSoftInputMode records which of the two is the input
 * and decides what the toggle button does, while mShowing tracks show and dismiss.
 * bindEmoticonEditText must come before show or the toggle, since both use mEditText, and it also
 * keeps the characters-left counters current.
 */
package com.garrenor.emoticon;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.garrenor.joke.R;

/**
 * The emoticon panel of the comment, feedback, profile and essay editors (layout
 * emoticon_input_dialog): a bar with the emoticon button and the characters left, and the picker
 * under it in place of the keyboard.
 */
public class EmoticonInputPopupView implements EmoticonPopupable {

	private final Activity mActivity;
	private final View mView;
	private final View mPicker;
	private final TextView mTips;
	private EmoticonEditText mEditText;
	private boolean mShowing = false;
	/**
	 * Starts true so the first show opens the keyboard; dismiss resets it to true.
	 */
	private boolean mSoftInputMode = true;

	public EmoticonInputPopupView(Activity activity) {
		mActivity = activity;
		// Inflated without a parent, so setParentView supplies the layout params.
		mView = LayoutInflater.from(activity).inflate(R.layout.emoticon_input_dialog, null);
		mView.setVisibility(View.GONE);
		mPicker = mView.findViewById(R.id.emoticonpicker);
		mTips = (TextView) mView.findViewById(R.id.emoticon_edittext_tips);
		mView.findViewById(R.id.emoticon_togglebutton).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// In keyboard mode a tap opens the picker; in picker mode it brings the
						// keyboard back.
						if (mSoftInputMode) {
							showPicker();
						} else {
							showSoftInput();
						}
					}
				});
	}

	@Override
	public void setParentView(ViewGroup parent) {
		// Full width, own height; call once, as adding the same view twice fails.
		parent.addView(mView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	@Override
	public void bindEmoticonEditText(EmoticonEditText editText,
			final TextView remainView, final int maxLength) {
		mEditText = editText;
		editText.setMaxLength(maxLength);
		EmoticonUtil.initPicker(mPicker, editText);
		TextWatcher watcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// e.g. maxLength 140 with 12 characters shows "128" in both the caller's view and
				// the panel bar.
				String remain = String.valueOf(maxLength - s.length());
				remainView.setText(remain);
				mTips.setText(remain);
			}
		};
		editText.addTextChangedListener(watcher);
		// Run once by hand so the counters are right for text already in the editor.
		watcher.afterTextChanged(editText.getText());
	}

	@Override
	public void show() {
		mShowing = true;
		mView.setVisibility(View.VISIBLE);
		showSoftInput();
	}

	@Override
	public void dismiss() {
		mShowing = false;
		// The next show starts in keyboard mode; the keyboard itself is not hidden here.
		mSoftInputMode = true;
		mPicker.setVisibility(View.GONE);
		mView.setVisibility(View.GONE);
	}

	@Override
	public boolean isShowing() {
		return mShowing;
	}

	@Override
	public boolean isSoftInputMode() {
		return mSoftInputMode;
	}

	private void showPicker() {
		mSoftInputMode = false;
		// The keyboard is hidden first so the picker takes its place at the bottom.
		inputMethodManager().hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
		mPicker.setVisibility(View.VISIBLE);
	}

	private void showSoftInput() {
		mSoftInputMode = true;
		mPicker.setVisibility(View.GONE);
		// Focus first, since the keyboard opens only for a focused editor.
		mEditText.requestFocus();
		inputMethodManager().showSoftInput(mEditText, 0);
	}

	private InputMethodManager inputMethodManager() {
		return (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
	}
}
