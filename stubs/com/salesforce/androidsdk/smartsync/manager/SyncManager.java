/*
 * Stand-in for the Salesforce Mobile SDK's SyncManager (com.salesforce.androidsdk.smartsync.manager),
 * which cannot be had here. It runs the named syncs of res/raw/usersyncs.json against the
 * in-process org. Only the members the app calls.
 */
package com.salesforce.androidsdk.smartsync.manager;

import com.salesforce.androidsdk.accounts.UserAccount;
import com.salesforce.androidsdk.rest.RestClient;
import com.salesforce.androidsdk.rest.RestRequest;
import com.salesforce.androidsdk.rest.RestResponse;
import com.salesforce.androidsdk.rest.SalesforceOrg;
import com.salesforce.androidsdk.smartstore.store.QuerySpec;
import com.salesforce.androidsdk.smartstore.store.SmartStore;
import com.salesforce.androidsdk.smartsync.app.SmartSyncSDKManager;
import com.salesforce.androidsdk.smartsync.util.SyncState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs a user's named syncs between their SmartStore and the org.
 * <p>
 * A sync down ("syncType": "syncDown", "target": {"query": SOQL}) saves each record the query
 * returns into the soup by Id, leaving entries flagged __local__ as they are. A sync up
 * ("syncType": "syncUp", "options": {"fieldlist": [...]}) sends each entry flagged __local__:
 * deleted ones are deleted on the org (only removed when also created locally), created ones are
 * created and take the org's Id, updated ones are updated with the field list; then the flags are
 * cleared.
 */
public class SyncManager {

    /**
     * Soup that keeps the user's syncs, by syncName.
     */
    public static final String SYNCS_SOUP = "syncs_soup";

    private static final String API_VERSION = "v43.0";
    private static final String LOCAL = "__local__";
    private static final String LOCALLY_CREATED = "__locally_created__";
    private static final String LOCALLY_UPDATED = "__locally_updated__";
    private static final String LOCALLY_DELETED = "__locally_deleted__";
    private static final int PAGE_SIZE = Integer.MAX_VALUE;

    /**
     * Runs the syncs one after another, off the caller's thread.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "SyncManager");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final SmartStore smartStore;
    private final RestClient restClient;

    /**
     * Hears how a sync run goes: RUNNING, then DONE or FAILED. Called on the sync thread.
     */
    public interface SyncUpdateCallback {
        void onUpdate(SyncState sync);
    }

    /**
     * A sync that cannot be run.
     */
    public static class SmartSyncException extends RuntimeException {

        public SmartSyncException(String message) {
            super(message);
        }
    }

    private SyncManager(SmartStore smartStore, RestClient restClient) {
        this.smartStore = smartStore;
        this.restClient = restClient;
    }

    /**
     * @param account The user.
     * @return the sync manager of the user's store.
     */
    public static SyncManager getInstance(UserAccount account) {
        SmartSyncSDKManager sdkManager = SmartSyncSDKManager.getInstance();
        return new SyncManager(sdkManager.getSmartStore(account),
                new RestClient(SalesforceOrg.get(sdkManager.getAppContext())));
    }

