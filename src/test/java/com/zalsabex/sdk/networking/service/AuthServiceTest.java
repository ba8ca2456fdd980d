/*
 * Exercises AuthService against a local sign-in server: guest registration and password grants,
 * token exchanges for several providers in granting and non-granting forms, WeChat and Twitter
 * exchanges that return parsed replies, refresh, inspection, logout and platform binding.
 * Callback-style calls are bridged into futures, and bolts tasks are awaited, each with a
 * ten-second limit, so a reply that never comes fails the test. Codes such as bob.1 and bob.2
 * stand for one provider user, who must keep one open id per provider.
 */
package com.zalsabex.sdk.networking.service;

import static com.zalsabex.sdk.stubs.SignInServerStandIn.ERROR_INVALID_GRANT;
import static com.zalsabex.sdk.stubs.SignInServerStandIn.ERROR_INVALID_REQUEST;
import static com.zalsabex.sdk.stubs.SignInServerStandIn.ERROR_INVALID_TOKEN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import bolts.Task;

import com.zalsabex.sdk.GGLoginSession;
import com.zalsabex.sdk.SDKConstants;
import com.zalsabex.sdk.data.GuestAccountRegInfo;
import com.zalsabex.sdk.networking.HttpRequestTask;
import com.zalsabex.sdk.networking.model.ExchangeTokenResp;
import com.zalsabex.sdk.request.ResponseType;
import com.zalsabex.sdk.stubs.SignInServerStandIn;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.function.Function;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthServiceTest {
    private SignInServerStandIn server;

    @Before
    public void setUp() throws Exception {
        server = new SignInServerStandIn(Map.of());
        // Points the SDK at the local server so every call below reaches it.
        SDKConstants.setServerAddress(server.getAddress());
        GGLoginSession.open(RuntimeEnvironment.getApplication(), "app-key", 0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Makes a callback-style call blocking: the callback completes a future that is waited on for
     * at most ten seconds.
     */
    private static JSONObject await(Consumer<HttpRequestTask.JSONObjectCallback> call) throws Exception {
        CompletableFuture<JSONObject> reply = new CompletableFuture<>();
        call.accept(reply::complete);
        return reply.get(10, TimeUnit.SECONDS);
    }

    /**
     * Fails the test instead of returning an unfinished task once ten seconds pass.
     */
    private static <T> Task<T> await(Task<T> task) throws InterruptedException {
        assertTrue(task.waitForCompletion(10, TimeUnit.SECONDS));
        return task;
    }

    @Test
    public void guestRegistersGetsTokenWithItsPasswordOnlyAndBindsToAccount() throws Exception {
        GuestAccountRegInfo info = new GuestAccountRegInfo();
        info.password = "secret";
        info.app_id = 100067;
        info.app_key = "app-key";
        // Registration returns the new guest's uid, which the password grants below use.
        long uid = await(cb -> AuthService.registerGuest(info, cb)).getLong("uid");

        // A wrong password gets invalid grant, so the grant depends on the registered password.
        JSONObject refused = await(cb -> AuthService.grantGuestToken(uid, "wrong", ResponseType.TOKEN, "100067", cb));
        assertEquals(ERROR_INVALID_GRANT, refused.getInt("error_code"));
        JSONObject guest = await(cb -> AuthService.grantGuestToken(uid, "secret", ResponseType.TOKEN, "100067", cb));
        // A separate Facebook account, whose open id differs from the guest's until the two are
        // bound.
        JSONObject account = AuthService.exchangeFacebookTokenSync("alice", "uri", "100067", "s");
        assertNotEquals(account.getString("open_id"), guest.getString("open_id"));

        String accountToken = account.getString("access_token");
        String guestToken = guest.getString("access_token");
        // The account token goes first and the guest token second; afterwards the bind reply and a
        // new guest grant both carry the account's open id.
        JSONObject bound = await(cb -> AuthService.bindGuestAccount(accountToken, guestToken, cb));
        assertEquals(account.getString("open_id"), bound.getString("open_id"));
        JSONObject again = await(cb -> AuthService.grantGuestToken(uid, "secret", ResponseType.TOKEN, "100067", cb));
        assertEquals(account.getString("open_id"), again.getString("open_id"));
    }

    @Test
    public void syncExchangesKeepOneOpenIdPerProviderUserAndNoGrantFormsGrantNothingLasting() throws Exception {
        // Each key is a granting exchange and its value the non-granting form for the same
        // provider; Map.of has no fixed order, which does not matter because each entry is checked
        // on its own.
        Map<Function<String, JSONObject>, Function<String, JSONObject>> forms = Map.of(
                t -> AuthService.exchangeFacebookTokenSync(t, "uri", "1", "s"),
                t -> AuthService.exchangeFacebookTokenSyncNoGrant(t, "uri", "1", "s"),
                t -> AuthService.exchangeGoogleTokenSync(t, "1", "s"),
                t -> AuthService.exchangeGoogleTokenSyncNoGrant(t, "1", "s"),
                t -> AuthService.exchangeLineTokenSync(t, "1"),
                t -> AuthService.exchangeLineTokenSyncNoGrant(t, "1"),
                t -> AuthService.exchangeVkTokenSync(t, "1"),
                t -> AuthService.exchangeVkTokenSyncNoGrant(t, "1"));
        Set<String> openIds = new HashSet<>();
        for (Map.Entry<Function<String, JSONObject>, Function<String, JSONObject>> form : forms.entrySet()) {
            // The granting form returns a refresh token, the non-granting form none, and both
            // codes of bob map to one open id.
            JSONObject granted = form.getKey().apply("bob.1");
            JSONObject second = form.getValue().apply("bob.2");
            assertTrue(granted.has("refresh_token"));
            assertFalse(second.has("refresh_token"));
            assertEquals(granted.getString("open_id"), second.getString("open_id"));
            // add returns false on a repeat, so each provider must give bob a different open id.
            assertTrue(openIds.add(granted.getString("open_id")));
        }
        // Garena is checked only in its granting form; a second code still maps to the same open
        // id.
        JSONObject garena = AuthService.exchangeGarenaTokenSync("bob.1", "uri", "1", "s");
        assertTrue(garena.has("refresh_token"));
        assertEquals(garena.getString("open_id"), AuthService.exchangeGarenaTokenSync("bob.2", "uri", "1", "s").getString("open_id"));
        assertTrue(openIds.add(garena.getString("open_id")));
        // a Garena code is good for one exchange
        assertEquals(ERROR_INVALID_GRANT, AuthService.exchangeGarenaTokenSync("bob.1", "uri", "1", "s").getInt("error_code"));
    }

    @Test
    public void weChatAndTwitterExchangesReportReplyErrorFailureAndTimeout() throws Exception {
        // Both exchanges yield tasks of parsed ExchangeTokenResp replies instead of raw JSON, so
        // one loop checks them alike.
        Function<String, Task<? extends ExchangeTokenResp>> weChat = code -> AuthService.exchangeWeChatToken(code, "1", 0);
        Function<String, Task<? extends ExchangeTokenResp>> twitter = token -> AuthService.exchangeTwitterToken(token, "secret", "1", 0);
        for (Function<String, Task<? extends ExchangeTokenResp>> exchange : List.of(weChat, twitter)) {
            ExchangeTokenResp ok = await(exchange.apply("carol.1")).getResult();
            assertEquals(0, ok.getErrorCode());
            // Expiry is compared in seconds since the epoch.
            assertTrue(ok.getExpireTime() > System.currentTimeMillis() / 1000);
            assertEquals(ok.getOpenId(), await(exchange.apply("carol.2")).getResult().getOpenId());
            // An empty code is not a transport failure: the task succeeds and the reply's error
            // code is invalid request.
            assertEquals(ERROR_INVALID_REQUEST, await(exchange.apply("")).getResult().getErrorCode());
        }
        // carol.1 was already exchanged through WeChat in the loop, so using it again is an
        // invalid grant.
        assertEquals(ERROR_INVALID_GRANT, await(weChat.apply("carol.1")).getResult().getErrorCode());

        // This socket listens but never answers, so with the timeout cut to 300 both tasks fault
        // with TimeoutException; finally restores 15000 for later tests.
        try (ServerSocket silent = new ServerSocket(0)) {
            HttpRequestTask.setTimeout(300);
            SDKConstants.setServerAddress("http://127.0.0.1:" + silent.getLocalPort());
            assertTrue(await(weChat.apply("dave")).getError() instanceof TimeoutException);
            assertTrue(await(twitter.apply("dave")).getError() instanceof TimeoutException);
        } finally {
            HttpRequestTask.setTimeout(15000);
        }
        // Once the server is stopped nothing listens at its address, so both exchanges fault with
        // IOException, not a timeout.
        server.stop();
        SDKConstants.setServerAddress(server.getAddress());
        assertTrue(await(weChat.apply("dave")).getError() instanceof IOException);
        assertTrue(await(twitter.apply("dave")).getError() instanceof IOException);
    }

    @Test
    public void refreshedTokenIsInspectedUntilLogout() throws Exception {
        JSONObject granted = AuthService.exchangeGoogleTokenSync("erin", "1", "s");
        String refreshToken = granted.getString("refresh_token");
        // Inspecting the access token reports the open id it was granted for.
        String openId = AuthService.inspectTokenSync(granted.getString("access_token")).getString("open_id");
        assertEquals(granted.getString("open_id"), openId);

        String refreshed = AuthService.refreshTokenSync(refreshToken).getString("access_token");
        // Refreshing issues a different access token for the same open id.
        assertNotEquals(granted.getString("access_token"), refreshed);
        assertEquals(openId, AuthService.inspectTokenSync(refreshed).getString("open_id"));

        // Logout with both tokens invalidates the access token and the refresh token alike.
        AuthService.logoutSync(refreshed, refreshToken);
        assertEquals(ERROR_INVALID_TOKEN, AuthService.inspectTokenSync(refreshed).getInt("error_code"));
        assertEquals(ERROR_INVALID_GRANT, AuthService.refreshTokenSync(refreshToken).getInt("error_code"));
    }

    @Test
    public void appPlatformBindIsListed() throws Exception {
        JSONObject primary = AuthService.exchangeLineTokenSync("frank", "1");
        JSONObject secondary = AuthService.exchangeVkTokenSync("frank", "1");
        String primaryToken = primary.getString("access_token");
        String secondaryToken = secondary.getString("access_token");
        // The Line account is the primary and the VK account the secondary; creating the bind must
        // not return an error field.
        assertFalse(await(cb -> AuthService.appPlatformBindCreate(primaryToken, secondaryToken, cb)).has("error"));

        JSONObject info = await(cb -> AuthService.getAppPlatformBindInfo(primaryToken, cb));
        // The primary's bind info lists the secondary's open id, and an unknown token gets invalid
        // token.
        assertEquals(secondary.getString("open_id"), info.getJSONArray("bound_open_ids").getString(0));
        assertEquals(ERROR_INVALID_TOKEN, await(cb -> AuthService.getAppPlatformBindInfo("nobody", cb)).getInt("error_code"));
    }
}
