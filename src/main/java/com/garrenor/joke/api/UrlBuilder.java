/*
 * Builds the GET URLs the app requests from its server. Most builders start from the shared root
 * in CgiRootfix, add an endpoint path and that endpoint's own query pairs, and then call
 * getCgiSubFix. getCgiSubFix adds the cached common pairs and the current screen size. Those
 * common pairs are held in static state that configParams fills, so configParams must run before
 * URLs are built, or the common part is empty. getEssayUrl starts from a URL the caller gives
 * instead of the root, and getShareUrl uses a fixed host with no common pairs.
 */
package com.garrenor.joke.api;

import android.os.Build;

import com.garrenor.joke.JokeApplication;
import com.garrenor.joke.account.LoginManager;
import com.garrenor.lib.AndroidDeviceUtils;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Config;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlBuilder {
    /**
     * Static and mutable, and every builder reads it at call time, so a URL built before
     * setCgiRoot runs uses this default root.
     */
    private static String CgiRootfix = "http://api.example/interface/";
    /**
     * Each pair held here starts with '&', so it can follow a bare '?' or an earlier pair; it
     * stays empty until configParams runs.
     */
    private static String mCommonCgiParams = "";

    /** The base of every request; JokeApplication sets it from the joke.server setting. */
    public static void setCgiRoot(String root) {
        CgiRootfix = root;
    }

    public static String getCgiRoot() {
        return CgiRootfix;
    }

    public static void configParams() {

        // rebuilt on each start, log in and log out (LoginManager), so it holds the current account
        mCommonCgiParams = "";
        try {

            String key = "sysver";
            // The Java platform must always support UTF-8, so the catch below is not expected to
            // fire; if it did, only the pairs appended so far would be kept.
            String val = URLEncoder.encode(Build.VERSION.RELEASE,
                    "UTF-8");

            mCommonCgiParams += "&" + key + "=" + val;

            key = "device";
            val = URLEncoder.encode(Build.MODEL, "UTF-8");

            mCommonCgiParams += "&" + key + "=" + val;

            // Unlike the release and model values above, the device id and the version values are
            // appended as returned, without URL encoding.
            String device_id = AndroidDeviceUtils.getDeviceId();
            mCommonCgiParams += ("&device_id=" + device_id);

            mCommonCgiParams += ("&version_code=" + AppUtils
                    .getAppVersionCode(JokeApplication.getAppContext()));

            mCommonCgiParams += ("&version_name=" + AppUtils
                    .getAppVersionName(JokeApplication.getAppContext()));

            // The account pair is present only while logged in, so a rebuild after logout drops
            // it.
            if (LoginManager.isLogin()) {
                // the account only: no request needs the password, which is not sent
                mCommonCgiParams += ("&" + "self_account=" + LoginManager
                        .getAccount());
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the cached pairs into a new builder so the cache is never changed, then appends width
     * and height read from Config on each call, not cached; e.g.
     * "&sysver=…&device=…&width=1080&height=1920".
     */
    private static String getCgiSubFix() {
        StringBuilder builder = new StringBuilder(mCommonCgiParams);

        builder.append("&width=").append(
                Config.getScreenWidth());

        builder.append("&height=").append(
                Config.getScreenHeight());
        return builder.toString();
    }

    /**
     * No root is prepended, and "&id=" is appended straight after channelUrl, so channelUrl
     * supplies the whole path and the start of its query; String.valueOf turns a null channelUrl
     * into the text "null".
     */
    public static String getEssayUrl(String channelUrl, String essayId, String page) {
        StringBuilder builder = new StringBuilder(String.valueOf(channelUrl));
        builder.append("&id=").append(essayId);
        builder.append("&page=").append(page);
        builder.append(getCgiSubFix());
        return builder.toString();
    }

    /**
     * Uses a fixed host rather than CgiRootfix and adds no common pairs or screen size, so it is
     * the same for every device and account.
     */
    public static String getShareUrl(String essay_id) {
        StringBuilder builder = new StringBuilder("http://share.example/essay/?id=");
        builder.append(essay_id);
        return builder.toString();
    }


    /**
     * The path ends in "?" followed directly by the first pair; login_type is appended as its
     * decimal digits.
     */
    public static String getLoginUrl(String open_id, String access_token, int login_type) {
        StringBuilder builder = new StringBuilder(CgiRootfix);
        builder.append("account/login.php?open_id=").append(open_id);
        builder.append("&access_token=").append(access_token);
        builder.append("&login_type=").append(login_type);
        builder.append(getCgiSubFix());
        return builder.toString();
    }

    public static String getEssayCommentUrl(String essay_id, int pageid) {
        StringBuilder builder = new StringBuilder(CgiRootfix);
        builder.append("get_comment.php?");
        builder.append("essay_id=").append(essay_id);
        builder.append("&pageid=").append(pageid);
        builder.append(getCgiSubFix());
        return builder.toString();
    }

    public static String getUserInfoUrl(String account) {
        StringBuilder builder = new StringBuilder(CgiRootfix);
        builder.append("account/get_userinfo.php?");
        builder.append("uin=").append(account);
        builder.append(getCgiSubFix());
        return builder.toString();
    }

    /**
     * With no pairs of its own, the query begins "?&" because the suffix starts with '&'; the
     * other parameterless builders below give the same shape.
     */
    public static String getPostCommentUrl() {
        StringBuilder builder = new StringBuilder(CgiRootfix);
        builder.append("post_comment.php?");
        builder.append(getCgiSubFix());
        return builder.toString();
    }

    public static String getPraiseCommentUrl(String comment_id, String essay_id) {
        StringBuilder builder = new StringBuilder(CgiRootfix);
        builder.append("praise_comment.php?");
        builder.append("comment_id=").append(comment_id);
        builder.append("&essay_id=").append(essay_id);
        builder.append(getCgiSubFix());
        return builder.toString();
    }

    public static String getAvatarUploadUrl() {
        StringBuilder builder = new StringBuilder(CgiRootfix);
        builder.append("account/avatar_upload.php?");
        builder.append(getCgiSubFix());
        return builder.toString();
    }

    public static String getEditInfoUrl() {
        StringBuilder builder = new StringBuilder(CgiRootfix);
        builder.append("account/edit_userinfo.php?");
        builder.append(getCgiSubFix());
        return builder.toString();
    }

    /**
     * The "account" pair always comes from LoginManager, not from the argument; the argument goes
     * into "cur_uin".
     */
    public static String makeGetChatMsgUrl(String account) {
        StringBuilder builder = new StringBuilder(CgiRootfix);
        builder.append("mes/getallmes.php?");
        builder.append("account=").append(LoginManager.getAccount());
        builder.append("&").append("cur_uin=").append(account);
        builder.append(getCgiSubFix());
        return builder.toString();
    }

    public static String makeSendMsgUrl() {
        StringBuilder builder = new StringBuilder(CgiRootfix);
        builder.append("mes/send_message.php?");
        // The sender is always the logged-in account from LoginManager, so no argument is taken.
        builder.append("account=").append(LoginManager.getAccount());
        builder.append(getCgiSubFix());
        return builder.toString();
    }


    public static String getPicUploadUrl() {
        StringBuilder builder = new StringBuilder(CgiRootfix);
        builder.append("mes/upload_pic.php?");
        builder.append(getCgiSubFix());
        return builder.toString();
    }

    public static String makeGetCommentMsgUrl() {
        StringBuilder builder = new StringBuilder(CgiRootfix);
        builder.append("get_comment_mes.php?");
        // As with the message builders, the account comes from LoginManager rather than from a
        // parameter.
        builder.append("account=").append(LoginManager.getAccount());
        builder.append(getCgiSubFix());
        return builder.toString();
    }

    /**
     * Both accounts come from the caller, unlike the message builders that read LoginManager.
     */
    public static String makeGetCommentReplyUrl(String essay_id, String he_account, String me_account) {
        StringBuilder builder = new StringBuilder(CgiRootfix);
        builder.append("get_reply_comment.php?");
        builder.append("essay_id=").append(essay_id);
        builder.append("&he_account=").append(he_account);
        builder.append("&me_account=").append(me_account);
        builder.append(getCgiSubFix());
        return builder.toString();
    }

    public static String makeGetEssayInfoUrl(String essay_id) {
        StringBuilder builder = new StringBuilder(CgiRootfix);
        builder.append("get_essay_info.php?");
        builder.append("essay_id=").append(essay_id);
        builder.append(getCgiSubFix());
        return builder.toString();
    }

    public static String makeVersionCheckUrl(boolean isAutoCheck) {
        StringBuilder builder = new StringBuilder(CgiRootfix);
        builder.append("version_check.php?");
        // The boolean is sent as 1 or 0, e.g. true gives "auto=1".
        builder.append("auto=").append(isAutoCheck?1:0);
        builder.append(getCgiSubFix());
        return builder.toString();
    }

    public static String makeFeedbackUrl() {
        StringBuilder builder = new StringBuilder(CgiRootfix);
        builder.append("feedback.php?");
        builder.append(getCgiSubFix());
        return builder.toString();
    }

    public static String makeGetChannelListUrl() {
        StringBuilder builder = new StringBuilder(CgiRootfix);
        builder.append("channel_list.php?");
        builder.append(getCgiSubFix());
        return builder.toString();
    }

    public static String makeSendEssayUrl() {
        StringBuilder builder = new StringBuilder(CgiRootfix);
        builder.append("send_essay.php?");
        builder.append(getCgiSubFix());
        return builder.toString();
    }

    /**获取小说APK下载地址*/
    public static String getNovelApkDDownloadUrl() {
        StringBuilder builder = new StringBuilder(CgiRootfix);
        builder.append("novel_apk_download_url.php?");
        builder.append(getCgiSubFix());
        return builder.toString();
    }

    /**发送阅读数据统计*/
    public static String getEssayReadReportUrl(String c_id) {
        StringBuilder builder = new StringBuilder(CgiRootfix);
        builder.append("report/read_report.php?");
        builder.append("c_id=").append(c_id);
        builder.append(getCgiSubFix());
        return builder.toString();
    }

    /**审核段子列表*/
    public static String makeJudegEssayListUrl(String adminAccount) {
        // StringBuilder.append writes a null String as "null", so null is replaced with "" to give
        // "id=" instead of "id=null".
        if (adminAccount == null) {
            adminAccount = "";
        }

        StringBuilder builder = new StringBuilder(CgiRootfix);
        builder.append("judge_essay_list.php?");
        builder.append("id=").append(adminAccount);
        builder.append(getCgiSubFix());
        return builder.toString();
    }

    /**审核段子操作*/
    public static String makeJudegEssayOperateUrl(String adminAccount, String mode, int reportType) {
        if (adminAccount == null) {
            adminAccount = "";
        }

        StringBuilder builder = new StringBuilder(CgiRootfix);
        builder.append("judge_essay_operate.php?");
        builder.append("id=").append(adminAccount);
        builder.append("&mode=").append(mode);
        // The int reportType is appended as decimal digits; mode is appended as given.
        builder.append("&reportType=").append(reportType);
        builder.append(getCgiSubFix());
        return builder.toString();
    }

    public static String makePraiseEssayUrl(String essayId) {
        // Null becomes "" for the same reason as in the admin-list builder, giving "essay_id=".
        if (essayId == null) {
            essayId = "";
        }

        StringBuilder builder = new StringBuilder(CgiRootfix);
        builder.append("praise_essay.php?");
        builder.append("essay_id=").append(essayId);
        builder.append(getCgiSubFix());
        return builder.toString();
    }

    /**分享统计专用*/
    public static String makeShareReportUrl(String essayId) {
        if (essayId == null) {
            essayId = "";
        }

        StringBuilder builder = new StringBuilder(CgiRootfix);
        builder.append("essay_share_count.php?");
        builder.append("essay_id=").append(essayId);
        builder.append(getCgiSubFix());
        return builder.toString();
    }

    /**视频播放错误上报*/
    public static String makeVideoErrorReportUrl(String id, String err_msg) {
        // Both arguments become "" when null, before err_msg is encoded.
        if (id == null) {
            id = "";
        }
        if (err_msg == null) {
            err_msg = "";
        }
        try {
            // Only err_msg is URL-encoded, since free text may hold spaces or '&'; if encoding
            // fails, the raw text is appended.
            err_msg = URLEncoder.encode(err_msg, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        StringBuilder builder = new StringBuilder(CgiRootfix);
        builder.append("report/video_error.php?");
        builder.append("id=").append(id);
        builder.append("&err_msg=").append(err_msg);

        builder.append(getCgiSubFix());
        return builder.toString();
    }

    /**获取APP配置信息专用*/
    public static String makeAppConfigUrl() {
        // Adds no pairs of its own, so the query holds only the common pairs and the screen size.
        StringBuilder builder = new StringBuilder(CgiRootfix);
        builder.append("app_config.php?");

        builder.append(getCgiSubFix());
        return builder.toString();
    }

}
