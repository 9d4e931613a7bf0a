// Stand-in for the obfuscated a.a.a.a.b = org.apache.commons.io.FilenameUtils (commons-io).
package a.a.a.a;

import org.apache.commons.io.FilenameUtils;

public class b extends FilenameUtils {
    /** getBaseName(fileName) */
    public static String d(String fileName) {
        return getBaseName(fileName);
    }

    /** getExtension(fileName) */
    public static String e(String fileName) {
        return getExtension(fileName);
    }
}
