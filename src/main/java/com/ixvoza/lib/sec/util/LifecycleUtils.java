package com.ixvoza.lib.sec.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import com.ixvoza.lib.sec.cache.FlagFiles;
import com.ixvoza.lib.sec.receiver.ConnectivityReceiver;
import com.ixvoza.lib.sec.service.LoggerService;

/**
 * Collection of utility functions for the service lifecycle.
 */
public final class LifecycleUtils {

    /**
     * Stores the transport flags and enables the connectivity receiver
     * only when upload over mobile or Wi-Fi is allowed.
     * @param context - The context of Application.
     * @param mobileEnabled - 'true' if upload over mobile cellular networks are allowed.
     * @param wifiEnabled - 'true' if upload over Wi-Fi is allowed.
     * @param roamingEnabled - 'true' if upload over mobile cellular networks, when roaming, is allowed.
     */
    public static void updateReceiverState(
            Context context, boolean mobileEnabled, boolean wifiEnabled, boolean roamingEnabled) {

        // Flags are stored before the receiver is toggled.
        FlagFiles.setMobileFlag(context, mobileEnabled);
        FlagFiles.setWifiFlag(context, wifiEnabled);
        FlagFiles.setRoamingFlag(context, roamingEnabled);

        int newState = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        // The receiver is disabled only when both mobile and Wi-Fi are off; the roaming flag alone
        // does not change it.
        if (!mobileEnabled && !wifiEnabled) {
            newState = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        }

        // DONT_KILL_APP keeps the app process running when the component state changes.
        context.getPackageManager().setComponentEnabledSetting(
                new ComponentName(context, ConnectivityReceiver.class),
                newState,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Start service given a delay.
     * @param context The context.
     * @param minimumWaitTimeMillis How long to wait before starting the service.
     */
    public static void startServiceLater(Context context, long minimumWaitTimeMillis) {
        // FLAG_NO_CREATE returns null unless a PendingIntent with the same request code 0 and
        // intent already exists.
        boolean isTimerRunning =
            PendingIntent.getService(
                    context, 0, new Intent(context, LoggerService.class), PendingIntent.FLAG_NO_CREATE) != null;

        if (isTimerRunning) {
            Logger.logDebug("LifecycleUtils.startServiceLater() Timer already started.");
        } else {
            Logger.logDebug("LifecycleUtils.startServiceLater() Delay[" + minimumWaitTimeMillis + "ms]");
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // ELAPSED_REALTIME counts from boot, so wall-clock changes do not shift it, and it
            // does not wake the device. Example: a 60,000 ms delay fires at elapsedRealtime() +
            // 60,000.
            alarmManager.set(
                    AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + minimumWaitTimeMillis,
                    PendingIntent.getService(
                            context, 0, new Intent(context, LoggerService.class),
                            PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }

    /**
     * Start service now.
     * @param context The application context.
     */
    public static void startServiceNow(Context context) {
        Logger.logInfo("LifecycleUtils.startServiceNow()");
        context.startService(new Intent(context, LoggerService.class));
    }
}
