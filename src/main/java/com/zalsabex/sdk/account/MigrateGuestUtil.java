/*
 * Holds the constants, file naming and key names that MigrateGuestActivity shares for guest
 * account migration. migrateGuestData launches that activity, and the launching activity gets the
 * outcome in its onActivityResult under MIGRATE_GUEST_REQUEST_REQ_CODE. convertToGuestDat builds
 * the JSON text that the activity parses: the uid and password nested under the guest account info
 * key. The key names depend on the SDK environment, so data written in one environment is read
 * back only in the same one.
 */
package com.zalsabex.sdk.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import com.zalsabex.sdk.GGLoginSession;
import com.zalsabex.sdk.SDKConstants;
import com.zalsabex.sdk.helper.BBLogger;
import com.zalsabex.sdk.helper.Helper;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MigrateGuestUtil {
    /**
     * SafRet codes placed under KEY_SAF_PERMISSION_RET in the activity's result intent.
     */
    public static final int SAF_WRITE_SUCCESS = 0;
    public static final int SAF_WRITE_FAILED = 1;
    public static final int SAF_PERMISSION_REFUSED = 2;
    /**
     * Request code of the directory picker, used both to launch it and to recognise its result
     * inside MigrateGuestActivity.
     */
    public static final int SAF_OPEN_TREE_CODE = 1000;
    public static final int MIGRATE_GUEST_REQUEST_REQ_CODE = 1001;

    public static final String KEY_SAF_PERMISSION_RET = "KEY_SAF_PERMISSION_RET";
    public static final String KEY_SAF_REQ_URI = "KEY_SAF_REQ_URI";

    private static final String GUEST_ACCOUNT_INFO_JSON_KEY = "guest_account_info";
    private static final String GUEST_ACCOUNT_FILE_NAME_PREFIX = "guest";

    public static void migrateGuestData(Activity activity) {
        // Below Android 11 this only logs and returns, so the caller gets no activity result.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            BBLogger.e("Your device is below Android 11!");
            return;
        }

        Intent intent = new Intent();
        intent.setClass(activity, MigrateGuestActivity.class);
        activity.startActivityForResult(intent, MIGRATE_GUEST_REQUEST_REQ_CODE);
    }

    /**
     * Example: uid 42 and password p give {"guest_account_info":{<uid key>:"42",<password
     * key>:"p"}}. The uid is stored as text, which the activity reads back with Long.parseLong.
     */
    public static String convertToGuestDat(long uid, String password) {
        Map<String, String> map = new HashMap<>();
        map.put(getGuestUidKey(), String.valueOf(uid));
        map.put(getGuestPasswordKey(), password);

        return mapToStr(map);
    }

    public static String getGuestAccountFileName() {
        Integer appId = Helper.getIntegerAppId(GGLoginSession.getApplicationContext());
        String fileName;
        // Example: app id 123 gives "guest123.dat", while -1 or 100006 gives "guest.dat" with no
        // id.
        if (appId == -1 || appId == 100006) {
            fileName = GUEST_ACCOUNT_FILE_NAME_PREFIX + ".dat";
        } else {
            fileName = GUEST_ACCOUNT_FILE_NAME_PREFIX + appId + ".dat";
        }

        return fileName;
    }

    public static String getGuestUidKey() {
        String guestUidKey;
        // Any environment other than TEST, including an unset one, gets the production key, and
        // the password key below follows the same rule.
        if (SDKConstants.getEnvironment() == SDKConstants.GGEnvironment.TEST) {
            guestUidKey = "com.ixtefen.msdk.guest_uid_sandbox";
        } else if (SDKConstants.getEnvironment() == SDKConstants.GGEnvironment.PRODUCTION) {
            guestUidKey = "com.ixtefen.msdk.guest_uid";
        } else {
            // Default enviroment as production
            guestUidKey = "com.ixtefen.msdk.guest_uid";
        }

        return guestUidKey;
    }

    public static String getGuestPasswordKey() {
        String guestPasswordKey;
        if (SDKConstants.getEnvironment() == SDKConstants.GGEnvironment.TEST) {
            guestPasswordKey = "com.ixtefen.msdk.guest_password_sandbox";
        } else if (SDKConstants.getEnvironment() == SDKConstants.GGEnvironment.PRODUCTION) {
            guestPasswordKey = "com.ixtefen.msdk.guest_password";
        } else {
            // Default enviroment as production
            guestPasswordKey = "com.ixtefen.msdk.guest_password";
        }

        return guestPasswordKey;
    }

    // Wraps the key-value pairs as JSON under the guest account info key
    private static String mapToStr(Map<String, String> map) {
        JSONObject jsonObject = new JSONObject();
        JSONObject guestAccountInfoJson = new JSONObject(map);
        try {
            jsonObject.put(GUEST_ACCOUNT_INFO_JSON_KEY,guestAccountInfoJson);
        } catch (JSONException e) {
            BBLogger.e(e);
        }

        return jsonObject.toString();
    }

    /**
     * Source-only marker for ints that must be one of the SAF_* result codes.
     */
    @Retention(RetentionPolicy.SOURCE)
    @Target({ElementType.FIELD, ElementType.PARAMETER})
    public @interface SafRet {}
}
