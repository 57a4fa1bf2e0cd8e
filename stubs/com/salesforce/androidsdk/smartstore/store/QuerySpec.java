/*
 * Stand-in for the Salesforce Mobile SDK's QuerySpec (com.salesforce.androidsdk.smartstore.store),
 * which cannot be had here. Only the two kinds of query the app builds.
 */
package com.salesforce.androidsdk.smartstore.store;

/**
 * A query of one soup: all entries, or those whose path equals a key; sorted by an order path,
 * read a page at a time.
 */
public class QuerySpec {

    /**
     * Sort order.
     */
    public enum Order {
        ascending, descending
    }

    public final String soupName;
    /**
     * Path compared with matchKey; null for a query of all entries.
     */
    public final String path;
    public final String matchKey;
    /**
     * Path the entries are sorted by; null keeps the order they were stored in.
     */
    public final String orderPath;
    public final Order order;
    public final int pageSize;

    private QuerySpec(String soupName, String path, String matchKey, String orderPath, Order order,
                      int pageSize) {
        this.soupName = soupName;
        this.path = path;
        this.matchKey = matchKey;
        this.orderPath = orderPath;
        this.order = order;
        this.pageSize = pageSize;
    }

    /**
     * Query of all entries of a soup.
     */
    public static QuerySpec buildAllQuerySpec(String soupName, String orderPath, Order order,
                                              int pageSize) {
        return new QuerySpec(soupName, null, null, orderPath, order, pageSize);
    }

    /**
     * Query of the entries whose path equals exactMatchKey.
     */
    public static QuerySpec buildExactQuerySpec(String soupName, String path, String exactMatchKey,
                                                String orderPath, Order order, int pageSize) {
        return new QuerySpec(soupName, path, exactMatchKey, orderPath, order, pageSize);
    }
}
