/*
 * Bound service whose onBind creates a new Authenticator for this service and returns that
 * authenticator's binder.
 */
package com.zalsabex.sdk.account;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

/**
 * This service authenticate the accounts.
 */

public class AccountAuthenticatorService extends Service {

    public AccountAuthenticatorService() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Authenticator authenticator = new Authenticator(this);
        return authenticator.getIBinder();
    }
}
