package de.zalratec.scanner.ui.salesforce.adapters;

import java.util.List;

/**
 * Wraps the searchRecords list of Sobject records, the same list type that GenericSobjectAdapter
 * displays.
 */
public class SoslResult {

    public List<Sobject> searchRecords;

    public List<Sobject> getSearchRecords() {
        return searchRecords;
    }

    public void setSearchRecords(List<Sobject> searchRecords) {
        this.searchRecords = searchRecords;
    }
}
