/*
 * Uploads a file in pieces over HTTP. openSource opens the file read-only at the chunk's seek
 * position, and readChunk fills a buffer of getBufferSize() bytes and records in lastReadLength
 * how many bytes were actually read. sendChunk wraps that many bytes in a ChunkRequestBody and
 * posts it as a multipart form part with a Content-Range header. Because the body reads
 * lastReadLength when it is built, readChunk must run before sendChunk for each chunk. Progress is
 * the base total plus the bytes the current body has written, and reset closes the file and clears
 * this per-chunk state.
 */
package com.lanrato.riversdk.core.net.chunks.upload;

import com.lanrato.riversdk.core.net.chunks.BaseTaskHandler;
import com.lanrato.riversdk.core.net.chunks.ChunkRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;

public class ChunkUploadHandler extends BaseTaskHandler {
    private static final String TAG = "DFHttpUploadHandler";

    private static final int CHUNK_SIZE = 120;

    protected RandomAccessFile file;
    /**
     * Body of the chunk being sent; getTotalBytesSent reads its bytesWritten while the upload
     * runs.
     */
    private ChunkRequestBody requestBody;
    /**
     * In-flight request, kept so cancel can abort a blocking execute in sendChunk.
     */
    private Call call;

    protected String responseBody;
    private int lastReadLength = 0;

    @Override
    protected boolean isResumable() {
        return true;
    }

    @Override
    protected boolean isRangeSupported() {
        return true;
    }

    @Override
    protected void openSource(ChunkRequest chunk) throws Exception {
        file = new RandomAccessFile(chunk.getFile(), "r");
        file.seek(chunk.getSeekPosition());
    }

    @Override
    protected byte[] readChunk(ChunkRequest chunk) throws IOException {
        // The read may return fewer bytes than the buffer holds, for example at the file's end;
        // the tail of the array is then unused, and only lastReadLength bytes are sent.
        byte[] b = new byte[getBufferSize()];
        lastReadLength = file.read(b, 0, getBufferSize());
        return b;
    }

    //对字符进行URL编码
    private String urlEncode(String value) {
        String encoded = null;
        try {
            encoded = URLEncoder.encode(value, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return encoded;
    }

    @Override
    protected void sendChunk(byte[] bytes, ChunkRequest chunk) throws Exception {
        requestBody = new ChunkRequestBody(bytes);
        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("body", config.getFileName(), requestBody);
        Map<String, String> formFields = config.getFormParams();
        if (formFields != null) {
            for (String k : formFields.keySet()) {
                multipartBuilder.addFormDataPart(k, formFields.get(k));
            }
        }
        MultipartBody multipartBody = multipartBuilder.build();
        Request.Builder builder = new Request.Builder()
                .addHeader("Content-Range", "bytes " + chunk.getStart() + "-" + (chunk.getEnd() - 1L) + "/" + file.length())
                .addHeader("Content-Disposition", "attachment; filename=" + urlEncode("body"))
                .addHeader("Connection", "Keep-Alive")
                .addHeader("Content-Type", "multipart/form-data")
                .url(chunk.getUrl()).post(multipartBody);
        Map<String, String> headerParameters = config.getHeaders();
        if (headerParameters != null) {
            for (String k : headerParameters.keySet()) {
                builder.addHeader(k, headerParameters.get(k));
            }
        }
        Request request = builder.build();
        call = getClient().newCall(request);
        // Cleared first so a failed request leaves no stale body from the previous chunk.
        responseBody = null;
        try {
            Response response = call.execute();
            if (!response.isSuccessful()) {
                // The response is closed before throwing so its connection is released; its status
                // message becomes the exception text.
                response.close();
                throw new IllegalStateException(response.message());
            }
            responseBody = response.body().string();
        } catch (IOException e) {
            // On an I/O failure the call is cancelled and the same exception is rethrown to the
            // caller.
            call.cancel();
            throw e;
        }
    }

    @Override
    public void cancel() {
        if (null != call) {
            call.cancel();
        }
        super.cancel();
    }

    @Override
    protected void reset() {
        super.reset();
        try {
            file.close();
            file = null;
            requestBody = null;
            responseBody = null;
            lastReadLength = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Streams only the first lastReadLength bytes of the chunk buffer, reporting each written
     * block through onBytesSent and summing it in bytesWritten.
     */
    protected class ChunkRequestBody extends RequestBody {
        private long bytesWritten;

        private ByteArrayInputStream buffer;

        ChunkRequestBody(byte[] b) {
            this.buffer = new ByteArrayInputStream(b, 0, getLastReadLength());
        }

        @Override
        public long contentLength() {
            return getLastReadLength();
        }

        @Override
        public MediaType contentType() {
            return MediaType.parse("multipart/form-data");
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            int len;
            // Sized to the chunk's byte count, so the loop normally writes the whole chunk in one
            // pass.
            byte[] tmp = new byte[getLastReadLength()]; //缓冲
            while ((len = buffer.read(tmp)) != -1) {
                sink.write(tmp, 0, len);
                sink.flush();

                bytesWritten += len;
                ChunkUploadHandler.this.onBytesSent(len);
            }

            // Rewinds the stream to its start after all bytes are written.
            buffer.reset();
            buffer.close();
        }
    }

    @Override
    protected int getChunkSize() {
        return CHUNK_SIZE;
    }

    @Override
    protected int getLastReadLength() {
        return lastReadLength;
    }

    @Override
    protected long getFileLength() {
        // Returns 0 when no file is open or its length cannot be read.
        if (file != null) {
            try {
                return file.length();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return 0L;
    }

    @Override
    protected long getTotalBytesSent() {
        // Before the first chunk's body exists, only the base total is reported.
        if (requestBody == null) {
            return super.getTotalBytesSent();
        }
        return super.getTotalBytesSent() + requestBody.bytesWritten;
    }
}
