/*
 * Holds string settings in a HashMap and reads them back as strings or booleans.
 */
package com.lanrato.riversdk.core.model;

import java.util.HashMap;
import java.util.Map;

/**
 * String-keyed settings read by name, with optional defaults for absent keys.
 */
public class DataMap {
    private final Map<String, String> data = new HashMap<>();

    public void putAll(Map<String, String> values) {
        // A later value replaces an earlier one under the same key.
        data.putAll(values);
    }

    public String getStringData(String key) {
        return data.get(key);
    }

    public String getStringData(String key, String def) {
        String value = data.get(key);
        return value == null ? def : value;
    }

    public boolean getBoolData(String key) {
        return getBoolData(key, false);
    }

    public boolean getBoolData(String key, boolean def) {
        String value = data.get(key);
        // A missing or empty value gives def. Any other value is true only when it reads "true",
        // ignoring case, after trimming. So " TRUE " gives true, and "yes" gives false, not def.
        return value == null || value.length() == 0 ? def : Boolean.parseBoolean(value.trim());
    }

    @Override
    public String toString() {
        return data.toString();
    }
}
