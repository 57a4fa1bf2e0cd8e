/*
 * Checks that a lead typed into LeadDetail is kept in SmartStore as a local record and that one
 * sync run makes it a single org lead. It also checks that leads already in the org sync down into
 * LeadList's rows. The test plays the sync framework itself: it reads the extras LeadList
 * requested and hands them to LeadSyncService through OrgTestSupport.runSync. It then polls the
 * org and the store with waitFor, because both change on background threads. The helpers resolve
 * the store and account of the current user anew on each call.
 */
package de.zalratec.scanner.ui.salesforce;

import static de.zalratec.scanner.ui.salesforce.OrgTestSupport.LEAD_AUTHORITY;
import static de.zalratec.scanner.ui.salesforce.OrgTestSupport.query;
import static de.zalratec.scanner.ui.salesforce.OrgTestSupport.requestedSync;
import static de.zalratec.scanner.ui.salesforce.OrgTestSupport.runSync;
import static de.zalratec.scanner.ui.salesforce.OrgTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.salesforce.androidsdk.smartstore.store.QuerySpec;
import com.salesforce.androidsdk.smartstore.store.SmartStore;
import com.salesforce.androidsdk.smartsync.app.SmartSyncSDKManager;

import de.zalratec.scanner.R;
import de.zalratec.scanner.ui.salesforce.sync.LeadSyncService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Jobs 5, 6 and 7: a lead saved in LeadDetail goes to SmartStore and, through LeadSyncService's
 * adapter, to the org; org leads sync down into LeadList.
 */
@RunWith(RobolectricTestRunner.class)
public class LeadSyncTest {

    /**
     * Looks up the SmartStore of whichever user is current at call time, so it follows a sign-in
     * that happens during a test.
     */
    private static SmartStore store() {
        SmartSyncSDKManager sdk = SmartSyncSDKManager.getInstance();
        return sdk.getSmartStore(sdk.getUserAccountManager().getCurrentUser());
    }

    /**
     * Returns the first page of up to 100 leads, sorted ascending by LastName. Index 0 is
     * therefore the lead whose last name sorts first.
     */
    private static JSONArray storedLeads() throws Exception {
        return store().query(QuerySpec.buildAllQuerySpec("leads", "LastName", QuerySpec.Order.ascending, 100), 0);
    }

    private static Account account() {
        return SmartSyncSDKManager.getInstance().getUserAccountManager().getCurrentAccount();
    }

    @Test
    public void savedLeadIsStoredThenSyncedUpWithOrgId() throws Exception {
        // An empty object_id opens LeadDetail for a new lead. The asserts below show that the
        // saved record then gets a "local_" id.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LeadDetail.class)
                .putExtra("object_id", "");
        LeadDetail detail = Robolectric.buildActivity(LeadDetail.class, intent).setup().get();
        ((EditText) detail.findViewById(R.id.first_name_field)).setText("Anna");
        ((EditText) detail.findViewById(R.id.last_name_field)).setText("Berg");
        ((EditText) detail.findViewById(R.id.company_field)).setText("Acme");
        // Saving finishes the activity, so isFinishing() on the next line shows the save path ran
        // to its end.
        shadowOf(detail).clickMenuItem(R.id.action_save);
        assertTrue(detail.isFinishing());

        // Only one lead exists at this point, so index 0 is that lead.
        JSONObject stored = storedLeads().getJSONObject(0);
        assertTrue(stored.getString("Id").startsWith("local_"));
        assertTrue(stored.getBoolean("__locally_created__"));

        // Saved again before the sync, it is still to be created in the org.
        intent.putExtra("object_id", stored.getString("Id"));
        // The same intent, now carrying the stored id, opens the lead saved above. Its fields fill
        // in after setup, so the test waits for the company text before overwriting it.
        LeadDetail again = Robolectric.buildActivity(LeadDetail.class, intent).setup().get();
        EditText company = again.findViewById(R.id.company_field);
        waitFor(() -> company.length() > 0);
        company.setText("Acme Corp");
        shadowOf(again).clickMenuItem(R.id.action_save);

        // The list's refresh asks for a full sync; the test does the sync framework's part.
        LeadList list = Robolectric.buildActivity(LeadList.class).setup().get();
        // The refresh records a sync request. Its extras show whether the sync is down-only or
        // also sends local changes up.
        shadowOf(list).clickMenuItem(R.id.action_refresh);
        Account account = account();
        assertFalse(requestedSync(account, LEAD_AUTHORITY).getBoolean("syncDownOnly"));
        // Starts the sync with exactly the extras LeadList asked for, so the test sees what that
        // request does.
        runSync(LeadSyncService.class, account, LEAD_AUTHORITY, requestedSync(account, LEAD_AUTHORITY));

        // Waits until the org holds one lead and the stored copy has lost its __local__ flag. Both
        // conditions mean the sync up has finished.
        waitFor(() -> query("SELECT Id FROM Lead").length() == 1
                && !storedLeads().getJSONObject(0).getBoolean("__local__"));
        JSONObject inOrg = query("SELECT Id, Name, Company FROM Lead").getJSONObject(0);
        // The org builds Name from FirstName and LastName. Company carries the second save, so
        // both saves became one record.
        assertEquals("Anna Berg", inOrg.getString("Name"));
        assertEquals("Acme Corp", inOrg.getString("Company"));
        assertEquals(1, storedLeads().length());
        // The stored id now equals the org id. The "local_" record was replaced by the org's
        // record rather than kept beside it.
        assertEquals(inOrg.getString("Id"), storedLeads().getJSONObject(0).getString("Id"));
    }

    @Test
    public void orgLeadsSyncDownIntoLeadList() throws Exception {
        // The two leads are created with the later-sorting last name first. The expected row order
        // therefore comes from LeadList's sort, not from creation order.
        OrgTestSupport.create("Lead", lead("Max", "Meier", "Acme"));
        OrgTestSupport.create("Lead", lead("Eva", "Adler", "Globex"));

        // The list is built before the sync runs, so its adapter has to pick up the synced leads
        // afterwards.
        LeadList list = Robolectric.buildActivity(LeadList.class).setup().get();
        Account account = account();
        // No refresh is clicked here. The extras are those of the request LeadList made during
        // setup.
        runSync(LeadSyncService.class, account, LEAD_AUTHORITY, requestedSync(account, LEAD_AUTHORITY));

        final ListView listView = list.findViewById(R.id.list_view);
        waitFor(() -> listView.getAdapter().getCount() == 2);
        assertEquals("Eva Adler", rowName(listView, 0));
        assertEquals("Max Meier", rowName(listView, 1));
    }

    /**
     * Builds a fresh row view (no recycled view) for the position and reads the text of its name
     * field.
     */
    private static String rowName(ListView listView, int position) {
        return ((TextView) listView.getAdapter().getView(position, null, listView)
                .findViewById(R.id.obj_name)).getText().toString();
    }

    /**
     * Builds a Lead field map keyed by API field names. The other Salesforce tests reuse it to
     * create org leads.
     */
    static Map<String, Object> lead(String firstName, String lastName, String company) {
        Map<String, Object> fields = new HashMap<>();
        fields.put("FirstName", firstName);
        fields.put("LastName", lastName);
        fields.put("Company", company);
        return fields;
    }
}
