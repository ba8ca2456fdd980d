/*
 * Drives WeChat login for the auth client. startAuth sends a user-info SendAuth request through
 * the WeChat API built in the constructor, and onActivityResult later reads the returned code and
 * error code from the result intent. A non-empty code is exchanged through AuthService for an
 * access token. The token or error is passed to the client's listener, and a token is first cached
 * in the login session that matches the request code. The client's pending request is read at
 * every step, so it is expected to stay set from startAuth until the listener is notified.
 */
package com.zalsabex.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import bolts.Continuation;
import bolts.Task;

import com.zalsabex.sdk.data.AuthToken;
import com.zalsabex.sdk.data.TokenProvider;
import com.zalsabex.sdk.helper.BBLogger;
import com.zalsabex.sdk.helper.Helper;
import com.zalsabex.sdk.networking.model.ExchangeWeChatTokenResp;
import com.zalsabex.sdk.networking.service.AuthService;
import com.ixtefen.pay.android.GGErrorCode;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WeChatAuthRequestHandler extends AuthRequestHandler {

    private static final String WX_SCOPE_USER_INFO = "snsapi_userinfo";
    private static final String WX_STATE_NONE = "none";
    /**
     * Intent extra keys that onActivityResult reads for the auth code and the WeChat error code.
     */
    public static final String KEY_CODE = "code";
    public static final String KEY_ERR_CODE = "error_code";

    /**
     * Created once per handler, using the context of the client's activity launcher and the app id
     * that Helper resolves from it.
     */
    private IWXAPI api;

    WeChatAuthRequestHandler(AuthClient client) {
        super(client);
        Context context = client.getActivityLauncher().getContext();
        api = WXAPIFactory.createWXAPI(context, Helper.getWeChatAppId(context), false);
    }

    @Override
    boolean startAuth(AuthClient.AuthClientRequest request) {
        BBLogger.d("Start WeChat auth");
        boolean result = false;
        if (request != null) {
            SendAuth.Req req = new SendAuth.Req();
            req.scope = WX_SCOPE_USER_INFO;
            req.state = WX_STATE_NONE;
            result = api.sendReq(req);
        }
        return result;
    }

    @Override
    boolean onActivityResult(int requestCode, int resultCode, Intent data,
                             AuthClient.AuthClientRequest pendingRequest) {
        // Returning false tells the caller this handler did not consume the result: the request
        // code is not 1 or the result is not RESULT_OK.
        boolean match = true;
        // Request code 1 is used for the WeChat auth result
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            String code = data.getStringExtra(KEY_CODE);
            // A missing error extra reads as 0.
            int errorCode = data.getIntExtra(KEY_ERR_CODE, 0);
            switch (errorCode) {
                case BaseResp.ErrCode.ERR_OK:
                    onSuccess(code);
                    break;
                // A user cancel maps to USER_CANCELLED, and any other error code maps to the
                // generic ERROR.
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    onError(GGErrorCode.USER_CANCELLED);
                    break;
                default:
                    onError(GGErrorCode.ERROR);
                    break;
            }
        } else {
            match = false;
        }
        return match;
    }

    /**
     * Provide the token to client
     *
     * @param token short lived token
     */
    private void onSuccess(String token) {
        // A null or empty code is reported as SESSION_NOT_INITIALIZED and no exchange is
        // attempted.
        if (!TextUtils.isEmpty(token)) {
            exchangeTokenFromGOP(token, client.getPendingRequest());
        } else {
            AuthClient.Result result = AuthClient.Result.createErrorResult(
                    client.getPendingRequest(), GGErrorCode.SESSION_NOT_INITIALIZED.getCode());
            client.notifyListener(result);
        }
    }

    /**
     * Construct a Error result and notify to client
     *
     * @param error error code
     */
    private void onError(@NonNull GGErrorCode error) {
        AuthClient.Result result = AuthClient.Result.createErrorResult(
                client.getPendingRequest(), error.getCode());
        client.notifyListener(result);
    }

    /**
     * Sends the WeChat code with the pending request's application id and request code. The
     * continuation runs once the task finishes and turns the response into a single Result for
     * onResult.
     */
    private void exchangeTokenFromGOP(String userToken, AuthClient.AuthClientRequest pendingRequest) {
        AuthService
                .exchangeWeChatToken(userToken, pendingRequest.getApplicationId(),
                        pendingRequest.getRequestCode())
                .continueWith(
                        new Continuation<ExchangeWeChatTokenResp, Void>() {
                            @Override
                            public Void then(Task<ExchangeWeChatTokenResp> task)
                                    throws Exception {
                                // A faulted, cancelled or unfinished task, or one with no
                                // response, gives UNKNOWN_ERROR rather than a server code.
                                if (task.isFaulted() || task.isCancelled() ||
                                        !task.isCompleted() || task.getResult() == null) {
                                    AuthClient.Result result =
                                            AuthClient.Result.createErrorResult(pendingRequest,
                                                    GGErrorCode.UNKNOWN_ERROR.getCode());
                                    onResult(result);
                                    return null;
                                }

                                ExchangeWeChatTokenResp response = task.getResult();
                                AuthClient.Result result;
                                // A non-success server code is passed to the client unchanged. On
                                // success the access token is wrapped as a WECHAT token with the
                                // server's expiry, and the open id is attached to the result.
                                if (response.getErrorCode() != GGErrorCode.SUCCESS.getCode()) {
                                    result = AuthClient.Result.createErrorResult(pendingRequest,
                                            response.getErrorCode());
                                } else {
                                    AuthToken authToken = new AuthToken(response.getAccessToken(), TokenProvider.WECHAT);
                                    authToken.setExpiryTimestamp(response.getExpireTime());
                                    result = AuthClient.Result.createTokenResult(pendingRequest,
                                            authToken,response.getOpenId());
                                }
                                onResult(result);
                                return null;
                            }
                        });
    }

    /**
     * Caches only results that carry a token, then notifies the listener in every case. The
     * session is picked by the pending request code: the app-platform bind session, the bind
     * session, or otherwise the current session. A null session skips caching.
     */
    private void onResult(AuthClient.Result result) {
        if (result != null && result.token != null) {
            GGLoginSession session = GGLoginSession.getCurrentSession();
            if (client.getPendingRequest().getRequestCode() == SDKConstants.OBTAIN_APP_PLATFORM_BIND_SESSION_REQUEST_CODE){
                session = GGLoginSession.getCurrentAppPlatformBindSession();
            } else if (client.getPendingRequest().getRequestCode() == SDKConstants.OBTAIN_BIND_SESSION_REQUEST_CODE){
                session = GGLoginSession.getCurrentBindSession();
            }
            if (session != null) {
                session.getCache().putToken(result.token);
            }
        }

        client.notifyListener(result);
    }
}
