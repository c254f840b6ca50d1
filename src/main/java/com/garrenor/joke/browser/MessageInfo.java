/*
 * Message codes passed from the web clients to BrowserActivity's handler. MSG_PROGRESS carries a
 * percentage in arg1, PAGE_ERROR an error code in arg1, and RECEIVE_TITLE the title string in obj.
 */
package com.garrenor.joke.browser;

public class MessageInfo{
	public static final int RECEIVE_TITLE = 1;
	public static final int PAGE_STARTED = 2;
	public static final int PAGE_FINISH = 3;
	public static final int PAGE_ERROR = 4;
	public static final int PAGE_OVER_LOAD = 5;
	public static final int MSG_START_SPECIAL_URL = 6;
	public static final int PAGE_RETRY_GET_DATA = 7;
	public static final int MSG_PROGRESS = 8;

	public static final String TITLE = "title";
}
