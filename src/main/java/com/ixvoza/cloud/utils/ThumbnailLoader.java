/*
 * Displays thumbnails through Universal Image Loader using custom URI schemes, and as a
 * BaseImageDownloader subclass serves the streams for those schemes. The static display methods
 * choose a URI: local_thumbnail for MediaStore ids, bridato_thumbnail for a repository, hash and
 * name triple, default_bridato_thumbnail wrapping a server image URI, or a drawable resource.
 * getStreamFromOtherSource parses the scheme back into its fields. It then either loads a
 * MediaStore thumbnail or waits on a CountDownLatch for the content manager to deliver data
 * through a ThumbnailFetchTask. localThumbnailUri and bridatoThumbnailUri must write the same
 * separators that the parser splits on.
 */
package com.ixvoza.cloud.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.ImageView;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.service.content.fetch.ThumbnailFetchTask;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;

public class ThumbnailLoader extends BaseImageDownloader {

    private static final String LOCAL_THUMBNAIL_URI_PREFIX = "local_thumbnail://";

    private static final String BRIDATO_THUMBNAIL_URI_PREFIX = "bridato_thumbnail://";

    private static final String DEFAULT_BRIDATO_THUMBNAIL_URI_PREFIX = "default_bridato_thumbnail://";

    /**
     * The canonical name of the runtime class, sent to the content manager with each download
     * request.
     */
    private final String className = this.getClass().getCanonicalName();

    public ThumbnailLoader(Context context) {
        super(context);
    }

    /**
     * Passes a null default scale type, so an empty case falls back to CENTER_INSIDE, and uses
     * FIT_XY once a thumbnail URI is chosen.
     */
    public static void displayThumbnail(ImageView imageView, int defaultResId, String repositoryId,
            String hash, String name, String imageUri) {

        displayThumbnailScaled(imageView, defaultResId, repositoryId, hash, name, null,
                ImageView.ScaleType.FIT_XY, imageUri);
    }

    /**
     * defaultScaleType applies when both imageUri and repositoryId are empty, and finalScaleType
     * when either one is present. A null for either falls back to CENTER_INSIDE.
     */
    public static void displayThumbnailScaled(ImageView imageView, int defaultResId,
                                              String repositoryId, String hash, String name, ImageView.ScaleType defaultScaleType,
                                              ImageView.ScaleType finalScaleType, String imageUri) {

        if (!TextUtils.isEmpty(imageUri) || !TextUtils.isEmpty(repositoryId)) {

            if (finalScaleType != null) {
                imageView.setScaleType(finalScaleType);
            } else {
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }

            // resetViewBeforeLoading clears a recycled view's previous image. defaultResId serves
            // both as the stub during loading and as the image shown for an empty URI.
            DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .resetViewBeforeLoading(true)
                    .showImageForEmptyUri(defaultResId)
                    .showStubImage(defaultResId)
                    .build();

            // Reaching here means imageUri or repositoryId is non-empty. A repository id starting
            // with "local", or no imageUri at all, gives a bridato_thumbnail URI. Otherwise
            // imageUri is wrapped in the default_bridato_thumbnail prefix.
            String uri = (TextUtils.isEmpty(imageUri) || (!TextUtils.isEmpty(repositoryId)
                    && repositoryId.startsWith("local"))) ? bridatoThumbnailUri(
                    repositoryId, hash, name) : DEFAULT_BRIDATO_THUMBNAIL_URI_PREFIX
                    + imageUri;

            ImageLoader.getInstance().displayImage(uri, imageView, displayImageOptions);
        } else {
            // if both image URI and repository id are empty, draw the default placeholder as a static resource
            if (defaultScaleType != null) {
                imageView.setScaleType(defaultScaleType);
            } else {
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }

            String uri = "drawable://" + defaultResId;

            ImageLoader.getInstance().displayImage(uri, imageView);
        }

    }

