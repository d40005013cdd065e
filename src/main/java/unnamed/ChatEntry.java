package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One open box or menu, built from markup: "<pmg", "<msg", "<menu" or "<qmsg", then options in
 * brackets, then '>' and the text. Options: (x:PREFIX) the answer's prefix, (c:[KEY]LABEL|...)
 * the choices, (g:C) the priority on GameScreen.widgetStack, (sel:N) the first item selected,
 * (i) a taller box, (bg) the background behind it. Text before \u001d is the title, and each
 * "|[KEY]LABEL" after it is a menu item. A menu item whose label holds \u0018 takes the choices.
 */
public final class ChatEntry {
	public static final String[] kinds = { "<pmg", "<msg", "<menu", "<qmsg" };
	public int rows;
	public int anchor;
	public int priority;
	public int x;
	public int y;
	public int frame = -1;
	public int kind;
	/** The answer's prefix; null when the box takes no answer and stays until replaced. */
	public String pending = "";
	public char group;
	public String source;
	public boolean background;
	public String body;
	public TextBlock title;
	public TextBlock text = new TextBlock();
	public Vector items = new Vector();
	public Vector choices;
	public int cursor;
	public int top;
	/** The selected choice while the choice list of a menu is open, else -1. */
	public int choice = -1;

	public ChatEntry(int rows) {
		this.rows = rows;
	}

	/**
	 * Reads the "(...)" options from pos into the Vector and returns the position after them.
	 */
	public static int readOptions(String markup, int pos, Vector options) {
		while (pos < markup.length() && markup.charAt(pos) == '(') {
			int end = markup.indexOf(')', pos);
			options.addElement(markup.substring(pos + 1, end));
			pos = end + 1;
		}
		return pos;
	}

	/**
	 * The first markup sets the options and the text; later ones only add their text as new lines.
	 */
	public final void setText(String markup) {
		int pos = markup.indexOf('(');
		int end = markup.indexOf('>');
		if (pos < 0 || pos > end)
			pos = end;
		Vector options = new Vector();
		pos = readOptions(markup, pos, options) + 1;
		String newBody = markup.substring(pos);
		if (body != null) {
			body = body.endsWith("\u001a") ? body + newBody : body + "\u001a" + newBody;
			layout();
			top = text.lines > rows ? text.lines - rows : 0;
			return;
		}
		source = markup;
		for (int i = 0; i < kinds.length; i++) {
			if (markup.startsWith(kinds[i] + "(") || markup.startsWith(kinds[i] + ">"))
				kind = i;
		}
		if (kind == 1)
			frame = GameScreen.frameCount + 30;
		for (int i = 0; i < options.size(); i++) {
			String option = (String) options.elementAt(i);
			if (option.startsWith("x:")) {
				pending = option.substring(2);
			} else if (option.startsWith("c:")) {
				choices = new Vector();
				split(option.substring(2), "|", choices);
			} else if (option.startsWith("g:")) {
				group = option.charAt(2);
			} else if (option.startsWith("sel:")) {
				cursor = Integer.parseInt(option.substring(4));
			} else if (option.equals("i")) {
				rows = 12;
			} else if (option.equals("bg")) {
				background = true;
			}
		}
		int itemStart = newBody.indexOf("|[");
		if (itemStart >= 0) {
			split(newBody.substring(itemStart + 1), "|[", items);
			newBody = newBody.substring(0, itemStart);
		}
		body = newBody;
		layout();
	}

	// Adds each "[KEY]LABEL" part of the list, cut at the separator, as {KEY, LABEL, the label
	// laid out}.
	private static void split(String list, String separator, Vector into) {
		for (int start = 0; start < list.length();) {
			int next = list.indexOf(separator, start);
			if (next < 0)
				next = list.length();
			String token = list.substring(start, next);
			int close = token.indexOf(']');
			if (token.startsWith("[") && close > 0) {
				TextBlock label = new TextBlock();
				label.setText(token, close + 1, 1000, '9');
				into.addElement(new Object[] { token.substring(1, close), token.substring(close + 1), label });
			}
			start = next + 1;
		}
	}

	private void layout() {
		int split = body.indexOf('\u001d');
		if (split >= 0) {
			title = new TextBlock();
			title.setText(body.substring(0, split), 0, GameScreen.screenWidth - 40, '3');
		}
		text.setText(body, split + 1, GameScreen.screenWidth - 40, '9');
	}

	public final boolean takesChoices(int item) {
		return choices != null && (kind != 2 || ((String) ((Object[]) items.elementAt(item))[1]).indexOf('\u0018') >= 0);
	}

	public final void paint(Graphics g) {
		GameScreen screen = GameScreen.instance;
		if (background)
			screen.drawBackground(g);
		int lineHeight = text.lineHeight;
		int titleLines = title == null ? 0 : title.lines;
		int bodyLines = text.lines < rows ? text.lines : rows;
		int itemRows = items.size() < rows ? items.size() : rows;
		int w = GameScreen.screenWidth - 20;
		int h = (titleLines + bodyLines + itemRows) * lineHeight + 10;
		int left = 10;
		int boxTop = (GameScreen.screenHeight - 20 - h) / 2;
		if (anchor != 0) {
			left = x - w;
			boxTop = y - h;
		}
		drawBox(g, left, boxTop, w, h);
		int lineY = boxTop + 5;
		if (title != null) {
			title.paint(g, left + 5, lineY, 0, titleLines);
			lineY += titleLines * lineHeight;
		}
		text.paint(g, left + 5, lineY, top, bodyLines);
		lineY += bodyLines * lineHeight;
		int first = cursor - itemRows + 1 > 0 ? cursor - itemRows + 1 : 0;
		for (int i = first; i < first + itemRows; i++) {
			if (i == cursor)
				GameScreen.fillBar(g, left + 3, lineY, w - 6, 3199231);
			((TextBlock) ((Object[]) items.elementAt(i))[2]).paint(g, left + 5, lineY, 0, 1);
			lineY += lineHeight;
		}
		if (pending == null)
			return;
		if (choice >= 0) {
			h = choices.size() * lineHeight + 10;
			boxTop = GameScreen.screenHeight - 20 - h;
			left = GameScreen.screenWidth - 100;
			drawBox(g, left, boxTop, 100, h);
			for (int i = 0; i < choices.size(); i++) {
				if (i == choice)
					GameScreen.fillBar(g, left + 3, boxTop + 5 + i * lineHeight, 94, 3199231);
				((TextBlock) ((Object[]) choices.elementAt(i))[2]).paint(g, left + 5, boxTop + 5 + i * lineHeight, 0, 1);
			}
		}
		if (kind == 2) {
			screen.drawCommandBar(g, "\u786e\u5b9a", "\u8fd4\u56de", false);
		} else if (choices == null) {
			screen.drawCommandBar(g, "\u786e\u5b9a", null, false);
		} else {
			screen.drawCommandBar(g, label(0), label(1), false);
		}
	}

	private static void drawBox(Graphics g, int left, int top, int w, int h) {
		g.setClip(left, top, w, h);
		g.setColor(0x203050);
		g.fillRect(left, top, w, h);
		GameScreen.instance.drawFrame(g, left, top, left + w, top + h);
	}

	private String label(int index) {
		return index < choices.size() ? (String) ((Object[]) choices.elementAt(index))[1] : null;
	}
}
