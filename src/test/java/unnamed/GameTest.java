package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The game world, on the stand-in's maps m1 and m2. */
public class GameTest extends ServerTest {
	/**
	 * The static counter gives each test its own account name, world1, world2 and so on.
	 */
	static int account;
	World world;
	Avatar player;

	@Before
	public void setUp() {
		Game.cover();
		Game.enterGame("world" + ++account);
		world = GameScreen.world;
		assertTrue(Game.until(() -> world.map != null));
		// Encounters stay off unless a test turns them on again.
		world.map.killChance = 0;
		player = world.avatar;
		// the stand-in's box of friend messages
		Game.until(() -> Game.box() != null);
		Game.key(-7);
	}

	/** Puts the player on the tile, facing the direction. */
	private void place(int col, int row, int direction) {
		player.px = player.prevPx = col * 2;
		player.py = player.prevPy = row * 2;
		player.direction = direction;
	}

	@Test
	public void enteringPlacesThePlayerAndCachesTheMap() {
		assertNull(GameScreen.widget);
		// px 4 and py 6 put the player on tile (2,3).
		assertEquals(4, player.px);
		assertEquals(6, player.py);
		assertEquals("95", player.name);
		assertTrue(GameScreen.mapCache.contains("m1"));
		// The entered map is reported to the server and kept in mapCache.
		assertTrue(Game.sent("#maps 60 m1,"));
		assertEquals(-1, GameScreen.connectProgress);
	}

	@Test
	public void arrowsWalkAndSendTheMoveAndTurnScripts() {
		Game.key(-4);
		// Key -4 first sends the turn script #16 and then the step #4; prevPx going from 4 to 6
		// shows one tile right.
		assertTrue(Game.sent("#16"));
		assertTrue(Game.sent("#4"));
		assertTrue(Game.until(() -> player.prevPx == 6));
		Game.key(-1);
		// Key -1 sends #7, and prevPy falls from 6 to 4, one tile up.
		assertTrue(Game.sent("#7"));
		assertTrue(Game.until(() -> player.prevPy == 4));
	}

	@Test
	public void exitsBringTheNextMapAndASeenMapComesFromTheCache() {
		place(9, 5, 5);
		Game.key(-4);
		// Stepping right from (9,5) reaches the exit, which shows a text until the 8-wide map has
		// loaded.
		assertTrue(Game.sent("t l 4001"));
		assertTrue(Game.until(() -> world.text != null));
		assertTrue(Game.until(() -> world.map.width == 8));
		assertTrue(Game.until(() -> world.text == null));
		place(2, 1, 2);
		Game.key(-3);
		// The step left from (2,1) brings back the 12-wide map, without a "t l" line being
		// asserted.
		assertTrue(Game.until(() -> world.map.width == 12));
		assertEquals(4, GameScreen.mapCache.size());
		// After these changes, mapCache holds four entries with "m1" at index 2.
		assertEquals("m1", GameScreen.mapCache.elementAt(2));
		place(6, 2, 1);
		Game.key(-1);
		assertTrue(Game.sent("t l 2500"));
		assertTrue(Game.until(() -> Game.box() != null));
		// The well sends its script and shows a box, but the map stays open.
		assertTrue(world.map.open);
		Game.key(-5);
		world.map.killChance = 1;
		// With lastKill 100 frames back and killChance 1, the next step sends "kill".
		GameMap.lastKill = GameScreen.frameCount - 100;
		Game.key(-2);
		assertTrue(Game.sent("kill"));
	}

	@Test
	public void npcsWanderWalkTheirScriptBlockAndTalk() {
		final Avatar wanderer = (Avatar) world.map.npcs.elementAt(0);
		final Avatar walker = (Avatar) world.map.npcs.elementAt(1);
		final int facing = wanderer.facing;
		assertTrue(Game.until(() -> wanderer.facing != facing));
		// The walker's script brings it to (6,7), px 12 and py 14.
		assertTrue(Game.until(() -> walker.prevPx == 12 && walker.prevPy == 14));
		place(5, 7, 5);
		Game.key(-4);
		// The walker on (6,7) blocks the step right, so px stays 10.
		assertEquals(10, player.px);
		Game.key(-5);
		// Talking gives a box whose second item is keyed "npc 5 d".
		assertEquals("npc 5 d", Game.box().items.size() == 2 ? ((Object[]) Game.box().items.elementAt(1))[0] : null);
		Game.key(-5);
		// -5 on the box as opened answers "npc 5 a".
		assertTrue(Game.sent("npc 5 a"));
	}

	@Test
	public void unshippedFigureIsAskedForPushedAndDrawn() {
		assertTrue(Game.sent("#ch 60 77"));
		assertTrue(Game.sent("#chs 77"));
		// The figure 77 is asked for with #ch and #chs, and ends up in Avatar.cache once it has
		// arrived.
		assertTrue(Game.until(() -> Avatar.cache.get("77") != null));
	}

	@Test
	public void imageAndPilotMapRecordsAreRead() {
		assertNotNull(GameScreen.imageCache.get("face"));
		// the friend messages come after the pilot map in the same answer
		assertEquals(2, world.chat.friends.size());
	}

	@Test
	public void diceRollShowsTheFaceAndASoftKeyEndsIt() {
		place(5, 7, 5);
		// Waiting for the walker at px 12 puts it next to the player before talking.
		Game.until(() -> ((Avatar) world.map.npcs.elementAt(1)).prevPx == 12);
		Game.key(-5);
		// Selecting entry 1 picks the "npc 5 d" item that starts the dice roll.
		GameScreen.world.selectEntry(1, null);
		Game.key(-5);
		assertTrue(Game.sent("npc 5 d"));
		assertTrue(Game.until(() -> world.dice != null && world.dice.frame == 24));
		// Once the animation reaches frame 24, the shown face (frameCount) lies between 1 and 6,
		// and -7 then ends the roll.
		assertTrue(world.dice.frameCount >= 1 && world.dice.frameCount <= 6);
		Game.key(-7);
		assertNull(world.dice);
	}

	@Test
	public void anEncounterShowsTheFloatingNumberAndTheAnimationUntilTheyEnd() {
		world.map.killChance = 1;
		GameMap.lastKill = GameScreen.frameCount - 100;
		Game.key(-2);
		assertTrue(Game.until(() -> world.floating != null && world.animation != null));
		assertTrue(world.floating.isNumber);
		// The encounter's animation is painted by the "fx" sprite.
		assertEquals("fx", world.animation.painter.name);
		assertTrue(Game.until(() -> world.floating == null && world.animation == null));
		// a text already at its target ends on its first step; an animation starts at its first point
		FloatingText still = new FloatingText();
		still.text = "0";
		still.steps = 20;
		still.speed = 1;
		Graphics g = Image.createImage(240, 320).getGraphics();
		assertTrue(still.step(g, 0));
		Animation played = new Animation(GameScreen.loadResource("c/hit.ani"), "hit");
		played.painter = Avatar.loadSprite("fx");
		played.drawFrame(g, "hit", (byte) 0, 100, 50, 140, 50, 0, 0);
		// The clip x of a frame moving from x 100 to 140 is kept, to compare with the same frame
		// standing still at 100.
		int moving = g.getClipX();
		played.drawFrame(g, "hit", (byte) 0, 100, 50, 100, 50, 0, 0);
		assertEquals(g.getClipX(), moving);
	}
}
