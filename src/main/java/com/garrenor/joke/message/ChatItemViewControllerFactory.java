/*
 * Maps a row view type to its controller: 0 gives ToMsgItemViewController, 1 gives
 * FromMsgItemViewController, and any other value returns null.
 */
package com.garrenor.joke.message;

import android.content.Context;
import android.os.Handler;

public class ChatItemViewControllerFactory {
    /**
     * These values are what getItemViewType returns and must stay within 0 to getViewTypeCount() -
     * 1.
     */
    public static final int NORMAL_MSG_TO = 0;
    public static final int NORMAL_MSG_FROM = 1;
    
    public static ChatItemViewController getItemViewController(int viewType,Context context,Handler handler){
        ChatItemViewController controller = null;
        switch (viewType) {
        case NORMAL_MSG_TO:
            controller = new ToMsgItemViewController(context,handler);
            break;
        case NORMAL_MSG_FROM:
            controller = new FromMsgItemViewController(context,handler);
            break;

        default:
            break;
        }

        return controller;
    }
}
