/*
 * Shows one joke's detail page, with the comment list built by CommentViewController placed in a
 * container. When the launching Intent already carries the EssayItem, the activity renders it as a
 * list header using a video or image/text view controller. When only the id is passed, the list
 * controller reports load states through OnLoadStateListener, and the activity switches its own
 * loading, error and empty overlays. parseIntent must run before initView, which reads essayId,
 * essayItem and isAutoScroll. uiHandler must also exist before initView, because the header
 * controllers receive it for opening full-size images. Loading starts only through a runnable
 * posted after the views are built.
 */
package com.garrenor.joke.comment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrenor.joke.ImageTxtViewController;
import com.garrenor.joke.ItemViewControllerFactory;
import com.garrenor.joke.R;
import com.garrenor.joke.SlideActivity;
import com.garrenor.joke.SwitchPageUtils;
import com.garrenor.joke.VideoViewController;
import com.garrenor.joke.api.EssayItem;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Config;
import com.garrenor.lib.PraiseUtils;
import com.garrenor.utils.DialogUtils;

/*****************************************************
 * 段子详情页面
 *******************************************************/
public class CommentListActivity extends SlideActivity {
    /**
     * Intent extra key for a Parcelable EssayItem; when it is present the item becomes the list
     * header and the activity skips its own loading overlays.
     */
    public final static String DATA = "data";
    public static final String ESSAY_ID = "essay_id";/* 传递内容id的标志 */
    /**
     * Intent extra key for a boolean that enables scrolling to the first comment; parseIntent
     * treats a missing extra as true.
     */
    public static final String AUTO_SCROLL = "AUTO_SCROLL";
    private String essayId;
    private EssayItem essayItem;
    private boolean isAutoScroll = true;/* 是否自动滚动 */
    /**
     * Main-thread handler shared with the header controllers; a message with what 11 and an
     * EssayItem in obj opens the full-image dialog.
     */
    private Handler uiHandler;

    private RelativeLayout layoutCommentList;

