/*
 * Sends one request with HttpURLConnection and encodes the parameters as an
 * application/x-www-form-urlencoded string. For POST that string is the body; for GET it goes
 * after '?'. The caller's headers are applied first, then the body is written, then the response
 * body is read as UTF-8 whatever the status. The result is a StringResult with the response, a
 * StringResult with hasTimedOut set and no response, or null for any other I/O failure.
 */
package com.zalsabex.sdk.networking;

import com.zalsabex.sdk.helper.BBLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * One HTTP request: a form POST, or a GET with the parameters as its query.
 */
public class HttpRequestTask {
    /**
     * Static and unsynchronized: setTimeout changes both the connect and the read timeout for
     * every later request in the process.
     */
    private static int timeoutMillis = 15000;

    public enum RequestType {
        GET,
        POST
    }

    public interface JSONObjectCallback {
        void onCompleted(JSONObject jsonObject);
    }

    public static class StringResult {
        public String response;
        public boolean hasTimedOut;
    }

    private final RequestType requestType;
    private final Map<String, String> params;
    /**
     * Package-private, so only code in this package adds headers, and it must do so before
     * executeStringSync.
     */
    final Map<String, String> headers = new HashMap<>();

    public HttpRequestTask(RequestType requestType, Map<String, String> params) {
        this.requestType = requestType;
        this.params = params;
    }

    /**
     * Sets the connect and read timeout of every request.
     */
    public static void setTimeout(int millis) {
        timeoutMillis = millis;
    }

    /**
     * @return the response body, or a result that has timed out; null when the request failed
     */
    public StringResult executeStringSync(String url) {
        StringResult result = new StringResult();
        try {
            String query = encode(params);
            boolean post = requestType == RequestType.POST;
            // A GET with no parameters uses the URL as given, with no trailing "?"; with params
            // {a=1} it becomes url?a=1.
            HttpURLConnection connection = (HttpURLConnection) new URL(post || query.isEmpty() ? url : url + "?" + query)
                    .openConnection();
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            connection.setRequestMethod(requestType.name());
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (post) {
                connection.setDoOutput(true);
                // This is set after the caller's headers, so it replaces any Content-Type the
                // caller gave.
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(query.getBytes(StandardCharsets.UTF_8));
                }
            }
            // getResponseCode sends the request. For status 400 and above the body is on the error
            // stream, because getInputStream would throw.
            try (InputStream in = connection.getResponseCode() < 400
                    ? connection.getInputStream() : connection.getErrorStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                // The status code is not kept, so an error body comes back in response just like a
                // success body.
                result.response = body.toString("UTF-8");
            }
            return result;
        } catch (SocketTimeoutException e) {
            result.hasTimedOut = true;
            return result;
        } catch (IOException e) {
            BBLogger.e(e);
            // Returning null separates a failed request from a timed-out one.
            return null;
        }
    }

    private static String encode(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder query = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (query.length() > 0) {
                    query.append('&');
                }
                // A null value is sent as empty: {a=null} gives "a=". URLEncoder turns spaces into
                // '+', and the pairs follow the map's iteration order.
                query.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
            }
        }
        return query.toString();
    }
}
