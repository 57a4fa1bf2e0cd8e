/*
 * Stand-in for the Salesforce Mobile SDK's RestClient (com.salesforce.androidsdk.rest), which cannot
 * be had here. It hands each request to the in-process SalesforceOrg instead of sending it over
 * the network.
 */
package com.salesforce.androidsdk.rest;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Sends REST requests for the signed-in user. The org keeps no sessions, so the client needs no
 * token.
 */
public class RestClient {

    /**
     * Background threads that answer sendAsync, as the SDK's HTTP client does.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "RestClient");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final SalesforceOrg org;

    /**
     * Answers to an asynchronous request, called on a background thread.
     */
    public interface AsyncRequestCallback {

        void onSuccess(RestRequest request, RestResponse response);

        /**
         * Called when the request could not be sent or the org answered with an error status.
         */
        void onError(Exception exception);
    }

    /**
     * @param org The org the signed-in user belongs to.
     */
    public RestClient(SalesforceOrg org) {
        this.org = org;
    }

    /**
     * Sends a request and waits for the answer, whatever its status.
     *
     * @param request The request.
     * @return the org's response.
     * @throws IOException when the request cannot be sent.
     */
    public RestResponse sendSync(RestRequest request) throws IOException {
        if (request == null) {
            throw new IOException("No request to send");
        }
        return org.send(request);
    }

    /**
     * Sends a request on a background thread. A 2xx answer reaches onSuccess; an error status or
     * a failure to send reaches onError.
     *
     * @param request The request.
     * @param callback Receives the answer.
     */
    public void sendAsync(final RestRequest request, final AsyncRequestCallback callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                RestResponse response;
                try {
                    response = sendSync(request);
                } catch (Exception e) {
                    callback.onError(e);
                    return;
                }
                if (response.isSuccess()) {
                    callback.onSuccess(request, response);
                } else {
                    callback.onError(new IOException("HTTP " + response.getStatusCode() + ": "
                            + response.asString()));
                }
            }
        });
    }
}
