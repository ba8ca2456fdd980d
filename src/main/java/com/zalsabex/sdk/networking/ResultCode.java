package com.zalsabex.sdk.networking;

/**
 * Result codes of the server's payment commit.
 */
public enum ResultCode {
    PENDING_TRANSACTION(1001),
    ERR_SUBS_BINDING(1002);

    private final int code;

    ResultCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
