// Stand-in for Google's ads consent SDK (com.google.ads.consent.ConsentFormListener), which is not
// served.
package com.google.ads.consent;

/**
 * Callbacks of the consent form, on the main thread; all do nothing unless overridden.
 */
public abstract class ConsentFormListener {

    public void onConsentFormLoaded() {
    }

    public void onConsentFormOpened() {
    }

    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
    }

    public void onConsentFormError(String reason) {
    }
}
