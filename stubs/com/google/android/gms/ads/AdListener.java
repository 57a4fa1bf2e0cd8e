// Stand-in for Google Mobile Ads' AdListener (com.google.android.gms.ads): a plain stand-in ad
// service that serves no real ads.
package com.google.android.gms.ads;

/**
 * Callbacks of an ad's life; all do nothing unless overridden. They run on the main thread.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    public void onAdLeftApplication() {
    }
}
