/*
 * Stand-in for the Salesforce Mobile SDK's PushNotificationInterface (com.salesforce.androidsdk.push),
 * which cannot be had here.
 */
package com.salesforce.androidsdk.push;

import android.os.Bundle;

/**
 * Receives the Salesforce push messages that reach the app.
 */
public interface PushNotificationInterface {

    /**
     * Called with the data of a push message.
     *
     * @param message Message data.
     */
    void onPushMessageReceived(Bundle message);
}
