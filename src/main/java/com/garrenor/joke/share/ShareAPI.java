/*
 * Base for the share targets: holds the content given to setShareInfo, which subclasses read when
 * they build their requests, and offers an optional wait dialog.
 */
package com.garrenor.joke.share;

import android.app.Activity;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;

import com.garrenor.joke.R;
import com.garrenor.ui.CustomAlertDialog;

public class ShareAPI {
    protected Activity activity = null;
    protected String title;
    protected String summary;
    protected String jumpUrl;
    protected String imgUrl;
    private CustomAlertDialog mDialog;

    public ShareAPI(Activity activity) {
        this.activity = activity;
    }

    public void setShareInfo(String title, String summary, String imgUrl, String jumpUrl) {
        this.title = title;
        this.summary = summary;
        this.imgUrl = imgUrl;
        this.jumpUrl = jumpUrl;
    }

    /**
     * The dialog is shown before its window is sized and filled with dlg_wait_layout. Each call
     * replaces mDialog, so only the latest dialog can be hidden.
     */
    protected void showWait() {

        mDialog = new CustomAlertDialog(activity);
        mDialog.show();
        mDialog.setCanceledOnTouchOutside(false);
        Window window = mDialog.getWindow();
        window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        window.setContentView(R.layout.dlg_wait_layout);
    }

    /**
     * Any Throwable from dismissing is swallowed, and with no earlier showWait() the call does
     * nothing.
     */
    protected void hideWait() {
        try {
            if (mDialog != null) {
                mDialog.dismiss();
            }
        } catch (Throwable e) {
        }

    }

    public interface OnShareListener {
        void onShareSuccess();

        void onShareFailed();

        void onShareCanceled();
    }

}
