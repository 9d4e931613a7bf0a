// Stand-in for the obfuscated com.b.a.b.a.a_2 = com.nostra13.universalimageloader.core.assist.DiscCacheUtil
// (Universal Image Loader 1.8.6; the real class is final, so this hands on statically).
package com.b.a.b.a;

import com.nostra13.universalimageloader.cache.disc.DiscCacheAware;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;

public final class a_2 {
    private a_2() {
    }

    /** removeFromCache(uri, cache) */
    public static boolean a(String uri, DiscCacheAware cache) {
        return DiscCacheUtil.removeFromCache(uri, cache);
    }
}
