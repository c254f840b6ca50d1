/*
 * A popup of actions for one comment: reply, up, copy and message the author. Callers first pass
 * the comment, essay id and the row's up button to setCommentInfo, then call showCommentPopWindow
 * with the row view as anchor. Showing again on the same anchor closes the popup instead. The
 * click handlers read item, essayId and upBtn at click time, and reply and message cast mContext
 * to Activity.
 */
package com.garrenor.joke.comment;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garrenor.joke.R;
import com.garrenor.joke.SwitchPageUtils;
import com.garrenor.joke.api.CommentItem;
import com.garrenor.lib.AppUtils;
import com.garrenor.utils.MyTextUtils;
import com.garrenor.view.MyToast;

public class CommentUpPopWindow {
	private Context mContext;
	private View commentUpTipsView;
	private PopupWindow commentPopWindow;
	private TextView tvReply;
	private TextView tvUp;
	private TextView tvCopy;
	private TextView tvSendMsg;
	private CommentItem item;
	private String essayId;
	private Button upBtn;
	/**
	 * Pixel overlap between the popup and its anchor; the constructor replaces the initial 5 with
	 * 5dp converted to pixels.
	 */
	private int margin = 5;
	public CommentUpPopWindow(Context context){
		this.mContext = context;
		margin = AppUtils.dip2px(mContext, 5);
		initCommentView();
	}
	
	public void initCommentView() {
		commentUpTipsView = LayoutInflater.from(mContext).inflate(R.layout.comment_up_tips,null);
		tvReply = (TextView)commentUpTipsView.findViewById(R.id.tv_reply);
		tvUp = (TextView)commentUpTipsView.findViewById(R.id.tv_up);
		tvCopy = (TextView)commentUpTipsView.findViewById(R.id.tv_copy);
		tvSendMsg = (TextView)commentUpTipsView.findViewById(R.id.tv_send_msg);
		if (commentPopWindow == null){
			commentPopWindow = new PopupWindow(commentUpTipsView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	    	// A background plus outside-touchable lets a tap outside the popup dismiss it.
	    	commentPopWindow.setBackgroundDrawable(new BitmapDrawable());
	    	commentPopWindow.setOutsideTouchable(true);
		}
	}
	
	private View lastAnchor;
	/**
     * 显示评论回复、顶、copy等操作
     */
	public void showCommentPopWindow(final View anchor) {
	   	if (commentPopWindow != null){
	   		// The measured height is 0 until the view has been measured, so the first show falls
	   		// back to 45dp.
	   		int windowHeight = commentUpTipsView.getMeasuredHeight();
	   		if (windowHeight <= 0){
	   			windowHeight = AppUtils.dip2px(mContext, 45);
	   		}
	   		
	   		// Negative y-offset lifts the popup above the anchor, e.g. anchor 150px, window 135px,
	   		// margin 15px gives offY 270, so the popup ends 15px below the anchor's top.
	   		int offY = anchor.getHeight() + windowHeight-margin;
	   		
	   		if (commentPopWindow.isShowing()){
				commentPopWindow.dismiss();
			}
	   		// A second show on the same anchor acts as a toggle: the popup was just dismissed, and
	   		// it stays closed.
	   		if(this.lastAnchor == anchor){
	   			this.lastAnchor = null;
	   			return;
	   		}
	   		
	   		this.lastAnchor = anchor;
	   		
	   		commentPopWindow.showAsDropDown(anchor,0,-offY);
	   		// Listeners are reattached on each show; they read the current fields, so the latest
	   		// setCommentInfo call decides the target.
	   		tvCopy.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if (item != null && !TextUtils.isEmpty(item.getContent())){
						MyTextUtils.copy(item.getContent(),mContext);
						MyToast.showToast(R.string.copy_suc, 1000);
					}
					dismissCommentPopWindow();
				}
			});
	   		
	   		tvReply.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if (item != null){
						SwitchPageUtils.goWriteCommentActivity((Activity)mContext,essayId
								,item.getAccount(),item.getNickname() + ":" + item.getContent() );
					}
					dismissCommentPopWindow();
				}
			});
	   		
	   		tvUp.setOnClickListener(new View.OnClickListener() {
	   			
	   			@Override
	   			public void onClick(View arg0) {
					// Upping is delegated to the row's own up button click; an item already dug
					// only shows a toast.
					if (item != null){
		   				if (!item.isDigged()){
		   					if (upBtn != null){
		   						upBtn.performClick();
		   					}
		   				}else{
		   					MyToast.showToast(R.string.has_up_tips, 1000);
		   				}
	   				}
	   				dismissCommentPopWindow();
	   			}
   			});
	   		
	   		tvSendMsg.setOnClickListener(new View.OnClickListener() {
	   			
	   			@Override
	   			public void onClick(View v) {
	   				if (item != null){
		   				SwitchPageUtils.goPersonInfoActivity((Activity)mContext, item.getAccount(), item.getNickname(), item.getAvatarUrl());
	   				}
	   			    dismissCommentPopWindow();
	   			}
	   		});
	   	}
	   }

	/**
	 * The up label follows the item's digged state; a null item leaves the label as it was.
	 */
	public void setCommentInfo(String essayId, CommentItem item,Button upBtn) {
		this.essayId = essayId;
		this.item = item;
		this.upBtn = upBtn;
		if (item != null){
			if (item.isDigged() == true){
				tvUp.setText(R.string.has_up);
			}else{
				tvUp.setText(R.string.up);
			}
		}
	}
	
	public boolean isCommentPopWindowShowing(){
		if (commentPopWindow != null){
			return commentPopWindow.isShowing();
		}else{
			return false;
		}
	}
	
	/**
	 * 关闭评论回复、顶、copy等操作
	 */
	public void dismissCommentPopWindow(){
		if (commentPopWindow != null){
			commentPopWindow.dismiss();
		}
		
		// Clears the toggle state so the next show on any anchor opens the popup.
		this.lastAnchor = null;
	}
}
