/*
 * Stand-in for the old VM's sun.tools.jar.JarImageSource, which JDK 17 lacks: an image producer
 * over the bytes of an image entry of a JAR, decoded by the JDK's GIF, JPEG and PNG decoders.
 */
package sun.tools.jar;

import java.net.URL;

import sun.awt.image.ByteArrayImageSource;

public class JarImageSource extends ByteArrayImageSource {
    public JarImageSource(URL url, byte[] data, String mimeType) {
        super(data);
    }
}
