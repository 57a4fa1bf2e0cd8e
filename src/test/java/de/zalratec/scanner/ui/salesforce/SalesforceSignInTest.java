/*
 * Checks that SalesforceStart signs in from a state with no app account, and that the sign-in
 * registers the device for push in the org. It also checks that logout clears the current account,
 * and that opening LeadList afterwards signs in again and requests a down-only sync. Org state is
 * read back with query and polled with waitFor, since registration happens in the background.
 */
package de.zalratec.scanner.ui.salesforce;

import static de.zalratec.scanner.ui.salesforce.OrgTestSupport.query;
import static de.zalratec.scanner.ui.salesforce.OrgTestSupport.requestedSync;
import static de.zalratec.scanner.ui.salesforce.OrgTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.salesforce.androidsdk.accounts.UserAccount;
import com.salesforce.androidsdk.app.SalesforceSDKManager;

import de.zalratec.scanner.R;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Jobs 1 and 16: the start screen signs in and registers the push token in the org; logout signs
 * the user out and the next screen signs in again.
 */
@RunWith(RobolectricTestRunner.class)
public class SalesforceSignInTest {

    @Test
    public void startSignsInAndRegistersPushDeviceInOrg() throws Exception {
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        // No account of the app's type exists yet, so any account found later was made by this
        // start.
        assertEquals(0, accounts.getAccountsByType("de.zalratec.scanner.account").length);

        // Only setup runs. Sign-in and push registration follow without further input, so the org
        // is polled for the device record.
        Robolectric.buildActivity(SalesforceStart.class).setup();

        waitFor(() -> query("SELECT Id FROM MobilePushServiceDevice").length() == 1);
        JSONArray devices = query("SELECT ServiceType FROM MobilePushServiceDevice");
        assertEquals("androidGcm", devices.getJSONObject(0).getString("ServiceType"));

        assertEquals(1, accounts.getAccountsByType("de.zalratec.scanner.account").length);
        UserAccount user = SalesforceSDKManager.getInstance().getUserAccountManager().getCurrentUser();
        // The signed-in user's instance server is the local test org.
        assertEquals("http://127.0.0.1:8080", user.getInstanceServer());
        // The user id stored on the device matches a User record in the org, with the expected
        // username.
        JSONArray users = query("SELECT Username FROM User WHERE Id = '" + user.getUserId() + "'");
        assertEquals("demo.user@example.com", users.getJSONObject(0).getString("Username"));
    }

    @Test
    public void logoutSignsOutAndNextScreenSignsInAgain() throws Exception {
        SalesforceStart start = Robolectric.buildActivity(SalesforceStart.class).setup().get();
        // The logout menu item finishes the activity and clears the current account, as the next
        // two asserts check.
        shadowOf(start).clickMenuItem(R.id.logout);
        assertTrue(start.isFinishing());
        assertNull(SalesforceSDKManager.getInstance().getUserAccountManager().getCurrentAccount());

        // With nobody signed in, opening LeadList signs the same user in again.
        Robolectric.buildActivity(LeadList.class).setup();
        Account account = SalesforceSDKManager.getInstance().getUserAccountManager().getCurrentAccount();
        assertEquals("demo.user@example.com", account.name);
        // LeadList's onResume(RestClient) ran for the new sign-in: it asked for a sync down.
        assertTrue(requestedSync(account, OrgTestSupport.LEAD_AUTHORITY).getBoolean("syncDownOnly"));
    }
}
