/*
 * Static helpers for the game: random integers from one shared generator, a shuffled index order,
 * reading a whole resource into bytes, image loading that turns failure into null, region drawing
 * under fixed Sprite transforms, clip reset to the full screen, and console logging.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class ImageUtil {
    private static Random rng = new Random();

    // 0 .. n-1
    public static int random(int n) {
        return rng.nextInt(n);
    }

    /**
     * Fisher-Yates shuffle: starting from 0..n-1 in order, each position i from the end swaps with
     * a random j in 0..i, so for n=3 j comes from 0..2, then from 0..1; n of 0 or 1 returns the
     * order unchanged.
     */
    public static int[] randomPermutation(int n) {
        int[] order = new int[n];
        for (int i = 0; i < n; ++i) {
            order[i] = i;
        }
        for (int i = n - 1; i > 0; --i) {
            int j = random(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        return order;
    }

    /**
     * The name resolves relative to the owner's class, and a missing resource makes
     * getResourceAsStream return null, so the read fails inside the try and the caller gets null
     * after a log line.
     */
    public static byte[] readResource(String name, Object owner) {
        try {
            InputStream in = owner.getClass().getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            log(new StringBuffer().append("cannot read ").append(name).toString());
            return null;
        }
    }

    // null when the image is missing
    public static Image loadImage(String name) {
        try {
            return Image.createImage(name);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Each draw helper copies the w by h region at sx,sy, applies one Sprite transform, and places
     * the result at x,y by anchor.
     */
    public static void drawMirrored(Graphics g, Image img, int x, int y, int anchor, int sx, int sy, int w, int h) {
        g.drawRegion(img, sx, sy, w, h, Sprite.TRANS_MIRROR, x, y, anchor);
    }

    public static void drawFlipped(Graphics g, Image img, int x, int y, int anchor, int sx, int sy, int w, int h) {
        g.drawRegion(img, sx, sy, w, h, Sprite.TRANS_MIRROR_ROT180, x, y, anchor);
    }

    public static void drawRotatedDown(Graphics g, Image img, int x, int y, int anchor, int sx, int sy, int w, int h) {
        g.drawRegion(img, sx, sy, w, h, Sprite.TRANS_ROT90, x, y, anchor);
    }

    public static void drawRotatedUp(Graphics g, Image img, int x, int y, int anchor, int sx, int sy, int w, int h) {
        g.drawRegion(img, sx, sy, w, h, Sprite.TRANS_ROT270, x, y, anchor);
    }

    public static void resetClip(Graphics g) {
        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
    }

    public static void log(String text) {
        System.out.println(text);
    }
}
