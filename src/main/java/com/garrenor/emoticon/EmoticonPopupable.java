/*
 * Contract for an emoticon panel under an editor: add it to a parent, bind the editor, then show
 * and dismiss it.
 */
package com.garrenor.emoticon;

import android.view.ViewGroup;
import android.widget.TextView;

/**
 * 表情输入面板: a bar under an editor that switches between the soft keyboard and the emoticon
 * picker.
 */
public interface EmoticonPopupable {

	/**
	 * The container the panel is added to, below the editor.
	 */
	public void setParentView(ViewGroup parent);

	/**
	 * The editor the emoticons go into; remainView shows how many characters are left of
	 * maxLength.
	 */
	public void bindEmoticonEditText(EmoticonEditText editText, TextView remainView,
			int maxLength);

	/**
	 * Shows the panel with the soft keyboard.
	 */
	public void show();

	/**
	 * Hides the panel; the next show starts again with the keyboard.
	 */
	public void dismiss();

	public boolean isShowing();

	/**
	 * True while the keyboard, not the picker, is the input.
	 */
	public boolean isSoftInputMode();
}
