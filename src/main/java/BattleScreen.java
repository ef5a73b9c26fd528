/*
 * Runs a turn-based battle screen. Server command strings are parsed into a list of combatants,
 * menu and targeting state, and a queue of timed actions. Key input walks a five-row menu and a
 * target picker, building command strings that are sent back, while advanceTurn passes the choice
 * from the player to the aide. Each paint runs the queued actions that are due through runAction,
 * which moves persons and spawns AnimatedLabel effects. It then draws persons, effects, the
 * countdown, the menu and speech bubbles. State is shared through this class's fields and
 * GameContext statics such as frameCounter, running, barTimer and the message vectors.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Keeps all battle state in public fields shared by handleKey, parseCommand, runAction and paint;
 * menuCursor, targetType and aideActive together decide what a key press does.
 */
public final class BattleScreen implements ScreenLayer {

    /**
     * Screen size copied at construction; bubbles, icons and banners use GameContext's values
     * directly instead.
     */
    public int screenWidth = GameContext.screenWidth;
    public int screenHeight = GameContext.screenHeight;
    /**
     * Combatants as BattlePerson, in the order their '<r>person' commands arrived; targetIndex,
     * selectTarget and findPersonById all work on this order.
     */
    public Vector persons = new Vector();
    /**
     * Queued MenuEntry actions, each stamped with the frame it arrived on; paint runs them from
     * the front and runAction's result decides removal.
     */
    public Vector pendingActions = new Vector();
    /**
     * AnimatedLabel effects spawned by runAction; paint draws each one per frame and drops it when
     * drawStep returns true.
     */
    public Vector effects = new Vector();
    public String petName;
    /**
     * Menu row 0 to 4 while the action menu is open, -1 while it is closed; paint draws the menu
     * only inside that range and handleKey wraps the cursor within it.
     */
    public byte menuCursor;
    /**
     * Command prefix ending in a space, such as 'attack '; on confirm the target's npcId is
     * appended, giving for example 'attack 12'.
     */
    public String actionText;
    /**
     * -1 when no target is being chosen; otherwise the filter code that matchesFilter applies
     * while the player cycles through persons.
     */
    public byte targetType = -1;
    /**
     * Index into persons of the highlighted target; stored as a byte, so the cast in selectTarget
     * wraps for indexes above 127.
     */
    public byte targetIndex;
    /**
     * Frames left before the menu reopens after an end-of-round action: runAction sets 6, paint
     * counts down while not in auto mode, and on reaching 0 it opens the menu and stores -1 so the
     * opening happens once.
     */
    public byte delayFrames;
    public Image background;
    /**
     * Time left to choose, shown at the bottom of the screen; paint lowers it every 10 frames and,
     * once it drops below 0, cancels target selection. A value of -1 also means hidden.
     */
    public int countdown;
    /**
     * True while the menu is choosing for the aide rather than the player; this changes what rows
     * 0, 2, 3 and 4 do and adds a title line.
     */
    public boolean aideActive;
    /**
     * Single digit from '<r>ownpet'; above 0 makes advanceTurn hand input to the aide after the
     * player's action.
     */
    public int ownPetCount;
    /**
     * When true, drawPersons draws HP and MP bars under each person.
     */
    public boolean showBars;
    /**
     * Created by runAction the first time an action runs, then reused for every later action.
     */
    public FrameArchive spriteSheet;
    public String skillName;
    public String itemName;
    /**
     * Set by '<r>endfight'; stops the end-of-round action from scheduling the menu again.
     */
    public boolean fightEnded;
    public Image autoImage;
    public Image bloodImage;
    /**
     * Top-left corner where the background is drawn; paint frames it with a border starting 4
     * pixels outside this point.
     */
    public int imageX;
    public int imageY;
    /**
     * Compared with npcId by several matchesFilter codes; codes 8, 18 and 19 look for teamId + 3
     * instead.
     */
    public int teamId;

    /**
     * Loads the auto-mode banner, blanks queued outgoing messages that start with '<pmg', and
     * resets the shared menu so no menu screen stays open over the battle.
     */
    public BattleScreen() {
        this.autoImage = GameContext.loadImage("auto");
        for (int i = 0; i < GameContext.outgoingMessages.size(); ++i) {
            String message = (String) GameContext.outgoingMessages.elementAt(i);
            if (message.startsWith("<pmg")) {
                // Replacing with an empty string instead of removing keeps the loop's indexes
                // aligned with the vector.
                GameContext.outgoingMessages.setElementAt("", i);
            }
        }

        GameContext.menu.screenStack.removeAllElements();
        GameContext.menu.mode = 0;
        GameContext.menu.menuOpen = false;
    }

