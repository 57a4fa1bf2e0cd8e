// Stand-in for Firebase Instance ID's FirebaseInstanceId (com.google.firebase.iid), which the
// served Firebase versions lack.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

/**
 * This installation's push token: made once at random and kept in the app's shared preferences.
 * The messaging services register the app context when they are created.
 */
public class FirebaseInstanceId {

    private static final String PREFERENCES_NAME = "com.google.firebase.iid";
    private static final String KEY_TOKEN = "token";
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private static Context appContext;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * Stand-in only: the messaging services hand over the app context here.
     */
    public static synchronized void register(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * The token, or null while no service has registered the app context yet.
     */
    public synchronized String getToken() {
        if (appContext == null) {
            return null;
        }
        SharedPreferences preferences = appContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String token = preferences.getString(KEY_TOKEN, null);
        if (token == null) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes) {
                hex.append(String.format("%02x", b));
            }
            token = hex.toString();
            preferences.edit().putString(KEY_TOKEN, token).apply();
        }
        return token;
    }
}
