// Stand-in for the obfuscated a.a.a.a.a_2 = org.apache.commons.io.FileUtils (commons-io).
package a.a.a.a;

import java.io.File;
import java.util.Collection;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.IOFileFilter;

public class a_2 extends FileUtils {
    /** listFiles(directory, fileFilter, dirFilter) */
    public static Collection<File> a(File directory, IOFileFilter fileFilter, IOFileFilter dirFilter) {
        return listFiles(directory, fileFilter, dirFilter);
    }
}
