/*
 * Wraps the auth server's HTTP endpoints: guest registration and token grant, guest binding,
 * exchange of third-party tokens for SDK tokens, logout, token inspection and refresh, and
 * app-platform binding. It uses three calling styles. Callback methods build their form map inside
 * a Bolts background task and pass the resulting JSONObject to the callback on that background
 * thread. The Sync methods block the caller and return the JSONObject. The WeChat and Twitter
 * methods return a Task that chains a background request with a parsing continuation. Every
 * request goes through the shared SimpleNetworkClient instance or HttpRequestTask, with URLs taken
 * from SDKConstants.
 */
package com.zalsabex.sdk.networking.service;

import androidx.annotation.NonNull;

import bolts.Continuation;
import bolts.Task;

import com.zalsabex.sdk.GGLoginSession;
import com.zalsabex.sdk.GGPlatform;
import com.zalsabex.sdk.SDKConstants;
import com.zalsabex.sdk.data.GuestAccountRegInfo;
import com.zalsabex.sdk.networking.HttpRequestTask;
import com.zalsabex.sdk.networking.SimpleNetworkClient;
import com.zalsabex.sdk.networking.model.ExchangeTwitterTokenResp;
import com.zalsabex.sdk.networking.model.ExchangeWeChatTokenResp;
import com.zalsabex.sdk.request.ResponseType;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

/**
 * Holds no state of its own; each method builds a fresh parameter map per call, so concurrent
 * calls do not share request data.
 */
public class AuthService {

