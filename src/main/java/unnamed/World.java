package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The layer over the screens: it takes the messages that the widget leaves, opens the boxes and
 * menus they carry, answers them through GameScreen.queueMessage, and handles the local answers.
 */
public final class World implements Widget {
	public Avatar avatar = new Avatar();
	public int chatMode;
	public boolean connected = true;
	public boolean waiting;
	/** ChatManager's pages and menus. */
	public Vector widgets = new Vector();
	/** The open boxes; the last one takes the keys. */
	public Vector menuItems = new Vector();
	/** The boxes waiting for the open one to close. */
	public Vector pending = new Vector();
	public TextBlock text;
	public int textPos;
	public int textX;
	public int textY;
	public ChatManager chat = new ChatManager();
	public SymbolPicker input;
	public GameMap map;
	public DiceView dice;
	public FloatingText floating;
	public Animation animation;
	private String animationName;
	private int animationStart;

	public final void paint(Graphics g) {
		if (map != null && map.open)
			paintMap(g);
		for (int i = 0; i < widgets.size(); i++) {
			((ChatEntry) widgets.elementAt(i)).paint(g);
		}
		for (int i = 0; i < menuItems.size(); i++) {
			((ChatEntry) menuItems.elementAt(i)).paint(g);
		}
		if (text != null) {
			GameScreen.fillBar(g, 0, textY, GameScreen.screenWidth, 0);
			text.paint(g, textX, textY, 0, 1);
		}
		int x = GameScreen.screenWidth / 2;
		int y = GameScreen.screenHeight / 2;
		if (animation != null
				&& animation.drawFrame(g, animationName, (byte) 0, x - 20, y, x + 20, y, animationStart, GameScreen.frameCount) == 1)
			animation = null;
		if (floating != null && floating.step(g, GameScreen.frameCount))
			floating = null;
		if (dice != null) {
			dice.drawHang(g, x - 31, 0);
			dice.drawRoll(g);
			GameScreen.instance.drawCommandBar(g, dice.labels[0], dice.labels[1], false);
		}
	}

	/**
	 * Tiles of 16 pixels in plain colours (no tile art exists): exits, slides, floor and walls;
	 * then the figures. The view keeps the player in the middle.
	 */
	private void paintMap(Graphics g) {
		int left = avatar.prevPx * 8 + 8 - GameScreen.screenWidth / 2;
		int top = avatar.prevPy * 8 + 8 - GameScreen.screenHeight / 2;
		g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		for (int row = 0; row < map.height; row++) {
			for (int col = 0; col < map.width; col++) {
				int tile = (row * map.width + col) * 4;
				int flags = map.tileFlags[tile + 3];
				if ((map.tileFlags[tile] | map.tileFlags[tile + 1]) != 0)
					g.setColor(0xa07020);
				else if ((flags & 0x30) != 0)
					g.setColor(0x30a0a0);
				else if ((flags & 0x0f) != 0)
					g.setColor(0x409040);
				else
					g.setColor(0x606060);
				g.fillRect(col * 16 - left, row * 16 - top, 16, 16);
			}
		}
		for (int i = 0; i < map.npcs.size(); i++) {
			drawFigure(g, (Avatar) map.npcs.elementAt(i), left, top);
		}
		drawFigure(g, avatar, left, top);
	}

	private static void drawFigure(Graphics g, Avatar figure, int left, int top) {
		Sprite sprite = Avatar.loadSprite(figure.name);
		if (sprite != null && figure.visible)
			sprite.drawSynced(g, figure, figure.prevPx * 8 - left, figure.prevPy * 8 + 16 - top, GameScreen.frameCount);
	}

