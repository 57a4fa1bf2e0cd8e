/*
 * Receives Salesforce SDK push messages as a Bundle and takes no action on them.
 */
package de.zalratec.scanner.push;

import android.os.Bundle;

import com.salesforce.androidsdk.push.PushNotificationInterface;

public class MyPushNotificationInterface implements PushNotificationInterface {
    @Override
    public void onPushMessageReceived(Bundle bundle) {
    }
}
