package de.zalratec.scanner.ui.salesforce.adapters;

/**
 * The "attributes" of a search record: its object type and its REST URL. Filled by gson; either
 * field stays null when the record has none.
 */
public class Attribute {

    public String type;
    public String url;

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }
}
