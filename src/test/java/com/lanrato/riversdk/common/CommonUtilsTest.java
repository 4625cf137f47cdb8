/*
 * Robolectric tests for the common utilities. They cover resource lookup by name against the app's
 * R class, SharedPreferences round trips, signing and Base64 encoding, and LogHelper sending
 * output either to a log file or to logcat. Each test runs against the plain Application from
 * RuntimeEnvironment. The @After hook turns console logging back on, so the file-only mode set up
 * by the log test does not carry over into the next test.
 */
package com.lanrato.riversdk.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Log;

import com.global.dzgjp.R;
import com.lanrato.riversdk.common.encrypt.EncryptUtils;
import com.lanrato.riversdk.common.encrypt.SignUtils;
import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.log.file.LogFileManager;
import com.lanrato.riversdk.common.utils.FileUtils;
import com.lanrato.riversdk.common.utils.ResourceUtils;
import com.lanrato.riversdk.common.utils.SharedPrefUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CommonUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void restoreConsoleLog() {
        LogHelper.setDebugable(true);
    }

    @Test
    public void resourcesAreFoundByNameInTheAppR() {
        assertEquals(R.string.app_name, ResourceUtils.getStringId(context, "app_name"));
        assertEquals("dzgjp", ResourceUtils.getString(context, "app_name"));
        assertEquals(R.id.g1_floatview_contentview_id, ResourceUtils.getResourceId(context, "g1_floatview_contentview_id"));
        assertEquals(R.anim.r1_webview_enter_anim, ResourceUtils.getAnimId(context, "r1_webview_enter_anim"));
        assertArrayEquals(R.styleable.Global37VerifyEditText, ResourceUtils.getStyleableArray(context, "Global37VerifyEditText"));
        assertEquals(R.styleable.Global37VerifyEditText_icon, ResourceUtils.getStyleableId(context, "Global37VerifyEditText_icon"));
        // A missing name must not throw: callers test the empty string and fall back.
        assertEquals("", ResourceUtils.getString(context, "no_such_string"));
        // Unknown names give 0 for ids and an empty array for styleables, so none of the lookups
        // throws.
        assertEquals(0, ResourceUtils.getLayoutId(context, "no_such_layout"));
        assertEquals(0, ResourceUtils.getStyleableArray(context, "NoSuchStyleable").length);
    }

    @Test
    public void sharedPrefsRoundTripEachType() {
        String sp = "test_sp";
        // Checks first that the key is absent, so the true read back below can only come from the
        // put.
        assertFalse(SharedPrefUtils.get(context, sp, "B", false));
        SharedPrefUtils.put(context, sp, "B", true);
        SharedPrefUtils.put(context, sp, "I", 3);
        SharedPrefUtils.put(context, sp, "S", "v");
        boolean b = SharedPrefUtils.get(context, sp, "B", false);
        int i = SharedPrefUtils.get(context, sp, "I", 1);
        assertTrue(b);
        assertEquals(3, i);
        assertEquals("v", SharedPrefUtils.get(context, sp, "S", ""));
        // saveInt/getInt and putLong/getLong are a second set of accessors on the same preferences
        // name; they are checked to round-trip as well.
        SharedPrefUtils.saveInt(context, sp, "X", 7);
        SharedPrefUtils.putLong(context, sp, "L", 9L);
        assertEquals(7, SharedPrefUtils.getInt(context, sp, "X", 0));
        assertEquals(9L, SharedPrefUtils.getLong(context, sp, "L", 0L));
    }

    @Test
    public void signIsLowercaseMd5HexAndEncodeIsBase64() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", SignUtils.sign("abc"));
        // generateSign must give the same digest as sign for the same input.
        assertEquals(SignUtils.sign("abc"), SignUtils.generateSign("abc"));
        // The expected value is the padded Base64 text of the raw bytes.
        assertEquals("dG9rZW4=", EncryptUtils.encode("token".getBytes()));
    }

    @Test
    public void logHelperWritesToFileOrConsole() throws Exception {
        // Passing false here sends the following lines to the log file that LogFileManager
        // selects, not to logcat.
        LogHelper.init(context, "RiverTest", false);
        LogHelper.d("Tag", "to file");
        // XML is level 7, beyond the five level letters.
        LogHelper.xml("Tag", "<a/>");
        File logFile = LogFileManager.selectLogFile(LogFileManager.getLogDir());
        String text = FileUtils.readFile(logFile);
        // Each file line looks like D/RiverTest: [...:Tag] message; the test does not check the
        // text between the bracket and the caller's tag.
        assertTrue(text, text.contains("D/RiverTest: [") && text.contains(":Tag] to file"));
        assertTrue(text, text.contains("<a/>"));

        LogHelper.setDebugable(true);
        LogHelper.w("Tag", "to console");
        LogHelper.json("Tag", "{\"a\":1}");
        // Once debug output is on, lines go to logcat under the init tag in call order: get(0) is
        // the warning and get(1) the pretty-printed JSON.
        ShadowLog.LogItem warn = ShadowLog.getLogsForTag("RiverTest").get(0);
        assertEquals(Log.WARN, warn.type);
        assertTrue(warn.msg, warn.msg.endsWith(":Tag] to console"));
        assertTrue(ShadowLog.getLogsForTag("RiverTest").get(1).msg.contains("\"a\": 1"));
        // Console lines are not also appended to the file.
        assertFalse(FileUtils.readFile(logFile).contains("to console"));
    }
}
