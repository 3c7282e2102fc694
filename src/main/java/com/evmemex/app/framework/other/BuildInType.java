package com.evmemex.app.framework.other;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Typed key/value store of settings sent by the server. A value is a String, a selection map
 * (id to description) or a list of such maps; later additions under the same key replace the
 * earlier value.
 */
public class BuildInType {

    private final Map<String, Object> mTypes = new HashMap<>();

    protected BuildInType() {
    }

    public synchronized void addType(String key, Object value) {
        if (key == null) return;
        mTypes.put(key, value);
    }

    public synchronized boolean hasValue(String key) {
        return key != null && mTypes.get(key) != null;
    }

    /**
     * The stored text parsed as a whole number, e.g. "15" or "15.0"; the default is returned
     * when the key is missing or its value is not a number.
     */
    public synchronized int getIntegerValue(String key, int defaultValue) {
        Object value = key == null ? null : mTypes.get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            try {
                return Integer.parseInt(text);
            } catch (NumberFormatException e) {
                try {
                    return (int) Double.parseDouble(text);
                } catch (NumberFormatException e2) {
                    return defaultValue;
                }
            }
        }
        return defaultValue;
    }

    /**
     * The stored text; the default is returned when the key is missing, holds a selection map
     * or list, or is empty or "null".
     */
    public synchronized String getStringValue(String key, String defaultValue) {
        Object value = key == null ? null : mTypes.get(key);
        if (value instanceof String) {
            String text = (String) value;
            if (text.length() == 0 || text.equals("null")) return defaultValue;
            return text;
        }
        return defaultValue;
    }

    /**
     * The selection map (id to description, in display order) stored under key, e.g. a
     * localized selection type such as "location"; null when the key is missing or holds no map.
     */
    @SuppressWarnings("unchecked")
    public synchronized Map<String, String> getMapValue(String key) {
        Object value = key == null ? null : mTypes.get(key);
        if (value instanceof Map) {
            return (Map<String, String>) value;
        }
        return null;
    }

    /**
     * A copy of the map ordered by key: numeric keys by value first (so "2" comes before "10"),
     * then the others alphabetically.
     */
    protected Map SortingMap(Map map) {
        if (map == null) return new LinkedHashMap();

        List<Object> keys = new ArrayList<Object>(map.keySet());
        Collections.sort(keys, new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                String s1 = String.valueOf(o1);
                String s2 = String.valueOf(o2);
                Long n1 = toNumber(s1);
                Long n2 = toNumber(s2);
                if (n1 != null && n2 != null) return n1.compareTo(n2);
                if (n1 != null) return -1;
                if (n2 != null) return 1;
                return s1.compareTo(s2);
            }
        });

        Map sorted = new LinkedHashMap();
        for (Object key : keys) {
            sorted.put(key, map.get(key));
        }
        return sorted;
    }

    private static Long toNumber(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
