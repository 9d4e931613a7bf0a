// Stand-in for the obfuscated com.b.a.b.h = com.nostra13.universalimageloader.core.ImageLoaderConfiguration
// (Universal Image Loader 1.8.6). The real class is final, so this wraps it.
package com.b.a.b;

import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public final class h {
    final ImageLoaderConfiguration real;

    h(ImageLoaderConfiguration real) {
        this.real = real;
    }
}
