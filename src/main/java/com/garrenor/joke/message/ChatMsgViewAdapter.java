/*
 * Backs the chat ListView with the MessageItem list set by ChatActivity, shared by reference.
 * getView asks the factory for a controller per view type, stores it in the view's tag, and on
 * each bind passes the row's data with a delete callback and a resend callback that forwards to
 * the registered listener.
 */
package com.garrenor.joke.message;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrenor.ui.RCImageView;
import com.garrenor.ui.SmilesTextView;

import java.util.ArrayList;

/**
 * 聊天消息列表适配器，这里用可复用的视图
 */
public class ChatMsgViewAdapter extends BaseAdapter{

	private LayoutInflater vi=null;
  
	/**
	 * The same list object the activity adds to; it is stored as given.
	 */
	private ArrayList<MessageItem> msgList;

	private OnReSendMessage onReSendMessage;
	
	private Context context;

	public ChatMsgViewAdapter(Context context) {
		this.context = context;
		vi=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public void setMsgList(ArrayList<MessageItem> msgList) {
		this.msgList = msgList;
	}
	
	public ArrayList<MessageItem> getMsgList() {
		return msgList;
	}


	@Override
	public boolean areAllItemsEnabled() {
		// Rows are disabled, so the ListView does not treat them as clickable or selectable;
		// interaction goes through controller callbacks.
		return false;
	}
	
	@Override
	public boolean isEnabled(int position) {
		return false;
	}
	
	@Override
	public int getCount() {
		return msgList==null?0:msgList.size();
	}

	@Override
	public Object getItem(int position) {
		return msgList==null?null:msgList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getItemViewType(int position) {
		if(msgList!=null){
			// Only from == 1 is incoming; 0 or any other value is drawn as outgoing.
			return msgList.get(position).from == 1?ChatItemViewControllerFactory.NORMAL_MSG_FROM:ChatItemViewControllerFactory.NORMAL_MSG_TO;
		}
		return ChatItemViewControllerFactory.NORMAL_MSG_TO;
	}
	
	@Override
	public int getViewTypeCount() {
		// Matches the two factory types; ListView hands back only views of the same type, so the
		// tag cast below finds the matching controller.
		return 2;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
	    View view = convertView;
	    // Any exception is swallowed and the row falls back to whatever view exists.
	    try {
	        final int type = getItemViewType(position);
	        final MessageItem item = msgList.get(position);
	        ChatItemViewController controller = null;
	        if (view == null) {

	            controller = ChatItemViewControllerFactory.getItemViewController(type,
	                    context, null);
	            if(controller != null){
	                controller.inflateDetailView(type, vi);
	                view = controller.view;
	                view.setTag(controller);
	            }
	        }else{
	            controller = (ChatItemViewController) view.getTag();
	        }

	        if(controller != null){
	            // Delete removes the row by its position at bind time, redraws, then deletes by
	            // item.id on a background thread.
	            controller.fillDataToView(type,controller.viewHolder, item, position ,new View.OnClickListener() {
	                public void onClick(View v) {
	                    msgList.remove(position);
	                    ChatMsgViewAdapter.this.notifyDataSetChanged();
	                    new Thread() {
	                        public void run() {
	                            DBHelper.getInstance().delChatMsg(item.id);
	                        };
	                    }.start();
	                }
	            } ,new OnReSendMessage() {
	                @Override
	                public void onReSend(MessageItem item) {
	                    // Does nothing until setOnReSendMessage has been called.
	                    if(onReSendMessage != null){
	                        onReSendMessage.onReSend(item);
	                    }
	                }
	            });

	        }
	    } catch (Exception e) {
	    }

		// A null view, such as from an unknown type, becomes an empty View so the ListView never
		// receives null.
		return view == null ? new View(context) : view;
	}

	class ViewHolder{
		public TextView chatting_tm_tv;
		public SmilesTextView chatting_conntent_tv;
		public LinearLayout layoutContent;
		public ImageView chatting_content_image;
		public RCImageView user_img_iv;
		public ProgressBar uploading_pb;
		public ImageView chatting_state_iv;
	}

	/**
	 * 类描述：重发消息回调接口
	 */
	public static interface OnReSendMessage{
		void onReSend(MessageItem item);
	}

	public void setOnReSendMessage(OnReSendMessage onReSendMessage) {
		this.onReSendMessage = onReSendMessage;
	}
}
