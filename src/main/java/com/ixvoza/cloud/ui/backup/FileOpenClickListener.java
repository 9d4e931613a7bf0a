/*
 * Opens the tapped file in another app with a VIEW intent, typed by the extension of its file URI
 * through the adapter's getMimeType. If no activity can handle the intent, an error is shown
 * instead of starting one.
 */
package com.ixvoza.cloud.ui.backup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.MimeTypeMap;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.ui.intro.NotificationActivity;
import com.ixvoza.cloud.utils.IconResolver;

import java.io.File;
import java.util.List;

class FileOpenClickListener
    implements android.view.View.OnClickListener
{
    final Context context;
    final String filePath;
    final BackupSelectionAdapter adapter;
    final int fileType;

    FileOpenClickListener(BackupSelectionAdapter adapter1, String filePath1, int fileType1, Context context)
    {
        adapter = adapter1;
        filePath = filePath1;
        fileType = fileType1;
        this.context = context;
    }

    public void onClick(View view)
    {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        File file = new File(filePath);
        // The path is turned into a file URI first because getFileExtensionFromUrl parses URLs,
        // e.g. "/sdcard/a.mp4" gives "mp4".
        String url = Uri.fromFile(file).toString();
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String mimeType = adapter.getMimeType(fileType, extension);
        intent.setDataAndType(Uri.fromFile(file), mimeType);
        List apps = IconResolver.queryActivities(context, intent);
        // Checking for handlers first avoids the exception startActivity throws when nothing
        // matches.
        if (apps.isEmpty())
            NotificationActivity.showError((Activity)context, R.string.error_no_apps_found);
        else
            context.startActivity(intent);
    }
}
