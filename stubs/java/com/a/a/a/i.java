// Stand-in for the obfuscated com.a.a.a.i = com.loopj.android.http.RequestParams (android-async-http 1.4.8).
package com.a.a.a;

import com.loopj.android.http.RequestParams;

import java.io.InputStream;

public class i extends RequestParams {
    /** put(key, value) */
    public void a(String key, String value) {
        put(key, value);
    }

    /**
     * Multipart stream part. index only numbers the parts ("1", "2"); field is the part's name. The
     * library keeps parts in a hash map, so their order in the body is not kept.
     */
    public void a(String index, String field, InputStream stream, String fileName, String contentType) {
        put(field, stream, fileName, contentType);
    }
}
