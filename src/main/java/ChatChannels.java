/*
 * Keeps chat lines in per-channel lists and shows one channel at a time as a scrolling page with
 * one highlighted message. paint and handleKey need setChannels to have run, since it allocates
 * every per-channel array; addMessages accepts those arrays being null. addMessages wraps incoming
 * text into rows, numbers each marked message per channel and across all channels, and trims the
 * backlog. paint draws the page from scrollOffsets, records lastDrawnIndex and visibleCount, and
 * takes the selected sender from the highlighted row; handleKey uses those values to move the
 * mark, turn pages or switch channels.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ChatChannels implements ScreenLayer
{

	/**
	 * Per channel, the mark of the highlighted message; channel 0 compares it with allChannelMark,
	 * the others with channelMark.
	 */
	public int[] readMarks;

	public String[] channelNames;
	public String[] channelIds;
	/**
	 * Rows start this many pixels down, below the notice line.
	 */
	public int headerHeight = 25;
	public String selectedName;
	public String selectedId;
	public int firstVisible;
	public boolean hasSelection;
	public int drawY;
	public int viewHeight;
	public RichText notice = new RichText();
	/**
	 * Static, so every instance shares it; the constructor resets it to 0.
	 */
	public static int currentChannel;
	/**
	 * Next mark to hand out per channel; entry 0 counts marked messages from all channels.
	 */
	public int[] markCounts;
	/**
	 * Index of the first row drawn for each channel.
	 */
	public int[] scrollOffsets;
	/**
	 * Wrapped rows per channel; paint replaces entry 0 with allMessages, making channel 0 the
	 * combined view.
	 */
	public Vector[] channelMessages;
	public Vector allMessages = new Vector();
	/**
	 * Page stride set by paint: rows drawn minus one when the page filled, minus two when the list
	 * ran out, 0 for an empty channel.
	 */
	public int visibleCount;
	/**
	 * Lowest mark still present per channel after trimming; LEFT on the first page jumps to it.
	 */
	public int[] trimFloors;

	/**
	 * Index of the last row paint drew; LEFT and RIGHT shift it by their stride so isMarkOnPage
	 * searches the new page before the next paint.
	 */
	public int lastDrawnIndex;

	public ChatChannels() {
		currentChannel = 0;
	}

	public final int handleKey(int key)
	{
		int action;
		action = GameContext.mapKeyCode(key);
		// Key 0 cycles through channels, wrapping back to 0 after the last one.
		if (key == Canvas.KEY_NUM0) {
			if (currentChannel < channelNames.length - 1){
				currentChannel++;
			} else {
				currentChannel = 0;
			}
			notice = new RichText();
			notice.totalWidth = GameContext.screenWidth;
			notice.wrap("<"+channelNames[currentChannel]+">按7发言,按0换频道", 0, 1000, '1', '1');

		}
		else if (key == -22 || key == Canvas.KEY_POUND) {
			GameContext.menu.screenStack.removeElement(this);
			GameContext.menu.mode = 0;
		}
		
		// UP and DOWN move the mark one message; if that mark is not on the drawn page, the mark
		// is restored and the page scrolls one row instead, so later presses can reach it once its
		// row shows.
		if (action == Canvas.UP) {
			readMarks[currentChannel]--;
			if(!isMarkOnPage()){
				readMarks[currentChannel]++;
				scrollOffsets[currentChannel]--;
			}
		} 
		else if (action == Canvas.DOWN) {
			readMarks[currentChannel]++;
			if(!isMarkOnPage()){
				readMarks[currentChannel]--;
				if(lastDrawnIndex < channelMessages[currentChannel].size() - 1){
					scrollOffsets[currentChannel]++;	
				}
			}
		} 
		else if ((action == Canvas.FIRE || key == -21) && hasSelection)  {
			String operations;

			// The menu string is queued on outgoingMessages rather than shown here.
			if ((operations = buildMenu()) != null) {
				GameContext.outgoingMessages.addElement(operations);
			}
		} 
		else if (action == Canvas.LEFT) {
			// On the first page the mark jumps to the oldest mark still held; otherwise the page
			// moves back by at most visibleCount rows, e.g. offset 5 with visibleCount 7 gives
			// stride 5 and offset 0.
			if( scrollOffsets[currentChannel] == 0){
				readMarks[currentChannel] = trimFloors[currentChannel];
			}
			else{
				int stride = visibleCount < scrollOffsets[currentChannel] ? visibleCount : scrollOffsets[currentChannel];
				scrollOffsets[currentChannel] -=stride;
				lastDrawnIndex -= stride;
				advanceReadMark();
			}
		}
		else if (action == Canvas.RIGHT) {
			// On the last page the mark jumps to the newest message, markCounts minus one.
			if(lastDrawnIndex == channelMessages[currentChannel].size() - 1){
				readMarks[currentChannel] = markCounts[currentChannel] - 1;

			}
			else{
				// The stride is capped by the messages left below, so with 10 messages,
				// lastDrawnIndex 6 and 8 visible, it moves by 3.
				int stride = visibleCount < (channelMessages[currentChannel].size() - 1 - lastDrawnIndex) ? 
						visibleCount : (channelMessages[currentChannel].size() - 1 - lastDrawnIndex);
				scrollOffsets[currentChannel] += stride;
				lastDrawnIndex += stride;
				advanceReadMark();
			}
		}


		// UP at offset 0 decrements it to -1, which this clamps back.
		if(scrollOffsets[currentChannel] < 0){
			scrollOffsets[currentChannel] = 0;
		}

		// Every key returns -1000.
		return -1000;
	}

	// Moves the read mark to the first marked message on the current page.
	private void advanceReadMark(){
		if(channelMessages[currentChannel].size() == 0) return;

		// Only a mark that has left the page is replaced; the scan runs from scrollOffsets for
		// visibleCount rows, capped at the list size, and skips rows with a negative mark.
		if(!isMarkOnPage()){
			for(int i = scrollOffsets[currentChannel]; 
					i < ((scrollOffsets[currentChannel] + visibleCount) < channelMessages[currentChannel].size() ?
							scrollOffsets[currentChannel] + visibleCount : channelMessages[currentChannel].size()); i++){
				RichText msg = (RichText)channelMessages[currentChannel].elementAt(i);
				if(currentChannel == 0 ){
					if (msg.allChannelMark >= 0){
						readMarks[currentChannel] = msg.allChannelMark;
						break;
					}
				}else{
					if (msg.channelMark >= 0){
						readMarks[currentChannel] = msg.channelMark;
						break;
					}
				}
			} //end for
		}

	}

	public final void paint(Graphics g)
	{

		// Selection is cleared each frame and set again only if a highlighted row is drawn, so
		// FIRE acts on what was last painted.
		hasSelection = false;
		selectedName = null;
		selectedId = null;
		firstVisible = scrollOffsets[currentChannel];
		g.setClip(0, 0, GameContext.screenWidth, GameContext.screenHeight);

		GameContext.instance.drawTiled(g, "tou5", 0, 0,GameContext.screenWidth,GameContext.screenHeight);
		notice.draw(g, 49, 0, 0, notice.lineWidth > GameContext.screenWidth);

		// Channel 0 shows the full backlog, including messages added with channel 0, which go to
		// no other list.
		channelMessages[0] = allMessages;
		Vector messages = channelMessages[currentChannel];
		drawY = 0;
		// Rows are drawn while drawY is at most viewHeight minus headerHeight; with screenHeight
		// 320 that is up to drawY 275.
		viewHeight = GameContext.screenHeight - 20;
		visibleCount = 0;

		for (int index = firstVisible; index < messages.size(); index++)
		{
			// Counted before the height check, so the row that stops the loop is counted too.
			visibleCount++;
			if (drawY > viewHeight - headerHeight) {
				break;
			}
			RichText msg = (RichText) messages.elementAt(index);
			lastDrawnIndex = index;

			// Channel 0 matches on allChannelMark against readMarks[0]; other channels match on
			// channelMark, since the two numberings count separately.
			if ((msg.channelMark == readMarks[currentChannel] && currentChannel > 0) || (msg.allChannelMark == readMarks[0] && currentChannel == 0))
			{
				g.setClip( 0, 0, GameContext.screenWidth, GameContext.screenHeight);
				g.setColor(0x21849c);
				// All rows of one message share its mark, so every wrapped row of the selected
				// message is highlighted and the ID fields come from the last one.
				g.fillRect(0, headerHeight + drawY, GameContext.screenWidth, msg.lineHeight);
				// value is always built as target, ESC, src in addMessages, so the delimiter
				// is present; a null part shows up as the text "null".
				int delim = msg.value.indexOf("\u001b");
				selectedName = msg.value.substring(0, delim);
				selectedId = msg.value.substring(delim + 1);
				hasSelection = true;
			}

			msg.draw(g, 48, 0, headerHeight + drawY, false);

			drawY += msg.lineHeight;
		}
		// An empty channel returns here, leaving visibleCount at 0 and drawing no arrows.
		if( channelMessages[currentChannel].size() == 0) return;
		if (firstVisible > 0) {
			// The arrow shifts by up to 3 pixels with frameCounter; it shows when rows lie above
			// the page.
			GameContext.instance.drawSign(g, GameContext.screenWidth - 10, 20 - (GameContext.frameCounter % 4), 2);
		}
		if (lastDrawnIndex < channelMessages[currentChannel].size() - 1) {
			GameContext.instance.drawSign(g, GameContext.screenWidth - 10, GameContext.screenHeight - 20 + (GameContext.frameCounter % 4), 3);
		}
		// Leaves overlap between pages: with 8 rows drawn and the ninth cut off, visibleCount goes
		// from 9 to 7.
		visibleCount = visibleCount - 2;
	}

	// True when the read mark lies on the current page (or the channel is empty).
	private boolean isMarkOnPage(){
		if(channelMessages[currentChannel].size() == 0) return true;

		// This relies on lastDrawnIndex from the last paint, which is the last row drawn, so only
		// the drawn page is searched.
		for(int i = scrollOffsets[currentChannel]; i < lastDrawnIndex + 1; i++){
			RichText msg = (RichText)channelMessages[currentChannel].elementAt(i);
			if  (
					(msg.channelMark == readMarks[currentChannel] && currentChannel > 0) ||
					(msg.allChannelMark == readMarks[0] && currentChannel == 0 ) 

					){
				return true;
			}
		}

		return false;
	}
	
	public final byte handleCommands(java.util.Vector menus)
	{
		return 0;
	}

	// Parses "name,id|name,id|..." into the channel tables.
	public final void setChannels(String info){
		// Splits on '|' and then on the first comma of each entry, so "All,0|World,1" gives names
		// All, World and IDs 0, 1; an entry with no comma makes substring throw.
		Vector channels = new Vector();
		int start=0;
		for (int i = 0; i < info.length(); i++) {
			if (info.charAt(i) == '|') {
				channels.addElement(info.substring(start, i));
				start = i + 1;
			}
		}
		channels.addElement(info.substring(start));
		channelNames = new String[channels.size()];
		channelIds = new String[channels.size()];
		channels.copyInto(channelNames);
		for(int i =0; i<channelNames.length;i++){
			channelIds[i] = channelNames[i].substring(channelNames[i].indexOf(',') + 1);
			channelNames[i] = channelNames[i].substring(0, channelNames[i].indexOf(','));
		}
		// Each per-channel table is rebuilt at the new size, so marks, offsets and channel lists
		// reset while allMessages keeps its rows.
		markCounts = new int[channelNames.length];
		trimFloors = new int[channelNames.length];
		scrollOffsets = new int[channelNames.length];
		channelMessages = new Vector[channelNames.length];
		for(int i = 0; i < channelMessages.length; i++){
			channelMessages[i] = new Vector();
		}

        readMarks = new int[channelNames.length];
	}

	// Returns the channel number from a "(chnl:N)" tag, or 1 when there is none.
	public final int parseChannel(String message)
	{
		int channel = 0;
		if (message.indexOf("(chnl:") == -1)
		{
			channel = 1;
		}
		else
		{
			// A tagged message before setChannels gives 0; otherwise the text between "chnl:" and
			// the next ')' goes to Integer.parseInt, which throws NumberFormatException if it is
			// not a number.
			if(channelIds==null){
				return 0;
			}
			String channelText = message.substring(message.indexOf("chnl:") + 5,
					message.indexOf(")", message.indexOf("chnl:")));
			channel = Integer.parseInt(channelText);
		}
		return channel;
	}

	private String buildMenu()
	{
		// Entries are joined by '|', each a bracketed command followed by its label; the text
		// "null" counts as missing, since addMessages turns a null part into it.
		if (selectedId == null && selectedName == null) {
			return null;
		}
		StringBuffer buffer = new StringBuffer();
		buffer.append("<menu(tou:5)>请选择操作");
		if (selectedId != null && !"null".equals(selectedId)) {
			buffer.append("|[\u001b<input(@)(t:你要对"+selectedId+"悄悄说什么？)(x:chatfb 1 "+selectedId)
			.append(" )>请输入对话内容：").append("]发悄悄话给").append(selectedId)
			.append("|[chatfb 2 ")
			.append(selectedId).append("]加").append(selectedId)
			.append("为好友");
		}
		if(selectedName!=null && !"null".equals(selectedName)){
			buffer.append("|[chatfb 3 ")
			.append(selectedName).append("]查看装备");
		}
		buffer.append("|[chatfb 4 ")
		.append(selectedId).append("]屏蔽此人");
		buffer.append("|[chatfb 5 ")
		.append(selectedId).append("]临时屏蔽此人");
		return buffer.toString();
	}

	public final void addMessages(String msgLog,char style, int width, int channel, String target, String src)
	{
		int position = 0;
		char autoColor = style;
		// wrap returns where the next row starts, so one message can yield several rows;
		// RichText.currentStyle carries the style reached at a row's end into the next, while
		// autoColor keeps the starting style.
		while (position < msgLog.length())
		{
			RichText msg = new RichText();
			position = msg.wrap(msgLog, position, width, style, autoColor);
			msg.shadow = true;
			style = RichText.currentStyle ;

			// All rows of one message get the same marks and the counts rise once after the loop:
			// three rows in channel 2 with markCounts[2] 4 and markCounts[0] 10 are each tagged 4
			// and 10, then the counts become 5 and 11.
			if (markCounts != null && channel > 0 && (target!=null || src!=null)) {
				msg.channelMark = markCounts[channel];
				msg.allChannelMark = markCounts[0];
			}
			msg.value = target + "\u001b" + src;
			allMessages.addElement(msg);
			if (channel > 0 && channelMessages!=null) {
				channelMessages[channel].addElement(msg);
			}
		}
		if (markCounts != null && channel > 0 && (target!=null || src!=null)) {
			markCounts[channel]++;
			markCounts[0]++;
		}

		// Keep at most 200 messages; remember the lowest mark still present per channel.
		while (this.allMessages.size() > 200)
		{
			RichText msg = (RichText) allMessages.elementAt(0);
			// The oldest row leaves each channel list holding it and that list's floor moves past
			// its mark, so trimming channelMark 4 sets the floor to 5; entry 0 matches only after
			// paint has pointed it at allMessages.
			if (channelMessages != null) {
				for(int index=0; index<channelMessages.length; index++){
					if(channelMessages[index].contains(msg)){
						channelMessages[index].removeElement(msg);
						if(index == 0){
							if(msg.allChannelMark >= trimFloors[0]){
								trimFloors[0] = msg.allChannelMark + 1;
							}
						}
						else{
							if(msg.channelMark >= trimFloors[index]){
								trimFloors[index] = msg.channelMark + 1;
							}
						}
					}
				}
			}

			allMessages.removeElement(msg);

		}
	}


}
