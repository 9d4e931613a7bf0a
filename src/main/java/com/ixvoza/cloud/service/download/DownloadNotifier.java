/*
 * Posts and replaces the status-bar notifications for file downloads, playlist or album downloads
 * and share results. Per-download notifications use the download or playlist id as tag with the
 * shared id 5003, so the progress, completed and failed variants for one id overwrite one another
 * in place, while share results use their own untagged ids. A static map, shared by all instances,
 * keeps the start time text from the first progress update so the final notification can show the
 * same time; the entry is removed when the download completes, fails or is cancelled.
 */
package com.ixvoza.cloud.service.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateUtils;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.RemoteViews;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.model.PlayListDefinition;
import com.ixvoza.cloud.ui.contextmenu.ShareFileActivity;
import com.ixvoza.cloud.ui.download.CancelDownloadNotificationActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DownloadNotifier
{
    /**
     * Source of strings, layouts, the notification manager and pending intents for every method.
     */
    private Context context;

    /**
     * Maps a download id to its formatted start time; static, so every instance sees the same
     * entries. An entry is added on the first progress update and read by the complete and failed
     * notifications.
     */
    private static Map startTimes = new HashMap();

    public DownloadNotifier(final Context context)
    {
        this.context = context;
    }

    /**
     * The id must be the same string used as the tag when posting, since a tagged notification is
     * cancelled only by its tag plus 5003; the start time is dropped so a restarted download
     * records a new one.
     */
    public void cancelNotification(final String downloadId)
    {
        startTimes.remove(downloadId);

        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(downloadId, 5003);
    }

    /**
     * The list is sent as parcelable extras, so its elements must be Parcelable, such as Uri.
     * FLAG_ONE_SHOT lets the pending intent fire only once, and the untagged id 5001 means a later
     * call replaces the earlier result.
     */
    public void showShareSuccessNotification(final ArrayList uris)
    {
        final Intent intent = new Intent(context, ShareFileActivity.class);
        intent.putParcelableArrayListExtra("EXTRA_URIS", uris);

        final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.icn_notification_logo).setContentTitle(context.getString(R.string.share_notification_title))
                .setContentText(context.getString(R.string.share_notification_success_message)).setContentIntent(pendingIntent).setStyle(new NotificationCompat.InboxStyle());

        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final Notification notification = builder.build();

        notificationManager.notify(5001, notification);
    }

    public void showShareErrorNotification()
    {
        // An empty Intent, with no component or action, is set as the content intent; together
        // with auto-cancel, tapping the notification removes it.
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.icn_notification_logo).setContentTitle(context.getString(R.string.share_notification_title))
                .setContentText(context.getString(R.string.share_notification_error_message)).setContentIntent(pendingIntent);

        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        final Notification notification = builder.build();
        // Assigning rather than or-ing replaces whatever flags build() set, leaving only
        // auto-cancel.
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        notificationManager.notify(5002, notification);
    }

    /**
     * Tapping the notification opens the cancel dialog activity with the download id, the file and
     * the resource ids of the left, right and content strings. The request code is the id's hash
     * code, so each download keeps its own pending intent and FLAG_UPDATE_CURRENT refreshes only
     * that one.
     */
    public void showDownloadProgress(final File file, final String downloadId, final long progress, final long max)
    {
        final Intent intent = new Intent(context, CancelDownloadNotificationActivity.class);
        intent.putExtra("download_id", downloadId);
        intent.putExtra("file", file);
        intent.putExtra("LEFT_ID", R.string.cancel_download_dialog_left);
        intent.putExtra("RIGHT_ID", R.string.cancel_download_dialog_right);
        intent.putExtra("CONTENT_ID", R.string.cancel_download_dialog_content);

        final PendingIntent pendingIntent = PendingIntent.getActivity(context, downloadId.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentTitle(file.getName()).setSmallIcon(R.drawable.stat_sys_download).setContentIntent(pendingIntent).setStyle(new NotificationCompat.InboxStyle());

        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final Notification notification = builder.build();

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.download_notification);
        // The custom layout is attached after build(), so the progress bar, title, percentage and
        // start time written below go into it.
        notification.contentView = remoteViews;

        // Computed in long before the int cast, so large byte counts don't overflow; max must be
        // above zero. Example: progress 512 of max 2048 gives 51200 / 2048 = 25.
        int percentage = (int) ((progress * 100) / max);
        remoteViews.setProgressBar(R.id.progressbar, 100, percentage, false);
        remoteViews.setTextViewText(R.id.title, file.getName());
        remoteViews.setTextViewText(R.id.percentage, context.getString(R.string.backup_percentage_value, percentage));
        // The start time is formatted only on the first update for this id and reused afterwards,
        // so later updates keep showing when the download began.
        String startDateTime = (String) startTimes.get(downloadId);
        if (startDateTime == null)
        {
            startDateTime = DateUtils.formatDateTime(context, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME);
            startTimes.put(downloadId, startDateTime);
        }

        remoteViews.setTextViewText(R.id.start_time, startDateTime);

        // Posting with the same tag and id replaces the previous update instead of adding a new
        // notification.
        notificationManager.notify(downloadId, 5003, notification);
    }

    /**
     * Unlike showDownloadProgress, this sets no progress bar or percentage and does not store the
     * start time, so each call shows the current time.
     */
    public void showPlaylistDownloadProgress(final File file, final String playlistId, final String playlistName)
    {
        final Intent intent = new Intent(context, CancelDownloadNotificationActivity.class);
        intent.putExtra("download_id", playlistId);
        intent.putExtra("file", file);
        intent.putExtra("LEFT_ID", R.string.cancel_download_dialog_left);
        intent.putExtra("RIGHT_ID", R.string.cancel_download_dialog_right);
        intent.putExtra("CONTENT_ID", R.string.cancel_download_dialog_content);

        final PendingIntent pendingIntent = PendingIntent.getActivity(context, playlistId.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentTitle(playlistName).setSmallIcon(R.drawable.stat_sys_download).setContentIntent(pendingIntent).setStyle(new NotificationCompat.InboxStyle());

        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final Notification notification = builder.build();

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.playlist_download_notification);
        notification.contentView = remoteViews;
        remoteViews.setTextViewText(R.id.title, playlistName);

        String startDateTime = DateUtils.formatDateTime(context, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME);

        remoteViews.setTextViewText(R.id.start_time, startDateTime);

        notificationManager.notify(playlistId, 5003, notification);
    }

    /**
     * Replaces the progress notification for this id with a finished one whose tap opens the file
     * in a viewer chosen by MIME type.
     */
    public void showDownloadComplete(final File downloadFile, final String downloadId)
    {
        final Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);

        Uri uri = Uri.fromFile(downloadFile);
        // The MIME type is looked up from the file name's extension; an unknown extension yields
        // null, so the intent carries the data URI with no type.
        String ext = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);

        intent.setDataAndType(uri, mimeType);

        // Request code 1 keeps this pending intent separate from the progress ones, which use a
        // code per download.
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentTitle(downloadFile.getName()).setSmallIcon(R.drawable.stat_sys_download_done_static).setContentIntent(pendingIntent).setStyle(new NotificationCompat.InboxStyle());

        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final Notification notification = builder.build();

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.download_notification);
        notification.contentView = remoteViews;

        remoteViews.setTextViewText(R.id.title, downloadFile.getName());
        // Falls back to the current time when no progress update was shown for this id; that
        // fallback isn't stored.
        String startDateTime = (String) startTimes.get(downloadId);
        if (startDateTime == null)
        {
            startDateTime = DateUtils.formatDateTime(context, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME);
        }
        remoteViews.setTextViewText(R.id.start_time, startDateTime);
        remoteViews.setTextViewText(R.id.subtitle, context.getString(R.string.download_file_downloaded));
        // The progress notification's layout is reused: the subtitle is shown with the result and
        // the progress area is hidden.
        remoteViews.setViewVisibility(R.id.subtitle, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.progress_info, View.GONE);

        notificationManager.notify(downloadId, 5003, notification);
        // The start time is dropped only after posting, since it was read above for this
        // notification.
        startTimes.remove(downloadId);
    }

    /**
     * Same layout and tag as the completed notification, but with a failure subtitle, an empty
     * content intent and auto-cancel so a tap dismisses it.
     */
    public void showDownloadFailed(final File downloadFile, final String downloadId)
    {
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentTitle(downloadFile.getName()).setSmallIcon(R.drawable.stat_sys_download_done_static).setContentIntent(pendingIntent).setStyle(new NotificationCompat.InboxStyle());

        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        final Notification notification = builder.build();
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.download_notification);
        notification.contentView = remoteViews;

        remoteViews.setTextViewText(R.id.title, downloadFile.getName());
        String startDateTime = (String) startTimes.get(downloadId);
        if (startDateTime == null)
        {
            startDateTime = DateUtils.formatDateTime(context, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME);
        }
        remoteViews.setTextViewText(R.id.start_time, startDateTime);
        remoteViews.setTextViewText(R.id.subtitle, context.getString(R.string.download_file_failed_downloading));
        remoteViews.setViewVisibility(R.id.subtitle, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.progress_info, View.GONE);

        notificationManager.notify(downloadId, 5003, notification);
        startTimes.remove(downloadId);
    }

    /**
     * The title picks the album text when the definition's type is "image" and the playlist text
     * for any other type, including null; statusCount is inserted into the message. The tag is the
     * definition's uid with id 5003, so it replaces any notification posted under that tag.
     */
    public void showAlbumPlaylistSuccess(final PlayListDefinition playListDefinition, final String statusCount)
    {
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.icn_notification_logo)
                .setContentTitle(context.getString("image".equals(playListDefinition.getType()) ? R.string.album_download_notification_success_title
                        : R.string.playlist_download_notification_success_title))
                .setContentText(context.getString(R.string.album_playlist_download_notification_success_message, statusCount)).setContentIntent(pendingIntent);

        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        final Notification notification = builder.build();
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        notificationManager.notify(playListDefinition.getUid(), 5003, notification);
    }

    /**
     * Mirrors the success notification but formats the message with the playlist name and uses the
     * error titles.
     */
    public void showAlbumPlaylistError(final PlayListDefinition playListDefinition)
    {
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.icn_notification_logo)
                .setContentTitle(context.getString("image".equals(playListDefinition.getType()) ? R.string.album_download_notification_error_title
                        : R.string.playlist_download_notification_error_title))
                .setContentText(context.getString(R.string.album_playlist_download_notification_error_message, playListDefinition.getName())).setContentIntent(pendingIntent);

        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        final Notification notification = builder.build();
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        notificationManager.notify(playListDefinition.getUid(), 5003, notification);
    }
}
