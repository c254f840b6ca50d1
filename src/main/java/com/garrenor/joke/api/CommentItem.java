/*
 * Plain holder for one comment, filled field by field through its setters.
 */
package com.garrenor.joke.api;

/**
 * one comment from get_comment.php or get_reply_comment.php. selected marks the comment a reply
 * thread was opened for, and is set on the client only
 */
public class CommentItem {
    /**
     * Text fields stay null until set.
     */
    private String id;
    private String account;
    private String avatarUrl;
    private String content;
    private String date;
    private String nickname;
    /**
     * hot, digged and praiseNum start at false, false and 0 until set.
     */
    private boolean hot = false;
    private boolean digged = false;
    private int praiseNum = 0;
    private boolean selected = false;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public boolean isHot() {
        return hot;
    }

    public void setHot(boolean hot) {
        this.hot = hot;
    }

    public boolean isDigged() {
        return digged;
    }

    public void setDigged(boolean digged) {
        this.digged = digged;
    }

    public int getPraiseNum() {
        return praiseNum;
    }

    public void setPraiseNum(int praiseNum) {
        this.praiseNum = praiseNum;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
