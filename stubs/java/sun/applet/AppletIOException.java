/*
 * Stand-in for the old VM's sun.applet.AppletIOException, which JDK 17 lacks: an IOException
 * whose message is built from a key and an argument.
 */
package sun.applet;

import java.io.IOException;

public class AppletIOException extends IOException {
    private static final AppletMessageHandler amh = new AppletMessageHandler("appletioexception");

    public AppletIOException(String key, Object arg) {
        super(amh.getMessage(key, arg));
    }
}
