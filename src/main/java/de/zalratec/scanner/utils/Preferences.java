/*
 * Wraps one private SharedPreferences file with typed getters and setters for app state: version
 * code, push token, sign-in history, scan and ad counters, first-use and help flags, premium and
 * subscription flags, and the last recommendation time. Each setter opens an editor, writes one
 * key and saves it, so values persist across launches. Each getter supplies its own default when
 * the key is absent.
 */
package de.zalratec.scanner.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Preferences
 */

public class Preferences {

    private final SharedPreferences preferences;
    private static final String PREFERENCES_NAME = "versatileApp";

    private static final String PUSH_REFRESH_TOKEN = "pushRefreshToken";
    private static final String EVER_LOGGED_IN_SALESFORCE = "everLoggedInSalesforce";
    private static final String AMOUNT_OF_SCANS = "amountOfScans";
    private static final String AD_DISPLAY_AMOUNTS = "adDisplayAmounts";
    private static final String FIRST_TIME_USAGE = "firstTimeUsage";
    private static final String HELP_ON = "helpOn";
    private static final String VERSION_CODE = "versionCode";
    private static final String IS_SUBSCRIPTION_ACTIVATED = "isSubscriptionActivated";
    private static final String IS_PREMIUM_ACTIVATED = "isPremiumActivated";
    public static final String KEY_RECOMMENDATION_DATE = "recommendationDate";
    /**
     * Forty days in milliseconds: 40*24*60*60*1000 = 3,456,000,000. The L on 1000 makes the last
     * multiplication long, since the result is larger than the int maximum of 2,147,483,647.
     */
    public static final Long TIME_PERIOD_OF_RECOMMENDATION = 40 * 24 * 60 * 60 * 1000L;

    private Context context;

    public Preferences(Context context){
        this.context = context;
        // MODE_PRIVATE keeps the file readable only by this app.
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Stores the installed package's version code, or 0 if the package info can't be read.
     * getVersionCode therefore returns 0 both before the first call and after a failed lookup.
     */
    public void setVersionCode(){
        // set application's version code
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        int versionCode = 0;
        if(packageInfo!= null) {
            versionCode = packageInfo.versionCode;
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(VERSION_CODE, versionCode);
        editor.apply();
    }

    public int getVersionCode(){
        // get application's version code
        return preferences.getInt(VERSION_CODE, 0);
    }



    public void setPushRefreshToken(String token){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PUSH_REFRESH_TOKEN, token);
        editor.apply();
    }

    public String getPushRefreshToken(){
        // Returns an empty string when no token has been saved.
        return preferences.getString(PUSH_REFRESH_TOKEN, "");
    }

    public boolean isEverLoggedInSalesforce() {
        return preferences.getBoolean(EVER_LOGGED_IN_SALESFORCE, false);
    }

    public void setEverLoggedInSalesforce(boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(EVER_LOGGED_IN_SALESFORCE, value);
        editor.apply();
    }

    public int getAmountOfScans(){
        return preferences.getInt(AMOUNT_OF_SCANS, 0);
    }


    public void setAmountOfScans(int value){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(AMOUNT_OF_SCANS, value);
        editor.apply();
    }

    public int getAdDisplayAmounts(){
        return preferences.getInt(AD_DISPLAY_AMOUNTS, 0);
    }


    /**
     * Reads the current count and writes it back plus one, so 3 becomes 4. A missing key counts as
     * 0, so the first call stores 1.
     */
    public void incrementAdDisplayAmounts(){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(AD_DISPLAY_AMOUNTS, getAdDisplayAmounts() + 1 );
        editor.apply();
    }

    public boolean isFirstTimeUsage() {
        // Defaults to true, so a fresh install is treated as first use until
        // setFirstTimeUsage(false) is stored.
        return preferences.getBoolean(FIRST_TIME_USAGE, true);
    }

    public void setFirstTimeUsage(boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(FIRST_TIME_USAGE, value);
        editor.apply();
    }

    public boolean isHelpOn() {
        // Help is on by default until it is switched off.
        return preferences.getBoolean(HELP_ON, true);
    }

    public void setHelpOn(boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(HELP_ON, value);
        editor.apply();
    }

    public void setPremiumActivated(boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(IS_PREMIUM_ACTIVATED, value);
        editor.apply();
    }

    public boolean isPremiumActivated() {
        return preferences.getBoolean(IS_PREMIUM_ACTIVATED, false);
    }

    public boolean isSubscriptionActivated() {
        return preferences.getBoolean(IS_SUBSCRIPTION_ACTIVATED, false);
    }

    public void setSubscriptionActivated(boolean subscriptionActivated) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(IS_SUBSCRIPTION_ACTIVATED, subscriptionActivated);
        editor.apply();
    }

    public void setLastRecommendationDate(Long time) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(KEY_RECOMMENDATION_DATE, time);
        // Unlike the other setters this uses commit, which writes to disk before returning instead
        // of in the background.
        editor.commit();
    }
}
