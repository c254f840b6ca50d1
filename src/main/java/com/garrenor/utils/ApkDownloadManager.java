/*
 * Downloads APK files through the system DownloadManager and installs them when they finish.
 * start() installs a file that is already complete, shows a "downloading" toast for a task still
 * in progress, or enqueues a new request and records a TaskInfo keyed by URL. A Handler polls the
 * DownloadManager once a second for each unfinished task, maps system statuses onto the TASK_
 * codes, and notifies weakly held listeners of state and progress. Polling stops when no task is
 * unfinished. start() and the poller share taskMap and the isCheck flag.
 */
package com.garrenor.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.garrenor.joke.JokeApplication;
import com.garrenor.joke.R;
import com.garrenor.joke.SwitchPageUtils;
import com.garrenor.lib.AppUtils;
import com.garrenor.view.MyToast;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ApkDownloadManager {
    /**
     * Called from the polling handler: state callbacks fire only on a change, while progress
     * callbacks fire on every poll of a running task.
     */
    public interface OnDownloadListener {
        public void onDownloadStateChanged(String url, int state);

        public void onDownloadProgressChanged(String url, int progress);
    }

    /**
     * taskId comes from DownloadManager.enqueue; lastState holds the last TASK_ code seen, so
     * notifications and installs happen only on a change.
     */
    public class TaskInfo {
        public long taskId;
        public int lastState;
        public String storePath;
        public String name;
    }

    private static ApkDownloadManager _instance = null;

    //----state
    public static int TASK_ADD_SUC = 0;            // 加入下载队列
    public static int TASK_DWONLOAD_SUC = 1;
    public static int TASK_DOWNLOAD_FAILED = 2;
    public static int TASK_DOWNLOAD_PAUSE = 3;
    public static int TASK_DOWNLOAD_RUNNING = 4;
    //-------

    public static ApkDownloadManager getInstance() {
        // Created lazily on the first call.
        if (_instance == null) {
            _instance = new ApkDownloadManager();
        }
        return _instance;
    }

    /**
     * True while a poll is scheduled, so start() does not begin a second polling chain.
     */
    private boolean isCheck = false;
    /**
     * Weak references let listeners be garbage-collected without unregistering; cleared entries
     * are skipped when notifying.
     */
    private ArrayList<WeakReference<OnDownloadListener>> listerList;

    private HashMap<String, TaskInfo> taskMap = new HashMap<String, TaskInfo>();
    /**
     * Bound to the main looper so toasts can be posted from any calling thread.
     */
    private Handler mUihandler = new Handler(Looper.getMainLooper());
    public void start(String url, final String  name, String fileStorePath) {
        // The branches are checked in order: a finished task whose file still exists is installed;
        // a known URL that is neither failed nor finished only gets a toast; anything else is
        // downloaded again. For example, a URL whose lastState is TASK_DOWNLOAD_FAILED reaches the
        // last branch, and its TaskInfo is replaced.
        TaskInfo taskInfo = taskMap.get(url);
        if (taskInfo != null && taskInfo.lastState == TASK_DWONLOAD_SUC
            && AppUtils.isFileExist(fileStorePath)) {
            AppUtils.installApk(fileStorePath);
        } else if (taskMap.containsKey(url)
            && (taskInfo == null || (taskInfo.lastState != TASK_DOWNLOAD_FAILED
            && taskInfo.lastState != TASK_DWONLOAD_SUC))) {
            mUihandler.post(new Runnable() {
                public void run() {
                    String tips = JokeApplication.getAppContext().getString(R.string.downloading);
                    if (! TextUtils.isEmpty(name)) {
                        tips = name + JokeApplication.getAppContext().getString(R.string.downloading);
                    }
                    MyToast.showToast(tips, 1000);
                }
            });
        } else {
            // add to download list
            try {
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                // Downloads over Wi-Fi or mobile data, but not while roaming.
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI|DownloadManager.Request.NETWORK_MOBILE);
                request.setAllowedOverRoaming(false);

                // 实时显示下载状态通知
                request.setShowRunningNotification(true);
                // 指定下载状态通知在下载列表中可见
                request.setVisibleInDownloadsUi(true);

                // An existing file at the target path is deleted before the download is written
                // there.
                File downloadFile = new File(fileStorePath);
                if(downloadFile != null && downloadFile.exists())
                    downloadFile.delete();

                request.setDestinationUri(Uri.fromFile(downloadFile));

                request.setTitle(name);


                // 获取系统下载管理器,开始下载
                DownloadManager downloadManager = (DownloadManager)JokeApplication.getAppContext().
                    getSystemService(Context.DOWNLOAD_SERVICE);
                // The returned id is what the poller uses to query this download.
                long taskId  = downloadManager.enqueue(request);
                TaskInfo task = new TaskInfo();
                task.taskId = taskId;
                task.lastState = TASK_ADD_SUC;
                task.storePath = fileStorePath;
                task.name = name;
                taskMap.put(url, task);

                // Starts polling only when no poll is already scheduled.
                if (! isCheck) {
                    isCheck = true;
                    handlerCheckloading.sendEmptyMessage(0);
                }

            } catch (Throwable tr) {
                // If building or enqueuing the request throws, the URL is opened in a browser
                // instead; the toast below is still shown.
                SwitchPageUtils.goBrowser(JokeApplication.getTopActivity(), url);
            }

            mUihandler.post(new Runnable() {
                public void run() {
                    String tips = JokeApplication.getAppContext().getString(R.string.downloading);
                    if (! TextUtils.isEmpty(name)) {
                        tips = name + JokeApplication.getAppContext().getString(R.string.downloading);
                    }
                    MyToast.showToast(tips, 1000);
                }
            });
        }
    }

    /**
     * Counts tasks that are neither finished nor failed; the poller keeps rescheduling itself
     * while this is above zero.
     */
    private int getCurrentTaskRunNum() {
        int ret = 0;

        Iterator<Map.Entry<String, TaskInfo>> iter = taskMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, TaskInfo> entry = iter.next();
            TaskInfo taskInfo = entry.getValue();
            if (taskInfo != null && taskInfo.lastState != TASK_DWONLOAD_SUC
                    && taskInfo.lastState != TASK_DOWNLOAD_FAILED) {
                ret++;
            }
        }

        return ret;
    }

    /**
     * A listener that is already registered, compared by identity, is not added twice.
     */
    public void registerDownloadListener(OnDownloadListener onDownloadListener) {
        if (listerList == null) {
            listerList = new ArrayList<WeakReference<OnDownloadListener>>();
        }

        boolean exist = false;
        // escape ref list
        int len = listerList.size();
        for (int i = len - 1; i >= 0; i--) {
            WeakReference<OnDownloadListener> weakRef = listerList.get(i);
            OnDownloadListener l = weakRef.get();
            if (l == onDownloadListener) {
                exist = true;
            }
        }

        if (!exist) {
            listerList.add(new WeakReference(onDownloadListener));
        }
    }

    /**
     * Notifies every live listener, from the most recently registered back to the first.
     */
    public void notifyDownloadStateChanged(String url, int state) {
        if (listerList != null) {
            // escape ref list
            int len = listerList.size();
            for (int i = len - 1; i >= 0; i--) {
                WeakReference<OnDownloadListener> weakRef = listerList.get(i);
                OnDownloadListener l = weakRef.get();
                if(l != null) {
                    l.onDownloadStateChanged(url, state);
                }
            }
        }
    }

    public void notifyDownloadProgressChanged(String url, int progress) {
        if (listerList != null) {
            // escape ref list
            int len = listerList.size();
            for (int i = len - 1; i >= 0; i--) {
                WeakReference<OnDownloadListener> weakRef = listerList.get(i);
                OnDownloadListener l = weakRef.get();
                if(l != null) {
                    l.onDownloadProgressChanged(url, progress);
                }
            }
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that creates the manager, so every
     * poll and listener callback runs on that thread.
     */
    private Handler handlerCheckloading = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                // One Query is reused, and its id filter is reset for each task.
                DownloadManager.Query query = new DownloadManager.Query();

                Iterator<Map.Entry<String, TaskInfo>> iter = taskMap.entrySet().iterator();
                DownloadManager downloadManager = (DownloadManager)JokeApplication.getAppContext().
                        getSystemService(Context.DOWNLOAD_SERVICE);
                while (iter.hasNext()) {
                    Map.Entry<String, TaskInfo> entry = iter.next();
                    String url = entry.getKey();
                    TaskInfo taskInfo = entry.getValue();
                    // Finished and failed tasks are no longer queried.
                    if (taskInfo != null && taskInfo.lastState != TASK_DWONLOAD_SUC
                            && taskInfo.lastState != TASK_DOWNLOAD_FAILED) {
                        query.setFilterById(taskInfo.taskId);
                        Cursor c = downloadManager.query(query);
                        if (c != null && c.moveToFirst()) {
                            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));

                            switch (status) {
                                case DownloadManager.STATUS_FAILED: {
                                    int state = TASK_DOWNLOAD_FAILED;

                                    // Notifying and removing happen only on the first transition
                                    // to failed; remove deletes the system's download record and
                                    // its file.
                                    if (state != taskInfo.lastState) {
                                        notifyDownloadStateChanged(url, state);

                                        // 删除下载的文件
                                        downloadManager.remove(taskInfo.taskId);
                                    }

                                    taskInfo.lastState = state;

                                    break;
                                }

                                // Pending downloads are reported with the same code as paused
                                // ones.
                                case DownloadManager.STATUS_PAUSED:
                                case DownloadManager.STATUS_PENDING: {
                                    int state = TASK_DOWNLOAD_PAUSE;

                                    if (state != taskInfo.lastState) {
                                        notifyDownloadStateChanged(url, state);
                                    }

                                    taskInfo.lastState = state;

                                    break;
                                }

                                case DownloadManager.STATUS_RUNNING: {
                                    // Progress is a whole percentage. For example, 2,500,000 of
                                    // 10,000,000 bytes gives 25, and an unknown or zero total
                                    // gives 0.
                                    long totalBytes = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                                    long currentBytes = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));

                                    int state = TASK_DOWNLOAD_RUNNING;
                                    if (state != taskInfo.lastState) {
                                        notifyDownloadStateChanged(url, state);
                                    }

                                    taskInfo.lastState = state;

                                    int progress = 0;
                                    if (totalBytes > 0) {
                                        progress = (int)((currentBytes * 100) / totalBytes);
                                    }

                                    notifyDownloadProgressChanged(url, progress);

                                    break;
                                }

                                // The installer is launched only on the first transition to
                                // finished, not on every later poll.
                                case DownloadManager.STATUS_SUCCESSFUL: {
                                    int state = TASK_DWONLOAD_SUC;

                                    if (state != taskInfo.lastState) {
                                        notifyDownloadStateChanged(url, state);

                                        //自动安装
                                        AppUtils.installApk(taskInfo.storePath);
                                    }

                                    taskInfo.lastState = state;

                                    break;
                                }
                            }

                        }
                        // The cursor is closed whether or not it returned a row.
                        if (c != null) {
                            c.close();
                        }
                    }
                }

                // Polls again after 1000 ms while any task is unfinished; otherwise it clears
                // isCheck so the next start() restarts polling.
                int currentTaskNum = getCurrentTaskRunNum();
                if (currentTaskNum > 0) {
                    isCheck = true;
                    handlerCheckloading.sendEmptyMessageDelayed(0, 1000);
                } else {
                    isCheck = false;
                }
            } catch (Throwable tr) {
            }
        }
    };
}
