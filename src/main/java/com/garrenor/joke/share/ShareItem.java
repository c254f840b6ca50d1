/*
 * Data for one entry in the share grid: a ShareType id, an icon resource and a label. The
 * constructor sets only these three, so onClickListener and shareInfo stay null unless set
 * elsewhere.
 */
package com.garrenor.joke.share;

import android.view.View;

/**
 * One target in the share sheet. id is a ShareType value. An item's own click listener or
 * ShareInfo, when present, replaces the dialog's default handling; none of the current items has
 * either.
 */
public class ShareItem {
    private int id;
    private int iconResId;
    private String name;
    private View.OnClickListener onClickListener;
    private ShareInfo shareInfo;

    public ShareItem(int id, int iconResId, String name) {
        this.id = id;
        this.iconResId = iconResId;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public int getIconResId() {
        return iconResId;
    }

    public String getName() {
        return name;
    }

    public View.OnClickListener getOnClickListener() {
        return onClickListener;
    }

    public ShareInfo getShareInfo() {
        return shareInfo;
    }
}
