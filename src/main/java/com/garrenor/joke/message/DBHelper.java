/*
 * Stores chat messages and comment notifications in a local SQLite database and answers the counts
 * and lists the message screens need. getInstance opens the shared writable handle once; every
 * method after that checks it and does nothing if it is null. Each method runs under one lock.
 * Each row is tagged with the logged-in account in me_account, so queries and bulk updates only
 * touch that account's rows. Chat rows move through insert, state update and read or preview
 * flags, and the recent-contacts list is built from the same chat table.
 */
package com.garrenor.joke.message;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.garrenor.joke.JokeApplication;
import com.garrenor.joke.R;
import com.garrenor.joke.account.LoginManager;
import com.garrenor.lib.Mlog;

import java.util.ArrayList;

public class DBHelper extends SQLiteOpenHelper
{

	private static final String TAG = "DBHelper";

	private static final String DB_NAME = "duanzijie.db";

	private static final String TBL_NAME_CHAT = "message";

	/**
	 * to_from holds the message direction and state its send state; selfId keeps the caller's own
	 * message id until updateChatMesState marks the send successful and resets it to 0.
	 */
	private static final String CREATE_TBL_CHAT = " create table  " + TBL_NAME_CHAT + "(_id integer primary key autoincrement,"
			+ "me_account text,he_account text,to_from integer,avatar text,nickname text,content text,image_url txt,action txt,type integer,state integer,readed integer,perviewed integer,"
			+ "selfId float,time Smalldatetime" + ") ";

	private static final String TBL_NAME_COMMENT = "comment";

	/**
	 * Unlike the chat table, comment rows have no direction, state or selfId, so they are only
	 * addressed by _id or by me_account.
	 */
	private static final String CREATE_TBL_COMMENT = " create table  " + TBL_NAME_COMMENT + "(_id integer primary key autoincrement,"
			+ "me_account text,he_account text,avatar text,nickname text,content text,image_url txt,readed integer,perviewed integer,action text,time Smalldatetime" + ") ";

	/**
	 * instance and db are static and created together in getInstance; db stays null if opening
	 * failed, and every method then does nothing and returns 0, -1 or null.
	 */
	private static DBHelper instance = null;

	private static SQLiteDatabase db = null;

	public DBHelper(Context context)
	{
		super(context, DB_NAME, null, 1);
	}

