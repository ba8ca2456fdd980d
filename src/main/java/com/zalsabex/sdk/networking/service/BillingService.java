/*
 * Sends a Google Play purchase to the payment-commit endpoint on a background thread and wraps the
 * JSON reply in a CommitResp. The request parameters are gathered on the calling thread before the
 * task starts. The background call blocks in SimpleNetworkClient, and a null reply becomes an
 * IOException, so the task faults instead of yielding an empty response.
 */
package com.zalsabex.sdk.networking.service;

import android.content.Context;

import bolts.Task;

import com.android.billingclient.api.Purchase;
import com.zalsabex.sdk.GGLoginSession;
import com.zalsabex.sdk.SDKConstants;
import com.zalsabex.sdk.networking.SimpleNetworkClient;
import com.zalsabex.sdk.networking.model.CommitResp;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class BillingService {

    /**
     * Commits a Play purchase for the current session's account to the given server and role, in
     * the background. A failed request faults the task.
     */
    public static Task<CommitResp> commitGooglePayment(final Context context, final Purchase purchase,
                                                       final Integer serverId, final Integer roleId) {
        final HashMap<String, String> data = new HashMap<>();
        // If any link in this chain is null, the NullPointerException is thrown here on the
        // caller's thread instead of faulting the returned task.
        data.put("access_token", GGLoginSession.getCurrentSession().getCache().getToken().getToken());
        data.put("package_name", context.getPackageName());
        data.put("purchase", purchase.getOriginalJson());
        data.put("signature", purchase.getSignature());
        // String.valueOf on a null Integer gives the text "null", so a null server or role id is
        // still sent as that text.
        data.put("server_id", String.valueOf(serverId));
        data.put("role_id", String.valueOf(roleId));

        return Task.callInBackground(new Callable<CommitResp>() {
            @Override
            public CommitResp call() throws IOException {
                JSONObject json = SimpleNetworkClient.getInstance().makePostRequest(SDKConstants.getGooglePaymentCommitURL(), data);
                // Null means the request failed, timed out or the reply was not JSON; a reply that
                // carries an error field still becomes a CommitResp.
                if (json == null) {
                    throw new IOException("Commit request failed");
                }
                return new CommitResp(json);
            }
        });
    }
}
