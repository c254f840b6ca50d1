/*
 * Parcelable model of one essay, filled from server JSON by ParseManager.parseEssayItem and passed
 * between Android components as a Parcel. The parcel form is positional: writeToParcel writes all
 * eleven strings and then eleven ints in a fixed order, and the Parcel constructor reads them back
 * in exactly that order. Booleans travel as ints 1 or 0. Adding or reordering a field therefore
 * means changing both methods at the same position, or every later field is read into the wrong
 * member.
 */
package com.garrenor.joke.api;

import android.os.Parcel;
import android.os.Parcelable;

public class EssayItem implements Parcelable {
    private String id;
    private String account;
    private String avatar;
    private String nickname;
    private String time;
    private String content;
    private String imageUrl;
    private String bigImageUrl;
    private boolean isGif = false;
    private int commentNum = 0;
    private int topNum = 0;
    /**
     * Set only when the essay was praised locally; topNum then already includes that praise.
     */
    private boolean isDigged = false;
    /**
     * Defaults of 1 for jumpType and viewType match the fallbacks the parser uses when the keys
     * are missing.
     */
    private int jumpType = 1;
    private int viewType = 1;
    private String playUrl;
    private String sourceUrl;
    private int videoType = 0;
    /**
     * Starts as "" but the parser overwrites it with optString, which also gives "" for a missing
     * key.
     */
    private String vid = "";
    private boolean imgUseDefault = false;
    private int imgHeight;
    private int imgWidth;
    /**
     * Defaults to 0 here, whereas the parser falls back to 1 when "category" is absent.
     */
    private int category;

    public String getId() {
        return id;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getNickname() {
        return nickname;
    }

    public String getTime() {
        return time;
    }

    public String getContent() {
        return content;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public int getCommentNum() {
        return commentNum;
    }

    public int getTopNum() {
        return topNum;
    }

    public boolean isDigged() {
        return isDigged;
    }

    public void setCommentNum(int commentNum) {
        this.commentNum = commentNum;
    }

    public void setTopNum(int topNum) {
        this.topNum = topNum;
    }

    public void setDigged(boolean digged) {
        isDigged = digged;
    }

    public boolean isGif() {
        return isGif;
    }

    public void setGif(boolean gif) {
        isGif = gif;
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public String getPlayUrl() {
        return playUrl;
    }

    public void setPlayUrl(String playUrl) {
        this.playUrl = playUrl;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    public int getJumpType() {
        return jumpType;
    }

    public void setJumpType(int jumpType) {
        this.jumpType = jumpType;
    }

    public int getVideoType() {
        return videoType;
    }

    public void setVideoType(int videoType) {
        this.videoType = videoType;
    }

    public String getVid() {
        return vid;
    }

    public void setVid(String vid) {
        this.vid = vid;
    }

    public int getImgWidth() {
        return imgWidth;
    }

    public void setImgWidth(int imgWidth) {
        this.imgWidth = imgWidth;
    }

    public int getImgHeight() {
        return imgHeight;
    }

    public void setImgHeight(int imgHeight) {
        this.imgHeight = imgHeight;
    }

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public boolean isImgUseDefault() {
        return imgUseDefault;
    }

    public void setImgUseDefault(boolean imgUseDefault) {
        this.imgUseDefault = imgUseDefault;
    }

    public String getBigImageUrl() {
        return bigImageUrl;
    }

    public void setBigImageUrl(String bigImageUrl) {
        this.bigImageUrl = bigImageUrl;
    }

    /**
     * Returns 0 because the parcel holds only strings and ints, no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here is the parcel layout that EssayItem(Parcel) reads back: strings first,
     * then ints.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.account);
        dest.writeString(this.vid);
        dest.writeString(this.avatar);
        dest.writeString(this.nickname);
        dest.writeString(this.content);
        dest.writeString(this.imageUrl);
        dest.writeString(this.bigImageUrl);
        dest.writeString(this.playUrl);
        dest.writeString(this.sourceUrl);
        dest.writeString(this.time);
        dest.writeInt(this.jumpType);
        dest.writeInt(this.videoType);
        dest.writeInt(this.viewType);
        dest.writeInt(this.topNum);
        dest.writeInt(this.commentNum);
        // Booleans are written as 1 or 0 because they are read back by comparing with 1.
        dest.writeInt(this.isDigged ? 1 : 0);
        dest.writeInt(this.isGif ? 1 : 0);
        dest.writeInt(this.imgUseDefault ? 1 : 0);
        dest.writeInt(this.imgWidth);
        dest.writeInt(this.imgHeight);
        dest.writeInt(this.category);
    }

    /**
     * Used by the parser, which then sets fields one by one; unset fields keep their declared
     * defaults.
     */
    public EssayItem() {
    }

    /**
     * Reads must follow writeToParcel's order exactly; one skipped or swapped read shifts every
     * field after it.
     */
    public EssayItem(Parcel in) {
        this.id = in.readString();
        this.account = in.readString();
        this.vid = in.readString();
        this.avatar = in.readString();
        this.nickname = in.readString();
        this.content = in.readString();
        this.imageUrl = in.readString();
        this.bigImageUrl = in.readString();
        this.playUrl = in.readString();
        this.sourceUrl = in.readString();
        this.time = in.readString();
        this.jumpType = in.readInt();
        this.videoType = in.readInt();
        this.viewType = in.readInt();
        this.topNum = in.readInt();
        this.commentNum = in.readInt();
        // Any value other than 1 reads as false.
        this.isDigged = in.readInt() == 1;
        this.isGif = in.readInt() == 1;
        this.imgUseDefault = in.readInt() == 1;
        this.imgWidth = in.readInt();
        this.imgHeight = in.readInt();
        this.category = in.readInt();
    }

    /**
     * Android looks up this static CREATOR field to rebuild EssayItem objects, for example from
     * Intent extras or Bundles.
     */
    public static final Parcelable.Creator<EssayItem> CREATOR = new Parcelable.Creator<EssayItem>() {
        public EssayItem createFromParcel(Parcel source) {
            return new EssayItem(source);
        }

        // The array holds only nulls; the framework fills it.
        public EssayItem[] newArray(int size) {
            return new EssayItem[size];
        }
    };
}
