/*
 * Polls the server for chat messages on a background loop and fetches comment messages on demand,
 * then stores both through DBHelper and reports new chat messages to weakly held listeners on the
 * main thread. Polling starts when the instance is built while a user is logged in, or on a login
 * event, and it stops on logout. Between requests the loop waits on a lock condition. The wait is
 * short while a chat is open and long otherwise, and setChatingMode, refreshChatMsg and stop
 * signal the condition so the loop wakes at once.
 */
package com.garrenor.joke.message;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.garrenor.joke.account.LoginManager;
import com.garrenor.joke.api.ParseManager;
import com.garrenor.joke.api.UrlBuilder;
import com.garrenor.lib.AppConfig;
import com.garrenor.lib.HttpRequest;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 思路：1针对不同的情况启动不同频率的循环 
 * 2.针对评论信息需要单独写接口（手动刷新式）
 *
 */
public class GetMsgTask {

	private static GetMsgTask instance;

	/**
	 * Field initializers have already run at this point, so the login listener is non-null and the
	 * default intervals are passed to AppConfig as fallbacks. The lock and condition are created
	 * before start() because the polling loop waits on them.
	 */
	public GetMsgTask() {
		LoginManager.registerOnLoginStateChangeListster(onLoginStateChangeListster);
		handler = new Handler(Looper.getMainLooper());
		fastModeInternal = AppConfig.getConfig("getMsgFastModeInternal", fastModeInternal);
		normalModeInternal = AppConfig.getConfig("getMsgNormalModeInternal", normalModeInternal);
		lock = new ReentrantLock();
		confition = lock.newCondition();
		if (LoginManager.isLogin()) {
			start();
		}
	}
	
	/**
	 * Bound to the main looper, so runnables posted from the polling and comment threads run on
	 * the UI thread.
	 */
	private Handler handler;
	
	public static GetMsgTask getInstance() {
		
		if (instance == null) {
			instance = new GetMsgTask();
		}
		
		return instance;
	}
	
	/**
	 * Both intervals are in milliseconds: 6000 ms between polls while a chat is open, otherwise 2
	 * * 60 * 1000 = 120000 ms, which is two minutes.
	 */
	private int fastModeInternal = 6000;
	private int normalModeInternal = 2 * 60 * 1000;
	private Object objLock = new Object();
	private String curAccount = "";
	/** Changed on the UI thread and read by the polling thread. */
	private Set<String> chatAccountSet = null;
	/**
	 * The loop checks this flag once per cycle; stop() sets it and signals, so a waiting loop
	 * exits without running out its timeout.
	 */
	private boolean isStopState = false;
	private boolean isFast = false;
	private Lock lock;
	private Condition confition;

	private LoginManager.OnLoginStateChangeListster onLoginStateChangeListster = new LoginManager.OnLoginStateChangeListster() {
		
		@Override
		public void onLogout() {
			stop();
		}
		
		@Override
		public void onLogin() {
			start();
		}
	};
	
