import java.applet.Applet;
import java.net.URL;

/** Test applet: logs each call of init, start, stop and destroy, with its text parameter. */
public class LifeApplet extends Applet {
    public final StringBuffer log = new StringBuffer();

    public void init() {
        // The mixed case is deliberate: the stub lower-cases parameter names, so this still finds
        // "text".
        log.append("init " + getParameter("Text") + ";");
    }

    public void start() {
        log.append("start;");
    }

    public void stop() {
        log.append("stop;");
    }

    public void destroy() {
        log.append("destroy;");
    }

    /** The text parameter of the applet of that name on the page, or null. */
    public String textOf(String name) {
        // This is null when no applet of that name is on the page.
        Applet other = getAppletContext().getApplet(name);
        return other == null ? null : other.getParameter("text");
    }

    public void show(String url, String target) throws Exception {
        // A null target takes the one-argument form.
        if (target == null)
            getAppletContext().showDocument(new URL(url));
        else
            getAppletContext().showDocument(new URL(url), target);
    }
}
