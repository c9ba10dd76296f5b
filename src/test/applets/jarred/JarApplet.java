/*
 * Exercises resource access from inside a jar during init. It reads a text file beside its class
 * both as a stream and through its URL, and asks for its own class file as a resource. It also
 * reads a file at the code base's root, counts its class's signers and loads an image from the
 * jar. Each result is appended to the log, which ends with ';' only when every step succeeds.
 */
package jarred;

import java.applet.Applet;
import java.awt.Image;
import java.awt.MediaTracker;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/** Test applet that lives in a JAR: logs what it reads of its JAR's resources and code base. */
public class JarApplet extends Applet {
    public final StringBuffer log = new StringBuffer();

    static String read(InputStream in) throws IOException {
        return in == null ? null : new String(in.readAllBytes());
    }

    public void init() {
        try {
            // A relative name resolves in the class's package directory, so this asks for
            // jarred/hello.txt.
            URL text = getClass().getResource("hello.txt");
            log.append("text=" + read(getClass().getResourceAsStream("hello.txt")));
            log.append(";url=" + text.getProtocol() + ":" + read(text.openStream()));
            log.append(";class=" + getClass().getResource("JarApplet.class"));
            // The leading slash makes the name absolute, so it is looked up at the root, outside
            // the jarred package.
            log.append(";codebase=" + read(getClass().getResourceAsStream("/only.txt")));
            Object[] signers = getClass().getSigners();
            log.append(";signers=" + (signers == null ? null : String.valueOf(signers.length)));
            Image image = getImage(getClass().getResource("pic.png"));
            MediaTracker tracker = new MediaTracker(this);
            tracker.addImage(image, 0);
            tracker.waitForAll();
            log.append(";image=" + image.getWidth(null) + "x" + image.getHeight(null) + ";");
        } catch (Exception e) {
            // On a failure, the log ends with the exception's text after whatever parts were
            // already appended.
            log.append(e);
        }
    }
}
