/*
 * Parses a packed map blob into grid cells, cell names and connecting edges, then draws them as a
 * scrollable or zoomed-to-fit grid with a highlighted cursor cell. loadMap must run first: it
 * fills the cell and edge arrays, picks the first cursor cell, computes the fit layout and pushes
 * this view onto the shared screen stack. Keys move the cursor or open a menu. The menu's chosen
 * commands come back through handleCommands and executeCommand, which send a map command naming
 * the cursor cell's room number. paint reads the same arrays and, outside overview mode, nudges
 * the view offset each frame so the cursor stays in view.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 地图导航
public final class MapView implements ScreenLayer {	// 地图。地点+连接。
	public int cellCount;	// 地点	
	public int[] colors;
	/**
	 * Each cell takes six bytes: x and y grid positions (each 0..15), a flag nibble, a color index
	 * into colors, then the room number's low and high bytes. Flag value 1 draws a marker sprite,
	 * value 2 marks an exit and value 4 grays the cell.
	 */
	public byte[] cellData; // x, y, flags, color, room#(2B)
	/**
	 * Each edge takes four bytes, each in 0..15.
	 */
	public byte[] edgeData;	// 起点x,y，终点x，y
	public String[] cellNames;
	public int cursor;
	public int baseCellSize;	// 计算出来的初始单位尺寸
	public int cellSize;		// 当前单位尺寸。随观察模式不同而变化。
	public int stepSize;	// 移动视口时移动的距离。小地图是12，大地图是18。
	public boolean overviewMode;	// 是否是鸟瞰模式
	public int offsetX, offsetY;	// 地图的位置坐标
	public int minX, minY, maxX, maxY;
	public int viewHeight;	//标题栏与提示窗口之间的区域
	public byte[] headerBytes;
	public String mapName;	// 地图名，移动命令中使用
	public Menu menu;

	public MapView() {
		// Indexed by a cell's color nibble; executeCommand treats color index 5 as an unexplored
		// cell.
		colors = new int[] { 0xffffff, 0xffff, 0xff00, 0xff0000, 0xffff00, 0xc0c0c0, 0xff00ff };	
	}
	
	public static Image sprites;

	public final boolean loadMap(byte[] data, int selectStart, int selectExit) {
		viewHeight = GameContext.screenHeight - GameContext.fontHeight - 22;
		
		stepSize = 12;
		// Example: a 12 pixel font gives an unzoomed cell of 12 * 8 / 3 = 32 pixels.
		baseCellSize = GameContext.fontHeight * 8 / 3;

		// 先读取头信息
		cellCount = data[2] & 0xff;
		int edgeCount = data[3] & 0xff;
		cellData = new byte[cellCount * 6];
		edgeData = new byte[edgeCount * 4];
		cellNames = new String[cellCount];
		try {
			int pos = 4;
			for (int k = pos; k < data.length; k++) {
				if (data[k] == 0) {
					byte[] buf = new byte[k - pos];
					System.arraycopy(data, pos, buf, 0, buf.length);
					this.title = new String(buf, "UTF-8");
					pos = k + 1;
					break;
				}
			}

			startIndex = -1;
			exitIndex = -1;
			// Each cell record is four bytes plus a zero-terminated UTF-8 name. The first byte
			// holds x in its low nibble and y in its high nibble; the second holds flags high and
			// color low.
			for (int i = 0; i < cellCount; i++) {
				cellData[i * 6 + 0] = (byte) (data[pos] & 0xf);
				cellData[i * 6 + 1] = (byte) ((data[pos] >> 4) & 0xf);
				cellData[i * 6 + 2] = (byte) ((data[pos + 1] >> 4) & 0xf);
				// If several cells carry exit flag 2, the last one wins, unless a later cell
				// matches selectExit.
				if ((cellData[i * 6 + 2] & 2) > 0) {
					exitIndex = i;
				}
				cellData[i * 6 + 3] = (byte) (data[pos + 1] & 0xf);
				cellData[i * 6 + 4] = data[pos + 2];
				cellData[i * 6 + 5] = data[pos + 3];
				pos += 4;
				for (int k = pos; k < data.length; k++) {
					if (data[k] == 0) {
						byte[] buf = new byte[k - pos];
						System.arraycopy(data, pos, buf, 0, buf.length);
						cellNames[i] = new String(buf, "UTF-8");
						
						pos = k + 1;
						break;
					}
				}

				// Example: room bytes 0x34, 0x01 give room 0x0134 = 308.
				int thisRoom = (cellData[i * 6 + 4] & 0xff)
						+ ((cellData[i * 6 + 5] & 0xff) << 8);
				
				// 找到当前选中和出口
				if (thisRoom == selectStart && selectStart != 65535) {
					startIndex = i;
				}
				if (thisRoom == selectExit && selectExit != 65535) {
					exitIndex = i;
				}
			}
			// Edges start right after the last name, two bytes each. The first byte gives start x
			// (low nibble) and y (high nibble), the second gives end x and y. Reading past the
			// data throws, and the catch below turns that into false.
			for (int i = 0; i < edgeCount; i++) {
				edgeData[i * 4] = (byte) (data[pos + i * 2] & 0xf);
				edgeData[i * 4 + 1] = (byte) ((data[pos + i * 2] >> 4) & 0xf);
				edgeData[i * 4 + 2] = (byte) (data[pos + i * 2 + 1] & 0xf);
				edgeData[i * 4 + 3] = (byte) ((data[pos + i * 2 + 1] >> 4) & 0xf);
			}
			
			// The exit outranks the start for the first cursor cell; with neither, cursor keeps
			// its earlier value.
			if (exitIndex != -1) {
				cursor = exitIndex;
			} else if (startIndex != -1) {
				cursor = startIndex;
			}

			computeLayout();
		
			// 填充所需资源
			if (sprites == null) {
				sprites = GameContext.loadImage("mp");
			}
			
			// 显示
			if (GameContext.menu.mapView != null) {
				GameContext.menu.screenStack.removeElement(GameContext.menu.mapView);
			}
			GameContext.menu.mapView = this;
			GameContext.menu.screenStack.addElement(this);
			GameContext.barTimer = -1;


		} catch (Exception e) {
			// A parse failure makes loadMap return false, but fields already set keep their new
			// values.
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public final int handleKey(int key) {
		// While a menu is open, keys are ignored here; every path returns -1000.
		if (key == -1000 || menu != null) {
			return -1000;
		}
		int action = GameContext.mapKeyCode(key);
		// Left and right step through cells in stored order and wrap at both ends.
		if (action == Canvas.LEFT) {
			cursor--;
			if (cursor < 0) {
				cursor = cellCount - 1;
			}
		} else if (action == Canvas.RIGHT) {
			cursor++;
			if (cursor > cellCount - 1) {
				cursor = 0;
			}
		} else if (action == Canvas.UP) {
			moveCursor(true);
		} else if (action == Canvas.DOWN) {
			moveCursor(false);
		} else if (key == Canvas.KEY_STAR) {
			toggleOverview();
		} else if (action == Canvas.FIRE || key == -21) {
			if (menu != null) {
				GameContext.menu.screenStack.removeElement(menu);
			}
			menu = GameContext.menu.createMenu(GameContext.menu.mapMenu, true);
		} else if (key == -22) {
			if (menu != null) {
				GameContext.menu.screenStack.removeElement(menu);	// 下级菜单
			}
			GameContext.menu.screenStack.removeElement(this);	// 选择框本身
			GameContext.menu.mapView = null;
		}
		return -1000;
	}

	// 地图可操作的命令
	public final byte handleCommands(Vector commands) {
		String command;
		byte state = 0;
		int i = 0;
		Object element = null;
		// Array elements are skipped. A string for which executeCommand returns non-zero is
		// removed, so i stays put. Since executeCommand only returns 1, every string element is
		// consumed.
		while (i < commands.size()) {
			element = commands.elementAt(i);
			if (!element.getClass().isArray())
				command = (String) element;
			else {
				i++;
				continue;
			}
			if ((state = executeCommand(command)) != 0) {
				if (commands.size() > i)
					commands.removeElementAt(i);
				if (state < 0)
					return state;
			} else {
				i++;
			}
		}
		return 0;
	}

	public final byte executeCommand(String command) {
		if (command.startsWith("map move"))
		{
				// For an unexplored cell, a notice is queued for the player and nothing is sent.
				if (cellData[cursor * 6 + 3] == 5) { // 未探索的地点。
					GameContext.outgoingMessages.addElement("<pmg>"
							+ "那个地方您尚未探索，请探索过再试。");
				} else {
					int targetRoom = (cellData[cursor * 6 + 4] & 0xff)
							+ ((cellData[cursor * 6 + 5] & 0xff) << 8);
					// Example: "map move" on room 308 sends "~map move " followed by the map name
					// and " 308".
					GameContext.sendCommand("~" + command + " " + mapName + " " + targetRoom);
				}

		} else if (command.startsWith("map ")) {
			// Commands ending in " ?" are consumed without sending anything.
			if (!command.endsWith(" ?")) {
				int targetRoom = (cellData[cursor * 6 + 4] & 0xff)
						+ ((cellData[cursor * 6 + 5] & 0xff) << 8);
				GameContext.sendCommand("~" + command + " " + mapName + " " + targetRoom);

			}
		}
		// Clearing menu lets keys reach the map again.
		menu = null;
		return 1;
	}
	
	public final void toggleOverview() {
		// Entering overview recomputes the fit, which can drop back out if cells would be too
		// small. Leaving restores the base size but keeps the fitted offsets.
		overviewMode = !overviewMode;
		if (overviewMode) {
			computeLayout();
		} else {
			cellSize = baseCellSize;
		}
	}

	private boolean computeLayout() {
		// Coordinates are nibbles 0..15, so these starting bounds are replaced by the first cell.
		minX = 100;
		maxX = 0;
		minY = 100;
		maxY = 0;
		for (int i = 0; i < cellCount; i++) {
			if (minX > cellData[i * 6]) {
				minX = cellData[i * 6];
			}
			if (maxX < cellData[i * 6]) {
				maxX = cellData[i * 6];
			}
			if (minY > cellData[i * 6 + 1]) {
				minY = cellData[i * 6 + 1];
			}
			if (maxY < cellData[i * 6 + 1]) {
				maxY = cellData[i * 6 + 1];
			}
		}
		int w = maxX - minX + 1;
		int h = maxY - minY + 1;
		// Example: x values from 2 to 14 give w = 13, so the scroll step becomes 18.
		if (w > 10 || h > 10) {
			stepSize = 18;
		} else {
			stepSize = 12;
		}
		
		// The cell size is the smaller of the width fit and the height fit, capped at 20. Example:
		// width 176 with w = 13 gives 13, viewHeight 170 with h = 8 gives 21, so 13 is used.
		cellSize = GameContext.screenWidth / w;
		if (cellSize > viewHeight / h) {
			cellSize = viewHeight / h;
		}
		cellSize = cellSize > 20 ? 20 : cellSize;
		// Below 5 pixels the map stays unzoomed at the base size, and false is returned.
		if (cellSize < 5) {
			overviewMode = false;
			cellSize = baseCellSize;
			return false;
		} else {
			offsetX = GameContext.screenWidth / 2 - w * cellSize / 2;
			// Vertical centering uses the screen height minus one font line, not viewHeight.
			offsetY = (GameContext.screenHeight - GameContext.fontHeight) / 2
					- h * cellSize / 2;
			overviewMode = true;
			return true;
		}
	}

	private void moveCursor(boolean up) {
		// Up from the top row jumps to the last cell; down from the bottom row jumps to the first.
		if (cellData[cursor * 6 + 1] == minY && up) {
			cursor = cellCount - 1;
			return;
		} else if (cellData[cursor * 6 + 1] == maxY && !up) {
			cursor = 0;
			return;
		}
		// The scan walks the list from the cursor toward its start (up) or end (down). It keeps
		// the nearest cell by squared grid distance that lies on a different row; on ties the
		// first one found wins. If no cell qualifies, the cursor falls to cell 0.
		int bestCursor = 0;
		int bestDistance = 10000;
		int[] distances = new int[cellCount];
		for (int i = 0; i < cellCount; i++) {
			distances[i] = (cellData[i * 6] - cellData[cursor * 6])
					* (cellData[i * 6] - cellData[cursor * 6])
					+ (cellData[i * 6 + 1] - cellData[cursor * 6 + 1])
					* (cellData[i * 6 + 1] - cellData[cursor * 6 + 1]);
		}
		for (int i = cursor + (up ? -1 : 1); i >= 0 && i < cellCount; i +=
				up ? -1 : 1) {
			if (bestDistance > distances[i]
					&& cellData[i * 6 + 1] != cellData[cursor * 6 + 1]) {
				bestCursor = i;
				bestDistance = distances[i];
			}
		}
		cursor = bestCursor;
	}

	private static void drawSprite(Graphics g, int x, int y, int index) {
		// Frames are 16x16 side by side, and the clip exposes only frame index, so callers reset
		// the clip afterwards.
		g.setClip(x, y, 16, 16);
		g.drawImage(sprites, x - index * 16, y,
				Graphics.LEFT | Graphics.TOP);
	}
	
	public final void paint(Graphics g) {
		GameContext.instance.drawTiled(g, "tou5", 0, 0, GameContext.screenWidth,
				GameContext.screenHeight);
		g.setClip(0, 0, GameContext.screenWidth, GameContext.screenHeight);
		// 绘制线
		g.setColor(0xffffff);
		for (int i = 0; i < edgeData.length / 4; i++) {
			// Lines join points a third of a cell in from each cell's top-left corner.
			int x1 = cellSize * (edgeData[i * 4] - minX) + cellSize / 3;
			int y1 = cellSize * (edgeData[i * 4 + 1] - minY) + cellSize / 3;
			int x2 = cellSize * (edgeData[i * 4 + 2] - minX) + cellSize / 3;
			int y2 = cellSize * (edgeData[i * 4 + 3] - minY) + cellSize / 3;
			g.drawLine(offsetX + x1, offsetY + y1, offsetX + x2, offsetY + y2);
		}
		// 绘制点
		for (int i = 0; i < cellCount; i++) {
			// Flag value 4 overrides the color with gray.
			if ((cellData[i * 6 + 2] & 4) > 0) {
				g.setColor(0xc0c0c0);
			} else {
				g.setColor(colors[cellData[i * 6 + 3] & 0xf]);
			}
			int x = cellSize * (cellData[i * 6] - minX) + offsetX;
			int y = cellSize * (cellData[i * 6 + 1] - minY) + offsetY;
			g.fillRect(x, y, cellSize * 3 / 4, cellSize * 3 / 4);
			g.setColor(0);
			g.drawRect(x, y, cellSize * 3 / 4, cellSize * 3 / 4);
			if ((cellData[i * 6 + 2] & 1) > 0) {
				drawSprite(g, x + cellSize / 2, y + cellSize / 2, 1);
				g.setClip(0, 0, GameContext.screenWidth, GameContext.screenHeight);
			}
			if (!overviewMode) {
				g.setColor(0x0);
				// Names longer than two characters wrap after the second one onto a second line,
				// one font height lower.
				if (cellNames[i].length() < 3) {
					g.drawString(cellNames[i], x, y,
						Graphics.LEFT | Graphics.TOP);
				} else {
					g.drawString(cellNames[i].substring(0, 2), x, y,
							Graphics.LEFT | Graphics.TOP);
					g.drawString(cellNames[i].substring(2), x, y + GameContext.fontHeight,
							Graphics.LEFT | Graphics.TOP);
				}
			}
		}
		// 绘制当前点
		int px = cellSize * (cellData[cursor * 6] - minX) + offsetX;
		int py = cellSize * (cellData[cursor * 6 + 1] - minY) + offsetY;
		// The cursor frame blinks: it shows on 3 of every 5 frames.
		if (GameContext.frameCounter % 5 < 3) {
			g.setClip(0, 0, GameContext.screenWidth, GameContext.screenHeight);
			g.setColor(0xa0ffa0);
			g.drawRect(px - 2, py - 2, cellSize * 3 / 4 + 4, cellSize * 3 / 4 + 4);
			g.drawRect(px - 3, py - 3, cellSize * 3 / 4 + 6, cellSize * 3 / 4 + 6);
		}
		// 非鸟瞰模式下随当前点移动视口。
		if (!overviewMode) {
			if (px < 0) {
				offsetX += stepSize;
			} else if (px + cellSize > GameContext.screenWidth) {
				offsetX -= stepSize;
			}
			if (py < GameContext.fontHeight) {
				offsetY += stepSize;
			} else if (py + cellSize > GameContext.fontHeight + viewHeight) {
				offsetY -= stepSize;
			}
		}		
		// 绘起点终点

		if (startIndex >= 0) {
			int sx = cellSize * (cellData[startIndex * 6] - minX) + offsetX;
			int sy = cellSize * (cellData[startIndex * 6 + 1] - minY) + offsetY;
			// The start marker sits left of its cell, the exit marker above and to the right.
			drawSprite(g, sx + cellSize / 4 - 12, sy + cellSize / 2, 0);
		}
		if (exitIndex >= 0) {
			int ex = cellSize * (cellData[exitIndex * 6] - minX) + offsetX;
			int ey = cellSize * (cellData[exitIndex * 6 + 1] - minY) + offsetY;
			drawSprite(g, ex + cellSize / 2, ey + cellSize / 2 - 8, 2);
		}
		g.setClip(0, 0, GameContext.screenWidth, GameContext.screenHeight);

		// 绘制地图名
		g.setColor(0);
		// The black copy one pixel down-right gives the white text a shadow.
		g.drawString(title, 1, 1, Graphics.LEFT | Graphics.TOP);
		g.setColor(0xffffff);
		g.drawString(title, 0, 0, Graphics.LEFT | Graphics.TOP);

		if (overviewMode) {
			int y = GameContext.screenHeight - GameContext.fontHeight - 2;
			g.setColor(0);
			g.drawString(cellNames[cursor], GameContext.screenWidth / 2 + 1, y + 1,
					Graphics.HCENTER | Graphics.TOP);
			g.setColor(0xffffff);
			g.drawString(cellNames[cursor], GameContext.screenWidth / 2, y,
					Graphics.HCENTER | Graphics.TOP);
		}
		
		// 绘制底部的操作条
		if (menu == null) {
			GameContext.instance.drawTitleBar(g, "选择", "退出", false);
		}
		
		drawSprite(g, GameContext.screenWidth - 24, 8, 4);
	}


	public String title;
	/**
	 * loadMap sets these; -1 means that marker is not drawn.
	 */
	public int startIndex;
	public int exitIndex;
}
