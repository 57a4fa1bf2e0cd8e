package de.zalratec.scanner.ui.salesforce.store;

import android.content.Context;
import android.os.AsyncTask;

import com.salesforce.androidsdk.smartstore.store.QuerySpec;
import com.salesforce.androidsdk.smartstore.store.SmartSqlHelper;
import com.salesforce.androidsdk.smartstore.store.SmartStore;

import de.zalratec.scanner.model.ContactObject;
import de.zalratec.scanner.ui.salesforce.ContactList;
import de.zalratec.scanner.ui.salesforce.adapters.ContactListAdapter;
import de.zalratec.scanner.ui.salesforce.loaders.ContactListLoader;
import de.zalratec.scanner.utils.Constants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Loads contacts from the "contacts" soup off the main thread. It gives them to the name filter in
 * the background and to the list adapter on the main thread.
 */
public class LoadAllContactsTask extends AsyncTask<Void, Void, List<ContactObject>> {

    // Simple log tag.
    private static final String TAG = Constants.KEY_APP + ": LoadAllContactsTask";

    // Query limit.
    public static final Integer LIMIT = 10000;

    Context context;
    String accountId;
    // Smart store.
    private SmartStore smartStore;

    // Contacts.
    ContactListAdapter contactListAdapter;
    List<ContactObject> allContacts;

    // List view name filter
    private ContactList.NameFieldFilter nameFilter;

    /**
     * Parameterized constructor.
     *
     * @param smartStore
     */
    public LoadAllContactsTask(Context context, SmartStore smartStore, ContactListAdapter contactListAdapter, ContactList.NameFieldFilter nameFilter, String accountId) {
        this.context = context;
        this.smartStore = smartStore;
        this.contactListAdapter = contactListAdapter;
        this.accountId = accountId;
        this.nameFilter = nameFilter;
    }

    @Override
    protected List<ContactObject> doInBackground(Void... params) {
        JSONArray result;
        if (smartStore != null) {


            // Sanity check.
            if (!smartStore.hasSoup(ContactListLoader.CONTACT_SOUP)) {
                // Returning here skips the filter update, and onPostExecute then hands null to the
                // adapter.
                return null;
            }

            // Query the Contacts of the given account ordered by name, or all Contacts ordered by last name,
            // limited by the 'LIMIT' variable defined above.
            QuerySpec querySpec;
            // accountId must not be null. An empty id loads every contact sorted by LastName,
            // while a non-empty one loads only that account's contacts sorted by name.
            if(accountId.length()>0){
                querySpec = QuerySpec.buildExactQuerySpec(ContactListLoader.CONTACT_SOUP, "AccountId", accountId, "name", QuerySpec.Order.ascending, LIMIT);
            }
            else {
                querySpec = QuerySpec.buildAllQuerySpec(ContactListLoader.CONTACT_SOUP, "LastName", QuerySpec.Order.ascending, LIMIT);
            }

            // Instantiate a new object of the 'allContacts' list.
            allContacts = new ArrayList<ContactObject>();
            // A parse or query failure is only printed. Contacts added before the failure stay in
            // the list, and that partial list is still returned.
            try {
                // Querying the soup.
                result = smartStore.query(querySpec, 0);

                // Loop through all the contacts.
                for (int i = 0; i < result.length(); i++) {

                    // Instantiating a ContactObject with the current JSONObject.
                    ContactObject contact = new ContactObject(result.getJSONObject(i));

                    // Adding the Contact object to the allContacts ArrayList.
                    allContacts.add(contact);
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

        // When smartStore is null, allContacts is not reassigned, so the filter gets whatever the
        // field already holds, which is null for a fresh task.
        nameFilter.setData(allContacts);
        return allContacts;
    }



    /**
     * After execute the LoadAllContactsTask and the return is assigned as parameter.
     *
     * @param result
     */
    @Override
    protected void onPostExecute(List<ContactObject> result) {
        // Runs on the main thread. result is null when the soup does not exist.
        contactListAdapter.setData(result);

    }
}
