/*
 * Stand-in for the old VM's sun.io.FileIOFactory, which JDK 17 lacks. newInstance gives the
 * JDK's own File, whose getCanonicalPath does the work.
 */
package sun.io;

import java.io.File;

public class FileIOFactory {
    public static File newInstance(String name) {
        return new File(name);
    }
}
