import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class SellMenu implements ScreenLayer {
	private Menu menu;
	public int[] itemIds;
	public int[] counts;
	public String sellCommand;
	public String selection;

	public final void loadMenu(String response) {
		int headerEnd = response.indexOf(">");

		for (int i = 5; i > 0 && i < headerEnd; i = response.indexOf(")", i) + 1) {
			if (response.startsWith("(x:", i)) {
				this.sellCommand = response.substring(i + 3, response.indexOf(')', i));
			}
		}

		String bodyPart = response.substring(headerEnd + 1);
		String menuBody = "<menu(x:\u001bsells )(c:[ a]\u5356\u51fa\u5168\u90e8|[ n]\u5356\u51fa\u82e5\u5e72|[ x]\u53d6\u6d88\u5356\u51fa|[ o]\u7ed3\u675f\u9009\u62e9)>" + bodyPart;
		this.menu = GameContext.menu.createMenu(menuBody, true);
		int itemCount = this.menu.items.size() - this.menu.headerCount;
		this.itemIds = new int[itemCount];
		this.counts = new int[itemCount];
		int itemIndex = this.menu.headerCount;

		for (int i = 0; i < itemCount; ++i) {
			RichText item = (RichText) this.menu.items.elementAt(itemIndex + i);
			int separatorIndex = item.encoded.indexOf('.') + 1;
			item.encoded = new StringBuffer().append(item.encoded.substring(0, separatorIndex))
					.append("\t\u000144\t").append(item.encoded.substring(separatorIndex)).append("\u0018z").toString();
			item.lineWidth += 16;
			this.itemIds[i] = Integer.parseInt(item.value);
		}

		if (this.sellCommand == null) {
			this.sellCommand = "sell ";
		}

	}

	private void setQuantity(int itemId, int quantity) {
		for (int i = 0; i < this.itemIds.length; ++i) {
			if (itemId == this.itemIds[i]) {
				this.counts[i] = quantity;
				RichText item = (RichText) this.menu.items.elementAt(this.menu.headerCount + i);
				StringBuffer buffer = new StringBuffer(item.encoded);
				// Switch the marker inserted after the item number
				buffer.setCharAt(item.encoded.indexOf('.') + 3, quantity == 0 ? '5' : '3');
				item.encoded = buffer.toString();
				break;
			}
		}

		if (!GameContext.menu.screenStack.contains(this.menu)) {
			GameContext.menu.screenStack.addElement(this.menu);
		}

	}

	private void showConfirm() {
		StringBuffer confirm = new StringBuffer("<pmg(c:[\u001bsellsure]\u786e\u5b9a|[\u001bsellback]\u8fd4\u56de)>\u60a8\u8981\u5356\u51fa\u4ee5\u4e0b\u7269\u54c1:\u001a");
		StringBuffer commandBuffer = new StringBuffer(this.sellCommand);

		for (int i = 0; i < this.itemIds.length; ++i) {
			if (this.counts[i] != 0) {
				RichText item = (RichText) this.menu.items.elementAt(this.menu.headerCount + i);
				int separatorIndex = item.encoded.indexOf('\u0018');
				if (separatorIndex > 0) {
					confirm.append(item.encoded.substring(0, separatorIndex));
				} else {
					confirm.append(item.encoded);
				}

				confirm.append(" ");
				if (this.counts[i] < 0) {
					confirm.append("\u5168\u90e8");
				} else {
					confirm.append(this.counts[i]);
				}

				confirm.append("\u001a");
				commandBuffer.append(this.itemIds[i]);
				commandBuffer.append(",");
				commandBuffer.append(this.counts[i]);
				commandBuffer.append(";");
			}
		}

		// Nothing was appended beyond the header: no item selected
		if (confirm.length() == 46) {
			confirm.delete(0, confirm.length());
			confirm.append("<pmg(c:[\u001bsellsure]\u786e\u5b9a|[\u001bsellback]\u8fd4\u56de)>\u60a8\u9009\u62e9\u7269\u54c1\u7684\u6570\u91cf\u4e3a0,\u8bf7\u91cd\u65b0\u9009\u62e9");
		}

		GameContext.outgoingMessages.addElement(confirm.toString());
		commandBuffer.deleteCharAt(commandBuffer.length() - 1);
		this.selection = commandBuffer.toString();
	}

	public final byte handleCommand(String command) {
		if (command.startsWith("sellsure")) {
			GameContext.sendCommand(this.selection);
			GameContext.menu.sellMenu = null;
			return 1;
		} else if (command.startsWith("sellback")) {
			if (!GameContext.menu.screenStack.contains(this.menu)) {
				GameContext.menu.screenStack.addElement(this.menu);
			}

			return 1;
		} else if (command.startsWith("sells ")) {
			if (command.equals("sells ?")) {
				GameContext.menu.screenStack.removeElement(this.menu);
				GameContext.menu.sellMenu = null;
				return 1;
			} else {
				char actionChar = command.charAt(command.length() - 1);
				int spacePos = command.lastIndexOf(' ');
				int itemId = Integer.parseInt(command.substring(6, spacePos));
				if (actionChar == 'a') {
					setQuantity(itemId, -1);
				} else if (actionChar == 'n') {
					GameContext.outgoingMessages.addElement(new StringBuffer().append("<input(num)(x:\u001bselln ").append(itemId).append(" )>\u8bf7\u8f93\u5165\u6570\u91cf\uff1a").toString());
				} else if (actionChar == 'x') {
					setQuantity(itemId, 0);
				} else if (actionChar == 'o') {
					showConfirm();
				}

				return 1;
			}
		} else {
			if (command.startsWith("selln ")) {
				int spacePos = command.lastIndexOf(' ');
				int itemId = Integer.parseInt(command.substring(6, spacePos));
				int quantity = 0;
				if (command.length() > spacePos + 1) {
					quantity = Integer.parseInt(command.substring(spacePos + 1));
				}

				setQuantity(itemId, quantity);
				return 1;
			}

			return (byte) (command.startsWith("sell") ? 1 : 0);
		}
	}

	public final void paint(Graphics graphics) {
	}

	public final int handleKey(int eventCode) {
		return eventCode;
	}

	public final byte handleCommands(Vector queue) {
		return 0;
	}
}
