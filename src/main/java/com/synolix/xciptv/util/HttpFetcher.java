/*
 * Reads the whole body of a GET response into memory and returns it as UTF-8 text.
 */
package com.synolix.xciptv.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain GET requests. A failed request (nothing listens, an error status) gives an empty string,
 * which the screens' JSON parse turns into their catch, and the chain goes on.
 */
public class HttpFetcher {
    public String fetch(String url) {
        try {
            // openConnection does no network I/O; the request goes out in getInputStream, which
            // throws IOException for a status of 400 or more, so the stub's 401 and 404 answers
            // are never read.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    body.write(buffer, 0, count);
                }
                return body.toString("UTF-8");
            } finally {
                // Runs after the stream is closed, and also when the read throws, so the
                // connection is released on every path.
                connection.disconnect();
            }
        } catch (IOException e) {
            // A refused connection or an error status both end here and give "", never null.
            ErrorReporter.report();
            return "";
        }
    }
}
