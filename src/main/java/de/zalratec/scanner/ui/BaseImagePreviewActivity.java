/*
 * Previews a scan and acts on the recognized text in one of three modes chosen by boolean intent
 * extras. onCreate reads the mode flags and the target record's id, type and URL, and the SDK's
 * onResume(RestClient) stores the REST client. confirmClicked takes lines and the best frame from
 * textRecognitionProcessor, which must be set before it runs: lead mode turns the lines into a
 * Lead and opens LeadDetail, intelligent mode uploads image and text as a file linked to sobjectId
 * through chained REST calls that end in dismissDialog, and reverse mode passes the line texts to
 * SearchObjectResult.
 */
package de.zalratec.scanner.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.util.Base64;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.common.annotation.KeepName;
import com.google.firebase.ml.vision.text.FirebaseVisionText;
import com.salesforce.androidsdk.accounts.UserAccount;
import com.salesforce.androidsdk.rest.RestClient;
import com.salesforce.androidsdk.rest.RestRequest;
import com.salesforce.androidsdk.rest.RestResponse;
import com.salesforce.androidsdk.smartsync.app.SmartSyncSDKManager;
import com.salesforce.androidsdk.ui.SalesforceActivity;

import de.zalratec.scanner.R;
import de.zalratec.scanner.model.Lead;
import de.zalratec.scanner.textrecognition.TextRecognitionProcessor;
import de.zalratec.scanner.ui.salesforce.LeadDetail;
import de.zalratec.scanner.ui.salesforce.LeadList;
import de.zalratec.scanner.ui.salesforce.SearchObjectResult;
import de.zalratec.scanner.utils.Preferences;
import de.zalratec.scanner.utils.VisionTextToLeadConverter;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@KeepName
public class BaseImagePreviewActivity extends SalesforceActivity {

    //Util
    public static final String TEXT_DETECTION = "Text Detection";
    /**
     * Intent extra keys, read in onCreate and passed on unchanged by goToStillImage.
     */
    public static final String LEAD_SCANNING = "LeadScanning";
    public static final String SOBJECT_INTELLIGENT_SCANNING = "SobjectIntelligentScanning";
    public static final String REVERSE_SOBJECT_INTELLIGENT_SCANNING = "ReverseSobjectIntelligentScanning";
    public static final String SOBJECT_ID = "SobjectId";
    public static final String SOBJECT_TYPE = "SobjectType";
    public static final String SOBJECT_URL = "SobjectUrl";

    //Current Mode
    boolean isLeadScanning = false; //Flag for Lead-Scanning
    /**
     * If more than one flag is true, confirmClicked acts only on the first of lead, intelligent,
     * reverse.
     */
    boolean isSobjectIntelligentScanning = false; //Flag for Intelligent-Scanning
    boolean isReverseSobjectIntelligentScanning = false;
    /**
     * The "" defaults are replaced in onCreate; Bundle.getString gives null for an absent key.
     */
    String sobjectId ="";
    String sobjectType ="";
    String sobjectUrl ="";

    //Lead Component
    VisionTextToLeadConverter visionTextToLeadConverter;
    /**
     * Supplies the lines for all three modes and the image for the upload.
     */
    TextRecognitionProcessor textRecognitionProcessor;


    //View Elements
    private ProgressDialog dialog;
    /**
     * Anchor view for the snackbars shown by dismissDialog.
     */
    RelativeLayout rootLayout;

    //Both
    Preferences preferences;
    /**
     * Null until onResume(RestClient) delivers the client; each REST step checks it before
     * sending.
     */
    RestClient restClient;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = new Preferences(this);


