package com.lanrato.riversdk.core.util;

import android.util.Pair;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the store's coded error messages: "[code]:text" as the billing client reports them, and
 * "[package][code]text" as they are shown.
 */
public class PurchaseMessageParser {
    private static final Pattern CODE_PATTERN = Pattern.compile("^\\[(.*?)\\]:(.*)$", Pattern.DOTALL);
    private static final Pattern PARTS_PATTERN = Pattern.compile("^\\[(.*?)\\]\\[(.*?)\\](.*)$", Pattern.DOTALL);

    /**
     * @return (code, text) of a "[code]:text" message, or null when msg has another form
     */
    public static Pair<String, String> matchPattern(String msg) {
        if (msg == null) {
            return null;
        }
        Matcher matcher = CODE_PATTERN.matcher(msg);
        return matcher.matches() ? new Pair<>(matcher.group(1), matcher.group(2)) : null;
    }

    /**
     * @return [package, code, text] of a "[package][code]text" message, or null when msg has
     * another form
     */
    public static List<String> splitMessage(String msg) {
        if (msg == null) {
            return null;
        }
        Matcher matcher = PARTS_PATTERN.matcher(msg);
        return matcher.matches() ? Arrays.asList(matcher.group(1), matcher.group(2), matcher.group(3)) : null;
    }
}
