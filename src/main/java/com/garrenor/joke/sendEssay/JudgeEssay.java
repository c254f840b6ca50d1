/*
 * Screen where the user judges queued essays one at a time by liking, disliking, skipping or
 * reporting each, and each choice is sent through JudgeEssayModule.doOperate under the current id.
 * Items come from the static queue in JudgeEssayModule, so items left from an earlier visit are
 * shown first. When that queue is empty, a page is fetched from the id saved in preferences by the
 * last onDestroy. Two content panels alternate: the visible one holds the judged item (id) and the
 * hidden one is preloaded with the next (lastId). Each judgement turns the container edge-on,
 * swaps the panels and refills the panel now hidden, while noData marks that there was nothing to
 * refill it with.
 */
package com.garrenor.joke.sendEssay;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.image.utils.ImageViewHelper;
import com.garrenor.joke.JokeApplication;
import com.garrenor.joke.R;
import com.garrenor.joke.SlideActivity;
import com.garrenor.joke.api.EssayItem;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Config;
import com.garrenor.lib.PrefrencesUtils;
import com.garrenor.ui.ActionAnimView;
import com.garrenor.ui.SmilesTextView;
import com.garrenor.utils.AnimationUtils;
import com.garrenor.utils.DialogUtils;

import java.util.ArrayList;

public class JudgeEssay extends SlideActivity {

    /**
     * Preferences key for the id being judged when the screen closed; loadData falls back to it
     * while nothing has been judged in this visit.
     */
    private static final String LAST_JUDGE_ID = "last_judge_id";

    /**
     * Depth value handed to every Rotate3dAnimation, a third of the screen height: 640 on a screen
     * 1920 pixels tall.
     */
    private int depth;

    /**
     * Id of the item in the visible panel. Every like, dislike, skip and report is sent with it,
     * loadData fetches after it, and onDestroy saves it.
     */
    private String id;
    /**
     * Id of the item preloaded into the hidden panel; nextItem copies it into id as soon as a flip
     * starts.
     */
    private String lastId;

    /**
     * The view that turns during a flip; both panels swap inside it while it is edge-on.
     */
    private View mContainer;

    /**
     * Panel 1 views; showItem always fills and shows this panel, and each flip alternates it with
     * panel 2.
     */
    private LinearLayout layoutContent1;
    private SmilesTextView contentTv1;
    private RelativeLayout layoutImage1;
    private ImageView contentIv1;

    private LinearLayout layoutContent2;
    private SmilesTextView contentTv2;
    private RelativeLayout layoutImage2;
    private ImageView contentIv2;

    private RelativeLayout layoutBg;
    private LinearLayout layoutEmpty;
    private LinearLayout layoutError;
    private LinearLayout layoutLoading;
    private RelativeLayout layoutWait;

    /**
     * True when the hidden panel got no item, so a judgement cannot flip and must fetch or show
     * the empty view instead.
     */
    private boolean noData = false;

