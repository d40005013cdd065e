package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Before;
import org.junit.Test;

/**
 * The network test, the account, the server list, the figures and the portal, against the game
 * server's stand-in.
 */
public class LoginTest extends ServerTest {
	LoginScreen screen;

	@Before
	public void setUp() {
		// Clears the stored data before each test, so settings an earlier test saved don't decide
		// which path the cover takes.
		Game.deleteStore("rpg");
		screen = Game.cover();
	}

	private void login(int mode, String user) {
		screen = Game.login(mode, user);
		// 60 follows a new account's "<r>create" answer and 80 the "<r>charset" list, as
		// characterIsCreatedByNameThenDeletedAndEntered asserts.
		assertTrue(screen.state == 60 || screen.state == 80);
	}

	@Test
	public void firstNetworkTestRunsOnce() {
		Game.choose(0);
		assertTrue(Game.until(() -> Game.box().pending != null));
		assertTrue(Game.server.received.contains("unnamed.1.0"));
		assertEquals("\u001bsetted", Game.choice(0));
		assertEquals("unnamed.1.0", GameScreen.getSetting("ua_ed"));
		// Once the setting exists, choosing item 0 again must send nothing, so the received count
		// stays put.
		int asked = Game.server.received.size();
		Game.key(-6);
		Game.key(-7);
		Game.choose(0);
		assertEquals(asked, Game.server.received.size());
		assertEquals("\u001bsetted", Game.choice(0));
	}

	@Test
	public void connectionInfoLeadsToServerListOrAccountInput() {
		GameScreen.setSetting("ua_ed", "1");
		Game.choose(0);
		Game.key(-6);
		assertEquals("\u001b<borough", Game.box().pending);
		Game.key(-7);
		Game.choose(1);
		Game.key(-6);
		assertEquals("\u001b<logon", GameScreen.world.input.prefix);
	}

	@Test
	public void accountIsKeptAfterARestartAndEmptyInputGoesBack() {
		login(1, "keep");
		assertTrue(Game.sent("keep\u001fpw\u001eds"));
		screen = Game.cover();
		assertEquals("keep", GameScreen.getSetting("usr"));
		assertEquals("pw", GameScreen.getSetting("pwd"));
		Game.choose(1);
		Game.key(-6);
		Game.type("");
		assertEquals(0, screen.state);
	}

	@Test
	public void everyModeBringsTheCharacterList() {
		for (int mode = 0; mode < 3; mode++) {
			screen = Game.cover();
			// Cleared so the "#maps 60" check sees only this pass's lines.
			Game.server.received.removeAllElements();
			login(mode, "mode" + mode);
			assertTrue(Game.sent("#maps 60"));
		}
	}

	@Test
	public void characterIsCreatedByNameThenDeletedAndEntered() {
		login(1, "maker");
		assertEquals(60, screen.state);
		Game.key(-5);
		Game.type("abc");
		assertTrue(Game.sent("<create>95:abc"));
		assertTrue(Game.until(() -> screen.state == 80 && screen.count == 2));
		Game.key(-7);
		assertEquals(0, screen.state);
		login(1, null);
		Game.key(-2);
		assertEquals(1, screen.cursor);
		Game.key(-1);
		Game.key(-5);
		Game.key(-2);
		Game.key(-5);
		assertTrue(Game.sent("del 1"));
		assertTrue(Game.until(() -> screen.state == 80 && screen.count == 1));
		Game.key(-5);
		Game.key(-5);
		Game.type("xyz");
		assertTrue(Game.until(() -> screen.state == 80 && screen.count == 2));
		Game.key(-5);
		Game.key(-5);
		assertTrue(Game.sent("sel 1"));
	}

	@Test
	public void newPlayerCreatesBySpriteAlone() {
		login(1, null);
		assertTrue(screen.createMode);
		Game.key(-1);
		Game.key(-5);
		assertTrue(Game.sent("91"));
		assertTrue(Game.until(() -> screen.state == 80 && screen.entries[0].startsWith("[1]91:")));
	}

	@Test
	public void portalAnswerShows() {
		GameScreen.setSetting("ua_ed", "1");
		GameScreen.setSetting("usr", "web");
		GameScreen.setSetting("pwd", "p&w 1");
		GameScreen.connectionMode = 0;
		Game.choose(2);
		Game.key(-6);
		assertTrue(Game.until(() -> Game.box() != null && Game.box().body.endsWith("web")));
		assertEquals("POST /towap.jsp username=web&password=p%26w%201&type=1&game=dshx", Game.server.received.lastElement());
	}

	@Test
	public void lostLinkShowsTheBoxWhoseOkEndsTheProgram() throws Exception {
		login(1, "lost");
		Game.server.stop();
		try {
			assertTrue(Game.until(() -> Game.box() != null && "\u001b<quitgame".equals(Game.choice(0))));
		} finally {
			// Restarted in finally because the server runs once per class and later tests need it.
			Game.startServer();
		}
		Game.key(-6);
		assertTrue(Game.ended());
	}
}
