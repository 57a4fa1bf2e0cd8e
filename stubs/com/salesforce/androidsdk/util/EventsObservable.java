/*
 * Stand-in for the Salesforce Mobile SDK's EventsObservable (com.salesforce.androidsdk.util), which
 * cannot be had here. Only the members the app calls.
 */
package com.salesforce.androidsdk.util;

import android.util.Log;

/**
 * Application-wide events of the SDK. Nothing in the app observes them, so each event is only
 * logged.
 */
public class EventsObservable {

    private static final String TAG = "EventsObservable";
    private static final EventsObservable INSTANCE = new EventsObservable();

    /**
     * Event types.
     */
    public enum EventType {
        RenditionComplete
    }

    /**
     * @return the single instance.
     */
    public static EventsObservable get() {
        return INSTANCE;
    }

    /**
     * Announces an event.
     *
     * @param type Event type.
     */
    public void notifyEvent(EventType type) {
        Log.d(TAG, "Event: " + type);
    }
}
