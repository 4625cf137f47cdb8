package com.lanrato.riversdk.core.webveiew.model;

/**
 * One web resource to keep in the web cache: its url and the MIME type to serve it with.
 */
public class CacheEntry {

    private String url;

    private String type;

    public String getUrl() {
        return url;
    }

    public String getType() {
        return type;
    }
}
