package com.lanrato.riversdk.core.constant;

import java.util.Arrays;
import java.util.List;

/**
 * Publish platforms (RiverSDK.PublishPlatform) whose purchases go through the store.
 */
public class PlatformConstants {
    public static final List<String> PLATFORMLIST = Arrays.asList("googlePlay", "oneStore");
}
