package com.be.applet;

import java.applet.AudioClip;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;

/**
 * An applet's sound: the bytes of a sound file (WAV, AU or AIFF), played through Java Sound on a
 * clip of its own for each play or loop. A clip whose bytes are not a sound that Java Sound reads
 * reports that when it is played.
 */
class BeAudioClip implements AudioClip {
    private byte[] data;
    private Clip clip;

    /**
     * Reads the stream to its end and closes it; a null stream gives an empty clip.
     */
    BeAudioClip(InputStream in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[8192];
            // Reads until end of stream. A null stream leaves data empty, and that empty data
            // fails when played.
            for (int n; in != null && (n = in.read(buf, 0, buf.length)) >= 0; )
                out.write(buf, 0, n);
            if (in != null)
                in.close();
        } catch (IOException e) {
            System.err.println("BeAudioClip: " + e);
        }
        data = out.toByteArray();
    }

    BeAudioClip(byte[] data) {
        this.data = data;
    }

    public synchronized void play() {
        // Closes the previous play's clip first, so one BeAudioClip never sounds twice at once.
        stop();
        if (open())
            clip.start();
    }

    public synchronized void loop() {
        stop();
        if (open())
            clip.loop(Clip.LOOP_CONTINUOUSLY);
    }

    public synchronized void stop() {
        if (clip != null)
            clip.close();
        clip = null;
    }

    /**
     * Opens a Java Sound clip on the data; false when that fails. The clip's line is let go when
     * the sound stops.
     */
    private boolean open() {
        try {
            Clip c = AudioSystem.getClip();
            c.open(AudioSystem.getAudioInputStream(new ByteArrayInputStream(data)));
            // When the sound ends, or stop closes the clip, the STOP event lets the line go.
            c.addLineListener(e -> {
                if (e.getType() == LineEvent.Type.STOP)
                    stopped(c);
            });
            clip = c;
        } catch (Exception e) {
            System.err.println("BeAudioClip: cannot play: " + e);
        }
        // On failure clip stays null, because stop cleared it first.
        return clip != null;
    }

    private synchronized void stopped(Clip c) {
        // An event from a clip that was already replaced is ignored, so it cannot close the newer
        // one.
        if (clip == c)
            stop();
    }
}
