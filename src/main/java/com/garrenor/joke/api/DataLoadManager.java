/*
 * Static loaders that build a URL with UrlBuilder, fetch it with HttpRequest and turn the text
 * into models with ParseManager. Every method except asycPraiseComment performs its request on the
 * calling thread. sycGetUserInfo and sycGetCommentReplyInfo write the raw response into FsCache
 * under the request URL, but only after it parsed successfully, so a cached body is always one
 * that parses. preLoad instead stores the essay page's "cache" array text in DataCache under the
 * category name.
 */
package com.garrenor.joke.api;

import android.text.TextUtils;

import com.garrenor.lib.DataCache;
import com.garrenor.lib.FsCache;
import com.garrenor.lib.HttpRequest;
import com.garrenor.lib.ThreadPoolUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DataLoadManager {

    /**
     * Requests the first page of a category (cursor "00", direction "up") only to refresh the
     * DataCache entry for that category.
     */
    public static void preLoad(final String category) {
        String url = UrlBuilder.getEssayUrl(category, "00", "up");
        String result = HttpRequest.getResultForHttpGet(url, 3);
        EssayGroup essayGroup = ParseManager.parseEssay(result);
        // An empty or missing "cache" array leaves any existing DataCache entry for the category
        // untouched.
        if (!TextUtils.isEmpty(essayGroup.getNeedCacheData())) {
            DataCache.getInstance().put(category, essayGroup.getNeedCacheData());
        }
    }


    public static UserInfo sycGetUserInfo(String account, long expireTime) {
        UserInfo userInfo = null;

        String url = UrlBuilder.getUserInfoUrl(account);

        // The one-element array is handed to fetchFromUrl; its contents are not read afterwards.
        boolean isFromNet[] = new boolean[1];
        String result = HttpRequest.fetchFromUrl(url, 2, expireTime, false, isFromNet);
        // REQUEST_FAILED is the sentinel for a failed request. The raw response is cached under its URL
        // only when it parsed to a UserInfo, so error responses are never stored
        if (!result.equals(HttpRequest.REQUEST_FAILED)) {
            userInfo = ParseManager.parseUserInfo(result);
            if (userInfo != null) {
                FsCache.getInstance().put(url, result);
            }
        }

        return userInfo;
    }

    /**
     * Deletes the entry sycGetUserInfo wrote, since both derive the same key from
     * getUserInfoUrl(account).
     */
    public static void removeUserInfoCache(String account) {
        String url = UrlBuilder.getUserInfoUrl(account);
        FsCache.getInstance().remove(url);
    }

    /**
     * Returns the server's errCode, or -1 when the request fails or the body is not JSON; a JSON
     * body without errCode gives 0 through optInt.
     */
    public static int postComment(String essayId, String comment, String account, String toAccount) {
        int ret = -1;
        String url = UrlBuilder.getPostCommentUrl();
        HashMap<String, String> params = new HashMap<>();
        params.put("essay_id", essayId);
        params.put("account", account);
        params.put("content", comment);
        // to_account is sent only when non-empty, so a plain comment omits the key entirely.
        if (!TextUtils.isEmpty(toAccount)) {
            params.put("to_account", toAccount);
        }
        String result = HttpRequest.sendPOSTRequestStr(url, params, 3);
        if (!result.equals(HttpRequest.REQUEST_FAILED)) {
            try {
                JSONObject jsonObj = new JSONObject(result);
                ret = jsonObj.optInt("errCode");
            } catch (JSONException e) {
            }
        }
        return ret;
    }

    /**
     * Fire-and-forget on the thread pool: the response is discarded and the caller gets no result
     * or error.
     */
    public static void asycPraiseComment(final String commentId, final String essayId) {
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                String url = UrlBuilder.getPraiseCommentUrl(commentId, essayId);
                HttpRequest.getResultForHttpGet(url, 3);
            }
        });
    }

    /**
     * Returns null on a failed request, bad JSON or a non-zero errCode; otherwise the parsed
     * group, which is also cached for its URL.
     */
    public static CommentReplyGroup sycGetCommentReplyInfo(String essayId, String heAccount, String meAccount) {
        CommentReplyGroup ret = null;
        String url = UrlBuilder.makeGetCommentReplyUrl(essayId, heAccount, meAccount);

        boolean isFromNet[] = new boolean[1];
        // The reply is cached only when it parsed with errCode 0
        String result = HttpRequest.fetchFromUrl(url, 2, FsCache.CACHE_EXPIRE_TIME_2MINUTE, false, isFromNet);
        if (!result.equals(HttpRequest.REQUEST_FAILED)) {
            ret = ParseManager.parsCommentReplyGroup(result);
            if (ret != null && ret.errCode == 0) {
                FsCache.getInstance().put(url, result);
            }
        }
        return ret;
    }

    public static EssayItem sycGetEssayInfo(String essayId) {
        EssayItem ret = null;
        String url = UrlBuilder.makeGetEssayInfoUrl(essayId);

        boolean isFromNet[] = new boolean[1];
        // Returns null on failure, a non-zero errCode or bad JSON, and caches nothing
        String result = HttpRequest.fetchFromUrl(url, 2, FsCache.CACHE_EXPIRE_TIME_15MINUTE, false, isFromNet);
        if (!result.equals(HttpRequest.REQUEST_FAILED)) {
            try {
                JSONObject jsonObj = new JSONObject(result);
                int errCode = jsonObj.optInt("errCode");
                if (errCode == 0) {
                    // A response without a "data" object yields null here, because parseEssayItem
                    // returns null for a null object.
                    ret = ParseManager.parseEssayItem(jsonObj.optJSONObject("data"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }
}
