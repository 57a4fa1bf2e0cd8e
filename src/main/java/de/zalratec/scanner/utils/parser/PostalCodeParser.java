package de.zalratec.scanner.utils.parser;

/**
 * Keeps the first word that is a postal code until reset.
 */
public class PostalCodeParser {
    private String zip = "";

    /**
     * Looks for postal codes in a very static manner
     * @param lineToConsider A word which would be potentially a postal code.
     * Note: a postal code is a word of five digits, possibly followed by a comma, e.g. "10115,".
     * The comma is kept; the caller strips it.
     */
    public void consider(String lineToConsider) {
        // Once a postal code is found, every further word is ignored until reset.
        if (zip.length() > 0) return;

        if (lineToConsider.matches("\\d{5},?"))
            zip = lineToConsider;
    }

    /**
     * Resets this class to the default status
     */
    public void reset() {
        zip = "";
    }

    /**
     * Returns the postal code, if found;
     * otherwise returns empty string.
     * @return a String containing the postal code
     */
    public String getZip() {
        return zip;
    }
}
