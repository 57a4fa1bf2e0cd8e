/*
 * Loads a single Lead by its Id from the local store's leads soup on a background thread. It
 * returns null when no Id was given, when the soup named by LeadListLoader.LEAD_SOUP does not
 * exist, or when the query or parsing fails, and it logs those failures.
 */
package de.zalratec.scanner.ui.salesforce.loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.salesforce.androidsdk.accounts.UserAccount;
import com.salesforce.androidsdk.smartstore.store.QuerySpec;
import com.salesforce.androidsdk.smartstore.store.SmartSqlHelper;
import com.salesforce.androidsdk.smartstore.store.SmartStore;
import com.salesforce.androidsdk.smartsync.app.SmartSyncSDKManager;

import de.zalratec.scanner.model.Lead;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Data loader for Lead detail.
 */
public class LeadDetailLoader extends AsyncTaskLoader<Lead> {

    private static final String TAG = "LeadDetailLoader";

    private String objectId;
    private SmartStore smartStore;

    /**
     * Parameterized constructor.
     * 
     * @param context Context.
     * @param account User account.
     * @param objectId Object's ID.
     */
    public LeadDetailLoader(Context context, UserAccount account, String objectId) {
        super(context);
        this.objectId = objectId;
        smartStore = SmartSyncSDKManager.getInstance().getSmartStore(account);
    }

    @Override
    public Lead loadInBackground() {
        // A null or empty Id returns null without touching the store.
        if (TextUtils.isEmpty(objectId)) {
        	return null;
        }
        if (!smartStore.hasSoup(LeadListLoader.LEAD_SOUP)) {
        	return null;
        }
        // Exact match on the Id field with no sort order and a page size of 1, so only the first
        // match is read, from page 0.
        final QuerySpec leadQuerySpec = QuerySpec.buildExactQuerySpec(LeadListLoader.LEAD_SOUP,
                "Id", objectId, null, null, 1);
        Lead sObject = null;
        try {
            final JSONArray results = smartStore.query(leadQuerySpec, 0);
            if (results != null) {
                // An empty result makes getJSONObject(0) throw a JSONException, which is logged
                // below and leaves the result null.
                sObject = new Lead(results.getJSONObject(0));
            }
        } catch (JSONException e) {
        	Log.e(TAG, "JSONException occurred while parsing", e);
        } catch (SmartSqlHelper.SmartSqlException e) {
        	Log.e(TAG, "SmartSqlException occurred while fetching data", e);
        }
        return sObject;
    }
}
