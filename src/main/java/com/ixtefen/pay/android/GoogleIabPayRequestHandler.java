/*
 * Runs Google Play purchases and SKU lookups through the Play Billing Library and turns its
 * callbacks into Bolts tasks. The constructor builds the BillingClient and starts connecting.
 * startPay waits for that connection, with a timeout, then looks up the SKU and opens the purchase
 * sheet. The outcome comes back later through onPurchasesUpdated, which commits each purchase to
 * the server through BillingService, consumes or acknowledges it, caches it, and completes payTcs
 * once a purchase matches the pending productId. The fields connectTcs, payTcs and productId carry
 * state between these callbacks, and when a hosting FragmentActivity is destroyed the open tasks
 * are cancelled and the billing connection is ended.
 */
package com.ixtefen.pay.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.GenericLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import bolts.CancellationTokenSource;
import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.zalsabex.sdk.GGLoginSession;
import com.zalsabex.sdk.SDKConstants;
import com.zalsabex.sdk.cache.PayCachePreference;
import com.zalsabex.sdk.cache.PendingPayCachePreference;
import com.zalsabex.sdk.data.Result;
import com.zalsabex.sdk.helper.Security;
import com.zalsabex.sdk.networking.ResultCode;
import com.zalsabex.sdk.networking.model.CommitResp;
import com.zalsabex.sdk.networking.service.BillingService;
import com.ixtefen.msdk.R;
import com.ixtefen.pay.android.data.GGPayment;
import com.ixtefen.pay.android.helper.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

