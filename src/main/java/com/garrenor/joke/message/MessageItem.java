/*
 * Plain data holder for one chat message, parsed from server replies, stored through DBHelper and
 * drawn by the row controllers.
 */
package com.garrenor.joke.message;

public class MessageItem {

	public static final int STATE_SUC = 1;
	public static final int STATE_LOADING = 2;
	public static final int STATE_FAILED = 3;
	
	public String nickame;
	public String avatar;
	public String time;
	public String account;
	
	public int from = 0;
	public int type = 0;
	public int id;
	public String imgUrl;
	public String content;
	public int selfId = 0;
	/**
	 * New items count as sent; rows show a progress bar for STATE_LOADING and a resend icon for
	 * STATE_FAILED.
	 */
	public int state = STATE_SUC;
	public int readed = 0; //0代表没有读 1代表读过 
}
