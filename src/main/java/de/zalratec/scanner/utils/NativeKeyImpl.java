/*
 * Gives the SDK its key for a name by passing the name, joined with two fixed suffixes, to
 * Encryptor.hash.
 */
package de.zalratec.scanner.utils;

import com.salesforce.androidsdk.analytics.security.Encryptor;
import com.salesforce.androidsdk.app.SalesforceSDKManager;

/**
 * compute encryption key
 */
public class NativeKeyImpl implements SalesforceSDKManager.KeyInterface {
    @Override
    public String getKey(String name) {
        return Encryptor.hash(name + "KEY_SALT_PLACEHOLDER", name + "HASH_KEY_PLACEHOLDER");
    }
}
