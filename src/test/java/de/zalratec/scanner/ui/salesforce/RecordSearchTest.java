/*
 * Checks that the two record searches list org records as "type: name" rows. ObjectSelector
 * searches on typed text, and SearchObjectResult searches on scanned lines the user ticks in a
 * dialog. Before each test, the org gets two leads and one contact, and the contact shares a last
 * name with one of the leads. Results arrive asynchronously, so each test polls the adapter count
 * with waitFor before reading rows through rows().
 */
package de.zalratec.scanner.ui.salesforce;

import static de.zalratec.scanner.ui.salesforce.LeadSyncTest.lead;
import static de.zalratec.scanner.ui.salesforce.OrgTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.zalratec.scanner.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Jobs 9 and 10: ObjectSelector and SearchObjectResult search the org's records over SOSL.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordSearchTest {

    @Before
    public void fillOrg() throws Exception {
        // One lead and the contact share the last name "Meier", so a search on that name can match
        // records of both types.
        OrgTestSupport.create("Lead", lead("Max", "Meier", "Acme"));
        OrgTestSupport.create("Lead", lead("Eva", "Adler", "Globex"));
        Map<String, Object> contact = new HashMap<>();
        contact.put("FirstName", "Anna");
        contact.put("LastName", "Meier");
        OrgTestSupport.create("Contact", contact);
    }

    @Test
    public void typedSearchListsOrgRecords() throws Exception {
        // Only the text is set and no search button is clicked. Typing alone is expected to start
        // the search.
        ObjectSelector selector = Robolectric.buildActivity(ObjectSelector.class).setup().get();
        ((EditText) selector.findViewById(R.id.search_name)).setText("mei");

        ListView list = selector.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 2);
        // The lowercase fragment "mei" matches both "Meier" records, the lead listed before the
        // contact. The other lead is absent.
        assertEquals("[Lead: Max Meier, Contact: Anna Meier]", rows(list).toString());
    }

    @Test
    public void tickedScanLinesSearchOrgRecords() throws Exception {
        // ALL_ITEMS carries the scanned lines. The activity offers them in a dialog for ticking.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchObjectResult.class)
                .putExtra(SearchObjectResult.ALL_ITEMS, new String[]{"Meier", "Acme", "Berlin"});
        SearchObjectResult result = Robolectric.buildActivity(SearchObjectResult.class, intent).setup().get();
        // The dialog appears after setup, so the test waits for it instead of reading it at once.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView lines = dialog.getListView();
        // Ticks the first two lines ("Meier" and "Acme") and leaves "Berlin" unticked.
        lines.performItemClick(lines.getAdapter().getView(0, null, lines), 0, 0);
        lines.performItemClick(lines.getAdapter().getView(1, null, lines), 1, 1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        ListView list = result.findViewById(android.R.id.list);
        // Waits for any row. The assert then expects exactly one: the lead matching both ticked
        // lines, and not the contact that only shares the name.
        waitFor(() -> list.getAdapter().getCount() > 0);
        assertEquals("[Lead: Max Meier]", rows(list).toString());
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing null as the convert view makes the adapter build a new row for each
            // position.
            android.view.View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.adapter_singleItem_textView)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.adapter_singleItem_textView_big)).getText());
        }
        return rows;
    }
}
