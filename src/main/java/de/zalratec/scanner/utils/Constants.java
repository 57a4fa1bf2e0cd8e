/*
 * Holds shared string constants: key names, a notification tag, and the notification channel id
 * and label. KEY_APP also prefixes the log tags of the load tasks.
 */
package de.zalratec.scanner.utils;

public class Constants {

    public static final String KEY_APP = "versatile_app_key";

    public static final String CONVERSATION_ID = "conversationId";
    public static final String LEAD_ID = "leadId";
    public static final String LEAD_NAME = "leadName";

    public static final String LEAD_NOTIFICATION_TAG = "leadNotificationTag";

    public static final String NOTIFICATION_CHANNEL_ID = "4236";
    public final static CharSequence CHANNEL_HOT_LEAD = "hot lead channel";
}
