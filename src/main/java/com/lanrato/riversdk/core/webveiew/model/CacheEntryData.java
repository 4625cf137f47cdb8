package com.lanrato.riversdk.core.webveiew.model;

import java.util.List;

/**
 * The "webview_op/pull" answer: the pages to preload, the preload switch (1 = on) and the
 * resources to cache.
 */
public class CacheEntryData {

    private List<String> htmls;

    private int preload;

    private List<CacheEntry> lists;

    public List<String> getHtmls() {
        return htmls;
    }

    public void setHtmls(List<String> htmls) {
        this.htmls = htmls;
    }

    public int getPreload() {
        return preload;
    }

    public List<CacheEntry> getLists() {
        return lists;
    }
}
