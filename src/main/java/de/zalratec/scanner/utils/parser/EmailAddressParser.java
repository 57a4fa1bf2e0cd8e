package de.zalratec.scanner.utils.parser;

/**
 * Holds at most one e-mail address at a time. The caller must reset it after reading a match.
 */
public class EmailAddressParser {
    private String emailAddress = "";

    /**
     * Looks for e-mail addresses in a very static manner
     * @param lineToConsider A word which would be potentially containing an e-mail address.
     * Note: the whole word must be the address: one @, a name before it and a dotted domain after it,
     * e.g. "max@example.de".
     */
    public void consider(String lineToConsider) {
        // Until reset, later words are ignored.
        if (this.emailAddress.length() > 0) return;

        if (lineToConsider.matches("[^@\\s]+@[^@\\s.]+(\\.[^@\\s.]+)+"))
            this.emailAddress = lineToConsider;
    }

    /**
     * Resets this class to the default status
     */
    public void reset() {
        this.emailAddress = "";
    }

    /**
     * Returns the e-mail address, if found;
     * otherwise returns empty string.
     * @return a String containing the e-mail address
     */
    public String getEmailAddress() {
        return this.emailAddress;
    }
}
