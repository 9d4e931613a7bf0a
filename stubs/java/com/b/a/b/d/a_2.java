// Stand-in for the obfuscated com.b.a.b.d.a_2 = com.nostra13.universalimageloader.core.download.BaseImageDownloader
// (Universal Image Loader 1.8.6); g(..) is its getStreamFromOtherSource(..).
package com.b.a.b.d;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.io.InputStream;

public class a_2 extends BaseImageDownloader {
    public a_2(Context context) {
        super(context);
    }

    @Override
    protected InputStream getStreamFromOtherSource(String imageUri, Object extra) throws IOException {
        return g(imageUri, extra);
    }

    /** The library's answer for a scheme it does not know (it throws UnsupportedOperationException). */
    protected InputStream g(String imageUri, Object extra) {
        try {
            return super.getStreamFromOtherSource(imageUri, extra);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }
}
