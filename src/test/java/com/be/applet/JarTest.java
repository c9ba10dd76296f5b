package com.be.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Vector;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.imageio.ImageIO;

import org.junit.Test;

/** Applets from JAR archives: their classes, signers and resources. */
public class JarTest {
    private static final String JDK = System.getProperty("java.home") + "/bin/";
    private static final String LOG = "text=Hello;url=appletresource:Hello;class=null;codebase=only;signers=%s;image=3x2;";

    /**
     * A new code base holding only a JAR of the jarred applet, its text and image, signed or
     * not, and a file beside it.
     */
    static File site(boolean signed) throws Exception {
        File site = Files.createTempDirectory(new File("target").toPath(), "site").toFile();
        File jar = new File(site, "app.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new ZipEntry("jarred/JarApplet.class"));
            out.write(Files.readAllBytes(new File(Pages.APPLETS, "jarred/JarApplet.class").toPath()));
            out.putNextEntry(new ZipEntry("jarred/hello.txt"));
            out.write("Hello".getBytes());
            out.putNextEntry(new ZipEntry("jarred/pic.png"));
            ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", out);
        }
        Files.writeString(new File(site, "only.txt").toPath(), "only");
        if (signed) {
            File keys = new File(site, "keys.p12");
            run(JDK + "keytool", "-genkeypair", "-keystore", keys.getPath(), "-storepass", "secret", "-alias", "tester",
                "-dname", "CN=Tester", "-keyalg", "RSA", "-validity", "2");
            run(JDK + "jarsigner", "-keystore", keys.getPath(), "-storepass", "secret", jar.getPath(), "tester");
        }
        return site;
    }

    private static void run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
    }

    private static String jarAppletLog(String code, boolean signed) throws Exception {
        BeAppletContext context = Pages.newContext();
        Vector panels = Pages.open(context, site(signed), "<applet code=" + code + " archive=app.jar width=50 height=20></applet>");
        BeAppletPanel panel = Pages.panel(panels, 0);
        Pages.await(() -> Pages.log(panel).endsWith(";"));
        context.destroyAllApplets();
        return Pages.log(panel);
    }

    @Test
    public void appletInAJarRunsWithItsResourcesWhateverFormOfItsName() throws Exception {
        for (String code : new String[] {"jarred/JarApplet.class", "jarred.JarApplet.class", "jarred.JarApplet"})
            assertEquals(code, String.format(LOG, "null"), jarAppletLog(code, false));
    }

    @Test
    public void appletFromASignedJarSeesItsSigner() throws Exception {
        assertEquals(String.format(LOG, "1"), jarAppletLog("jarred.JarApplet", true));
    }

    @Test
    public void missingJarIsReportedAndTheCodeBaseServes() throws Exception {
        PrintStream stderr = System.err;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        System.setErr(new PrintStream(err, true));
        try {
            BeAppletContext context = Pages.newContext();
            Vector panels = Pages.open(context, "<applet code=LifeApplet archive=nothere.jar width=50 height=20></applet>");
            assertTrue(Pages.await(Pages.panel(panels, 0)::isActive));
            assertTrue(err.toString().contains("cannot open file:" + Pages.APPLETS.getAbsolutePath() + "/nothere.jar"));
            context.destroyAllApplets();
        } finally {
            System.setErr(stderr);
        }
    }
}
