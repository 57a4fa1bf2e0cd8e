package de.zalratec.scanner.ui.salesforce.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.salesforce.androidsdk.accounts.UserAccount;
import com.salesforce.androidsdk.accounts.UserAccountManager;
import com.salesforce.androidsdk.app.SalesforceSDKManager;

import de.zalratec.scanner.ui.salesforce.loaders.LeadListLoader;

/**
 *
 *  Adapter required for cloud sync
 */
public class LeadSyncAdapter extends AbstractThreadedSyncAdapter {

    // Intent given to the sync adapter service for a sync down only.
    public static final String SYNC_DOWN_ONLY = "syncDownOnly";

    // Public constructor.
    public LeadSyncAdapter(Context context, boolean autoInitialize,
                           boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
    }

    /**
     * Runs on the sync framework's background thread, not the main thread.
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {

        // A missing extra defaults to false, so a plain sync request pushes local lead changes up
        // rather than pulling.
        boolean syncDownOnly = extras.getBoolean(SYNC_DOWN_ONLY, false);

        final SalesforceSDKManager salesforceSDKManager = SalesforceSDKManager.getInstance();
        final UserAccountManager userAccountManager = salesforceSDKManager.getUserAccountManager();
        /*
         * If we're in the middle of logging out, or there are no authenticated
         * users, do not proceed with the sync.
         */
        if (!salesforceSDKManager.isLoggingOut() && userAccountManager.getAuthenticatedUsers() != null) {
        } else {
            return;
        }

        // Without an account nothing is synced, and the run ends without error.
        if (account != null) {
            UserAccount user = SalesforceSDKManager.getInstance().getUserAccountManager().buildUserAccount(account);

            LeadListLoader leadListLoader = new LeadListLoader(getContext(), user);

            // Each run goes in one direction only. A sync down never triggers a sync up in the
            // same call.
            if (syncDownOnly) {
                leadListLoader.syncDown();
            } else {
                leadListLoader.syncUp();
            }
        }
    }
}
