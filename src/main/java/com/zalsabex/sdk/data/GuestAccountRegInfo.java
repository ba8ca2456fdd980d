package com.zalsabex.sdk.data;

/**
 * What registering a guest account sends: its password and the game's app id, channel source
 * and app key.
 */
public class GuestAccountRegInfo {
    public String password;
    public int app_id;
    public int source;
    public String app_key;
}
