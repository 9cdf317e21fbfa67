/*
 * Holds one tile map and the scrolling view over it. parseLine fills map settings from text lines.
 * loadMap then reads the background and foreground tile grids and the deck-object and exit lists.
 * paint draws background, foreground, a per-map marker, deck objects and animated exits, all
 * relative to the shared static cameraX/cameraY. Tile grids are column-major, so a cell's index is
 * column * mapSize[1] + row. scrollTo eases the camera toward a target and can send a ScriptRunner
 * to a label when it arrives. canMoveTo answers walkability from deck hit boxes and tile property
 * bit 15, while createCache, drawMapView and drawCacheTiles form a wrap-around image cache path
 * that redraws only newly exposed tiles.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Camera {
	/**
	 * Screen and tile sizes are static and shared by every Camera; each loadMapData call
	 * overwrites tileWidth/tileHeight, and createCache forces both to 16.
	 */
	static int screenWidth;
	static int screenHeight;
	static byte tileWidth;
	static byte tileHeight;
	/**
	 * mapSize[0] is the column count and mapSize[1] the row count, each read as an unsigned byte
	 * (0..255) from the start of a map file.
	 */
	static int[] mapSize = new int[2];
	/** Per-tile property flags, indexed by tile number */
	short[] tileProperties;
	int extraValue;
	int extraFlags;
	/** Tile image names read from the map header */
	String[] tileImageNames;
	/** Camera X position */
	static int cameraX;
	/** Camera Y position */
	static int cameraY;
	/**
	 * Column-major tile bytes from the "a" map file. Bits 0-5 hold the tile number, bits 6-7 a
	 * draw transform, and -1 marks a cell painted black.
	 */
	byte[] bgTiles;
	/**
	 * Tile bytes from the "b" map file, in the same layout; -1 cells are skipped so the background
	 * shows through.
	 */
	byte[] fgTiles;
	/** Game world reference for update/draw */
	static GameWorld game;
	public static short[][] extraLayer;
	/** Deck object array (type, x, y, transform) */
	public static short[][] deckObjects;
	/** Exit sprite array */
	public static short[][] exits;
	/** Current map ID */
	int mapId;
	/** Map name parsed from data */
	String mapName;
	String dataName;
	int weather;
	String music;
	/**
	 * Filled from the comma list of the "enemys" key; null when that value is the word null.
	 */
	byte[] enemyIds;
	int enemyLevel;
	/** Battle background image id */
	static short battleBg;
	/** Background music track id */
	int bgm;
	short[][] extraTable;
	int extraCounter;
	/**
	 * Each row is {type id, image id, x offset, y offset, hit width, hit height}; a zero width or
	 * height means findDeckAt ignores objects of that type.
	 */
	static short[][] objectTypes = new short[][]{{0, 0, -32, 16, 32, 16}, {1, 1, -16, 16, 32, 16}, {2, 12, -16, 16, 32, 16}, {3, 23, -16, 16, 48, 32}, {4, 34, 0, 0, 0, 0}, {5, 42, 0, 0, 0, 0}, {6, 43, 0, 0, 0, 0}, {7, 44, 0, 0, 0, 0}, {8, 45, 0, 0, 0, 0}, {9, 46, 0, 0, 0, 0}, {11, 3, 0, 0, 32, 32}, {12, 4, 0, 0, 64, 64}, {13, 5, 0, 0, 32, 32}, {14, 6, 0, 0, 32, 32}, {15, 7, 0, 0, 32, 48}, {16, 8, 0, 0, 16, 16}, {17, 9, 0, 0, 16, 37}, {18, 10, 0, 0, 16, 32}, {19, 11, 0, 0, 0, 0}, {20, 13, 0, 0, 0, 0}, {22, 15, 0, 0, 0, 0}, {23, 16, 0, 0, 0, 0}, {24, 17, 0, 0, 0, 0}, {25, 18, 0, 0, 0, 0}, {26, 19, 0, 0, 0, 0}, {27, 20, 0, 0, 0, 0}, {31, 25, 0, 0, 16, 16}, {32, 26, 0, 0, 16, 16}, {35, 29, 0, 0, 16, 32}, {36, 30, 0, 0, 16, 32}, {37, 31, 0, 0, 16, 32}, {38, 32, 0, 0, 16, 32}, {39, 33, 0, 0, 16, 37}, {40, 35, 0, 0, 0, 0}, {41, 36, 0, 0, 0, 0}, {42, 37, 0, 0, 0, 0}, {43, 38, 0, 0, 0, 0}};
	/**
	 * Same row layout as objectTypes; the row index found by findExitIndex picks the sprite strip
	 * and transform in paintExits.
	 */
	int[][] exitTypes = new int[][]{{43, 38, 0, 0, 0, 0}, {44, 39, 0, 0, 0, 0}, {45, 40, 0, 0, 0, 0}, {46, 41, 0, 0, 16, 16}};
	/** Animation frame counter for exits */
	int exitFrame = 0;
	public static final byte DIR_UP = 0;
	public static final byte DIR_DOWN = 1;
	public static final byte DIR_LEFT = 2;
	public static final byte DIR_RIGHT = 3;
	public static final byte KIND_A = 0;
	public static final byte KIND_B = 1;
	public static final byte KIND_C = 2;
	public static final byte KIND_D = 3;
	public static final byte KIND_E = 4;
	public static final byte KIND_F = 5;
	/** Screen shake timer */
	static int shakeTime;
	public static final byte ALIGN_LEFT = 0;
	public static final byte ALIGN_TOP = 1;
	/**
	 * Pixels moved per axis on each scrollTo call while the target is farther than this.
	 */
	public static byte scrollSpeed = 10;
	/**
	 * Screen point where the followed target is held; loadMap sets it to the horizontal centre and
	 * 20 px below the vertical centre.
	 */
	int offsetX;
	int offsetY;
	/**
	 * scrollTo fires the stored callback on arrival only while this is set, and clears it first so
	 * the callback runs once.
	 */
	static boolean pendingCallback;
	ScriptRunner listener;
	String callbackArg;
	/** Cached rendered map image for performance */
	Image cacheImage;
	/** Cached image dimensions */
	int cacheWidth;
	/** Cached image dimensions */
	int cacheHeight;
	/** Cache needs refresh */
	boolean cacheDirty;
	/** Cached tile range X start */
	int cachedX0;
	/** Cached tile range Y start */
	int cachedY0;
	/** Cached tile range X end */
	int cachedX1;
	/** Cached tile range Y end */
	int cachedY1;

	/**
	 * Because deckObjects, exits and extraLayer are static, this clears them for every Camera;
	 * loadMap must run again before painting.
	 */
	public void release() {
		bgTiles = null;
		fgTiles = null;
		cacheImage = null;
		deckObjects = null;
		exits = null;
		extraLayer = null;
		System.gc();
	}

	/**
	 * The first space-separated field is the key and the second the value; unknown keys are
	 * ignored. For example, "enemys 3,5,7" gives enemyIds {3, 5, 7}.
	 */
	public void parseLine(String line) {
		String[] fields = ScriptRunner.splitTrimmed(line, " ");
		if (fields[0].equals("id")) {
			this.mapId = ScriptRunner.parseIntValue(fields[1]);
		} else if (fields[0].equals("name")) {
			this.mapName = fields[1];
		} else if (fields[0].equals("dat")) {
			this.dataName = fields[1];
		} else if (fields[0].equals("weather")) {
			this.weather = ScriptRunner.parseIntValue(fields[1]);
		} else if (fields[0].equals("music")) {
			this.music = fields[1];
		} else if (fields[0].equals("enemys")) {
			if (!fields[1].equals("null")) {
				String[] parts = ScriptRunner.splitTrimmed(fields[1], ",");
				this.enemyIds = new byte[parts.length];

				for (int i = 0; i < this.enemyIds.length; ++i) {
					this.enemyIds[i] = (byte) ScriptRunner.parseIntValue(parts[i]);
				}
			} else {
				enemyIds = null;
			}
		} else if (fields[0].equals("battleBg")) {
			// battleBg is static, so the last map parsed sets it for all instances.
			battleBg = (short) ScriptRunner.parseIntValue(fields[1]);
		} else if (fields[0].equals("BGM")) {
			bgm = ScriptRunner.parseIntValue(fields[1]);
		} else if (fields[0].equals("enemyLevel")) {
			this.enemyLevel = ScriptRunner.parseIntValue(fields[1]);
		}
	}

	/**
	 * Screen size goes into static fields, and the view starts at the map origin.
	 */
	public Camera(GameWorld game, int screenW, int screenH) {
		screenWidth = screenW;
		screenHeight = screenH;
		setCameraPosition(0, 0);
		this.game = game;
	}

	public static void setCameraPosition(int x, int y) {
		cameraX = x;
		cameraY = y;
	}

	/**
	 * Needs dataName set by a "dat" line first. The "a" file is read with its header, so
	 * tileImageNames exists before loadImageBank runs. The later "b" read overwrites mapSize and
	 * the tile size with its own header values.
	 */
	public void loadMap() {
		this.bgTiles = this.loadMapData("/map/" + this.dataName
				+ "a.dat", true);
		SpriteResources.loadImageBank(this.tileImageNames, 1);
		//load fgTiles
		this.fgTiles = this.loadMapData("/map/" + this.dataName
				+ "b.dat", false);
		this.deckObjects = null;
		this.exits = null;
		this.extraTable = null;
		this.offsetX = this.screenWidth / 2;
		this.offsetY = this.screenHeight / 2 + 20;
		// Hands the parsed weather value to applyWeather.
		applyWeather(this.weather);
		deckObjects = game.loadShortArrays(
				"/deck/" + this.dataName + "dck.dat");
		exits = game.loadShortArrays(
				"/mapdeck/" + this.dataName + "exit.dat");
	}

	public static void applyWeather(int type) {
	}

	/**
	 * Fills a fixed 240x320 area whose top-left is the camera position in world pixels.
	 */
	public void paintBlack(Graphics g) {
		g.setColor(0);
		g.fillRect(cameraX, cameraY, 240, 320);
	}

	/**
	 * Nothing is drawn while a wipe-out state is current or pending. The order is background,
	 * foreground, marker, deck objects, then exits, each layer drawn over the one before.
	 */
	public void paint(Graphics g) {
		if (GameCanvas.currentState != GameCanvas.stateWipeOut && GameCanvas.pendingState != GameCanvas.stateWipeOut) {
			GameCanvas.clearScreen(g, 0);
			this.paintBackground(g);
			if (this.fgTiles != null) {
				this.paintForeground(g);
			}

			this.paintMarker();
			if (this.deckObjects != null) {
				this.paintDeck();
			}

			this.paintExits();
		}
	}

	/**
	 * startIndex is the column-major index of the top-left visible tile, and two extra columns and
	 * rows cover partly shown tiles at the edges. Example: camera (40,20), 16 px tiles, 30 rows:
	 * startIndex = 2*30 + 1 = 61, and a 240 px screen scans 17 columns.
	 */
	public void paintBackground(Graphics g) {
		int startIndex = cameraX / tileWidth * mapSize[1]
				+ cameraY / tileHeight;
		int colCount = screenWidth / tileWidth + 2;
		int rowCount = screenHeight / tileHeight + 2;

		int columnStart;
		for (int col = 0; col < colCount; ++col) {
			columnStart = startIndex + col * mapSize[1];

			for (int index = columnStart; index < columnStart + rowCount; ++index) {
				if (index < this.bgTiles.length && index >= 0) {
					int tileNum = tileIndex(this.bgTiles[index]);
					// In column-major order, index / rows gives the column, so px is the x pixel. It
					// multiplies by tileHeight, which only matches when tiles are square.
					int px = index / mapSize[1] * tileHeight;
					int py = index % mapSize[1] * tileWidth;
					// A -1 byte is filled with black instead of being drawn; tileNum for it would
					// be 63 and goes unused.
					if (this.bgTiles[index] == -1) {
						g.setColor(0);
						g.fillRect(px - cameraX, py - cameraY,
								tileWidth, tileHeight);
					} else {
						// The image id is 400 + tile number, anchor 20 is TOP|LEFT, and bits 6-7
						// of the tile byte are passed as the transform.
						SpriteResources.drawImageRegion(
								g,
								400 + tileNum,
								px - cameraX,
								py - cameraY,
								0,
								0,
								tileWidth,
								tileHeight,
								20,
								tileAttr(this.bgTiles[index]));
					}
				}
			}
		}
	}

	/**
	 * Same column-major scan as paintBackground, but empty (-1) cells are left undrawn.
	 */
	public void paintForeground(Graphics g) {
		int startIndex = cameraX / tileWidth * mapSize[1]
				+ cameraY / tileHeight;
		int colSpan = screenWidth / tileWidth + 2;
		int rowSpan = screenHeight / tileHeight + 2;

		int columnStart;
		for (int col = 0; col < colSpan; ++col) {
			columnStart = startIndex + col * mapSize[1];

			for (int index = columnStart; index < columnStart + rowSpan; ++index) {
				if (index < this.fgTiles.length && index >= 0) {
					int tileNum = tileIndex(this.fgTiles[index]);
					int px = index / mapSize[1] * tileHeight;
					int py = index % mapSize[1] * tileWidth;
					if (this.fgTiles[index] != -1) {
						SpriteResources.drawImageRegion(
								g,
								400 + tileNum,
								px - cameraX,
								py - cameraY,
								0,
								0,
								tileWidth,
								tileHeight,
								20,
								tileAttr(this.fgTiles[index]));
					}
				}
			}
		}
	}

	/**
	 * Each deck row is {type, x, y, transform}, drawn BOTTOM|LEFT (anchor 36) at its position plus
	 * the type's offsets. The last argument is that y plus depthOffset: for example, type 5 at y =
	 * 100 gives 600. The three id lists share no values, so at most one offset applies.
	 */
	public void paintDeck() {
		if (this.deckObjects == null) {
			return;
		}
		byte[] d500Ids = new byte[]{5, 6, 7, 8, 9, 36};
		byte[] d400Ids = new byte[]{40, 41, 42};
		byte[] d20Ids = new byte[]{4};

		int typeIndex;
		for (int i = 0; i < deckObjects.length; ++i) {
			typeIndex = findObjectType(deckObjects[i][0]);
			// extra depth offset for some object types
			int depthOffset = 0;

			for (int j = 0; j < d500Ids.length; ++j) {
				if (objectTypes[typeIndex][0] == d500Ids[j]) {
					depthOffset = 500;
				}
			}

			int k;
			for (k = 0; k < d400Ids.length; ++k) {
				if (objectTypes[typeIndex][0] == d400Ids[k]) {
					depthOffset = 400;
				}
			}

			for (k = 0; k < d20Ids.length; ++k) {
				if (objectTypes[typeIndex][0] == d20Ids[k]) {
					depthOffset = -20;
				}
			}

			SpriteResources.drawImage(
					objectTypes[typeIndex][1],
					this.deckObjects[i][1] + objectTypes[typeIndex][2],
					this.deckObjects[i][2] + objectTypes[typeIndex][3],
					36,
					(byte) this.deckObjects[i][3],
					this.deckObjects[i][2] + objectTypes[typeIndex][3] + depthOffset);
		}
	}

	/**
	 * exitFrame cycles 0, 1, 2 on each call and selects the frame's x in the strip: 17 px steps
	 * for image 38, 16 px for image 40. Exit types 43 and 44 share image 38 with transforms 0 and
	 * 2, and 45 and 46 share image 40 with transforms 0 and 1. An unknown id yields -1, matches no
	 * case and is not drawn.
	 */
	public void paintExits() {
		if (this.exits == null) {
			return;
		}
		++this.exitFrame;
		if (this.exitFrame > 2) {
			this.exitFrame = 0;
		}

		for (int i = 0; i < this.exits.length; ++i) {
			int exitType = this.findExitIndex(this.exits[i][0]);
			switch (exitType) {
			case 0:
				SpriteResources.drawImageRegion(
						38,
						this.exits[i][1]
								+ this.exitTypes[exitType][2],
						this.exits[i][2]
								+ this.exitTypes[exitType][3],
						17 * this.exitFrame,
						0,
						17,
						16,
						36,
						(byte) 0,
						this.exits[i][2]
								+ this.exitTypes[exitType][3]);
				break;
			case 1:
				SpriteResources.drawImageRegion(
						38,
						this.exits[i][1]
								+ this.exitTypes[exitType][2],
						this.exits[i][2]
								+ this.exitTypes[exitType][3],
						17 * this.exitFrame,
						0,
						17,
						16,
						36,
						(byte) 2,
						this.exits[i][2]
								+ this.exitTypes[exitType][3]);
				break;
			case 2:
				SpriteResources.drawImageRegion(
						40,
						this.exits[i][1]
								+ this.exitTypes[exitType][2],
						this.exits[i][2]
								+ this.exitTypes[exitType][3],
						16 * this.exitFrame,
						0,
						16,
						17,
						36,
						(byte) 0,
						this.exits[i][2]
								+ this.exitTypes[exitType][3]);
				break;
			case 3:
				SpriteResources.drawImageRegion(
						40,
						this.exits[i][1]
								+ this.exitTypes[exitType][2],
						this.exits[i][2]
								+ this.exitTypes[exitType][3],
						16 * this.exitFrame,
						0,
						16,
						17,
						36,
						(byte) 1,
						this.exits[i][2]
								+ this.exitTypes[exitType][3]);
			}
		}
	}

	/**
	 * Linear search that returns the first row whose id matches, or -1.
	 */
	int findObjectType(int id) {
		for (int i = 0; i < objectTypes.length; ++i) {
			if (objectTypes[i][0] == id) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Linear search of exitTypes that returns the matching row index, or -1.
	 */
	int findExitIndex(int id) {
		for (int i = 0; i < exitTypes.length; ++i) {
			if (exitTypes[i][0] == id) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * The hit box runs from x to x + width (end excluded) and strictly between y + yOffset -
	 * height and y + yOffset. Example: type 11 at (100,200) is 32x32 with no offset, so it hits x
	 * 100..131 and y 169..199. The first matching object wins.
	 */
	public int findDeckAt(int x, int y) {
		if (deckObjects == null) {
			return -1;
		}
		for (int i = 0; i < deckObjects.length; ++i) {
			int typeIndex = findObjectType(deckObjects[i][0]);
			if (typeIndex != -1) {
				short width = objectTypes[typeIndex][4];
				short height = objectTypes[typeIndex][5];
				if (width != 0 && height != 0) {
					if (x >= deckObjects[i][1]
							&& x < deckObjects[i][1] + width
							&& y < deckObjects[i][2] + objectTypes[typeIndex][3]
							&& y > deckObjects[i][2] + objectTypes[typeIndex][3]
									- height) {
						return i;
					}
				}
			}
		}
		return -1;
	}

	/**
	 * Advances the effects one step, then draws them at the origin with the given depth.
	 */
	public void drawWeather(int depth) {
		GameWorld.updateEffects(true);
		GameWorld.drawEffects(0, 0, depth);
	}

	/**
	 * A shakeTime of 0 does nothing, a positive value counts down once per call, and a negative
	 * value shakes with no end. cameraY moves up or down 2 px depending on frameCount parity.
	 */
	public static void shake() {
		if (shakeTime == 0) {
			return;
		}

		if (shakeTime > 0) {
			--shakeTime;
		}

		cameraY = GameMIDlet.frameCount % 2 == 0 ? cameraY + 2 : cameraY - 2;
	}

	/**
	 * Maps 67 and 69 draw a fixed image at the camera origin; other maps draw nothing.
	 */
	public void paintMarker() {
		switch (this.mapId) {
		case 67:
			SpriteResources.drawImage(55, cameraX, cameraY, 20, (byte) 1, 20);
			break;
		case 69:
			SpriteResources.drawImage(223, cameraX, cameraY, 20, (byte) 0, 20);
			break;
		default:
			break;
		}
	}

	/**
	 * Turns a target x into a camera x by subtracting offsetX, then applies max before min.
	 * Example: 40 columns * 16 px = 640 map, 240 screen, offsetX 120: target 500 gives 380, capped
	 * at 400. A map narrower than the screen yields a negative result.
	 */
	public int clampX(int v) {
		return (short) Math.min((short) Math.max((short) (v - this.offsetX), 0), this.mapSize[0]
				* tileWidth - this.screenWidth);
	}

	public int clampY(int v) {
		return (short) Math.min((short) Math.max((short) (v - this.offsetY), 0), this.mapSize[1]
				* tileHeight - this.screenHeight);
	}

	/**
	 * On each axis the camera steps scrollSpeed toward target - offset when farther than that,
	 * otherwise snaps to it, then clamps to the map. Example: speed 10, cameraX 0, offset 120,
	 * target 300: the gap is 180, so cameraX becomes 10.
	 */
	public void scrollTo(int targetX, int targetY) {
		if (Math.abs(targetX - cameraX - this.offsetX) > scrollSpeed) {
			if (targetX - cameraX - this.offsetX >= scrollSpeed) {
				cameraX += scrollSpeed;
			} else {
				cameraX -= scrollSpeed;
			}
		} else {
			cameraX = (short) (targetX - this.offsetX);
		}

		cameraX = (short) Math.max(cameraX, 0);
		cameraX = (short) Math.min(cameraX, this.mapSize[0]
				* tileWidth - this.screenWidth);

		if (Math.abs(targetY - cameraY - this.offsetY) > scrollSpeed) {
			if (targetY - cameraY - this.offsetY >= scrollSpeed) {
				cameraY += scrollSpeed;
			} else {
				cameraY -= scrollSpeed;
			}
		} else {
			cameraY = (short) (targetY - this.offsetY);
		}

		cameraY = (short) Math.max(cameraY, 0);
		cameraY = (short) Math.min(cameraY, this.mapSize[1]
				* tileHeight - this.screenHeight);
		// isAt uses the same clamping, so a target near a map edge still counts as reached.
		if (pendingCallback && this.isAt(targetX, targetY)) {
			pendingCallback = false;
			this.fireCallback();
		}

	}

	/**
	 * Computes the clamped camera position for the target exactly as clampX/clampY do and compares
	 * it with the current camera.
	 */
	public boolean isAt(int v1, int v2) {
		short targetX = (short) Math.min((short) Math.max((short) (v1 - this.offsetX), 0), this.mapSize[0]
				* tileWidth - this.screenWidth);
		short targetY = (short) Math.min((short) Math.max((short) (v2 - this.offsetY), 0), this.mapSize[1]
				* tileHeight - this.screenHeight);
		return cameraX == targetX && cameraY == targetY;
	}

	/**
	 * The callback is only stored here; it runs once through fireCallback, usually when scrollTo
	 * arrives with pendingCallback set.
	 */
	public void setCallback(ScriptRunner runner, String target) {
		this.listener = runner;
		this.callbackArg = target;
	}

	/**
	 * Clears the listener after the jump so a repeat call does nothing.
	 */
	public void fireCallback() {
		if (this.listener != null) {
			this.listener.gotoLabel(this.callbackArg);
			this.listener = null;
			this.callbackArg = null;
		}
	}

	/**
	 * A deck hit box blocks first. Inside the bounds, a non-empty foreground cell decides
	 * walkability; otherwise the background cell does.
	 */
	public boolean canMoveTo(int x, int y) {
		if (findDeckAt(x, y) != -1) {
			return false;
		}
		if (x >= 0
				&& x <= this.mapSize[0] * tileHeight - tileHeight
				&& y >= tileHeight - 1
				&& y <= this.mapSize[1] * tileHeight) {
			if (this.fgTiles == null) {
				return this.isWalkable(x, y, this.bgTiles);
			} else {
				return this.tileAt(x, y, this.fgTiles) == -1 ? this
						.isWalkable(x, y, this.bgTiles) : this
						.isWalkable(x, y, this.fgTiles);
			}
		} else {
			return false;
		}
	}

	/**
	 * An empty or out-of-range cell (-1) blocks. Otherwise bit 15 of the tile number's property
	 * word decides.
	 */
	public boolean isWalkable(int x, int y, byte[] tiles) {

		if (this.tileAt(x, y, tiles) == -1) {
			return false;
		}

		return SpriteResources.testBit(this.tileProperties[tileIndex(this
				.tileAt(x, y, tiles))], (byte) 15);
	}

	/**
	 * Uses column-major indexing like the paint methods; anything outside the grid returns -1, the
	 * same value as an empty cell.
	 */
	private byte tileAt(int x, int y, byte[] tiles) {
		int index = x / tileWidth * mapSize[1] + y
				/ tileHeight;
		if (index >= 0 && index < tiles.length
				&& y < this.mapSize[1] * tileHeight
				&& x <= this.mapSize[0] * tileWidth && x >= 0) {
			return tiles[index];
		} else {
			return -1;
		}
	}

	/**
	 * Takes bits 6-7 as 0..3. Example: byte 0x85 is -123 as an int, -123 >> 6 = -2, and -2 & 3 =
	 * 2.
	 */
	public static int tileAttr(int b) {
		return b >> 6 & 3;
	}

	/**
	 * Shifting left 1 then right 7 isolates bit 6, so 0x40 gives 1.
	 */
	public static int tileFlagBit(int x) {
		return x << 1 >> 7 & 1;
	}

	/**
	 * Low 6 bits, 0..63; an empty cell (-1) gives 63.
	 */
	public static int tileIndex(int b) {
		return b & 63;
	}

	/**
	 * Maps -128..-1 to 128..255 so sizes up to 255 are read correctly.
	 */
	static int unsignedByte(byte x) {
		int res = x;

		if (x < 0) {
			res += 256;
		}

		return res;
	}

	/**
	 * Same masking as tileIndex.
	 */
	public static int tileNumber(int b) {
		return b & 63;
	}

	/**
	 * An out-of-range or empty cell returns 63, since -1 & 63 = 63.
	 */
	public int tileNumberAt(int x, int y, byte[] tiles) {
		return tileNumber(this.tileAt(x, y, tiles));
	}

	/**
	 * File layout: unsigned column and row counts, signed tile width and height, then columns *
	 * rows tile bytes. With a header, a short count follows, then that many entries of (length
	 * byte, name bytes, property short). Returns null if the resource is missing or a read fails,
	 * but the static sizes may already have been overwritten by then.
	 */
	public byte[] loadMapData(String filename, boolean hasHeader) {
		InputStream in = this.getClass().getResourceAsStream(filename);
		if (in == null) {
			return null;
		}
		DataInputStream din = new DataInputStream(in);
		try {
			mapSize[0] = unsignedByte(din.readByte());
			mapSize[1] = unsignedByte(din.readByte());
			this.tileWidth = din.readByte();
			this.tileHeight = din.readByte();

			byte[] tiles = new byte[this.mapSize[0]
					* this.mapSize[1]];

			din.readFully(tiles);
			if (hasHeader) {
				this.tileProperties = null;
				short count = din.readShort();
				this.tileImageNames = new String[count];
				this.tileProperties = new short[count];

				for (int i = 0; i < count; ++i) {
					byte[] nameBytes = new byte[din.readByte()];
					din.readFully(nameBytes);
					// Name bytes are decoded with the platform's default charset.
					this.tileImageNames[i] = new String(nameBytes);
					this.tileProperties[i] = din.readShort();
				}
			}

			in.close();
			return tiles;
		} catch (IOException e) {
			e.printStackTrace();
			try {
				in.close();
			} catch (IOException e2) {
			}
			return null;
		}
	}

	/**
	 * Runs only when no cache exists; the new image is marked dirty so the first drawMapView fills
	 * it. With 16 px tiles, a 240x320 screen gives a 272x352 cache.
	 */
	void createCache() {
		if (this.cacheImage == null) {
			this.cacheDirty = true;
			tileWidth = 16;
			tileHeight = 16;
			this.cacheWidth = screenWidth - screenWidth % tileWidth + tileWidth * 2;
			this.cacheHeight = screenHeight - screenHeight % tileHeight + tileHeight
					* 2;
			this.cacheImage = Image.createImage(this.cacheWidth,
					this.cacheHeight);
		}
	}

	/**
	 * Clips to the destination rectangle and offsets the whole cache so the source point lands
	 * there, then restores the full-screen clip.
	 */
	void drawCachedRegion(Graphics g, int src_x, int src_y, int w, int h,
			int dst_x, int dst_y) {
		g.setClip(dst_x, dst_y, w, h);
		g.drawImage(this.cacheImage, dst_x - src_x, dst_y - src_y, 20);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Needs createCache first. A dirty cache is filled for the full visible tile range; afterwards
	 * only newly exposed columns or rows are drawn. Example: x0 moving from 2 to 3 with 16 px
	 * tiles on 240 px changes x1 from 18 to 19, so only column 19 is drawn.
	 */
	void drawMapView(Graphics g, int camX, int camY) {
		Graphics cacheGraphics = this.cacheImage.getGraphics();
		int x0 = camX / tileWidth;
		int x1 = x0 + screenWidth / tileWidth + 1;
		int y0 = camY / tileHeight;
		int y1 = y0 + screenHeight / tileHeight + 1;
		if (this.cacheDirty) {
			this.cacheDirty = false;
			this.drawCacheTiles(cacheGraphics, x0, y0, x1, y1);
			this.cachedX0 = x0;
			this.cachedY0 = y0;
			this.cachedX1 = x1;
			this.cachedY1 = y1;
		}

		int from;
		int to;
		if (this.cachedX0 != x0) {
			if (this.cachedX0 < x0) {
				from = this.cachedX1 + 1;
				to = x1;
			} else {
				from = x0;
				to = this.cachedX0 - 1;
			}

			this.drawCacheTiles(cacheGraphics, from, y0, to, y1);
			this.cachedX0 = x0;
			this.cachedX1 = x1;
		}

		if (this.cachedY0 != y0) {
			if (this.cachedY0 < y0) {
				from = this.cachedY1 + 1;
				to = y1;
			} else {
				from = y0;
				to = this.cachedY0 - 1;
			}

			this.drawCacheTiles(cacheGraphics, x0, from, x1, to);
			this.cachedY0 = y0;
			this.cachedY1 = y1;
		}

		// the cache wraps around, so the view may be split into up to four parts
		int srcX = camX % this.cacheWidth;
		int srcY = camY % this.cacheHeight;
		// wrapX and wrapY are where the view's far edges fall in the cache. Example: camX 260,
		// cache 272, screen 240 gives srcX 260 and wrapX 228, so the view is drawn as a 12 px
		// piece and a 228 px piece.
		int wrapX = (camX + screenWidth) % this.cacheWidth;
		int wrapY = (camY + screenHeight) % this.cacheHeight;
		if (wrapX > srcX) {
			if (wrapY > srcY) {
				this.drawCachedRegion(g, srcX, srcY, this.screenWidth,
						this.screenHeight, 0, 0);
			} else {
				this.drawCachedRegion(g, srcX, srcY, this.screenWidth,
						this.screenHeight - wrapY, 0, 0);
				this.drawCachedRegion(g, srcX, 0, this.screenWidth, wrapY, 0,
						this.screenHeight - wrapY);
			}
		} else if (wrapY > srcY) {
			this.drawCachedRegion(g, srcX, srcY, this.screenWidth - wrapX,
					this.screenHeight, 0, 0);
			this.drawCachedRegion(g, 0, srcY, wrapX, this.screenHeight,
					this.screenWidth - wrapX, 0);
		} else {
			this.drawCachedRegion(g, srcX, srcY, this.screenWidth - wrapX,
					this.screenHeight - wrapY, 0, 0);
			this.drawCachedRegion(g, srcX, 0, this.screenWidth - wrapX,
					wrapY, 0, this.screenHeight - wrapY);
			this.drawCachedRegion(g, 0, srcY, wrapX, this.screenHeight
					- wrapY, this.screenWidth - wrapX, 0);
			this.drawCachedRegion(g, 0, 0, wrapX, wrapY, this.screenWidth
					- wrapX, this.screenHeight - wrapY);
		}

	}

	/**
	 * Both tile ranges are inclusive, and destinations wrap by cache size, so tile (col,row)
	 * always lands at (col*tileWidth mod cacheWidth, row*tileHeight mod cacheHeight). The
	 * background is drawn first, black when empty, with any non-empty foreground on top.
	 */
	void drawCacheTiles(Graphics g, int x0, int y0, int x1, int y1) {
		int destY = y0 * tileHeight % this.cacheHeight;

		int row;
		int destX;
		int col;
		int bgTile;
		for (row = y0; row <= y1; ++row) {
			destX = x0 * tileWidth % this.cacheWidth;

			for (col = x0; col <= x1; ++col) {
				bgTile = this.tileAt(col * tileWidth, row * tileHeight,
						this.bgTiles);
				int bgNumber = tileNumber(bgTile);
				int bgAttr = tileAttr(bgTile);
				if (bgTile != -1) {
					g.setClip(destX, destY, tileWidth, tileHeight);
					SpriteResources.drawImageRegion(g, 400 + bgNumber,
							destX, destY, 0, 0, tileWidth, tileHeight, 20,
							bgAttr);
					// Each tile is clipped to its own cell, then the clip goes back to a 240x320
					// area at the camera position.
					g.setClip(cameraX, cameraY, 240, 320);
				} else {
					g.setClip(destX, destY, tileWidth, tileHeight);
					g.setColor(0);
					g.fillRect(destX, destY, tileWidth, tileHeight);
					g.setClip(cameraX, cameraY, 240, 320);
				}

				if (this.fgTiles != null) {
					byte fgTile = this.tileAt(col * tileWidth, row * tileHeight,
							this.fgTiles);
					int fgNumber = tileNumber(fgTile);
					int fgAttr = tileAttr(fgTile);
					if (fgTile != -1) {
						g.setClip(destX, destY, tileWidth, tileHeight);
						SpriteResources.drawImageRegion(g, 400 + fgNumber,
								destX, destY, 0, 0, tileWidth, tileHeight,
								20, fgAttr);
						g.setClip(cameraX, cameraY, 240, 320);
					}
				}

				destX += tileWidth;
				if (destX >= this.cacheWidth) {
					destX -= this.cacheWidth;
				}
			}

			destY += tileHeight;
			if (destY >= this.cacheHeight) {
				destY -= this.cacheHeight;
			}
		}

	}
}
