/*
 * Binds a chat message to the shared views of a chat row: text or HTML content, an optional
 * picture that opens full size on tap, a send-state indicator with a resend button, and a
 * long-press menu for copy, save and delete. Subclasses inflate their own layout, call fillholder
 * once to look up the views, and then call fillView for each message they show.
 */
package com.garrenor.joke.message;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.joke.JokeApplication;
import com.garrenor.joke.R;
import com.garrenor.ui.RCImageView;
import com.garrenor.ui.SmilesTextView;
import com.garrenor.utils.DialogUtils;
import com.garrenor.utils.MyTextUtils;
import com.garrenor.utils.PhotoUtils;
import com.garrenor.utils.TimeUtils;
import com.garrenor.view.MyToast;

public abstract class NormalMsgItemViewController extends ChatItemViewController {

	public NormalMsgItemViewController(Context context, Handler mUiHandler) {
		super(context, mUiHandler);
	}
	
	/**
	 * Adds the avatar and send-state views to the fields of the base holder.
	 */
	public class NormalMsgholder extends ItemViewHolder {
		
		public RCImageView userAvatar;
		public ImageView chattingStateIv;
		public ProgressBar uploadingPb;
	}
	
	/**
	 * Returns early when the holder or the controller's view field is null, so subclasses assign
	 * that field before calling, as ToMsgItemViewController does.
	 */
	public void fillholder(NormalMsgholder holder, View convertView) {
		
		if (holder == null || view == null) {
			return;
		}
		
		holder.timeTv = (TextView) convertView
				.findViewById(R.id.chatting_time_tv);

		holder.conntentTv = (SmilesTextView) convertView
				.findViewById(R.id.chatting_content_itv);

		holder.userAvatar = (RCImageView) convertView
				.findViewById(R.id.chatting_avatar_iv);

		holder.chattingStateIv = (ImageView) convertView
				.findViewById(R.id.chatting_state_iv);
		
		holder.uploadingPb = (ProgressBar) convertView.findViewById(R.id.uploading_pb);
		
		holder.contentIv = (ImageView) convertView.findViewById(R.id.chatting_content_image);
		
		holder.layoutContent = (LinearLayout) convertView.findViewById(R.id.layout_content);
	}
	
	/**
	 * Each call sets visibility for both the text and the picture, so a reused row shows nothing
	 * left over from an earlier message; the listeners capture this item, so taps act on the
	 * message bound last.
	 */
	public void fillView(final NormalMsgholder holder, final MessageItem item, int position, final View.OnClickListener onItemDeleteListener, final ChatMsgViewAdapter.OnReSendMessage onReSendMessage) {
		holder.timeTv.setText(TimeUtils.formatTime(item.time));
		
		holder.conntentTv.setLinkHit(true);
		if (TextUtils.isEmpty(item.content)) {
			holder.conntentTv.setVisibility(View.GONE);
		}
		else {
			// Type 2 content is rendered as HTML; any other type goes through setMultiText.
			if (item.type == 2) {
				holder.conntentTv.setHtmlText(item.content);
			}
			else {
				holder.conntentTv.setMultiText(item.content);
			}
			
			holder.conntentTv.setVisibility(View.VISIBLE);
		}
		
		if (JokeApplication.isNightMode()) {
			holder.userAvatar.setColor(context.getResources().getColor(R.color.black_deep));
		}
		else {
			holder.userAvatar.setColor(context.getResources().getColor(R.color.navpage));
		}
		
		// Long presses on the text and on the picture are forwarded to layoutContent, so all of
		// them open the same menu.
		holder.conntentTv.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				return holder.layoutContent.performLongClick();
			}
		});
		
		
		if(TextUtils.isEmpty(item.imgUrl)){
			holder.contentIv.setVisibility(View.GONE);
		}else
		{
			holder.contentIv.setVisibility(View.VISIBLE);
			// The placeholder shown while the picture loads uses the night variant in night mode.
			int defaultId = R.drawable.list_video_default_image;
			if (JokeApplication.isNightMode()) {
				defaultId = R.drawable.night_list_video_default_image;
			}
			ImageDownLoader.loadImage(item.imgUrl, holder.contentIv, defaultId);
			
			holder.contentIv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					
					DialogUtils.showFullImageDlg((Activity)context, item.imgUrl);
				}
			});
			
			holder.contentIv.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					return holder.layoutContent.performLongClick();
				}
			});
		}
		
		// STATE_LOADING shows the progress bar and STATE_FAILED shows a resend icon whose tap
		// hands the item to onReSendMessage; any other value leaves both views as they were.
		if (item.state == MessageItem.STATE_SUC) {
			holder.uploadingPb.setVisibility(View.GONE);
			holder.chattingStateIv.setVisibility(View.GONE);
		}
		else if (item.state == MessageItem.STATE_LOADING) {
			holder.uploadingPb.setVisibility(View.VISIBLE);
			holder.chattingStateIv.setVisibility(View.GONE);
		}
		else if (item.state == MessageItem.STATE_FAILED) {
			holder.uploadingPb.setVisibility(View.GONE);
			holder.chattingStateIv.setVisibility(View.VISIBLE);
			holder.chattingStateIv.setImageResource(R.drawable.msg_state_failed_resend);
			holder.chattingStateIv.setClickable(true);
			
			holder.chattingStateIv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (onReSendMessage != null) {
						onReSendMessage.onReSend(item);
					}
					
				}
			});
		}
		
		holder.layoutContent.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				
				String[] itemMenus = null;
				
				// The menu depends on content: text only gives copy and delete, a picture only
				// gives save and delete, and both give all three. A message with neither text nor
				// picture falls into the first case.
				if (TextUtils.isEmpty(item.imgUrl)) {
					itemMenus = new String[] { JokeApplication.getAppContext().getString(R.string.copy), JokeApplication.getAppContext().getString(R.string.delete)};
				}
				else if (TextUtils.isEmpty(item.content)) {
					itemMenus = new String[] { JokeApplication.getAppContext().getString(R.string.save_to_gallery), JokeApplication.getAppContext().getString(R.string.delete)};
				}
				else {
					itemMenus = new String[] { JokeApplication.getAppContext().getString(R.string.copy), 
							JokeApplication.getAppContext().getString(R.string.save_to_gallery),
							JokeApplication.getAppContext().getString(R.string.delete)};
				}
				
				DialogUtils.showUpMenuDlg((Activity)context, item.nickame, itemMenus, new DialogUtils.OnUpMentItemClickListener() {
					
					@Override
					public void onItemClick(String tag) {
						// The tapped entry is matched by its label against the same string
						// resources, so these checks must stay in step with the labels built
						// above.
						if (JokeApplication.getAppContext().getString(R.string.copy).equals(tag)) {
							MyTextUtils.copy(item.content, context);
							MyToast.showToast(R.string.copy_suc, 1000);
						}
						else if (JokeApplication.getAppContext().getString(R.string.save_to_gallery).equals(tag)) {
							PhotoUtils.saveBitmapToSD(item.imgUrl);
						}
						else if (JokeApplication.getAppContext().getString(R.string.delete).equals(tag)) {
							if (onItemDeleteListener != null) {
								// Delete is passed on with layoutContent as the clicked view, and
								// the caller's listener decides what to remove.
								onItemDeleteListener.onClick(holder.layoutContent);
							}
						}
					}
				});
				
				return true;
			}
		});
		
	}
	
}
