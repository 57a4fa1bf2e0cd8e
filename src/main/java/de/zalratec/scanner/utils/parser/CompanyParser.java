package de.zalratec.scanner.utils.parser;

import org.apache.commons.lang3.StringUtils;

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

        // look for common legal form suffixes
        if (StringUtils.containsIgnoreCase(lineToConsider, "Corporation") ||
                StringUtils.containsIgnoreCase(lineToConsider, "LP") ||
                StringUtils.containsIgnoreCase(lineToConsider, "LLC") ||
                StringUtils.containsIgnoreCase(lineToConsider, "Ltd") ||
                StringUtils.containsIgnoreCase(lineToConsider, "Corp") ||
                StringUtils.containsIgnoreCase(lineToConsider, "Inc") ||
                StringUtils.containsIgnoreCase(lineToConsider, "S.A.") ||
                StringUtils.containsIgnoreCase(lineToConsider, "S.L.") ||
                StringUtils.containsIgnoreCase(lineToConsider, "S.A.D.") ||
                StringUtils.containsIgnoreCase(lineToConsider, "S.Cra.") ||
                StringUtils.containsIgnoreCase(lineToConsider, "e.K.") ||
                StringUtils.containsIgnoreCase(lineToConsider, "e.V.") ||
                StringUtils.containsIgnoreCase(lineToConsider, "OHG") ||
                StringUtils.containsIgnoreCase(lineToConsider, "KG") ||
                StringUtils.containsIgnoreCase(lineToConsider, "GmbH & Co") ||
                StringUtils.containsIgnoreCase(lineToConsider, "AG") ||
                StringUtils.containsIgnoreCase(lineToConsider, "& Co") ||
                StringUtils.containsIgnoreCase(lineToConsider, "Stiftung") ||
                StringUtils.containsIgnoreCase(lineToConsider, "GbR")) {
            company = lineToConsider;
        }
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
