package de.zalratec.scanner.ui.salesforce.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the sync framework the binder of a single ContactSyncAdapter that all instances of this
 * service share.
 */
public class ContactSyncService extends Service {

    // Storage for an instance of the sync adapter.
    private static ContactSyncAdapter CONTACT_SYNC_ADAPTER = null;

    // Object to use as a thread-safe lock.
    private static final Object SYNC_ADAPTER_LOCK = new Object();

    @Override
    public void onCreate() {

        super.onCreate();

        // The static adapter is created once and then reused. Parallel syncs are disabled for it.
        synchronized (SYNC_ADAPTER_LOCK) {
            if (CONTACT_SYNC_ADAPTER == null) {
                CONTACT_SYNC_ADAPTER = new ContactSyncAdapter(getApplicationContext(),
                        true, false);
            }
        }
    }

    /**
     * Return the SyncAdapter binder
     */
    @Override
    public IBinder onBind(Intent intent) {
        return CONTACT_SYNC_ADAPTER.getSyncAdapterBinder();
    }
}
