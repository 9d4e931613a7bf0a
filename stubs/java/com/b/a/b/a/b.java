// Stand-in for the obfuscated com.b.a.b.a.b = com.nostra13.universalimageloader.core.assist.FailReason
// (Universal Image Loader 1.8.6).
package com.b.a.b.a;

import com.nostra13.universalimageloader.core.assist.FailReason;

public class b extends FailReason {
    public b(FailReason reason) {
        super(reason.getType(), reason.getCause());
    }
}
