package com.be.applet;

import java.applet.Applet;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Vector;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import com.sun.net.httpserver.HttpServer;

import browser.Browser;

/** Test helper: pages of applets, opened by the browser stand-in as the program opens them. */
class Pages {
    /**
     * Pages written here have this folder as their code base, so the test applets' class files
     * next to them are found.
     */
    static final File APPLETS = new File("target/test-applets");
    private static final String JDK = System.getProperty("java.home") + "/bin/";
    /**
     * Each context gets a new id, starting at 100 so none takes the 1 that Browser.main asks for.
     */
    private static int contexts = 100;

    /** Opens a page of the given body; its folder, the code base, is the tests' applets. */
    static Vector open(BeAppletContext context, String body) throws Exception {
        return open(context, APPLETS, body);
    }

    static Vector open(BeAppletContext context, File folder, String body) throws Exception {
        // The page is made inside the folder, so the folder becomes the code base; the file goes
        // when the VM exits.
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
        // Loading Browser first runs its static initializer, which loads the native library and
        // warms up graphics, sound, name lookup and the policy before getContext is called.
        Class.forName("browser.Browser");
        return BeAppletContext.getContext(id);
    }

    /** A new code base holding app.jar, signed or not, of the given entries (name, then bytes). */
    static File site(boolean signed, Object... entries) throws Exception {
        File site = Files.createTempDirectory(new File("target").toPath(), "site").toFile();
        File jar = new File(site, "app.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            // Entries come in pairs of a String name and its byte[] content; an odd count or other
            // types throw.
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry((String)entries[i]));
                out.write((byte[])entries[i + 1]);
            }
        }
        if (signed) {
            String keys = new File(site, "keys.p12").getPath();
            // Each signed site gets a new self-signed RSA key, valid two days, in its own
            // keystore, so no two sites share a signer.
            run(JDK + "keytool", "-genkeypair", "-keystore", keys, "-storepass", "secret", "-alias", "tester",
                "-dname", "CN=Tester", "-keyalg", "RSA", "-validity", "2");
            // Signs app.jar in place with the key just made.
            run(JDK + "jarsigner", "-keystore", keys, "-storepass", "secret", jar.getPath(), "tester");
        }
        return site;
    }

    private static void run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        // All output is read before waiting, so the tool can't block on a full pipe; stderr is
        // merged, so this one read drains both.
        p.getInputStream().readAllBytes();
        // A non-zero exit fails the test and names the command line.
        if (p.waitFor() != 0)
            throw new AssertionError(String.join(" ", command));
    }

    /** The class file of a test applet. */
    static byte[] applet(String name) throws Exception {
        return Files.readAllBytes(new File(APPLETS, name + ".class").toPath());
    }

    /** An image of one colour in a format that ImageIO writes. */
    static byte[] image(int width, int height, int rgb, String format) throws Exception {
        // TYPE_INT_RGB has no alpha, so formats without transparency can be written too.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++)
            for (int y = 0; y < height; y++)
                image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ImageIO.write returns false when no writer has the format, and then the result is an
        // empty array rather than an exception.
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    /** A WAV file of that many frames of 16-bit mono sound at 8000 Hz. */
    static byte[] sound(int frames) throws Exception {
        // Two bytes a frame for 16-bit mono, e.g. 8000 frames are 16000 bytes, one second; i * 7
        // wraps as a byte, giving a signal that is not silence.
        byte[] samples = new byte[frames * 2];
        for (int i = 0; i < samples.length; i++)
            samples[i] = (byte)(i * 7);
        // Signed little-endian PCM, the byte order WAV uses.
        AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The stream's length is counted in frames, not bytes.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(samples), format, frames), AudioFileFormat.Type.WAVE, out);
        return out.toByteArray();
    }

    /**
     * A server on 127.0.0.1 that records each request: /page.html is a page of HttpApplet, /echo
     * answers the Cookie header, /secret asks for ann:pw in the Basic realm "Applets", and any
     * other path is that file of the tests' applets.
     */
    static HttpServer server(List<String> requests) throws Exception {
        // Port 0 lets the system pick a free port; a backlog of 0 takes the system's default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            // The request is recorded before it is answered; a missing header shows as null.
            requests.add(exchange.getRequestURI() + " cookie=" + cookie + " auth=" + auth);
            // A path such as /HelloApplet.class is taken as a child of the applets folder.
            File file = new File(APPLETS, path);
            // Without a Cookie header, /echo answers the text "null".
            byte[] body = path.equals("/echo") ? String.valueOf(cookie).getBytes()
                : path.equals("/page.html") ? "<applet code=HttpApplet width=20 height=10></applet>".getBytes()
                : path.equals("/secret") ? "secret".getBytes()
                : file.isFile() ? Files.readAllBytes(file.toPath()) : null;
            int code = body == null ? 404 : 200;
            // Only the exact header "Basic " plus Base64 of ann:pw passes; anything else, or no
            // header, gets 401 with the challenge and no body.
            if (path.equals("/secret") && !("Basic " + Base64.getEncoder().encodeToString("ann:pw".getBytes())).equals(auth)) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"Applets\"");
                code = 401;
                body = null;
            }
            // A length of -1 tells HttpServer that there is no body; 0 would mean a chunked one.
            exchange.sendResponseHeaders(code, body == null ? -1 : body.length);
            // Closing the body stream ends the exchange, even when nothing was written.
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null)
                    out.write(body);
            }
        });
        // The caller must stop the server.
        server.start();
        return server;
    }

    /** Carries out the browser stand-in's commands, as given on its standard input. */
    static boolean commands(BeAppletContext context, Vector panels, String lines) throws Exception {
        return Browser.commands(context, panels, new BufferedReader(new StringReader(lines)));
    }

    /** Calls a public method of the panel's applet. */
    static Object call(BeAppletPanel panel, String method, Object... args) throws Exception {
        Applet applet = panel.getApplet();
        // The first public method of that name, inherited ones included, is called; overloads are
        // not told apart, and arguments that don't fit make invoke throw.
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
            // The applet must have a public field named log; without it the test fails with an
            // AssertionError.
            return applet == null ? "" : applet.getClass().getField("log").get(applet).toString();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Whether the condition holds within ten seconds. */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        // 200 tries 50 ms apart make the ten seconds; the last check comes after the final sleep,
        // so a condition that turns true at the very end still counts.
        for (int i = 0; i < 200; i++) {
            if (condition.getAsBoolean())
                return true;
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }
}
