/*
 * Tests images, the browser's shared input streams and audio clips, mostly through MediaApplet
 * pages built by mediaApplet. Image results come from the applet's log and from a picture that its
 * paint draws offscreen. The stream test reads one file through two BDataIOInputStreams. Sound
 * results come from the length of target/sound.raw, which the tests read as the record of what the
 * current clip has output.
 */
package com.be.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Test;

/** Images and audio for applets, through the browser stand-in's streams. */
public class MediaTest {
    /**
     * Each play starts this file afresh: beep.wav takes it to 8000 bytes and jar.wav to 4000,
     * while a loop keeps it growing.
     */
    private static final File SOUND = new File("target/sound.raw");

    /** A page of the media applet, in a JAR with the given entries, and files beside it. */
    private static BeAppletPanel mediaApplet(BeAppletContext context, String images, Object[] entries, Object... files)
            throws Exception {
        // The applet's class always comes first in the jar, followed by the caller's name and
        // content pairs.
        Object[] all = new Object[entries.length + 2];
        all[0] = "MediaApplet.class";
        all[1] = Pages.applet("MediaApplet");
        System.arraycopy(entries, 0, all, 2, entries.length);
        File site = Pages.site(false, all);
        // files alternates names and byte contents, each written beside the jar.
        for (int i = 0; i < files.length; i += 2)
            Files.write(new File(site, (String)files[i]).toPath(), (byte[])files[i + 1]);
        Vector panels = Pages.open(context, site,
            "<applet code=MediaApplet archive=app.jar width=20 height=10><param name=images value=" + images + "></applet>");
        BeAppletPanel panel = Pages.panel(panels, 0);
        // Waits for the last part that init logs, which comes after every image has loaded or
        // failed.
        assertTrue(Pages.await(() -> Pages.log(panel).contains("same=")));
        return panel;
    }

    private static Color pixel(BufferedImage image, int x) {
        // Samples row 1, which lies inside all three images' heights of 3, 4 and 5.
        return new Color(image.getRGB(x, 1));
    }

    @Test
    public void gifJpegAndPngAreDrawnOnceCachedAndAMissingImageIsAnError() throws Exception {
        BeAppletContext context = Pages.newContext();
        BeAppletPanel panel = mediaApplet(context, "a.gif,b.jpg,c.png,none.png", new Object[0],
            "a.gif", Pages.image(4, 3, 0xFF0000, "gif"), "b.jpg", Pages.image(5, 4, 0x00FF00, "jpg"),
            "c.png", Pages.image(6, 5, 0x0000FF, "png"));
        // none.png exists nowhere, so its ID is in error, and same=true shows that a repeated
        // getImage returns the cached Image.
        assertEquals("4x3;5x4;6x5;error;same=true;", Pages.log(panel));
        BufferedImage shot = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
        Pages.call(panel, "paint", shot.getGraphics());
        // With one-pixel gaps, the images start at x 0, 5 and 11, so columns 1, 7 and 13 fall
        // inside the GIF, the JPEG and the PNG.
        assertEquals(Color.RED, pixel(shot, 1));
        // JPEG compression may shift pure green, so the JPEG pixel only has to be clearly green.
        assertTrue(pixel(shot, 7).getGreen() > 200 && pixel(shot, 7).getRed() < 60);
        assertEquals(Color.BLUE, pixel(shot, 13));
        context.destroyAllApplets();
    }

    @Test
    public void browserStreamsReadTheSameDataUntilTheLastReaderCloses() throws Exception {
        File file = File.createTempFile("data", ".txt", new File("target"));
        Files.writeString(file.toPath(), "0123456789");
        Pages.newContext();
        // A file that does not exist gives null rather than a stream.
        assertNull(BrowserInterface.openURL(new URL(file.toURI() + ".missing")));
        BDataIOInputStream first = (BDataIOInputStream)BrowserInterface.openURL(file.toURI().toURL());
        assertEquals('0', first.read());
        byte[] bytes = new byte[8];
        // The three bytes land at offset 2 of the buffer.
        assertEquals(3, first.read(bytes, 2, 3));
        assertEquals("123", new String(bytes, 2, 3));
        assertEquals(2, first.skip(2));
        assertEquals('6', first.read());
        // The second stream is built on the first: once the first closes, it reads -1, while the
        // second still reads all ten bytes from the start.
        BDataIOInputStream second = new BDataIOInputStream(first);
        first.close();
        assertEquals(-1, first.read());
        assertEquals("0123456789", new String(second.readAllBytes()));
        assertEquals(-1, second.read());
        second.close();
        assertEquals(-1, second.read());
    }

    @Test
    public void clipsFromFilesAndJarsPlayLoopAndStopAndANonSoundIsReported() throws Exception {
        BeAppletContext context = Pages.newContext();
        // jar.wav is an entry in the jar, while beep.wav and not.wav are files beside it; the
        // images parameter names only a missing PNG.
        BeAppletPanel panel = mediaApplet(context, "none.png", new Object[] {"jar.wav", Pages.sound(2000)},
            "beep.wav", Pages.sound(4000), "not.wav", "not a sound".getBytes());
        Pages.call(panel, "sound", "beep.wav", "play");
        assertTrue(Pages.await(() -> SOUND.length() == 8000));
        Pages.call(panel, "sound", "jar.wav", "play");
        assertTrue(Pages.await(() -> SOUND.length() == 4000));
        Pages.call(panel, "sound", "beep.wav", "loop");
        // Waits until three rounds of beep.wav have been output or five seconds pass.
        for (long end = System.currentTimeMillis() + 5000; SOUND.length() < 3 * 8000 && System.currentTimeMillis() < end; )
            Thread.sleep(1);
        Pages.call(panel, "sound", "beep.wav", "stop");
        long played = SOUND.length();
        Thread.sleep(300);
        // After stop, the file must not grow any more.
        assertEquals(played, SOUND.length());
        assertTrue(played >= 3 * 8000);
        PrintStream stderr = System.err;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        System.setErr(new PrintStream(err, true));
        try {
            // Those bytes are not a sound, so opening the clip fails and BeAudioClip prints its
            // message to standard error, which is captured here.
            Pages.call(panel, "sound", "not.wav", "play");
        } finally {
            System.setErr(stderr);
        }
        assertTrue(err.toString().startsWith("BeAudioClip: cannot play: javax.sound.sampled.UnsupportedAudioFileException"));
        // Removes the sound record so that the next run starts without it.
        SOUND.delete();
        context.destroyAllApplets();
    }
}
