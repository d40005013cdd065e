package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import server.GameServer;

/** ServerLink's answers from a server that answers as the test says. */
public class LinkTest implements HttpHandler {
	static HttpServer http;
	/** The answers to give, in order: byte[] bodies, or an Integer status. */
	static Vector answers = new Vector();
	/**
	 * Each entry is the query, a space and the decoded body.
	 */
	static Vector requests = new Vector();

	@BeforeClass
	public static void startServer() throws Exception {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 8088), 0);
		http.createContext("/", new LinkTest());
		http.start();
		Game.start();
	}

	@AfterClass
	public static void stopServer() {
		http.stop(0);
	}

	public void handle(HttpExchange exchange) throws java.io.IOException {
		java.io.ByteArrayOutputStream read = new java.io.ByteArrayOutputStream();
		for (int b; (b = exchange.getRequestBody().read()) >= 0;)
			read.write(b);
		byte[] body = read.toByteArray();
		// The body is decoded in place, with its length cast to a byte as the second argument.
		GameScreen.decodeBytes(body, (byte) body.length);
		requests.addElement(exchange.getRequestURI().getQuery() + " " + new String(body, "UTF-8"));
		// With nothing queued, an empty frame keeps the link going without giving it any lines.
		Object answer = answers.size() > 0 ? answers.remove(0) : frame(new byte[0], 0);
		if (answer instanceof Integer) {
			// A length of -1 sends the status with no body.
			exchange.sendResponseHeaders(((Integer) answer).intValue(), -1);
		} else {
			// A length of 0 lets the body have any length; closing the stream ends it.
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			out.write((byte[]) answer);
			out.close();
		}
	}

	/** An answer of the lines, cut after that many bytes (0: whole). */
	static byte[] frame(String lines, int cut) throws java.io.IOException {
		return frame(lines.getBytes("UTF-8"), cut);
	}

	/**
	 * GameServer.frame is called with 0 as its second argument. A cut of 7 keeps only the first 7
	 * bytes of the whole frame, while 0 keeps it all.
	 */
	static byte[] frame(byte[] lines, int cut) {
		byte[] whole = GameServer.frame(lines, 0);
		byte[] answer = new byte[cut > 0 ? cut : whole.length];
		System.arraycopy(whole, 0, answer, 0, answer.length);
		return answer;
	}

	@Before
	public void setUp() {
		Game.restart();
		// Key -6 answers the rules box, so a later box is the newest one.
		Game.key(-6);
		answers.removeAllElements();
		requests.removeAllElements();
		// Mode 1 makes ServerLink use HTTP to this server, and a test switches to mode 2 to try
		// the relay.
		GameScreen.connectionMode = 1;
		GameScreen.serverAddress = "s1";
	}

	private static boolean linkLost() {
		return Game.until(() -> Game.box() != null && "\u001b<quitgame".equals(Game.choice(0)));
	}

	@Test
	public void noContentEndsTheLink() {
		// A 204 status should end the link.
		answers.addElement(new Integer(204));
		GameScreen.queueMessage("hello");
		assertTrue(linkLost());
	}

	@Test
	public void lengthFfffEndsTheLink() {
		// A body whose first two bytes are 0xff 0xff should also end the link.
		answers.addElement(new byte[] { (byte) 0xff, (byte) 0xff });
		GameScreen.queueMessage("hello");
		assertTrue(linkLost());
	}

	@Test
	public void carrierPageSendsTheSameCommandsAgain() throws Exception {
		// An XML page in place of a frame makes the link send the same commands again, and the
		// framed answer queued next is then shown.
		answers.addElement("<?xml version=\"1.0\"?>".getBytes());
		answers.addElement(frame("<pmg>again\n", 0));
		GameScreen.queueMessage("hello");
		assertTrue(Game.until(() -> Game.box() != null && "again".equals(Game.box().body)));
		// substring(5) drops the first five characters of the query, so only the bodies are
		// compared.
		assertEquals(requests.elementAt(0).toString().substring(5), requests.elementAt(1).toString().substring(5));
		assertTrue(requests.elementAt(1).toString().endsWith("\nhello\n"));
	}

	@Test
	public void cutAnswerIsResumedFromItsPosition() throws Exception {
		byte[] whole = frame("<pmg>resumed\n", 0);
		answers.addElement(frame("<pmg>resumed\n", 7));
		// The second answer starts at byte 7 of the same whole frame, where the first one was cut.
		byte[] rest = new byte[whole.length - 7];
		System.arraycopy(whole, 7, rest, 0, rest.length);
		answers.addElement(rest);
		GameScreen.queueMessage("hello");
		assertTrue(Game.until(() -> Game.box() != null && "resumed".equals(Game.box().body)));
		// The resumed request must carry pos=5.
		assertTrue(requests.elementAt(1).toString().startsWith("pos=5 "));
	}

	@Test
	public void aServerThatCannotBeOpenedGivesWayToTheNext() throws Exception {
		String[] hosts = GameScreen.hosts;
		// A host with a port that is not a number cannot be opened, so the link must move on to
		// the second host; finally restores the list.
		GameScreen.hosts = new String[] { "127.0.0.1:x", "127.0.0.1:8088" };
		answers.addElement(frame("<pmg>next\n", 0));
		try {
			GameScreen.queueMessage("hello");
			assertTrue(Game.until(() -> Game.box() != null && "next".equals(Game.box().body)));
		} finally {
			GameScreen.hosts = hosts;
		}
	}

	@Test
	public void anUnreachableRelayEndsTheLink() {
		// Nothing listens on 8089 in this test, so the relay cannot be reached.
		GameScreen.connectionMode = 2;
		GameScreen.queueMessage("hello");
		assertTrue(linkLost());
	}

	@Test
	public void aRelayFrameWhoseHeaderComesInTwoReadsIsRead() throws Exception {
		// Holds a relay on 8089 with a backlog of one connection; the thread below answers the one
		// request it reads.
		final ServerSocket relay = new ServerSocket(8089, 1, InetAddress.getByName("127.0.0.1"));
		new Thread() {
			public void run() {
				try {
					Socket socket = relay.accept();
					socket.getInputStream().read(new byte[256]);
					byte[] frame = GameServer.frame("<pmg>split\n".getBytes("UTF-8"), 0xa5a5);
					OutputStream out = socket.getOutputStream();
					// Sending one byte, pausing 300 ms and then sending the rest splits the frame
					// header across two reads.
					out.write(frame, 0, 1);
					out.flush();
					Thread.sleep(300);
					out.write(frame, 1, frame.length - 1);
					out.flush();
				} catch (Exception e) {
				}
			}
		}.start();
		try {
			GameScreen.connectionMode = 2;
			GameScreen.queueMessage("hello");
			assertTrue(Game.until(() -> Game.box() != null && "split".equals(Game.box().body)));
		} finally {
			// Closing the relay socket in finally frees the port even when the assert fails.
			relay.close();
		}
	}

	@Test
	public void theImageRecordWithAOneLetterNameClearsTheImages() {
		// Loads "comm" into imageCache so the clearing can be seen.
		GameScreen.getCachedImage("comm");
		// This body is a record of kind 126 whose one-letter name is '*'.
		answers.addElement(frame(new byte[] { 0, 0, 126, '*', 0 }, 0));
		GameScreen.queueMessage("hello");
		assertTrue(Game.until(() -> GameScreen.imageCache.get("comm") == null));
	}

	@Test
	public void aShortPilotMapIsRefusedAndTheLinkGoesOn() throws Exception {
		byte[] lines = "<pmg>after\n".getBytes("UTF-8");
		byte[] body = new byte[18 + lines.length];
		// This 18-byte record of kind 124 for "m1" is refused as too short, and the lines after it
		// are still read, so the "after" box appears.
		System.arraycopy(new byte[] { 0, 0, 124, 'm', '1', 0, 3, 0, 2, 0, 1, 2, 4, 0, 1, 2, 3, 4 }, 0, body, 0, 18);
		System.arraycopy(lines, 0, body, 18, lines.length);
		answers.addElement(frame(body, 0));
		GameScreen.queueMessage("hello");
		assertTrue(Game.until(() -> Game.box() != null && "after".equals(Game.box().body)));
	}
}
