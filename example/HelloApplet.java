import java.applet.Applet;
import java.awt.Graphics;

/** The example page's applet: paints its text parameter and shows it on the status line. */
public class HelloApplet extends Applet {
    /**
     * Runs on each start, so the status line is set again every time the page is shown.
     */
    public void start() {
        showStatus("HelloApplet says: " + getParameter("text"));
    }

    public void paint(Graphics g) {
        g.drawString(getParameter("text"), 10, 25);
    }
}
