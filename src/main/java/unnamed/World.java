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

	public final void paint(Graphics g) {
		for (int i = 0; i < widgets.size(); i++) {
			((ChatEntry) widgets.elementAt(i)).paint(g);
		}
		for (int i = 0; i < menuItems.size(); i++) {
			((ChatEntry) menuItems.elementAt(i)).paint(g);
		}
	}

	/**
	 * Keys go to the newest open box, else to the newest widget. A key that the World does not use
	 * is returned for the screen below.
	 */
	public final int getValue(int key) {
		if (key == -1000)
			return key;
		ChatEntry entry = topEntry();
		if (entry == null)
			return key;
		if (entry.pending != null)
			answerKey(entry, key, GameScreen.instance.getGameAction(key));
		return -1000;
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
		if (!connected) {
			// The network test: the link to the address "first" asks once with the version.
			connected = true;
			waiting = true;
			GameScreen.serverAddress = "first";
			GameScreen.queueMessage(GameScreen.instance.getVersion(null));
		}
		return 0;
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
			GameScreen.resolution = Integer.parseInt(s.substring(8));
			GameScreen.setSetting("setting", s.substring(8));
			GameScreen.saveSettings();
		} else if (s.startsWith("<quitgame")) {
			GameScreen.midlet.notifyDestroyed();
		} else if (s.startsWith("<borough")) {
			GameScreen.serverAddress = s.substring(8);
			GameScreen.saveSettings();
			GameScreen.login(null);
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
