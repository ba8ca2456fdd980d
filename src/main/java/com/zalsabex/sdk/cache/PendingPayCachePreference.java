/*
 * Keeps one application-wide instance over a private preferences file that maps each pending
 * purchase token to its last commit time in epoch milliseconds. needCommitPending asks whether a
 * commit is due, and updatePendingCommitTime must follow each commit to restart the hour-long
 * wait.
 */
package com.zalsabex.sdk.cache;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers when each pending purchase was last committed, so that it is committed again only
 * after COMMIT_INTERVAL_MILLIS.
 */
public class PendingPayCachePreference {
    private static final String NAME = "msdk_pending_pay_cache";
    private static final long COMMIT_INTERVAL_MILLIS = 60 * 60 * 1000L;
    private static PendingPayCachePreference instance;

    private final SharedPreferences preferences;

    private PendingPayCachePreference(Context context) {
        preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static synchronized PendingPayCachePreference getInstance(Context context) {
        if (instance == null) {
            // It holds the application context rather than the caller's context, and later calls
            // reuse the first instance.
            instance = new PendingPayCachePreference(context.getApplicationContext());
        }
        return instance;
    }

    public boolean needCommitPending(Context context, String token) {
        // A token never seen before reads as 0, so the difference is the whole current epoch time
        // and a commit is due at once.
        long lastCommit = preferences.getLong(token, 0);
        // For a commit at time t, this is false at t+59 minutes and true from t+60 minutes.
        return System.currentTimeMillis() - lastCommit >= COMMIT_INTERVAL_MILLIS;
    }

    public void updatePendingCommitTime(Context context, String token) {
        preferences.edit().putLong(token, System.currentTimeMillis()).apply();
    }
}
