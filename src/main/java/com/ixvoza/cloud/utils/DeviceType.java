/*
 * Lists the device kinds, each printing as its own name, and turns stored ordinals back into
 * constants.
 */
package com.ixvoza.cloud.utils;

public enum DeviceType {
    UNKNOWN ("UNKNOWN"),
    ANDROID ("ANDROID"),
    IPAD ("IPAD"),
    IPHONE ("IPHONE"),
    ANDROID_HANDSET ("ANDROID_HANDSET"),
    ANDROID_TABLET ("ANDROID_TABLET"),
    WP8_HANDSET ("WP8_HANDSET");

    private final String label;

    DeviceType(String s) {
        label = s;
    }

    @Override
    public String toString() {
        return label;
    }

    /**
     * Depends on declaration order, so reordering or inserting constants changes what stored
     * ordinals mean; an out-of-range value gives UNKNOWN.
     */
    public static DeviceType fromOrdinal(int ordinal) {
        DeviceType retVal = UNKNOWN;
        DeviceType[] types = DeviceType.values();

        // safety check
        if (ordinal >= 0 && ordinal < types.length) {
            retVal = types[ordinal];
        }

        return retVal;
    }
}
