// Stand-in for the obfuscated com.b.a.a.a.a_2 = the disc cache type of Universal Image Loader 1.8.6
// (cache.disc.BaseDiscCache / DiscCacheAware); a(key) is get(key), which never returns null.
package com.b.a.a.a;

import com.nostra13.universalimageloader.cache.disc.DiscCacheAware;

import java.io.File;

public interface a_2 extends DiscCacheAware {
    File a(String key);
}
