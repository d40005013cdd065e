package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Common shape for ChatManager: paint, report a value by type, update from a Vector.
 */
public interface Widget {
    public abstract void paint(Graphics g);
    public abstract int getValue(int type);
    public abstract byte update(Vector draw);
}
