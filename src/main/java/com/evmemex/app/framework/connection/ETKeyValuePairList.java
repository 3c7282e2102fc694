package com.evmemex.app.framework.connection;

import android.graphics.Bitmap;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;

/**
 * Ordered request parameters. Keys may repeat; the lookups by key answer the first match.
 */
public class ETKeyValuePairList extends ArrayList<ETKeyValuePair> {

    public ETKeyValuePairList() {
        super();
    }

    public void add(String key, Object value) {
        add(new ETKeyValuePair(key, value));
    }

    public boolean contains(String key) {
        return get(key) != null;
    }

    /**
     * The first pair with this key, or null when there is none.
     */
    public ETKeyValuePair get(String key) {
        for (ETKeyValuePair pair : this) {
            if (pair.key != null && pair.key.equals(key)) {
                return pair;
            }
        }
        return null;
    }

    /**
     * True when a value has to go as a file part (multipart/form-data).
     */
    public boolean hasBinaryValue() {
        for (ETKeyValuePair pair : this) {
            if (pair.value instanceof File || pair.value instanceof Bitmap) {
                return true;
            }
        }
        return false;
    }

    /**
     * A JSON object {key: value, ...} in insertion order; numbers and booleans stay typed,
     * anything else is written as text, null as JSON null.
     */
    public String toJSONString() {
        JSONObject json = new JSONObject();
        for (ETKeyValuePair pair : this) {
            if (pair.key == null) continue;
            Object value = pair.value;
            if (value != null && !(value instanceof Number) && !(value instanceof Boolean)) {
                value = value.toString();
            }
            try {
                json.put(pair.key, value == null ? JSONObject.NULL : value);
            } catch (JSONException e) {
                // only non-finite doubles land here; leave them out
            }
        }
        return json.toString();
    }
}
