/*
 * Stand-in for the Salesforce Mobile SDK's Encryptor (com.salesforce.androidsdk.analytics.security),
 * which cannot be had here. Only the keyed hash that NativeKeyImpl calls.
 */
package com.salesforce.androidsdk.analytics.security;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keyed hashing for the SDK's encryption keys.
 */
public class Encryptor {

    private static final String MAC_ALGORITHM = "HmacSHA256";

    /**
     * Returns the HMAC-SHA256 of data under key, Base64 encoded without line breaks, or null when
     * either is null or the platform has no HMAC-SHA256.
     *
     * @param data Data to hash.
     * @param key Key for the hash.
     * @return the hash.
     */
    public static String hash(String data, String key) {
        if (data == null || key == null) {
            return null;
        }
        try {
            Mac mac = Mac.getInstance(MAC_ALGORITHM);
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), MAC_ALGORITHM));
            byte[] sig = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(sig, Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }
}
