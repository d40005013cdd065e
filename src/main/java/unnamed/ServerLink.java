/*
 * Runs the game's network link on background threads, using either raw sockets through relays or
 * HTTP polling, chosen from GameScreen.connectionMode and serverAddress. In socket mode the mode-0
 * thread tries each relay once, starting from a time-based index. On success it starts a mode-1
 * writer that drains GameScreen.commands and a mode-2 reader that reads length-prefixed frames,
 * and all three share the first thread as parent. In HTTP mode the same thread polls hosts with
 * POST requests and resumes partly read bodies with a pos query. The writer, reader and polling
 * loops run only while GameScreen.netModule equals parent, and parseMessages splits each decoded
 * body into text lines, binary messages, images, maps and pushes for GameScreen and Avatar.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

public final class ServerLink extends Thread {

	/**
	 * The writer thread gets the parent's output and the reader gets its input, while disconnect
	 * always closes the parent's streams and socket.
	 */
	public StreamConnection socket;
	public InputStream input;
	public OutputStream output;
	/**
	 * All three threads point at the mode-0 thread here, so replacing GameScreen.netModule stops
	 * every loop of this link.
	 */
	public ServerLink parent;
	/**
	 * Must be set before start(): 0 connects or polls, 1 writes queued commands, 2 reads frames.
	 */
	private int mode;
	private byte[] buffer;
	
	/**
	 * Bytes of buffer filled so far; it survives between HTTP requests so an interrupted body can
	 * be continued.
	 */
	public int pos = 0;
	/**
	 * Length bytes of the current socket frame; header[0] is also the key passed to decodeBytes.
	 */
	public byte[] header = null;
	
	public ServerLink() {
	}
	
	public final void run() {
		if (mode == 0) {
			// Modes 2 and 3 use sockets unless serverAddress is "first"; every other case polls
			// over HTTP.
			if (GameScreen.connectionMode >= 2 && !"first".equals(GameScreen.serverAddress)) {
				parent = this;
				// The start index is currentTimeMillis modulo the relay count, e.g. 1000007 ms
				// with 3 relays starts at relay 2; the do-while wraps to 0 and stops on returning
				// to startIndex, so each relay is tried once.
				index = (int) (System.currentTimeMillis() % GameScreen.relays.length);
				startIndex = index;
				do{
					if (!connectSocket()) {
						if (++index > GameScreen.relays.length -1) 
							index = 0;
					} else {
						// The writer and reader share this thread's streams; this thread then
						// returns and only serves as their parent.
						ServerLink thread = new ServerLink();
						thread.mode = 1;
						thread.parent = this;
						thread.output = output;
						ServerLink thread2 = new ServerLink();
						thread2.mode = 2;
						thread2.parent = this;
						thread2.input = input;
						thread.start();
						thread2.start();
						return;
					} 
				} while (index != startIndex);
				// Reached only when every relay failed to connect.
				disconnect();
			} else {
				index = (int) (System.currentTimeMillis() % GameScreen.hosts.length);
				startIndex = index;
				parent = this;
				pollServers();
			}
		} else if (mode == 1) {
			writeQueued(true);
		} else if (mode == 2) {
			readLoop(true);
		}
	}

	public int index;
	/**
	 * frameCount at the last poll; a poll fires once 13 frames have passed or commands are
	 * waiting.
	 */
	public int lastTick;
	/**
	 * IO errors add 1, security errors add 12 and other errors set 13; pollServers keeps moving to
	 * the next host while it stays below 10, and 204, 11 and 100 end polling.
	 */
	public int status;
	/**
	 * Encoded body of the last poll; it is resent unchanged while status is non-zero, so commands
	 * already drained from the queue go out again.
	 */
	public byte[] sendBuf;
	/**
	 * Non-null while a body is only partly read; holds "?pos=N" so the next request asks for the
	 * rest from N.
	 */
	public String query;
	public int length;
	public int startIndex;

	// "sms" addresses get a NullConnection, everything else goes through Connector
	private static Connection open(String url, int mode, boolean timeouts) throws IOException {
		if (url.startsWith("sms"))
			return new NullConnection();
		return Connector.open(url, mode, timeouts);
	}

	// The WAP gateway comes from the "wap" setting; the operator's own gateway is the fallback.
	static String gateway() {
		String wap = GameScreen.getSetting("wap");
		return wap != null ? wap : "10.0.0.172:80";
	}

	private static Connection open(String url) throws IOException {
		if (url.startsWith("sms"))
			return new NullConnection();
		return Connector.open(url);
	}

	/**
	 * Polls the current host until netModule changes or an error escapes the inner loop, then
	 * moves to the next host, wrapping to 0, and retries while status is below 10; otherwise it
	 * ends in disconnect.
	 */
	private void pollServers() {
		String url = "";
		String addr = "";
		while(true) {
			url = "http://" + GameScreen.hosts[index] + "/" + GameScreen.serverAddress;
			addr = GameScreen.hosts[index];
			// Used when connectionMode is even: the request goes to the gateway and X-Online-Host
			// carries the real host.
			String proxyUrl = "http://" + gateway() + "/" + GameScreen.serverAddress;

			HttpConnection httpConn = null;
			byte firstByte = 0;
			boolean dropped = false;
				try {
					while (GameScreen.netModule == parent) {
						
						// Continuation request: sends only the session id line and reads the
						// remaining bytes into buffer from pos.
						if (query !=null) 
						{
							if (GameScreen.connectionMode % 2 ==0) {
								httpConn = (HttpConnection) open(proxyUrl + query, Connector.READ_WRITE, true);
								httpConn.setRequestProperty("X-Online-Host", addr);
							} else
								httpConn = (HttpConnection) open(url + query, Connector.READ_WRITE, true);
							setHeaders(httpConn);
							output = httpConn.openOutputStream();
		
							// resume the interrupted transfer from the position in query
							byte[] bytes = GameScreen.sessionId.getBytes("UTF-8");
							byte[] newLine = new byte[bytes.length + 1];
							System.arraycopy(bytes, 0, newLine, 0, bytes.length);
							newLine[newLine.length-1] = '\n';
	
							GameScreen.encodeBytes(newLine);
							output.write(newLine);
							output.close();
	
							int rc = httpConn.getResponseCode();
							// A 2xx other than 204 continues the body; 3xx or higher leaves query
							// set so the next pass asks again.
							if (rc < 300) {
								if (rc == 204) {
									status = 204;
									break;
								}
								input = httpConn.openInputStream();
								readBody(input);
							}
						}
						else if (GameScreen.frameCount - lastTick >= 13 || GameScreen.commands.size() > 0) 
						{
							// The body is the session id line followed by one line per queued
							// command.
							lastTick = GameScreen.frameCount;
	
							if (GameScreen.connectionMode % 2 ==0) {
								httpConn = (HttpConnection) open(
										proxyUrl + "?sn=" + GameScreen.serialNumber, Connector.READ_WRITE, true);
								httpConn.setRequestProperty("X-Online-Host", addr);
							} else
								httpConn = (HttpConnection) open(
									url + "?sn=" + GameScreen.serialNumber, Connector.READ_WRITE, true);

							setHeaders(httpConn);
							
							// The body is rebuilt only on first use or after a fully parsed reply
							// reset status to 0.
							if (status == 0 || sendBuf == null) {
								ByteArrayOutputStream bidStream = new ByteArrayOutputStream();

								byte[] bytes = GameScreen.sessionId.getBytes("UTF-8");
								bidStream.write(bytes);
								bidStream.write('\n');

								// Each command is copied as a UTF-8 line and removed from the
								// shared Vector as it goes.
								while (GameScreen.commands.size() > 0) {
									String pendingText = (String) GameScreen.commands.elementAt(0);
									System.out.println("send: " + pendingText);
									bytes = pendingText.getBytes("UTF-8");
									bidStream.write(bytes);
									bidStream.write('\n');
									GameScreen.commands.removeElementAt(0);
								}
								sendBuf = bidStream.toByteArray();
								bidStream.close();
								GameScreen.encodeBytes(sendBuf);
							}

							httpConn.setRequestProperty("Content-Length", ""+sendBuf.length);
							output = httpConn.openOutputStream();
							output.write(sendBuf);
							output.close();
	
							int rc = httpConn.getResponseCode();
							if (rc == 204) {
								status = 204;
								break;
							}
							if (rc >= 300)
								continue;

							input = httpConn.openInputStream();

							// The first two bytes are a little-endian length XORed with
							// GameScreen.sequence, e.g. 0x10,0x02 with sequence 0 give 0x0210 =
							// 528 bytes; firstByte is kept as the decode key.
							firstByte = (byte) input.read();
							int len = (firstByte & 0xff);
							int b = input.read();
							len += (b & 0xff) << 8;
							len ^= GameScreen.sequence;

							// With sequence 0, this fixed first-byte and length pattern is treated
							// as no frame: lastTick -100 forces an immediate re-poll and status 1
							// keeps sendBuf for resending.
							if (GameScreen.sequence == 0 && firstByte == '<' && len == 0x3f3c) {
								lastTick = -100;
								status = 1;
								input.close();
								httpConn.close();
								continue;
							}
							// A length of 0xffff ends polling with status 11.
							if (len == 0xffff) {
								status = 11;
								break;
							}

							length = len;
							buffer = new byte[len];
							pos = 0;
							readBody(input);							
						}
						// Only a fully read body is parsed; a partial one leaves query set for the
						// continuation branch.
						if (buffer != null && query == null) {
							GameScreen.decodeBytes(buffer, firstByte);

							parseMessages(buffer);
							buffer = null;
							pos = 0;
							status = 0;
						}
						
						if (output != null)
							output.close();
						if (input != null)
							input.close();
						if (httpConn != null)
							httpConn.close();
						Thread.sleep(150);
					}
					// Another link replaced this one, so polling stops without trying other hosts.
					if (GameScreen.netModule != parent) {
						status = 100;
						dropped = true;
					}
				} catch (IOException ex) {
					ex.printStackTrace();
					// Failures accumulate until a reply is parsed, so ten IO errors across hosts
					// end polling, and a single security error passes the limit at once.
					status = status + 1;
				} catch (SecurityException ex) {
					ex.printStackTrace();
					status = status + 12;
				} catch (Exception ex) {
					ex.printStackTrace();
					status = 13;
				} finally {
					try {
						if (input != null)
							input.close();
					} catch (Exception ex) {
					};
					try {
						if (output != null)
							output.close();
					} catch (Exception ex) {
					};
					try {
						if (httpConn != null)
							httpConn.close();
					} catch (Exception ex) {
					};
				}
				if (dropped)
					break;
				index = index + 1;
				if (index == GameScreen.hosts.length) {
					index = 0;
				}
				if (status < 10)
					continue;
            break;
        }
		disconnect();
	}


	/**
	 * Reads into buffer from pos in chunks of at most 128 bytes until length is reached, e.g.
	 * length 300 reads 128, 128 and 44. On end of stream it records "?pos=N" in query, and it
	 * clears query once buffer is full.
	 */
	private int readBody(InputStream inputStream) throws IOException {
		while (pos < length) {
			int read = length - pos > 128 ? 128 : length - pos;
			int bytesRead = inputStream.read(buffer, pos, read);
			if (bytesRead < 0) {
				query = "?pos=" + pos;
				break;
			}
			pos += bytesRead;
		}
		if (pos >= buffer.length)
			query = null;
		return pos;
	}
	
	
	/**
	 * The session cookie is added only when serverAddress is "first".
	 */
	private static void setHeaders(HttpConnection httpConn) throws IOException {
		httpConn.setRequestMethod("POST");
		httpConn.setRequestProperty("Connection", "close");
		httpConn.setRequestProperty("Pragma", "no-cache");
		httpConn.setRequestProperty("Content-Type", "application/octet-stream");
		httpConn.setRequestProperty("accept", "text/plain");

		if ("first".equals(GameScreen.serverAddress)) {
			httpConn.setRequestProperty("Cookie", "JSESSIONID=" + GameScreen.sessionId);
		}
	}

	/**
	 * Opens a socket to the current relay, either directly or in mode 3 through a CONNECT request
	 * on the gateway, then sends the CONNECT line and a fixed hello. On any exception it closes
	 * the socket and returns false so run moves to the next relay.
	 */
	private boolean connectSocket() {
		try {
			if (GameScreen.connectionMode == 3) {
				
				socket = (StreamConnection) open("socket://" + gateway());
				
				output = socket.openOutputStream();
				input = socket.openInputStream();
				
			
				String tunnel="CONNECT " + GameScreen.relays[index] + " HTTP/1.1\r\n\r\n"; 

				output.write(tunnel.getBytes());
				output.flush();

				// Polls available every 50 ms until the gateway replies, then reads that many
				// bytes into reply.
				int avail;
				while ( (avail=input.available())<=0) {
					Thread.sleep(50);
				}
				byte[] reply = new byte[avail];
				input.read(reply);

			} else {
				System.out.println("server socket://" + GameScreen.relays[index]);
				socket = (StreamConnection) open("socket://" + GameScreen.relays[index]);
				output = socket.openOutputStream();
				input = socket.openInputStream();
			}

			String addr = "CONNECT " + GameScreen.serverAddress + "\n";
			byte[] bytes = addr.getBytes();

			output.write(bytes);
			output.flush();

			// send hello
			output.write((byte) 0x80);
			output.write('^');
			output.write('u');
			output.write('^');
			output.write((byte) 0x80);

			bytes = "kawa".getBytes();

			output.write(bytes);
			output.write(10);
			output.flush();

			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			try {
				if (socket != null)
					socket.close();
			} catch (Exception e) {
			}
		}
		return false;
	}
	
	/**
	 * Every 50 ms sends each queued command as a UTF-8 line and flushes once per batch; with
	 * blocking false it makes one pass. Any exception disconnects the whole link.
	 */
	private void writeQueued(boolean blocking) {
		try {
			while (GameScreen.netModule == parent) {
				if (GameScreen.commands.size() > 0) {
					while (GameScreen.commands.size() > 0) {
						String pendingText = (String) GameScreen.commands.elementAt(0);
						byte[] bytes = pendingText.getBytes("UTF-8");
						output.write(bytes);
						output.write(10);
						GameScreen.commands.removeElementAt(0);
					}
					output.flush();
				}
				if (blocking) Thread.sleep(50);
				else break;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			disconnect();
		}
	}

	/**
	 * Each frame is a two-byte little-endian length followed by that many bytes. When the stream
	 * ends before the body is full, a blocking reader drops the partial frame and reads a new
	 * header.
	 */
	private void readLoop(boolean blocking) {
		try {
			while (GameScreen.netModule == parent){
				if (buffer == null) {
					header = new byte[2];
					int bytesRead = input.read(header);
					// A one-byte read is completed with a second single-byte read so both length
					// bytes arrive together.
					if (bytesRead == 1 && input.read(header, 1, 1) == 1)
						bytesRead = 2;

					if (bytesRead != 2) {
						// End of stream ends the reader thread without calling disconnect.
						if (bytesRead == -1) return;
						if (blocking) {
							Thread.sleep(50);
							continue;
						}
					}
					int len = (header[0] & 0xff);
					len += (header[1] & 0xff) << 8;

					if (blocking) {
						// Socket lengths are XORed with the constant 0xa5a5, e.g. header bytes
						// 0xa6,0xa5 give 0xa5a6 ^ 0xa5a5 = 3.
						len ^= 0xa5a5;
					} else {
						len ^= GameScreen.sequence;
						if (GameScreen.sequence == 0 &&	(header[0] == '<' && len == 0x3f3c)) {
							lastTick = -100;
							status = 1;
							System.out.println("china mobile");
							return;
						}
					}
					buffer = new byte[len];
					pos = 0;
				}

				while (pos < buffer.length) {
					int read = buffer.length - pos;
					int bytesRead = input.read(buffer, pos, read);
					if (bytesRead != -1) {
						pos += bytesRead;
						if (pos >= buffer.length)
							break;
						Thread.sleep(10);
					} else {
						break;
					}
				}

				if (pos >= buffer.length) {
					// header[0] acts as the decode key, as firstByte does in pollServers.
					GameScreen.decodeBytes(buffer, header[0]);
					parseMessages(buffer);
					buffer = null;
				} else if (blocking) {
					buffer = null;
					continue;
				}
				if (blocking) Thread.sleep(10);
				else break;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			disconnect();
		}
	}

	/**
	 * Only a link whose parent is still netModule resets progress, clears netModule and queues the
	 * notice, so a replaced link stops quietly. The parent's streams and socket are closed
	 * whenever it has a socket, and close errors are ignored.
	 */
	private void disconnect() {
		if (GameScreen.netModule == parent) {
			GameScreen.connectProgress = -1;
			GameScreen.netModule = null;
			
			GameScreen.messages.addElement("<pmg(c:[\u001b<quitgame]\u786e\u5b9a|)>连接中断，退出程序。系统提示您，退出再上，每次下线别把角色放在子护，最好放仓库{[Y]}");
		}
		try {
			if (parent.socket != null) {
				parent.input.close();
				parent.output.close();
				parent.socket.close();
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Splits a decoded body into records. A first byte outside 0..8 starts a newline-ended text
	 * line; otherwise bytes 0-1 are a big-endian length and byte 2 selects a map entry (127),
	 * image (126), pushes (125), pilot map (124) or a raw message. Each handler returns the next
	 * record's offset, and serialNumber rises once per body for the next ?sn poll.
	 */
	private void parseMessages(byte[] bytes) {
		int msgStart = 0;
		while (msgStart < bytes.length-2) {
			if (bytes[msgStart] < 0 || bytes[msgStart] > 8) {
				int i = msgStart;
				for (;i < bytes.length; i++) {
					if (bytes[i] == 10) {
						// Lines are kept only when the lead byte is between -64 and -17 (0xC0-0xEF
						// unsigned) or above 8; otherwise the bytes up to the newline are skipped.
						if (  (bytes[msgStart] <= -17 && bytes[msgStart] >= -64) || bytes[msgStart] > 8) {
							byte[] dst = new byte[i - msgStart];
							System.arraycopy(bytes, msgStart, dst, 0,
									dst.length);
							String text;
							try {
								text = new String(dst, "UTF-8");
							} catch (Exception ex) {
								text = new String(dst);
							}
							text = text.trim();
							GameScreen.messages.addElement(text);
						}
						msgStart = i + 1;
						break;
					}
				}
				// With no newline left, the rest of the body is dropped.
				if (i >= bytes.length) {
					break;
				}
			}
			else if (bytes[msgStart+2] == 127) {
				msgStart = readEntry(bytes, msgStart + 3);
			} 
			else if (bytes[msgStart+2] == 126) {
				msgStart = loadImage(bytes, msgStart + 3);
			} 
			else if (bytes[msgStart+2] == 125) {
				msgStart = readPushes(bytes, msgStart + 3);
			}
			else if (bytes[msgStart+2] == 124) {
				msgStart = readPilotMap(bytes, msgStart + 3);
			}
			else {
				// The length excludes its own two bytes, e.g. 0x00,0x05 gives a 7-byte message
				// including the prefix.
				int messageLength = bytes[msgStart] * 256 + (bytes[msgStart + 1] & 0xff);
				messageLength += 2;
				if (msgStart + messageLength > buffer.length) {
					break;
				}
				byte[] message = new byte[messageLength];
				System.arraycopy(bytes, msgStart, message, 0, messageLength);
				GameScreen.messages.addElement(message);
				msgStart += messageLength;
			}
		}
		GameScreen.serialNumber++;
	}

	/**
	 * Reads a name ended by a zero byte, then a little-endian length, then that many image bytes,
	 * which are cached under the name; a one-byte name clears imageCache instead.
	 */
	private static int loadImage(byte[] content, int p) {
		int q = p;
		while (content[q] != 0 && q < content.length) {
			q++;
		}
		if (q == p + 1) {
			GameScreen.imageCache.clear();
			return q;
		}
		byte[] imageName = new byte[q - p];
		System.arraycopy(content, p, imageName, 0, imageName.length);

		String key = new String (imageName);

		int length = (content[q + 1] & 0xff) + ((content[q + 2] & 0xff) << 8);
		q += 3;
		
		GameScreen.imageCache.put(key, javax.microedition.lcdui.Image.createImage(content, q, length));
		return q + length;
	}

	/**
	 * Uses the same name and length layout as loadImage; the name and a copy of the data replace
	 * cachedMapName and cachedMapData.
	 */
	private static int readEntry(byte[] content, int p) {
		int q = p;
		while (content[q] != 0 && q < content.length) {
			q++;
		}

		byte[] mapName = new byte[q - p];
		System.arraycopy(content, p, mapName, 0, mapName.length);
		GameScreen.cachedMapName = new String(mapName);

		int size = (content[q + 1] & 0xff) + ( (content[q + 2] & 0xff) << 8);
		byte[] mapData = new byte[size];
		System.arraycopy(content, q + 3, mapData, 0, size);
			
		GameScreen.cachedMapData = mapData;
		return q + size + 3;
	}
	/**
	 * Reads a name, two little-endian counts, a two-byte key, a length and the data, then hands
	 * the counts and data to PilotMap.load.
	 */
	private static int readPilotMap(byte[] content, int p) {
		PilotMap map = new PilotMap();
		int q = p;
		while (content[q] != 0 && q < content.length) {
			q++;
		}

		byte[] mapName = new byte[q - p];
		System.arraycopy(content, p, mapName, 0, mapName.length);
		map.name = new String(mapName);

		int infoCount = (content[q + 1] & 0xff) + ( (content[q + 2] & 0xff) << 8);
		int infoCount2 = (content[q + 3] & 0xff) + ( (content[q + 4] & 0xff) << 8);
		
		map.key = new byte[2];
		map.key[0] = content[q+5];
		map.key[1] = content[q+6];
		
		int size = (content[q + 7] & 0xff) + ( (content[q + 8] & 0xff) << 8);
		byte[] mapData = new byte[size];
		System.arraycopy(content, q + 9, mapData, 0, size);
		
		System.out.println("got pilot map " + map.name + "(" + size + ")");
 		if (!map.load(mapData, infoCount, infoCount2))
 			map = null;
		
		return q + size + 9;
	}

	/**
	 * Reads a one-byte count, then for each channel a little-endian size, channel number and that
	 * many bytes, stored under the channel number as text; e.g. 3,0,7,0 followed by three bytes
	 * stores them for channel "7".
	 */
	private static int readPushes(byte[] content, int p) {
		byte channelCount = content[p++];
		for (int i=0; i<channelCount; i++) {
			int size = (content[p] & 0xff) + ( (content[p + 1] & 0xff) << 8);
			int channel = (content[p + 2] & 0xff) + ( (content[p + 3] & 0xff) << 8);
			String channelText = channel + "";

			byte[] mapData = new byte[size];
			System.arraycopy(content, p + 4, mapData, 0, size);
			p+=4+size;
			Avatar.storeRecent(channelText, mapData);
			System.out.println("pushed ch " + channelText);
 		}
		
		Avatar.pendingName = null;
		return p;
	}
}
