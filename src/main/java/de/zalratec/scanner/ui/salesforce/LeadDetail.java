/*
 * An Android screen for one Salesforce Lead. It reads the Lead from the user's local SmartStore
 * soup, and the user can edit it, swap field contents by drag and drop, save it back to the soup
 * as a local change, or delete and undelete it. onCreate wires the fields and reads the intent
 * extras. The SDK's onResume(RestClient) sets curAccount and starts the loader, and onLoadFinished
 * fills the fields from the Lead or, when none is found, from the intent. The menu calls save or
 * onDeleteClicked, both of which need curAccount and objectId. A save also posts an Attachment
 * through the REST API.
 */
package de.zalratec.scanner.ui.salesforce;

import android.app.LoaderManager;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Intent;
import android.content.Loader;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.DragEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.salesforce.androidsdk.accounts.UserAccount;
import com.salesforce.androidsdk.app.SalesforceSDKManager;
import com.salesforce.androidsdk.rest.ClientManager;
import com.salesforce.androidsdk.rest.RestClient;
import com.salesforce.androidsdk.rest.RestRequest;
import com.salesforce.androidsdk.rest.RestResponse;
import com.salesforce.androidsdk.smartstore.store.SmartStore;
import com.salesforce.androidsdk.smartsync.app.SmartSyncSDKManager;
import com.salesforce.androidsdk.ui.SalesforceActivity;
import com.salesforce.androidsdk.util.EventsObservable;

import de.zalratec.scanner.R;
import de.zalratec.scanner.model.Lead;
import de.zalratec.scanner.ui.PremiumActivation;
import de.zalratec.scanner.ui.dialog.FingerTapHelpDialog;
import de.zalratec.scanner.ui.salesforce.loaders.LeadDetailLoader;
import de.zalratec.scanner.utils.AdHelper;
import de.zalratec.scanner.utils.Preferences;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows selected object for edit/deletion
 */
public class LeadDetail extends SalesforceActivity implements LoaderManager.LoaderCallbacks<Lead>, FingerTapHelpDialog.FingerTapHelpDialogClickListener {

    /**
     * Tag for the JSON error logs written by save and deleteOrUndelete.
     */
    private static final String TAG = "DetailActivity";
    /**
     * The same id is passed to initLoader in onResume and to destroyLoader in onPause, so both
     * calls refer to one loader.
     */
    private static final int LEAD_DETAIL_LOADER_ID = 3;
    /**
     * The loaded Lead. It stays null until the loader delivers, or when no stored lead matched,
     * and onDeleteClicked and refreshScreen branch on that.
     */
    private Lead sObject;
    /**
     * The soup record's Id from the intent. When it is null or empty, save builds a new record
     * instead of looking one up.
     */
    private String objectId;
    private String objectTitle;
    private DeleteDialogFragment deleteConfirmationDialog;
    /**
     * Set in onResume. The loader, save and deleteOrUndelete all open the SmartStore of this
     * account, so they rely on onResume having run first.
     */
    private UserAccount curAccount;

    EditText firstNameEditText;
    EditText lastNameEditText;
    EditText companyEditText;
    EditText phoneEditText;
    EditText emailEditText;
    EditText mobilePhoneEditText;
    EditText websiteEditText;
    EditText streetEditText;
    EditText postalCodeEditText;
    EditText cityEditText;

