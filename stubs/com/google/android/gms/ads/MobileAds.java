// Stand-in for Google Mobile Ads' MobileAds (com.google.android.gms.ads): a plain stand-in ad
// service that serves no real ads.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * Starts the ad service for the app.
 */
public class MobileAds {

    private static String applicationId;

    private MobileAds() {
    }

    /**
     * Keeps the app's ad id; the stand-in needs no other set-up.
     */
    public static void initialize(Context context, String applicationId) {
        MobileAds.applicationId = applicationId;
    }
}
