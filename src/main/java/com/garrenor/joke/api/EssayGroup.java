/*
 * Result of parsing one page of essays: the server's error code and message, whether more pages
 * exist, how many items are new, the parsed list, and the raw "cache" JSON array text that
 * DataLoadManager.preLoad stores. Only ParseManager fills it; unset fields keep their defaults.
 */
package com.garrenor.joke.api;

import java.util.ArrayList;

public class EssayGroup {
    /**
     * Stays -1 when the response lacks an errCode key, and is forced to -1 when the body is not
     * JSON.
     */
    private int errCode = -1;
    private String errMsg;
    private boolean hasMore = false;
    /**
     * Null when the response had no "items" key; an empty list when the key held no usable
     * objects.
     */
    private ArrayList<EssayItem> essayList;
    /**
     * Null unless the response carried a non-empty "cache" array.
     */
    private String needCacheData;
    private int newCount = 0;

    public int getErrCode() {
        return errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public ArrayList<EssayItem> getEssayList() {
        return essayList;
    }

    public void setErrCode(int errCode) {
        this.errCode = errCode;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public void setEssayList(ArrayList<EssayItem> essayList) {
        this.essayList = essayList;
    }

    public boolean isHasMore() {
        return hasMore;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public String getNeedCacheData() {
        return needCacheData;
    }

    public void setNeedCacheData(String needCacheData) {
        this.needCacheData = needCacheData;
    }

    public int getNewCount() {
        return newCount;
    }

    public void setNewCount(int newCount) {
        this.newCount = newCount;
    }
}
