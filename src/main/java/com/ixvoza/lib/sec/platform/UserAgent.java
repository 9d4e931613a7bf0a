/*
 * Builds a Dalvik-style User-Agent string from the VM version and Android build properties, in the
 * layout shown beside build().
 */
package com.ixvoza.lib.sec.platform;

import android.annotation.TargetApi;
import android.os.Build;

@TargetApi(4)
public final class UserAgent {


  public static String build() { // Dalvik/1.2.0 (Linux; U; Android 1.1; sdk Build/PSS19)
    StringBuilder userAgent = new StringBuilder();
    userAgent.append("Dalvik/");
    userAgent.append(System.getProperty("java.vm.version"));
    userAgent.append(" (Linux; U; ");

    String version = Build.VERSION.RELEASE;
    // An empty release string falls back to the fixed text "Android 1.0".
    if (0 < version.length()) {
      userAgent.append("Android ");
      userAgent.append(version);
    }
    else {
      userAgent.append("Android 1.0");
    }

    // The device model is added only on release builds, whose codename is REL.
    if ("REL".equals(Build.VERSION.CODENAME)) {
      String model = Build.MODEL;
      if (0 < model.length()) {
        userAgent.append("; ");
        userAgent.append(model);
      }
    }

    String id = Build.ID;
    // An empty build ID leaves out the Build/ part entirely.
    if (0 < id.length()) {
      userAgent.append(" Build/");
      userAgent.append(id);
    }

    userAgent.append(")");
    return userAgent.toString();
  }

}
