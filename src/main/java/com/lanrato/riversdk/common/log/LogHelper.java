/*
 * Static logging facade. Each v/d/i/w/e/json/xml call goes through printLog, which takes the tag
 * from the caller's stack frame when none is given, formats the objects and prepends a
 * "[thread:tag]" header. print then splits the text into chunks of at most 4000 characters. The
 * shared DEBUG flag picks the output: DebugLogWriter in debug mode, LogFileManager otherwise, and
 * init prepares LogFileManager only in non-debug mode. JSON messages skip chunking and go to
 * JsonLogWriter. A non-empty LOG_TAG replaces the per-call tag as the output tag.
 */
package com.lanrato.riversdk.common.log;

import android.content.Context;

import com.lanrato.riversdk.common.log.writer.DebugLogWriter;
import com.lanrato.riversdk.common.log.writer.JsonLogWriter;
import com.lanrato.riversdk.common.log.file.LogFileManager;
import com.lanrato.riversdk.common.utils.StringUtils;
import com.lanrato.riversdk.common.utils.ThrowableUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

/**
 * Log工具类
 */
public final class LogHelper {
    /**
     * Level codes handed to the writers. JSON is private and used only for routing in printLog.
     * XML has no special handling and reaches print as level 7.
     */
    public static final int V = 1;
    public static final int D = 2;
    public static final int I = 3;
    public static final int W = 4;
    public static final int E = 5;
    private static final int JSON = 6;
    private static final int XML = 7;

    /**
     * Output tag for every routed message whenever it is non-empty. The per-call or derived tag
     * then shows only in the header.
     */
    public static String LOG_TAG = "RiverSDKLog";
    private static final int MAX_LENGTH = 4000;

    /**
     * Starts true, so messages go to DebugLogWriter until init or setDebugable changes it. Only
     * init calls LogFileManager.init, and only when isDebug is false.
     */
    private static boolean DEBUG = true;

    private static final String NULL_TIPS = "Log with null object";
    private static final String NULL = "null";
    private static final String DEFAULT_MESSAGE = "execute";
    private static final String PARAM = "Param";

    /**
     * Depth of the caller's frame in the stack trace. The printLog path has one more LogHelper
     * frame than printStackTrace, which is why it uses 5 and printStackTrace uses 4.
     */
    private static final int STACK_TRACE_INDEX_5 = 5;
    private static final int STACK_TRACE_INDEX_4 = 4;

    private static final String SUFFIX = ".java";
    public static final char[] LOGLEVEL = new char[]{'V', 'D', 'I', 'W', 'E'};

    public static final String LINE_SEPARATOR = System.getProperty("line.separator");
    private static final String FILE_SEPARATOR = System.getProperty("file.separator");

    /**
     * Sets the output tag and mode. Non-debug mode also prepares LogFileManager with the
     * application context.
     */
    public static void init(Context context, String logTag, boolean isDebug) {
        LOG_TAG = logTag;
        if (isDebug) {
            DEBUG = true;
        } else {
            DEBUG = false;
            LogFileManager.init(context.getApplicationContext());
        }
    }

    public static void setDebugable(boolean isOpen) {
        DEBUG = isOpen;
    }

    public static void v() {
        printLog(V, null, DEFAULT_MESSAGE);
    }

    public static void v(String message) {
        printLog(V, null, message);
    }

    public static void v(String tag, String message) {
        printLog(V, tag, message);
    }

    public static void v(String tag, Object... objects) {
        printLog(V, tag, objects);
    }

    public static void d() {
        printLog(D, null, DEFAULT_MESSAGE);
    }

    public static void d(String message) {
        printLog(D, null, message);
    }

    public static void d(String tag, String message) {
        printLog(D, tag, message);
    }

    public static void d(String tag, Object... objects) {
        printLog(D, tag, objects);
    }

    public static void i() {
        printLog(I, null, DEFAULT_MESSAGE);
    }

    public static void i(String info) {
        printLog(I, null, info);
    }

