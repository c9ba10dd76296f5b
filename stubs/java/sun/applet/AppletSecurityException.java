/*
 * Stand-in for the old VM's sun.applet.AppletSecurityException, which JDK 17 lacks: a
 * SecurityException whose message is built from a key and up to two arguments.
 */
package sun.applet;

public class AppletSecurityException extends SecurityException {
    private static final AppletMessageHandler amh = new AppletMessageHandler("appletsecurityexception");

    public AppletSecurityException(String key) {
        super(amh.getMessage(key));
    }

    public AppletSecurityException(String key, String arg) {
        super(amh.getMessage(key, arg));
    }

    public AppletSecurityException(String key, String arg1, String arg2) {
        super(amh.getMessage(key, arg1, arg2));
    }
}
