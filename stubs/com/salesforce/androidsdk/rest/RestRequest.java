/*
 * Stand-in for the Salesforce Mobile SDK's RestRequest (com.salesforce.androidsdk.rest), which cannot
 * be had here. Only the requests the app and the sync stand-in build.
 */
package com.salesforce.androidsdk.rest;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * A request to the Salesforce REST API: method, path below the instance URL, and JSON body.
 */
public class RestRequest {

    /**
     * HTTP methods the requests use.
     */
    public enum RestMethod {
        GET, POST, PATCH, DELETE
    }

    private static final String SERVICES_DATA = "/services/data/";

    private final RestMethod method;
    private final String path;
    private final JSONObject requestBody;

    public RestRequest(RestMethod method, String path, JSONObject requestBody) {
        this.method = method;
        this.path = path;
        this.requestBody = requestBody;
    }

    public RestMethod getMethod() {
        return method;
    }

    public String getPath() {
        return path;
    }

    /**
     * @return the JSON body, or null for requests without one.
     */
    public JSONObject getRequestBody() {
        return requestBody;
    }

    /**
     * Request to create a record of objectType with the given fields.
     */
    public static RestRequest getRequestForCreate(String apiVersion, String objectType,
                                                  Map<String, Object> fields) {
        return new RestRequest(RestMethod.POST, SERVICES_DATA + apiVersion + "/sobjects/" + objectType,
                new JSONObject(fields));
    }

    /**
     * Request to change the given fields of a record.
     */
    public static RestRequest getRequestForUpdate(String apiVersion, String objectType,
                                                  String objectId, Map<String, Object> fields) {
        return new RestRequest(RestMethod.PATCH,
                SERVICES_DATA + apiVersion + "/sobjects/" + objectType + "/" + objectId,
                new JSONObject(fields));
    }

    /**
     * Request to delete a record.
     */
    public static RestRequest getRequestForDelete(String apiVersion, String objectType,
                                                  String objectId) {
        return new RestRequest(RestMethod.DELETE,
                SERVICES_DATA + apiVersion + "/sobjects/" + objectType + "/" + objectId, null);
    }

    /**
     * Request to run a SOQL query.
     */
    public static RestRequest getRequestForQuery(String apiVersion, String q)
            throws UnsupportedEncodingException {
        return new RestRequest(RestMethod.GET,
                SERVICES_DATA + apiVersion + "/query?q=" + URLEncoder.encode(q, "UTF-8"), null);
    }

    /**
     * Request to run a SOSL search.
     */
    public static RestRequest getRequestForSearch(String apiVersion, String q)
            throws UnsupportedEncodingException {
        return new RestRequest(RestMethod.GET,
                SERVICES_DATA + apiVersion + "/search?q=" + URLEncoder.encode(q, "UTF-8"), null);
    }

    @Override
    public String toString() {
        return method + " " + path + (requestBody == null ? "" : " " + requestBody);
    }
}
