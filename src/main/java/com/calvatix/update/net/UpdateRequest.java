/*
 * Performs the update check as a Runnable so it can run off the main thread. It requests
 * UpdateConfig.updateUrl with the parser's headers and user agent and reads the whole body as
 * UTF-8. The result goes to onData through the parser. A non-200 status or any exception goes to
 * onError, including a null URL, a parser failure, or an exception thrown by onData itself.
 */
package com.calvatix.update.net;

import com.calvatix.update.config.UpdateConfig;
import com.calvatix.update.parser.UpdateParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Asks UpdateConfig.updateUrl with the parser's headers and user agent, and hands the parsed
 * answer to onData, a failure to onError.
 */
public final class UpdateRequest implements Runnable {
    private final ResponseCallback callback;
    private final UpdateParser parser;

    public UpdateRequest(ResponseCallback callback, UpdateParser parser) {
        this.callback = callback;
        this.parser = parser;
    }

    @Override
    public final void run() {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(UpdateConfig.updateUrl).openConnection();
            // The raw Map is walked entry by entry, and each key and value passes through
            // String.valueOf. Non-string values are therefore sent in their text form, and a null
            // value becomes "null".
            for (Object header : parser.getHeaders().entrySet()) {
                Map.Entry entry = (Map.Entry) header;
                conn.setRequestProperty(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            }
            // Set after the map headers so that this user agent replaces any User-Agent entry from
            // the map.
            if (parser.getUserAgent() != null) {
                conn.setRequestProperty("User-Agent", parser.getUserAgent());
            }
            try {
                // getResponseCode sends the request. Any status other than 200, such as 204 or
                // 404, reports the code and skips parsing.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    callback.onError("update request failed: " + conn.getResponseCode());
                    return;
                }
                callback.onData(parser.parse(read(conn.getInputStream())));
            } finally {
                // Runs on both the error return and the success path.
                conn.disconnect();
            }
        } catch (Exception e) {
            callback.onError(String.valueOf(e));
        }
    }

    /**
     * Reads the stream to its end into memory in 2048-byte chunks and then closes it. Decoding as
     * UTF-8 only at the end keeps a multi-byte character intact even when it is split across two
     * chunks.
     */
    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[2048];
        int len;
        while ((len = in.read(buffer)) > 0) {
            out.write(buffer, 0, len);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
