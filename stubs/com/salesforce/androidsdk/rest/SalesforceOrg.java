/*
 * Stand-in for a Salesforce org and its REST API, which cannot be had here. It runs in the app's
 * process: RestClient hands it each request, and it keeps its records as JSON in the app's files.
 */
package com.salesforce.androidsdk.rest;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An in-process org answering the REST calls the app makes: create, update and delete of records,
 * a SOQL subset and a SOSL subset. Records are kept by sObject type with Salesforce-style ids
 * (the type's key prefix, 18 characters). A lookup field (WhoId, WhatId, ParentId,
 * LinkedEntityId) must name an existing record. The file survives app restarts; a new files
 * directory starts an empty org.
 */
public class SalesforceOrg {

    private static final String FILE_NAME = "salesforce_org.json";

    /**
     * The sObject types the org knows, with their key prefixes.
     */
    private static final Map<String, String> KEY_PREFIXES = new LinkedHashMap<>();

    static {
        KEY_PREFIXES.put("Lead", "00Q");
        KEY_PREFIXES.put("Contact", "003");
        KEY_PREFIXES.put("Account", "001");
        KEY_PREFIXES.put("Task", "00T");
        KEY_PREFIXES.put("ContentVersion", "068");
        KEY_PREFIXES.put("ContentDocument", "069");
        KEY_PREFIXES.put("ContentDocumentLink", "06A");
        KEY_PREFIXES.put("Attachment", "00P");
        KEY_PREFIXES.put("MobilePushServiceDevice", "0Ho");
        KEY_PREFIXES.put("Opportunity", "006");
        KEY_PREFIXES.put("Order", "801");
        KEY_PREFIXES.put("User", "005");
        KEY_PREFIXES.put("Product2", "01t");
    }

    private static final String ORG_KEY_PREFIX = "00D";
    private static final String BASE62 =
            "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private static final String ID_SUFFIX_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ012345";

