/*
 * Payment catalogue types: a channel maps product ids to denominations, and each denomination says
 * whether it is a subscription.
 */
package com.ixtefen.pay.android.data;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class GGPayment {

  /**
   * The products that a channel sells, by product id.
   */
  public static class PaymentChannel implements Serializable {
    private final Map<String, Denomination> denominations = new HashMap<>();

    /**
     * A later denomination with the same itemId replaces an earlier one, and passing none gives an
     * empty channel.
     */
    public PaymentChannel(Denomination... denominations) {
      for (Denomination denomination : denominations) {
        this.denominations.put(denomination.itemId, denomination);
      }
    }

    public Denomination getDenomination(String itemId) {
      // Returns null for an id the channel does not list.
      return denominations.get(itemId);
    }
  }

  public static class Denomination implements Serializable {
    private final String itemId;
    private final boolean subscription;

    public Denomination(String itemId, boolean subscription) {
      this.itemId = itemId;
      this.subscription = subscription;
    }

    public boolean isSubscription() {
      return subscription;
    }
  }
}
