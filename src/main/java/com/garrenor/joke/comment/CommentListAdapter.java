/*
 * Feeds a ListView with comment rows, or with a single placeholder row while the list is waiting
 * or empty. The state field, changed through setState, decides which is shown: only SUC with a
 * non-empty list renders real comments, each bound through a ViewHolder kept in the row's tag.
 * Placeholder rows are tagged with the shared waitTag, so recycling never treats them as comment
 * rows. Each comment row handles avatar taps, praise clicks that update the item and send a
 * request, and row taps that toggle a CommentUpPopWindow anchored on that row.
 */
package com.garrenor.joke.comment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.joke.JokeApplication;
import com.garrenor.joke.R;
import com.garrenor.joke.SwitchPageUtils;
import com.garrenor.joke.account.LoginManager;
import com.garrenor.joke.api.CommentItem;
import com.garrenor.joke.api.DataLoadManager;
import com.garrenor.lib.CommentUtils;
import com.garrenor.ui.ActionAnimView;
import com.garrenor.ui.CircularImageView;
import com.garrenor.ui.SmilesTextView;
import com.garrenor.utils.TimeUtils;

import java.util.ArrayList;

/*****************************************************
 * 评论列表适配器
 *******************************************************
 */
public class CommentListAdapter extends BaseAdapter {

    /**
     * State codes for setState. Any value other than SUC shows one placeholder row, and any value
     * other than WAIT uses emptyView for it.
     */
    public static int WAIT = 0;
    public static int EMPTY = 2;
    public static int SUC = 3;
    private int state = WAIT;
    private LayoutInflater inflater;
    private ListView listview;
    private View waitView, emptyView;
    private ArrayList<CommentItem> arraylist;
    private Context context;
    private View spaceView;
    private ViewHolder waitTag;/* 等待View的Tag处理 */
    private String essayId;

    public CommentListAdapter(ListView listview, ArrayList<CommentItem> arraylist,
                              Context context) {
        this.listview = listview;
        this.arraylist = arraylist;
        // The context must be an Activity, since it is cast here for the inflater and again when
        // opening a profile page.
        this.inflater = ((Activity) context).getLayoutInflater();
        this.context = context;
        // One shared instance; a row tagged with it is a placeholder and must be re-inflated
        // before it can show a comment.
        waitTag = new ViewHolder();
        // Fallback row, used while setExtraView has not supplied a wait or empty view.
        spaceView = new View(context);

    }

    /**
     * The essay id goes with praise requests and into the popup; it stays null until this is
     * called.
     */
    public void setEssayId(String essayId) {
        this.essayId = essayId;
    }

    @Override
    public int getCount() {
        // Every state other than SUC reports one row, the placeholder; in SUC the count is the
        // list size, so 5 comments give 5 rows.
        int size = 1;

        if (state == SUC) {
            size = arraylist.size();
            if (arraylist.size() == 0) {
                // An empty list in SUC shows one row, the empty view (getView), until comments are
                // added to it.
                size = 1;
            }
        }
        return size;
    }

