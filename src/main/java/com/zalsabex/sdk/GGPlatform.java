package com.zalsabex.sdk;

import com.zalsabex.sdk.helper.Helper;

public class GGPlatform {
    private static final String CHANNEL_SOURCE_KEY = "com.ixtefen.msdk.channel_source";

    /**
     * The channel the game was published through, from the app's settings; 0 when it has none.
     */
    public static Integer getChannelSource() {
        return Helper.getMetaData(GGLoginSession.getApplicationContext()).getInt(CHANNEL_SOURCE_KEY, 0);
    }
}
