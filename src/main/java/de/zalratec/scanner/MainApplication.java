package de.zalratec.scanner;

import android.app.Application;

import com.salesforce.androidsdk.smartsync.app.SmartSyncSDKManager;

import de.zalratec.scanner.push.MyPushNotificationInterface;
import de.zalratec.scanner.ui.salesforce.SalesforceStart;
import de.zalratec.scanner.utils.NativeKeyImpl;

/**
 * Application class: starts the Salesforce SDK with SalesforceStart as the main activity and
 * registers the receiver for Salesforce push messages.
 */
public class MainApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        SmartSyncSDKManager.initNative(getApplicationContext(), new NativeKeyImpl(), SalesforceStart.class);
        SmartSyncSDKManager.getInstance().setPushNotificationReceiver(new MyPushNotificationInterface());
    }
}