    /**
     * Always returns -1000, both for the -1000 key passed straight through and after handling.
     * Digit shortcuts 1, 3, 7 and 9 are tested first and work in any state. Otherwise, with auto
     * mode off, an open menu takes the key, and target mode gets it only while the menu is closed.
     */
    public final int handleKey(int key) {
        if (key == -1000) {
            return -1000;
        } else {
            int digit = key - '0';
            // mapped is the game action for the key and drives the arrows and FIRE; raw codes -21
            // and -22 are compared against key itself.
            int mapped = GameContext.mapKeyCode(key);
            boolean autoMode = GameContext.running;
            // digit is the key minus '0', so only the digit keys land in this range.
            if (digit == 1 || digit == 3 || digit == 7) {
                // Sends the digit behind a fixed prefix; no local state changes here.
                GameContext.sendCommand("\u001cf" + String.valueOf(digit));
            } else if (digit == 9) {
                GameContext.sendCommand("~f9");
            } else if (this.menuCursor >= 0 && !autoMode) {
                // Up and down wrap inside rows 0 to 4: up from row 0 lands on row 4, and down from
                // row 4 on row 0.
                if (mapped == Canvas.UP) {
                    --this.menuCursor;
                    if (this.menuCursor < 0) {
                        this.menuCursor = 4;
                    }
                } else if (mapped == Canvas.DOWN) {
                    ++this.menuCursor;
                    if (this.menuCursor > 4) {
                        this.menuCursor = 0;
                    }
                } else if (mapped == Canvas.FIRE || key == -21) {
                    // In aide mode, row 0 starts picking an enemy for the aide and row 1 shows the
                    // item. Row 2 shows petName, row 3 drops back to the player with 'petr', and
                    // row 4 sends 'pete' and sets barTimer to 1.
                    if (this.aideActive) {
                        if (this.menuCursor == 0) {
                            this.targetType = 1;
                            this.showBars = true;
                            this.targetIndex = 0;
                            this.actionText = "peta ";
                            // With targetIndex 0, a forward search starts at index 1 and tries
                            // index 0 last. With persons [left A, right B, right C] and filter 1,
                            // B at index 1 is picked.
                            this.selectTarget(this.targetType, true);
                        } else if (this.menuCursor == 1) {
                            if (this.itemName == null) {
                                // With nothing to show, a fixed notice goes to the menu instead of
                                // an item view.
                                GameContext.menu.handleCommand("<pmg(g:z)>\u4f60\u67e5\u770b\u4e86\u884c\u56ca\uff0c\u5374\u53d1\u73b0\u91cc\u9762\u6ca1\u6709\u4ec0\u4e48\u597d\u7528\u7684\u4e1c\u897f\u3002");
                            } else {
                                GameContext.menu.showItem(this.itemName, true);
                            }

                            this.menuCursor = -1;
                        } else if (this.menuCursor == 2) {
                            if (this.petName == null) {
                                GameContext.menu.handleCommand("<pmg(g:z)>\u4f60\u7684\u526f\u5b98\u8fd8\u6ca1\u6709\u5b66\u4f1a\u4efb\u4f55\u6280\u80fd\u3002");
                            } else {
                                GameContext.menu.showItem(this.petName, true);
                            }
                        } else if (this.menuCursor == 3) {
                            this.aideActive = false;
                            GameContext.sendCommand("petr");
                        } else {
                            GameContext.sendCommand("pete");
                            GameContext.barTimer = 1;
                        }

                        // Every aide choice closes the menu; row 0 leaves target mode open, so the
                        // next keys reach the targeting branch.
                        this.menuCursor = -1;
                    } else {
                        // In player mode only rows 3 and 4 end the turn at once through
                        // advanceTurn; row 0 waits for a target confirm, and rows 1 and 2 open
                        // views.
                        if (this.menuCursor == 0) {
                            this.targetType = 1;
                            this.showBars = true;
                            this.targetIndex = 0;
                            this.actionText = "attack ";
                            this.selectTarget(this.targetType, true);
                            this.menuCursor = -1;
                        } else if (this.menuCursor == 1) {
                            if (this.itemName == null) {
                                GameContext.menu.handleCommand("<pmg(g:z)>\u4f60\u67e5\u770b\u4e86\u884c\u56ca\uff0c\u5374\u53d1\u73b0\u91cc\u9762\u6ca1\u6709\u4ec0\u4e48\u597d\u7528\u7684\u4e1c\u897f\u3002");
                            } else {
                                GameContext.menu.showItem(this.itemName, true);
                            }

                            this.menuCursor = -1;
                        } else if (this.menuCursor == 2) {
                            if (this.skillName == null) {
                                GameContext.menu.handleCommand("<pmg(g:z)>\u4f60\u8fd8\u6ca1\u6709\u5b66\u4f1a\u4efb\u4f55\u6218\u6597\u6280\u80fd\u3002");
                            } else {
                                GameContext.menu.showItem(this.skillName, true);
                            }

                            this.menuCursor = -1;
                        } else {
                            if (this.menuCursor == 3) {
                                GameContext.sendCommand("recovery");
                            } else {
                                GameContext.sendCommand("escape");
                                // With no pets, escaping also ends input by setting barTimer to 1.
                                if (this.ownPetCount == 0) {
                                    GameContext.barTimer = 1;
                                }
                            }

                            this.advanceTurn();
                        }
                    }

                    // Runs after any confirm from the menu. The pushed string matches the
                    // '<r>fmenu' case of parseCommand, which reopens the menu at row 0 and clears
                    // this stack.
                    GameContext.pushState("<r>fmenu", 'a');
                }
            } else if (this.targetType >= 0 && !autoMode) {
                // Confirm is either the FIRE action or raw key -21; -22 is the back key, which
                // cancels targeting and restores the last key stack entry as a message.
                if (mapped != Canvas.FIRE && key != -21) {
                    if (mapped == Canvas.UP) {
                        // Up searches toward lower indexes and down toward higher ones, both
                        // wrapping round the person list.
                        this.selectTarget(this.targetType, false);
                    } else if (mapped == Canvas.DOWN) {
                        this.selectTarget(this.targetType, true);
                    } else if (key == -22) {
                        this.showBars = false;
                        this.resetSelection();
                        // Puts the top of the state stack back as an outgoing message; after a
                        // menu confirm that is the '<r>fmenu' string pushed above.
                        GameContext.outgoingMessages.addElement(GameContext.stateStack.peek());
                        this.actionText = "";
                    }
                } else {
                    BattlePerson target;
                    // targetIndex points at the person highlighted by selectTarget; the command
                    // sent is actionText followed by that person's npcId.
                    target = (BattlePerson) this.persons.elementAt(this.targetIndex);
                    GameContext.sendCommand(this.actionText + target.npcId);
                    // An aide action also marks input finished with barTimer 1.
                    if (this.aideActive) {
                        GameContext.barTimer = 1;
                    }

                    this.resetSelection();
                    this.showBars = false;
                    // The stack is emptied before advanceTurn, which may reopen the menu at row 0
                    // for the aide.
                    GameContext.stateStack.removeAllElements();
                    this.advanceTurn();
                }
            }

            return -1000;
        }
    }

    /**
     * Feeds each string command to parseCommand; array entries, and strings it returns 0 for, stay
     * in place and are skipped. A handled command is removed and the index is not advanced,
     * because removal moves the next command into the same slot. A negative result stops the loop
     * and is returned, and -2 leaves its command in the vector. Example: ['<r>fight', 'x',
     * '<r>walk'] removes the first, keeps 'x', and returns -2 with two entries left.
     */
    public final byte handleCommands(Vector commands) {
        int index = 0;
        while (index < commands.size()) {
            Object command = commands.elementAt(index);
            byte result = 0;
            if (!command.getClass().isArray()) {
                result = this.parseCommand((String) command);
            }

            if (result != 0) {
                if (commands.size() > index && result != -2) {
                    commands.removeElementAt(index);
                }

                if (result < 0) {
                    return result;
                }

                continue;
            }

            ++index;
        }

        return 0;
    }

