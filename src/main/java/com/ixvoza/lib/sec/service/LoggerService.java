/*
 * Runs the blocking upload on the IntentService worker thread, so the network calls stay off the
 * main thread. It resumes the library, uploads pending logs, then cancels any alarm registered
 * with an equal PendingIntent for this service.
 */
package com.ixvoza.lib.sec.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;

import com.ixvoza.lib.sec.SecLib;
import com.ixvoza.lib.sec.util.Logger;

/**
 * Sends logs on behalf of the SecLib.
 */
public class LoggerService extends IntentService {
    public LoggerService() {
        super("WorkerIntentService");
    }

    @Override
    public final void onHandleIntent(final Intent intent) {
        Logger.logInfo("LoggerService.onHandleIntent()");

        if (intent != null) {
            try {
                // Both calls run only for a non-null intent; an IllegalStateException from either
                // is logged at debug level and the intent is dropped.
                SecLib.resume(this);
                SecLib.blockingLogUpload();

                Intent alarmIntent = new Intent(this, LoggerService.class);
                // Request code 0 and an intent for this component match an earlier PendingIntent
                // for the service, and FLAG_UPDATE_CURRENT reuses a match instead of failing.
                PendingIntent pi = PendingIntent.getService(
                        this,
                        0,
                        alarmIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                //Cancel any pending alarm for this service
                if (pi != null) {
                    AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                    alarmManager.cancel(pi);
                    pi.cancel();

                }
            } catch (IllegalStateException e) {
                Logger.logDebug("Ignoring IllegalStateException: " + e.getMessage());
            }

        }
    }
}
