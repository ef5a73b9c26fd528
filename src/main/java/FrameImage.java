import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite: the bytes of c/<name>.chj, or the same bytes sent by the server. Byte 0 is the frame
 * count, byte 1 the frame width, and the rest is one PNG strip holding frame i at columns
 * i*width to (i+1)*width, full height. Frames 0-7 are the facings (0/1 down, 2/3 up, 4/5 left,
 * 6/7 right); the odd ones are the stepping pose.
 */
public class FrameImage {
    /** 缓存键 */
    public String name;
    /** 帧宽 */
    public int width;
    private int frames;
    private int height;
    private Image strip;

    public FrameImage(byte[] data, String name) {
        this.name = name;
        // Read as unsigned bytes, so the count and the width go up to 255.
        frames = data[0] & 0xff;
        width = data[1] & 0xff;
        // The PNG starts at byte 2 and runs to the end.
        strip = Image.createImage(data, 2, data.length - 2);
        height = strip.getHeight();
    }

    /** Frame 0 centred in the size x size box at x, y, and clipped to it. */
    public void drawAt(Graphics g, int x, int y, int size) {
        // For a 24 px box and a 16 px frame, the frame starts 4 px in.
        draw(g, 0, x + (size - width) / 2, y + (size - height) / 2, x, y, size, size);
    }

    /** The frame centred on x, y; a number past the last frame wraps round. */
    public void drawFrame(Graphics g, int x, int y, int frame) {
        int left = x - width / 2;
        int top = y - height / 2;
        // With 8 frames, frame 9 draws frame 1.
        draw(g, frame % frames, left, top, left, top, width, height);
    }

    /**
     * The frame with its feet at y and its centre at x + 8. An odd frame shows on even ticks and
     * gives way to the even frame before it on odd ticks, so a stepping figure walks.
     */
    public void drawAlphaFrame(Graphics g, int x, int y, int frame, int tick) {
        frame %= frames;
        // Frame 3 on tick 5 draws frame 2. Even frames never change.
        if ((frame & 1) != 0 && (tick & 1) != 0)
            frame--;
        int left = x + 8 - width / 2;
        int top = y - height;
        draw(g, frame, left, top, left, top, width, height);
    }

    /** Draws person by its facing, and gives it the sprite's width and height where they are still 0. */
    public void drawWithState(Graphics g, BattlePerson person, int x, int y, int tick) {
        if (person.spriteWidth == 0)
            person.spriteWidth = (short) width;
        if (person.spriteHeight == 0)
            person.spriteHeight = (short) height;
        drawAlphaFrame(g, x, y, person.facing, tick);
    }

    /** Draws the frame at left, top inside the given box and puts the caller's clip back. */
    private void draw(Graphics g, int frame, int left, int top, int bx, int by, int bw, int bh) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.setClip(bx, by, bw, bh);
        // Clipping to the frame's own rectangle cuts off its neighbours in the strip. The strip is
        // shifted left by frame*width so the chosen frame lands at left.
        g.clipRect(left, top, width, height);
        g.drawImage(strip, left - frame * width, top, Graphics.LEFT | Graphics.TOP);
        // The caller's clip is put back, so drawing a sprite leaves it unchanged.
        g.setClip(cx, cy, cw, ch);
    }
}
