/*
 * Stand-in for the Salesforce Mobile SDK's SmartSyncSDKManager (com.salesforce.androidsdk.smartsync.app),
 * which cannot be had here. Only the members the app and the other stand-ins call.
 */
package com.salesforce.androidsdk.smartsync.app;

import android.app.Activity;
import android.content.Context;

import com.salesforce.androidsdk.accounts.UserAccount;
import com.salesforce.androidsdk.app.SalesforceSDKManager;
import com.salesforce.androidsdk.smartstore.store.SmartStore;
import com.salesforce.androidsdk.smartsync.manager.SyncManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * The SDK manager with SmartStore and SmartSync: each user's store, and the soups and syncs the
 * app declares in res/raw/userstore.json and res/raw/usersyncs.json.
 */
public class SmartSyncSDKManager extends SalesforceSDKManager {

    private final Map<UserAccount, SmartStore> stores = new HashMap<>();

    protected SmartSyncSDKManager(Context context, KeyInterface keyImpl,
                                  Class<? extends Activity> mainActivity) {
        super(context, keyImpl, mainActivity);
    }

    /**
     * Makes the SDK's instance; the Application calls it in onCreate.
     *
     * @param context Application context.
     * @param keyImpl Provides the keys the SDK derives its secrets from.
     * @param mainActivity The app's first screen.
     */
    public static void initNative(Context context, KeyInterface keyImpl,
                                  Class<? extends Activity> mainActivity) {
        INSTANCE = new SmartSyncSDKManager(context, keyImpl, mainActivity);
    }

    public static SmartSyncSDKManager getInstance() {
        return (SmartSyncSDKManager) SalesforceSDKManager.getInstance();
    }

    /**
     * @param account The user.
     * @return the user's store, kept in the app's files under smartstore/.
     */
    public synchronized SmartStore getSmartStore(UserAccount account) {
        if (account == null) {
            throw new SmartStore.SmartStoreException("No user account found");
        }
        SmartStore store = stores.get(account);
        if (store == null) {
            store = new SmartStore(new File(getAppContext().getFilesDir(),
                    "smartstore/" + account.getOrgId() + "_" + account.getUserId()));
            stores.put(account, store);
        }
        return store;
    }

    /**
     * Registers the soups of res/raw/userstore.json in the current user's store.
     */
    public void setupUserStoreFromDefaultConfig() {
        SmartStore store = getSmartStore(getUserAccountManager().getCurrentUser());
        try {
            JSONArray soups = readConfig("userstore").getJSONArray("soups");
            for (int i = 0; i < soups.length(); i++) {
                JSONObject soup = soups.getJSONObject(i);
                store.registerSoup(soup.getString("soupName"), soup.getJSONArray("indexes"));
            }
        } catch (JSONException e) {
            throw new SmartStore.SmartStoreException("Bad userstore.json: " + e);
        }
    }

    /**
     * Stores the syncs of res/raw/usersyncs.json that the current user's store does not have yet.
     */
    public void setupUserSyncsFromDefaultConfig() {
        SmartStore store = getSmartStore(getUserAccountManager().getCurrentUser());
        try {
            JSONArray syncs = readConfig("usersyncs").getJSONArray("syncs");
            synchronized (store) {
                store.registerSoup(SyncManager.SYNCS_SOUP, new JSONArray(
                        "[{\"path\":\"syncName\",\"type\":\"string\"}]"));
                for (int i = 0; i < syncs.length(); i++) {
                    JSONObject sync = syncs.getJSONObject(i);
                    if (store.lookupSoupEntryId(SyncManager.SYNCS_SOUP, "syncName",
                            sync.getString("syncName")) == -1) {
                        store.create(SyncManager.SYNCS_SOUP, sync);
                    }
                }
            }
        } catch (JSONException e) {
            throw new SyncManager.SmartSyncException("Bad usersyncs.json: " + e);
        }
    }

    /**
     * Reads a JSON file from the app's res/raw.
     */
    private JSONObject readConfig(String name) throws JSONException {
        Context context = getAppContext();
        int id = context.getResources().getIdentifier(name, "raw", context.getPackageName());
        try (InputStream in = context.getResources().openRawResource(id);
             Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name())) {
            return new JSONObject(scanner.useDelimiter("\\A").next());
        } catch (IOException e) {
            throw new SmartStore.SmartStoreException("Cannot read res/raw/" + name + ": " + e);
        }
    }
}
