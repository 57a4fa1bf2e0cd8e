package de.zalratec.scanner.ui.salesforce.loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.salesforce.androidsdk.accounts.UserAccount;
import com.salesforce.androidsdk.app.SalesforceSDKManager;
import com.salesforce.androidsdk.smartstore.store.QuerySpec;
import com.salesforce.androidsdk.smartstore.store.SmartSqlHelper;
import com.salesforce.androidsdk.smartstore.store.SmartStore;
import com.salesforce.androidsdk.smartsync.app.SmartSyncSDKManager;
import com.salesforce.androidsdk.smartsync.manager.SyncManager;
import com.salesforce.androidsdk.smartsync.util.SyncState;

import de.zalratec.scanner.model.ContactObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Data loader for Contact list.
 */
public class ContactListLoader extends AsyncTaskLoader<List<ContactObject>> {

    public static final String CONTACT_SOUP = "contacts";
    public static final String SYNC_UP_NAME = "syncUpContacts";
    public static final String SYNC_DOWN_NAME = "syncDownContacts";
    /**
     * This is the same action LeadListLoader broadcasts, so a receiver cannot tell which list
     * finished syncing.
     */
    public static final String LOAD_COMPLETE_INTENT_ACTION =
            "de.zalratec.scanner.ui.salesforce.loaders.LIST_LOAD_COMPLETE";
    /**
     * Page size for the query. Only the first page is read, so at most 10,000 contacts are loaded.
     */
    public static final Integer LIMIT = 10000;
    private static final String TAG = "ContactListLoader";

    private SmartStore smartStore;
    private SyncManager syncMgr;

    /**
     * Parameterized constructor.
     * 
     * @param context Context.
     * @param account Account.
     */
    public ContactListLoader(Context context, UserAccount account) {
        super(context);
        
        // Gets the SmartStore.
        SmartSyncSDKManager sdkManager = SmartSyncSDKManager.getInstance();
        smartStore = sdkManager.getSmartStore(account);
        syncMgr = SyncManager.getInstance(account);
        
        // Sets up the stores and syncs.
        sdkManager.setupUserStoreFromDefaultConfig();
        sdkManager.setupUserSyncsFromDefaultConfig();
    }

    @Override
    public List<ContactObject> loadInBackground() {
        // Returns null when the soup does not exist yet. An existing but empty soup, or a failed
        // query, gives an empty list instead.
        if (!smartStore.hasSoup(CONTACT_SOUP)) {
        	return null;
        }
        
        // Queries all Contacts, sorting them by last name.
        final QuerySpec contactQuerySpec = QuerySpec.buildAllQuerySpec(
                CONTACT_SOUP, "LastName", QuerySpec.Order.ascending, LIMIT);
        List<ContactObject> sObjects = new ArrayList<ContactObject>();

        // Fetches the Contacts from the smartstore.
        try {
            // Only page 0 is fetched. If parsing fails partway through, the contacts read so far
            // are still returned.
            JSONArray results = smartStore.query(contactQuerySpec, 0);
            for (int i = 0; i < results.length(); i++) {
            	sObjects.add(new ContactObject(results.getJSONObject(i)));
            }
        } catch (JSONException e) {
        	Log.e(TAG, "JSONException occurred while parsing", e);
        } catch (SmartSqlHelper.SmartSqlException e) {
        	Log.e(TAG, "SmartSqlException occurred while fetching data", e);
        }
        return sObjects;
    }

    /**
     * Resyncs the local soup with the server, starting with a sync up to the server.
     */
    public synchronized void syncUp() {
        // onUpdate may be called several times while the sync runs, and only DONE moves on to the
        // sync down. Any other final status ends the chain, so no load-complete broadcast is sent.
        try {

            /*
             * Syncs up the local Contact changes first; once that sync is
             * complete, syncs down the changes from the server.
             */
            syncMgr.reSync(SYNC_UP_NAME, new SyncManager.SyncUpdateCallback() {
                
                @Override
                public void onUpdate(SyncState sync) {
                    if (SyncState.Status.DONE.equals(sync.getStatus())) {
                        ContactListLoader.this.syncDown();
                    }
                } 
            });
        } catch (JSONException e) {
        	Log.e(TAG, "JSONException occurred while parsing", e);
        } catch (SyncManager.SmartSyncException e) {
        	Log.e(TAG, "SmartSyncException occurred while attempting to sync up", e);
        }
    }

    /**
     * Resyncs the local soup down from the server, then broadcasts the load complete intent.
     */
    public synchronized void syncDown() {
        try {
            syncMgr.reSync(SYNC_DOWN_NAME, new SyncManager.SyncUpdateCallback() {
                
                @Override
                public void onUpdate(SyncState sync) {
                    // The broadcast goes out only after the sync down reports DONE.
                    if (SyncState.Status.DONE.equals(sync.getStatus())) {
                        ContactListLoader.this.fireLoadCompleteIntent();
                    }
                } 
            });
        } catch (JSONException e) {
        	Log.e(TAG, "JSONException occurred while parsing", e);
        } catch (SyncManager.SmartSyncException e) {
        	Log.e(TAG, "SmartSyncException occurred while attempting to sync down", e);
        }
    }

    /**
     * Creates and broadcasts the load complete intent, notifying those who registered for it
     * that the load has been completed.
     */
    private void fireLoadCompleteIntent() {
        Intent intent = new Intent(LOAD_COMPLETE_INTENT_ACTION);
        // Sent through the SDK's application context rather than through the loader's context.
        SalesforceSDKManager.getInstance().getAppContext().sendBroadcast(intent);
    }
}
