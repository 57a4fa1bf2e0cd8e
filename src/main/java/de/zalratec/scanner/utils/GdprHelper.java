/*
 * Asks the ads consent SDK for the user's consent status. When the status is unknown, or the
 * caller asked to change it, a consent form is loaded and shown that offers personalized ads,
 * non-personalized ads or an ad-free choice. Everything runs through callbacks: initialise starts
 * the status request, its listener calls displayConsentForm, that method builds and loads the
 * form, and the loaded callback shows it. Picking ad-free opens the PremiumActivation screen.
 */
package de.zalratec.scanner.utils;

import android.content.Context;
import android.content.Intent;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import de.zalratec.scanner.R;
import de.zalratec.scanner.ui.PremiumActivation;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * shows the GDPR consent form for ads
 */
public class GdprHelper {

    private final Context context;
    /**
     * Kept as a field because the form is shown from its own load callback, which needs the built
     * instance.
     */
    private ConsentForm consentForm;

    private static final String PUBLISHER_ID = "pub-YOUR_PUBLISHER_ID";
    /**
     * When true, the form is shown even if a consent status is already known.
     */
    boolean userWantToChange = false;

    public GdprHelper(Context context, boolean userWantToChange){
        this.context = context;
        this.userWantToChange = userWantToChange;
    }

    public void initialise() {
        ConsentInformation consentInformation = ConsentInformation.getInstance(context);
        String[] publisherIds = {PUBLISHER_ID};
        // The answer comes back asynchronously through this listener, and on failure nothing is
        // shown.
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // User's consent status successfully updated.
                if (consentStatus == ConsentStatus.UNKNOWN) {
                    displayConsentForm();
                }
                else if(userWantToChange){
                    displayConsentForm();
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // User's consent status failed to update.
            }
        });
    }

    /**
     * Clears the consent information the SDK has stored for this app.
     */
    public void resetConsent(){
        ConsentInformation consentInformation = ConsentInformation.getInstance(context);
        consentInformation.reset();
    }

    private void displayConsentForm(){
        URL privacyUrl = getPrivacyUrl();
        consentForm = new ConsentForm.Builder(context, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        // Consent form loaded successfully.
                        try {
                            consentForm.show();
                        }
                        catch(Exception e){

                        }
                    }

                    @Override
                    public void onConsentFormOpened() {
                        // Consent form was displayed.
                    }

                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        // Consent form was closed.
                        // If user preferes ad free redirect him to premium activation screen
                        if(userPrefersAdFree){
                            redirectToPaidVersion();
                        }
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        // Consent form error.
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .withAdFreeOption()
                .build();
        // Loading only starts here, and show is called once the onConsentFormLoaded callback
        // fires.
        consentForm.load();
    }

    /**
     * Reads the privacy address from a string resource and returns null if it is not a well-formed
     * URL.
     */
    private URL getPrivacyUrl() {
        URL privacyUrl = null;
        try {
            privacyUrl = new URL(context.getString(R.string.fest_privacy_url));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return privacyUrl;
    }

    private void redirectToPaidVersion(){
        // Opens the premium screen using the context given to the constructor.
        Intent premiumIntent = new Intent(context, PremiumActivation.class);
        context.startActivity(premiumIntent);
    }
}