    /**
     * Runs a named sync in the background.
     *
     * @param syncName Name of a sync from usersyncs.json.
     * @param callback Hears RUNNING, then DONE or FAILED.
     * @throws JSONException when the stored sync cannot be read.
     */
    public void reSync(String syncName, final SyncUpdateCallback callback) throws JSONException {
        long id = smartStore.hasSoup(SYNCS_SOUP)
                ? smartStore.lookupSoupEntryId(SYNCS_SOUP, "syncName", syncName) : -1;
        if (id == -1) {
            throw new SmartSyncException("Sync " + syncName + " does not exist");
        }
        final JSONObject sync = smartStore.retrieve(SYNCS_SOUP, id).getJSONObject(0);
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                callback.onUpdate(new SyncState(SyncState.Status.RUNNING));
                SyncState.Status status = SyncState.Status.DONE;
                try {
                    if ("syncDown".equals(sync.getString("syncType"))) {
                        syncDown(sync.getString("soupName"), sync.getJSONObject("target"));
                    } else {
                        syncUp(sync.getString("soupName"), sync.getJSONObject("options"));
                    }
                } catch (Exception e) {
                    status = SyncState.Status.FAILED;
                }
                callback.onUpdate(new SyncState(status));
            }
        });
    }

    private void syncDown(String soupName, JSONObject target) throws JSONException, IOException {
        RestResponse response = send(RestRequest.getRequestForQuery(API_VERSION,
                target.getString("query")));
        JSONArray records = new JSONObject(response.asString()).getJSONArray("records");
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.getJSONObject(i);
            synchronized (smartStore) {
                long id = smartStore.lookupSoupEntryId(soupName, "Id", record.getString("Id"));
                if (id != -1 && smartStore.retrieve(soupName, id).getJSONObject(0).optBoolean(LOCAL)) {
                    continue;
                }
                smartStore.upsert(soupName, clearLocalFlags(record), "Id");
            }
        }
    }

    private void syncUp(String soupName, JSONObject options) throws JSONException, IOException {
        JSONArray fieldlist = options.getJSONArray("fieldlist");
        JSONArray entries = smartStore.query(QuerySpec.buildExactQuerySpec(soupName, LOCAL, "true",
                null, null, PAGE_SIZE), 0);
        for (int i = 0; i < entries.length(); i++) {
            long soupEntryId = entries.getJSONObject(i).getLong(SmartStore.SOUP_ENTRY_ID);
            // Each entry is read again and sent under the store's lock, so a change the user saves
            // meanwhile is neither lost nor cleared unsent.
            synchronized (smartStore) {
                JSONArray current = smartStore.retrieve(soupName, soupEntryId);
                if (current.length() == 0 || !current.getJSONObject(0).optBoolean(LOCAL)) {
                    continue;
                }
                syncUpEntry(soupName, current.getJSONObject(0), fieldlist);
            }
        }
    }

    private void syncUpEntry(String soupName, JSONObject entry, JSONArray fieldlist)
            throws JSONException, IOException {
        String type = entry.getJSONObject("attributes").getString("type");
        String objectId = entry.getString("Id");
        boolean created = entry.optBoolean(LOCALLY_CREATED);

        if (entry.optBoolean(LOCALLY_DELETED)) {
            if (!created) {
                RestResponse response = restClient.sendSync(
                        RestRequest.getRequestForDelete(API_VERSION, type, objectId));
                // A record already gone from the org is as good as deleted.
                if (!response.isSuccess() && response.getStatusCode() != 404) {
                    throw new SmartSyncException("Delete of " + objectId + " failed: " + response);
                }
            }
            smartStore.delete(soupName, entry.getLong(SmartStore.SOUP_ENTRY_ID));
            return;
        }

        Map<String, Object> fields = new HashMap<>();
        for (int f = 0; f < fieldlist.length(); f++) {
            String field = fieldlist.getString(f);
            if (!"Id".equals(field) && entry.has(field)) {
                fields.put(field, entry.get(field));
            }
        }
        if (created) {
            RestResponse response = send(RestRequest.getRequestForCreate(API_VERSION, type, fields));
            entry.put("Id", new JSONObject(response.asString()).getString("id"));
        } else if (entry.optBoolean(LOCALLY_UPDATED)) {
            send(RestRequest.getRequestForUpdate(API_VERSION, type, objectId, fields));
        }
        smartStore.upsert(soupName, clearLocalFlags(entry));
    }

    /**
     * Marks a record as the same as on the org.
     */
    private static JSONObject clearLocalFlags(JSONObject record) throws JSONException {
        return record.put(LOCAL, false).put(LOCALLY_CREATED, false).put(LOCALLY_UPDATED, false)
                .put(LOCALLY_DELETED, false);
    }

    /**
     * Sends a request and fails the sync on an error status.
     */
    private RestResponse send(RestRequest request) throws IOException {
        RestResponse response = restClient.sendSync(request);
        if (!response.isSuccess()) {
            throw new SmartSyncException(request + " failed: " + response);
        }
        return response;
    }
}