    /**
     * Paints one frame: background, persons, due actions and effects, then either the auto banner
     * or the countdown, menu, title bars and speech bubbles. Game state advances here too, since
     * actions, the countdown and bubble timers tick once per painted frame.
     */
    public final void paint(Graphics graphics) {
        if (this.delayFrames > 0 && !GameContext.running) {
            --this.delayFrames;
            // The menu opens with a fresh countdown of 25; storing -1 stops the decrement above
            // from firing again.
            if (this.delayFrames == 0) {
                this.menuCursor = 0;
                this.countdown = 25;
                this.showBars = true;
                this.delayFrames = -1;
            }
        }

        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        GameContext.clearScreen(graphics);
        // Draws a frame from 4 pixels above and left of the background out to the screen's right
        // and bottom edges.
        GameContext.instance.drawFrame2(graphics, this.imageX - 4, this.imageY - 4, GameContext.screenWidth - this.imageX + 4, GameContext.screenHeight - this.imageY + 4);
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.drawImage(this.background, this.imageX, this.imageY, Graphics.TOP | Graphics.LEFT);
        this.drawPersons(graphics, this.persons);
        int count = this.pendingActions.size();
        // One result per queued action; entries the loop does not reach stay 0 and so are kept.
        byte[] results = new byte[count];

        int i;
        MenuEntry menuEntry;
        // run every action whose start tick has been reached
        for (i = 0; i < count; ++i) {
            // The loop stops at the first action still in the future, so an action behind it waits
            // even if its own frame has come; the queue is treated as ordered by startFrame.
            if ((menuEntry = (MenuEntry) this.pendingActions.elementAt(i)).startFrame > GameContext.frameCounter) {
                break;
            }

            results[i] = this.runAction(graphics, menuEntry);
        }

        // Walking backwards keeps removeElementAt from shifting entries not yet visited. A result
        // of 2 (end of round) empties the queue and stops.
        for (i = count - 1; i >= 0; --i) {
            byte result = results[i];
            if (result != 0) {
                if (result == 2) {
                    this.pendingActions.removeAllElements();
                    break;
                }

                this.pendingActions.removeElementAt(i);
            }
        }

        // Backwards for the same reason; drawStep both draws the label and reports when it has
        // finished.
        for (i = this.effects.size() - 1; i >= 0; --i) {
            if (((AnimatedLabel) this.effects.elementAt(i)).drawStep(graphics, GameContext.frameCounter)) {
                this.effects.removeElementAt(i);
            }
        }

        // In auto mode only the banner is drawn, so the countdown, menu and bubbles are skipped,
        // and bubble timers do not run down while it shows.
        if (GameContext.running) {
            graphics.setClip(0, 0, GameContext.screenWidth, GameContext.screenHeight);
            graphics.drawImage(this.autoImage, GameContext.screenWidth / 2 - 52, GameContext.fontHeight - 15, Graphics.TOP | Graphics.LEFT);
        } else {
            if (this.countdown >= 0) {
                // The timer icon cycles through icons 36 to 39, one per frame.
                GameContext.instance.drawIcon(graphics, this.screenWidth / 2 - 17, this.screenHeight - 16, 36 + GameContext.frameCounter % 4);
                GameContext.instance.drawNumber(graphics, this.screenWidth / 2, this.screenHeight - 13, String.valueOf(this.countdown), 0);
                // With frameCounter rising by one per paint, a countdown of 25 lasts about 260
                // frames before falling below 0. Then target selection is cancelled, while an open
                // menu stays.
                if (GameContext.frameCounter % 10 == 0) {
                    --this.countdown;
                }

                if (this.countdown < 0) {
                    this.resetSelection();
                }
            }

            if (this.menuCursor >= 0 && this.menuCursor < 5) {
                GameContext.instance.drawMenuFrame(graphics, this.screenWidth / 2 - 40, this.screenHeight / 2 - 75);
                // The pointer moves 18 pixels per row: row 0 sits 49 pixels above the centre line
                // and row 4 sits 23 pixels below it.
                GameContext.instance.drawSign(graphics, this.screenWidth / 2 - 33, this.screenHeight / 2 - 49 + 18 * this.menuCursor, 1);
                // Only a confirm label shows while the menu is open; target mode below adds a back
                // label.
                GameContext.instance.drawTitleBar(graphics, "\u786e\u5b9a", null, false);
                if (this.aideActive) {
                    GameContext.drawText(graphics, 0, 0, "\u9009\u62e9\u526f\u5b98\u7684\u52a8\u4f5c", 16777215, Graphics.TOP | Graphics.LEFT);
                }
            }

            if (this.targetType >= 0) {
                GameContext.instance.drawTitleBar(graphics, "\u786e\u5b9a", "\u8fd4\u56de", false);
            }

            // speech bubbles above persons showing an emotion
            for (i = 0; i < this.persons.size(); ++i) {
                BattlePerson person = (BattlePerson) this.persons.elementAt(i);
                int bubbleY = person.posY - 16;
                // A bubble is drawn only while bubbleTimer is positive; once it runs out the labels
                // are dropped so the check stays cheap.
                if (person.parts != null && person.bubbleTimer > 0) {
                    // The bubble is centred 8 pixels right of posX on its first line's width: posX
                    // 100 with width 40 gives bubbleX 88.
                    int bubbleWidth = person.parts[0].lineWidth;
                    int bubbleX = person.posX - bubbleWidth / 2 + 8;
                    // A bubble pinned by '<r>emotion' keeps its stored spot instead of following
                    // the person.
                    if (person.bubbleX > -1) {
                        bubbleX = person.bubbleX;
                        bubbleY = person.bubbleY;
                    }

                    // Clamped to a 5-pixel left margin and a 9-pixel right margin; on a 240-wide
                    // screen, a 40-wide bubble can sit between x 5 and 191.
                    if (bubbleX < 5) {
                        bubbleX = 5;
                    }

                    if (bubbleX > GameContext.screenWidth - bubbleWidth - 9) {
                        bubbleX = GameContext.screenWidth - bubbleWidth - 9;
                    }

                    // One tick per painted frame; when the timer reaches 0, the next frame takes
                    // the else branch and drops the labels.
                    --person.bubbleTimer;
                    graphics.setClip(0, 0, GameContext.screenWidth, GameContext.screenHeight);
                    int bubbleHeight;
                    if (person.parts[1] == null) {
                        bubbleHeight = person.parts[0].lineHeight;
                    } else {
                        // A two-line bubble uses a height derived from fontHeight instead of summing
                        // the label heights.
                        bubbleHeight = (GameContext.fontHeight + 4) * 2;
                    }

                    graphics.setColor(16777215);
                    // The box reaches 4 pixels past the text on both sides and ends spriteHeight
                    // pixels above bubbleY, where the tail image hangs.
                    graphics.fillRoundRect(bubbleX - 4, bubbleY - person.spriteHeight - bubbleHeight - 4, bubbleWidth + 8, bubbleHeight + 4, 8, 8);
                    graphics.setColor(0);
                    graphics.drawRoundRect(bubbleX - 4, bubbleY - person.spriteHeight - bubbleHeight - 4, bubbleWidth + 8, bubbleHeight + 4, 8, 8);
                    int lineOffset = 0;

                    // Up to two lines, stopping at the first null, each placed below the previous
                    // one by its own lineHeight.
                    for (int line = 0; line < 2 && person.parts[line] != null; ++line) {
                        person.parts[line].draw(graphics, 16777215, bubbleX, bubbleY - person.spriteHeight - bubbleHeight + lineOffset, false);
                        lineOffset += person.parts[line].lineHeight;
                    }

                    int tailX;
                    // The tail follows the person's centre but stays at least 20 pixels inside
                    // either end of the bubble.
                    if ((tailX = person.posX + 8) < bubbleX + 20) {
                        tailX = bubbleX + 20;
                    } else if (tailX > bubbleX + bubbleWidth - 20) {
                        tailX = bubbleX + bubbleWidth - 20;
                    }

                    graphics.drawImage(GameContext.loadImage("sa"), tailX, bubbleY - person.spriteHeight, Graphics.TOP | Graphics.HCENTER);
                } else {
                    person.parts = null;
                }
            }
        }
    }