    public static void i(String tag, String info) {
        printLog(I, tag, info);
    }

    public static void i(String tag, Object... objects) {
        printLog(I, tag, objects);
    }

    public static void w() {
        printLog(W, null, DEFAULT_MESSAGE);
    }

    public static void w(String message) {
        printLog(W, null, message);
    }

    public static void w(String tag, String message) {
        printLog(W, tag, message);
    }

    public static void w(String tag, Object... objects) {
        printLog(W, tag, objects);
    }

    public static void e() {
        printLog(E, null, DEFAULT_MESSAGE);
    }

    /**
     * Logs the exception's full stack trace text at error level.
     */
    public static void exception(String tag, Exception e) {
        printLog(E, tag, ThrowableUtils.getStackTraceString(e));
    }

    public static void e(String message) {
        printLog(E, null, message);
    }

    public static void e(String tag, String message) {
        printLog(E, tag, message);
    }

    public static void e(String tag, Object... objects) {
        printLog(E, tag, objects);
    }

    public static void json(String tag, String jsonFormat) {
        printLog(JSON, tag, jsonFormat);
    }

    public static void xml(String tag, String xmlFormat) {
        printLog(XML, tag, xmlFormat);
    }


    /**
     * <p>用于输出网络访问日志</p>
     */
    public static void net(int logLevel, String tag, String msg) {
        // Calls print directly, so no header is added and the given tag is used as is, even when
        // LOG_TAG is set.
        print(logLevel, tag, msg);
    }

    /**
     * <p>用于输出路由日志</p>
     */
    public static void router(int logLevel, String tag, String msg) {
        print(logLevel, tag, msg);
    }

    /**
     * 获取到堆栈信息
     */
    public static void printStackTrace() {
        // Stack dumps are produced only in debug mode.
        if (!DEBUG) {
            return;
        }
        Throwable tx = new Throwable();
        StringWriter strWriter = new StringWriter();
        PrintWriter pWriter = new PrintWriter(strWriter);
        tx.printStackTrace(pWriter);
        pWriter.flush();
        String allStackInfo = strWriter.toString();
        // Splits on the newline-tab that comes before each "at" line, so the first piece holds the
        // Throwable's own line.
        String[] stackInfos = allStackInfo.split("\\n\\t");
        StringBuilder builder = new StringBuilder();
        builder.append("\n");
        // 过滤掉LogHelper自身的调用栈
        for (String stackInfo : stackInfos) {
            // Drops LogHelper's own frames so the dump begins at the caller.
            if (!stackInfo.contains("at com.lanrato.riversdk.common.log.LogHelper")) {
                builder.append(stackInfo).append("\n");
            }
        }
        String[] content = wrapperContent(STACK_TRACE_INDEX_4, null, builder.toString());
        String tag = content[0];
        String msg = content[1];
        String headString = content[2];
        // Goes back through printLog with the resolved tag, which adds a second header built from
        // that tag in front of this one.
        printLog(D, tag, headString + msg);
    }

    private static void printLog(int logLevel, String tag, Object... objects) {
        String[] contents = wrapperContent(STACK_TRACE_INDEX_5, tag, objects);
        String realTag = contents[0];
        String msg = contents[1];
        String headString = contents[2];

        // JSON is passed to JsonLogWriter with the header kept separate and without chunking.
        // Every other level, XML included, goes through print.
        if (logLevel != JSON) {
            print(logLevel, realTag, headString + msg);
        } else {
            JsonLogWriter.print(realTag, msg, headString);
        }
    }

