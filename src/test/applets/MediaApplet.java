/*
 * Splits the images parameter on commas during init and requests each name relative to the code
 * base. It then blocks on a MediaTracker until every image has loaded or failed, and records one
 * size or error per image. It also records whether asking again for the first name returns the
 * same Image object. paint lays the images out in a row, and sound fetches a clip by name and
 * plays, loops or stops it.
 */
import java.applet.Applet;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.util.StringTokenizer;

/** Test applet: loads the images that its parameter names, draws them in a row, plays sounds. */
public class MediaApplet extends Applet {
    public final StringBuffer log = new StringBuffer();
    private Image[] images;

    public void init() {
        StringTokenizer names = new StringTokenizer(getParameter("images"), ",");
        Image[] images = new Image[names.countTokens()];
        MediaTracker tracker = new MediaTracker(this);
        for (int i = 0; i < images.length; i++) {
            images[i] = getImage(getCodeBase(), names.nextToken());
            // The tracker IDs are the image indexes, so isErrorID(i) reports each image on its
            // own.
            tracker.addImage(images[i], i);
        }
        try {
            tracker.waitForAll();
        } catch (InterruptedException e) {
        }
        for (int i = 0; i < images.length; i++) {
            // A loaded 4-by-3 image adds "4x3;", and a failed one adds "error;".
            log.append(tracker.isErrorID(i) ? "error;" : images[i].getWidth(null) + "x" + images[i].getHeight(null) + ";");
        }
        this.images = images;
        // True only when getImage hands back the same object for the same URL.
        log.append("same=" + (getImage(getCodeBase(), getParameter("images").split(",")[0]) == images[0]) + ";");
    }

    public void paint(Graphics g) {
        // Each image starts one pixel after the previous one ends, so widths 4, 5 and 6 put them
        // at x 0, 5 and 11; nothing is drawn before init has set images.
        for (int i = 0, x = 0; images != null && i < images.length; x += images[i++].getWidth(null) + 1)
            g.drawImage(images[i], x, 0, this);
    }

    public void sound(String name, String action) {
        // Any action other than play or loop stops the clip, and each call fetches the clip by
        // name again.
        if (action.equals("play"))
            getAudioClip(getCodeBase(), name).play();
        else if (action.equals("loop"))
            getAudioClip(getCodeBase(), name).loop();
        else
            getAudioClip(getCodeBase(), name).stop();
    }
}
