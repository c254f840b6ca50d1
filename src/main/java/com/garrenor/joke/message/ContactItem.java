/*
 * A message record that also carries its count of unread messages.
 */
package com.garrenor.joke.message;

public class ContactItem extends MessageItem {
	public int unReadMesNum = 0;
}
