/*
 * Row controller for messages drawn with the chatting_item_to layout; its avatar shows the
 * logged-in user's head image and opens the account page on tap.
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
import com.garrenor.joke.account.LoginManager;

public class ToMsgItemViewController extends NormalMsgItemViewController {

	public ToMsgItemViewController(Context context, Handler mUiHandler) {
		super(context, mUiHandler);
	}
	
	/**
	 * Inflates once per row and records the view type, so fillDataToView can skip holders built
	 * for another type.
	 */
	@Override
	public void inflateDetailView(int viewType, LayoutInflater inflater) {
		view = inflater.inflate(R.layout.chatting_item_to, null);
		NormalMsgholder holder = new NormalMsgholder();
		fillholder(holder, view);
		holder.viewType = viewType;
		this.viewHolder = holder;
	}
	
	@Override
	public void fillDataToView(int viewType, ItemViewHolder viewHolder, MessageItem data, int position, View.OnClickListener onItemDeleteListener, final ChatMsgViewAdapter.OnReSendMessage onReSendMessage) {
		
		// Nothing is bound when the holder belongs to another view type or when the message is
		// null.
		if (viewHolder.viewType != viewType) {
			return;
		}
		
		if (data == null) {
			return;
		}
		
		final NormalMsgholder holder = (NormalMsgholder) viewHolder;
		fillView(holder, data, position, onItemDeleteListener, onReSendMessage);

		
		holder.userAvatar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SwitchPageUtils.goAccountActivity((Activity)context);
			}
		});
		
		ImageDownLoader.loadImage(LoginManager.getHeadImg(), holder.userAvatar, 0);
	}

}
