/*
 * Stores the guest's uid and password as user data on a single account named guest, of the SDK's
 * account type. The keys are the ones MigrateGuestUtil gives for the guest file. It uses
 * GGLoginSession's static application context, so a session must have been opened first.
 */
package com.zalsabex.sdk.cache;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.zalsabex.sdk.GGLoginSession;
import com.zalsabex.sdk.account.MigrateGuestUtil;

/**
 * Keeps the guest uid and password in Android's AccountManager, under the SDK's account type,
 * with the keys that the guest file uses.
 */
public class AccountManagerHelper {
    public static final String ACCOUNT_TYPE = "com.ixtefen.msdk";
    private static final String GUEST_ACCOUNT_NAME = "guest";
    private static final AccountManagerHelper INSTANCE = new AccountManagerHelper();

    public static AccountManagerHelper getInstance() {
        return INSTANCE;
    }

    public String getGuestUidKey() {
        return MigrateGuestUtil.getGuestUidKey();
    }

    public String getGuestPasswordKey() {
        return MigrateGuestUtil.getGuestPasswordKey();
    }

    public void putGuestInfo(long uid, String password) {
        AccountManager accountManager = AccountManager.get(GGLoginSession.getApplicationContext());
        Account account = new Account(GUEST_ACCOUNT_NAME, ACCOUNT_TYPE);
        // addAccountExplicitly returns false if the account already exists. That result is
        // ignored, and the user data below is still written over the old values.
        accountManager.addAccountExplicitly(account, null, null);
        // User data holds only strings, so the uid is stored in decimal and must be parsed when
        // read back.
        accountManager.setUserData(account, getGuestUidKey(), String.valueOf(uid));
        accountManager.setUserData(account, getGuestPasswordKey(), password);
    }
}
