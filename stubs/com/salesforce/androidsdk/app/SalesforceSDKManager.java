/*
 * Stand-in for the Salesforce Mobile SDK's SalesforceSDKManager (com.salesforce.androidsdk.app),
 * which cannot be had here. Only the members the app and the other stand-ins call.
 */
package com.salesforce.androidsdk.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.salesforce.androidsdk.accounts.UserAccountManager;
import com.salesforce.androidsdk.push.PushNotificationInterface;
import com.salesforce.androidsdk.rest.ClientManager;
import com.salesforce.androidsdk.ui.AccountSwitcherActivity;

/**
 * Holds the SDK's application-wide state: the app context, the key provider, the account type and
 * the sign-in setting. The instance is made by SmartSyncSDKManager.initNative. The stand-in has no
 * login screen to return from, so the main activity is not kept.
 */
public class SalesforceSDKManager {

    /**
     * Broadcast (within the app's package) once a logout has finished.
     */
    public static final String LOGOUT_COMPLETE_INTENT_ACTION = "com.salesforce.LOGOUT_COMPLETE";

    /**
     * Name of the string resource that holds the SDK's account type.
     */
    private static final String ACCOUNT_TYPE_RESOURCE = "account_type";

    protected static SalesforceSDKManager INSTANCE;

    private final Context context;
    private final KeyInterface keyImpl;
    private final UserAccountManager userAccountManager;
    private PushNotificationInterface pushNotificationInterface;
    private volatile boolean isLoggingOut;

    /**
     * Provides the keys the SDK derives its secrets from.
     */
    public interface KeyInterface {

        /**
         * @param name Name of the key.
         * @return the key for that name.
         */
        String getKey(String name);
    }

    protected SalesforceSDKManager(Context context, KeyInterface keyImpl,
                                   Class<? extends Activity> mainActivity) {
        this.context = context;
        this.keyImpl = keyImpl;
        this.userAccountManager = new UserAccountManager(context, getAccountType());
    }

    /**
     * @return the instance made by the last init.
     */
    public static SalesforceSDKManager getInstance() {
        if (INSTANCE == null) {
            throw new RuntimeException("Applications need to call SalesforceSDKManager.init() first.");
        }
        return INSTANCE;
    }

    public Context getAppContext() {
        return context;
    }

    public KeyInterface getKeyImpl() {
        return keyImpl;
    }

    /**
     * @return the account type, the app's string resource "account_type".
     */
    public String getAccountType() {
        int id = context.getResources().getIdentifier(ACCOUNT_TYPE_RESOURCE, "string",
                context.getPackageName());
        return context.getString(id);
    }

    /**
     * @return the options the sign-in stand-in signs a user in with.
     */
    public ClientManager.LoginOptions getLoginOptions() {
        return ClientManager.LoginOptions.fromSetting(context);
    }

    /**
     * The stand-in issues no tokens that could be revoked; this mirrors the SDK's default.
     */
    public boolean shouldLogoutWhenTokenRevoked() {
        return true;
    }

    public UserAccountManager getUserAccountManager() {
        return userAccountManager;
    }

    public Class<? extends Activity> getAccountSwitcherActivityClass() {
        return AccountSwitcherActivity.class;
    }

    public void setPushNotificationReceiver(PushNotificationInterface pushNotificationInterface) {
        this.pushNotificationInterface = pushNotificationInterface;
    }

    /**
     * @return the receiver of Salesforce push messages, as the app set it.
     */
    public PushNotificationInterface getPushNotificationReceiver() {
        return pushNotificationInterface;
    }

    /**
     * @return true while a logout is removing the user.
     */
    public boolean isLoggingOut() {
        return isLoggingOut;
    }

    /**
     * Signs the current user out: removes their account, then tells the open list screens through
     * the LOGOUT_COMPLETE broadcast. The next screen that resumes signs a user in again.
     *
     * @param frontActivity The activity the logout was started from.
     */
    public void logout(Activity frontActivity) {
        isLoggingOut = true;
        try {
            AccountManager accountManager = AccountManager.get(context);
            for (Account account : accountManager.getAccountsByType(getAccountType())) {
                accountManager.removeAccountExplicitly(account);
            }
        } finally {
            isLoggingOut = false;
        }
        context.sendBroadcast(new Intent(LOGOUT_COMPLETE_INTENT_ACTION)
                .setPackage(context.getPackageName()));
    }
}
