/*
 * Signs in through WeChat under Robolectric against a local sign-in server, handing WeChat's
 * answer to AuthClient as an activity result. A code signs in the current session, or, for the
 * bind request code, only the bind session, with the open id the server gives that WeChat user.
 * WeChat errors, an empty code, a reused code and an unreachable server each map to an error
 * result.
 */
package com.zalsabex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import bolts.Task;

import com.ixtefen.pay.android.GGErrorCode;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.zalsabex.sdk.networking.model.ExchangeWeChatTokenResp;
import com.zalsabex.sdk.networking.service.AuthService;
import com.zalsabex.sdk.stubs.SignInServerStandIn;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeChatSignInTest {
    private SignInServerStandIn server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // No products are needed, so the server gets an empty map.
        server = new SignInServerStandIn(Map.of());
        SDKConstants.setServerAddress(server.getAddress());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts a sign-in and hands in WeChat's answer as the activity result that it gives. */
    private AuthClient.Result signIn(int requestCode, String code, int weChatError) throws Exception {
        CompletableFuture<AuthClient.Result> result = new CompletableFuture<>();
        AuthClient client = new AuthClient(activity, "app-key", result::complete);
        assertTrue(client.startAuth(new AuthClient.AuthClientRequest("100067", requestCode)));
        Intent answer = new Intent().putExtra(WeChatAuthRequestHandler.KEY_CODE, code)
                .putExtra(WeChatAuthRequestHandler.KEY_ERR_CODE, weChatError);
        // A result for request code 2 is not handled and returns false; code 1 is handled and
        // starts the exchange.
        assertFalse(client.onActivityResult(2, Activity.RESULT_OK, answer));
        assertTrue(client.onActivityResult(1, Activity.RESULT_OK, answer));
        // Waits at most ten seconds for the callback, so a flow that never answers fails the test.
        return result.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void codeSignsInTheCurrentSessionWithTheServersOpenId() throws Exception {
        AuthClient.Result result = signIn(0, "wx-user.1", BaseResp.ErrCode.ERR_OK);

        // wx-user.2 is a second code for the same WeChat user, so its exchange must give the open
        // id the sign-in received.
        Task<ExchangeWeChatTokenResp> sameUser = AuthService.exchangeWeChatToken("wx-user.2", "100067", 0);
        assertTrue(sameUser.waitForCompletion(10, TimeUnit.SECONDS));
        assertEquals(sameUser.getResult().getOpenId(), result.openId);
        // Expiry is in seconds since the epoch, hence the millisecond clock divided by 1000.
        assertTrue(result.token.getExpiryTimestamp() > System.currentTimeMillis() / 1000);
        GGLoginSession session = GGLoginSession.getCurrentSession();
        assertEquals(result.openId, session.getOpenId());
        // The same object, not just an equal one: the session caches the token instance the result
        // holds.
        assertSame(result.token, session.getCache().getToken());
    }

    @Test
    public void bindRequestCodeSignsInTheBindSessionOnly() throws Exception {
        GGLoginSession current = GGLoginSession.getCurrentSession();
        // The bind request code sends the token to the bind session and leaves the current session
        // object as it was.
        AuthClient.Result result = signIn(SDKConstants.OBTAIN_BIND_SESSION_REQUEST_CODE, "wx-user.4", BaseResp.ErrCode.ERR_OK);

        assertSame(result.token, GGLoginSession.getCurrentBindSession().getCache().getToken());
        assertSame(current, GGLoginSession.getCurrentSession());
    }

    @Test
    public void weChatErrorsEmptyCodeAndServerFailuresGiveErrorResults() throws Exception {
        // User cancel maps to USER_CANCELLED, other WeChat errors to ERROR, and an empty code to
        // SESSION_NOT_INITIALIZED.
        assertEquals(GGErrorCode.USER_CANCELLED.getCode().intValue(),
                signIn(0, "wx-user.5", BaseResp.ErrCode.ERR_USER_CANCEL).errorCode);
        assertEquals(GGErrorCode.ERROR.getCode().intValue(), signIn(0, "wx-user.6", BaseResp.ErrCode.ERR_AUTH_DENIED).errorCode);
        assertEquals(GGErrorCode.SESSION_NOT_INITIALIZED.getCode().intValue(), signIn(0, "", BaseResp.ErrCode.ERR_OK).errorCode);

        signIn(0, "wx-user.7", BaseResp.ErrCode.ERR_OK);
        // An already exchanged code is refused: the server's invalid-grant code comes through as
        // the error code, with no token.
        AuthClient.Result reused = signIn(0, "wx-user.7", BaseResp.ErrCode.ERR_OK);
        assertEquals(SignInServerStandIn.ERROR_INVALID_GRANT, reused.errorCode);
        assertNull(reused.token);

        // With the server stopped the request fails outright, which maps to UNKNOWN_ERROR.
        server.stop();
        assertEquals(GGErrorCode.UNKNOWN_ERROR.getCode().intValue(), signIn(0, "wx-user.8", BaseResp.ErrCode.ERR_OK).errorCode);
    }
}
