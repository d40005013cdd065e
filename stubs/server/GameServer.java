/*
 * Stand-in for the game server, which can't be had: a small program that speaks the protocol
 * that ServerLink and GameScreen.login define, keeps accounts and characters in memory and
 * answers from that state. It prints every line it receives. One client at a time.
 * HTTP (port 8088, also reached as the WAP gateway, and the web portal's pages): a POST to
 * /ADDRESS?sn=N carries the session line and the commands, encoded with GameScreen.encodeBytes.
 * The socket relay (port 8089): "CONNECT ADDRESS", the hello bytes and "kawa", then plain lines.
 * Start: java -cp CLASSPATH server.GameServer
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Hashtable;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import unnamed.GameScreen;

public final class GameServer implements HttpHandler, Runnable {
	/** Every line received, in order. */
	public Vector received = new Vector();
	/** Account name: {password, Vector of "SPRITE:NAME", Vector of friend messages}. */
	private Hashtable accounts = new Hashtable();
	private Object[] account;
	private String user;
	private int created;
	private int messageId = 100;
	/** The maps that the client keeps, as its "#maps 60" line lists them. */
	private String cachedMaps = "";
	private java.util.Random random = new java.util.Random();
	/** What waits for the client's next poll: lines and records. */
	private ByteArrayOutputStream outbox = new ByteArrayOutputStream();
	private byte[] lastAnswer = new byte[0];
	private HttpServer http;
	private ServerSocket relay;

	public static void main(String[] args) throws Exception {
		new GameServer().start(8088, 8089);
	}

	public final void start(int httpPort, int relayPort) throws Exception {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
		http.createContext("/", this);
		http.start();
		relay = new ServerSocket(relayPort, 0, java.net.InetAddress.getByName("127.0.0.1"));
		new Thread(this).start();
		System.out.println("game server stand-in: http " + httpPort + ", relay " + relayPort);
	}

	public final void stop() throws Exception {
		http.stop(0);
		relay.close();
	}

	public final void handle(HttpExchange exchange) throws java.io.IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getQuery();
		byte[] body = readAll(exchange.getRequestBody(), -1);
		String proxied = exchange.getRequestHeaders().getFirst("X-Online-Host");
		byte[] answer;
		if (path.endsWith(".jsp")) {
			// a form comes in the address (GET) or, posted, in the body
			String form = query != null ? query : new String(body, "UTF-8");
			received.addElement(exchange.getRequestMethod() + " " + path + " " + form);
			System.out.println("portal " + exchange.getRequestMethod() + " " + path + " " + form + (proxied != null ? " via gateway for " + proxied : ""));
			answer = portal(path, form).getBytes("UTF-8");
		} else {
			GameScreen.decodeBytes(body, (byte) (body.length & 0xFF));
			System.out.println("POST " + path + "?" + query + (proxied != null ? " via gateway for " + proxied : ""));
			if (query != null && query.startsWith("pos=")) {
				int pos = Integer.parseInt(query.substring(4));
				answer = new byte[lastAnswer.length - pos];
				System.arraycopy(lastAnswer, pos, answer, 0, answer.length);
			} else {
				answer = frame(lines(path.substring(1), new String(body, "UTF-8")), 0);
				lastAnswer = answer;
			}
		}
		exchange.sendResponseHeaders(200, answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}

	/** The socket relay: one thread a connection. */
	public final void run() {
		while (!relay.isClosed()) {
			try {
				final Socket socket = relay.accept();
				new Thread() {
					public void run() {
						serve(socket);
					}
				}.start();
			} catch (Exception e) {
			}
		}
	}

	private void serve(Socket socket) {
		try {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			String address = readLine(in).substring(8);
			readAll(in, 5);
			readLine(in);
			System.out.println("relay CONNECT " + address);
			socket.setSoTimeout(200);
			StringBuffer lines = new StringBuffer();
			while (!relay.isClosed()) {
				try {
					lines.append(readLine(in)).append('\n');
					if (in.available() > 0)
						continue;
				} catch (SocketTimeoutException e) {
				}
				byte[] body = lines(address, lines.toString());
				lines.setLength(0);
				if (body.length > 0)
					out.write(frame(body, 0xa5a5));
			}
			socket.close();
		} catch (Exception e) {
			System.out.println("relay closed: " + e);
		}
	}

	/**
	 * Two bytes of the length XOR key, little-endian, then the body as GameScreen.encodeBytes
	 * leaves it when its first byte is XORed with the key's low byte before: so that
	 * GameScreen.decodeBytes(body, first header byte) restores it.
	 */
	public static byte[] frame(byte[] body, int key) {
		int header = body.length ^ key;
		if (body.length > 0)
			body[0] ^= (byte) key;
		GameScreen.encodeBytes(body);
		byte[] answer = new byte[body.length + 2];
		answer[0] = (byte) header;
		answer[1] = (byte) (header >> 8);
		System.arraycopy(body, 0, answer, 2, body.length);
		return answer;
	}

	/** Takes the client's lines and returns what waits for it. */
	private synchronized byte[] lines(String address, String text) throws java.io.IOException {
		int start = 0;
		for (int end; (end = text.indexOf('\n', start)) >= 0; start = end + 1) {
			String line = text.substring(start, end);
			if (line.length() == 0)
				continue;
			received.addElement(line);
			System.out.println("recv " + address + ": " + line.replace('\u001f', '/').replace('\u001e', '/').replace('\u001d', '/'));
			if ("first".equals(address)) {
				send("<set ua_ed " + line);
				send("<r>finish_getua");
			} else {
				command(line);
			}
		}
		byte[] body = outbox.toByteArray();
		outbox.reset();
		return body;
	}

	private void command(String line) throws java.io.IOException {
		int split = line.indexOf('\u001f');
		if (split > 0 || line.equals("new")) {
			user = split > 0 ? line.substring(0, split) : "\u001fguest" + accounts.size();
			String password = split > 0 ? line.substring(split + 1, line.indexOf('\u001e')) : "";
			account = (Object[]) accounts.get(user);
			if (account == null) {
				Vector inbox = new Vector();
				inbox.addElement(new String[] { "1", "k1", "\u5c0f\u7ea2", "\u597d\u53cb", "\u4f60\u597d\uff01" });
				inbox.addElement(new String[] { "2", "k1", "\u5c0f\u7ea2", "\u597d\u53cb", "\u5728\u5417\uff1f" });
				inbox.addElement(new String[] { "3", "k2", "\u963f\u725b", "\u8def\u4eba", "\u4ea4\u4e2a\u670b\u53cb\u5427" });
				account = new Object[] { password, new Vector(), inbox };
				accounts.put(user, account);
			} else if (!password.equals(account[0])) {
				account = null;
				send("<pmg>\u5bc6\u7801\u9519\u8bef");
				return;
			}
			// a guest's figure gets its name here: "<r>create" with more text asks for the sprite alone
			send(characters().size() > 0 ? characterList() : split > 0 ? "<r>create" : "<r>create:auto");
		} else if (account == null) {
			return;
		} else if (line.startsWith("<create>")) {
			characters().addElement(line.substring(8));
			send(characterList());
		} else if (line.equals("91") || line.equals("95")) {
			characters().addElement(line + ":\u4fa0\u5ba2" + (++created));
			send(characterList());
		} else if (line.startsWith("del ")) {
			characters().removeElementAt(Integer.parseInt(line.substring(4)) - 1);
			send(characterList());
		} else if (line.startsWith("#maps 60")) {
			cachedMaps = line.substring(8).trim();
		} else if (line.startsWith("sel ")) {
			sendMap("m1");
			sendImage("face");
			sendPilotMap();
			// every friend message waits until it is read here; the client drops the repeats
			Vector inbox = (Vector) account[2];
			for (int i = 0; i < inbox.size(); i++)
				sendMessage((String[]) inbox.elementAt(i));
			send("<pmg(c:[\u001b<imshow]\u67e5\u770b|[]\u5173\u95ed)>\u60a8\u6709" + inbox.size() + "\u6761\u4ea4\u53cb\u6d88\u606f");
		} else if (line.startsWith("im ")) {
			int say = line.indexOf(" say ");
			String[] friend = friend(line.substring(3, say));
			String[] reply = { String.valueOf(++messageId), friend[1], friend[2], friend[3],
					"\u6536\u5230\uff1a" + line.substring(say + 5) };
			((Vector) account[2]).addElement(reply);
			sendMessage(reply);
		} else if (line.startsWith("imAcc ")) {
			String[] friend = friend(line.substring(6, line.lastIndexOf(' ')));
			String action = line.substring(line.lastIndexOf(' ') + 1);
			if (action.equals("info"))
				send("<pmg>" + friend[2] + "\u001d\u6807\u7b7e\uff1a" + friend[3]);
			else if (action.equals("photo"))
				send("<pmg>" + friend[2] + "\u001d\u8fd8\u6ca1\u6709\u7167\u7247");
			else
				send("<pmg>\u5df2\u628a" + friend[2] + "\u52a0\u4e3a\u597d\u53cb");
		} else if (line.startsWith("t l ")) {
			int script = Integer.parseInt(line.substring(4));
			if (script == 4001)
				sendMap("m2");
			else if (script == 4002)
				sendMap("m1");
			else
				send("<pmg>\u8fd9\u91cc\u6709\u4e00\u53e3\u4e95\u3002");
		} else if (line.equals("kill")) {
			send("<pmg>\u9047\u5230\u5f3a\u76d7\uff0c\u6218\u6597\u80dc\u5229\uff01");
			send("<float +25");
			send("<anim hit hit");
		} else if (line.startsWith("npc ") && line.endsWith(" d")) {
			send("<dice " + (1 + random.nextInt(6)));
		} else if (line.startsWith("npc ")) {
			send("<pmg>\u6751\u957f\uff1a\u4f60\u597d\uff0c\u5c11\u4fa0\u3002");
		} else if (line.startsWith("#ch 60 ")) {
			// the figure's push (125): one channel, its size and number, then its bytes
			byte[] figure = figure(0x80c040);
			int channel = Integer.parseInt(line.substring(7));
			outbox.write(new byte[] { 0, 0, 125, 1, (byte) figure.length, (byte) (figure.length >> 8), (byte) channel,
					(byte) (channel >> 8) });
			outbox.write(figure);
		} else if (line.equals("cache xy_flist")) {
			StringBuffer list = new StringBuffer("<set xy_flist <menu(x:\u001b<imAcc )>\u597d\u53cb\u5217\u8868");
			Vector inbox = (Vector) account[2];
			for (int i = 0; i < inbox.size(); i++) {
				String[] message = (String[]) inbox.elementAt(i);
				if (friend(message[1]) == message)
					list.append("|[").append(message[1]).append(" info]").append(message[2]);
			}
			send(list.toString());
		}
	}

	/**
	 * A map record (127): the name, then its data as GameMap reads it, none when the client
	 * keeps the map. m1 has walls round it, an exit to m2, a well (script 2500), a slide tile
	 * and two NPCs: a wanderer, and one that walks its digit script and talks; m2 has the exit
	 * back.
	 */
	private void sendMap(String name) throws java.io.IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (("," + cachedMaps).indexOf("," + name + ",") < 0) {
			java.io.DataOutputStream data = new java.io.DataOutputStream(bytes);
			boolean first = name.equals("m1");
			int width = first ? 12 : 8;
			int height = first ? 10 : 8;
			data.write(new byte[] { (byte) width, (byte) height, (byte) (first ? 30 : 0), (byte) (first ? 2 : 3), 3 });
			for (int row = 0; row < height; row++) {
				for (int col = 0; col < width; col++) {
					int script = first ? (col == 10 && row == 5 ? 4001 : col == 6 && row == 1 ? 2500 : 0)
							: (col == 1 && row == 1 ? 4002 : 0);
					int flags = col == 0 || row == 0 || col == width - 1 || row == height - 1 ? 0 : 0x0f;
					if (first && col == 2 && row == 7)
						flags = 0;
					if (first && col == 3 && row == 7)
						flags |= 0x10;
					data.write(new byte[] { (byte) script, (byte) (script >> 8), 0, (byte) flags });
				}
			}
			data.write(first ? 2 : 0);
			if (first) {
				npc(data, 1001, 8, 2, "91", true, "", "a", "\u8def\u4eba\u7532");
				npc(data, 5, 4, 4, "77", false, "2222444", "ad", "\u6751\u957f\uff1a\u6709\u4ec0\u4e48\u4e8b\uff1f");
			}
		}
		byte[] map = bytes.toByteArray();
		outbox.write(new byte[] { 0, 0, 127 });
		outbox.write(name.getBytes());
		outbox.write(new byte[] { 0, (byte) map.length, (byte) (map.length >> 8) });
		outbox.write(map);
	}

	private static void npc(java.io.DataOutputStream data, int id, int col, int row, String sprite, boolean wander,
			String script, String menuText, String menuSpec) throws java.io.IOException {
		data.writeShort(id);
		data.write(new byte[] { (byte) col, (byte) row });
		data.writeUTF(sprite);
		data.writeBoolean(wander);
		data.writeUTF(script);
		data.writeUTF(menuText);
		data.writeUTF(menuSpec);
	}

	/** A 16x24 figure in one colour as Sprite reads it: 8 directions of one frame each. */
	private static byte[] figure(int colour) throws java.io.IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bytes.write(new byte[] { 0, 0, 16, 24, 0, 0, 8, 0, 1, 2, 3, 4, 5, 6, 7, 8, 0, 0, 0, 0, 0, 0, 0, 0 });
		bytes.write(png(16, 24, colour));
		return bytes.toByteArray();
	}

	private static byte[] png(int width, int height, int colour) throws java.io.IOException {
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height,
				java.awt.image.BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++)
				image.setRGB(x, y, colour);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(image, "png", bytes);
		return bytes.toByteArray();
	}

	/** An image record (126): the name, then the PNG's size and bytes. */
	private void sendImage(String name) throws java.io.IOException {
		byte[] image = png(16, 16, 0xe0c080);
		outbox.write(new byte[] { 0, 0, 126 });
		outbox.write(name.getBytes());
		outbox.write(new byte[] { 0, (byte) image.length, (byte) (image.length >> 8) });
		outbox.write(image);
	}

	/**
	 * A pilot map record (124) of m1: three places and two links as PilotMap reads them, after
	 * their counts, the key and the size.
	 */
	private void sendPilotMap() throws java.io.IOException {
		byte[] data = { 2, 0, 2, 0, 10, 0, 5, 0, 6, 0, 1, 0, 0, 1, 0, 2 };
		outbox.write(new byte[] { 0, 0, 124, 'm', '1', 0, 3, 0, 2, 0, 1, 2, (byte) data.length, 0 });
		outbox.write(data);
	}

	/** The first message from the friend of the key. */
	private String[] friend(String key) {
		Vector inbox = (Vector) account[2];
		for (int i = 0; i < inbox.size(); i++) {
			String[] message = (String[]) inbox.elementAt(i);
			if (message[1].equals(key))
				return message;
		}
		return new String[] { "", key, key, "" };
	}

	private void sendMessage(String[] message) throws java.io.IOException {
		send("<imold(im:" + message[0] + "\u001d" + message[1] + "\u001d" + message[2] + "\u001d" + message[3] + ")>"
				+ message[4]);
	}

	private Vector characters() {
		return (Vector) account[1];
	}

	private String characterList() {
		StringBuffer list = new StringBuffer("<r>charset");
		for (int i = 0; i < characters().size(); i++) {
			list.append("|[").append(i + 1).append(']').append(characters().elementAt(i));
		}
		return list.toString();
	}

	private void send(String line) throws java.io.IOException {
		outbox.write(line.getBytes("UTF-8"));
		outbox.write('\n');
	}

	private String portal(String path, String form) throws java.io.IOException {
		if (path.equals("/towap.jsp")) {
			String name = java.net.URLDecoder.decode(form.substring(form.indexOf('=') + 1, form.indexOf('&')), "UTF-8");
			return "<pmg(i)>\u95e8\u6237\u001d\u6b22\u8fce\u60a8\uff0c" + name + "\n";
		}
		return "<pmg(i)>\u95e8\u6237\u001d\u8bf7\u5148\u5728\u6e38\u620f\u4e2d\u6ce8\u518c\u5e10\u53f7\u3002\n";
	}

	private static String readLine(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != '\n';) {
			if (b < 0)
				throw new java.io.EOFException();
			line.write(b);
		}
		return new String(line.toByteArray(), "UTF-8");
	}

	private static byte[] readAll(InputStream in, int count) throws java.io.IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int b; count != 0 && (b = in.read()) >= 0; count--)
			bytes.write(b);
		return bytes.toByteArray();
	}
}
