/*
 * Downloads a URL into a file asynchronously. It enqueues the request on this instance's
 * OkHttpClient, and the callback streams the body into saveFile in chunks of up to 64 KiB. The
 * listener gets progress after each write and one final call when the download is done. A non-2xx
 * reply and an I/O error each end the download with a single listener call, and the response is
 * closed in every case.
 */
package org.cocos2dx.javascript.util;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.cocos2dx.javascript.listener.HttpDownListener;

/**
 * Downloads a URL into a file with okhttp; the file is written anew on every request.
 */
public class OkHttpDownUtil {
    private static final String TAG = "OkHttpDownUtil";
    private final OkHttpClient client = new OkHttpClient();

    public void getDownRequest(String url, final File saveFile, final HttpDownListener listener) {
        Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onFailure(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        listener.onResponse(call, response, 0, 0, true);
                        return;
                    }
                    // OkHttp reports -1 when the reply carries no length, so listeners can receive
                    // a total of -1 and should not divide by it.
                    long total = response.body().contentLength();
                    long done = 0;
                    File dir = saveFile.getParentFile();
                    // Creates any missing parent folders; if this fails, opening the
                    // FileOutputStream below throws, and the catch reports it through onFailure.
                    if (dir != null && !dir.exists()) {
                        dir.mkdirs();
                    }
                    try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(saveFile)) {
                        byte[] buf = new byte[64 * 1024];
                        int n;
                        while ((n = in.read(buf)) != -1) {
                            out.write(buf, 0, n);
                            done += n;
                            listener.onResponse(call, response, total, done, false);
                        }
                    }
                    Log.d(TAG, "downloaded " + done + " bytes to " + saveFile);
                    // Example: a 150000-byte body gives progress calls whose done climbs to 150000
                    // in read-sized steps, then this call repeats 150000 with isFinish true.
                    listener.onResponse(call, response, total, done, true);
                } catch (IOException e) {
                    // Also reached after a read or write error partway through; progress calls
                    // already made are not undone, and the partly written file stays on disk.
                    listener.onFailure(call, e);
                } finally {
                    response.close();
                }
            }
        });
    }
}
