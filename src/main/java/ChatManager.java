/*
 * Keeps private chat conversations, one SaveRecord per partner name, in the "imkop" record store
 * and drives the chat screens built from menu markup strings. The constructor loads every stored
 * record. For each incoming message, handleOldMessage merges it through addRecord, trims the list
 * with trimRecords and rewrites the whole store with save. handleCommand dispatches menu and input
 * commands by prefix, moving state between the conversation list (1), a single conversation (2),
 * the reply prompt (3) and no chat view (0). The selected conversation, the two menu fields and
 * the running unreadCount are shared across these paths, and the reply path needs a "look" to have
 * set selected first.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class ChatManager implements ScreenLayer{
    /**
     * One SaveRecord per partner name; after a trimRecords pass it is ordered by each record's
     * maxTimestamp, oldest first, and holds at most 22 conversations.
     */
    public Vector records;
    public long maxTimestamp;
    /**
     * Lowest timestamp seen. It starts at zero and only ever falls, and each sent reply takes the
     * next value below it as its entry key.
     */
    public long minTimestamp;
    /**
     * Total unread messages across conversations. addRecord, buildReplyText and the delete paths
     * adjust it step by step, and buildMenu recomputes it from the records.
     */
    public int unreadCount;
    /**
     * handleOldMessage reads 1 and 2 to decide whether to rebuild the list or show the new message
     * at once.
     */
    public byte state;

    private Menu chatMenu;
    /**
     * personMenu shows a single conversation and is replaced on every "look"; chatMenu above is
     * the conversation list.
     */
    private Menu personMenu;
    
    /**
     * Conversation opened by the last "look". Reply entries are appended to it, and buildMenu
     * clears it.
     */
    public SaveRecord selected;

    public ChatManager() {
        load();
    }

    /**
     * Builds the conversation screen markup for name: a two-choice header whose result comes back
     * as "<imMsg NAME" plus the choice digit, then each entry's text followed by a separator.
     * Viewing marks every entry read and removes the record's unread count from the total, saving
     * only when something was unread. If no record has that name, only the header is returned and
     * selected is left as it was.
     */
    private String buildReplyText(String name) {
        StringBuffer buffer = new StringBuffer("<qmsg(x:\u001b<imMsg ");
        buffer.append(name);
        buffer.append(")(c:[1]\u56de\u590d|[0]\u8fd4\u56de)>");

        SaveRecord record = null;
        for (int index = 0; index < records.size(); index++) {
            record = (SaveRecord)records.elementAt(index);
            if (!name.equals(record.name)) {
                continue;
            }
            unreadCount -= record.unreadCount;
            for (int innerIndex = 0; innerIndex < record.entries.size(); innerIndex++) {
                String[] entry = (String[])record.entries.elementAt(innerIndex);
                buffer.append(entry[1]);
                buffer.append("\u001a");
                if ("1".equals(entry[2])) {
                    entry[2] = "0";
                }
            }
            if (record.unreadCount > 0) {
                record.unreadCount = 0;
                save();
            }
            selected = record;
            break;
        }
        return buffer.toString();
    }

    /**
     * Returns 1 when the command starts with one of the chat prefixes, even if nothing further is
     * done, and 0 otherwise so the caller can pass it on.
     */
    public final byte handleCommand(String command) {
        int separatorIndex;
        if (command.startsWith("<imshow")) {
            GameContext.menu.mode = 2;
            // With no conversations openChatMenu fails, so the menu mode set just above is undone.
            if (!openChatMenu()) {
                GameContext.menu.mode = 0;
            }
            GameContext.barTimer = -1;
            return 1;
        }
        if (command.startsWith("<imold")) {
            return handleOldMessage(command, false);
        }
        if (command.startsWith("<imAcc ")) {
            // The name runs from index 7, just past "<imAcc ", to the next space. For "<imAcc bob
            // look" that is "bob", and the action starts at index 11.
            separatorIndex = command.indexOf(" ", 7);
            if (separatorIndex < 0) {
                state = 0;
                GameContext.menu.mode = 0;
                return 1;
            }
            if (command.startsWith("look", separatorIndex + 1)) {
                // A fresh conversation view is made for each look, and handleOldMessage and the
                // reply path write to this instance.
                this.personMenu = new Menu(7);
                this.personMenu.selectedIndex = -1;
                state = 2;
                String personName = command.substring(7, separatorIndex);
                GameContext.menu.showText(this.personMenu, buildReplyText(personName), true);
                return 1;
            }
            // info, photo and fnd are forwarded as they are, minus the leading '<' and with a
            // fixed prefix added.
            if (command.startsWith("info", separatorIndex + 1)) {
                GameContext.sendCommand(new StringBuffer().append("~\u0016xx").append(command.substring(1)).toString());
                return 1;
            }
            if (command.startsWith("photo", separatorIndex + 1)) {
                GameContext.sendCommand(new StringBuffer().append("~\u0016xx").append(command.substring(1)).toString());
                return 1;
            }
            if (command.startsWith("fnd", separatorIndex + 1)) {
                GameContext.sendCommand(new StringBuffer().append("~\u0016xx").append(command.substring(1)).toString());
                return 1;
            }
            if (command.startsWith("dsel", separatorIndex + 1)) {
                // Here the name ends at the last space rather than the first. The matching record
                // is removed from the store before the vector, then the list is rebuilt, which
                // also drops personMenu. An unknown name is still reported as handled.
                String personName = command.substring(7, command.lastIndexOf(32));
                for (int index = 0; index < records.size(); index++) {
                    SaveRecord record = (SaveRecord)records.elementAt(index);
                    if (personName.equals(record.name)) {
                        unreadCount -= record.unreadCount;
                        deleteRecord(record);
                        records.removeElement(record);
                        openChatMenu();
                        return 1;
                    }
                }
                return 1;
            }
            if (command.startsWith("dall", separatorIndex + 1)) {
                // Only asks for confirmation; the answer comes back as "<imSure" plus the chosen
                // digit.
                GameContext.outgoingMessages.addElement("<pmg(x:\u001b<imSure)(g:X)(c:[1]\u786e\u5b9a|[0]\u53d6\u6d88)>\u4f60\u786e\u5b9e\u8981\u5220\u9664\u001b1\u5168\u90e8\u001ba\u7684\u4fe1\u606f\u5417\uff1f");
                return 1;
            }
            if (command.startsWith("flist", separatorIndex + 1)) {
                state = 0;
                GameContext.sendCommand("\u001cxy_flist");
            }
            return 1;
        }
        if (command.startsWith("<imSure")) {
            // 49 is '1', the confirming choice: the whole store is deleted and every count reset.
            // Any other digit returns to the list.
            if (command.charAt(7) == 49) {
                deleteRecord(null);
                records.removeAllElements();
                GameContext.menu.mode = 0;
                state = 0;
                unreadCount = 0;
                GameContext.outgoingMessages.addElement("<pmg>\u5220\u9664\u6210\u529f!");
            } else {
                openChatMenu();
            }
            return 1;
        }
        if (command.startsWith("<imMsg ")) {
            // 48 is '0', the back choice. Otherwise the trailing digit is cut off, so "<imMsg
            // bob1" gives "bob", and a prompt is queued whose input returns as "<im bob say TEXT".
            if (command.charAt(command.length() - 1) == 48) {
                openChatMenu();
                return 1;
            }
            String targetName = command.substring(7, command.length() - 1);
            String prompt = new StringBuffer().append("<input(@)(64)(x:\u001b<im ").append(targetName).append(" say )").append(">").append("\u4f60\u8981\u8bf4\u4ec0\u4e48\uff1f").append("(\u7a7a\u8f93\u5165\u8fd4\u56de)").toString();
            GameContext.outgoingMessages.addElement(prompt);
            state = 3;
            return 1;
        }
        if (command.startsWith("<im ")) {
            // Without " say " there is nothing to send. Text exists only when " say " ends before
            // the last character: in "<im bob say hi" it sits at 7, and 7 < 14 - 5, so "hi" is
            // sent. An empty input just puts the conversation view back on the screen stack.
            if ((separatorIndex = command.indexOf(" say ")) <= 0) {
                return 1;
            } else if (separatorIndex < command.length() - 5) {
                GameContext.sendCommand(new StringBuffer().append("\u0016xx").append(command.substring(1)).toString());

                // Each sent reply takes a key one below the lowest timestamp seen, so replies in
                // one run get distinct keys. It is stored as read and shown at once in the
                // conversation view.
                minTimestamp -= 1;
                String[] entry = new String[3];
                entry[0] = new StringBuffer().append("").append(minTimestamp).toString();
                entry[1] = new StringBuffer().append("\u4f60\u56de\u590d\u9053\uff1a").append(command.substring(separatorIndex + 5)).toString();
                entry[2] = "0";
                // Relies on selected having been set by the look that opened this conversation.
                selected.entries.addElement(entry);
                save();
                GameContext.menu.showText(this.personMenu, new StringBuffer().append("<qmsg>").append(entry[1]).toString(), true);
            } else {
                if (this.personMenu == null) {
                    return 1;
                }
                if (!GameContext.menu.screenStack.contains(this.personMenu)) {
                    GameContext.menu.screenStack.addElement(this.personMenu);
                }
            }
            state = 2;
            return 1;
        }
        return 0;
    }

    public final void paint(Graphics graphics) {
    }

    /**
     * Tears down every screen, including an open conversation, and rebuilds the list from
     * buildMenu. The list sits 5 pixels in from the top-left corner and ends 25 pixels above the
     * screen bottom. With no conversations it queues a warning, resets the menu mode and returns
     * false.
     */
    public final boolean openChatMenu() {
        if (this.personMenu != null) {
            GameContext.menu.screenStack.removeElement(this.personMenu);
            this.personMenu = null;
        }
        GameContext.menu.screenStack.removeAllElements();
        String menuText = buildMenu();
        if (menuText != null) {
            state = 1;
            if (chatMenu != null) {
                GameContext.menu.screenStack.removeElement(chatMenu);
            }
            chatMenu = GameContext.menu.createMenu(menuText, true);
            chatMenu.left = 5;
            chatMenu.top = 5;
            chatMenu.width = GameContext.screenWidth - 10;
            chatMenu.bottom = GameContext.screenHeight - 25;
            chatMenu.softKeyMode = 2;
            return true;
        }
        state = 0;
        GameContext.outgoingMessages.addElement("<smg>{warn}\u76ee\u524d\u6ca1\u6709\u79c1\u804a\u6d88\u606f\u3002");
        GameContext.menu.screenStack.removeAllElements();
        GameContext.menu.mode = 0;
        return false;
    }

    /**
     * Returns false when the store operation throws. A record not yet in the store (stored false:
     * neither read from it nor saved) has no store id and is skipped.
     */
    public static boolean deleteRecord(SaveRecord record) {
        boolean success = true;
        RecordStore recordStore = null;
        try {
            // null stands for the whole store, as the delete-all confirmation uses it.
            if (record == null) {
                RecordStore.deleteRecordStore("imkop");
            } else if (record.stored) {
                recordStore = RecordStore.openRecordStore("imkop", true);
                recordStore.deleteRecord(record.recordId);
            }
        } catch (Exception error) {
            error.printStackTrace();
            success = false;
        } finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception closeError) {
                }
            }
        }
        return success;
    }

    /**
     * Reports nothing handled, like handleKey below; chat input arrives as command strings
     * instead.
     */
    public final byte handleCommands(Vector screens) {
        return 0;
    }

    /**
     * Runs once from the constructor. records is created before the store is opened, so it stays a
     * usable, possibly partial, vector if reading throws. Each record keeps its store id for later
     * single deletes, and the timestamp bounds widen to cover every record.
     */
    private void load() {
        RecordStore recordStore = null;
        RecordEnumeration enumeration = null;
        records = new Vector();
        try {
            recordStore = RecordStore.openRecordStore("imkop", true);
            enumeration = recordStore.enumerateRecords(null, null, false);
            while (enumeration.hasNextElement()) {
                int recordId = enumeration.nextRecordId();
                byte[] recordData = recordStore.getRecord(recordId);
                SaveRecord item = new SaveRecord();
                item.parse(recordData, recordId);
                if (maxTimestamp < item.maxTimestamp) {
                    maxTimestamp = item.maxTimestamp;
                }
                if (minTimestamp > item.minTimestamp) {
                    minTimestamp = item.minTimestamp;
                }
                records.addElement(item);
            }
        } catch (Exception error) {
            error.printStackTrace();
        } finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception closeError) {
                }
            }
            if (enumeration != null) {
                try {
                    enumeration.destroy();
                } catch (Exception destroyError) {
                }
            }
        }
    }

    private boolean save() {
        RecordStore recordStore = null;
        boolean success = true;
        try {
            // The whole store is dropped and rebuilt on every save, so record ids from earlier
            // saves go stale; each record's recordId is refreshed from addRecord so a later
            // single-record delete hits the right id.
            // After "delete all" there is no store to drop; the rebuild goes on regardless.
            try {
                RecordStore.deleteRecordStore("imkop");
            } catch (RecordStoreNotFoundException absent) {
            }
            recordStore = RecordStore.openRecordStore("imkop", true);
            SaveRecord record = null;
            for (int index = 0; index < records.size(); index++) {
                record = (SaveRecord)records.elementAt(index);
                byte[] data = record.serialize();
                // recordId must come from this store instance, because deleteRecord opens the same
                // "imkop" store and deletes by this id.
                record.recordId = recordStore.addRecord(data, 0, data.length);
                record.stored = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        } finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception closeError) {
                }
            }
        }
        return success;
    }

    public final int handleKey(int keyCode) {
        return 0;
    }

    /**
     * Merges one parsed message into its conversation. entry follows handleOldMessage's layout:
     * [1] timestamp, [2] partner name, [3] title, [4] description, [5] text, [6] unread flag.
     * Stored entries shrink to {timestamp, text, flag}. A non-numeric timestamp throws
     * NumberFormatException out of here.
     */
    private SaveRecord addRecord(String[] entry) {
        SaveRecord target;
        if (records == null) {
            records = new Vector();
        }
        long timestamp = Long.parseLong(entry[1]);
        if (timestamp > maxTimestamp) {
            maxTimestamp = timestamp;
        }
        // Only negative timestamps move minTimestamp, so it stays at or below zero.
        if (timestamp < 0 && minTimestamp > timestamp) {
            minTimestamp = timestamp;
        }

        boolean exists = false;
        for (int index = 0; index < records.size(); index++) {
            target = (SaveRecord)records.elementAt(index);
            if (entry[2].equals(target.name)) {
                exists = true;
                boolean duplicate = false;
                for (int innerIndex = 0; innerIndex < target.entries.size(); innerIndex++) {
                    String[] existing = (String[])target.entries.elementAt(innerIndex);
                    // A message whose timestamp string already appears in the conversation is a
                    // repeat and is dropped with null, so a replayed message is not counted twice.
                    if (entry[1].equals(existing[0])) {
                        duplicate = true;
                        break;
                    }
                }
                if (!exists || duplicate) {
                    return null;
                }
                String[] newEntry = new String[3];
                newEntry[0] = entry[1];
                newEntry[1] = entry[5];
                newEntry[2] = entry[6];
                target.entries.addElement(newEntry);
                if (timestamp > target.maxTimestamp) {
                    target.maxTimestamp = timestamp;
                }
                if ("1".equals(entry[6])) {
                    target.unreadCount++;
                    unreadCount++;
                }
                return target;
            }
        }

        // Title and description are taken only when a conversation is first created. Later
        // messages only grow its entries, maxTimestamp and unread count.
        target = new SaveRecord();
        target.name = entry[2];
        target.entries = new Vector();
        target.title = entry[3];
        target.description = entry[4];
        String[] newRecordEntry = new String[3];
        newRecordEntry[0] = entry[1];
        newRecordEntry[1] = entry[5];
        newRecordEntry[2] = entry[6];
        target.entries.addElement(newRecordEntry);
        target.maxTimestamp = timestamp;
        records.addElement(target);
        if ("1".equals(entry[6])) {
            target.unreadCount = 1;
            unreadCount++;
        }
        return target;
    }

    /**
     * Returns null when there is nothing to list. Each conversation becomes a row keyed by its
     * name, and action keys begin with a space, matching the "<imAcc NAME ACTION" form
     * handleCommand parses. Rows with unread messages get {nb} instead of {b}, then title,
     * description in brackets and entry count, e.g. "[bob]{nb} T[D](3)". unreadCount is rebuilt
     * here as the sum over rows.
     */
    private String buildMenu() {
        if (records.size() == 0) {
            return null;
        }
        selected = null;
        unreadCount = 0;
        StringBuffer buffer = new StringBuffer("<menu(x:\u001b<imAcc )(g:X)(c:[ look]\u67e5\u770b\u6d88\u606f|[ info]\u4ea4\u53cb\u4fe1\u606f|[ photo]\u001b3\u4ea4\u53cb\u76f8\u518c|[ fnd]\u52a0\u4e3a\u597d\u53cb|[ dsel]\u5220\u9664\u6d88\u606f)>{p}\u79c1\u804a\u8bb0\u5f55|[ flist]\u597d\u53cb\u5217\u8868|[ dall]\u5168\u90e8\u5220\u9664");
        SaveRecord record = null;
        for (int index = 0; index < records.size(); index++) {
            record = (SaveRecord)records.elementAt(index);
            unreadCount += record.unreadCount;
            buffer.append("|[");
            buffer.append(record.name);
            buffer.append("]");
            if (record.unreadCount > 0) {
                buffer.append("{nb} ");
            } else {
                buffer.append("{b} ");
            }
            buffer.append(record.title);
            buffer.append("[");
            buffer.append(record.description);
            buffer.append("](");
            buffer.append(record.entries.size());
            buffer.append(")");
            buffer.append("\u0018z");
        }
        return buffer.toString();
    }

    /**
     * Takes both chat screens off the stack but keeps the fields.
     */
    public final void clearMenus() {
        if (chatMenu != null) {
            GameContext.menu.screenStack.removeElement(chatMenu);
        }
        if (personMenu != null) {
            GameContext.menu.screenStack.removeElement(personMenu);
        }
        state = 0;
    }

    public final byte handleOldMessage(String command, boolean storeAsRead) {
        String[] entry = new String[7];
        int startIndex = command.indexOf("(im:");
        int separatorIndex = command.indexOf("\u001d", startIndex);
        entry[1] = command.substring(startIndex + 4, separatorIndex);
        startIndex = separatorIndex + 1;
        separatorIndex = command.indexOf("\u001d", startIndex);
        entry[2] = command.substring(startIndex, separatorIndex);
        startIndex = separatorIndex + 1;
        separatorIndex = command.indexOf("\u001d", startIndex);
        entry[3] = command.substring(startIndex, separatorIndex);
        startIndex = separatorIndex + 1;
        separatorIndex = command.indexOf(")", startIndex);
        entry[4] = command.substring(startIndex, separatorIndex);
        separatorIndex = command.indexOf(">", separatorIndex + 1);
        entry[5] = command.substring(separatorIndex + 1);
        boolean showNow = false;
        // A message for the conversation being viewed is stored read and shown straight away. Any
        // other message, including one that arrives during the reply prompt, is stored unread.
        if (state == 2 && entry[2].equals(selected.name)) {
            showNow = true;
        }
        entry[6] = showNow ? "0" : "1";
        // With storeAsRead the message is stored as read and not shown, whatever the open view.
        if (storeAsRead) {
            showNow = false;
            entry[6] = "0";
        }
        // Merge, trim to 22 conversations, then rewrite the store. This order means conversations
        // dropped by the trim also leave storage.
        addRecord(entry);
        trimRecords(records);
        save();
        // An open list is rebuilt to show the new counts and order.
        if (state == 1) {
            openChatMenu();
        } else if (showNow) {
            GameContext.menu.showText(this.personMenu, new StringBuffer().append("<qmsg>").append(entry[5]).toString(), true);
        }
        return 1;
    }

    // Sorts conversations by their latest timestamp, oldest first, and keeps at most 22.
    private static void trimRecords(Vector list) {
        // Selection sort: each pass swaps the smallest remaining maxTimestamp into position start,
        // so [30, 10, 20] becomes [10, 20, 30].
        for (int start = 0; start < list.size(); start++) {
            int oldestIndex = start;
            SaveRecord oldest = (SaveRecord)list.elementAt(start);
            int compareIndex = start + 1;
            while (compareIndex < list.size()) {
                SaveRecord candidate;
                if ((candidate = (SaveRecord)list.elementAt(compareIndex)).maxTimestamp < oldest.maxTimestamp) {
                    oldestIndex = compareIndex;
                    oldest = candidate;
                }
                compareIndex++;
            }
            if (oldestIndex != start) {
                SaveRecord temp = (SaveRecord)list.elementAt(start);
                list.setElementAt(oldest, start);
                list.setElementAt(temp, oldestIndex);
            }
        }
        // After sorting, the oldest conversations sit at the front, so removing index 0 drops them
        // first.
        while (list.size() > 22) {
            list.removeElementAt(0);
        }
    }
}
