/*
 * Lets the user edit one profile field. onCreate reads the field key, starting text and options
 * from the launching Intent, fills an emoticon-capable text box, and opens the keyboard or
 * emoticon panel after a delay. Save checks for empty input when asked to, sends one key/value
 * pair through AccountModule.editPersonInfo, and on success closes the screen, notifies the static
 * SwitchPageUtils listener, clears it and drops the cached user info. Back first closes an open
 * emoticon panel that is not in soft-input mode, and otherwise hides input and leaves.
 */
package com.garrenor.joke.account;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrenor.emoticon.EmoticonEditText;
import com.garrenor.emoticon.EmoticonInputPopupView;
import com.garrenor.emoticon.EmoticonPopupable;
import com.garrenor.emoticon.EmoticonRelativeLayout;
import com.garrenor.joke.JokeApplication;
import com.garrenor.joke.R;
import com.garrenor.joke.SlideActivity;
import com.garrenor.joke.SwitchPageUtils;
import com.garrenor.joke.api.DataLoadManager;
import com.garrenor.view.MyToast;

import java.util.HashMap;

public class EditInfoActivity extends SlideActivity {

    /**
     * Intent extra keys. SwitchPageUtils.goEditInfo writes them by the same literal strings, so a
     * renamed value must change in both places.
     */
    public static final String LINE = "line";
    public static final String TITLE = "title";
    public static final String VALUE = "value";
    public static final String KEY = "key";
    public static final String EMOTION_ENABLE = "emotion_enable";
    public static final String EMPTY_CHECK = "empty_check";
    public static final String EMPTY_TIPS = "empty_tips";

    private RelativeLayout btnSave;
    private ProgressBar progressBar;
    private String value;
    private String key;

    /**
     * Created with the activity and used only by showSoftInput to delay opening the input.
     */
    private Handler handler = new Handler();

    private ViewGroup mInputContainer;
    private EmoticonEditText mEditTextInput;
    private EmoticonPopupable mEmoticonPopupable;
    private EmoticonRelativeLayout rootLayout;

    private int line = 1;
    private String title;
    private boolean emotionEnable = false;
    /**
     * When true, saving empty text is refused with emptyTips, or the please_input string if
     * emptyTips is null or empty.
     */
    private boolean emptyCheck = false;
    private String emptyTips = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(JokeApplication.theme);
        setContentView(R.layout.activity_edit_input);
        Intent intent = getIntent();
        title = intent.getStringExtra(TITLE);
        value = intent.getStringExtra(VALUE);
        key = intent.getStringExtra(KEY);
        line = intent.getIntExtra(LINE, 1);
        emotionEnable = intent.getBooleanExtra(EMOTION_ENABLE, false);
        emptyCheck = intent.getBooleanExtra(EMPTY_CHECK, false);
        emptyTips = intent.getStringExtra(EMPTY_TIPS);
        initTitleBar(title);

        rootLayout = (EmoticonRelativeLayout) findViewById(R.id.root_layout);
        mInputContainer = (ViewGroup) findViewById(R.id.inputContainer);
        mEditTextInput = (EmoticonEditText) findViewById(R.id.edit_content);
        // A missing VALUE extra becomes "" so setSelection below gets 0 instead of failing on
        // null.
        if (value == null) {
            value = "";
        }
        mEditTextInput.setText(value);
        // Puts the cursor after the existing text, e.g. "Tom" gives index 3.
        mEditTextInput.setSelection(value.length());
        mEditTextInput.clearFocus();
        // The keyboard starts hidden; showSoftInput switches the mode later, once the layout is
        // up.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Without EMOTION_ENABLE, mEmoticonPopupable stays null, and showSoftInput, onBackPressed
        // and hideSoftInut test that null to take their keyboard-only paths.
        if (emotionEnable) {
            mEmoticonPopupable = new EmoticonInputPopupView(this);
            mEmoticonPopupable.setParentView(mInputContainer);
            mEmoticonPopupable.bindEmoticonEditText(
                    mEditTextInput, new TextView(this), 200);
            rootLayout.setEmoticonInputPopupView(mEmoticonPopupable);
        }

