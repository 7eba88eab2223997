/*
 * Sends one POST per call over HttpURLConnection, with fixed timeouts, writing the body as UTF-8
 * and reading the whole answer as a UTF-8 string. Failures split by stage: opening gives
 * NetworkException, sending or a status of 400 or more gives HttpException, and reading the answer
 * gives ResponseException. Once opened, the connection is disconnected on every path.
 */
package com.obdator.engine.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Plain HTTP(S) client of the engine: posts a body with headers and returns the answer.
 */
public class HttpClient {

    /**
     * Applied separately to connecting and to each read, so a slow answer can take longer than
     * this in total.
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * Post a body to a URL
     * @throws NetworkException the URL can't be opened
     * @throws HttpException the host can't be reached or answers with an error status
     * @throws ResponseException the answer can't be read
     */
    public HttpResponse post(String url, Map<String, String> headers, String body)
            throws NetworkException, HttpException, ResponseException {
        HttpURLConnection conn;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
        } catch (IOException | ClassCastException e) {
            throw new NetworkException(e);
        }
        int status;
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            try (OutputStream os = conn.getOutputStream()) {
                // A null body sends an empty request body instead of failing.
                os.write(body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8));
            }
            // The request is sent and the status read here, so connection errors surface at this
            // call.
            status = conn.getResponseCode();
        } catch (IOException e) {
            // This block lies outside the finally below, so it must disconnect itself before
            // throwing.
            conn.disconnect();
            throw new HttpException(url + ": " + e.getMessage());
        }
        try {
            // Any status from 400 up is an error, e.g. 404 or 503; lower statuses are read as an
            // answer.
            if (status >= 400) {
                throw new HttpException(url + ": HTTP " + status);
            }
            try (InputStream is = conn.getInputStream()) {
                // Headers are read before the connection is disconnected in the finally.
                return new HttpResponse(conn.getHeaderFields(), readAll(is));
            } catch (IOException e) {
                throw new ResponseException(e);
            }
        } finally {
            conn.disconnect();
        }
    }

    private static String readAll(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        // Loops until read returns -1 at end of stream.
        while ((len = is.read(buffer)) > 0) {
            out.write(buffer, 0, len);
        }
        // Decoded once at the end, so a multi-byte character split across two buffers still
        // decodes correctly.
        return out.toString("UTF-8");
    }

    public static class HttpResponse {
        /**
         * Header map as the connection returns it, keyed by header name; the status line sits
         * under a null key.
         */
        private final Map<String, List<String>> headers;
        private final String body;

        HttpResponse(Map<String, List<String>> headers, String body) {
            this.headers = headers;
            this.body = body;
        }

        public Map<String, List<String>> getHeaders() { return headers; }
        public String getBody() { return body; }
    }

    public static class HttpException extends Exception {
        public HttpException(String msg) { super(msg); }
    }

    public static class NetworkException extends Exception {
        public NetworkException(Throwable cause) { super(cause); }
    }

    public static class ResponseException extends Exception {
        public ResponseException(Throwable cause) { super(cause); }
    }
}
