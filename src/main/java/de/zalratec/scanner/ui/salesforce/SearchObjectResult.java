package de.zalratec.scanner.ui.salesforce;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.salesforce.androidsdk.accounts.UserAccount;
import com.salesforce.androidsdk.app.SalesforceSDKManager;
import com.salesforce.androidsdk.rest.RestClient;
import com.salesforce.androidsdk.rest.RestRequest;
import com.salesforce.androidsdk.rest.RestResponse;
import com.salesforce.androidsdk.smartsync.app.SmartSyncSDKManager;
import com.salesforce.androidsdk.ui.SalesforceListActivity;

import de.zalratec.scanner.R;
import de.zalratec.scanner.ui.BaseImagePreviewActivity;
import de.zalratec.scanner.ui.ConfigActivity;
import de.zalratec.scanner.ui.LivePreviewActivity;
import de.zalratec.scanner.ui.WebviewActivity;
import de.zalratec.scanner.ui.salesforce.adapters.GenericSobjectAdapter;
import de.zalratec.scanner.ui.salesforce.adapters.Sobject;
import de.zalratec.scanner.ui.salesforce.adapters.SoslResult;
import de.zalratec.scanner.utils.Preferences;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Search result of all the objects you're searching for.
 */
public class SearchObjectResult extends SalesforceListActivity implements ActivityCompat.OnRequestPermissionsResultCallback, SearchItemsDialog.OnSearchItemsSelectedListener {

    /**
     * Intent extra key; the caller must put a String[] under it, and getExtras must not be null.
     */
    public static final String ALL_ITEMS = "allItems";

    List<Sobject> allSobjects = new ArrayList<>();

    //Interface
    GenericSobjectAdapter genericSobjectAdapter;
    TextView textNoResult;

    //Salesforce client
    RestClient client = null;

    //Preferences helper class
    Preferences preferences;

