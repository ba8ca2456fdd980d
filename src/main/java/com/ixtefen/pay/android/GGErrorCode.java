/*
 * Error codes shared by sign-in and payment results; the general codes are below 100 and the
 * payment codes start at 100.
 */
package com.ixtefen.pay.android;

public enum GGErrorCode {
  SUCCESS(0),
  ERROR(1),
  USER_CANCELLED(2),
  UNKNOWN_ERROR(3),
  SESSION_NOT_INITIALIZED(4),
  PAYMENT_USER_CANCELLED(100),
  PAYMENT_GENERAL_ERROR(101),
  PAYMENT_ERROR_SUBSCRIPTION_BINDING(102),
  PAYMENT_ERROR_PENDING_TRANSACTION(103);

  /**
   * This is boxed, so getCode returns an Integer that callers such as AuthClient.Result unbox to
   * int.
   */
  private final Integer code;

  GGErrorCode(int code) {
    this.code = code;
  }

  public Integer getCode() {
    return code;
  }
}