	/**
	 * Keys go to the newest open box, else to the newest widget. A key that the World does not use
	 * is returned for the screen below.
	 */
	public final int getValue(int key) {
		if (key == -1000)
			return key;
		if (dice != null) {
			if (key == -6 || key == -7)
				dice = null;
			return -1000;
		}
		int action = GameScreen.instance.getGameAction(key);
		ChatEntry entry = topEntry();
		if (entry != null) {
			if (entry.pending != null)
				answerKey(entry, key, action);
			return -1000;
		}
		if (map == null || GameScreen.widget != null)
			return key;
		if (action == Canvas.FIRE) {
			talk();
		} else if ((action == Canvas.UP || action == Canvas.DOWN || action == Canvas.LEFT || action == Canvas.RIGHT)
				&& map.open && avatar.prevPx == avatar.px && avatar.prevPy == avatar.py) {
			// the game actions are Avatar's directions
			avatar.move(action, map, true, true);
		}
		return -1000;
	}

	/** Opens the menu of the NPC that the player faces. */
	private void talk() {
		int x = avatar.px + (avatar.direction == 2 ? -2 : avatar.direction == 5 ? 2 : 0);
		int y = avatar.py + (avatar.direction == 1 ? -2 : avatar.direction == 6 ? 2 : 0);
		for (int i = 0; i < map.npcs.size(); i++) {
			Avatar npc = (Avatar) map.npcs.elementAt(i);
			String menu;
			if (npc.visible && npc.px == x && npc.py == y && (menu = npc.buildMenuText()) != null)
				showText(menu);
		}
	}

	private ChatEntry topEntry() {
		if (menuItems.size() > 0)
			return (ChatEntry) menuItems.lastElement();
		if (widgets.size() > 0)
			return (ChatEntry) widgets.lastElement();
		return null;
	}

	private void answerKey(ChatEntry entry, int key, int action) {
		boolean up = action == Canvas.UP;
		boolean down = action == Canvas.DOWN;
		boolean ok = key == -6 || action == Canvas.FIRE;
		if (entry.choice >= 0) {
			int count = entry.choices.size();
			if (up || down) {
				entry.choice = (entry.choice + (up ? count - 1 : 1)) % count;
			} else if (ok) {
				answer(entry, key(entry.items, entry.cursor), key(entry.choices, entry.choice));
			} else if (key == -7) {
				entry.choice = -1;
			}
		} else if (entry.kind == 2) {
			if (up || down) {
				selectEntry(entry.cursor + (up ? -1 : 1), entry);
			} else if (ok && entry.items.size() > 0) {
				if (entry.takesChoices(entry.cursor))
					entry.choice = 0;
				else
					answer(entry, key(entry.items, entry.cursor), "");
			} else if (key == -7) {
				close(entry);
			}
		} else if (up || down) {
			if (up && entry.top > 0)
				entry.top--;
			else if (down && entry.top < entry.text.lines - entry.rows)
				entry.top++;
		} else if (ok || key == -7) {
			int index = ok ? 0 : 1;
			if (entry.choices == null)
				answer(entry, "", "");
			else if (index < entry.choices.size())
				answer(entry, "", key(entry.choices, index));
		}
	}

	private static String key(Vector list, int index) {
		return (String) ((Object[]) list.elementAt(index))[0];
	}

	/**
	 * Selects the item at index in the entry (null: the newest open box), wrapping round.
	 */
	public final void selectEntry(int index, ChatEntry entry) {
		if (entry == null)
			entry = topEntry();
		int count = entry.items.size();
		entry.cursor = count == 0 ? 0 : (index + count) % count;
	}

	/**
	 * The answer is the (x:) prefix, the item key and the choice key; an empty one only closes.
	 */
	private void answer(ChatEntry entry, String itemKey, String choiceKey) {
		close(entry);
		String answer = entry.pending + itemKey + choiceKey;
		if (answer.length() > 0)
			GameScreen.queueMessage(answer);
	}

	private void close(ChatEntry entry) {
		menuItems.removeElement(entry);
		widgets.removeElement(entry);
		if (entry.group != 0 && !GameScreen.widgetStack.empty() && GameScreen.widgetStack.peek() == entry.source)
			GameScreen.widgetStack.pop();
		if (menuItems.size() == 0 && pending.size() > 0) {
			menuItems.addElement(pending.firstElement());
			pending.removeElementAt(0);
		}
	}

