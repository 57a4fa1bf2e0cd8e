/*
 * Stand-in for the Salesforce Mobile SDK's SalesforceActivityDelegate (com.salesforce.androidsdk.ui),
 * which cannot be had here: what SalesforceActivity and SalesforceListActivity share.
 */
package com.salesforce.androidsdk.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.salesforce.androidsdk.app.SalesforceSDKManager;
import com.salesforce.androidsdk.rest.ClientManager;
import com.salesforce.androidsdk.rest.RestClient;

/**
 * Signs a user in for a Salesforce screen, hands it a RestClient on resume and tells it when a
 * logout has finished.
 */
public class SalesforceActivityDelegate {

    private final Activity activity;
    private final ClientManager clientManager;
    private BroadcastReceiver logoutReceiver;

    public SalesforceActivityDelegate(Activity activity) {
        this.activity = activity;
        SalesforceSDKManager sdkManager = SalesforceSDKManager.getInstance();
        this.clientManager = new ClientManager(activity, sdkManager.getAccountType(),
                sdkManager.getLoginOptions(), sdkManager.shouldLogoutWhenTokenRevoked());
    }

    /**
     * Signs a user in when nobody is, before the screen builds itself for the current user: the
     * stand-in's sign-in needs no screen of its own.
     */
    public void onCreate() {
        if (clientManager.getAccount() == null) {
            clientManager.getRestClient(activity, new ClientManager.RestClientCallback() {
                @Override
                public void authenticatedRestClient(RestClient client) {
                }
            });
        }
    }

    /**
     * Hands the screen a client for the current user, signing one in when nobody is.
     */
    public void onResume(ClientManager.RestClientCallback callback) {
        clientManager.getRestClient(activity, callback);
    }

    /**
     * Runs onLogoutComplete each time a logout has finished, until onDestroy.
     */
    public void listenForLogout(final Runnable onLogoutComplete) {
        logoutReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onLogoutComplete.run();
            }
        };
        IntentFilter filter = new IntentFilter(SalesforceSDKManager.LOGOUT_COMPLETE_INTENT_ACTION);
        if (Build.VERSION.SDK_INT >= 33) {
            activity.registerReceiver(logoutReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(logoutReceiver, filter);
        }
    }

    public void onDestroy() {
        if (logoutReceiver != null) {
            activity.unregisterReceiver(logoutReceiver);
            logoutReceiver = null;
        }
    }
}
