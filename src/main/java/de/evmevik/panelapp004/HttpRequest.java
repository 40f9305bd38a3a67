/*
 * Collects form parameters in order, then makes one blocking POST on the calling thread when a
 * getter first needs a result, so the getters must not run on the UI thread. send is synchronized
 * and guarded by the sent flag, so repeated or parallel getters share one request. Parameters
 * added after the first getter call are never sent. On an IOException, the code stays 0 and the
 * body stays null.
 */
package de.evmevik.panelapp004;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A POST to the URL as given (its query stays) with the parameters as a form. It is sent once,
 * on the first getter call; status, body and exception are kept for the getters.
 */
class HttpRequest {
    private final String url;
    /**
     * Pairs keep their insertion order and may repeat a name; each goes into the form as added.
     */
    private final List<String[]> params = new ArrayList<>();
    private boolean sent;
    private int responseCode;
    private String responseBody;
    private Exception exception;

    HttpRequest(String url) {
        this.url = url;
    }

    void addParam(String name, String value) {
        params.add(new String[]{name, value});
    }

    void addIntParam(String name, int value) {
        addParam(name, String.valueOf(value));
    }

    void addField(String name, String value) {
        addParam(name, value);
    }

    void putString(String name, String value) {
        addParam(name, value);
    }

    void putInt(String name, int value) {
        addIntParam(name, value);
    }

    synchronized void send() {
        if (sent) {
            return;
        }
        // The flag is set before any I/O, so a failed attempt is never retried; trying again needs
        // a new HttpRequest.
        sent = true;
        HttpURLConnection connection = null;
        try {
            StringBuilder form = new StringBuilder();
            for (String[] param : params) {
                // Example: a=1 and b="x y" become a=1&b=x+y, because URLEncoder encodes a space as
                // a plus sign.
                if (form.length() > 0) {
                    form.append('&');
                }
                // Names and values must not be null, because URLEncoder.encode would throw a
                // NullPointerException, and this method does not catch it.
                form.append(URLEncoder.encode(param[0], "UTF-8")).append('=')
                        .append(URLEncoder.encode(param[1], "UTF-8"));
            }
            byte[] body = form.toString().getBytes(StandardCharsets.UTF_8);
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // Redirects are not followed, so a 3xx reply comes back as its own code and body.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            responseCode = connection.getResponseCode();
            // From 400 upward, the body comes from the error stream. That stream may be null, and
            // the body is then the empty string.
            InputStream in = responseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            responseBody = in == null ? "" : read(in);
        } catch (IOException e) {
            exception = e;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 only at the end of the stream, so a zero-byte read keeps the loop
            // going.
            for (int n = stream.read(buffer); n >= 0; n = stream.read(buffer)) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    int getResponseCode() {
        send();
        return responseCode;
    }

    String getResponseBody() {
        send();
        return responseBody;
    }

    String execute() {
        return getResponseBody();
    }

    Exception getException() {
        send();
        return exception;
    }

    Exception getError() {
        return getException();
    }

    /**
     * The target without its query and the parameter names only, as the query and values may
     * carry tokens or passwords.
     */
    @Override
    public String toString() {
        StringBuilder names = new StringBuilder();
        for (String[] param : params) {
            names.append(names.length() == 0 ? "" : ",").append(param[0]);
        }
        return "POST " + url.split("\\?")[0] + " [" + names + "]";
    }
}
