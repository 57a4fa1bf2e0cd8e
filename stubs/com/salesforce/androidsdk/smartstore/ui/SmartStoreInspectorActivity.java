/*
 * Stand-in for the Salesforce Mobile SDK's SmartStoreInspectorActivity
 * (com.salesforce.androidsdk.smartstore.ui), which cannot be had here. Only getIntent, which the app
 * calls; the app never starts the inspector, so it has no screen.
 */
package com.salesforce.androidsdk.smartstore.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * The SmartStore inspector.
 */
public class SmartStoreInspectorActivity extends Activity {

    public static final String IS_GLOBAL_STORE = "isGlobalStore";
    public static final String DB_NAME = "dbName";

    /**
     * @return an intent that opens the inspector on a store.
     */
    public static Intent getIntent(Context parentActivity, boolean isGlobal, String dbName) {
        Intent intent = new Intent(parentActivity, SmartStoreInspectorActivity.class);
        intent.putExtra(IS_GLOBAL_STORE, isGlobal);
        intent.putExtra(DB_NAME, dbName);
        return intent;
    }
}
