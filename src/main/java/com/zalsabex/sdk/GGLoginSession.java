package com.zalsabex.sdk;

import android.content.Context;

import com.zalsabex.sdk.data.AuthToken;

/**
 * A sign-in session of the game: its application key, and once signed in, the token and open id.
 * There is one current session, plus one each for binding and for app-platform binding.
 */
public class GGLoginSession {
    private static Context applicationContext;
    private static GGLoginSession currentSession;
    private static GGLoginSession currentBindSession;
    private static GGLoginSession currentAppPlatformBindSession;

    private final String applicationKey;
    private final Cache cache = new Cache();
    private String openId;

    private GGLoginSession(String applicationKey) {
        this.applicationKey = applicationKey;
    }

    /**
     * Opens the session that a sign-in with this request code fills, as the WeChat handler's
     * onResult chooses it.
     */
    public static GGLoginSession open(Context context, String applicationKey, int requestCode) {
        applicationContext = context.getApplicationContext();
        GGLoginSession session = new GGLoginSession(applicationKey);
        if (requestCode == SDKConstants.OBTAIN_APP_PLATFORM_BIND_SESSION_REQUEST_CODE) {
            currentAppPlatformBindSession = session;
        } else if (requestCode == SDKConstants.OBTAIN_BIND_SESSION_REQUEST_CODE) {
            currentBindSession = session;
        } else {
            currentSession = session;
        }
        return session;
    }

    public static GGLoginSession getCurrentSession() {
        return currentSession;
    }

    public static GGLoginSession getCurrentBindSession() {
        return currentBindSession;
    }

    public static GGLoginSession getCurrentAppPlatformBindSession() {
        return currentAppPlatformBindSession;
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public String getOpenId() {
        return openId;
    }

    void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getApplicationKey() {
        return applicationKey;
    }

    public Cache getCache() {
        return cache;
    }

    public static class Cache {
        private AuthToken token;

        public void putToken(AuthToken token) {
            this.token = token;
        }

        public AuthToken getToken() {
            return token;
        }
    }
}
