// Stand-in for the obfuscated com.b.a.b.a.j = com.nostra13.universalimageloader.core.assist.PauseOnScrollListener
// (Universal Image Loader 1.8.6).
package com.b.a.b.a;

import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

public class j extends PauseOnScrollListener {
    public j(com.b.a.b.g imageLoader, boolean pauseOnScroll, boolean pauseOnFling) {
        super(imageLoader, pauseOnScroll, pauseOnFling);
    }
}
