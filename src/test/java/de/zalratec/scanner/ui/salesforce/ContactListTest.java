/*
 * Creates two contacts in the test org, opens ContactList, replays the sync the screen requested
 * through ContactSyncService, then checks the rows and the search filter. The sync is not left to
 * the framework: requestedSync reads the extras the screen asked for, and runSync hands them
 * straight to the service. The list can therefore fill only after that explicit step.
 */
package de.zalratec.scanner.ui.salesforce;

import static de.zalratec.scanner.ui.salesforce.OrgTestSupport.requestedSync;
import static de.zalratec.scanner.ui.salesforce.OrgTestSupport.runSync;
import static de.zalratec.scanner.ui.salesforce.OrgTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.salesforce.androidsdk.smartsync.app.SmartSyncSDKManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.zalratec.scanner.R;
import de.zalratec.scanner.ui.salesforce.sync.ContactSyncService;

import java.util.HashMap;
import java.util.Map;

/**
 * Job 8: org contacts sync down through ContactSyncService into SmartStore, and ContactList shows
 * them with the name filter.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactListTest {

    /**
     * The sync authority the list requests on. requestedSync and runSync must use this same string
     * to find and replay the request.
     */
    private static final String CONTACT_AUTHORITY = "de.zalratec.scanner.ui.salesforce.sync.contactsyncadapter";

    @Test
    public void orgContactsSyncIntoListAndFilterByName() throws Exception {
        OrgTestSupport.create("Contact", contact("Max", "Meier", "CEO"));
        OrgTestSupport.create("Contact", contact("Eva", "Adler", "CTO"));

        ContactList list = Robolectric.buildActivity(ContactList.class).setup().get();
        Account account = SmartSyncSDKManager.getInstance().getUserAccountManager().getCurrentAccount();
        // The list's sync request asks for download only.
        assertTrue(requestedSync(account, CONTACT_AUTHORITY).getBoolean("syncDownOnly"));
        runSync(ContactSyncService.class, account, CONTACT_AUTHORITY, requestedSync(account, CONTACT_AUTHORITY));

        final ListView listView = list.findViewById(R.id.list_view);
        // Rows arrive asynchronously, so the test polls until both contacts appear.
        waitFor(() -> listView.getAdapter().getCount() == 2);
        // Eva Adler is row 0 although she was created second, so the list does not keep creation
        // order.
        assertEquals("Eva Adler", rowText(listView, 0, R.id.obj_name));
        assertEquals("CTO", rowText(listView, 0, R.id.obj_type));
        // The image view holds the first letter of the first name, here E for Eva.
        assertEquals("E", rowText(listView, 0, R.id.obj_image));

        Toolbar toolbar = list.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery("meI", false);
        waitFor(() -> listView.getAdapter().getCount() == 1);
        assertEquals("Max Meier", rowText(listView, 0, R.id.obj_name));
    }

    private static String rowText(ListView listView, int position, int viewId) {
        // Builds a fresh row view from the adapter instead of reading a laid-out child, so no
        // layout pass is needed.
        View row = listView.getAdapter().getView(position, null, listView);
        return ((TextView) row.findViewById(viewId)).getText().toString();
    }

    private static Map<String, Object> contact(String firstName, String lastName, String title) {
        Map<String, Object> fields = new HashMap<>();
        fields.put("FirstName", firstName);
        fields.put("LastName", lastName);
        fields.put("Title", title);
        return fields;
    }
}
