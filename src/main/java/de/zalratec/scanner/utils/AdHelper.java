/*
 * Builds an ad request that registers four fixed test device ids, so the ads served to those
 * devices are test ads.
 */
package de.zalratec.scanner.utils;

import com.google.android.gms.ads.AdRequest;

public class AdHelper {

    public static AdRequest getAdRequestWithTestDevices() {
       return new AdRequest.Builder()
                .addTestDevice("33833B972E58045DB90606E19E067CE9")
                .addTestDevice("C29A0CE0AB533041A9D6B2C07DEB9104")
                .addTestDevice("B01CC5A335D2F53F5B3C47CCD8931881")
                .addTestDevice("49BC2BEC5D06E68E19818E5B2C9C525D")
                .build();
    }
}
