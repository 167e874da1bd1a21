/*
 * Holds one chat message, mostly as strings: ids, sender and receiver numbers, type, and text or
 * media name. It also keeps a status and a time for each of sent, delivered and read, plus the
 * media state and size.
 */
package com.quarinia.model;

public final class ChatMessage {
	public String id;
	public String conversationId;
	public String senderMobileNo;
	public String receiver;
	public String conversationType;
	public String text;
	public String media;
	public String sentStatus;
	public String sentOn;
	public String deliveryStatus;
	public String deliveredOn;
	public String readStatus;
	public String readOn;
	public String mediaStatus;
	public String mediaSize;
	/**
	 * The constructor sets neither this field nor dateLabel, so they start as 0 and null.
	 */
	public int senderColor;
	public String dateLabel;

	public ChatMessage(String id, String conversationId, String senderMobileNo, String receiver,
			String conversationType, String text, String media, String sentStatus, String sentOn,
			String deliveryStatus, String deliveredOn, String readStatus, String readOn, String mediaStatus,
			String mediaSize) {
		this.id = id;
		this.conversationId = conversationId;
		this.senderMobileNo = senderMobileNo;
		this.receiver = receiver;
		this.conversationType = conversationType;
		this.text = text;
		this.media = media;
		this.sentStatus = sentStatus;
		this.sentOn = sentOn;
		this.deliveryStatus = deliveryStatus;
		this.deliveredOn = deliveredOn;
		this.readStatus = readStatus;
		this.readOn = readOn;
		this.mediaStatus = mediaStatus;
		this.mediaSize = mediaSize;
	}
}
