/*
 * Fills and builds chat rows for incoming messages. inflateDetailView inflates chatting_item_from,
 * binds a NormalMsgholder through the parent's fillholder and tags it with the view type.
 * fillDataToView accepts only a holder of that type, lets the parent's fillView fill the shared
 * parts, then makes the avatar open the sender's profile and loads the avatar image.
 */
package com.garrenor.joke.message;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;

import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.joke.R;
import com.garrenor.joke.SwitchPageUtils;

/**
 * 聊天界面消息from 相关的viewholder 的数据填充
 */
public class FromMsgItemViewController extends NormalMsgItemViewController
{

	public FromMsgItemViewController(Context context, Handler mUiHandler)
	{
		super(context, mUiHandler);
	}

	@Override
	public void fillDataToView(int viewType, ChatItemViewController.ItemViewHolder viewHolder, final MessageItem data, int position, View.OnClickListener onItemDeleteListener, ChatMsgViewAdapter.OnReSendMessage onReSendMessage)
	{
		// A holder built for another view type, or missing data, leaves the row untouched.
		if (viewHolder.viewType != viewType || data == null)
		{
			return;
		}
		NormalMsgholder holder = (NormalMsgholder) viewHolder;
		fillView(holder, data, position, onItemDeleteListener, onReSendMessage);
		holder.userAvatar.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// The cast means context must be an Activity for the tap to work.
				SwitchPageUtils.goPersonInfoActivity((Activity) context, data.account, data.nickame, data.avatar, false);
			}
		});
		ImageDownLoader.loadImage(data.avatar, holder.userAvatar, 0);
	}

	@Override
	public void inflateDetailView(int viewType, LayoutInflater inflater)
	{
		view = inflater.inflate(R.layout.chatting_item_from, null);
		NormalMsgholder holder = new NormalMsgholder();
		fillholder(holder, view);
		// Storing the type lets the check in fillDataToView accept this holder later.
		holder.viewType = viewType;
		viewHolder = holder;
	}
}
