package unnamed;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Headless;

import server.GameServer;

/**
 * Runs the program in MicroEmulator's headless mode and drives it as a user would: keys and
 * server lines go in, one frame (100 ms) at a time.
 */
public final class Game {
	public static GameServer server;
	private static MIDletContext context;

	public static void start() {
		if (GameScreen.instance == null) {
			Headless.main(new String[] { "--appclassloader", "system", "unnamed.GameMIDlet" });
			waitReady();
			context = MIDletBridge.getMIDletContext(GameScreen.midlet);
		}
	}

	private static void waitReady() {
		long end = System.currentTimeMillis() + 10000;
		while (!(GameScreen.instance != null && GameScreen.instance.ready && GameScreen.world != null)) {
			if (System.currentTimeMillis() > end)
				throw new IllegalStateException("the game did not start");
			sleep(20);
		}
		frames(2);
	}

	/** Ends the game loop and starts a new GameScreen, as a new start of the program would. */
	public static void restart() {
		GameScreen.world = null;
		GameScreen.netModule = null;
		sleep(400);
		GameScreen.cachedMapName = null;
		GameScreen.cachedMapData = null;
		GameScreen.messages.removeAllElements();
		GameScreen.commands.removeAllElements();
		GameScreen.configs.removeAllElements();
		GameScreen.widget = null;
		GameScreen.connectProgress = -1;
		GameScreen.mapCache.removeAllElements();
		Avatar.cache.clear();
		Avatar.recent = null;
		Avatar.pendingName = null;
		MIDletBridge.registerMIDletContext(context);
		MIDletBridge.setCurrentMIDlet(GameScreen.midlet);
		GameScreen.display.setCurrent(new GameScreen(GameScreen.midlet, GameScreen.display));
		waitReady();
	}

	/** Starts the game server's stand-in, once a test class. */
	public static void startServer() throws Exception {
		server = new GameServer();
		server.start(8088, 8089);
	}

	public static void deleteStore(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
		}
	}

	/** A new start of the program, with the rules box answered. */
	public static LoginScreen cover() {
		restart();
		if (GameScreen.widget == null)
			key(-6);
		return (LoginScreen) GameScreen.widget;
	}

	public static void choose(int cursor) {
		((LoginScreen) GameScreen.widget).cursor = cursor;
		key(-5);
	}

	/** Types the text into the open input and answers it. */
	public static void type(String text) {
		until(() -> GameScreen.world.input != null && GameScreen.currentDisplayable == GameScreen.world.input.textBox);
		SymbolPicker input = GameScreen.world.input;
		input.textBox.setString(text);
		input.commandAction(new Command("\u786e\u5b9a", 4, 1), input.textBox);
		frames(2);
	}

	public static boolean sent(final String line) {
		return until(() -> server.received.contains(line));
	}

	/** Logs in over the mode, as user (null: the stored one or a new player), and waits for the list or creation. */
	public static LoginScreen login(int mode, String user) {
		final LoginScreen screen = (LoginScreen) GameScreen.widget;
		GameScreen.setSetting("ua_ed", "1");
		GameScreen.connectionMode = mode;
		choose(user != null ? 1 : 0);
		key(-6);
		if (user != null) {
			type(user);
			type("pw");
		}
		key(-5);
		until(() -> screen.state == 60 || screen.state == 80);
		return screen;
	}

	/** Logs in as a new account over HTTP, creates a figure and enters the game with it. */
	public static void enterGame(String user) {
		final LoginScreen screen = login(1, user);
		key(-5);
		type("abc");
		until(() -> screen.state == 80);
		key(-5);
		key(-5);
	}

	/** True once the program ended: the emulator then runs its launcher instead. */
	public static boolean ended() {
		return MIDletBridge.getCurrentMIDlet() != GameScreen.midlet;
	}

	/** Waits for the frames, but not for a loop that has stopped. */
	public static void frames(int count) {
		int end = GameScreen.frameCount + count;
		long deadline = System.currentTimeMillis() + 200 * count + 1000;
		while (GameScreen.frameCount < end && System.currentTimeMillis() < deadline)
			sleep(10);
	}

	/** Waits up to 30 seconds, a frame at a time, for the condition. */
	public static boolean until(Callable condition) {
		for (int i = 0; i < 300; i++) {
			try {
				if (Boolean.TRUE.equals(condition.call()))
					return true;
			} catch (Exception e) {
			}
			frames(1);
		}
		return false;
	}

	public static void key(int code) {
		GameScreen.instance.keyPressed(code);
		frames(2);
		GameScreen.instance.keyReleased(code);
	}

	public static void message(String line) {
		GameScreen.messages.addElement(line);
		frames(2);
	}

	public static ChatEntry box() {
		return GameScreen.world.menuItems.size() == 0 ? null : (ChatEntry) GameScreen.world.menuItems.lastElement();
	}

	/** The key of a choice of the newest open box. */
	public static Object choice(int index) {
		return ((Object[]) box().choices.elementAt(index))[0];
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