        // Bundle.getBoolean returns false for an absent key, so a missing mode extra means that
        // mode is off.
        isLeadScanning = getIntent().getExtras().getBoolean(LEAD_SCANNING);
        isSobjectIntelligentScanning = getIntent().getExtras().getBoolean(SOBJECT_INTELLIGENT_SCANNING);
        isReverseSobjectIntelligentScanning = getIntent().getExtras().getBoolean(REVERSE_SOBJECT_INTELLIGENT_SCANNING);
        sobjectId = getIntent().getExtras().getString(SOBJECT_ID);
        sobjectType = getIntent().getExtras().getString(SOBJECT_TYPE);
        sobjectUrl = getIntent().getExtras().getString(SOBJECT_URL);




    }

    public void confirmClicked(){
        // The scan counter goes up on every confirm, whichever mode runs.
        preferences.setAmountOfScans(preferences.getAmountOfScans()+1);
        if(isLeadScanning){
            List<FirebaseVisionText.Line> lines = textRecognitionProcessor.getAllLines();
            // The converter is built from the current line list, so the Lead reflects whatever
            // result the processor last drew.
            visionTextToLeadConverter = new VisionTextToLeadConverter(this, lines);
            launchDetailActivity("", "New Lead", "", visionTextToLeadConverter.getLead());
        }else if(isSobjectIntelligentScanning){
            // Created only in this mode; dismissDialog relies on it to hide the progress
            // indicator.
            dialog = new ProgressDialog(this);

            dialog.setMessage(getString(R.string.add_intelligent_scan_object));
            dialog.show();

            addResultAsContentVersion();


        }else if(isReverseSobjectIntelligentScanning){
            // Line texts keep the processor's order, block by block then line by line.
            String[] allItems = new String[textRecognitionProcessor.getAllLines().size()];
            Intent searchObjectResultIntent = new Intent(BaseImagePreviewActivity.this, SearchObjectResult.class);
            for(int i = 0; i< textRecognitionProcessor.getAllLines().size(); i++){
                allItems[i] = textRecognitionProcessor.getAllLines().get(i).getText();
            }
            searchObjectResultIntent.putExtra(SearchObjectResult.ALL_ITEMS, allItems);
            startActivity(searchObjectResultIntent);
        }
    }

    public void goToStillImage(View view){
        Intent intent = new Intent(this, StillImageActivity.class);
        intent.putExtra(SOBJECT_INTELLIGENT_SCANNING, isSobjectIntelligentScanning);
        intent.putExtra(LEAD_SCANNING, isLeadScanning);
        intent.putExtra(REVERSE_SOBJECT_INTELLIGENT_SCANNING, isReverseSobjectIntelligentScanning);
        intent.putExtra(SOBJECT_ID, sobjectId);
        intent.putExtra(SOBJECT_TYPE, sobjectType);
        intent.putExtra(SOBJECT_URL, sobjectUrl);
        startActivity(intent);
        finish();
    }

    /**
     * Flattens the Lead into string extras under fixed keys for LeadDetail, then finishes this
     * activity so going back does not return to the preview.
     */
    private void launchDetailActivity(String objectId, String objectName,
                                      String objectTitle, Lead lead) {
        final Intent detailIntent = new Intent(this, LeadDetail.class);
        detailIntent.addCategory(Intent.CATEGORY_DEFAULT);
        detailIntent.putExtra(LeadList.OBJECT_ID_KEY, objectId);
        detailIntent.putExtra(LeadList.OBJECT_TITLE_KEY, objectTitle);
        detailIntent.putExtra(LeadList.OBJECT_NAME_KEY, objectName);
        detailIntent.putExtra("Company", lead.getCompany());
        detailIntent.putExtra("Name",  lead.getBestPossibleName());
        detailIntent.putExtra("FirstName", lead.getFirstName());
        detailIntent.putExtra("LastName", lead.getLastName());
        detailIntent.putExtra("Email", lead.getEmail());
        detailIntent.putExtra("Phone", lead.getPhone());
        detailIntent.putExtra("MobilePhone", lead.getMobilePhone());
        detailIntent.putExtra("Website", lead.getWebsite());
        detailIntent.putExtra("City", lead.getCity());
        detailIntent.putExtra("Street", lead.getStreet());
        detailIntent.putExtra("PostalCode", lead.getPostalCode());

        startActivity(detailIntent);
        finish();
    }


    /**
     * First of three chained requests: create a ContentVersion holding the image and text, query
     * its ContentDocumentId, then link that document to sobjectId. Each step starts the next only
     * from its onSuccess, and any failure shows the error snackbar. Nothing is sent until onResume
     * has supplied a RestClient; before that the error snackbar shows.
     */
    private void addResultAsContentVersion(){
        // Without a client nothing is sent and the error snackbar shows at once.
        if(restClient != null){
            RestRequest restRequest = null;
            try {

                Map<String, Object> fields = new HashMap<String, Object>();
                StringBuilder stringBuilder = new StringBuilder();
                // Each line is followed by the platform line separator, including the last one.
                for(FirebaseVisionText.Line l : this.textRecognitionProcessor.getAllLines()){
                    stringBuilder.append(l.getText());
                    stringBuilder.append(System.getProperty("line.separator"));
                }


                //Get Tomorrow's date
                Date today = new Date();
                // Calendar.add rolls over month and year, so a run on a month's last day names the
                // file with the 1st of the next month; the format uses the default time zone.
                Calendar cal = Calendar.getInstance();
                cal.setTime(today);
                cal.add(Calendar.DAY_OF_MONTH, 1);
                Date tomorrow = cal.getTime();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");


                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // PNG is lossless and ignores the quality value; with no stored bitmap this call
                // throws and the catch below reports failure without sending.
                textRecognitionProcessor.getBestBitmap().compress(Bitmap.CompressFormat.PNG, 100, baos);
                byte[] byteArrayImage = baos.toByteArray();

                //Set byteArray as Base64 String
                fields.put("PathOnClient", getString(R.string.intelligent_scanning) + "_" + sdf.format(tomorrow)+ ".png");
                fields.put("Title", getString(R.string.intelligent_scanning) + "_" + sdf.format(tomorrow) + ".png");
                fields.put("VersionData", Base64.encodeToString(byteArrayImage, Base64.DEFAULT));
                fields.put("ContentLocation", "S");

                //Set recognized text
                int length = stringBuilder.length();
                // Caps the description at 999 characters: a 1500-character text keeps characters 0
                // to 998, shorter text is kept whole.
                if(length > 999) length = 999;
                fields.put("Description", stringBuilder.substring(0, length));

                // Any exception while building the fields or request reaches the catch, which
                // shows the error and returns before anything is sent.
                restRequest = RestRequest.getRequestForCreate(getString(R.string.api_version), "ContentVersion", fields);

            } catch (Exception e) {
                dismissDialog(false);
                return;
            }

            restClient.sendAsync(restRequest, new RestClient.AsyncRequestCallback() {
                @Override
                public void onSuccess(RestRequest request, RestResponse result) {
                    try {
                        // The id of the created ContentVersion is read from the response and
                        // handed to the next step.
                        JSONObject jsonObject = new JSONObject(result.asString());
                        String id = jsonObject.getString("id");
                        getContentDocumentId(id);
                    } catch (Exception e) {
                        dismissDialog(false);
                    }

                }

                @Override
                public void onError(Exception exception) {
                    dismissDialog(false);
                }
            });

        }else{
            dismissDialog(false);
        }
    }


    private void getContentDocumentId(String id){
        if(restClient != null){
            RestRequest restRequest = null;
            try {
                // Escape the id so it cannot break out of the SOQL string literal
                String escapedId = id.replace("\\", "\\\\").replace("'", "\\'");
                // The query returns at most the one ContentVersion with this id.
                restRequest = RestRequest.getRequestForQuery(this.getString(R.string.api_version), "SELECT ContentDocumentId FROM ContentVersion WHERE Id = '" + escapedId + "'");
            } catch (Exception e) {
                dismissDialog(false);
            }

            restClient.sendAsync(restRequest, new RestClient.AsyncRequestCallback() {
                @Override
                public void onSuccess(RestRequest request, RestResponse result) {
                    try {
                        JSONObject jsonObject = new JSONObject(result.asString());
                        JSONArray array = jsonObject.getJSONArray("records");
                        // If the query returns no records, elem stays empty, getString throws, and
                        // the catch shows the error snackbar.
                        JSONObject elem = new JSONObject();
                        if(array.length() > 0){
                            elem = jsonObject.getJSONArray("records").getJSONObject(0);
                        }
                        String contentDocId = elem.getString("ContentDocumentId");
                        // Only a found ContentDocumentId starts the third request.
                        createContentDocumentLink(contentDocId);

                    } catch (Exception e) {
                        dismissDialog(false);
                    }

                }

                @Override
                public void onError(Exception exception) {
                    dismissDialog(false);
                }
            });

        }
    }

    private void createContentDocumentLink(String documentId){
        if(restClient != null){
            RestRequest restRequest = null;
            try {
                Map<String, Object> fields = new HashMap<String, Object>();
                fields.put("ContentDocumentId", documentId);
                fields.put("Visibility", "AllUsers");
                fields.put("ShareType", "V");
                // The document is linked to the record id taken from the intent extras.
                fields.put("LinkedEntityId", sobjectId);


                restRequest = RestRequest.getRequestForCreate(getString(R.string.api_version), "ContentDocumentLink", fields);
            } catch (Exception e) {
                dismissDialog(false);
            }

            restClient.sendAsync(restRequest, new RestClient.AsyncRequestCallback() {
                @Override
                public void onSuccess(RestRequest request, RestResponse result) {
                    try {
                        // The chain has completed, so the success snackbar with its Show action
                        // appears.
                        dismissDialog(true);
                    } catch (Exception e) {
                        dismissDialog(false);
                    }
                }

                @Override
                public void onError(Exception exception) {
                    dismissDialog(false);
                }
            });

        }
    }


    /**
     * Hides the progress dialog if it is showing, then shows a snackbar: on success its Show
     * action opens the record in WebviewActivity, on failure its Back action finishes the
     * activity. Every exception in here is caught and printed, so a failure while reporting does
     * not propagate into the REST callbacks that call this.
     */
    private void dismissDialog(boolean success){
        try{
            if(dialog.isShowing()){
                dialog.dismiss();
            }
            if(success){
                Snackbar.make(rootLayout, getString(R.string.success_add_intelligent_scan_object), Snackbar.LENGTH_LONG)
                        .setAction(getString(R.string.show), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                UserAccount account = SmartSyncSDKManager.getInstance().getUserAccountManager().getCurrentUser();
                                Intent browserIntent = new Intent(BaseImagePreviewActivity.this, WebviewActivity.class);
                                // The URL joins the account's instance server, its auth token as
                                // sid, and retURL set to "%2F" (an encoded "/") followed by
                                // sobjectId, so the web view opens at that record.
                                browserIntent.putExtra("urlNavigateTo", account.getInstanceServer() + "/secur/frontdoor.jsp?sid=" + account.getAuthToken() + "&retURL=%2F"+sobjectId);
                                startActivity(browserIntent);
                                finish();
                            }
                        }).show();

            }else{
                Snackbar.make(rootLayout, getString(R.string.error_add_intelligent_scan_object), Snackbar.LENGTH_LONG)
                        .setAction(getString(R.string.back), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                finish();
                            }
                        }).show();
            }
        }catch(Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public void onResume(RestClient client) {
        // The SDK calls this overload with the client; until then every REST step reports failure.
        this.restClient = client;
    }




}
