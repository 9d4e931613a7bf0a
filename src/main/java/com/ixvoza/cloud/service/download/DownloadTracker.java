/*
 * Collects, in one process-wide instance, the distinct URIs and download ids of a batch and
 * compares the URI count with an expected total. Callers set the expected count, add entries as
 * downloads finish, check isComplete and call reset before the next batch.
 */
package com.ixvoza.cloud.service.download;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class DownloadTracker
{
    private ArrayList uris;
    private int       expectedCount;
    private List      downloadIds;

    private static DownloadTracker instance;

    /**
     * Created lazily on the first call and kept afterwards.
     */
    public static DownloadTracker getInstance()
    {
        if (instance == null)
        {
            instance = new DownloadTracker();
        }

        return instance;
    }

    public void setExpectedCount(final int count)
    {
        expectedCount = count;
    }

    public int getExpectedCount()
    {
        return expectedCount;
    }

    /**
     * Duplicates, by equals, are ignored, so only distinct URIs count toward completion.
     */
    public void addUri(final Uri uri)
    {
        if (uris == null)
        {
            uris = new ArrayList();
        }
        if (!uris.contains(uri))
        {
            uris.add(uri);
        }
    }

    public void addDownloadId(final String downloadId)
    {
        if (downloadIds == null)
        {
            downloadIds = new ArrayList();
        }
        if (!downloadIds.contains(downloadId))
        {
            downloadIds.add(downloadId);
        }
    }

    public boolean containsDownloadId(final String downloadId)
    {
        return (downloadIds != null) && downloadIds.contains(downloadId);
    }

    public void reset()
    {
        expectedCount = 0;
        uris = null;
        downloadIds = null;
    }

    /**
     * Example: expected 3 with three distinct URIs gives true; an expected count of 0 always gives
     * false.
     */
    public boolean isComplete()
    {
        return (uris != null) && (expectedCount > 0) && (expectedCount == uris.size());
    }

    /**
     * Returns the internal list itself, null before the first addUri or after reset.
     */
    public ArrayList getUris()
    {
        return uris;
    }
}
