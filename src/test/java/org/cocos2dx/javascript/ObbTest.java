/*
 * Covers handling of the OBB expansion file: the presence check against this version's file name
 * and expected size, the download that finishes with an HTTP fetch from a base URL, and archive
 * extraction into the game's resource folder. Downloads run off the main thread, so tests wait
 * with the shared await helper until the expected script appears in the engine log. Each download
 * test runs a real HTTP server on loopback and stops it in a finally block. Shared storage is
 * mounted before the launch so the OBB directory resolves to a usable path.
 */
package org.cocos2dx.javascript;

import static org.cocos2dx.javascript.GameShellTest.await;
import static org.cocos2dx.javascript.GameShellTest.lastScript;
import static org.cocos2dx.javascript.GameShellTest.scripts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.cocos2dx.javascript.obb.ObbMgr;
import org.cocos2dx.javascript.obb.Utils;
import org.cocos2dx.javascript.util.FileUtil;
import org.cocos2dx.javascript.util.UnzipUtil;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The OBB jobs: the presence check, the download (Play downloader stand-in, then HTTP) and unzipping.
 */
@RunWith(RobolectricTestRunner.class)
public class ObbTest {
    /**
     * The file name the check accepts and the server serves, built from version code 163 and the
     * package name.
     */
    private static final String OBB_NAME = "main.163.com.global.dzgjp.obb";
    private AppActivity app;

    @Before
    public void setUp() {
        // a device with its shared storage mounted, where the OBB folder lives
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers a folder as external storage so getObbDir gives a writable path.
        ShadowEnvironment.addExternalDir("sdcard");
        app = GameShellTest.launch();
    }

    private static void waitForScript(String script) throws Exception {
        // The probe gives true once the script is logged and null otherwise, so await keeps
        // looping until then.
        await(() -> scripts().contains(script) ? true : null);
    }

    @Test
    public void obbCheckAcceptsOnlyThisVersionWithItsSize() throws Exception {
        // A file named for an older version code.
        File old = new File(app.getObbDir(), "main.162.com.global.dzgjp.obb");
        assertTrue(old.createNewFile());
        ObbMgr.checkObbFileStatus("obbStatus");
        // With only the old file present the status is 1, and the old file is removed.
        assertEquals("cc.obbStatus(1)", lastScript());
        assertFalse(old.exists());

        try (RandomAccessFile obb = new RandomAccessFile(new File(app.getObbDir(), OBB_NAME), "rw")) {
            // setLength makes a file of exactly the size the check accepts without writing data.
            obb.setLength(258649820L);
        }
        ObbMgr.checkObbFileStatus("obbStatus");
        // Right name and size give 0; the size callback then reports that same length.
        assertEquals("cc.obbStatus(0)", lastScript());
        ObbMgr.getObbFileSize("obbSize");
        assertEquals("cc.obbSize(258649820)", lastScript());
    }

