/*
 * Builds a bottom-sheet share menu for an Activity and routes each tapped target to the matching
 * share API. The constructor fixes the item list once, while show() rebuilds the view, grid
 * adapter and listeners on a fresh Dialog each time. installListener() turns a tap into either the
 * item's own click handler or a switch on the item id. That switch fills a share API from the
 * item's ShareInfo, falling back to the dialog's. Each handled tap closes the menu with dismiss(),
 * which also clears the Dialog so the next show() starts over.
 */
package com.garrenor.joke.share;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.garrenor.joke.R;
import com.garrenor.lib.AppConfig;

import java.util.ArrayList;

public class ShareDialog {
    /**
     * Used for the Dialog, inflation, resources, every share API and every Toast, so it must stay
     * valid while the menu or a share is in progress.
     */
    private Activity activity;

    /**
     * Null whenever the menu has been dismissed through dismiss(); show() recreates it.
     */
    private Dialog shareGroupdlg;
    private RelativeLayout mRootLayout;
    /**
     * Default content for every target; an item's own ShareInfo, when set, replaces it for that
     * tap.
     */
    private ShareInfo shareInfo;

    private GridView shareListView;
    private ShareListAdapter groupAdapter;
    /**
     * Built once in the constructor; its index must match the grid position, since clicks look
     * items up by position.
     */
    private ArrayList<ShareItem> groupList;
    private ImageView share_cut_event;

    public ShareDialog(Activity activity, ShareInfo shareInfo) {
        super();

        this.activity = activity;
        this.shareInfo = shareInfo;

        // The order here is the order on screen: WeChat friend and circle first when WeChat is
        // installed, then Sina Weibo, QZone, mobile QQ and Tencent Weibo. That gives 6 items with
        // WeChat or 4 without.
        groupList = new ArrayList<ShareItem>();
        if (WXShareAPI.isInstallWeixin(activity)) {
            groupList.add(new ShareItem(ShareType.SHARE_TO_WEIXIN_FRIEND, R.drawable.share_weixin_icon, activity
					.getResources().getString(R.string.share_weixin_friend)));
			groupList.add(new ShareItem(ShareType.SHARE_TO_WEIXIN_CIRCLE, R.drawable.share_friends_icon, activity
					.getResources().getString(R.string.share_weixin_circel)));
        }
        groupList.add(new ShareItem(ShareType.SHARE_TO_SINA_BLOG, R.drawable.share_sina_icon, activity.getResources()
                .getString(R.string.share_sina_blog)));
        groupList.add(new ShareItem(ShareType.SHARE_TO_QZONE, R.drawable.share_qzone_icon, activity.getResources()
                .getString(R.string.share_qzone)));
        groupList.add(new ShareItem(ShareType.SHARE_TO_MOBLEQQ, R.drawable.share_qq_icon, activity.getResources()
                .getString(R.string.share_mobile_qq)));
        groupList.add(new ShareItem(ShareType.SHARE_TO_TENCENT_BLOG, R.drawable.share_weibo_icon, activity.getResources()
                .getString(R.string.share_qq_weibo)));
    }

    /**
     * Any open instance is closed first, so repeated calls never stack two menus, and a new view
     * and adapter are inflated each time. Any exception from the steps below is caught and
     * dropped, which can leave the menu unshown.
     */
    public void show() {
        try {
            if (shareGroupdlg != null) {
                dismiss();
            }
            // Always true after the dismiss() above, which nulls the field.
            if (shareGroupdlg == null) {
                shareGroupdlg = new Dialog(activity, R.style.MMTheme_DataSheet);
            }
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            mRootLayout = (RelativeLayout) inflater.inflate(R.layout.view_share_list_black, null);
            mRootLayout.setMinimumWidth(10000);

            // Showing is skipped for a finishing Activity, and an exception from show() is
            // dropped; the setup below still runs on the Dialog either way.
            if (!activity.isFinishing()) {
                try {
                    shareGroupdlg.show();
                } catch (Exception e) {
                }
            }

            share_cut_event = (ImageView) mRootLayout.findViewById(R.id.share_cut_event);
            shareListView = (GridView) mRootLayout.findViewById(R.id.share_grid);
            // The column count depends on how many items survived the WeChat check; see
            // setShareListColumnSize.
            setShareListColumnSize(groupList.size());
            // Must follow the two findViewById calls above, because the listeners are attached to
            // those views.
            installListener();

            groupAdapter = new ShareListAdapter(activity, shareListView, R.layout.view_share_list_item);
            groupAdapter.setAppList(groupList);
            shareListView.setAdapter(groupAdapter);

            // The content is set on the window after show(); the attributes below then make the
            // window take the full width and sit at the bottom.
            Window w = shareGroupdlg.getWindow();
            w.setContentView(mRootLayout);
            WindowManager.LayoutParams lp = w.getAttributes();
            lp.x = 0;
            lp.y = -1000;
            lp.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.BOTTOM;
            // Applies the edited attributes to the already shown window so the bottom placement
            // takes effect.
            shareGroupdlg.onWindowAttributesChanged(lp);
            // The back key and outside taps close the menu without going through dismiss(), so
            // shareGroupdlg stays non-null until the next show() or dismiss().
            shareGroupdlg.setCancelable(true);
            shareGroupdlg.setCanceledOnTouchOutside(true);
        } catch (Exception e) {

        }

    }

