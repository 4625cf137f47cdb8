/*
 * Wraps one Bundle that callers fill with strings, ints or another bundle and read back as
 * strings.
 */
package com.lanrato.riversdk.core.model;

import android.os.Bundle;

/**
 * Parameters handed between SDK screens and managers, kept in a Bundle.
 */
public class DataBundle {
    private final Bundle data = new Bundle();

    public void putStringData(String key, String value) {
        data.putString(key, value);
    }

    public void putIntData(String key, int value) {
        data.putInt(key, value);
    }

    public void putBundle(Bundle bundle) {
        // A null bundle is ignored; keys already present are overwritten by the added bundle's
        // values.
        if (bundle != null) {
            data.putAll(bundle);
        }
    }

    public String getStringData(String key) {
        // Returns null when the key is absent or holds a non-String value.
        return data.getString(key);
    }

    public String getStringData(String key, String def) {
        return data.getString(key, def);
    }

    public Bundle getData() {
        return data;
    }
}
