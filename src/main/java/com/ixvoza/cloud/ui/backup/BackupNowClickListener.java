/*
 * Handles the backup-now button. With a network it measures the pending bytes, counts every
 * not-uploaded file and logs both. With choice mode 2 the bytes cover only files newer than the
 * last-checked time; otherwise they cover all not-uploaded files. It then either opens the
 * mobile-data size warning, whose result comes back under request code 529, or starts the upload
 * and finishes the activity. Without a network it only opens a notice.
 */
package com.ixvoza.cloud.ui.backup;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.SettingsStore;
import com.ixvoza.cloud.application.database.BackupListDao;
import com.ixvoza.cloud.ui.intro.NotificationActivity;
import com.ixvoza.cloud.utils.AnalyticsEvent;
import com.ixvoza.cloud.utils.AnalyticsUtils;

class BackupNowClickListener implements View.OnClickListener {
    final BackupActivity activity;

    BackupNowClickListener(final BackupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        if (CloudApplication.getInstance().getNetworkStateManager().isConnected(activity)) {
            long thresholdSize =  activity.getAppState().getUploadWarningThresholdBytes();
            boolean isOnMobileNw  = CloudApplication.getInstance().getNetworkStateManager().isMobileConnected(activity);
            long fileSize = 0;
            SettingsStore settings = activity.getAppState();
            if (settings.getChoiceModeBackupId() == 2) {
                long lastCheckedTime = settings.getBackupSelectionLastCheckedTimestamp();
                SQLiteDatabase db = CloudApplication.getInstance().getSessionManager().getReadableDatabase();
                fileSize = BackupListDao.getNotUploadedSize(db, lastCheckedTime);
            } else {
                SQLiteDatabase db = CloudApplication.getInstance().getSessionManager().getReadableDatabase();
                fileSize = BackupListDao.getTotalNotUploadedSize(db);
            }
            SQLiteDatabase db = CloudApplication.getInstance().getSessionManager().getReadableDatabase();
            // The count passes a null filter in both modes, so it covers all not-uploaded files
            // even when the size covers only the newer ones.
            long count = BackupListDao.countNotUploaded(db, null);
            AnalyticsUtils.trackEvent(AnalyticsEvent.MOB06200, new String[]{"total_bytes", String.valueOf(fileSize), "total_files", String.valueOf(count)});
            // Example: with a 50 MB threshold, 80 MB pending on mobile data and the remind flag
            // set, the warning opens; on wifi, or with 40 MB pending, the upload starts at once.
            if (isOnMobileNw && (fileSize > thresholdSize) && activity.getAppState().isCheckboxRemindMeLater()) {
                Intent intent = new Intent(activity, NotificationActivity.class);
                intent.putExtra("TITLE_ID", R.string.dialog_upload_size_warning_title);
                intent.putExtra("CONTENT_ID", R.string.dialog_upload_size_warning_content);
                intent.putExtra("LEFT_ID", R.string.dialog_upload_size_warning_left_button);
                intent.putExtra("RIGHT_ID", R.string.dialog_upload_size_warning_right_button);
                intent.putExtra("CHECKBOX_KEY", "CHECKBOX_REMIND_ME_LATER");
                intent.putExtra("CHECKBOX_TEXT", R.string.dialog_upload_size_warning_checkbox);
                // Smapi_Context carries the screen name, and CHECKBOX_KEY names the
                // CHECKBOX_REMIND_ME_LATER setting for the dialog's checkbox.
                intent.putExtra("Smapi_Context", activity.getScreenName());
                activity.startActivityForResult(intent, 529);

            } else {
                activity.uploadPendingFiles();
                activity.finish();
            }
        } else {
            // Started without a request code, so no result comes back and no upload follows the
            // notice.
            Intent intent = new Intent(activity, NotificationActivity.class);
            intent.putExtra("TITLE_ID", R.string.dialog_manual_backup_no_network_title);
            intent.putExtra("CONTENT_ID", R.string.dialog_manual_backup_no_network_content);
            intent.putExtra("RIGHT_ID", R.string.dialog_manual_backup_no_network_right);
            activity.startActivity(intent);
        }
    }    
}
