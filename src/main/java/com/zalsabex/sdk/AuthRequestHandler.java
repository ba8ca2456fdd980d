package com.zalsabex.sdk;

import android.content.Intent;

/**
 * Signs in with one provider for an AuthClient and reports through the client.
 */
abstract class AuthRequestHandler {
    final AuthClient client;

    AuthRequestHandler(AuthClient client) {
        this.client = client;
    }

    abstract boolean startAuth(AuthClient.AuthClientRequest request);

    abstract boolean onActivityResult(int requestCode, int resultCode, Intent data,
                                      AuthClient.AuthClientRequest pendingRequest);
}
