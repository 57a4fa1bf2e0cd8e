/*
 * Lets the user search several Salesforce object types on the server with SOSL as they type, then
 * opens the live scanner for the record they pick. The RestClient arrives through onResume and
 * stays null until then; each edit longer than two characters sends a search, and the JSON reply
 * is parsed with Gson into a SoslResult whose records replace the adapter's rows. A reply is
 * applied on the UI thread, and only if the search text still matches what was sent. Tapping a row
 * passes the record's id, type and URL to LivePreviewActivity.
 */
package de.zalratec.scanner.ui.salesforce;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.salesforce.androidsdk.app.SalesforceSDKManager;
import com.salesforce.androidsdk.rest.RestClient;
import com.salesforce.androidsdk.rest.RestRequest;
import com.salesforce.androidsdk.rest.RestResponse;
import com.salesforce.androidsdk.ui.SalesforceListActivity;

import de.zalratec.scanner.R;
import de.zalratec.scanner.ui.BaseImagePreviewActivity;
import de.zalratec.scanner.ui.ConfigActivity;
import de.zalratec.scanner.ui.LivePreviewActivity;
import de.zalratec.scanner.ui.salesforce.adapters.GenericSobjectAdapter;
import de.zalratec.scanner.ui.salesforce.adapters.Sobject;
import de.zalratec.scanner.ui.salesforce.adapters.SoslResult;
import de.zalratec.scanner.utils.Preferences;

import java.util.ArrayList;
import java.util.List;

public class ObjectSelector extends SalesforceListActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    TextView textNoResult;
    EditText editText;
    Preferences preferences;
    GenericSobjectAdapter genericSobjectAdapter;
    /**
     * This list is handed to the adapter at creation and is empty then, so the screen opens with
     * no rows.
     */
    List<Sobject> allSobjects = new ArrayList<>();
    /**
     * Null until onResume supplies a client; any search before that sends nothing.
     */
    RestClient client = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_object_selector);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        preferences = new Preferences(this);

        textNoResult = findViewById(android.R.id.empty);
        final ListView listView = findViewById(android.R.id.list);
        genericSobjectAdapter = new GenericSobjectAdapter(this, R.layout.item_text_center_image_right, allSobjects);

        listView.setAdapter(genericSobjectAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Sobject sobject = genericSobjectAdapter.getSobject(position);
                gotToMoreScans(sobject);
            }
        });
        // The adapter is built on an empty list, so the no-result text stays visible until a
        // search returns rows.
        if(genericSobjectAdapter.getCount() > 0){
            textNoResult.setVisibility(View.GONE);
        }
        editText = findViewById(R.id.search_name);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only text longer than two characters searches: "Ann" sends a request, "An" does
                // not, and deleting back to two characters leaves the earlier results shown. Each
                // further keystroke sends another request.
                if(s.toString().length()>2){
                    searchResultsOnServer(client);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.salesforce_start, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.config:
                startActivity(new Intent(this, ConfigActivity.class));
                return true;

            case R.id.logout:
                // The SDK logout runs before this screen is closed.
                SalesforceSDKManager.getInstance().logout(ObjectSelector.this);

                finish();
                return true;
            case android.R.id.home: {
                finish();
                return true;
            }

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    @Override
    public void onResume(RestClient client) {
        // The SDK hands over the authenticated client here, and later searches use it.
        this.client = client;
    }

    private void searchResultsOnServer(RestClient client){
        RestRequest restRequest;
        if(client!=null){
            // The text is captured before sending so the reply can be matched against what the
            // field shows when it arrives.
            final String typedText = editText.getText().toString();
            try {
                // Escape backslashes and braces so the search term cannot leave the FIND clause
                String searchTerm = typedText
                        .replace("\\", "\\\\").replace("{", "\\{").replace("}", "\\}");
                // One SOSL query searches all fields and returns Name and Id for six object types,
                // capped at 1000 records in total; if building the request throws, the edit
                // quietly does nothing.
                restRequest = RestRequest.getRequestForSearch(getString(R.string.api_version), "FIND {"+searchTerm+"} IN ALL FIELDS RETURNING Account(Name, Id), Lead(Name, Id), Contact(Name, Id), Opportunity(Name, Id), Order(Name, Id), User(Name, Id) LIMIT 1000");
            } catch (Exception e) {
                return;
            }

            client.sendAsync(restRequest, new RestClient.AsyncRequestCallback() {
                @Override
                public void onSuccess(RestRequest request, final RestResponse response) {
                    response.consumeQuietly();
                    // The adapter and views are touched only from the UI thread, so the result
                    // handling is posted there.
                    ObjectSelector.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A reply for an earlier search text is dropped.
                            if(!typedText.equals(editText.getText().toString())){
                                return;
                            }
                            try {
                                // A reply that fails to parse or fails during the update is only
                                // logged, and the previous rows stay.
                                SoslResult result = new Gson().fromJson(response.asString(), SoslResult.class);
                                List<Sobject> sobjects = result.searchRecords;
                                genericSobjectAdapter.setSobjects(sobjects);
                                // The no-result text shows while no rows came back, and the
                                // keyboard is closed only when rows came back.
                                if(genericSobjectAdapter.getCount() > 0){
                                    textNoResult.setVisibility(View.GONE);
                                    hideKeyboard(ObjectSelector.this);
                                }else{
                                    textNoResult.setVisibility(View.VISIBLE);
                                }
                            } catch (Exception e) {
                                Log.d("APITest", "error entered");
                            }
                        }
                    });
                }

                @Override
                public void onError(final Exception exception) {
                }
            });
        }
    }

    private void gotToMoreScans(Sobject sobject){
        Intent intent = new Intent(this, LivePreviewActivity.class);
        // The flag turns on intelligent scanning; id, type and URL come from the record and its
        // attributes, so the scanner knows which Salesforce record to work on.
        intent.putExtra(BaseImagePreviewActivity.SOBJECT_INTELLIGENT_SCANNING, true);
        intent.putExtra(BaseImagePreviewActivity.SOBJECT_ID, sobject.getId());
        intent.putExtra(BaseImagePreviewActivity.SOBJECT_TYPE, sobject.getAttributes().getType());
        intent.putExtra(BaseImagePreviewActivity.SOBJECT_URL, sobject.getAttributes().getUrl());
        startActivity(intent);
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        // With flags 0 the keyboard is hidden with no special conditions; a new, unattached View
        // may have no window token.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

}
