package com.ixvoza.cloud.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Subclasses list the extras a received intent must carry; the check is hasRequiredExtras().
 */
public abstract class VerifiableIntent extends Intent {

  private static final String TAG = VerifiableIntent.class.getCanonicalName();

  /**
   * Checks whether Intent contains necessary extras.
   *
   * @param intent_to_check
   *            - {@link Intent} which is checked for necessary extras
   * @param original_intent
   *            - {@link VerifiableIntent} which defines the necessary extras
   * @return {@code true} only in case when {@code intent_to_check} has all
   *         necessary extras
   */
  public static boolean hasRequiredExtras(Intent intent_to_check, Intent original_intent) {
    boolean res = false;
    // Logs and returns false when original_intent is not a VerifiableIntent, null included.
    if (!(original_intent instanceof VerifiableIntent)) {
      Log.e(TAG, "original_intent not sub-class of VerifiableIntent.");
    } else {
      VerifiableIntent verifiable_intent = (VerifiableIntent) original_intent;
      String[] required_extras = verifiable_intent.getRequiredExtras();

      // A null or empty list accepts any intent, even one with no extras.
      if (required_extras == null || required_extras.length == 0) {
        res = true;
      } else {
        Bundle extras = intent_to_check.getExtras();
        // Fewer extras than required keys cannot hold them all. Only key presence is checked, so a
        // key mapped to null passes; intent_to_check must be non-null here.
        if (extras != null && extras.size() >= required_extras.length) {
          res = true;
          for (String key : required_extras) {
            if (!extras.containsKey(key)) {
              res = false;
              break;
            }
          }
        }
      }
    }
    return res;
  }

  public VerifiableIntent(Context packageContext, Class<?> cls) {
    super(packageContext, cls);
  }

  public abstract String[] getRequiredExtras();
}