	public final ChatEntry createEntry(String markup, boolean toWidgets) {
		ChatEntry entry = new ChatEntry(6);
		setEntryText(entry, markup, toWidgets);
		return entry;
	}

	/**
	 * Gives the entry its markup, or adds the text of more markup to it, and puts it among the
	 * widgets when asked.
	 */
	public final void setEntryText(ChatEntry entry, String markup, boolean toWidgets) {
		entry.setText(markup);
		if (toWidgets && !widgets.contains(entry))
			widgets.addElement(entry);
		GameScreen.connectProgress = -1;
	}

	/**
	 * Opens a box. It replaces the boxes that take no answer, and a (g:) box the other (g:) boxes,
	 * as GameScreen.pushByPriority stacks it. Another box waits while one is open.
	 */
	public final void showText(String markup) {
		ChatEntry entry = createEntry(markup, false);
		for (int i = menuItems.size() - 1; i >= 0; i--) {
			ChatEntry open = (ChatEntry) menuItems.elementAt(i);
			if (open.pending == null || (entry.group != 0 && open.group != 0))
				menuItems.removeElementAt(i);
		}
		if (entry.group != 0) {
			GameScreen.pushByPriority(markup, entry.group);
		} else if (menuItems.size() > 0) {
			pending.addElement(entry);
			return;
		}
		menuItems.addElement(entry);
	}

	public final byte update(Vector messages) {
		while (messages.size() > 0) {
			Object message = messages.elementAt(0);
			messages.removeElementAt(0);
			if (message instanceof String)
				handle((String) message);
		}
		for (int i = menuItems.size() - 1; i >= 0; i--) {
			ChatEntry entry = (ChatEntry) menuItems.elementAt(i);
			if (entry.frame >= 0 && GameScreen.frameCount >= entry.frame)
				close(entry);
		}
		if (GameScreen.cachedMapData != null)
			enterMap();
		if (map != null && map.open) {
			step(avatar);
			for (int i = 0; i < map.npcs.size(); i++) {
				step((Avatar) map.npcs.elementAt(i));
			}
		}
		if (text != null) {
			// the tip scrolls in from the left, stays three seconds and goes
			if (textX < 4)
				textX += 8;
			else if (++textPos > 30)
				text = null;
		}
		if (!connected) {
			// The network test: the link to the address "first" asks once with the version.
			connected = true;
			waiting = true;
			GameScreen.serverAddress = "first";
			GameScreen.queueMessage(GameScreen.instance.getVersion(null));
		}
		return 0;
	}

