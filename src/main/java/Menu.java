/*
 * Holds a list of wrapped RichText lines and shows it either as a scrolling text pager or, for
 * types 3 and 31, as a selectable list whose choices become commands sent through GameContext.
 * layoutText fills items and contentHeight. paint draws the visible window and records lastIndex.
 * handleKey reads lastIndex afterwards, so key handling depends on a paint having run first. The
 * first headerCount items are fixed headers, and selectedIndex counts only the rows after them. A
 * nested submenu, when set, is painted on top and gets keys before this menu, and a menu is closed
 * by removing it from GameContext.menu.screenStack.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Menu implements ScreenLayer {
    /**
     * Indexes 0 and 2 hold the commands run by keys -21 and -22, and indexes 1 and 3 hold the
     * labels passed to drawTitleBar; a null label disables that key.
     */
    public String[] softKeys;
    /**
     * Counts from zero among the non-header rows; its element in items is at selectedIndex +
     * headerCount.
     */
    public int selectedIndex;
    public boolean expanded;
    public int top;
    public int bottom;
    public Menu submenu;
    public int scrollIndex;
    /**
     * Index in items of the last row fully drawn by the latest paint; scroll and paging checks
     * read it.
     */
    public int lastIndex;
    public int menuType;
    public int backgroundMode;
    public Vector items;
    public int headerCount;
    public int yOffset;
    /**
     * Sum of lineHeight over every line added by layoutText, compared with bottom - top to decide
     * whether content overflows the view.
     */
    public int contentHeight;
    /**
     * Group level: enterKeyGroup unwinds stateStack down to entries below it, and buildSubmenu
     * tags child menus with the next character.
     */
    public char groupKey;
    public String backTarget;
    public String nextTarget;
    public byte softKeyMode;
    public String[] menuNames;
    public int width;
    public int left;
    public int pageCount;
    /**
     * Largest row count seen on one page by moveSelection; it only grows and is the step for LEFT
     * and RIGHT paging in lists.
     */
    public int pageSize;
    public String title;
    public String prefix = "";

    public Menu(int menuKind) {
        this.menuType = menuKind;
        this.width = GameContext.screenWidth - 20;
        this.items = new Vector();
    }

    public final byte handleCommands(Vector queue) {
        return 0;
    }

    /**
     * Splits text into lines no wider than maxWidth and appends each as a RichText to items,
     * growing contentHeight. It returns only the height added by this call, and an empty text adds
     * nothing and returns 0.
     */
    public final int layoutText(String text, char style, int maxWidth) {
        int pos = 0;
        int totalHeight = 0;
        char baseStyle = style;
        while (true) {
            if (pos < text.length()) {
                RichText richText = new RichText();
                pos = richText.wrap(text, pos, maxWidth, style, baseStyle);
                // The style in effect at the end of one line carries into the next through the
                // static RichText.currentStyle, so a style change inside the text spans line
                // breaks.
                style = RichText.currentStyle;
                totalHeight += richText.lineHeight;
                this.contentHeight += richText.lineHeight;
                if (this.menuType == 6) {
                    richText.shadow = true;
                }
                this.items.addElement(richText);
            } else {
                return totalHeight;
            }
        }
    }

    /**
     * Draws in this order: background, headers, the visible slice of body rows, title, scroll
     * arrows, frame, soft keys, then the submenu so that it lands on top.
     */
    public final void paint(Graphics g) {
        // A backgroundMode of -1 draws the full background, -3 tiles the "tou5" image, and any
        // other value tiles the default; the tiled area starts 2 pixels above top.
        if (this.backgroundMode == -1) {
            GameContext.instance.drawBackground(g);
        } else if (this.backgroundMode == -3) {
            GameContext.instance.drawTiled(g, "tou5", this.left, this.top - 2, this.width, (this.bottom - this.top) + 2);
        } else {
            GameContext.instance.drawTiledBackground(g, this.left, this.top - 2, this.width, (this.bottom - this.top) + 2);
        }
        // yOffset is reset here and used as the running y position, headers first.
        this.yOffset = 0;
        int i = 0;
        while (i < this.headerCount) {
            RichText richText = (RichText) this.items.elementAt(i);
            g.setClip(this.left, this.top, this.width, this.bottom - this.top);
            richText.draw(g, 16777215, this.left, this.top + this.yOffset, false);
            this.yOffset += richText.lineHeight;
            i++;
        }
        // Body rows start at scrollIndex but never inside the header block.
        int idx = i < this.scrollIndex ? this.scrollIndex : i;
        this.pageCount = 0;
        // Only rows that fit entirely are drawn. A row that would cross bottom ends the loop and
        // leaves lastIndex on the previous row, and pageCount counts every pass, including the one
        // that stops.
        while (this.yOffset < this.bottom - this.top) {
            this.pageCount++;
            if (idx >= this.items.size()) {
                break;
            }
            RichText item = (RichText) this.items.elementAt(idx);
            if (this.top + this.yOffset + item.lineHeight > this.bottom) {
                break;
            }
            g.setClip(this.left, this.top, this.width, this.bottom - this.top);
            // The highlight bar spans the full menu width, while the text clip below uses the
            // line's own width.
            if (idx == this.selectedIndex + this.headerCount && (this.menuType == 3 || this.menuType == 31)) {
                g.setColor(14203043);
                g.fillRect(this.left, this.top + this.yOffset, this.width, item.lineHeight);
            }
            g.setClip(this.left, this.top, item.lineWidth, this.bottom - this.top);
            // The last argument to draw is true only for the selected row of a type 3 list whose
            // line is wider than the menu.
            item.draw(g, 0, this.left, this.top + this.yOffset, idx == this.selectedIndex + this.headerCount && this.menuType == 3 && item.lineWidth > this.width);
            this.yOffset += item.lineHeight;
            this.lastIndex = idx;
            idx++;
        }
        // When the content overflows, the pass that stopped the loop is taken back out of
        // pageCount.
        if (this.contentHeight > this.bottom - this.top) {
            this.pageCount--;
        }
        if (this.title != null) {
            // The title strip sits just below bottom and is one font line high, with its text
            // centred on the screen rather than on the menu.
            g.setClip(this.left, this.bottom, this.width, GameContext.fontHeight);
            g.setColor(12872578);
            g.fillRect(this.left, this.bottom, this.width, GameContext.fontHeight);
            g.setColor(16777215);
            g.drawString(this.title, GameContext.screenWidth / 2, this.bottom, Graphics.TOP | Graphics.HCENTER);
        }
        if (this.contentHeight > this.bottom - this.top && this.menuType != 6) {
            // frameCounter % 4 moves the arrows by 0 to 3 pixels as frames advance, the up arrow
            // upward and the down arrow downward.
            int arrowAdjust = GameContext.frameCounter % 4;
            // The up arrow shows when body rows above scrollIndex are hidden, and the down arrow
            // shows while rows after lastIndex remain.
            if (this.scrollIndex > this.headerCount) {
                GameContext.instance.drawSign(g, 106, this.top - arrowAdjust, 2);
            }
            if (this.lastIndex < this.items.size() - 1) {
                GameContext.instance.drawSign(g, 106, (this.bottom - 12) + arrowAdjust, 3);
            }
        }
        if (this.softKeyMode > 0) {
            // The frame grows by one font line when a title strip is drawn.
            int offset = this.title != null ? GameContext.fontHeight : 0;
            GameContext.instance.drawFrame(g, this.left - 5, this.top - 7, this.left + this.width + 5, this.bottom + 5 + offset);
        }
        if (this.softKeys != null) {
            GameContext.instance.drawTitleBar(g, this.softKeys[1], this.softKeys[3], this.softKeyMode == 2);
        }
        if (this.submenu != null) {
            this.submenu.paint(g);
        }
    }

    /**
     * Routes a key first to an open submenu, then by menuType, then by direction; every path
     * returns -1000.
     */
    public final int handleKey(int keyCode) {
        int action = GameContext.mapKeyCode(keyCode);
        if (this.submenu != null) {
            // -22 only closes the submenu. -21 or FIRE joins prefix, then for type 3 the selected
            // parent row's value, then the submenu row's value; for example prefix "m", parent "7"
            // and sub "x" send "m7x". It then closes both menus.
            if (keyCode == -22) {
                this.submenu = null;
            } else if (keyCode == -21 || action == Canvas.FIRE) {
                String target = this.prefix;
                if (this.menuType == 3) {
                    target = target + ((RichText) this.items.elementAt(this.selectedIndex + this.headerCount)).value;
                }
                RichText selectedItem = (RichText) this.submenu.items.elementAt(this.submenu.selectedIndex + this.submenu.headerCount);
                target = target + selectedItem.value;
                GameContext.sendCommand(target);
                this.submenu = null;
                GameContext.menu.screenStack.removeElement(this);
            } else {
                moveSelection(this.submenu, action);
            }
        } else if (this.menuType == 3 || this.menuType == 31) {
            if (keyCode == -22) {
                // For an expanded list at group 'a' or lower, -22 does nothing; otherwise it
                // unwinds the group stack and closes the menu.
                if (this.expanded && this.groupKey <= 'a') {
                    return -1000;
                }
                enterKeyGroup(this, this.groupKey);
                GameContext.menu.screenStack.removeElement(this);
            } else if (keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9) {
                selectItem(keyCode - Canvas.KEY_NUM1);
            } else if (keyCode == -21 || action == Canvas.FIRE) {
                selectItem(this.selectedIndex);
            } else {
                moveSelection(this, action);
            }
        } else if (action == Canvas.UP) {
            if (this.contentHeight > this.bottom - this.top && this.scrollIndex > 0) {
                this.scrollIndex--;
            }
        } else if (action == Canvas.DOWN) {
            if (this.contentHeight > this.bottom - this.top && this.lastIndex < this.items.size() - 1) {
                this.scrollIndex++;
            }
        } else if (action == Canvas.LEFT) {
            if (this.scrollIndex > 0) {
                // Example: the view is 100 high, rows are 30 high and scrollIndex is 6. Rows 5, 4
                // and 3 sum to 90, row 2 brings the sum to 120, so scrollIndex becomes 3. Reaching
                // row 0 without overflowing sets scrollIndex to 0.
                int totalHeight = 0;
                // Walks back through lastIndex to find the start of the previous page.
                for (this.lastIndex = this.scrollIndex - 1; this.lastIndex >= 0; this.lastIndex--) {
                    RichText item = (RichText) this.items.elementAt(this.lastIndex);
                    totalHeight += item.lineHeight;
                    if (totalHeight > this.bottom - this.top) {
                        this.scrollIndex = this.lastIndex + 1;
                        return -1000;
                    }
                }
                this.scrollIndex = 0;
            } else if (this.backTarget != null) {
                GameContext.sendCommand(this.backTarget);
                this.backTarget = null;
                GameContext.menu.screenStack.removeElement(this);
                GameContext.menu.modal = false;
            }
        } else if (action == Canvas.RIGHT) {
            // RIGHT starts the next page just after the last drawn row; on the last page it sends
            // nextTarget and closes the menu.
            if (this.lastIndex < this.items.size() - 1) {
                this.scrollIndex = this.lastIndex + 1;
            } else if (this.nextTarget != null) {
                GameContext.sendCommand(this.nextTarget);
                this.backTarget = null;
                GameContext.menu.screenStack.removeElement(this);
                GameContext.menu.modal = false;
            }
            if (this.contentHeight > this.bottom - this.top && this.lastIndex < this.items.size() - 1) {
                this.scrollIndex = this.lastIndex + 1;
            }
        } else if (this.softKeys == null && this.menuType == 2) {
            if (this.groupKey > 0) {
                enterKeyGroup(this, this.groupKey);
            }
            GameContext.menu.screenStack.removeElement(this);
            GameContext.menu.modal = false;
        } else if (this.softKeys != null) {
            // -21 with a left label opens a submenu of all menuNames when they exist, or else runs
            // prefix plus the left command. -22 with a right label runs prefix plus the right
            // command.
            if (this.softKeys[1] == null || keyCode != -21) {
                if (this.softKeys[3] != null && keyCode == -22) {
                    runAction(this.prefix + this.softKeys[2]);
                }
            } else if (this.menuNames != null) {
                this.submenu = GameContext.menu.createMenu(buildMenuString(), false);
            } else {
                runAction(this.prefix + this.softKeys[0]);
            }
        }
        return -1000;
    }

    /**
     * Moves the selection in target, which is this menu or its submenu, and keeps it in view. The
     * back and next targets are always read from this menu, and it is this menu that closes.
     */
    private void moveSelection(Menu target, int direction) {
        // Rows shown by the latest paint of target; pageSize keeps the largest such count.
        int itemsPerPage = target.lastIndex - target.scrollIndex + 1;
        if (target.pageSize < itemsPerPage) {
            target.pageSize = itemsPerPage;
        }
        // UP and DOWN wrap: UP from row 0 goes to the last selectable row, and DOWN from that row
        // goes back to 0.
        if (direction == Canvas.UP) {
            if (target.selectedIndex > 0) {
                target.selectedIndex--;
            } else {
                target.selectedIndex = (target.items.size() - target.headerCount) - 1;
            }
        } else if (direction == Canvas.DOWN) {
            if (target.selectedIndex < (target.items.size() - target.headerCount) - 1) {
                target.selectedIndex++;
            } else {
                target.selectedIndex = 0;
            }
        } else if (direction == Canvas.LEFT) {
            // Paging shifts scrollIndex, lastIndex and the selection by pageSize, then clamps so
            // that scrolling stays out of the headers and the selection stays at 0 or above.
            if (target.scrollIndex > target.headerCount) {
                target.scrollIndex -= target.pageSize;
                target.lastIndex -= target.pageSize;
                target.selectedIndex -= target.pageSize;
                if (target.scrollIndex < target.headerCount) {
                    target.scrollIndex = target.headerCount;
                }
                if (target.selectedIndex < 0) {
                    target.selectedIndex = 0;
                }
            } else if (this.backTarget != null) {
                GameContext.sendCommand(this.backTarget);
                this.backTarget = null;
                GameContext.menu.screenStack.removeElement(this);
            }
        } else if (direction == Canvas.RIGHT) {
            if (target.lastIndex < target.items.size() - 1) {
                target.scrollIndex += target.pageSize;
                target.lastIndex += target.pageSize;
                target.selectedIndex += target.pageSize;
                // Example: with 12 items, 2 headers and pageSize 4, a selectedIndex of 7 becomes
                // 11. The second overflow is 11 - 2 - 11 = -2, so the selection is clamped to 9,
                // the last selectable row.
                int overflow = (target.items.size() - 1) - target.scrollIndex;
                if (overflow < 0) {
                    target.scrollIndex += overflow;
                }
                overflow = ((target.items.size() - 1) - target.headerCount) - target.selectedIndex;
                if (overflow < 0) {
                    target.selectedIndex += overflow;
                }
            } else if (this.nextTarget != null) {
                GameContext.sendCommand(this.nextTarget);
                this.backTarget = null;
                GameContext.menu.screenStack.removeElement(this);
            }
        }
        // Pulls scrollIndex back until the selected item is not above the first visible row.
        while (target.scrollIndex > target.selectedIndex + target.headerCount) {
            target.scrollIndex--;
        }
        // Pushes scrollIndex forward by as many rows as the selected item lies past lastIndex; the
        // next paint refreshes lastIndex itself.
        for (int shift = 0; target.lastIndex + shift < target.selectedIndex + target.headerCount; shift++) {
            target.scrollIndex++;
        }
    }

    /**
     * index counts only the non-header rows; an index outside them does nothing.
     */
    private void selectItem(int index) {
        if (index < 0 || index + this.headerCount >= this.items.size()) {
            return;
        }
        this.selectedIndex = index;
        RichText item = (RichText) this.items.elementAt(this.selectedIndex + this.headerCount);
        // Control code 24 at a position after 0 in the encoded line marks a row that opens a
        // further menu, and the characters after it are flags.
        int markerIdx = item.encoded.indexOf('\u0018');
        if (markerIdx > 0) {
            if (this.menuNames == null) {
                buildSubmenu(item, markerIdx);
                GameContext.menu.screenStack.removeElement(this);
            } else {
                // With menuNames set, the submenu is built from names picked by the flags and is
                // opened here instead of being queued.
                StringBuffer menuBuf = new StringBuffer("<menu(s)(nonum)>");
                char flag = item.encoded.charAt(markerIdx + 1);
                if (flag == 'z') {
                    for (int i = 0; i < this.menuNames.length; i++) {
                        menuBuf.append('|');
                        menuBuf.append(this.menuNames[i]);
                    }
                } else {
                    for (int j = markerIdx + 1; j < item.encoded.length(); j++) {
                        char flagChar = item.encoded.charAt(j);
                        // Digits map to 0 to 9 and letters from 'a' onward map to 10 and up. A
                        // char below '0' wraps to a large unsigned value, so the test against '$'
                        // (36) drops it. Example: flags "3b" list menuNames[3] and menuNames[11].
                        char numIdx = flagChar >= 'a' ? (char) ((flagChar - 'a') + 10) : (char) (flagChar - '0');
                        if (numIdx >= 0 && numIdx < '$') {
                            menuBuf.append('|');
                            menuBuf.append(this.menuNames[numIdx]);
                        }
                    }
                }
                this.submenu = GameContext.menu.createMenu(menuBuf.toString(), false);
            }
        } else if (this.expanded) {
            // In an expanded menu, a value starting with '1' logs in to the server named by the rest
            // of the value. A value starting with control code 28 is sent as a command. Any other
            // value leaves the menu open.
            if (item.value.charAt(0) == '1') {
                GameContext.appUrl = item.value.substring(1);
                GameContext.serverSuffix = this.prefix;
                GameContext.loginWait = 600;
                GameContext.resetSession();
                GameContext.menu.screenStack.removeElement(this);
            } else if (item.value.charAt(0) == 28) {
                GameContext.sendCommand(item.value);
                GameContext.menu.screenStack.removeElement(this);
            }
        } else {
            // A plain row sends prefix + value unless both are empty, and closes the menu either
            // way.
            String target = this.prefix + item.value;
            if (target.length() > 0) {
                GameContext.sendCommand(target);
            }
            GameContext.menu.screenStack.removeElement(this);
        }
    }

    /**
     * Builds the same "<menu(s)(nonum)>|name|..." string that selectItem builds for flag 'z'.
     */
    private String buildMenuString() {
        StringBuffer sb = new StringBuffer("<menu(s)(nonum)>");
        for (int i = 0; i < this.menuNames.length; i++) {
            sb.append('|');
            sb.append(this.menuNames[i]);
        }
        return sb.toString();
    }

    /**
     * Only a target equal to the escape code alone unwinds the group stack instead of being sent,
     * so a non-empty prefix before it makes it an ordinary command. Types 2 and 4 also clear
     * modal, and the menu is closed in every case.
     */
    private void runAction(String target) {
        if (target.equals("\u001b")) {
            enterKeyGroup(this, this.groupKey);
        } else if (target.length() > 0) {
            GameContext.sendCommand(target);
        }
        if (this.menuType == 2 || this.menuType == 4) {
            GameContext.menu.modal = false;
        }
        GameContext.menu.screenStack.removeElement(this);
    }

    /**
     * Pops stacked menu entries tagged "(g:x" until it finds an untagged entry or one whose group
     * character is below currentGroup. That entry is queued for display and pushed back. If no
     * entry is left, "?" is sent and the hub's menuOpen is cleared.
     */
    public static void enterKeyGroup(Menu currentMenu, char currentGroup) {
        int tagIdx;
        char groupChar;
        String entry = null;
        // Discards stacked entries whose group is at or above the current one.
        while (!GameContext.stateStack.empty()) {
            entry = (String) GameContext.stateStack.pop();
            tagIdx = entry.indexOf("(g:");
            if (tagIdx < 0) {
                break;
            }
            groupChar = entry.charAt(tagIdx + 3);
            if (groupChar < currentGroup) {
                break;
            }
            entry = null;
        }
        if (entry != null) {
            GameContext.outgoingMessages.addElement(entry);
            // Pushed back so that the found entry stays on top of stateStack.
            GameContext.stateStack.push(entry);
            // Groups 'c', 'e' and so on up to 'w' (an even distance from 'a') also send "?", with
            // the prefix added unless the menu is expanded. Example: 'e' - 'a' = 4, which is even.
            if (currentGroup > 'a' && currentGroup < 'y' && (currentGroup - 'a') % 2 == 0) {
                if (currentMenu == null) {
                    GameContext.sendCommand("?");
                } else if (!currentMenu.expanded) {
                    GameContext.sendCommand(currentMenu.prefix + "?");
                }
            }
        } else {
            if (currentMenu != null) {
                GameContext.sendCommand(currentMenu.prefix + "?");
            } else {
                GameContext.sendCommand("?");
            }
            GameContext.menu.menuOpen = false;
        }
    }

    /**
     * Turns a flagged row into a menu description queued on outgoingMessages, or with flag 's'
     * into a select request.
     */
    private void buildSubmenu(RichText item, int markerIdx) {
        char flag = item.encoded.charAt(markerIdx + 1);
        if (flag == 's') {
            char typeChar = item.encoded.charAt(markerIdx + 2);
            // Example: typeChar '2', an empty prefix and value "9" give "<r>select2 9".
            String header = "<r>select" + typeChar + " ";
            if (this.prefix != null) {
                header = header + this.prefix;
            }
            GameContext.outgoingMessages.addElement(header + item.value);
        } else {
            StringBuffer sb = new StringBuffer("<menu");
            // Child menus get the next group character, so enterKeyGroup can later unwind back
            // past them.
            if (this.groupKey >= 'a') {
                sb.append("(g:");
                sb.append((char) (this.groupKey + 1));
                sb.append(")");
            }
            sb.append(">");
            // The menu heading runs from after the first '.' up to the marker; with no '.',
            // indexOf returns -1 and the copy starts at index 0.
            int tagEnd = item.encoded.indexOf(".");
            sb.append(item.encoded.substring(tagEnd + 1, markerIdx));
            // Action flags run up to the first ';' after the marker, or to the end of the line.
            int semicolonIdx = item.encoded.indexOf(";", markerIdx + 1);
            if (semicolonIdx < 0) {
                semicolonIdx = item.encoded.length();
            }
            for (int i = markerIdx + 1; i < semicolonIdx; i++) {
                char flagChar = item.encoded.charAt(i);
                // Flag letters 'a' to 'r' index actionNames 0 to 17. A missing label stops the
                // build, and nothing is queued.
                if (flagChar >= 'a' && flagChar <= 'r') {
                    String label = GameContext.actionNames[flagChar - 'a'];
                    if (label == null) {
                        return;
                    }
                    sb.append("|[");
                    if (this.prefix != null) {
                        sb.append(this.prefix);
                    }
                    // Example: an empty prefix, value "42" and flag 'c' append "|[42 c]" followed
                    // by actionNames[2].
                    sb.append(item.value).append(" ").append(flagChar);
                    sb.append("]").append(label);
                }
            }
            // The text after the ';' is read with DelimitedReader using ";[". Each token's
            // characters from index 1 up to its first ']' join the bracketed command, and the rest
            // of the token becomes the label.
            DelimitedReader.setSource(item.encoded, semicolonIdx + 1, ";[");
            String token;
            while ((token = DelimitedReader.next()) != null) {
                int closeBracket = token.indexOf("]");
                sb.append("|[");
                if (this.prefix != null) {
                    sb.append(this.prefix);
                }
                // Removes each span from control code 2 up to and including the next tab.
                for (int i = sb.length() - 1; i >= 0; i--) {
                    // Scanning from the end means deletions never shift characters not yet
                    // visited, and the whole buffer built so far is rescanned for each token. A
                    // span with no tab runs to the end of the buffer.
                    char ch = sb.charAt(i);
                    if (ch == 2) {
                        int j = i;
                        char removed;
                        do {
                            if (j >= sb.length()) {
                                break;
                            }
                            removed = sb.charAt(j);
                            sb.deleteCharAt(j);
                        } while (removed != 9);
                    }
                }
                sb.append(item.value).append(" ");
                sb.append(token.substring(1, closeBracket));
                sb.append("]");
                sb.append(token.substring(closeBracket + 1));
            }
            GameContext.outgoingMessages.addElement(sb.toString());
        }
    }
}
