/*
 * Plain record of one queued outgoing item: its id, message type, account, text, latitude and
 * longitude, recipient name and id, and place id.
 */
package com.bridavik.model;

public class OutboxItem {

	public long id;
	public int messagetype;
	public int account_id;
	public String message;
	public float latitude;
	public float longitude;
	public String recipient;
	public long recipientID;
	public long place_id;

	/**
	 * Copies each argument straight into the public field of the same meaning.
	 */
	public OutboxItem(long ID, int Messagetype, int Account_id, String Message, float Latitude, float Longitude, String Recipient, long RecipientID, long Place_id) {
	
		this.id = ID;
		this.messagetype = Messagetype;
		this.account_id = Account_id;
		this.message  = Message;
		this.latitude = Latitude;
		this.longitude = Longitude;
		this.recipient = Recipient;
		this.recipientID = RecipientID;
		this.place_id = Place_id;
		
	}
}
