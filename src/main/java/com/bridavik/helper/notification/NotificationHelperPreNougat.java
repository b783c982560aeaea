/*
 * Adds nothing of its own; all behaviour comes from BaseNotificationHelper.
 */
package com.bridavik.helper.notification;

public class NotificationHelperPreNougat extends BaseNotificationHelper {
}