    /**
     * Handles one server string by prefix. It returns 1 when consumed, 0 when the prefix is
     * unknown or an emotion or state command finds no person, and -2 after switching scenes.
     * Indexes used with charAt and substring count from the start of the prefix; '<r>select' is 9
     * characters, so index 9 is the first one after it.
     */
    private byte parseCommand(String cmd) {
        if (cmd.startsWith("<r>act")) {
            // An action closes the menu, hides the bars and countdown, and cancels targeting; the
            // new MenuEntry is stamped with the current frame and waits in the queue for paint.
            this.showBars = false;
            GameContext.barTimer = -1;
            this.menuCursor = -1;
            this.countdown = -1;
            MenuEntry menuEntry = new MenuEntry();
            menuEntry.parse(cmd, GameContext.frameCounter);
            this.pendingActions.addElement(menuEntry);
            if (this.targetType != -1) {
                this.resetSelection();
            }

            return 1;
        } else if (cmd.equals("<r>fight")) {
            this.countdown = 25;
            this.menuCursor = 0;
            this.showBars = true;
            GameContext.barTimer = -1;
            return 1;
        } else if (cmd.startsWith("<r>fmenu")) {
            this.menuCursor = 0;
            this.showBars = true;
            GameContext.stateStack.removeAllElements();
            return 1;
        } else if (cmd.startsWith("<r>cnt")) {
            // Releases the input lock and clears barTimer.
            GameContext.inputLocked = false;
            GameContext.barTimer = -1;
            return 1;
        } else {
            if (cmd.startsWith("<r>select")) {
                // The digit after the prefix is the target filter; one separator follows, and the
                // action text starts at index 11. '<r>select1,attack' gives filter 1 and
                // actionText 'attack '.
                this.targetType = (byte) (cmd.charAt(9) - 48);
                // Filters 2 and 3 cover a whole side, so the action is sent at once without
                // picking anyone.
                if (this.targetType != 2 && this.targetType != 3) {
                    this.actionText = cmd.substring(11) + " ";
                    this.showBars = true;
                    this.targetIndex = 0;
                    // When no person matches, the menu reopens at row 0 and a fixed notice is
                    // queued.
                    if (this.selectTarget(this.targetType, true) == null) {
                        this.menuCursor = 0;
                        this.actionText = null;
                        GameContext.outgoingMessages.addElement("<pmg>\u6ca1\u6709\u5408\u9002\u7684\u5bf9\u8c61");
                    }
                } else {
                    GameContext.sendCommand(cmd.substring(11));
                    this.advanceTurn();
                }

                return 1;
            } else {
                int newline;
                BattlePerson person;
                if (cmd.startsWith("<r>step")) {
                    // Index 8 skips one separator after '<r>step'. The formula places a left-side
                    // person 16 pixels right of home and a right-side person 16 pixels left;
                    // targetX 14 becomes 30.
                    if ((person = this.findPersonById(Integer.parseInt(cmd.substring(8)))) != null) {
                        person.posX = person.targetX + 16 * (-2 * person.side + 1);
                    }

                    return 1;
                } else {
                    String value;
                    if (cmd.startsWith("<r>lm")) {
                        // Fields from index 6 are id, hp and mp, comma separated.
                        DelimitedReader.setSource(cmd, 6, ",");
                        if ((person = this.findPersonById(Integer.parseInt(DelimitedReader.next()))) != null) {
                            person.hp = Integer.parseInt(DelimitedReader.next());
                            person.mp = Integer.parseInt(DelimitedReader.next());
                        }

                        return 1;
                    } else if (cmd.startsWith("<r>auto")) {
                        // A '1' at index 8 turns auto mode on and closes the menu and targeting;
                        // any other character turns it off.
                        if (cmd.charAt(8) == 49) {
                            GameContext.running = true;
                            GameContext.menu.handleTickerMessage("<msg>\u5f00\u59cb\u81ea\u52a8\u6218\u6597");
                            this.menuCursor = -1;
                            this.targetType = -1;
                        } else {
                            GameContext.running = false;
                            GameContext.menu.handleTickerMessage("<msg>\u81ea\u52a8\u6218\u6597\u5df2\u7ecf\u5173\u95ed");
                        }

                        return 1;
                    } else {
                        if (cmd.startsWith("<r>walk") || cmd.startsWith("<r>follow")) {
                            // Replaces the current scene and returns -2, so handleCommands stops
                            // and keeps this command in its vector.
                            GameContext.currentScene = new ShowState();
                            System.gc();
                            return -2;
                        } else if (cmd.startsWith("<r>person")) {
                            this.persons.addElement(this.parsePerson(cmd));
                            return 1;
                        } else if (cmd.startsWith("<r>skill")) {
                            // Shorter than 10 characters means no name after '<r>skill' and its
                            // separator, so row 2 shows a notice instead.
                            if (cmd.length() < 10) {
                                this.skillName = null;
                            } else {
                                this.skillName = cmd.substring(9);
                            }

                            return 1;
                        } else if (cmd.startsWith("<r>item")) {
                            // Same rule for items, whose prefix is one character shorter.
                            if (cmd.length() < 9) {
                                this.itemName = null;
                            } else {
                                this.itemName = cmd.substring(8);
                            }

                            return 1;
                        } else if (cmd.startsWith("<r>ownpet")) {
                            // Single digit; a non-digit character gives a value outside 0 to 9.
                            this.ownPetCount = cmd.charAt(9) - 48;
                            return 1;
                        } else if (cmd.startsWith("<r>peti")) {
                            if (cmd.length() >= 8) {
                                cmd.substring(7);
                            }

                            return 1;
                        } else if (cmd.startsWith("<r>pets")) {
                            // Here the name starts right after the 7-character prefix, with no
                            // separator skipped.
                            if (cmd.length() < 8) {
                                this.petName = null;
                            } else {
                                this.petName = cmd.substring(7);
                            }

                            return 1;
                        } else if (cmd.startsWith("<r>endfight")) {
                            // Read only by the end-of-round action in runAction.
                            this.fightEnded = true;
                            return 1;
                        } else if (cmd.startsWith("<r>emotion")) {
                            // Fields from index 11: id, bubble ticks, bubble text, and a flag
                            // where 'n' pins the bubble.
                            DelimitedReader.setSource(cmd, 11, ",");
                            if ((person = this.findPersonById(Integer.parseInt(DelimitedReader.next()))) == null) {
                                return 0;
                            } else {
                                person.bubbleTimer = Integer.parseInt(DelimitedReader.next());
                                person.parseParts(DelimitedReader.next());
                                if ("n".equals(DelimitedReader.next())) {
                                    // Pins the bubble where the person stands now, with the same
                                    // centring as paint, so later movement does not drag it.
                                    person.bubbleX = person.posX - person.parts[0].lineWidth / 2 + 8;
                                    person.bubbleY = person.posY - 16;
                                }

                                return 1;
                            }
                        } else if (cmd.startsWith("<r>state")) {
                            // Fields are split on '|': id, then a flag value. The value is cut at
                            // the first newline before parsing, since a trailing line would make
                            // parseInt fail.
                            DelimitedReader.setSource(cmd, 9, "|");
                            if ((person = this.findPersonById(DelimitedReader.nextInt())) == null) {
                                return 0;
                            } else {
                                if ((newline = (value = DelimitedReader.next()).indexOf("\n")) != -1) {
                                    value = value.substring(0, newline);
                                }

                                // Bits 1, 2, 4, 8, 16 and 32 each draw a status icon in
                                // drawPersons, and bit 2 also shakes the sprite.
                                person.stateFlags = Integer.parseInt(value);
                                return 1;
                            }
                        } else {
                            return 0;
                        }
                    }
                }
            }
        }
    }

