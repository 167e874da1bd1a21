/*
 * Plain holder for a contact or group entry; the constructor fills the identity fields and leaves
 * typingStatus and unreadCount at 0 and messageStatus null.
 */
package com.quarinia.model;

public final class Contact {
	public String contactId;
	public String name;
	public String mobileNo;
	public String type;
	public String status;
	public String profilePhoto;
	public String group;
	public int typingStatus;
	public String messageStatus;
	public int unreadCount;

	public Contact(String contactId, String name, String mobileNo, String type, String status, String profilePhoto,
			String group) {
		this.contactId = contactId;
		this.name = name;
		this.mobileNo = mobileNo;
		this.type = type;
		this.status = status;
		this.profilePhoto = profilePhoto;
		this.group = group;
	}
}
