package com.zalsabex.sdk.networking.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's reply to a provider token exchange: an error code (0 on success), or the token,
 * its expiry time in seconds since the epoch and the user's open id.
 */
public class ExchangeTokenResp {
    private int errorCode;
    private String accessToken;
    private long expireTime;
    private String openId;

    void read(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        errorCode = object.optInt("error_code");
        accessToken = object.optString("access_token", null);
        expireTime = object.optLong("expiry_time");
        openId = object.optString("open_id", null);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public String getOpenId() {
        return openId;
    }
}
