/*
 * Binds a list of CommentMesItem records to rows that show nickname, formatted time, comment text
 * and avatar, with the background chosen by night mode and the item's readed flag. The list is
 * handed in by setMsgList and shared by reference, so the owning activity and this adapter see the
 * same removals. A click opens the item's action as an Intent and marks it readed, in memory at
 * once and through DBHelper on a background thread. A long click offers a menu to open the
 * sender's profile or delete the row; deleting removes the row from the shared list and then
 * notifies the delete listener so the owner can redraw.
 */
package com.garrenor.joke.message;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.joke.JokeApplication;
import com.garrenor.joke.R;
import com.garrenor.joke.SwitchPageUtils;
import com.garrenor.ui.RCImageView;
import com.garrenor.ui.SmilesTextView;
import com.garrenor.utils.ActionUtils;
import com.garrenor.utils.DialogUtils;
import com.garrenor.utils.TimeUtils;

import java.util.ArrayList;

public class CommentMsgAdapter extends BaseAdapter {
	private LayoutInflater vi = null;
	private ArrayList<CommentMesItem> msgList;
	private OnClickListener onItemDeleteClickListener = null;
	/**
	 * The context is cast to Activity when showing the menu and opening profiles, so the adapter
	 * must be built with an Activity.
	 */
	private Context context;

	public CommentMsgAdapter(Context context) {
		this.context = context;
		vi = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setMsgList(ArrayList<CommentMesItem> msgList) {
		this.msgList = msgList;
	}

	@Override
	public int getCount() {
		// A list that was never set counts as zero rows, so the adapter can be attached before any
		// data arrives.
		return msgList == null ? 0 : msgList.size();
	}

	@Override
	public Object getItem(int position) {
		return msgList == null ? null : msgList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Rows are recycled: a view is inflated and its child views are cached in a ViewHolder tag
		// only once, and later calls reuse that holder. Because every field is overwritten on each
		// bind, each state below must set both of its branches.
		if (convertView == null) {
			convertView = vi.inflate(R.layout.list_item_comment_msg, null);
			viewHolder = new ViewHolder();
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

		final CommentMesItem item = msgList.get(position);

		viewHolder.nicknameTv.setText(item.nickame);
		viewHolder.timeTv.setText(TimeUtils.formatTime(item.time));
		viewHolder.lastTv.setMultiTextForComment(item.content);
		viewHolder.lastTv.setLinkHit(false);
		ImageDownLoader.loadImage(item.avatar, viewHolder.avatarIv,
				R.drawable.mini_avatar_shadow);
		if (JokeApplication.isNightMode()) {
			viewHolder.avatarIv.setColor(Color.parseColor("#303030"));
		} else {
			viewHolder.avatarIv.setColor(context.getResources().getColor(
					R.color.white));
		}
		// readed == 1 gets a plain color background and any other value gets the selector
		// drawable, each with a day and a night variant.
		if (JokeApplication.isNightMode()) {
			if (item.readed == 1) {
				convertView.setBackgroundResource(R.color.black_normal);
			} else {
				convertView
						.setBackgroundResource(R.drawable.selector_up_menu_night);
			}
		} else {
			if (item.readed == 1) {
				convertView.setBackgroundResource(R.color.bg_color_grey);
			} else {
				convertView.setBackgroundResource(R.drawable.selector_up_menu_day);
			}
		}

		convertView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Items with an empty or null action do nothing on click and are not marked
				// readed.
				if (!TextUtils.isEmpty(item.action)) {
					Intent intent = ActionUtils.parseAction(item.action);
					SwitchPageUtils.startIntent(intent);
					// The database write runs off the UI thread, and the in-memory flag below is
					// set right away so a rebind shows the readed background without waiting for
					// it.
					new Thread() {
						public void run() {
							super.run();
							DBHelper.getInstance().setCommentMesReaded(item.id);
						};
					}.start();
					item.readed = 1;
					view.setSelected(true);
				}
			}
		});

		convertView.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(final View v) {
				// Menu labels come from string resources, and the chosen label is matched back to
				// them by equality, so the two entries must stay distinct.
				final String[] itemMenus = {
						JokeApplication.getAppContext().getString(
								R.string.scan_personinfo),
						JokeApplication.getAppContext().getString(
								R.string.delete_this_recode) };
				DialogUtils
						.showUpMenuDlg(
								(Activity) context,
								item.nickame,
								itemMenus,
								new DialogUtils.OnUpMentItemClickListener() {

									@Override
									public void onItemClick(String tag) {
										if (itemMenus[0].equals(tag)) {
											SwitchPageUtils.goPersonInfoActivity(
													(Activity) context,item.account,item.nickame,item.avatar);
										} else if (itemMenus[1].equals(tag)) {
											// position is the value captured when this row was
											// last bound. The row is removed from the shared list
											// first, then the listener lets the owner call
											// notifyDataSetChanged, and the database delete runs
											// last on its own thread.
											msgList.remove(position);
											if (onItemDeleteClickListener != null) {
												onItemDeleteClickListener
														.onClick(v);
											}
											new Thread() {
												@Override
												public void run() {
													super.run();
													DBHelper.getInstance()
															.deleteCommentItem(item.id + "");
												}
											}.start();
										}
									}
								});
				// Returning true consumes the long press, so the ordinary click listener does not
				// also fire.
				return true;
			}
		});

		return convertView;
	}

	class ViewHolder {
		private SmilesTextView lastTv;
		private RCImageView avatarIv;
		private TextView nicknameTv;
		private TextView timeTv;
	}

	/**
	 * The adapter never calls notifyDataSetChanged itself after a delete, so without this listener
	 * the list shrinks but the views are not told.
	 */
	public void setItemDeleteClickListener(
			OnClickListener onItemDeleteClickListener) {
		this.onItemDeleteClickListener = onItemDeleteClickListener;
	}

}
