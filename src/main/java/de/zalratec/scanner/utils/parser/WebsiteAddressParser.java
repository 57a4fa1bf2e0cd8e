package de.zalratec.scanner.utils.parser;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds at most one website at a time. The caller must reset it after reading a match.
 */
public class WebsiteAddressParser {
    private String website = "";

    /**
     * Looks for websites in a very static manner
     * @param lineToConsider A line or word which would be potentially containing a website.
     * Note: the first word holding "www." or "http(s)://" is taken, e.g. "www.example.de" from
     * "Web: www.example.de". A word with an @ is an e-mail address and never a website.
     */
    public void consider(String lineToConsider) {
        // Until reset, later lines are ignored.
        if (this.website.length() > 0) return;

        for (String word : lineToConsider.trim().split("\\s+")) {
            if (!word.contains("@") && (StringUtils.containsIgnoreCase(word, "www.")
                    || StringUtils.containsIgnoreCase(word, "http://")
                    || StringUtils.containsIgnoreCase(word, "https://"))) {
                this.website = word;
                return;
            }
        }
    }

    /**
     * Resets this class to the default status
     */
    public void reset() {
        this.website = "";
    }

    /**
     * Returns the website, if found;
     * otherwise returns empty string.
     * @return a String containing the website
     */
    public String getWebsite() {
        return this.website;
    }
}
