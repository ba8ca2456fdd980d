/*
 * Reads the game's settings from the application meta-data in its manifest. Every lookup goes
 * through getMetaData, which never returns null: it returns Bundle.EMPTY when there is no
 * meta-data or the package lookup fails, so each getter falls back to its default.
 */
package com.zalsabex.sdk.helper;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Reads the game's settings from its manifest's application meta-data.
 */
public class Helper {
    private static final String APP_ID_KEY = "com.ixtefen.msdk.app_id";
    private static final String WECHAT_APP_ID_KEY = "com.ixtefen.msdk.wechat_app_id";

    public static Bundle getMetaData(Context context) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // metaData is null when the manifest declares none.
            return metaData != null ? metaData : Bundle.EMPTY;
        } catch (PackageManager.NameNotFoundException e) {
            BBLogger.e(e);
            return Bundle.EMPTY;
        }
    }

    public static String getWeChatAppId(Context context) {
        // Returns null when the key is missing.
        return getMetaData(context).getString(WECHAT_APP_ID_KEY);
    }

    /**
     * @return the game's app id, or -1 when it has none
     */
    public static Integer getIntegerAppId(Context context) {
        // Bundle.getInt gives the default -1 both when the key is missing and when it holds a
        // value of another type.
        return getMetaData(context).getInt(APP_ID_KEY, -1);
    }
}
