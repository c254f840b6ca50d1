package com.garrenor.joke.message;

/**
 * 评论消息项
 */
public class CommentMesItem extends MessageItem {
	/** 消息发生的行为 */
	public String action;
}
