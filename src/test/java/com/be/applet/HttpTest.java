/*
 * Checks that applets' HTTP requests go through the browser. The server from Pages.server records
 * one line per request, giving the path, the cookie and the Authorization header. Each in-process
 * test lets HttpApplet fetch echo and secret, then compares its log and the recorded requests with
 * what the browser's static cookie and credential tables held. The proxy test starts the browser
 * in a separate VM with a proxy option and reads the applet's printed line from that process.
 */
package com.be.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import browser.Browser;

/** Applets' HTTP goes through the browser: its cookies, its credentials and its proxy. */
public class HttpTest {
    /**
     * Opens the page on the running server, waits for the log to end with ';', destroys the
     * applets and returns the log; the server is stopped even when a step throws.
     */
    private static String run(List<String> requests) throws Exception {
        HttpServer server = Pages.server(requests);
        try {
            BeAppletContext context = Pages.newContext();
            URL page = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/page.html");
            BeAppletPanel panel = Pages.panel(Browser.open(context, page), 0);
            // The trailing ';' appears only after start has appended both answers.
            Pages.await(() -> Pages.log(panel).endsWith(";"));
            context.destroyAllApplets();
            return Pages.log(panel);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void appletOverHttpSendsTheBrowsersCookieAndCredentials() throws Exception {
        Browser.cookies.put("127.0.0.1", "id=7");
        // The credential is keyed by host, a tab, then Applets.
        Browser.credentials.put("127.0.0.1\tApplets", "ann:pw");
        List<String> requests = new Vector<String>();
        try {
            assertEquals("echo=200 id=7;secret=200 secret;", run(requests));
        } finally {
            // The tables are static, so they are emptied for the tests that follow.
            Browser.cookies.clear();
            Browser.credentials.clear();
        }
        // Only the last recorded request is checked: the one to secret, which carries both the
        // cookie and an Authorization header.
        assertEquals("/secret cookie=id=7 auth=Basic YW5uOnB3", requests.get(requests.size() - 1));
    }

    @Test
    public void withNothingHeldNoCookieIsSentAndTheAppletGetsThe401() throws Exception {
        List<String> requests = new Vector<String>();
        // With empty tables, echo answers with the text null and secret gives 401, and even the
        // request for the page itself carries no cookie or Authorization header.
        assertEquals("echo=200 null;secret=401;", run(requests));
        assertEquals("/page.html cookie=null auth=null", requests.get(0));
    }

    /** In its own VM: the browser stand-in told to use a proxy. */
    @Test
    public void requestsGoThroughTheProxyTheBrowserIsToldOf() throws Exception {
        List<String> proxied = new Vector<String>();
        HttpServer proxy = Pages.server(proxied);
        try {
            String page = "http://127.0.0.1:1/page.html";
            // @stubs/jvm.args is an argument file that the java launcher expands into options.
            Process browser = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "@stubs/jvm.args",
                "browser.Browser", "--proxy", "127.0.0.1:" + proxy.getAddress().getPort(), page).start();
            BufferedReader out = new BufferedReader(new InputStreamReader(browser.getInputStream()));
            assertEquals("echo=200 null;secret=401;", out.readLine());
            // Sending quit on the child's standard input must end it within 20 seconds.
            browser.getOutputStream().write("quit\n".getBytes());
            browser.getOutputStream().flush();
            assertTrue(browser.waitFor(20, TimeUnit.SECONDS));
            // The proxy receives the absolute page URL as the first request line, not just the
            // path.
            assertEquals(page + " cookie=null auth=null", proxied.get(0));
        } finally {
            proxy.stop(0);
        }
    }
}