    Preferences preferences;
    InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lead_detail);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);


        // The user store and syncs are set up from the default config before the loader queries
        // the soup.
        SmartSyncSDKManager sdkManager = SmartSyncSDKManager.getInstance();
        SmartSyncSDKManager.getInstance().getUserAccountManager().getCurrentUser();
        sdkManager.setupUserStoreFromDefaultConfig();
        sdkManager.setupUserSyncsFromDefaultConfig();

        preferences = new Preferences(this);

        // While the help preference is on, the help dialog appears on every create.
        if (preferences.isHelpOn()) {
            FingerTapHelpDialog.newInstance("", "").show(getFragmentManager(), "");
        }

        // Grab intent parameters
        Intent intent = getIntent();
        // Missing extras leave objectId and objectTitle null, which later makes save create a new
        // record.
        if (intent != null) {
            objectId = intent.getStringExtra(LeadList.OBJECT_ID_KEY);
            objectTitle = intent.getStringExtra(LeadList.OBJECT_TITLE_KEY);
            getSupportActionBar().setTitle(intent.getStringExtra(LeadList.OBJECT_NAME_KEY));
            getSupportActionBar().setSubtitle(objectTitle);
        }


        // One dialog instance is created here and reused by every onDeleteClicked call.
        deleteConfirmationDialog = new DeleteDialogFragment();

        // UI references, each field can be dragged onto another to swap contents
        firstNameEditText = findViewById(R.id.first_name_field);
        // listenClick and listenDrag are field initializers, so they already exist when onCreate
        // runs. All ten fields share the same pair, which lets any field be dropped on any other.
        firstNameEditText.setOnLongClickListener(listenClick);
        firstNameEditText.setOnDragListener(listenDrag);

        lastNameEditText = findViewById(R.id.last_name_field);
        lastNameEditText.setOnLongClickListener(listenClick);
        lastNameEditText.setOnDragListener(listenDrag);

        companyEditText = findViewById(R.id.company_field);
        companyEditText.setOnLongClickListener(listenClick);
        companyEditText.setOnDragListener(listenDrag);

        phoneEditText = findViewById(R.id.phone_field);
        phoneEditText.setOnLongClickListener(listenClick);
        phoneEditText.setOnDragListener(listenDrag);

        mobilePhoneEditText = findViewById(R.id.mobile_phone_field);
        mobilePhoneEditText.setOnLongClickListener(listenClick);
        mobilePhoneEditText.setOnDragListener(listenDrag);

        emailEditText = findViewById(R.id.email_field);
        emailEditText.setOnLongClickListener(listenClick);
        emailEditText.setOnDragListener(listenDrag);

        streetEditText = findViewById(R.id.street);
        streetEditText.setOnLongClickListener(listenClick);
        streetEditText.setOnDragListener(listenDrag);

        postalCodeEditText = findViewById(R.id.postal_code);
        postalCodeEditText.setOnLongClickListener(listenClick);
        postalCodeEditText.setOnDragListener(listenDrag);

        cityEditText = findViewById(R.id.city);
        cityEditText.setOnLongClickListener(listenClick);
        cityEditText.setOnDragListener(listenDrag);

        websiteEditText = findViewById(R.id.website_field);
        websiteEditText.setOnLongClickListener(listenClick);
        websiteEditText.setOnDragListener(listenDrag);

        loadAd();

    }


    /**
     * The SalesforceActivity callback for when a RestClient is ready. onPause destroys the loader,
     * so initLoader makes a new one on each resume, and forceLoad starts it reading at once.
     */
    @Override
    public void onResume(RestClient client) {
        // Get the current user account
        curAccount = SmartSyncSDKManager.getInstance().getUserAccountManager().getCurrentUser();
        // Load the lead
        getLoaderManager().initLoader(LEAD_DETAIL_LOADER_ID, null, this).forceLoad();
    }

    private void loadAd() {
        // Premium users never get an ad. For others the ad is requested here and shown from
        // onAdLoaded once it has arrived.
        if (!preferences.isPremiumActivated()) {
            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId(getString(R.string.ad_mob_intersatial_once_in_a_while));
            mInterstitialAd.loadAd(AdHelper.getAdRequestWithTestDevices());
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Log.d("sfscanner", "Fehlercode" + errorCode);
                }

                @Override
                public void onAdLeftApplication() {
                }

                @Override
                public void onAdOpened() {
                }

                @Override
                public void onAdClosed() {
                    // Closing the interstitial always opens the premium activation screen.
                    Intent intent = new Intent(LeadDetail.this, PremiumActivation.class);
                    startActivity(intent);

                }

                @Override
                public void onAdLoaded() {
                    // Premium is checked again because loading is asynchronous, and the status may
                    // have changed since the request.
                    if (!preferences.isPremiumActivated()) {
                        mInterstitialAd.show();
                    }
                }
            });
        }
    }

    @Override
    public void onPause() {
        // The loader is dropped before super.onPause, so a stale result cannot arrive while
        // paused, and the next resume loads again.
        getLoaderManager().destroyLoader(LEAD_DETAIL_LOADER_ID);
        super.onPause();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.lead_detail_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Save and delete are handled here. Every other item, including Up navigation, goes to the
        // superclass.
        switch (item.getItemId()) {

            case R.id.action_save:
                save();
                return true;

            case R.id.action_delete:
                // getActionView may be null here, which is harmless because onDeleteClicked never
                // reads its view.
                onDeleteClicked(item.getActionView());
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public Loader<Lead> onCreateLoader(int id, Bundle args) {
        // The loader captures curAccount and objectId when it is created, which is why onResume
        // assigns curAccount before initLoader.
        return new LeadDetailLoader(this, curAccount, objectId);
    }

    @Override
    public void onLoadFinished(Loader<Lead> loader, Lead data) {
        // A null result means no stored lead was found, so the fields are filled from the intent
        // extras instead, for example values handed over by the caller.
        sObject = data;
        if (sObject == null) {
            refreshScreenWithIntentData();
        } else {
            refreshScreen();
        }
    }

    @Override
    public void onLoaderReset(Loader<Lead> loader) {
        // With sObject null, refreshScreen changes nothing, so the fields keep whatever text they
        // show.
        sObject = null;
        refreshScreen();
    }

    @Override
    public void onFingerTapHelpDialogClicked() {
    }

    /**
     * The drag shadow is a light grey box the size of the dragged field. For a 600x120 field, the
     * bounds are 0,0,600,120 and the touch point is 300,60.
     */
    private class DragShadow extends View.DragShadowBuilder {

        ColorDrawable greyBox;

        public DragShadow(View view) {
            super(view);
            greyBox = new ColorDrawable(Color.LTGRAY);
        }

        @Override
        public void onDrawShadow(Canvas canvas) {
            // Draws the ColorDrawable in the Canvas passed in from the system.
            greyBox.draw(canvas);
        }

        @Override
        public void onProvideShadowMetrics(Point size, Point touch) {

            // The shadow has the same size as the original View
            int width;
            int height;

            width = getView().getWidth();
            height = getView().getHeight();

            // The drag shadow is a ColorDrawable. This sets its dimensions to be the same as the
            // Canvas that the system will provide. As a result, the drag shadow will fill the
            // Canvas.
            greyBox.setBounds(0, 0, width, height);

            // Sets the size parameter's width and height values. These get back to the system
            // through the size parameter.
            size.set(width, height);

            // Sets the touch point's position to be in the middle of the drag shadow
            touch.set(width / 2, height / 2);
        }
    }

    /**
     * A long click starts a drag that carries the field's text as plain-text ClipData and passes
     * the field itself as local state. Returning false leaves the long click unconsumed, so the
     * field's own long-click handling can still run.
     */
    View.OnLongClickListener listenClick = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View view) {

            // Create a new ClipData.Item from the field's text
            ClipData.Item item = new ClipData.Item(((EditText) view).getText().toString());

            // Create a new plain text ClipData holding the field's text
            ClipData dragData = new ClipData(
                    "text",
                    new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN},
                    item);

            // Instantiates the drag shadow builder.
            View.DragShadowBuilder myShadow = new DragShadow(view);

            // Starts the drag
            view.startDrag(
                    dragData,  // the data to be dragged
                    myShadow,  // the drag shadow builder
                    view,  // the dragged field, passed as local state
                    0          // flags (not currently used, set to 0)
            );

            return false;
        }

    };

    View.OnDragListener listenDrag = new View.OnDragListener() {

        @Override
        public boolean onDrag(View v, DragEvent event) {
            final int action = event.getAction();

            // Handles each of the expected events
            switch (action) {

                // Returning true for ACTION_DRAG_STARTED signs this field up for the later events
                // of the drag, including ACTION_DROP. Without it, the field could not receive a
                // drop.
                case DragEvent.ACTION_DRAG_STARTED:
                    return true;

                case DragEvent.ACTION_DRAG_ENTERED:
                    Log.i("Drag Event", "Entered");

                    break;

                case DragEvent.ACTION_DRAG_EXITED:
                    Log.i("Drag Event", "Exited");

                    break;

                case DragEvent.ACTION_DROP:

                    // Swap the texts of the dragged field and the drop target
                    EditText lblStart = (EditText) event.getLocalState();
                    String text = lblStart.getText().toString();
                    EditText lblEnd = (EditText) v;
                    lblStart.setText(lblEnd.getText().toString());
                    lblEnd.setText(text);

                    break;

                default:
                    break;
            }
            // Every event, a drop included, is reported as handled.
            return true;
        }
    };



    /**
     * Called when "Delete" button is clicked.
     *
     * @param view
     */
    public void onDeleteClicked(View view) {
        // Without a loaded lead there is no stored record to delete, so the screen just closes.
        // A lead already flagged as deleted is undeleted at once, while deleting asks for
        // confirmation first.
        if (sObject == null) {
            finish();
        } else if (sObject.isLocallyDeleted()) {
            // A lead already flagged as deleted is toggled back without asking.
            deleteOrUndelete();
        } else {
            deleteConfirmationDialog.show(getFragmentManager(), "DeleteDialog");
        }
    }

    /**
     * Toggles the soup record's delete flag, or removes the record outright when it was created on
     * this device and is now being deleted. Then the screen closes.
     */
    public void deleteOrUndelete() {

        SmartStore smartStore = SmartSyncSDKManager.getInstance().getSmartStore(curAccount);
        try {
            // Getting row from soup
            long soupEntryId = smartStore.lookupSoupEntryId(Lead.LEAD_SOUP, "Id", objectId);
            JSONObject lead = smartStore.retrieve(Lead.LEAD_SOUP, soupEntryId).getJSONObject(0);

            // Toggle delete flag
            boolean isDeleted = !lead.getBoolean("__locally_deleted__");
            // A lead that only exists locally is removed from the soup rather than flagged. This
            // branch shows no toast.
            if (isDeleted && lead.getBoolean("__locally_created__")) {
                long leadSoupEntryId = lead.getLong("_soupEntryId");
                smartStore.delete(Lead.LEAD_SOUP, leadSoupEntryId);
            } else {
                lead.put("__locally_deleted__", isDeleted);
                // __locally_deleted__ is read after it was written, so the new value counts.
                // Example: a synced lead with updated and created false becomes local true when
                // deleted and local false again when undeleted.
                lead.put("__local__",
                        lead.getBoolean("__locally_updated__")
                                || lead.getBoolean("__locally_created__")
                                || lead.getBoolean("__locally_deleted__"));

                smartStore.upsert(Lead.LEAD_SOUP, lead);

                Toast.makeText(this, (isDeleted ? "Delete" : "Undelete") + " successful!", Toast.LENGTH_LONG).show();
            }
            // Runs after either branch. If a flag key is missing or no row is returned,
            // JSONException skips it and the screen stays open.
            finish();
        } catch (JSONException e) {
            Log.e(TAG, "JSONException occurred while parsing", e);
        }
    }


    /**
     * Updates the screen with details about the object.
     */
    private void refreshScreen() {
        // With no loaded lead, the fields are left untouched.
        if (sObject != null) {
            setText(firstNameEditText, sObject.getFirstName());
            setText(lastNameEditText, sObject.getLastName());
            setText(companyEditText, sObject.getCompany());
            setText(phoneEditText, sObject.getPhone());
            setText(mobilePhoneEditText, sObject.getMobilePhone());
            setText(emailEditText, sObject.getEmail());
            setText(websiteEditText, sObject.getWebsite());
            setText(streetEditText, sObject.getStreet());
            setText(postalCodeEditText, sObject.getPostalCode());
            setText(cityEditText, sObject.getCity());

            // The button label only changes toward "undelete" and is never set back here.
            if (sObject.isLocallyDeleted()) {
                TextView deleteButton = findViewById(R.id.delete_button);
                deleteButton.setText(R.string.undelete);
            }
        }
    }

    /**
     * Fills the fields from intent extras named after the Lead field names. A missing extra gives
     * null, which setText passes through to the field.
     */
    private void refreshScreenWithIntentData() {
        setText(companyEditText, getIntent().getStringExtra("Company"));
        setText(firstNameEditText, getIntent().getStringExtra("FirstName"));
        setText(lastNameEditText, getIntent().getStringExtra("LastName"));
        setText(phoneEditText, getIntent().getStringExtra("Phone"));
        setText(mobilePhoneEditText, getIntent().getStringExtra("MobilePhone"));
        setText(emailEditText, getIntent().getStringExtra("Email"));
        setText(websiteEditText, getIntent().getStringExtra("Website"));
        setText(streetEditText, getIntent().getStringExtra("Street"));
        setText(postalCodeEditText, getIntent().getStringExtra("PostalCode"));
        setText(cityEditText, getIntent().getStringExtra("City"));
    }

    /**
     * Convenience method for setting the text inside an EditText.
     *
     * @param textEdit
     * @param text
     */
    private void setText(EditText textEdit, String text) {
        // A missing view is skipped, so layouts without one of these fields still work.
        if (textEdit != null) {
            textEdit.setText(text);
        }
    }

    /**
     * Checks the required fields, writes every field plus the local-change flags into the soup
     * record, posts the attachment, and closes the screen.
     */
    private void save() {

        String company = ((EditText) findViewById(R.id.company_field)).getText().toString();
        String firstName = ((EditText) findViewById(R.id.first_name_field)).getText().toString();
        String lastName = ((EditText) findViewById(R.id.last_name_field)).getText().toString();


        // Names are checked first. With FirstName "Ada", LastName empty and Company "X", only the
        // name message appears.
        if (TextUtils.isEmpty(firstName) || TextUtils.isEmpty(lastName)){
            Toast.makeText(this, getString(R.string.first_last_name_required), Toast.LENGTH_LONG).show();
            return;
        }

        if (TextUtils.isEmpty(company)){
            Toast.makeText(this, getString(R.string.company_name_required), Toast.LENGTH_LONG).show();
            return;
        }
        String phone = ((EditText) findViewById(R.id.phone_field)).getText().toString();
        String email = ((EditText) findViewById(R.id.email_field)).getText().toString();
        String mobilePhone = ((EditText) findViewById(R.id.mobile_phone_field)).getText().toString();
        String website = ((EditText) findViewById(R.id.website_field)).getText().toString();
        String streetText = ((EditText) findViewById(R.id.street)).getText().toString();
        String postalCode = ((EditText) findViewById(R.id.postal_code)).getText().toString();
        String city = ((EditText) findViewById(R.id.city)).getText().toString();


        SmartStore smartStore = SmartSyncSDKManager.getInstance().getSmartStore(curAccount);

        try {

            JSONObject lead;
            boolean isNew = false;

            // An existing record is loaded so fields that are not edited here stay in the upserted
            // JSON.
            if (!TextUtils.isEmpty(objectId)) {
                long soupEntryId = smartStore.lookupSoupEntryId(Lead.LEAD_SOUP, "Id", objectId);
                lead = smartStore.retrieve(Lead.LEAD_SOUP, soupEntryId).getJSONObject(0);
            } else {
                isNew = true;
                lead = new JSONObject();

                // A new record gets a placeholder Id of "local_" followed by the current
                // milliseconds, which marks it as not yet known to the org.
                lead.put("Id", "local_" + System.currentTimeMillis());

                JSONObject attributes = new JSONObject();
                // The type attribute marks the record as a Lead.
                attributes.put("type", "Lead");
                lead.put("attributes", attributes);

            }

            // Name is composed as first and last name separated by one space, for example "Ada
            // Lovelace".
            lead.put("Name", firstName + " " + lastName);
            lead.put("FirstName", firstName);
            lead.put("LastName", lastName);
            lead.put("Company", company);

            lead.put("Phone", phone);
            lead.put("MobilePhone", mobilePhone);
            lead.put("Email", email);
            lead.put("Website", website);

            lead.put("PostalCode", postalCode);
            lead.put("City", city);
            lead.put("Street", streetText);


            // After a save, __local__ is always true and exactly one of updated or created is set:
            // a lead created on this device stays created until it reaches the org. The deleted
            // flag is cleared, so saving a locally deleted lead also undeletes it.
            boolean isCreated = isNew || lead.optBoolean("__locally_created__");
            lead.put("__local__", true);
            lead.put("__locally_updated__", !isCreated);
            lead.put("__locally_created__", isCreated);
            lead.put("__locally_deleted__", false);


            // New records are inserted with create, and existing ones are written back with
            // upsert.
            if (isNew) {
                smartStore.create(Lead.LEAD_SOUP, lead);
            } else {
                smartStore.upsert(Lead.LEAD_SOUP, lead);
            }

            Toast.makeText(this, "Save successful!", Toast.LENGTH_LONG).show();
            // The attachment is sent asynchronously to the saved lead. finish() runs right after,
            // without waiting for the response.
            createAttachment(lead.getString("Id"));

            finish();

        } catch (JSONException e) {
            Log.e(TAG, "JSONException occurred while parsing", e);
        }
    }

    /**
     * Builds a ClientManager from the SDK's current account type and login options, and asks it
     * for an authenticated RestClient. The callback then posts a create request for an Attachment
     * under parentId. Its body is the bundled businesscard drawable.
     */
    private void createAttachment(final String parentId) {
        ClientManager clientManager = null;
        try {
            String curAccountType = SalesforceSDKManager.getInstance().getAccountType();
            ClientManager.LoginOptions curLoginOptions = SalesforceSDKManager.getInstance().getLoginOptions();
            clientManager = new ClientManager(this, curAccountType, curLoginOptions, SalesforceSDKManager.getInstance().shouldLogoutWhenTokenRevoked());
            clientManager.getRestClient(null, new ClientManager.RestClientCallback() {
                @Override
                public void authenticatedRestClient(RestClient client) {
                    // Without an authenticated client, nothing is sent.
                    if (client == null) {
                        return;
                    }

                    RestRequest request = null;
                    try {
                        // Set up the fields for the sobject.
                        Map<String, Object> fields = new HashMap<>();


                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.businesscard);
                        // The JPEG is written at quality 100. Base64.DEFAULT inserts line breaks
                        // into the encoded body.
                        bm.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                        byte[] byteArray = byteArrayOutputStream.toByteArray();


                        // The Body field carries the JPEG bytes as a Base64 string, which is how
                        // the REST API accepts attachment content.
                        fields.put("Body", Base64.encodeToString(byteArray, Base64.DEFAULT));
                        fields.put("Name", getString(R.string.business_card)+".jpeg");
                        fields.put("ContentType","image/jpeg");
                        // ParentId ties the attachment to the lead Id passed in from save.
                        fields.put("ParentId", parentId);

                        // Create the request object.
                        request = RestRequest.getRequestForCreate(getString(R.string.api_version), "Attachment", fields);
                    } catch (Exception ex) {
                        Log.d("DEBUG_", ex.getMessage());
                    }

                    // A successful response is only logged, and errors are ignored, so a failed
                    // upload leaves no trace on the screen.
                    client.sendAsync(request, new RestClient.AsyncRequestCallback() {
                        @Override
                        public void onSuccess(RestRequest request, RestResponse response) {
                            try {
                                Log.d("DEBUG_", "request successful");
                                String responseString = response.toString();

                                Log.d("DEBUG_", responseString);
                            } catch (Exception e) {
                                Log.d("DEBUG_", "request successful");
                                String responseString = response.toString();

                                Log.d("DEBUG_", responseString);
                            }
                        }

                        @Override
                        public void onError(Exception exception) {
                        }
                    });
                    // The RenditionComplete event fires as soon as the request is queued, not when
                    // its response arrives.
                    EventsObservable.get().notifyEvent(EventsObservable.EventType.RenditionComplete);
                }
            });
        } catch (Exception exception) {
            // Failures while setting up the client are only printed. The save that triggered this
            // has already been stored.
            exception.printStackTrace();
        }
    }
}
