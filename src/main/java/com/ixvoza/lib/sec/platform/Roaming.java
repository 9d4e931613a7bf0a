/*
 * Reports whether the telephony service says the device is currently roaming.
 */
package com.ixvoza.lib.sec.platform;

import android.content.Context;
import android.telephony.TelephonyManager;

public final class Roaming {

  private static Boolean roamingCache = null;


  public static boolean isRoaming(final Context context) {
    return checkRoaming(context);
  }

  
  private static boolean checkRoaming(final Context context) {
    boolean isRoaming = false;

    final TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

    // Without a TelephonyManager the result stays false, meaning not roaming.
    if (null != telephony) {
      isRoaming = telephony.isNetworkRoaming();
    }

    return isRoaming;
  }
  
}
