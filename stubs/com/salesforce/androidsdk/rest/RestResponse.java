/*
 * Stand-in for the Salesforce Mobile SDK's RestResponse (com.salesforce.androidsdk.rest), which
 * cannot be had here. Only the members the app and the sync stand-in call.
 */
package com.salesforce.androidsdk.rest;

/**
 * The answer to a RestRequest: HTTP status code and body text.
 */
public class RestResponse {

    private final int statusCode;
    private final String body;

    public RestResponse(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body == null ? "" : body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * @return true for a 2xx status.
     */
    public boolean isSuccess() {
        return statusCode >= 200 && statusCode < 300;
    }

    /**
     * @return the body text; empty for a response without one.
     */
    public String asString() {
        return body;
    }

    /**
     * The body is already in memory, so there is nothing left to read.
     */
    public void consumeQuietly() {
    }

    @Override
    public String toString() {
        return body;
    }
}
