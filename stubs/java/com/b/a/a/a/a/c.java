// Stand-in for the obfuscated com.b.a.a.a.a.c = com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache
// (Universal Image Loader 1.8.6).
package com.b.a.a.a.a;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;

import java.io.File;

public class c extends UnlimitedDiscCache implements com.b.a.a.a.a_2 {
    public c(File cacheDir) {
        super(cacheDir);
    }

    @Override
    public File a(String key) {
        return get(key);
    }
}