    /**
     * Returns immediately. The callback runs later on a Bolts background thread, so callers that
     * touch UI must switch threads themselves. If the request throws an unchecked exception, the
     * callback is never invoked and the task simply ends faulted.
     */
    public static void registerGuest(@NonNull final GuestAccountRegInfo guestAccountRegInfo,
                                     @NonNull final HttpRequestTask.JSONObjectCallback jsonObjectCallback) {

        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {

                HashMap<String, String> data = new HashMap<>();

                // The password is stored as given, so a null value stays null in the map.
                // grantGuestToken instead passes its values through String.valueOf, which turns
                // null into the text "null".
                data.put("password", guestAccountRegInfo.password);
                // client_type is always the literal "2", the same value grantGuestToken sends.
                data.put("client_type", String.valueOf(2));
                data.put("app_id", String.valueOf(guestAccountRegInfo.app_id));
                data.put("source", String.valueOf(guestAccountRegInfo.source));
                // This is the only call here that passes the app key as the last argument of this
                // overload; bindGuestAccount and grantGuestToken pass an empty string in that
                // position.
                JSONObject jsonObject = SimpleNetworkClient.getInstance().makePostRequest(SDKConstants.getRegisterGuestAccountURL(), null, data, true, String.valueOf(guestAccountRegInfo.app_key));
                jsonObjectCallback.onCompleted(jsonObject);

                return null;
            }
        });

    }

    /**
     * Asynchronous like registerGuest. The uid and password are normally the values returned by a
     * prior guest registration, though nothing here enforces that order.
     */
    public static void grantGuestToken(final long uid,
                                       final String password,
                                       @NonNull final ResponseType responseType,
                                       final String clientId,
                                       @NonNull final HttpRequestTask.JSONObjectCallback jsonObjectCallback) {

        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {

                HashMap<String, String> data = new HashMap<>();

                data.put("uid", String.valueOf(uid));
                // String.valueOf on a null password or client id sends the four characters "null"
                // rather than omitting the field.
                data.put("password", String.valueOf(password));
                data.put("response_type", responseType.getStringValue());
                data.put("client_type", String.valueOf(2));
                data.put("client_id", String.valueOf(clientId));
                // The application key is read when the background task runs, not when this method
                // is called. A current GGLoginSession must therefore still exist at that later
                // moment.
                data.put("client_secret", GGLoginSession.getCurrentSession().getApplicationKey());

                JSONObject jsonObject = SimpleNetworkClient.getInstance().makePostRequest(SDKConstants.getGuestGrantTokenURL(), null, data, true, "");
                jsonObjectCallback.onCompleted(jsonObject);

                return null;
            }
        });

    }

    /**
     * Sends both the regular access token and the guest token in one POST. The callback receives
     * whatever JSONObject the client returns, including null if the client returns null.
     */
    public static void bindGuestAccount(final String accessToken,
                                        final String guestAccessToken,
                                        @NonNull final HttpRequestTask.JSONObjectCallback jsonObjectCallback) {
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                HashMap<String, String> data = new HashMap<>();

                data.put("access_token", accessToken);
                data.put("guest_access_token", guestAccessToken);
                JSONObject jsonObject = SimpleNetworkClient.getInstance().makePostRequest(SDKConstants.getBindGuestAccountURL(), null, data, true, "");
                jsonObjectCallback.onCompleted(jsonObject);
                return null;
            }
        });

    }


    /**
     * Blocks the calling thread until the POST finishes, so it belongs on a worker thread. The
     * channel source is read fresh from GGPlatform on every call.
     */
    public static JSONObject exchangeFacebookTokenSync(final String userToken,
                                                       String redirectUri,
                                                       String clientId,
                                                       String clientSecret) {

        HashMap<String, String> data = new HashMap<>();
        data.put("grant_type", "authorization_code");
        data.put("facebook_access_token", userToken);

        data.put("redirect_uri",redirectUri);
        data.put("source", GGPlatform.getChannelSource().toString());
        data.put("client_id", clientId);
        data.put("client_secret", clientSecret);
        return SimpleNetworkClient.getInstance().makePostRequest(SDKConstants.getAuthFacebookTokenExchangeUrl(), data);
    }

    /**
     * Sends the same fields as exchangeFacebookTokenSync plus create_grant=false; that flag is the
     * only difference between the two requests.
     */
    public static JSONObject exchangeFacebookTokenSyncNoGrant(final String userToken,
                                                              String redirectUri,
                                                              String clientId,
                                                              String clientSecret) {

        HashMap<String, String> data = new HashMap<>();
        data.put("grant_type", "authorization_code");
        data.put("facebook_access_token", userToken);

        data.put("redirect_uri", redirectUri);
        data.put("source", GGPlatform.getChannelSource().toString());
        data.put("client_id", clientId);
        data.put("client_secret", clientSecret);
        data.put("create_grant", "false");
        return SimpleNetworkClient.getInstance().makePostRequest(SDKConstants.getAuthFacebookTokenExchangeUrl(), data);
    }

    /**
     * Unlike the other exchanges, the user token goes under the key code and the request targets
     * the generic auth-server exchange URL rather than a provider-specific one.
     */
    public static JSONObject exchangeGarenaTokenSync(final String userToken,
                                                     final String redirectUri,
                                                     final String clientId,
                                                     final String clientSecret) {
        HashMap<String, String> data = new HashMap<>();
        data.put("grant_type", "authorization_code");
        data.put("code", userToken);

        data.put("redirect_uri", redirectUri);
        data.put("source", GGPlatform.getChannelSource().toString());
        data.put("client_id", clientId);
        data.put("client_secret", clientSecret);
        return SimpleNetworkClient.getInstance().makePostRequest(SDKConstants.getAuthServerExchangeTokenUrl(), data);
    }

    /**
     * The Google exchange sends no grant_type or redirect_uri, only the token, channel source and
     * client credentials.
     */
    public static JSONObject exchangeGoogleTokenSync(final String userToken,
                                                     String clientId,
                                                     String clientSecret) {

        HashMap<String, String> data = new HashMap<>();
        data.put("google_access_token", userToken);

        data.put("source", GGPlatform.getChannelSource().toString());
        data.put("client_id", clientId);
        data.put("client_secret", clientSecret);
        return SimpleNetworkClient.getInstance().makePostRequest(SDKConstants.getAuthGoogleTokenExchangeUrl(), data);
    }

    /**
     * Same payload as exchangeGoogleTokenSync with create_grant=false added.
     */
    public static JSONObject exchangeGoogleTokenSyncNoGrant(final String userToken,
                                                            String clientId,
                                                            String clientSecret) {

        HashMap<String, String> data = new HashMap<>();
        data.put("google_access_token", userToken);
        data.put("source", GGPlatform.getChannelSource().toString());
        data.put("client_id", clientId);
        data.put("client_secret", clientSecret);
        data.put("create_grant", "false");
        return SimpleNetworkClient.getInstance().makePostRequest(SDKConstants.getAuthGoogleTokenExchangeUrl(), data);
    }

    /**
     * The Line exchange sends only the token and client id, with no source or client secret.
     */
    public static JSONObject exchangeLineTokenSync(final String token, String clientId){

        HashMap<String, String> data = new HashMap<>();
        data.put("line_access_token", token);
        data.put("client_id", clientId);
        return SimpleNetworkClient.getInstance().makePostRequest(SDKConstants.getAuthLineTokenExchangeUrl(), data);

    }

    /**
     * Same as exchangeLineTokenSync with create_grant=false added.
     */
    public static JSONObject exchangeLineTokenSyncNoGrant(final String token, String clientId){

        HashMap<String, String> data = new HashMap<>();
        data.put("line_access_token", token);
        data.put("client_id", clientId);
        data.put("create_grant", "false");
        return SimpleNetworkClient.getInstance().makePostRequest(SDKConstants.getAuthLineTokenExchangeUrl(), data);

    }

    /**
     * The VK exchange mirrors the Line one: token and client id only.
     */
    public static JSONObject exchangeVkTokenSync(final String token, String clientId){

        HashMap<String, String> data = new HashMap<>();
        data.put("vk_access_token", token);
        data.put("client_id", clientId);
        return SimpleNetworkClient.getInstance().makePostRequest(SDKConstants.getAuthVkTokenExchangeUrl(), data);
    }

    /**
     * Same as exchangeVkTokenSync with create_grant=false added.
     */
    public static JSONObject exchangeVkTokenSyncNoGrant(final String token, String clientId){

        HashMap<String, String> data = new HashMap<>();
        data.put("vk_access_token", token);
        data.put("client_id", clientId);
        data.put("create_grant", "false");
        return SimpleNetworkClient.getInstance().makePostRequest(SDKConstants.getAuthVkTokenExchangeUrl(), data);
    }

    /**
     * The parameters are built on the caller's thread before the task starts. The returned Task
     * completes with the parsed response, or faults with IOException or TimeoutException.
     */
    public static Task<ExchangeWeChatTokenResp> exchangeWeChatToken(final String code, final String clientId, int requestCode) {
        final HashMap<String, String> params = new HashMap<>();
        params.put("auth_code", code);
        params.put("client_id", clientId);

        // create_grant=false is added only when requestCode equals the bind-session request code.
        // For any other value the key is left out entirely, not sent as true.
        if (requestCode == SDKConstants.OBTAIN_APP_PLATFORM_BIND_SESSION_REQUEST_CODE) {
           params.put("create_grant", "false");
        }

        return Task.callInBackground(new Callable<HttpRequestTask.StringResult>() {
            @Override
            public HttpRequestTask.StringResult call() {
                // executeStringSync blocks, which is fine here because it runs inside
                // callInBackground.
                return new HttpRequestTask(HttpRequestTask.RequestType.POST, params).executeStringSync(SDKConstants.getAuthWeChatTokenExchangeUrl());
            }
        }).continueWith(new Continuation<HttpRequestTask.StringResult, ExchangeWeChatTokenResp>() {
            @Override
            public ExchangeWeChatTokenResp then(Task<HttpRequestTask.StringResult> task) throws Exception {
                // continueWith, unlike onSuccess, runs even when the request task faulted. This
                // check turns such a fault, or a null result, into an IOException, and the
                // original exception is not carried along. It must come before getResult is
                // dereferenced below.
                if (task.isFaulted() || task.getResult() == null) {
                    throw new IOException();
                }

                HttpRequestTask.StringResult res = task.getResult();
                // A timed-out result is reported as TimeoutException instead of being parsed, so
                // callers can tell a timeout apart from other failures by the exception type.
                if (res.hasTimedOut) {
                    throw new TimeoutException();
                }

                // Parsing runs on BACKGROUND_EXECUTOR, so the continuation does not tie up the
                // thread that completed the request.
                return ExchangeWeChatTokenResp.parse(res.response);
            }
        }, Task.BACKGROUND_EXECUTOR);
    }

    /**
     * Follows the same build, request, check and parse sequence as exchangeWeChatToken, but sends
     * the token together with its token_secret.
     */
    public static Task<ExchangeTwitterTokenResp> exchangeTwitterToken(final String code, final String secret, final String clientId, int requestCode) {
        final HashMap<String, String> params = new HashMap<>();
        params.put("twitter_access_token", code);
        params.put("token_secret", secret);
        params.put("client_id", clientId);

        // As in the WeChat exchange, create_grant is sent only for the bind-session request code.
        if (requestCode == SDKConstants.OBTAIN_APP_PLATFORM_BIND_SESSION_REQUEST_CODE) {
            params.put("create_grant", "false");
        }

        return Task.callInBackground(new Callable<HttpRequestTask.StringResult>() {
            @Override
            public HttpRequestTask.StringResult call() {

                return new HttpRequestTask(HttpRequestTask.RequestType.POST, params).executeStringSync(SDKConstants.getAuthTwitterTokenExchangeUrl());
            }
        }).continueWith(new Continuation<HttpRequestTask.StringResult, ExchangeTwitterTokenResp>() {
            @Override
            public ExchangeTwitterTokenResp then(Task<HttpRequestTask.StringResult> task) throws Exception {
                // Faults and null results become IOException before any result field is read.
                if (task.isFaulted() || task.getResult() == null) {
                    throw new IOException();
                }

                HttpRequestTask.StringResult res = task.getResult();
                // A timeout is surfaced as TimeoutException rather than handed to parse.
                if (res.hasTimedOut) {
                    throw new TimeoutException();
                }

                return ExchangeTwitterTokenResp.parse(res.response);
            }
        }, Task.BACKGROUND_EXECUTOR);
    }


    /**
     * Sends both tokens as GET parameters and ignores the response, so the caller cannot tell
     * whether the logout succeeded. It blocks the calling thread.
     */
    public static void logoutSync(final String accessToken, final String refreshToken){

        Map<String, String> param=new HashMap<>();
        param.put("access_token", accessToken);
        param.put("refresh_token", refreshToken);
        SimpleNetworkClient.getInstance().makeGetRequest(SDKConstants.getLogoutUrl(), param);

    }

    /**
     * Sends the access token under the key token and returns the server's JSON as is, possibly
     * null, leaving interpretation to the caller.
     */
    public static JSONObject inspectTokenSync(final String accessToken){

        HashMap<String, String> data = new HashMap<>();
        data.put("token", accessToken);
        return SimpleNetworkClient.getInstance().makeGetRequest(SDKConstants.getTokenInspectUrl(), data);

    }

    /**
     * A standard refresh-token grant: grant_type=refresh_token plus the token, with no client
     * credentials added here.
     */
    public static JSONObject refreshTokenSync(final String refreshToken) {
        HashMap<String, String> data = new HashMap<>();
        data.put("refresh_token", refreshToken);
        data.put("grant_type", "refresh_token");
        return SimpleNetworkClient.getInstance().makePostRequest(SDKConstants.getAuthRefreshTokenUrl(), data);

    }

    /**
     * Runs the GET in the background and delivers the JSONObject to the callback on that
     * background thread, as the other callback methods do.
     */
    public static void getAppPlatformBindInfo(final String accessToken, @NonNull final HttpRequestTask.JSONObjectCallback jsonObjectCallback) {
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                HashMap<String, String> data = new HashMap<>();
                data.put("access_token", accessToken);
                JSONObject jsonObject = SimpleNetworkClient.getInstance().makeGetRequest(SDKConstants.getAppPlatformBindInfoURL(), data);
                jsonObjectCallback.onCompleted(jsonObject);
                return null;
            }
        });
    }

    /**
     * The two token parameters are not declared final, but the anonymous Callable can still
     * capture them because they are never reassigned.
     */
    public static void appPlatformBindCreate(String primaryAccessToken, String secondaryAccessToken, @NonNull final HttpRequestTask.JSONObjectCallback jsonObjectCallback) {
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                HashMap<String, String> data = new HashMap<>();
                // The primary token goes under access_token and the secondary one under
                // secondary_access_token, so swapping the arguments binds the accounts the other
                // way round.
                data.put("access_token", primaryAccessToken);
                data.put("secondary_access_token", secondaryAccessToken);
                // Uses the three-argument makePostRequest overload, unlike the five-argument calls
                // in the guest methods.
                JSONObject jsonObject = SimpleNetworkClient.getInstance().makePostRequest(SDKConstants.getAppPlatformBindCreateURL(), null, data);
                jsonObjectCallback.onCompleted(jsonObject);
                return null;
            }
        });
    }
}
