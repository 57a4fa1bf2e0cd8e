/*
 * Stand-in for the Salesforce Mobile SDK's SalesforceListActivity (com.salesforce.androidsdk.ui),
 * which cannot be had here. It is an AppCompatActivity, as the screens set their own toolbar.
 */
package com.salesforce.androidsdk.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.salesforce.androidsdk.rest.ClientManager;
import com.salesforce.androidsdk.rest.RestClient;

/**
 * A list screen behind the sign-in: each resume hands it a RestClient for the current user, and
 * it hears when a logout has finished.
 */
public abstract class SalesforceListActivity extends AppCompatActivity {

    private SalesforceActivityDelegate delegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        delegate = new SalesforceActivityDelegate(this);
        delegate.onCreate();
        delegate.listenForLogout(new Runnable() {
            @Override
            public void run() {
                onLogoutComplete();
            }
        });
    }

    /**
     * Signs a user in if needed, then calls onResume(RestClient) on the main thread.
     */
    @Override
    protected void onResume() {
        super.onResume();
        delegate.onResume(new ClientManager.RestClientCallback() {
            @Override
            public void authenticatedRestClient(RestClient client) {
                onResume(client);
            }
        });
    }

    @Override
    protected void onDestroy() {
        delegate.onDestroy();
        super.onDestroy();
    }

    /**
     * Called on each resume with a client for the current user.
     */
    public abstract void onResume(RestClient client);

    /**
     * Called after a logout has finished.
     */
    public void onLogoutComplete() {
    }
}
