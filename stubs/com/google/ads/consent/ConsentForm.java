// Stand-in for Google's ads consent SDK (com.google.ads.consent.ConsentForm), which is not served.
// Instead of the SDK's web form it shows a plain dialog.
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;

/**
 * Asks the user for ad consent in a dialog with the options that were asked for and the privacy
 * policy's address. A choice is stored in ConsentInformation and reported to the listener.
 */
public class ConsentForm {

    private static final String PERSONALIZED_LABEL = "Personalised ads";
    private static final String NON_PERSONALIZED_LABEL = "Non-personalised ads";
    private static final String AD_FREE_LABEL = "Ad-free version";

    private final Context context;
    private final URL privacyUrl;
    private final ConsentFormListener listener;
    private final boolean personalizedAdsOption;
    private final boolean nonPersonalizedAdsOption;
    private final boolean adFreeOption;

    private ConsentForm(Builder builder) {
        context = builder.context;
        privacyUrl = builder.privacyUrl;
        listener = builder.listener;
        personalizedAdsOption = builder.personalizedAdsOption;
        nonPersonalizedAdsOption = builder.nonPersonalizedAdsOption;
        adFreeOption = builder.adFreeOption;
    }

    /**
     * The form needs nothing to load; onConsentFormLoaded follows on the main thread.
     */
    public void load() {
        new Handler(Looper.getMainLooper()).post(listener::onConsentFormLoaded);
    }

    /**
     * Opens the dialog. Ad-free leaves the status UNKNOWN, since the user consented to no ads.
     */
    public void show() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context)
                .setTitle("Ads")
                .setMessage("Which ads may this app show you?\n\n"
                        + "Privacy policy: " + privacyUrl)
                .setCancelable(false);
        if (personalizedAdsOption) {
            dialog.setPositiveButton(PERSONALIZED_LABEL, choice(ConsentStatus.PERSONALIZED, false));
        }
        if (nonPersonalizedAdsOption) {
            dialog.setNeutralButton(NON_PERSONALIZED_LABEL, choice(ConsentStatus.NON_PERSONALIZED, false));
        }
        if (adFreeOption) {
            dialog.setNegativeButton(AD_FREE_LABEL, choice(ConsentStatus.UNKNOWN, true));
        }
        dialog.show();
        listener.onConsentFormOpened();
    }

    private DialogInterface.OnClickListener choice(final ConsentStatus status, final boolean adFree) {
        return (dialogInterface, which) -> {
            ConsentInformation.getInstance(context).setConsentStatus(status);
            listener.onConsentFormClosed(status, adFree);
        };
    }

    /**
     * Builds a ConsentForm.
     */
    public static class Builder {
        private final Context context;
        private final URL privacyUrl;
        private ConsentFormListener listener;
        private boolean personalizedAdsOption;
        private boolean nonPersonalizedAdsOption;
        private boolean adFreeOption;

        public Builder(Context context, URL privacyUrl) {
            this.context = context;
            this.privacyUrl = privacyUrl;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            personalizedAdsOption = true;
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            nonPersonalizedAdsOption = true;
            return this;
        }

        public Builder withAdFreeOption() {
            adFreeOption = true;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
