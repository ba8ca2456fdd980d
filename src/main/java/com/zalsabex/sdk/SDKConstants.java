/*
 * Holds process-wide SDK settings in unsynchronized static fields, so set them before any request
 * is made. The environment is PRODUCTION until it is set. Each URL getter joins the sign-in
 * server's address to a fixed path. The class also defines the two request codes that make
 * GGLoginSession.open fill the bind sessions instead of the current one.
 */
package com.zalsabex.sdk;

/**
 * The environment and the sign-in server's address are settings; every URL is made from the
 * address.
 */
public class SDKConstants {
    public enum GGEnvironment {
        TEST,
        PRODUCTION
    }

    /**
     * These are boxed Integers. GGLoginSession.open compares them with == against an int request
     * code, which unboxes them, so the values are compared by number and not by reference.
     */
    public static final Integer OBTAIN_BIND_SESSION_REQUEST_CODE = 0xB1;
    public static final Integer OBTAIN_APP_PLATFORM_BIND_SESSION_REQUEST_CODE = 0xB2;

    private static GGEnvironment environment = GGEnvironment.PRODUCTION;
    /**
     * Null until setServerAddress is called, and every URL then begins with "null".
     */
    private static String serverAddress;

    public static GGEnvironment getEnvironment() {
        return environment;
    }

    public static void setEnvironment(GGEnvironment environment) {
        SDKConstants.environment = environment;
    }

    /**
     * @param address scheme, host and port, such as http://127.0.0.1:8080
     */
    public static void setServerAddress(String address) {
        serverAddress = address;
    }

    private static String url(String path) {
        return serverAddress + path;
    }

    public static String getRegisterGuestAccountURL() {
        return url("/oauth/guest/register");
    }

    public static String getGuestGrantTokenURL() {
        return url("/oauth/guest/token/grant");
    }

    public static String getBindGuestAccountURL() {
        return url("/oauth/guest/bind");
    }

    public static String getAuthFacebookTokenExchangeUrl() {
        return url("/oauth/facebook/exchange");
    }

    public static String getAuthServerExchangeTokenUrl() {
        return url("/oauth/token/exchange");
    }

    public static String getAuthGoogleTokenExchangeUrl() {
        return url("/oauth/google/exchange");
    }

    public static String getAuthLineTokenExchangeUrl() {
        return url("/oauth/line/exchange");
    }

    public static String getAuthVkTokenExchangeUrl() {
        return url("/oauth/vk/exchange");
    }

    public static String getAuthWeChatTokenExchangeUrl() {
        return url("/oauth/wechat/exchange");
    }

    public static String getAuthTwitterTokenExchangeUrl() {
        return url("/oauth/twitter/exchange");
    }

    public static String getLogoutUrl() {
        return url("/oauth/logout");
    }

    public static String getTokenInspectUrl() {
        return url("/oauth/token/inspect");
    }

    public static String getAuthRefreshTokenUrl() {
        return url("/oauth/token/refresh");
    }

    public static String getAppPlatformBindInfoURL() {
        return url("/app/platform/bind/info");
    }

    public static String getAppPlatformBindCreateURL() {
        return url("/app/platform/bind/create");
    }

    public static String getGooglePaymentCommitURL() {
        return url("/pay/google/commit");
    }
}
