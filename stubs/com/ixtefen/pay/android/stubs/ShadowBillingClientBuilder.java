package com.ixtefen.pay.android.stubs;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PurchasesUpdatedListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * STAND-IN wiring, no part of the SDK: under Robolectric (robolectric.properties names this
 * shadow) BillingClient.newBuilder(..).build() gives the Play Store stand-in.
 */
@Implements(BillingClient.Builder.class)
public class ShadowBillingClientBuilder {
  @RealObject private BillingClient.Builder realBuilder;
  private PurchasesUpdatedListener listener;

  @Implementation protected BillingClient.Builder setListener(PurchasesUpdatedListener listener) {
    this.listener = listener;
    return realBuilder;
  }

  @Implementation protected BillingClient build() {
    return new PlayStoreStandIn(listener);
  }
}
