/*
 * Keeps backups from starting while the battery is below the user's minimum upload percentage, and
 * starts a rescan through ScanningService once the level allows it. The static isBatteryLevelOk
 * reads the sticky ACTION_BATTERY_CHANGED intent and compares the computed percentage with the
 * stored minimum. Called from onReceive, it also registers or unregisters the single shared
 * receiver instance, so the receiver keeps listening only while the level is below the minimum and
 * the device is charging. Other callers pass false and get a side-effect-free answer. The static
 * fields are shared by every caller in the process.
 */
package com.ixvoza.cloud.application.filesystem;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.utils.AppLogger;
import com.ixvoza.cloud.utils.CloudEventType;

public class BatteryLevelChangedBroadcastReceiver extends BroadcastReceiver {

    /**
     * Last computed percentage, kept between calls so the next reading can detect an upward
     * crossing of the minimum; it starts at 100 until the first reading.
     */
    private static float batteryLevel = 100.0f;
    /**
     * Mirrors whether instance is currently registered, so register and unregister each act only
     * once; unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    private static boolean registered = false;
    /**
     * One shared instance, so unregisterReceiver is always given the same object that was
     * registered.
     */
    private static BatteryLevelChangedBroadcastReceiver instance = new BatteryLevelChangedBroadcastReceiver();

    @Override
    public void onReceive(Context context, Intent intent) {
        // A running ScanningService already covers the work, so battery changes are ignored while
        // it runs.
        if (isBackupServiceRunning()) {
            AppLogger.debug("BatteryLevelChangedBroadcastReceiver: Backup service already started, no need to check battery.");
            return;
        }
        // Registering for the sticky battery broadcast delivers its current value at once; only
        // later real changes should trigger a rescan.
        if (isInitialStickyBroadcast()) {
            AppLogger.debug("Ignoring initial sticky broadcast.");
            return;
        }
        // Passing true lets the check register or unregister this receiver as a side effect.
        if (isBatteryLevelOk(true)) {
            AppLogger.debug("BatteryLevelChangedBroadcastReceiver: Battery level OK, atempting to start backup engine.");
            Intent i = new Intent(context, ScanningService.class);
            i.putExtra(CloudEventType.BACKGROUND_JOB.toString(), ScanType.RESCAN.ordinal());
            context.startService(i);
        }
        AppLogger.debug("BatteryLevelChangedBroadcastReceiver: onReceive");
    }

    public static boolean isBatteryLevelOk(boolean onReceive) {
        boolean isBatteryOK = false;
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // With a null receiver nothing is registered; the call only returns the last sticky
        // battery intent, or null if there is none.
        Intent batteryStatus = CloudApplication.getInstance().getBaseContext().registerReceiver(null,filter);
        if (batteryStatus == null) {
            AppLogger.debug("BatteryLevel: BatteryStatus intent is null, returning battery level NOT OK!");
        } else {
            int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;

            AppLogger.debug("BatteryLevelChangedBroadcastReceiver: Charging status(" + status + ")");

            int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            float oldBatteryLevel = batteryLevel;
            // Level is scaled to a percentage, for example level 45 on scale 50 gives 90.0.
            batteryLevel = level * 100.0f / scale;
            int minBatteryLevel = CloudApplication.getInstance().getPreferences().getMinBatteryPctForUpload();

            AppLogger.debug("BatteryLevel: checkMin(" + onReceive +") battery(" + batteryLevel + ") previous(" + oldBatteryLevel + ")" + " min(" + minBatteryLevel + ")");

            if(onReceive) {
                // Example with min 30: previous 25 and now 31 takes this branch and stays
                // registered, while previous 40 and now 39 takes the next branch and unregisters.
                if (batteryLevel > oldBatteryLevel && batteryLevel >= minBatteryLevel && oldBatteryLevel < minBatteryLevel) {
                    isBatteryOK = true;
                    AppLogger.debug("BatteryLevel: " + batteryLevel + "%"
                            + " min: " + minBatteryLevel + "%");
                } else if (batteryLevel >= minBatteryLevel) {
                    isBatteryOK = true;
                    AppLogger.debug("BatteryLevelChangedBroadcastReceiver: We are above minBatteryLevel");
                    unregisterBatteryReceiver();
                } else {
                    AppLogger.debug("BatteryLevelChangedBroadcastReceiver: We are below minBatteryLevel");
                    // Below minimum: keep listening for battery changes only while charging
                    if (isCharging) {
                        registerBatteryReceiver();
                        AppLogger.debug("BatteryLevelChangedBroadcastReceiver: We are charging");
                    } else {
                        unregisterBatteryReceiver();
                        AppLogger.debug("BatteryLevelChangedBroadcastReceiver: We are not charging");
                    }
                }
            } else {
                // Without onReceive, charging alone is enough, and no registration state is
                // touched.
                if (batteryLevel >= minBatteryLevel || isCharging) {
                    isBatteryOK = true;
                }
            }
        }
        return isBatteryOK;
    }

    private static void unregisterBatteryReceiver() {
        if (registered) {
            registered = false;
            AppLogger.debug("BatteryLevelChangedBroadcastReceiver: Was registered, unregistering");
            CloudApplication.getInstance().getBaseContext().unregisterReceiver(instance);
        } else {
            AppLogger.debug("BatteryLevelChangedBroadcastReceiver: Was not registered, nothing to unregister");
        }
    }

    public static void registerBatteryReceiver() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        if (!registered) {
            registered = true;
            AppLogger.debug("BatteryLevelChangedBroadcastReceiver: We are not registered, registering");
            CloudApplication.getInstance().getBaseContext().registerReceiver(instance, filter);
        } else {
            AppLogger.debug("BatteryLevelChangedBroadcastReceiver: Was registered, nothing to register");
        }
    }

    /**
     * Compares the class name of each running service reported by ActivityManager with
     * ScanningService and stops at the first match.
     */
    private static boolean isBackupServiceRunning() {
        boolean isServiceRunning = false;
        ActivityManager manager = (ActivityManager) CloudApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo serviceInfo : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (ScanningService.class.getName().equals(serviceInfo.service.getClassName())) {
                isServiceRunning = true;
                break;
            }
        }
        return isServiceRunning;
    }
}
