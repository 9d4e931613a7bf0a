package com.ixvoza.cloud.ui.backup.notification;

import android.os.Process;

import com.ixvoza.cloud.utils.AppLogger;

/**
 * Class that cancels the notification after a while.
 *
 */
class DelayedCancelTask implements Runnable {

    /**
     * The notifier whose notification is removed
     */
    final BackupNotifier backupNotifier;

    /**
     * The current thread identifier for logging
     */
    final int threadId;

    /**
     * Constructor
     *
     * @param backupNotifier The notifier whose notification is removed
     * @param threadId The current thread identifier for logging purposes
     */
    DelayedCancelTask(BackupNotifier backupNotifier, int threadId) {
        this.backupNotifier = backupNotifier;
        this.threadId = threadId;
    }

    @Override
    public void run() {
        // Runs on the main looper via BackupNotifier's handler. threadId belongs to the thread
        // that scheduled it and is used only in the log.
        backupNotifier.cancelNotification();
        AppLogger.verbose(Process.myTid() + " Remove Notification(async, from(" + threadId + "))");
    }

}