	/**
	 * Fetches comment messages once on a new thread and saves each one as unread. The listener is
	 * called on the main thread only when at least one item came back.
	 */
	public void refreshCommentMsg(final OnCommentMsgRefreshListener onCommentMsgRefreshListener) {
		
		Thread thread = new Thread()
		{
			public void run() {
				
				// Locking on the class makes overlapping refreshes run one after another. Because
				// the 3 s sleep is held inside the lock, a refresh that follows a successful one
				// starts at least 3 s later.
				synchronized (GetMsgTask.class) {
					super.run();
					
					String url = UrlBuilder.makeGetCommentMsgUrl();
					String result = HttpRequest.getResultForHttpGet(url, 1);
					if (!HttpRequest.REQUEST_FAILED.equals(result)) {
						final ArrayList<CommentMesItem> list = ParseManager.parseCommentMsgList(result);
						if (list != null) {
							for (int i = 0; i < list.size(); i++) {
								CommentMesItem item = list.get(i);
								item.readed = 0;
								DBHelper.getInstance().insertCommentMesItem(item);
							}
							
							handler.post(new Runnable() {
								
								@Override
								public void run() {
									if (list.size() > 0 && onCommentMsgRefreshListener != null) {
										onCommentMsgRefreshListener.onRefreshComplete();
									}
									
								}
							});
						}
						
						try {
							Thread.sleep(3000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		};
		
		thread.start();
	}
	
	/**
	 * Marks an account's chat as open: its incoming messages are then stored as read, polling uses
	 * the fast interval and targets this account, and the signal sends the next request now
	 * instead of after up to two minutes. An empty account skips the set but still switches mode
	 * and sets curAccount to that value.
	 */
	public void setChatingMode(String account) {
		
		if (!TextUtils.isEmpty(account)) {
			if (chatAccountSet == null) {
				chatAccountSet = Collections.synchronizedSet(new HashSet<String>());
			}
			chatAccountSet.add(account);
		}
		
		
		isFast = true;
		curAccount = account;
		
		lock.lock();
		try
		{
			confition.signalAll();
		}
		finally {
			lock.unlock();
		}
	}
	
	/**
	 * Does not signal, so a loop that is already waiting finishes its current wait, which may be
	 * fast, before the next cycle uses the normal interval.
	 */
	public void cancelChatingMode(String account) {
		if (!TextUtils.isEmpty(account)) {
			if (chatAccountSet != null) {
				chatAccountSet.remove(account);
			}
		}
		
		curAccount = "";
		isFast = false;
	}
	
	/**
	 * Wakes a waiting loop for an immediate request; if the loop is in the middle of a request, no
	 * thread is waiting and the signal has no effect.
	 */
	public void refreshChatMsg() {
		
		lock.lock();
		try
		{
			confition.signalAll();
		}
		finally {
			lock.unlock();
		}
	}
	
	/**
	 * The objLock monitor lets only one polling loop per instance run at a time; a second start()
	 * blocks its thread until the first loop exits.
	 */
	private void start() {
		isStopState = false;
		Thread thread = new Thread() {
			
			@Override
			public void run() {
				synchronized (objLock) {
					
					while (!isStopState) {
						String url = UrlBuilder.makeGetChatMsgUrl(curAccount);
						String result = HttpRequest.getResultForHttpGet(url, 2);
						if (!HttpRequest.REQUEST_FAILED.equals(result)) {
							final ArrayList<MessageItem> list = ParseManager.parseChatMsgList(result);
							if (list != null) {
								for (int i = 0; i < list.size(); i++) {
									MessageItem item = list.get(i);
									// Messages from an account whose chat is open are stored as
									// read; all others are stored as unread.
									if (chatAccountSet != null && chatAccountSet.contains(item.account)) {
										item.readed = 1;
									}
									else {
										item.readed = 0;	
									}
									
									DBHelper.getInstance().insertChatMesItem(item);
								}
								
								// notifyMessage posts again, so each onReceived runs on a later
								// pass of the main looper, and notifyComplete, posted after them,
								// arrives after every onReceived.
								handler.post(new Runnable() {
									
									@Override
									public void run() {
										
										for (int i = 0; i < list.size(); i++) {
											MessageItem item = list.get(i);
											notifyMessage(item);
										}
										
										if (list.size() > 0) {
											notifyComplete();
										}
									}
								});
							}
						}
						
						// Awaiting releases the lock so other threads can signal; an interrupt is
						// ignored and the loop simply polls again.
						lock.lock();
						try
						{
							if (isFast) {
								confition.await(fastModeInternal, TimeUnit.MILLISECONDS);
							}
							else {
								confition.await(normalModeInternal, TimeUnit.MILLISECONDS);
							}
						}
						catch (InterruptedException e) {
						}
						finally {
							lock.unlock();
						}
					}
					
				}
				super.run();
			}
		};
		
		thread.start();
	}
	
	private void stop() {
		isStopState = true;
		
		lock.lock();
		try
		{
			confition.signalAll();
		}
		finally {
			lock.unlock();
		}
	}
	
	/**
	 * Listeners are held weakly so a registered screen can still be garbage collected; cleared
	 * references stay in the list and are skipped when notifying.
	 */
	private ArrayList<WeakReference<OnReceivedNewMsgListener>> listerList;
	
	public interface OnCommentMsgRefreshListener {
		public void onRefreshComplete();
	}
	
	public interface OnReceivedNewMsgListener {
		public void onReceived(String account, MessageItem item);
		public void onReceivedComplete();
	}
	
	public void registerOnReceivedNewMsgListener(OnReceivedNewMsgListener onReceivedNewMsgListener) {
		
		if (listerList == null) {
			listerList = new ArrayList<WeakReference<OnReceivedNewMsgListener>>();
		}
		
		boolean exist = false;
		for (int i = listerList.size() - 1; i >= 0; i--) {
			WeakReference<OnReceivedNewMsgListener> weakRef = listerList.get(i);
			OnReceivedNewMsgListener listener = weakRef.get();
			if (listener == onReceivedNewMsgListener) {
				exist = true;
			}
		}
		
		if (!exist) {
			listerList.add(new WeakReference<GetMsgTask.OnReceivedNewMsgListener>(onReceivedNewMsgListener));
		}
		
		
	}
	
	/**
	 * Removes a listener added by registerOnReceivedNewMsgListener, so a screen that has closed
	 * hears no more messages.
	 */
	public void unregisterOnReceivedNewMsgListener(OnReceivedNewMsgListener onReceivedNewMsgListener) {
		// Removal is by identity; passing null also removes entries whose listener was collected.
		if (listerList != null) {
			for (int i = listerList.size() - 1; i >= 0; i--) {
				if (listerList.get(i).get() == onReceivedNewMsgListener) {
					listerList.remove(i);
				}
			}
		}
	}
	
	/**
	 * Delivers one message to each live listener on the main thread, newest registration first; a
	 * null item is dropped.
	 */
	public void notifyMessage(final MessageItem item) {
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				if (listerList != null) {
					for (int i = listerList.size() - 1; i >= 0; i--) {
						WeakReference<OnReceivedNewMsgListener> weakRef = listerList.get(i);
						OnReceivedNewMsgListener listener = weakRef.get();
						if (listener != null) {
							if (item != null) {
								listener.onReceived(item.account, item);
							}
						}
					}
				}	
			}
		});
	}
	
	public void notifyComplete() {
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				if (listerList != null) {
					for (int i = listerList.size() - 1; i >= 0; i--) {
						WeakReference<OnReceivedNewMsgListener> weakRef = listerList.get(i);
						OnReceivedNewMsgListener listener = weakRef.get();
						if (listener != null) {
							listener.onReceivedComplete();
						}
					}
				}	
			}
		});
	}
}
