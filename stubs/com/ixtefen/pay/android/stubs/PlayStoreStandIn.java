/*
 * Keeps the catalogue, the owned purchases and the flags in static fields, so every client a test
 * builds sees the same store until reset() is called. A client is ready only after
 * startConnection, which copies the available flag. Each answer is posted to the main looper
 * rather than returned at once.
 */
package com.ixtefen.pay.android.stubs;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN for the Play Store's billing service, which cannot be had under Robolectric; it is no
 * part of the SDK. It sells the products a run or test gives it, and its purchase sheet answers
 * unpaid (USER_CANCELED) unless a test's own call to setNextPurchasePaid(true) has set the next
 * purchase to be paid. A paid purchase stays owned until consumed. Answers arrive on the main
 * looper, as Play's do.
 */
public class PlayStoreStandIn extends BillingClient {
  private static final String TAG = "play-store-stand-in";
  private static final Map<String, SkuDetails> products = new LinkedHashMap<>();
  private static final Map<String, Purchase> owned = new LinkedHashMap<>();
  private static boolean available = true;
  private static boolean nextPurchasePaid;
  private static int orders;
  private static PlayStoreStandIn lastClient;

  private final PurchasesUpdatedListener purchasesListener;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private boolean ready;

  PlayStoreStandIn(PurchasesUpdatedListener purchasesListener) {
    this.purchasesListener = purchasesListener;
    lastClient = this;
  }

  /** The client that the SDK built last. */
  public static PlayStoreStandIn getLastClient() {
    return lastClient;
  }

  /** Forgets the products and purchases, as a new device would. */
  public static void reset() {
    products.clear();
    owned.clear();
    available = true;
    nextPurchasePaid = false;
  }

  /**
   * @param type BillingClient.SkuType.INAPP or SUBS
   */
  public static void addProduct(String productId, String type, String price) throws JSONException {
    products.put(productId, new SkuDetails(new JSONObject().put("productId", productId).put("type", type)
      .put("price", price).put("title", productId).toString()));
  }

  /**
   * Whether the device has the Play Store to connect to.
   */
  public static void setAvailable(boolean playStoreAvailable) {
    available = playStoreAvailable;
  }

  public static void setNextPurchasePaid(boolean paid) {
    nextPurchasePaid = paid;
  }

  /**
   * Records a paid purchase, as one made on another device or by another account.
   */
  public static Purchase purchase(String productId, String obfuscatedAccountId) throws JSONException {
    JSONObject json = new JSONObject()
      .put("orderId", "GPA.0000-" + (++orders))
      .put("productId", productId)
      .put("purchaseTime", System.currentTimeMillis())
      .put("purchaseState", 0)
      .put("purchaseToken", "token-" + orders)
      .put("quantity", 1)
      .put("acknowledged", false)
      .put("obfuscatedAccountId", obfuscatedAccountId);
    Purchase purchase = new Purchase(json.toString(), "signature-" + orders);
    owned.put(purchase.getPurchaseToken(), purchase);
    return purchase;
  }

  public static List<Purchase> getOwnedPurchases() {
    return new ArrayList<>(owned.values());
  }

  private static BillingResult result(int responseCode) {
    return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage("stand-in: " + responseCode).build();
  }

  private boolean isOwned(String productId) {
    for (Purchase purchase : owned.values()) {
      if (purchase.getSkus().contains(productId)) {
        return true;
      }
    }
    return false;
  }

  @Override public int getConnectionState() {
    return ready ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED;
  }

  @Override public boolean isReady() {
    return ready;
  }

  @Override public void startConnection(final BillingClientStateListener listener) {
    ready = available;
    mainHandler.post(() -> listener.onBillingSetupFinished(
      result(ready ? BillingResponseCode.OK : BillingResponseCode.BILLING_UNAVAILABLE)));
  }

  @Override public void endConnection() {
    ready = false;
  }

  @Override public BillingResult isFeatureSupported(String feature) {
    // Answers OK for any feature name once ready, whereas Play's client can answer
    // FEATURE_NOT_SUPPORTED.
    return result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
  }

