/*
 * Shows one essay with the comment thread between two accounts above the list, and can scroll to
 * one chosen comment. onCreate reads the intent extras, builds a main-thread handler and the
 * loading/error overlay, then calls getData. getData fetches on a background thread and posts the
 * result back through the handler. On success, initContent builds the comment list with the essay
 * as its header; on failure, the error layout becomes a tap-to-retry target. essayItem and
 * commentViewController are assigned only on the UI thread, after a successful load.
 */
package com.garrenor.joke.comment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrenor.joke.ImageTxtViewController;
import com.garrenor.joke.ItemViewControllerFactory;
import com.garrenor.joke.R;
import com.garrenor.joke.SlideActivity;
import com.garrenor.joke.SwitchPageUtils;
import com.garrenor.joke.VideoViewController;
import com.garrenor.joke.api.CommentItem;
import com.garrenor.joke.api.CommentReplyGroup;
import com.garrenor.joke.api.DataLoadManager;
import com.garrenor.joke.api.EssayItem;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Config;
import com.garrenor.lib.PraiseUtils;
import com.garrenor.utils.DialogUtils;

import java.util.ArrayList;

/**
 * 他与你之间的评论
 */
public class CommentReplyListActivity extends SlideActivity {
	
	/**
	 * Intent extra keys: the essay id and both accounts go to the loader, and the comment id picks
	 * the comment to highlight and scroll to.
	 */
	public static final String ESSAY_ID = "essay_id";
	public static final String HE_ACCOUNT = "he_account";
	public static final String ME_ACCOUNT = "me_account";
	public static final String COMMENT_ID = "comment_id";
    private CommentViewController commentViewController = null;
    private RelativeLayout layoutCommentList;
	private String essayId;
	private String heAccout;
	private String meAccount;
	private String commentId;
	private EssayItem essayItem;
    private Handler uiHandler;
    