	/**
	 * Synchronized so two first callers cannot each build a helper and open the database.
	 */
	public synchronized static DBHelper getInstance()
	{
		if (instance == null)
		{
			instance = new DBHelper(JokeApplication.getAppContext());
			try
			{
				// On first use, SQLiteOpenHelper runs onCreate here to create both tables. Any
				// failure is swallowed and leaves db null.
				db = instance.getWritableDatabase();
			}
			catch (Exception e)
			{
			}
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// 聊天消息表
		db.execSQL(CREATE_TBL_CHAT);

		// 评论消息表
		db.execSQL(CREATE_TBL_COMMENT);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}

	// ---------------------------聊天消息表相关----------------------------------------
	private Object lock = new Object();

	/**
	 * Null items are ignored; me_account is taken from the current login rather than from the
	 * item.
	 */
	public void insertChatMesItem(MessageItem item)
	{
		if (item != null)
		{
			ContentValues values = new ContentValues();
			values.put("me_account", LoginManager.getAccount());
			// Appending "" turns every field into text; a null field is stored as the four-letter
			// text "null", not as SQL NULL.
			values.put("he_account", item.account + "");
			values.put("avatar", item.avatar + "");
			values.put("nickname", item.nickame + "");
			values.put("content", item.content + "");
			values.put("image_url", item.imgUrl + "");
			values.put("to_from", item.from);
			values.put("state", item.state);
			values.put("type", item.type);
			values.put("selfId", item.selfId);
			values.put("readed", item.readed);
			// perviewed starts with the same value as readed, so a message stored as already read
			// is not counted by queryUnPerViewContactNum.
			values.put("perviewed", item.readed);
			values.put("time", item.time);

			// The ContentValues are built before taking the lock, so only the insert itself is
			// serialized.
			synchronized (lock)
			{
				if (db != null)
				{
					try
					{
						db.insert(TBL_NAME_CHAT, null, values);
					}
					catch (Throwable e)
					{
						Mlog.i(TAG, e);
					}
				}
			}
		}
	}

	/**
	 * Sets readed to 1 on every message between the current account and account, so
	 * queryUnReadChatMesNum(account) then returns 0.
	 */
	public void setChatMesReaded(String account, int readed)
	{
		synchronized (lock)
		{
			if (db != null)
			{
				try
				{
					ContentValues values = new ContentValues();
					values.put("readed", 1);
					db.update(TBL_NAME_CHAT, values, "he_account=? and me_account=?", new String[]
					{ account, LoginManager.getAccount() });
				}
				catch (Throwable e)
				{
					Mlog.i(TAG, e);
				}
			}
		}
	}

	/**
	 * Counts rows rather than summing, e.g. three unread rows from one sender give 3; returns 0 if
	 * the database is closed or the query fails.
	 */
	public int queryUnReadChatMesNum(String account)
	{
		int ret = 0;
		synchronized (lock)
		{
			if (db != null)
			{
				try
				{
					Cursor cursor = db.rawQuery("select _id from " + TBL_NAME_CHAT + " where he_account=? and me_account=? and readed=0", new String[]
					{ account, LoginManager.getAccount() });
					if (cursor != null)
					{
						ret = cursor.getCount();
						cursor.close();
					}
				}
				catch (Throwable e)
				{
					Mlog.i(TAG, e);
				}
			}
		}

		return ret;
	}

	/**
	 * Rows are matched by selfId. When state is STATE_SUC, selfId is reset to 0, so later lookups
	 * with the old selfId no longer find the row.
	 */
	public void updateChatMesState(int selfId, int state)
	{
		synchronized (lock)
		{
			if (db != null)
			{
				try
				{
					ContentValues values = new ContentValues();
					values.put("state", state);
					if (state == MessageItem.STATE_SUC)
					{
						values.put("selfId", 0);
					}
					// Every row carrying this selfId is updated, not just the first match.
					db.update(TBL_NAME_CHAT, values, "selfId=?", new String[]
					{ selfId + "" });
				}
				catch (Throwable e)
				{
					Mlog.i(TAG, e);
				}
			}
		}
	}

	/**
	 * Returns the first matching _id, or -1 when no row has this selfId or the query fails; after
	 * successful sends many rows share selfId 0, so querying 0 returns one of them.
	 */
	public int queryChatMessageId(int selfId)
	{
		synchronized (lock)
		{
			int id = -1;
			if (db != null)
			{
				try
				{
					String sql = "select _id from " + TBL_NAME_CHAT + " where selfId=" + selfId;
					Cursor mCursor = db.rawQuery(sql, null);
					if (mCursor != null)
					{
						mCursor.moveToFirst();
						// On an empty cursor moveToFirst leaves it after the last row, which this
						// check catches.
						if (!mCursor.isAfterLast())
						{
							id = mCursor.getInt(mCursor.getColumnIndex("_id"));
						}
						mCursor.close();
					}
				}
				catch (Throwable e)
				{
					Mlog.i(TAG, e);
				}
			}
			return id;
		}
	}

	/**
	 * 查询和某个用户聊天记录
	 * 
	 * @param account
	 * @return
	 *
	 */

	public ArrayList<MessageItem> queryChatMes(String account)
	{
		// Returns null when the database is closed or the query throws before the list exists, an
		// empty list when there is no conversation, and possibly a partial list if reading fails
		// mid-loop.
		synchronized (lock)
		{
			ArrayList<MessageItem> ret = null;
			if (db != null)
			{
				try
				{
					// Ordering by the autoincrement _id returns messages in insertion order;
					// readed and perviewed are not copied into the items.
					Cursor cursor = db.rawQuery("select * from " + TBL_NAME_CHAT + " where me_account=? and he_account=? order by _id", new String[]
					{ String.valueOf(LoginManager.getAccount()), account });
					if (cursor != null)
					{
						ret = new ArrayList<MessageItem>();
						cursor.moveToFirst();
						while (!cursor.isAfterLast())
						{
							int id = cursor.getInt(cursor.getColumnIndex("_id"));
							String he_account = cursor.getString(cursor.getColumnIndex("he_account"));
							String nickname = cursor.getString(cursor.getColumnIndex("nickname"));
							String avatar = cursor.getString(cursor.getColumnIndex("avatar"));
							String content = cursor.getString(cursor.getColumnIndex("content"));
							String imgUrl = cursor.getString(cursor.getColumnIndex("image_url"));
							String time = cursor.getString(cursor.getColumnIndex("time"));
							int type = cursor.getInt(cursor.getColumnIndex("type"));
							int from = cursor.getInt(cursor.getColumnIndex("to_from"));
							int selfId = cursor.getInt(cursor.getColumnIndex("selfId"));
							int state = cursor.getInt(cursor.getColumnIndex("state"));

							MessageItem messageItem = new MessageItem();
							messageItem.id = id;
							messageItem.account = he_account;
							messageItem.nickame = nickname;
							messageItem.avatar = avatar;
							messageItem.content = content;
							messageItem.imgUrl = imgUrl;
							messageItem.time = time;
							messageItem.from = from;
							messageItem.type = type;
							messageItem.selfId = selfId;
							messageItem.state = state;

							ret.add(messageItem);
							cursor.moveToNext();
						}
						cursor.close();
					}
				}
				catch (Throwable e)
				{
					Mlog.i(TAG, e);
				}
			}
			return ret;
		}
	}

	/**
	 * Matches on _id alone, so it is not limited to the current account.
	 */
	public void delChatMsg(int msgId)
	{
		synchronized (lock)
		{
			if (db != null)
			{
				try
				{
					db.delete(TBL_NAME_CHAT, "_id=?", new String[]
					{ msgId + "" });
				}
				catch (Throwable e)
				{
					Mlog.i(TAG, e);
				}
			}
		}
	}

	/**
	 * Removes the current account's whole conversation with he_account.
	 */
	public void delPersonChatMsg(String he_account)
	{
		synchronized (lock)
		{
			if (db != null)
			{
				try
				{
					db.delete(TBL_NAME_CHAT, "he_account=? and me_account=?", new String[]
					{ he_account, LoginManager.getAccount() });
				}
				catch (Throwable e)
				{
					Mlog.i(TAG, e);
				}
			}
		}
	}

	/**
	 * Marks every chat row of the current account as previewed, which brings
	 * queryUnPerViewContactNum back to 0.
	 */
	public void setContactListPerViewed()
	{
		synchronized (lock)
		{
			if (db != null)
			{
				try
				{
					ContentValues values = new ContentValues();
					values.put("perviewed", 1);
					db.update(TBL_NAME_CHAT, values, "me_account=?", new String[]
					{ LoginManager.getAccount() });
				}
				catch (Throwable e)
				{
					Mlog.i(TAG, e);
				}
			}
		}
	}

	// --------------------------------------------最近联系人列表相关--------------------------------------
	public int queryUnPerViewContactNum()
	{
		int ret = 0;
		synchronized (lock)
		{
			if (db != null)
			{
				try
				{
					// Grouping by he_account makes the count one per contact, not per message:
					// three unpreviewed rows from A and one from B give 2.
					Cursor cursor = db.rawQuery("select _id from " + TBL_NAME_CHAT + " where me_account=? and perviewed=0 group by he_account", new String[]
					{ LoginManager.getAccount() });
					if (cursor != null)
					{
						ret = cursor.getCount();
						cursor.close();
					}
				}
				catch (Throwable e)
				{
					Mlog.i(TAG, e);
				}
			}
		}
		return ret;
	}

	/**
	 * Builds one entry per conversation partner, with the unread count filled in for each. It
	 * returns null or a partial list under the same conditions as queryChatMes.
	 */
	public ArrayList<ContactItem> queryContactList()
	{
		synchronized (lock)
		{
			ArrayList<ContactItem> ret = null;
			if (db != null)
			{
				try
				{
					// With select * and group by, the non-grouped columns come from one row SQLite
					// picks per contact; groups are then sorted by that row's time, newest first.
					Cursor cursor = db
							.rawQuery("select * from " + TBL_NAME_CHAT + " where me_account=? group by he_account order by time desc", new String[]
							{ LoginManager.getAccount() });
					if (cursor != null)
					{
						ret = new ArrayList<ContactItem>();
						cursor.moveToFirst();
						while (!cursor.isAfterLast())
						{
							int id = cursor.getInt(cursor.getColumnIndex("_id"));
							String he_account = cursor.getString(cursor.getColumnIndex("he_account"));
							String nickname = cursor.getString(cursor.getColumnIndex("nickname"));
							String avatar = cursor.getString(cursor.getColumnIndex("avatar"));
							String content = cursor.getString(cursor.getColumnIndex("content"));
							String imgUrl = cursor.getString(cursor.getColumnIndex("image_url"));
							String time = cursor.getString(cursor.getColumnIndex("time"));
							ContactItem contactItem = new ContactItem();
							contactItem.id = id;
							contactItem.account = he_account;
							contactItem.nickame = nickname;
							contactItem.avatar = avatar;
							contactItem.content = content;
							contactItem.imgUrl = imgUrl;
							// A row with no text but an image URL is shown with the image_mes
							// string as its preview text.
							if (TextUtils.isEmpty(contactItem.content) && !TextUtils.isEmpty(contactItem.imgUrl))
							{
								contactItem.content = JokeApplication.getAppContext().getString(R.string.image_mes);
							}
							contactItem.time = time;
							// This nested call takes the same lock again, which Java allows
							// because synchronized is reentrant on the same thread.
							contactItem.unReadMesNum = queryUnReadChatMesNum(he_account);
							ret.add(contactItem);
							cursor.moveToNext();
						}
						cursor.close();
					}
				}
				catch (Throwable e)
				{
					Mlog.i(TAG, e);
				}
			}
			return ret;
		}
	}

	// --------------------------------------------评论消息相关----------------------------------------

	public void insertCommentMesItem(CommentMesItem item)
	{
		// Mirrors insertChatMesItem for the comment table, including storing null fields as the
		// text "null".
		if (item != null)
		{
			ContentValues values = new ContentValues();
			values.put("me_account", LoginManager.getAccount());
			values.put("he_account", item.account + "");
			values.put("avatar", item.avatar + "");
			values.put("nickname", item.nickame + "");
			values.put("content", item.content + "");
			values.put("image_url", item.imgUrl + "");
			values.put("readed", item.readed);
			// As with chat rows, perviewed is seeded from readed, so comments inserted as read
			// never count as unpreviewed.
			values.put("perviewed", item.readed);
			values.put("action", item.action);
			values.put("time", item.time);

			synchronized (lock)
			{
				if (db != null)
				{
					try
					{
						db.insert(TBL_NAME_COMMENT, null, values);
					}
					catch (Throwable e)
					{
						Mlog.i(TAG, e);
					}
				}
			}
		}
	}

	/**
	 * Marks all of the current account's comments as previewed; unlike the other methods, failures
	 * here are not logged.
	 */
	public void setCommentMesPerViewed()
	{
		synchronized (lock)
		{
			if (db != null)
			{
				try
				{
					ContentValues values = new ContentValues();
					values.put("perviewed", 1);
					db.update(TBL_NAME_COMMENT, values, "me_account=?", new String[]
					{ LoginManager.getAccount() });
				}
				catch (Exception e)
				{

				}
			}
		}
	}

	public int queryUnPerViewCommentMesNum()
	{
		int ret = 0;
		synchronized (lock)
		{
			if (db != null)
			{
				try
				{
					// Counts individual comments, not senders.
					Cursor cursor = db.rawQuery("select _id from " + TBL_NAME_COMMENT + " where me_account=? and perviewed=0", new String[]
					{ LoginManager.getAccount() });
					if (cursor != null)
					{
						ret = cursor.getCount();
						cursor.close();
					}
				}
				catch (Throwable e)
				{
					Mlog.i(TAG, e);
				}
			}
		}

		return ret;
	}

	/**
	 * Deletes by _id only; the id string is passed through unchanged as the selection argument.
	 */
	public void deleteCommentItem(String id)
	{
		synchronized (lock)
		{
			if (db != null)
			{
				try
				{
					db.delete(TBL_NAME_COMMENT, "_id=?", new String[]
					{ id + "" });
				}
				catch (Throwable e)
				{
					Mlog.i(TAG, e);
				}
			}
		}
	}

	/**
	 * Returns null when the database is closed or the query fails early, otherwise the current
	 * account's comments.
	 */
	public ArrayList<CommentMesItem> queryCommentMesList()
	{
		synchronized (lock)
		{
			ArrayList<CommentMesItem> ret = null;
			if (db != null)
			{
				try
				{
					// Sorts by the stored time value, which is chronological only if every time is
					// written in one sortable format.
					Cursor cursor = db.rawQuery("select * from " + TBL_NAME_COMMENT + " where me_account=? order by time desc", new String[]
					{ String.valueOf(LoginManager.getAccount()) });
					if (cursor != null)
					{
						ret = new ArrayList<CommentMesItem>();
						cursor.moveToFirst();
						while (!cursor.isAfterLast())
						{
							int id = cursor.getInt(cursor.getColumnIndex("_id"));
							String he_account = cursor.getString(cursor.getColumnIndex("he_account"));
							String nickname = cursor.getString(cursor.getColumnIndex("nickname"));
							String avatar = cursor.getString(cursor.getColumnIndex("avatar"));
							String content = cursor.getString(cursor.getColumnIndex("content"));
							String imgUrl = cursor.getString(cursor.getColumnIndex("image_url"));
							String action = cursor.getString(cursor.getColumnIndex("action"));
							String time = cursor.getString(cursor.getColumnIndex("time"));
							int readed = cursor.getInt(cursor.getColumnIndex("readed"));

							CommentMesItem messageItem = new CommentMesItem();
							messageItem.id = id;
							messageItem.account = he_account;
							messageItem.nickame = nickname;
							messageItem.avatar = avatar;
							messageItem.content = content;
							messageItem.imgUrl = imgUrl;
							messageItem.time = time;
							messageItem.readed = readed;
							messageItem.action = action;

							ret.add(messageItem);
							cursor.moveToNext();
						}
						cursor.close();
					}
				}
				catch (Throwable e)
				{
					Mlog.i(TAG, e);
				}
			}
			return ret;
		}
	}

	/**
	 * Marks a single comment row as read, chosen by its _id.
	 */
	public void setCommentMesReaded(int id)
	{
		synchronized (lock)
		{
			if (db != null)
			{
				try
				{
					ContentValues values = new ContentValues();
					values.put("readed", 1);
					db.update(TBL_NAME_COMMENT, values, "_id=?", new String[]
					{ id + "" });
				}
				catch (Throwable e)
				{
					Mlog.i(TAG, e);
				}
			}
		}
	}

}
