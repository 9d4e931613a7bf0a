// Stand-in for the obfuscated com.b.a.b.a.e = com.nostra13.universalimageloader.core.assist.ImageLoadingListener
// (Universal Image Loader 1.8.6) under its shrunk method names; com.b.a.b.g adapts it to the real listener.
package com.b.a.b.a;

import android.graphics.Bitmap;
import android.view.View;

public interface e {
    /** onLoadingStarted */
    void a(String imageUri, View view);

    /** onLoadingFailed */
    void a(String imageUri, View view, b failReason);

    /** onLoadingComplete */
    void a(String imageUri, View view, Bitmap loadedImage);

    /** onLoadingCancelled */
    void b(String imageUri, View view);
}
