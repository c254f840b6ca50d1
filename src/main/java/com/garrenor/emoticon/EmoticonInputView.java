/*
 * Chat input bar that inflates its layout into itself, wires the picker to the editor and hands
 * the text and an uploaded picture URL to the send listener. Picker visibility is the only record
 * of which input is active: the toggle button and a touch on the editor change it. Picture upload
 * is driven by the caller through the click listener, the loading calls and setPicInfo, and
 * resetEditText clears both text and picture after a send the listener accepts.
 */
package com.garrenor.emoticon;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garrenor.joke.R;

/**
 * 聊天输入栏 (layout emoticon_input_view): emoticon button, picture button, editor and send button,
 * with the emoticon picker under them in place of the keyboard.
 */
public class EmoticonInputView extends LinearLayout {

	public interface OnEmoticonMessageSendListener {
		/**
		 * text holds emoticon codes; picUrl is the uploaded picture or null. Returns true when
		 * the input should be cleared.
		 */
		public boolean onSend(View sender, String text, String picUrl);
	}

	private final EmoticonEditText mEditText;
	private final View mPicker;
	private final View mUploadPicLayout;
	private final ImageView mUploadPic;
	private final View mUploadProgress;
	/**
	 * Null until setPicInfo, and again after resetEditText.
	 */
	private String mPicUrl;
	private OnEmoticonMessageSendListener mOnSendListener;

	public EmoticonInputView(Context context) {
		this(context, null);
	}

	public EmoticonInputView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.emoticon_input_view, this, true);
		mEditText = (EmoticonEditText) findViewById(R.id.emoticon_edittext);
		mPicker = findViewById(R.id.emoticonpicker);
		mUploadPicLayout = findViewById(R.id.upload_pic_layout);
		mUploadPic = (ImageView) findViewById(R.id.upload_pic);
		mUploadProgress = findViewById(R.id.uploading_pb);
		EmoticonUtil.initPicker(mPicker, mEditText);

		findViewById(R.id.emoticon_togglebutton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Picker open: close it and bring back the keyboard; otherwise hide the keyboard
				// and open the picker in its place.
				if (isPickerShown()) {
					hidePicker();
					mEditText.requestFocus();
					inputMethodManager().showSoftInput(mEditText, 0);
				} else {
					hideInputMethod();
					mPicker.setVisibility(View.VISIBLE);
				}
			}
		});
		mEditText.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the editor closes the picker; returning false lets the editor still
				// handle the touch and open the keyboard.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					hidePicker();
				}
				return false;
			}
		});
		findViewById(R.id.emoticon_sendbutton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = mEditText.getParsedString();
				// Nothing is sent when both text and picture are empty or no listener is set; a
				// picture alone may be sent with empty text.
				if ((TextUtils.isEmpty(text) && TextUtils.isEmpty(mPicUrl))
						|| mOnSendListener == null) {
					return;
				}
				// The input is kept when the listener returns false, so the user can retry.
				if (mOnSendListener.onSend(v, text, mPicUrl)) {
					resetEditText();
				}
			}
		});
	}

	/**
	 * The picture button only forwards to the caller, who picks and uploads the picture and then
	 * calls setPicInfo.
	 */
	public void setUploadPicClickListener(OnClickListener listener) {
		mUploadPicLayout.setOnClickListener(listener);
	}

	public void setOnEmoticonMessageSendListener(OnEmoticonMessageSendListener listener) {
		mOnSendListener = listener;
	}

	public void hideInputMethod() {
		inputMethodManager().hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
	}

	public void hidePicker() {
		mPicker.setVisibility(View.GONE);
	}

	public boolean isPickerShown() {
		return mPicker.getVisibility() == View.VISIBLE;
	}

	/**
	 * Clears the text and the picture waiting to be sent.
	 */
	public void resetEditText() {
		// Setting empty text also clears the editor's image spans through its watcher.
		mEditText.setText("");
		mPicUrl = null;
		mUploadPic.setImageDrawable(null);
	}

	public void showUploadPicLoading() {
		mUploadProgress.setVisibility(View.VISIBLE);
	}

	public void hideUploadPicLoading() {
		mUploadProgress.setVisibility(View.GONE);
	}

	/**
	 * The uploaded picture that goes with the next message, and its thumbnail.
	 */
	public void setPicInfo(Bitmap bitmap, String url) {
		mUploadPic.setImageBitmap(bitmap);
		mPicUrl = url;
	}

	private InputMethodManager inputMethodManager() {
		return (InputMethodManager) getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
	}
}