    /**
     * Width pictures are scaled to: the screen width less 8dp, e.g. 1056 px on a 1080 px screen
     * where 8dp is 24 px.
     */
    private int imgWidth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shenhe_duanzi);

        initTitleBar(R.string.judge);

        imgWidth = Config.getScreenWidth() - AppUtils.dip2px(this, 8);

        depth = Config.getScreenHeight() / 3;
        initView();
        initContentView();

        // A new visit may fetch again, even if a prefetch of an earlier visit came back empty.
        JudgeEssayModule.noMore = false;
        // Leftover items are shown without a request, and only an empty queue starts a fetch;
        // getItem may itself start a background prefetch.
        EssayItem item = JudgeEssayModule.getItem();
        if (item == null) {
            loadData();
        } else {
            showSuc();
            showItem(item);
        }
    }

    /**
     * Called after a fresh page is queued, or with the first item left from an earlier visit. The
     * first item goes into panel 1 and becomes the judged id, and the second is preloaded into
     * panel 2 as lastId. With a one-item page, panel 2 is cleared and noData is set.
     */
    private void showItem() {
        showItem(JudgeEssayModule.getItem());
    }

    private void showItem(EssayItem item) {
        if (item != null) {
            showSuc();
            // Panel 1 is the one shown, also when the queue ran out while panel 2 was in view.
            layoutContent1.setVisibility(View.VISIBLE);
            layoutContent2.setVisibility(View.GONE);
            // id is set only for a non-null item, so a null item leaves the previous id and panel
            // 1 untouched.
            showContent(item);
            id = item.getId();
        }
        // The next item is preloaded into panel 2; with the queue empty the panel is cleared and
        // noData keeps the next judgement from flipping to it.
        item = JudgeEssayModule.getItem();
        setContentView(contentTv2, layoutImage2, contentIv2, item);
        if (item != null) {
            lastId = item.getId();
            noData = false;
        } else {
            noData = true;
        }

    }

    private void showContent(EssayItem item) {
        setContentView(contentTv1, layoutImage1, contentIv1, item);
    }

    /**
     * Covers the panels with the loading overlay and asks for the page after the current id, or
     * after the saved id before anything is judged in this visit.
     */
    private void loadData() {
        showLoadingView();
        String id;
        if (!TextUtils.isEmpty(this.id)) {
            id = this.id;
        } else {
            id = PrefrencesUtils.getValueFromPrefrences(LAST_JUDGE_ID, "");
        }
        JudgeEssayModule.getEssay(id,
                new JudgeEssayModule.OnRequestListener() {

                    @Override
                    public void onSuccess(ArrayList<EssayItem> dataList) {
                        // A null or empty page means nothing is left to judge; the empty overlay
                        // then stays in place.
                        if (dataList != null && dataList.size() > 0) {
                            JudgeEssayModule.addItems(dataList);
                            showItem();
                        } else {
                            showEmptyView();
                        }
                    }

                    @Override
                    public void onFaield() {
                        showErrorView();
                    }
                });
    }

    private void initView() {

        mContainer = findViewById(R.id.mContener);

        // Report first asks for a reason; only picking an entry sends the report and moves on.
        findViewById(R.id.shenhe_report_layout).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showReportDlg(new DialogUtils.OnUpMentItemClickListener() {
                            @Override
                            public void onItemClick(String tag) {
                                nextItem();
                            }
                        });
                    }
                });
        // Skip, like and dislike each send their operation for the current id before nextItem
        // changes it.
        findViewById(R.id.shenhe_skip_layout).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        JudgeEssayModule.doOperate(id,
                                JudgeEssayModule.Operate.SKIP, 0);
                        nextItem();
                    }
                });

        // Like and dislike also play their button animation before the operation is sent.
        final ActionAnimView dingAnimation = (ActionAnimView) findViewById(R.id.digg_anim);
        final ActionAnimView caiAnimation = (ActionAnimView) findViewById(R.id.cai_anim);

        findViewById(R.id.shenhe_dingLayout).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dingAnimation.start();
                        JudgeEssayModule.doOperate(id,
                                JudgeEssayModule.Operate.DING, 0);

                        nextItem();
                    }
                });
        findViewById(R.id.shenhe_caiLayout).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        caiAnimation.start();
                        JudgeEssayModule.doOperate(id,
                                JudgeEssayModule.Operate.CAI, 0);

                        nextItem();
                    }
                });
        initTipsView();
    }

    /**
     * Moves on after a judgement. With an item in the hidden panel it starts a flip toward it and
     * makes lastId the judged id at once, although the panels swap about 500 ms later. With none,
     * it fetches again after the current id, or shows the empty view once a prefetch has found
     * nothing more.
     */
    private void nextItem() {
        if (noData) {
            if (JudgeEssayModule.noMore) {
                showEmptyView();
            } else {
                loadData();
            }
        } else {
            // The direction follows the visible panel: panel 1 flips with position 1 and panel 2
            // with -1, and SwapViews reads that sign to pick the panel to show.
            if (layoutContent1.getVisibility() == View.VISIBLE) {
                flipToPanel2(layoutContent1);
            } else if (layoutContent2.getVisibility() == View.VISIBLE) {
                flipToPanel1(layoutContent2);
            }
            this.id = this.lastId;
        }
    }

    private void initTipsView() {
        layoutBg = (RelativeLayout) findViewById(R.id.layout_bg);

        layoutEmpty = (LinearLayout) findViewById(R.id.layout_empty);

        TextView emptyText = (TextView) findViewById(R.id.empty_tv);
        emptyText.setText(R.string.judge_data_empty);

        layoutWait = (RelativeLayout) findViewById(R.id.layout_wait);

        layoutError = (LinearLayout) findViewById(R.id.layout_error);

        layoutLoading = (LinearLayout) findViewById(R.id.layout_loading);

        // An empty listener still makes the overlay clickable, so taps on it are consumed here and
        // go no further.
        layoutError.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        layoutEmpty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    /**
     * Covers the panels with the overlay and shows loading with error hidden; each show method
     * skips any view findViewById did not find.
     */
    private void showLoadingView() {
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

    /**
     * Same overlay as loading, but with the error view shown in place of the loading view.
     */
    private void showErrorView() {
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

    /**
     * Shows the empty message and hides layoutWait; the loading and error views keep the
     * visibility they had.
     */
    private void showEmptyView() {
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

    /**
     * Hides the overlay so the panels can be seen; loading and error views are left as they were.
     */
    private void showSuc() {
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

    /**
     * Offers four reasons and maps the label picked to a report type: the first three give 1, 2
     * and 3, and the last or any other label gives 0. The report goes out for the current id
     * before the caller's listener, here nextItem, runs.
     */
    private void showReportDlg(
            final DialogUtils.OnUpMentItemClickListener onUpMentItemClickListener) {

        final String seQing = getResources().getString(R.string.report_seqing);
        final String guanggao = getResources().getString(
                R.string.report_guanggao);
        final String zhengzhi = getResources().getString(
                R.string.report_zhengzhi);
        final String qita = getResources().getString(R.string.report_other);

        final String[] itemMenus = {seQing, guanggao, zhengzhi, qita};
        DialogUtils.showUpMenuDlg(JudgeEssay.this,
                getResources().getString(R.string.report), itemMenus,
                new DialogUtils.OnUpMentItemClickListener() {
                    @Override
                    public void onItemClick(String tag) {
                        int type = 0;
                        if (seQing.equals(tag)) {
                            type = 1;
                        } else if (guanggao.equals(tag)) {
                            type = 2;
                        } else if (zhengzhi.equals(tag)) {
                            type = 3;
                        }
                        JudgeEssayModule.doOperate(id,
                                JudgeEssayModule.Operate.REPORT, type);

                        if (onUpMentItemClickListener != null) {
                            onUpMentItemClickListener.onItemClick(tag);
                        }
                    }
                });
    }

    private void initContentView() {
        layoutContent1 = (LinearLayout) findViewById(R.id.layout_content1);
        contentTv1 = (SmilesTextView) findViewById(R.id.content_tv1);
        layoutImage1 = (RelativeLayout) findViewById(R.id.layout_image1);
        contentIv1 = (ImageView) findViewById(R.id.content_iv1);

        layoutContent2 = (LinearLayout) findViewById(R.id.layout_content2);
        contentTv2 = (SmilesTextView) findViewById(R.id.content_tv2);
        layoutImage2 = (RelativeLayout) findViewById(R.id.layout_image2);
        contentIv2 = (ImageView) findViewById(R.id.content_iv2);
    }

    /**
     * Fills one panel with item, or clears its text and image when item is null, leaving the image
     * area's visibility as it was. A bitmap returned at once is sized and set directly. Otherwise
     * a day or night placeholder is sized from the item's stated width and height, so the space
     * already fits the picture, and the download replaces it later.
     */
    private void setContentView(SmilesTextView contentTv,
                                final RelativeLayout layoutImage, final ImageView contentIv, EssayItem item) {
        if (item != null) {
            // Picture-only items hide the text view, but its text is still set so no older text
            // lingers.
            if (TextUtils.isEmpty(item.getContent())) {
                contentTv.setVisibility(View.GONE);
            } else {
                contentTv.setVisibility(View.VISIBLE);
            }
            contentTv.setText(item.getContent());
            final String url = item.getImageUrl();
            // Names the picture this panel waits for, so one that comes after the panel was
            // refilled is dropped.
            contentIv.setTag(url);
            if (!TextUtils.isEmpty(url)) {
                layoutImage.setVisibility(View.VISIBLE);
                final LinearLayout.LayoutParams imageParams = (LinearLayout.LayoutParams) layoutImage
                        .getLayoutParams();

                final RelativeLayout.LayoutParams contentParams = (RelativeLayout.LayoutParams) contentIv
                        .getLayoutParams();

                // A non-null return is used at once; when it is null, the placeholder below shows
                // until the listener receives the download.
                Bitmap bitmap = ImageDownLoader.getInstance().downloadImage(
                        url, new ImageDownLoader.OnImageLoaderListener() {

                            @Override
                            public void onImageLoader(final Bitmap bitmap, String url) {
                                if (bitmap != null && url.equals(contentIv.getTag())) {
                                    ImageViewHelper.setLayoutParam(layoutImage,
                                            imageParams, imgWidth,
                                            bitmap.getWidth(),
                                            bitmap.getHeight());

                                    // Fades the placeholder from 0.1 alpha to 0 over 130 ms, then
                                    // sets the real bitmap and fades it in over 500 ms.
                                    final AlphaAnimation mHideAnimation = new AlphaAnimation(
                                            0.1f, 0.0f);
                                    mHideAnimation.setDuration(130);
                                    mHideAnimation.setFillAfter(true);
                                    mHideAnimation
                                            .setAnimationListener(new Animation.AnimationListener() {

                                                @Override
                                                public void onAnimationStart(
                                                        Animation animation) {
                                                }

                                                @Override
                                                public void onAnimationRepeat(
                                                        Animation animation) {
                                                }

                                                @Override
                                                public void onAnimationEnd(
                                                        Animation animation) {
                                                    ImageViewHelper
                                                            .setImageData(
                                                                    bitmap,
                                                                    contentIv,
                                                                    contentParams,
                                                                    imgWidth);
                                                    AnimationUtils
                                                            .setShowAnimation(
                                                                    contentIv,
                                                                    500);
                                                }
                                            });
                                    // Cancels any fade still running on this view so the new one
                                    // starts from the beginning.
                                    contentIv.clearAnimation();
                                    contentIv.startAnimation(mHideAnimation);

                                }
                            }
                        });
                if (bitmap != null) {
                    ImageViewHelper.setLayoutParam(layoutImage, imageParams,
                            imgWidth, bitmap.getWidth(), bitmap.getHeight());
                    ImageViewHelper.setImageData(bitmap, contentIv,
                            contentParams, imgWidth);
                } else {
                    int resId = R.drawable.list_video_default_image;
                    // Any failure while loading or sizing the placeholder is caught, so the text
                    // still shows and the pending download can still fill the picture.
                    try {
                        Bitmap placeholder;
                        if (JokeApplication.isNightMode()) {
                            resId = R.drawable.night_list_video_default_image;
                        }
                        placeholder = ImageDownLoader.getInstance().loadImage(resId);

                        if (placeholder != null) {
                            ImageViewHelper.setLayoutParam(layoutImage,
                                    imageParams, imgWidth, item.getImgWidth(),
                                    item.getImgHeight());
                            ImageViewHelper.setImageData(placeholder, contentIv,
                                    contentParams, imgWidth);
                        }
                    } catch (Throwable e) {
                    }
                }
            } else {
                // No picture: the whole image area leaves the layout.
                layoutImage.setVisibility(View.GONE);
            }
        } else {
            // An empty queue leaves this panel blank; nextItem relies on noData, not on this
            // panel, to know there is nothing next.
            contentTv.setText("");
            contentIv.setTag(null);
            contentIv.setImageBitmap(null);
        }
    }

    /**
     * Starts the first half of a flip: the container turns from 0 to 90 degrees about its centre
     * over 500 ms and holds there, then DisplayNextView posts SwapViews for the second half.
     * position, 1 or -1, is passed along to choose the panel that appears.
     */
    private void applyRotation(int position, float start, float end) {
        // Find the center of the container
        final float centerX = mContainer.getWidth() / 2.0f;
        final float centerY = mContainer.getHeight() / 2.0f;

        // Create a new 3D rotation with the supplied parameter
        // The animation listener is used to trigger the next animation
        final Rotate3dAnimation rotation = new Rotate3dAnimation(start, end,
                centerX, centerY, true, depth);
        rotation.setDuration(500);
        rotation.setFillAfter(true);
        rotation.setAnimationListener(new DisplayNextView(position));

        mContainer.startAnimation(rotation);
    }

    /**
     * Both flips turn the same way; only the sign handed on decides which panel is shown.
     */
    public void flipToPanel2(View view) {
        applyRotation(1, 0, 90);
    }

    public void flipToPanel1(View view) {
        applyRotation(-1, 0, 90);
    }

    /**
     * This class listens for the end of the first half of the animation. It
     * then posts a new action that effectively swaps the views when the
     * container is rotated 90 degrees and thus invisible.
     */
    private final class DisplayNextView implements Animation.AnimationListener {
        private final int mPosition;

        private DisplayNextView(int position) {
            mPosition = position;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {

            // Posting runs the swap on a later pass of the container's message queue, after this
            // animation callback has returned.
            mContainer.post(new SwapViews(mPosition));
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    /**
     * This class is responsible for swapping the views and start the second
     * half of the animation.
     */
    private final class SwapViews implements Runnable {
        private final int mPosition;

        public SwapViews(int position) {
            mPosition = position;
        }

        /**
         * With position 1, panel 2 comes into view and panel 1, now hidden, is refilled; with -1
         * it is the reverse. The refill takes the next queued item and updates lastId and noData,
         * which lets nextItem flip again or fetch.
         */
        @Override
        public void run() {
            final float centerX = mContainer.getWidth() / 2.0f;
            final float centerY = mContainer.getHeight() / 2.0f;
            if (mPosition > -1) {
                layoutContent2.setVisibility(View.VISIBLE);
                layoutContent1.setVisibility(View.GONE);

                EssayItem item = JudgeEssayModule.getItem();
                setContentView(contentTv1, layoutImage1, contentIv1, item);
                if (item != null) {
                    lastId = item.getId();
                    noData = false;
                } else {
                    noData = true;
                }
            } else {

                layoutContent1.setVisibility(View.VISIBLE);
                layoutContent2.setVisibility(View.GONE);

                EssayItem item = JudgeEssayModule.getItem();

                setContentView(contentTv2, layoutImage2, contentIv2, item);
                if (item != null) {
                    lastId = item.getId();
                    noData = false;
                } else {
                    noData = true;
                }
            }

            // The second half runs from 270 to 360 degrees, starting edge-on like 90 and ending
            // face-on, so the new panel turns into view.
            final Rotate3dAnimation rotation = new Rotate3dAnimation(270, 360,
                    centerX, centerY, false, depth);
            rotation.setDuration(500);
            rotation.setFillAfter(true);
            mContainer.startAnimation(rotation);
        }
    }

    /**
     * Saves the judged id so that on a later visit with an empty queue, loadData asks for items
     * after it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!TextUtils.isEmpty(id)) {
            PrefrencesUtils.setValueToPrefrences(LAST_JUDGE_ID, id);
        }
    }
}
