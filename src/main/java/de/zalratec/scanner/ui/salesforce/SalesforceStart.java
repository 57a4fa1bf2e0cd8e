package de.zalratec.scanner.ui.salesforce;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.salesforce.androidsdk.accounts.UserAccount;
import com.salesforce.androidsdk.app.SalesforceSDKManager;
import com.salesforce.androidsdk.rest.RestClient;
import com.salesforce.androidsdk.rest.RestRequest;
import com.salesforce.androidsdk.rest.RestResponse;
import com.salesforce.androidsdk.smartsync.app.SmartSyncSDKManager;
import com.salesforce.androidsdk.ui.SalesforceActivity;

import de.zalratec.scanner.R;
import de.zalratec.scanner.ui.BaseImagePreviewActivity;
import de.zalratec.scanner.ui.ConfigActivity;
import de.zalratec.scanner.ui.LivePreviewActivity;
import de.zalratec.scanner.ui.PremiumActivation;
import de.zalratec.scanner.ui.WebviewActivity;
import de.zalratec.scanner.utils.AdHelper;
import de.zalratec.scanner.utils.GdprHelper;
import de.zalratec.scanner.utils.Preferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Start class after connected to Salesforce
 */
public class SalesforceStart extends SalesforceActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    //Static variables for addMB
    private final static int MODULO_SHOW_AD = 3;

    /**
     * Request code sent with the permission request; onRequestPermissionsResult ignores it and
     * re-checks every permission instead.
     */
    private final static int REQUEST_ALL_PERMISSIONS_CODE = 1;
    /**
     * verifyAllPermissions requests the whole array when any of them is not granted.
     */
    public static String[] PERMISSIONS_ALL_REQUIRED = {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    //Buttons
    Button buttonContacts, buttonLeads, buttonBusinessCardScanner, buttonMoreScans, buttonMoreObjects;

    //Helper class
    Preferences preferences;

    //Fullscreen ad
    InterstitialAd mInterstitialAd;




    /**
     * setContentView must run before any findViewById, and preferences must be set before loadAd
     * reads them at the end.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_salesforce_start);

        //Initialize the MobileAd SDK
        MobileAds.initialize(this, getString(R.string.ad_mob_id));

        //Set up toolbar
        final Toolbar toolbar = findViewById(R.id.toolbar);
        // getSupportActionBar returns the toolbar only after it has been set here.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        //Initialize preferences
        preferences = new Preferences(this);

        //Ask for ad consent; the form only shows while no decision is stored, i.e. on first start
        new GdprHelper(this, false).initialise();

        //Initialize more scans button
        buttonMoreScans = findViewById(R.id.more_scanning);
        buttonMoreScans.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotToIntelligentScanSelection();
            }
        });

        //Contacts button
        buttonContacts = findViewById(R.id.contacts_button);
        buttonContacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotToContacts();
            }
        });

        //Leads button
        buttonLeads = findViewById(R.id.leads_button);
        buttonLeads.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToLeads();
            }
        });

        //Start business card scanning dialog
        buttonBusinessCardScanner = findViewById(R.id.scanner);
        buttonBusinessCardScanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SalesforceStart.this, LivePreviewActivity.class);
                // The boolean key tells LivePreviewActivity why it was opened; other screens start
                // it with other keys, such as SobjectIntelligentScanning.
                intent.putExtra(BaseImagePreviewActivity.LEAD_SCANNING, true);
                startActivity(intent);
            }
        });

        //Go to web page of application to have search functionality etc.
        buttonMoreObjects = findViewById(R.id.more_objects);
        buttonMoreObjects.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The user is looked up at click time, so the current account is used; this needs
                // a logged-in user.
                UserAccount curUser = SmartSyncSDKManager.getInstance().getUserAccountManager().getCurrentUser();

                Intent intent = new Intent(SalesforceStart.this, WebviewActivity.class);
                // frontdoor.jsp gets the current session id, so the web view opens already signed
                // in.
                intent.putExtra("urlNavigateTo", curUser.getInstanceServer() + "/secur/frontdoor.jsp?sid=" + curUser.getAuthToken());
                startActivity(intent);
            }
        });

        //As soon as the app is started verify all needed permissions
        verifyAllPermissions(this);

        //Insert MoB
        loadAd();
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
                // Logs out of the SDK session, then closes this screen so it is not left on the
                // back stack.
                SalesforceSDKManager.getInstance().logout(this);
                finish();
                return true;
            }
            // Home is the up arrow enabled in onCreate; it acts like back.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Load ad
     */
    private void loadAd() {
        //Create a new interstitial ad on every second start unless premium is activated
        if(!preferences.isPremiumActivated() && preferences.getAdDisplayAmounts() % 2 != 0) {
            // The counter is incremented after every call, so an ad is built only on odd counts:
            // count 1 shows an ad and becomes 2; count 2 shows none and becomes 3.
            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId(getString(R.string.ad_mob_intersatial_once_in_a_while));
            mInterstitialAd.loadAd(AdHelper.getAdRequestWithTestDevices());
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // The ad appears as soon as it loads, without any user action.
                    mInterstitialAd.show();
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    //Ad is not loaded because traffic is to high or no network available
                    Log.d("sfscanner", "Fehlercode" + errorCode);
                }

                // Closing the ad always leads to the premium activation screen.
                @Override
                public void onAdClosed() {
                    //Go to the activity where you can activate the premium version
                    Intent intent = new Intent(SalesforceStart.this, PremiumActivation.class);
                    startActivity(intent);
                }

                @Override
                public void onAdLeftApplication() {
                }

                @Override
                public void onAdOpened() {

                }
            });
        }
        // Counts every onCreate, including premium users, failed loads and activity recreation
        // such as rotation.
        preferences.incrementAdDisplayAmounts();
    }

    /**
     * Called by the SDK with a client after each resume; every call sends a new create request for
     * a MobilePushServiceDevice record.
     */
    @Override
    public void onResume(RestClient client) {
        RestRequest restRequest;
        try {
            Map<String, Object> fields = new HashMap<>();
            fields.put("ConnectionToken", preferences.getPushRefreshToken());
            fields.put("ServiceType","androidGcm");

            restRequest = RestRequest.getRequestForCreate(
                    getString(R.string.api_version), "MobilePushServiceDevice",
                    fields);
        } catch (Exception e) {
            // If the request cannot be built, nothing is sent and nothing is shown.
            return;
        }

        client.sendAsync(restRequest, new RestClient.AsyncRequestCallback()
        {
            @Override
            public void onSuccess(RestRequest restRequest, RestResponse result) {
                try {
                    Log.d("APITest", "success entered");
                } catch (Exception e) {
                }
            }

            @Override
            public void onError(Exception exception) {

            }
        });
    }

    /**
     * starts the activity for the list with all the contacts
     */
    private void gotToContacts() {
        Intent intent = new Intent(this, ContactList.class);
        startActivity(intent);
    }

    /**
     * Go to the selection for smart scanning
     */
    private void gotToIntelligentScanSelection() {
        Intent intent = new Intent(this, IntelligentSelectionAvtivity.class);
        startActivity(intent);
    }

    /**
     * Load a list with all the leads
     */
    private void goToLeads() {
        Intent intent = new Intent(this, LeadList.class);
        startActivity(intent);
    }

    /**
     * Helper method to verify if all required permissions are granted. Hands over to
     * onRequestPermissionsResult() when permissions are not granted for requesting permissions.
     *
     * @param activity
     * @return the status for the permission
     */
    public static int verifyAllPermissions(Activity activity) {
        // Returns -1 when a request was started and 0 when no request was needed. The answer
        // arrives in onRequestPermissionsResult of the activity passed in.
        int permissionStatus = ActivityCompat.checkSelfPermission(activity,
                PERMISSIONS_ALL_REQUIRED[1]);
        if (permissionStatus != PackageManager.PERMISSION_GRANTED
                || !isPermissionGranted(activity, PERMISSIONS_ALL_REQUIRED[0])) {
            ActivityCompat.requestPermissions(activity,
                    PERMISSIONS_ALL_REQUIRED,
                    REQUEST_ALL_PERMISSIONS_CODE);
            return -1;
        }
        return 0;
    }

    /**
     * Callback received when a permissions request has been completed.
     *
     * Display message when permission is not granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // grantResults is not read; every permission is queried again, so a partial grant still
        // shows the message.
        if (!allPermissionsGranted()) {
            Toast.makeText(this, getString(R.string.permissions_are_required), Toast.LENGTH_LONG).show();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Check if all required permissions are granted.
     *
     * @return whether all permissions are granted.
     */
    private boolean allPermissionsGranted() {
        for (String permission : PERMISSIONS_ALL_REQUIRED) {
            if (!isPermissionGranted(this, permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Helper management: check, if permission is granted
     *
     * @param context
     * @param permission
     * @return
     */
    private static boolean isPermissionGranted(Context context, String permission) {
        int permissionCheck = ContextCompat.checkSelfPermission(context, permission);
        return PackageManager.PERMISSION_GRANTED == permissionCheck;
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }
}