    /**
     * Chooses the URI the same way as displayThumbnailScaled but sets no placeholder and no view
     * reset. When both imageUri and repositoryId are empty, nothing is displayed and the view
     * keeps its current image.
     */
    public static void displayBridatoThumbnail(ImageView imageView, String repositoryId, String hash,
            String name, ImageView.ScaleType imageScaleType, String imageUri) {

        if (!TextUtils.isEmpty(imageUri) || !TextUtils.isEmpty(repositoryId)) {

            if (imageScaleType != null) {
                imageView.setScaleType(imageScaleType);
            } else {
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }

            DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true)
                    .build();

            String uri = (TextUtils.isEmpty(imageUri) || (repositoryId != null
                    && repositoryId.startsWith("local"))) ? bridatoThumbnailUri(
                    repositoryId, hash, name) : DEFAULT_BRIDATO_THUMBNAIL_URI_PREFIX + imageUri;

            ImageLoader.getInstance().displayImage(uri, imageView, displayImageOptions);
        }
    }

    /**
     * The bridato and default branches block the calling thread until the content manager's
     * callback fires.
     */
    @Override
    protected InputStream getStreamFromOtherSource(String uri, Object extra) throws IOException {
        if (uri.startsWith(LOCAL_THUMBNAIL_URI_PREFIX)) {
            String[] parameters = uri.substring(LOCAL_THUMBNAIL_URI_PREFIX.length()).split(
                    File.pathSeparator);
            Bitmap thumbnail = loadLocalThumbnail(Long.parseLong(parameters[1]),
                    Integer.parseInt(parameters[0]));
            return bitmapToStream(thumbnail);
        } else if (uri.startsWith(BRIDATO_THUMBNAIL_URI_PREFIX)) {
            // The fields are repositoryId, hash and name, joined by "::" in bridatoThumbnailUri. A
            // "::" inside any field shifts the split.
            String[] parameters = uri.substring(BRIDATO_THUMBNAIL_URI_PREFIX.length()).split("::");
            String repositoryId = parameters[0];
            String hash = parameters[1];
            String name = parameters[2];
            if (repositoryId != null) {
                // A repositoryId of "local" followed by a file path loads the MediaStore thumbnail
                // for that path, so "local/storage/a.jpg" gives "/storage/a.jpg". Any other id is
                // downloaded by repository, hash and name.
                if (repositoryId.startsWith("local")) {
                    String localPath = repositoryId.substring("local".length());
                    Bitmap tm= loadThumbnailByPath(localPath);
                    // A path with no MediaStore row gives a null bitmap and therefore a null
                    // stream.
                    return bitmapToStream(tm);
                } else {
                    return fetchBridatoThumbnail(repositoryId, hash, name);
                }
            } else {
                AppLogger.debug("UserId = "
                        + CloudApplication.getInstance().getPreferences().getUserId() + " ImageUri = "
                        + uri);
                return super.getStreamFromOtherSource(uri, extra);
            }
        } else if (uri.startsWith(DEFAULT_BRIDATO_THUMBNAIL_URI_PREFIX)) {
            String defaultImageUri = uri.substring(DEFAULT_BRIDATO_THUMBNAIL_URI_PREFIX.length());
            if (defaultImageUri != null) {
                // The text after the prefix is the server image URI, passed to queueDownload
                // unchanged.
                return fetchServerThumbnail(defaultImageUri);
            } else {
                AppLogger.debug("UserId = "
                        + CloudApplication.getInstance().getPreferences().getUserId() + " ImageUri = "
                        + uri);
                return super.getStreamFromOtherSource(uri, extra);
            }
        } else {
            // Any other non-standard scheme goes to the base downloader's handling.
            return super.getStreamFromOtherSource(uri, extra);
        }
    }

    /**
     * Re-encodes the bitmap as PNG bytes so the image loader can decode it from a stream. PNG is
     * lossless, so the quality argument of 0 has no effect, and a null bitmap gives a null stream.
     */
    private InputStream bitmapToStream(Bitmap bmp){
        if (bmp == null) {
            return null;
        } else {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.PNG, 0, stream);
            byte[] byteArray = stream.toByteArray();
            ByteArrayInputStream biStream = new ByteArrayInputStream(byteArray);
            return biStream;
        }
    }

    /**
     * Blocks the calling thread until the latch handed to ThumbnailFetchTask reaches zero. If the
     * wait is interrupted, it is logged and whatever stream the task holds at that point is
     * returned.
     */
    private InputStream fetchBridatoThumbnail(String repositoryId, String hash, String name) {
        CountDownLatch latch = new CountDownLatch(1);
        CloudApplication appContext = CloudApplication.getInstance();
        ThumbnailFetchTask dataCallBack = new ThumbnailFetchTask(latch);
        appContext.getContentManager().downloadFile(className, repositoryId, hash, name,dataCallBack);

        try {
            latch.await();
        } catch (InterruptedException exc1) {
            AppLogger.error("Waiting interrupted when getting Bridato thumbnail ", exc1);
        }
        return dataCallBack.getStream();
    }

    /**
     * Uses the same latch wait as fetchBridatoThumbnail but requests the download by URI through
     * queueDownload.
     */
    private InputStream fetchServerThumbnail(String imageUri) {
        CountDownLatch latch = new CountDownLatch(1);
        CloudApplication appContext = CloudApplication.getInstance();
        ThumbnailFetchTask dataCallBack = new ThumbnailFetchTask(latch);
        appContext.getContentManager().queueDownload(className, imageUri, dataCallBack);

        try {
            latch.await();
        } catch (InterruptedException exc1) {
            AppLogger.error("Waiting interrupted when getting Bridato thumbnail ", exc1);
        }
        return dataCallBack.getStream();
    }

    /**
     * Writes the type before the id, which is the order getStreamFromOtherSource reads them back.
     */
    public static String localThumbnailUri(long id, int type) {
        return new StringBuffer().append(LOCAL_THUMBNAIL_URI_PREFIX).append(type)
                .append(File.pathSeparator).append(id).toString();
    }

    /**
     * Joins the three fields with "::", and a null argument is appended as the text "null". A "::"
     * inside any field would shift the fields when the URI is split again.
     */
    public static String bridatoThumbnailUri(String repositoryid, String hash, String name) {
        return new StringBuffer().append(BRIDATO_THUMBNAIL_URI_PREFIX).append(repositoryid).append("::").append(
                hash).append("::").append(name).toString();
    }

    // type: 0 = image, 2 = video
    private Bitmap loadLocalThumbnail(long id, int type) {
        Bitmap thumbnail = null;
        // An id of -1 skips the MediaStore lookup and goes straight to the default icon. Type 1
        // has no case here, so it always gets its default icon.
        if (id != -1) {
            switch (type) {
                case 0:
                    thumbnail = MediaStore.Images.Thumbnails.getThumbnail(CloudApplication.getInstance().getContentResolver(),
                            id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
                    break;
                case 2:
                    thumbnail = MediaStore.Video.Thumbnails.getThumbnail(CloudApplication.getInstance().getContentResolver(),
                            id, MediaStore.Video.Thumbnails.MICRO_KIND, null);
                    break;
            }
        }

        // Covers -1 ids, types without a MediaStore branch, and lookups that return null, each
        // falling back to the type's bundled icon.
        if (thumbnail == null) {
            int defaultIconRes = getDefaultIconRes(type);
            thumbnail = BitmapFactory.decodeResource(CloudApplication.getInstance()
                    .getResources(), defaultIconRes);
        }

        return thumbnail;
    }

    private Bitmap loadThumbnailByPath(String localPath){
        ContentResolver crThumb = CloudApplication.getInstance().getContentResolver();
        Cursor cursor=null;
        try {
            // Looks for the image row whose DATA column equals the exact path, and only the first
            // match is used.
            cursor = crThumb.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.ImageColumns._ID},MediaStore.Images.ImageColumns.DATA +"=?",new String[]{localPath}, null);
            if(cursor==null){
                return null;
            }
            if(!cursor.moveToFirst()){
                return null;
            }
           int imageId = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
           // MICRO_KIND asks MediaStore for its smallest square thumbnail.
           return MediaStore.Images.Thumbnails.getThumbnail(crThumb, imageId, MediaStore.Images.Thumbnails.MICRO_KIND, null);
        } finally {
            // Runs on every path, including the early null returns; a null cursor reaches here
            // when the query returns none.
            CursorUtils.close(cursor);
        }
    }

    // type: 0 = image, 1 = audio, 2 = video
    private int getDefaultIconRes(int type) {
        switch (type) {
            case 1:
                return R.drawable.icn_file_music;
            case 2:
                return R.drawable.icn_file_movie;
            case 0:
                return R.drawable.icn_file_image;
            default:
                return R.drawable.icn_file_generic;
        }
    }
}
