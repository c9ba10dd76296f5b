/*
 * Drives pages of LifeApplets through Pages.commands, whose command lines stop, start or destroy
 * every applet, or the one at a position counted from 1, and quit the page. The assertions read
 * each applet's log of lifecycle calls, the context registered under a number, the applets that
 * one finds by name, and what showDocument prints. The last test serves a code base whose bytes
 * trickle in and stops the applet while its class is loading.
 */
package com.be.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** A page's applets started, stopped and destroyed one or all, and finding each other. */
public class LifecycleTest {
    /**
     * Two applets named first and second, with text parameters a and b.
     */
    private static final String TWO = "<applet code=LifeApplet name=first width=50 height=20><param name=text value=a></applet>"
        + "<applet code=LifeApplet name=second width=50 height=20><param name=text value=b></applet>";

    private static Vector twoActive(BeAppletContext context) throws Exception {
        Vector panels = Pages.open(context, TWO);
        // Returns the panels only once both applets report active, which happens only after start.
        assertTrue(Pages.await(() -> Pages.panel(panels, 0).isActive() && Pages.panel(panels, 1).isActive()));
        return panels;
    }

    @Test
    public void pageLeftAndShownAgainStopsAndStartsEachAppletOnce() throws Exception {
        BeAppletContext context = Pages.newContext();
        Vector panels = twoActive(context);
        // A stop without a number applies to both applets.
        Pages.commands(context, panels, "stop\n");
        assertTrue(Pages.await(() -> !Pages.panel(panels, 0).isActive() && !Pages.panel(panels, 1).isActive()));
        // The panel starts an applet only from init or stop, so the repeated start adds just one
        // start to each log.
        Pages.commands(context, panels, "start\nstart\n");
        assertTrue(Pages.await(() -> Pages.log(Pages.panel(panels, 1)).equals("init b;start;stop;start;")));
        // Gives any extra start time to appear before the logs are compared exactly.
        Thread.sleep(200);
        assertEquals("init a;start;stop;start;", Pages.log(Pages.panel(panels, 0)));
        assertEquals("init b;start;stop;start;", Pages.log(Pages.panel(panels, 1)));
        context.destroyAllApplets();
    }

    @Test
    public void oneAppletIsStoppedStartedAndDestroyedAlone() throws Exception {
        BeAppletContext context = Pages.newContext();
        Vector panels = twoActive(context);
        // The numbered commands touch only the second applet, and its log is checked right after
        // the call without waiting.
        Pages.commands(context, panels, "stop 2\nstart 2\ndestroy 2\n");
        assertEquals("init b;start;stop;start;stop;destroy;", Pages.log(Pages.panel(panels, 1)));
        assertEquals("init a;start;", Pages.log(Pages.panel(panels, 0)));
        assertTrue(Pages.panel(panels, 0).isActive());
        long started = System.currentTimeMillis();
        // quit must return within two seconds and leave the first applet stopped and destroyed.
        assertTrue(Pages.commands(context, panels, "quit\n"));
        assertTrue(System.currentTimeMillis() - started < 2000);
        assertEquals("init a;start;stop;destroy;", Pages.log(Pages.panel(panels, 0)));
    }

    @Test
    public void contextLeavesTheRegistryWithItsLastApplet() throws Exception {
        // The context is registered under the number 999, and getContext with that number gives
        // the same object while any of its applets remain.
        BeAppletContext context = Pages.context(999);
        Vector panels = twoActive(context);
        Pages.commands(context, panels, "destroy 1\n");
        assertTrue(BeAppletContext.getContext(999) == context);
        // Once the last applet is destroyed, the number yields a new context with no applets.
        Pages.commands(context, panels, "destroy 2\n");
        BeAppletContext next = BeAppletContext.getContext(999);
        assertNotSame(context, next);
        assertFalse(next.getApplets().hasMoreElements());
    }

    @Test
    public void appletsFindEachOtherAndShowDocuments() throws Exception {
        BeAppletContext context = Pages.newContext();
        Vector panels = twoActive(context);
        BeAppletPanel first = Pages.panel(panels, 0);
        // textOf goes through getApplet, so first sees second's text b, and gets null for a name
        // not on the page.
        assertEquals("b", Pages.call(first, "textOf", "second"));
        assertNull(Pages.call(first, "textOf", "third"));
        assertEquals(2, Collections.list(context.getApplets()).size());
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            Pages.call(first, "show", "http://127.0.0.1/a.html", "_blank");
            Pages.call(first, "show", "http://127.0.0.1/b.html", null);
        } finally {
            System.setOut(stdout);
        }
        // Each showDocument call is expected to print one line, with the target after the URL when
        // one is given.
        assertEquals("showDocument: http://127.0.0.1/a.html _blank\nshowDocument: http://127.0.0.1/b.html\n", out.toString());
        context.destroyAllApplets();
    }

    @Test
    public void stopWhileClassesLoadSlowlyEndsTheLoad() throws Exception {
        CountDownLatch asked = new CountDownLatch(1);
        // Port 0 picks a free port, and the cached pool keeps one slow response from holding up
        // other requests.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        // Every path answers 200, then writes one byte every 100 ms for 30 bytes, so a load from
        // it takes three seconds.
        server.createContext("/", exchange -> {
            asked.countDown();
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream body = exchange.getResponseBody()) {
                for (int i = 0; i < 30; i++) {
                    body.write(0xCA);
                    body.flush();
                    Thread.sleep(100);
                }
            } catch (Exception e) {
            }
        });
        server.start();
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            BeAppletContext context = Pages.newContext();
            Vector panels = Pages.open(context, "<applet code=Slow codebase=http://127.0.0.1:" + server.getAddress().getPort()
                + "/ width=50 height=20></applet>");
            // Waits until the loader has made a request, so that the stop arrives while loading is
            // under way.
            assertTrue(asked.await(10, java.util.concurrent.TimeUnit.SECONDS));
            long started = System.currentTimeMillis();
            Pages.commands(context, panels, "stop 1\n");
            // The run thread reports the InterruptedException through its failure message, which
            // appears on standard output here, within two seconds, well before the three-second
            // body would end.
            assertTrue(Pages.await(() -> out.toString().contains("Applet Slow failed: java.lang.InterruptedException")));
            assertTrue(System.currentTimeMillis() - started < 2000);
            assertTrue(Pages.commands(context, panels, "quit\n"));
        } finally {
            System.setOut(stdout);
            server.stop(0);
        }
    }
}
