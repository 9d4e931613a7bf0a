/*
 * Runs on each daily scan alarm and, only when the battery check passes, starts ScanningService
 * with a rescan request. If the battery is not OK, the scan is skipped without any retry here.
 */
package com.ixvoza.cloud.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixvoza.cloud.application.filesystem.BatteryLevelChangedBroadcastReceiver;
import com.ixvoza.cloud.application.filesystem.ScanType;
import com.ixvoza.cloud.application.filesystem.ScanningService;

/**
 * Receives the daily scan alarm and starts a file-system rescan.
 */
public class DailyScanAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLogger.debug("Daily scan Alarm triggered.");
        startScan(context);
    }

    private void startScan(Context context) {
        if (BatteryLevelChangedBroadcastReceiver.isBatteryLevelOk(false)) {
            AppLogger.debug("Trying to start file-system scan.");
            Intent scanIntent = new Intent(context, ScanningService.class);
            // The scan type is passed as the enum ordinal, so the receiving service maps the int
            // back by ScanType order, and reordering ScanType would change which scan runs.
            scanIntent.putExtra(CloudEventType.BACKGROUND_JOB.toString(), ScanType.RESCAN.ordinal());
            context.startService(scanIntent);
        }

    }

}
