/*
 * Keeps running counts and byte sums in four buckets, picture, track, video and other, fed by
 * recordTransfer or directly by addToCategory with a bucket index. The totals only grow and are
 * never reset. putUploadStats and putCloudStats write the same eight numbers as decimal strings
 * under two different key sets, replacing any existing entries with those keys.
 */
package com.ixvoza.cloud.transfer;

import java.util.Map;

/** Collects file counts and byte totals per media type and writes them into entry maps. */
public class TransferStats {
    private int pictureCount;
    private int videoCount;
    private int trackCount;
    private int otherCount;

    private long photoBytes;
    private long videoBytes;
    private long trackBytes;
    private long otherBytes;

    /** Records one transfer of the given MIME type and size in bytes. */
    public void recordTransfer(String mimeType, long bytes) {

        int category = categoryOf(mimeType);
        addToCategory(category, bytes);
    }

    private int categoryOf(String mimeType) {
        // Matching is by case-sensitive prefix: "image/jpeg" gives 0, "audio/mpeg" 1 and
        // "video/mp4" 2, while null, "text/plain" or "Image/png" stay 3.
        int category = 3;  // other.

        if (mimeType != null) {
            if (mimeType.startsWith("image"))
                category = 0; // photo

            else if (mimeType.startsWith("audio"))
                category = 1; // track

            else if (mimeType.startsWith("video"))
                category = 2; // video
        }
        return category;
    }

    /**
     * Index 1 is track and 2 is video, the order that categoryOf returns; any index outside 0 to 3
     * is ignored and counts nothing.
     */
    public void addToCategory(int category, long bytes) {
        switch (category) {
            case 0:
                pictureCount += 1;
                // Byte sums are long, so a 2,000,000-byte picture adds 1 to pictureCount and
                // 2000000 to photoBytes.
                photoBytes += bytes;
                break;

            case 1:
                trackCount += 1;
                trackBytes += bytes;
                break;

            case 2:
                videoCount += 1;
                videoBytes += bytes;
                break;

            case 3:
                otherCount += 1;
                otherBytes += bytes;
                break;

            default:
                break;
        }
    }

    /** Writes the totals into the given map under the upload keys. */
    public void putUploadStats(Map entries) {

        entries.put("uploaded picture files", String.valueOf(pictureCount));
        entries.put("uploaded photos bytes", String.valueOf(photoBytes));
        entries.put("uploaded video files", String.valueOf(videoCount));
        entries.put("uploaded videos bytes", String.valueOf(videoBytes));
        entries.put("uploaded track files", String.valueOf(trackCount));
        entries.put("uploaded tracks bytes", String.valueOf(trackBytes));
        entries.put("uploaded other files", String.valueOf(otherCount));
        entries.put("uploaded other bytes", String.valueOf(otherBytes));
    }

    /** Writes the totals into the given map under the cloud keys. */
    public void putCloudStats(Map entries) {

        entries.put("cloud photo files succeeded", String.valueOf(pictureCount));
        entries.put("cloud photo bytes", String.valueOf(photoBytes));
        entries.put("cloud video files succeeded", String.valueOf(videoCount));
        entries.put("cloud videos bytes", String.valueOf(videoBytes));
        entries.put("cloud music files succeeded", String.valueOf(trackCount));
        entries.put("cloud music bytes", String.valueOf(trackBytes));
        entries.put("cloud other files succeeded", String.valueOf(otherCount));
        entries.put("cloud other bytes", String.valueOf(otherBytes));
    }
}
