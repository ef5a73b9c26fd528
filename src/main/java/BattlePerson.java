/*
 * Holds one map actor's position, facing, label lines and talk script, and steps it one cell at a
 * time across the grid of a ShowState. Static methods keep two image caches shared by all
 * instances: a name-keyed table filled by local loads, and a recency-ordered list kept near thirty
 * entries that storeEntry fills from received data, with at most one pending request for a missing
 * name. stepMoves consumes a queued command string one character per arrival and hands each step
 * to tryMove or advanceTarget. tryMove also reports the player's own turns and steps through
 * GameContext.sendCommand. loadLines must run before getDisplayText or formatMessage, since both
 * read lines[0].
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public final class BattlePerson {
    public String spriteName;
    public String label;

    public short npcId;
    public short spriteWidth;
    public short spriteHeight;

    /**
     * Stopped actors use the even values 0, 2, 4 and 6, set for DOWN, UP, LEFT and RIGHT;
     * stepMoves rounds odd values down once the actor is idle.
     */
    public byte facing;
    /**
     * lines, lineWidths and lineColors are parallel arrays sized by loadLines; slots it does not
     * fill stay null or zero.
     */
    public String[] lines;
    public int[] lineWidths;
    public int[] lineColors;

    public int cellX;
    public int cellY;
    /**
     * Positions count half-cells: cellX and cellY are posX/2 and posY/2, and each step moves the
     * target by 2, one whole cell. stepMoves treats the actor as moving until posX/posY equal
     * targetX/targetY.
     */
    public int posX;
    public int posY;
    public int targetX;
    public int targetY;
    public boolean active;
    /**
     * Single-character commands, consumed from the front by stepMoves.
     */
    public String moveCommands;
    public String script;
    public boolean locked;
    public int direction;

    public int lastDirection;
    public byte labelOffsetX;
    public byte labelLift;
    public byte labelFrame;
    public byte side;
    public int hp;
    public int mp;
    public boolean hidden;
    public boolean selected;
    public boolean wide;
    public int bubbleTimer;
    public int bubbleX;
    public int bubbleY;
    public RichText[] parts;
    public int stateFlags;

    /**
     * Filled only by the local-load branch of loadEntry and emptied by trimCache.
     */
    private static Hashtable entriesByName = new Hashtable();
    /**
     * Index 0 holds the least recently used entry: touchRecent moves hits to the end, and
     * storeEntry and trimCache drop from the front.
     */
    private static Vector recentEntries = new Vector();
    public static Vector messages;

    /**
     * Name of the request queued by loadEntry; while it is non-null, no other request is queued.
     */
    public static String lastMissingName;

    public BattlePerson() {
        // -1000 marks the bubble position as unplaced until loadLines sets it.
        bubbleY = -1000;
        bubbleX = -1000;
        parts = null;
    }

    /**
     * Returns null while the entry is unavailable, so callers must ask again; once storeEntry adds
     * the data, touchRecent finds it.
     */
    public static FrameImage loadEntry(String name) {
        FrameImage entry = null;

        // 1. 查缓存
        if ((entry = (FrameImage) entriesByName.get(name)) != null)
            return entry;

        // 2. 本地加载
        if ((entry = GameContext.loadFrameImage(name)) != null) {
            entriesByName.put(name, entry);
            return entry;
        }

        // 3. 查近期缓存
        if ((entry = touchRecent(name)) != null)
            return entry;

        // 4. 发请求
        if (!name.equals(lastMissingName) &&
                recentEntries.size() < 30 &&
                lastMissingName == null) {
            // A request is queued only when none is pending and the recent list has fewer than 30
            // entries.
            lastMissingName = name;
            GameContext.sceneList.addElement("#ch 60 " + name);
        }

        return null;
    }


    /**
     * Adds or replaces a received entry, then sends the list of cached names. The names come from
     * the entries as they were before replacement: with A and B cached, new C sends "#chs A,B,C",
     * while replacing B sends "#chs A,B," with a trailing comma and leaves B in its old position.
     */
    public static void storeEntry(String name, byte[] data) {
        // Trimming happens before the add, so the list can reach 31 entries.
        if (recentEntries.size() > 30) {
            recentEntries.removeElementAt(0);
        }

        StringBuffer names = new StringBuffer();
        boolean replaced = false;

        for (int i = 0; i < recentEntries.size(); ++i) {
            FrameImage entry = (FrameImage) recentEntries.elementAt(i);
            if (name.equals(entry.name)) {
                replaced = true;
                recentEntries.setElementAt(new FrameImage(data, name), i);
            }
            names.append(entry.name);
            names.append(",");
        }

        if (!replaced) {
            recentEntries.addElement(new FrameImage(data, name));
            names.append(name);
        }

        GameContext.sendCommand("#chs " + names.toString());
    }


    /**
     * Searches newest first and moves a hit to the end, so it becomes the most recent.
     */
    private static FrameImage touchRecent(String name) {
        for (int i = recentEntries.size() - 1; i >= 0; --i) {
            FrameImage entry = (FrameImage) recentEntries.elementAt(i);
            if (name.equals(entry.name)) {
                recentEntries.removeElementAt(i);
                recentEntries.addElement(entry);
                return entry;
            }
        }
        return null;
    }


    /**
     * Drops every local-load entry, and one oldest recent entry only when the list holds 30 or
     * more.
     */
    public static void trimCache() {
        entriesByName.clear();

        for (int i = recentEntries.size() - 1; i >= 0; --i) {
            FrameImage entry = (FrameImage) recentEntries.elementAt(i);
            recentEntries.setElementAt(entry, i);
        }

        if (recentEntries.size() >= 30) {
            recentEntries.removeElementAt(0);
        }
    }

    /**
     * Returns 2 while the actor is moving or has commands queued, and 0 once it is idle at its
     * target. A command is read only after the target is reached, so each character waits for the
     * previous step to finish.
     */
    public final int stepMoves(ShowState show) {
        if (moveCommands != null && moveCommands.length() > 0) {
            if (posX == targetX && posY == targetY) {
                char cmd = moveCommands.charAt(0);
                int dir;

                if (cmd >= 'a' && cmd <= 'd') {
                    setFacingFromKey(cmd);
                } else if (cmd >= '5' && cmd <= '8') {
                    // Subtracting '0' gives the digit's value. '1' and '5' map to UP, '2'/'6' to
                    // DOWN, '3'/'7' to LEFT, and '4'/'8' to RIGHT. Digits 5 to 8 skip flag and
                    // actor checks, while 1 to 4 go through tryMove.
                    dir = directionFromKey(cmd - '0');
                    advanceTarget(dir, show);
                } else if (cmd >= '1' && cmd <= '4') {
                    dir = directionFromKey(cmd - '0');
                    // With isSelf false, a key that changes direction only turns the actor,
                    // because tryMove returns early; repeating the same key then moves it.
                    tryMove(dir, show, false, true);
                }

                // The character is consumed whether or not a step happened, for example when the
                // move is blocked.
                moveCommands = moveCommands.substring(1);
            }
            return 2;
        } else if (posX == targetX && posY == targetY) {
            if (facing % 2 == 1) {
                --facing;
            }
            return 0;
        } else {
            return 2;
        }
    }

    /**
     * Turns the actor and, when the turn rules allow, steps one cell in dir using the neighbour
     * flags in show.cellData. For the player (isSelf) it also fires map triggers before moving,
     * stops at other actors, sends "#n" commands for turns and steps, and may start a random
     * encounter.
     */
    public final void tryMove(int dir, ShowState show, boolean isSelf, boolean checkVariable) {
        String cmd = null;

        lastDirection = direction;
        direction = dir;

        if (direction != lastDirection) {
            if (direction == Canvas.UP) {
                facing = 2;
            } else if (direction == Canvas.DOWN) {
                facing = 0;
            } else if (direction == Canvas.LEFT) {
                facing = 4;
            } else if (direction == Canvas.RIGHT) {
                facing = 6;
            }

            if (isSelf) {
                if (direction == Canvas.LEFT) {
                    GameContext.sendCommand("#13");
                } else if (direction == Canvas.RIGHT) {
                    GameContext.sendCommand("#16");
                } else if (direction == Canvas.UP) {
                    GameContext.sendCommand("#7");
                } else if (direction == Canvas.DOWN) {
                    GameContext.sendCommand("#10");
                }
            }

            // A turn alone ends the call unless this is the player and checkVariable is set; then
            // the player turns and steps in one call.
            if (!checkVariable || !isSelf) {
                return;
            }
        }

        posX = targetX;
        posY = targetY;
        cellX = (byte) (posX / 2);
        cellY = (byte) (posY / 2);
        // Each cell takes four bytes of cellData, and the flags tested are in the last one. A
        // column shifts the index by 4 and a row by mapCols*4; for example, mapCols 10 and cell
        // (2,1) give (1*10+2)*4+3 = 51.
        int cellIdx = (cellY * show.mapCols + cellX) * 4 + 3;

        if (isSelf) {
            int trigger = show.findTrigger(posX, posY, direction);

            // Triggers above 2000 lock input and cancel the step. Values from 4000 to 19999 also
            // clear the pending record and, when no message is queued, start a hint ticker.
            if (trigger > 2000) {
                GameContext.inputLocked = true;
                GameContext.sendCommand("t l " + trigger);
                GameContext.barTimer = 1;

                if (trigger >= 4000 && trigger < 20000) {
                    GameContext.pendingRecord = null;
                    GameContext.cachedKey = null;

                    int hintCount = GameContext.menu.hints.size();

                    if (hintCount > 0 && GameContext.menu.messageQueue.size() == 0) {
                        // The hint is chosen by frameCounter modulo the hint count, so frame 17
                        // with 5 hints shows hint 2.
                        String text = (String) GameContext.menu.hints.elementAt(GameContext.frameCounter % hintCount);
                        RichText richText = new RichText();
                        richText.wrap(text, 0, 1000, '9', '9');
                        GameContext.menu.currentItem = richText;
                        GameContext.menu.tickerFrames = 0;
                        // Starting at minus the text width puts the ticker text just left of x =
                        // 0.
                        GameContext.menu.itemX = -richText.lineWidth;
                        GameContext.menu.moveState = 0;
                    }
                }

                return;
            }
        }

        if (direction == Canvas.LEFT) {
            if (cellX == 0) {
                return;
            }

            if (isSelf && show.isActorAt(posX - 2, posY)) {
                return;
            }

            // A direct step needs the destination cell to carry the flag tested for that
            // direction: 4 for left, 2 for right, 8 for up and 1 for down. Failing that, bit 16 of
            // the current cell allows a step up (left for vertical moves) and bit 32 a step down
            // (right), each only when that neighbour carries its own flag.
            if ((show.cellData[cellIdx - 4] & 4) > 0) {
                targetX -= 2;
                cmd = "#3";
            }

            // The cellY > 0 test keeps the row above inside the map before cellData is read there.
            if (cmd == null && (show.cellData[cellIdx] & 16) > 0 && cellY > 0 && (show.cellData[cellIdx - show.mapCols * 4] & 8) > 0) {
                targetY -= 2;
                cmd = "#11";
            }

            if (cmd == null && (show.cellData[cellIdx] & 32) > 0 && cellY < show.mapRows - 1 && (show.cellData[cellIdx + show.mapCols * 4] & 1) > 0) {
                targetY += 2;
                cmd = "#12";
            }
        } else if (direction == Canvas.RIGHT) {
            if (cellX == show.mapCols - 1) {
                return;
            }

            if (isSelf && show.isActorAt(posX + 2, posY)) {
                return;
            }

            if ((show.cellData[cellIdx + 4] & 2) > 0) {
                targetX += 2;
                cmd = "#4";
            }

            if (cmd == null && (show.cellData[cellIdx] & 16) > 0 && cellY > 0 && (show.cellData[cellIdx - show.mapCols * 4] & 8) > 0) {
                targetY -= 2;
                cmd = "#14";
            }

            if (cmd == null && (show.cellData[cellIdx] & 32) > 0 && cellY < show.mapRows - 1 && (show.cellData[cellIdx + show.mapCols * 4] & 1) > 0) {
                targetY += 2;
                cmd = "#15";
            }
        } else if (direction == Canvas.UP) {
            if (cellY == 0) {
                return;
            }

            if (isSelf && show.isActorAt(posX, posY - 2)) {
                return;
            }

            if ((show.cellData[cellIdx - show.mapCols * 4] & 8) > 0) {
                targetY -= 2;
                cmd = "#1";
            }

            if (cmd == null && (show.cellData[cellIdx] & 16) > 0 && cellX > 0 && (show.cellData[cellIdx - 4] & 4) > 0) {
                targetX -= 2;
                cmd = "#5";
            }

            if (cmd == null && (show.cellData[cellIdx] & 32) > 0 && cellX < show.mapCols - 1 && (show.cellData[cellIdx + 4] & 2) > 0) {
                targetX += 2;
                cmd = "#6";
            }
        } else if (direction == Canvas.DOWN) {
            if (cellY == show.mapRows - 1) {
                return;
            }

            if (isSelf && show.isActorAt(posX, posY + 2)) {
                return;
            }

            if ((show.cellData[cellIdx + show.mapCols * 4] & 1) > 0) {
                targetY += 2;
                cmd = "#2";
            }

            if (cmd == null && (show.cellData[cellIdx] & 16) > 0 && cellX > 0 && (show.cellData[cellIdx - 4] & 4) > 0) {
                targetX -= 2;
                cmd = "#8";
            }

            if (cmd == null && (show.cellData[cellIdx] & 32) > 0 && cellX < show.mapCols - 1 && (show.cellData[cellIdx + 4] & 2) > 0) {
                targetX += 2;
                cmd = "#9";
            }
        }

        if (isSelf) {
            if (cmd != null) {
                GameContext.sendCommand(cmd);
            }

            // After more than killCycle frames since the last encounter, each player call that
            // gets here rolls random.nextInt() % monsterCount, and only 0 starts one. With
            // monsterCount 4 that is about one call in four. The roll happens even when no step
            // was taken.
            if (show.monsterCount > 0 && GameContext.frameCounter - ShowState.lastKillFrame > ShowState.killCycle && GameContext.random.nextInt() % show.monsterCount == 0) {
                ShowState.lastKillFrame = GameContext.frameCounter;
                GameContext.sendCommand("kill");
                GameContext.barTimer = 1;
                show.moveState = -1;
            }
        }

    }

    /**
     * Steps one cell with only map-edge checks. It ignores cell flags and actors, sends nothing
     * and leaves facing unchanged.
     */
    private void advanceTarget(int direction, ShowState show) {
        lastDirection = direction;
        this.direction = direction;
        posX = targetX;
        posY = targetY;
        cellX = (byte) (posX / 2);
        cellY = (byte) (posY / 2);

        if (this.direction == Canvas.LEFT) {
            if (cellX > 0) {
                targetX -= 2;
            }
        } else if (this.direction == Canvas.RIGHT) {
            if (cellX < show.mapCols - 1) {
                targetX += 2;
            }
        } else if (this.direction == Canvas.UP) {
            if (cellY > 0) {
                targetY -= 2;
            }
        } else if (this.direction == Canvas.DOWN) {
            if (cellY < show.mapRows - 1) {
                targetY += 2;
            }
        }

    }

    /**
     * 'a' to 'd' give the same facings as UP, DOWN, LEFT and RIGHT. Any other key faces like 'd'.
     */
    private void setFacingFromKey(char key) {
        if (key == 'a') {
            facing = 2;
        } else if (key == 'b') {
            facing = 0;
        } else if (key == 'c') {
            facing = 4;
        } else {
            facing = 6;
        }

    }

    /**
     * Keys are reduced modulo 4, so any remainder other than 1, 2 or 3 falls to RIGHT, including 4
     * and 8.
     */
    private static int directionFromKey(int key) {
        if (key % 4 == 1) {
            return Canvas.UP;
        } else if (key % 4 == 2) {
            return Canvas.DOWN;
        } else if (key % 4 == 3) {
            return Canvas.LEFT;
        } else {
            return Canvas.RIGHT;
        }
    }

    /**
     * Builds the text shown when the actor is talked to. A null script uses the shared message
     * pool. Scripts starting with "<pmg" are returned unchanged, scripts starting with "x" become
     * "x", and any other script becomes a menu headed by the sprite and the first label line.
     */
    public final String getDisplayText() {
        if (script == null) {
            return this.formatMessage();
        } else if (script.startsWith("<pmg")) {
            return script;
        } else if (script.startsWith("x")) {
            return "x";
        } else {
            StringBuffer buf = new StringBuffer("<menu(g:a)>{.");
            buf.append(spriteName);
            buf.append("}");
            buf.append(lines[0]);

            int i;
            char code;
            int nextSep;
            // Each character before the first ';' must be 'a' to 'r' and picks actionNames[code-'a'].
            // Any other character makes the whole result null. For script "ab" with npcId 12, this
            // adds "|[npc 12 a]...|[npc 12 b]...".
            for (nextSep = script.indexOf(";"), i = 0; i < (nextSep >= 0 ? nextSep : script.length()); ++i) {
                code = script.charAt(i);
                if (code < 'a' || code >= 's') {
                    return null;
                }

                buf.append("|[npc ");
                buf.append(npcId);
                buf.append(" ");
                buf.append(code);
                buf.append("]");
                buf.append(GameContext.actionNames[code - 'a']);
            }

            // Options after the first ';' take the form [input]text and are separated by ";[". For
            // "a;[x1]Talk;[~y]Leave" with npcId 5, this adds "|[npc 5 x1]Talk|[~npc 5 y]Leave".
            // With no ';', nextSep is -1 and the while loop never runs.
            if (nextSep < script.length()) {
                int start = 0;

                while (nextSep >= 0) {
                    start = script.indexOf("[", nextSep);
                    i = script.indexOf("]", nextSep);
                    // Skips any ';' that is not followed by '[', so a lone ';' stays inside the
                    // option text; at the end of the script, nextSep becomes -1 and the outer loop
                    // stops.
                    for (nextSep = script.indexOf(";", nextSep + 1); !script.startsWith(";[", nextSep) && nextSep > 0; nextSep = script.indexOf(";", nextSep + 1)) {
                    }

                    String input = script.substring(start + 1, i);
                    // A leading '~' is moved out of the input and into the "~npc" tag.
                    if (input.charAt(0) == '~') {
                        buf.append("|[~npc ");
                        input = input.substring(1);
                    } else {
                        buf.append("|[npc ");
                    }

                    buf.append(npcId);
                    buf.append(" ");
                    buf.append(input);
                    buf.append("]");
                    if (nextSep > 0) {
                        buf.append(script.substring(i + 1, nextSep));
                    } else {
                        buf.append(script.substring(i + 1));
                    }
                }
            }

            return buf.toString();
        }
    }

    /**
     * The text after the first 0x1F character holds bubble settings. The rest holds up to lineMax
     * lines split on 0x1D, each optionally followed by 0x1E and a hex color. For example, "Guard"
     * followed by 0x1E and "ff0000" gives the line "Guard" with color 0xFF0000. Lines past the
     * limit are dropped.
     */
    public final void loadLines(String input, int personId) {
        // Ids below 1000 allow three lines, and all others one.
        int lineMax = (personId < 1000 ? 3 : 1);
        lines = new String[lineMax];
        lineColors = new int[lineMax];
        lineWidths = new int[lineMax];

        int idx = 0;
        int pos = input.indexOf("\u001f");
        if (pos != -1) {
            DelimitedReader.setSource(input, pos + 1, ",");
            // Bubble fields are comma-separated: a timer, the text for parseParts, then "n" to
            // place the bubble.
            bubbleTimer = Integer.parseInt(DelimitedReader.next());
            parseParts(DelimitedReader.next());
            if ("n".equals(DelimitedReader.next())) {
                // Centres the bubble above the actor: posX 40 and a part width of 30 give bubbleX
                // 40-15+8 = 33, and bubbleY is 16 above posY.
                bubbleX = posX - parts[0].lineWidth / 2 + 8;
                bubbleY = posY - 16;
            }
            input = input.substring(0, pos);
        } else {
            parts = null;
        }

        DelimitedReader.setSource(input, 0, "\u001d");
        String item;
        while ((item = DelimitedReader.next()) != null) {
            lines[idx] = item;
            pos = lines[idx].indexOf("\u001e");
            // A marker at index 0 is not read as a color, so the whole item stays as the line.
            if (pos > 0) {
                lines[idx] = item.substring(0, pos);
                lineColors[idx] = Integer.parseInt(item.substring(pos + 1), 16);
            } else {
                // Lines without a color get 16777215, which is 0xFFFFFF.
                lineColors[idx] = 16777215;
            }

            lineWidths[idx] = GameContext.font.stringWidth(lines[idx]);
            ++idx;
            if (idx >= lineMax) {
                break;
            }
        }

    }

    /**
     * Replaces the shared message pool that formatMessage reads. Reading starts at index 10,
     * skipping the first ten characters, and entries are split on the 0x1F character.
     */
    public static void loadMessages(String text) {
        if (messages == null) {
            messages = new Vector();
        }

        messages.removeAllElements();
        DelimitedReader.setSource(text, 10, "\u001f");

        String line;
        while ((line = DelimitedReader.next()) != null) {
            messages.addElement(line);
        }
    }

    /**
     * Picks a message by frameCounter modulo the pool size, or a fixed default when the pool is
     * null or empty. It then inserts the sprite tag, the first label line and a 0x1A separator
     * right after the first '>'. With no '>', pos is 0 and the insertion goes at the front.
     */
    private String formatMessage() {
        String text;
        if (messages == null) {
            text = "<pmg>我正在思考问题，你去找别人吧。";
        } else if (messages.size() == 0) {
            text = "<pmg>我正在思考问题，你去找别人吧。";
        } else {
            text = (String) messages.elementAt(GameContext.frameCounter % messages.size());
        }

        int pos = text.indexOf(">") + 1;
        StringBuffer buf = new StringBuffer();
        buf.append(text.substring(0, pos));
        buf.append("{.");
        buf.append(spriteName);
        buf.append("}");
        buf.append(lines[0]);
        buf.append("\u001a");
        buf.append(text.substring(pos));
        return buf.toString();
    }

    /**
     * Wraps input into at most two RichText parts at four times okLabelWidth; each wrap call
     * returns where the next part starts. Empty input creates no part and leaves both slots null.
     */
    public final void parseParts(String input) {
        parts = new RichText[2];
        int idx = 0;

        for (int pos = 0; pos < input.length() && idx < 2; ++idx) {
            parts[idx] = new RichText();
            parts[idx].shadow = false;
            pos = parts[idx].wrap(input, pos, GameContext.okLabelWidth * 4, ';', 'u');
        }

    }

    /**
     * Starts with no request pending, so the first miss in loadEntry can queue one.
     */
    static
    {
        lastMissingName = null;
    }
}
