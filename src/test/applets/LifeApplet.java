import java.applet.Applet;

/** Test applet: logs each call of init, start, stop and destroy, with its text parameter. */
public class LifeApplet extends Applet {
    public final StringBuffer log = new StringBuffer();

    public void init() {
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
}
