/*
 * Pins down how the test org answers and what a sync up does with each kind of local change. The
 * first test checks the shape of create and query responses, and that failing requests reach
 * onError with the REST error code in the exception's message. The second syncs org leads into the
 * "leads" soup through LeadListLoader and changes them the way LeadDetail does. It then checks
 * what syncUp sends and what it removes. It ends with an update the org can no longer apply and
 * checks that the sync fails and the record stays local.
 */
package de.zalratec.scanner.ui.salesforce;

import static de.zalratec.scanner.ui.salesforce.LeadSyncTest.lead;
import static de.zalratec.scanner.ui.salesforce.OrgTestSupport.create;
import static de.zalratec.scanner.ui.salesforce.OrgTestSupport.query;
import static de.zalratec.scanner.ui.salesforce.OrgTestSupport.send;
import static de.zalratec.scanner.ui.salesforce.OrgTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.salesforce.androidsdk.accounts.UserAccount;
import com.salesforce.androidsdk.rest.RestRequest;
import com.salesforce.androidsdk.smartstore.store.QuerySpec;
import com.salesforce.androidsdk.smartstore.store.SmartStore;
import com.salesforce.androidsdk.smartsync.app.SmartSyncSDKManager;
import com.salesforce.androidsdk.smartsync.manager.SyncManager;
import com.salesforce.androidsdk.smartsync.util.SyncState;

import de.zalratec.scanner.ui.salesforce.loaders.LeadListLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the Salesforce jobs rest on: how the org answers, and how a sync up treats each kind
 * of local change.
 */
@RunWith(RobolectricTestRunner.class)
public class SalesforceRulesTest {

    /**
     * Casts send's result to Exception, so it is only for requests expected to fail. A successful
     * response would raise ClassCastException.
     */
    private static String error(RestRequest request) throws Exception {
        return ((Exception) send(request)).getMessage();
    }

    @Test
    public void orgAnswersAsTheRestApiAndErrorsReachOnError() throws Exception {
        String id = create("Lead", lead("Max", "Meier", "Acme"));
        create("Lead", lead("Jo", "Meier", "Initech"));
        // An id here is 18 characters: a three-character prefix followed by 15 word characters.
        assertTrue(id.matches("00Q\\w{15}"));
        // The value 'MEIER' still matches stored "Meier", so the comparison ignores case. Two
        // leads match, and with LIMIT 1 the test expects the one created first.
        JSONArray found = query("SELECT Name FROM Lead WHERE LastName = 'MEIER' LIMIT 1");
        assertEquals(1, found.length());
        assertEquals("Max Meier", found.getJSONObject(0).getString("Name"));
        assertEquals("Lead", found.getJSONObject(0).getJSONObject("attributes").getString("type"));

        Map<String, Object> version = new HashMap<>();
        version.put("Title", "scan.png");
        // A ContentVersion is created with only a Title. Its query then yields a ContentDocumentId
        // with the asserted prefix.
        String versionId = create("ContentVersion", version);
        assertTrue(query("SELECT ContentDocumentId FROM ContentVersion WHERE Id = '" + versionId + "'")
                .getJSONObject(0).getString("ContentDocumentId").startsWith("069"));

        Map<String, Object> name = new HashMap<>();
        name.put("Name", "Max Meier");
        // An update to an id the org does not hold yields NOT_FOUND. The next request, against an
        // existing lead, is refused because Name cannot be written.
        assertTrue(error(RestRequest.getRequestForUpdate("v43.0", "Lead", "00Q000000000099AAA", name))
                .contains("NOT_FOUND"));
        assertTrue(error(RestRequest.getRequestForUpdate("v43.0", "Lead", id, name))
                .contains("INVALID_FIELD_FOR_INSERT_UPDATE"));
        assertTrue(error(RestRequest.getRequestForDelete("v43.0", "Lead", "00Q000000000099AAA"))
                .contains("NOT_FOUND"));
        // Malformed SOQL, an unknown object type in SOSL and an empty search term each come back
        // as their own error code.
        assertTrue(error(RestRequest.getRequestForQuery("v43.0", "SELECT FROM Lead"))
                .contains("MALFORMED_QUERY"));
        assertTrue(error(RestRequest.getRequestForSearch("v43.0", "FIND {Meier} IN ALL FIELDS RETURNING Gadget(Id)"))
                .contains("INVALID_TYPE"));
        assertTrue(error(RestRequest.getRequestForSearch("v43.0", "FIND {} IN ALL FIELDS RETURNING Lead(Id)"))
                .contains("MALFORMED_SEARCH"));
    }