    //Selected items
    String[] selectedSearchItems = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_object_result);

        //Insert toolbar with back navigation
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        //Get selected items from last activity
        selectedSearchItems = getIntent().getExtras().getStringArray(ALL_ITEMS);

        //Initialize preferences
        preferences = new Preferences(this);

        //Set text for textNoResult
        textNoResult = findViewById(android.R.id.empty);

        //Set up adapter
        ListView listView = findViewById(android.R.id.list);
        // The adapter is built on allSobjects; search results are later passed through
        // setSobjects.
        genericSobjectAdapter = new GenericSobjectAdapter(this, R.layout.item_text_center_image_right, allSobjects);
        listView.setAdapter(genericSobjectAdapter);

        //Click on list and go the web
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // i is the clicked position in the adapter.
                Sobject sobject = genericSobjectAdapter.getSobject(i);
                UserAccount curUser = SmartSyncSDKManager.getInstance().getUserAccountManager().getCurrentUser();
                Intent intent = new Intent(SearchObjectResult.this, WebviewActivity.class);
                // retURL is URL-encoded: %2F plus the id decodes to "/" followed by the id, so the
                // session opens that record's page.
                intent.putExtra("urlNavigateTo", curUser.getInstanceServer() + "/secur/frontdoor.jsp?sid=" + curUser.getAuthToken() +  "&retURL=%2F" +  sobject.getId());
                startActivity(intent);
                // Finishing means back from the web view skips this result list.
                finish();
            }
        });

        //If there are already objects in the list (maybe from last activity call)
        //remove empty list view
        if(genericSobjectAdapter.getCount() > 0) {
            textNoResult.setVisibility(View.GONE);
        }

        //Create and show the search dialog
        DialogFragment newFragment = SearchItemsDialog.newInstance(this, this, selectedSearchItems);
        // The terms from the intent become the choices; the user's pick then replaces
        // selectedSearchItems.
        newFragment.show(getFragmentManager(), "dialog");
    }

    /**
     * Get the selected search items in this object which is later used to get query a search result
     * form the server
     * @return
     */
    private String getLineSeparatedString() {
        // Builds the term list with single spaces and a trailing space. Example: {"a{b", "c"}
        // becomes "a\{b c ". Backslashes are escaped first so the backslashes added before braces
        // are not doubled. An empty array gives "".
        String searchString = "";
        for(int i = 0; i < selectedSearchItems.length; i++) {
            //Escape characters that would end the FIND clause
            String item = selectedSearchItems[i].replace("\\", "\\\\").replace("{", "\\{").replace("}", "\\}");
            searchString = searchString.concat(item.concat(" "));
        }

        return searchString;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.salesforce_start, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.config: {
                startActivity(new Intent(this, ConfigActivity.class));
                return true;
            }
            case R.id.logout: {
                SalesforceSDKManager.getInstance().logout(this);
                finish();
                return true;
            }
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume(RestClient client) {
        this.client = client;
    }

    /**
     * Get search results from server
     * @param client
     */
    private void searchResultsOnServer(RestClient client) {
        RestRequest restRequest = null;
        if (client == null) { return; }

        try {
            // LIMIT 1000 applies to the whole search; RETURNING fixes the object types and asks
            // only for Name and Id.
            restRequest = RestRequest.getRequestForSearch(getString(R.string.api_version),
                    "FIND {" + getLineSeparatedString() + "} IN ALL FIELDS RETURNING Account(Name, Id), Lead(Name, Id), Contact(Name, Id), Opportunity(Name, Id), Order(Name, Id), User(Name, Id), Product2(Name, Id) LIMIT 1000");
        } catch (Exception e) {
            return;
        }

        client.sendAsync(restRequest, new RestClient.AsyncRequestCallback() {

            @Override
            public void onSuccess(RestRequest restRequest, final RestResponse result) {
                result.consumeQuietly();
                // Parsing and adapter updates run on the UI thread because they touch views.
                runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            //Build search result objects
                            Gson gson = new Gson();
                            Type soslResult = new TypeToken<SoslResult>(){}.getType();
                            SoslResult sobjectsResult = gson.fromJson(result.asString(), soslResult);
                            List<Sobject> sobjects = sobjectsResult.searchRecords;

                            //Add objects to the adapter
                            genericSobjectAdapter.setSobjects(sobjects);

                            // The empty text is hidden and the keyboard closed only when results
                            // arrive; an empty result leaves the view as it was.
                            if(genericSobjectAdapter.getCount() > 0) {
                                textNoResult.setVisibility(View.GONE);
                                hideKeyboard(SearchObjectResult.this);
                            }
                        } catch(Exception e) {
                            // A parse failure is only logged; the list keeps its previous content.
                            Log.d("APITest", "error entered");
                        }
                    }
                });
            }

            @Override
            public void onError(Exception exception) {
            }
        });
    }

    /**
     * Ask server to get new search result
     * @param selectedItem
     */
    @Override
    public void onSearchItemsSelected(String[] selectedItem) {
        // Later searches use only the ticked terms; an empty selection sends "FIND {}".
        selectedSearchItems = selectedItem;
        searchResultsOnServer(client);

    }

    /**
     * Go to activity to press more scans on the business card.
     * @param sobject
     */
    private void gotToMoreScans(Sobject sobject) {
        Intent intent = new Intent(this, LivePreviewActivity.class);

        //Keys are used for identifying why the activity is called, not only in business card scanning it is also
        //used in a more generic way
        intent.putExtra(BaseImagePreviewActivity.SOBJECT_INTELLIGENT_SCANNING, true);
        // The sobject and its attributes must be non-null, since id, type and URL are read
        // directly.
        intent.putExtra(BaseImagePreviewActivity.SOBJECT_ID, sobject.getId());
        intent.putExtra(BaseImagePreviewActivity.SOBJECT_TYPE, sobject.getAttributes().getType());
        intent.putExtra(BaseImagePreviewActivity.SOBJECT_URL, sobject.getAttributes().getUrl());

        //Start intent
        startActivity(intent);
    }

    /**
     * Hide keyboard
     * @param activity
     */
    public static void hideKeyboard(Activity activity) {
        // When no view has focus, a new unattached View is used so a token can still be requested.
        InputMethodManager inputManager = (InputMethodManager) activity
                .getSystemService(INPUT_METHOD_SERVICE);

        // check if no view has focus:
        View v = activity.getCurrentFocus();
        if (v == null)
            v = new View(activity);
        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }
}
