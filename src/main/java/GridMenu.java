/*
 * Builds and runs a scrollable grid of rich-text cells from one layout string. parseLayout reads
 * parenthesised options before the first '>', then an optional header, then '/'-separated rows of
 * '|'-separated cells, and must succeed before paint or handleKey run. handleKey moves a linear
 * selection index with wrap-around. On confirm it sends the chosen cell's bracketed value, with a
 * prefix, through GameContext and removes the grid from the menu's screen stack. Each frame, paint
 * first adjusts scrolling toward the selection, then draws the background, header, highlight, grid
 * lines, cells, scroll signs and soft keys.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GridMenu implements ScreenLayer {
   /**
    * Prepended to every command this grid sends; set by the (x:...) option.
    */
   private String itemPrefix = "";
   private int rowCount;
   private int columnCount;
   /**
    * Indexed [row][column]; a slot stays null when its cell text was empty or its row was absent.
    */
   private RichText[][] cells;
   public String[] softKeys;
   /**
    * Pixel width of each column; defaults to twice okLabelWidth and can be changed by (spl:...).
    */
   private int[] columnWidths;
   private char align;
   /**
    * Uniform row height: starts at the font height and grows to the tallest parsed cell.
    */
   private int cellHeight;
   /**
    * Linear cell index, row * columnCount + column; with 3 columns, 7 is row 2, column 1.
    */
   private int selected;
   private boolean rowMode;
   /**
    * paint tiles the background only while this is -1, the value set by the constructor and by
    * (bg).
    */
   private int backgroundMode;
   /**
    * Horizontal pixel offset of column 0; positive when parseLayout centres a narrow grid.
    */
   private int scrollX;
   /**
    * Vertical pixel offset, kept at or below 0 by updateScroll; negative means rows above are
    * scrolled off.
    */
   private int scrollY;
   private RichText header;
   /**
    * Sum of all column widths, used for centring, the row highlight and the horizontal grid lines.
    */
   private int contentWidth;
   private boolean noFocus;
   private boolean skipFirst;
   private boolean showGrid;
   /**
    * Recomputed from the header at the start of each paint.
    */
   public int headerHeight;

   public GridMenu() {
      this.backgroundMode = -1;
      this.cellHeight = GameContext.fontHeight;
      this.align = 'l';
      this.noFocus = false;
      this.skipFirst = false;
      this.showGrid = true;
   }

   /**
    * Returns false when no (cells:R*C) option gives both counts above zero. Options are applied in
    * the order they appear, so (cells:...) must come before (spl:...), (sel:...) and (noFirst),
    * which read the sizes it sets.
    */
   public final boolean parseLayout(String layout) {
      int headerEnd = layout.indexOf('>');

      // Options are scanned from offset 6 up to the '>'. Each step jumps past the next ')', and a
      // missing ')' makes pos 0, which ends the loop.
      for(int pos = 6; pos > 0 && pos < headerEnd; pos = layout.indexOf(")", pos) + 1) {
         int separator;
         if(layout.startsWith("(c:", pos)) {
            String keys;
            // The text between ':' and ')' is split at the first '|' into the two soft-key specs.
            separator = (keys = layout.substring(pos + 3, layout.indexOf(41, pos))).indexOf(124);
            String leftKey = keys.substring(0, separator);
            keys = keys.substring(separator + 1);
            this.softKeys = ChatScreen.createSoftKeys(leftKey, keys);
         } else if(layout.startsWith("(cells:", pos)) {
            String size;
            int index;
            // The size is written rows*columns; (cells:4*3) gives 4 rows of 3 columns.
            index = (size = layout.substring(pos + 7, layout.indexOf(")", pos))).indexOf(42);
            this.rowCount = Integer.parseInt(size.substring(0, index));
            this.columnCount = Integer.parseInt(size.substring(index + 1));
            if(this.rowCount <= 0 || this.columnCount <= 0) {
               this.rowCount = 0;
               this.columnCount = 0;
            } else {
               this.cells = new RichText[this.rowCount][this.columnCount];
               this.columnWidths = new int[this.columnCount];

               for(index = 0; index < this.columnWidths.length; ++index) {
                  this.columnWidths[index] = GameContext.okLabelWidth * 2;
               }
            }
         } else if(layout.startsWith("(x:", pos)) {
            this.itemPrefix = layout.substring(pos + 3, layout.indexOf(41, pos));
         } else if(layout.startsWith("(sel:", pos)) {
            this.selected = Integer.parseInt(layout.substring(pos + 5, layout.indexOf(")", pos)));
            // Clamped to the last cell. Without an earlier (cells:...) the product is 0, so the
            // value becomes -1 here and then 0 below.
            if(this.selected > this.rowCount * this.columnCount - 1) {
               this.selected = this.rowCount * this.columnCount - 1;
            }

            if(this.selected < 0) {
               this.selected = 0;
            }
         } else if(layout.startsWith("(align:", pos)) {
            this.align = layout.charAt(pos + 7);
         } else if(layout.startsWith("(spl:", pos)) {
            String spec;
            int star;
            star = (spec = layout.substring(pos + 5, layout.indexOf(")", pos))).indexOf(42);
            int column = Integer.parseInt(spec.substring(0, star));
            int width = Integer.parseInt(spec.substring(star + 1));
            if(this.columnWidths != null && column >= 0 && column < this.columnWidths.length) {
               // Width is given in halves of okLabelWidth: with okLabelWidth 20, (spl:1*3) makes
               // column 1 30 pixels wide. Out-of-range columns are ignored.
               this.columnWidths[column] = GameContext.okLabelWidth * width / 2;
            }
         } else if(layout.startsWith("(row)", pos)) {
            this.rowMode = true;
         } else if(layout.startsWith("(noFocus)", pos)) {
            this.noFocus = true;
         } else if(layout.startsWith("(noFirst)", pos)) {
            this.skipFirst = true;
            // Moves a default selection off the skipped first row onto the first cell of row 1.
            if(this.selected == 0) {
               this.selected += this.columnCount;
            }
         } else if(layout.startsWith("(noline)", pos)) {
            this.showGrid = false;
         } else if(layout.startsWith("(bg)", pos)) {
            this.backgroundMode = -1;
         }
      }

      if(this.columnCount > 0 && this.rowCount > 0) {
         int total = 0;

         int index;
         for(index = 0; index < this.columnWidths.length; ++index) {
            total += this.columnWidths[index];
         }

         this.contentWidth = total;
         // A grid narrower than the screen is centred: screen 240 and content 160 give scrollX 40.
         if(this.contentWidth < GameContext.screenWidth) {
            this.scrollX = GameContext.screenWidth / 2 - this.contentWidth / 2;
         }

         index = headerEnd + 1;
         // Text after '>' up to the next '|' is a header, unless a cell link '|[' follows at once.
         // index is then left on that '|' or just after '>'.
         if(!layout.startsWith("|[", headerEnd + 1)) {
            index = layout.indexOf("|", index);
            this.header = new RichText();
            this.header.wrap(layout.substring(headerEnd + 1, index), 0, 1000, '9', '9');
         }

         // All rows are gathered before any cell is read because DelimitedReader keeps one static
         // cursor, which the per-row split below reuses and overwrites.
         DelimitedReader.setSource(layout, index, "/");
         Vector rows = new Vector();

         String row;
         while((row = DelimitedReader.next()) != null) {
            rows.addElement(row);
         }

         String cellText = null;

         for(index = 0; index < this.rowCount && index < rows.size(); ++index) {
            if((row = (String)rows.elementAt(index)).length() > 0) {
               int column = 0;
               // Reading starts at offset 1, so the first character of each row is skipped.
               DelimitedReader.setSource(row, 1, "|");

               while((cellText = DelimitedReader.next()) != null) {
                  // An empty field leaves its slot null but still takes up a column.
                  if(cellText.length() > 0) {
                     RichText cell = new RichText();
                     // A leading "[...]" holds the command sent when the cell is chosen
                     if(cellText.charAt(0) == '[') {
                        int linkEnd = cellText.indexOf(93);
                        cell.value = cellText.substring(1, linkEnd);
                        cellText = cellText.substring(linkEnd + 1);
                     }

                     cell.wrap(cellText, 0, 1000, '9', '9');
                     this.cells[index][column] = cell;
                     if(this.cellHeight < cell.lineHeight) {
                        this.cellHeight = cell.lineHeight;
                     }
                  }

                  // Fields past columnCount are dropped; rows past rowCount were never read by the
                  // outer loop.
                  ++column;
                  if(column >= this.columnCount) {
                     break;
                  }
               }
            }
         }

         // The default soft keys are used only when no (c:...) option set them.
         if(this.softKeys == null) {
            this.softKeys = ChatScreen.createSoftKeys("[]{ok}\u786e\u5b9a", "[]{del}\u8fd4\u56de");
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Every path returns -1000. Arrow keys move the linear selection with wrap-around, and with
    * skipFirst any landing in row 0 is pushed to another row. With 3 columns, 4 rows and
    * skipFirst, DOWN from 10 is not below 9, so it becomes 10 % 3 = 1 and then 4.
    */
   public final int handleKey(int keyCode) {
      int action;
      if((action = GameContext.mapKeyCode(keyCode)) == Canvas.UP) {
         if(this.selected >= this.columnCount) {
            this.selected -= this.columnCount;
         } else {
            // UP from the top row wraps to the same column in the last row: with 3 columns and 4
            // rows, 1 becomes 9 + 1 = 10.
            this.selected = this.columnCount * (this.rowCount - 1) + this.selected;
         }

         if(this.skipFirst && this.selected < this.columnCount) {
            this.selected = this.columnCount * (this.rowCount - 1) + this.selected;
         }
      } else if(action == Canvas.DOWN) {
         if(this.selected < this.columnCount * (this.rowCount - 1)) {
            this.selected += this.columnCount;
         } else {
            // DOWN from the last row wraps to the same column in row 0.
            this.selected %= this.columnCount;
         }

         if(this.skipFirst && this.selected < this.columnCount) {
            this.selected += this.columnCount;
         }
      } else if(action == Canvas.LEFT) {
         --this.selected;
         if(this.selected < 0) {
            this.selected = this.columnCount * this.rowCount - 1;
         }

         // With skipFirst, LEFT from the first cell of row 1 would land in row 0, so it goes to
         // that column in the last row instead.
         if(this.skipFirst && this.selected < this.columnCount) {
            this.selected = this.columnCount * (this.rowCount - 1) + this.selected;
         }
      } else if(action == Canvas.RIGHT) {
         ++this.selected;
         if(this.selected > this.columnCount * this.rowCount - 1) {
            this.selected = 0;
         }

         if(this.skipFirst && this.selected < this.columnCount) {
            this.selected += this.columnCount;
         }
      } else {
         // The value is sent and the grid closed only when the target cell has a value; otherwise
         // the grid stays open.
         if(action == Canvas.FIRE || keyCode == -21) {
            // In row mode the first cell in the selected row that has a value is sent, whatever
            // column is selected.
            if(this.rowMode) {
               int row = this.selected / this.columnCount;
               for(int column = 0; column < this.cells[row].length; ++column) {
                  if(this.cells[row][column] != null && this.cells[row][column].value != null) {
                     GameContext.sendCommand(this.itemPrefix + this.cells[row][column].value);
                     GameContext.menu.screenStack.removeElement(this);
                     break;
                  }
               }

               return -1000;
            }

            if(this.cells[this.selected / this.columnCount][this.selected % this.columnCount] != null && this.cells[this.selected / this.columnCount][this.selected % this.columnCount].value != null) {
               GameContext.sendCommand(this.itemPrefix + this.cells[this.selected / this.columnCount][this.selected % this.columnCount].value);
               GameContext.menu.screenStack.removeElement(this);
            }

            return -1000;
         }

         // Key -22 sends the prefix followed by '?' and closes the grid.
         if(keyCode == -22) {
            GameContext.sendCommand(this.itemPrefix + "?");
            GameContext.menu.screenStack.removeElement(this);
         }
      }

      return -1000;
   }

   /**
    * The queue is left untouched and 0 is always returned.
    */
   public final byte handleCommands(Vector queue) {
      return 0;
   }

   /**
    * Takes the focused cell's on-screen top-left corner and moves the scroll 16 pixels per call
    * toward it. Because paint calls it once per frame, a distant selection comes into view over
    * several frames. Stepping right clamps scrollX at 0, and stepping down clamps scrollY at 0. A
    * rise into the header or the skipped first row scrolls down, and a bottom edge past
    * screenHeight - 22 scrolls up.
    */
   private void updateScroll(int x, int y) {
      if(x < 0) {
         this.scrollX += 16;
         if(this.scrollX > 0) {
            this.scrollX = 0;
         }
      } else if(x + this.columnWidths[this.selected % this.columnCount] > GameContext.screenWidth) {
         this.scrollX -= 16;
      }

      if(y <= (this.header == null?0:this.header.lineHeight) + (this.skipFirst?this.cellHeight:0)) {
         this.scrollY += 16;
         if(this.scrollY > 0) {
            this.scrollY = 0;
         }
      }

      if(y + this.cellHeight > GameContext.screenHeight - 22) {
         this.scrollY -= 16;
      }

   }

   /**
    * Sum of the widths of the columns before column; passing columnCount gives contentWidth, used
    * for the right-hand grid line.
    */
   private int columnOffset(int column) {
      int offset = 0;

      for(int i = 0; i < column; ++i) {
         offset += this.columnWidths[i];
      }

      return offset;
   }

   public final void paint(Graphics g) {
      if(this.backgroundMode == -1) {
         GameContext.instance.drawTiled(g, "tou7", 0, 0, GameContext.screenWidth, GameContext.screenHeight);
      }

      int row = 0;
      this.headerHeight = this.header == null?0:this.header.lineHeight;
      // Scrolling is adjusted before anything is drawn, so this frame already uses the new
      // offsets.
      this.updateScroll(this.scrollX + this.columnOffset(this.selected % this.columnCount), this.scrollY + this.cellHeight * (this.selected / this.columnCount) + this.headerHeight);
      // The header is drawn only while part of it can still be on screen.
      if(this.header != null && this.scrollY >= -this.headerHeight) {
         this.header.draw(g, 57, this.scrollX, this.scrollY, false);
      }

      int visibleRows;

      // visibleRows becomes the number of rows whose bottom edge fits above screenHeight - 22.
      // With scrollY 0, header 20, cellHeight 20 and screenHeight 200, row 8 would end at 180 >
      // 178, giving 7. If no row overflows, the loop ends at rowCount + 1, which is clamped below.
      for(visibleRows = 0; visibleRows <= this.rowCount; ++visibleRows) {
         if(this.scrollY + this.headerHeight + this.cellHeight * visibleRows > GameContext.screenHeight - 22) {
            --visibleRows;
            break;
         }
      }

      if(visibleRows > this.rowCount) {
         visibleRows = this.rowCount;
      }

      if(!this.noFocus) {
         int focusX = this.scrollX + this.columnOffset(this.selected % this.columnCount);
         int focusY;
         // The highlight is drawn only when the selected row is among the first visibleRows rows.
         if((focusY = this.scrollY + this.cellHeight * (this.selected / this.columnCount) + this.headerHeight) < this.scrollY + this.headerHeight + this.cellHeight * visibleRows) {
            g.setClip(0, 0, GameContext.screenWidth, GameContext.screenHeight);
            g.setColor(2196636);
            // Row mode highlights the full content width; otherwise only the selected column is
            // filled.
            if(this.rowMode) {
               g.fillRect(this.scrollX, focusY, this.contentWidth, this.cellHeight);
            } else {
               g.fillRect(focusX, focusY, this.columnWidths[this.selected % this.columnCount], this.cellHeight);
            }
         }
      }

      int y;
      if(this.showGrid) {
         g.setClip(0, 0, GameContext.screenWidth, GameContext.screenHeight);
         g.setColor(16777215);
         y = this.scrollY + this.headerHeight;

         // The lines close the visible rows; visibleRows stays as it is for the code below
         for(int line = 0; line <= visibleRows; ++line) {
            g.drawLine(this.scrollX, y + this.cellHeight * line, this.scrollX + this.contentWidth, y + this.cellHeight * line);
         }

         // The columnCount + 1 vertical lines, the last one at contentWidth, span only the visible
         // rows.
         for(int column = 0; column <= this.columnCount; ++column) {
            g.drawLine(this.scrollX + this.columnOffset(column), y, this.scrollX + this.columnOffset(column), y + this.cellHeight * visibleRows);
         }
      }

      // Rows are drawn from row 0 with y taken relative to scrollY, so rows scrolled above the top
      // land off-screen. The loop breaks after the last visible row, before row is incremented, so
      // row keeps that row's index.
      for(y = this.headerHeight; row < this.cells.length; ++row) {
         for(int column = 0; column < this.cells[row].length; ++column) {
            if(this.cells[row][column] != null) {
               int x = this.scrollX + this.columnOffset(column);
               if(this.align == 'r') {
                  x += this.columnWidths[column] - this.cells[row][column].lineWidth;
               } else if(this.align == 'c') {
                  x += this.columnWidths[column] / 2 - this.cells[row][column].lineWidth / 2;
               }

               this.cells[row][column].draw(g, 57, x, this.scrollY + y, false);
            }
         }

         y += this.cellHeight;
         if(this.header == null?y >= this.cellHeight * visibleRows:y >= this.cellHeight * visibleRows + this.header.lineHeight) {
            break;
         }
      }

      if(this.scrollY < 0) {
         // The top sign marks content scrolled off above; frameCounter % 4 shifts it by up to 3
         // pixels to animate it.
         GameContext.instance.drawSign(g, GameContext.screenWidth - 10, GameContext.frameCounter % 4, 2);
      }

      // The bottom sign marks rows beyond the last one drawn.
      if(row < this.cells.length - 1) {
         GameContext.instance.drawSign(g, GameContext.screenWidth - 10, GameContext.screenHeight - 30 - GameContext.frameCounter % 4, 3);
      }

      if(this.softKeys != null) {
         // Entries 1 and 3 of softKeys are passed as the title-bar labels.
         GameContext.instance.drawTitleBar(g, this.softKeys[1], this.softKeys[3], false);
      }

   }
}