    private static HttpServer serve(final byte[] obb) throws Exception {
        // Port 0 takes any free port; callers read it back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/cdn/", exchange -> {
            // Only the exact OBB name under /cdn/ is found; any other path under the context gets
            // 404.
            boolean found = exchange.getRequestURI().getPath().equals("/cdn/" + OBB_NAME);
            // A length of -1 sends no body; a found file is sent with a fixed length.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? obb.length : -1);
            if (found) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(obb);
                }
            }
            // Closing also ends the 404 replies, which have no body stream opened.
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    public void obbDownloadsOverHttp() throws Exception {
        // 200 KiB with byte values cycling 0 to 255, so a misplaced or dropped block fails the
        // byte comparison.
        byte[] obb = new byte[200 * 1024];
        for (int i = 0; i < obb.length; i++) {
            obb[i] = (byte) i;
        }
        HttpServer server = serve(obb);
        try {
            ObbMgr.downloadObb("http://127.0.0.1:" + server.getAddress().getPort() + "/cdn/");
            // State 2 ends the wait; the earlier state and the progress are checked afterwards.
            waitForScript("cc.onDownloadStateChangedReturn(2)");
        } finally {
            server.stop(0);
        }
        assertTrue(scripts().contains("cc.onDownloadStateChangedReturn(1)"));
        // The last progress report has both arguments equal to the full length.
        assertTrue(scripts().contains("cc.onProgressInfoChangedReturn(" + obb.length + "," + obb.length + ")"));
        // The file on disk must match the served bytes exactly.
        assertArrayEquals(obb, Files.readAllBytes(new File(Utils.getInstance().getObbFilepath()).toPath()));
    }

    @Test
    public void obbDownloadFailures() throws Exception {
        // a reply that is not 2xx is reported with its status at once
        HttpServer server = serve(new byte[0]);
        try {
            // The /cdn/old/ base makes the requested path miss, so the server answers 404 and the
            // failure carries that status.
            ObbMgr.downloadObb("http://127.0.0.1:" + server.getAddress().getPort() + "/cdn/old/");
            waitForScript("cc.onDownloadStateChangedReturn(3,404)");
        } finally {
            server.stop(0);
        }
        // no connection: reported after the first try and three retries
        int closedPort;
        // Opening and closing a socket yields a port with nothing listening on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        ObbMgr.downloadObb("http://127.0.0.1:" + closedPort + "/");
        // Waits for the failure with code 100, reported only after every try has failed.
        waitForScript("cc.onDownloadStateChangedReturn(3,100)");
    }

    @Test
    public void unzipReplacesOldFilesAndRefusesPathsOutside() throws Exception {
        // The output folder starts with a file the archive does not contain.
        File out = new File(app.getFilesDir(), "custom/res");
        assertTrue(out.mkdirs());
        File stale = new File(out, "stale.txt");
        assertTrue(stale.createNewFile());
        File zip = zip("res.zip", "img/a.txt");
        assertEquals(UnzipUtil.UNZIP_RESULT_SUCCESS, UnzipUtil.unzipFile(zip.getPath(), out.getPath()));
        assertEquals("img/a.txt", new String(Files.readAllBytes(new File(out, "img/a.txt").toPath()), StandardCharsets.UTF_8));
        // Successful extraction clears the folder first, so the stale file is gone.
        assertFalse(stale.exists());

        File evil = zip("evil.zip", "../evil.txt");
        // An entry starting with ../ would land beside the output folder; extraction fails and
        // writes nothing there.
        assertEquals(UnzipUtil.UNZIP_RESULT_FAIL_OTHER_ERROR, UnzipUtil.unzipFile(evil.getPath(), out.getPath()));
        assertFalse(new File(out.getParentFile(), "evil.txt").exists());
    }

    private File zip(String name, String entry) throws Exception {
        // Each archive holds one entry whose content is its own name, so a read can check content
        // against path.
        File zip = new File(app.getCacheDir(), name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(entry.getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        return zip;
    }

    @Test
    public void obbFallsBackToHttpWhenPlayDownloadFailsAfterStarting() throws Exception {
        // The served file is 1 KiB of zero bytes.
        HttpServer server = serve(new byte[1024]);
        try {
            ObbMgr.downloadObb("http://127.0.0.1:" + server.getAddress().getPort() + "/cdn/");
            // the Play downloader reports downloading before its failure (16) arrives
            ObbMgr.onDownloadStateChanged(4);
            waitForScript("cc.onDownloadStateChangedReturn(2)");
        } finally {
            server.stop(0);
        }
        // The Play failure reaches JS as state 0 with code 16 before the HTTP download ends in
        // state 2.
        assertTrue(scripts().contains("cc.onDownloadStateChangedReturn(0,16)"));
    }

    @Test
    public void corruptArchiveFailsAndFirstExtractionIsRetried() throws Exception {
        File zip = zip("res.zip", "img/a.txt");
        File cut = new File(app.getCacheDir(), "cut.zip");
        // the entry's header (39 bytes) and the start of its data
        Files.write(cut.toPath(), Arrays.copyOf(Files.readAllBytes(zip.toPath()), 41));
        assertEquals(UnzipUtil.UNZIP_RESULT_FAIL_OTHER_ERROR,
                UnzipUtil.unzipFile(cut.getPath(), new File(app.getFilesDir(), "out").getPath()));

        // the first start's extraction breaks off; the next start extracts again
        File obb = new File(Utils.getInstance().getObbFilepath());
        File res = new File(Utils.getInstance().getObbOutFilepath());
        File created = res;
        // Climbs to the topmost folder that does not exist yet, so cleanup removes only what this
        // test creates.
        while (!created.getParentFile().exists()) {
            created = created.getParentFile();
        }
        try {
            // The cut archive stands in as the OBB, so the first initObb's extraction breaks off
            // partway.
            Files.copy(cut.toPath(), obb.toPath(), StandardCopyOption.REPLACE_EXISTING);
            Utils.getInstance().initObb();
            // The whole archive replaces it; the second initObb must extract again despite the
            // partial output.
            Files.copy(zip.toPath(), obb.toPath(), StandardCopyOption.REPLACE_EXISTING);
            Utils.getInstance().initObb();
            assertEquals("img/a.txt", new String(Files.readAllBytes(new File(res, "img/a.txt").toPath()), StandardCharsets.UTF_8));
        } finally {
            // Deletes the folders the extraction created, so other tests start without them.
            FileUtil.DeleteFolder(created.getPath());
        }
    }
}
