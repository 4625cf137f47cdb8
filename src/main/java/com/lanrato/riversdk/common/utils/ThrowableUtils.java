/*
 * Renders a throwable's full stack trace, causes included, into one String for logging; a null
 * throwable gives an empty string.
 */
package com.lanrato.riversdk.common.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ThrowableUtils {

    public static String getStackTraceString(Throwable e) {
        if (e == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        e.printStackTrace(printWriter);
        printWriter.flush();
        return writer.toString();
    }
}
