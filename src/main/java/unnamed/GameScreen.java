/*
 * Runs a game screen of a fixed 240 by 320 size. The constructor builds a back buffer and starts a
 * thread whose run loop loads resources and settings, then every 100 ms feeds key input and the
 * messages vector to the current widget and the world, paints both into the back buffer and shows
 * it on the canvas. Shared static state links the parts: configs holds settings kept in a record
 * store, commands holds outgoing lines that queueMessage hands to a ServerLink it creates on
 * demand, and connectProgress both drives the progress bar and blocks key input. Packed resources
 * under /csys carry a chained XOR that decodeBytes undoes before use. The draw helpers cut single
 * frames out of cached sprite sheets by clipping.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends FullCanvas implements Runnable{
	/**
	 * Set by the constructor; static helpers use it to call instance methods and to reach getClass
	 * for resource loading.
	 */
	public static GameScreen instance;
	public static Displayable currentDisplayable;
	public static Font font;
	public static int fontHeight;
	public static Image backBuffer;
	public static Graphics backBufferGraphics;
	public static int screenWidth;
	public static int screenHeight;

	public static volatile int frameCount = 0;
	public static MIDlet midlet;
	public static Display display;
	public static String serverAddress;
	
	/**
	 * Text lines consumed each frame by widget.update and world.update; queueMessage and the
	 * connection error path add to it.
	 */
	public static Vector messages = new Vector();
	/**
	 * Lines bound for the server; queueMessage appends to it and empties it when no connection can
	 * be set up.
	 */
	public static Vector commands = new Vector();

	/**
	 * -1000 means no pending key; any other value is passed through world.getValue and then
	 * widget.getValue, which return the code left over.
	 */
	public static volatile int keyCode = -1000;
	public static volatile boolean pressed = false;
	
	/**
	 * Alternating name and byte array entries, least recently used first: takeMapData moves a hit
	 * to the end and flushMapCache drops the front pair.
	 */
	public static Vector mapCache = new Vector();
	
	public static Widget widget;
	public static World world;
	public static String sessionId = "";
	public static ServerLink netModule;
	public static Random random;
	public static volatile boolean frameReady;
	public static boolean running;
	/**
	 * Strings that each carry a "(g:" priority marker, ordered by pushByPriority.
	 */
	public static Stack widgetStack;
	/**
	 * Flat list of alternating key and value strings; getSetting and setSetting walk it two
	 * entries at a time, so its size stays even.
	 */
	public static Vector configs;
	/**
	 * -1 when idle; any value of 0 or more makes keyPressed and keyReleased ignore keys, and a
	 * positive value is the progress bar width that the frame loop advances.
	 */
	public static int connectProgress = -1;
	public static Hashtable imageCache;
	public static String[] iconNames;
	public static String[] tipLines;
	public static Hashtable menuOptions;
	public static int connectionMode = 2;
	public static int playerCount;
	public static boolean uaFlash;
	public static byte uaSwitch;
	public static boolean uaMode0 = false;
	public static String cachedMapName;
	public static byte[] cachedMapData;
	
	/**
	 * Result of widget.update for the current frame; a nonzero value skips the widget's key
	 * handling and the world update.
	 */
	public byte widgetResult;
	public Vector imgList;
	/**
	 * Becomes true after the first frame is shown; until then key events are dropped.
	 */
	public boolean ready;
	public static volatile long serialNumber = 1;


	/**
	 * Filled by parseTaggedText from the 'h' fields (hosts) and the 's' fields (relays) of one
	 * proxy list section.
	 */
	public static String[] hosts;
	public static String[] relays;
	
	/**
	 * Decoded text of ver.dat before its first '.', set by loadVersion and used by getVersion to
	 * fix stored version prefixes.
	 */
	public String productName;
	
	public GameScreen(MIDlet midlet_, Display display_) {
		setFullScreenMode(true);
		midlet = midlet_;
		display = display_;

		instance = this;
		currentDisplayable = this;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		fontHeight = font.getHeight();
		// The logical screen is always 240 by 320, whatever the canvas size; the back buffer and
		// every drawing helper use these values.
		screenWidth = 240;
		screenHeight = 320;
		font.stringWidth("\u786e\u5b9a");

		backBuffer = Image.createImage(screenWidth, screenHeight);
		backBufferGraphics = backBuffer.getGraphics();
		backBufferGraphics.setFont(font);

		imageCache = new Hashtable();
		menuOptions = new Hashtable();
		commands = new Vector();
		configs = new Vector();
		widgetStack = new Stack();
		random = new Random();
		imgList = new Vector();
		keyCode = -1000;
		playerCount = 1000;

		// The thread starts last, after all shared collections exist, because run uses them at
		// once.
		Thread thread = new Thread(this);
		thread.start();
	}

	/**
	 * Only copies the back buffer; all drawing happens in the run loop before it calls repaint.
	 */
	public final void paint(Graphics g) {
		if (backBuffer != null) {
			g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	public final void keyPressed(int key_code)
	{
		// Keys are dropped while a connection is in progress or before the first frame; the loop
		// reads keyCode on its next frame.
		if (connectProgress >= 0|| !ready) {
			return;
		}
		keyCode = key_code;
		pressed = true;
	}

	public final void keyReleased(int key_code) {
		if (connectProgress >= 0 || !ready) {
			return;
		}
		pressed = false;
	}
	
	public static void showDisplayable(Displayable d) {
		// Keeps currentDisplayable in step with what the Display shows.
		display.setCurrent(d);
		currentDisplayable = d;
	}

	/**
	 * Writes every pair as a UTF-8 "key:value" line ending in byte 10 into record 1 of store
	 * "rpg"; returns false if anything throws and closes the store either way.
	 */
	public static boolean saveSettings() {
		RecordStore recordstore = null;
		try {
		
			recordstore = RecordStore.openRecordStore("rpg", true);
			byte[] buffer = new byte[0];
			for (int i = 0; i < configs.size(); i += 2) {
				String str = configs.elementAt(i) + ":" + configs.elementAt(i + 1);
				byte[] bytes = str.getBytes("UTF-8");
				// Each pair grows the buffer by copying it; the pair "a","b" adds the 3 bytes of
				// "a:b" plus the newline.
				byte[] byteBuffer = new byte[buffer.length + bytes.length + 1];
				System.arraycopy(buffer, 0, byteBuffer, 0, buffer.length);
				System.arraycopy(bytes, 0, byteBuffer, buffer.length, bytes.length);
				byteBuffer[byteBuffer.length - 1] = 10;
				buffer = byteBuffer;
			}
			
			// The first record added to a new store gets ID 1, which the else branch and
			// loadSettings rely on.
			if (recordstore.getNumRecords() == 0) {
				recordstore.addRecord(buffer, 0, buffer.length);
				return true;
			} else {
				recordstore.setRecord(1, buffer, 0, buffer.length);
				return true;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		finally {
			try {
				if (recordstore != null) recordstore.closeRecordStore();
				} catch (Exception e) {}
		}
	}

	/**
	 * Reads record 1 back, splits it on byte 10 and each line at its first ':', and merges the
	 * pairs through setSetting, so stored values replace defaults that have the same key.
	 */
	public static void loadSettings() {
		RecordStore rs = null;
		if (configs == null) configs = new Vector();
		try {
			rs = RecordStore.openRecordStore("rpg", true);

			if (rs.getNumRecords() > 0) {
				byte[] bytes = rs.getRecord(1);
				int start = 0;
				for (int i = 0; i < bytes.length; i++) {
					if (bytes[i] == 10) {
						// Empty lines are skipped, and bytes after the last newline never form a
						// line.
						if (i > start) {
							byte buffer[] = new byte[i - start];
							System.arraycopy(bytes, start, buffer, 0, buffer.length);
							String s = new String(buffer, "UTF-8");
							int position = s.indexOf(":");
							// A line with no ':' makes substring throw; the catch then ends
							// loading and keeps the pairs read so far.
							setSetting(s.substring(0, position), s.substring(position + 1));
						}
						start = i + 1;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) rs.closeRecordStore();
			} catch (Exception e) {}
		}
	}

	/**
	 * Keys sit at even indices; the first match wins, and an absent key gives null.
	 */
	public static String getSetting(String key) {
		for (int i = 0; i < configs.size(); i += 2) {
			if (key.equals(configs.elementAt(i))) {
				return (String) configs.elementAt(i + 1);
			}
		}
		return null;
	}

	/**
	 * Replaces an existing value in place, otherwise appends a new key and value pair at the end.
	 */
	public static void setSetting(String key, String value) {
		for (int i = 0; i < configs.size(); i += 2) {
			if (key.equals(configs.elementAt(i))) {
				configs.setElementAt(value, i + 1);
				return;
			}
		}
		configs.addElement(key);
		configs.addElement(value);
	}

	/**
	 * Reads the whole stream in 128-byte chunks; any exception, including a resource that is not
	 * found, gives null.
	 */
	public static byte[] loadResource(String name) {
		InputStream is = null;
		ByteArrayOutputStream bos = null;
		byte[] read_resource;
		try {
			read_resource = new byte[128];
			is = instance.getClass().getResourceAsStream(name);
			bos = new ByteArrayOutputStream();

			int read = 0;
			while ((read = is.read(read_resource)) != -1) {
				bos.write(read_resource, 0, read);
			}
			read_resource = bos.toByteArray();
			
		} catch (Exception e) {
			return null;
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (Exception e) {
			}
		}
		return read_resource;
	}

	/**
	 * A blank line ends each section. Section 0 holds icon names, section 1 holds tip lines,
	 * section 2 holds key/value pairs for menuOptions, and section 3 holds default settings. Later
	 * sections are ignored. A section without a blank line after it is never stored.
	 */
	private static void loadListData() throws Exception {
		// The file is decoded in place, using the low 8 bits of its own length as the mask, which
		// matches encodeBytes.
		byte[] byteList = loadResource("/csys/list.dat");
		GameScreen.decodeBytes(byteList, (byte) (byteList.length & 0xFF));
		
		int start = 0;
		Vector vector = new Vector();
		int type = 0;

		while (start < byteList.length) {
			int pos = start;
			while(pos < byteList.length) {
				if (byteList[pos] == 10)
					break;
				pos++;
			}
			// pos equal to start means an empty line, which closes the current section;
			// "a\nb\n\nx\n\n" gives iconNames {"a","b"} and then tipLines {"x"}.
			if (pos == start) {
				start++;
				if (type == 0) {
					iconNames = new String[vector.size()];
					for (int i = 0; i < iconNames.length; i++) {
						iconNames[i] = (String) vector.elementAt(i);
					}
				} else if (type == 1) {
					tipLines = new String[vector.size()];
					for (int i = 0; i < tipLines.length; i++) {
						tipLines[i] = (String) vector.elementAt(i);
					}
				} else if (type == 2) {
					// Sections 2 and 3 read their lines in pairs, a key line followed by its value
					// line.
					for (int i = 0; i < vector.size(); i += 2) {
						menuOptions.put(vector.elementAt(i), vector.elementAt(i + 1));
					}
				} else if (type == 3) {
					for (int i = 0; i < vector.size(); i += 2) {
						setSetting((String) vector.elementAt(i), (String) vector.elementAt(i + 1));
					}
				}
				vector.removeAllElements();
				type++;
			} else {
				byte[] buffer = new byte[pos - start];
				System.arraycopy(byteList, start, buffer, 0, buffer.length);
				vector.addElement(new String(buffer, "UTF-8"));
				start = pos + 1;
			}
		}
	}

	/**
	 * The path is "/csys/" + name + ".dat", decoded like list.dat; any failure returns null.
	 */
	public static Image loadImage(String imgName) {
		try {
			String path = new StringBuffer("/csys/")
				.append(imgName)
				.append(".dat")
				.toString();
			byte[] byteList = loadResource(path);
			GameScreen.decodeBytes(byteList, (byte) (byteList.length & 0xFF));
			return Image.createImage(byteList, 0, byteList.length);
		} catch (Exception e) {
		} 
		return null;
	}

	/**
	 * Loads an image on the first request and keeps it under its name for later calls.
	 */
	public static Image getCachedImage(String key) {
		Image image = (Image) imageCache.get(key);

		if (image == null) {
			image = loadImage(key);
			imageCache.put(key, image);
		}
		return image;
	}
	
	/**
	 * Returns the cached bytes for name, or null, and moves the pair to the end so the front of
	 * mapCache holds the least recently used map.
	 */
	public static byte[] takeMapData(String name) {
		byte[] buffer = null;
		for (int i = 0; i < mapCache.size(); i += 2) {
			if (name.equals(mapCache.elementAt(i))) {
				buffer = (byte[]) mapCache.elementAt(i + 1);
				
				String str = (String) mapCache.elementAt(i);
				mapCache.removeElementAt(i + 1);
				mapCache.removeElementAt(i);
				mapCache.addElement(str);
				mapCache.addElement(buffer);
				return buffer;
			}
		}
		return null;
	}

	/**
	 * Adds the pending cachedMapName and cachedMapData pair, drops the oldest pair once more than
	 * 8 pairs are held, then queues a "#maps 60" line listing every cached name, each with a
	 * trailing comma (for example "#maps 60 m1,m2,"), and clears the pending pair.
	 */
	public static void flushMapCache() {
		mapCache.addElement(cachedMapName);
		mapCache.addElement(cachedMapData);

		final int maxCount = 8;
		
		// Only one pair is removed per call, so the cap of 8 holds as long as each call adds a
		// single pair.
		if (mapCache.size() > maxCount * 2) {
			mapCache.removeElementAt(1);
			mapCache.removeElementAt(0);
		}
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < mapCache.size(); i += 2) {
			buffer.append((String) mapCache.elementAt(i));
			buffer.append(",");
		}

		String str = "#maps 60 " + buffer.toString();
		queueMessage(str);
		cachedMapName = null;
		cachedMapData = null;
	}

	public final void drawClock(Graphics g, int x, int y, int index) {
		// Frames are 16 px wide and side by side; for index 2 the sheet is drawn 32 px to the
		// left, so the third frame lands in the clip.
		g.setClip(x, y, 16, 16);
		g.drawImage(getCachedImage("clock"), x - index * 16, y,
				Graphics.TOP | Graphics.LEFT);
	}

	public final void drawIcon(Graphics g, int x, int y, int index) {
		// The sheet has 9 icons of 16 px per row; index 11 gives column 2 and row 1, so the sheet
		// is drawn at offset (-32, -16).
		g.setClip(x, y, 16, 16);
		g.drawImage(getCachedImage("ico"), x - index % 9 * 16, y - index / 9
				* 16, Graphics.TOP | Graphics.LEFT);
	}

	public final void drawSmallIcon(Graphics g, int x, int y, int index) {
		// Same scheme as drawClock, with a single row of 9 px frames.
		g.setClip(x, y, 9, 9);
		g.drawImage(getCachedImage("si"), x - index * 9, y, Graphics.TOP
				| Graphics.LEFT);
	}
	
	/**
	 * Draws the 128 by 10 frame from the top band of the "jd" sheet, then clips to an inner area 6
	 * px high and progress px wide and draws the sheet 10 px higher, so its lower band fills that
	 * area.
	 */
	private void drawProgress(Graphics g, int x, int y, int progress) {
		g.setClip(x, y, 128, 10);
		g.drawImage(getCachedImage("jd"), x, y, Graphics.TOP | Graphics.LEFT);

		g.setClip(x + 2, y + 2, progress, 6);
		g.drawImage(getCachedImage("jd"), ((x + 2)+ progress) - 20, (y - 10) + 2,
						Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * With both labels and needRadius, draws the full-width bar image once and writes key
	 * left-aligned and text right-aligned; otherwise each non-null label gets its own piece of
	 * bar, sized to its width, with a 3 px end cap taken from the image's right edge.
	 */
	public final void drawCommandBar(Graphics g, String key, String text, boolean needRadius) {
		Image img = getCachedImage("comm");
		
		if (key == null || text == null || !needRadius) {
			if (key != null) {
				int w = GameScreen.font.stringWidth(key);
				g.setClip(0, screenHeight - 20, w + 3, 20);
				g.drawImage(img, 0, screenHeight - 20, Graphics.TOP | Graphics.LEFT);
				g.setClip(w + 3, screenHeight - 20, 3, 20);
				// Drawing the image so that its right edge meets the clip's right edge shows the
				// image's last 3 columns as the cap.
				g.drawImage(img, (w + 3 + 3) - img.getWidth(), screenHeight - 20, Graphics.TOP | Graphics.LEFT);
				g.setClip(0, screenHeight - 20, w + 3, 20);
				g.setColor(0);
				g.drawString(key, 3, screenHeight - 20 + 1, Graphics.TOP | Graphics.LEFT);
			}
			if (text != null) {
				int w = GameScreen.font.stringWidth(text);
				g.setClip(screenWidth - w - 6, screenHeight - 20, w + 3, 20);
				g.drawImage(img, screenWidth - w - 6, screenHeight - 20, Graphics.TOP | Graphics.LEFT);
				g.setClip(screenWidth - 3, screenHeight - 20, 3, 20);
				g.drawImage(img, screenWidth - img.getWidth(), screenHeight - 20,
						Graphics.TOP | Graphics.LEFT);
				g.setClip(screenWidth - w - 6, screenHeight - 20, w + 3, 20);
				g.setColor(0);
				g.drawString(text, screenWidth - w - 3, screenHeight - 20 + 1, Graphics.TOP | Graphics.LEFT);
			}
			return;
		}

		g.setClip(0, screenHeight - 20, screenWidth, 20);
		g.drawImage(img, 0, screenHeight - 20, Graphics.TOP | Graphics.LEFT);

		g.setColor(0);
		g.drawString(key, 3, screenHeight - 20 + 3, Graphics.TOP | Graphics.LEFT);
		g.drawString(text, screenWidth - 3, screenHeight - 20 + 3, Graphics.TOP | Graphics.RIGHT);
	}

	public final void drawTiledArea(Graphics g, int x, int y, int width, int height) {
		// For height 110 this draws 3 full strips of 32 px and one strip of 14 px; the image sits
		// 2 px above each strip, so its top two rows are cut off.
		int count = height / 32;
		for (int i = 0; i < count; i++) {
			g.setClip(x, y, width, 32);
			g.drawImage(getCachedImage("tou"), x, y - 2, Graphics.TOP | Graphics.LEFT);
			y += 32;
		}
		if (height % 32 != 0) {
			g.setClip(x, y, width, height % 32);
			g.drawImage(getCachedImage("tou"), x, y - 2, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	public final void drawFrameBack(Graphics g, int x, int y) {
		g.setClip(x, y, 132, 105);
		g.drawImage(getCachedImage("fback"), x, y, Graphics.TOP | Graphics.LEFT);
	}
	
	public final void drawMenu(Graphics g, int x, int y) {
		drawTiledArea(g, x, y + 12, 80, 110);
		g.setClip(x, y, 80, 128);
		g.drawImage(getCachedImage("fmenu"), x, y, Graphics.TOP | Graphics.LEFT);
	}

	public final void drawBackground(Graphics g) {
		// At 240 by 320 this gives 4 columns of 64 px and 7 rows of 46 px; the breaks skip tiles
		// that would start off screen.
		int wLen = GameScreen.screenWidth / 64;
		int hLen = GameScreen.screenHeight / 46;

		for (int j = 0; j < hLen + 1; j++) {
			int y = j * 46;
			if (y >= GameScreen.screenHeight)
			{
				break;
			}
			for (int i = 0; i < wLen + 1; i++) {
				int x = i * 64;
				if (x >= GameScreen.screenWidth)
				{
					break;
				}
				g.setClip(x, y, 64, 46);
				g.drawImage(getCachedImage("b2"), x, y, Graphics.TOP | Graphics.LEFT);
			}
		}
	}
		
	/**
	 * Glyphs are 7 by 9 px in one row of the "num" sheet: digits in columns 0 to 9, '-' in 10 and
	 * '+' in 11, with height selecting the row; any other character leaves a blank 7 px step, so
	 * "-5" at height 1 draws column 10, then column 5, both from row 1.
	 */
	public final void drawNumber(Graphics g, int x, int y, String str, int height) {
		Image img = getCachedImage("num");
		for (int i = 0; i < str.length(); i++) {
			char ch = str.charAt(i);
			g.setClip(x, y, 7, 9);
			if (ch >= '0' && ch <= '9') {
				g.drawImage(img, x - (ch - '0') * 7, y - 9 * height, Graphics.TOP | Graphics.LEFT);
			} else if (ch == '-') {
				g.drawImage(img, x - (10 * 7), y - 9 * height, Graphics.TOP | Graphics.LEFT);
			} else if (ch == '+') {
				g.drawImage(img, x - (11 * 7), y - 9 * height, Graphics.TOP | Graphics.LEFT);
			} else if (ch == ':') {
				g.drawImage(img, x - (11 * 7), y - 9 * height, Graphics.TOP | Graphics.LEFT);
			}
			x += 7;
		}
	}

	/**
	 * Both helpers clip to one font line, so anything taller is cut.
	 */
	public static void fillBar(Graphics g, int x, int y, int width, int color) {
		g.setClip(x, y, width, GameScreen.fontHeight);
		g.setColor(color);
		g.fillRect(x, y, width, GameScreen.fontHeight);
	}

	public static void drawText(Graphics g, int x, int y, String str, int color) {
		g.setClip(x, y, GameScreen.screenWidth, GameScreen.fontHeight);
		g.setColor(color);
		g.drawString(str, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * The left and right edges come from the 5 px wide "shu" image and the top and bottom edges
	 * from the 5 px high "heng" image, each clipped to the box from (sx, sy) to (ex, ey).
	 */
	public final void drawFrame(Graphics g, int sx, int sy, int ex, int ey) {
		Image img = getCachedImage("shu");
		g.setClip(sx, sy, 5, ey - sy);
		g.drawImage(img, sx, sy, Graphics.TOP | Graphics.LEFT);
		g.setClip(ex - 5, sy, 5, ey - sy);
		g.drawImage(img, ex - 5, sy, Graphics.TOP | Graphics.LEFT);
		img = getCachedImage("heng");
		g.setClip(sx, sy, ex - sx, 5);
		g.drawImage(img, sx, sy, Graphics.TOP | Graphics.LEFT);
		g.setClip(ex - 5, sy, 5, 5);
		g.drawImage(img, ex - GameScreen.screenWidth, sy, Graphics.TOP | Graphics.LEFT);
		g.setClip(sx, ey - 5, ex - sx, 5);
		g.drawImage(img, sx, ey - 10, Graphics.TOP | Graphics.LEFT);
		g.setClip(ex - 5, ey - 5, ex - sx, 5);
		g.drawImage(img, ex - GameScreen.screenWidth, ey - 10, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Finds tag plus "_" in str, takes the text up to the next '#', splits it on '|' and fills
	 * hosts and relays; returns false and leaves both arrays unchanged when the tag is absent. For
	 * example, "1_hA|sB#2_hC#" with tag "2" gives the section "hC", so hosts is {"C"} and relays
	 * is empty.
	 */
	private boolean parseTaggedText(String str, String tag) {
		if (!tag.endsWith("_")) tag = tag + "_";
		int startPos = str.indexOf(tag);
		if (startPos >= 0) { 
			int endPos = str.indexOf("#", startPos + 2); 
			if (endPos < 0) endPos = str.length(); 
			String section = str.substring(startPos + tag.length(), endPos); 
			Vector hostVector = new Vector();
			Vector relayVector = new Vector();
			
			// This resets the tokenizer fields shared with nextToken, so no other tokenizing may
			// run on this instance during this loop.
			initTokenizer(section, 0, "|");

			String token;
			// An empty field also makes nextToken return null, which ends the loop early.
			while ((token = nextToken()) != null) {
				// Fields starting with 's' go to relays and fields starting with 'h' go to
				// hosts. Other fields are skipped.
				char tokenType = token.charAt(0);
				String tokenValue = token.substring(1);

				if (tokenType == 's') {
					relayVector.addElement(tokenValue);
				} else if (tokenType == 'h') {
					hostVector.addElement(tokenValue);
				}
			}

			hosts = new String[hostVector.size()];
			hostVector.copyInto(hosts);

			relays = new String[relayVector.size()];
			relayVector.copyInto(relays); 
			
			return true; 
		} 
		return false;
	}

	 /**
	  * The first character chooses the route: ESC delivers the rest locally, 0x1c delivers a
	  * stored setting or else asks the server for it with "cache", '~' and '`' send the rest with
	  * the progress bar starting at 1 or 201, and anything else is sent as it is without touching
	  * progress.
	  */
	 public static void queueMessage(String message) { 
		 if (message.startsWith("\u001b")) { 
			 // A message made of the prefix alone delivers nothing.
			 if (message.length() > 1) { 
				 messages.addElement(message.substring(1));
			 }
			 return;
		} else if (message.startsWith("\u001c")) { 
			String content; 
			if ((content = GameScreen.getSetting(message.substring(1))) != null) { 
				messages.addElement(content); 
				return; 
			} 
			commands.addElement("cache " + message.substring(1));
			// Setting progress also blocks key input until connectProgress returns to -1.
			connectProgress = 1;

		} else if (message.startsWith("~")) { 
			// Same as the cache request: the line is sent and the progress bar starts at 1.
			commands.addElement(message.substring(1));
			connectProgress = 1;

		} else if (message.startsWith("`")) {
			commands.addElement(message.substring(1));
			// 201 is above 100, so after one frame the run loop wraps it back to 1.
			connectProgress = 201;
		} else {
			commands.addElement(message);
		}

		// A ServerLink is created only when none exists yet; otherwise the line is just added to
		// commands.
		if (netModule == null && commands.size() > 0) { 
			String proxyList = GameScreen.getSetting("newproxy");
			if (GameScreen.serverAddress != null) {
				int pos = GameScreen.serverAddress.indexOf("#");
				// pos of 0 or less means the address has no '#' or starts with one.
				if (pos <= 0) {
					// No proxy tag in the address: pick one of the configured proxies at random
					if (hosts == null && relays == null) { 
						int count = 0;
						for (int i = 0; i < proxyList.length(); i++) { 
							if (proxyList.charAt(i) == '#') {
								count++; 
							} 
						} 

						// Picks a tag from 1 to the number of '#' characters in the proxy list;
						// with three of them the tag is "1", "2" or "3". This happens only while
						// hosts and relays are both unset.
						count = Math.abs(random.nextInt()) % count + 1; 
						instance.parseTaggedText(proxyList, new StringBuffer().append(count).toString()); 
					} 
					netModule = new ServerLink();
					netModule.start();
					return;
				}

				// The tag keeps its '#': "addr#2" looks up "#2_" in the proxy list and trims
				// serverAddress to "addr".
				String host = GameScreen.serverAddress.substring(pos);
				if (instance.parseTaggedText(proxyList, host)) {
					GameScreen.serverAddress = GameScreen.serverAddress.substring(0, pos);
					netModule = new ServerLink();
					netModule.start();
					return;
				}
			} 
			// With no address or no matching tag, every queued line is dropped, progress returns
			// to idle and an error line goes to messages.
			commands.removeAllElements(); 
			connectProgress = -1; 
			GameScreen.messages.addElement("<pmg> \u65e0\u6cd5\u5efa\u7acb\u7f51\u7edc\u8fde\u63a5"); 
		} 
	}

	public final void run() {
		try {
			
			// The splash logo is drawn centred, 19 px above the middle, and shown before the
			// slower loading starts.
			backBufferGraphics.setClip(0, 0, screenWidth, screenHeight);
			backBufferGraphics.setColor(0);
			Image logo = loadImage("first");
			backBufferGraphics.drawImage(logo,
							screenWidth / 2 - logo.getWidth() / 2,
							screenHeight / 2 - logo.getHeight() / 2 - 19,
							Graphics.TOP | Graphics.LEFT);
			repaint();
			serviceRepaints();
			Thread.sleep(0);
			// Order matters: loadListData stores defaults through setSetting before loadSettings
			// overrides them, and loadVersion must set productName before getVersion runs.
			loadListData();
			loadVersion();
			loadSettings();

			String str;
			if ((str = getSetting("setting")) != null) {
				connectionMode = Integer.parseInt(str);
			}

			if ((str = getSetting("capacity")) != null) {
				playerCount = Integer.parseInt(str);
			}

			world = new World();
			str = getSetting("usr");
			// Without a stored user name, a welcome message goes to messages for the widget and
			// world to handle; otherwise the login screen widget is created.
			if (str == null) {
				messages.addElement("<pmg(i)(c:[1]\u8fdb\u5165|[0]\u9000\u51fa)(x:\u001b<rule)>\u001d{chat}《大宋豪侠》网络游戏。欢迎进入大宋豪侠{|-)}{:%}《玩家守则》已于大宋豪侠官网\u001b3http://wap.game.example\u001b9公布，进入游戏后即被默认阅读并同意此守则，请自觉遵守。{flw}十一服客服小安提示您，多多休息，劳逸接合，万勿沉迷，尤其注意护眼，若是美女可千万不能熬夜哦…{[H]}\u001a \u001b3每周一和周四上午\u001b9为例行停机维护时间，将无法登陆，{|-)}3十一服玩欢迎您(*^_^*){:-)}");
			} else {
				 widget = new LoginScreen();
			}

			while (true) {
				frameCount++;

				long time = System.currentTimeMillis();
				backBufferGraphics.setClip(0, 0, screenWidth, screenHeight);
				backBufferGraphics.setColor(0, 0, 0);
				backBufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
				
				widgetResult = 0;
				// The world sees a key first; the widget gets what is left only when its update
				// returned 0.
				if (keyCode != -1000) {
					keyCode = world.getValue(keyCode);
				}
				if (widget != null) {
					widgetResult = widget.update(messages);
					if (widgetResult == 0) {
						keyCode = widget.getValue(keyCode);
					}
				}

				if (widgetResult == 0) world.update(messages);
				// The world is painted after the widget, so it draws on top.
				if (widget != null) widget.paint(backBufferGraphics);
				world.paint(backBufferGraphics);

				if (connectProgress > 0) {
					Image img = getCachedImage("jd");
					int y = screenHeight * 3 / 4 - 6;
					drawProgress(backBufferGraphics, screenWidth / 2 - img.getWidth() / 2, y, connectProgress);
					// The bar grows 3 px per frame and wraps to 1 once past 100: 97 becomes 100,
					// then 103, which resets to 1.
					connectProgress += 3;
					if (connectProgress > 100) {
						connectProgress = 1;
					}
				}
				repaint();
				serviceRepaints();
				ready = true;

				long elapsed = System.currentTimeMillis() - time;
				// Each frame takes 100 ms; a frame that took longer only yields.
				if (elapsed < 100) {
					Thread.sleep(100 - elapsed);
				} else {
					Thread.sleep(0); 
				}
			}
		} catch (Exception e) {
			// Any exception ends the loop and with it the game thread.
			e.printStackTrace();
		}
	}

	/**
	 * Builds the login request: usr, char 31, pwd, char 30 and "ds", or "new" when either is
	 * missing; then a newline and the version (getVersion, ".", the "ver" setting, char 29 and the
	 * avatar's recent value, plus "|proxyHost" if given); then the "#maps 60" and "#chs" lines.
	 */
	public static void login(String proxyHost) {
		// Clearing netModule makes queueMessage start a new ServerLink for this login.
		netModule = null;
		world.waiting = false;
		String s = "";
		String usr = getSetting("usr");
		String pwd = getSetting("pwd");
		String version = instance.getVersion(null);
		System.out.println("version = " + version);
		version = version + "." + getSetting("ver");
		version += "\u001d" + world.avatar.recent;

		if (usr != null && pwd != null) {
			s = usr + (char) 31 + pwd + (char) 30 + "ds";
		} else {
			s = "new";
		}

		if (proxyHost != null) {
			version += "|" + proxyHost;
		}

		String login = s + "\n" + version;
		login += "\n" + "#maps 60\n#chs";
		// sessionId and sequence start afresh for the new session.
		sessionId = "";
		
		sequence = 0;
		// The text has no prefix character, so it goes to commands as it is.
		GameScreen.queueMessage(login);
		connectProgress = 1;

	}

	public static int sequence = 0;
	
	/**
	 * Prefers the stored "uaver"; otherwise reads ver.dat and, when uaVer is given, appends it and
	 * stores the result. A stored value with another prefix gets productName put in front of its
	 * first '.', so with productName "abc" the value "xyz.1.2.7" becomes "abc.1.2.7".
	 */
	public final String getVersion(String uaVer) {
		String buildVersion = GameScreen.getSetting("uaver");
		
		if (buildVersion == null) {
			byte[] uaRom = loadResource("/csys/ver.dat");
			GameScreen.decodeBytes(uaRom, (byte) (uaRom.length & 0xFF));
			buildVersion = (new String(uaRom)).trim();
			if (uaVer != null) {
				buildVersion += "." + uaVer;
				GameScreen.setSetting("uaver", buildVersion);
			}
			
		} else if (!buildVersion.startsWith(productName)) {
			buildVersion = productName + buildVersion.substring(buildVersion.indexOf("."));
		}
		return buildVersion;
	}

	/**
	 * Works in place: the mask starts as the low 8 bits of the length, and each byte is XORed with
	 * the previous encoded byte, so {1,2,3} with mask 3 becomes {2,0,3}.
	 */
	public static byte[] encodeBytes(byte[] data) {
		byte mask = (byte) (data.length & 0xFF);
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (data[i] ^ mask);
			mask = data[i];
		}
		return data;
	}
	
	// Reverses the chained XOR applied by encodeBytes when given the same mask.
	public static void decodeBytes(byte[] data, byte mask) {
		// Runs backward because each byte needs its predecessor still encoded; decoding {2,0,3}
		// with mask 3 gives {1,2,3}.
		for (int i = data.length - 1; i > 0; i--)
			data[i] = (byte) (data[i] ^ data[i - 1]);
		if (data.length > 0) {
			data[0] = (byte) (data[0] ^ mask);
		}
	}
	
	/**
	 * Every stacked string must contain "(g:" followed by its priority character. 'a' clears the
	 * stack. A higher priority is pushed on top, an equal one replaces the top, and a lower one
	 * pops entries until one of those two cases applies, or until the stack is empty and it is
	 * pushed alone.
	 */
	public static void pushByPriority(String str, char requiredPriority) {
		// Any string goes onto an empty stack, whatever its priority.
		if (widgetStack.empty())
			widgetStack.addElement(str);
		else {
			if (requiredPriority == 'a') {
				widgetStack.removeAllElements();
				widgetStack.addElement(str);
				return;
			}
			while (true) {
				String s = (String) widgetStack.peek();
				// The priority is the character right after "(g:".
				int index = s.indexOf("(g:") + 3;
				char currentPriority = s.charAt(index);
				
				// Example: with 'c' on top, pushing 'b' pops the 'c'; if the next top is 'b' it is
				// replaced, and if it is 'a' the new string is pushed above it.
				if (requiredPriority > currentPriority) {
					widgetStack.push(str);
				} else if (requiredPriority == currentPriority) {
					widgetStack.pop();
					widgetStack.push(str);
					break;
				} else {
					widgetStack.pop();
					if (widgetStack.empty()) {
						widgetStack.push(str);
						break;
					}
				}
				
				// The loop stops after a push or a replace; only a pop that leaves entries behind
				// goes round again.
				if (requiredPriority >= currentPriority) break;
				else continue;
			}
		}
	}
	
	/**
	 * Tokenizer state shared by initTokenizer and nextToken; only one tokenization can run at a
	 * time on an instance.
	 */
	private String data;
	private int offset;
	private String context;

	/**
	 * Returns the text up to the next delimiter and steps past it; an empty field and the end of
	 * the data both give null, so "a||b" split on "|" yields "a", then null.
	 */
	public final String nextToken() {
		String value = null;

		int loc_offset = data.indexOf(context, offset);

		if (loc_offset == offset) {
			// Offset advances by one character, which covers the whole delimiter only when the
			// delimiter is one character, as the "|" used here is.
			offset = loc_offset + 1;
		} else if (loc_offset > offset) {
			value = data.substring(offset, loc_offset);
			offset = loc_offset + 1;
		} else {
			if (offset < data.length()) {
				value = data.substring(offset);
				// Moving past the end makes every later call return null.
				offset = data.length() + 1;
			}
		}
		return value;
	}

	public final void initTokenizer(String s1, int offset_, String contextStr) {
		data = s1;
		offset = offset_;
		context = contextStr;
	}

	/**
	 * productName is the decoded ver.dat text before its first '.'.
	 */
	private void loadVersion() {
		byte[] uaRom = loadResource("/csys/ver.dat");
		decodeBytes(uaRom, (byte) (uaRom.length & 0xFF));
		String s = (new String(uaRom)).trim();
		System.out.println(s);
		productName = s.substring(0, s.indexOf("."));
	}

    /**
     * Reads "c/" + name + ".chj" and builds a Sprite from the bytes and the name; returns null
     * when the resource cannot be read.
     */
    public static Sprite loadChunk(String byteName)
    {
        byte[] byteList = loadResource((new StringBuffer()).append("c/").append(byteName).append(".chj").toString());
        Sprite sprite = null;
        if(byteList != null)
			sprite = new Sprite(byteList, byteName);
        return sprite;
    }
	
}
