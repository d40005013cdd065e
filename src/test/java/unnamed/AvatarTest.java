/*
 * Builds a 3x3 map from raw bytes before each test, moves one Avatar over it, and checks where
 * move leaves it and which command it queues last. Positions count two units a tile. Traced
 * through the tests, direction 5 steps right, 6 down, 2 left and 1 up. The ServerLink is never
 * started, so every queued command stays in GameScreen.commands for the asserts.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Avatar.move's rules on a 3x3 map: floor all round, a slide tile (0x30) in the middle with a
 * wall on its right, an exit (4001) at the top right and a well (2500) at the bottom left.
 */
public class AvatarTest {
	GameMap map;
	Avatar avatar = new Avatar();

	@Before
	public void setUp() throws Exception {
		Game.start();
		GameScreen.netModule = new ServerLink();
		GameScreen.commands.removeAllElements();
		// The layout is a 5-byte header, then 4 bytes per tile in row order, then one trailing
		// byte. Byte 3 of a tile holds its flags, so tile (2,0) is index 2, with its bytes at
		// offsets 13 to 16.
		byte[] data = new byte[5 + 9 * 4 + 1];
		data[0] = 3;
		data[1] = 3;
		for (int tile = 0; tile < 9; tile++)
			data[5 + tile * 4 + 3] = 0x0f;
		// The centre tile, index 4, gets the slide bits 0x30 on top of 0x0f, and tile 5 at (2,1)
		// gets no bits at all.
		data[5 + 4 * 4 + 3] = 0x3f;
		data[5 + 5 * 4 + 3] = 0;
		// The script number is stored low byte first: 4001 gives 161, then 4001 >> 8 = 15.
		data[5 + 2 * 4] = (byte) 4001;
		data[5 + 2 * 4 + 1] = (byte) (4001 >> 8);
		data[5 + 6 * 4] = (byte) 2500;
		data[5 + 6 * 4 + 1] = (byte) (2500 >> 8);
		map = new GameMap(data);
	}

	private void place(int col, int row, int direction) {
		avatar.px = avatar.prevPx = col * 2;
		avatar.py = avatar.prevPy = row * 2;
		avatar.direction = direction;
	}

	private void assertAt(int col, int row, String sent) {
		assertEquals(col * 2, avatar.px);
		assertEquals(row * 2, avatar.py);
		// A null command means nothing was queued since the last clear.
		assertEquals(sent, GameScreen.commands.size() == 0 ? null : GameScreen.commands.lastElement());
	}

	@Test
	public void entryBitsAndTheEdgeDecideTheStep() {
		place(0, 1, 5);
		avatar.move(5, map, true, true);
		assertAt(1, 1, "#4");
		GameScreen.commands.removeAllElements();
		place(0, 0, 2);
		avatar.move(2, map, true, true);
		// From (0,0), both the step left and this step up would leave the map, and neither moves
		// the avatar nor queues a command.
		avatar.direction = 1;
		avatar.move(1, map, true, true);
		assertAt(0, 0, null);
		// tileFlags is indexed like the tile bytes without the header; clearing bit 0 of tile
		// (0,1) makes it refuse the step down from (0,0).
		map.tileFlags[3 * 4 + 3] = 0x0e;
		place(0, 0, 6);
		avatar.move(6, map, true, true);
		assertAt(0, 0, null);
	}

	@Test
	public void aBlockedStepSlidesByTheSlideBits() {
		place(1, 1, 5);
		avatar.move(5, map, true, true);
		// The step right from the centre hits the wall at (2,1), so the slide tile moves the
		// avatar up to (1,0) instead and queues #14.
		assertAt(1, 0, "#14");
		// With (1,0) now refusing entry, the slide goes down to (1,2) and queues #15.
		map.tileFlags[1 * 4 + 3] = 0x07;
		place(1, 1, 5);
		avatar.move(5, map, true, true);
		assertAt(1, 2, "#15");
	}

	@Test
	public void scriptsStopTheStepAndExitsCloseTheMap() {
		String[] tips = GameScreen.tipLines;
		GameScreen.tipLines = new String[] { "tip" };
		GameScreen.cachedMapName = "old";
		GameScreen.cachedMapData = new byte[0];
		place(1, 0, 5);
		avatar.move(5, map, true, true);
		assertAt(1, 0, "t l 4001");
		assertFalse(map.open);
		assertNull(GameScreen.cachedMapData);
		assertTrue(GameScreen.world.text != null);
		// The well at (0,2) queues its script too, but unlike the exit it leaves the map open.
		map.open = true;
		place(0, 1, 6);
		avatar.move(6, map, true, true);
		assertAt(0, 1, "t l 2500");
		assertTrue(map.open);
		GameScreen.tipLines = tips;
		// Puts connectProgress back to -1, the value the other tests start from.
		GameScreen.connectProgress = -1;
	}

	@Test
	public void aTurnMovesOnlyWithBothFlagsAndAnNpcBlocks() {
		place(1, 2, 6);
		// With the first flag false the avatar neither moves nor queues anything, and its facing
		// stays 6.
		avatar.move(5, map, false, true);
		assertAt(1, 2, null);
		assertEquals(6, avatar.facing);
		place(1, 2, 6);
		avatar.move(5, map, true, true);
		assertEquals("#16", GameScreen.commands.elementAt(0));
		assertAt(2, 2, "#4");
		Avatar npc = new Avatar();
		npc.visible = true;
		map.npcs.addElement(npc);
		place(1, 0, 2);
		avatar.move(2, map, true, true);
		assertAt(1, 0, "#4");
	}

	@Test
	public void anEncounterComesByChanceButNotTwiceWithinTheInterval() {
		map.killChance = 1;
		GameMap.lastKill = GameScreen.frameCount - GameMap.killInterval - 1;
		place(0, 1, 5);
		avatar.move(5, map, true, true);
		assertAt(1, 1, "kill");
		// Right after an encounter, the next step queues only its own #3, because lastKill now
		// falls within killInterval.
		assertEquals(-1, map.killTarget);
		avatar.move(2, map, true, true);
		assertAt(0, 1, "#3");
		GameScreen.connectProgress = -1;
	}
}
