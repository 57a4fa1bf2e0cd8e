/*
 * Stand-in for the Salesforce Mobile SDK's SalesforceActivity (com.salesforce.androidsdk.ui), which
 * cannot be had here.
 */
package com.salesforce.androidsdk.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.salesforce.androidsdk.rest.ClientManager;
import com.salesforce.androidsdk.rest.RestClient;

/**
 * A screen behind the sign-in: each resume hands it a RestClient for the current user.
 */
public abstract class SalesforceActivity extends AppCompatActivity {

    private SalesforceActivityDelegate delegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        delegate = new SalesforceActivityDelegate(this);
        delegate.onCreate();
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

    /**
     * Called on each resume with a client for the current user.
     */
    public abstract void onResume(RestClient client);
}
