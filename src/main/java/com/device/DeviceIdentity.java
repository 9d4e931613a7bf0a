/*
 * Returns the platform's Android ID, read through the given context's content resolver, from a
 * class that cannot be instantiated.
 */
package com.device;

import android.content.Context;
import android.provider.Settings;

/**
 * The device identifier: the Android ID, which stays the same across app runs.
 */
public final class DeviceIdentity {

    private DeviceIdentity() {
    }

    public static String getIdentifier(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
