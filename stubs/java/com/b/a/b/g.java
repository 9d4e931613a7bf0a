// Stand-in for the obfuscated com.b.a.b.g = com.nostra13.universalimageloader.core.ImageLoader (Universal Image Loader 1.8.6).
package com.b.a.b;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.memory.MemoryCacheAware;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

public class g extends ImageLoader {
    private static volatile g instance;

    protected g() {
    }

    /** getInstance() */
    public static g a() {
        if (instance == null) {
            synchronized (g.class) {
                if (instance == null) instance = new g();
            }
        }
        return instance;
    }

    /** isInited() */
    public boolean b() {
        return isInited();
    }

    /** getMemoryCache() */
    public MemoryCacheAware<String, Bitmap> c() {
        return getMemoryCache();
    }

    /** getDiscCache(): the cache given to the configuration, one of the com.b.a.a.a.a_2 stand-ins */
    public com.b.a.a.a.a_2 d() {
        return (com.b.a.a.a.a_2) getDiscCache();
    }

    /** destroy() */
    public void h() {
        destroy();
    }

    /** init(configuration) */
    public void a(h configuration) {
        init(configuration.real);
    }

    public void a(String uri, ImageView view) {
        displayImage(uri, view);
    }

    public void a(String uri, ImageView view, d_2 options) {
        displayImage(uri, view, options.real);
    }

    public void a(String uri, ImageView view, d_2 options, final com.b.a.b.a.e listener) {
        displayImage(uri, view, options.real, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View v) {
                listener.a(imageUri, v);
            }

            @Override
            public void onLoadingFailed(String imageUri, View v, FailReason reason) {
                listener.a(imageUri, v, new com.b.a.b.a.b(reason));
            }

            @Override
            public void onLoadingComplete(String imageUri, View v, Bitmap bitmap) {
                listener.a(imageUri, v, bitmap);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View v) {
                listener.b(imageUri, v);
            }
        });
    }
}
