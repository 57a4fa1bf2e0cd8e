package de.zalratec.scanner.model;

import android.text.TextUtils;

import com.salesforce.androidsdk.smartsync.model.SalesforceObject;

import org.json.JSONObject;

/**
 * A Salesforce Contact, built from an entry of the "contacts" soup.
 */
public class ContactObject extends SalesforceObject {

    public static final String NAME = "Name";
    public static final String FIRST_NAME = "FirstName";
    public static final String TITLE = "Title";

    String Name;
    String FirstName;
    String Title;

    private final boolean isLocallyModified;

    /**
     * Missing fields and the literal text "null" become "", so the list never sees a null.
     */
    public ContactObject(JSONObject contactJson) {
        super(contactJson);
        objectType = "Contact";
        Name = sanitizeText(contactJson.optString(NAME));
        FirstName = sanitizeText(contactJson.optString(FIRST_NAME));
        Title = sanitizeText(contactJson.optString(TITLE));

        // Missing markers read as false.
        isLocallyModified = contactJson.optBoolean("__locally_created__")
                || contactJson.optBoolean("__locally_updated__")
                || contactJson.optBoolean("__locally_deleted__");
    }

    @Override
    public String getName() {
        return Name;
    }

    public String getFirstName() {
        return FirstName;
    }

    public String getTitle() {
        return Title;
    }

    public boolean isLocallyModified() {
        return isLocallyModified;
    }

    /**
     * Treats null, empty and the literal text "null" alike, mapping them to "".
     */
    private String sanitizeText(String value) {
        return (TextUtils.isEmpty(value) || value.equals("null")) ? "" : value;
    }
}
