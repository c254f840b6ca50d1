/*
 * Keeps a queue of essays to judge in static fields that outlive the screen, fetches pages of them
 * and sends judgements back. getEssay does a GET on a new thread and posts the outcome to a
 * Handler made on the calling thread, so callers need a Looper and receive callbacks there.
 * getItem pops the head of the queue, and once one to three items remain, prefetches the page
 * after the last queued id. isLoading allows one prefetch at a time, and noMore stops prefetching
 * after an empty page. doOperate sends a judgement without waiting for the reply.
 */
package com.garrenor.joke.sendEssay;

import android.os.Handler;
import android.text.TextUtils;

import com.garrenor.joke.api.EssayItem;
import com.garrenor.joke.api.ParseManager;
import com.garrenor.joke.api.UrlBuilder;
import com.garrenor.lib.HttpRequest;
import com.garrenor.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JudgeEssayModule {
    /**
     * Created by the first addItems; until then getItem returns null.
     */
    private static ArrayList<EssayItem> essayList;

    /**
     * Set while a prefetch is in flight so repeated getItem calls start only one.
     */
    private static boolean isLoading = false;

    /**
     * Set when a prefetch returns an empty page; JudgeEssay resets it on each visit and reads it
     * to choose between fetching and showing the empty view.
     */
    public static boolean noMore = false;

    public interface OnRequestListener {
        void onSuccess(ArrayList<EssayItem> dataList);

        void onFaield();
    }

    public static void getEssay(final String id,
                                final OnRequestListener onRequestListener) {
        final Handler handler = new Handler();
        new Thread() {
            @Override
            public void run() {
                super.run();

                // -2 stays when the request fails or the JSON is bad, which reports failure; a
                // reply lacking errCode reads as 0 through optInt and counts as success.
                int error = -2;
                String url = UrlBuilder.makeJudegEssayListUrl(id);
                String result = HttpRequest.getResultForHttpGet(url, 3);
                JSONObject jsonObj;
                ArrayList<EssayItem> list = null;
                if (!result.equals(HttpRequest.REQUEST_FAILED)) {
                    try {
                        jsonObj = new JSONObject(result);
                        error = jsonObj.optInt("errCode");
                        JSONArray itemLst = jsonObj
                                .optJSONArray("items");
                        list = ParseManager.parseItemList(itemLst);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                final ArrayList<EssayItem> retlist = list;
                final int errCode = error;
                // errCode 0 reports success even when list is null.
                if (errCode == 0) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (onRequestListener != null) {
                                onRequestListener.onSuccess(retlist);
                            }
                        }
                    });
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (onRequestListener != null) {
                                onRequestListener.onFaield();
                            }
                        }
                    });
                }

            }
        }.start();
    }

    /**
     * Removes and returns the head, or null when the queue is empty. Example: with five queued, a
     * pop leaves four and nothing is fetched; the next leaves three and fetches the page after the
     * third one's id. A pop that empties the queue starts no fetch, leaving that to the caller.
     */
    public static EssayItem getItem() {
        EssayItem item = null;
        if (essayList != null && essayList.size() > 0) {
            item = essayList.get(0);
            essayList.remove(item);
        }

        if (essayList != null && essayList.size() <= 3 && essayList.size() > 0
                && !isLoading && !noMore) {
            isLoading = true;
            EssayItem lastItem = essayList.get(essayList.size() - 1);
            getEssay(lastItem.getId(), new OnRequestListener() {
                @Override
                public void onSuccess(ArrayList<EssayItem> dataList) {
                    if (Utils.isEmpty(dataList)) {
                        noMore = true;
                    } else {
                        // essayList is non-null here because the prefetch only starts when it held
                        // items.
                        essayList.addAll(dataList);
                    }
                    isLoading = false;
                }

                @Override
                public void onFaield() {
                    // A failed prefetch only clears isLoading, so the next getItem with one to
                    // three left tries again.
                    isLoading = false;
                }
            });
        }

        return item;
    }

    /**
     * Appends a page, creating the queue on first use; null is ignored.
     */
    public static void addItems(ArrayList<EssayItem> list) {
        if (list != null) {
            if (essayList == null) {
                essayList = new ArrayList<EssayItem>();
            }
            essayList.addAll(list);
        }
    }

    /**
     * Does nothing for an empty id; otherwise sends one GET on a new thread and discards its
     * reply, so no failure reaches the caller. reportType matters only for REPORT, where
     * JudgeEssay passes 0 to 3.
     */
    public static void doOperate(final String id, final Operate opr,
                                 final int reportType) {
        if (!TextUtils.isEmpty(id)) {
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    String op = "";
                    if (opr == Operate.CAI) {
                        op = "hate";
                    } else if (opr == Operate.DING) {
                        op = "like";
                    } else if (opr == Operate.SKIP) {
                        op = "skip";
                    } else if (opr == Operate.REPORT) {
                        op = "report";
                    }

                    String url = UrlBuilder.makeJudegEssayOperateUrl(id, op,
                            reportType);
                    HttpRequest.getResultForHttpGet(url, 3);
                }
            }.start();
        }
    }

    /**
     * Judgement kinds, sent by doOperate as hate, like, skip and report.
     */
    public static enum Operate {
        SKIP, CAI, DING, REPORT
    }

}
