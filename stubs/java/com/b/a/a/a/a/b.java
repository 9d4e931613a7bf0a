// Stand-in for the obfuscated com.b.a.a.a.a.b = com.nostra13.universalimageloader.cache.disc.impl.TotalSizeLimitedDiscCache
// (Universal Image Loader 1.8.6).
package com.b.a.a.a.a;

import com.nostra13.universalimageloader.cache.disc.impl.TotalSizeLimitedDiscCache;

import java.io.File;

public class b extends TotalSizeLimitedDiscCache implements com.b.a.a.a.a_2 {
    public b(File cacheDir, int maxCacheSize) {
        super(cacheDir, maxCacheSize);
    }

    @Override
    public File a(String key) {
        return get(key);
    }
}
