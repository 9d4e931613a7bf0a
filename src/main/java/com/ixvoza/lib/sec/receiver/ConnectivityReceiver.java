/*
 * Reacts to connectivity broadcasts by deciding whether the current network is one the library may
 * upload over, using flag files for WiFi, mobile and roaming. When the network qualifies, it
 * starts the upload service at once and updates the receiver state; otherwise it only logs and
 * waits for a later broadcast.
 */
package com.ixvoza.lib.sec.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.ixvoza.lib.sec.cache.FlagFiles;
import com.ixvoza.lib.sec.platform.NetworkState;
import com.ixvoza.lib.sec.platform.Roaming;
import com.ixvoza.lib.sec.util.LifecycleUtils;
import com.ixvoza.lib.sec.util.Logger;

import java.security.InvalidParameterException;

/**
 * A BroadcastReceiver, triggered by the Android OS on changes in Internet connectivity.
 */
public class ConnectivityReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(final Context context, final Intent intent) {
        if (context == null) {
            throw new InvalidParameterException("context must not be NULL");
        }

        if (intent == null) {
            throw new InvalidParameterException("intent must not be NULL");
        }

        // A null state means there is no active network, which the first branch handles by
        // waiting.
        NetworkState networkState = NetworkState.fromContext(context);
        boolean isRoamingEnabled = FlagFiles.hasRoamingFlag(context);

        if (networkState == null) {
            Logger.logInfo("Waiting for internet");

        } else if ((networkState.getType() == ConnectivityManager.TYPE_WIFI) &&
                FlagFiles.hasWifiFlag(context)) {
            Logger.logInfo("Active WiFi connection detected");

            LifecycleUtils.startServiceNow(context);
            // Passes false for both flags once a suitable network is found, whereas
            // DefaultLogSender passes true when an upload fails for lack of a connection.
            LifecycleUtils.updateReceiverState(context, false, false, isRoamingEnabled);

        } else if ((networkState.getType() == ConnectivityManager.TYPE_MOBILE) &&
                FlagFiles.hasMobileFlag(context) &&
                (isRoamingEnabled || !Roaming.isRoaming(context))) {
            // Reached only for a mobile network with the mobile flag set and with either roaming
            // allowed or the device not roaming; a roaming device without the roaming flag falls
            // through to the waiting branch.
            Logger.logInfo("Active mobile connection detected");

            LifecycleUtils.startServiceNow(context);
            LifecycleUtils.updateReceiverState(context, false, false, isRoamingEnabled);

        } else {
            Logger.logInfo("Waiting for right kind of internet");
        }
    }
}
