// Stand-in for the obfuscated a.a.a.a.a.k = org.apache.commons.io.filefilter.TrueFileFilter (commons-io);
// b is its INSTANCE.
package a.a.a.a.a;

import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;

public final class k {
    public static final IOFileFilter b = TrueFileFilter.INSTANCE;

    private k() {
    }
}