@SuppressLint("RestrictedApi") public class GoogleIabPayRequestHandler extends GGPayRequestHandler implements
  PurchasesUpdatedListener,
  BillingClientStateListener {
  private static final String TAG = "google-iab";
  private static final long serialVersionUID = 6154860243536974973L;
  /**
   * Number of seconds connectWithTimeout lets the connection attempt run before the timeout task
   * can win the race.
   */
  private static final int TIMEOUT = 10;
  /**
   * The Context and every billing object here are transient, so if this handler is serialized only
   * serverId, roleId and productId from this class are written.
   */
  private final transient Context context;
  /**
   * doCommit reports to the server only when both serverId and roleId are non-null. With the
   * one-argument constructor they stay null, so every commit yields a null CommitResp, which
   * processPurchased reports as a failure.
   */
  private final Integer serverId;
  private final Integer roleId;
  /**
   * Held in a field so the observer can remove itself from the lifecycle it watches.
   */
  private transient LifecycleObserver lifecycleObserver;
  private transient BillingClient playStoreBillingClient;
  /**
   * Shared by every caller that needs a connection. While it is incomplete,
   * connectToPlayBillingService hands out the same task instead of starting a second connection.
   */
  private transient TaskCompletionSource<Boolean> connectTcs;
  /**
   * Task returned by startPay. It is completed by onPurchaseFinished or complain, or cancelled by
   * onDestroy. Completion uses the try- variants, so only the first outcome counts.
   */
  private transient TaskCompletionSource<Result> payTcs;

  /**
   * Product of the payment in progress. While it is non-empty startPay rejects new products, and
   * processPurchased compares returned purchases against it and clears it on a match.
   */
  private String productId;

  /**
   * Builds a handler with no server or role id, so purchases are processed but commits produce no
   * server response.
   */
  GoogleIabPayRequestHandler(Context context) {
    this(context, null, null);
  }

  GoogleIabPayRequestHandler(Context context, Integer serverId, Integer roleId) {
    this.context = context;
    this.serverId = serverId;
    this.roleId = roleId;

    addReleaseObserver(context);
    startDataSourceConnections();
  }

  /**
   * Only a FragmentActivity context gets automatic cleanup. With any other context, onDestroy has
   * to be called by whoever owns the handler.
   */
  private void addReleaseObserver(final Context context) {
    if (context instanceof FragmentActivity) {
      final FragmentActivity activity = (FragmentActivity) context;
      lifecycleObserver = new GenericLifecycleObserver() {
        @Override
        public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
          Log.d(TAG, "onStateChanged: " + event);
          // Reads the lifecycle's current state rather than the event, so whichever event lands in
          // DESTROYED triggers the release.
          if (activity.getLifecycle()
            .getCurrentState() == Lifecycle.State.DESTROYED) {
            Log.d(TAG, "Activity is destroyed, start to release resource.");
            // The observer is removed and cleared before onDestroy runs, so a later state change
            // cannot release the resources a second time.
            activity.getLifecycle()
              .removeObserver(lifecycleObserver);
            lifecycleObserver = null;
            onDestroy();
          }
        }
      };
      activity.getLifecycle()
        .addObserver(lifecycleObserver);
    }
  }

  @UiThread private void startDataSourceConnections() {
    Log.d(TAG, "startDataSourceConnections");
    // enablePendingPurchases lets PENDING purchases reach onPurchasesUpdated, where
    // processPurchases either holds them back or commits them. setListener routes every purchase
    // update back to this object.
    playStoreBillingClient = BillingClient.newBuilder(context)
      .enablePendingPurchases()
      .setListener(this)
      .build();
    connectToPlayBillingService();
  }

  /**
   * Returns the shared connection task. An incomplete connectTcs is reused. Otherwise a fresh one
   * resolves false when there is no client, true when the client is already ready, or stays open
   * until onBillingSetupFinished settles it after startConnection.
   */
  @UiThread private Task<Boolean> connectToPlayBillingService() {
    Log.d(TAG, "connectToPlayBillingService");
    if (connectTcs != null && !connectTcs.getTask()
      .isCompleted()) {
      return connectTcs.getTask();
    } else {
      connectTcs = new TaskCompletionSource<>();
    }

    if (null == playStoreBillingClient) {
      connectTcs.setResult(false);
    } else if (!playStoreBillingClient.isReady()) {
      // startConnection answers asynchronously through onBillingSetupFinished, and later drops
      // arrive at onBillingServiceDisconnected. Both use this object as the listener.
      playStoreBillingClient.startConnection(this);
    } else {
      connectTcs.setResult(true);
    }

    return connectTcs.getTask();
  }

  /**
   * Races the connection task against Utils.newTimeoutTask, and the first task to finish decides.
   * Its outcome is mapped so that only true succeeds: a fault is rethrown, a cancellation becomes
   * CancellationException, and false becomes a "Disconnected" exception. onSuccessTask steps
   * downstream therefore run only after a real connection.
   */
  @UiThread private Task<Boolean> connectWithTimeout() {
    final CancellationTokenSource timeoutCts = new CancellationTokenSource();
    List<Task<Boolean>> tasks = Arrays.asList(
      Utils.newTimeoutTask(TIMEOUT, TimeUnit.SECONDS, timeoutCts),
      connectToPlayBillingService()
    );
    return Task.whenAnyResult(tasks)
      .continueWith(new Continuation<Task<Boolean>, Boolean>() {
        @Override
        public Boolean then(Task<Task<Boolean>> t) throws Exception {
          // Cancels the timer whichever task won, so a finished race leaves no timeout running.
          timeoutCts.cancel();
          Task<Boolean> task = t.getResult();
          if (task.isFaulted()) {
            Log.d(TAG, "Failed to build connection: " + task.getError());
            throw task.getError();
          } else if (task.isCancelled()) {
            Log.d(TAG, "Cancelled");
            throw new CancellationException();
          } else {
            boolean connected = task.getResult();
            if (!connected) {
              throw new Exception("Disconnected");
            } else {
              // connect success
              return true;
            }
          }
        }
      }, Task.UI_THREAD_EXECUTOR);
  }

  /***
   * Handles the result of the billing client setup.
   *
   * @param billingResult The {@link BillingResult} of setup finished.
   */
  @UiThread @Override public void onBillingSetupFinished(BillingResult billingResult) {
    // Only OK counts as connected. BILLING_UNAVAILABLE resolves false, which connectWithTimeout
    // turns into "Disconnected". Every other code faults the task with the library's debug
    // message.
    int responseCode = billingResult.getResponseCode();
    if (responseCode == BillingClient.BillingResponseCode.OK) {
      Log.d(TAG, "onBillingSetupFinished successfully");
      setConnectionResult(true, null);

    } else if (responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
      Log.d(TAG, billingResult.getDebugMessage());
      setConnectionResult(false, null);
    } else {
      Log.d(TAG, billingResult.getDebugMessage());
      setConnectionResult(false, new Exception(billingResult.getDebugMessage()));
    }
  }

  /**
   * Precondition: connectTcs is non-null, which holds because startConnection is only reached
   * after connectToPlayBillingService assigns it. A completed source, for example one cancelled by
   * onDestroy or settled before a reconnect, is replaced first, because Bolts' setResult and
   * setError throw on an already completed source.
   */
  @UiThread private void setConnectionResult(boolean result, @Nullable Exception exception) {
    if (connectTcs.getTask()
      .isCompleted()) {
      connectTcs = new TaskCompletionSource<>();
    }
    if (exception != null) {
      connectTcs.setError(exception);
    } else {
      connectTcs.setResult(result);
    }
  }

  /***
   * Reconnection logic.
   */
  @UiThread @Override public void onBillingServiceDisconnected() {
    // Reconnects at once. If the previous connectTcs has already completed,
    // connectToPlayBillingService starts a fresh attempt for later callers.
    Log.d(TAG, "onBillingServiceDisconnected");
    connectToPlayBillingService();
  }

  /**
   * The pipeline runs connect with timeout, then launchBillingFlow, then the caller's launchCont,
   * then a check of the launch. The returned task does not finish when the sheet opens. It follows
   * payTcs, which purchase callbacks, complain or onDestroy complete later.
   */
  @UiThread @Override public Task<Result> startPay(final Activity activity, @NonNull final String productId,
                                                  Continuation<Boolean, Boolean> launchCont) {
    // A repeated call while a payment is unfinished gets the same task back, even when it names
    // another product.
    if (payTcs != null && !payTcs.getTask()
      .isCompleted()) {
      return payTcs.getTask();

    } else {
      payTcs = new TaskCompletionSource<>();
    }

    // A product is still recorded from an earlier payment, so the fresh payTcs fails at once.
    // productId is cleared only when processPurchased matches a returned purchase.
    if (!TextUtils.isEmpty(this.productId)) {
      payTcs.setError(new Exception("Processing another product."));
      return payTcs.getTask();

    } else {
      this.productId = productId;
      return connectWithTimeout().onSuccessTask(new Continuation<Boolean, Task<Boolean>>() {
          @Override public Task<Boolean> then(Task<Boolean> t) {
            return launchBillingFlow(activity, productId);
          }
        }, Task.UI_THREAD_EXECUTOR)
        .continueWith(launchCont, Task.UI_THREAD_EXECUTOR)
        .continueWithTask(new Continuation<Boolean, Task<Result>>() {
          @Override public Task<Result> then(Task<Boolean> task) {
            // A failed, cancelled or false launch ends the payment here. trySetError leaves payTcs
            // unchanged if a purchase callback has already completed it.
            if (task.isFaulted() || task.isCancelled() || !task.getResult()) {
              payTcs.trySetError(task.getError());
            }

            return payTcs.getTask();
          }
        }, Task.UI_THREAD_EXECUTOR);
    }
  }

  /**
   * Resolves true or false and does not fault on billing failures. It first picks INAPP or SUBS
   * for the SKU, then queries its details, attaches the account id, and launches the flow on the
   * given activity.
   */
  private Task<Boolean> launchBillingFlow(final Activity activity, @NonNull final String productId) {
    Log.d(TAG, "launchBillingFlow, productId = " + productId);
    final TaskCompletionSource<Boolean> tcs = new TaskCompletionSource<>();

    if (TextUtils.isEmpty(productId)) {
      tcs.setResult(false);

    } else {
      // The product id "9999" is sent to Play as the static test SKU "android.test.purchased".
      // processPurchased and isSubscription mirror this mapping.
      final String sku = productId.equals("9999") ? "android.test.purchased" : productId;
      isSubscription(sku).continueWith(new Continuation<Boolean, Void>() {
          @Override public Void then(Task<Boolean> subsTask) {
            String skuType = BillingClient.SkuType.INAPP;

            // A failed or cancelled subscription lookup falls back to INAPP, so the details query
            // still runs.
            if (subsTask.isFaulted() || subsTask.isCancelled() || !subsTask.getResult()) {
              // use default value(INAPP)
              skuType = BillingClient.SkuType.INAPP;
            } else {
              // subsTask is completed successfully
              boolean isSubs = subsTask.getResult();
              // if isSubs is true, it's a subscription product
              if (isSubs) {
                skuType = BillingClient.SkuType.SUBS;
              }
            }

            final SkuDetailsParams params = SkuDetailsParams.newBuilder()
              .setSkusList(Collections.singletonList(sku))
              .setType(skuType)
              .build();

            if(playStoreBillingClient == null){
              Log.d(TAG, "launchBillingFlow: playStoreBillingClient is null");
              tcs.setResult(false);
            }
            else {
              playStoreBillingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                @Override public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                  int responseCode = billingResult.getResponseCode();
                  Log.w(TAG, "querySkuDetailsAsync, responseCode = " + responseCode + ", skuDetailsList = "
                    + skuDetailsList);

                  if (responseCode == BillingClient.BillingResponseCode.OK) {
                    // Exactly one SKU was requested, so zero results, several results or a null
                    // list all mean the product cannot be bought.
                    if (null == skuDetailsList || skuDetailsList.size() != 1) {
                      Log.e(TAG, billingResult.getDebugMessage());
                      tcs.setResult(false);
                      return;
                    }

                    SkuDetails skuDetails = skuDetailsList.get(0);
                    final BillingFlowParams.Builder purchaseParamsBuilder = BillingFlowParams.newBuilder()
                      .setSkuDetails(skuDetails);

                    GGLoginSession session = GGLoginSession.getCurrentSession();
                    if (session != null && !TextUtils.isEmpty(session.getOpenId())) {
                      String key = session.getOpenId() + context.getPackageName();
                      String accountId = Security.md5(key);
                      // The raw key is logged only in the TEST environment.
                      if (SDKConstants.getEnvironment() == SDKConstants.GGEnvironment.TEST) {
                        Log.d(TAG, "Original key: " + key + ", Account ID: " + accountId);
                      }
                      assert accountId != null;
                      purchaseParamsBuilder.setObfuscatedAccountId(accountId);
                    }

                    if(playStoreBillingClient == null){
                      Log.d(TAG, "Inside querySkuDetailsAsync: playStoreBillingClient is null");
                      tcs.setResult(false);
                    }
                    else {
                      final BillingResult res = playStoreBillingClient.launchBillingFlow(activity,
                        purchaseParamsBuilder.build());
                      // OK here only means the purchase sheet was shown. The outcome arrives
                      // in onPurchasesUpdated.
                      if (res.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        tcs.setResult(true);
                      } else {
                        Log.w(TAG, "onSkuDetailsResponse, res.getResponseCode() = " + res.getResponseCode());
                        tcs.setResult(false);
                      }
                    }
                  } else {
                    Log.e(TAG, billingResult.getDebugMessage());
                    tcs.setResult(false);
                  }
                }
              });
            }
            return null;
          }
        }, Task.UI_THREAD_EXECUTOR);
    }

    return tcs.getTask();
  }

  /**
   * Purchases are put into a set before committing, to drop duplicates.
   */
  @UiThread @Override public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
    // OK with a null list completes nothing, so payTcs waits for a later update or onDestroy.
    // ITEM_ALREADY_OWNED re-reads everything the account owns, so an earlier unconsumed purchase
    // of the same product can still match and complete the payment. Each remaining code fails
    // payTcs through complain.
    int responseCode = billingResult.getResponseCode();
    if (responseCode == BillingClient.BillingResponseCode.OK) {
      if (purchases != null) {
        processPurchases(new HashSet<>(purchases)).continueWith(
          processPurchased(), Task.UI_THREAD_EXECUTOR);
      }
    } else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
      Log.d(TAG, billingResult.getDebugMessage());
      queryPurchasesAsync().continueWith(processPurchased(), Task.UI_THREAD_EXECUTOR);
    } else if (responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
      // Starts reconnecting for later calls, but the current payment is still reported as an
      // error.
      connectToPlayBillingService();
      complain("Error Recd.", GGErrorCode.ERROR);
    } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
      Log.i(TAG, billingResult.getDebugMessage());

      complain("User cancelled payment", GGErrorCode.PAYMENT_USER_CANCELLED);
    } else {
      Log.i(TAG, billingResult.getDebugMessage());
      complain("Error Recd.", GGErrorCode.ERROR);
    }
  }

  /**
   * Resolves with the list the library returns, whatever its response code, or with null when
   * there is no client. It does not fault, so whenAll in queryPurchasesAsync waits for every
   * query.
   */
  private Task<List<Purchase>> googleQueryPurchases(String skuType) {
    final TaskCompletionSource<List<Purchase>> tcs = new TaskCompletionSource<>();
    if(playStoreBillingClient == null){
      Log.d(TAG, "googleQueryPurchases " + skuType + ": playStoreBillingClient is null");
      tcs.setResult(null);
    }
    else {
      playStoreBillingClient.queryPurchasesAsync(skuType,
        new PurchasesResponseListener() {
          @Override
          public void onQueryPurchasesResponse(@NonNull @NotNull BillingResult billingResult, @NonNull @NotNull List<Purchase> list) {
            tcs.setResult(list);
          }
        });
    }
    return tcs.getTask();
  }

  /**
   * Queries the owned in-app and subscription purchases and commits them.
   */
  private Task<List<Pair<Purchase, CommitResp>>> queryPurchasesAsync() {
    Log.d(TAG, "queryPurchasesAsync called");
    if(playStoreBillingClient == null){
      Log.d(TAG, "queryPurchasesAsync: playStoreBillingClient is null");
      return processPurchases(new HashSet<Purchase>());
    }
    else {
      // The INAPP query always runs, and SUBS is added only when the device reports subscription
      // support. With both present, a purchase returned by each query lands in the set once.
      final ArrayList<Task<List<Purchase>>> tasks = new ArrayList<>();
      tasks.add(googleQueryPurchases(BillingClient.SkuType.INAPP));
      if (isSubscriptionSupported()) {
        tasks.add(googleQueryPurchases(BillingClient.SkuType.SUBS));
      }

      return Task.whenAll(tasks)
        .continueWith(new Continuation<Void, Set<Purchase>>() {
          @Override
          public Set<Purchase> then(Task<Void> t) {
            // Null query results are skipped, so one failed query does not stop the other's
            // purchases from being processed.
            Set<Purchase> purchasesResult = new HashSet<>();
            for (Task<List<Purchase>> task : tasks) {
              List<Purchase> res = task.getResult();
              if (null != res) {
                purchasesResult.addAll(res);
              }
            }
            return purchasesResult;
          }
        })
        .onSuccessTask(new Continuation<Set<Purchase>, Task<List<Pair<Purchase, CommitResp>>>>() {
          @Override
          public Task<List<Pair<Purchase, CommitResp>>> then(Task<Set<Purchase>> task) {
            Set<Purchase> result = task.getResult();
            return processPurchases(result);
          }
        });
    }
  }

  /**
   * Skips purchases that PayCachePreference already recorded, and PENDING purchases that
   * PendingPayCachePreference says are not yet due for another commit. It runs processPurchase on
   * the rest. For example, with one cached, one pending-not-due and one new purchase, only the new
   * one produces a task, and the list has one pair.
   */
  private Task<List<Pair<Purchase, CommitResp>>> processPurchases(Collection<Purchase> purchasesResult) {
    final ArrayList<Task<Pair<Purchase, CommitResp>>> tasks = new ArrayList<>();
    for (Purchase purchase : purchasesResult) {
      if (PayCachePreference.hit(context, purchase)) {
        // already cached.
        continue;
      }

      final boolean isPending = purchase.getPurchaseState() == Purchase.PurchaseState.PENDING;
      final boolean needCommit = !isPending || PendingPayCachePreference.getInstance(context)
        .needCommitPending(context, purchase.getPurchaseToken());
      if (!needCommit) {
        // wait for the true status sent by google
        continue;
      }

      final Task<Pair<Purchase, CommitResp>> task = processPurchase(purchase);
      // processPurchase returns null when there is no session or the purchase belongs to another
      // account, so such purchases are left out of the result rather than failing it.
      if (null != task) {
        tasks.add(task);
      }
    }

    // Pairs are gathered in task order once all tasks finish. Empty input gives an empty list,
    // which processPurchased reports as a general error.
    return Task.whenAll(tasks)
      .continueWith(new Continuation<Void, List<Pair<Purchase, CommitResp>>>() {
        @Override public List<Pair<Purchase, CommitResp>> then(Task<Void> t) {
          List<Pair<Purchase, CommitResp>> result = new ArrayList<>();
          for (Task<Pair<Purchase, CommitResp>> task : tasks) {
            Pair<Purchase, CommitResp> res = task.getResult();
            result.add(res);
          }
          return result;
        }
      });
  }

  @Nullable private Task<Pair<Purchase, CommitResp>> processPurchase(@NonNull final Purchase purchase) {
    GGLoginSession session = GGLoginSession.getCurrentSession();
    if (session == null || TextUtils.isEmpty(session.getOpenId())) {
      return null;
    }

    final String key = session.getOpenId() + context.getPackageName();
    final String accountId = Security.md5(key);
    AccountIdentifiers purchaseAccountId = purchase.getAccountIdentifiers();

    if (accountId == null) {
      return null;
    } else if (purchaseAccountId != null &&
      !TextUtils.isEmpty(purchaseAccountId.getObfuscatedAccountId()) &&
      !accountId.equals(purchaseAccountId.getObfuscatedAccountId())) {
      // purchase does not belong to this user
      return null;
    }

    return doCommit(purchase)
      .continueWithTask(new Continuation<CommitResp, Task<Pair<Purchase, CommitResp>>>() {
        @Override
        public Task<Pair<Purchase, CommitResp>> then(Task<CommitResp> task) {

          CommitResp commitResp = task.getResult();
          // This default pair is returned unchanged when the purchase is not PURCHASED or the
          // commit was not normal, apart from the pending bookkeeping below.
          Task<Pair<Purchase, CommitResp>> result = Task.forResult(new Pair<>(purchase, commitResp));
          final boolean isPurchased = purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED;
          boolean isNormal = commitResp != null && !commitResp.isError();
          boolean isPending = commitResp != null && ResultCode.PENDING_TRANSACTION.getCode() == commitResp.getResultCode();

          Log.d(TAG,
                "after doCommit, isPurchased = " + isPurchased + ", isNormal = " + isNormal + ", isPending = " +
                  isPending +
                  ", rstCode = " + (commitResp != null ? commitResp.getResultCode() : "null")
          );

          if (isPurchased && isNormal) {
            result = isSubscription(purchase).continueWithTask(new Continuation<Boolean, Task<Boolean>>() {
              @Override
              public Task<Boolean> then(Task<Boolean> task) {
                // An unknown subscription status counts as a one-time product, so the purchase is
                // consumed rather than acknowledged.
                boolean isSubs = !(task.isFaulted() || task.isCancelled()) && task.getResult();
                if (isSubs) {
                  // this is subscription, do acknowledge
                  return doAcknowledge(purchase);
                } else {
                  // this is not subscription, do consume
                  return doConsume(purchase);
                }
              }
            })
              .continueWithTask(new Continuation<Boolean, Task<Pair<Purchase, CommitResp>>>() {
                @Override
                public Task<Pair<Purchase, CommitResp>> then(Task<Boolean> task) {
                  // The purchase is cached only after consume or acknowledge succeeds. A purchase
                  // that fails this step stays uncached, so the next query commits and finishes it
                  // again.
                  boolean taskCompletedSuccessfully = !(task.isFaulted() || task.isCancelled()) && task.isCompleted() && task.getResult();
                  if (taskCompletedSuccessfully && !commitResp.isError()) {
                    Log.d(TAG, "commitResp.isError(), before cache, code = " + commitResp.getResultCode());
                    PayCachePreference.cache(context, purchase);
                  }
                  return Task.forResult(new Pair<>(purchase, commitResp));
                }
              });
          } else if (isPending) {
            // Records when this pending token was committed. needCommitPending in processPurchases
            // uses that record to decide when the token is committed again.
            PendingPayCachePreference.getInstance(context)
              .updatePendingCommitTime(context, purchase.getPurchaseToken());
          }

          return result;
        }
      });
  }

  /**
   * Resolves with null instead of faulting when serverId or roleId is missing or the server call
   * fails. Callers treat null as a failed commit.
   */
  private Task<CommitResp> doCommit(Purchase purchase) {
    if (null != serverId && null != roleId) {
      return BillingService.commitGooglePayment(context, purchase, serverId, roleId)
        .continueWith(new Continuation<CommitResp, CommitResp>() {
          @Override public CommitResp then(Task<CommitResp> task) {
            return task.isFaulted() || task.isCancelled() ? null : task.getResult();
          }
        });
    } else {
      return Task.forResult(null);
    }
  }

  /**
   * Consuming lets a one-time product be bought again. The task resolves false when there is no
   * client or the response is not OK, and true on OK.
   */
  private Task<Boolean> doConsume(Purchase purchase) {
    final TaskCompletionSource<Boolean> tcs = new TaskCompletionSource<>();
    final ConsumeParams params = ConsumeParams.newBuilder()
      .setPurchaseToken(purchase.getPurchaseToken())
      .build();
    if(playStoreBillingClient == null){
      Log.d(TAG, "doConsume: playStoreBillingClient is null");
      tcs.setResult(false);
    }
    else {
      playStoreBillingClient.consumeAsync(params, new ConsumeResponseListener() {
        @Override
        public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
          if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            tcs.setResult(true);
          } else {
            Log.w(TAG, "Consume response is: " + billingResult.getDebugMessage());
            tcs.setResult(false);
          }
        }
      });
    }

    return tcs.getTask();
  }

  private Task<Boolean> doAcknowledge(Purchase purchase) {
    final TaskCompletionSource<Boolean> tcs = new TaskCompletionSource<>();
    // An already acknowledged purchase counts as done without another library call.
    if (purchase.isAcknowledged()) {
      tcs.setResult(true);

    } else {
      final AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
        .setPurchaseToken(purchase.getPurchaseToken())
        .build();

      if (playStoreBillingClient == null) {
        Log.d(TAG, "doAcknowledge: playStoreBillingClient is null");
        tcs.setResult(false);
      } else {
        playStoreBillingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
          @Override public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
              tcs.setResult(true);
            } else {
              Log.w(TAG, "Acknowledge response is: " + billingResult.getDebugMessage());
              tcs.setResult(false);
            }
          }
        });
      }
    }

    return tcs.getTask();
  }

  /**
   * Scans the committed pairs for the first purchase whose first SKU equals productId, or is the
   * test SKU while productId is "9999". It clears productId and settles payTcs from that pair
   * alone. The checks run in order: subscription binding error, pending transaction code, a normal
   * commit split by purchase state, then a commit failure carrying the server message when there
   * is one.
   */
  private Continuation<List<Pair<Purchase, CommitResp>>, List<Pair<Purchase, CommitResp>>> processPurchased() {
    return new Continuation<List<Pair<Purchase, CommitResp>>, List<Pair<Purchase, CommitResp>>>() {
      @UiThread @Override public List<Pair<Purchase, CommitResp>> then(Task<List<Pair<Purchase, CommitResp>>> task) {
        // A failed or null query ends the payment with a general error, even though productId
        // stays set.
        if (task.isFaulted() || task.isCancelled() || null == task.getResult()) {
          complain("", GGErrorCode.PAYMENT_GENERAL_ERROR);
        } else {
          List<Pair<Purchase, CommitResp>> res = task.getResult();
          for (Pair<Purchase, CommitResp> item : res) {
            Purchase purchase = item.first;
            CommitResp commitResp = item.second;

            final ArrayList<String> skus = purchase.getSkus();
            // Only the first SKU of a purchase is compared, so a multi-SKU purchase matches only
            // through its first item.
            final boolean isPurchaseMatched = skus.get(0).equals(productId);
            final boolean isTestPurchase = "android.test.purchased".equals(skus.get(0)) &&
              "9999".equals(productId);

            if (isPurchaseMatched || isTestPurchase) {
              productId = null;

              if (null != commitResp && ResultCode.ERR_SUBS_BINDING.getCode() == commitResp.getResultCode()) {
                complain(commitResp.getMessage(), GGErrorCode.PAYMENT_ERROR_SUBSCRIPTION_BINDING);
                return null;

              } else if (null != commitResp && ResultCode.PENDING_TRANSACTION.getCode() == commitResp.getResultCode()) {
                complain(commitResp.getMessage(), GGErrorCode.PAYMENT_ERROR_PENDING_TRANSACTION);
                return null;

              } else if (null != commitResp && !commitResp.isError()) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                  complain("Pending transaction", GGErrorCode.PAYMENT_ERROR_PENDING_TRANSACTION);
                } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                  onPurchaseFinished(purchase, commitResp);
                } else {
                  complain("Purchase state is incorrect.", GGErrorCode.PAYMENT_GENERAL_ERROR);
                }
                return null;

              } else {
                String error = "Failed to commit";
                if (null != commitResp) {
                  error = commitResp.getMessage();
                }
                complain(error, GGErrorCode.PAYMENT_GENERAL_ERROR);
                return null;
              }
            }
          }

          // Reached when no pair matched, for example after an empty list or after purchases of
          // other products that were still committed and cached.
          complain("", GGErrorCode.PAYMENT_GENERAL_ERROR);
        }

        return null;
      }
    };
  }

  /**
   * Packs the server's response into Intent extras and turns them into the success map. For txn_id
   * the server's commit transaction id wins, and the Play order id is used when that id is empty.
   */
  @UiThread private void onPurchaseFinished(Purchase purchase, CommitResp commitResp) {
    final Intent intent = new Intent();
    intent.putExtra("app_point_amount", commitResp.getAppPointAmount());
    final String currentCommitTxnId = commitResp.getCurrentCommitTxnId();
    if (TextUtils.isEmpty(currentCommitTxnId)) {
      intent.putExtra("txn_id", purchase.getOrderId());

    } else {
      intent.putExtra("txn_id", currentCommitTxnId);
    }
    intent.putExtra("item_name", commitResp.getItemName());
    intent.putExtra("rebate_card_id", commitResp.getRebateCardId());
    intent.putExtra("remaining_days", commitResp.getRemainingDays());
    intent.putExtra("quantity", purchase.getQuantity());

    if (null != payTcs) {
      payTcs.trySetResult(Result.createSuccessResult(null, Utils.convertBundleToMap(intent.getExtras())));
    }
  }

  /**
   * Errors are delivered as a successful payTcs whose Result carries the error code, not as a
   * faulted task. If payTcs is already complete, the warning is logged and trySetResult leaves the
   * earlier outcome in place.
   */
  private void complain(String error, GGErrorCode code) {
    if (null != payTcs) {
      if (payTcs.getTask()
        .isCompleted()) {
        Log.w(TAG, "Wrong state.");
      }
      payTcs.trySetResult(Result.createErrorResult(null, code, error));
    }
  }

  /**
   * Connects, then commits and finishes every owned purchase that is not yet cached.
   * processPurchased is not attached here, so payTcs and productId are not touched. The task
   * faults if the connection fails.
   */
  Task<List<Pair<Purchase, CommitResp>>> consumeAll() {
    return connectWithTimeout().onSuccessTask(new Continuation<Boolean, Task<List<Pair<Purchase, CommitResp>>>>() {
      @Override public Task<List<Pair<Purchase, CommitResp>>> then(Task<Boolean> task) {
        return queryPurchasesAsync();
      }
    });
  }

  /**
   * Connects, then looks up INAPP and SUBS ids in parallel and joins the results, INAPP first. A
   * faulted, cancelled or null combined result yields null instead of an error.
   */
  Task<List<SkuDetails>> querySkuDetails(final List<String> normalIds, final List<String> subIds) {
    return connectWithTimeout().onSuccessTask(new Continuation<Boolean, Task<List<SkuDetails>>>() {
      @Override public Task<List<SkuDetails>> then(Task<Boolean> task) {
        return Task.whenAllResult(Arrays.asList(
          querySkuDetails(BillingClient.SkuType.INAPP, normalIds),
          querySkuDetails(BillingClient.SkuType.SUBS, subIds)
        ))
          .continueWith(new Continuation<List<List<SkuDetails>>, List<SkuDetails>>() {
            @Override public List<SkuDetails> then(Task<List<List<SkuDetails>>> task) {
              List<SkuDetails> skuList = null;
              if (!task.isFaulted() && !task.isCancelled() && null != task.getResult()) {
                List<List<SkuDetails>> result = task.getResult();
                skuList = new ArrayList<>();
                for (List<SkuDetails> item : result) {
                  skuList.addAll(item);
                }
              }
              return skuList;
            }
          });
      }
    });
  }

  /**
   * Resolves with the library's list on OK, and with null when there is no client or the response
   * code is not OK.
   */
  private Task<List<SkuDetails>> querySkuDetails(String skuType, final List<String> skuIds) {
    final TaskCompletionSource<List<SkuDetails>> tcs = new TaskCompletionSource<>();
    SkuDetailsParams params = SkuDetailsParams.newBuilder()
      .setSkusList(skuIds)
      .setType(skuType)
      .build();

    if(playStoreBillingClient == null){
      Log.d(TAG, "querySkuDetails: playStoreBillingClient is null");
      tcs.setResult(null);
    }
    else {
      playStoreBillingClient.querySkuDetailsAsync(params,
        new SkuDetailsResponseListener() {
          @Override
          public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
            int responseCode = billingResult.getResponseCode();
            if (responseCode == BillingClient.BillingResponseCode.OK) {
              tcs.setResult(skuDetailsList);
            } else {
              Log.e(TAG, billingResult.getDebugMessage());
              tcs.setResult(null);
            }
          }
        });
    }

    return tcs.getTask();
  }

  private void endDataSourceConnections() {
    Log.d(TAG, "endDataSourceConnections");
    if(playStoreBillingClient == null){
      Log.d(TAG, "endDataSourceConnections: playStoreBillingClient is null");
    }
    else {
      playStoreBillingClient.endConnection();
    }
  }

  /**
   * Cancels any unfinished connection and payment tasks so waiting callers are released, then ends
   * the billing connection. Tasks that have already completed are not affected.
   */
  @Override public void onDestroy() {
    if (null != connectTcs) {
      connectTcs.trySetCancelled();
    }

    if (null != payTcs) {
      payTcs.trySetCancelled();
    }

    endDataSourceConnections();
  }

  /**
   * Decides by the purchase's first SKU only. A null purchase counts as not a subscription.
   */
  private Task<Boolean> isSubscription(Purchase purchase) {
    if (null == purchase) {
      return Task.forResult(false);
    } else {
      ArrayList<String> skus = purchase.getSkus();
      return isSubscription(skus.get(0));
    }
  }

  /**
   * Checks in order, using the first answer found: test product ids are never subscriptions, then
   * the payment channel's configured denomination, then a SUBS details query. The query answers
   * true only if the returned details contain this exact SKU, and failures give false rather than
   * an error.
   */
  private Task<Boolean> isSubscription(final String productId) {
    GGPayment.PaymentChannel channel = getPaymentChannel();
    if ("9999".equals(productId) || "android.test.purchased".equals(productId)) {
      // test products are never subscriptions
      return Task.forResult(false);

    } else if (null != channel) {
      GGPayment.Denomination denomination = channel.getDenomination(productId);
      if (null != denomination) {
        return Task.forResult(denomination.isSubscription());
      }
    }

    return querySkuDetails(BillingClient.SkuType.SUBS, Collections.singletonList(productId))
      .continueWith(new Continuation<List<SkuDetails>, Boolean>() {
        @Override public Boolean then(Task<List<SkuDetails>> task) {
          if (task.isFaulted() || task.isCancelled() || null == task.getResult()) {
            return false;
          } else {
            List<SkuDetails> result = task.getResult();
            for (SkuDetails skuDetails : result) {
              if (productId.equals(skuDetails.getSku())) {
                return true;
              }
            }
            return false;
          }
        }
      });
  }

  /**
   * A synchronous feature check on the client. Any response other than OK, or a missing client,
   * means no SUBS query is made.
   */
  @UiThread private boolean isSubscriptionSupported() {
    if(playStoreBillingClient == null){
      Log.d(TAG, "isSubscriptionSupported: playStoreBillingClient is null");
      return false;
    }
    else {
      BillingResult billingResult = playStoreBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
      int responseCode = billingResult.getResponseCode();
      boolean supported = false;
      if (responseCode == BillingClient.BillingResponseCode.OK) {
        supported = true;
      } else {
        Log.w(TAG, "isSubscriptionSupported() error: " + billingResult.getDebugMessage());
      }
      return supported;
    }
  }

  @Override public int getImageResId() {
    return R.drawable.msdk_googleplay_icon;
  }

  @Nullable @Override public String getDisplayName(Context context) {
    return context.getResources()
      .getString(R.string.text_google_in_app_purchases);
  }
}
