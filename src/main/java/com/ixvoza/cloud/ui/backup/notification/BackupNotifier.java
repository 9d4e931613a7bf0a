package com.ixvoza.cloud.ui.backup.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.ui.backup.BackupActivity;
import com.ixvoza.cloud.utils.AppLogger;

/**
 * A class that updates the status bar with information about backup.
 */
public class BackupNotifier {

    /**
     * Notification ID
     */
    private static final int ID_EVENT_CLEAR_HISTORY = 789;

    /**
     * Number of milliseconds to wait before removing the progress update from the notification bar
     * after a backup finishes.
     */
    private static final int NOTIFICATION_REMOVE_DELAY_MILLIS = 500;

    /**
     * Status: files are being uploaded.
     */
    private static final int STATUS_UPLOADING = 0;

    /**
     * Status: the upload is being finalized.
     */
    private static final int STATUS_FINALIZING = 1;

    /**
     * Status: the upload has been cancelled.
     */
    private static final int STATUS_CANCELED = 2;

    /**
     * Status: the notification is to be removed.
     */
    private static final int STATUS_CLEAR = 3;

    /**
     * Status: files are being uploaded by the automatic backup.
     */
    private static final int STATUS_AUTO_UPLOADING = 4;

    /**
     * Handler used to remove the notification after a delay.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Application context.
     */
    private Context context;

    /**
     * The current status of backup files uploaded.
     */
    private int uploadedCount;

    /**
     * The current status of backup files total.
     */
    private int totalCount;

    /**
     * The current status of backup percentage.
     */
    private int lastPercent;

    /**
     * Build the notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Handle backup progress notification.
     */
    private NotificationManager notificationManager;

    /**
     * Define UI component.
     */
    private RemoteViews remoteViews;

    /**
     * Pending intent of notification.
     */
    private PendingIntent contentIntent;

    /**
     * Start time of backup.
     */
    private CharSequence startTime;

    /**
     * Counts the updates; the remote views are created anew once it reaches 5.
     */
    private int updateCounter = 5;

    /**
     * Constructor
     *
     * @param context Context
     */
    public BackupNotifier(Context context) {
        this.context = context;
    }

