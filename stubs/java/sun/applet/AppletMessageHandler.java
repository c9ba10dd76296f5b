/*
 * Stand-in for the old VM's sun.applet.AppletMessageHandler, which JDK 17 lacks. It has no
 * message catalogue: a message is its base name and key followed by its arguments.
 */
package sun.applet;

public class AppletMessageHandler {
    private final String baseKey;

    public AppletMessageHandler(String baseKey) {
        this.baseKey = baseKey;
    }

    public String getMessage(String key) {
        return baseKey + "." + key;
    }

    public String getMessage(String key, Object arg) {
        return getMessage(key) + ": " + arg;
    }

    public String getMessage(String key, Object arg1, Object arg2) {
        return getMessage(key, arg1) + ", " + arg2;
    }
}
