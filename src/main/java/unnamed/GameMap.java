package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A map built from the data of a map record (127), read in this order: width, height,
 * killChance, the player's column and row (one byte each), 4 bytes a tile (a little-endian
 * script number, an unused byte, the flags), then an NPC count byte and for each NPC its id
 * (short), column and row (bytes), sprite name, autoWander flag, digit script, menuText and
 * menuSpec (strings as DataInput reads them; an empty string is none).
 */
public final class GameMap {
	public static int lastKill;
	public static final int killInterval = 50;

	public int width;
	public int height;
	public byte[] tileFlags;
	public int killChance;
	public int killTarget;
	public boolean open = true;
	public int startCol;
	public int startRow;
	public Vector npcs = new Vector();

	public GameMap(byte[] data) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		width = in.readUnsignedByte();
		height = in.readUnsignedByte();
		killChance = in.readUnsignedByte();
		startCol = in.readUnsignedByte();
		startRow = in.readUnsignedByte();
		tileFlags = new byte[width * height * 4];
		in.readFully(tileFlags);
		for (int count = in.readUnsignedByte(); count > 0; count--) {
			Avatar npc = new Avatar();
			npc.npcId = in.readShort();
			npc.px = npc.prevPx = in.readUnsignedByte() * 2;
			npc.py = npc.prevPy = in.readUnsignedByte() * 2;
			npc.name = in.readUTF();
			npc.autoWander = in.readBoolean();
			npc.pendingCommands = in.readUTF();
			npc.menuText = emptyToNull(in.readUTF());
			npc.menuSpec = in.readUTF();
			npc.visible = true;
			npcs.addElement(npc);
		}
	}

	private static String emptyToNull(String s) {
		return s.length() == 0 ? null : s;
	}

	/**
	 * The script number of the tile that a move from (px, py) in the direction enters, 0 when the
	 * move leaves the map.
	 */
	public final int evaluate(int px, int py, int direction) {
		int col = px / 2;
		int row = py / 2;
		if (direction == 2) {
			col--;
		} else if (direction == 5) {
			col++;
		} else if (direction == 1) {
			row--;
		} else if (direction == 6) {
			row++;
		}
		if (col < 0 || row < 0 || col >= width || row >= height)
			return 0;
		int tile = (row * width + col) * 4;
		return (tileFlags[tile] & 0xff) + ((tileFlags[tile + 1] & 0xff) << 8);
	}

	/**
	 * True when a visible NPC stands at (px, py).
	 */
	public final boolean isBlocked(int px, int py) {
		for (int i = 0; i < npcs.size(); i++) {
			Avatar npc = (Avatar) npcs.elementAt(i);
			if (npc.visible && npc.px == px && npc.py == py)
				return true;
		}
		return false;
	}
}
