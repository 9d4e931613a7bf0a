// Stand-in for the obfuscated com.b.a.b.j = com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder
// (Universal Image Loader 1.8.6).
package com.b.a.b;

import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

public class j extends ImageLoaderConfiguration.Builder {
    public j(Context context) {
        super(context);
    }

    /** imageDownloader(downloader) */
    public j a(ImageDownloader downloader) {
        imageDownloader(downloader);
        return this;
    }

    /** discCache(cache) */
    public j a(com.b.a.a.a.a_2 cache) {
        discCache(cache);
        return this;
    }

    /** threadPoolSize(size) */
    public j a(int size) {
        threadPoolSize(size);
        return this;
    }

    /** build() */
    public h a() {
        return new h(build());
    }
}
