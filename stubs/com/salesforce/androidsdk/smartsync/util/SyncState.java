/*
 * Stand-in for the Salesforce Mobile SDK's SyncState (com.salesforce.androidsdk.smartsync.util), which
 * cannot be had here. Only the members the app calls.
 */
package com.salesforce.androidsdk.smartsync.util;

/**
 * The state of one run of a named sync.
 */
public class SyncState {

    /**
     * Where a run is.
     */
    public enum Status {
        RUNNING, DONE, FAILED
    }

    private final Status status;

    public SyncState(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}
