/*
 * Maps a MIME type or a file name to one of three media icons, and sorts MIME types by their
 * prefix, with null never counting as any category. getIconResource first turns a plain name into
 * a MIME type through the platform's extension table. It then tests image, video and audio in that
 * order and falls back to the caller's icon.
 */
package com.ixvoza.cloud.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.webkit.MimeTypeMap;

import com.ixvoza.cloud.R;

import java.util.List;
import java.util.Locale;

/**
 * File type helpers: the icon for a MIME type or file name, the media category of a MIME type (a
 * full type such as "image/jpeg" or a category prefix such as "image/"), and the activities that
 * handle an intent.
 */
public final class IconResolver {

    private IconResolver() {
    }

    /**
     * @param mimeTypeOrFileName a MIME type, or a file name whose extension gives the MIME type
     * @param defaultIcon        returned when the type is unknown or not a media type
     */
    public static int getIconResource(String mimeTypeOrFileName, int defaultIcon) {
        String mimeType = mimeTypeOrFileName;
        // Any input that contains a slash is taken as a MIME type as it stands, so only plain
        // names get the extension lookup. "Song.MP3" looks up "mp3", while a name with no dot, or
        // an extension the table lacks, leaves null and gets the default icon.
        if (mimeType != null && mimeType.indexOf('/') < 0) {
            int dot = mimeType.lastIndexOf('.');
            mimeType = dot < 0 ? null : MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(mimeType.substring(dot + 1).toLowerCase(Locale.US));
        }
        if (isImage(mimeType)) {
            return R.drawable.icn_file_image;
        } else if (isVideo(mimeType)) {
            return R.drawable.icn_file_movie;
        } else if (isAudio(mimeType)) {
            return R.drawable.icn_file_music;
        }
        return defaultIcon;
    }

    public static boolean isAudio(String mimeType) {
        return mimeType != null && mimeType.startsWith("audio/");
    }

    public static boolean isVideo(String mimeType) {
        return mimeType != null && mimeType.startsWith("video/");
    }

    public static boolean isImage(String mimeType) {
        return mimeType != null && mimeType.startsWith("image/");
    }

    /** Any other file: a MIME type that is not audio, video or image. */
    public static boolean isDocument(String mimeType) {
        return mimeType != null && !isAudio(mimeType) && !isVideo(mimeType) && !isImage(mimeType);
    }

    public static List<ResolveInfo> queryActivities(Context context, Intent intent) {
        // MATCH_DEFAULT_ONLY keeps only activities whose filter has CATEGORY_DEFAULT.
        return context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
    }
}
