/*
 * Maps a device type name, or the album marker, to its drawable resource, and falls back to the
 * folder icon for anything else.
 */
package com.ixvoza.cloud.utils;

import com.ixvoza.cloud.R;

import java.util.HashMap;
import java.util.Map;

public class DeviceIconMap {

    public static int getIconResource(String type) {
        // The keys are DeviceType labels, so callers must pass the label text; a null or unknown
        // type gets the folder icon.
        Integer retVal = iconMap.get(type);

        if (retVal == null) {
            retVal = R.drawable.icn_set_folder;
        }
        return retVal.intValue();
    }

    private static final Map<String, Integer> iconMap =
            new HashMap<String, Integer>();

    static {
        iconMap.put(DeviceType.UNKNOWN.toString(), R.drawable.icn_device_phone);
        iconMap.put(DeviceType.ANDROID.toString(), R.drawable.icn_device_android);
        iconMap.put(DeviceType.IPHONE.toString(), R.drawable.icn_device_iphone);
        iconMap.put(DeviceType.IPAD.toString(), R.drawable.icn_device_tablet);
        iconMap.put(DeviceType.ANDROID_HANDSET.toString(), R.drawable.icn_device_android);
        iconMap.put(DeviceType.ANDROID_TABLET.toString(), R.drawable.icn_device_tablet);
        iconMap.put(DeviceType.WP8_HANDSET.toString(), R.drawable.icn_device_windows);
        // ALBUM is not a DeviceType, so it is looked up by its literal string.
        iconMap.put("ALBUM", R.drawable.icn_set_album);
    }
}