    /**
     * 返回 [日志tag, 日志内容, 线程与类名前缀]
     */
    private static String[] wrapperContent(int stackTraceIndex, String tag, Object... objects) {
        // With no tag, the caller's class becomes the tag. For example, com.example.Foo$1 is split
        // on dots to Foo$1.java, then cut at "$" to Foo.java.
        if (StringUtils.isEmpty(tag)) {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            StackTraceElement targetElement = stackTrace[stackTraceIndex];
            String className = targetElement.getClassName();
            String[] classNameInfo = className.split("\\.");
            if (classNameInfo.length > 0) {
                className = classNameInfo[classNameInfo.length - 1] + SUFFIX;
            }

            if (className.contains("$")) {
                className = className.split("\\$")[0] + SUFFIX;
            }

            tag = className;
        }

        String realTag = StringUtils.isNotEmpty(LOG_TAG) ? LOG_TAG : tag;
        // Only a null varargs array gives NULL_TIPS. A single null String arrives as a one-element
        // array and prints as "null".
        String msg = objects == null ? NULL_TIPS : getObjectsString(objects);
        String headString = "[" + Thread.currentThread().getName() + ":" + tag + "] ";
        String[] results = new String[3];
        results[0] = realTag;
        results[1] = msg;
        results[2] = headString;
        return results;
    }

    private static String getObjectsString(Object... objects) {
        // Several objects are listed as "Param[0] = …" lines after a leading newline. One object
        // prints alone, and an empty array prints "null".
        if (objects.length > 1) {
            StringBuilder builder = new StringBuilder();
            builder.append("\n");
            for (int i = 0; i < objects.length; i++) {
                Object object = objects[i];
                builder.append(PARAM).append("[").append(i).append("]").append(" = ").append(object2String(object)).append("\n");
            }
            return builder.toString();
        } else if (objects.length == 1) {
            return object2String(objects[0]);
        } else {
            return NULL;
        }
    }

    private static String object2String(Object object) {
        if (object == null) {
            return NULL;
        }
        // Object arrays use deepToString so nested arrays show their contents. Primitive arrays
        // use the matching Arrays.toString.
        if (object.getClass().isArray()) {
            return array2String(object);
        }
        return object.toString();
    }

    private static String array2String(Object object) {
        if (object instanceof Object[]) {
            return Arrays.deepToString((Object[]) object);
        } else if (object instanceof boolean[]) {
            return Arrays.toString((boolean[]) object);
        } else if (object instanceof byte[]) {
            return Arrays.toString((byte[]) object);
        } else if (object instanceof char[]) {
            return Arrays.toString((char[]) object);
        } else if (object instanceof double[]) {
            return Arrays.toString((double[]) object);
        } else if (object instanceof float[]) {
            return Arrays.toString((float[]) object);
        } else if (object instanceof int[]) {
            return Arrays.toString((int[]) object);
        } else if (object instanceof long[]) {
            return Arrays.toString((long[]) object);
        } else if (object instanceof short[]) {
            return Arrays.toString((short[]) object);
        }
        return object + "can't convert to array string!";
    }

    /**
     * 按MAX_LENGTH分段输出日志内容
     */
    private static void print(int logLevel, String tag, String msg) {
        // Example: 9000 characters gives countOfSub 2, so it prints 0–4000, then 4000–8000, then
        // the 1000-character rest. An exact multiple such as 8000 ends with an empty chunk.
        int length = msg.length();
        int countOfSub = length / MAX_LENGTH;
        if (countOfSub > 0) {
            int index = 0;
            for (int i = 0; i < countOfSub; i++) {
                String sub = msg.substring(index, index + MAX_LENGTH);
                printMsg(logLevel, tag, sub);
                index += MAX_LENGTH;
            }
            String sub = msg.substring(index, length);
            printMsg(logLevel, tag, sub);
        } else {
            printMsg(logLevel, tag, msg);
        }
    }

    private static void printMsg(int logLevel, String tag, String msg) {
        // DEBUG is read for every chunk, so setDebugable takes effect immediately.
        if (DEBUG) {
            DebugLogWriter.print(logLevel, tag, msg);
        } else {
            LogFileManager.write(logLevel, tag, msg);
        }
    }



    /**
     * Only in non-debug mode. It hands the application context to LogFileManager.resume.
     */
    public static void resumePrint(Context appContext) {
        if (!DEBUG) {
            LogFileManager.resume(appContext.getApplicationContext());
        }
    }

}
