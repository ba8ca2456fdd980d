package com.zalsabex.sdk.networking.model;

import org.json.JSONObject;

/**
 * The server's reply to a payment commit. A reply with an error may still carry a result code,
 * such as a pending transaction.
 */
public class CommitResp {
    private final JSONObject json;

    public CommitResp(JSONObject json) {
        this.json = json;
    }

    public boolean isError() {
        return json.has("error");
    }

    public int getResultCode() {
        return json.optInt("result_code");
    }

    public String getMessage() {
        return json.optString("error");
    }

    public int getAppPointAmount() {
        return json.optInt("app_point_amount");
    }

    public String getCurrentCommitTxnId() {
        return json.optString("txn_id");
    }

    public String getItemName() {
        return json.optString("item_name");
    }

    public long getRebateCardId() {
        return json.optLong("rebate_card_id");
    }

    public int getRemainingDays() {
        return json.optInt("remaining_days");
    }
}
