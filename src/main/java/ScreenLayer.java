/*
 * Layers on the screen stack paint, take key presses and consume queued commands.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public interface ScreenLayer {
	public void paint(Graphics g);
	public int handleKey(int key);	// 当按下键时
	public byte handleCommands(Vector commands);
}
