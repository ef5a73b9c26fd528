/*
 * Builds an eight-frame sprite strip in memory and checks which frame FrameImage draws for a
 * facing and a tick. It also checks that frame numbers past the last wrap round, and that
 * drawWithState draws the person's facing and records the frame size on it. Each frame has its own
 * colour, so a pixel's colour divided by 0x10, minus one, gives the frame index.
 */
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Which frame of a sprite strip is drawn: facing, stepping with the tick, wrap-round. */
public class FrameImageTest {
    private static FrameImage sprite;

    /** Eight 4x4 frames; frame i is filled with the colour 0x10 * (i + 1). */
    @BeforeClass
    public static void makeSprite() throws Exception {
        EmulatorSupport.init();
        BufferedImage strip = new BufferedImage(32, 4, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < 32; x++)
            for (int y = 0; y < 4; y++)
                strip.setRGB(x, y, 0xff000000 | 0x10 * (x / 4 + 1));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // FrameImage is given these two bytes followed by the PNG data.
        png.write(8);
        png.write(4);
        ImageIO.write(strip, "png", png);
        sprite = new FrameImage(png.toByteArray(), "t");
    }

    private static Image blank() {
        Image image = Image.createImage(20, 20);
        Graphics g = image.getGraphics();
        g.setColor(0xffffff);
        g.fillRect(0, 0, 20, 20);
        return image;
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops alpha, so results compare with plain 0xffffff.
        return rgb[0] & 0xffffff;
    }

    /** drawAlphaFrame with feet at y = 10 and centre at x + 8 = 8: the frame covers 6..9. */
    private static int shown(int frame, int tick) {
        Image image = blank();
        sprite.drawAlphaFrame(image.getGraphics(), 0, 10, frame, tick);
        // Columns 5 and 10 stay white, so the drawn area is four pixels wide and no neighbouring
        // frame spills in.
        assertEquals("only one frame is drawn", 0xffffff, pixel(image, 5, 7));
        assertEquals("only one frame is drawn", 0xffffff, pixel(image, 10, 7));
        // E.g. 0x30 / 0x10 - 1 = 2.
        return pixel(image, 7, 7) / 0x10 - 1;
    }

    @Test
    public void facingPicksItsFrameAndStepsWithTheTick() {
        assertEquals(0, shown(0, 1));
        assertEquals(4, shown(4, 1));
        assertEquals(6, shown(6, 0));
        // Facings 5 and 7 show one frame lower on an odd tick (5 to 4, 7 to 6); facing 4 with tick
        // 1 stays 4.
        assertEquals(5, shown(5, 0));
        assertEquals(4, shown(5, 1));
        assertEquals(7, shown(7, 2));
        assertEquals(6, shown(7, 3));
    }

    @Test
    public void framePastTheLastWrapsRound() {
        // Frame numbers wrap modulo eight: 8 gives 0, 13 gives 5.
        assertEquals(0, shown(8, 0));
        assertEquals(5, shown(13, 0));
        Image image = blank();
        // Frame 9 wraps to frame 1; the pixel at (9,9) lies inside the drawn frame and (12,9)
        // outside it.
        sprite.drawFrame(image.getGraphics(), 10, 10, 9);
        assertEquals(1, pixel(image, 9, 9) / 0x10 - 1);
        assertEquals(0xffffff, pixel(image, 12, 9));
    }

    @Test
    public void drawWithStateUsesFacingAndFillsSize() {
        BattlePerson p = new BattlePerson();
        p.facing = 3;
        Image image = blank();
        // Facing 3 gives frame 3, and the call stores the four-pixel frame width and height on the
        // person.
        sprite.drawWithState(image.getGraphics(), p, 0, 10, 0);
        assertEquals(3, pixel(image, 7, 7) / 0x10 - 1);
        assertEquals(4, p.spriteWidth);
        assertEquals(4, p.spriteHeight);
    }
}
