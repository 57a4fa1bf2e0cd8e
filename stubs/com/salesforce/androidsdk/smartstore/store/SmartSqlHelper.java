/*
 * Stand-in for the Salesforce Mobile SDK's SmartSqlHelper (com.salesforce.androidsdk.smartstore.store),
 * which cannot be had here. Only its exception, which the app catches.
 */
package com.salesforce.androidsdk.smartstore.store;

/**
 * Holds the exception SmartStore queries throw.
 */
public class SmartSqlHelper {

    /**
     * A query the store cannot run.
     */
    public static class SmartSqlException extends RuntimeException {

        public SmartSqlException(String message) {
            super(message);
        }
    }
}
