/*
 * Stand-in for the Salesforce Mobile SDK's UserAccountManager (com.salesforce.androidsdk.accounts),
 * which cannot be had here. Only the members the app and the other stand-ins call.
 */
package com.salesforce.androidsdk.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the signed-in users as Android accounts of the SDK's account type, their details in the
 * account's user data. The stand-in signs in one user at a time, so the current user is the
 * account of that type.
 */
public class UserAccountManager {

    private static final String KEY_AUTH_TOKEN = "authToken";
    private static final String KEY_INSTANCE_SERVER = "instanceServer";
    private static final String KEY_ORG_ID = "orgId";
    private static final String KEY_USER_ID = "userId";
    private static final String KEY_USERNAME = "username";

    private final AccountManager accountManager;
    private final String accountType;

    public UserAccountManager(Context context, String accountType) {
        this.accountManager = AccountManager.get(context);
        this.accountType = accountType;
    }

    /**
     * @return the Android account of the current user, or null when nobody is signed in.
     */
    public Account getCurrentAccount() {
        Account[] accounts = accountManager.getAccountsByType(accountType);
        return accounts.length > 0 ? accounts[0] : null;
    }

    /**
     * @return the current user, or null when nobody is signed in.
     */
    public UserAccount getCurrentUser() {
        return buildUserAccount(getCurrentAccount());
    }

    /**
     * @return every signed-in user, or null when there is none.
     */
    public List<UserAccount> getAuthenticatedUsers() {
        List<UserAccount> users = new ArrayList<>();
        for (Account account : accountManager.getAccountsByType(accountType)) {
            users.add(buildUserAccount(account));
        }
        return users.isEmpty() ? null : users;
    }

    /**
     * Reads a user from the user data of their Android account.
     *
     * @param account Android account, may be null.
     * @return the user, or null for a null account.
     */
    public UserAccount buildUserAccount(Account account) {
        if (account == null) {
            return null;
        }
        return new UserAccount(accountManager.getUserData(account, KEY_AUTH_TOKEN),
                accountManager.getUserData(account, KEY_INSTANCE_SERVER),
                accountManager.getUserData(account, KEY_ORG_ID),
                accountManager.getUserData(account, KEY_USER_ID),
                accountManager.getUserData(account, KEY_USERNAME));
    }

    /**
     * Adds a signed-in user as an Android account of the SDK's account type.
     *
     * @param user The user.
     * @return the new account.
     */
    public Account createAccount(UserAccount user) {
        Bundle userData = new Bundle();
        userData.putString(KEY_AUTH_TOKEN, user.getAuthToken());
        userData.putString(KEY_INSTANCE_SERVER, user.getInstanceServer());
        userData.putString(KEY_ORG_ID, user.getOrgId());
        userData.putString(KEY_USER_ID, user.getUserId());
        userData.putString(KEY_USERNAME, user.getUsername());
        Account account = new Account(user.getUsername(), accountType);
        accountManager.addAccountExplicitly(account, null, userData);
        return account;
    }
}
