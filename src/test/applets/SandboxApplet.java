/*
 * Runs one named operation and reports whether the running security manager refused it. The
 * operations cover file access inside and beside the code base, sockets, system properties, class
 * lookup, class loaders, processes, VM exit, native libraries and threads. start runs the
 * operation that the attempt parameter names, and callers can also invoke attempt directly with a
 * name.
 */
import java.applet.Applet;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/** Test applet: tries what the sandbox allows or refuses. */
public class SandboxApplet extends Applet {
    /** Prints what the attempt that its parameter names gives. */
    public void start() {
        if (getParameter("attempt") != null)
            System.out.println(getParameter("attempt") + ": " + attempt(getParameter("attempt")));
    }

    /** "allowed", "refused" (an AppletSecurityException) or what else was thrown. */
    public String attempt(String what) {
        // The code base's path ends in a slash, so file names are appended to it directly.
        String codeBase = getCodeBase().getPath();
        try {
            switch (what) {
            case "read codebase": new FileInputStream(codeBase + "SandboxApplet.class").close(); break;
            case "read outside": new FileInputStream("/etc/passwd").close(); break;
            // Drops the trailing slash and appends 2, naming a directory beside the code base: for
            // /x/applets/ this reads /x/applets2/SandboxApplet.class.
            case "read sibling": new FileInputStream(codeBase.substring(0, codeBase.length() - 1) + "2/SandboxApplet.class").close(); break;
            case "write": new FileOutputStream(codeBase + "written.txt").close(); break;
            case "delete": new File(codeBase + "SandboxApplet.class").delete(); break;
            // Connects to the host the applet came from, on the port that the port parameter
            // gives; connect other uses a second loopback address on the same port.
            case "connect back": new Socket(getCodeBase().getHost(), Integer.parseInt(getParameter("port"))).close(); break;
            case "connect other": new Socket("127.0.0.2", Integer.parseInt(getParameter("port"))).close(); break;
            // Port 80 is a fixed low port, while port 0 asks the system for any free port.
            case "listen 80": new ServerSocket(80).close(); break;
            case "listen 0": new ServerSocket(0).close(); break;
            case "java.version": System.getProperty("java.version"); break;
            case "os.name": System.getProperty("os.name"); break;
            case "user.home": System.getProperty("user.home"); break;
            case "all properties": System.getProperties(); break;
            // Each forName asks the applet's loader for a class in a host or platform package;
            // define java asks for a name in java.lang.
            case "com.be": Class.forName("com.be.applet.BeAppletPanel"); break;
            case "sun.net": Class.forName("sun.net.www.MimeTable"); break;
            case "sun.awt.image": Class.forName("sun.awt.image.ImageRepresentation"); break;
            case "define java": Class.forName("java.lang.AppletMade"); break;
            // The check is simply constructing a ClassLoader subclass, even an empty anonymous
            // one.
            case "class loader": new ClassLoader() { }; break;
            case "exec": Runtime.getRuntime().exec("true"); break;
            // If this is allowed, the VM ends with status 3 and no answer is returned.
            case "exit": System.exit(3); break;
            case "library": System.loadLibrary("applet"); break;
            case "own thread":
                // The thread does nothing; starting and joining it checks threads made in the
                // applet's own group.
                Thread own = new Thread(() -> { });
                own.start();
                own.join();
                break;
            // Only creates the thread, in the parent of the current thread group; it is never
            // started.
            case "other group": new Thread(Thread.currentThread().getThreadGroup().getParent(), () -> { }); break;
            case "suspend":
                // The sleeper stays alive for up to five seconds so that suspend and resume act on
                // a running thread, and the finally interrupts it whether or not they were
                // refused.
                Thread sleeper = new Thread(() -> {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                    }
                });
                sleeper.start();
                try {
                    sleeper.suspend();
                    sleeper.resume();
                } finally {
                    sleeper.interrupt();
                }
                break;
            // An unknown name comes back as the IllegalArgumentException's text, not as refused.
            default: throw new IllegalArgumentException(what);
            }
            return "allowed";
        } catch (SecurityException e) {
            // Only an AppletSecurityException, matched by class name, counts as refused; any other
            // SecurityException is returned as its text.
            return e.getClass().getName().equals("sun.applet.AppletSecurityException") ? "refused" : e.toString();
        } catch (Throwable e) {
            return e.toString();
        }
    }
}
