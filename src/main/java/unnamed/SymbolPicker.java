/*
 * Lets the user insert named symbols into a text entry. show opens either a TextBox or a Form
 * holding a TextField, and the Command.BACK command switches to this canvas, which shows a 3x3
 * grid of icons picked with the number keys. A pick appends "{name}" to the entry and returns to
 * it. The OK command returns to the game screen and queues prefix plus the entered text as one
 * message. page selects one of two sets of nine icons.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class SymbolPicker extends Canvas implements CommandListener {
	public boolean useTextBox;
	public TextBox textBox;
	public Form form;
	public TextField textField;
	public String title;
	public String initialText;
	public int maxSize = 32;
	public int inputType;
	public String prefix = "";
	public boolean allowEmoji = false;
	public int page;

	/**
	 * Shows a full-screen TextBox or a Form holding a TextField. The symbol command is offered only
	 * for input type ANY with allowEmoji.
	 */
	public final void show() {
		if (useTextBox) {
			textBox = new TextBox(title, initialText, maxSize, inputType);
			textBox.addCommand(new Command("确定", Command.OK, 1));
			if (inputType == TextField.ANY && allowEmoji)
				textBox.addCommand(new Command("表情", Command.BACK, 2));
			textBox.setCommandListener(this);
			GameScreen.showDisplayable(textBox);
		} else {
			textField = new TextField(title, initialText, maxSize, inputType);
			form = new Form("");
			form.append(textField);
			form.addCommand(new Command("确定", Command.OK, 1));
			if (inputType == TextField.ANY && allowEmoji)
				form.addCommand(new Command("表情", Command.BACK, 2));
			form.setCommandListener(this);
			GameScreen.showDisplayable(form);
		}
	}

	public final void commandAction(Command command, Displayable displayable) {
		// Commands are matched by label, so both entry screens share this listener; switching to
		// the grid repaints it to show the current page.
		if (displayable == form || displayable == textBox) {
			if ("确定".equals(command.getLabel())) {
				GameScreen.showDisplayable(GameScreen.instance);
				if (useTextBox)
					GameScreen.queueMessage(new StringBuffer(String.valueOf(prefix)).append(textBox.getString())
							.toString());
				else
					GameScreen.queueMessage(new StringBuffer(String.valueOf(prefix)).append(textField.getString())
							.toString());
			} else if ("表情".equals(command.getLabel())) {
				GameScreen.showDisplayable(this);
				repaint();
			}
		}
	}

	public final void paint(Graphics g) {
		int maxHeight = 100;
		if (maxHeight > getHeight())
			maxHeight = getHeight();
		// The box is centred and at most 100 high, and the three rows share the space below the
		// heading, e.g. height 100 with font height 16 gives rows of (100 - 16 - 8) / 3 = 25.
		int cellHeight = (maxHeight - GameScreen.fontHeight - 8) / 3;
		int boxWidth = 100;
		int boxHeight = maxHeight;
		int offsetX = (getWidth() - boxWidth) / 2;
		int offsetY = (getHeight() - boxHeight) / 2;
		g.setColor(16777215);
		g.fillRect(offsetX, offsetY, boxWidth, boxHeight);
		g.setColor(0);
		g.drawRect(offsetX, offsetY, boxWidth - 1, boxHeight - 1);
		g.fillRect(offsetX + 2, offsetY + 2, boxWidth - 4, GameScreen.fontHeight);
		g.setColor(16777215);
		g.drawString("按数字键选择", getWidth() / 2, offsetY + 2, Graphics.TOP | Graphics.HCENTER);
		g.setColor(0);
		int currentY = offsetY + 4 + GameScreen.fontHeight;
		// 3x3 grid of symbols, one per number key
		for (int row = 0; row < 3; row++) {
			int offsetX2 = offsetX + 2;
			for (int col = 0; col < 3; col++) {
				// Each cell is 33 wide, with the key digit first and the icon 10 further right;
				// the clip confines drawing to that cell.
				g.setClip(offsetX2, currentY, 33, cellHeight);
				g.drawString(String.valueOf(row * 3 + col + 1), offsetX2, currentY, Graphics.TOP | Graphics.LEFT);
				offsetX2 += 10;
				// The icon index page * 9 + row * 3 + col matches the lookup in keyPressed, e.g.
				// row 1, column 1 on page 1 is 13, the same index key 5 selects.
				GameScreen.instance.drawIcon(g, offsetX2, currentY, page * 9 + row * 3 + col);
				offsetX2 += 23;
			}
			currentY += cellHeight;
		}
		GameScreen.instance.drawSmallIcon(g, offsetX + 2, offsetY + boxHeight - 11, 0);
		GameScreen.instance.drawSmallIcon(g, offsetX + boxWidth - 13, offsetY + boxHeight - 11, 1);
	}

	public final void keyPressed(int keyCode) {
		// KEY_NUM1 to KEY_NUM9 are consecutive codes, so keyCode - KEY_NUM1 gives 0 to 8. The
		// symbol is added only if the result fits the entry's maximum size; otherwise the entry
		// stays as it was.
		if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9) {
			String current = useTextBox ? textBox.getString() : textField.getString();
			int limit = useTextBox ? textBox.getMaxSize() : textField.getMaxSize();
			String newName;
			if ((newName = new StringBuffer(String.valueOf(current)).append("{")
					.append(GameScreen.iconNames[keyCode - KEY_NUM1 + page * 9]).append("}").toString())
					.length() <= limit) {
				if (useTextBox)
					textBox.setString(newName);
				else
					textField.setString(newName);
			}
			if (useTextBox)
				GameScreen.showDisplayable(textBox);
			else
				GameScreen.showDisplayable(form);
		} else if (keyCode == -6 || keyCode == -7) {
			// Codes -6 and -7 go back to the entry without changing it.
			if (useTextBox)
				GameScreen.showDisplayable(textBox);
			else
				GameScreen.showDisplayable(form);
		} else if (keyCode == -3 || keyCode == KEY_NUM4 || keyCode == -4 || keyCode == KEY_NUM6) {
			// Codes -3 and -4 and the 4 and 6 number keys flip page between 0 and 1.
			page = 1 - page;
			repaint();
		}
	}
}
