/*
 * Copies a Bundle's entries into a String map for use as request parameters.
 */
package com.lanrato.riversdk.core.model;

import android.os.Bundle;

import java.util.HashMap;

/**
 * Request parameters: the string entries of a Bundle.
 */
public class RequestEntity extends HashMap<String, String> {

    public static RequestEntity obtain(Bundle bundle) {
        RequestEntity entity = new RequestEntity();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                // Null values are dropped, and others become their String.valueOf form, so an int
                // 5 becomes "5". A null bundle gives an empty entity.
                if (value != null) {
                    entity.put(key, String.valueOf(value));
                }
            }
        }
        return entity;
    }
}
