/*
 * Tracks one map character's position and facing, and turns direction codes into steps checked
 * against a map's per-tile flag bytes. Turns, steps, scripts and kill rolls are reported as
 * messages queued through GameScreen. updateAi runs once per call for a character and feeds the
 * digits of pendingCommands one at a time into move or forceStep. The static members form a shared
 * sprite loader that tries, in order, a Hashtable of built sprites, GameScreen.loadChunk, a small
 * most-recently-used list of raw bytes filled by storeRecent, and finally a single outstanding
 * fetch request. buildMenuText assembles the character's interaction menu from its option letters
 * and labelled script sections.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class Avatar {
	/**
	 * Sprites already built, keyed by resource name; this class only adds entries and never
	 * removes them.
	 */
	public static Hashtable cache = new Hashtable();
	/**
	 * Holds name and byte[] entries in alternating order, oldest pair first: findRecent moves a
	 * hit to the end, and storeRecent drops the front pair when the list is full.
	 */
	public static Vector recent;
	/**
	 * Name of the one resource fetch loadSprite has sent; while it is set, no other request goes
	 * out.
	 */
	public static String pendingName;
	public short npcId;
	public short tileX;
	public short tileY;
	public byte facing;
	public int col;
	public int row;
	/**
	 * prevPx and prevPy hold the position before the last step; px and py change in units of 2, so
	 * the tile column and row are half of them.
	 */
	public int prevPx;
	public int prevPy;
	public int px;
	public int py;
	public boolean visible;
	public boolean autoWander;
	public byte animPhase;
	public int lastSpawn;
	public int spawnRate;
	public boolean blocked;
	public boolean frozenAlt;
	public int direction;
	public int prevDirection;
	public byte stepCount;
	public byte frame;
	public byte lastFrame;
	public boolean active;
	public String label;
	public String name;
	public int counter = 0;
	public int variant;
	public String pendingCommands;
	public String menuText;
	public String menuSpec;
	public String fixedText;

	/**
	 * Returns 0 when the character is idle and 2 while a step or queued command is under way; ids
	 * above 999 never follow commands and can only turn in place.
	 */
	public final int updateAi(GameMap map) {
		if (npcId > 999) {
			if (!autoWander)
				return 0;
			// Every 40th frame a wandering character takes a random one of 0, 2, 4 or 6, the same
			// four facings that move assigns.
			if (GameScreen.frameCount % 40 == 0)
				facing = (byte) (Math.abs(GameScreen.random.nextInt()) % 4 * 2);
			return 0;
		}
		if (pendingCommands != null && pendingCommands.length() > 0) {
			// A digit is taken only once px and py equal prevPx and prevPy again, so one digit is
			// consumed per finished step; the method keeps returning 2 while any digits remain.
			if (prevPx == px && prevPy == py) {
				// Digits 5 to 9 step without flag checks and lower digits go through move without
				// scripts, e.g. '7' gives 7 % 4 = 3, direction 2, a forced step left. Because move
				// gets allowScript false, a digit naming a new direction only turns the character.
				int digit = pendingCommands.charAt(0) - '0';
				if (digit > 4) {
					forceStep(mapDirection(digit), map);
				} else
					move(mapDirection(digit), map, false, true);
				pendingCommands = pendingCommands.substring(1);
			}
			return 2;
		}
		if (prevPx == px && prevPy == py) {
			// An odd facing value is rounded down to the even one while standing still.
			if (facing % 2 == 1)
				facing--;
			return 0;
		}
		return 2;
	}

	/**
	 * Direction 2 moves left, 5 right, 1 up and 6 down, with facing values 4, 6, 2 and 0.
	 */
	public final void move(int direction, GameMap map, boolean allowScript, boolean collisionCheck) {
		// Keeping the old direction lets the facing and turn message change only when the
		// direction actually changes.
		prevDirection = this.direction;
		this.direction = direction;
		if (this.direction != prevDirection) {
			if (this.direction == 1) {
				facing = 2;
			} else if (this.direction == 6) {
				facing = 0;
			} else if (this.direction == 2) {
				facing = 4;
			} else if (this.direction == 5) {
				facing = 6;
			}
			if (allowScript) {
				if (this.direction == 2) {
					GameScreen.queueMessage("#13");
				} else if (this.direction == 5) {
					GameScreen.queueMessage("#16");
				} else if (this.direction == 1) {
					GameScreen.queueMessage("#7");
				} else if (this.direction == 6) {
					GameScreen.queueMessage("#10");
				}
			}
			// A turn ends the call unless both flags are set, so changing direction costs one call
			// and only a later call in the same direction steps.
			if (!collisionCheck || !allowScript)
				return;
		}
		prevPx = px;
		prevPy = py;
		// Tile coordinates are half the position, e.g. px 10 and py 6 give column 5 and row 3, and
		// collisionFlag becomes (3 * width + 5) * 4 + 3.
		col = (byte) (prevPx / 2);
		row = (byte) (prevPy / 2);
		// each tile has four flag bytes; this points at the last one of the current tile
		int collisionFlag = (row * map.width + col) * 4 + 3;
		int script;
		// A value above 2000 from map.evaluate triggers a script instead of a step: the character
		// stays put and a "t l" message carries the value.
		if (allowScript && (script = map.evaluate(prevPx, prevPy, this.direction)) > 2000) {
			GameScreen.running = true;
			GameScreen.queueMessage("t l " + script);
			GameScreen.connectProgress = 1;
			// Values from 4000 up to 19999 also drop the cached map and close this map. If tips
			// exist and the world has nothing pending, a random tip starts as text placed one text
			// width left of the origin.
			if (script >= 4000 && script < 20000) {
				GameScreen.cachedMapData = null;
				GameScreen.cachedMapName = null;
				int tipCount = GameScreen.tipLines.length;
				if (tipCount > 0 && GameScreen.world.pending.size() == 0) {
					String selectedText = GameScreen.tipLines[Math.abs(GameScreen.random.nextInt()) % tipCount];
					TextBlock textBlock = new TextBlock();
					textBlock.setText(selectedText, 0, 1000, '9');
					GameScreen.world.text = textBlock;
					GameScreen.world.textPos = 0;
					GameScreen.world.textX = -textBlock.width;
					GameScreen.world.textY = 0;
				}
				map.open = false;
			}
			return;
		}
		String collisionMessage = null;
		// Each direction first checks the map edge, then, with scripts on, map.isBlocked on the
		// target tile. A step is taken if the neighbouring tile's flag byte has that direction's
		// bit: left 4, right 2, up 8, down 1. Otherwise bit 0x10 or 0x20 on the current tile lets
		// the character slide up/left or down/right when that tile admits the move, e.g. pressing
		// left on a 0x10 tile moves up if the tile above has bit 8.
		if (this.direction == 2) {
			if (col == 0)
				return;
			if (allowScript && map.isBlocked(prevPx - 2, prevPy))
				return;
			// Neighbours are found by offset, each at the same flag byte: plus or minus 4 is the
			// next tile in the row, and plus or minus width * 4 is the tile in the next row.
			if ((map.tileFlags[collisionFlag - 4] & 4) > 0) {
				px -= 2;
				collisionMessage = "#3";
			}
			// Only one move is made per call, because each later check requires collisionMessage
			// to still be null.
			if (collisionMessage == null && (map.tileFlags[collisionFlag] & 0x10) > 0 && row > 0
					&& (map.tileFlags[collisionFlag - map.width * 4] & 8) > 0) {
				py -= 2;
				collisionMessage = "#11";
			}
			if (collisionMessage == null && (map.tileFlags[collisionFlag] & 0x20) > 0 && row < map.height - 1
					&& (map.tileFlags[collisionFlag + map.width * 4] & 1) > 0) {
				py += 2;
				collisionMessage = "#12";
			}
		} else if (this.direction == 5) {
			if (col == map.width - 1)
				return;
			if (allowScript && map.isBlocked(prevPx + 2, prevPy))
				return;
			if ((map.tileFlags[collisionFlag + 4] & 2) > 0) {
				px += 2;
				collisionMessage = "#4";
			}
			if (collisionMessage == null && (map.tileFlags[collisionFlag] & 0x10) > 0 && row > 0
					&& (map.tileFlags[collisionFlag - map.width * 4] & 8) > 0) {
				py -= 2;
				collisionMessage = "#14";
			}
			if (collisionMessage == null && (map.tileFlags[collisionFlag] & 0x20) > 0 && row < map.height - 1
					&& (map.tileFlags[collisionFlag + map.width * 4] & 1) > 0) {
				py += 2;
				collisionMessage = "#15";
			}
		} else if (this.direction == 1) {
			if (row == 0)
				return;
			if (allowScript && map.isBlocked(prevPx, prevPy - 2))
				return;
			if ((map.tileFlags[collisionFlag - map.width * 4] & 8) > 0) {
				py -= 2;
				collisionMessage = "#1";
			}
			if (collisionMessage == null && (map.tileFlags[collisionFlag] & 0x10) > 0 && col > 0
					&& (map.tileFlags[collisionFlag - 4] & 4) > 0) {
				px -= 2;
				collisionMessage = "#5";
			}
			if (collisionMessage == null && (map.tileFlags[collisionFlag] & 0x20) > 0 && col < map.width - 1
					&& (map.tileFlags[collisionFlag + 4] & 2) > 0) {
				px += 2;
				collisionMessage = "#6";
			}
		} else if (this.direction == 6) {
			if (row == map.height - 1)
				return;
			if (allowScript && map.isBlocked(prevPx, prevPy + 2))
				return;
			if ((map.tileFlags[collisionFlag + map.width * 4] & 1) > 0) {
				py += 2;
				collisionMessage = "#2";
			}
			if (collisionMessage == null && (map.tileFlags[collisionFlag] & 0x10) > 0 && col > 0
					&& (map.tileFlags[collisionFlag - 4] & 4) > 0) {
				px -= 2;
				collisionMessage = "#8";
			}
			if (collisionMessage == null && (map.tileFlags[collisionFlag] & 0x20) > 0 && col < map.width - 1
					&& (map.tileFlags[collisionFlag + 4] & 2) > 0) {
				px += 2;
				collisionMessage = "#9";
			}
		}
		// Messages and the kill roll happen only with scripts on, and the roll runs even when no
		// step was taken.
		if (allowScript) {
			if (collisionMessage != null)
				GameScreen.queueMessage(collisionMessage);
			// The kill check needs more than killInterval frames since the last kill and then a
			// roughly one-in-killChance roll, e.g. killChance 8 fires when nextInt() is a multiple
			// of 8, negative values included.
			if (map.killChance > 0 && GameScreen.frameCount - GameMap.lastKill > GameMap.killInterval
					&& GameScreen.random.nextInt() % map.killChance == 0) {
				GameMap.lastKill = GameScreen.frameCount;
				GameScreen.queueMessage("kill");
				GameScreen.connectProgress = 1;
				map.killTarget = -1;
			}
		}
	}

	/**
	 * Moves 2 units in the given direction, limited only by the map edges; it ignores flags and
	 * scripts and leaves facing unchanged.
	 */
	private void forceStep(int direction, GameMap map) {
		this.prevDirection = direction;
		this.direction = direction;
		this.prevPx = px;
		this.prevPy = py;
		this.col = (byte) (this.prevPx / 2);
		this.row = (byte) (this.prevPy / 2);
		if (this.direction == 2) {
			if (this.col > 0) {
				this.px -= 2;
			}
		} else if (this.direction == 5) {
			if (this.col < map.width - 1) {
				this.px += 2;
			}
		} else if (this.direction == 1) {
			if (this.row > 0) {
				this.py -= 2;
			}
		} else if (this.direction == 6 && this.row < map.height - 1) {
			this.py += 2;
		}
	}

	/**
	 * Maps a command digit to a direction by its value mod 4: 1 is up, 2 down, 3 left and 0 right,
	 * so 1 and 5 both give up and 4 and 8 both give right.
	 */
	private static int mapDirection(int value) {
		if (value % 4 == 1) {
			return 1;
		} else if (value % 4 == 2) {
			return 6;
		} else if (value % 4 == 3) {
			return 2;
		} else
			return 5;
	}

	/**
	 * Builds nothing when no source has the bytes: it sends one fetch command and returns null.
	 * Callers get null on later calls too until the bytes reach the recent list.
	 */
	public static Sprite loadSprite(String name) {
		Sprite cached = null;
		if ((cached = (Sprite) cache.get(name)) != null) {
			return cached;
		}
		if ((cached = GameScreen.loadChunk(name)) != null) {
			cache.put(name, cached);
			return cached;
		} else {
			byte[] raw;
			if ((raw = findRecent(name)) != null) {
				cached = new Sprite(raw, name);
				cache.put(name, cached);
				return cached;
			} else if (name.equals(pendingName))
				return null;
			else if (pendingName == null) {
				// only one resource request is outstanding at a time
				pendingName = name;
				GameScreen.commands.addElement("#ch 60 " + name);
				return null;
			}
			return null;
		}
	}

	/**
	 * Stores or replaces the bytes for a name, then reports every stored name as a comma-separated
	 * list in a "#chs" message.
	 */
	public static void storeRecent(String name, byte[] data) {
		if (recent == null) {
			recent = new Vector();
		}
		// Once more than ten pairs are held, the front pair, the least recently used one, is
		// dropped before anything is added.
		if (recent.size() > 20) {
			recent.removeElementAt(1);
			recent.removeElementAt(0);
		}
		StringBuffer stringBuffer = new StringBuffer();
		boolean found = false;
		// A name already present gets its bytes replaced in place and keeps its position.
		for (int index = 0; index < recent.size(); index += 2) {
			String stored = (String) recent.elementAt(index);
			if (stored.equals(name)) {
				found = true;
				recent.setElementAt(data, index + 1);
			}
			stringBuffer.append(stored);
			stringBuffer.append(",");
		}
		if (!found) {
			recent.addElement(name);
			recent.addElement(data);
			stringBuffer.append(name);
		}
		// A found name leaves a trailing comma, which is removed here, e.g. stored names a and b
		// with b stored again give "a,b".
		if (stringBuffer.charAt(stringBuffer.length() - 1) == ',') {
			stringBuffer.deleteCharAt(stringBuffer.length() - 1);
		}
		GameScreen.queueMessage("#chs " + stringBuffer);
	}

	/**
	 * Searches from the newest pair backwards and moves a hit to the end, which keeps the list in
	 * least-recently-used order for storeRecent.
	 */
	private static byte[] findRecent(String name) {
		if (recent == null) {
			return null;
		}
		byte[] data = null;
		for (int index = recent.size() - 2; index >= 0; index -= 2) {
			if (name.equals(recent.elementAt(index))) {
				data = (byte[]) recent.elementAt(index + 1);
				String temp = (String) recent.elementAt(index);
				recent.removeElementAt(index + 1);
				recent.removeElementAt(index);
				recent.addElement(temp);
				recent.addElement(data);
				return data;
			}
		}
		return null;
	}

	/**
	 * Letters before the first ';' are one-character options looked up in menuOptions. Then
	 * ";[label]script" sections follow. E.g. "ab;[x]foo;[y]bar" adds "|[npc id a]…|[npc id
	 * b]…|[npc id x]foo|[npc id y]bar".
	 */
	public final String buildMenuText() {
		// fixedText overrides the built menu; without menuText there is no menu and the method
		// returns null.
		if (fixedText != null)
			return fixedText;
		if (menuText != null) {
			String commandText = "<menu(g:a)>" + menuSpec;
			int endIndex;
			if ((endIndex = menuText.indexOf(";")) < 0)
				endIndex = menuText.length();
			for (int index = 0; index < endIndex; index++) {
				String option = String.valueOf(menuText.charAt(index));
				String scriptText;
				// Any option letter missing from GameScreen.menuOptions makes the whole menu null.
				if ((scriptText = (String) GameScreen.menuOptions.get(option)) == null)
					return null;
				commandText = commandText + "|[npc " + npcId + " " + option + "]" + scriptText;
			}
			if (endIndex < menuText.length()) {
				do {
					// Each section's label lies between the next '[' and ']', and its script runs
					// to the next ';' that starts ";[". A ';' not followed by '[' stays in the
					// script, so "[x]a;b;[y]c" gives script "a;b" for x.
					int labelStart = menuText.indexOf("[", endIndex);
					int labelEnd = menuText.indexOf("]", endIndex);
					for (; (endIndex = menuText.indexOf(";", endIndex + 1)) != -1;) {
						if (menuText.startsWith(";[", endIndex))
							break;
					}
					String withLabel = commandText + "|[npc " + npcId + " "
							+ menuText.substring(labelStart + 1, labelEnd) + "]";
					// endIndex is -1 after the last section, so the rest of the string becomes
					// that section's script and the loop ends.
					if (endIndex > 0) {
						commandText = withLabel + menuText.substring(labelEnd + 1, endIndex);
						continue;
					}
					commandText = withLabel + menuText.substring(labelEnd + 1);
					break;
				} while (true);
			}
			return commandText;
		}
		return null;
	}
}
