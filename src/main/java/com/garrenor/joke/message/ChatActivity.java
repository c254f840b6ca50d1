/*
 * Shows a one-to-one chat with the account passed in the intent. A worker thread loads the stored
 * messages from DBHelper and appends them to dataList, which ChatMsgViewAdapter shares and draws.
 * Sending adds a STATE_LOADING MessageItem to the list, writes it to the database on a worker
 * thread and calls MessageModule.sendMessage, whose callbacks set the item's state both in memory
 * and in the database. Incoming messages arrive through a GetMsgTask listener registered in
 * onCreate and unregistered in onDestroy. A picked image is saved to a temp file, uploaded, and
 * its URL handed to EmoticonInputView to send.
 */
package com.garrenor.joke.message;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.garrenor.emoticon.EmoticonInputView;
import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.joke.R;
import com.garrenor.joke.SlideActivity;
import com.garrenor.joke.account.LoginManager;
import com.garrenor.joke.api.UrlBuilder;
import com.garrenor.lib.Config;
import com.garrenor.lib.HttpDownloader;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.lib.UploadUtil;
import com.garrenor.utils.PhotoUtils;
import com.garrenor.utils.TimeUtils;
import com.garrenor.view.MyToast;
import com.garrenor.view.PullToRefreshSimpleListView;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聊天界面
 */
public class ChatActivity extends SlideActivity {
    /**
     * Request code for the image picker started from the upload button; onActivityResult handles
     * only this code.
     */
    private static final int PHOTO_PICKED_WITH_DATA = 3001;
    /**
     * Created lazily by the first updateView call, which also wires the resend callback back to
     * sendMessage.
     */
    private ChatMsgViewAdapter chatMsgViewAdapter;
    /**
     * The adapter holds this same list object, so changing it and calling updateView is enough to
     * show the change.
     */
    private ArrayList<MessageItem> dataList;
    private PullToRefreshSimpleListView pullToRefreshListview;
    private ListView mListView;
    private Handler uiHandler;
    /**
     * Set by onScroll to the item count and to the index one past the last visible row; onReceived
     * compares them to tell whether the user is near the bottom.
     */
    private int totalSize;
    private int lastPosition = 0;
    private EmoticonInputView emoticonInputView;
    /**
     * Lets a touch-scroll hide the keyboard and picker once; any other scroll state sets it back
     * to true.
     */
    private boolean keyBoardShow = true;

