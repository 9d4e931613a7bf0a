/*
 * Builds the backup list in the database from the device's media and document files. scan first
 * prunes the list, then walks the platform media store for images, audio and video. It then
 * recursively walks each storage root for files ending in a configured document extension,
 * inserting one row per file. The setting read by isScanEnabled is checked throughout, so turning
 * it off ends the scan early and skips the final cleanup. Helpers classify files by type, look up
 * media store ids and report remaining account space.
 */
package com.ixvoza.cloud.application.filesystem;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import org.apache.commons.io.FilenameUtils;

import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.SettingsStore;
import com.ixvoza.cloud.application.database.BackupListDao;
import com.ixvoza.cloud.application.database.UploadState;
import com.ixvoza.cloud.utils.AppLogger;
import com.ixvoza.cloud.utils.CursorUtils;
import com.ixvoza.cloud.utils.ItemSelection;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class MediaScanner {

	/**
	 * Status lookups and the document walk use the passed database. Inserts, deletes and status
	 * updates in the media pass use the session manager's writable database.
	 */
	public static void scan(SQLiteDatabase dataBase) {
		long startTime = System.currentTimeMillis();
		AppLogger.debug("Scan started.");
		// 0: images, 1: audio, 2: video
		int[] fileTypes = { 0, 1, 2 };
		CloudApplication application = CloudApplication.getInstance();
		SQLiteDatabase mDataBase = application.getSessionManager().getWritableDatabase();
		SettingsStore preferences = application.getPreferences();
		String downloadsFolder = preferences.getDownloadFolder();

		List<UploadState> list = new ArrayList<UploadState>();
		list.add(UploadState.IGNORED);
		list.add(UploadState.TO_BE_DECIDED);
		// Every row except the ignored and parked ones is dropped. The rest are rebuilt as
		// NOT_CHECKED when their file is seen again below.
		BackupListDao.deleteExceptStatuses(mDataBase, list);

		// The loop and the final cleanup treat TO_BE_DECIDED as parked. A parked row whose path
		// turns up again is replaced by an IGNORED row, and one that never turns up is deleted at
		// the end.
		BackupListDao.updateStatus(mDataBase, UploadState.IGNORED, UploadState.TO_BE_DECIDED);

		for (int type : fileTypes) {
			Cursor cursor = null;
			try {
				cursor = queryMediaCursor(application, type);

				// A type outside 0 to 2 gives no cursor, and that type is skipped.
				if (cursor == null) continue;

				// The setting is checked before each row, so disabling backup stops the walk
				// partway; the finally block still closes the cursor.
				while (isScanEnabled() && cursor.moveToNext()) {

					String displayName = null;
					// The image column names are the shared media columns, so they also resolve in
					// the audio and video cursors. A missing column leaves the value null or -1.
					int displayNameColumnId = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
					if (displayNameColumnId > -1) {
						displayName = cursor.getString(displayNameColumnId);
					}

					String path = null;
					int dataColumnId = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
					if (dataColumnId > -1) {
						path = cursor.getString(dataColumnId);
					}

					if (path == null) continue;
					File file = new File(path);
					long size = 0;
					long date = 0;
					// Size and date come from the file itself. A path that no longer exists is
					// still recorded, with size and date 0.
					if (file.exists()) {
						size = file.length();
						date = file.lastModified();
					}
					long fileId = -1;
					int idColumnId = cursor.getColumnIndex(MediaStore.Images.Media._ID);
					if (idColumnId > -1) {
						fileId = cursor.getLong(idColumnId);
					}

					if (!TextUtils.isEmpty(displayName) && path != null) {

						// This is a plain substring test, so a path containing the download folder
						// text at any position is skipped.
						if (path.contains(downloadsFolder)) {
							AppLogger.debug("MediaUtils scanner: Ignoring file in " +
									downloadsFolder + "... Path: " + path + ", File: "
									+ displayName);
							continue;
						}
						UploadState uploadState = UploadState.NOT_CHECKED;
						UploadState oldStatus = BackupListDao.getStatusByPath(dataBase, path);
						// Example: a file whose row was parked has that row deleted and is
						// reinserted as IGNORED. Any other path, including one with no row yet, is
						// inserted as NOT_CHECKED.
						if (oldStatus != null && oldStatus == UploadState.TO_BE_DECIDED) {
							uploadState = UploadState.IGNORED;
							BackupListDao.deleteByPath(mDataBase, path);
						}

						// The status is stored by its ordinal, so reordering UploadState would
						// change the meaning of existing rows.
						BackupListDao.insertFile(mDataBase, displayName, size, type, path, date, fileId,
								uploadState.ordinal());
					}
				}
			} finally {
				CursorUtils.close(cursor);
			}
		}

		// The document pass runs only while still enabled and with storage mounted, read-write or
		// read-only. Its extensions come from the fourth set of the media type config.
		if (isScanEnabled() && StoragePaths.isExternalStorageMounted()) {
			SettingsStore settings = application.getPreferences();
			ItemSelection info = settings.getMediaTypeConfig();
			if (info != null && info.fourthSet != null) {
				Set<String> extensions = info.fourthSet;
				String[] documentFileExtensions = extensions.toArray(new String[extensions.size()]);

				Set<File> files = StoragePaths.getStoragePaths();
				if (files != null && !(files.isEmpty())) {

					for (File file : files) {
						// Each root is walked recursively, and the totals that scanDirectory
						// returns are not used here.
						scanDirectory(dataBase, file, documentFileExtensions);
					}
				}
			}
		}

		// Parked rows never found again are removed. This is skipped when the scan was cut short,
		// so rows not reached stay parked for the next scan.
		if (isScanEnabled()) {
			BackupListDao.deleteByStatus(mDataBase, Collections.singletonList(UploadState.TO_BE_DECIDED), true);
		}

		long scanTime = System.currentTimeMillis() - startTime;
		AppLogger.debug("File system scan finished in " + scanTime + " ms.");

	}

	/**
	 * Returns a cursor over every row of the external images, audio or video table for type 0, 1
	 * or 2, with no filter or sort order. Any other type returns null, and the caller must close
	 * the cursor.
	 */
	private static Cursor queryMediaCursor(Context context, int type) {
		Cursor cursor = null;

		String[] projection = {
				MediaStore.Images.Media.DISPLAY_NAME,
				MediaStore.Images.Media.SIZE,
				MediaStore.Images.Media.DATE_MODIFIED,
				MediaStore.Images.Media._ID,
				MediaStore.Images.Media.DATA
		};

		switch (type) {
		case 0: // images

			cursor = context.getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
					null);
			break;
		case 1: // audio

			cursor = context.getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
			break;
		case 2: // video

			cursor = context.getContentResolver().query(
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
			break;
		}

		return cursor;
	}

	/**
	 * Only a MIME value equal to the literal ".3gp" is tested further; any other value counts as a
	 * match. For that value, type 1 matches when the file has no video track, type 2 when it has
	 * one, and other types do not match.
	 */
	@SuppressLint("NewApi")
	public static boolean isMediaFileOfType(int type, String mime, String name, String path) {

		boolean result = true;
		if (".3gp".equals(mime)) {

			switch (type) {
			case 1: // audio

				if (!is3gpVideo(path, name)) {
					return result;
				}
				break;
			case 2: // video

				if (is3gpVideo(path, name)) {
					return result;
				}
				break;
			}
			result = false;
		}
		return result;
	}

	/**
	 * Opens path + name, so path must end with a separator. Above API 13 it expects the has-video
	 * metadata to read "yes". On older releases it treats a positive player video height as video,
	 * and returns false if opening or preparing the file throws.
	 */
	@SuppressLint("NewApi")
	private static boolean is3gpVideo(String path, String name) {

		if (Build.VERSION.SDK_INT > 13) {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			retriever.setDataSource(path + name);
			String hasVideo = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
			return "yes".equalsIgnoreCase(hasVideo);

		} else {
			File file = new File(path + name);
			int videoHeight = 0;

			FileInputStream fis = null;
			try {

				MediaPlayer mp = new MediaPlayer();
				fis = new FileInputStream(file);
				mp.setDataSource(fis.getFD());
				mp.prepare();

				videoHeight = mp.getVideoHeight();
				mp.release();

			} catch (IOException ioe) {
				Log.e("MediaUtils", "Exception trying to determine if 3gp file is video.");
			} finally {
				CursorUtils.closeQuietly(fis);
			}

			if (videoHeight > 0) {
				return true;
			}

			return false;
		}

	}

	/**
	 * Finds the media store id of a file by its exact DATA path. Type 0 searches images and then
	 * videos, type 2 searches videos only, and any other type or no match returns -1. The finally
	 * block closes the open cursor, including on the early returns.
	 */
	public static long getMediaIdByPath(int type, String path) {
		Cursor cursor = null;
		try {
			switch (type) {
			case 0: // images
				String[] imageProjection = {
						MediaStore.Images.Media._ID,
						MediaStore.Images.Media.DATA,
				};

				String whereImg = MediaStore.Images.Media.DATA + "=?";
				String[] whereImgValue = { path };

				cursor = CloudApplication.getInstance().getContentResolver().query(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						imageProjection, whereImg, whereImgValue, null);
				if (cursor != null && cursor.moveToFirst()) {
					int idColumnId = cursor.getColumnIndex(MediaStore.Images.Media._ID);
					if (idColumnId > -1) {
						return cursor.getLong(idColumnId);
					}
				}
				// Nulling the variable keeps the finally block from closing the image cursor a
				// second time.
				CursorUtils.close(cursor);
				cursor = null;
				// not found among images: falls through to the video lookup
			case 2: // video
				String[] videoProjection = {
						MediaStore.Video.Media._ID,
						MediaStore.Video.Media.DATA,
				};

				String whereVideo = MediaStore.Video.Media.DATA + "=?";
				String[] whereVideoValue = { path };

				cursor = CloudApplication.getInstance().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
						videoProjection, whereVideo, whereVideoValue, null);
				if (cursor != null && cursor.moveToFirst()) {
					int idColumnId = cursor.getColumnIndex(MediaStore.Video.Media._ID);
					if (idColumnId > -1) {
						return cursor.getLong(idColumnId);
					}
				}
				break;
			}
		} finally {
			CursorUtils.close(cursor);
		}

		return -1;
	}

	/**
	 * Read from settings on every call, so a change takes effect at the next check.
	 */
	private static boolean isScanEnabled() {
		SettingsStore settings = CloudApplication.getInstance().getPreferences();
		return settings.isBackupAllowedRun();
	}

	/**
	 * Matched with startsWith against lower-cased directory names, so hidden folders and any name
	 * beginning with these words are skipped.
	 */
	private static final String[] IGNORED_DIR_PREFIXES = new String[]{
		".", "android", "vodafone"
	};

	/**
	 * Inserts a type 3 row for each file whose lower-cased name ends with one of the extensions,
	 * recursing into subfolders. Returns null for a missing, non-directory or download folder, an
	 * unreadable listing, or a scan disabled partway. Otherwise the total covers only files
	 * directly in this directory, because the recursion's result is replaced when the loop ends.
	 * Exceptions are logged, and whatever was assigned so far is returned.
	 */
	@SuppressLint("DefaultLocale")
	private static FileTypeInfo scanDirectory(SQLiteDatabase database, File directory, String[] includedExtensions) {
		FileTypeInfo fileTypeInfo = null;
		if (directory == null || includedExtensions == null || !directory.isDirectory()) return fileTypeInfo;

		SettingsStore settings = CloudApplication.getInstance().getPreferences();
		String downloadsFolder = settings.getDownloadFolder();
		String filePath = directory.getAbsolutePath();
		if (filePath.contains(downloadsFolder)) {
			return fileTypeInfo;
		}

		File[] files = directory.listFiles();
		if (files == null) return fileTypeInfo;

		try {
			SettingsStore preferences = CloudApplication.getInstance().getPreferences();
			// An optional regex is matched against the whole absolute path, and a full match skips
			// the file.
			String userRegex = preferences.getMediaTypeConfig().title;

			long totalSize = 0;
			int count = 0;

			for (File file : files) {
				if (!isScanEnabled()) return fileTypeInfo;

				if (file != null) {
					String fileName = file.getName();
					if (!TextUtils.isEmpty(fileName)) {
						// Lower-cased with the default locale, so configured extensions must be
						// lower case to match.
						String name = fileName.toLowerCase(Locale.getDefault());

						if (file.isDirectory()) {
							boolean ignored = false;
							for (String prefix : IGNORED_DIR_PREFIXES) {
								if (name.startsWith(prefix)) {
									ignored = true;
									break;
								}
							}

							if (!ignored) {
							fileTypeInfo = scanDirectory(database, file, includedExtensions);
							}
						} else {
							String path = file.getAbsolutePath();

							if (!TextUtils.isEmpty(userRegex) && (path).matches(userRegex)) {
								AppLogger.debug("Ignoring " + fileName);
								continue;
							}
							// The first matching extension breaks the loop, so each file is
							// inserted and counted once.
							for (String extension : includedExtensions) {

								if (name.endsWith(extension)) {
									if (!isScanEnabled()) return fileTypeInfo;

									long fileSize = file.length();
									UploadState uploadState = UploadState.NOT_CHECKED;
									UploadState oldStatus = BackupListDao.getStatusByPath(database,
											file.getPath());
									// Same parking rule as the media pass, but here the passed
									// database does both the lookup and the writes.
									if (oldStatus != null && oldStatus == UploadState.TO_BE_DECIDED) {
										uploadState = UploadState.IGNORED;
										BackupListDao.deleteByPath(database, file.getPath());
									}

									// 3: document
									BackupListDao.insertFile(database, fileName, fileSize,
											3, file.getPath(), file.lastModified(), -1,
											uploadState.ordinal());
									totalSize += fileSize;
									count++;
									break;
								}
							}
						}
					}
				}
			}
			fileTypeInfo = new FileTypeInfo(totalSize, count, 3);
		} catch (Exception e) {
			AppLogger.error(e);
		}

		return fileTypeInfo;
	}

	/**
	 * Example: a total of 1000 and 300 used gives 700. A total of 0 or less gives -1.
	 */
	public static long getRemainingBytes() {
		SettingsStore settings = CloudApplication.getInstance().getPreferences();
		return settings.getUsageTotalAmountSpace() > 0 ? (settings.getUsageTotalAmountSpace() - settings
				.getUsageUsedSpace()) : -1;
	}

	/**
	 * @param fileName name of the file
	 * @return type of the file: 0 for images, 1 for audio, 2 for video, 3 for anything else
	 */
	public static int getMediaTypeOf(String fileName) {

		String fileExtension = null;
		try {
			// URL encoding leaves letters, digits and dots unchanged, so a plain extension such as
			// mp3 survives it.
			fileExtension = FilenameUtils.getExtension(URLEncoder
					.encode(fileName, "UTF-8"));
		} catch (UnsupportedEncodingException ignored) {
			AppLogger.debug("Encoding error");
		}
		String mimeType = null;
		if (fileExtension != null) {
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
		}

		// Example: song.mp3 maps to an audio MIME type and gives 1. A name with no known MIME type
		// stays 3.
		int type = 3;
		if (mimeType != null) {
			if (mimeType.startsWith("image")) {
				type = 0;
			} else if (mimeType.startsWith("audio")) {
				type = 1;
			} else if (mimeType.startsWith("video")) {
				type = 2;
			}
		}
		return type;
	}

}
