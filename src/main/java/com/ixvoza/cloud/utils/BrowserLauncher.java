/*
 * Opens a URL in another app through an ACTION_VIEW intent, and logs instead of throwing when the
 * URL is empty or no app can open it.
 */
package com.ixvoza.cloud.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Opens a web address in whatever app handles ACTION_VIEW.
 */
public final class BrowserLauncher {

    private BrowserLauncher() {
    }

    public static void open(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            AppLogger.warn("BrowserLauncher: no URL to open");
            return;
        }
        // Uri.parse does not validate the text, so any URL that no installed app handles,
        // malformed or not, ends in the catch below.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppLogger.error("BrowserLauncher: no app opens " + url, e);
        }
    }
}
