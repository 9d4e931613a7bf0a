/*
 * Lazily created singleton that pairs playlist uids with system download ids through two parallel
 * lists matched by index. Both lists start null and are created on the first add. Removing an
 * entry by either key drops the entry at the same position in the other list, and each lookup
 * returns the partner at the matching index.
 */
package com.ixvoza.cloud.service.download;

import java.util.ArrayList;
import java.util.List;

public class DownloadRegistry {
	
    private static DownloadRegistry instance;
    private List<String> playlistUids;
    private List<Long> downloadIds;

    public static DownloadRegistry getInstance() {
        if (instance == null) {
            instance = new DownloadRegistry();
        }
        return instance;
    }

    public void addPlaylistUid(String uid) {
        if (playlistUids == null) {
            playlistUids = new ArrayList<String>();
        }
        playlistUids.add(uid);
    }

    /**
     * Appends uid and id in the same call, so both get the same index when the lists are equally
     * long.
     */
    public void register(long downloadId, String uid) {
        addPlaylistUid(uid);
        if (downloadIds == null) {
            downloadIds = new ArrayList<Long>();
        }
        downloadIds.add(downloadId);
    }

    public boolean containsDownloadId(long id) {
        // The long is boxed to Long, so contains compares by value.
        return downloadIds != null && downloadIds.contains(id);
    }
    
    public boolean containsPlaylistUid(String id) {
        return playlistUids != null && playlistUids.contains(id);
    }

    public void removePlaylistUid(String uid) {
        if (playlistUids != null) {
            int index = playlistUids.indexOf(uid);
            if (index != -1) {
                playlistUids.remove(index);
            }
            // The size check keeps a uid added without an id from removing an id at a missing
            // index.
            if (index != -1 && downloadIds != null && downloadIds.size() >= index+1) {
                downloadIds.remove(index);
            }
        }
    }

    public void removeDownloadId(long id) {
        if (downloadIds != null) {
            int index = downloadIds.indexOf(id);
            if (index != -1) {
                // index is an int, so this is remove(int), which removes by position, not by
                // value.
                downloadIds.remove(index);
            }
            if (index != -1 && playlistUids != null && playlistUids.size() >= index+1) {
                playlistUids.remove(index);
            }
        }
    }

    /**
     * Returns null when the id is not registered.
     */
    public String getPlaylistUid(long downloadId) {
        String uid = null;
        if (downloadIds != null) {
            int index = downloadIds.indexOf(downloadId);
            if (index != -1 && playlistUids != null) {
                uid = playlistUids.get(index);
            }
        }
        return uid;
    }

    /**
     * Returns 0 when the uid is unknown. schedulePlaylistDownload treats 0 as meaning no download
     * to check.
     */
    public long getDownloadId(String playlistUid) {
        long downloadId = 0;
        if (playlistUids != null) {
            int index = playlistUids.indexOf(playlistUid);
            if (index != -1 && downloadIds != null) {
                downloadId = downloadIds.get(index);
            }
        }
        return downloadId;
    }
}
