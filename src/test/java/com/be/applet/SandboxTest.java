/*
 * Checks the limits BeAppletSecurity puts on applets. Each test loads SandboxApplet and calls its
 * public attempt method by reflection with the name of an action. It then compares the "allowed"
 * or "refused" answers with what the rules permit. Most tests use a file code base. One uses an
 * HTTP code base. One starts a separate JVM with PJCK set.
 */
package com.be.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** BeAppletSecurity confines what an applet does, and only that. */
public class SandboxTest {
    /**
     * %d fills in the port param. Tests that need no listener pass 1.
     */
    private static final String PAGE = "<applet code=SandboxApplet width=20 height=10><param name=port value=%d></applet>";

    private static BeAppletPanel sandbox(BeAppletContext context, String page) throws Exception {
        Vector panels = Pages.open(context, page);
        // Waits until the applet is active, so attempt runs on a started applet.
        assertTrue(Pages.await(Pages.panel(panels, 0)::isActive));
        return Pages.panel(panels, 0);
    }

    /**
     * Joins answers in call order. For example, attempts("exec", "exit") gives "refused, refused".
     */
    private static String attempts(String... what) throws Exception {
        BeAppletContext context = Pages.newContext();
        BeAppletPanel panel = sandbox(context, String.format(PAGE, 1));
        StringBuilder results = new StringBuilder();
        for (String attempt : what)
            results.append(results.length() == 0 ? "" : ", ").append(Pages.call(panel, "attempt", attempt));
        // Destroys the applet before returning, so it does not outlive its test.
        context.destroyAllApplets();
        return results.toString();
    }

    @Test
    public void filesAreReadOnlyUnderAFileCodeBase() throws Exception {
        assertEquals("allowed, refused, refused, refused, refused", attempts("read codebase", "read outside", "read sibling", "write", "delete"));
    }

    @Test
    public void networkReachesOnlyTheCodeBaseHostAndListensAbove1023() throws Exception {
        HttpServer server = Pages.server(new Vector<String>());
        try (ServerSocket listener = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            BeAppletContext context = Pages.newContext();
            BeAppletPanel panel = sandbox(context, String.format(PAGE, listener.getLocalPort())
                .replace("width", "codebase=http://127.0.0.1:" + server.getAddress().getPort() + "/ width"));
            assertEquals("allowed", Pages.call(panel, "attempt", "connect back"));
            assertEquals("refused", Pages.call(panel, "attempt", "connect other"));
            assertEquals("refused", Pages.call(panel, "attempt", "listen 80"));
            // Port 0 asks the system for a free port above 1023.
            assertEquals("allowed", Pages.call(panel, "attempt", "listen 0"));
            context.destroyAllApplets();
        } finally {
            // Runs in finally, so the server stops even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void onlyTheAppletPropertiesAreReadable() throws Exception {
        assertEquals("allowed, allowed, refused, refused", attempts("java.version", "os.name", "user.home", "all properties"));
    }

    @Test
    public void runtimeAndJdkInternalPackagesAreClosedButImages() throws Exception {
        assertEquals("refused, refused, allowed, refused", attempts("com.be", "sun.net", "sun.awt.image", "define java"));
    }

    @Test
    public void threadsStayInTheAppletsGroupAndAreNotSuspended() throws Exception {
        assertEquals("allowed, refused, refused", attempts("own thread", "other group", "suspend"));
        // This property allows suspend. Clearing it in finally keeps other tests on the default,
        // where suspend is refused.
        System.setProperty("appletviewer.security.allowSuspend", "true");
        try {
            assertEquals("allowed", attempts("suspend"));
        } finally {
            System.clearProperty("appletviewer.security.allowSuspend");
        }
    }

    @Test
    public void noExecExitLibraryOrClassLoader() throws Exception {
        assertEquals("refused, refused, refused, refused", attempts("exec", "exit", "library", "class loader"));
    }

    /** In its own VM, the browser stand-in started as the README starts it, with PJCK set. */
    @Test
    public void pjckLiftsTheNetworkRestriction() throws Exception {
        try (ServerSocket other = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.2"))) {
            File page = File.createTempFile("page", ".html", Pages.APPLETS);
            Files.writeString(page.toPath(), String.format(PAGE, other.getLocalPort())
                .replace("</applet>", "<param name=attempt value='connect other'></applet>"));
            // @stubs/jvm.args is a java argument file. The page path is passed on as the PAGE
            // argument.
            Process browser = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "@stubs/jvm.args",
                "-DPJCK=true", "browser.Browser", page.getPath()).start();
            BufferedReader out = new BufferedReader(new InputStreamReader(browser.getInputStream()));
            // The test expects the applet's report of its attempt param to be the first line on
            // stdout.
            assertEquals("connect other: allowed", out.readLine());
            // "quit" makes Browser.commands return true, and main then exits with status 0.
            browser.getOutputStream().write("quit\n".getBytes());
            browser.getOutputStream().flush();
            // waitFor returns false if the JVM still runs after 20 seconds, which fails the test.
            assertTrue(browser.waitFor(20, TimeUnit.SECONDS));
            page.delete();
        }
    }
}