  @Override public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
    final List<SkuDetails> found = new ArrayList<>();
    for (String sku : params.getSkusList()) {
      SkuDetails details = products.get(sku);
      if (details != null && details.getType().equals(params.getSkuType())) {
        found.add(details);
      }
    }
    final int code = ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
    mainHandler.post(() -> listener.onSkuDetailsResponse(result(code), found));
  }

  /**
   * Shows the purchase sheet for the product; its answer goes to the PurchasesUpdatedListener.
   * BillingFlowParams has no public getters in billing 4.0.0: zzj() gives its SkuDetails and
   * zzf() its obfuscated account id.
   */
  @Override public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
    // The activity is ignored and no screen opens, unlike Play, which shows its purchase sheet
    // over that activity.
    final String productId = params.zzj().get(0).getSku();
    if (!ready || !products.containsKey(productId)) {
      return result(ready ? BillingResponseCode.ITEM_UNAVAILABLE : BillingResponseCode.SERVICE_DISCONNECTED);
    }
    Log.i(TAG, "Purchase sheet shown for " + productId);
    final int code;
    List<Purchase> purchases = null;
    if (isOwned(productId)) {
      code = BillingResponseCode.ITEM_ALREADY_OWNED;
    } else if (nextPurchasePaid) {
      nextPurchasePaid = false;
      try {
        purchases = Collections.singletonList(purchase(productId, params.zzf()));
      } catch (JSONException e) {
        throw new IllegalStateException(e);
      }
      code = BillingResponseCode.OK;
    } else {
      code = BillingResponseCode.USER_CANCELED;
    }
    final List<Purchase> updated = purchases;
    mainHandler.post(() -> purchasesListener.onPurchasesUpdated(result(code), updated));
    return result(BillingResponseCode.OK);
  }

  @Override public void queryPurchasesAsync(String skuType, final PurchasesResponseListener listener) {
    final Purchase.PurchasesResult purchases = queryPurchases(skuType);
    mainHandler.post(() -> listener.onQueryPurchasesResponse(purchases.getBillingResult(), purchases.getPurchasesList()));
  }

  @Override public Purchase.PurchasesResult queryPurchases(String skuType) {
    // Answers OK even when not ready, unlike Play's client, which answers SERVICE_DISCONNECTED.
    List<Purchase> found = new ArrayList<>();
    for (Purchase purchase : owned.values()) {
      SkuDetails details = products.get(purchase.getSkus().get(0));
      if (details != null && details.getType().equals(skuType)) {
        found.add(purchase);
      }
    }
    return new Purchase.PurchasesResult(result(BillingResponseCode.OK), found);
  }

  @Override public void consumeAsync(ConsumeParams params, final ConsumeResponseListener listener) {
    final String token = params.getPurchaseToken();
    // Consuming works without a connection here, and so does acknowledging, while Play's client
    // answers SERVICE_DISCONNECTED when it is not ready.
    final int code = owned.remove(token) != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
    mainHandler.post(() -> listener.onConsumeResponse(result(code), token));
  }

  @Override public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                            final AcknowledgePurchaseResponseListener listener) {
    Purchase purchase = owned.get(params.getPurchaseToken());
    int code = BillingResponseCode.ITEM_NOT_OWNED;
    if (purchase != null) {
      try {
        JSONObject json = new JSONObject(purchase.getOriginalJson()).put("acknowledged", true);
        owned.put(purchase.getPurchaseToken(), new Purchase(json.toString(), purchase.getSignature()));
        code = BillingResponseCode.OK;
      } catch (JSONException e) {
        code = BillingResponseCode.ERROR;
      }
    }
    final int answer = code;
    mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(result(answer)));
  }

  @Override public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
    // Throws instead of answering through the listener as Play's client does.
    throw new UnsupportedOperationException("Not used by the SDK");
  }

  @Override public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params,
                                                          PriceChangeConfirmationListener listener) {
    // Throws instead of answering through the listener as Play's client does.
    throw new UnsupportedOperationException("Not used by the SDK");
  }
}
