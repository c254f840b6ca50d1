/*
 * Binds ContactItem rows that show an unread badge, nickname, time, last message text and avatar.
 * The list is given by setDataList and shared with the activity, which also redraws through the
 * delete listener. A click opens the chat and clears the unread count, both in memory and on the
 * badge. A long click offers to view the profile or delete the conversation; deleting removes the
 * row, notifies the listener, and deletes the stored chat for that account on a worker thread.
 */
package com.garrenor.joke.message;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.joke.JokeApplication;
import com.garrenor.joke.R;
import com.garrenor.joke.SwitchPageUtils;
import com.garrenor.ui.RCImageView;
import com.garrenor.ui.SmilesTextView;
import com.garrenor.utils.DialogUtils;
import com.garrenor.utils.TimeUtils;

import java.util.ArrayList;

public class ContactListAdapter extends BaseAdapter {
	private LayoutInflater vi = null;
	private ArrayList<ContactItem> dataList;
	private OnClickListener onItemDeleteClickListener = null;
	/**
	 * The context is cast to Activity for chat, profile and menu calls, so it must be an Activity.
	 */
	private Context context;

	public ContactListAdapter(Context context) {
		this.context = context;
		vi = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public ArrayList<ContactItem> getDataList() {
		return dataList;
	}

	public void setDataList(ArrayList<ContactItem> dataList) {
		this.dataList = dataList;
	}

	@Override
	public int getCount() {
		// A list that was never set counts as zero rows.
		return dataList == null ? 0 : dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList == null ? null : dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// The holder is inflated and cached once per recycled view, and every field is rebound on
		// each call.
		if (convertView == null) {
			convertView = vi.inflate(R.layout.list_item_contact, null);
			viewHolder = new ViewHolder();
			viewHolder.layoutUnread = (LinearLayout) convertView
					.findViewById(R.id.layout_unread);
			viewHolder.mesNumTv = (TextView) convertView
					.findViewById(R.id.tv_mes_num);
			viewHolder.nicknameTv = (TextView) convertView
					.findViewById(R.id.tv_nickname);
			viewHolder.timeTv = (TextView) convertView
					.findViewById(R.id.tv_time);
			viewHolder.lastTv = (SmilesTextView) convertView
					.findViewById(R.id.tv_last_mes);
			viewHolder.avatarIv = (RCImageView) convertView
					.findViewById(R.id.iv_avatar);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		final ContactItem item = dataList.get(position);

		// A count of zero hides the badge, a count under 10 shows the number, and 10 or more shows
		// "+". For example, 4 shows "4" and 12 shows "+".
		int num = item.unReadMesNum;
		if (num == 0) {
			viewHolder.layoutUnread.setVisibility(View.GONE);
		} else {
			viewHolder.layoutUnread.setVisibility(View.VISIBLE);
			if (num < 10) {
				viewHolder.mesNumTv.setText(num + "");
			} else {
				viewHolder.mesNumTv.setText("+");
			}
		}

		viewHolder.nicknameTv.setText(item.nickame);
		viewHolder.timeTv.setText(TimeUtils.formatTime(item.time));
		viewHolder.lastTv.setMultiText(item.content);
		viewHolder.lastTv.setLinkHit(false);
		ImageDownLoader.loadImage(item.avatar, viewHolder.avatarIv,
				R.drawable.mini_avatar_shadow);
		if (JokeApplication.isNightMode()) {
			viewHolder.avatarIv.setColor(Color.parseColor("#303030"));
		} else {
			viewHolder.avatarIv.setColor(context.getResources().getColor(
					R.color.white));
		}
		// A final copy of the holder lets the click listener hide this row's badge directly,
		// without a rebind.
		final ViewHolder holder = viewHolder;
		convertView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SwitchPageUtils.goChatActivity((Activity) context,
						item.account, item.nickame, item.avatar);
				// Only the in-memory count is cleared here; this adapter writes nothing to the
				// database on click.
				item.unReadMesNum = 0;
				holder.layoutUnread.setVisibility(View.GONE);
			}
		});

		convertView.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(final View v) {
				final String[] itemMenus = {
						JokeApplication.getAppContext().getString(
								R.string.scan_personinfo),
						JokeApplication.getAppContext().getString(
								R.string.delete_chat_recode) };
				DialogUtils
						.showUpMenuDlg(
								(Activity) context,
								item.nickame,
								itemMenus,
								new DialogUtils.OnUpMentItemClickListener() {

									@Override
									public void onItemClick(String tag) {
										// The chosen label is compared with freshly loaded
										// strings, which match the menu entries built above.
										if (JokeApplication.getAppContext().getString(R.string.scan_personinfo).equals(tag)) {
											SwitchPageUtils.goPersonInfoActivity(
													(Activity) context,item.account,item.nickame,item.avatar);
										} else if (JokeApplication.getAppContext().getString(R.string.delete_chat_recode).equals(tag)) {
											// The row is removed from the shared list before the
											// listener calls notifyDataSetChanged, and the stored
											// chat is deleted by account afterwards on its own
											// thread.
											dataList.remove(position);
											if (onItemDeleteClickListener != null) {
												onItemDeleteClickListener
														.onClick(v);
											}
											new Thread() {
												@Override
												public void run() {
													super.run();
													DBHelper.getInstance()
															.delPersonChatMsg(
																	item.account);
												}
											}.start();
										}
									}
								});
				// Returning true consumes the long press, so the click listener does not also
				// fire.
				return true;
			}
		});

		return convertView;
	}

	class ViewHolder {
		private LinearLayout layoutUnread;
		private TextView mesNumTv;
		private SmilesTextView lastTv;
		private RCImageView avatarIv;
		private TextView nicknameTv;
		private TextView timeTv;
	}

	public void setItemDeleteClickListener(
			OnClickListener onItemDeleteClickListener) {
		this.onItemDeleteClickListener = onItemDeleteClickListener;
	}

}
