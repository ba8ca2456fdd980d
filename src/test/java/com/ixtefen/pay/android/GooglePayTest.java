/*
 * Runs GGPayClient under Robolectric against PlayStoreStandIn and a local sign-in server. Before
 * each test a user is signed in, and their open id is kept so purchases can be tagged with that
 * user's hashed account id. Tasks are driven by idling the main looper, since work posted there
 * runs only when the test idles it. The tests cover buying consumables and subscriptions,
 * recovering owned purchases, SKU lookups, the channel's display data and cancellation on activity
 * destroy.
 */
package com.ixtefen.pay.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Pair;

import androidx.fragment.app.FragmentActivity;

import bolts.Task;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.ixtefen.msdk.R;
import com.ixtefen.pay.android.data.GGPayment;
import com.ixtefen.pay.android.stubs.PlayStoreStandIn;
import com.zalsabex.sdk.AuthClient;
import com.zalsabex.sdk.SDKConstants;
import com.zalsabex.sdk.cache.PayCachePreference;
import com.zalsabex.sdk.data.Result;
import com.zalsabex.sdk.helper.Security;
import com.zalsabex.sdk.networking.model.CommitResp;
import com.zalsabex.sdk.stubs.SignInServerStandIn;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GooglePayTest {
  private SignInServerStandIn server;
  private ActivityController<FragmentActivity> controller;
  private FragmentActivity activity;
  private String openId;

  @Before public void setUp() throws Exception {
    // For gems_100 the commit reports the mapped number, 100, as app_point_amount.
    server = new SignInServerStandIn(Map.of("gems_100", 100, "vip_month", 30));
    SDKConstants.setServerAddress(server.getAddress());
    controller = Robolectric.buildActivity(FragmentActivity.class).setup();
    activity = controller.get();
    // PlayStoreStandIn keeps static state, so it is reset before this test registers its products.
    PlayStoreStandIn.reset();
    PlayStoreStandIn.addProduct("gems_100", BillingClient.SkuType.INAPP, "$0.99");
    PlayStoreStandIn.addProduct("vip_month", BillingClient.SkuType.SUBS, "$4.99");

    CompletableFuture<AuthClient.Result> signedIn = new CompletableFuture<>();
    AuthClient auth = new AuthClient(activity, "app-key", signedIn::complete);
    auth.startAuth(new AuthClient.AuthClientRequest("100067", 0));
    // Signs in by handing in an activity result for request code 1 with a code the server accepts;
    // the callback completes the future.
    auth.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("code", "player.1"));
    // The open id feeds Security.md5(openId + package name), the account id a purchase must carry
    // to count as this user's.
    openId = signedIn.get(10, TimeUnit.SECONDS).openId;
  }

  @After public void tearDown() {
    server.stop();
  }

  /**
   * The true flag goes with vip_month, the product registered as SUBS.
   */
  private GGPayClient newPayClient() {
    return new GGPayClient(activity, 1, 2, new GGPayment.PaymentChannel(
      new GGPayment.Denomination("gems_100", false), new GGPayment.Denomination("vip_month", true)));
  }

  /**
   * Loops at most 1000 times with 10 ms sleeps, about ten seconds, and asserts completion so a
   * hung task fails the test.
   */
  private static <T> Task<T> await(Task<T> task) throws InterruptedException {
    for (int i = 0; i < 1000 && !task.isCompleted(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    assertTrue(task.isCompleted());
    return task;
  }

  @Test public void paidPurchasesAreCommittedAndFinishedAndUnpaidOneIsCancelled() throws Exception {
    GGPayClient pay = newPayClient();
    // A purchase is paid only if this is set just before it; the third purchase below skips it.
    PlayStoreStandIn.setNextPurchasePaid(true);
    Result bought = await(pay.startPay(activity, "gems_100")).getResult();
    assertEquals(GGErrorCode.SUCCESS, bought.errorCode);
    assertEquals("TXN1", bought.data.get("txn_id"));
    assertEquals("gems_100", bought.data.get("item_name"));
    assertEquals(100, bought.data.get("app_point_amount"));
    assertEquals(1, bought.data.get("quantity"));
    // The paid consumable was committed and consumed, so nothing stays owned.
    assertTrue(PlayStoreStandIn.getOwnedPurchases().isEmpty());

    PlayStoreStandIn.setNextPurchasePaid(true);
    assertEquals(GGErrorCode.SUCCESS, await(pay.startPay(activity, "vip_month")).getResult().errorCode);
    // The subscription stays owned, acknowledged and recorded in PayCachePreference instead of
    // being consumed.
    Purchase subscription = PlayStoreStandIn.getOwnedPurchases().get(0);
    assertTrue(subscription.isAcknowledged());
    assertTrue(PayCachePreference.hit(activity, subscription));
    assertEquals(Security.md5(openId + activity.getPackageName()),
      subscription.getAccountIdentifiers().getObfuscatedAccountId());

    // Not marked paid, so the user-cancelled code comes back and only the subscription remains
    // owned.
    Result unpaid = await(pay.startPay(activity, "gems_100")).getResult();
    assertEquals(GGErrorCode.PAYMENT_USER_CANCELLED, unpaid.errorCode);
    assertEquals(1, PlayStoreStandIn.getOwnedPurchases().size());
  }

  @Test public void paymentWithoutPurchaseSheetOrPlayConnectionFaults() throws Exception {
    GGPayClient pay = newPayClient();
    // An empty id and an unregistered id both fail before the purchase sheet is shown.
    for (String productId : new String[] {"", "nothing"}) {
      Task<Result> notShown = await(pay.startPay(activity, productId));
      assertEquals("The purchase sheet was not shown.", notShown.getError().getMessage());
    }
    // With Play unavailable, a new client cannot connect and its task faults.
    PlayStoreStandIn.setAvailable(false);
    assertTrue(await(newPayClient().startPay(activity, "gems_100")).isFaulted());
  }

  @Test public void consumeAllFinishesOwnPurchasesNotYetCachedOnly() throws Exception {
    String myAccount = Security.md5(openId + activity.getPackageName());
    Purchase gems = PlayStoreStandIn.purchase("gems_100", myAccount);
    Purchase subscription = PlayStoreStandIn.purchase("vip_month", myAccount);
    // Tagged with another account's id, so consumeAll must leave it alone.
    Purchase othersGems = PlayStoreStandIn.purchase("gems_100", Security.md5("another" + activity.getPackageName()));
    GGPayClient pay = newPayClient();

    Set<String> committed = new HashSet<>();
    for (Pair<Purchase, CommitResp> done : await(pay.consumeAll()).getResult()) {
      assertFalse(done.second.isError());
      committed.add(done.first.getPurchaseToken());
    }
    assertEquals(Set.of(gems.getPurchaseToken(), subscription.getPurchaseToken()), committed);
    assertEquals(2, PlayStoreStandIn.getOwnedPurchases().size());
    // The own subscription is kept acknowledged and the own gems were consumed; the other
    // account's gems stay second in the owned list.
    assertTrue(PlayStoreStandIn.getOwnedPurchases().get(0).isAcknowledged());
    assertEquals(othersGems.getPurchaseToken(), PlayStoreStandIn.getOwnedPurchases().get(1).getPurchaseToken());
    // the acknowledged subscription is cached, so it is not committed again
    assertTrue(await(pay.consumeAll()).getResult().isEmpty());
  }

  @Test public void skuDetailsOfBothTypesComeTogether() throws Exception {
    // "unknown" is not registered and is dropped; the in-app and subscription results arrive
    // merged in one list.
    List<SkuDetails> details = await(newPayClient().querySkuDetails(List.of("gems_100", "unknown"),
      List.of("vip_month"))).getResult();
    Set<String> skus = new HashSet<>();
    for (SkuDetails item : details) {
      skus.add(item.getSku());
    }
    assertEquals(Set.of("gems_100", "vip_month"), skus);
  }

  @Test public void channelIconAndNameComeFromResources() {
    GGPayRequestHandler handler = newPayClient().getHandler();
    assertEquals(R.drawable.msdk_googleplay_icon, handler.getImageResId());
    assertNotNull(activity.getDrawable(handler.getImageResId()));
    assertEquals("Google Play", handler.getDisplayName(activity));
  }

  @Test public void destroyingTheActivityCancelsPaymentAndEndsConnection() throws Exception {
    GGPayClient pay = newPayClient();
    // An empty query is enough to open the billing connection checked next.
    await(pay.querySkuDetails(List.of(), List.of()));
    assertTrue(PlayStoreStandIn.getLastClient().isReady());

    Task<Result> inFlight = pay.startPay(activity, "gems_100");
    // Destroying the activity while the payment is in flight cancels its task and ends the billing
    // connection.
    controller.pause().stop().destroy();
    assertTrue(await(inFlight).isCancelled());
    assertFalse(PlayStoreStandIn.getLastClient().isReady());
  }
}
