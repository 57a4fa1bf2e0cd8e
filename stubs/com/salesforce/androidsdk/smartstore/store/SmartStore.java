/*
 * Stand-in for the Salesforce Mobile SDK's SmartStore (com.salesforce.androidsdk.smartstore.store),
 * which cannot be had here. It keeps each soup as a JSON file in the user's store directory, not in
 * SQLite. Only the members the app and the sync stand-in call.
 */
package com.salesforce.androidsdk.smartstore.store;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One user's store of soups. A soup holds JSON entries, each stamped with its _soupEntryId and
 * _soupLastModifiedDate. Entries handed out are copies; changes are kept through create, upsert
 * and delete.
 */
public class SmartStore {

    public static final String SOUP_ENTRY_ID = "_soupEntryId";
    public static final String SOUP_LAST_MODIFIED_DATE = "_soupLastModifiedDate";

    private static final String SOUP_FILE_SUFFIX = ".json";

    private final File directory;
    private final Map<String, Soup> soups = new HashMap<>();

    /**
     * A soup in memory: its index specs, the next entry id and its entries by id.
     */
    private static class Soup {
        JSONArray indexSpecs;
        long nextEntryId = 1;
        final Map<Long, JSONObject> entries = new LinkedHashMap<>();
    }

    /**
     * A store that is not what the caller expects, such as a missing soup.
     */
    public static class SmartStoreException extends RuntimeException {

        public SmartStoreException(String message) {
            super(message);
        }
    }

