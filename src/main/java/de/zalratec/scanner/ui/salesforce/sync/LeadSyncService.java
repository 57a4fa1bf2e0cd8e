package de.zalratec.scanner.ui.salesforce.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the sync framework the binder of a single LeadSyncAdapter that all instances of this
 * service share.
 */
public class LeadSyncService extends Service {

    // Storage for an instance of the sync adapter.
    private static LeadSyncAdapter LEAD_SYNC_ADAPTER = null;

    // Object to use as a thread-safe lock.
    private static final Object SYNC_ADAPTER_LOCK = new Object();

    @Override
    public void onCreate() {

        super.onCreate();

        /*
         * Creates a new instance of the sync adapter when the service is
         * created. Uses the synchronized lock object to make the
         * initialization thread-safe. Instantiates a new top-level
         * SyncAdapter object with the application context.
         */
        synchronized (SYNC_ADAPTER_LOCK) {
            // The static adapter is created once and then reused. Parallel syncs are disabled for
            // it.
            if (LEAD_SYNC_ADAPTER == null) {
                LEAD_SYNC_ADAPTER = new LeadSyncAdapter(getApplicationContext(),
                        true, false);
            }
        }
    }

    /**
     * Return the SyncAdapter binder
     */
    @Override
    public IBinder onBind(Intent intent) {
        // onCreate always runs before onBind, so the adapter exists by the time it is used here.
        return LEAD_SYNC_ADAPTER.getSyncAdapterBinder();
    }
}
