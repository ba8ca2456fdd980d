/*
 * The providers a sign-in token can come from; WeChat is the only one.
 */
package com.zalsabex.sdk.data;

public enum TokenProvider {
    WECHAT
}
