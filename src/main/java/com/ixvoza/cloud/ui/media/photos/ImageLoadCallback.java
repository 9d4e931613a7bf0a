/*
 * Listens to the ImageLoader request started by BitmapLoaderTask and hides the task's progress bar
 * once the request completes, fails or is cancelled.
 */
package com.ixvoza.cloud.ui.media.photos;

import android.graphics.Bitmap;
import android.view.View;

import com.ixvoza.cloud.R;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

class ImageLoadCallback implements ImageLoadingListener {

    final BitmapLoaderTask owner;
    final Bitmap fallbackBitmap;
    ImageLoadCallback(BitmapLoaderTask loaderTask, Bitmap bitmap){
        owner = loaderTask;
        fallbackBitmap = bitmap;
    }

    @Override
    public void onLoadingStarted(String s, View view) {
    }

    @Override
    public void onLoadingFailed(String s, View view, FailReason reason) {
        owner.progressBar.setVisibility(View.GONE);
        // On failure the view shows the placeholder the task decoded, or the full-screen
        // placeholder resource when there was none, replacing the empty-photos image the task had
        // set.
        if (fallbackBitmap != null) {
            owner.imageView.setImageBitmap(fallbackBitmap);
        } else {
            owner.imageView.setImageResource(R.drawable.photo_fullscreen_placeholder);
        }
    }

    @Override
    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
        owner.progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onLoadingCancelled(String s, View view) {
        owner.progressBar.setVisibility(View.GONE);
    }
}
