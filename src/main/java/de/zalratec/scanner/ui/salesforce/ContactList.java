package de.zalratec.scanner.ui.salesforce;

import android.accounts.Account;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import com.salesforce.androidsdk.accounts.UserAccount;
import com.salesforce.androidsdk.rest.RestClient;
import com.salesforce.androidsdk.smartstore.store.SmartStore;
import com.salesforce.androidsdk.smartsync.app.SmartSyncSDKManager;
import com.salesforce.androidsdk.ui.SalesforceListActivity;

import de.zalratec.scanner.R;
import de.zalratec.scanner.model.ContactObject;
import de.zalratec.scanner.ui.salesforce.adapters.ContactListAdapter;
import de.zalratec.scanner.ui.salesforce.loaders.ContactListLoader;
import de.zalratec.scanner.ui.salesforce.store.LoadAllContactsTask;
import de.zalratec.scanner.ui.salesforce.sync.ContactSyncAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists all contacts from SmartStore with a case-insensitive name filter, and keeps them current
 * through the contacts sync adapter. It reloads whenever a LIST_LOAD_COMPLETE broadcast arrives.
 */
public class ContactList extends SalesforceListActivity implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, LoaderManager.LoaderCallbacks<List<ContactObject>> {

    /*
     * Custom colors. */
    public static final int[] CONTACT_COLORS = {
            Color.rgb(37, 47, 62),
    };
    /*
     * The ID of the loader used to query SmartSync.
     */
    private static final int CONTACT_LOADER_ID = 4;
    /*
     * The authority identifier for the contacts sync adapter content provider.
     */
    private static final String SYNC_CONTENT_AUTHORITY = "de.zalratec.scanner.ui.salesforce.sync.contactsyncadapter";
    /*
     * The sync frequency time in seconds.
     */
    private static final long SYNC_FREQUENCY = 60;

    ListView listView;
    private ContactListAdapter listAdapter;
    private NameFieldFilter nameFilter;
    private LoadCompleteReceiver loadCompleteReceiver;
    /**
     * Tracks whether the receiver is registered, because unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered.
     */
    private boolean isRegistered;
    SmartStore smartStore;
    UserAccount curAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_salesforce_contact_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        listView = findViewById(R.id.list_view);
        listAdapter = new ContactListAdapter(this, R.layout.list_item);
        listView.setAdapter(listAdapter);

        nameFilter = new NameFieldFilter(listAdapter, null);
        loadCompleteReceiver = new LoadCompleteReceiver();
    }

    /**
     * Runs on every resume and rebinds the store to whoever is the current user then.
     */
    @Override
    public void onResume(RestClient client) {
        curAccount = SmartSyncSDKManager.getInstance().getUserAccountManager().getCurrentUser();
        smartStore = SmartSyncSDKManager.getInstance().getSmartStore(curAccount);

        // An empty account id loads every contact.
        new LoadAllContactsTask(this, smartStore, listAdapter, nameFilter, "").execute();

        getLoaderManager().initLoader(CONTACT_LOADER_ID, null, this);
        if (!isRegistered) {
            registerReceiver(loadCompleteReceiver, new IntentFilter(ContactListLoader.LOAD_COMPLETE_INTENT_ACTION));
            isRegistered = true;
        }

        setupPeriodicSync();
        // On resume only server changes are pulled down; the refresh action sends local changes
        // as well.
        requestSync(true);
    }

    private void setupPeriodicSync() {
        Account account = SmartSyncSDKManager.getInstance().getUserAccountManager().getCurrentAccount();
        ContentResolver.setSyncAutomatically(account, SYNC_CONTENT_AUTHORITY, true);
        ContentResolver.addPeriodicSync(account, SYNC_CONTENT_AUTHORITY, Bundle.EMPTY, SYNC_FREQUENCY);
    }

    private void requestSync(boolean syncDownOnly) {
        Account account = SmartSyncSDKManager.getInstance().getUserAccountManager().getCurrentAccount();
        Bundle bundle = new Bundle();
        bundle.putBoolean(ContactSyncAdapter.SYNC_DOWN_ONLY, syncDownOnly);
        ContentResolver.requestSync(account, SYNC_CONTENT_AUTHORITY, bundle);
    }

    /**
     * The receiver goes first, so a late broadcast cannot call forceLoad on a destroyed loader.
     */
    @Override
    public void onPause() {
        if (isRegistered) {
            unregisterReceiver(loadCompleteReceiver);
            isRegistered = false;
        }
        getLoaderManager().destroyLoader(CONTACT_LOADER_ID);
        super.onPause();
    }

    /*
     * ACTION BAR
     */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.contacts_menu, menu);
        final MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = new SearchView(this);
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchItem.setActionView(searchView);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_refresh:
                Toast.makeText(this, getString(R.string.action_refresh), Toast.LENGTH_SHORT).show();
                requestSync(false);
                return true;
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /*
     * LOADER
     */

    @Override
    public Loader<List<ContactObject>> onCreateLoader(int id, Bundle args) {
        return new ContactListLoader(ContactList.this, SmartSyncSDKManager.getInstance().getUserAccountManager().getCurrentUser());
    }

    @Override
    public void onLoaderReset(Loader<List<ContactObject>> l) {
        nameFilter.setData(null);
    }

    @Override
    public void onLoadFinished(Loader<List<ContactObject>> l, List<ContactObject> data) {
        nameFilter.setData(data);
    }

    /*
     * SEARCH SUPPORT
     */

    @Override
    public boolean onClose() {
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        nameFilter.setFilterTerm(query);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        nameFilter.setFilterTerm(newText);
        return true;
    }

    /*
     * Inner classes.
     */

    /**
     * An Adapter filter for case-insensitive name searches.
     */
    public static class NameFieldFilter extends Filter {

        private ContactListAdapter adapter;
        private List<ContactObject> data;
        private String filterTerm;

        public NameFieldFilter(ContactListAdapter adapter, List<ContactObject> data) {
            this.adapter = adapter;
            this.data = data;
            this.filterTerm = null;
        }

        /**
         * Re-applies the current term so newly loaded data stays filtered the same way.
         */
        public void setData(List<ContactObject> data) {
            this.data = data;
            filter(filterTerm);
        }

        public void setFilterTerm(String term) {
            this.filterTerm = term;
            filter(filterTerm);
        }

        /**
         * With no data it returns null. An empty term returns the list itself; otherwise it does a
         * lower-cased substring match on the name.
         */
        @Override
        protected FilterResults performFiltering(CharSequence filterTerm) {
            if (data == null) {
                return null;
            }
            final FilterResults results = new FilterResults();
            if (TextUtils.isEmpty(filterTerm)) {
                results.values = data;
                results.count = data.size();
            } else {
                final String constraint = filterTerm.toString().toLowerCase();
                final List<ContactObject> filteredItems = new ArrayList<>();
                for (ContactObject contact : data) {
                    if (contact.getName().toLowerCase().contains(constraint)) {
                        filteredItems.add(contact);
                    }
                }
                results.values = filteredItems;
                results.count = filteredItems.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Null results come from performFiltering when no data was set; ignoring them keeps
            // the adapter's current list.
            if (results != null && results.values != null) {
                adapter.setData((List<ContactObject>) results.values);
            }
        }
    }

    /**
     * Reloads the contacts when the loader broadcasts that a sync down is complete.
     */
    private class LoadCompleteReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            getLoaderManager().getLoader(CONTACT_LOADER_ID).forceLoad();
        }
    }
}
