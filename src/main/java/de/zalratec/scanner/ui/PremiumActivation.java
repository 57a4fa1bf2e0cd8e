/*
 * Drives the Play Billing flow in a fixed order. onCreate builds and connects the client unless
 * premium is already stored. onBillingSetupFinished then queries the single in-app product, and
 * its response keeps the details and enables the button. The button launches the purchase, and
 * onPurchasesUpdated records and acknowledges it. The activity is both the connection listener and
 * the purchase listener, and each step reports its outcome through statusText.
 */
package de.zalratec.scanner.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import de.zalratec.scanner.R;
import de.zalratec.scanner.utils.Preferences;

import java.util.Collections;
import java.util.List;

/**
 * Explains the ad-free version and sells it through Google Play Billing. Premium is switched on
 * only by a completed purchase of the ad-free product.
 */
public class PremiumActivation extends AppCompatActivity implements PurchasesUpdatedListener, BillingClientStateListener {

    /**
     * Product id of the ad-free version in the Play Console.
     */
    private static final String PREMIUM_SKU = "premium";

    Preferences preferences;
    /**
     * One connection per screen, kept from onCreate until onDestroy ends it.
     */
    BillingClient billingClient;
    /**
     * Set only by a successful product query. The button stays disabled until then, so the click
     * handler never launches the flow with this null.
     */
    SkuDetails premiumSkuDetails;
    TextView statusText;
    Button buyButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium_activation);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        preferences = new Preferences(this);
        statusText = findViewById(R.id.premium_status);
        buyButton = findViewById(R.id.buy_premium_button);
        // The button is enabled once Google Play has returned the product.
        buyButton.setEnabled(false);
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the product from the last successful query. The purchase result comes back
                // through onPurchasesUpdated, not from this call.
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(premiumSkuDetails)
                        .build();
                billingClient.launchBillingFlow(PremiumActivation.this, flowParams);
            }
        });

        // A stored activation skips billing entirely: the client is never built and the buy button
        // stays disabled.
        if (preferences.isPremiumActivated()) {
            statusText.setText(R.string.premium_already_activated);
            return;
        }

        billingClient = BillingClient.newBuilder(this)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        // The result arrives in onBillingSetupFinished or onBillingServiceDisconnected on this
        // activity.
        billingClient.startConnection(this);
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // Any setup result other than OK stops here with the button still disabled.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            statusText.setText(R.string.billing_unavailable);
            return;
        }
        // Asks for the one in-app product by its id; the first entry of the answer is taken as
        // that product.
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(Collections.singletonList(PREMIUM_SKU))
                .setType(BillingClient.SkuType.INAPP)
                .build();
        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
                // An error code, a null list or an empty list, for example for an id the Play
                // Console does not know, all show the unavailable text and leave the button off.
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK
                        || skuDetailsList == null || skuDetailsList.isEmpty()) {
                    statusText.setText(R.string.billing_unavailable);
                    return;
                }
                premiumSkuDetails = skuDetailsList.get(0);
                statusText.setText(getString(R.string.premium_price, premiumSkuDetails.getPrice()));
                buyButton.setEnabled(true);
            }
        });
    }

    @Override
    public void onBillingServiceDisconnected() {
        // The button is turned off because launching a flow needs a live connection. Nothing here
        // reconnects, so the screen stays unavailable until it is opened again.
        statusText.setText(R.string.billing_unavailable);
        buyButton.setEnabled(false);
    }

    /**
     * Only a purchase of the ad-free product in the PURCHASED state activates premium; a pending
     * purchase waits until Google Play reports it paid.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // A cancelled or failed purchase, or a null list, changes nothing.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
            return;
        }
        for (Purchase purchase : purchases) {
            // Each matching purchase activates premium; a repeat only sets the same values again.
            if (purchase.getSkus().contains(PREMIUM_SKU)
                    && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                preferences.setPremiumActivated(true);
                statusText.setText(R.string.premium_activated);
                buyButton.setEnabled(false);
                // Google Play refunds purchases that are not acknowledged.
                if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
                    // The response listener is empty; the activation above neither waits for the
                    // acknowledgement nor depends on it.
                    billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult result) {
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // billingClient is null when the screen opened with premium already active.
        if (billingClient != null) {
            billingClient.endConnection();
        }
        super.onDestroy();
    }
}
