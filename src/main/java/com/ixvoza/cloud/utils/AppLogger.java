/*
 * Sends log messages either to the Android log under one tag or, when the file logging build flag
 * is set, appends them to a log file in a fixed folder on external storage. Verbose, debug, info
 * and warn are gated by the build's logging flag, while both error methods always log. Each file
 * write opens, appends to and closes the file on its own. File writes stop for the rest of the
 * process once the folder is found missing.
 */
package com.ixvoza.cloud.utils;

import android.os.Environment;
import android.util.Log;

import com.ixvoza.cloud.BuildFlags;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public final class AppLogger {

	/**
	 * Starts true so that the first file write checks for the folder; only writeToFile changes it,
	 * and nothing sets it back to true.
	 */
	private static boolean fileLoggingEnabled = true;

    private static final String TAG = "Cloud2";
    private static final String LOG_PATH = "/vodafone/cloud/";
    private static final String FILE_NAME = "cloud.log";
    private static final String SEPARATOR = "|";
    private static final String PRIORITY_VERBOSE = "v";
    private static final String PRIORITY_DEBUG = "d";
    private static final String PRIORITY_INFO = "i";
    private static final String PRIORITY_WARN = "w";
    private static final String PRIORITY_ERROR = "e";

    public static void verbose(String message) {
        if (BuildFlags.loggingEnabled) {
            if (BuildFlags.fileLogging) {
                writeToFile(PRIORITY_VERBOSE, message, null);
            } else {
                Log.v(TAG, message);
            }
        }
    }

    public static void debug(String message) {
        if (BuildFlags.loggingEnabled) {
            if (BuildFlags.fileLogging) {
                writeToFile(PRIORITY_DEBUG, message, null);
            } else {
                Log.d(TAG, message);
            }
        }
    }

    public static void info(String message) {
        if (BuildFlags.loggingEnabled) {
            if (BuildFlags.fileLogging) {
                writeToFile(PRIORITY_INFO, message, null);
            } else {
                Log.i(TAG, message);
            }
        }
    }

    public static void warn(String message) {
    	if (BuildFlags.loggingEnabled) {
    		if (BuildFlags.fileLogging) {
    			writeToFile(PRIORITY_WARN, message, null);
    		} else {
    			Log.w(TAG, message);
    		}
    	} else {
			// With logging turned off, warnings are still emitted, but at verbose priority.
			if (BuildFlags.fileLogging) {
				writeToFile(PRIORITY_VERBOSE, message, null);
			} else {
				Log.v(TAG, message);
			}
		}
	}

	/**
	 * Ignores the logging flag, so errors are recorded even when every other level is off.
	 */
	public static void error(String message, Exception ex) {
    	if (BuildFlags.fileLogging) {
    		writeToFile(PRIORITY_ERROR, message, ex);
    	} else {
    		Log.e(TAG, message, ex);
    	}
    }

    public static void error(Exception ex) {
		if (BuildFlags.fileLogging) {
			writeToFile(PRIORITY_ERROR, "", ex);
		} else {
			Log.e(TAG, "", ex);
		}
	}

    private static void writeToFile(String priority, String message, Exception ex) {
        PrintWriter printWriter = null;

		if (fileLoggingEnabled) {
			// The folder is never created here; it must already exist for anything to be written.
			String logPath = Environment.getExternalStorageDirectory().toString() + LOG_PATH;

			if (new File(logPath).exists()) {
				File file = new File(logPath.toString(), FILE_NAME);

				FileWriter fileWriter = null;
				BufferedWriter bufferedWriter = null;

				try {
					if (!file.exists()) {
						file.createNewFile();
					}
					// Opened in append mode, so the file grows across calls and is never truncated
					// here.
					fileWriter = new FileWriter(file, true);
					bufferedWriter = new BufferedWriter(fileWriter);
					printWriter = new PrintWriter(bufferedWriter);

					// Each record reads tag/priority|wall-clock millis|nanoTime|message|, for
					// example Cloud2/e|...|...|text|; when an exception is given, its message and
					// stack trace follow on new lines.
					printWriter.append(TAG).append('/').append(priority)
						.append(SEPARATOR)
						.append(Long.toString(System.currentTimeMillis()))
						.append(SEPARATOR)
						.append(Long.toString(System.nanoTime()))
						.append(SEPARATOR)
						.append(message).append(SEPARATOR);

					if (ex != null) {
						printWriter.append(ex.getMessage())
							.append('\n');
						ex.printStackTrace(printWriter);
					}

					printWriter.append('\n');
					printWriter.flush();
					bufferedWriter.flush();
					fileWriter.flush();

				} catch (IOException e) {
					// A failed write goes to the Android log instead and does not disable file
					// logging.
					Log.e(TAG, "Could not write to log.", e);
				} finally {
					// All three wrappers are passed, so none is left open even when building a
					// later one failed.
					CursorUtils.closeQuietly(printWriter);
					CursorUtils.closeQuietly(bufferedWriter);
					CursorUtils.closeQuietly(fileWriter);
				}
			} else {
				// stop trying once the log folder is known to be missing
				fileLoggingEnabled = false;
			}
		}
    }

}
