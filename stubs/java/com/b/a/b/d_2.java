// Stand-in for the obfuscated com.b.a.b.d_2 = com.nostra13.universalimageloader.core.DisplayImageOptions
// (Universal Image Loader 1.8.6). The real class is final, so this wraps it.
package com.b.a.b;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

public final class d_2 {
    final DisplayImageOptions real;

    d_2(DisplayImageOptions real) {
        this.real = real;
    }
}
