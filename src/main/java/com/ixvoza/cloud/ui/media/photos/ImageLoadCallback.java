package com.ixvoza.cloud.ui.media.photos;

import android.graphics.Bitmap;
import android.view.View;

import com.ixvoza.cloud.R;

/**
 * Each callback belongs to one BitmapLoaderTask and writes its progressBar and imageView fields
 * directly.
 */
class ImageLoadCallback implements com.b.a.b.a.e {

    final BitmapLoaderTask owner;
    final Bitmap fallbackBitmap;
    ImageLoadCallback(BitmapLoaderTask loaderTask, Bitmap bitmap){
        owner = loaderTask;
        fallbackBitmap = bitmap;
    }

    @Override
    public void a(String s, View view) {
    }

    @Override
    public void a(String s, View view, com.b.a.b.a.b reason) {
        owner.progressBar.setVisibility(View.GONE);
        // The fallback is the thumbnail shown before loading. The fullscreen placeholder is used
        // when there was none.
        if (fallbackBitmap != null) {
            owner.imageView.setImageBitmap(fallbackBitmap);
        } else {
            owner.imageView.setImageResource(R.drawable.photo_fullscreen_placeholder);
        }
    }

    @Override
    public void a(String s, View view, Bitmap bitmap) {
        owner.progressBar.setVisibility(View.GONE);
    }

    @Override
    public void b(String s, View view) {
        owner.progressBar.setVisibility(View.GONE);
    }
}
