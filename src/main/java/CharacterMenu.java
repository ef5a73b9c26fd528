/*
 * Drives the title screen and character selection as a state machine on state: 0 is the cover
 * menu, 60 the gender picker, 80 the slot list, 90 the enter/delete choice, 110 the wait after a
 * create request, and -2 the wait after sel or del. handleKey moves selectedIndex and sends
 * requests through GameContext, while handleCommands takes reply lines from a queue and switches
 * state, for example "<r>charset" goes to 80 and "<r>create" goes to 60. paint reads the same
 * fields to draw each state, and selectedIndex means something different in each one.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CharacterMenu implements ScreenLayer {
	/**
	 * Loaded only when a saved account exists, and then used as that flag: paint renames the first
	 * cover item and showSettingsInfo adds the saved user name and password.
	 */
	public Image quickImage;
	public int state;
	/**
	 * Range depends on state: 0..5 on the cover, 0/1 for gender or enter/delete, 0..slotCount-1 on
	 * the slot list; the "setted" reply also reads it to learn which cover item was confirmed.
	 */
	public int selectedIndex;
	/**
	 * Three frames filled in order by addCharacter; slot i is drawn beside slotLabels[i] or
	 * genderNames[i].
	 */
	public FrameImage[] characters;
	/**
	 * Kept so the back key on the gender screen can rebuild the slot list without a new request.
	 */
	public String lastCharList;
	public Image coverImage;
	
	public String[] menuItems = { "免注册玩", "登录游戏", "官方网站", 
			"网络设置", "帮助信息", "退出游戏" };
	/**
	 * Raw list tokens; the text after the first ':' is drawn as the name, and a null entry is the
	 * new-character row.
	 */
	public String[] slotLabels;
	public String[] genderNames = { "女性", "男性" };
	public String selectedName;
	public String newName;
	/**
	 * True when the "<r>create" reply is longer than 10 characters; a confirmed gender is then
	 * sent directly instead of first asking for a name.
	 */
	public boolean hasCharacters;
	public int selectedSlot;
	/**
	 * Rows reachable on the slot list, including the extra new-character row when fewer than three
	 * exist.
	 */
	public int slotCount;

	public CharacterMenu() {
		GameContext.menu.loggedIn = false;
		String login = GameContext.getSetting("usr");
		if (login != null && login.charAt(0) != '\u001f') { // 0x1f marks an unset account
			this.quickImage = GameContext.loadImage("quick");
			
		}
		this.characters = new FrameImage[3];
		this.coverImage = GameContext.loadImage("cover");
	}

	/**
	 * Always returns -1000. Key -21 acts like FIRE and -22 as back; states with no branch, such as
	 * -2 and 110, ignore keys.
	 */
	public final int handleKey(int key) {
		if (key == -1000)
			return -1000;
		int action = GameContext.mapKeyCode(key);
		if (this.state == 0) { // cover menu
			if (action != Canvas.LEFT && action != Canvas.UP) {
				if (action == Canvas.RIGHT || action == Canvas.DOWN) {
					// Wraps forward, so from item 5 RIGHT gives 6 and then 0; LEFT/UP in the else
					// branch wraps 0 back to 5.
					this.selectedIndex++;
					if (this.selectedIndex > 5)
						this.selectedIndex = 0; 
				} else if (action == Canvas.FIRE || key == -21) {
					// Items 0..2 first get an optional network test and then the settings popup,
					// whose confirm button sends "setted", and handleCommand acts on that using
					// this same selectedIndex.
					if (this.selectedIndex < 3) {
						int phase;
						if (GameContext.getSetting("105") == null) {
							// On a platform reporting "j2me" only getVersion("simulator") is
							// called and no test runs.
							if ("j2me".equals(System.getProperty("microedition.platform"))) {
								GameContext.getVersion("simulator");
							} else if (GameContext.getSetting("ua_finish") == null) {
								// Network test is skipped when the fifth "."-separated field looks like a number starting with 1
								DelimitedReader.setSource(GameContext.getVersion(null), 0, ".");
								int i = 0;
								String field;
								// i counts the fields read and the loop stops at the fifth.
								// Checking i == 5 first keeps field from being read when it is
								// null, as with "a.b.c", where i ends at 3.
								while ((field = DelimitedReader.next()) != null && ++i != 5)
									;
								// Example: "a.b.c.d.12345678901" gives a fifth field of 11
								// characters starting with "1", so phase is -2 and the test is
								// skipped.
								if (i == 5 && field.length() > 10 && field.startsWith("1"))
									phase = -2;
								else
									phase = -1;
								// A missing "ua_ed0" wins over a missing "ua_ed1" and gives phase
								// 0. If both are set, phase stays -1 and the test is skipped.
								if (phase == -1) {
									if (GameContext.getSetting("ua_ed1") == null)
										phase = 1;
									if (GameContext.getSetting("ua_ed0") == null)
										phase = 0;
								}
								// The early return defers the settings popup until the
								// "<r>finish_getua" reply arrives.
								if (phase >= 0) {
									GameContext.menu.menuOpen = false;
									GameContext.menu.screenStack.removeAllElements();
									GameContext.menu.showPopup("<pmg(i)(c:[\u001baa]确定|)>{link}网络测试\u001d   第一次启动客户端需要做网络测试。该过程最多持续20秒。\u001a   {:-)}请耐心等待。");
									ChatScreen.requestUserAgent(phase, null);
									// barTimer is set to 1 each time a request goes out here, and
									// handleCommand sets it to -1 when a list or create reply is
									// handled.
									GameContext.barTimer = 1;
									return -1000;
								}
							}
						}
						this.showSettingsInfo();
					} else if (this.selectedIndex == 3) {
						// Network settings menu: one entry per connection type.
						String cmd = "<menu(bg)(sel:" + GameContext.settingLevel + ")(x:\u001b<setting)>"
								+ "\u001b9请设置网络。尝试以下各种连接方式，无任何额外费用";
						String[] modes = { "网络A", "网络B", "高速1", "高速2", "设置说明" };
						for (int i = 0; i < modes.length; i++) {
							cmd = cmd + "|[" + i + "]\u001b9" + modes[i];
						}
						GameContext.menu.handleCommand(cmd);
					} else if (this.selectedIndex == 4) {
						byte[] dat = GameContext.readResource("/csys/help.dat");
						// The help bytes pass through encodeBytes with the low byte of their
						// length as the key before being read as UTF-8.
						GameContext.encodeBytes(dat, (byte) (dat.length & 0xff));
						try {
							GameContext.menu.handleCommand("<pmg(i)(c:[\u001b ]确定|)>帮助信息\u001d"
									+ new String(dat, "UTF-8"));
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					} else if (this.selectedIndex == 5) {
						new ExitPrompt();
					}
				}
			} else {
				this.selectedIndex--;
				if (this.selectedIndex < 0)
					this.selectedIndex = 5;
			}
		} else if (this.state == 60) { // gender selection
			if (action == Canvas.UP || action == Canvas.DOWN) {
				this.selectedIndex = 1 - this.selectedIndex;
			} else if (key == -21 || action == Canvas.FIRE) {
				// Takes the name of the frame in the chosen gender slot; it later becomes the
				// prefix of the "<create>" request.
				this.selectedName = this.characters[this.selectedIndex].name;
				if (this.hasCharacters) {
					GameContext.sendCommand(this.selectedName);
					GameContext.barTimer = 1;
				} else {
					GameContext.sendCommand("\u001b<input(x:\u001b<name)(8)>" + "角色名字（2-4个汉字）");
				}
			} else if (key == -22 && this.lastCharList != null) {
				// Re-parsing the saved list returns to state 80 with the first row selected.
				this.loadCharacterList(this.lastCharList);
			}
		} else if (this.state == 80) { // character slot list
			if (action == Canvas.UP) {
				this.selectedIndex--;
				if (this.selectedIndex < 0)
					this.selectedIndex = this.slotCount - 1;
			} else if (action == Canvas.DOWN) {
				this.selectedIndex++;
				if (this.selectedIndex >= this.slotCount)
					this.selectedIndex = 0;
			} else if (key == -21 || action == Canvas.FIRE) {
				// A null label is the extra new-character row, which opens the gender picker.
				if (this.slotLabels[this.selectedIndex] == null) {
					this.showCharacterCreate();
				} else {
					this.selectedSlot = this.selectedIndex;
					this.state = 90;
					this.selectedIndex = 0;
				}
			} else if (key == -22) {
				// Going back clears the session values before returning to the cover.
				GameContext.sessionId = "";
				GameContext.sessionChecksum = 0;
				this.state = 0;
			}
		} else if (this.state == 90) { // enter or delete the selected character
			if (action == Canvas.UP || action == Canvas.DOWN) {
				if (this.selectedIndex == 0)
					this.selectedIndex = 1;
				else
					this.selectedIndex = 0;
			} else if (key == -21 || action == Canvas.FIRE) {
				if (this.selectedIndex == 0) {
					// Slots are sent 1-based: slot 0 becomes "sel 1".
					GameContext.sendCommand("sel " + (this.selectedSlot + 1));
					GameContext.barTimer = 1;
				} else {
					GameContext.sendCommand("del " + (this.selectedSlot + 1));
					GameContext.barTimer = 1;
				}
				// State -2 keeps the preview on screen but accepts no keys until a reply changes
				// state.
				this.state = -2;
			} else if (key == -22) {
				this.state = 80;
				this.selectedIndex = 0;
			}
		}
		return -1000;
	}

	/**
	 * Array elements are skipped. A handled line is removed and i is not advanced, because the
	 * next element shifts into slot i. Unhandled lines stay in the queue. handleCommand here
	 * returns only 0 or 1, so the negative early return never comes from it.
	 */
	public final byte handleCommands(Vector queue) {
		int i = 0;
		while (i < queue.size()) {
			Object line = queue.elementAt(i);
			byte result = 0;
			if (!line.getClass().isArray())
				result = this.handleCommand((String) line);
			if (result != 0) {
				if (queue.size() > i)
					queue.removeElementAt(i);
				if (result < 0)
					return result;
			} else {
				i++;
			}
		}
		return 0;
	}

	private byte handleCommand(String command) {
		// Confirms the settings popup. Item 0 queues the "borough" setting, item 1 opens the login
		// form, and item 2 opens a web page and clears GameContext.active.
		if (command.startsWith("setted")) {
			if (this.selectedIndex == 0) {
				GameContext.outgoingMessages.addElement(GameContext.getSetting("borough"));
			} else if (this.selectedIndex == 1) {
				// The form's reply comes back as a "<logon" line. Saved credentials prefill both
				// fields, and 0x1d, 0x1e and 0x1f separate the parts.
				String prompt = "<input2(x:\u001b<logon)(t:\u8bf7\u8f93\u5165)(24-0)(24-1)>" + "\u60a8\u7684\u5e10\u53f7";
				String usr = GameContext.getSetting("usr");
				String pwd = GameContext.getSetting("pwd");
				if (usr != null && usr.charAt(0) != '\u001f') {
					prompt = prompt + "\u001d" + usr + "\u001e" + "\u60a8\u7684\u5bc6\u7801"
							+ "\u001d" + pwd;
				} else {
					prompt = prompt + "\u001e" + "\u60a8\u7684\u5bc6\u7801";
				}
				prompt = prompt + "\u001f" + "如果输入不完整，将返回封面";
				GameContext.outgoingMessages.addElement(prompt);
			} else if (this.selectedIndex == 2) {
				try {
					GameContext.midlet.platformRequest("http://hzw.portal.example");
					GameContext.active = false;
				} catch (Exception e) {
				}
			}
			return 1;
		} else if (command.startsWith("<logon")) {
			// Parse "<logon<usr>\x1e<pwd>".
			int sep = command.indexOf(30);
			String user = command.substring(6, sep);
			String password = command.substring(sep + 1);
			// If either field is empty, the code returns to the cover without saving anything.
			if (user.length() == 0 || password.length() == 0) {
				this.state = 0;
			} else {
				GameContext.putSetting("usr", user);
				GameContext.putSetting("pwd", password);
				GameContext.saveRecords();
				GameContext.outgoingMessages.addElement(GameContext.getSetting("borough"));
			}
			return 1;
		} else if (command.startsWith("<r>charset")) {
			this.selectedIndex = 0;
			// The list text starts at offset 11, one character past "<r>charset".
			this.loadCharacterList(command);
			GameContext.barTimer = -1;
			return 1;
		} else if (command.startsWith("<r>finish_getua")) {
			this.showSettingsInfo();
			return 1;
		} else if (command.startsWith("<r>create")) {
			this.showCharacterCreate();
			GameContext.barTimer = -1;
			this.hasCharacters = command.length() > 10;
			return 1;
		} else if (command.startsWith("<name")) {
			// "<name" is 5 characters, so a longer command carries a non-empty name. The request
			// pairs the chosen frame's name with the typed name and then waits in state 110.
			if (command.length() > 5) {
				this.newName = command.substring(5);
				GameContext.sendCommand("<create>" + this.selectedName + ":" + this.newName);
				this.state = 110;
				GameContext.barTimer = 1;
			} else {
				// Empty name: show the creation screen again.
				this.showCharacterCreate();
			}
			return 1;
		}
		return 0;
	}

	// Queues the settings info popup.
	private void showSettingsInfo() {
		// Out-of-range levels fall back to 2 so the lookup in the five-entry array below stays in
		// bounds.
		if (GameContext.settingLevel < 0 || GameContext.settingLevel > 4)
			GameContext.settingLevel = 2;
		StringBuffer popup = new StringBuffer();
		popup.append("<pmg(i)(c:[\u001bsetted]确定|)>设置信息\u001d");
		if (this.quickImage != null) {
			popup.append("您当前的用户名是:");
			popup.append(GameContext.getSetting("usr"));
			popup.append("\u001a");
			popup.append("您当前的密码是:");
			popup.append(GameContext.getSetting("pwd"));
			popup.append("\u001a");
		}
		String[] connectionTypeNames = { "网络A", "网络B", "高速1", "高速2", "高速1" };
		popup.append("您当前的连接方式是:");
		popup.append(connectionTypeNames[GameContext.settingLevel]);
		popup.append("，如果此连接无法进入游戏,请在网络设置中尝试更换其他连接方式。" + "\u001a");
		popup.append("\u001b1" + "  每周一上午" + "\u001b9" + "为例行停机维护时间，如果无法登陆，请换个时间再试。"
				+ "\u001a");
		popup.append("  当系统让您选择联网方式时，我们推荐您使用" + "\u001b1" + "移动梦网"
				+ "\u001b9" + "或" + "\u001b1" + "CMWAP" + "\u001b9" + "联网方式进行游戏。");
		GameContext.outgoingMessages.addElement(popup.toString());
	}

	// Puts the frame into the first free character slot.
	private void addCharacter(String id) {
		FrameImage frame = GameContext.loadFrameImage(id);
		for (int i = 0; i < this.characters.length; i++) {
			if (this.characters[i] == null) {
				this.characters[i] = frame;
				return;
			}
		}
	}

	/**
	 * Resets the slots so slot 0 holds frame "54" beside genderNames[0] and slot 1 holds frame
	 * "53" beside genderNames[1].
	 */
	private void showCharacterCreate() {
		this.characters = new FrameImage[3];
		this.addCharacter("54");
		this.addCharacter("53");
		this.selectedIndex = 0;
		this.state = 60;
	}

	// Parses the server's character list into the slots.
	private void loadCharacterList(String body) {
		this.lastCharList = body;
		this.slotLabels = new String[3];
		this.characters = new FrameImage[3];
		int n = 0;
		// Tokens are split on "|[".
		DelimitedReader.setSource(body, 11, "|[");
		String tok;
		while ((tok = DelimitedReader.next()) != null) {
			this.slotLabels[n] = tok;
			// The frame id is taken from index 3 up to the first ':'. For the token "xyz54:Ann"
			// the id is "54" and paint shows "Ann".
			this.addCharacter(tok.substring(3, tok.indexOf(":")));
			n++;
		}
		// Two characters give slotCount 3, with the third row for a new character. Three
		// characters give 3 with no new row.
		if (n >= 3) {
			this.slotCount = 3;
		} else {
			this.slotCount = n + 1; // one extra slot for a new character
		}
		this.selectedIndex = 0;
		this.state = 80;
	}

	/**
	 * Leaves the clip narrowed to the box, which is why paint resets the clip each frame.
	 */
	private static void drawSelectionFrame(Graphics g, int x, int y, int width, int color) {
		g.setClip(x, y, width, GameContext.fontHeight);
		g.setColor(color);
		g.fillRoundRect(x, y, width, GameContext.fontHeight, 3, 3);
	}

	public final void paint(Graphics g) {
		g.setClip(0, 0, GameContext.screenWidth, GameContext.screenHeight);
		if (this.state == 0) {
			g.drawImage(this.coverImage, 0, 0, Graphics.LEFT | Graphics.TOP);
			if (this.quickImage != null)
				this.menuItems[0] = "快速进入";
			g.setClip(0, 0, GameContext.screenWidth, GameContext.screenHeight);
		
			g.setColor(0);
			// The black copy is drawn one pixel right and down first, which gives the white text a
			// shadow.
			g.drawString(this.menuItems[this.selectedIndex], 42, GameContext.screenHeight - GameContext.fontHeight - 2,
					Graphics.LEFT | Graphics.TOP);
				g.setColor(0xFFFFFF);
			g.drawString(this.menuItems[this.selectedIndex], 41, GameContext.screenHeight - GameContext.fontHeight - 3,
					Graphics.LEFT | Graphics.TOP);
			GameContext.drawOutlinedText(g, GameContext.screenWidth - 3, 16, "V" + GameContext.versionCode, Graphics.RIGHT | Graphics.BOTTOM);
			return;
		}

		GameContext.instance.drawBackground(g);
		if (this.state == 60) {
			GameContext.drawText(g, 0, 0, "选择角色性别：", 0xFFFFFF, Graphics.LEFT | Graphics.TOP);
			int px = GameContext.screenWidth / 4;
			for (int i = 0; i < 2; i++) {
				int py = GameContext.screenHeight / 3 + 40 * i;
				if (i == this.selectedIndex) {
					// Frame variant 1 marks the selected entry, and 0 is used for the rest.
					this.characters[i].drawAlphaFrame(g, px, py, 1, GameContext.frameCounter);
					CharacterMenu.drawSelectionFrame(g, px + 24, py - 20, GameContext.okLabelWidth + 32, 0xD8B8A3);
				} else {
					this.characters[i].drawAlphaFrame(g, px, py, 0, GameContext.frameCounter);
				}
				GameContext.drawText(g, px + 40, py - 20, this.genderNames[i], 0xFFFFFF, Graphics.LEFT | Graphics.TOP);
			}
		} else if (this.state == 80) {
			for (int i = 0; i < 3; i++) {
				String label = this.slotLabels[i];
				if (label != null) {
					String name = label.substring(label.indexOf(":") + 1);

					// Rows are 30 pixels apart. For i = 1 the frame is at y 88 and the label at y
					// 66.
					this.characters[i].drawAlphaFrame(g, 20, 30 * i + 58, i == this.selectedIndex ? 1 : 0,
							GameContext.frameCounter);
					if (i == this.selectedIndex)
						CharacterMenu.drawSelectionFrame(g, 42, 30 * i + 36, GameContext.okLabelWidth * 3, 0xD8B8A3);
					GameContext.drawText(g, 50, 30 * i + 36, name, 0xFFFFFF, Graphics.LEFT | Graphics.TOP);
				} else {
					String name = "【新建角色】";
					if (this.selectedIndex == i)
						CharacterMenu.drawSelectionFrame(g, 42, 30 * i + 36, GameContext.okLabelWidth * 3, 0xD8B8A3);
					GameContext.drawText(g, 44, 30 * i + 36, name, 0xFFFFFF, Graphics.LEFT | Graphics.TOP);
					break; // the slot list ends at the first empty slot
				}
			}
		} else if (this.state == 90 || this.state == -2) {
			// selected character preview with its two commands
			this.characters[this.selectedSlot].drawAlphaFrame(g, 55, 70, 1, GameContext.frameCounter);
			// The box moves 20 pixels per selectedIndex, so it covers the label at y 80 or the one
			// at y 100.
			CharacterMenu.drawSelectionFrame(g, 63 - GameContext.okLabelWidth - 12,
					80 + 20 * this.selectedIndex, GameContext.okLabelWidth * 2 + 24, 0xD8B8A3);
			GameContext.drawText(g, 63 - GameContext.okLabelWidth, 80, "进入游戏", 0xFFFFFF,
					Graphics.LEFT | Graphics.TOP);
			GameContext.drawText(g, 63 - GameContext.okLabelWidth, 100, "删除角色", 0xFFFFFF,
					Graphics.LEFT | Graphics.TOP);
		} else if (this.state == 110) {
			// State 110 repeats the gender screen without its heading while the create request is
			// pending.
			int px = GameContext.screenWidth / 4;
			for (int i = 0; i < 2; i++) {
				int py = GameContext.screenHeight / 3 + 40 * i;
				if (i == this.selectedIndex) {
					this.characters[i].drawAlphaFrame(g, px, py, 1, GameContext.frameCounter);
					CharacterMenu.drawSelectionFrame(g, px + 24, py - 20, GameContext.okLabelWidth + 32, 0xD8B8A3);
				} else {
					this.characters[i].drawAlphaFrame(g, px, py, 0, GameContext.frameCounter);
				}
				GameContext.drawText(g, px + 40, py - 20, this.genderNames[i], 0xFFFFFF, Graphics.LEFT | Graphics.TOP);
			}
		}
		// Every non-cover state gets the confirm/back title bar; the cover returns before this
		// line.
		GameContext.instance.drawTitleBar(g, "确定", "返回", false);
	}
}
