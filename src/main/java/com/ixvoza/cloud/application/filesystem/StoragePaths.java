/*
 * Collects candidate storage root directories for the document scan. getStoragePaths merges four
 * sources into one set: the primary external storage directory, mount points from /proc/mounts,
 * entries in vold.fstab, and storage environment variables. It keeps only existing directories.
 * Each file reader closes its scanner in finally and returns whatever it gathered, possibly empty,
 * when reading fails.
 */
package com.ixvoza.cloud.application.filesystem;

import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.ixvoza.cloud.utils.AppLogger;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Pattern;

public class StoragePaths {

	/**
	 * Computed once when the class loads.
	 */
	private final static String EXTERNAL_STORAGE_PATH;
	static {
		EXTERNAL_STORAGE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	public static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state)
				|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	/**
	 * Find all possible storage paths
	 * 
	 * @return set of existing storage directories
	 */
	public static Set<File> getStoragePaths() {
		// Merging into a set of strings removes duplicate path text before directories are
		// checked.
		Set<String> paths = new HashSet<String>();
		paths.add(EXTERNAL_STORAGE_PATH);
		paths.addAll(getMountedVolumes());
		paths.addAll(getVoldFstabVolumes());
		paths.addAll(getEnvStoragePaths());

		Set<File> storagePaths = new HashSet<File>();

		for (String path : paths) {
			File file = new File(path);
			// Paths containing "legacy" or "usb" anywhere in their text are dropped, as are paths
			// that are not existing directories.
			if (file.exists() && file.isDirectory() && !path.contains("legacy") && !path.contains("usb")) {
				storagePaths.add(file);
			}
		}

		return storagePaths;
	}

	/**
	 * Find all mounted volumes
	 * 
	 * @return set of all mounted volumes
	 */
	private static Set<String> getMountedVolumes() {
		Set<String> paths = new HashSet<String>();
		Scanner scanner = null;
		try {
			File mountFile = new File("/proc/mounts");

			if (mountFile.exists()) {
				scanner = new Scanner(mountFile);

				while (scanner.hasNext()) {
					String line = scanner.nextLine();

					// Only vold block device and fuse lines are kept. Their second space-separated
					// field is the mount point.
					if (line.startsWith("/dev/block/vold/")
							|| line.startsWith("/dev/fuse")) {
						String[] paramLine = line.split(" ");
						String mountPoint = paramLine[1];
						paths.add(mountPoint);
					}
				}
			}
		} catch (IOException e) {
			AppLogger.error("Exception in /proc/mounts ", e);
		} finally {
			if (scanner != null) scanner.close();
		}

		return paths;
	}

	/**
	 * Find all vold volumes
	 * 
	 * @return set of all vold volumes
	 */
	private static Set<String> getVoldFstabVolumes() {
		Set<String> paths = new HashSet<String>();
		Scanner scanner = null;
		try {
			File mountFile = new File("/system/etc/vold.fstab");

			if (mountFile.exists()) {
				scanner = new Scanner(mountFile);

				while (scanner.hasNext()) {
					String line = scanner.nextLine();

					if (line.startsWith("dev_mount")) {
						String[] paramLine = line.split(" ");
						// The third space-separated field holds the mount point. Anything from the
						// first colon on is cut, so "/mnt/sdcard:auto" becomes "/mnt/sdcard".
						String mountPoint = paramLine[2];

						if (mountPoint.contains(":")) {
							mountPoint = mountPoint.substring(0, mountPoint.indexOf(":"));
						}

						paths.add(mountPoint);
					}
				}
			}
		} catch (IOException e) {
			AppLogger.error("Exception in /system/etc/vold.fstab ", e);
		} finally {
			if (scanner != null) scanner.close();
		}

		return paths;
	}

	/**
	 * Find all paths from env parameters
	 * 
	 * @return set of all paths from env parameters
	 */
	private static Set<String> getEnvStoragePaths() {
		Set<String> paths = new HashSet<String>();

		String rawExternalStorage = System.getenv("EXTERNAL_STORAGE");
		String rawSecondaryStoragesStr = System.getenv("SECONDARY_STORAGE");
		String rawEmulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");

		// Without an emulated storage target, the path comes from EXTERNAL_STORAGE, falling back
		// to "/storage/sdcard0".
		if (TextUtils.isEmpty(rawEmulatedStorageTarget)) {
			if (TextUtils.isEmpty(rawExternalStorage)) {
				paths.add("/storage/sdcard0");
			} else {
				paths.add(rawExternalStorage);
			}
		} else {
			String rawUserId;
			if (Build.VERSION.SDK_INT < 17) {
				rawUserId = "";
			} else {
				String path = Environment.getExternalStorageDirectory()
						.getAbsolutePath();
				// Example: "/storage/emulated/0" ends in the numeric segment "0", so the target
				// path gets "/0" appended. A non-numeric last segment, or an API level below 17,
				// adds the target unchanged.
				String[] folders = SLASH_PATTERN.split(path);
				String lastFolder = folders[folders.length - 1];
				boolean isDigit = false;

				try {
					Integer.valueOf(lastFolder);
					isDigit = true;
				} catch (NumberFormatException ignored) {
				}

				rawUserId = isDigit ? lastFolder : "";
			}

			if (TextUtils.isEmpty(rawUserId)) {
				paths.add(rawEmulatedStorageTarget);
			} else {
				paths.add(rawEmulatedStorageTarget + File.separator + rawUserId);
			}
		}

		if (!TextUtils.isEmpty(rawSecondaryStoragesStr)) {
			// The variable may list several paths joined by the platform path separator, and each
			// one is added.
			String[] rawSecondaryStorages = rawSecondaryStoragesStr.split(File.pathSeparator);
			Collections.addAll(paths, rawSecondaryStorages);
		}

		return paths;
	}

	/**
	 * Declared after its user but initialised at class load, before any method can run.
	 */
	private static final Pattern SLASH_PATTERN = Pattern.compile("/");
}
