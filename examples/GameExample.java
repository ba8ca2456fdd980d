/*
 * Runs one game session from start to end on Robolectric: a WeChat sign-in through AuthClient, a
 * guest registration and token grant through AuthService, then a product query and a purchase
 * through GGPayClient. Listener callbacks complete a CompletableFuture, and the test waits on it
 * for at most 10 seconds. Bolts tasks are waited on by await, which keeps the main looper running.
 * The server address has to be set in SDKConstants before any request, because every URL is built
 * from it.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import bolts.Task;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.ixtefen.pay.android.GGPayClient;
import com.ixtefen.pay.android.data.GGPayment;
import com.ixtefen.pay.android.stubs.PlayStoreStandIn;
import com.zalsabex.sdk.AuthClient;
import com.zalsabex.sdk.SDKConstants;
import com.zalsabex.sdk.WeChatAuthRequestHandler;
import com.zalsabex.sdk.data.GuestAccountRegInfo;
import com.zalsabex.sdk.data.Result;
import com.zalsabex.sdk.networking.service.AuthService;
import com.zalsabex.sdk.request.ResponseType;
import com.zalsabex.sdk.stubs.SignInServerStandIn;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * What a game does with the SDK, with Robolectric as the Android host and the stand-ins of
 * stubs/ as the sign-in server and the Play Store. Run it with the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

  @Test public void play() throws Exception {
    SignInServerStandIn server = new SignInServerStandIn(Map.of("gems_100", 100));
    // This must come before the first request, because SDKConstants prefixes every path with this
    // address; without it the URLs would start with "null".
    SDKConstants.setServerAddress(server.getAddress());
    PlayStoreStandIn.reset();
    PlayStoreStandIn.addProduct("gems_100", BillingClient.SkuType.INAPP, "$0.99");
    // setup() takes the activity through its lifecycle up to resumed, so it can act as a live host
    // for both clients.
    FragmentActivity game = Robolectric.buildActivity(FragmentActivity.class).setup().get();

    // get below blocks until the listener fires, and throws TimeoutException after 10 seconds.
    CompletableFuture<AuthClient.Result> signedIn = new CompletableFuture<>();
    AuthClient auth = new AuthClient(game, "example-app-key", signedIn::complete);
    // Request code 0 matches neither bind request code, so GGLoginSession.open makes this the
    // current session.
    auth.startAuth(new AuthClient.AuthClientRequest("100067", 0));
    // WeChat answers with a code, handed on from the game's onActivityResult.
    auth.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra(WeChatAuthRequestHandler.KEY_CODE, "player.1"));
    AuthClient.Result login = signedIn.get(10, TimeUnit.SECONDS);
    System.out.println("WeChat sign-in: error code " + login.errorCode + ", open id " + login.openId);

    GuestAccountRegInfo guest = new GuestAccountRegInfo();
    guest.password = "guest-password";
    guest.app_id = 100067;
    guest.app_key = "example-app-key";
    CompletableFuture<JSONObject> registered = new CompletableFuture<>();
    AuthService.registerGuest(guest, registered::complete);
    // getLong throws JSONException if the reply has no uid.
    long uid = registered.get(10, TimeUnit.SECONDS).getLong("uid");
    System.out.println("Guest registered: uid " + uid);
    CompletableFuture<JSONObject> granted = new CompletableFuture<>();
    // The grant reuses the password that was sent at registration.
    AuthService.grantGuestToken(uid, guest.password, ResponseType.TOKEN, "100067", granted::complete);
    System.out.println("Guest token granted: open id " + granted.get(10, TimeUnit.SECONDS).getString("open_id"));

    // Server id 1 and role id 2; the channel lists gems_100 as a product that is not a
    // subscription.
    GGPayClient pay = new GGPayClient(game, 1, 2,
      new GGPayment.PaymentChannel(new GGPayment.Denomination("gems_100", false)));
    // Only normal product ids are asked for; the list of subscription ids is empty.
    for (SkuDetails product : await(pay.querySkuDetails(List.of("gems_100"), Collections.emptyList()))) {
      System.out.println("Product: " + product.getSku() + " at " + product.getPrice());
    }
    Result payment = await(pay.startPay(game, "gems_100"));
    System.out.println("Payment: " + payment.errorCode + " (" + payment.message + ")");
    server.stop();
  }

  /** Lets the host's main thread run until the task ends. */
  private static <T> T await(Task<T> task) throws InterruptedException {
    // isCompleted is also true for faulted and cancelled tasks, so the loop ends on those too.
    while (!task.isCompleted()) {
      // Work posted to the main looper runs only when idle() is called here; without it the task
      // would not complete.
      shadowOf(Looper.getMainLooper()).idle();
      // The short sleep gives background threads time between pumps.
      Thread.sleep(10);
    }
    return task.getResult();
  }
}
