/*
 * Turns a manifest component of this app on or off at runtime through PackageManager, naming it by
 * its class, and logs whether the new state took effect. Both methods take their context and
 * package manager from the CloudApplication singleton.
 */
package com.ixvoza.cloud.utils;

import android.content.ComponentName;
import android.content.pm.PackageManager;

import com.ixvoza.cloud.application.CloudApplication;

public class ReceiverToggler
{
    public static void disableReceiver(Class c)
    {
        CloudApplication app = CloudApplication.getInstance();

        ComponentName receiver = new ComponentName(app.getApplicationContext(), c);
        PackageManager pm = app.getPackageManager();

        // DONT_KILL_APP applies the change without stopping the app's process, and the setting
        // stays until it is changed again.
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                                      PackageManager.DONT_KILL_APP);
        // Reads the setting back to confirm the change. The outcome is only logged at debug level;
        // nothing is returned or thrown on failure.
        if (pm.getComponentEnabledSetting(receiver)== PackageManager.COMPONENT_ENABLED_STATE_DISABLED)
        {
            AppLogger.debug("Disabled BroadcastReceiver: " + receiver.flattenToString());
        }
        else
        {
            AppLogger.debug("Failed to disable BroadcastReceiver: " + receiver.flattenToString());
        }
    }

    public static void enableReceiver(Class c)
    {
        CloudApplication app = CloudApplication.getInstance();

        ComponentName receiver = new ComponentName(app.getApplicationContext(), c);
        PackageManager pm = app.getPackageManager();

        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                                      PackageManager.DONT_KILL_APP);
        // Confirms the change in the same way as disableReceiver, with only a debug log as the
        // result.
        if (pm.getComponentEnabledSetting(receiver)== PackageManager.COMPONENT_ENABLED_STATE_ENABLED)
        {
            AppLogger.debug("Enabled BroadcastReceiver: " + receiver.flattenToString());
        }
        else
        {
            AppLogger.debug("Failed to enable BroadcastReceiver: " + receiver.flattenToString());
        }
    }
}
