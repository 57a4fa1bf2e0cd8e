// Stand-in for Google's ads consent SDK (com.google.ads.consent.ConsentInfoUpdateListener), which
// is not served.
package com.google.ads.consent;

/**
 * Answer to ConsentInformation.requestConsentInfoUpdate, on the main thread.
 */
public interface ConsentInfoUpdateListener {

    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String reason);
}
