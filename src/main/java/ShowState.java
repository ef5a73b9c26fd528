/*
 * Runs the tile map screen: it reads a binary map record into tilesets, tile frame tables, overlay
 * records, trigger records and four bytes per cell, and keeps a list of BattlePerson actors on
 * that grid. Queued input reaches handleCommands, which sends byte arrays to parsePacket and
 * strings to handleCommand. Those handlers load maps through applyMapData, add, move or remove
 * actors, patch cells, or fill the story queue that advanceScript plays back. handleKey runs once
 * per frame to advance the story, step the actors and turn keys into movement or outgoing
 * commands. paint then draws the double-buffered map, the sorted actors, names, bubbles, a clock
 * and a wait bar. Much state is shared with GameContext statics such as inputLocked, barTimer and
 * frameCounter. Nothing map-related is drawn until renderView has built mapImage, through centerOn
 * or the combat command.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShowState implements ScreenLayer {
   /**
    * Shared across instances; the constructor seeds lastKillFrame with -200 and killCycle with 134
    * only while lastKillFrame is still 0, so later instances keep their values.
    */
   public static int lastKillFrame;
   /**
    * The killcycle command sets this to its number times 1000 / 150 with integer division, so an
    * argument of 20 gives 20000 / 150 = 133.
    */
   public static int killCycle;
   /**
    * Map width in 16-pixel cells, read from header byte 18. Each cell owns four bytes in cellData.
    */
   public byte mapCols;
   public byte mapRows;
   /**
    * Pixel size of the visible map area: the map's pixel width, capped at the screen width.
    */
   public int viewWidth;
   public int viewHeight;
   /**
    * BattlePerson entries. Ids below 1000 are stepped and can follow the camera in handleKey,
    * while ids of 1000 and above are the ones isActorAt reacts to.
    */
   public Vector actors;
   /**
    * Id of the actor that arrow keys move and the camera follows, set by the walk and follow
    * commands.
    */
   public short playerId;
   /**
    * Written only by the setexp command, which reads slots in the order A, C, B and then colors A,
    * C, B; a color of 0 falls back to these initial values.
    */
   public static byte expSlotA = 0;
   public static int expColorA = 0xFF;
   public static byte expSlotB = 0;
   public static int expColorB = 0xFF;
   public static byte expSlotC = 0;
   public static int expColorC = 0xFF0000;
   /**
    * Frame number after which a held direction is repeated; -1 means no repeat is pending.
    * handleKey sets it to the current frame after a keyed move.
    */
   public volatile int nextActionFrame;
   /**
    * Back buffer for scrollView; it swaps with mapImage each time the view moves, so the two
    * images trade roles.
    */
   public Image mapImageBack;
   public Graphics mapGraphicsBack;
   /**
    * Rendered map for the current view. It stays null after a map load until renderView creates
    * it, and paint skips the map while it is null.
    */
   public Image mapImage;
   public Graphics mapGraphics;
   /**
    * 0 lets arrow keys move the focus actor; follow sets -3 and stop sets -4, and applyMapData
    * keeps -4 across map loads but resets other values to 0.
    */
   public byte moveState;
   public int monsterCount;
   /**
    * Read cursor into the packet being parsed; readVarInt and readString move it past what they
    * consume.
    */
   public int parsePos;
   public boolean birdMode;
   /**
    * Seven ints: [0] is the flight direction (2 flies leftwards, 3 rightwards), then one triple
    * per bird of active flag, x and y at indexes 1-3 and 4-6.
    */
   public int[] birdState;
   public String birdType;
   /**
    * Top-left pixel of the view in map coordinates, clamped by setView.
    */
   public int viewX;
   public int viewY;
   /**
    * View origin that mapImage was last rendered for; scrollView compares it with viewX and viewY
    * to find which strips need redrawing.
    */
   public int lastViewX;
   public int lastViewY;
   /**
    * Up to 15 tilesets, since the count is the low nibble of header byte 2. A cell whose low
    * nibble is below 15 draws from the tileset with that index.
    */
   public TileImage[] tilesets;
   /**
    * 24 shared sheets of 16 frames each, 16 pixels wide, so frame n is in sheet n / 16 at x offset
    * 16 * (n % 16); that covers frames 0-383, which is why 384 marks the switch to
    * tileImagesExtra.
    */
   public static Image[] tileImages;
   /**
    * Per tile of the fixed table: the number of extra animation frames (0 means static) and, in
    * tileFrameStart, the first frame index.
    */
   public byte[] tileFrameCount;
   public short[] tileFrameStart;
   public Image[] tileImagesExtra;
   /**
    * 12 bytes per overlay: byte 0 indexes the image in overlayImages, bytes 4-7 hold x and y as
    * 16-bit little-endian pixels, 8-9 width and height, 10 the visible flag, 11 the id that hide,
    * show and anim look up.
    */
   public byte[] overlayRecords;
   /**
    * Alternating (Integer offset, Image) pairs, so images sit at odd indexes and an image shared
    * by several overlays is decoded only once.
    */
   public Vector overlayImages;
   /**
    * Four bytes per trigger: column, row, then a 16-bit little-endian trigger value.
    */
   public byte[] triggerRecords;
   /**
    * Four bytes per cell in row-major order: byte 0 low nibble tileset (15 means use the tile
    * table) and high nibble ground height, byte 1 base tile, byte 2 overlay tile (255 means none),
    * byte 3 flags where bit 128 draws the overlay above actors.
    */
   public byte[] cellData;
   /**
    * Two-byte (column, row) arrays for cells that paint redraws every frame so their tiles can
    * animate.
    */
   public Vector animatedCells;
   /**
    * Overlay id, mode (0 steps, anything else jumps), target x and target y from the anim command.
    * paint applies it once per frame.
    */
   public int[] animParams;
   /**
    * Cached actor for playerId. It is looked up again lazily wherever it is still null.
    */
   public BattlePerson focusActor;
   /**
    * Left margin that centres a map narrower than the screen. The shake script step also moves it
    * temporarily.
    */
   public int offsetX;
   public int offsetY;
   /**
    * Non-null while a story plays: lines starting with <a> are queued here, and handleKey then
    * swallows every key.
    */
   public Vector storyQueue;
   /**
    * Current story step: [0] is the kind (1 shake, 2 pan, 3 popup wait, 4 wait, 5 set by the a
    * op), [1] usually a countdown, and [2] and [3] targets. advanceScript has no branch for kind
    * 5, so that step lasts until renderView clears the field.
    */
   public int[] scriptState;
   /**
    * Optional argument appended to the storyend command when the queue runs out.
    */
   public String storyEnd;
   public Image bubbleIcon;
   /**
    * Name of an image that paint tiles over the whole screen, built as "tou" plus one character by
    * the t script op.
    */
   public String captionName;
   /**
    * -1 when idle. The wait command sets it to seconds * 10, paint decrements it once per frame,
    * and when it reaches 0 paint sends pendingScript. waitTotal keeps the start value for the
    * progress bar.
    */
   public static int waitCounter = -1;
   public static int waitTotal;
   public String pendingScript;
   public String waitText;
   /**
    * When clockVisible is set and clockTime is non-zero, paint draws clockTime as HH:MM in the
    * GMT+8 zone.
    */
   public static boolean clockVisible;
   public static long clockTime;
   private static Calendar calendar;
   private static Date clockDate;

   public ShowState() {
      // Seven slots, the layout drawBirds indexes.
      this.birdState = new int[7];
      this.actors = new Vector();
      this.animatedCells = new Vector();
      // lastKillFrame is 0 only before any instance has seeded it, so the defaults are applied
      // once per run.
      if (lastKillFrame == 0) {
         killCycle = 134;
         lastKillFrame = -200;
      }

      calendar = Calendar.getInstance();
      clockDate = new Date();
      // The clock uses a fixed GMT+8 zone instead of the device's zone.
      calendar.setTimeZone(TimeZone.getTimeZone("GMT+8"));
   }

   /**
    * Loads /d/0.dat through /d/23.dat only on the first call; the array is static, so later maps
    * reuse the decoded sheets.
    */
   private static void loadTiles() {
      if (tileImages == null) {
         tileImages = new Image[24];

         for(int i = 0; i < 24; ++i) {
            byte[] tileData;
            // Each buffer goes to GameContext.encodeBytes together with the low byte of its length
            // before Image.createImage decodes it.
            GameContext.encodeBytes(tileData = GameContext.readResource("/d/" + i + ".dat"), (byte)(tileData.length & 255));
            tileImages[i] = Image.createImage(tileData, 0, tileData.length);
         }
      }

   }

   /**
    * Header fields are 16-bit little-endian: tileset count in the low nibble of byte 2, tileset
    * table at 4-5, tile count at 6 and tile table at 8-9, overlay count at 10 and table at 12-13,
    * trigger count at 14 and table at 16-17, columns at 18 and rows at 19, cells from byte 20.
    */
   private void loadMap(byte[] data) {
      loadTiles();
      // Actors and animated cells from the previous map are dropped before the new tables are
      // built.
      this.actors.removeAllElements();
      this.animatedCells.removeAllElements();
      this.overlayRecords = new byte[0];
      this.overlayImages = null;
      int tilesetCount = data[2] & 15;
      int tilesetTable = (data[4] & 255) + ((data[5] & 255) << 8);
      this.tilesets = new TileImage[tilesetCount];

      for(int i = 0; i < tilesetCount; ++i) {
         // Each tileset entry is four bytes: a 16-bit offset into this record and a 16-bit length.
         int offset = (data[tilesetTable + 4 * i] & 255) + ((data[tilesetTable + 4 * i + 1] & 255) << 8);
         int length = (data[tilesetTable + 4 * i + 2] & 255) + ((data[tilesetTable + 4 * i + 3] & 255) << 8);
         if (offset == 0) {
            // an offset of 0 means the tileset lives in its own resource file
            byte[] external = GameContext.readResource("/d/" + length + ".tij");
            // The external tileset data starts after the file's first two bytes.
            this.tilesets[i] = new TileImage(external, 2, external.length - 2);
         } else {
            this.tilesets[i] = new TileImage(data, offset, length);
         }
      }

      // Tile table entries are three bytes: the frame count, then the 16-bit first frame.
      int tileCount = data[6] & 255;
      int tileTable = (data[8] & 255) + ((data[9] & 255) << 8);
      this.tileFrameCount = new byte[tileCount];
      this.tileFrameStart = new short[tileCount];
      short maxStart = 0;

      for(int i = 0; i < tileCount; ++i) {
         this.tileFrameCount[i] = data[tileTable + 3 * i];
         this.tileFrameStart[i] = (short)(data[tileTable + 3 * i + 1] & 255);
         this.tileFrameStart[i] += (data[tileTable + 3 * i + 2] & 255) << 8;
         if (this.tileFrameStart[i] > maxStart) {
            maxStart = this.tileFrameStart[i];
         }
      }

      // For example, a largest start of 400 spans 400 - 384 + 1 = 17 frames, and 17 / 16 = 1 with
      // remainder 1, so two extra sheets are loaded.
      if (maxStart >= 384) {
         // frames from 384 on come from sheets embedded in the map data
         int sheetCount = (maxStart - 384 + 1) / 16;
         if ((maxStart - 384 + 1) % 16 != 0) {
            ++sheetCount;
         }

         this.tileImagesExtra = new Image[sheetCount];
         // The sheet table sits right after the tile table, four bytes per sheet: offset and
         // length.
         int sheetTable = tileTable + tileCount * 3;

         for(int i = 0; i < sheetCount; ++i) {
            int offset = (data[sheetTable + 4 * i] & 255) + ((data[sheetTable + 4 * i + 1] & 255) << 8);
            int length = (data[sheetTable + 4 * i + 2] & 255) + ((data[sheetTable + 4 * i + 3] & 255) << 8);
            this.tileImagesExtra[i] = Image.createImage(data, offset, length);
         }
      } else {
         this.tileImagesExtra = null;
      }

      int overlayCount = data[10] & 255;
      if (overlayCount > 0) {
         this.overlayImages = new Vector();
         int overlayTable = (data[12] & 255) + ((data[13] & 255) << 8);
         this.overlayRecords = new byte[overlayCount * 12];
         // The raw records are copied whole. Bytes 0-3 held the image offset and length, and byte
         // 0 is then overwritten with the image index.
         System.arraycopy(data, overlayTable, this.overlayRecords, 0, this.overlayRecords.length);

         for(int i = 0; i < overlayCount; ++i) {
            int imageOffset = (data[overlayTable + 12 * i] & 255) + ((data[overlayTable + 12 * i + 1] & 255) << 8);
            int imageLength = (data[overlayTable + 12 * i + 2] & 255) + ((data[overlayTable + 12 * i + 3] & 255) << 8);
            boolean found = false;

            // overlayImages holds pairs of (offset, image); reuse an image already decoded
            for(int j = 0; j < this.overlayImages.size(); j += 2) {
               if (imageOffset == ((Integer)this.overlayImages.elementAt(j)).intValue()) {
                  // j points at the stored offset, so j + 1 is the slot of the image that was
                  // already decoded.
                  this.overlayRecords[i * 12] = (byte)(j + 1);
                  found = true;
                  break;
               }
            }

            if (!found) {
               this.overlayImages.addElement(new Integer(imageOffset));
               this.overlayImages.addElement(Image.createImage(data, imageOffset, imageLength));
               // The image just added is the last element, so this index is odd, as in the shared
               // case.
               this.overlayRecords[i * 12] = (byte)(this.overlayImages.size() - 1);
            }
         }
      }

      int triggerCount = data[14] & 255;
      int triggerTable = (data[16] & 255) + ((data[17] & 255) << 8);
      this.triggerRecords = new byte[triggerCount * 4];
      // Triggers are copied as they are; parsePacket type 29 may later update or grow this array.
      System.arraycopy(data, triggerTable, this.triggerRecords, 0, this.triggerRecords.length);
      this.mapCols = data[18];
      this.mapRows = data[19];
      this.cellData = new byte[this.mapCols * this.mapRows * 4];
      System.arraycopy(data, 20, this.cellData, 0, this.cellData.length);

      // A cell is listed at most once, because each hit continues: when its tileset has more than
      // one frame, when its tile-table tile has frames and bit 128 is clear, or when its overlay
      // tile has frames and bit 128 is clear. Bit-128 overlays are redrawn every paint by
      // drawForegroundOverlays anyway.
      for(int row = 0; row < this.mapRows; ++row) {
         for(int col = 0; col < this.mapCols; ++col) {
            int cell = (row * this.mapCols + col) * 4;
            int tileset;
            if ((tileset = this.cellData[cell] & 15) < 15) {
               if (this.tilesets[tileset].frameCount > 1) {
                  this.animatedCells.addElement(new byte[]{(byte)col, (byte)row});
                  continue;
               }
            } else {
               int tile;
               if ((tile = this.cellData[cell + 1] & 255) < 255 && (this.cellData[cell + 3] & 128) == 0 && this.tileFrameCount[tile] > 0) {
                  this.animatedCells.addElement(new byte[]{(byte)col, (byte)row});
                  continue;
               }
            }

            int overlayTile;
            if ((overlayTile = this.cellData[cell + 2] & 255) < 255 && (this.cellData[cell + 3] & 128) == 0 && this.tileFrameCount[overlayTile] > 0) {
               this.animatedCells.addElement(new byte[]{(byte)col, (byte)row});
            }
         }
      }

      // For example, 30 columns on a 240-pixel screen give 480 pixels, so the view is 240 wide
      // with offset 0; 10 columns give 160 pixels and offsetX (240 - 160) / 2 = 40.
      this.viewWidth = 16 * this.mapCols > GameContext.screenWidth ? GameContext.screenWidth : 16 * this.mapCols;
      this.viewHeight = 16 * this.mapRows > GameContext.screenHeight ? GameContext.screenHeight : 16 * this.mapRows;
      if (16 * this.mapCols < GameContext.screenWidth) {
         this.offsetX = (GameContext.screenWidth - 16 * this.mapCols) / 2;
      } else {
         this.offsetX = 0;
      }

      if (16 * this.mapRows < GameContext.screenHeight) {
         this.offsetY = (GameContext.screenHeight - 16 * this.mapRows) / 2;
      } else {
         this.offsetY = 0;
      }

      // The whole screen is cleared to white, so no stale pixels remain around a centred map.
      GameContext.screenGraphics.setFont(GameContext.font);
      GameContext.screenGraphics.setClip(0, 0, GameContext.screenWidth, GameContext.screenHeight);
      GameContext.screenGraphics.setColor(16777215);
      GameContext.screenGraphics.fillRect(0, 0, GameContext.screenWidth, GameContext.screenHeight);
   }

   /**
    * Called once per frame with a key code; -1000 means no key or a key already consumed, and that
    * value is returned when this method uses the key. The story goes first, then actor stepping,
    * then key handling, and then the repeat for held keys.
    */
   public final int handleKey(int key) {
      if (this.storyQueue != null) {
         // A negative result means the story queue has finished and storyend has been sent.
         if (this.advanceScript() < 0) {
            this.storyQueue = null;
            this.bubbleIcon = null;
         }

         // While a story runs, keys are swallowed.
         key = -1000;
      }

      for(int i = 0; i < this.actors.size(); ++i) {
         BattlePerson actor;
         // Walking actors advance through stepMoves; a result of 2 makes stepActor move one
         // half-cell toward the target. Positions are in half-cells, so the pixel position is posX
         // * 8.
         if ((actor = (BattlePerson)this.actors.elementAt(i)).npcId < 1000) {
            if (actor.stepMoves(this) == 2) {
               this.stepActor(actor);
            }

            // The camera tracks the player unless a story is steering the view.
            if (actor.npcId == this.playerId && this.storyQueue == null) {
               this.setView(actor.posX * 8 - this.viewWidth / 2, actor.posY * 8 - this.viewHeight / 2);
            }
         } else if (actor.locked && GameContext.frameCounter % 40 == 0) {
            actor.facing = (byte)(Math.abs(GameContext.random.nextInt() % 4) * 2);
         }
      }

      if (key != -1000) {
         int mapped = GameContext.mapKeyCode(key);
         // With input locked, the fixed notice is queued only when no menu screen is open.
         if (GameContext.inputLocked) {
            if (GameContext.menu.screenStack.size() == 0) {
               GameContext.outgoingMessages.addElement("<pmg>你现在还不能走动");
            }
         } else {
            int digit;
            // digit is the offset from KEY_NUM0. Digits 0, 1, 3, 7 and 9 go to the final branch
            // and send their digit. 5 sends a command of its own, codes -21 and -22 have their own
            // commands, and anything else that maps to a direction moves the player.
            if ((digit = key - Canvas.KEY_NUM0) != 0 && digit != 1 && digit != 3 && digit != 7 && digit != 9) {
               if (digit == 5) {
                  if (GameContext.menu.screenStack.size() == 0) {
                     GameContext.sendCommand("~" + digit);
                  }
               } else if (key == -21) {
                  if (GameContext.menu.screenStack.size() == 0) {
                     GameContext.sendCommand("\u001c1");
                  }
               } else if (key == -22) {
                  if (GameContext.menu.screenStack.size() == 0) {
                     String setting;
                     // With no #rset setting, or one starting with '0', the same command is sent;
                     // any other value sends "m5 2".
                     if ((setting = GameContext.getSetting("#rset")) == null) {
                        GameContext.sendCommand("\u001c0");
                     } else if (setting.charAt(0) == '0') {
                        GameContext.sendCommand("\u001c0");
                     } else {
                        GameContext.sendCommand("m5 2");
                     }
                  }
               } else if (mapped == Canvas.UP || mapped == Canvas.DOWN || mapped == Canvas.LEFT || mapped == Canvas.RIGHT) {
                  if (GameContext.menu.screenStack.size() == 0) {
                     if (this.focusActor == null) {
                        this.focusActor = this.findActor(this.playerId);
                     }

                     // A move starts only when the focus actor is active, moveState is 0 and the
                     // actor is not in the middle of a step, meaning its position equals its
                     // target.
                     if (this.focusActor != null && this.focusActor.active && this.moveState == 0 && this.focusActor.posX == this.focusActor.targetX && this.focusActor.posY == this.focusActor.targetY) {
                        this.focusActor.tryMove(mapped, this, true, GameContext.keyHeld);
                        // Records the move frame so the repeat logic below can continue it.
                        this.nextActionFrame = GameContext.frameCounter;
                     }
                  }
               }
            } else if (GameContext.menu.screenStack.size() == 0) {
               GameContext.sendCommand("\u001c" + String.valueOf(digit));
            }

            // Once input is unlocked, the key counts as consumed even if no branch acted on it.
            key = -1000;
         }
      }

      // After the key is released and the recorded frame has passed, the repeat ends with one more
      // stepMoves call.
      if (!GameContext.keyHeld && this.nextActionFrame > 0 && GameContext.frameCounter > this.nextActionFrame) {
         this.nextActionFrame = -1;
         if (this.focusActor != null) {
            this.focusActor.stepMoves(this);
         }

         key = -1000;
      }

      // Repeat for a held direction: more than one frame after the last move, and only when the
      // focus actor stands on a whole cell (even half-cell coordinates), it tries to move again in
      // its current direction.
      if (this.nextActionFrame > 0 && this.moveState == 0) {
         if (GameContext.inputLocked) {
            this.nextActionFrame = -1;
         } else if (GameContext.frameCounter > this.nextActionFrame + 1) {
            if (this.focusActor == null) {
               this.focusActor = this.findActor(this.playerId);
            }

            if (this.focusActor != null && this.focusActor.posX % 2 == 0 && this.focusActor.posY % 2 == 0) {
               this.focusActor.tryMove(this.focusActor.direction, this, true, false);
            }
         }
      }

      return key;
   }

   /**
    * Draws in screen order. The bordered frame and translation for a centred map come first, then
    * the map buffer, animated cells, overlays, actors, foreground overlays, names, birds and the
    * overlay animation. After the translation is undone it draws the blinking story icon, the
    * caption, the clock, the wait bar and the speech bubbles.
    */
   public final void paint(Graphics gc) {
      if (this.offsetX != 0 || this.offsetY != 0) {
         GameContext.clearScreen(gc);
         // The frame is drawn 4 pixels outside the map area.
         GameContext.instance.drawFrame2(gc, this.offsetX - 4, this.offsetY - 4, GameContext.screenWidth - this.offsetX + 4, GameContext.screenHeight - this.offsetY + 4);
         gc.translate(this.offsetX, this.offsetY);
      }

      // One extra cell on each side covers partly visible edge cells. For example, viewX 40 and
      // width 240 give columns 40 / 16 - 1 = 1 through 280 / 16 + 1 = 18.
      int startCol = this.viewX / 16 - 1;
      int endCol = (this.viewX + this.viewWidth) / 16 + 1;
      int startRow = this.viewY / 16 - 1;
      int endRow = (this.viewY + this.viewHeight) / 16 + 1;
      this.scrollView(gc, startCol, endCol, startRow, endRow);
      this.redrawAnimatedCells(gc);
      if (this.overlayRecords != null) {
         this.drawOverlays(gc);
      }

      // Actors with a larger posY are drawn later, so actors lower on the screen overlap those
      // above them.
      sortByY(this.actors);

      for(int i = 0; i < this.actors.size(); ++i) {
         BattlePerson actor = (BattlePerson)this.actors.elementAt(i);
         int px = actor.posX * 8 - this.viewX;
         int py = actor.posY * 8 - this.viewY;
         // Culls actors outside the view; the top test is py >= 0, so an actor whose position is
         // above the view is not drawn.
         if (px >= -actor.spriteWidth && px <= this.viewWidth && py >= 0 && py <= this.viewHeight) {
            this.drawActorSprite(gc, actor, px, py);
         }
      }

      // Cells with flag bit 128 get their overlay drawn after the actors, so it covers them.
      this.drawForegroundOverlays(gc, startCol, endCol, startRow, endRow);
      // frameSkip below 3 also picks which name line drawActorName uses; otherwise only the focus
      // actor's name is drawn.
      if (GameContext.frameSkip < 3) {
         for(int i = 0; i < this.actors.size(); ++i) {
            BattlePerson actor = (BattlePerson)this.actors.elementAt(i);
            int px = actor.posX * 8 - this.viewX;
            int py = actor.posY * 8 - this.viewY;
            if (px >= -actor.spriteWidth && px <= this.viewWidth && py >= 0 && py <= this.viewHeight && actor.active && actor.lines != null) {
               this.drawActorName(gc, actor, px, py);
            }
         }
      } else if (this.focusActor != null) {
         int px = this.focusActor.posX * 8 - this.viewX;
         int py = this.focusActor.posY * 8 - this.viewY;
         this.drawActorName(gc, this.focusActor, px, py);
      }

      if (this.birdMode) {
         this.drawBirds(gc);
      }

      if (this.animParams != null) {
         this.moveOverlay(this.animParams, false);
      }

      if (this.offsetX != 0 || this.offsetY != 0) {
         gc.translate(-this.offsetX, -this.offsetY);
      }

      // frameCounter / 3 % 2 shows the icon for three frames and hides it for the next three.
      if (this.storyQueue != null && GameContext.frameCounter / 3 % 2 == 0) {
         gc.setClip(GameContext.screenWidth / 2 - 20, 5 + this.offsetY, 41, 20);
         gc.drawImage(this.bubbleIcon, GameContext.screenWidth / 2 - 20, 5 + this.offsetY, Graphics.TOP | Graphics.LEFT);
      }

      if (this.captionName != null) {
         GameContext.instance.drawTiled(gc, this.captionName, 0, 0, GameContext.screenWidth, GameContext.screenHeight);
      }

      // Hours and minutes are zero-padded, so 9:05 is drawn as 09:05.
      if (clockVisible && clockTime != 0L) {
         clockDate.setTime(clockTime);
         calendar.setTime(clockDate);
         StringBuffer clockText = new StringBuffer();
         int hour;
         if ((hour = calendar.get(Calendar.HOUR_OF_DAY)) < 10) {
            clockText.append(0);
         }

         clockText.append(hour);
         clockText.append(":");
         int minute;
         if ((minute = calendar.get(Calendar.MINUTE)) < 10) {
            clockText.append(0);
         }

         clockText.append(minute);
         GameContext.drawOutlinedText(gc, GameContext.screenWidth - 50, 5, clockText.toString(), Graphics.TOP | Graphics.LEFT);
      }

      // A '*' in waitText is replaced by the remaining seconds, waitCounter / 10 + 1; for example,
      // 35 ticks show 4.
      if (waitCounter > 0) {
         StringBuffer waitLine = new StringBuffer(this.waitText);
         int marker;
         if ((marker = this.waitText.indexOf("*")) != -1) {
            waitLine.deleteCharAt(marker);
            waitLine.insert(marker, waitCounter / 10 + 1);
         }

         GameContext.instance.drawTiled(gc, "tou7", 0, GameContext.screenHeight * 3 / 4 - 20, GameContext.screenWidth, 25);
         gc.setColor(0);
         gc.drawString(waitLine.toString(), GameContext.screenWidth / 2 + 1, GameContext.screenHeight * 3 / 4 - 2, Graphics.BOTTOM | Graphics.HCENTER);
         gc.setColor(16777215);
         gc.drawString(waitLine.toString(), GameContext.screenWidth / 2, GameContext.screenHeight * 3 / 4 - 3, Graphics.BOTTOM | Graphics.HCENTER);
         gc.drawImage(GameContext.loadImage("jd0"), GameContext.screenWidth / 2, GameContext.screenHeight * 3 / 4, Graphics.BOTTOM | Graphics.HCENTER);
         // The clip reveals the filled bar in proportion to the time used: with waitTotal 50 and
         // waitCounter 25, (50 - 25) * 87 / 50 = 43 of 87 pixels.
         gc.setClip(GameContext.screenWidth / 2 - 43, 0, (waitTotal - waitCounter) * 87 / waitTotal, GameContext.screenHeight);
         gc.drawImage(GameContext.loadImage("jd1"), GameContext.screenWidth / 2, GameContext.screenHeight * 3 / 4, Graphics.BOTTOM | Graphics.HCENTER);
         // The countdown is tied to the paint rate, one tick per painted frame.
         --waitCounter;
      } else if (this.pendingScript != null) {
         waitCounter = -1;
         GameContext.sendCommand(this.pendingScript);
         GameContext.inputLocked = false;
         this.waitText = null;
         this.pendingScript = null;
      }

      for(int i = 0; i < this.actors.size(); ++i) {
         BattlePerson actor = (BattlePerson)this.actors.elementAt(i);
         // Screen coordinates here include the centring offset because the translation has been
         // removed; py is the top of the sprite.
         int px = actor.posX * 8 - this.viewX + this.offsetX;
         int py = actor.posY * 8 - this.viewY + this.offsetY - actor.spriteHeight;
         if (px >= -actor.spriteWidth && px <= this.viewWidth && py >= 0 && py <= this.viewHeight) {
            if (actor.parts != null && actor.bubbleTimer > 0) {
               int bubbleX;
               // The bubble is centred on the actor and kept between x 5 and screenWidth minus its
               // width minus 9.
               if ((bubbleX = px - actor.parts[0].lineWidth / 2 + 8) < 5) {
                  bubbleX = 5;
               }

               if (bubbleX > GameContext.screenWidth - actor.parts[0].lineWidth - 9) {
                  bubbleX = GameContext.screenWidth - actor.parts[0].lineWidth - 9;
               }

               --actor.bubbleTimer;
               int lift = 0;
               FrameImage labelSprite;
               // lift is the negated labelLift, so the box's vertical position moves by labelLift
               // pixels when the actor's label sprite loads.
               if (actor.label != null && (labelSprite = BattlePerson.loadEntry(actor.label)) != null) {
                  lift = 0 - actor.labelLift;
               }

               gc.setClip(0, 0, GameContext.screenWidth, GameContext.screenHeight);
               int boxHeight;
               // A single part uses its own line height; two parts use a fixed two lines of
               // fontHeight + 4.
               if (actor.parts[1] == null) {
                  boxHeight = actor.parts[0].lineHeight;
               } else {
                  boxHeight = (GameContext.fontHeight + 4) * 2;
               }

               gc.setColor(16777215);
               gc.fillRoundRect(bubbleX - 4, py - lift - boxHeight - 4, actor.parts[0].lineWidth + 8, boxHeight + 4, 8, 8);
               gc.setColor(0);
               gc.drawRoundRect(bubbleX - 4, py - lift - boxHeight - 4, actor.parts[0].lineWidth + 8, boxHeight + 4, 8, 8);
               int lineY = 0;

               // At most two parts are drawn, stacked by their line heights, stopping at the first
               // null.
               for(int part = 0; part < 2 && actor.parts[part] != null; ++part) {
                  actor.parts[part].draw(gc, 16777215, bubbleX, py - lift - boxHeight + lineY, false);
                  lineY += actor.parts[part].lineHeight;
               }

               gc.setClip(0, 0, GameContext.screenWidth, GameContext.screenHeight);
               // The "sa" image is centred 8 pixels right of the actor's position, just under the
               // box.
               gc.drawImage(GameContext.getCachedImage("sa"), actor.posX * 8 - this.viewX + 8 + this.offsetX, py - lift, Graphics.TOP | Graphics.HCENTER);
            } else {
               // When the bubble timer has run out, the parts are dropped so the bubble is not
               // drawn again; this happens only for actors inside the view.
               actor.parts = null;
            }
         }
      }

   }

   /**
    * Processes queued entries in order. An entry is removed when its handler returns non-zero, and
    * a 0 leaves it for a later call. A negative result stops processing and is returned: -1 while
    * map data is awaited, -2 after switching to battle.
    */
   public final byte handleCommands(Vector commands) {
      // dataReady is set when parsePacket requested a map. Until both the cached key and the
      // record are present, this returns -1 and leaves every entry queued.
      if (GameContext.dataReady) {
         if (GameContext.cachedKey == null || GameContext.pendingRecord == null) {
            return -1;
         }

         this.applyMapData(GameContext.pendingRecord);
         // The downloaded record is applied first, then saved through GameContext.saveMaps and the
         // flag cleared.
         GameContext.saveMaps();
         GameContext.dataReady = false;
      }

      int i = 0;

      while(i < commands.size()) {
         Object command = commands.elementAt(i);
         byte result;
         if (command.getClass().isArray()) {
            result = this.parsePacket((byte[])command);
         } else {
            result = this.handleCommand((String)command);
         }

         if (result != 0) {
            // Removes the entry only if that index still exists.
            if (commands.size() > i) {
               commands.removeElementAt(i);
            }

            if (result < 0) {
               return result;
            }
         } else {
            ++i;
         }
      }

      return 0;
   }

   /**
    * Returns 1 when the command is used up, 0 to keep it queued and -2 after a switch to battle.
    * Unrecognised strings not starting with <r> return 0.
    */
   private byte handleCommand(String command) {
      // During a wait countdown every string command is deferred by returning 0.
      if (waitCounter > 0) {
         return 0;
      }

      // The first story line creates the queue, loads the icon and sets GameContext.initialized;
      // later lines are only appended.
      if (command.startsWith("<a>")) {
         if (this.storyQueue == null) {
            GameContext.initialized = true;
            this.storyQueue = new Vector();
            this.bubbleIcon = GameContext.loadImage("dh");
            GameContext.barTimer = -1;
         }

         this.storyQueue.addElement(command);
         return 1;
      }

      if (command.startsWith("<cid")) {
         // The id starts after the first five characters, and the checksum is the sum of its
         // character codes, so "ab" gives 97 + 98 = 195.
         GameContext.sessionId = command.substring(5);
         GameContext.sessionChecksum = 0;

         for(int i = 0; i < GameContext.sessionId.length(); ++i) {
            GameContext.sessionChecksum += GameContext.sessionId.charAt(i);
         }

         return 1;
      }

      if (command.startsWith("<r>bird")) {
         this.birdMode = true;
         this.birdState = new int[7];
         // "<r>bird" is seven characters, so anything from index 8 on names the sprite, and
         // without it "24" is used.
         if (command.length() > 8) {
            this.birdType = command.substring(8);
         } else {
            this.birdType = "24";
         }

         return 1;
      }

      if (command.equals("<r>stop")) {
         this.moveState = -4;
         return 1;
      }

      if (command.equals("<r>noenter")) {
         GameContext.inputLocked = false;
         GameContext.barTimer = -1;
         return 1;
      }

      if (command.equals("<r>cnt")) {
         GameContext.inputLocked = false;
         GameContext.barTimer = -1;
         return 1;
      }

      if (command.startsWith("<r>intros")) {
         BattlePerson.loadMessages(command);
         return 1;
      }

      if (command.startsWith("<r>npc")) {
         int colon = command.indexOf(":");
         BattlePerson actor;
         // The id lies between index 7 and the first colon. Nothing after the colon clears the
         // actor's script, and otherwise the rest becomes the script.
         if ((actor = this.findActor(Integer.parseInt(command.substring(7, colon)))) != null) {
            if (colon == command.length() - 1) {
               actor.script = null;
            } else {
               actor.script = command.substring(colon + 1);
            }
         }

         return 1;
      }

      if (command.startsWith("<r>auto")) {
         // Only a '1' at index 8 turns running on; any other character turns it off.
         if (command.charAt(8) == '1') {
            GameContext.running = true;
         } else {
            GameContext.running = false;
         }

         return 1;
      }

      // The arguments are comma separated from index 8: seconds, the script to send afterwards,
      // and the text shown with the bar. The seconds are stored as ten ticks each, and input stays
      // locked until paint finishes the countdown.
      if (command.startsWith("<r>wait")) {
         DelimitedReader.setSource(command, 8, ",");
         waitCounter = DelimitedReader.nextInt() * 10;
         waitTotal = waitCounter;
         this.pendingScript = DelimitedReader.next();
         this.waitText = DelimitedReader.next();
         GameContext.barTimer = -1;
         GameContext.inputLocked = true;
         return 1;
      }

      if (command.startsWith("<r>turn")) {
         DelimitedReader.setSource(command, 8, ",");

         String id;
         // Every listed id that exists becomes locked, so handleKey turns it randomly instead of
         // stepping it.
         while((id = DelimitedReader.next()) != null) {
            BattlePerson actor;
            if ((actor = this.findActor(Integer.parseInt(id))) != null) {
               actor.locked = true;
            }
         }

         return 1;
      }

      if (command.startsWith("<r>walk")) {
         this.playerId = (short)Integer.parseInt(command.substring(8));
         this.focusActor = this.findActor(this.playerId);
         if (this.focusActor != null) {
            // centerOn renders the full view, and this is one of the calls that creates mapImage
            // after a map load.
            this.centerOn(this.focusActor);
         }

         this.moveState = 0;
         return 1;
      }

      if (command.startsWith("<r>follow")) {
         this.playerId = (short)Integer.parseInt(command.substring(10));
         this.focusActor = this.findActor(this.playerId);
         if (this.focusActor != null) {
            this.centerOn(this.focusActor);
         }

         // Same as walk except moveState -3, which blocks keyed movement for the player in
         // handleKey.
         this.moveState = -3;
         return 1;
      }

      if (command.startsWith("<r>monster")) {
         this.monsterCount = Integer.parseInt(command.substring(11));
         return 1;
      }

      if (command.startsWith("<r>killcycle ")) {
         killCycle = Integer.parseInt(command.substring(13)) * 1000 / 150;
         return 1;
      }

      // Builds the battle backdrop from the map centred on the screen, rendered afresh with
      // renderView and with foreground overlays baked in, then draws a frame and the "tou5" tiles
      // on top. With no loaded view it uses a blank screen-sized image instead. -2 stops command
      // processing because the current scene has changed.
      if (command.startsWith("<r>combat")) {
         BattleScreen battle;
         (battle = new BattleScreen()).imageX = this.offsetX;
         battle.imageY = this.offsetY;
         GameContext.menu.title = null;
         battle.teamId = (short)Integer.parseInt(command.substring(10));
         Graphics backdrop;
         if (this.viewWidth > 0 && this.viewHeight > 0) {
            this.setView(this.mapCols / 2 * 16 - this.viewWidth / 2, this.mapRows / 2 * 16 - this.viewHeight / 2);
            this.renderView(this.viewX, this.viewY);
            // The backdrop is the same Image object as mapImage, so the drawing below also lands
            // in the map buffer.
            battle.background = this.mapImage;
            backdrop = battle.background.getGraphics();
            this.drawForegroundOverlays(backdrop, this.viewX / 16 - 1, (this.viewX + this.viewWidth) / 16 + 1, this.viewY / 16 - 1, (this.viewY + this.viewHeight) / 16 + 1);
         } else {
            this.viewWidth = GameContext.screenWidth;
            this.viewHeight = GameContext.screenHeight;
            battle.background = Image.createImage(this.viewWidth, this.viewHeight);
            backdrop = battle.background.getGraphics();
         }

         GameContext.instance.drawFrameBack(backdrop, GameContext.screenWidth / 2 - 72 - this.offsetX, GameContext.screenHeight / 2 - 49 - this.offsetY);
         GameContext.instance.drawTiled(backdrop, "tou5", 0, 0, this.viewWidth, this.viewHeight);
         GameContext.currentScene = battle;
         // Any open menu screens are cleared before the battle runs.
         GameContext.menu.screenStack.removeAllElements();
         return -2;
      }

      if (command.startsWith("<r>hide")) {
         this.setHidden(command, (byte)0);
         return 1;
      }

      if (command.startsWith("<r>show")) {
         this.setHidden(command, (byte)1);
         return 1;
      }

      if (command.startsWith("<r>anim")) {
         this.setAnim(command);
         return 1;
      }

      if (command.startsWith("<r>setexp")) {
         DelimitedReader.setSource(command, 10, ",");
         // Fields are read as slot A, slot C, slot B, color A, color C, color B.
         expSlotA = (byte)DelimitedReader.nextInt();
         expSlotC = (byte)DelimitedReader.nextInt();
         expSlotB = (byte)DelimitedReader.nextInt();
         expColorA = DelimitedReader.nextInt();
         expColorC = DelimitedReader.nextInt();
         expColorB = DelimitedReader.nextInt();
         if (expColorA == 0) {
            expColorA = 255;
         }

         if (expColorC == 0) {
            expColorC = 16711680;
         }

         if (expColorB == 0) {
            expColorB = 255;
         }
      } else if (command.startsWith("<r>")) {
         return 1;
      }

      return 0;
   }

   /**
    * Layout: bytes 0-1 give a big-endian payload length, so the array must hold at least that plus
    * 2 bytes, byte 2 is the type, and fields start at 3. Short, malformed and unknown packets
    * return 1 and are dropped; -1 means a map has been requested.
    */
   private byte parsePacket(byte[] packet) {
      if (packet.length < 3) {
         return 1;
      }

      if (packet.length < packet[0] * 256 + (packet[1] & 255) + 2) {
         return 1;
      }

      this.parsePos = 3;
      // Type 1 changes map. Byte 3 is the name length plus 128 and the name starts at byte 4; a
      // zero length byte or an empty name drops the packet.
      if (packet[2] == 1) {
         if (packet[this.parsePos] == 0 || packet.length < 7) {
            return 1;
         }

         String mapName = (new String(packet, 4, (packet[3] & 255) - 128)).trim();
         if ("".equals(mapName)) {
            return 1;
         }

         // The last two characters of the name are replaced by "sj" to form the key, so a name
         // "abcd" looks up "absj".
         String mapKey = mapName.substring(0, mapName.length() - 2) + "sj";
         byte[] mapData = null;
         // If a downloaded record is waiting it is used only when its key matches; a pending
         // record with another key leaves mapData null, so the map is requested again.
         if (GameContext.cachedKey != null && GameContext.pendingRecord != null) {
            if (mapKey.equals(GameContext.cachedKey)) {
               mapData = GameContext.pendingRecord;
               GameContext.saveMaps();
            }
         } else {
            mapData = GameContext.getCachedData(mapKey);
         }

         if (mapData == null) {
            // The request sets dataReady. The -1 removes this packet from the queue, and
            // handleCommands applies the record itself once it arrives.
            GameContext.sendCommand("#map 60 " + mapKey);
            GameContext.dataReady = true;
            GameContext.barTimer = 1;
            return -1;
         }

         BattlePerson.trimCache();
         this.applyMapData(mapData);
      } else if (packet[2] == 4) {
         // Type 4 adds actors: a string, then sprite id, facing, npc id and cell x and y as
         // varints, repeated while more than six bytes remain. Sprite ids below 10 are skipped.
         while(this.parsePos < packet.length - 6) {
            String lines = this.readString(packet, this.parsePos);
            int spriteId = this.readVarInt(packet, this.parsePos);
            byte facing = (byte)this.readVarInt(packet, this.parsePos);
            short npcId = (short)this.readVarInt(packet, this.parsePos);
            int cellX = this.readVarInt(packet, this.parsePos);
            int cellY = this.readVarInt(packet, this.parsePos);
            if (spriteId >= 10) {
               this.addActor(lines, spriteId, facing, npcId, cellX, cellY);
            }
         }
      } else if (packet[2] == 5) {
         // Type 5 skips one leading value, then reads (id, step) pairs and appends each step's
         // decimal digits to that actor's moveCommands.
         this.readVarInt(packet, this.parsePos);

         while(this.parsePos < packet.length) {
            short npcId = (short)this.readVarInt(packet, this.parsePos);
            byte step = (byte)this.readVarInt(packet, this.parsePos);
            BattlePerson actor;
            if ((actor = this.findActor(npcId)) != null) {
               if (actor.moveCommands == null) {
                  actor.moveCommands = "";
               }

               actor.moveCommands = actor.moveCommands + step;
            }
         }
      } else if (packet[2] == 6) {
         // Type 6 removes each listed id, the first match only.
         while(this.parsePos < packet.length) {
            this.removeActor(this.readVarInt(packet, this.parsePos));
         }
      } else if (packet[2] == 7) {
         // Type 7 places an actor on a cell and sets its facing; the two values in between are
         // read and ignored.
         int npcId = this.readVarInt(packet, this.parsePos);
         byte cellX = (byte)this.readVarInt(packet, this.parsePos);
         byte cellY = (byte)this.readVarInt(packet, this.parsePos);
         this.readVarInt(packet, this.parsePos);
         this.readVarInt(packet, this.parsePos);
         byte facing = (byte)this.readVarInt(packet, this.parsePos);
         BattlePerson actor;
         if ((actor = this.findActor(npcId)) != null) {
            placeActor(actor, cellX, cellY);
            actor.facing = facing;
            setDirectionFromFacing(actor);
         }
      } else if (packet[2] == 13) {
         BattlePerson actor;
         if ((actor = this.findActor(this.readVarInt(packet, this.parsePos))) != null) {
            // Type 13 replaces an actor's text lines.
            actor.loadLines(this.readString(packet, this.parsePos), actor.npcId);
         }
      } else if (packet[2] == 15) {
         BattlePerson actor = this.findActor(this.readVarInt(packet, this.parsePos));
         BattlePerson target = this.findActor(this.readVarInt(packet, this.parsePos));
         this.readVarInt(packet, this.parsePos);
         this.readVarInt(packet, this.parsePos);
         byte facing = (byte)this.readVarInt(packet, this.parsePos);
         if (actor != null && target != null) {
            // Type 15 places one actor on another actor's cell, with the given facing; two values
            // in between are ignored.
            placeActor(actor, target.cellX, target.cellY);
            actor.facing = facing;
            setDirectionFromFacing(actor);
         }
      } else if (packet[2] == 19) {
         BattlePerson actor = this.findActor(this.readVarInt(packet, this.parsePos));
         int spriteId = this.readVarInt(packet, this.parsePos);
         if (actor != null) {
            // Type 19 swaps the sprite name and zeroes the stored sprite size.
            actor.spriteName = "" + spriteId;
            actor.spriteWidth = 0;
            actor.spriteHeight = 0;
         }
      } else if (packet[2] == 23) {
         // Type 23 rewrites the tileset and base tile bytes of each listed cell, skipping
         // positions that isCellInMap rejects. Type 25 sets overlay and flags, and type 27 only
         // the flags.
         while(this.parsePos < packet.length) {
            byte col = (byte)this.readVarInt(packet, this.parsePos);
            byte row = (byte)this.readVarInt(packet, this.parsePos);
            byte tileset = (byte)this.readVarInt(packet, this.parsePos);
            byte tile = (byte)this.readVarInt(packet, this.parsePos);
            if (this.isCellInMap(col, row)) {
               this.cellData[(row * this.mapCols + col) * 4] = tileset;
               this.cellData[(row * this.mapCols + col) * 4 + 1] = tile;
            }
         }
      } else if (packet[2] == 25) {
         while(this.parsePos < packet.length) {
            byte col = (byte)this.readVarInt(packet, this.parsePos);
            byte row = (byte)this.readVarInt(packet, this.parsePos);
            byte overlayTile = (byte)this.readVarInt(packet, this.parsePos);
            byte flags = (byte)this.readVarInt(packet, this.parsePos);
            if (this.isCellInMap(col, row)) {
               this.cellData[(row * this.mapCols + col) * 4 + 2] = overlayTile;
               this.cellData[(row * this.mapCols + col) * 4 + 3] = flags;
            }
         }
      } else if (packet[2] == 27) {
         while(this.parsePos < packet.length) {
            byte col = (byte)this.readVarInt(packet, this.parsePos);
            byte row = (byte)this.readVarInt(packet, this.parsePos);
            byte flags = (byte)this.readVarInt(packet, this.parsePos);
            if (this.isCellInMap(col, row)) {
               this.cellData[(row * this.mapCols + col) * 4 + 3] = flags;
            }
         }
      } else if (packet[2] == 29) {
         // Type 29 updates the trigger on a cell already listed; otherwise it grows the array by
         // one four-byte record appended at the end.
         while(this.parsePos < packet.length) {
            byte col = (byte)this.readVarInt(packet, this.parsePos);
            byte row = (byte)this.readVarInt(packet, this.parsePos);
            short trigger = (short)this.readVarInt(packet, this.parsePos);
            boolean found = false;

            for(int i = 0; i < this.triggerRecords.length / 4; ++i) {
               if (this.triggerRecords[i * 4] == col && this.triggerRecords[i * 4 + 1] == row) {
                  this.triggerRecords[i * 4 + 2] = (byte)(trigger & 255);
                  this.triggerRecords[i * 4 + 3] = (byte)(trigger >> 8 & 255);
                  found = true;
                  break;
               }
            }

            if (!found) {
               byte[] grown = new byte[this.triggerRecords.length + 4];
               System.arraycopy(this.triggerRecords, 0, grown, 0, this.triggerRecords.length);
               grown[this.triggerRecords.length] = col;
               grown[this.triggerRecords.length + 1] = row;
               grown[this.triggerRecords.length + 2] = (byte)(trigger & 255);
               grown[this.triggerRecords.length + 3] = (byte)(trigger >> 8 & 255);
               this.triggerRecords = grown;
            }
         }
      } else {
         BattlePerson actor;
         // Type 31 sets an actor's label sprite, frame, x offset and lift; with no bytes left
         // after the id the label is removed.
         if (packet[2] == 31 && (actor = this.findActor(this.readVarInt(packet, this.parsePos))) != null) {
            if (this.parsePos < packet.length) {
               actor.label = "" + this.readVarInt(packet, this.parsePos);
               actor.labelFrame = (byte)this.readVarInt(packet, this.parsePos);
               actor.labelOffsetX = (byte)this.readVarInt(packet, this.parsePos);
               actor.labelLift = (byte)this.readVarInt(packet, this.parsePos);
            } else {
               actor.label = null;
            }
         }
      }

      return 1;
   }

   /**
    * Advances the current step by one tick and returns 0 while the story continues. Once no step
    * is active and the queue is empty, it sends storyend, recentres on the focus actor and returns
    * -1.
    */
   private byte advanceScript() {
      if (this.scriptState != null) {
         if (this.scriptState[0] == 1) {
            // screen shake around the stored offset
            if ((GameContext.frameCounter & 1) == 0) {
               // The shake swings offsetX by 2 pixels either way on alternate frames around the
               // value saved in scriptState[2], and restores it when the count runs out.
               this.offsetX = this.scriptState[2] + 2;
            } else {
               this.offsetX = this.scriptState[2] - 2;
            }

            this.scriptState[1]--;
            if (this.scriptState[1] <= 0) {
               this.offsetX = this.scriptState[2];
               this.scriptState = null;
            }
         } else if (this.scriptState[0] == 2) {
            if (this.scriptState[1] <= 0) {
               this.setView(this.scriptState[2], this.scriptState[3]);
               this.scriptState = null;
            } else {
               // Each tick moves 1/n of the remaining distance, which is a linear pan: from viewX
               // 0 toward 64 over 4 ticks it goes 16, 32, 48, and then snaps to the target when
               // the count reaches 0.
               this.setView(this.viewX + (this.scriptState[2] - this.viewX) / this.scriptState[1], this.viewY + (this.scriptState[3] - this.viewY) / this.scriptState[1]);
               this.scriptState[1]--;
            }
         } else if (this.scriptState[0] == 3) {
            this.scriptState[1]--;
            // A duration of -1 never reaches exactly 0 when decremented, so that popup step ends
            // only when the menu screens are closed.
            if (this.scriptState[1] == 0) {
               GameContext.menu.screenStack.removeAllElements();
               GameContext.menu.menuOpen = false;
               this.scriptState = null;
            }

            if (GameContext.menu.screenStack.size() == 0) {
               this.scriptState = null;
            }
         } else if (this.scriptState[0] == 4) {
            this.scriptState[1]--;
            if (this.scriptState[1] <= 0) {
               this.scriptState = null;
            }
         }
      }

      if (this.scriptState != null) {
         return 0;
      }

      if (this.storyQueue.size() <= 0) {
         if (this.storyEnd == null) {
            GameContext.sendCommand("storyend");
         } else {
            GameContext.sendCommand("storyend " + this.storyEnd);
            this.storyEnd = null;
         }

         GameContext.initialized = false;
         this.setView(this.focusActor.posX * 8 - this.viewWidth / 2, this.focusActor.posY * 8 - this.viewHeight / 2);
         return -1;
      }

      // Lines that take effect at once return null from parseScriptLine, so the loop keeps
      // consuming them in the same tick until one starts a timed step or the queue empties.
      do {
         String line = (String)this.storyQueue.firstElement();
         this.scriptState = this.parseScriptLine(line);
         this.storyQueue.removeElement(line);
      } while(this.scriptState == null && this.storyQueue.size() > 0);

      return 0;
   }

   /**
    * Line format: "<a>", the op character at index 3, one separator, then arguments from index 5.
    * The method returns the new step state, or null for ops that finish at once; advanceScript
    * calls it only while scriptState is null.
    */
   private int[] parseScriptLine(String line) {
      char op;
      if ((op = line.charAt(3)) == 's') {
         int space = line.indexOf(" ", 5);
         int duration = Integer.parseInt(line.substring(5, space));
         this.scriptState = new int[2];
         this.scriptState[0] = 3;
         // A duration of 0 or less becomes -1, which leaves the popup up until the menu closes.
         this.scriptState[1] = duration > 0 ? duration : -1;
         String text;
         if ((text = line.substring(space + 1)).startsWith("<pmg")) {
            GameContext.menu.showPopup(text);
         } else {
            GameContext.menu.handleCommand(text);
         }

         GameContext.inputLocked = false;
      } else if (op == 'k') {
         this.scriptState = new int[4];
         this.scriptState[0] = 1;
         // A count below 1 becomes 4 ticks; the current offsetX is saved so the shake can restore
         // it.
         this.scriptState[1] = Integer.parseInt(line.substring(5));
         if (this.scriptState[1] < 1) {
            this.scriptState[1] = 4;
         }

         this.scriptState[2] = this.offsetX;
         GameContext.inputLocked = true;
      } else if (op != 'f' && op != 'z') {
         if (op == 'c') {
            int end = line.indexOf(" ", 5);
            String lines = line.substring(5, end);
            int end1 = line.indexOf(" ", end + 1);
            int spriteId = Integer.parseInt(line.substring(end + 1, end1));
            int end2 = line.indexOf(" ", end1 + 1);
            int facing = Integer.parseInt(line.substring(end1 + 1, end2));
            int end3 = line.indexOf(" ", end2 + 1);
            int npcId = Integer.parseInt(line.substring(end2 + 1, end3));
            int end4 = line.indexOf(" ", end3 + 1);
            // Arguments are space separated: text lines, sprite id, facing, npc id, cell x and
            // cell y.
            this.addActor(lines, spriteId, facing, npcId, Integer.parseInt(line.substring(end3 + 1, end4)), Integer.parseInt(line.substring(end4 + 1)));
         } else if (op == 'n') {
            this.storyEnd = line.substring(5);
         } else if (op == 'd') {
            this.removeActor(Integer.parseInt(line.substring(5)));
         } else if (op == 'm') {
            int lastSpace = line.lastIndexOf(' ');
            BattlePerson actor;
            if ((actor = this.findActor(Integer.parseInt(line.substring(5, lastSpace)))) != null) {
               if (actor.moveCommands == null) {
                  actor.moveCommands = "";
               }

               // Queues moves for an existing actor and locks input while they play out.
               actor.moveCommands = actor.moveCommands + line.substring(lastSpace + 1);
            }

            GameContext.inputLocked = true;
         } else if (op == 'a') {
            GameContext.sendCommand("~t l " + line.substring(5));
            GameContext.inputLocked = true;
            // Step kind 5 has no countdown in advanceScript.
            this.scriptState = new int[2];
            this.scriptState[0] = 5;
         } else if (op == 'w') {
            this.scriptState = new int[2];
            this.scriptState[0] = 4;
            this.scriptState[1] = Integer.parseInt(line.substring(5));
            GameContext.inputLocked = true;
         } else if (op == 'p') {
            if (this.focusActor == null) {
               this.focusActor = this.findActor(this.playerId);
            }

            if (this.focusActor != null) {
               if (this.focusActor.moveCommands == null) {
                  this.focusActor.moveCommands = "";
               }

               this.focusActor.moveCommands = this.focusActor.moveCommands + line.substring(5);
            }

            GameContext.inputLocked = true;
         } else if (op == 'l') {
            GameContext.inputLocked = false;
         } else if (op == 't') {
            char caption;
            // '0' clears the caption and removes three cached caption images; any other character
            // selects "tou" plus that character.
            if ((caption = line.charAt(5)) == '0') {
               this.captionName = null;
               GameContext.imageCache.remove("tou3");
               GameContext.imageCache.remove("tou7");
               GameContext.imageCache.remove("toua");
            } else {
               this.captionName = "tou" + caption;
            }
         }
      } else {
         // Pan arguments: tick count, x and y in cells. For 'z' they are offsets from the current
         // view; for 'f' they are the cell to centre on, so 'f' with x 10 and width 240 targets
         // 160 - 120 = 40.
         int space = line.indexOf(" ", 5);
         this.scriptState = new int[4];
         this.scriptState[0] = 2;
         this.scriptState[1] = Integer.parseInt(line.substring(5, space));
         if (this.scriptState[1] < 1) {
            this.scriptState[1] = 4;
         }

         int space1 = line.indexOf(" ", space + 1);
         this.scriptState[2] = Integer.parseInt(line.substring(space + 1, space1));
         this.scriptState[3] = Integer.parseInt(line.substring(space1 + 1));
         if (op == 'z') {
            // relative move in cells from the current view
            this.scriptState[2] = this.scriptState[2] * 16 + this.viewX;
            this.scriptState[3] = this.scriptState[3] * 16 + this.viewY;
         } else {
            this.scriptState[2] = this.scriptState[2] * 16 - this.viewWidth / 2;
            this.scriptState[3] = this.scriptState[3] * 16 - this.viewHeight / 2;
         }

         // When the horizontal target differs from the current view, the vertical target is
         // replaced by the current viewY, so the pan moves on one axis, horizontal first.
         if (this.scriptState[2] != this.viewX) {
            this.scriptState[3] = this.viewY;
         }

         GameContext.inputLocked = true;
      }

      return this.scriptState;
   }

   /**
    * Creates an active actor standing on the cell. Positions are half-cell units, so cell (3, 4)
    * gives posX 6 and posY 8, and the target equals the position so the actor starts idle.
    */
   private void addActor(String lines, int spriteId, int facing, int npcId, int cellX, int cellY) {
      BattlePerson actor;
      (actor = new BattlePerson()).active = true;
      actor.loadLines(lines, npcId);
      if (spriteId > 0) {
         actor.spriteName = "" + spriteId;
      }

      actor.facing = (byte)facing;
      actor.npcId = (short)npcId;
      actor.cellX = cellX;
      actor.cellY = cellY;
      actor.posX = actor.cellX * 2;
      actor.posY = actor.cellY * 2;
      actor.targetX = actor.posX;
      actor.targetY = actor.posY;
      // Ids above 4096 or negative carry a color index in bits 12-15 and keep only the low 12
      // bits: id 12293 (0x3005) takes color index 3 and becomes id 5.
      if (actor.npcId < 0 || actor.npcId > 4096) {
         // the upper bits of the id select the name color
         actor.lineColors[0] = colorOf(actor.npcId >> 12 & 15);
         actor.npcId &= 4095;
      }

      if (actor.npcId < 999) {
         setDirectionFromFacing(actor);
      }

      this.actors.addElement(actor);
   }

   /**
    * Facing 0-1 means down, 2-3 up, 4-5 left and 6 or more right; stepActor writes the odd values
    * 1, 3, 5 and 7 from this scheme.
    */
   private static int setDirectionFromFacing(BattlePerson actor) {
      if (actor.facing < 2) {
         actor.direction = Canvas.DOWN;
      } else if (actor.facing < 4) {
         actor.direction = Canvas.UP;
      } else if (actor.facing < 6) {
         actor.direction = Canvas.LEFT;
      } else {
         actor.direction = Canvas.RIGHT;
      }

      return actor.direction;
   }

   /**
    * Reads a comma-separated id list from index 8 and writes the visible byte of the first overlay
    * whose id byte matches; unknown ids are ignored.
    */
   private void setHidden(String command, byte visible) {
      DelimitedReader.setSource(command, 8, ",");

      String id;
      while((id = DelimitedReader.next()) != null) {
         int overlayId = Integer.parseInt(id);

         for(int i = 0; i < this.overlayRecords.length / 12; ++i) {
            if ((this.overlayRecords[12 * i + 11] & 255) == overlayId) {
               this.overlayRecords[12 * i + 10] = visible;
               break;
            }
         }
      }

   }

   /**
    * Expects exactly four comma-separated integers from index 8.
    */
   private void setAnim(String command) {
      this.animParams = new int[4];
      DelimitedReader.setSource(command, 8, ",");

      for(int i = 0; i < this.animParams.length; ++i) {
         this.animParams[i] = Integer.parseInt(DelimitedReader.next());
      }

   }

   /**
    * Mode 0 without a jump moves each axis 8 pixels toward the target per call and stops once
    * within 8, so x 100 toward 120 goes 108, 116 and stays at 116. Other modes set the target
    * directly. An unknown overlay id does nothing.
    */
   private void moveOverlay(int[] params, boolean jump) {
      int index = -1;

      for(int i = 0; i < this.overlayRecords.length / 12; ++i) {
         if ((this.overlayRecords[i * 12 + 11] & 255) == params[0]) {
            index = i;
            break;
         }
      }

      if (index == -1) {
         return;
      }

      int base = index * 12;
      int x = (this.overlayRecords[base + 4] & 255) + ((this.overlayRecords[base + 5] & 255) << 8);
      int y = (this.overlayRecords[base + 6] & 255) + ((this.overlayRecords[base + 7] & 255) << 8);
      if (params[1] == 0 && !jump) {
         // step 8 pixels per frame towards the target
         if (Math.abs(x - params[2]) >= 8) {
            x += x > params[2] ? -8 : 8;
         }

         if (Math.abs(y - params[3]) >= 8) {
            y += y > params[3] ? -8 : 8;
         }
      } else {
         x = params[2];
         y = params[3];
      }

      this.overlayRecords[base + 4] = (byte)(x & 255);
      this.overlayRecords[base + 5] = (byte)(x >> 8 & 255);
      this.overlayRecords[base + 6] = (byte)(y & 255);
      this.overlayRecords[base + 7] = (byte)(y >> 8 & 255);
      if (Math.abs(x - params[2]) <= 8) {
         Math.abs(y - params[3]);
      }

   }

   /**
    * Allocates a fresh buffer and draws every cell that touches the view. It also clears a
    * positive barTimer and any current story step.
    */
   private void renderView(int originX, int originY) {
      this.mapImage = Image.createImage(this.viewWidth, this.viewHeight);
      this.mapGraphics = this.mapImage.getGraphics();
      this.mapGraphics.setFont(GameContext.font);
      int startCol = originX / 16 - 1;
      int endCol = (originX + this.viewWidth) / 16 + 1;
      int startRow = originY / 16 - 1;
      int endRow = (originY + this.viewHeight) / 16 + 1;

      for(int row = startRow; row < endRow; ++row) {
         if (row >= 0 && row < this.mapRows) {
            int py = row * 16 - originY;

            for(int col = startCol; col < endCol; ++col) {
               int px;
               if (col >= 0 && col < this.mapCols && (px = col * 16 - originX) >= -16 && px <= this.viewWidth && py >= -16 && py <= this.viewHeight) {
                  this.drawCell(this.mapGraphics, col, row, px, py);
               }
            }
         }
      }

      if (GameContext.barTimer > 0) {
         GameContext.barTimer = -1;
      }

      this.scriptState = null;
   }

   /**
    * When the view moved, it copies the previous buffer shifted by the move into the back buffer,
    * redraws only the newly exposed columns and rows, and swaps the buffers. It draws nothing
    * until renderView has created mapImage.
    */
   private void scrollView(Graphics gc, int startCol, int endCol, int startRow, int endRow) {
      if (this.mapImage == null) {
         return;
      }

      if (this.viewX != this.lastViewX || this.viewY != this.lastViewY) {
         int fullStartCol = startCol;
         int fullEndCol = endCol;
         if (this.mapImageBack == null) {
            this.mapImageBack = Image.createImage(this.viewWidth, this.viewHeight);
            this.mapGraphicsBack = this.mapImageBack.getGraphics();
            this.mapGraphicsBack.setFont(GameContext.font);
         }

         // shift the previous frame and redraw only the newly exposed strips
         this.mapGraphicsBack.setClip(0, 0, this.viewWidth, this.viewHeight);
         this.mapGraphicsBack.drawImage(this.mapImage, this.lastViewX - this.viewX, this.lastViewY - this.viewY, Graphics.TOP | Graphics.LEFT);
         if (this.viewX != this.lastViewX) {
            if (this.lastViewX - this.viewX > 0) {
               // Moving left exposes the left edge, so columns run up to the old left column. For
               // example, moving right from viewX 40 to 48 with width 240 starts at column (40 +
               // 240) / 16 = 17.
               endCol = this.lastViewX / 16;
            } else {
               startCol = (this.lastViewX + this.viewWidth) / 16;
            }

            for(int row = startRow; row <= endRow; ++row) {
               if (row >= 0 && row < this.mapRows) {
                  int py = row * 16 - this.viewY;

                  for(int col = startCol; col <= endCol; ++col) {
                     int px;
                     if (col >= 0 && col < this.mapCols && (px = col * 16 - this.viewX) > -16 && px < this.viewWidth && py > -16 && py < this.viewHeight) {
                        this.drawCell(this.mapGraphicsBack, col, row, px, py);
                     }
                  }
               }
            }

            // Recording the new origin per axis makes a later call skip axes that did not change.
            this.lastViewX = this.viewX;
         }

         if (this.viewY != this.lastViewY) {
            if (this.lastViewY - this.viewY > 0) {
               endRow = this.lastViewY / 16;
            } else {
               startRow = (this.lastViewY + this.viewHeight) / 16;
            }

            for(int row = startRow; row <= endRow; ++row) {
               if (row >= 0 && row < this.mapRows) {
                  int py = row * 16 - this.viewY;

                  // The row pass uses the full column range saved before the column pass narrowed
                  // startCol or endCol.
                  for(int col = fullStartCol; col <= fullEndCol; ++col) {
                     int px;
                     if (col >= 0 && col < this.mapCols && (px = col * 16 - this.viewX) > -16 && px < this.viewWidth && py > -16 && py < this.viewHeight) {
                        this.drawCell(this.mapGraphicsBack, col, row, px, py);
                     }
                  }
               }
            }

            this.lastViewY = this.viewY;
         }

         // Swapping keeps both images, so no image is created on later moves.
         Image image = this.mapImage;
         this.mapImage = this.mapImageBack;
         this.mapImageBack = image;
         Graphics graphics = this.mapGraphics;
         this.mapGraphics = this.mapGraphicsBack;
         this.mapGraphicsBack = graphics;
      }

      gc.setClip(0, 0, this.viewWidth, this.viewHeight);
      gc.drawImage(this.mapImage, 0, 0, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * A tileset cell delegates to TileImage.drawTile with the frame counter. A tile-table cell
    * draws only its first frame, by clipping to 16x16 and shifting the sheet left, so frame 37
    * draws sheet 2 offset by 80 pixels. The overlay follows unless flag bit 128 defers it to the
    * foreground pass.
    */
   private void drawCell(Graphics gc, int col, int row, int px, int py) {
      int cell = (row * this.mapCols + col) * 4;
      int tileset;
      if ((tileset = this.cellData[cell] & 15) < 15) {
         this.tilesets[tileset].drawTile(gc, px, py, this.cellData[cell + 1], GameContext.frameCounter);
      } else {
         gc.setClip(px, py, 16, 16);
         int tile;
         if ((tile = this.cellData[cell + 1] & 255) < 255) {
            int frame;
            if ((frame = this.tileFrameStart[tile]) >= 384) {
               frame -= 384;
               gc.drawImage(this.tileImagesExtra[frame / 16], px - 16 * (frame % 16), py, Graphics.TOP | Graphics.LEFT);
            } else {
               gc.drawImage(tileImages[frame / 16], px - 16 * (frame % 16), py, Graphics.TOP | Graphics.LEFT);
            }
         }
      }

      if ((this.cellData[cell + 3] & 128) == 0) {
         this.drawCellOverlay(gc, col, row, px, py, GameContext.frameCounter);
      }

   }

   /**
    * Draws straight onto the target over the buffered map each paint, so animated tiles move
    * without re-rendering the buffer.
    */
   private void redrawAnimatedCells(Graphics gc) {
      int size = this.animatedCells.size();

      for(int i = 0; i < size; ++i) {
         byte[] pos = (byte[])this.animatedCells.elementAt(i);
         int py = pos[1] * 16 - this.viewY;
         int px;
         if ((px = pos[0] * 16 - this.viewX) > -16 && px < this.viewWidth && py > -16 && py < this.viewHeight) {
            this.drawCell(gc, pos[0], pos[1], px, py);
         }
      }

   }

   /**
    * Only overlays with a non-zero visible byte that overlap the view by their stored width and
    * height are drawn.
    */
   private void drawOverlays(Graphics gc) {
      for(int i = 0; i < this.overlayRecords.length / 12; ++i) {
         int base = i * 12;
         if (this.overlayRecords[base + 10] != 0) {
            int px = (this.overlayRecords[base + 4] & 255) + ((this.overlayRecords[base + 5] & 255) << 8) - this.viewX;
            int py = (this.overlayRecords[base + 6] & 255) + ((this.overlayRecords[base + 7] & 255) << 8) - this.viewY;
            if (px > -(this.overlayRecords[base + 8] & 255) && px < this.viewWidth && py > -(this.overlayRecords[base + 9] & 255) && py < this.viewHeight) {
               gc.setClip(px, py, this.overlayRecords[base + 8] & 255, this.overlayRecords[base + 9] & 255);
               Image image = (Image)this.overlayImages.elementAt(this.overlayRecords[base]);
               gc.drawImage(image, px, py, Graphics.TOP | Graphics.LEFT);
               gc.setClip(0, 0, GameContext.screenWidth, GameContext.screenHeight);
               gc.drawImage(image, px, py, Graphics.TOP | Graphics.LEFT);
            }
         }
      }

   }

   /**
    * Ranges here are inclusive; only cells with flag bit 128 are drawn, after the actors.
    */
   private void drawForegroundOverlays(Graphics g, int startCol, int endCol, int startRow, int endRow) {
      for(int y = startRow; y < endRow + 1; ++y) {
         if (y >= 0 && y < this.mapRows) {
            int py = y * 16 - this.viewY;

            for(int x = startCol; x < endCol + 1; ++x) {
               int px;
               if (x >= 0 && x < this.mapCols && (px = x * 16 - this.viewX) > -16 && px < this.viewWidth && py > -16 && py < this.viewHeight && (this.cellData[(y * this.mapCols + x) * 4 + 3] & 128) > 0) {
                  this.drawCellOverlay(g, x, y, px, py, GameContext.frameCounter);
               }
            }
         }
      }
   }

   /**
    * Animated tiles cycle through count + 1 frames, two paints per frame: with count 3 and
    * frameCounter 10, (10 / 2) % 4 = 1 selects start + 1.
    */
   private void drawCellOverlay(Graphics gc, int col, int row, int px, int py, int frameCounter) {
      int cell = (row * this.mapCols + col) * 4;
      int tile;
      if ((tile = this.cellData[cell + 2] & 255) == 255) {
         return;
      }

      gc.setClip(px, py, 16, 16);
      if (this.tileFrameStart[tile] >= 384) {
         if (this.tileFrameCount[tile] > 0) {
            int frame = this.tileFrameStart[tile] - 384 + frameCounter / 2 % (this.tileFrameCount[tile] + 1);
            gc.drawImage(this.tileImagesExtra[frame / 16], px - 16 * (frame % 16), py, Graphics.TOP | Graphics.LEFT);
            return;
         }

         int frame = this.tileFrameStart[tile] - 384;
         gc.drawImage(this.tileImagesExtra[frame / 16], px - 16 * (frame % 16), py, Graphics.TOP | Graphics.LEFT);
         return;
      }

      if (this.tileFrameCount[tile] > 0) {
         int frame = this.tileFrameStart[tile] + frameCounter / 2 % (this.tileFrameCount[tile] + 1);
         gc.drawImage(tileImages[frame / 16], px - 16 * (frame % 16), py, Graphics.TOP | Graphics.LEFT);
         return;
      }

      short frame = this.tileFrameStart[tile];
      gc.drawImage(tileImages[frame / 16], px - 16 * (frame % 16), py, Graphics.TOP | Graphics.LEFT);
   }

   private void drawBirds(Graphics gc) {
      // With no bird in flight, roughly one call in 200 starts a flight; odd frames launch two
      // birds 16 pixels apart, near mid-height, from the right edge for direction 2 or the left
      // edge for direction 3.
      if (this.birdState[1] <= 0 && this.birdState[4] <= 0) {
         // no flock in flight: occasionally start one or two birds from a screen edge
         if (GameContext.random.nextInt() % 200 == 0) {
            int count = 1;
            if ((GameContext.frameCounter & 1) > 0) {
               count = 2;
            }

            this.birdState = new int[7];
            this.birdState[0] = (GameContext.random.nextInt() & 1) + 2;

            for(int i = 0; i < count; ++i) {
               this.birdState[1 + 3 * i] = 1;
               this.birdState[3 + 3 * i] = this.viewHeight / 2 + GameContext.random.nextInt() % 16;
               if (this.birdState[0] == 2) {
                  this.birdState[2 + 3 * i] = this.viewWidth - i * 16;
               } else {
                  this.birdState[2 + 3 * i] = i * 16;
               }
            }
         }

         return;
      }

      FrameImage sprite;
      if ((sprite = BattlePerson.loadEntry(this.birdType)) == null) {
         return;
      }

      for(int i = 0; i < 2; ++i) {
         if (this.birdState[1 + 3 * i] <= 0) {
            continue;
         }

         // Birds move 6 pixels per frame and drift 3 pixels up or down on about one frame in five.
         if (this.birdState[0] == 2) {
            this.birdState[2 + 3 * i] -= 6;
         } else {
            this.birdState[2 + 3 * i] += 6;
         }

         if (GameContext.random.nextInt() % 5 == 0) {
            if (GameContext.random.nextInt() > 0) {
               this.birdState[3 + 3 * i] += 3;
            } else {
               this.birdState[3 + 3 * i] -= 3;
            }
         }

         // A bird beyond -12 or past the view width is marked inactive; once both are inactive, a
         // new flight can start.
         if (this.birdState[3 * i + 2] < -12 || this.birdState[3 * i + 2] > this.viewWidth) {
            this.birdState[3 * i + 1] = 0;
         }

         // The frame index is direction * 2 + 1, so 5 for leftward flight and 7 for rightward.
         sprite.drawAlphaFrame(gc, this.birdState[3 * i + 2], this.birdState[3 * i + 3], this.birdState[0] * 2 + 1, GameContext.frameCounter + GameContext.random.nextInt() % 2);
      }

   }

   private void drawActorSprite(Graphics gc, BattlePerson actor, int px, int py) {
      if (actor.active && actor.spriteName != null) {
         // the high nibble of the cell byte holds the ground height
         int height;
         // Nibble values 12-15 wrap to -3..0. baseY is py + 12 - height, so nibble 4 gives py + 8
         // and nibble 13 gives py + 14.
         if ((height = this.cellData[(actor.cellX + actor.cellY * this.mapCols) * 4] >> 4 & 15) > 11) {
            height -= 15;
         }

         int baseY = py + (12 - height);
         FrameImage sprite;
         if ((sprite = BattlePerson.loadEntry(actor.spriteName)) != null) {
            sprite.drawWithState(gc, actor, px, baseY, GameContext.frameCounter);
         }

         FrameImage labelSprite;
         if (actor.label != null && (labelSprite = BattlePerson.loadEntry(actor.label)) != null) {
            byte frame = actor.labelFrame == 127 ? actor.facing : actor.labelFrame;
            int labelX = px + actor.labelOffsetX;
            if (GameContext.frameSkip < 3) {
               labelX -= actor.lineWidths[0] / 2;
            }

            labelSprite.drawAlphaFrame(gc, labelX, baseY - actor.labelLift, frame, GameContext.frameCounter);
         }
      }
   }

   private void drawActorName(Graphics gc, BattlePerson actor, int px, int py) {
      int height;
      if ((height = this.cellData[(actor.cellX + actor.cellY * this.mapCols) * 4] >> 4 & 15) > 11) {
         height -= 15;
      }

      int line = actor.npcId < 1000 ? GameContext.frameSkip : 0;
      if (line < 0 || line >= 3) {
         line = 0;
      }

      int baseY = py + (12 - height);
      int textX = px + 8 - actor.lineWidths[line] / 2;
      int textY = baseY - actor.spriteHeight - GameContext.fontHeight;
      // The 1-pixel shadow is white behind the two listed colors and black behind all others; the
      // text is centred at px + 8 above the sprite.
      if (actor.lineColors[line] != 16711680 && actor.lineColors[line] != 255) {
         GameContext.drawText(gc, textX + 1, textY + 1, actor.lines[line], 0, Graphics.TOP | Graphics.LEFT);
      } else {
         GameContext.drawText(gc, textX + 1, textY + 1, actor.lines[line], 16777215, Graphics.TOP | Graphics.LEFT);
      }

      GameContext.drawText(gc, textX, textY, actor.lines[line], actor.lineColors[line], Graphics.TOP | Graphics.LEFT);
   }

   /**
    * After loadMap, both buffers are dropped, so the map stays undrawn until a later centerOn or
    * combat command calls renderView. Movement, birds, the current menu item and the monster count
    * are reset, and input is unlocked.
    */
   private void applyMapData(byte[] data) {
      this.loadMap(data);
      this.mapImage = null;
      this.mapImageBack = null;
      if (this.moveState != -4) {
         this.moveState = 0;
      }

      this.nextActionFrame = -1;
      this.birdMode = false;
      GameContext.menu.currentItem = null;
      this.monsterCount = 0;
      GameContext.inputLocked = false;
   }

   /**
    * Moves one half-cell per call, on x before y, without leaving the map, and sets the matching
    * odd facing. On a whole cell it checks for a non-directional trigger: values 1000-1999 are
    * sent as they are, and 2000 and above also lock input and start the bar timer.
    */
   private byte stepActor(BattlePerson actor) {
      if (actor.targetX < actor.posX) {
         if (actor.posX > 0) {
            --actor.posX;
            actor.cellX = actor.posX / 2;
            actor.facing = 5;
         }
      } else if (actor.targetX > actor.posX) {
         if (actor.posX < (this.mapCols - 1) * 2) {
            ++actor.posX;
            actor.cellX = actor.posX / 2;
            actor.facing = 7;
         }
      } else if (actor.targetY < actor.posY) {
         if (actor.posY > 0) {
            --actor.posY;
            actor.cellY = actor.posY / 2;
            actor.facing = 3;
         }
      } else if (actor.targetY > actor.posY && actor.posY < (this.mapRows - 1) * 2) {
         ++actor.posY;
         actor.cellY = actor.posY / 2;
         actor.facing = 1;
      }

      if (actor.posX % 2 == 0 && actor.posY % 2 == 0) {
         int trigger;
         if ((trigger = this.findTrigger(actor.posX, actor.posY, 0)) > 999 && trigger < 2000) {
            GameContext.sendCommand("t l " + trigger);
         } else if (trigger >= 2000) {
            GameContext.inputLocked = true;
            GameContext.sendCommand("t l " + trigger);
            GameContext.barTimer = 1;
         }
      }

      return 2;
   }

   /**
    * Snaps both position and target to the cell; queued moves are emptied but a null queue stays
    * null.
    */
   private static byte placeActor(BattlePerson actor, int cellX, int cellY) {
      actor.cellX = cellX;
      actor.cellY = cellY;
      actor.targetX = cellX * 2;
      actor.targetY = cellY * 2;
      actor.posX = actor.targetX;
      actor.posY = actor.targetY;
      if (actor.moveCommands != null) {
         actor.moveCommands = "";
      }

      return 1;
   }

   /**
    * Removes only the first actor with the id.
    */
   private void removeActor(int npcId) {
      for(int i = 0; i < this.actors.size(); ++i) {
         BattlePerson actor;
         if ((actor = (BattlePerson)this.actors.elementAt(i)).npcId == npcId) {
            this.actors.removeElementAt(i);
            return;
         }
      }

   }

   /**
    * Clamps to the map: 30 columns with a 240-pixel view allow viewX 0..480 - 240 = 240. A map
    * narrower than the screen has viewWidth equal to its width, so it clamps to 0.
    */
   private void setView(int x, int y) {
      this.viewX = x;
      this.viewY = y;
      if (this.viewX < 0) {
         this.viewX = 0;
      } else if (this.viewX > this.mapCols * 16 - this.viewWidth) {
         this.viewX = this.mapCols * 16 - this.viewWidth;
      }

      if (this.viewY < 0) {
         this.viewY = 0;
      } else if (this.viewY > this.mapRows * 16 - this.viewHeight) {
         this.viewY = this.mapRows * 16 - this.viewHeight;
      }

   }

   private void centerOn(BattlePerson actor) {
      // Centres on the actor's cell, renders the full view and syncs the last origin so scrollView
      // has nothing to shift.
      this.setView(actor.cellX * 16 - this.viewWidth / 2, actor.cellY * 16 - this.viewHeight / 2);
      this.renderView(this.viewX, this.viewY);
      this.lastViewX = this.viewX;
      this.lastViewY = this.viewY;
   }

   private BattlePerson findActor(int npcId) {
      // Searches from the end, so the most recently added actor wins among duplicate ids.
      for(int i = this.actors.size() - 1; i >= 0; --i) {
         BattlePerson actor;
         if ((actor = (BattlePerson)this.actors.elementAt(i)).npcId == npcId) {
            return actor;
         }
      }

      return null;
   }

   /**
    * Positions are half-cells. It returns false at once when either coordinate is odd and both
    * exceed 2. Only actors with id 1000 or more match: their display text is queued when no menu
    * is open, and without text the method sends a request and locks input.
    */
   public final boolean isActorAt(int px, int py) {
      if ((px % 2 == 1 || py % 2 == 1) && px > 2 && py > 2) {
         return false;
      }

      for(int i = 0; i < this.actors.size(); ++i) {
         BattlePerson actor;
         if ((actor = (BattlePerson)this.actors.elementAt(i)).cellX == px / 2 && actor.cellY == py / 2 && actor.npcId >= 1000) {
            String text;
            if ((text = actor.getDisplayText()) != null) {
               if (GameContext.menu.screenStack.size() == 0) {
                  GameContext.outgoingMessages.addElement(text);
               }
            } else {
               GameContext.inputLocked = true;
               GameContext.sendCommand("o 1 " + actor.npcId);
               GameContext.barTimer = 1;
            }

            return true;
         }
      }

      return false;
   }

   /**
    * Returns the trigger on the position's cell when its range fits: 1001-3999 match any
    * direction, 5000-5999 up, 6000-7999 down, 8000-11999 left, 12000-19999 right, and 4000-4999
    * never. stepActor passes 0, so only the first range applies there. Otherwise it returns 0.
    */
   public final int findTrigger(int posX, int posY, int direction) {
      if ((posX % 2 == 1 || posY % 2 == 1) && posX > 2 && posY > 2) {
         return 0;
      } else {
         posX /= 2;
         posY /= 2;

         for(int i = 0; i < this.triggerRecords.length / 4; ++i) {
            if (this.triggerRecords[i * 4] == posX && this.triggerRecords[i * 4 + 1] == posY) {
               short trigger = (short)((this.triggerRecords[i * 4 + 2] & 255) + ((this.triggerRecords[i * 4 + 3] & 255) << 8));
               if (trigger > 1000 && trigger < 4000) {
                  return trigger;
               }

               if (trigger >= 4000 && trigger < 20000) {
                  if (direction == Canvas.RIGHT && trigger >= 12000) {
                     return trigger;
                  }

                  if (direction == Canvas.LEFT && trigger >= 8000 && trigger < 12000) {
                     return trigger;
                  }

                  if (direction == Canvas.DOWN && trigger >= 6000 && trigger < 8000) {
                     return trigger;
                  }

                  if (direction == Canvas.UP && trigger >= 5000 && trigger < 6000) {
                     return trigger;
                  }
               }
            }
         }

         return 0;
      }
   }

   // 127 marks a following two-byte little-endian value; smaller bytes are the value itself
   private int readVarInt(byte[] data, int pos) {
      // For example, bytes 7F 2C 01 give 0x012C = 300 and advance three bytes. A negative byte
      // returns -1 without moving parsePos.
      if (data[pos] == 127) {
         this.parsePos = pos + 3;
         return ((data[pos + 2] & 255) << 8) + (data[pos + 1] & 255);
      } else if (data[pos] < 127) {
         this.parsePos = pos + 1;
         return data[pos];
      } else {
         return -1;
      }
   }

   // the length byte carries a bias of 128 and counts itself
   private String readString(byte[] data, int pos) {
      try {
         // A length byte of 0x85 gives 5, copies 4 bytes starting at pos + 1 and moves parsePos to
         // pos + 6. On any exception the result is "" and parsePos is unchanged.
         int length = (data[pos] & 255) - 128;
         byte[] bytes = new byte[length - 1];
         System.arraycopy(data, pos + 1, bytes, 0, length - 1);
         this.parsePos = pos + length + 1;
         return new String(bytes, "UTF-8");
      } catch (Exception e) {
         return "";
      }
   }

   private boolean isCellInMap(int col, int row) {
      // Also checks that the cell's fourth byte lies inside cellData before parsePacket writes to
      // it.
      return this.cellData != null && col >= 0 && col < this.mapCols && row >= 0 && row < this.mapRows
            && (row * this.mapCols + col) * 4 + 3 < this.cellData.length;
   }

   private static int colorOf(int index) {
      int[] colors;
      // The index wraps modulo the eight-entry table.
      return (colors = new int[]{16777215, 16776960, 65535, 65280, 16711935, 12632256, 16711680, 255})[index % colors.length];
   }

   /**
    * Selection sort in place by ascending posY; actors with equal posY may change relative order.
    */
   private static void sortByY(Vector list) {
      int size = list.size();

      for(int i = 0; i < size - 1; ++i) {
         int current = i;
         int lowest = i;
         BattlePerson lowestActor = (BattlePerson)list.elementAt(current);

         for(int j = i + 1; j < size; ++j) {
            BattlePerson other;
            if (lowestActor.posY > (other = (BattlePerson)list.elementAt(j)).posY) {
               lowestActor = other;
               lowest = j;
            }
         }

         if (current != lowest) {
            BattlePerson swapped = (BattlePerson)list.elementAt(current);
            list.setElementAt(lowestActor, current);
            list.setElementAt(swapped, lowest);
         }
      }

   }
}
