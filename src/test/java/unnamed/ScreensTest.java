package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The start, the rules box and the cover screen. */
public class ScreensTest {
	@Before
	public void setUp() {
		Game.start();
		Game.restart();
	}

	private static LoginScreen cover(int cursor) {
		// Accepts the rules box; each key(-2) then moves the cover cursor one item down.
		Game.key(-6);
		LoginScreen screen = (LoginScreen) GameScreen.widget;
		for (int i = 0; i < cursor; i++)
			Game.key(-2);
		return screen;
	}

	@Test
	public void startLoadsTheDataAndShowsTheRulesBox() {
		assertTrue(GameScreen.iconNames.length >= 18);
		assertEquals("unnamed", GameScreen.instance.productName);
		assertEquals("127.0.0.1:8088", GameScreen.getSetting("wap"));
		assertEquals(null, GameScreen.widget);
		assertEquals("\u001b<rule", Game.box().pending);
	}

	@Test
	public void rulesBoxOpensTheCoverOrEndsTheProgram() {
		assertTrue(cover(0) instanceof LoginScreen);
		Game.restart();
		assertFalse(Game.ended());
		Game.key(-7);
		assertTrue(Game.ended());
	}

	@Test
	public void coverCursorWrapsBothWays() {
		LoginScreen screen = cover(0);
		Game.key(-1);
		assertEquals(5, screen.cursor);
		Game.key(-2);
		assertEquals(0, screen.cursor);
	}

	@Test
	public void networkModeIsChosenKeptAndSelectedAgain() {
		cover(3);
		Game.key(-5);
		// The mode box opens on the current mode, and the mode chosen survives a restart.
		assertEquals(GameScreen.connectionMode, Game.box().cursor);
		assertEquals(3, Game.box().items.size());
		Game.key(-2);
		Game.key(-5);
		assertEquals(0, GameScreen.connectionMode);
		Game.restart();
		assertEquals(0, GameScreen.connectionMode);
		cover(3);
		Game.key(-5);
		assertEquals(0, Game.box().cursor);
	}

	@Test
	public void helpShowsItsText() {
		cover(4);
		Game.key(-5);
		assertTrue(Game.box().body.indexOf("\u65b9\u5411\u952e") >= 0);
	}

	@Test
	public void exitEndsTheProgram() {
		cover(5);
		assertFalse(Game.ended());
		Game.key(-5);
		assertTrue(Game.ended());
	}
}