    /**
     * Moves input from the player to the aide when the player has own pets. After the aide has
     * acted, or when there are no pets, the player's input is over. Note that the aide branch only
     * clears the flag and leaves barTimer unchanged.
     */
    private void advanceTurn() {
        if (this.aideActive) {
            this.aideActive = false;
        } else if (this.ownPetCount > 0) {
            this.aideActive = true;
            // actionText is cleared so no earlier player prefix carries over into the aide's
            // choice.
            this.actionText = null;
            this.menuCursor = 0;
        } else {
            GameContext.barTimer = 1;
        }
    }

    /**
     * Layout uses single digits of the command: position 10 is the side ('0' for left), 11 is the
     * count on that side and 12 is this person's slot. For example, with a screen height of 320, a
     * count of 3 and slot 2, targetY is 320/4*2 = 160. Fields start at position 15, separated by
     * commas.
     */
    private BattlePerson parsePerson(String cmd) {
        BattlePerson person = new BattlePerson();
        person.active = true;
        DelimitedReader.setSource(cmd, 15, ",");
        // Field order: display name, sprite name, id, hp, mp, and a hidden flag that is true only
        // for '1'.
        String name = DelimitedReader.next();
        person.spriteName = DelimitedReader.next();
        person.npcId = (short) Integer.parseInt(DelimitedReader.next());
        person.hp = Integer.parseInt(DelimitedReader.next());
        person.mp = Integer.parseInt(DelimitedReader.next());
        person.hidden = "1".equals(DelimitedReader.next());
        person.loadLines(name, 1000);
        person.lineColors[0] = 16777215;
        // A leading colon marks a wide person: the colon is not shown and the home spot shifts.
        // matchesFilter codes 12 and 13 select wide left-side persons.
        if (person.lines[0].startsWith(":")) {
            person.lines[0] = person.lines[0].substring(1);
            person.wide = true;
        }

        int index = cmd.charAt(12) - 48;
        int count = cmd.charAt(11) - 48;
        // Side is the character at index 10; '0' (48) puts the person on the left facing 6, and
        // anything else on the right facing 4.
        if (cmd.charAt(10) == 48) {
            person.side = 0;
            person.facing = 6;
            person.targetX = 14;
            person.targetY = this.screenHeight / (count + 1) * index;
            if (person.wide) {
                person.targetX += 10;
                person.targetY += 20;
            }
        } else {
            person.side = 1;
            person.facing = 4;
            person.targetX = this.screenWidth - 32;
            // The right side sits 10 pixels lower than the left; on a 240-wide screen its x is
            // 208, or 188 when wide.
            person.targetY = this.screenHeight / (count + 1) * index + 10;
            if (person.wide) {
                person.targetX -= 20;
                person.targetY += 37;
            }
        }

        // Persons start at home; step and action moves are measured from targetX and targetY.
        person.posX = person.targetX;
        person.posY = person.targetY;
        return person;
    }

