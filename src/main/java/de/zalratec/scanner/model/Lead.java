/*
 * Holds one Salesforce Lead read from a JSON record or filled through setters. The constructor
 * copies the known fields through sanitizeText, so a missing key or a literal "null" becomes an
 * empty string. It also derives the locally-created, updated and deleted flags from marker keys.
 * The constructor fills objectId but not the Id field. Only setId sets Id and the digit-derived
 * integer that the push code uses as notification id and request code. The best-possible getters
 * choose a display name and a phone number for notifications and contacts.
 */
package de.zalratec.scanner.model;

import android.text.TextUtils;

import com.salesforce.androidsdk.smartsync.model.SalesforceObject;

import org.json.JSONObject;

public class Lead extends SalesforceObject {

    public static final String LEAD_SOUP = "leads";

    public static final String NAME = "Name";
    public static final String FIRST_NAME = "FirstName";
    public static final String LAST_NAME = "LastName";
    public static final String EMAIL = "Email";
    public static final String COMPANY = "Company";
    public static final String PHONE = "Phone";
    public static final String MOBILE_PHONE = "MobilePhone";
    public static final String STATUS = "Status";
    public static final String WEBSITE = "Website";
    public static final String PRODUCT_INTEREST = "ProductInterest__c";
    public static final String STREET = "Street";
    public static final String CITY = "City";
    public static final String POSTALCODE = "PostalCode";

    /**
     * Id comes first. The other names are the keys the constructor reads, but the constructor
     * stores "Id" only in the base objectId.
     */
    public static final String[] LEAD_FIELDS = {
            "Id", NAME, FIRST_NAME, LAST_NAME, COMPANY, PHONE, EMAIL,
            MOBILE_PHONE, STATUS, PRODUCT_INTEREST, WEBSITE, STREET, CITY, POSTALCODE
    };

    String Id;
    String Name;
    String FirstName;
    String LastName;
    String Company;
    String Phone;
    String Email;
    String MobilePhone;
    String Status;
    String ProductInterest__c;
    String Website;
    String Street;
    String City;
    String PostalCode;

    /**
     * Stays 0 until setId is called, because the constructor never sets it.
     */
    int IdWithDigits;

    /**
     * Final and set only by the constructor, so a Lead built from empty JSON reports all three as
     * false.
     */
    private final boolean isLocallyCreated;
    private final boolean isLocallyUpdated;
    private final boolean isLocallyDeleted;
    private final boolean isLocallyModified;

    public Lead(JSONObject leadJson) {
        super(leadJson);
        objectType = "Lead";
        objectId = leadJson.optString("Id");
        // Built from the raw values. A record with only a last name "Meyer" yields " Meyer", and
        // getName below ignores this value.
        name = leadJson.optString(FIRST_NAME) + " " + leadJson.optString(LAST_NAME);
        // From here on, fields read from JSON are never null, unlike fields later set from a push
        // payload.
        setFirstName(sanitizeText(leadJson.optString(FIRST_NAME)));
        setLastName(sanitizeText(leadJson.optString(LAST_NAME)));
        setName(sanitizeText(leadJson.optString(NAME)));
        setCompany(sanitizeText(leadJson.optString(COMPANY)));
        setPhone(sanitizeText(leadJson.optString(PHONE)));
        setMobilePhone(sanitizeText(leadJson.optString(MOBILE_PHONE)));
        setProductInterest__c(sanitizeText(leadJson.optString(PRODUCT_INTEREST)));
        setEmail(sanitizeText(leadJson.optString(EMAIL)));
        setStatus(sanitizeText(leadJson.optString(STATUS)));
        setWebsite(sanitizeText(leadJson.optString(WEBSITE)));
        setStreet(sanitizeText(leadJson.optString(STREET)));
        setCity(sanitizeText(leadJson.optString(CITY)));
        setPostalCode(sanitizeText(leadJson.optString(POSTALCODE)));

        isLocallyCreated = leadJson.optBoolean("__locally_created__");
        isLocallyDeleted = leadJson.optBoolean("__locally_deleted__");
        isLocallyUpdated = leadJson.optBoolean("__locally_updated__");
        // True when any of the three markers is set.
        isLocallyModified = isLocallyCreated || isLocallyUpdated || isLocallyDeleted;
    }

