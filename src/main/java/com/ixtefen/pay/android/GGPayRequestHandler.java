/*
 * Base class for the handler of one payment channel. It holds the channel whose denominations say
 * which products are sold and whether each one is a subscription. Subclasses supply the payment
 * flow, the teardown and the icon and name shown for the channel. Only code in this package sets
 * the channel; GGPayClient does it right after it builds its handler.
 */
package com.ixtefen.pay.android;

import android.app.Activity;
import android.content.Context;

import bolts.Continuation;
import bolts.Task;

import com.ixtefen.pay.android.data.GGPayment;
import com.zalsabex.sdk.data.Result;

import java.io.Serializable;

/**
 * A payment channel's handler: starts one payment at a time and reports it as a Result.
 */
public abstract class GGPayRequestHandler implements Serializable {
  private GGPayment.PaymentChannel paymentChannel;

  /**
   * launchCont is given whether the purchase sheet was shown; GGPayClient's continuation throws
   * when it was not.
   */
  public abstract Task<Result> startPay(Activity activity, String productId, Continuation<Boolean, Boolean> launchCont);

  public abstract void onDestroy();

  public abstract int getImageResId();

  public abstract String getDisplayName(Context context);

  public GGPayment.PaymentChannel getPaymentChannel() {
    return paymentChannel;
  }

  /**
   * Package-private, so a game cannot swap the channel after the client has set it.
   */
  void setPaymentChannel(GGPayment.PaymentChannel paymentChannel) {
    this.paymentChannel = paymentChannel;
  }
}
