/*
 * Browser stand-in: plays the part of the web browser that hosts the applet runtime, which can't
 * be had here. It reads an HTML page, hands each <applet> tag to the runtime through the page's
 * BeAppletContext, shows each applet's panel in a window, and takes commands on standard input.
 * With its native half (stubs/native/browser.c) it answers the runtime's native methods: the
 * tag's data, URLs fetched for the runtime, the status line and shown documents, and the cookies
 * and credentials that it holds.
 */
package browser;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.image.BufferedImage;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URL;
import java.security.Policy;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.sampled.AudioSystem;

import com.be.applet.BeAppletContext;
import com.be.applet.BeAppletPanel;
import com.be.applet.BrowserInterface;
import com.be.applet.http.Handler;

public class Browser {
    /** host: the Cookie header sent to it */
    public static final Hashtable cookies = new Hashtable();
    /** server TAB realm: user:password */
    public static final Hashtable credentials = new Hashtable();

    private static final Pattern APPLET = Pattern.compile("<applet\\b([^>]*)>(.*?)</applet\\s*>",
        Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern PARAM = Pattern.compile("<param\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+))");

    static {
        System.load(new File(System.getProperty("browser.library", "target/libbrowser.so")).getAbsolutePath());
        // Before any applet runs, the browser draws text and images, plays sound, resolves names and
        // reads its policy: the JDK's code for these is loaded then, not under an applet's frames.
        Graphics g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
        g.drawString("browser", 0, 0);
        g.drawImage(Toolkit.getDefaultToolkit().createImage(new byte[0]), 0, 0, null);
        InetAddress.getLoopbackAddress();
        AudioSystem.getMixerInfo();
        Policy.getPolicy();
    }

    private static native int newTag(String documentURL, Hashtable attributes, Hashtable parameters);

    private static native int newSource();

    private static native void feed(int source, byte[] bytes, int length);

    public static void main(String[] args) throws Exception {
        String page = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--cookies")) {
                load(args[++i], cookies, 2);
            } else if (args[i].equals("--credentials")) {
                load(args[++i], credentials, 3);
            } else if (args[i].equals("--proxy")) {
                int colon = args[++i].lastIndexOf(':');
                Handler proxy = new Handler(args[i].substring(0, colon), Integer.parseInt(args[i].substring(colon + 1)));
                URL.setURLStreamHandlerFactory(protocol -> protocol.equals("http") ? proxy : null);
            } else {
                page = args[i];
            }
        }
        if (page == null) {
            System.err.println("usage: browser [--cookies FILE] [--credentials FILE] [--proxy HOST:PORT] PAGE");
            System.exit(2);
        }
        // The page's context comes first: it sets up the runtime, whose URL handlers then serve
        // the page too.
        BeAppletContext context = BeAppletContext.getContext(1);
        Vector panels = open(context, new File(page).exists() ? new File(page).toURI().toURL() : new URL(page));
        if (commands(context, panels, new BufferedReader(new InputStreamReader(System.in))))
            System.exit(0);
    }

    /**
     * Reads lines of TAB-separated fields into a store: the last field is the value, the others
     * make its key.
     */
    private static void load(String file, Hashtable store, int fields) throws IOException {
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            for (String line; (line = in.readLine()) != null; ) {
                int last = line.lastIndexOf('\t');
                if (line.split("\t", -1).length == fields)
                    store.put(line.substring(0, last), line.substring(last + 1));
            }
        }
    }

    /**
     * Creates a panel for each <applet> tag of the page, shows it in a window of the tag's size
     * and starts it.
     */
    public static Vector open(BeAppletContext context, URL page) throws IOException {
        // The URL class looks a protocol's handler up on its first use, which an applet's frames
        // on the stack would refuse: the runtime's handlers are in use before any applet runs.
        new URL("http://localhost/");
        new URL("appletresource:/");
        String html;
        try (InputStream in = page.openStream()) {
            html = new String(in.readAllBytes(), "ISO-8859-1");
        }
        Vector panels = new Vector();
        int y = 0;
        for (Matcher tag = APPLET.matcher(html); tag.find(); ) {
            Hashtable attributes = attributes(tag.group(1));
            Hashtable parameters = new Hashtable();
            for (Matcher param = PARAM.matcher(tag.group(2)); param.find(); ) {
                Hashtable p = attributes(param.group(1));
                if (p.get("name") != null && p.get("value") != null)
                    parameters.put(((String)p.get("name")).toLowerCase(), p.get("value"));
            }
            BeAppletPanel panel = context.createApplet(new BrowserInterface(newTag(page.toString(), attributes, parameters)));
            panel.setPreferredSize(new Dimension(size(attributes, "width"), size(attributes, "height")));
            Frame frame = new Frame((String)attributes.get("code"));
            frame.add(panel);
            frame.pack();
            frame.setLocation(0, y);
            y += frame.getHeight();
            frame.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    context.stopAllApplets();
                    context.destroyAllApplets();
                    System.exit(0);
                }
            });
            frame.setVisible(true);
            context.startApplet(panel);
            panels.addElement(panel);
        }
        return panels;
    }

    /** Names in lower case: HTML's names are not case-sensitive. */
    private static Hashtable attributes(String text) {
        Hashtable attributes = new Hashtable();
        for (Matcher a = ATTRIBUTE.matcher(text); a.find(); ) {
            String value = a.group(2) != null ? a.group(2) : a.group(3) != null ? a.group(3) : a.group(4);
            attributes.put(a.group(1).toLowerCase(), value);
        }
        return attributes;
    }

    private static int size(Hashtable attributes, String name) {
        try {
            return Integer.parseInt((String)attributes.get(name));
        } catch (NumberFormatException e) {
            return 100;
        }
    }

    /**
     * Carries out the commands read, one a line, until quit (true) or the end of the input
     * (false): stop and start (the page left and shown again), stop N, start N and destroy N (the
     * page's N-th applet), and quit, which stops and then destroys all applets.
     */
    public static boolean commands(BeAppletContext context, Vector panels, BufferedReader in) throws IOException {
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("quit")) {
                context.stopAllApplets();
                context.destroyAllApplets();
                return true;
            }
            try {
                if (words.length == 1 && words[0].equals("stop")) {
                    context.stopAllApplets();
                } else if (words.length == 1 && words[0].equals("start")) {
                    context.startAllApplets();
                } else {
                    BeAppletPanel panel = (BeAppletPanel)panels.elementAt(Integer.parseInt(words[1]) - 1);
                    if (words[0].equals("stop"))
                        context.stopApplet(panel);
                    else if (words[0].equals("start"))
                        context.startApplet(panel);
                    else if (words[0].equals("destroy"))
                        context.destroyApplet(panel);
                    else
                        throw new IllegalArgumentException(words[0]);
                }
            } catch (RuntimeException e) {
                System.err.println("unknown command: " + line);
            }
        }
        return false;
    }

    /**
     * Fetches a URL for the runtime: null when it can't be opened, else a data source that a
     * thread of its own fills as the bytes come.
     */
    static int fetch(String url) {
        InputStream in;
        try {
            in = new URL(url).openStream();
        } catch (Exception e) {
            System.err.println("browser: cannot open " + url + ": " + e);
            return 0;
        }
        int source = newSource();
        Thread thread = new Thread("fetch " + url) {
            public void run() {
                byte[] buf = new byte[8192];
                try (InputStream stream = in) {
                    for (int n; (n = stream.read(buf)) >= 0; )
                        feed(source, buf, n);
                } catch (IOException e) {
                    System.err.println("browser: cannot read " + url + ": " + e);
                }
                feed(source, null, -1);
            }
        };
        thread.setDaemon(true);
        thread.start();
        return source;
    }

    static void showStatus(String status) {
        System.out.println("status: " + status);
    }

    static void showDocument(String url, String target) {
        System.out.println("showDocument: " + url + (target == null ? "" : " " + target));
    }

    static String cookies(String url) throws IOException {
        return (String)cookies.get(new URL(url).getHost());
    }

    /** The credentials in the form sent after "Basic ", or null. */
    static String credentials(String server, String realm) {
        String credential = (String)credentials.get(server + "\t" + realm);
        return credential == null ? null : Base64.getEncoder().encodeToString(credential.getBytes());
    }
}