    public String getId() {
        return Id;
    }

    public void setId(String Id) {
        this.Id = Id;
        // Keeps only the digits, so "a1B2c3" becomes "123" and then 123. A null Id throws a
        // NullPointerException. An Id with no digits, or with digits above Integer.MAX_VALUE,
        // throws a NumberFormatException.
        this.IdWithDigits = Integer.parseInt(Id.replaceAll("\\D+",""));
    }

    public int getIdWithDigits() {
        return IdWithDigits;
    }

    public String getFirstName() {
        return FirstName;
    }

    public void setFirstName(String FirstName) {
        this.FirstName = FirstName;
    }

    public String getLastName() {
        return LastName;
    }

    public void setLastName(String LastName) {
        this.LastName = LastName;
    }

    @Override
    public String getName() {
        // Returns the value of the "Name" key, not the first-plus-last name composed in the
        // constructor.
        return Name;
    }

    @Override
    public void setName(String Name) {
        this.Name = Name;
    }

    public String getBestPossibleName() {
        // Last name first. "Meyer" and "Anna" give "Meyer Anna", and a null or empty first name
        // gives "Meyer " with a trailing space. A null last name throws a NullPointerException.
        return getLastName().concat(getFirstName() != null ? " " + getFirstName() : " ");
    }

    public String getCompany() {
        return Company;
    }

    public void setCompany(String Company) {
        this.Company = Company;
    }

    public String getPhone() {
        return Phone;
    }

    public void setPhone(String Phone) {
        this.Phone = Phone;
    }

    public String getMobilePhone() {
        return MobilePhone;
    }

    public void setMobilePhone(String MobilePhone) {
        this.MobilePhone = MobilePhone;
    }

    public String getBestPossiblePhoneNumber() {
        // The mobile number is preferred, empty strings count as absent, and null means neither
        // number exists, which callers use to decide whether to offer a call.
        if (getMobilePhone() != null && !getMobilePhone().isEmpty()) {
            return getMobilePhone();
        }
        if (getPhone() != null && !getPhone().isEmpty()) {
            return getPhone();
        }
        return null;
    }

    public String getEmail() {
        return Email;
    }

    public void setEmail(String Email) {
        this.Email = Email;
    }

    public String getStatus() {
        return Status;
    }

    public void setStatus(String Status) {
        this.Status = Status;
    }

    public String getProductInterest__c() {
        return ProductInterest__c;
    }

    public void setProductInterest__c(String ProductInterest__c) {
        this.ProductInterest__c = ProductInterest__c;
    }

    public String getWebsite() {
        return Website;
    }

    public void setWebsite(String Website) {
        this.Website = Website;
    }

    public String getStreet() {
        return Street;
    }

    public void setStreet(String Street) {
        this.Street = Street;
    }

    public String getPostalCode() {
        return PostalCode;
    }

    public void setPostalCode(String PostalCode) {
        this.PostalCode = PostalCode;
    }

    public String getCity() {
        return City;
    }

    public void setCity(String City) {
        this.City = City;
    }

    public boolean isLocallyModified() {
        return isLocallyModified;
    }

    public boolean isLocallyDeleted() {
        return isLocallyDeleted;
    }

    public boolean isLocallyCreated() {
        return isLocallyCreated;
    }

    private String sanitizeText(String value) {
        // Android's org.json optString returns the text "null" for a JSON null value, so that text
        // is treated like an empty value.
        return (TextUtils.isEmpty(value) || value.equals("null"))
                ? "" : value;
    }
}
