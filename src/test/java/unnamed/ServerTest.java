package unnamed;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/** Tests that run the program against the game server's stand-in. */
public abstract class ServerTest {
	@BeforeClass
	public static void startServer() throws Exception {
		Game.startServer();
		Game.start();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		Game.server.stop();
	}
}
