/*
 * Runs HTML pages through Browser.open and checks the results from the applet panels and from text
 * the run prints. Each test swaps System.out for an in-memory stream. This lets it wait for status
 * lines and failure reports.
 */
package com.be.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import browser.Browser;

/** A page's applets load, init, start, stop and are destroyed through the browser stand-in. */
public class PageTest {
    private PrintStream stdout;
    private ByteArrayOutputStream out = new ByteArrayOutputStream();

    @Before
    public void captureOutput() {
        stdout = System.out;
        // Autoflush makes each println show up in out at once, so the polling checks below see it
        // without a flush.
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void restoreOutput() {
        // Restores the real stream, so output from later tests is not caught in this test's
        // buffer.
        System.setOut(stdout);
    }

    @Test
    public void examplePageRunsItsApplet() throws Exception {
        BeAppletContext context = Pages.newContext();
        // Both this and Pages.newContext load browser.Browser, which loads the native library
        // before the context exists.
        Vector panels = Browser.open(context, new File("example/index.html").toURI().toURL());
        BeAppletPanel panel = Pages.panel(panels, 0);
        // Polls every 50 ms, for up to 200 tries (about ten seconds), until the applet has
        // started.
        assertTrue(Pages.await(panel::isActive));
        assertEquals("Hello from an applet", panel.getApplet().getParameter("text"));
        // Browser.showStatus prints status text with the "status: " prefix.
        assertTrue(Pages.await(() -> out.toString().contains("status: HelloApplet says: Hello from an applet")));
        context.destroyAllApplets();
    }

    @Test
    public void missingClassIsReportedAndTheBrowserGoesOn() throws Exception {
        BeAppletContext context = Pages.newContext();
        // The page's code base is target/test-applets, which has no NoSuchApplet.class. Loading
        // therefore fails with ClassNotFoundException.
        Vector panels = Pages.open(context, "<applet code=NoSuchApplet.class width=50 height=20></applet>");
        assertTrue(Pages.await(() -> out.toString().contains("NoSuchApplet.class failed: java.lang.ClassNotFoundException")));
        assertNull(Pages.panel(panels, 0).getApplet());
        // "quit" stops and then destroys all applets, and makes commands return true.
        assertTrue(Pages.commands(context, panels, "quit\n"));
        assertFalse(Pages.panel(panels, 0).getAppletRunThread().isAlive());
    }
}
