/*
 * Checks the state of external storage and can tell the user when it is missing. It also extracts
 * zip archives into a folder and refuses entries that would end up outside that folder.
 */
package com.ixvoza.cloud.utils;

import android.app.Activity;
import android.os.Environment;
import android.text.TextUtils;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.ui.intro.NotificationActivity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class StorageUtils {

	public static boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();
		boolean mExternalStorageAvailable = false;
		boolean mExternalStorageWriteable = false;
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			mExternalStorageAvailable = mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		}

		// True only when the state is MEDIA_MOUNTED; read-only media gives false.
		return mExternalStorageAvailable && mExternalStorageWriteable;
	}

	public static boolean checkExternalStorage(Activity activity, boolean silent) {
        boolean retVal = false;
        String state = Environment.getExternalStorageState();

        // Empty, mounted, read-only and shared states all count as present: they clear the checked
        // flag and return true. Any other state returns false, and unless silent it shows the
        // no-card notice and sets the flag.
        if (TextUtils.isEmpty(state)
            || Environment.MEDIA_MOUNTED.equals(state)
            || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)
            || Environment.MEDIA_SHARED.equals(state)) {
            CloudApplication.getInstance().getPreferences().setSdcardCheckedDone(false);
        } else if (!silent) {
            NotificationActivity.show(activity, R.string.error_noti_no_sdcard_title, R.string.error_noti_no_sdcard_message, R.string.error_noti_no_sdcard_button);
            CloudApplication.getInstance().getPreferences().setSdcardCheckedDone(true);
            return retVal;
        } else {
            return retVal;
        }
        return true;
    }

    public static void unzip(String zipFile, String extractToLocation) throws IOException {
        File targetDir = new File(extractToLocation);
        if (!targetDir.exists()) {
            // mkdir creates only the last level, so the parent of the target folder must already
            // exist.
            targetDir.mkdir();
        }

        // Resolved once so that each entry can be compared against it.
        String targetPath = targetDir.getCanonicalPath();
        ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
        ZipEntry zipEntry = zis.getNextEntry();
        while (zipEntry != null) {
            String filename = extractToLocation + File.separator + zipEntry.getName();
            String entryPath = new File(filename).getCanonicalPath();
            // Appending the separator stops a sibling such as /x/out2 from passing as inside
            // /x/out. For example, an entry a/../../b under /x/out resolves to /x/b and is
            // rejected.
            if (!entryPath.equals(targetPath) && !entryPath.startsWith(targetPath + File.separator)) {
                zis.close();
                throw new IOException("Zip entry is outside of the target directory: " + zipEntry.getName());
            }
            if (!zipEntry.isDirectory()) {
                // FileOutputStream fails when the parent folder is missing, so nested files depend
                // on their directory entries coming earlier in the archive.
                extractEntry(zis, filename);
            } else {
                (new File(filename)).mkdir();
            }
            zis.closeEntry();
            zipEntry = zis.getNextEntry();
        }
        zis.close();
    }

    private static void extractEntry(ZipInputStream zis, String filename) throws IOException {
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filename));
        byte[] bytes = new byte[4096];
        int counter;
        // read returns -1 at the end of the current entry, not the end of the archive, so one call
        // copies exactly one entry.
        while ((counter = zis.read(bytes)) != -1) {
            bos.write(bytes, 0, counter);
        }
        bos.close();
    }
}