    @Override
    public Object getItem(int position) {
        // Reads the list directly, so position must be a valid index; while the placeholder row is
        // shown the list may be empty.
        return arraylist.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * 获取内容显示View
     */
    @Override
    public View getView(int position, View row, ViewGroup viewGroup) {
        // 进度条显示和其他布局切换时需要显示不同的无数据和等待的显示View
        if (state != SUC || arraylist.size() == 0) {
            // WAIT uses waitView; EMPTY, SUC with no comments, and any other state use emptyView.
            if (state == WAIT) {
                row = waitView;
            } else {
                row = emptyView;
            }

            if (row == null) {
                // 防止刚刚开始的时候此值为空，就直接用一个空View
                row = spaceView;
            }
            // The shared tag marks this row as a placeholder for the recycling check in the
            // comment branch.
            row.setTag(waitTag);
            // 防止上面空点点击出现特效
            row.setOnClickListener(null);

        } else {
            /* 准备好ViewHolder，此处是最终数据显示 */
            final ViewHolder viewHolder;
            // A recycled placeholder is never reused for a comment, because it has none of the
            // comment child views and its tag is not a ViewHolder.
            if (row == null || row.getTag() == waitTag) {
                row = inflater.inflate(R.layout.list_item_essay_comment,
                        null);

                viewHolder = new ViewHolder();
                /* 获取ViewHolder里的内容，分别保存起来 */
                viewHolder.avatarIv = (CircularImageView) row
                        .findViewById(R.id.avatar);
                viewHolder.nickName = (TextView) row.findViewById(R.id.nickname);
                viewHolder.contentTv = (SmilesTextView) row
                        .findViewById(R.id.tv_content);
                viewHolder.dateTv = (TextView) row.findViewById(R.id.time);
                /* 赞布局 */
                viewHolder.diggAnim = (ActionAnimView) row.findViewById(R.id.digg_anim);
                viewHolder.btnDigg = (Button) row.findViewById(R.id.btn_digg);
                viewHolder.diggLayout = (RelativeLayout) row
                        .findViewById(R.id.layout_praise);
                /* 把ViewHolder对象设置进View里面 */
                row.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) row.getTag();
            }
            /* 从评论的Item里面取出相应的数据 */
            final CommentItem item = arraylist.get(position);
            final String account = item.getAccount();
            final String content = item.getContent();
            final String nickname = item.getNickname();
            final String avatar_url = item.getAvatarUrl();
            /* 显示在View上面 */
            viewHolder.nickName.setText(nickname);
            viewHolder.dateTv.setText(TimeUtils.formatTime(item.getDate()));

            // Listeners are set on every bind because a recycled row still carries those of the
            // item it showed before; an empty account leaves the avatar tap without effect.
            viewHolder.avatarIv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!account.equals("")) {
                        SwitchPageUtils.goPersonInfoActivity((Activity) context, account,
                                nickname, avatar_url);
                    }
                }
            });

            // 如果评论是被选中的,那么是加红文字
            if (item.isSelected()) {
                viewHolder.contentTv.setMultiText(content);
            } else {
                viewHolder.contentTv.setMultiTextForComment(content);
            }

            ImageDownLoader.loadImage(avatar_url, viewHolder.avatarIv,
                    R.drawable.default_person);

            /* 赞处理 */
            if (item.isDigged()) {
                viewHolder.btnDigg.setEnabled(false);
            } else {
                viewHolder.btnDigg.setEnabled(true);
            }
            viewHolder.btnDigg.setText(item.getPraiseNum() + " ");
            /* 赞的点击事件处理 */
            viewHolder.btnDigg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // The label shows praiseNum plus one (3 shows 4) before the item is updated,
                    // and the button is disabled. The praise is stored for the logged-in account,
                    // then the request goes out with the comment id and essayId.
                    if (!item.isDigged()) {
                        viewHolder.diggAnim.setVisibility(View.VISIBLE);
                        viewHolder.diggAnim.start();
                        viewHolder.btnDigg.setText((item.getPraiseNum() + 1) + "");
                        viewHolder.btnDigg.setEnabled(false);
                        item.setDigged(true);
                        item.setPraiseNum(item.getPraiseNum() + 1);
                        CommentUtils.setHasUp(LoginManager.getAccount(), item.getId());
                        // 发起UP请求
                        DataLoadManager.asycPraiseComment(item.getId(), essayId);
                    }
                }
            });
            // The whole praise area forwards to the button. performClick calls the listener even
            // on a disabled button, so the isDigged check is what prevents a second count.
            viewHolder.diggLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    viewHolder.btnDigg.performClick();
                }
            });
            // Tapping the row toggles the popup for this comment, passing this row's praise button
            // along with the item.
            row.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // 显示顶踩回复view
                    showCommentTipsView(arg0, item, viewHolder.btnDigg);
                }
            });
            // 设置相应的文字
            if (JokeApplication.isNightMode()) {
                // 红色穿透字还有普通段子正文字体颜色
                if (item.isSelected()) {
                    viewHolder.contentTv.setTextColor(Color.parseColor("#99f13641"));
                } else {
                    viewHolder.contentTv.setTextColor(Color.parseColor("#60ffffff"));
                }

            } else {
                // 红色穿透字还有普通段子正文字体颜色
                if (item.isSelected()) {
                    viewHolder.contentTv.setTextColor(Color.parseColor("#ddf13641"));
                } else {
                    viewHolder.contentTv.setTextColor(Color.parseColor("#ff333333"));
                }
            }
        }
        return row;

    }

    private CommentUpPopWindow commentUpPopWindow;

    // 显示顶踩回复窗口
    private void showCommentTipsView(View parentView, CommentItem item, Button btnUp) {
        // The popup is created on first use and then reused; a tap while it is showing only
        // dismisses it, so tapping another row closes it instead of moving it.
        if (commentUpPopWindow == null) {
            commentUpPopWindow = new CommentUpPopWindow(context);
        }
        if (commentUpPopWindow.isCommentPopWindowShowing()) {
            commentUpPopWindow.dismissCommentPopWindow();
        } else {
            commentUpPopWindow.setCommentInfo(essayId, item, btnUp);
            commentUpPopWindow.showCommentPopWindow(parentView);
        }
    }

    // 隐藏评论的弹出框
    public void hideCommentTipsView() {
        if (commentUpPopWindow != null && commentUpPopWindow.isCommentPopWindowShowing()) {
            commentUpPopWindow.dismissCommentPopWindow();
        }
    }

    /**
     * 设置该段子的评论状态
     *
     * @param state
     */
    public void setState(int state) {
        // notifyDataSetChanged makes the ListView call getCount and getView again, switching
        // between placeholder and comment rows.
        this.state = state;
        this.notifyDataSetChanged();
    }

    /**
     * 各个状态的View，设置加载等待的提示
     *
     * @param waitView
     * @param emptyView
     */
    public void setExtraView(View waitView, View emptyView) {
        // Either view may be null, in which case getView falls back to spaceView for that state.
        this.waitView = waitView;
        this.emptyView = emptyView;
    }

    /******************************************************
     * ViewHolder定义
     *******************************************************/
    class ViewHolder {
        private TextView dateTv;
        private CircularImageView avatarIv;
        private TextView nickName;
        private SmilesTextView contentTv;
        /* 赞相关 */
        private Button btnDigg;
        private ActionAnimView diggAnim;
        private RelativeLayout diggLayout;
    }

}
