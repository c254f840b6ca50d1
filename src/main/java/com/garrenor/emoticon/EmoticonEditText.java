/*
 * Keeps emoticon codes as plain characters in the text and lays an ImageSpan over each one, so
 * getParsedString returns the codes while the user sees images. A watcher rebuilds the spans after
 * every change, and the picker's insertEmoticon and deleteEmoticon only edit text, so that watcher
 * adds or removes the images. setMaxLength must be called before the length check in
 * insertEmoticon applies.
 */
package com.garrenor.emoticon;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 可输入表情的编辑框: the text keeps the emoticon codes, and each code is shown as its image.
 */
public class EmoticonEditText extends EditText {

	/**
	 * 0 means no limit; set together with the length filter by setMaxLength.
	 */
	private int mMaxLength = 0;

	public EmoticonEditText(Context context) {
		super(context);
		init();
	}

	public EmoticonEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// An image over a code that was partly deleted goes; new codes get theirs.
				for (ImageSpan span : s.getSpans(0, s.length(), ImageSpan.class)) {
					// start == end marks a span whose whole text was deleted.
					int start = s.getSpanStart(span);
					int end = s.getSpanEnd(span);
					if (start == end || !EmoticonUtil.isEmoticon(getContext(),
							s.subSequence(start, end).toString())) {
						s.removeSpan(span);
					}
				}
				// Images are 1.2 times the text size, e.g. 40 px text gives 48 px squares.
				int size = (int) (getTextSize() * 1.2f);
				EmoticonUtil.setEmoticonSpans(getContext(), s, size, size, true);
			}
		});
	}

	/**
	 * The text, emoticons as their codes.
	 */
	public String getParsedString() {
		return getText().toString();
	}

	void setMaxLength(int maxLength) {
		mMaxLength = maxLength;
		setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
	}

	/**
	 * Puts the code in place of the selection, unless the text would grow past its limit.
	 */
	void insertEmoticon(String code) {
		Editable text = getText();
		// Checked here as well as by the length filter, which would keep only the part of a code
		// that fits; e.g. with limit 140 and 135 characters, a 6-character code is dropped whole.
		if (mMaxLength > 0 && text.length() + code.length() > mMaxLength) {
			return;
		}
		// No cursor gives -1, clamped to 0; start can lie after end when selecting backwards,
		// hence min and max.
		int start = Math.max(getSelectionStart(), 0);
		int end = Math.max(getSelectionEnd(), 0);
		text.replace(Math.min(start, end), Math.max(start, end), code);
	}

	/**
	 * Deletes the emoticon or the character before the cursor.
	 */
	void deleteEmoticon() {
		Editable text = getText();
		int end = getSelectionStart();
		if (end <= 0) {
			return;
		}
		int start = end - 1;
		// Only a span ending exactly at the cursor widens the deletion to its whole code, e.g. a
		// 5-character code before cursor 9 deletes 4 to 9; otherwise one character goes.
		for (ImageSpan span : text.getSpans(end, end, ImageSpan.class)) {
			if (text.getSpanEnd(span) == end) {
				start = text.getSpanStart(span);
			}
		}
		text.delete(start, end);
	}
}