    /**
     * Intent extra keys read by parseIntent; the caller must put the other party's account,
     * nickname and avatar URL under them.
     */
    public final static String CHAT_ACCOUNT = "chat_account";
    public final static String CHAT_NICKNAME = "chat_nickname";
    public final static String CHAT_HEADURL = "chat_head_url";
    /** 聊天对方的账号 */
    private String account;
    /** 聊天对方的账号的昵称 */
    private String nickname;
    /** 聊天对方的账号的头像url */
    private String headUrl;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_chatting);
        uiHandler = new Handler();

        // Must run before initTitleBar and getMsgData, which read nickname and account.
        parseIntent();
        // Created before initView and getMsgData, because the send listener and the load's posted
        // Runnable both add to it.
        dataList = new ArrayList<MessageItem>();
        initTitleBar(nickname);
        initView();
        getMsgData();
        // From here on, new messages for any account reach onReceivedNewMsgListener, which keeps
        // only those from this chat's account.
        GetMsgTask.getInstance().registerOnReceivedNewMsgListener(
                onReceivedNewMsgListener);
        // 设置指定人员的消息为已读
        new Thread() {
            @Override
            public void run() {
                // Runs on its own thread, alongside the load started by getMsgData.
                DBHelper.getInstance().setChatMesReaded(account, 1);
                super.run();
            }

        }.start();
    }

    /**
     * 解析前页传过来的intent
     */
    private void parseIntent() {
        Intent intent = getIntent();
        account = intent.getStringExtra(CHAT_ACCOUNT);
        nickname = intent.getStringExtra(CHAT_NICKNAME);
        headUrl = intent.getStringExtra(CHAT_HEADURL);
    }

    private void initView() {
        pullToRefreshListview = (PullToRefreshSimpleListView) findViewById(R.id.list);
        mListView = pullToRefreshListview.getRefreshableView();
        // Flips whatever setting the view currently has.
        pullToRefreshListview
                .setDisableScrollingWhileRefreshing(!pullToRefreshListview
                        .isDisableScrollingWhileRefreshing());
        mListView.setDividerHeight(0);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Dragging the list hides the soft keyboard and the emoticon picker; fling and
                // idle states only reset the flag.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    if (keyBoardShow) {
                    	keyBoardShow = false;
                    	emoticonInputView.hideInputMethod();
                    	emoticonInputView.hidePicker();
                    }
                } else {
                    keyBoardShow = true;
                }

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // One past the last visible index, for example first 10 plus 8 visible gives 18.
                lastPosition = firstVisibleItem + visibleItemCount;
                totalSize = totalItemCount;
            }
        });
        emoticonInputView = (EmoticonInputView) findViewById(R.id.emoticon_input_view);
        emoticonInputView.setUploadPicClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                /* 开启Pictures画面Type设定为image */
                intent.setType("image/*");
                /* 使用Intent.ACTION_GET_CONTENT这个Action */
                intent.setAction(Intent.ACTION_GET_CONTENT);
                /* 取得相片后返回本画面 */
                startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
            }
        });
        RelativeLayout layoutRoot = (RelativeLayout) findViewById(R.id.layout_chatting_root);
        layoutRoot.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Tapping outside the input hides keyboard and picker; returning false leaves the
				// touch to be handled further.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					emoticonInputView.hideInputMethod();
					emoticonInputView.hidePicker();
				}
				return false;
			}
		});
        emoticonInputView
                .setOnEmoticonMessageSendListener(new EmoticonInputView.OnEmoticonMessageSendListener() {

                    @Override
                    public boolean onSend(View sender, String text, String picUrl) {
                    	// The text argument was already captured, so clearing the box here does
                    	// not lose it.
                    	emoticonInputView.resetEditText();

                        final MessageItem item = new MessageItem();
                        item.account = account;
                        item.nickame = nickname;
                        item.avatar = headUrl;
                        // Null text or picture URL is stored as an empty string, so the database
                        // and MessageModule get non-null values.
                        item.content = (text == null ? "" : text);
                        // from 0 is drawn as an outgoing row, because the adapter maps only from
                        // == 1 to NORMAL_MSG_FROM. STATE_LOADING marks a pending send; sendMessage
                        // sets STATE_SUC on success and STATE_FAILED on failure.
                        item.from = 0;
                        item.imgUrl = (picUrl == null ? "" : picUrl);
                        item.state = MessageItem.STATE_LOADING;
                        item.type = 0;
                        // Current time in milliseconds cast to int; this is the local key used by
                        // queryChatMessageId, updateChatMesState and the MessageModule callbacks.
                        item.selfId = (int) System.currentTimeMillis();
                        item.time = TimeUtils.getNowTime();
                        item.readed = 1;

                        // Appended and drawn before the network call, then scrolled smoothly to
                        // the end.
                        dataList.add(item);
                        ChatActivity.this.updateView(true, true);

                        new Thread() {
                            @Override
                            public void run() {
                                super.run();
                                // The row is inserted before its database id is read back by
                                // selfId; item.id is what the adapter's delete passes to
                                // delChatMsg.
                                DBHelper.getInstance().insertChatMesItem(item);
                                GetMsgTask.getInstance().notifyComplete();
                                item.id = DBHelper.getInstance().queryChatMessageId(
                                        item.selfId);
                                // A send that ended before the row was written found no row to mark.
                                if (item.state != MessageItem.STATE_LOADING) {
                                    DBHelper.getInstance().updateChatMesState(item.selfId, item.state);
                                }
                            }
                        }.start();

                        // 发送消息
                        sendMessage(item, false);
                        return false;
                    }
                });
    }

    /**
     * 发送消息
     * 
     * @param item
     *            待发送的消息
     * @param needUpdate
     *            是否需求更新列表项
     */
    private void sendMessage(final MessageItem item, boolean needUpdate) {
        // A null item is ignored.
        if (item != null) {
            // On resend, the state is reset to STATE_LOADING in both the database and the list
            // before sending again.
            if (needUpdate) {
                // 如果有需要的话 更新状态
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        DBHelper.getInstance().updateChatMesState(item.selfId,
                                MessageItem.STATE_LOADING);
                    }

                }.start();

                item.state = MessageItem.STATE_LOADING;
                // Redraws the row with its loading state, without scrolling.
                ChatActivity.this.updateView(false, false);
            }

            // Sends the local key, text, picture URL, recipient account and the logged-in account.
            MessageModule.sendMessage(item.selfId, item.content, item.imgUrl,
                    item.account, LoginManager.getAccount(),
                    new MessageModule.OnResponseListener() {

                        @Override
                        public void onSuccess(final int id) {
                            // The id passed back here is used as the same key given to
                            // sendMessage, that is, selfId. The state is set first, so an insert
                            // that runs after this update still stores it.
                            item.state = MessageItem.STATE_SUC;
                            new Thread() {
                                @Override
                                public void run() {
                                    super.run();
                                    DBHelper.getInstance().updateChatMesState(id,
                                            MessageItem.STATE_SUC);
                                }

                            }.start();

                            ChatActivity.this.updateView(false, false);
                        }

                        @Override
                        public void onFailed(final int id, int errCode) {
                            // A failed row can be resent through the adapter, which calls
                            // sendMessage(item, true).
                            item.state = MessageItem.STATE_FAILED;
                            new Thread() {
                                @Override
                                public void run() {
                                    super.run();
                                    DBHelper.getInstance().updateChatMesState(id,
                                            MessageItem.STATE_FAILED);
                                }

                            }.start();
                            ChatActivity.this.updateView(false, false);
                        }
                    });
        }
    }

    private void updateView(boolean isAutoScrollLast,boolean smooth) {
        // The first call creates the adapter over dataList and attaches it, so nothing is drawn
        // before some data or a send arrives.
        if (chatMsgViewAdapter == null) {
            chatMsgViewAdapter = new ChatMsgViewAdapter(this);
            chatMsgViewAdapter.setMsgList(dataList);
            mListView.setAdapter(chatMsgViewAdapter);
            chatMsgViewAdapter
                    .setOnReSendMessage(new ChatMsgViewAdapter.OnReSendMessage() {

                        @Override
                        public void onReSend(MessageItem item) {
                            sendMessage(item, true);
                        }
                    });
        }

        chatMsgViewAdapter.notifyDataSetChanged();

        if (isAutoScrollLast) {
            // Scrolling is skipped when the list is empty.
            if (chatMsgViewAdapter.getMsgList() != null
                    && chatMsgViewAdapter.getMsgList().size() > 0) {
            	if (smooth) {
            		// The target position equals the list size, one beyond the last index of
            		// dataList.
            		mListView.smoothScrollToPosition(chatMsgViewAdapter
            				.getMsgList().size());
				} else {
					mListView.setSelection(chatMsgViewAdapter
                            .getMsgList().size());
				}
            }
        }

        // Called on every update, so any pull-to-refresh state ends each time the list is redrawn.
        pullToRefreshListview.onRefreshPageOver();
    }

    /**
     * 这里是异步从数据库更新数据
     */
    private void getMsgData() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                // The query runs on this worker thread; the copy is appended to dataList only on
                // the UI thread via uiHandler. A null result posts nothing.
                final ArrayList<MessageItem> list = DBHelper.getInstance()
                        .queryChatMes(account);
                final ArrayList<MessageItem> tempChatList = new ArrayList<MessageItem>();
                if (list != null) {
                    for (int i = 0; i < list.size(); i++) {
                        tempChatList.add(list.get(i));
                    }
                    uiHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            // Appended after any message sent or received before the load
                            // finished.
                            dataList.addAll(tempChatList);
                            updateView(true, false);
                        }
                    });
                }
            }
        }.start();
    }

    private GetMsgTask.OnReceivedNewMsgListener onReceivedNewMsgListener = new GetMsgTask.OnReceivedNewMsgListener() {

        @Override
        public void onReceived(String account, final MessageItem item) {
            // Messages for other accounts are dropped here.
            if (account != null
                    && account.equals(ChatActivity.this.account)) {
                uiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        dataList.add(item);
                        // Scrolls only when the last visible row is within the final two, e.g.
                        // totalSize 20: lastPosition 18 scrolls (18 > 17), 17 does not.
                        if (lastPosition > totalSize - 3) {
                            updateView(true, true);
                        } else {
                            updateView(false, false);
                        }
                    }
                });
            }
        }

        @Override
        public void onReceivedComplete() {
        }
    };

    private void uploadPic(final String filePath) {
        // An empty or null path does nothing, and the loading indicator is not cleared here.
        if (!TextUtils.isEmpty(filePath)) {
            ThreadPoolUtils.execute(new Runnable() {

                @Override
                public void run() {
                    // Upload and parsing run on the pool thread; all view changes go back through
                    // uiHandler.
                    String result = UploadUtil.uploadFile(new File(filePath),
                            UrlBuilder.getPicUploadUrl(), LoginManager.getAccount());
                    final String url = parserUploadRet(result);
                    uiHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            // A missing or empty URL from parserUploadRet counts as failure: toast
                            // and hide the loading indicator.
                            if (TextUtils.isEmpty(url)) {
                                MyToast.showToast(R.string.pic_upload_failed, 2000);
                                emoticonInputView.hideUploadPicLoading();
                            } else {
                                // The uploaded image is downloaded again so the input view can
                                // show it; loading is hidden only when that download calls back.
                                ImageDownLoader.getInstance().downloadImage(url,
                                        new ImageDownLoader.OnImageLoaderListener() {

                                            @Override
                                            public void onImageLoader(Bitmap bitmap,
                                                    String url) {
                                                emoticonInputView.hideUploadPicLoading();
                                                emoticonInputView.setPicInfo(bitmap, url);
                                            }
                                        });
                            }
                        }
                    });

                }
            });

        }
    }

    /**
     * 解析图片上传结果
     * 
     * @param result
     *            上传接口返回的结果
     */
    private String parserUploadRet(String result) {
        // Returns the "path" value when errCode is 0, else null. optInt gives 0 when errCode is
        // absent, so {"path":"a.jpg"} yields "a.jpg" while {"errCode":1} yields null.
        String url = null;
        if (!TextUtils.isEmpty(result)) {
            // Malformed JSON is caught and leaves url null.
            try {
                JSONObject jsonObj = new JSONObject(result);
                int error = jsonObj.optInt("errCode");
                if (error == 0) {
                    // optString returns an empty string when "path" is missing, which uploadPic
                    // treats as failure.
                    url = jsonObj.optString("path");
                }
            } catch (JSONException e) {
            }
        }
        return url;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Cancelled or failed picks skip all handling; super is still called.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case PHOTO_PICKED_WITH_DATA:
                new Thread(){
                    public void run() {
                        super.run();
                        // Stays true unless the saved file is found on disk, so any exception or
                        // decode failure ends in the failure toast.
                        boolean error = true;
                        uiHandler.post(new Runnable() {
                            
                            @Override
                            public void run() {
                                // Shows the loading indicator on the UI thread before the slow
                                // decode starts.
                                emoticonInputView.showUploadPicLoading();
                            }
                        });

                        try {
                            // Uses a bitmap in the "data" extra when there is one; otherwise
                            // decodes the stream behind the returned URI.
                            Bitmap photo = data.getParcelableExtra("data");
                            
                            if(photo == null){
                                Uri originalUri = data.getData();        //获得图片的uri 
                                byte[] content = PhotoUtils.readStream(getContentResolver().openInputStream(originalUri)); 
                                // RGB_565 takes two bytes per pixel, half of ARGB_8888.
                                BitmapFactory.Options opt = new BitmapFactory.Options();
                                // 表示16位位图 565代表对应三原色占的位数
                                opt.inPreferredConfig = Bitmap.Config.RGB_565;
                                opt.inInputShareable = true;
                                opt.inPurgeable = true;
                                photo = PhotoUtils.getPicFromBytes(content, opt);
                            }

                            if (photo != null) {
                                String name = System.currentTimeMillis() + ".jpg";
                                final String path = Config.getSDPath() + "temp/" + name;
                                HttpDownloader.saveFile(photo, Config.getSDPath()
                                        + "temp/", name, 80);
                                // Success is judged by the file existing after saveFile, not by a
                                // return value.
                                if(new File(path).exists()){
                                    error = false;
                                    uiHandler.post(new Runnable() {
                                        
                                        @Override
                                        public void run() {
                                            // uploadPic is started from the UI thread and moves
                                            // its network work onto ThreadPoolUtils.
                                            uploadPic(path);
                                        }
                                    });
                                }
                                // Only the saved file is uploaded, so the bitmap's memory is freed
                                // right away.
                                if (!photo.isRecycled()) {
                                    photo.recycle();
                                }
                            }
                        } catch (Throwable e) {
                        }

                        if (error) {
                            uiHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    MyToast.showToast(R.string.pic_upload_failed, 2000);
                                    emoticonInputView.hideUploadPicLoading();
                                }
                            });
                        }
                    };
                }.start();
                break;

            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed() {
        // Back first closes the emoticon picker; only a second press leaves the screen.
        if(emoticonInputView.isPickerShown()){
            emoticonInputView.hidePicker();
        }else{
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        // Chatting mode is set for this account on every resume and cleared only in onDestroy.
        GetMsgTask.getInstance().setChatingMode(account);
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        GetMsgTask.getInstance().cancelChatingMode(account);
        // Stops GetMsgTask from posting messages into this destroyed activity.
        GetMsgTask.getInstance().unregisterOnReceivedNewMsgListener(onReceivedNewMsgListener);
        super.onDestroy();
    }
}