    /**
     * Opens the store kept in a directory, reading the soups already there.
     *
     * @param directory Directory of the soup files.
     */
    public SmartStore(File directory) {
        this.directory = directory;
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            if (!name.endsWith(SOUP_FILE_SUFFIX)) {
                continue;
            }
            try {
                JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()),
                        StandardCharsets.UTF_8));
                Soup soup = new Soup();
                soup.indexSpecs = json.getJSONArray("indexes");
                soup.nextEntryId = json.getLong("nextEntryId");
                JSONArray entries = json.getJSONArray("entries");
                for (int i = 0; i < entries.length(); i++) {
                    JSONObject entry = entries.getJSONObject(i);
                    soup.entries.put(entry.getLong(SOUP_ENTRY_ID), entry);
                }
                soups.put(name.substring(0, name.length() - SOUP_FILE_SUFFIX.length()), soup);
            } catch (IOException | JSONException e) {
                throw new SmartStoreException("Cannot read soup file " + file + ": " + e);
            }
        }
    }

    /**
     * Creates a soup unless it exists.
     *
     * @param soupName Soup name.
     * @param indexSpecs The soup's indexes, as {"path", "type"} objects.
     */
    public synchronized void registerSoup(String soupName, JSONArray indexSpecs) {
        if (hasSoup(soupName)) {
            return;
        }
        Soup soup = new Soup();
        soup.indexSpecs = indexSpecs;
        soups.put(soupName, soup);
        save(soupName);
    }

    public synchronized boolean hasSoup(String soupName) {
        return soups.containsKey(soupName);
    }

    /**
     * Stores a new entry.
     *
     * @return a copy of the stored entry, with its _soupEntryId.
     */
    public synchronized JSONObject create(String soupName, JSONObject soupElt) throws JSONException {
        return store(soupName, soup(soupName).nextEntryId++, soupElt);
    }

    /**
     * Replaces the entry with the element's _soupEntryId, or creates one when it has none.
     */
    public synchronized JSONObject upsert(String soupName, JSONObject soupElt) throws JSONException {
        return upsert(soupName, soupElt, SOUP_ENTRY_ID);
    }

    /**
     * Replaces the entry whose externalIdPath has the element's value there, or creates one when
     * there is none.
     *
     * @return a copy of the stored entry.
     */
    public synchronized JSONObject upsert(String soupName, JSONObject soupElt, String externalIdPath)
            throws JSONException {
        Soup soup = soup(soupName);
        long id = -1;
        if (SOUP_ENTRY_ID.equals(externalIdPath)) {
            if (soupElt.has(SOUP_ENTRY_ID)) {
                id = soupElt.getLong(SOUP_ENTRY_ID);
                if (!soup.entries.containsKey(id)) {
                    throw new SmartStoreException("Soup entry " + id + " of " + soupName
                            + " does not exist");
                }
            }
        } else {
            id = lookupSoupEntryId(soupName, externalIdPath, soupElt.optString(externalIdPath));
        }
        if (id == -1) {
            return create(soupName, soupElt);
        }
        return store(soupName, id, soupElt);
    }

    /**
     * Keeps a copy of the element as the soup's entry with the given id.
     *
     * @return a copy of the stored entry.
     */
    private JSONObject store(String soupName, long id, JSONObject soupElt) throws JSONException {
        JSONObject entry = new JSONObject(soupElt.toString());
        entry.put(SOUP_ENTRY_ID, id);
        entry.put(SOUP_LAST_MODIFIED_DATE, System.currentTimeMillis());
        soup(soupName).entries.put(id, entry);
        save(soupName);
        return new JSONObject(entry.toString());
    }

    /**
     * @return copies of the entries with the given ids that exist.
     */
    public synchronized JSONArray retrieve(String soupName, Long... soupEntryIds)
            throws JSONException {
        Soup soup = soup(soupName);
        JSONArray result = new JSONArray();
        for (Long id : soupEntryIds) {
            JSONObject entry = soup.entries.get(id);
            if (entry != null) {
                result.put(new JSONObject(entry.toString()));
            }
        }
        return result;
    }

    /**
     * @return the _soupEntryId of the first entry whose fieldPath equals fieldValue, or -1.
     */
    public synchronized long lookupSoupEntryId(String soupName, String fieldPath, String fieldValue) {
        for (Map.Entry<Long, JSONObject> entry : soup(soupName).entries.entrySet()) {
            if (matches(entry.getValue(), fieldPath, fieldValue)) {
                return entry.getKey();
            }
        }
        return -1;
    }

    /**
     * Removes the entries with the given ids.
     */
    public synchronized void delete(String soupName, Long... soupEntryIds) {
        Soup soup = soup(soupName);
        for (Long id : soupEntryIds) {
            soup.entries.remove(id);
        }
        save(soupName);
    }

    /**
     * Runs a query and returns one page of it.
     *
     * @param querySpec The query.
     * @param pageIndex Index of the page, from 0.
     * @return copies of the entries on that page.
     */
    public synchronized JSONArray query(QuerySpec querySpec, int pageIndex) throws JSONException {
        Soup soup = soups.get(querySpec.soupName);
        if (soup == null) {
            throw new SmartSqlHelper.SmartSqlException("Soup: " + querySpec.soupName
                    + " does not exist");
        }
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject entry : soup.entries.values()) {
            if (querySpec.path == null || matches(entry, querySpec.path, querySpec.matchKey)) {
                found.add(entry);
            }
        }
        if (querySpec.orderPath != null) {
            final String orderPath = querySpec.orderPath;
            Comparator<JSONObject> comparator = new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject a, JSONObject b) {
                    String x = value(a, orderPath);
                    String y = value(b, orderPath);
                    if (x == null || y == null) {
                        return x == null ? (y == null ? 0 : -1) : 1;
                    }
                    return x.compareTo(y);
                }
            };
            Collections.sort(found, querySpec.order == QuerySpec.Order.descending
                    ? Collections.reverseOrder(comparator) : comparator);
        }
        JSONArray page = new JSONArray();
        int start = pageIndex * querySpec.pageSize;
        for (int i = start; i < found.size() && i < start + querySpec.pageSize; i++) {
            page.put(new JSONObject(found.get(i).toString()));
        }
        return page;
    }

    private Soup soup(String soupName) {
        Soup soup = soups.get(soupName);
        if (soup == null) {
            throw new SmartStoreException("Soup: " + soupName + " does not exist");
        }
        return soup;
    }

    private static boolean matches(JSONObject entry, String path, String value) {
        String actual = value(entry, path);
        return actual != null && actual.equals(value);
    }

    /**
     * @return the entry's value at path as text, or null when it has none.
     */
    private static String value(JSONObject entry, String path) {
        Object value = entry.opt(path);
        return value == null || value == JSONObject.NULL ? null : String.valueOf(value);
    }

    /**
     * Writes a soup to its file, through a temporary file so a reader never sees half of it.
     */
    private void save(String soupName) {
        Soup soup = soups.get(soupName);
        try {
            JSONObject json = new JSONObject();
            json.put("indexes", soup.indexSpecs);
            json.put("nextEntryId", soup.nextEntryId);
            json.put("entries", new JSONArray(soup.entries.values()));
            directory.mkdirs();
            File file = new File(directory, soupName + SOUP_FILE_SUFFIX);
            File temp = new File(directory, soupName + SOUP_FILE_SUFFIX + ".tmp");
            try (FileOutputStream out = new FileOutputStream(temp)) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (!temp.renameTo(file)) {
                throw new IOException("rename failed");
            }
        } catch (IOException | JSONException e) {
            throw new SmartStoreException("Cannot write soup " + soupName + ": " + e);
        }
    }
}