    @Test
    public void syncUpSendsEachLocalChangeAndFailsOnOrgError() throws Exception {
        String kept = create("Lead", lead("Max", "Meier", "Acme"));
        String dropped = create("Lead", lead("Eva", "Adler", "Globex"));
        UserAccount user = SmartSyncSDKManager.getInstance().getUserAccountManager().getCurrentUser();
        LeadListLoader loader = new LeadListLoader(RuntimeEnvironment.getApplication(), user);
        final SmartStore store = SmartSyncSDKManager.getInstance().getSmartStore(user);
        // syncDown fills the soup in the background, so the test waits until both org leads are
        // stored.
        loader.syncDown();
        waitFor(() -> leads(store).length() == 2);

        // One lead is renamed and flagged updated. The other is flagged deleted with its LastName
        // left unchanged, so only the flag matters for it.
        change(store, kept, "__locally_updated__", "LastName", "Maier");
        change(store, dropped, "__locally_deleted__", "LastName", "Adler");
        // The ghost is flagged both created and deleted locally. The asserts below show that sync
        // up neither creates it in the org nor keeps it in the store.
        JSONObject ghost = new JSONObject(lead("Gus", "Ghost", "Nowhere"));
        ghost.put("Id", "local_1").put("attributes", new JSONObject().put("type", "Lead"))
                .put("__local__", true).put("__locally_created__", true).put("__locally_deleted__", true);
        store.create("leads", ghost);

        loader.syncUp();
        // broadcasts() counts every LOAD_COMPLETE broadcast the application has sent in this test,
        // so the number 2 includes any sent before syncUp.
        waitFor(() -> broadcasts() == 2);
        assertEquals("Max Maier", query("SELECT Name FROM Lead WHERE Id = '" + kept + "'")
                .getJSONObject(0).getString("Name"));
        assertEquals(0, query("SELECT Id FROM Lead WHERE Id = '" + dropped + "'").length());
        assertEquals(0, query("SELECT Id FROM Lead WHERE LastName = 'Ghost'").length());
        // Only the updated lead is left in the store. The deleted lead and the ghost are gone.
        assertEquals(1, leads(store).length());
        assertEquals(kept, leads(store).getJSONObject(0).getString("Id"));

        // An update of a record the org no longer has fails the sync and stays local.
        send(RestRequest.getRequestForDelete("v43.0", "Lead", kept));
        change(store, kept, "__locally_updated__", "LastName", "Mayer");
        final List<SyncState.Status> statuses = new CopyOnWriteArrayList<>();
        // Reruns the sync named "syncUpLeads" and records each status the callback reports.
        SyncManager.getInstance(user).reSync("syncUpLeads", sync -> statuses.add(sync.getStatus()));
        waitFor(() -> statuses.size() == 2);
        // The sync reports RUNNING, then FAILED. The record keeps __local__, so the change is
        // still marked as unsent.
        assertEquals("[RUNNING, FAILED]", statuses.toString());
        assertTrue(leads(store).getJSONObject(0).getBoolean("__local__"));
    }

    /**
     * Returns the first page of up to 100 leads in the soup, sorted ascending by LastName.
     */
    private static JSONArray leads(SmartStore store) throws Exception {
        return store.query(QuerySpec.buildAllQuerySpec("leads", "LastName", QuerySpec.Order.ascending, 100), 0);
    }

    /** Changes a stored lead as LeadDetail does, flagging it locally changed. */
    private static void change(SmartStore store, String id, String flag, String field, String value)
            throws Exception {
        // Looks up the soup entry by the record's Id and retrieves it. The retrieved JSON carries
        // its soup entry id, so upsert replaces that entry instead of adding one.
        JSONObject lead = store.retrieve("leads", store.lookupSoupEntryId("leads", "Id", id)).getJSONObject(0);
        store.upsert("leads", lead.put(field, value).put("__local__", true).put(flag, true));
    }

    /**
     * Scans every broadcast intent the application has sent and counts those with LeadListLoader's
     * load-complete action.
     */
    private static int broadcasts() {
        int count = 0;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (LeadListLoader.LOAD_COMPLETE_INTENT_ACTION.equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }
}
