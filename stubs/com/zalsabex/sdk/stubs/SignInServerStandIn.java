/*
 * Handles one request at a time under the object's lock. The URL query and the form body are read
 * into one map, and the body's value wins when a name appears in both. The path picks the action,
 * and any JSON or runtime failure while routing becomes an invalid_request reply. Every reply,
 * refused or not, goes out with HTTP status 200.
 */
package com.zalsabex.sdk.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zalsabex.sdk.networking.ResultCode;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN for the SDK's sign-in and payment server, which cannot be had here; it is no part of
 * the SDK. A plain HTTP server on 127.0.0.1 at a free port, keeping its state in memory, written
 * from the calls that AuthService and BillingService make. Every reply is JSON; a refused request
 * gets "error" and "error_code". A provider token names its user as "user" or "user.nonce";
 * WeChat and Garena codes are good for one exchange. A guest bound to an account signs in as that
 * account from then on.
 */
public class SignInServerStandIn {
  public static final int ERROR_INVALID_REQUEST = 40001;
  public static final int ERROR_INVALID_GRANT = 40002;
  public static final int ERROR_INVALID_TOKEN = 40003;

  private final HttpServer server;
  private final Map<String, Integer> itemPoints;
  private final Map<Long, String> guestPasswords = new HashMap<>();
  /** "provider:user" to open id */
  private final Map<String, String> openIds = new HashMap<>();
  /** access and refresh tokens to "provider:user" */
  private final Map<String, String> accessTokens = new HashMap<>();
  private final Map<String, String> refreshTokens = new HashMap<>();
  private final Set<String> usedCodes = new LinkedHashSet<>();
  private final Map<String, Set<String>> platformBinds = new HashMap<>();
  private final Map<String, JSONObject> commits = new HashMap<>();
  private long nextUid = 100000;

