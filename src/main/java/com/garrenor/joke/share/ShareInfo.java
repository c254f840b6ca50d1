/*
 * Value object for one share, moved between components as a Parcelable. The four strings are
 * written in a fixed order and read back in that same order by CREATOR.
 */
package com.garrenor.joke.share;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Content of one share: title, summary, picture URL and the page it links to. Parcelable, as it
 * travels to WBShareActivity in an intent.
 */
public class ShareInfo implements Parcelable {
    private String title;
    private String summary;
    private String imgUrl;
    private String jumpUrl;

    public ShareInfo(String title, String summary, String imgUrl, String jumpUrl) {
        this.title = title;
        this.summary = summary;
        this.imgUrl = imgUrl;
        this.jumpUrl = jumpUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getJumpUrl() {
        return jumpUrl;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are carried, only four strings.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(summary);
        dest.writeString(imgUrl);
        dest.writeString(jumpUrl);
    }

    public static final Parcelable.Creator<ShareInfo> CREATOR = new Parcelable.Creator<ShareInfo>() {
        @Override
        public ShareInfo createFromParcel(Parcel source) {
            // Java evaluates the arguments left to right, so the reads match the order used by
            // writeToParcel; reordering either side would swap the fields.
            return new ShareInfo(source.readString(), source.readString(), source.readString(),
                    source.readString());
        }

        @Override
        public ShareInfo[] newArray(int size) {
            return new ShareInfo[size];
        }
    };
}
