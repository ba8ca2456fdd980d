/*
 * Parses a WeChat token-exchange reply by creating an empty instance and filling it with the
 * inherited read.
 */
package com.zalsabex.sdk.networking.model;

import org.json.JSONException;

public class ExchangeWeChatTokenResp extends ExchangeTokenResp {

    public static ExchangeWeChatTokenResp parse(String json) throws JSONException {
        ExchangeWeChatTokenResp resp = new ExchangeWeChatTokenResp();
        resp.read(json);
        return resp;
    }
}
