/*
 * One thread works through the addresses in order. It opens a connection, posts the body when
 * there is one, splits the answer into lines at each line-feed byte and hands each nonempty line
 * to GameScreen.messages. A failed address adds an error box, and the loop goes on with the next
 * one.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Fetches each web address of the Vector in its own thread and puts the answer's lines into
 * GameScreen.messages. A body, when given, is posted as a form. In mode 0 the request goes
 * through the WAP gateway with X-Online-Host, as ServerLink's do.
 */
public final class WebLoader extends Thread {
	private Vector addresses;
	private String body;
	private int mode;

	public WebLoader(Vector addresses, String body, int mode) {
		this.addresses = addresses;
		this.body = body;
		this.mode = mode;
		// The fields are set before start, so run always sees them.
		start();
	}

	public final void run() {
		for (int i = 0; i < addresses.size(); i++) {
			String url = (String) addresses.elementAt(i);
			HttpConnection httpConn = null;
			try {
				if (mode == 0) {
					int hostEnd = url.indexOf('/', 7);
					if (hostEnd < 0)
						hostEnd = url.length();
					httpConn = (HttpConnection) Connector.open("http://" + ServerLink.gateway() + url.substring(hostEnd));
					httpConn.setRequestProperty("X-Online-Host", url.substring(7, hostEnd));
				} else {
					httpConn = (HttpConnection) Connector.open(url);
				}
				if (body != null) {
					httpConn.setRequestMethod("POST");
					httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					OutputStream output = httpConn.openOutputStream();
					output.write(body.getBytes("UTF-8"));
					output.close();
				}
				InputStream input = httpConn.openInputStream();
				ByteArrayOutputStream answer = new ByteArrayOutputStream();
				int b;
				while ((b = input.read()) != -1) {
					if (b == 10) {
						addLine(answer);
					} else {
						answer.write(b);
					}
				}
				// Sends the last line when the answer does not end in a line feed.
				addLine(answer);
				input.close();
			} catch (Exception ex) {
				ex.printStackTrace();
				GameScreen.messages.addElement("<pmg>\u65e0\u6cd5\u8fde\u63a5\u7f51\u9875");
			} finally {
				try {
					if (httpConn != null)
						httpConn.close();
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Decodes the bytes as UTF-8 and trims away spaces and any carriage return. It drops blank
	 * lines and resets the buffer for the next line.
	 */
	private static void addLine(ByteArrayOutputStream answer) throws Exception {
		String line = new String(answer.toByteArray(), "UTF-8").trim();
		if (line.length() > 0)
			GameScreen.messages.addElement(line);
		answer.reset();
	}
}
