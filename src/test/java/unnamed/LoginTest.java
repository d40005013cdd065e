package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import server.GameServer;

/** J10-J17 against the game server's stand-in. */
public class LoginTest {
	static GameServer server;
	LoginScreen screen;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new GameServer();
		server.start(8088, 8089);
		Game.start();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	@Before
	public void setUp() throws Exception {
		try {
			RecordStore.deleteRecordStore("rpg");
		} catch (Exception e) {
		}
		cover();
	}

	private void cover() {
		Game.restart();
		if (GameScreen.widget == null)
			Game.key(-6);
		screen = (LoginScreen) GameScreen.widget;
	}

	private void choose(int cursor) {
		screen.cursor = cursor;
		Game.key(-5);
	}

	private static void type(String text) {
		SymbolPicker input = GameScreen.world.input;
		input.textBox.setString(text);
		input.commandAction(new Command("\u786e\u5b9a", 4, 1), input.textBox);
		Game.frames(2);
	}

	private static boolean sent(final String line) {
		return Game.until(() -> server.received.contains(line));
	}

	/** Logs in over the mode, as user (null: a new player), and waits for the list or creation. */
	private void login(int mode, String user) {
		GameScreen.setSetting("ua_ed", "1");
		GameScreen.resolution = mode;
		choose(user != null ? 1 : 0);
		Game.key(-6);
		if (user != null) {
			type(user);
			type("pw");
		}
		Game.key(-5);
		assertTrue(Game.until(() -> screen.state == 60 || screen.state == 80));
	}

	@Test
	public void firstNetworkTestRunsOnce() {
		choose(0);
		assertTrue(Game.until(() -> Game.box().pending != null));
		assertTrue(server.received.contains("unnamed.1.0"));
		assertEquals("\u001bsetted", Game.choice(0));
		assertEquals("unnamed.1.0", GameScreen.getSetting("ua_ed"));
		int asked = server.received.size();
		Game.key(-6);
		Game.key(-7);
		choose(0);
		assertEquals(asked, server.received.size());
		assertEquals("\u001bsetted", Game.choice(0));
	}

	@Test
	public void connectionInfoLeadsToServerListOrAccountInput() {
		GameScreen.setSetting("ua_ed", "1");
		choose(0);
		Game.key(-6);
		assertEquals("\u001b<borough", Game.box().pending);
		Game.key(-7);
		choose(1);
		Game.key(-6);
		assertEquals("\u001b<logon", GameScreen.world.input.prefix);
	}

	@Test
	public void accountIsKeptAfterARestartAndEmptyInputGoesBack() {
		login(1, "keep");
		assertTrue(sent("keep\u001fpw\u001eds"));
		cover();
		assertEquals("keep", GameScreen.getSetting("usr"));
		assertEquals("pw", GameScreen.getSetting("pwd"));
		choose(1);
		Game.key(-6);
		type("");
		assertEquals(0, screen.state);
	}

	@Test
	public void everyModeBringsTheCharacterList() {
		for (int mode = 0; mode < 3; mode++) {
			cover();
			server.received.removeAllElements();
			login(mode, "mode" + mode);
			assertTrue(sent("#maps 60"));
		}
	}

	@Test
	public void characterIsCreatedByNameThenDeletedAndEntered() {
		login(1, "maker");
		assertEquals(60, screen.state);
		Game.key(-5);
		type("abc");
		assertTrue(sent("<create>95:abc"));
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
		assertTrue(sent("del 1"));
		assertTrue(Game.until(() -> screen.state == 80 && screen.count == 1));
		Game.key(-5);
		Game.key(-5);
		type("xyz");
		assertTrue(Game.until(() -> screen.state == 80 && screen.count == 2));
		Game.key(-5);
		Game.key(-5);
		assertTrue(sent("sel 1"));
	}

	@Test
	public void newPlayerCreatesBySpriteAlone() {
		login(1, null);
		assertTrue(screen.createMode);
		Game.key(-1);
		Game.key(-5);
		assertTrue(sent("91"));
		assertTrue(Game.until(() -> screen.state == 80 && screen.entries[0].startsWith("[1]91:")));
	}

	@Test
	public void portalAnswerShows() {
		GameScreen.setSetting("ua_ed", "1");
		GameScreen.setSetting("usr", "web");
		GameScreen.resolution = 0;
		choose(2);
		Game.key(-6);
		assertTrue(Game.until(() -> Game.box() != null && Game.box().body.endsWith("web")));
		assertTrue(server.received.lastElement().toString().startsWith("GET /towap.jsp?username=web&"));
	}

	@Test
	public void lostLinkShowsTheBoxWhoseOkEndsTheProgram() throws Exception {
		login(1, "lost");
		server.stop();
		try {
			assertTrue(Game.until(() -> Game.box() != null && "\u001b<quitgame".equals(Game.choice(0))));
		} finally {
			server = new GameServer();
			server.start(8088, 8089);
		}
		Game.key(-6);
		assertTrue(Game.ended());
	}
}
