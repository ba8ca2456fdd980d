/*
 * Records committed purchases in a private preferences file, keyed by purchase token, with the
 * time of recording as the value. hit checks only whether the key exists, so once a token is
 * cached it counts as a hit from then on; nothing here removes it.
 */
package com.zalsabex.sdk.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.billingclient.api.Purchase;

/**
 * Remembers, by purchase token, the purchases that were committed and finished with Play.
 */
public class PayCachePreference {
    private static final String NAME = "msdk_pay_cache";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static boolean hit(Context context, Purchase purchase) {
        return preferences(context).contains(purchase.getPurchaseToken());
    }

    public static void cache(Context context, Purchase purchase) {
        preferences(context).edit().putLong(purchase.getPurchaseToken(), System.currentTimeMillis()).apply();
    }
}
