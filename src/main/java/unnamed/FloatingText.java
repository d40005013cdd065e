package unnamed;

import javax.microedition.lcdui.Graphics;

public final class FloatingText {
	public String text;
	public int x;
	public int y;
	public int targetX;
	public int targetY;
	public int steps;
	public int speed = 0;
	public byte numberRow;
	public int width;
	public int height = GameScreen.fontHeight;
	public boolean isNumber;
	public String numberText;
	public int frameInterval = 1;

	/**
	 * Draws the text, then advances one step every frameInterval frames. Returns true only on the
	 * frame steps hits exactly 0; steps also counts down when speed is 0.
	 */
	public final boolean step(Graphics g, int frameCount) {
		if (isNumber)
			GameScreen.instance.drawNumber(g, x, y, numberText, numberRow);
		else {
			g.setClip(x, y, width, height);
			g.setColor(0);
			// A black copy one pixel down and right shadows the white text.
			g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
			g.setColor(16777215);
			g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
		}
		if (frameCount % frameInterval == 0) {
			if (speed > 0) {
				int deltaX = Math.abs(targetX - x);
				int deltaY = Math.abs(targetY - y);
				// Clamps steps to the longer remaining distance so that axis moves at least one
				// pixel per step, e.g. distances 10 and 3 with 20 steps become 10 steps of 1 pixel
				// in x; a text already at its target keeps one step, its last.
				if (steps > deltaX && steps > deltaY) {
					steps = Math.max(deltaX > deltaY ? deltaX : deltaY, 1);
				}
				if (steps > 0) {
					x += (targetX - x) / steps;
					y += (targetY - y) / steps;
				}
			}
			steps--;
		}
		return steps == 0;
	}

	public final int measureWidth() {
		if (isNumber) {
			// Numbers are measured at a fixed 7 pixels per glyph.
			width = 7 * numberText.length();
		} else
			width = GameScreen.font.stringWidth(text);
		return width;
	}
}
