/*
 * Trims storage areas in the background by deleting the oldest files whose paths match a
 * configured regex until their total size is within a limit. limitCacheSizes reads a cleanup
 * bitmask from the settings and starts one AsyncTask for each area whose bit is still clear. Those
 * areas are the disk cache, with a limit derived from free space, and the parents of the app's
 * external and internal files folders, with a limit of zero. Each task walks its folder, sorts the
 * collected entries and deletes from the old end. It then records its bit so that area is not
 * cleaned again.
 */
package com.ixvoza.cloud.utils;

import android.os.AsyncTask;
import android.os.StatFs;
import android.text.TextUtils;

import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.SettingsStore;
import com.ixvoza.cloud.application.session.FileUtils;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;

public class CacheSizeLimiter extends AsyncTask {

    /**
     * Used only through the four-argument constructor; it resets every field and creates the empty
     * entry list.
     */
    private CacheSizeLimiter()
    {
        entries = null;
        directoryPath = null;
        filterRegex = null;
        sizeLimit = -1L;
        totalSize = 0L;
        limitFlag = 0;
        entries = new LinkedList();
    }

    public static void limitCacheSizes() {
        CloudApplication application = CloudApplication.getInstance();
        SettingsStore store = application.getPreferences();
        // Bit 1 marks the external area as done and bit 2 the internal one; doInBackground sets
        // these bits after cleaning.
        int cleanupProgress = store.getCleanupProgress();
        // the disk cache uses flag 0, so this check always passes
        if((cleanupProgress & 0) == 0) {
            String cachePath = store.getDiskCachePath();
            if(!TextUtils.isEmpty(cachePath)) {
                StatFs statFs = new StatFs(cachePath);
                // the configured limit is a share of the free space, in units of 1/10000
                long cacheSize = ((long) statFs.getAvailableBlocks() * statFs.getBlockSize() * store.getDiskCacheSizeLimit()) / 10000L;
                String filterRegex = store.getDiskCacheRegExp();
                (new CacheSizeLimiter(cachePath, cacheSize, filterRegex, 0)).execute();
            }
        }
        if((cleanupProgress & 1) == 0) {
            File externalPath = application.getExternalFilesDir(null);
            if(externalPath != null) {
                // With a limit of zero, every matching file of nonzero size under this folder is
                // deleted.
                String path = externalPath.getParentFile().getAbsolutePath();
                String filterRegex = store.getExternalRegExp();
                (new CacheSizeLimiter(path, 0L, filterRegex, 1)).execute();
            }
        }
        if((cleanupProgress & 2) == 0) {
            File internalPath = application.getFilesDir();
            if(internalPath != null) {
                String path = internalPath.getParentFile().getAbsolutePath();
                String filterRegex = store.getInternalRegExp();
                (new CacheSizeLimiter(path, 0L, filterRegex, 2)).execute();
            }
        }
    }

    private CacheSizeLimiter(String path, long limit, String regex, int flag)
    {
        this();
        directoryPath = path;
        sizeLimit = limit;
        filterRegex = regex;
        limitFlag = flag;
    }

    protected Object doInBackground(Object params[])
    {
        AppLogger.verbose((new StringBuilder()).append("Limiting ").append(directoryPath).append(" size to ").append(sizeLimit).toString());
        // A negative limit skips the area without touching any files or the progress bits.
        if(0L <= sizeLimit)
        {
            collectFiles(directoryPath);
            // Only a total strictly below the limit ends here; a total equal to the limit goes
            // through cleaning, which deletes nothing but still records the progress bit.
            if(totalSize < sizeLimit)
            {
                AppLogger.verbose("No action needed.");
            } else
            {
                AppLogger.verbose((new StringBuilder()).append("Sorting ").append(directoryPath).append(" content.").toString());
                Collections.sort(entries, new CacheEntry(this));
                AppLogger.verbose((new StringBuilder()).append("Cleaning ").append(directoryPath).append(" content.").toString());
                // entries are sorted newest first, so the oldest files are removed first
                while(!entries.isEmpty() && sizeLimit < totalSize)
                {
                    CacheEntry entry = (CacheEntry)entries.removeLast();
                    FileUtils.deleteFile(entry.path);
                    // The size is subtracted whether or not the delete succeeded, so the loop
                    // always moves toward the limit or an empty list.
                    totalSize -= entry.size;
                    AppLogger.verbose((new StringBuilder()).append("Deleted ").append(entry).toString());
                }

                AppLogger.verbose((new StringBuilder()).append("Cleaning ").append(directoryPath).append(" done.").toString());
                SettingsStore store = CloudApplication.getInstance().getPreferences();
                // The lock serializes the read-modify-write of the bitmask when several of these
                // tasks get the same store object.
                synchronized(store)
                {
                    // OR with flag 0 leaves the mask unchanged, so the disk cache is never marked
                    // done and is checked on every call.
                    store.setCleanupProgress(store.getCleanupProgress() | limitFlag);
                }
            }
        }
        return null;
    }

    private void collectFiles(String path)
    {
        File file = new File(path);
        if(file.isDirectory())
        {
            // list returns null for folders that cannot be read, and those are skipped.
            String children[] = file.list();
            if(children != null)
                for(String child : children)
                    collectFiles((new StringBuilder()).append(path).append(File.separatorChar).append(child).toString());

        } else
        if(path.matches(filterRegex))
        {
            // Only non-directories are tested, and String.matches requires the regex to match the
            // whole path, not just part of it.
            long length = file.length();
            CacheEntry entry = new CacheEntry(this);
            entry.path = path;
            entry.lastModified = file.lastModified();
            entry.size = length;
            totalSize += length;
            entries.add(entry);
        } else
        {
            AppLogger.debug(new StringBuilder().append("Filtered out ").append(path).toString());
        }
    }

    private LinkedList entries;
    private String directoryPath;
    private String filterRegex;
    private long sizeLimit;
    private long totalSize;
    private int limitFlag;
}
