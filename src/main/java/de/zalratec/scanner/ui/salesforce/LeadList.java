/*
 * Shows the current Salesforce user's leads in a searchable list and keeps them in step with the
 * server through a sync adapter. onResume fetches the SmartSync managers for the current user,
 * starts a task that fills the list from SmartStore, starts the lead loader, registers a receiver
 * for its load-complete broadcast, and asks for a periodic sync and an immediate download-only
 * sync; onPause undoes the receiver and loader. Loaded rows pass through NameFieldFilter, which
 * keeps the full list and pushes the rows matching the search text into the adapter. Taps open
 * LeadDetail for a lead, or for a new one.
 */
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import com.salesforce.androidsdk.accounts.UserAccount;
import com.salesforce.androidsdk.accounts.UserAccountManager;
import com.salesforce.androidsdk.app.SalesforceSDKManager;
import com.salesforce.androidsdk.rest.RestClient;
import com.salesforce.androidsdk.smartstore.store.SmartStore;
import com.salesforce.androidsdk.smartstore.ui.SmartStoreInspectorActivity;
import com.salesforce.androidsdk.smartsync.app.SmartSyncSDKManager;
import com.salesforce.androidsdk.smartsync.manager.SyncManager;
import com.salesforce.androidsdk.ui.SalesforceListActivity;

