// Stand-in for the obfuscated a.a.a.a.a.j = org.apache.commons.io.filefilter.RegexFileFilter (commons-io).
package a.a.a.a.a;

import org.apache.commons.io.filefilter.RegexFileFilter;

public class j extends RegexFileFilter {
    public j(String pattern) {
        super(pattern);
    }
}
