/*
 * One line of the chat list: who the chat is with, its last message and when it was sent, the
 * delivery status, the group marker, the unread count and the typing state.
 */
package com.quarinia.model;

public final class Conversation {
	public String id;
	public String name;
	public String mobileNo;
	public String sentOn;
	public String lastMessage;
	public String profilePhoto;
	public String messageStatus;
	public String group;
	public int unreadCount;
	public int typingStatus;

	/**
	 * Shorter form for callers that have no unread count; it delegates with unreadCount 0.
	 */
	public Conversation(String id, String name, String mobileNo, String sentOn, String lastMessage,
			String profilePhoto, String messageStatus, String group, int typingStatus) {
		this(id, name, mobileNo, sentOn, lastMessage, profilePhoto, messageStatus, group, 0, typingStatus);
	}

	public Conversation(String id, String name, String mobileNo, String sentOn, String lastMessage,
			String profilePhoto, String messageStatus, String group, int unreadCount, int typingStatus) {
		this.id = id;
		this.name = name;
		this.mobileNo = mobileNo;
		this.sentOn = sentOn;
		this.lastMessage = lastMessage;
		this.profilePhoto = profilePhoto;
		this.messageStatus = messageStatus;
		this.group = group;
		this.unreadCount = unreadCount;
		this.typingStatus = typingStatus;
	}
}
