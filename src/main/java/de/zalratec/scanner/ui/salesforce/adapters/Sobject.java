package de.zalratec.scanner.ui.salesforce.adapters;

/**
 * Holds one record's Id, Name and attributes; GenericSobjectAdapter shows the name and the
 * attributes' type in each row, and SoslResult collects these records in a list.
 */
public class Sobject {

    public String Id;
    public String Name;
    public Attribute attributes;

    public String getId() {
        return Id;
    }

    public void setId(String id) {
        this.Id= id;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        this.Name = name;
    }

    public Attribute getAttributes() {
        return attributes;
    }

    public void setAttributes(Attribute attributes) {
        this.attributes = attributes;
    }
}
