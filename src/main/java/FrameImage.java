import javax.microedition.lcdui.Graphics;

public class FrameImage {
    public String name;
    public int width;

    public FrameImage(byte[] data, String name) {
        this.name = name;
    }

    public void drawAt(Graphics g, int x, int y, int n) {
    }

    public void drawFrame(Graphics g, int x, int y, int frame) {
    }

    public void drawAlphaFrame(Graphics g, int x, int y, int frame, int tick) {
    }

    public void drawWithState(Graphics g, BattlePerson p, int x, int y, int tick) {
    }
}
