/*
 * Loads a photo for the full-screen view in two stages. doInBackground runs off the UI thread and
 * looks for the large image in the ImageLoader disc cache; only when that fails does it decode the
 * smaller cached image as a placeholder. onPostExecute, on the UI thread, either shows the large
 * image or shows the placeholder and asks ImageLoader to fetch the large one, with
 * ImageLoadCallback reading this task's imageView and progressBar to finish the display.
 */
package com.ixvoza.cloud.ui.media.photos;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Pair;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.session.FileUtils;
import com.ixvoza.cloud.utils.AppLogger;
import com.ixvoza.cloud.utils.ThumbnailLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;

import java.io.File;

/**
 * Shows the full photo when its file can be decoded. Otherwise it shows a smaller thumbnail or the
 * empty-photos image with the progress bar visible, then passes the uri to the ImageLoader.
 */
public class BitmapLoaderTask extends AsyncTask<Void, Void, Pair<Bitmap, Bitmap>>
{
	private Context context;
	private String cacheKey;
	private String bitmapKey;
	/**
	 * This field and progressBar are package-private so ImageLoadCallback can reach them.
	 */
	ImageView imageView;
	private String folderPath;
	private String fileName;
    ProgressBar progressBar;

	public BitmapLoaderTask(Context context, String cacheKey, String bitmapKey, ImageView imageView, String path, String fileName, ProgressBar progressBar)
	{
		this.context = context;
		this.cacheKey = bitmapKey;
		this.bitmapKey = cacheKey;
		this.imageView = imageView;
		this.folderPath = path;
		this.fileName = fileName;
		this.progressBar = progressBar;
	}

	@Override
	protected Pair<Bitmap, Bitmap> doInBackground(Void ... voids)
	{
		Bitmap bitmap = loadCachedBitmap();
		Bitmap placeholderBitmap = null;

		if (bitmap == null)
		{
			String uri = ThumbnailLoader.bridatoThumbnailUri(bitmapKey, folderPath, fileName);
			File file = ImageLoader.getInstance().getDiscCache().get(uri);

			if (file.exists())
			{
				placeholderBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			}
		}
		// The first slot holds the placeholder and the second the large image; at most one of them
		// is non-null.
		return new Pair<Bitmap, Bitmap>(placeholderBitmap, bitmap);

	}

	@Override
	protected void onPostExecute(Pair<Bitmap, Bitmap> pair)
	{
		Bitmap placeholdeBitmap = pair.first;
		Bitmap bitmap = pair.second;

		if (bitmap == null)
		{
			if (placeholdeBitmap != null)
			{
				imageView.setImageBitmap(placeholdeBitmap);
			} else {
				Bitmap drawable = BitmapFactory.decodeResource(context.getResources(), R.drawable.icn_empty_photos);
                imageView.setImageBitmap(drawable);
			}

            // ImageLoadCallback hides this bar again in every method except onLoadingStarted.
            progressBar.setVisibility(ProgressBar.VISIBLE);

			// Same cacheKey-based uri as loadCachedBitmap, and cacheOnDisc(true) stores the
			// download under it, so the next run of this task finds the large image on disc.
			String uri = ThumbnailLoader.bridatoThumbnailUri(cacheKey, folderPath, fileName);

			DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
									.cacheOnDisc(true)
									.build();

			ImageLoader.getInstance().displayImage(uri, imageView, displayOptions, new ImageLoadCallback(this, placeholdeBitmap));
		} else {
			imageView.setImageBitmap(bitmap);
		}
	}

	private Bitmap loadCachedBitmap() {
		String uri = ThumbnailLoader.bridatoThumbnailUri(cacheKey, folderPath, fileName);
		File file = ImageLoader.getInstance().getDiscCache().get(uri);
		ImageLoader imageLoader = ImageLoader.getInstance();
		Bitmap bitmap = null;
		try {
			if (file.exists())
			{
				// The memory cache is searched by the disc file's absolute path, and its first
				// match is reused to skip decoding.
				if (!MemoryCacheUtil.findCachedBitmapsForImageUri(file.getAbsolutePath(), imageLoader.getMemoryCache()).isEmpty()) {
					bitmap = MemoryCacheUtil.findCachedBitmapsForImageUri(file.getAbsolutePath(), imageLoader.getMemoryCache()).get(0);
				}
				if (bitmap == null) {
					bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
				}
			}
		} catch (OutOfMemoryError e) {
			AppLogger.verbose("load bitmap error out of memory");
		}
		// Reached when the full decode ran out of memory or produced nothing; it retries at a size
		// bounded by 1280 by 1280, and if that also fails null is returned and onPostExecute
		// starts a network load.
		try {
			if (file.exists() && bitmap == null) {
				bitmap = FileUtils.decodeScaledBitmap(file.getAbsolutePath(), 1280, 1280);
			}
		} catch (OutOfMemoryError e) {
			AppLogger.verbose("Unable to load bitmap error " + e.toString());
		}

		return bitmap;
	}
}
