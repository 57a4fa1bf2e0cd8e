/*
 * Stand-in for the Salesforce Mobile SDK's SalesforceObject (com.salesforce.androidsdk.smartsync.model),
 * which cannot be had here. Only the members the app's model classes use.
 */
package com.salesforce.androidsdk.smartsync.model;

import org.json.JSONObject;

/**
 * A Salesforce record built from its JSON: type, id and name.
 */
public class SalesforceObject {

    protected String objectType;
    protected String objectId;
    protected String name;

    /**
     * Reads Id, Name and the type from the record's attributes.
     *
     * @param object The record's JSON.
     */
    public SalesforceObject(JSONObject object) {
        objectId = object.optString("Id");
        name = object.optString("Name");
        JSONObject attributes = object.optJSONObject("attributes");
        if (attributes != null) {
            objectType = attributes.optString("type");
        }
    }

    public String getObjectId() {
        return objectId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
