package com.lanrato.riversdk.global.model;

/**
 * One platform's binding: its short code ("gp", "fb", ...), the bound account and its name.
 */
public class PlatBindInfo {

    private final String platform;
    private final String id;
    private final String name;

    public PlatBindInfo(String platform, String id, String name) {
        this.platform = platform;
        this.id = id;
        this.name = name;
    }
}