        btnSave = (RelativeLayout) findViewById(R.id.layout_commit);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String inputStr = mEditTextInput.getParsedString();
                // A null parsed string makes the tap do nothing: no toast and no request.
                if (inputStr != null) {
                    if (emptyCheck && inputStr.length() == 0) {
                        if (!TextUtils.isEmpty(emptyTips)) {
                            MyToast.showToast(emptyTips, 700);
                        } else {
                            MyToast.showToast(R.string.please_input, 700);
                        }
                        // Reopens input after the toast so the user can type a value straight
                        // away.
                        showSoftInput();
                        return;
                    }
                    // Disables the save button while the request runs, so repeated taps cannot
                    // send duplicates; both callbacks re-enable it.
                    showLoading();
                    HashMap<String, String> map = new HashMap<>();
                    // The map holds exactly one entry: the KEY extra mapped to the entered text.
                    map.put(key, inputStr);
                    AccountModule.editPersonInfo(map, new AccountModule.OnResponseListener() {

                        @Override
                        public void onSuccess() {
                            hideLoading();
                            // The screen closes before the listener runs, so the listener sees the
                            // saved value after the editor is already leaving.
                            exit();
                            if (SwitchPageUtils.onEditPersonInfoListener != null) {
                                SwitchPageUtils.onEditPersonInfoListener.onSuccess(key, inputStr);
                            }
                            DataLoadManager.removeUserInfoCache(LoginManager.getAccount());
                            // Cleared after use so the listener fires once and a later edit does
                            // not reach a stale caller.
                            SwitchPageUtils.onEditPersonInfoListener = null;
                        }

                        @Override
                        public void onFailed(int errorCode, String errorMsg) {
                            hideLoading();
                            // On failure the screen stays open with the text intact, so the user
                            // can retry.
                            MyToast.showToast(R.string.save_failed, 700);
                        }
                    });
                }
            }
        });
        ((TextView) findViewById(R.id.post_comment_tv)).setText(R.string.save);
        progressBar = (ProgressBar) findViewById(R.id.loading_progressBar);
        showSoftInput();
    }

    private void showLoading() {
        btnSave.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        btnSave.setEnabled(true);
        progressBar.setVisibility(View.GONE);
    }

    private void showSoftInput() {
        // Waits 200 ms, and without emoticons 100 ms more, so the keyboard opens about 300 ms
        // after the call.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Resize mode makes the window shrink above the keyboard or panel instead of being
                // covered.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                if (mEmoticonPopupable != null) {
                    mEmoticonPopupable.show();
                } else {
                    mEditTextInput.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getWindow().setSoftInputMode(
                                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                            mEditTextInput.setFocusable(true);
                            mEditTextInput.setFocusableInTouchMode(true);
                            mEditTextInput.requestFocus();
                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            // SHOW_FORCED opens the keyboard even though the window started in the
                            // always-hidden state.
                            imm.showSoftInput(mEditTextInput, InputMethodManager.SHOW_FORCED);
                        }
                    }, 100);
                }
                mEditTextInput.requestFocus();
            }
        }, 200);


    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only delegates, so key handling is the same as in SlideActivity.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // A panel in soft-input mode means the keyboard is up, so back falls through to exit
        // rather than only closing the panel.
        if (mEmoticonPopupable != null && mEmoticonPopupable.isShowing()
                && !mEmoticonPopupable.isSoftInputMode()) {
            mEmoticonPopupable.dismiss();
        } else {
            exit();
        }
    }

    private void exit() {
        // Input is hidden before the activity finishes so the keyboard or panel does not stay on
        // screen over the previous page.
        hideSoftInut();
        super.onBackPressed();
    }

    private void hideSoftInut() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditTextInput.getWindowToken(), 0);
        mEditTextInput.clearFocus();
        // Same test as onBackPressed, so exit closes an emoticon panel that is still open.
        if (mEmoticonPopupable != null && mEmoticonPopupable.isShowing()
                && !mEmoticonPopupable.isSoftInputMode()) {
            mEmoticonPopupable.dismiss();
        }
    }

}
