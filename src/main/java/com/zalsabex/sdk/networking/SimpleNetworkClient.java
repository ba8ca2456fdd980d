package com.zalsabex.sdk.networking;

import com.zalsabex.sdk.helper.BBLogger;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Blocking requests that return the server's JSON reply, or null when the request failed, timed
 * out or the reply was not JSON.
 */
public class SimpleNetworkClient {
    private static final String APP_KEY_HEADER = "X-App-Key";
    private static final SimpleNetworkClient INSTANCE = new SimpleNetworkClient();

    public static SimpleNetworkClient getInstance() {
        return INSTANCE;
    }

    /**
     * @param headers    extra request headers, or null
     * @param sendAppKey whether appKey goes in the X-App-Key header
     */
    public JSONObject makePostRequest(String url, Map<String, String> headers, Map<String, String> params,
                                      boolean sendAppKey, String appKey) {
        HttpRequestTask task = new HttpRequestTask(HttpRequestTask.RequestType.POST, params);
        if (headers != null) {
            task.headers.putAll(headers);
        }
        if (sendAppKey) {
            task.headers.put(APP_KEY_HEADER, appKey);
        }
        return execute(task, url);
    }

    public JSONObject makePostRequest(String url, Map<String, String> headers, Map<String, String> params) {
        return makePostRequest(url, headers, params, false, null);
    }

    public JSONObject makePostRequest(String url, Map<String, String> params) {
        return makePostRequest(url, null, params);
    }

    public JSONObject makeGetRequest(String url, Map<String, String> params) {
        return execute(new HttpRequestTask(HttpRequestTask.RequestType.GET, params), url);
    }

    private JSONObject execute(HttpRequestTask task, String url) {
        HttpRequestTask.StringResult result = task.executeStringSync(url);
        if (result == null || result.hasTimedOut) {
            return null;
        }
        try {
            return new JSONObject(result.response);
        } catch (JSONException e) {
            BBLogger.e(e);
            return null;
        }
    }
}
