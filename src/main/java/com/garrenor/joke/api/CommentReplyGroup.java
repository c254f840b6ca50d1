/*
 * Holds a parsed comment-reply response; errCode starts at -1 until the parser sets 0.
 */
package com.garrenor.joke.api;

import java.util.ArrayList;

public class CommentReplyGroup {
    public int errCode = -1;
    public EssayItem essayItem;
    public ArrayList<CommentItem> commentList;
}
