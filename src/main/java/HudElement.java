import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames cut from one image of GameCanvas.elementImages. An item of /aa or /ab is: byte image
 * index, byte frame count, then per frame six shorts: source x, y, width, height and the offset
 * of its top left corner from the point it is drawn at.
 */
final class HudElement
{

    /** While set, the next draw is clipped to x, y, width, height, and active clears. */
    static boolean active;
    static int x;
    static int y;
    static int width;
    static int height;
    int image;
    short frames[];

    void load()
        throws Exception
    {
        image = GameCanvas.readByte();
        // Six shorts per frame, so a count byte of 3 gives 18 entries.
        frames = new short[GameCanvas.readByte() * 6];
        for(int i = 0; i < frames.length; i++)
            frames[i] = GameCanvas.readShort();

    }

    /**
     * Frame numbers past the last frame wrap around, so an element of one frame draws it for any
     * number. A mirrored frame is cut from the mirrored image and its offset is reflected.
     */
    void draw(int anim, int frame, int atX, int atY, boolean mirrored)
    {
        Graphics g = GameCanvas.graphics;
        Image images[] = GameCanvas.elementImages[image];
        // With 4 frames, frame 9 picks frame 1, whose six shorts start at entry 6.
        int at = (frame % (frames.length / 6)) * 6;
        int sx = frames[at];
        int w = frames[at + 2];
        int dx = atX + frames[at + 4];
        Image img = images[0];
        if(mirrored)
        {
            img = images[1];
            // The source x is measured from the mirrored image's right edge: width 64, x 10 and w
            // 16 give 38.
            sx = img.getWidth() - sx - w;
            dx = atX - frames[at + 4] - w;
        }
        int dy = atY + frames[at + 5];
        // Clipping to the frame's size keeps the rest of the sheet off the screen.
        g.setClip(dx, dy, w, frames[at + 3]);
        if(active)
        {
            g.clipRect(x, y, width, height);
            active = false;
        }
        // The image is shifted so the frame's source corner lands at dx, dy; 20 is TOP | LEFT.
        g.drawImage(img, dx - sx, dy - frames[at + 1], 20);
    }

}