  /**
   * @param itemPoints the app points that each product id gives, for payment commits
   */
  public SignInServerStandIn(Map<String, Integer> itemPoints) throws IOException {
    this.itemPoints = itemPoints;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  /** The address to give SDKConstants.setServerAddress. */
  public String getAddress() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  private synchronized void handle(HttpExchange exchange) throws IOException {
    Map<String, String> p = new HashMap<>();
    parse(exchange.getRequestURI().getRawQuery(), p);
    parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
    JSONObject reply;
    try {
      reply = route(exchange.getRequestURI().getPath(), p, exchange.getRequestHeaders().getFirst("X-App-Key"));
    } catch (JSONException | RuntimeException e) {
      reply = error("invalid_request: " + e.getMessage(), ERROR_INVALID_REQUEST);
    }
    byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(200, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  private static void parse(String form, Map<String, String> into) {
    if (form == null || form.isEmpty()) {
      return;
    }
    for (String pair : form.split("&")) {
      String[] kv = pair.split("=", 2);
      into.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
    }
  }

  private JSONObject route(String path, Map<String, String> p, String appKey) throws JSONException {
    switch (path) {
      case "/oauth/guest/register":
        if (isEmpty(p.get("password")) || isEmpty(p.get("app_id")) || isEmpty(appKey)) {
          return error("invalid_request", ERROR_INVALID_REQUEST);
        }
        guestPasswords.put(++nextUid, p.get("password"));
        return new JSONObject().put("uid", nextUid);
      case "/oauth/guest/token/grant":
        long uid = Long.parseLong(p.get("uid"));
        if (!p.get("password").equals(guestPasswords.get(uid)) || isEmpty(p.get("client_secret"))) {
          return error("invalid_grant", ERROR_INVALID_GRANT);
        }
        return grant("guest:" + uid, true);
      case "/oauth/guest/bind":
        String account = accessTokens.get(p.get("access_token"));
        String guest = accessTokens.get(p.get("guest_access_token"));
        if (account == null || guest == null || !guest.startsWith("guest:") || account.startsWith("guest:")) {
          return error("invalid_token", ERROR_INVALID_TOKEN);
        }
        // From now on the guest signs in as the account it is bound to.
        openIds.put(guest, openIds.get(account));
        return new JSONObject().put("open_id", openIds.get(account));
      case "/oauth/facebook/exchange":
        return exchange("facebook", p.get("facebook_access_token"), p);
      case "/oauth/token/exchange":
        return exchange("garena", p.get("code"), p);
      case "/oauth/google/exchange":
        return exchange("google", p.get("google_access_token"), p);
      case "/oauth/line/exchange":
        return exchange("line", p.get("line_access_token"), p);
      case "/oauth/vk/exchange":
        return exchange("vk", p.get("vk_access_token"), p);
      case "/oauth/wechat/exchange":
        return exchange("wechat", p.get("auth_code"), p);
      case "/oauth/twitter/exchange":
        return isEmpty(p.get("token_secret")) ? error("invalid_request", ERROR_INVALID_REQUEST)
          : exchange("twitter", p.get("twitter_access_token"), p);
      case "/oauth/logout":
        accessTokens.remove(p.get("access_token"));
        refreshTokens.remove(p.get("refresh_token"));
        return new JSONObject().put("result", 0);
      case "/oauth/token/inspect":
        String user = accessTokens.get(p.get("token"));
        return user == null ? error("invalid_token", ERROR_INVALID_TOKEN)
          : new JSONObject().put("open_id", openIds.get(user)).put("platform", user.split(":")[0]);
      case "/oauth/token/refresh":
        String refreshed = refreshTokens.get(p.get("refresh_token"));
        if (refreshed == null || !"refresh_token".equals(p.get("grant_type"))) {
          return error("invalid_grant", ERROR_INVALID_GRANT);
        }
        return grant(refreshed, false).put("refresh_token", p.get("refresh_token"));
      case "/app/platform/bind/info":
        String owner = accessTokens.get(p.get("access_token"));
        return owner == null ? error("invalid_token", ERROR_INVALID_TOKEN) : new JSONObject()
          .put("bound_open_ids", new JSONArray(platformBinds.getOrDefault(openIds.get(owner), Set.of())));
      case "/app/platform/bind/create":
        String primary = accessTokens.get(p.get("access_token"));
        String secondary = accessTokens.get(p.get("secondary_access_token"));
        if (primary == null || secondary == null) {
          return error("invalid_token", ERROR_INVALID_TOKEN);
        }
        platformBinds.computeIfAbsent(openIds.get(primary), k -> new LinkedHashSet<>()).add(openIds.get(secondary));
        return new JSONObject().put("result", 0);
      case "/pay/google/commit":
        return commit(p);
      default:
        return error("not_found", ERROR_INVALID_REQUEST);
    }
  }

  /**
   * A token for the provider user's open id, which stays the same for that user. With
   * create_grant=false no refresh token (no lasting grant) is issued.
   */
  private JSONObject exchange(String provider, String providerToken, Map<String, String> p) throws JSONException {
    if (isEmpty(providerToken) || isEmpty(p.get("client_id"))) {
      return error("invalid_request", ERROR_INVALID_REQUEST);
    }
    if (("wechat".equals(provider) || "garena".equals(provider)) && !usedCodes.add(provider + providerToken)) {
      return error("invalid_grant: code already used", ERROR_INVALID_GRANT);
    }
    return grant(provider + ":" + providerToken.split("\\.")[0], !"false".equals(p.get("create_grant")));
  }

  private JSONObject grant(String user, boolean withRefreshToken) throws JSONException {
    String openId = openIds.computeIfAbsent(user, k -> UUID.randomUUID().toString().replace("-", ""));
    String accessToken = UUID.randomUUID().toString();
    accessTokens.put(accessToken, user);
    JSONObject reply = new JSONObject().put("error_code", 0).put("access_token", accessToken)
      .put("open_id", openId).put("expiry_time", System.currentTimeMillis() / 1000 + 3600);
    if (withRefreshToken) {
      String refreshToken = UUID.randomUUID().toString();
      refreshTokens.put(refreshToken, user);
      reply.put("refresh_token", refreshToken);
    }
    return reply;
  }

  /**
   * Credits a Play purchase once: a repeated commit of the same purchase gets the same reply.
   */
  private JSONObject commit(Map<String, String> p) throws JSONException {
    if (accessTokens.get(p.get("access_token")) == null) {
      return error("invalid_token", ERROR_INVALID_TOKEN);
    }
    JSONObject purchase = new JSONObject(p.get("purchase"));
    String productId = purchase.getString("productId");
    if (purchase.optInt("purchaseState") == 4) {
      return error("pending transaction", ERROR_INVALID_GRANT)
        .put("result_code", ResultCode.PENDING_TRANSACTION.getCode());
    }
    if (!itemPoints.containsKey(productId)) {
      return error("unknown item " + productId, ERROR_INVALID_REQUEST);
    }
    String purchaseToken = purchase.getString("purchaseToken");
    if (!commits.containsKey(purchaseToken)) {
      int quantity = purchase.optInt("quantity", 1);
      commits.put(purchaseToken, new JSONObject().put("result_code", 0).put("txn_id", "TXN" + (commits.size() + 1))
        .put("item_name", productId).put("app_point_amount", itemPoints.get(productId) * quantity)
        .put("server_id", p.get("server_id")).put("role_id", p.get("role_id")));
    }
    return commits.get(purchaseToken);
  }

  private static JSONObject error(String error, int code) {
    return new JSONObject(Map.of("error", error, "error_code", code));
  }

  private static boolean isEmpty(String value) {
    return value == null || value.isEmpty();
  }
}
