package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Text laid out in lines for the boxes: "{name}" draws the icon of that name in
 * GameScreen.iconNames, \u001b and a digit set the colour (9 is white), \u001a breaks the line,
 * \u0018 and the letter after it are hidden, and a line wraps when it would pass the width.
 */
public final class TextBlock {
	public static final int[] colours = { 0x000000, 0xff4040, 0x40ff40, 0xffff00, 0x4080ff, 0xff40ff, 0x40ffff,
			0xff8000, 0x808080, 0xffffff };
	public int width;
	public int lines;
	public int lineHeight;
	// Each run is an Object[] of the text (or the icon index as an Integer) and an int[] of x,
	// line and colour.
	private Vector runs = new Vector();
	private StringBuffer run = new StringBuffer();
	private int x;
	private int runX;
	private int colour;

	public final void setText(String str, int offset, int maxWidth, char colourDigit) {
		runs.removeAllElements();
		run.setLength(0);
		width = 0;
		lines = 1;
		x = 0;
		runX = 0;
		colour = colours[colourDigit - '0'];
		lineHeight = GameScreen.fontHeight > 16 ? GameScreen.fontHeight : 16;
		for (int i = offset; i < str.length(); i++) {
			char ch = str.charAt(i);
			if (ch == '\u001b') {
				if (i + 1 < str.length() && str.charAt(i + 1) >= '0' && str.charAt(i + 1) <= '9') {
					addRun();
					colour = colours[str.charAt(++i) - '0'];
				}
				continue;
			}
			if (ch == '\u0018') {
				// a menu item's mark and the letter after it are not shown
				i++;
				continue;
			}
			if (ch == '\u001a') {
				newLine();
				continue;
			}
			int icon = -1;
			int end = str.indexOf('}', i);
			if (ch == '{' && end > i) {
				String name = str.substring(i + 1, end);
				for (int j = 0; j < GameScreen.iconNames.length; j++) {
					if (name.equals(GameScreen.iconNames[j]))
						icon = j;
				}
			}
			int w = icon >= 0 ? 16 : GameScreen.font.charWidth(ch);
			if (x + w > maxWidth && x > 0)
				newLine();
			if (icon >= 0) {
				addRun();
				runs.addElement(new Object[] { new Integer(icon), new int[] { x, lines - 1, colour } });
				runX = x + w;
				i = end;
			} else {
				run.append(ch);
			}
			x += w;
			if (x > width)
				width = x;
		}
		addRun();
	}

	private void addRun() {
		if (run.length() > 0) {
			runs.addElement(new Object[] { run.toString(), new int[] { runX, lines - 1, colour } });
			run.setLength(0);
		}
		runX = x;
	}

	private void newLine() {
		addRun();
		lines++;
		x = 0;
		runX = 0;
	}

	/**
	 * Draws lineCount lines from firstLine with the top left corner at (left, top).
	 */
	public final void paint(Graphics g, int left, int top, int firstLine, int lineCount) {
		for (int i = 0; i < runs.size(); i++) {
			Object[] item = (Object[]) runs.elementAt(i);
			int[] place = (int[]) item[1];
			int line = place[1] - firstLine;
			if (line < 0 || line >= lineCount)
				continue;
			if (item[0] instanceof Integer) {
				GameScreen.instance.drawIcon(g, left + place[0], top + line * lineHeight, ((Integer) item[0]).intValue());
			} else {
				GameScreen.drawText(g, left + place[0], top + line * lineHeight, (String) item[0], place[2]);
			}
		}
	}
}
