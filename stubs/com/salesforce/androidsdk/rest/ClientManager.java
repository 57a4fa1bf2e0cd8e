/*
 * Stand-in for the Salesforce Mobile SDK's ClientManager (com.salesforce.androidsdk.rest), which
 * cannot be had here. Its sign-in is a plain stand-in: no OAuth and no login server.
 */
package com.salesforce.androidsdk.rest;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;

import com.salesforce.androidsdk.accounts.UserAccount;
import com.salesforce.androidsdk.accounts.UserAccountManager;
import com.salesforce.androidsdk.analytics.security.Encryptor;
import com.salesforce.androidsdk.app.SalesforceSDKManager;

/**
 * Hands out RestClients for the current user. When nobody is signed in, it signs in the user named
 * by the sign-in setting (LoginOptions) to the in-process org.
 */
public class ClientManager {

    private static final Object SIGN_IN_LOCK = new Object();

    private final Context context;
    private final LoginOptions loginOptions;
    private final UserAccountManager userAccountManager;

    /**
     * Receives the client for the current user.
     */
    public interface RestClientCallback {
        void authenticatedRestClient(RestClient client);
    }

    /**
     * @param context Context.
     * @param accountType Account type of the SDK's users.
     * @param loginOptions Whom to sign in when nobody is.
     * @param revokedTokenShouldLogout Unused: the stand-in's sessions are never revoked.
     */
    public ClientManager(Context context, String accountType, LoginOptions loginOptions,
                         boolean revokedTokenShouldLogout) {
        this.context = context.getApplicationContext();
        this.loginOptions = loginOptions;
        this.userAccountManager = new UserAccountManager(this.context, accountType);
    }

    /**
     * Hands the callback, synchronously, a client for the current user, signing one in first when
     * nobody is signed in.
     *
     * @param activityContext Unused: the stand-in shows no login screen.
     * @param restClientCallback Receives the client.
     */
    public void getRestClient(Activity activityContext, RestClientCallback restClientCallback) {
        if (getAccount() == null) {
            signIn();
        }
        restClientCallback.authenticatedRestClient(new RestClient(SalesforceOrg.get(context)));
    }

    /**
     * @return the Android account of the current user, or null when nobody is signed in.
     */
    public Account getAccount() {
        return userAccountManager.getCurrentAccount();
    }

    /**
     * Signs in the user of the login options: finds or creates their User record in the org and
     * adds them as an account, with a new session id.
     */
    private void signIn() {
        synchronized (SIGN_IN_LOCK) {
            if (getAccount() != null) {
                return;
            }
            SalesforceOrg org = SalesforceOrg.get(context);
            String userId = org.signIn(loginOptions.getUsername());
            String secret = SalesforceSDKManager.getInstance().getKeyImpl().getKey("session");
            String session = Encryptor.hash(userId + ":" + System.nanoTime(), secret);
            String authToken = org.getOrgId() + "!" + session.replaceAll("[^A-Za-z0-9]", "");
            userAccountManager.createAccount(new UserAccount(authToken, loginOptions.getLoginUrl(),
                    org.getOrgId(), userId, loginOptions.getUsername()));
        }
    }

    /**
     * The sign-in setting: the instance URL and the user name to sign in as. Both come from the
     * app's string array resource "salesforce_sign_in" (URL first, then user name).
     */
    public static class LoginOptions {

        private static final String SETTING_RESOURCE = "salesforce_sign_in";

        private final String loginUrl;
        private final String username;

        public LoginOptions(String loginUrl, String username) {
            this.loginUrl = loginUrl;
            this.username = username;
        }

        /**
         * Reads the sign-in setting from the app's resources.
         */
        public static LoginOptions fromSetting(Context context) {
            int id = context.getResources().getIdentifier(SETTING_RESOURCE, "array",
                    context.getPackageName());
            String[] setting = context.getResources().getStringArray(id);
            return new LoginOptions(setting[0], setting[1]);
        }

        /**
         * @return the instance URL, without a trailing slash.
         */
        public String getLoginUrl() {
            return loginUrl;
        }

        public String getUsername() {
            return username;
        }
    }
}
