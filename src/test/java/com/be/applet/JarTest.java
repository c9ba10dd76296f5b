/*
 * Builds a site whose app.jar holds JarApplet, a text file and a 3-by-2 PNG, optionally signed,
 * with only.txt beside the jar. It then opens a page naming the applet and compares the applet's
 * log with a template whose one gap is the signer count. A further test names a jar that does not
 * exist, then checks the error output and that the applet still starts from the code base.
 */
package com.be.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Test;

/** Applets from JAR archives: their classes, signers and resources. */
public class JarTest {
    /**
     * The text comes through the appletresource protocol, the class file is not given out as a
     * resource, and only.txt is read from the code base next to the jar.
     */
    private static final String LOG = "text=Hello;url=appletresource:Hello;class=null;codebase=only;signers=%s;image=3x2;";

    /**
     * Pages.site takes name and content pairs for the jar's entries; the log is read once it ends
     * with ';', after the applets are destroyed.
     */
    private static String jarAppletLog(String code, boolean signed) throws Exception {
        BeAppletContext context = Pages.newContext();
        File site = Pages.site(signed, "jarred/JarApplet.class", Pages.applet("jarred/JarApplet"), "jarred/hello.txt",
            "Hello".getBytes(), "jarred/pic.png", Pages.image(3, 2, 0, "png"));
        Files.writeString(new File(site, "only.txt").toPath(), "only");
        Vector panels = Pages.open(context, site, "<applet code=" + code + " archive=app.jar width=50 height=20></applet>");
        BeAppletPanel panel = Pages.panel(panels, 0);
        Pages.await(() -> Pages.log(panel).endsWith(";"));
        context.destroyAllApplets();
        return Pages.log(panel);
    }

    @Test
    public void appletInAJarRunsWithItsResourcesWhateverFormOfItsName() throws Exception {
        // The code attribute is accepted as a path with .class, a dotted name with .class, or the
        // bare dotted class name.
        for (String code : new String[] {"jarred/JarApplet.class", "jarred.JarApplet.class", "jarred.JarApplet"})
            assertEquals(code, String.format(LOG, "null"), jarAppletLog(code, false));
    }

    @Test
    public void appletFromASignedJarSeesItsSigner() throws Exception {
        // A signed jar gives the class one signer, where an unsigned one gives null.
        assertEquals(String.format(LOG, "1"), jarAppletLog("jarred.JarApplet", true));
    }

    @Test
    public void missingJarIsReportedAndTheCodeBaseServes() throws Exception {
        PrintStream stderr = System.err;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // Standard error is captured with autoflush on and restored in the finally block.
        System.setErr(new PrintStream(err, true));
        try {
            BeAppletContext context = Pages.newContext();
            Vector panels = Pages.open(context, "<applet code=LifeApplet archive=nothere.jar width=50 height=20></applet>");
            // LifeApplet still loads from the code base directory although its archive failed.
            assertTrue(Pages.await(Pages.panel(panels, 0)::isActive));
            // Expects the failure message to name the missing jar's file URL under the applets
            // directory.
            assertTrue(err.toString().contains("cannot open file:" + Pages.APPLETS.getAbsolutePath() + "/nothere.jar"));
            context.destroyAllApplets();
        } finally {
            System.setErr(stderr);
        }
    }
}
