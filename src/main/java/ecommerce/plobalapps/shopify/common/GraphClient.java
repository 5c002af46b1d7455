/*
 * A small HTTP client that returns response bodies as UTF-8 strings. get appends a path and query
 * to the base URL given at construction and calls send. send opens a new connection for each call
 * and disconnects it afterward.
 */
package ecommerce.plobalapps.shopify.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Talks JSON over HTTP to the store's servers.
 */
public class GraphClient {
    private final String baseUrl;

    public GraphClient(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String get(String pathAndQuery) throws IOException {
        // baseUrl and pathAndQuery are joined with no separator added, so one of them must supply
        // the slash.
        return send(baseUrl + pathAndQuery, null);
    }

    /**
     * GETs the URL, or POSTs the JSON body when there is one; fails on any status outside 2xx.
     */
    public static String send(String url, String jsonBody) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Ten-second connect and read limits; a slow server ends in an IOException instead of
        // blocking indefinitely.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            if (jsonBody != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                // try-with-resources closes the stream, so the whole body is written before the
                // response code is requested.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(jsonBody.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // Any status outside 200 to 299, for example 404 or 500, becomes an IOException naming
            // the status and URL, and the response body is not read.
            if (status < 200 || status > 299) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Copies the body in 4 KB chunks until read returns -1 at the end of the stream.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                return body.toString("UTF-8");
            }
        } finally {
            // Runs whether send returns or throws, including on a bad status.
            connection.disconnect();
        }
    }
}