	/**
	 * Builds the map that arrived (a record without data takes the cached copy of its name),
	 * places the player and ends the login screen.
	 */
	private void enterMap() {
		byte[] data = GameScreen.cachedMapData;
		if (data.length == 0) {
			data = GameScreen.takeMapData(GameScreen.cachedMapName);
			GameScreen.cachedMapName = null;
			GameScreen.cachedMapData = null;
		} else {
			GameScreen.flushMapCache();
		}
		try {
			map = new GameMap(data);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		if (GameScreen.widget instanceof LoginScreen) {
			LoginScreen login = (LoginScreen) GameScreen.widget;
			String entry = login.entries[login.selectedSlot];
			avatar.name = entry.substring(3, entry.indexOf(':'));
			avatar.label = entry.substring(entry.indexOf(':') + 1);
			GameScreen.widget = null;
		}
		avatar.px = avatar.prevPx = map.startCol * 2;
		avatar.py = avatar.prevPy = map.startRow * 2;
		avatar.visible = true;
		GameScreen.running = false;
		GameScreen.connectProgress = -1;
	}

	/** Runs the figure's AI, and moves it half a tile a frame to the place that its step set. */
	private void step(Avatar figure) {
		figure.updateAi(map);
		if (figure.prevPx != figure.px || figure.prevPy != figure.py) {
			figure.facing |= 1;
			figure.prevPx += figure.px > figure.prevPx ? 1 : figure.px < figure.prevPx ? -1 : 0;
			figure.prevPy += figure.py > figure.prevPy ? 1 : figure.py < figure.prevPy ? -1 : 0;
		}
	}

	private void handle(String s) {
		if (s.startsWith("<pmg") || s.startsWith("<menu") || s.startsWith("<msg") || s.startsWith("<qmsg")) {
			showText(s);
		} else if (s.startsWith("<input")) {
			openInput(s);
		} else if (s.startsWith("<im")) {
			chat.handleCommand(s);
		} else if (s.startsWith("<rule")) {
			if (s.endsWith("1"))
				GameScreen.widget = new LoginScreen();
			else
				GameScreen.midlet.notifyDestroyed();
		} else if (s.startsWith("<setting")) {
			GameScreen.connectionMode = Integer.parseInt(s.substring(8));
			GameScreen.setSetting("setting", s.substring(8));
			GameScreen.saveSettings();
		} else if (s.startsWith("<quitgame")) {
			GameScreen.midlet.notifyDestroyed();
		} else if (s.startsWith("<borough")) {
			GameScreen.serverAddress = s.substring(8);
			GameScreen.saveSettings();
			GameScreen.login(null);
		} else if (s.startsWith("<dice ")) {
			// "<dice FACE": a roll that shows the face (1-6)
			dice = new DiceView();
			dice.frameCount = Integer.parseInt(s.substring(6));
			dice.x = 20;
			dice.speed = 6;
			GameScreen.connectProgress = -1;
		} else if (s.startsWith("<float ")) {
			// "<float TEXT": the text, or a number in the number glyphs, rises over the player
			floating = new FloatingText();
			floating.text = floating.numberText = s.substring(7);
			floating.isNumber = "+-0123456789".indexOf(floating.text.charAt(0)) >= 0;
			floating.x = GameScreen.screenWidth / 2 - floating.measureWidth() / 2;
			floating.y = GameScreen.screenHeight / 2 - 20;
			floating.targetX = floating.x;
			floating.targetY = floating.y - 40;
			floating.steps = 20;
			floating.speed = 1;
		} else if (s.startsWith("<anim ")) {
			// "<anim FILE NAME": plays NAME of the animation c/FILE.ani, drawn with the parts of the
			// figure that its file list names
			int split = s.indexOf(' ', 6);
			Animation played = new Animation(GameScreen.loadResource("c/" + s.substring(6, split) + ".ani"), s.substring(6, split));
			String parts = played.files[0];
			played.painter = Avatar.loadSprite(parts.substring(0, parts.length() - 3));
			animationName = s.substring(split + 1);
			animationStart = GameScreen.frameCount;
			animation = played;
		} else if (s.startsWith("<set ")) {
			// "<set KEY VALUE" from the server is kept as a setting, and shown when it is markup.
			int split = s.indexOf(' ', 5);
			String value = s.substring(split + 1);
			GameScreen.setSetting(s.substring(5, split), value);
			GameScreen.saveSettings();
			if (value.startsWith("<"))
				handle(value);
		}
	}

	/**
	 * "<input" options: (x:PREFIX) the answer's prefix, (N) the longest text, (@) the emoticon
	 * picker; then '>' and the title, and after \u001d the first text.
	 */
	private void openInput(String s) {
		input = new SymbolPicker();
		input.useTextBox = true;
		Vector options = new Vector();
		String title = s.substring(ChatEntry.readOptions(s, 6, options) + 1);
		for (int i = 0; i < options.size(); i++) {
			String option = (String) options.elementAt(i);
			if (option.startsWith("x:"))
				input.prefix = option.substring(2);
			else if (option.equals("@"))
				input.allowEmoji = true;
			else
				input.maxSize = Integer.parseInt(option);
		}
		int split = title.indexOf('\u001d');
		input.title = split < 0 ? title : title.substring(0, split);
		input.initialText = split < 0 ? "" : title.substring(split + 1);
		input.show();
		GameScreen.connectProgress = -1;
	}
}
