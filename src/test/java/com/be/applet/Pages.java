package com.be.applet;

import java.applet.Applet;
import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import browser.Browser;

/** Test helper: pages of applets, opened by the browser stand-in as the program opens them. */
class Pages {
    static final File APPLETS = new File("target/test-applets");
    private static int contexts = 100;

    /** Opens a page of the given body; its folder, the code base, is the tests' applets. */
    static Vector open(BeAppletContext context, String body) throws Exception {
        return open(context, APPLETS, body);
    }

    static Vector open(BeAppletContext context, File folder, String body) throws Exception {
        File page = File.createTempFile("page", ".html", folder);
        page.deleteOnExit();
        Files.writeString(page.toPath(), "<html><body>" + body + "</body></html>");
        return Browser.open(context, page.toURI().toURL());
    }

    /** A new page's context, made as the browser stand-in makes it: after its native library is loaded. */
    static BeAppletContext newContext() throws ClassNotFoundException {
        return context(contexts++);
    }

    static BeAppletContext context(int id) throws ClassNotFoundException {
        Class.forName("browser.Browser");
        return BeAppletContext.getContext(id);
    }

    /** Carries out the browser stand-in's commands, as given on its standard input. */
    static boolean commands(BeAppletContext context, Vector panels, String lines) throws Exception {
        return Browser.commands(context, panels, new BufferedReader(new StringReader(lines)));
    }

    /** Calls a public method of the panel's applet. */
    static Object call(BeAppletPanel panel, String method, Object... args) throws Exception {
        Applet applet = panel.getApplet();
        for (java.lang.reflect.Method m : applet.getClass().getMethods()) {
            if (m.getName().equals(method))
                return m.invoke(applet, args);
        }
        throw new NoSuchMethodException(method);
    }

    static BeAppletPanel panel(Vector panels, int i) {
        return (BeAppletPanel)panels.elementAt(i);
    }

    /** The applet's log of lifecycle calls ("" before it is loaded). */
    static String log(BeAppletPanel panel) {
        try {
            Applet applet = panel.getApplet();
            return applet == null ? "" : applet.getClass().getField("log").get(applet).toString();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Whether the condition holds within ten seconds. */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            if (condition.getAsBoolean())
                return true;
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }
}
