package com.evmemex.app.framework.connection;

/**
 * One request parameter. value may be a String, a number, a Boolean, a java.io.File, an
 * android.graphics.Bitmap or null (null values are not sent).
 */
public class ETKeyValuePair {
    public String key;
    public Object value;

    public ETKeyValuePair(String key, Object value) {
        this.key = key;
        this.value = value;
    }
}
