package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Common shape of the screens GameScreen runs: paint, take a key (returning the key left for
 * the screen below), update from the message queue.
 */
public interface Widget {
    public abstract void paint(Graphics g);
    public abstract int getValue(int key);
    public abstract byte update(Vector messages);
}
