// Stand-in for the obfuscated com.b.a.b.a.h = com.nostra13.universalimageloader.core.assist.MemoryCacheUtil
// (Universal Image Loader 1.8.6; the real class is final, so this hands on statically).
package com.b.a.b.a;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.cache.memory.MemoryCacheAware;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;

import java.util.List;

public final class h {
    private h() {
    }

    /** findCachedBitmapsForImageUri(uri, cache) */
    public static List<Bitmap> a(String uri, MemoryCacheAware<String, Bitmap> cache) {
        return MemoryCacheUtil.findCachedBitmapsForImageUri(uri, cache);
    }

    /** removeFromCache(uri, cache) */
    public static void b(String uri, MemoryCacheAware<String, Bitmap> cache) {
        MemoryCacheUtil.removeFromCache(uri, cache);
    }
}