    /**
     * Display the progress on the notification bar.
     */
    public synchronized void updateStatus(int who, int uploaded, long uploadedSize, int total,
            long backupSize, String name) {
        AppLogger.verbose(Process.myTid() + " Called update status bar");
        // STATUS_CLEAR removes the notification at once, with no delay. If nothing was ever
        // published, the manager is still null and the cancel does nothing.
        if (who == STATUS_CLEAR) {
            resetProgress();
            cancelNotification();
            AppLogger.verbose(Process.myTid() + " Removed notification(ID_EVENT_CLEAR_HISTORY)");
        } else {
            int percentage = 0;

            // Used to determine the percentage
            if (backupSize > 0) {
                // Computed in long, so uploadedSize * 100 cannot overflow int; e.g. 250 of 1000
                // bytes gives 25. Stays 0 when backupSize is 0 or negative, which avoids division
                // by zero.
                percentage = (int) (uploadedSize * 100 / backupSize);
            }

            // If something has not changed, there is no reason to update information
            if (((who == STATUS_UPLOADING) || (who == STATUS_AUTO_UPLOADING)) && (uploadedCount == uploaded) &&
                    (totalCount == total) && (lastPercent == percentage)) {
                AppLogger.verbose(Process.myTid()
                        + " Information in the notification is up to date");
                return;
            } else {
                // These cached values are what the next call compares against. Finalizing and
                // cancelled calls never return early, so their text is always published.
                uploadedCount = uploaded;
                totalCount = total;
                lastPercent = percentage;
            }

            // NotificationManager will be loaded for the first time
            if (notificationManager == null) {
                notificationManager = (NotificationManager)context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
            }

            // Fills the destination intent to come back to the application
            if (contentIntent == null) {
                Intent intent = new Intent(context, BackupActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The request code comes from the clock, truncated to int. The intent is built
                // only once and reused for every later update.
                int reqCode = (int)System.currentTimeMillis();
                contentIntent = PendingIntent.getActivity(context, reqCode, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
            }

            // The counter starts at 5, so the first update builds the views; after that they are
            // rebuilt on every sixth published update. Early returns above do not advance it. A
            // rebuild restarts progress and percentage at 0 before the values below are applied.
            if (updateCounter++ >= 5) {
                updateCounter = 0;
                remoteViews = new RemoteViews(context.getPackageName(),
                        R.layout.notification_status_bar_ongoing);
                remoteViews.setProgressBar(R.id.notification_status_bar_progressbar, 100, 0, false);
                remoteViews.setTextViewText(R.id.notification_status_bar_percentage, context
                        .getString(R.string.backup_percentage_value, 0));
                AppLogger.verbose(Process.myTid() + " Created a new RemoteView");

                // Only below API level 11 is the app icon set into the custom layout explicitly.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
                    remoteViews.setImageViewResource(R.id.cloud_app_icon, R.drawable.cloud_home);
                }
            }

            // The notification is constructed for the first time
            if (notificationBuilder == null) {
                // Built once; later updates reuse it and only attach the current remote views.
                notificationBuilder = new NotificationCompat.Builder(context);
                notificationBuilder.setOngoing(true)
                        .setSmallIcon(R.drawable.icn_notification_logo)
                        .setContentTitle(context.getString(R.string.backup_notification_uploading_title))
                        .setContentIntent(contentIntent);
            }

            // Counts are shown only when total is positive. Progress and percentage change only
            // when backupSize is positive too; otherwise they keep what the views already hold.
            if (total > 0) {
                remoteViews.setTextViewText(
                        R.id.title_status_notification_files_uploaded,
                        CloudApplication.getInstance()
                                .getString(R.string.backup_status_uploaded_text, uploaded, total));

                if (backupSize > 0) {
                    remoteViews.setProgressBar(R.id.notification_status_bar_progressbar, 100,
                            percentage, false);
                    AppLogger.verbose(Process.myTid() + " Updated notification progress to "
                            + percentage + "/" + 100);

                    remoteViews.setTextViewText(R.id.notification_status_bar_percentage,
                            context.getString(R.string.backup_percentage_value, percentage));
                }
            } else {
                // Reset the default state
                remoteViews.setProgressBar(R.id.notification_status_bar_progressbar, 100, 0, false);
                remoteViews.setTextViewText(R.id.notification_status_bar_percentage,
                        context.getString(R.string.backup_percentage_value, 0));
                remoteViews.setTextViewText(R.id.title_status_notification_files_uploaded,
                        null);
            }

            //let's remove  all 'extra' information
            remoteViews.setViewVisibility(R.id.notification_status_bar_progressbar, View.GONE);
            remoteViews.setViewVisibility(R.id.notification_status_bar_percentage, View.GONE);
            remoteViews.setViewVisibility(R.id.title_status_notification_files_uploaded, View.GONE);
            remoteViews.setBoolean(R.id.title_content_notification, "setSingleLine", false);
            //and show information depending on the situation
            switch (who) {
                // The hiding above must come first, because each case only turns its own parts on.
                // Cancelled shows just the title, and finalizing adds the file count. Both
                // uploading statuses also add progress and percentage.
                case STATUS_FINALIZING:
                    remoteViews.setTextViewText(R.id.title_content_notification, context
                            .getString(R.string.backup_notification_uploading_auto_finalizing_title));
                    remoteViews.setViewVisibility(R.id.title_status_notification_files_uploaded,
                            View.VISIBLE);
                    break;
                case STATUS_CANCELED:
                    // The backup process has been cancelled and the user has to be notified
                    remoteViews.setTextViewText(R.id.title_content_notification, context
                            .getString(R.string.backup_notification_uploading_cancelled_title));
                    break;
                case STATUS_AUTO_UPLOADING:
                    remoteViews.setViewVisibility(R.id.notification_status_bar_percentage,
                            View.VISIBLE);
                    remoteViews.setTextViewText(R.id.title_content_notification, context
                            .getString(R.string.backup_notification_uploading_auto_title));
                    remoteViews.setBoolean(R.id.title_content_notification, "setSingleLine", true);
                    remoteViews.setViewVisibility(R.id.title_status_notification_files_uploaded,
                            View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.notification_status_bar_progressbar,
                            View.VISIBLE);
                    break;
                case STATUS_UPLOADING:

                    remoteViews.setTextViewText(R.id.title_content_notification, context
                            .getString(R.string.backup_notification_uploading_title));
                    remoteViews.setBoolean(R.id.title_content_notification, "setSingleLine", true);
                    remoteViews.setViewVisibility(R.id.title_status_notification_files_uploaded,
                            View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.notification_status_bar_progressbar,
                            View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.notification_status_bar_percentage,
                            View.VISIBLE);
                    break;
                default:
                    break;
            }

            AppLogger.verbose(Process.myTid() + " Notification type (" + who + ")");

            // The start time is kept across updates and cleared only in cancelNotification, so the
            // notification keeps showing when the current run began.
            if (startTime == null) {
                // Fill the initial hour only if it is null
                startTime = DateUtils
                        .formatDateTime(context, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME);
            }

            // Put the time information in the view
            remoteViews.setTextViewText(R.id.uploading_files_start_time, startTime);

            // And display the notification bar

            Notification notification = notificationBuilder.build();
            // The custom remote views replace the builder's default content on every published
            // notification.
            notification.contentView = remoteViews;

            // The same id is used for every notify and cancel, so each update replaces the
            // previous notification.
            notificationManager.notify(ID_EVENT_CLEAR_HISTORY, notification);
            AppLogger.verbose(Process.myTid() + " Published update to notification");

            // When nothing is being uploaded any more, a task removes the notification
            // after a short delay
            if ((who != STATUS_UPLOADING) && (who != STATUS_AUTO_UPLOADING)) {
                // Reset the process values
                resetProgress();
                // After a status other than uploading, the counters are reset and the notification
                // is removed 500 ms later on the main thread. The calling thread id is passed only
                // for the log line.
                int threadTid = Process.myTid();
                handler.postDelayed(new DelayedCancelTask(this, threadTid),
                        NOTIFICATION_REMOVE_DELAY_MILLIS);
            }
        }
    }

    /**
     * Reset the determination of the progress in the notification.
     */
    private void resetProgress() {
        totalCount = 0;
        uploadedCount = 0;
        lastPercent = 0;
    }

    /**
     * Removes the notification.
     */
    final void cancelNotification() {
        // Remove the notification
        if (notificationManager != null) {
            // startTime is cleared only when a manager exists, that is, after at least one
            // notification was published.
            notificationManager.cancel(ID_EVENT_CLEAR_HISTORY);
            // Reset the start time to force an update next time
            startTime = null;
        }
    }
}
