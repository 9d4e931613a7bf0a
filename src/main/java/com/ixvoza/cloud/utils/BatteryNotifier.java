/*
 * Checks the battery and, when it is not OK, opens a notification screen whose message depends on
 * the event type, returning whether the caller may go on.
 */
package com.ixvoza.cloud.utils;

import android.app.Activity;
import android.content.Intent;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.filesystem.BatteryLevelChangedBroadcastReceiver;
import com.ixvoza.cloud.ui.intro.NotificationActivity;

public class BatteryNotifier
{
    /**
     * Returns true when the battery is OK or the type has no matching message, in which case no
     * screen is started; returns false only after the warning screen has been launched.
     */
    public static boolean showBatteryWarning(Activity activity, CloudEventType type)
    {
        if (!BatteryLevelChangedBroadcastReceiver.isBatteryLevelOk(false))
        {
            Intent intent = new Intent(activity, NotificationActivity.class);
            intent.putExtra("TITLE_ID", R.string.dialog_backup_battery_title);

            switch (type)
            {
                case BATTERY_LEVEL_LOW:
                    intent.putExtra("CONTENT_ID", R.string.dialog_backup_battery_description);
                    break;
                case BATTERY_LEVEL_LOW_UPLOAD_STOPPED:
                    intent.putExtra("CONTENT_ID", R.string.dialog_backup_battery_automatic_upload_stopped_description);
                    break;
                default:
                    return true;
            }

            intent.putExtra("BUTTON_ID", R.string.dialog_backup_right);
            // With CLEAR_TOP and SINGLE_TOP, an existing NotificationActivity in the task is
            // brought back and given this intent instead of a second copy being stacked on it.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
            return false;
        }
        return true;
    }
}
