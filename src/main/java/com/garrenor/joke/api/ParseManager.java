/*
 * Turns server JSON text into the app's model objects. Each top-level parser builds a JSONObject
 * from the response and reads errCode with optInt, so a missing code counts as 0, except the two
 * essay parsers, which leave -1 when the key is absent. The essay-page parsers return an
 * EssayGroup even for bad JSON, marked with errCode -1; the other parsers return null for bad JSON
 * or a non-zero code. parseEssayItem and parseCommentList are the shared item parsers; both add
 * one to the server praise count when the item was praised locally, checked through PraiseUtils
 * for essays and CommentUtils with the logged-in account for comments.
 */
package com.garrenor.joke.api;

import android.text.TextUtils;

import com.garrenor.joke.account.LoginManager;
import com.garrenor.joke.message.CommentMesItem;
import com.garrenor.joke.message.MessageItem;
import com.garrenor.lib.CommentUtils;
import com.garrenor.lib.Mlog;
import com.garrenor.lib.PraiseUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseManager {
    private static String TAG = "ParseManager";

    /**
     * Cheaper variant of parseEssay that reads only errCode and the "cache" array; null input
     * gives null.
     */
    public static EssayGroup preLoadParseEssay(String result) {
        if (result == null) {
            return null;
        }
        EssayGroup essayGroup = new EssayGroup();

        try {
            JSONObject jsonResult = new JSONObject(result);

            if (jsonResult.has("errCode")) {
                int errCode = jsonResult.optInt("errCode");
                essayGroup.setErrCode(errCode);
            }


            // A "cache" value that is not an array makes optJSONArray return null, so it is
            // skipped like an empty one.
            if (jsonResult.has("cache")) {
                JSONArray cacheJsonData = jsonResult.optJSONArray("cache");
                if (cacheJsonData != null && cacheJsonData.length() > 0) {
                    essayGroup.setNeedCacheData(cacheJsonData.toString());
                }
            }

        } catch (JSONException e) {
            Mlog.e(TAG, e.toString());
            essayGroup.setErrCode(-1);
        }

        return essayGroup;
    }

    /**
     * Null input gives null; any other input gives a group, so callers check errCode rather than
     * null for bad JSON.
     */
    public static EssayGroup parseEssay(String result) {
        if (result == null) {
            return null;
        }

        EssayGroup essayGroup = new EssayGroup();

        try {

            JSONObject jsonResult = new JSONObject(result);

            if (jsonResult.has("errCode")) {
                int errCode = jsonResult.optInt("errCode");
                essayGroup.setErrCode(errCode);
            }
            if (jsonResult.has("errMsg")) {
                String errMsg = jsonResult.optString("errMsg");
                essayGroup.setErrMsg(errMsg);
            }

            if (jsonResult.has("has_more")) {
                // optInt falls back to 1 only for a non-numeric value, so "has_more": "x" means
                // more pages while 0 means none; a missing key leaves false.
                essayGroup.setHasMore(jsonResult.optInt("has_more", 1) != 0);
            }

            if (jsonResult.has("new_count")) {
                essayGroup.setNewCount(jsonResult.optInt("new_count", 0));
            }

            // If "items" exists but is not an array, parseItemList gets null and returns an empty
            // list, so the list is non-null whenever the key is present.
            if (jsonResult.has("items")) {
                JSONArray jsonData = jsonResult.optJSONArray("items");
                ArrayList<EssayItem> essayList = parseItemList(jsonData);
                essayGroup.setEssayList(essayList);
            }

            if (jsonResult.has("cache")) {
                JSONArray cacheJsonData = jsonResult.optJSONArray("cache");
                if (cacheJsonData != null && cacheJsonData.length() > 0) {
                    essayGroup.setNeedCacheData(cacheJsonData.toString());
                }
            }

        } catch (JSONException e) {
            // Only the JSONObject constructor can throw in this block, so a bad body yields an
            // otherwise empty group with errCode -1.
            Mlog.e(TAG, e.toString());
            essayGroup.setErrCode(-1);
        }

        return essayGroup;
    }

    /**
     * Null input gives null. Keys guarded by has() keep EssayItem's field defaults when absent;
     * the unguarded ones below take optInt or optString fallbacks.
     */
    public static EssayItem parseEssayItem(JSONObject jsonItem) {
        EssayItem essayItem = null;
        if (jsonItem != null) {
            essayItem = new EssayItem();

            String id = jsonItem.optString("id");
            essayItem.setId(id);
            if (jsonItem.has("author")) {
                essayItem.setAccount(jsonItem.optString("author"));
            }
            if (jsonItem.has("avatar")) {
                essayItem.setAvatar(jsonItem.optString("avatar"));
            }
            if (jsonItem.has("nickname")) {
                essayItem.setNickname(jsonItem.optString("nickname"));
            }
            if (jsonItem.has("content")) {
                essayItem.setContent(jsonItem.optString("content"));
            }
            if (jsonItem.has("is_gif")) {
                essayItem.setGif(jsonItem.optInt("is_gif", 0) != 0);
            }
            if (jsonItem.has("img_url")) {
                essayItem.setImageUrl(jsonItem.optString("img_url"));
            }
            if (jsonItem.has("big_img_url")) {
                essayItem.setBigImageUrl(jsonItem.optString("big_img_url"));
            }

            // This value is always replaced by the assignment below, which recomputes topNum from
            // the same key.
            if (jsonItem.has("praise_num")) {
                essayItem.setTopNum(jsonItem.optInt("praise_num", 0));
            }

            // a locally recorded praise adds one to the server count
            int praiseNum = jsonItem.optInt("praise_num");
            // An empty id skips the local check. Example: praise_num 12 for an essay praised on
            // this device gives topNum 13 and digged true; praise_num missing reads as 0.
            if (!TextUtils.isEmpty(id) && PraiseUtils.isHasPraise(id)) {
                essayItem.setDigged(true);
                essayItem.setTopNum(praiseNum + 1);
            } else {
                essayItem.setTopNum(praiseNum);
            }


            if (jsonItem.has("comment_num")) {
                essayItem.setCommentNum(jsonItem.optInt("comment_num", 0));
            }
            if (jsonItem.has("date")) {
                essayItem.setTime(jsonItem.optString("date"));
            }

            // These keys are read without has(), so missing string keys become "" rather than
            // null, and missing numbers take the fallbacks given here or 0.
            essayItem.setImgUseDefault(jsonItem.optInt("img_use_default", 0) != 0);
            essayItem.setImgWidth(jsonItem.optInt("img_width"));
            essayItem.setImgHeight(jsonItem.optInt("img_height"));
            essayItem.setPlayUrl(jsonItem.optString("play_url"));
            essayItem.setSourceUrl(jsonItem.optString("source_url"));
            essayItem.setJumpType(jsonItem.optInt("jumpType", 1));
            essayItem.setViewType(jsonItem.optInt("viewType", 1));
            essayItem.setVid(jsonItem.optString("vid"));
            essayItem.setVideoType(jsonItem.optInt("videoType", 0));

            essayItem.setCategory(jsonItem.optInt("category", 1));
        }
        return essayItem;
    }

    /**
     * Never returns null: a null array gives an empty list, and entries that are not JSON objects
     * are dropped because parseEssayItem returns null for them.
     */
    public static ArrayList<EssayItem> parseItemList(JSONArray jsonData) {
        ArrayList<EssayItem> essayList = new ArrayList<>();

        if (jsonData != null) {

            for (int i = 0; i < jsonData.length(); i++) {
                JSONObject jsonItem = jsonData.optJSONObject(i);
                EssayItem item = parseEssayItem(jsonItem);
                if (item != null) {
                    essayList.add(item);
                }
            }
        }

        return essayList;
    }

    /**
     * Unlike parseItemList, a null array gives null rather than an empty list; non-object entries
     * are skipped.
     */
    public static ArrayList<CommentItem> parseCommentList(JSONArray jsonData) {
        ArrayList<CommentItem> commentList = null;
        if (jsonData != null) {
            commentList = new ArrayList<>();
            int size = jsonData.length();
            for (int i = 0; i < size; i++) {
                JSONObject jsonItem = jsonData.optJSONObject(i);
                if (jsonItem != null) {
                    CommentItem item = new CommentItem();
                    String cId = jsonItem.optString("id");
                    item.setId(cId);
                    item.setAccount(jsonItem.optString("account"));
                    item.setAvatarUrl(jsonItem.optString("avatar"));
                    item.setContent(jsonItem.optString("content"));
                    item.setDate(jsonItem.optString("date"));
                    item.setNickname(jsonItem.optString("nickname"));
                    item.setHot(jsonItem.optInt("is_hot") != 0);

                    int praiseNum = jsonItem.optInt("praise_num");
                    // The local praise check is per logged-in account. Example: praise_num 4 on a
                    // comment this account already praised gives praiseNum 5 and digged true.
                    if (!TextUtils.isEmpty(cId) && CommentUtils.isHasUp(LoginManager.getAccount(), cId)) {
                        item.setDigged(true);
                        item.setPraiseNum(praiseNum + 1);
                    } else {
                        item.setPraiseNum(praiseNum);
                    }

                    commentList.add(item);
                }
            }
        }
        return commentList;
    }

    /**
     * Null for a non-zero errCode or bad JSON. A missing "data" array leaves the group's list
     * unset, and a missing has_more reads as 0, meaning no more pages.
     */
    public static CommentGroup parseEssayComment(String result) {
        CommentGroup commentGroup = null;
        try {
            JSONObject jsonObj = new JSONObject(result);
            int errCode = jsonObj.optInt("errCode");
            if (errCode == 0) {
                commentGroup = new CommentGroup();
                commentGroup.setHasMore(jsonObj.optInt("has_more") != 0);

                JSONArray jsonData = jsonObj.optJSONArray("data");
                if (jsonData != null) {
                    ArrayList<CommentItem> commentList = parseCommentList(jsonData);
                    commentGroup.setList(commentList);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return commentGroup;
    }

    /**
     * null or empty input, a non-zero errCode, no "data" object or bad JSON gives null. A missing
     * errCode reads as 0
     */
    public static UserInfo parseUserInfo(String result) {
        UserInfo userInfo = null;

        if (!TextUtils.isEmpty(result)) {

            try {
                JSONObject jsonObj = new JSONObject(result);
                int errCode = jsonObj.optInt("errCode");
                if (errCode == 0) {
                    userInfo = new UserInfo();

                    JSONObject dataObj = jsonObj.getJSONObject("data");
                    userInfo.setAccount(dataObj.optString("account"));
                    userInfo.setAvatar(dataObj.optString("avatar"));
                    userInfo.setBirthday(dataObj.optString("birth_day"));
                    userInfo.setBrief(dataObj.optString("brief"));
                    userInfo.setConstellation(dataObj.optString("constellation"));
                    userInfo.setDescription(dataObj.optString("description"));
                    userInfo.setLocation(dataObj.optString("location"));
                    userInfo.setGender(dataObj.optInt("gender"));
                    userInfo.setHobbies(dataObj.optString("hobbies"));
                    userInfo.setLuckImg(dataObj.optString("luck_img"));
                    userInfo.setNickname(dataObj.optString("nickname"));
                    userInfo.setRegtime(dataObj.optString("reg_time"));
                    userInfo.setShowbirth(dataObj.optInt("show_birth"));
                    userInfo.setShowlocation(dataObj.optInt("show_location"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Reset because userInfo was already created before getJSONObject threw on a
                // missing "data" object, and a half-filled object must not be returned.
                userInfo = null;
            }
        }

        return userInfo;
    }

    /**
     * Null for a non-zero errCode or bad JSON; an empty list when "data" is missing. Every parsed
     * message gets from = 1, while the JSON "from" key goes into account.
     */
    public static ArrayList<MessageItem> parseChatMsgList(String result) {
        ArrayList<MessageItem> ret = null;
        try {
            JSONObject jsonObj = new JSONObject(result);
            if (jsonObj.optInt("errCode") == 0) {
                ret = new ArrayList<>();
                JSONArray jsonArray = jsonObj.optJSONArray("data");
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonItem = jsonArray.optJSONObject(i);
                        MessageItem item = new MessageItem();
                        item.from = 1;
                        item.account = jsonItem.optString("from");
                        item.nickame = jsonItem.optString("nickname");
                        item.avatar = jsonItem.optString("avatar");
                        item.content = jsonItem.optString("content");
                        item.imgUrl = jsonItem.optString("img_url");
                        item.type = jsonItem.optInt("type");
                        item.time = jsonItem.optString("date");
                        ret.add(item);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Same shape as parseChatMsgList but for comment notifications, which also carry an "action"
     * string and no from flag.
     */
    public static ArrayList<CommentMesItem> parseCommentMsgList(String result) {
        ArrayList<CommentMesItem> ret = null;
        try {
            JSONObject jsonObj = new JSONObject(result);
            if (jsonObj.optInt("errCode") == 0) {
                ret = new ArrayList<>();
                JSONArray jsonArray = jsonObj.optJSONArray("data");
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonItem = jsonArray.optJSONObject(i);
                        CommentMesItem item = new CommentMesItem();
                        item.account = jsonItem.optString("from");
                        item.nickame = jsonItem.optString("nickname");
                        item.avatar = jsonItem.optString("avatar");
                        item.content = jsonItem.optString("content");
                        item.action = jsonItem.optString("action");
                        item.time = jsonItem.optString("date");
                        ret.add(item);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Null unless errCode is 0. Within a successful result, essayItem is null when "essayInfo" is
     * missing and commentList is null when "commentData" is missing or not an array.
     */
    public static CommentReplyGroup parsCommentReplyGroup(String result) {
        CommentReplyGroup ret = null;
        try {
            JSONObject jsonObj = new JSONObject(result);
            int errCode = jsonObj.optInt("errCode");
            if (errCode == 0) {
                ret = new CommentReplyGroup();
                // Set explicitly because the field defaults to -1 and sycGetCommentReplyInfo
                // caches the response only when it reads 0.
                ret.errCode = 0;
                JSONObject essayInfoObj = jsonObj.optJSONObject("essayInfo");
                EssayItem essayItem = parseEssayItem(essayInfoObj);
                ret.essayItem = essayItem;

                JSONArray jsonData = jsonObj.optJSONArray("commentData");
                ArrayList<CommentItem> commentList = parseCommentList(jsonData);
                ret.commentList = commentList;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ret;
    }
}
