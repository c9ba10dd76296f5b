/*
 * Stand-in for the old VM's sun.tools.jar.JarVerifierStream, which JDK 17 lacks: reads a JAR
 * entry by entry with the JDK's JarInputStream, which also verifies the signed entries.
 */
package sun.tools.jar;

import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;

public class JarVerifierStream {
    private final JarInputStream in;
    private JarEntry entry;

    public JarVerifierStream(InputStream in) throws IOException {
        this.in = new JarInputStream(in, true);
    }

    public ZipEntry getNextEntry() throws IOException {
        return entry = in.getNextJarEntry();
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return in.read(b, off, len);
    }

    public void close() throws IOException {
        in.close();
    }

    /** The signers of the entry last read to its end, or null when it is not signed. */
    public Object[] getIdentities(String entryName) {
        if (entry == null || !entry.getName().equals(entryName))
            return null;
        return entry.getCodeSigners();
    }
}