import de.zalratec.scanner.R;
import de.zalratec.scanner.model.Lead;
import de.zalratec.scanner.ui.LogoutDialogFragment;
import de.zalratec.scanner.ui.salesforce.adapters.LeadListAdapter;
import de.zalratec.scanner.ui.salesforce.loaders.LeadListLoader;
import de.zalratec.scanner.ui.salesforce.store.LoadAllLeadsTask;
import de.zalratec.scanner.ui.salesforce.sync.LeadSyncAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class LeadList extends SalesforceListActivity implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, LoaderManager.LoaderCallbacks<List<Lead>> {

    /*
     * Custom colors. */
    public static final int[] LEAD_COLORS = {
            Color.rgb(37, 47, 62),
    };
    /*
     * Keys for the values stored in the intent. */
    public static final String OBJECT_TITLE_KEY = "object_title";
    /**
     * These three keys name the extras that launchDetailActivity puts on the LeadDetail intent;
     * the title key carries the lead's company, not its name.
     */
    public static final String OBJECT_ID_KEY = "object_id";
    public static final String OBJECT_NAME_KEY = "object_name";
    /*
     * The ID of the loader used to query SmartSync.
     */
    private static final int LEAD_LOADER_ID = 2;

    /*
     * Adding sync data. */
    /*
     * The authority identifier for the app's sync adapter content provider.
     */
    private static final String SYNC_CONTENT_AUTHORITY = "de.zalratec.scanner.ui.salesforce.sync.leadsyncadapter";
    /*
     * The sync frequency time in seconds.
     */
    private static final long SYNC_FREQUENCY = 60;
    /*
     * The UI elements.
     */
    ListView listView;
    /*
     * The backing adapter used to populate the list view.
     */
    private LeadListAdapter listAdapter;
    /*
     * The filter used to perform filtering on the list view.
     */
    private NameFieldFilter nameFilter;
    /*
     * The custom loader used to query SmartSync.
     */
    private LeadListLoader leadLoader;
    /*
     * The action bar search view.
     */
    private SearchView searchView;
    private LoadCompleteReceiver loadCompleteReceiver;
    /**
     * True only while loadCompleteReceiver is registered, so onPause unregisters only a receiver
     * that onResume actually registered.
     */
    private AtomicBoolean isRegistered;
    private LogoutDialogFragment logoutConfirmationDialog;
    /**
     * These three are set for the current user on each onResume, so after an account switch they
     * point at the new user's store and sync manager.
     */
    SmartStore smartStore;
    SyncManager syncMgr;
    UserAccount curAccount;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The adapter starts empty; the filter holds no data (null) until SmartStore or the loader
        // supplies some.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_salesforce_contact_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        listView = findViewById(R.id.list_view);
        listAdapter = new LeadListAdapter(this, R.layout.list_item);
        listView.setAdapter(listAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the adapter's current, possibly filtered, rows, so the lead
                // opened is the one shown at that row.
                final Lead lead = listAdapter.getItem(position);
                launchDetailActivity(lead.getObjectId(), lead.getName(), lead.getCompany());
            }
        });

        nameFilter = new NameFieldFilter(listAdapter, null);
        logoutConfirmationDialog = new LogoutDialogFragment();

        loadCompleteReceiver = new LoadCompleteReceiver();
        isRegistered = new AtomicBoolean(false);
    }

    @Override
    public void onLogoutComplete() {
        super.onLogoutComplete();
        // Recreating rebuilds the screen, and with it onResume, for whichever user is current
        // after logout; a child activity leaves that to its parent.
        if (!isChild()) {
            recreate();
        }
    }

    @Override
    public void onResume(RestClient client) {
        SmartSyncSDKManager sdkMgr = null;
        // Any failure to get the SDK manager is rethrown as a SmartSyncException, so the rest of
        // onResume never runs with a null manager.
        try {
            sdkMgr = SmartSyncSDKManager.getInstance();
        } catch (Exception e) {
            e.printStackTrace();
            throw new SyncManager.SmartSyncException(e.getMessage());
        }
        //set up syncManager
        curAccount = sdkMgr.getUserAccountManager().getCurrentUser();
        syncMgr = SyncManager.getInstance(curAccount);
        smartStore = SmartSyncSDKManager.getInstance().getSmartStore(curAccount);

        // The SmartStore read runs only when both the sync manager and the store exist for the
        // account; otherwise the list waits for the loader.
        if ((syncMgr != null) && (smartStore != null)) {
            loadLeads();
        }


        // onPause destroys this loader, so each resume builds a fresh one through onCreateLoader,
        // bound to the user current at that time.
        getLoaderManager().initLoader(LEAD_LOADER_ID, null, this);
        if (!isRegistered.get()) {
            registerReceiver(loadCompleteReceiver, new IntentFilter(LeadListLoader.LOAD_COMPLETE_INTENT_ACTION));
        }
        isRegistered.set(true);

        setupPeriodicSync();

        // On resume only a download is requested; the refresh menu item is what asks for a sync in
        // both directions.
        requestSync(true);
    }

    private void loadLeads() {
        LoadAllLeadsTask loadtask = new LoadAllLeadsTask(this, smartStore, listAdapter, nameFilter);
        loadtask.execute();
    }

    private void setupPeriodicSync() {
        SmartSyncSDKManager sdkMgr = SmartSyncSDKManager.getInstance();
        final UserAccountManager accountManager = sdkMgr.getUserAccountManager();
        Account account = accountManager.getCurrentAccount();
        // Turns on automatic sync for the current account and schedules one every SYNC_FREQUENCY
        // seconds, so with 60 the system is asked to sync about once a minute. Android may stretch
        // that interval.
        ContentResolver.setSyncAutomatically(account, SYNC_CONTENT_AUTHORITY, true);
        ContentResolver.addPeriodicSync(account, SYNC_CONTENT_AUTHORITY, Bundle.EMPTY, SYNC_FREQUENCY);
    }

    private void requestSync(boolean syncDownOnly) {
        SmartSyncSDKManager sdkMgr = SmartSyncSDKManager.getInstance();
        final UserAccountManager accountManager = sdkMgr.getUserAccountManager();
        Account account = accountManager.getCurrentAccount();
        Bundle bundle = new Bundle();
        // LeadSyncAdapter reads this flag from the extras bundle: true means download only, false
        // also uploads local changes.
        bundle.putBoolean(LeadSyncAdapter.SYNC_DOWN_ONLY, syncDownOnly);
        ContentResolver.requestSync(account, SYNC_CONTENT_AUTHORITY, bundle);
    }

    @Override
    public void onPause() {
        if (isRegistered.get()) {
            unregisterReceiver(loadCompleteReceiver);
        }
        isRegistered.set(false);
        // Destroying the loader here pairs with initLoader in onResume, so no loader outlives a
        // pause.
        getLoaderManager().destroyLoader(LEAD_LOADER_ID);
        leadLoader = null;
        super.onPause();
    }

    @Override
    public void onDestroy() {
        loadCompleteReceiver = null;
        super.onDestroy();
    }

    /*
     * ACTION BAR
     */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // A new SearchView is built on each menu inflation and wired to this activity, so typing
        // in it drives NameFieldFilter.
        getMenuInflater().inflate(R.menu.leads_menu, menu);
        final MenuItem searchItem = menu.findItem(R.id.action_search);
        searchView = new SearchView(this);
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchItem.setActionView(searchView);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add:
                // An empty object id tells the detail screen to create a lead; "New Lead" fills
                // the name, and the title is left empty.
                launchDetailActivity("", "New Lead", "");
                return true;
            case R.id.action_refresh:
                Toast.makeText(this, getString(R.string.action_refresh), Toast.LENGTH_SHORT).show();
                // Passing false asks the sync adapter to upload local changes as well as download.
                requestSync(false);
                return true;
            case R.id.action_switch_user:
                launchAccountSwitcherActivity();
                return true;
            case android.R.id.home: {
                finish();
                return true;
            }
            case R.id.action_logout:
                logoutConfirmationDialog.show(getFragmentManager(), "LogoutDialog");
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    private void launchSmartStoreInspectorActivity() {
        startActivity(SmartStoreInspectorActivity.getIntent(LeadList.this, false, "smartstore"));
    }

    private void launchAccountSwitcherActivity() {
        Intent intent = new Intent(this, SalesforceSDKManager.getInstance().getAccountSwitcherActivityClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /*
     * LOADER
     */

    @Override
    public Loader<List<Lead>> onCreateLoader(int id, Bundle args) {
        // The loader is tied to whichever user is current when it is created, and it is kept so
        // onPause can drop the reference.
        leadLoader = new LeadListLoader(LeadList.this, SmartSyncSDKManager.getInstance().getUserAccountManager().getCurrentUser());
        return leadLoader;
    }

    @Override
    public void onLoaderReset(Loader<List<Lead>> l) {
        // Setting null data makes performFiltering return null, so the adapter keeps the rows it
        // already shows.
        refreshList(null);
    }

    @Override
    public void onLoadFinished(Loader<List<Lead>> l, List<Lead> data) {
        refreshList(data);
    }

    /*
     * SEARCH SUPPORT
     */

    // Start OnQueryTextListener and OnCloseListener methods.


    @Override
    public boolean onClose() {
        // Returning true tells SearchView the close is handled, so it skips its default clearing
        // of the text.
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting and each text change both re-run the filter with the new term over the full
        // data, so narrowing and widening both work.
        nameFilter.setFilterTerm(query);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        nameFilter.setFilterTerm(newText);
        return true;
    }

    // End OnQueryTextListener and OnCloseListener methods.

    /*
     * Helper methods.
     */
    private void refreshList() {
        // Triggered by the load-complete broadcast; a forced reload ends in onLoadFinished, which
        // feeds the new rows to the filter.
        getLoaderManager().getLoader(LEAD_LOADER_ID).forceLoad();
    }

    private void refreshList(List<Lead> data) {
        // Replacing the data also re-applies the current search term, so a reload does not undo
        // the user's filter.
        nameFilter.setData(data);
    }

    private void launchDetailActivity(String leadId, String leadName, String leadCompany) {
        final Intent detailIntent = new Intent(this, LeadDetail.class);
        detailIntent.addCategory(Intent.CATEGORY_DEFAULT);
        detailIntent.putExtra(OBJECT_ID_KEY, leadId);
        detailIntent.putExtra(OBJECT_TITLE_KEY, leadCompany);
        detailIntent.putExtra(OBJECT_NAME_KEY, leadName);
        startActivity(detailIntent);
    }

    private void filterList(String filterTerm) {
        nameFilter.filter(filterTerm);
    }

    /*
     * Inner classes.
     */

    /**
     * An Adapter filter for case-insensitive name searches.
     */
    public static class NameFieldFilter extends Filter {

        private LeadListAdapter adapter;
        private List<Lead> data;
        private String filterTerm;

        /**
         * Keeps the unfiltered list and the last term apart from the adapter, so any new data or
         * term can be filtered again from scratch. Filter runs performFiltering on a worker thread
         * and publishResults on the UI thread.
         */
        public NameFieldFilter(LeadListAdapter adapter, List<Lead> data) {
            this.adapter = adapter;
            this.data = data;
            this.filterTerm = null;
        }

        public void setData(List<Lead> data) {
            this.data = data;
            filter(filterTerm);
        }

        public void setFilterTerm(String term) {
            this.filterTerm = term;
            filter(filterTerm);
        }

        @Override
        protected FilterResults performFiltering(CharSequence filterTerm) {
            if (data == null) {
                return null;
            }
            final FilterResults results = new FilterResults();
            // An empty or null term passes the whole list through.
            if (TextUtils.isEmpty(filterTerm)) {
                results.values = data;
                results.count = data.size();
            } else {
                // Matching is a lowercase substring test on the name: the term "mül" matches
                // "Müller" and "Hamüler", but never the company or other fields.
                final String constraint = filterTerm.toString().toLowerCase();
                final int dataLength = data.size();
                final List<Lead> filteredItems = new ArrayList<>();
                for (int i = 0; i < dataLength; i++) {
                    if (data.get(i).getName().toLowerCase().contains(constraint)) {
                        filteredItems.add(data.get(i));
                    }
                }
                results.values = filteredItems;
                results.count = filteredItems.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Null results come from missing data; the adapter is left unchanged in that case.
            if (results != null && results.values != null) {
                adapter.setData((List<Lead>) results.values);
            }
        }
    }

    /**
     * A custom BroadcastReceiver that listens for load complete messages from the loader.
     */
    private class LoadCompleteReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked even though the receiver is registered with a filter for it,
            // so only load-complete intents reload the list.
            if (intent != null &&
                    LeadListLoader.LOAD_COMPLETE_INTENT_ACTION.equals(intent.getAction())) {
                refreshList();
            }
        }
    }
}