    private static final Pattern PATH = Pattern.compile(
            "/services/data/(v?\\d+\\.\\d+)/(sobjects|query|search)(.*)");
    private static final Pattern SOBJECT_PATH = Pattern.compile("/(\\w+)/?(?:(\\w+)/?)?");
    private static final Pattern QUERY_STRING = Pattern.compile("/?\\?q=(.*)");
    private static final Pattern SOQL = Pattern.compile(
            "\\s*SELECT\\s+(.+?)\\s+FROM\\s+(\\w+)"
                    + "(?:\\s+WHERE\\s+(\\w+)\\s*=\\s*'((?:[^'\\\\]|\\\\.)*)')?"
                    + "(?:\\s+LIMIT\\s+(\\d+))?\\s*",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern SOSL = Pattern.compile(
            "\\s*FIND\\s+\\{((?:[^{}\\\\]|\\\\.)*)\\}\\s+IN\\s+ALL\\s+FIELDS\\s+RETURNING\\s+(.+?)"
                    + "(?:\\s+LIMIT\\s+(\\d+))?\\s*",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern RETURNING_ITEM = Pattern.compile(
            "\\s*(\\w+)\\s*(?:\\(([\\w\\s,.]*)\\))?\\s*(?:,|$)");
    private static final Pattern FIELD_NAME = Pattern.compile("[\\w.]+");
    private static final Pattern ESCAPE = Pattern.compile("\\\\(.)", Pattern.DOTALL);

    private static SalesforceOrg instance;

    private final File file;
    /**
     * {"orgId": id, "nextNumber": n, "records": {type: {id: record}}}
     */
    private final JSONObject data;

    private SalesforceOrg(File file) {
        this.file = file;
        try {
            if (file.exists()) {
                data = new JSONObject(new String(Files.readAllBytes(file.toPath()),
                        StandardCharsets.UTF_8));
            } else {
                data = new JSONObject();
                data.put("nextNumber", 1);
                data.put("records", new JSONObject());
                data.put("orgId", newId(ORG_KEY_PREFIX));
                save();
            }
        } catch (IOException | JSONException e) {
            throw new RuntimeException("Cannot open the org in " + file, e);
        }
    }

    /**
     * @return the org kept in the app's files directory.
     */
    public static synchronized SalesforceOrg get(Context context) {
        File file = new File(context.getFilesDir(), FILE_NAME);
        if (instance == null || !instance.file.equals(file) || !file.exists()) {
            instance = new SalesforceOrg(file);
        }
        return instance;
    }

    public synchronized String getOrgId() {
        return data.optString("orgId");
    }

    /**
     * Finds the User record with the given user name, creating it when there is none.
     *
     * @param username User name.
     * @return the user's id.
     */
    public synchronized String signIn(String username) {
        try {
            JSONObject users = typeRecords("User");
            for (Iterator<String> ids = users.keys(); ids.hasNext(); ) {
                String id = ids.next();
                if (username.equalsIgnoreCase(users.getJSONObject(id).optString("Username"))) {
                    return id;
                }
            }
            JSONObject user = new JSONObject();
            user.put("Username", username);
            user.put("LastName", username.split("@")[0]);
            user.put("Email", username);
            user.put("IsActive", true);
            return insert("User", user);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Answers a request as the REST API does.
     *
     * @param request The request.
     * @return the response, with the API's status code and body.
     */
    public synchronized RestResponse send(RestRequest request) {
        try {
            Matcher path = PATH.matcher(request.getPath());
            if (!path.matches()) {
                return error(404, "NOT_FOUND", "The requested resource does not exist");
            }
            String version = path.group(1);
            String rest = path.group(3);
            switch (path.group(2)) {
                case "sobjects":
                    return sobjects(request, version, rest);
                case "query":
                    Matcher soql = QUERY_STRING.matcher(rest);
                    if (request.getMethod() != RestRequest.RestMethod.GET || !soql.matches()) {
                        return error(400, "MALFORMED_QUERY", "A query needs the parameter q");
                    }
                    return query(URLDecoder.decode(soql.group(1), "UTF-8"), version);
                default:
                    Matcher sosl = QUERY_STRING.matcher(rest);
                    if (request.getMethod() != RestRequest.RestMethod.GET || !sosl.matches()) {
                        return error(400, "MALFORMED_SEARCH", "A search needs the parameter q");
                    }
                    return search(URLDecoder.decode(sosl.group(1), "UTF-8"), version);
            }
        } catch (JSONException | UnsupportedEncodingException e) {
            return error(400, "JSON_PARSER_ERROR", e.getMessage());
        }
    }

    /**
     * Create (POST sobjects/Type), update (PATCH sobjects/Type/Id) and delete (DELETE
     * sobjects/Type/Id).
     */
    private RestResponse sobjects(RestRequest request, String version, String rest)
            throws JSONException {
        Matcher matcher = SOBJECT_PATH.matcher(rest);
        String type = matcher.matches() ? canonicalType(matcher.group(1)) : null;
        if (type == null) {
            return error(404, "NOT_FOUND", "The requested resource does not exist");
        }
        String id = matcher.group(2);
        RestRequest.RestMethod method = request.getMethod();
        if (id == null ? method != RestRequest.RestMethod.POST
                : method != RestRequest.RestMethod.PATCH && method != RestRequest.RestMethod.DELETE) {
            return error(405, "METHOD_NOT_ALLOWED", "HTTP Method '" + method + "' not allowed");
        }
        JSONObject records = typeRecords(type);
        if (id != null && !records.has(id)) {
            return error(404, "NOT_FOUND", "The requested resource does not exist");
        }
        JSONObject fields = request.getRequestBody() == null
                ? new JSONObject() : request.getRequestBody();
        if (isNameComputed(type) && fields.has("Name")) {
            return error(400, "INVALID_FIELD_FOR_INSERT_UPDATE", "Unable to create/update fields:"
                    + " Name. Please check the security settings of this field and verify that it"
                    + " is read/write for your profile or permission set.");
        }
        for (String reference : new String[]{"WhoId", "WhatId", "ParentId", "LinkedEntityId"}) {
            if (fields.has(reference) && !exists(fields.optString(reference))) {
                return error(400, "INVALID_CROSS_REFERENCE_KEY", "invalid cross reference id");
            }
        }
        if (id == null) {
            JSONObject result = new JSONObject();
            result.put("id", insert(type, fields));
            result.put("success", true);
            result.put("errors", new JSONArray());
            return new RestResponse(201, result.toString());
        }
        if (method == RestRequest.RestMethod.DELETE) {
            records.remove(id);
        } else {
            putFields(type, records.getJSONObject(id), fields);
        }
        save();
        return new RestResponse(204, "");
    }

    /**
     * SOQL: SELECT f, ... FROM Type [WHERE Field = 'value'] [LIMIT n].
     */
    private RestResponse query(String soql, String version) throws JSONException {
        Matcher matcher = SOQL.matcher(soql);
        if (!matcher.matches()) {
            return error(400, "MALFORMED_QUERY", "unexpected token in: " + soql);
        }
        List<String> fields = fieldList(matcher.group(1));
        if (fields == null) {
            return error(400, "MALFORMED_QUERY", "unexpected token in: " + matcher.group(1));
        }
        String type = canonicalType(matcher.group(2));
        if (type == null) {
            return unsupportedType(matcher.group(2));
        }
        String whereField = matcher.group(3);
        String whereValue = whereField == null ? null : unescape(matcher.group(4));
        int limit = matcher.group(5) == null ? Integer.MAX_VALUE : Integer.parseInt(matcher.group(5));

        JSONArray found = new JSONArray();
        JSONObject records = typeRecords(type);
        for (Iterator<String> ids = records.keys(); ids.hasNext() && found.length() < limit; ) {
            JSONObject record = records.getJSONObject(ids.next());
            if (whereField == null || fieldEquals(record, whereField, whereValue)) {
                found.put(project(type, record, fields, version));
            }
        }
        JSONObject result = new JSONObject();
        result.put("totalSize", found.length());
        result.put("done", true);
        result.put("records", found);
        return new RestResponse(200, result.toString());
    }

    /**
     * SOSL: FIND {words} IN ALL FIELDS RETURNING Type(f, ...), ... [LIMIT n]. A record is found
     * when each word occurs, ignoring case, in one of its text fields.
     */
    private RestResponse search(String sosl, String version) throws JSONException {
        Matcher matcher = SOSL.matcher(sosl);
        if (!matcher.matches()) {
            return error(400, "MALFORMED_SEARCH", "unexpected token in: " + sosl);
        }
        List<String> words = new ArrayList<>();
        for (String word : unescape(matcher.group(1)).split("\\s+")) {
            if (!word.isEmpty()) {
                words.add(word.toLowerCase(Locale.ROOT));
            }
        }
        if (words.isEmpty()) {
            return error(400, "MALFORMED_SEARCH", "No search term found.");
        }
        Map<String, List<String>> returning = new LinkedHashMap<>();
        String spec = matcher.group(2);
        Matcher item = RETURNING_ITEM.matcher(spec);
        for (int pos = 0; pos < spec.length(); pos = item.end()) {
            item.region(pos, spec.length());
            if (!item.lookingAt()) {
                return error(400, "MALFORMED_SEARCH", "unexpected token in: " + spec);
            }
            String type = canonicalType(item.group(1));
            if (type == null) {
                return unsupportedType(item.group(1));
            }
            List<String> fields = item.group(2) == null ? null : fieldList(item.group(2));
            if (item.group(2) != null && fields == null) {
                return error(400, "MALFORMED_SEARCH", "unexpected token in: " + item.group(2));
            }
            List<String> idOnly = new ArrayList<>();
            idOnly.add("Id");
            returning.put(type, fields == null ? idOnly : fields);
        }
        int limit = matcher.group(3) == null ? Integer.MAX_VALUE : Integer.parseInt(matcher.group(3));

        JSONArray found = new JSONArray();
        for (Map.Entry<String, List<String>> entry : returning.entrySet()) {
            JSONObject records = typeRecords(entry.getKey());
            for (Iterator<String> ids = records.keys(); ids.hasNext() && found.length() < limit; ) {
                JSONObject record = records.getJSONObject(ids.next());
                if (containsAll(record, words)) {
                    found.put(project(entry.getKey(), record, entry.getValue(), version));
                }
            }
        }
        JSONObject result = new JSONObject();
        result.put("searchRecords", found);
        return new RestResponse(200, result.toString());
    }

    /**
     * Stores a new record with a new id; a ContentVersion also gets its ContentDocument.
     *
     * @return the new id.
     */
    private String insert(String type, JSONObject fields) throws JSONException {
        JSONObject record = new JSONObject();
        String id = newId(KEY_PREFIXES.get(type));
        record.put("Id", id);
        putFields(type, record, fields);
        if ("ContentVersion".equals(type)) {
            JSONObject document = new JSONObject();
            String documentId = newId(KEY_PREFIXES.get("ContentDocument"));
            document.put("Id", documentId);
            document.put("Title", record.opt("Title"));
            document.put("LatestPublishedVersionId", id);
            typeRecords("ContentDocument").put(documentId, document);
            record.put("ContentDocumentId", documentId);
        }
        typeRecords(type).put(id, record);
        save();
        return id;
    }

    /**
     * Writes the given fields into a record, all but its Id, and computes its Name again.
     */
    private static void putFields(String type, JSONObject record, JSONObject fields)
            throws JSONException {
        for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!"Id".equalsIgnoreCase(key)) {
                record.put(key, fields.get(key));
            }
        }
        computeName(type, record);
    }

    /**
     * @return whether a record of any type has the id.
     */
    private boolean exists(String id) throws JSONException {
        JSONObject all = data.getJSONObject("records");
        for (Iterator<String> types = all.keys(); types.hasNext(); ) {
            if (all.getJSONObject(types.next()).has(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the records of a type, by id, in the order they were created.
     */
    private JSONObject typeRecords(String type) throws JSONException {
        JSONObject all = data.getJSONObject("records");
        if (!all.has(type)) {
            all.put(type, new JSONObject());
        }
        return all.getJSONObject(type);
    }

    /**
     * Makes an 18-character id: key prefix, a running number in base 62, and the case-check
     * suffix of Salesforce ids.
     */
    private String newId(String keyPrefix) throws JSONException {
        long number = data.getLong("nextNumber");
        data.put("nextNumber", number + 1);
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < 12; i++) {
            digits.insert(0, BASE62.charAt((int) (number % 62)));
            number /= 62;
        }
        String id = keyPrefix + digits;
        StringBuilder suffix = new StringBuilder();
        for (int chunk = 0; chunk < 3; chunk++) {
            int flags = 0;
            for (int i = 0; i < 5; i++) {
                char c = id.charAt(chunk * 5 + i);
                if (c >= 'A' && c <= 'Z') {
                    flags |= 1 << i;
                }
            }
            suffix.append(ID_SUFFIX_CHARS.charAt(flags));
        }
        return id + suffix;
    }

    /**
     * @return the type's name as the org spells it, or null for a type it does not know.
     */
    private static String canonicalType(String name) {
        for (String type : KEY_PREFIXES.keySet()) {
            if (type.equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }

    private static boolean isNameComputed(String type) {
        return "Lead".equals(type) || "Contact".equals(type) || "User".equals(type);
    }

    /**
     * Name of a Lead, Contact or User is first name and last name, or the last name alone.
     */
    private static void computeName(String type, JSONObject record) throws JSONException {
        if (isNameComputed(type)) {
            String first = text(record.opt("FirstName"));
            String last = text(record.opt("LastName"));
            record.put("Name", first == null || first.isEmpty()
                    ? (last == null ? JSONObject.NULL : last)
                    : first + (last == null ? "" : " " + last));
        }
    }

    /**
     * @return the record as the API returns it: its attributes and the asked fields, null where
     * the record has no value.
     */
    private static JSONObject project(String type, JSONObject record, List<String> fields,
                                      String version) throws JSONException {
        JSONObject attributes = new JSONObject();
        attributes.put("type", type);
        attributes.put("url", "/services/data/" + version + "/sobjects/" + type + "/"
                + record.getString("Id"));
        JSONObject result = new JSONObject();
        result.put("attributes", attributes);
        for (String field : fields) {
            String key = recordKey(record, field);
            result.put(key == null ? field : key, key == null ? JSONObject.NULL : record.get(key));
        }
        return result;
    }

    /**
     * @return the record's key for a field name, ignoring case as SOQL does, or null.
     */
    private static String recordKey(JSONObject record, String field) {
        for (Iterator<String> keys = record.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (key.equalsIgnoreCase(field)) {
                return key;
            }
        }
        return null;
    }

    /**
     * SOQL equality: ids match exactly, text ignoring case.
     */
    private static boolean fieldEquals(JSONObject record, String field, String value) {
        String key = recordKey(record, field);
        String actual = key == null ? null : text(record.opt(key));
        if (actual == null) {
            return false;
        }
        return "Id".equals(key) ? actual.equals(value) : actual.equalsIgnoreCase(value);
    }

    private static boolean containsAll(JSONObject record, List<String> words) {
        StringBuilder text = new StringBuilder();
        for (Iterator<String> keys = record.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = record.opt(key);
            if (!"Id".equals(key) && value instanceof String) {
                text.append((String) value).append('\n');
            }
        }
        String haystack = text.toString().toLowerCase(Locale.ROOT);
        for (String word : words) {
            if (!haystack.contains(word)) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the trimmed names of a comma-separated field list, or null when one is not a name.
     */
    private static List<String> fieldList(String list) {
        List<String> fields = new ArrayList<>();
        for (String field : list.split(",")) {
            field = field.trim();
            if (!FIELD_NAME.matcher(field).matches()) {
                return null;
            }
            fields.add(field);
        }
        return fields;
    }

    private static String unescape(String literal) {
        return ESCAPE.matcher(literal).replaceAll("$1");
    }

    private static String text(Object value) {
        return value == null || value == JSONObject.NULL ? null : String.valueOf(value);
    }

    private static RestResponse unsupportedType(String type) {
        return error(400, "INVALID_TYPE", "sObject type '" + type + "' is not supported.");
    }

    /**
     * @return an API error: a list holding one error with its code and message.
     */
    private static RestResponse error(int status, String errorCode, String message) {
        try {
            JSONObject error = new JSONObject();
            error.put("message", message);
            error.put("errorCode", errorCode);
            return new RestResponse(status, new JSONArray().put(error).toString());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes the org to its file, through a temporary file so a reader never sees half of it.
     */
    private void save() throws JSONException {
        File temp = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(data.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RuntimeException("Cannot write the org to " + file, e);
        }
        if (!temp.renameTo(file)) {
            throw new RuntimeException("Cannot write the org to " + file);
        }
    }
}
