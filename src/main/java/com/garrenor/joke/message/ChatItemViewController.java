/*
 * Base for one chat row: a subclass's inflateDetailView builds the layout and fills view and
 * viewHolder, then fillDataToView binds a MessageItem plus delete and resend callbacks. The
 * adapter keeps the controller as the row view's tag and reuses it for recycled views.
 */
package com.garrenor.joke.message;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrenor.ui.SmilesTextView;

public abstract class ChatItemViewController {
    public View view;
    public ItemViewHolder viewHolder;
    protected Context context;
    protected Handler mUiHandler;

    /**
     * Filled by the subclass during inflation; viewType records which layout was built.
     */
    public class ItemViewHolder {
        public TextView timeTv;
        public ImageView contentIv;
        public SmilesTextView conntentTv;
        public LinearLayout layoutContent;
        public int viewType;
    }

    /**
     * The handler may be null; ChatMsgViewAdapter passes null.
     */
    public ChatItemViewController(Context context, Handler handler) {
        this.context = context;
        mUiHandler = handler;
    }

    /**
     * 加载布局
     *
     * @param viewType 不同的类型加载不同的布局
     * @param inflater 布局加载器
     */
    public abstract void inflateDetailView(int viewType, LayoutInflater inflater);

    /**
     * @param viewHolder     viewholder视图
     * @param item           填充数据源
     * @param position       当前显示的item位置
     * @param onLongClick    删除消息的回调
     * @param onReSendClick  重发消息的回调
     */
    public abstract void fillDataToView(int viewType, ItemViewHolder viewHolder,
                                        MessageItem item, int position, View.OnClickListener onLongClick, ChatMsgViewAdapter.OnReSendMessage onReSendClick);
}