    /**
     * Wires the close button and grid taps. groupList, shareInfo and activity are read at tap
     * time, not when the listeners are installed.
     */
    private void installListener() {
        share_cut_event.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        shareListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ShareItem shareItem = groupList.get(position);
                // An item with its own click handler bypasses the built-in targets: the menu
                // closes first, then the handler runs with the tapped view.
                if (shareItem.getOnClickListener() != null) {
                    dismiss();
                    shareItem.getOnClickListener().onClick(view);
                } else {

                    // Per-item content wins over the dialog-wide shareInfo; when neither is set,
                    // nowShareInfo is null.
                    ShareInfo nowShareInfo = shareInfo;
                    if (shareItem.getShareInfo() != null) {
                        nowShareInfo = shareItem.getShareInfo();
                    }

                    switch (shareItem.getId()) {
                        // Only the two WeChat branches check nowShareInfo for null; when it is
                        // null they share nothing but still close the menu.
                        case ShareType.SHARE_TO_WEIXIN_FRIEND: {
                            if (nowShareInfo != null) {
                                WXShareAPI wxShareApi = new WXShareAPI(activity);
                                wxShareApi
                                        .setShareInfo(nowShareInfo.getTitle(), nowShareInfo.getSummary(),
                                                nowShareInfo.getImgUrl(), nowShareInfo.getJumpUrl());
                                // For WeChat only failure is shown to the user, while success and
                                // cancel stay silent. The failure tip is looked up with key
                                // share_wx_friend and the share_failed string.
                                wxShareApi.share(ShareType.SHARE_TO_WEIXIN_FRIEND, new ShareAPI.OnShareListener() {

                                    @Override
                                    public void onShareSuccess() {

                                    }

                                    @Override
                                    public void onShareFailed() {
                                        Toast.makeText(
                                                activity,
                                                AppConfig.getConfigTips("share_wx_friend",
                                                        R.string.share_failed), Toast.LENGTH_SHORT)
                                                .show();
                                    }

                                    @Override
                                    public void onShareCanceled() {

                                    }
                                });

                            }
                            // The menu closes right after the share starts, without waiting for
                            // its result; the callbacks fire later and only show Toasts against
                            // activity.
                            dismiss();
                            break;
                        }
                        case ShareType.SHARE_TO_WEIXIN_CIRCLE: {
                            if (nowShareInfo != null) {
                                WXShareAPI wxShareApi = new WXShareAPI(activity);
                                wxShareApi
                                        .setShareInfo(nowShareInfo.getTitle(), nowShareInfo.getSummary(),
                                                nowShareInfo.getImgUrl(), nowShareInfo.getJumpUrl());
                                // Same flow as the friend case, with the circle type, the
                                // share_wx_circle key and the share_circle_failed string.
                                wxShareApi.share(ShareType.SHARE_TO_WEIXIN_CIRCLE, new ShareAPI.OnShareListener() {

                                    @Override
                                    public void onShareSuccess() {
                                    }

                                    @Override
                                    public void onShareFailed() {
                                        Toast.makeText(
                                                activity,
                                                AppConfig.getConfigTips("share_wx_circle",
                                                        R.string.share_circle_failed), Toast.LENGTH_SHORT)
                                                .show();
                                    }

                                    @Override
                                    public void onShareCanceled() {
                                    }
                                });
                            }
                            dismiss();
                            break;
                        }
                        // QZone reports success and failure with the same share_wb_suc and
                        // share_wb_failed tip keys as the Weibo branches.
                        case ShareType.SHARE_TO_QZONE: {
                            final QZoneShareApi qzoneShareApi = new QZoneShareApi(activity);
                            qzoneShareApi
                                    .setShareInfo(nowShareInfo.getTitle(), nowShareInfo.getSummary(),
                                            nowShareInfo.getImgUrl(), nowShareInfo.getJumpUrl());
                            // The callbacks arrive through the Handler that QZoneShareApi created
                            // on this click's UI thread, so the Toasts run on the main thread.
                            qzoneShareApi.share(new ShareAPI.OnShareListener() {
                                @Override
                                public void onShareSuccess() {
                                    Toast.makeText(
                                            activity,
                                            AppConfig.getConfigTips("share_wb_suc", R.string.share_suc),
                                            Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onShareFailed() {
                                    Toast.makeText(
                                            activity,
                                            AppConfig
                                                    .getConfigTips("share_wb_failed", R.string.share_failed),
                                            Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onShareCanceled() {
                                }
                            });
                            dismiss();
                            break;
                        }
                        // Sina Weibo shows a Toast for both success and failure and stays silent
                        // on cancel.
                        case ShareType.SHARE_TO_SINA_BLOG: {
                            final WBShareApi wbShareApi = new WBShareApi(activity);
                            wbShareApi
                                    .setShareInfo(nowShareInfo.getTitle(), nowShareInfo.getSummary(),
                                            nowShareInfo.getImgUrl(), nowShareInfo.getJumpUrl());
                            wbShareApi.share(0, new ShareAPI.OnShareListener() {
                                @Override
                                public void onShareSuccess() {
                                    Toast.makeText(
                                            activity,
                                            AppConfig.getConfigTips("share_wb_suc", R.string.share_suc),
                                            Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onShareFailed() {
                                    Toast.makeText(
                                            activity,
                                            AppConfig
                                                    .getConfigTips("share_wb_failed", R.string.share_failed),
                                            Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onShareCanceled() {
                                }
                            });
                            dismiss();
                            break;
                        }
                        // Tencent Weibo follows the same Toast pattern as the Sina branch.
                        case ShareType.SHARE_TO_TENCENT_BLOG: {
                            final TWBShareApi twbShareApi = new TWBShareApi(activity);
                            twbShareApi
                                    .setShareInfo(nowShareInfo.getTitle(), nowShareInfo.getSummary(),
                                            nowShareInfo.getImgUrl(), nowShareInfo.getJumpUrl());
                            twbShareApi.share(new ShareAPI.OnShareListener() {
                                @Override
                                public void onShareSuccess() {
                                    Toast.makeText(
                                            activity,
                                            AppConfig.getConfigTips("share_wb_suc", R.string.share_suc),
                                            Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onShareFailed() {
                                    Toast.makeText(
                                            activity,
                                            AppConfig
                                                    .getConfigTips("share_wb_failed", R.string.share_failed),
                                            Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onShareCanceled() {
                                }
                            });
                            dismiss();
                            break;
                        }
                        // Mobile QQ may start a QQ login inside QQShareApi first. A failed login
                        // surfaces here as onShareFailed with a Toast, and a cancelled one as a
                        // silent onShareCanceled.
                        case ShareType.SHARE_TO_MOBLEQQ: {
                            final QQShareApi qqShareApi = new QQShareApi(activity);
                            qqShareApi
                                    .setShareInfo(nowShareInfo.getTitle(), nowShareInfo.getSummary(),
                                            nowShareInfo.getImgUrl(), nowShareInfo.getJumpUrl());
                            qqShareApi.share(0, new ShareAPI.OnShareListener() {
                                @Override
                                public void onShareSuccess() {
                                    Toast.makeText(
                                            activity,
                                            AppConfig.getConfigTips("share_wb_suc", R.string.share_suc),
                                            Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onShareFailed() {
                                    Toast.makeText(
                                            activity,
                                            AppConfig
                                                    .getConfigTips("share_wb_failed", R.string.share_failed),
                                            Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onShareCanceled() {
                                }
                            });
                            dismiss();
                            break;
                        }
                        // An unmatched id leaves the menu open, since no dismiss() runs on this
                        // path.
                        default:
                            break;
                    }
                }
            }
        });
    }


    /**
     * Worked cases: 4 items (no WeChat) give 4 columns in one row, and 6 items give 3 columns in
     * two rows. One or two items still use 3 columns. Above 8 items no call is made, and the
     * GridView keeps whatever column count it already had.
     */
    private void setShareListColumnSize(int groupSize) {
        if (groupSize < 3) {
            shareListView.setNumColumns(3);
        } else if (groupSize == 3 || groupSize == 4) {
            shareListView.setNumColumns(groupSize);
        } else if (groupSize > 4 && groupSize <= 6) {
            shareListView.setNumColumns(3);
        } else if (groupSize > 6 && groupSize <= 8) {
            shareListView.setNumColumns(4);
        }
    }


    /**
     * hide, cancel and dismiss run in that order on the same Dialog, then the field is nulled.
     * With the field already null the call does nothing, so every click branch can call it again.
     */
    public void dismiss() {
        if (shareGroupdlg != null) {
            shareGroupdlg.hide();
            shareGroupdlg.cancel();
            shareGroupdlg.dismiss();
            shareGroupdlg = null;
        }
    }

}
