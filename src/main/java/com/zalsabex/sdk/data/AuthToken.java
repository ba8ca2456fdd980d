/*
 * A sign-in token together with its provider and an expiry in epoch seconds. The expiry stays 0
 * until it is set, and it is the only field that can change after construction.
 */
package com.zalsabex.sdk.data;

public class AuthToken {
    private final String token;
    private final TokenProvider provider;
    private long expiryTimestamp;

    public AuthToken(String token, TokenProvider provider) {
        this.token = token;
        this.provider = provider;
    }

    public String getToken() {
        return token;
    }

    public TokenProvider getProvider() {
        return provider;
    }

    /**
     * @param expiryTimestamp seconds since the epoch
     */
    public void setExpiryTimestamp(long expiryTimestamp) {
        this.expiryTimestamp = expiryTimestamp;
    }

    public long getExpiryTimestamp() {
        return expiryTimestamp;
    }
}
