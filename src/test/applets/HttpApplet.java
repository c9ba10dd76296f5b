/*
 * Fetches the code base's echo and secret paths once on start, records each answer, and prints the
 * record as one line ending with ';'.
 */
import java.applet.Applet;
import java.net.HttpURLConnection;
import java.net.URL;

/** Test applet: logs and prints what two URLs on its own host answer. */
public class HttpApplet extends Applet {
    public final StringBuffer log = new StringBuffer();

    public void start() {
        log.append("echo=" + get("echo") + ";secret=" + get("secret") + ";");
        System.out.println(log);
    }

    private String get(String name) {
        try {
            HttpURLConnection c = (HttpURLConnection)new URL(getCodeBase(), name).openConnection();
            int code = c.getResponseCode();
            // A 200 gives "200 " followed by the body in the platform charset, another code gives
            // just its number, such as 401, and anything thrown comes back as its text.
            return code == 200 ? "200 " + new String(c.getInputStream().readAllBytes()) : String.valueOf(code);
        } catch (Exception e) {
            return e.toString();
        }
    }
}
