/*
 * Holds an animated tile sheet decoded from a packed byte block and draws 16x16 tiles from it as
 * four 8x8 quarters. The constructor splits the block into a frame count, a speed flag, a 20-byte
 * slot table per frame and an image. For each quarter, drawTile picks one of 20 slots from the
 * bits in mask and uses that slot's table byte as the 8-pixel sheet column to show.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileImage {
    public Image image;
    public byte frameCount;
    public boolean fullSpeed;
    public byte[] frameOffsets;

    /**
     * First byte: low four bits give the frame count minus one (1 to 16 frames), bit 4 sets
     * fullSpeed. After two header bytes come 20 offset bytes per frame, then the image data. With 3
     * frames the image starts at offset + 62.
     */
    public TileImage(byte[] data, int offset, int length) {
        frameCount = (byte)((data[offset] & 15) + 1);
        fullSpeed = (data[offset] & 16) >= 16;
        frameOffsets = new byte[20 * frameCount];
        System.arraycopy(data, offset + 2, frameOffsets, 0, 20 * frameCount);
        // The image length is the block length minus header and tables, e.g. length - 62 for 3
        // frames. createImage throws if those bytes do not decode as an image.
        image = Image.createImage(data, offset + 2 + 20 * frameCount, length - (2 + 20 * frameCount));
    }

    public final void drawTile(Graphics graphics, int x, int y, byte mask, int frame) {
        if (!fullSpeed) {
            // Without fullSpeed each animation frame lasts two ticks: ticks 4 and 5 both give
            // frame 2.
            frame /= 2;
        }
        byte[] indices = new byte[4];
        boolean bit0 = (mask & 1) > 0;
        boolean bit1 = (mask & 2) > 0;
        boolean bit2 = (mask & 4) > 0;
        boolean bit3 = (mask & 8) > 0;
        boolean bit4 = (mask & 16) > 0;
        boolean bit5 = (mask & 32) > 0;
        boolean bit6 = (mask & 64) > 0;
        boolean bit7 = (mask & 128) > 0;
        
        // Each quarter tests two edge bits and one corner bit. Both edges pick slots 12-15, one
        // edge picks 4-7 or 8-11, only the corner picks 16-19, and none picks 0-3. For mask 3 the
        // quarters get slots 12, 9, 6 and 3.
        if (bit1 && bit0) {
            indices[0] = 12;
        } else if (bit1 && !bit0) {
            indices[0] = 4;
        } else if (!bit1 && bit0) {
            indices[0] = 8;
        } else if (!bit1 && !bit0 && bit4) {
            indices[0] = 16;
        } else {
            indices[0] = 0;
        }

        if (bit2 && bit0) {
            indices[1] = 13;
        } else if (bit2 && !bit0) {
            indices[1] = 5;
        } else if (!bit2 && bit0) {
            indices[1] = 9;
        } else if (!bit2 && !bit0 && bit5) {
            indices[1] = 17;
        } else {
            indices[1] = 1;
        }

        if (bit1 && bit3) {
            indices[2] = 14;
        } else if (bit1 && !bit3) {
            indices[2] = 6;
        } else if (!bit1 && bit3) {
            indices[2] = 10;
        } else if (!bit1 && !bit3 && bit6) {
            indices[2] = 18;
        } else {
            indices[2] = 2;
        }

        if (bit2 && bit3) {
            indices[3] = 15;
        } else if (bit2 && !bit3) {
            indices[3] = 7;
        } else if (!bit2 && bit3) {
            indices[3] = 11;
        } else if (!bit2 && !bit3 && bit7) {
            indices[3] = 19;
        } else {
            indices[3] = 3;
        }

        // The constructor makes frameCount at least 1, so frame wraps around: frame 7 with 3
        // frames shows frame 1.
        int frameIndex = frameCount > 0 ? frame % frameCount : 0;
        // Each clip limits drawing to one quarter. The sheet is shifted left eight pixels per
        // table value, so only that column shows; a value of 3 draws the sheet at x - 24. The clip
        // is left on the last quarter when this returns.
        graphics.setClip(x, y, 8, 8);
        graphics.drawImage(image, x - 8 * frameOffsets[frameIndex * 20 + indices[0]], y, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(x + 8, y, 8, 8);
        graphics.drawImage(image, x + 8 - 8 * frameOffsets[frameIndex * 20 + indices[1]], y, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(x, y + 8, 8, 8);
        graphics.drawImage(image, x - 8 * frameOffsets[frameIndex * 20 + indices[2]], y + 8, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(x + 8, y + 8, 8, 8);
        graphics.drawImage(image, x + 8 - 8 * frameOffsets[frameIndex * 20 + indices[3]], y + 8, Graphics.TOP | Graphics.LEFT);
    }
}
