/*
 * Holds one parsed page of comments and whether another page follows.
 */
package com.garrenor.joke.api;

import java.util.ArrayList;

/**
 * one page of get_comment.php. list stays null when the reply has no "data" array
 */
public class CommentGroup {
    /**
     * False unless set, so a page the parser did not mark ends paging.
     */
    private boolean hasMore = false;
    private ArrayList<CommentItem> list;

    public boolean isHasMore() {
        return hasMore;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public ArrayList<CommentItem> getList() {
        return list;
    }

    public void setList(ArrayList<CommentItem> list) {
        this.list = list;
    }
}
