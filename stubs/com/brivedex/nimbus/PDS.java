/*
 * Stand-in for the Nimbus SDK's PDS: a bag of typed values by key. A null value is not stored.
 */
package com.brivedex.nimbus;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

public class PDS {

    private final Map<String, Object> values = new LinkedHashMap<String, Object>();

    public void put(String key, Object value) {
        if (null != value) {
            values.put(key, value);
        }
    }

    public Object get(String key) {
        return values.get(key);
    }

    public Enumeration<String> keys() {
        return Collections.enumeration(values.keySet());
    }

    public String getString(String key) throws NimException {
        return String.valueOf(value(key));
    }

    public String getString(String key, String defaultValue) {
        return values.containsKey(key) ? String.valueOf(values.get(key)) : defaultValue;
    }

    public int getInt(String key) throws NimException {
        return (Integer) value(key);
    }

    public int getInt(String key, int defaultValue) {
        return values.containsKey(key) ? (Integer) values.get(key) : defaultValue;
    }

    public PDS getPDS(String key) throws NimException {
        return (PDS) value(key);
    }

    public byte[] getBytes(String key) throws NimException {
        return (byte[]) value(key);
    }

    private Object value(String key) throws NimException {
        if (!values.containsKey(key)) {
            throw new NimException(4, "no value for " + key);
        }
        return values.get(key);
    }
}