    private CommentViewController commentViewController = null;
    private LinearLayout layoutError;
    private LinearLayout layoutLoading;
    private LinearLayout layoutEmpty;
    private RelativeLayout layoutWait;
    private RelativeLayout layoutBg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, because Android rejects window features requested
        // after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // If the layout cannot be inflated, the activity closes at once instead of running on with
        // missing views.
        try {
            setContentView(R.layout.activity_comment_list);
        } catch (Throwable e) {
            finish();
            return;
        }
        parseIntent();
        // 用handler来显示大图
        uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Only code 11 is handled; any other message code is ignored, and a null obj shows
                // nothing.
                switch (msg.what) {
                    case 11: {
                        EssayItem essayItem = (EssayItem) msg.obj;
                        if (essayItem != null) {
                            DialogUtils.showFullImageDlg(CommentListActivity.this, essayItem.getImageUrl(),
                                    essayItem.getBigImageUrl());
                        }
                    }
                    break;
                }
            }
        };
        if (essayItem != null) {
            // 已传入段子数据，将段子加入头部，不需要自己处理进度条
            initView(false);
        } else {
            // 没有段子数据，需要自己处理进度条
            initView(true);
        }

        initTitleBar(R.string.comment);
    }

    private void parseIntent() {
        Intent intent = getIntent();
        essayId = intent.getStringExtra(ESSAY_ID);
        essayItem = intent.getParcelableExtra(DATA);
        // A missing AUTO_SCROLL extra falls back to true, so auto-scroll is on unless the caller
        // turns it off.
        isAutoScroll = intent.getBooleanExtra(AUTO_SCROLL, true);
    }

    /**
     * 初始化视图
     *
     * @param isShowLoading 是否需要自己处理进度条的显示隐藏
     */
    private void initView(boolean isShowLoading) {

        // Tip views are looked up first, because the load-state callbacks and showSuc below write
        // to these fields.
        initTipsView();

        /* 获取布局容器 */
        layoutCommentList = (RelativeLayout) findViewById(R.id.commentListContainer);

        // 初始化view与加载数据分开
        commentViewController = new CommentViewController(this, essayId, true,
                isShowLoading);
        View v = commentViewController.getView();
        layoutCommentList.addView(v);

        // 是否由自己控制显示进度条，如果是，则监听状态改变的回调方法并处理进度条
        if (isShowLoading) {
            // Each load state maps to exactly one overlay method, so the overlays follow the
            // controller's loading, error, empty and list states.
            commentViewController.setOnLoadStateListener(new CommentViewController.OnLoadStateListener() {

                @Override
                public void onLoading() {
                    showLoadingView();
                }

                @Override
                public void onError() {
                    showErrorView();
                }

                @Override
                public void onEmpty() {
                    showEmptyView();
                }

                @Override
                public void onShowList() {
                    showSuc();
                }
            });
        }

        /* 如果不需要自己显示进度条的话，那么在将段子加入头部 */
        if (!isShowLoading) {
            // The overlays are hidden up front here; essayItem is non-null in this branch because
            // initView(false) is only called when it was set.
            showSuc();

            /* 段子显示的View控制器 */
            if (essayItem.getViewType() == ItemViewControllerFactory.IMAGE_VIDEO_VIEW_TYPE) {
                final VideoViewController videoViewController;
                videoViewController = new VideoViewController(this, v, uiHandler);
                videoViewController.inflateDetailView(essayItem.getViewType(),
                        this.getLayoutInflater());
                videoViewController.fillDataToView(essayItem.getViewType(),
                        videoViewController.viewHolder, essayItem, 0);
                commentViewController.addHeadView(videoViewController.view);
                VideoViewController.showImage(videoViewController.view, essayItem,
                        0);
                // Keeps the header in step with praises announced through PraiseUtils. When the
                // notified id matches this item, it is marked digged, topNum goes up by one (for
                // example 12 to 13) and the header is refilled.
                PraiseUtils.OnEssayPraiseClickListener onListener = new PraiseUtils.OnEssayPraiseClickListener() {

                    @Override
                    public void onPraiseClick(String essayId) {
                        if (essayId != null && essayId.equals(essayItem.getId())) {
                            essayItem.setDigged(true);
                            essayItem.setTopNum(essayItem.getTopNum() + 1);
                            videoViewController.fillDataToView(essayItem.getViewType(),
                                    videoViewController.viewHolder, essayItem, 0);

                        }
                    }
                };

                PraiseUtils.registerEssayPraiseClickListener(onListener);

            } else {
                final ImageTxtViewController imageTxtViewController;
                imageTxtViewController = new ImageTxtViewController(this, v, uiHandler);
                imageTxtViewController.inflateDetailView(essayItem.getViewType(),
                        this.getLayoutInflater());
                imageTxtViewController.fillDataToView(essayItem.getViewType(),
                        imageTxtViewController.viewHolder, essayItem, 0);

                // The cast assumes the image/text controller's holder is an ImageTxtViewHolder,
                // which exposes the praise and comment buttons used below.
                final ImageTxtViewController.ImageTxtViewHolder imageViewHolder = (ImageTxtViewController.ImageTxtViewHolder) imageTxtViewController.viewHolder;

                imageViewHolder.btnDigg.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // An item already praised does nothing. Otherwise the label shows the
                        // count plus one before the model changes (topNum 7 shows 8, then becomes
                        // 8), and the button is disabled against a second count. PraiseUtils then
                        // records the id and notifies registered listeners.
                        if (!essayItem.isDigged()) {
                            imageViewHolder.diggAnimation.setVisibility(View.VISIBLE);
                            imageViewHolder.diggAnimation.start();
                            imageViewHolder.btnDigg.setText((essayItem.getTopNum() + 1) + "");
                            imageViewHolder.btnDigg.setEnabled(false);
                            essayItem.setDigged(true);
                            essayItem.setTopNum(essayItem.getTopNum() + 1);
                            PraiseUtils.setHasPraise(essayItem.getId());
                            PraiseUtils.notifyEssayPraise(essayItem.getId());
                        }
                    }
                });

                // Opens the write-comment page for this essay, with the two trailing arguments
                // left null.
                imageViewHolder.btnComment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        SwitchPageUtils.goWriteCommentActivity(CommentListActivity.this, essayId, null, null);
                    }
                });

                commentViewController.addHeadView(imageTxtViewController.view);
                // The image width is the screen width minus 30 dp passed through AppUtils.dip2px;
                // if that yields 90 px on a 1080 px wide screen, the image gets 990 px.
                int imgWidth = Config.getScreenWidth() - AppUtils.dip2px(CommentListActivity.this, 30.0F);
                ImageTxtViewController.showImage(imageTxtViewController.view, essayItem,
                        imgWidth);
            }
        }

        // showFirstCommentItem acts only when a header item exists, so without an EssayItem this
        // flag has no effect.
        if (isAutoScroll) {
            showFirstCommentItem();
        }
        // Posting defers initData until after onCreate returns, so the header, the state listener
        // and the tip views are all set up before loading begins.
        uiHandler.post(new Runnable() {

            @Override
            public void run() {
                commentViewController.initData();

            }
        });

    }

    /**
     * 自动滚动到第一条评论
     */
    private void showFirstCommentItem() {
        if (essayItem != null) {
            commentViewController.showFirstView();
        }
    }

    private void initTipsView() {
        layoutBg = (RelativeLayout) findViewById(R.id.layout_bg);
        layoutEmpty = (LinearLayout) findViewById(R.id.layout_empty);
        TextView emptyView = (TextView) findViewById(R.id.empty_tv);
        emptyView.setText(R.string.comment_data_empty);
        layoutWait = (RelativeLayout) findViewById(R.id.layout_wait);
        layoutError = (LinearLayout) findViewById(R.id.layout_error);
        layoutLoading = (LinearLayout) findViewById(R.id.layout_loading);
        // Tapping the error overlay retries the load by calling initData again.
        layoutError.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                commentViewController.initData();
            }
        });
        // The empty overlay and the write button both open the comment editor for essayId.
        layoutEmpty.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                SwitchPageUtils.goWriteCommentActivity(CommentListActivity.this, essayId, null, null);
            }
        });
        Button btnWrite = (Button) findViewById(R.id.btnWrite);
        btnWrite.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SwitchPageUtils.goWriteCommentActivity(CommentListActivity.this, essayId, null, null);
            }
        });
    }

    // 显示进度条
    private void showLoadingView() {
        // Loading state: background, wait container and spinner visible, empty and error views
        // hidden; each view is null-checked because findViewById returns null when the id is
        // absent.
        if (layoutBg != null) {
            layoutBg.setVisibility(View.VISIBLE);
        }
        if (layoutEmpty != null) {
            layoutEmpty.setVisibility(View.INVISIBLE);
        }
        if (layoutWait != null) {
            layoutWait.setVisibility(View.VISIBLE);
        }

        if (layoutError != null) {
            layoutError.setVisibility(View.INVISIBLE);
        }

        if (layoutLoading != null) {
            layoutLoading.setVisibility(View.VISIBLE);
        }

    }

    // 显示错误界面
    private void showErrorView() {
        // Error state: like loading, but the error view is shown and the spinner hidden, and the
        // error view then takes retry taps.
        if (layoutBg != null) {
            layoutBg.setVisibility(View.VISIBLE);
        }
        if (layoutEmpty != null) {
            layoutEmpty.setVisibility(View.INVISIBLE);
        }
        if (layoutWait != null) {
            layoutWait.setVisibility(View.VISIBLE);
        }

        if (layoutError != null) {
            layoutError.setVisibility(View.VISIBLE);
        }

        if (layoutLoading != null) {
            layoutLoading.setVisibility(View.INVISIBLE);
        }
    }

    // 显示空数据界面
    private void showEmptyView() {
        // Empty state: background and empty view shown, wait container hidden; layoutError and
        // layoutLoading keep whatever visibility they had.
        if (layoutBg != null) {
            layoutBg.setVisibility(View.VISIBLE);
        }
        if (layoutEmpty != null) {
            layoutEmpty.setVisibility(View.VISIBLE);
        }
        if (layoutWait != null) {
            layoutWait.setVisibility(View.INVISIBLE);
        }
    }

    // 显示加载完成的界面
    private void showSuc() {
        // Success state: background, empty view and wait container are all hidden.
        if (layoutBg != null) {
            layoutBg.setVisibility(View.INVISIBLE);
        }
        if (layoutEmpty != null) {
            layoutEmpty.setVisibility(View.INVISIBLE);
        }
        if (layoutWait != null) {
            layoutWait.setVisibility(View.INVISIBLE);
        }
    }

}
