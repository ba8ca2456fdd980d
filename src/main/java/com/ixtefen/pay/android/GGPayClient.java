package com.ixtefen.pay.android;

import android.app.Activity;
import android.content.Context;
import android.util.Pair;

import bolts.Continuation;
import bolts.Task;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.ixtefen.pay.android.data.GGPayment;
import com.zalsabex.sdk.data.Result;
import com.zalsabex.sdk.networking.model.CommitResp;

import java.util.List;

/**
 * The game's start for Google Play payments: creates the handler for the host activity (which
 * connects to Play at once) and hands on its calls. Call from the main thread.
 */
public class GGPayClient {
  private final GoogleIabPayRequestHandler handler;

  public GGPayClient(Context context, Integer serverId, Integer roleId, GGPayment.PaymentChannel channel) {
    handler = new GoogleIabPayRequestHandler(context, serverId, roleId);
    handler.setPaymentChannel(channel);
  }

  public GGPayRequestHandler getHandler() {
    return handler;
  }

  /**
   * Starts a payment; a purchase sheet that is not shown faults the task. The handler keeps the
   * product until Play reports its purchase, so after a payment that did not complete, use a new
   * GGPayClient for the next attempt.
   */
  public Task<Result> startPay(Activity activity, String productId) {
    return handler.startPay(activity, productId, new Continuation<Boolean, Boolean>() {
      @Override public Boolean then(Task<Boolean> task) throws Exception {
        if (task.isFaulted()) {
          throw task.getError();
        }
        if (task.isCancelled() || !task.getResult()) {
          throw new Exception("The purchase sheet was not shown.");
        }
        return true;
      }
    });
  }

  public Task<List<Pair<Purchase, CommitResp>>> consumeAll() {
    return handler.consumeAll();
  }

  public Task<List<SkuDetails>> querySkuDetails(List<String> normalIds, List<String> subIds) {
    return handler.querySkuDetails(normalIds, subIds);
  }
}
