package de.zalratec.scanner.utils.parser;

import org.apache.commons.lang3.StringUtils;

/**
 * Keeps the first line containing a street keyword until reset.
 */
public class StreetParser {
    private String street = "";

    /**
     * Looks for streets in a very static manner
     * @param lineToConsider A line which would be potentially containing street information.
     */
    public void consider(String lineToConsider) {
        // Once a street is found, every further line is ignored until reset.
        if (street.length() > 0) return;


        // Matches are case-insensitive substrings, so short keys like "Row", "Ave", "St." or "Weg"
        // also hit inside other words, e.g. "Tomorrow" contains "row". A null line matches
        // nothing.
        if (StringUtils.containsIgnoreCase(lineToConsider, "Str.") ||
            StringUtils.containsIgnoreCase(lineToConsider, "Straße") ||
            StringUtils.containsIgnoreCase(lineToConsider, "Strasse") ||
            StringUtils.containsIgnoreCase(lineToConsider, "St.") ||
            StringUtils.containsIgnoreCase(lineToConsider, "Weg") ||
            StringUtils.containsIgnoreCase(lineToConsider, "Gasse") ||
            StringUtils.containsIgnoreCase(lineToConsider, "Platz") ||
            StringUtils.containsIgnoreCase(lineToConsider, "Calle") ||
            StringUtils.containsIgnoreCase(lineToConsider, "Plaza") ||
            StringUtils.containsIgnoreCase(lineToConsider, "Avenida") ||
            StringUtils.containsIgnoreCase(lineToConsider, "Bulevar") ||
            StringUtils.containsIgnoreCase(lineToConsider, "Camino") ||
            StringUtils.containsIgnoreCase(lineToConsider, "Paseo de") ||
            StringUtils.containsIgnoreCase(lineToConsider, "Avenue") ||
            StringUtils.containsIgnoreCase(lineToConsider, "Ave") ||
            StringUtils.containsIgnoreCase(lineToConsider, "Court") ||
            StringUtils.containsIgnoreCase(lineToConsider, "Drive") ||
            StringUtils.containsIgnoreCase(lineToConsider, "Parkway") ||
            StringUtils.containsIgnoreCase(lineToConsider, "Road") ||
            StringUtils.containsIgnoreCase(lineToConsider, "PKWY") ||
            StringUtils.containsIgnoreCase(lineToConsider, "Boulevard") ||
            StringUtils.containsIgnoreCase(lineToConsider, "St ") ||
            StringUtils.containsIgnoreCase(lineToConsider, "Lane") ||
            StringUtils.containsIgnoreCase(lineToConsider, "Row"))
        {
            street = lineToConsider;
        }
    }

    /**
     * Resets this class to the default status
     */
    public void reset() {
        street = "";
    }

    /**
     * Returns the street, if found;
     * otherwise returns empty string.
     * @return a String containing the street name.
     */
    public String getStreet() {
        return street;
    }
}
