/*
 * Opens an HTTP connection to the report URL, writes the body as UTF-8 when there is one, and
 * returns the server's response code. It disconnects in every case. Enabling output for a body
 * makes HttpURLConnection send a POST; with a null body the request stays a GET. Errors from the
 * URL or the connection pass to the caller.
 */
package com.calvatix.update.net;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends a report to its url, with the body when one is given.
 */
public final class ReportSender {
    public final int send(String url, String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (body != null) {
                conn.setDoOutput(true);
                conn.getOutputStream().write(body.getBytes("UTF-8"));
            }
            return conn.getResponseCode();
        } finally {
            conn.disconnect();
        }
    }
}