    private RelativeLayout layoutBg;
	private LinearLayout layoutEmpty;
	private RelativeLayout layoutWait;
	private LinearLayout layoutError;
	private LinearLayout layoutLoading;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_comment_list);
        
        parseIntent();
        // A Handler built with no looper argument binds to the creating thread's looper, here the
        // main thread, so runnables posted from the loader thread run on the UI thread.
        uiHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
					// Message 11 must carry an EssayItem in obj; a null obj is ignored, and other
					// message codes fall through unhandled. Both item controllers receive this
					// handler.
					case 11:{// 显示大图
						EssayItem item = (EssayItem)msg.obj;
						if (item != null){
							DialogUtils.showFullImageDlg(CommentReplyListActivity.this, item.getImageUrl(),item.getBigImageUrl());
						}
						break;
					}
				}
			} 
        };
        // Must run before getData: showLoadingView reads these overlay fields, and while they are
        // still null its checks silently skip them.
        initTipsView();
        initTitleBar(R.string.me_and_he_comment);
        
        getData();
    }
    
    private void parseIntent(){
		Intent intent = getIntent();
		essayId = intent.getStringExtra(ESSAY_ID);
		heAccout = intent.getStringExtra(HE_ACCOUNT);
		meAccount = intent.getStringExtra(ME_ACCOUNT);
		commentId = intent.getStringExtra(COMMENT_ID);
	}

	/**
	 * Requires essayItem to be set already; its only caller is getData's success path, which
	 * assigns essayItem just before calling this. Each call adds a new comment view to the
	 * container.
	 */
	private void initContent(final ArrayList<CommentItem> dataList){
		layoutCommentList = (RelativeLayout)this.findViewById(R.id.commentListContainer);
		commentViewController = new CommentViewController(this,essayId,true,false);
		View commentView = commentViewController.getView();
		layoutCommentList.addView(commentView);
		
		// The video view type goes to the video controller; every other type goes to the image/text
		// controller.
		if (essayItem.getViewType() == ItemViewControllerFactory.IMAGE_VIDEO_VIEW_TYPE){// 视频
			final VideoViewController videoViewController = new VideoViewController(this,commentView,uiHandler);
			videoViewController.inflateDetailView(essayItem.getViewType(),getLayoutInflater());
			videoViewController.fillDataToView(essayItem.getViewType(), videoViewController.viewHolder, essayItem, 0);
			commentViewController.addHeadView(videoViewController.view);
			VideoViewController.showImage(videoViewController.view, essayItem, 0);
			
			/*设置转发点赞、点赞注册监听*/
			PraiseUtils.OnEssayPraiseClickListener onListener = new PraiseUtils.OnEssayPraiseClickListener() {
				@Override
				public void onPraiseClick(String id) {
					if (id != null && id.equals(essayItem.getId())){
						essayItem.setDigged(true);
						essayItem.setTopNum(essayItem.getTopNum()+1);
						videoViewController.fillDataToView(essayItem.getViewType(), videoViewController.viewHolder, essayItem, 0);
					}
				}
			};
			PraiseUtils.registerEssayPraiseClickListener(onListener );
		}else{
			final ImageTxtViewController imageTxtViewController = new ImageTxtViewController(this,commentView,uiHandler);
			imageTxtViewController.inflateDetailView(essayItem.getViewType(),getLayoutInflater());
			imageTxtViewController.fillDataToView(essayItem.getViewType(), imageTxtViewController.viewHolder, essayItem, 0);
			
			final ImageTxtViewController.ImageTxtViewHolder imageViewHolder = (ImageTxtViewController.ImageTxtViewHolder)imageTxtViewController.viewHolder;
			imageViewHolder.btnDigg.setOnClickListener(new View.OnClickListener() {//顶

				@Override
				public void onClick(View v) {
					// Works only once per essay: the digged flag and the disabled button block
					// repeats. The label shows the incremented count before it is stored, e.g.
					// topNum 12 shows "13" and then becomes 13.
					if (!essayItem.isDigged()){
						imageViewHolder.diggAnimation.setVisibility(View.VISIBLE);
						imageViewHolder.diggAnimation.start();
						imageViewHolder.btnDigg.setText(""+(essayItem.getTopNum()+1));
						imageViewHolder.btnDigg.setEnabled(false);
		                essayItem.setDigged(true);
		                essayItem.setTopNum(essayItem.getTopNum()+1);
						PraiseUtils.setHasPraise(essayItem.getId());
						PraiseUtils.notifyEssayPraise(essayItem.getId());
					}
				}
			});
			imageViewHolder.btnComment.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					SwitchPageUtils.goWriteCommentActivity(CommentReplyListActivity.this,essayId
							,null,null);
				}
			});
			
			commentViewController.addHeadView(imageTxtViewController.view);
			// Image width is the screen width less 30dp in pixels, e.g. a 1080px screen where 30dp
			// is 90px gives 990.
			int imgWidth = Config.getScreenWidth() - AppUtils.dip2px(this, 30);
			ImageTxtViewController.showImage(imageTxtViewController.view,essayItem,imgWidth);
		}
		
		// Posted rather than run inline, so the data is set in a later UI-thread message, after
		// this method and showSuc have returned.
		uiHandler.post(new Runnable() {
			
			@Override
			public void run() {
				// Only the first comment whose id equals commentId is marked selected; with a null
				// commentId or no match, pos stays -1 and no scroll happens.
				int pos=-1;
				for(int i=0; i<dataList.size(); i++){
					CommentItem cItem = dataList.get(i);
					if (commentId != null && cItem != null && commentId.equals(cItem.getId())){
						cItem.setSelected(true);
						pos = i;
						break;
					}
				}
				commentViewController.setData(dataList);
				final int selectedPos = pos;
				// The scroll runs 500 ms after setData rather than in the same message.
				uiHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						if(selectedPos>=0){//滚到指定的评论
							scrollToCommentItem(selectedPos);
						}
					}
				}, 500);
			}
		});
	}
	
	/**
	 * Does nothing until initContent has created the controller.
	 */
	private void scrollToCommentItem(int pos){
		if (commentViewController != null){
			commentViewController.showItemView(pos);
		}
	}

	private void initTipsView(){
		layoutBg = (RelativeLayout)findViewById(R.id.layout_bg);
		layoutEmpty = (LinearLayout)findViewById(R.id.layout_empty);
		TextView tvTips = (TextView)findViewById(R.id.empty_tv);
		tvTips.setText(R.string.comment_data_empty);
		
		layoutWait = (RelativeLayout)findViewById(R.id.layout_wait);
		layoutError = (LinearLayout)findViewById(R.id.layout_error);
		layoutLoading = (LinearLayout)findViewById(R.id.layout_loading);
		
		Button btnComment = (Button)findViewById(R.id.btnWrite);
		btnComment.setOnClickListener(new View.OnClickListener() {//评论
			
			@Override
			public void onClick(View v) {
				SwitchPageUtils.goWriteCommentActivity(CommentReplyListActivity.this,essayId
						,null,null);
			}
		});
	}
    
    
    /**
     * Each call starts a new thread, including retries from the error layout. A null result and a
     * nonzero errCode both lead to the error view. All view work is posted back to the UI thread.
     */
    private void getData(){
    	showLoadingView();
    	new Thread(){
    		
    		@Override
    		public void run() {
    			super.run();
    			final CommentReplyGroup ret = DataLoadManager.sycGetCommentReplyInfo(essayId,heAccout,meAccount);
    	    	if (ret != null && ret.errCode == 0){
    	    		uiHandler.post(new Runnable() {
    					
    					@Override
    					public void run() {
    						// Assigned before initContent, which reads essayItem to choose and
    						// fill the header.
    						essayItem = ret.essayItem;
    						initContent(ret.commentList);
    						showSuc();
    					}
    				});
    	    	}else{
    	    		uiHandler.post(new Runnable() {
    					
    					@Override
    					public void run() {
    						showErrorView();
    					}
    				});
    	    	}
    		}
    	}.start();
    }
    
    /**
     * Loading state: background, wait and loading layouts visible, empty and error hidden.
     */
    private void showLoadingView(){
    	if (layoutBg != null){
    		layoutBg.setVisibility(View.VISIBLE);
    	}
    	if(layoutEmpty != null){
    		layoutEmpty.setVisibility(View.INVISIBLE);
    	}
    	if (layoutWait != null){
    		layoutWait.setVisibility(View.VISIBLE);
    	}
    	if (layoutError != null){
    		layoutError.setVisibility(View.INVISIBLE);
    	}
    	if (layoutLoading != null){
    		layoutLoading.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * Error state: loading is swapped for the error layout, and the background and wait layouts
     * stay up.
     */
    private void showErrorView(){
    	if (layoutBg != null){
    		layoutBg.setVisibility(View.VISIBLE);
    	}
    	if(layoutEmpty != null){
    		layoutEmpty.setVisibility(View.INVISIBLE);
    	}
    	if (layoutWait != null){
    		layoutWait.setVisibility(View.VISIBLE);
    	}
    	if (layoutError != null){
    		layoutError.setVisibility(View.VISIBLE);
    		// The whole error layout acts as the retry button; the listener is set again on each
    		// failure, replacing the previous one.
    		layoutError.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					getData();
				}
			});
    	}
    	if (layoutLoading != null){
    		layoutLoading.setVisibility(View.INVISIBLE);
    	}
    }
    
    /**
     * Hides only the background, empty and wait layouts; error and loading keep whatever
     * visibility they last had.
     */
    private void showSuc(){
    	if (layoutBg != null){
    		layoutBg.setVisibility(View.INVISIBLE);
    	}
    	if(layoutEmpty != null){
    		layoutEmpty.setVisibility(View.INVISIBLE);
    	}
    	if (layoutWait != null){
    		layoutWait.setVisibility(View.INVISIBLE);
    	}
    }
}
