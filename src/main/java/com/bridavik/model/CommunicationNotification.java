/*
 * Plain data holder for one message notification: its type, text, message and sender ids, sender
 * name and recipient, plus a flag telling whether a network refresh may be skipped.
 */
package com.bridavik.model;

import com.bridavik.helper.NotificationHelper;

/**
 * Simple wrapper class for message notifications.
 * 
 */
public class CommunicationNotification {
    public NotificationHelper.NOTIFICATION_TYPE notificationType;
    public String text;
    public long messageId;
    public long senderId;
    public String senderUserName;
    public long recipientUserId;
    public boolean networkUpdateCanBeSkipped;

    @Override
    public String toString() {
        // Builds a bracketed, comma-separated summary such as "[TYPE: X, text: hi, messageID: 5,
        // senderID: 7, senderUserName: name, recipientUserId: 9]"; networkUpdateCanBeSkipped is
        // left out.
        StringBuilder description = new StringBuilder();
        description.append("[");
        description.append("TYPE: ")
        .append(notificationType)
        .append(", ");
        description.append("text: ")
        .append(text)
        .append(", ");
        description.append("messageID: ")
        .append(messageId)
        .append(", ");
        description.append("senderID: ")
        .append(senderId)
        .append(", ");
        description.append("senderUserName: ")
        .append(senderUserName)
        .append(", ");
        description.append("recipientUserId: ")
        .append(recipientUserId)
        .append("]");
        return description.toString();
    }
}
