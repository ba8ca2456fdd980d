/*
 * Drives one WeChat sign-in for a game activity. startAuth records the request, opens a
 * GGLoginSession keyed by its request code and passes the request to a new
 * WeChatAuthRequestHandler. The host activity then has to forward onActivityResult, which reaches
 * the handler together with the pending request. The handler reports back through notifyListener,
 * which stores the open id on the session for a token result and then calls the game's listener.
 * startAuth must come first: before it, onActivityResult returns false and notifyListener would
 * find no session.
 */
package com.zalsabex.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.ixtefen.pay.android.GGErrorCode;
import com.zalsabex.sdk.data.AuthToken;

/**
 * The game's start for WeChat sign-in: opens the session the request fills, starts the handler,
 * hands it the host activity's results and reports the outcome to the listener.
 */
public class AuthClient {
    public interface Listener {
        void onResult(Result result);
    }

    private final ActivityLauncher activityLauncher;
    private final String applicationKey;
    private final Listener listener;
    /**
     * These three fields are replaced on each startAuth, so a second call drops the earlier
     * handler and session.
     */
    private AuthClientRequest pendingRequest;
    private GGLoginSession session;
    private AuthRequestHandler handler;

    public AuthClient(Activity activity, String applicationKey, Listener listener) {
        this.activityLauncher = new ActivityLauncher(activity);
        this.applicationKey = applicationKey;
        this.listener = listener;
    }

    public boolean startAuth(AuthClientRequest request) {
        pendingRequest = request;
        // The request code decides which of the three static session slots (current, bind or
        // app-platform bind) the new session fills.
        session = GGLoginSession.open(activityLauncher.getContext(), applicationKey, request.getRequestCode());
        handler = new WeChatAuthRequestHandler(this);
        return handler.startAuth(request);
    }

    /**
     * To be called from the host activity's onActivityResult; true when the result was the
     * sign-in's.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false before startAuth, because handler is still null.
        return handler != null && handler.onActivityResult(requestCode, resultCode, data, pendingRequest);
    }

    ActivityLauncher getActivityLauncher() {
        return activityLauncher;
    }

    AuthClientRequest getPendingRequest() {
        return pendingRequest;
    }

    void notifyListener(Result result) {
        // Only token results carry a token, since createErrorResult leaves it null, so an error
        // leaves the session's open id as it was.
        if (result.token != null) {
            // Only the open id goes to the session here; the session's token cache is not written.
            session.setOpenId(result.openId);
        }
        listener.onResult(result);
    }

    static class ActivityLauncher {
        private final Activity activity;

        ActivityLauncher(Activity activity) {
            this.activity = activity;
        }

        Context getContext() {
            return activity;
        }
    }

    public static class AuthClientRequest {
        private final String applicationId;
        private final int requestCode;

        /**
         * @param applicationId the client id sent to the sign-in server
         */
        public AuthClientRequest(String applicationId, int requestCode) {
            this.applicationId = applicationId;
            this.requestCode = requestCode;
        }

        public String getApplicationId() {
            return applicationId;
        }

        public int getRequestCode() {
            return requestCode;
        }
    }

    public static class Result {
        public final AuthClientRequest request;
        /**
         * For a token result this is GGErrorCode.SUCCESS.getCode(), 0, unboxed from Integer.
         */
        public final int errorCode;
        public final AuthToken token;
        public final String openId;

        /**
         * Private, so results come only from the two package-private factories that handlers in
         * this package call.
         */
        private Result(AuthClientRequest request, int errorCode, AuthToken token, String openId) {
            this.request = request;
            this.errorCode = errorCode;
            this.token = token;
            this.openId = openId;
        }

        static Result createErrorResult(AuthClientRequest request, int errorCode) {
            return new Result(request, errorCode, null, null);
        }

        static Result createTokenResult(AuthClientRequest request, AuthToken token, String openId) {
            return new Result(request, GGErrorCode.SUCCESS.getCode(), token, openId);
        }
    }
}
