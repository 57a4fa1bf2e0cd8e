/*
 * Removes one known label, such as Tel:, Fax: or Email:, from the start of a line, along with the
 * spaces after it.
 */
package de.zalratec.scanner.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Prefixes of phone, fax and e-mail lines
 */
public class PrefixRemover {

    String line;
    List<String> allPrefixes = new ArrayList<>();

    public PrefixRemover() {
        // Order matters here. Each prefix with a colon comes before its bare form, so Tel: 0123
        // loses the colon too and yields 0123 instead of : 0123.
        allPrefixes.add("Tel:");
        allPrefixes.add("Tel");
        allPrefixes.add("Fon:");
        allPrefixes.add("Fon");
        allPrefixes.add("Cell:");
        allPrefixes.add("Cell");
        allPrefixes.add("Phone:");
        allPrefixes.add("P:");
        allPrefixes.add("T:");
        allPrefixes.add("Fax:");
        allPrefixes.add("Fax");
        allPrefixes.add("F:");
        allPrefixes.add("Mobil:");
        allPrefixes.add("Mobile:");
        allPrefixes.add("M:");
        allPrefixes.add("Email:");
        allPrefixes.add("Email");
        allPrefixes.add("E:");
        allPrefixes.add("Mail:");
    }

    /**
     * Matching is case-sensitive, and lines without a listed prefix come back unchanged.
     */
    public String removePrefixes(String line){

        this.line = line;

        for (String prefix : allPrefixes)
            if (line.startsWith(prefix)) return line.substring(prefix.length()).replaceFirst("^ +", "");
        return line;
    }
}
