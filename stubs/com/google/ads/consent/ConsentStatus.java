// Stand-in for Google's ads consent SDK (com.google.ads.consent.ConsentStatus), which is not served.
package com.google.ads.consent;

/**
 * The user's ad consent: UNKNOWN until the user chose in the consent form.
 */
public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
