package com.ixtefen.pay.android.helper;

import android.os.Bundle;

import bolts.CancellationTokenSource;
import bolts.Continuation;
import bolts.Task;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class Utils {

  /**
   * A task that ends with false (not connected in time) once the time has passed, or is cancelled
   * with the token.
   */
  public static Task<Boolean> newTimeoutTask(int timeout, TimeUnit unit, CancellationTokenSource cts) {
    return Task.delay(unit.toMillis(timeout), cts.getToken()).onSuccess(new Continuation<Void, Boolean>() {
      @Override public Boolean then(Task<Void> task) {
        return false;
      }
    });
  }

  public static Map<String, Object> convertBundleToMap(Bundle bundle) {
    Map<String, Object> map = new HashMap<>();
    if (bundle != null) {
      for (String key : bundle.keySet()) {
        map.put(key, bundle.get(key));
      }
    }
    return map;
  }
}
