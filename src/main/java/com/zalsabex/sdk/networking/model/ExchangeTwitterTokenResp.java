/*
 * Parses a Twitter token-exchange reply by creating an empty instance and filling it with the
 * inherited read.
 */
package com.zalsabex.sdk.networking.model;

import org.json.JSONException;

public class ExchangeTwitterTokenResp extends ExchangeTokenResp {

    public static ExchangeTwitterTokenResp parse(String json) throws JSONException {
        ExchangeTwitterTokenResp resp = new ExchangeTwitterTokenResp();
        resp.read(json);
        return resp;
    }
}
