/*
 * Helpers for local files and images: deleting one file or a whole tree, creating a file's parent
 * directories, and decoding an image into a bitmap that fits given bounds. Decoding takes two
 * passes. The first reads only the dimensions to choose a sample size. The second decodes the
 * image, then scales it to fit and rotates it by its EXIF orientation tag.
 */
package com.ixvoza.cloud.application.session;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.ixvoza.cloud.utils.AppLogger;

import java.io.File;

public class FileUtils {

    private static final String TAG_ORIENTATION = "Orientation";

    /**
     * Does nothing when the path does not exist, and the result of delete is ignored.
     */
    public static void deleteFile(final String fullPath) {
        File thumbnailFile = new File(fullPath);
        if (thumbnailFile.exists())
            thumbnailFile.delete();
    }

    /**
     * Works depth-first: subdirectories are emptied before they are deleted, and then the path
     * itself is removed, which also covers a plain file. A directory that cannot be listed is
     * treated as empty, and failed deletions are ignored.
     */
    public static void deleteRecursively(String path) {
        File fileOrDirectory = new File(path);

        if (fileOrDirectory.isDirectory()) {
            String[] children = fileOrDirectory.list();
            for (String child : children == null ? new String[0] : children) {
                File file = new File(fileOrDirectory, child);

                if (file.isDirectory()) {
                    deleteRecursively(file.getPath());
                }

                file.delete();
            }
        }
        fileOrDirectory.delete();
    }

    /**
     * The file must have a parent path. A failure of mkdirs is only logged as a warning; nothing
     * is thrown.
     */
    public static void ensureParentDirectory(final File file) {
        final File parentFile = file.getParentFile();
        if (!parentFile.exists())
        {
            boolean mkdirs = parentFile.mkdirs();
            if (!mkdirs)
            {
                AppLogger.warn("Problem creating directories with path " + parentFile.getPath());
            }
        }
    }

    public static Bitmap decodeScaledBitmap(String absolutePath, int maxWidth, int maxHeight) {
        Bitmap sizedBitmap = null;

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, this call only fills outWidth and outHeight and loads
            // no pixels.
            BitmapFactory.decodeFile(absolutePath, options);

            AppLogger.verbose("Scaled bitmap from (" + options.outWidth + "," + options.outHeight + ")");

            // After the decode below, outWidth and outHeight describe the sampled bitmap, so the
            // scale and the createBitmap bounds refer to it.
            options.inSampleSize = computeSampleSize(options, maxWidth, maxHeight);
            options.inJustDecodeBounds = false;
            Bitmap unScaledBitmap = BitmapFactory.decodeFile(absolutePath, options);

            // Create a matrix for the manipulation
            Matrix matrix = new Matrix();
            // Resize the bit map
            float scale = computeScale(options.outWidth, options.outHeight, maxWidth, maxHeight);
            matrix.postScale(scale, scale);

            // Rotate the bitmap
            ExifInterface exif = new ExifInterface(absolutePath);
            String orientation = exif.getAttribute(TAG_ORIENTATION);

            // Images without an orientation tag are not rotated
            Integer rotationInDegrees = orientation != null ? Integer.valueOf(orientation) : null;

            if (rotationInDegrees != null) {
                // EXIF values 6, 3 and 8 map to 90, 180 and 270 degree rotations. Any other value
                // applies only the scale.
                switch (rotationInDegrees) {
                    case 6:
                        matrix.postRotate(90);
                        break;
                    case 3:
                        matrix.postRotate(180);
                        break;
                    case 8:
                        matrix.postRotate(270);
                        break;
                    default:
                        break;
                }
            }

            // Recreate the new bitmap
            if (options.outWidth > 0 && options.outHeight > 0) {
                sizedBitmap = Bitmap.createBitmap(unScaledBitmap, 0, 0, options.outWidth, options.outHeight, matrix, false);

                // Recycle old bitmap if needed
                if (sizedBitmap != unScaledBitmap && unScaledBitmap != null)
                    unScaledBitmap.recycle();

                AppLogger.verbose("   to (" + sizedBitmap.getWidth() + "," + sizedBitmap.getHeight() + ")");
            } else {
                sizedBitmap = null;
            }

        } catch (Exception e) {
            AppLogger.error(e);
        }

        return sizedBitmap;
    }

    /**
     * Takes the smaller of the two ratios so both sides fit. Example: 1000x500 into 800x600 gives
     * 0.8 and 1.2, so 0.8 makes it 800x400. Images smaller than the bounds get a scale above 1,
     * and zero sizes keep 1.
     */
    private static float computeScale(int outWidth, int outHeight, int maxWidth, int maxHeight) {
        float scale = 1;

        // Avoid division by 0
        if (outWidth > 0 && outHeight > 0) {
            // Are we width limited?
            float widthScale, heightScale;
            widthScale = (float) maxWidth / (float) outWidth;
            heightScale = (float) maxHeight / (float) outHeight;
            scale = widthScale <= heightScale ? widthScale : heightScale;
        }

        return scale;
    }

    /**
     * Once either side exceeds its bound, divides the shorter side by its target and truncates to
     * int. Example: 4000x3000 into 800x600 gives 3000/600 = 5, and 3000x4000 gives 3000/800 =
     * 3.75, so 3.
     */
    private static int computeSampleSize(
            BitmapFactory.Options options,
            int targetWidth,
            int targetHeight) {
        int inSampleSize = 1;
        int origHeight = options.outHeight;
        int origWidth = options.outWidth;

        if (origHeight > targetHeight || origWidth > targetWidth) {
            if (origWidth > origHeight) {
                inSampleSize = (int) ((float) origHeight / (float) targetHeight);
            } else {
                inSampleSize = (int) ((float) origWidth / (float) targetWidth);
            }
        }
        return inSampleSize;
    }
}
