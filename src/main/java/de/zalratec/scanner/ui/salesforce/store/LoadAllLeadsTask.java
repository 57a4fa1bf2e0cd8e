package de.zalratec.scanner.ui.salesforce.store;

import android.content.Context;
import android.os.AsyncTask;

import com.salesforce.androidsdk.smartstore.store.QuerySpec;
import com.salesforce.androidsdk.smartstore.store.SmartSqlHelper;
import com.salesforce.androidsdk.smartstore.store.SmartStore;

import de.zalratec.scanner.model.Lead;
import de.zalratec.scanner.ui.salesforce.LeadList;
import de.zalratec.scanner.ui.salesforce.adapters.LeadListAdapter;
import de.zalratec.scanner.utils.Constants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Loads leads from the "leads" soup off the main thread. It gives them to the name filter in the
 * background and to the list adapter on the main thread.
 */
public class LoadAllLeadsTask extends AsyncTask<Void, Void, List<Lead>> {

    // Simple log tag.
    private static final String TAG = Constants.KEY_APP + ": LoadAllLeadsTask";

    // Query limit.
    public static final Integer LIMIT = 10000;

    Context context;

    // Smart store.
    private SmartStore smartStore;

    // Leads.
    LeadListAdapter leadListAdapter;
    List<Lead> allLeads;

    // List view name filter
    private LeadList.NameFieldFilter nameFilter;

    /**
     * Parameterized constructor.
     *
     *
     * @param smartStore
     */
    public LoadAllLeadsTask(Context context, SmartStore smartStore, LeadListAdapter leadListAdapter, LeadList.NameFieldFilter nameFilter) {
        this.context = context;
        this.smartStore = smartStore;
        this.leadListAdapter = leadListAdapter;
        this.nameFilter = nameFilter;
    }

    /**
     *
     * @param params
     * @return
     */
    @Override
    protected List<Lead> doInBackground(Void... params) {
        JSONArray result;
        if (smartStore != null) {


            // Sanity check.
            if (!smartStore.hasSoup(Lead.LEAD_SOUP)) {
                // Returning here skips the filter update, and onPostExecute then hands null to the
                // adapter.
                return null;
            }

            // Query to fetch the Leads ordered by last name and limited by 'LIMIT' variable defined above.
            final QuerySpec querySpec = QuerySpec.buildAllQuerySpec(Lead.LEAD_SOUP, "LastName", QuerySpec.Order.ascending, LIMIT);

            // Instantiate a new object of the 'allLeads' list.
            allLeads = new ArrayList<Lead>();
            // A parse or query failure is only printed. Leads added before the failure stay in the
            // list, and that partial list is still returned.
            try {
                // Querying the soup.
                result = smartStore.query(querySpec, 0);

                // Loop through all the leads.
                for (int i = 0; i < result.length(); i++) {

                    // Instantiating a Lead with the current JSONObject.
                    Lead lead = new Lead(result.getJSONObject(i));

                    // Adding the Lead object to the allLeads ArrayList.
                    allLeads.add(lead);
                }

            } catch (JSONException e) {
                try {
                    throw new SmartStore.SmartStoreException("JSONException occurred while parsing");
                } catch (SmartStore.SmartStoreException e1) {
                    e1.printStackTrace();
                }
            } catch (SmartSqlHelper.SmartSqlException e1) {
                try {
                    throw new SmartStore.SmartStoreException("SmartSqlException occurred while fetching data");
                } catch (SmartStore.SmartStoreException e2) {
                    e2.printStackTrace();
                }
            }
        }

        // The filter is filled before the adapter, so filtering already works on the same list
        // once the adapter receives it.
        nameFilter.setData(allLeads);
        return allLeads;
    }



    /**
     * After execute the LoadAllLeadsTask and the return is assigned as parameter.
     *
     * @param result
     */
    @Override
    protected void onPostExecute(List<Lead> result) {
        // Runs on the main thread. result is null when the soup does not exist.
        leadListAdapter.setData(result);

    }

}