    /**
     * Draws each active person's sprite, hidden marker, bars, selection arrow, name and status
     * icons. Status bit 2 writes posX during drawing, so later steps in the same call see the
     * moved position.
     */
    private void drawPersons(Graphics graphics, Vector personList) {
        for (int index = 0; index < personList.size(); ++index) {
            BattlePerson person = (BattlePerson) personList.elementAt(index);
            int drawX = person.posX;
            // Bars and sprite are drawn 4 pixels below posY.
            int drawY = person.posY + 4;
            if (person.active) {
                FrameImage frames = null;
                if (person.spriteName != null) {
                    frames = BattlePerson.loadEntry(person.spriteName);
                }

                if (frames == null) {
                    return;
                }

                frames.drawWithState(graphics, person, drawX, drawY, GameContext.frameCounter);

                if (person.hidden) {
                    // Hidden persons get icon 32 above them.
                    GameContext.instance.drawIcon(graphics, drawX, drawY - 16, 32);
                }

                if (this.showBars) {
                    if (this.bloodImage == null) {
                        // Loaded on first use and kept.
                        this.bloodImage = GameContext.loadImage("blood");
                    }

                    // bar frame, then HP and MP fill
                    graphics.setClip(drawX, drawY, 22, 8);
                    graphics.drawImage(this.bloodImage, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(0, 0, GameContext.screenWidth, GameContext.screenHeight);
                    if (person.side == 0) {
                        // Fill width is (value + 4) / 5, which rounds up onto a 20-pixel bar for
                        // values 0 to 100: hp 57 gives 12, hp 1 gives 1 and hp 0 gives 0. The
                        // blood image is shifted 20 pixels left so its fill graphic lines up with
                        // the clip.
                        graphics.setClip(drawX + 1, drawY, (person.hp + 4) / 5, 3);
                        graphics.drawImage(this.bloodImage, drawX - 20, drawY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        // Right-side bars fill from their right end: the clip starts 20 minus the
                        // width along, and the image shifts by the same amount so the same fill
                        // graphic shows.
                        graphics.setClip(drawX + (20 - (person.hp + 4) / 5) + 1, drawY, (person.hp + 4) / 5, 3);
                        graphics.drawImage(this.bloodImage, drawX + (20 - (person.hp + 4) / 5) - 20, drawY, Graphics.TOP | Graphics.LEFT);
                    }

                    if (person.side == 0) {
                        // The MP row is clipped 4 pixels lower while the image stays at drawY, so
                        // a lower stripe of the image shows.
                        graphics.setClip(drawX + 1, drawY + 4, (person.mp + 4) / 5, 3);
                        graphics.drawImage(this.bloodImage, drawX - 20, drawY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.setClip(drawX + (20 - (person.mp + 4) / 5) + 1, drawY + 4, (person.mp + 4) / 5, 3);
                        graphics.drawImage(this.bloodImage, drawX + (20 - (person.mp + 4) / 5) - 20, drawY, Graphics.TOP | Graphics.LEFT);
                    }
                }

                int markerX;
                // The marker sits beside the sprite, on the side facing the middle of the screen.
                if (person.side == 0) {
                    markerX = drawX + (person.spriteWidth / 2 + 8);
                } else {
                    markerX = drawX - (person.spriteWidth / 2 + 12);
                }

                int markerY = drawY - person.spriteHeight / 2;
                // Selected persons get an arrow icon 2 pixels higher: icon 40 for the left side,
                // 41 for the right.
                if (person.selected) {
                    markerY -= 2;
                    if (person.side == 0) {
                        GameContext.instance.drawIcon(graphics, markerX + 10, markerY, 40);
                    } else {
                        GameContext.instance.drawIcon(graphics, markerX, markerY, 41);
                    }
                }

                // Names are skipped when frameSkip is 3, except for the selected person; a black
                // copy 1 pixel down and right gives the text a shadow.
                if (GameContext.frameSkip != 3 || person.selected) {
                    int centerX = person.posX + person.spriteWidth / 2 - person.lineWidths[0] / 2;
                    // Keeps the name's right end 5 pixels inside the screen; the left end is not
                    // clamped.
                    if (centerX + person.lineWidths[0] > GameContext.screenWidth - 5) {
                        centerX = GameContext.screenWidth - person.lineWidths[0] - 5;
                    }

                    int textY = person.posY - person.spriteHeight - GameContext.fontHeight;
                    GameContext.drawText(graphics, centerX + 1, textY + 1, person.lines[0], 0, Graphics.TOP | Graphics.LEFT);
                    GameContext.drawText(graphics, centerX, textY, person.lines[0], person.lineColors[0], Graphics.TOP | Graphics.LEFT);
                }

                // Counts the set bits among the six status flags to centre the icon row.
                int iconCount = 0;
                int flags;
                if (((flags = person.stateFlags) & 1) != 0) {
                    ++iconCount;
                }

                if ((flags & 2) != 0) {
                    ++iconCount;
                }

                if ((flags & 4) != 0) {
                    ++iconCount;
                }

                if ((flags & 8) != 0) {
                    ++iconCount;
                }

                if ((flags & 16) != 0) {
                    ++iconCount;
                }

                if ((flags & 32) != 0) {
                    ++iconCount;
                }

                // status icons alternate between two animation frames
                int phase = GameContext.frameCounter % 2;
                // The row starts (count - 1) * 8 pixels left of posX, so three icons sit at posX -
                // 16, posX and posX + 16.
                int offset = (iconCount - 1) * 8;
                Image stateImage;
                if ((flags & 1) != 0 && (stateImage = GameContext.getCachedImage("shm")) != null) {
                    // Each icon image is a strip of two 16-pixel frames. The 16x16 clip shows the
                    // left frame on even frames and, by drawing 16 pixels further left, the right
                    // frame on odd frames.
                    graphics.setClip(person.posX - offset, person.posY - person.spriteHeight - 16, 16, 16);
                    if (phase == 0) {
                        graphics.drawImage(stateImage, person.posX - offset, person.posY - person.spriteHeight, Graphics.BOTTOM | Graphics.LEFT);
                    } else {
                        graphics.drawImage(stateImage, person.posX - offset - 16, person.posY - person.spriteHeight, Graphics.BOTTOM | Graphics.LEFT);
                    }

                    // Moving the offset by 16 places the next icon to the right; it moves only
                    // when the image was found.
                    offset -= 16;
                }

                if ((flags & 2) != 0) {
                    if ((stateImage = GameContext.getCachedImage("shl")) != null) {
                        graphics.setClip(person.posX - offset, person.posY - person.spriteHeight - 16, 16, 16);
                        if (phase == 0) {
                            graphics.drawImage(stateImage, person.posX - offset, person.posY - person.spriteHeight, Graphics.BOTTOM | Graphics.LEFT);
                        } else {
                            graphics.drawImage(stateImage, person.posX - offset - 16, person.posY - person.spriteHeight, Graphics.BOTTOM | Graphics.LEFT);
                        }

                        offset -= 16;
                    }

                    // Bit 2 also moves posX itself by a quarter of the sprite width, right on even
                    // frames and back on odd ones, so the person shakes. Icons drawn after this
                    // use the moved posX.
                    if (phase == 0) {
                        person.posX += person.spriteWidth / 4;
                    } else {
                        person.posX -= person.spriteWidth / 4;
                    }
                }

                if ((flags & 4) != 0 && (stateImage = GameContext.getCachedImage("scm")) != null) {
                    graphics.setClip(person.posX - offset, person.posY - person.spriteHeight - 16, 16, 16);
                    if (phase == 0) {
                        graphics.drawImage(stateImage, person.posX - offset, person.posY - person.spriteHeight, Graphics.BOTTOM | Graphics.LEFT);
                    } else {
                        graphics.drawImage(stateImage, person.posX - offset - 16, person.posY - person.spriteHeight, Graphics.BOTTOM | Graphics.LEFT);
                    }

                    offset -= 16;
                }

                if ((flags & 8) != 0 && (stateImage = GameContext.getCachedImage("szd")) != null) {
                    graphics.setClip(person.posX - offset, person.posY - person.spriteHeight - 16, 16, 16);
                    if (phase == 0) {
                        graphics.drawImage(stateImage, person.posX - offset, person.posY - person.spriteHeight, Graphics.BOTTOM | Graphics.LEFT);
                    } else {
                        graphics.drawImage(stateImage, person.posX - offset - 16, person.posY - person.spriteHeight, Graphics.BOTTOM | Graphics.LEFT);
                    }

                    offset -= 16;
                }

                if ((flags & 16) != 0 && (stateImage = GameContext.getCachedImage("slx")) != null) {
                    graphics.setClip(person.posX - offset, person.posY - person.spriteHeight - 16, 16, 16);
                    if (phase == 0) {
                        graphics.drawImage(stateImage, person.posX - offset, person.posY - person.spriteHeight, Graphics.BOTTOM | Graphics.LEFT);
                    } else {
                        graphics.drawImage(stateImage, person.posX - offset - 16, person.posY - person.spriteHeight, Graphics.BOTTOM | Graphics.LEFT);
                    }

                    offset -= 16;
                }

                if ((flags & 32) != 0 && (stateImage = GameContext.getCachedImage("sfy")) != null) {
                    graphics.setClip(person.posX - offset, person.posY - person.spriteHeight - 16, 16, 16);
                    if (phase == 0) {
                        graphics.drawImage(stateImage, person.posX - offset, person.posY - person.spriteHeight, Graphics.BOTTOM | Graphics.LEFT);
                    } else {
                        graphics.drawImage(stateImage, person.posX - offset - 16, person.posY - person.spriteHeight, Graphics.BOTTOM | Graphics.LEFT);
                    }
                }
            }
        }
    }

    /**
     * Clears every selection, then scans from the next index toward the end and wraps round to the
     * start, or the reverse when forward is false. The wrap includes the current index, so a lone
     * match stays picked. With no match it returns null, with nothing selected and targetIndex
     * unchanged. Example: four persons, targetIndex 2, matches at 0 and 2; forward checks 3, then
     * 0, and picks 0.
     */
    private BattlePerson selectTarget(int filter, boolean forward) {
        BattlePerson entity = null;
        int size = this.persons.size();

        for (int i = 0; i < size; ++i) {
            ((BattlePerson) this.persons.elementAt(i)).selected = false;
        }

        if (forward) {
            for (int idx = this.targetIndex + 1; idx < size; ++idx) {
                entity = (BattlePerson) this.persons.elementAt(idx);
                if (this.matchesFilter(filter, entity)) {
                    this.targetIndex = (byte) idx;
                    entity.selected = true;
                    return entity;
                }
            }

            for (int idx = 0; idx <= this.targetIndex; ++idx) {
                entity = (BattlePerson) this.persons.elementAt(idx);
                if (this.matchesFilter(filter, entity)) {
                    this.targetIndex = (byte) idx;
                    entity.selected = true;
                    return entity;
                }
            }
        } else {
            for (int idx = this.targetIndex - 1; idx >= 0; --idx) {
                entity = (BattlePerson) this.persons.elementAt(idx);
                if (this.matchesFilter(filter, entity)) {
                    this.targetIndex = (byte) idx;
                    entity.selected = true;
                    return entity;
                }
            }

            for (int idx = size - 1; idx >= this.targetIndex; --idx) {
                entity = (BattlePerson) this.persons.elementAt(idx);
                if (this.matchesFilter(filter, entity)) {
                    this.targetIndex = (byte) idx;
                    entity.selected = true;
                    return entity;
                }
            }
        }

        return null;
    }

    /**
     * Decides whether a person can be picked under a filter code. Codes 0 and 10 mean the visible
     * left side, 1 the visible right side, 2 and 3 a whole side, and 4 and 11 anyone visible.
     * Codes 6 and 7 mean hidden left persons, 9 and 14 hidden right persons, 12 and 13 wide left
     * persons, and 15 anyone. Codes 5, 8 and 16 to 21 compare npcId with teamId or teamId + 3, and
     * unknown codes match nobody.
     */
    private boolean matchesFilter(int filter, BattlePerson entity) {
        if (filter == 0) {
            if (entity.side == 0 && !entity.hidden) {
                return true;
            }
        } else if (filter == 1) {
            if (entity.side == 1 && !entity.hidden) {
                return true;
            }
        } else if (filter == 5) {
            if (entity.npcId == this.teamId) {
                return true;
            }
        } else if (filter == 6) {
            if (entity.side == 0 && entity.hidden) {
                return true;
            }
        } else if (filter == 2) {
            if (entity.side == 0) {
                return true;
            }
        } else if (filter == 3) {
            if (entity.side == 1) {
                return true;
            }
        } else if (filter == 4) {
            if (!entity.hidden) {
                return true;
            }
        } else if (filter == 7) {
            if (entity.side == 0 && entity.hidden) {
                return true;
            }
        } else if (filter == 8) {
            if (entity.npcId == this.teamId + 3) {
                return true;
            }
        } else if (filter == 9) {
            if (entity.side == 1 && entity.hidden) {
                return true;
            }
        } else if (filter == 10) {
            if (entity.side == 0 && !entity.hidden) {
                return true;
            }
        } else if (filter == 11) {
            if (!entity.hidden) {
                return true;
            }
        } else if (filter == 12) {
            if (entity.side == 0 && entity.wide) {
                return true;
            }
        } else if (filter == 13) {
            if (entity.side == 0 && entity.wide) {
                return true;
            }
        } else if (filter == 14) {
            if (entity.side == 1 && entity.hidden) {
                return true;
            }
        } else if (filter == 15) {
            return true;
        } else if (filter == 16) {
            if (entity.side == 0 && entity.npcId != this.teamId && !entity.hidden) {
                return true;
            }
        } else if (filter == 17) {
            if (entity.npcId != this.teamId && !entity.hidden) {
                return true;
            }
        } else if (filter == 18) {
            if (entity.npcId == this.teamId + 3) {
                return true;
            }
        } else if (filter == 19) {
            if (entity.npcId == this.teamId + 3 && !entity.hidden) {
                return true;
            }
        } else if (filter == 20) {
            if (entity.npcId == this.teamId) {
                return true;
            }
        } else if (filter == 21) {
            if (entity.npcId == this.teamId && !entity.hidden) {
                return true;
            }
        }

        return false;
    }

    /**
     * Advances one queued action for the current frame and returns 0 to keep it, 1 to remove it,
     * or 2 to empty the queue. type holds a character code from '0' (48) to '9' (57), and elapsed
     * counts frames since the action arrived. The label spawners clear the MenuEntry field they
     * use, so each effect appears once even though this runs every frame.
     */
    private byte runAction(Graphics graphics, MenuEntry menuEntry) {
        if (this.spriteSheet == null) {
            // Created on the first action and kept for the rest of the battle.
            this.spriteSheet = new FrameArchive(GameContext.readResource("/c/a.a2"), "/c/a.a2");
            this.spriteSheet.frameImage = new FrameImage(GameContext.readResource("/c/9.chj"), "/c/9.ch");
        }

        if (GameContext.frameCounter >= menuEntry.startFrame) {
            int elapsed = GameContext.frameCounter - menuEntry.startFrame;
            int srcX;
            int srcY;
            BattlePerson entity;
            // '0': the person steps 8 pixels toward the middle on each of the first two frames,
            // then from elapsed 4 stands on its step spot 16 pixels from home.
            if (menuEntry.type == 48) {
                entity = this.findPersonById(menuEntry.value);
                if (elapsed < 2) {
                    if (entity.side == 0) {
                        entity.posX += 8;
                    } else {
                        entity.posX -= 8;
                    }
                }

                if (menuEntry.command != null) {
                    this.addHeadText(entity, menuEntry);
                }

                if (menuEntry.option != null) {
                    this.addFootText(entity, menuEntry);
                }

                if (menuEntry.detail != null) {
                    this.addEmote(entity, menuEntry);
                }

                if (elapsed >= 4) {
                    entity.posX = entity.targetX + (-2 * entity.side + 1) * 16;
                    entity.posY = entity.targetY;
                }

                if (menuEntry.label != null) {
                    // draw returns a positive value once the sequence has finished, which
                    // ends the action.
                    if (this.spriteSheet.draw(graphics, menuEntry.label, entity.side, entity.posX, entity.posY, entity.posX, entity.posY, menuEntry.startFrame, GameContext.frameCounter) > 0) {
                        return 1;
                    }
                } else if (elapsed >= 2) {
                    return 1;
                }
            } else if (menuEntry.type == 49) {
                entity = this.findPersonById(menuEntry.value);
                BattlePerson targetPerson = this.findPersonById(menuEntry.extra);
                if (elapsed < 4) {
                    entity.posX += (targetPerson.posX - entity.posX) / 4;
                    entity.posY += (targetPerson.posY - entity.posY) / 4;
                } else {
                    if (entity.side == 0) {
                        entity.posX = targetPerson.posX - 4;
                    } else {
                        entity.posX = targetPerson.posX + 4;
                    }

                    entity.posY = targetPerson.posY;
                }

                if (menuEntry.detail != null) {
                    this.addCenterEffect(entity, menuEntry);
                }

                if (elapsed > 4) {
                    entity.posX = entity.targetX + (-2 * entity.side + 1) * 16;
                    entity.posY = entity.targetY;
                    return 1;
                }
            } else if (menuEntry.type == 50) {
                entity = this.findPersonById(menuEntry.value);
                if (menuEntry.detail != null) {
                    this.addEmote(entity, menuEntry);
                }

                if (elapsed > 2 && menuEntry.command != null) {
                    this.addHeadText(entity, menuEntry);
                }

                if (menuEntry.option != null) {
                    this.addFootText(entity, menuEntry);
                }

                if (this.spriteSheet.draw(graphics, menuEntry.label, entity.side, entity.posX, entity.posY, entity.posX, entity.posY, menuEntry.startFrame, GameContext.frameCounter) > 0) {
                    return 1;
                }
            } else if (menuEntry.type == 51) {
                entity = this.findPersonById(menuEntry.value);
                srcX = entity.posX;
                srcY = entity.posY;
                int dstX;
                int dstY;
                // extra -1 aims at the person's own edge of the screen and 0 at the far edge, both
                // at mid height with the start also moved to mid height; any other value is a
                // target person's id.
                if (menuEntry.extra == -1) {
                    if (entity.side == 0) {
                        dstX = 32;
                    } else {
                        dstX = this.screenWidth - 32;
                    }

                    dstY = srcY = this.screenHeight / 2;
                } else if (menuEntry.extra == 0) {
                    if (entity.side == 0) {
                        dstX = this.screenWidth - 32;
                    } else {
                        dstX = 32;
                    }

                    dstY = srcY = this.screenHeight / 2;
                } else {
                    BattlePerson targetPerson = this.findPersonById(menuEntry.extra);
                    dstX = targetPerson.posX;
                    dstY = targetPerson.posY;
                }

                if (menuEntry.detail != null) {
                    this.addCenterEffect(entity, menuEntry);
                }

                if (this.spriteSheet.draw(graphics, menuEntry.label, entity.side, srcX, srcY, dstX, dstY, menuEntry.startFrame, GameContext.frameCounter) > 0) {
                    return 1;
                }
            } else {
                // '4' and '5' hide and show a person.
                if (menuEntry.type == 52) {
                    this.findPersonById(menuEntry.value).hidden = true;
                    return 1;
                }

                if (menuEntry.type == 53) {
                    this.findPersonById(menuEntry.value).hidden = false;
                    return 1;
                }

                // '6' moves the person to its step spot.
                if (menuEntry.type == 54) {
                    if ((entity = this.findPersonById(menuEntry.value)) != null) {
                        entity.posX = entity.targetX + 16 * (-2 * entity.side + 1);
                    }

                    return 1;
                }

                // '7' shows a centred banner; '8' below posts its text as an outgoing message.
                if (menuEntry.type == 55) {
                    this.addFullscreenEffect(menuEntry);
                    menuEntry.detail = null;
                    return 1;
                }

                if (menuEntry.type == 56) {
                    GameContext.outgoingMessages.addElement(menuEntry.detail);
                    menuEntry.detail = null;
                    return 1;
                }

                // '9' ends the round: every person goes home, and the menu is scheduled 6 frames
                // later unless the fight has ended. 'eft' is sent, and returning 2 drops the rest
                // of the queue.
                if (menuEntry.type == 57) {
                    int size = this.persons.size();
                    for (int i = 0; i < size; ++i) {
                        entity = (BattlePerson) this.persons.elementAt(i);
                        entity.posX = entity.targetX;
                        entity.posY = entity.targetY;
                    }

                    if (!this.fightEnded) {
                        this.delayFrames = 6;
                        this.showBars = true;
                    }

                    GameContext.sendCommand("eft");
                    return 2;
                }
            }
        }

        // An unfinished action, or one of unknown type, stays queued.
        return 0;
    }

    /**
     * Spawns a label 8 pixels left of the person and 8 pixels above the sprite that rises 4 pixels
     * over 4 steps; clearing entry.command keeps runAction from spawning it again on the next
     * frame.
     */
    private void addHeadText(BattlePerson entity, MenuEntry entry) {
        AnimatedLabel label = new AnimatedLabel();
        label.symbolCode = 2;
        label.symbol = entry.command;
        label.steps = 4;
        label.x = entity.posX - 8;
        label.y = entity.posY - entity.spriteHeight - 8;
        label.targetY = label.y - 4;
        label.targetX = label.x;
        label.easing = 2;
        this.effects.addElement(label);
        entry.command = null;
    }

    /**
     * Same as addHeadText but with symbol code 1 and the option text, clearing entry.option.
     */
    private void addFootText(BattlePerson entity, MenuEntry entry) {
        AnimatedLabel label = new AnimatedLabel();
        label.symbolCode = 1;
        label.symbol = entry.option;
        label.steps = 4;
        label.x = entity.posX - 8;
        label.y = entity.posY - entity.spriteHeight - 8;
        label.targetY = label.y - 4;
        label.targetX = label.x;
        label.easing = 2;
        this.effects.addElement(label);
        entry.option = null;
    }

    /**
     * Places the detail text at the person's own screen edge, level with the sprite top: x 0 on
     * the left, or right-aligned with a 10-pixel margin on the right.
     */
    private void addEmote(BattlePerson entity, MenuEntry entry) {
        AnimatedLabel label = new AnimatedLabel();
        label.text = entry.detail;
        label.measureWidth();
        if (entity.side == 0) {
            label.x = 0;
        } else {
            label.x = GameContext.screenWidth - label.width - 10;
        }

        label.y = entity.posY - entity.spriteHeight;
        label.steps = 4;
        this.effects.addElement(label);
        entry.detail = null;
    }

    /**
     * Slides the detail text across the middle third from the person's side to the other; on a
     * 240-wide screen it goes from 80 to 160 for the left side and from 160 to 80 for the right.
     */
    private void addCenterEffect(BattlePerson entity, MenuEntry entry) {
        AnimatedLabel label = new AnimatedLabel();
        label.text = entry.detail;
        label.measureWidth();
        if (entity.side == 0) {
            label.x = this.screenWidth / 3;
            label.targetX = this.screenWidth / 3 * 2;
        } else {
            label.x = this.screenWidth / 3 * 2;
            label.targetX = this.screenWidth / 3;
        }

        label.easing = 3;
        label.steps = 4;
        this.effects.addElement(label);
        entry.detail = null;
    }

    /**
     * Centres the detail text horizontally a quarter of the way down; start and target are equal,
     * so it stays in place.
     */
    private void addFullscreenEffect(MenuEntry entry) {
        AnimatedLabel label = new AnimatedLabel();
        label.text = entry.detail;
        label.measureWidth();
        label.x = this.screenWidth / 2 - label.width / 2;
        label.targetX = label.x;
        label.y = this.screenHeight / 4;
        label.targetY = label.y;
        label.easing = 0;
        label.steps = 4;
        this.effects.addElement(label);
        entry.detail = null;
    }

    /**
     * Returns the first person whose npcId equals id. With no match the loop ends on the last
     * person, which is returned; null comes back only for an empty list.
     */
    private BattlePerson findPersonById(int id) {
        BattlePerson entity = null;
        int size = this.persons.size();

        for (int i = 0; i < size; ++i) {
            entity = (BattlePerson) this.persons.elementAt(i);
            if (id == entity.npcId) {
                break;
            }
        }

        return entity;
    }

    /**
     * Leaves target mode and removes every selection arrow; the menu and actionText are not
     * touched.
     */
    private void resetSelection() {
        this.targetType = -1;
        int i = 0;

        for (int count = this.persons.size(); i < count; ++i) {
            ((BattlePerson) this.persons.elementAt(i)).selected = false;
        }

    }
}
