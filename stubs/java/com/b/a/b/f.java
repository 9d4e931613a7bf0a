// Stand-in for the obfuscated com.b.a.b.f = com.nostra13.universalimageloader.core.DisplayImageOptions.Builder
// (Universal Image Loader 1.8.6).
package com.b.a.b;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class f extends DisplayImageOptions.Builder {
    /** resetViewBeforeLoading() */
    public f a() {
        resetViewBeforeLoading(true);
        return this;
    }

    /** cacheInMemory() */
    public f b() {
        cacheInMemory(true);
        return this;
    }

    /** cacheOnDisc() */
    public f c() {
        cacheOnDisc(true);
        return this;
    }

    /** showStubImage(resId): shown while loading */
    public f a(int resId) {
        showStubImage(resId);
        return this;
    }

    /** showImageForEmptyUri(resId) */
    public f b(int resId) {
        showImageForEmptyUri(resId);
        return this;
    }

    /** build() */
    public d_2 d() {
        return new d_2(build());
    }
}
