package de.zalratec.scanner.utils.parser;

import org.apache.commons.lang3.StringUtils;

import java.util.regex.Pattern;

/**
 * Keeps the first line that contains a legal-form marker. There is no reset, so one instance
 * yields at most one company.
 */
public class CompanyParser {

    private String company = "";

    /**
     * Tries to find the company in a very static manner
     * @param lineToConsider A line which would be potentially containing company information.
     */
    public void consider(String lineToConsider) {
        // Once a company is found, every further line is ignored.
        if (company.length() > 0) return;

        // look for common legal form suffixes; short ones only as words of their own, so that
        // e.g. "Manager" does not count for "AG"
        if (StringUtils.containsIgnoreCase(lineToConsider, "Corporation") ||
                containsWord(lineToConsider, "LP") ||
                containsWord(lineToConsider, "LLC") ||
                containsWord(lineToConsider, "Ltd") ||
                containsWord(lineToConsider, "Corp") ||
                containsWord(lineToConsider, "Inc") ||
                containsWord(lineToConsider, "S.A.") ||
                containsWord(lineToConsider, "S.L.") ||
                containsWord(lineToConsider, "S.A.D.") ||
                containsWord(lineToConsider, "S.Cra.") ||
                containsWord(lineToConsider, "e.K.") ||
                containsWord(lineToConsider, "e.V.") ||
                containsWord(lineToConsider, "OHG") ||
                containsWord(lineToConsider, "KG") ||
                StringUtils.containsIgnoreCase(lineToConsider, "GmbH & Co") ||
                containsWord(lineToConsider, "AG") ||
                StringUtils.containsIgnoreCase(lineToConsider, "& Co") ||
                StringUtils.containsIgnoreCase(lineToConsider, "Stiftung") ||
                containsWord(lineToConsider, "GbR")) {
            company = lineToConsider;
        }
    }

    /**
     * @return whether the line holds the form, in any case, with no letter right before or after.
     */
    private static boolean containsWord(String line, String form) {
        return Pattern.compile("(?<!\\p{L})" + Pattern.quote(form) + "(?!\\p{L})",
                Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(line).find();
    }

    /**
     * Returns the company, if found;
     * otherwise returns empty string.
     * @return a String containing the company name.
     */
    public String getCompany() {
        return company;
    }
}
