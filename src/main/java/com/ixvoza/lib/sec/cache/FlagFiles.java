/*
 * Keeps three boolean flags (mobile, wifi, roaming) as marker files. setFlag creates the file for
 * true and deletes it for false, and each has method reports whether the same path exists.
 */
package com.ixvoza.lib.sec.cache;

import android.content.Context;

import com.ixvoza.lib.sec.util.Logger;

import java.io.File;
import java.io.IOException;

public final class FlagFiles {

	public static void setMobileFlag(Context context, boolean isMobile) {
		setFlag(context, isMobile, "seclib_mobile.me");
	}

	public static boolean hasMobileFlag(Context context) {
		return new File(context.getFilesDir() + "seclib_mobile.me").exists();
	}

	public static void setWifiFlag(Context context, boolean isWifi) {
		setFlag(context, isWifi, "seclib_wifi.me");
	}

	public static boolean hasWifiFlag(Context context) {
		return new File(context.getFilesDir() + "seclib_wifi.me").exists();
	}

	public static void setRoamingFlag(Context context, boolean isRoaming) {
		setFlag(context, isRoaming, "seclib_roaming.me");
	}

	public static boolean hasRoamingFlag(Context context) {
		return new File(context.getFilesDir() + "seclib_roaming.me").exists();
	}

	// internal used method
	private static void setFlag(Context context, boolean state, String shippedLibFileName) {
		final File file = new File(context.getFilesDir() + shippedLibFileName);
		if (state) {
			try {
				// createNewFile returns false, without failing, when the file already exists, so
				// setting a flag twice does no harm.
				file.createNewFile();
			} catch (final IOException e) {
				Logger.logError("IOException", e);
			}
		} else {
			file.delete();
		}
	}

}
