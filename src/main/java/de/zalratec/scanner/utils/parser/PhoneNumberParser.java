package de.zalratec.scanner.utils.parser;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds at most one number at a time. The caller must reset it after reading a match.
 */
public class PhoneNumberParser {
    private String phoneNumber = "";
    boolean isMobile = false;

    /**
     * Looks for phone numbers in a very static manner
     * @param lineToConsider A line which would be potentially containing phone number information.
     * Note: Ideally only Strings containing one phone number are passed
     */
    public void consider(String lineToConsider) {
        // Until reset, later lines change neither the number nor the mobile flag.
        if (this.phoneNumber.length() > 0) return;

        // some mobile phone indication
        if (StringUtils.containsIgnoreCase(lineToConsider, "M") || StringUtils.containsIgnoreCase(lineToConsider, "C"))
            isMobile = true;
        else
            isMobile = false;

        // Remember the plus sign, because the digit filter below removes it.
        boolean hadPlus = lineToConsider.contains("+");

        // get rid of FAX number
        int faxIndex = StringUtils.indexOfIgnoreCase(lineToConsider, "Fax");
        if (faxIndex != -1)
            lineToConsider = lineToConsider.substring(0, faxIndex);

        // get rid of text
        lineToConsider = lineToConsider.replaceAll("[^\\d]", "");
        // re-add + to string if it was removed
        if (hadPlus)
            lineToConsider = "+" + lineToConsider;

        // At least 8 characters are required, and a re-added plus sign counts toward them, e.g.
        // "+1234567" is accepted.
        if (lineToConsider.length() == 0 || lineToConsider.length() < 8) return;
        else this.phoneNumber = lineToConsider;
    }

    /**
     * Resets this class to the default status
     */
    public void reset() {
        this.phoneNumber = "";
        this.isMobile = false;
    }

    /**
     * Returns the phone number, if found;
     * otherwise returns empty string.
     * @return a String containing the phone number
     */
    public String getPhoneNumber() {
        return this.phoneNumber;
    }

    /**
     * Returns true, if mobile number
     * @return whether the found number looks like a mobile number
     */
    public boolean isMobile() {
        return isMobile;
    }
}
