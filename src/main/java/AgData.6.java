import java.io.DataInputStream;
import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;

public final class AgData {
	public static Screen canvas;

	public static Thread[] threads = new Thread[6];

	public static boolean active = true;

	public static boolean active2 = true;

	public static boolean paused2 = false;

	public static int screenHeight;

	public static int screenWidth;

	public static boolean dirty;

	public static int offsetX, offsetY, currentLevel;

	public static int cameraY;

	public static String fallbackUrl;

	public static boolean hasExtras;

	public static boolean fullscreen;

	public static String currentText;

	public static int cursorX2;

	public static short[] objectStates;

	public static int cursorY2;

	public static short[] objectX;

	public static short[] costs;

	public static short[] animData;

	public static int pageIndex;

	public static int brake;

	public static short[] altCodes;

	public static byte[] bitLengths;

	public static int frameCounter = 0;

	public static int scoreValue;

	public static int scrollY;

	public static int cellSize2 = 16;

	public static int cursorX3 = 0;

	public static int coinCount = 0;

	public static int markerX = 0;

	public static int markerY = 0;

	public static int fadeTimer;

	public static int bonusPoints;

	public static int baseX;

	public static boolean hasFocus = false;

	public static Hashtable stringTable;

	public static boolean inputLocked = false;

	public static boolean forceExit = false;

	public static boolean autoAdvance = true;

	public static boolean cacheLoaded = false;

	public static boolean soundOn = true;

	public static boolean musicOn = true;

	private static byte[] glyphLeft;

	private static byte[] compressedData;

	private static byte[] glyphAdvance;

	private static byte[] extraGlyphIndex;

	private static byte[] extraGlyphWidth;

	public static boolean mirrored;

	public static char[] cornerChars;

	public static Sprite cursorSprite;

	private static int dpadAxisX;

	private static int dpadAxisY;

	public static int aiIndex;

	public static int minX;

	public static int lastSavedIndex;

	public static int lastSavedSlot;

	public static int maxY;

	public static int bonusCount2;

	public static boolean cacheMissing;

	public static boolean forceReload;

	public static int tileSize = 8;

	public static int fillStart;

	public static int fillEnd;

	public static int fillCount;

	public static int fillMax;

	public static int fillMin;

	public static byte[] recordData;

	public static byte[] tileAttrs;

	public static byte[] fontData;

	public static byte[] rawData;

	public static Sprite[] tileImages;

	public static int attackCooldown;

	public static int hitY;

	public static int hitFlags;

	public static int loadedMapIndex = -1;

	public static int loadedTilesIndex = -1;

	private static boolean inputBlocked = false;

	public static boolean confirmed = false;

	public static int languageIndex;

	public static String[] labels;

	public static char[] menuTitleChars;

	private static int blinkTimer = 0;

	private static String currentItem;

	private static int spriteArgA;

	private static int menuScroll;

	public static boolean busy = false;

	public static long seed = 0L;

	public static boolean loading;

	public static DataInputStream dataStream;

	public static Hashtable labelCache = new Hashtable();

	public static Sprite[] buttons;

	public static short[][] frameTable;

	public static byte[] frameTypes;

	public static int assignedUnit = 2;

	public static Sprite activeWidget;

	public static int buildRate;

	public static Sprite[] arrowSprites;

	public static Sprite arrowSprite;

	public static int[] menuActions;

	public static Sprite highlightWidget;

	public static int selectedOption;

	public static int extraSpacing = 0;

	private static void paintScrollArrows(Graphics graphics) {
		// Only drawn for assignedUnit 4 to 99.
		if (assignedUnit > 3 && assignedUnit < 100) {
			setClipToScreen(graphics);
			// The sprite holds three frames side by side. Clipping to one frame's width and
			// shifting the draw left by index frames shows frame index; -1 draws nothing.
			int halfWidth = cursorSprite.getWidth() / 3;
			int spriteHeight = cursorSprite.getHeight();
			int leftIndex;
			// Mirroring swaps which axis feeds the left and right corners.
			if ((leftIndex = mirrored ? dpadAxisY : dpadAxisX) != -1) {
				graphics.setClip(0, screenHeight - spriteHeight, halfWidth, spriteHeight);
				cursorSprite.drawAt(graphics, -halfWidth * leftIndex, screenHeight, 0x24);
			}

			int rightIndex;
			if ((rightIndex = mirrored ? dpadAxisX : dpadAxisY) != -1) {
				graphics.setClip(screenWidth - halfWidth, screenHeight - spriteHeight, halfWidth, spriteHeight);
				cursorSprite.drawAt(graphics, screenWidth - halfWidth * (rightIndex + 1), screenHeight, 0x24);
			}

			setClipToScreen(graphics);
		}
	}

	private static void resetState() {
		clearRuntime();
		resetTables();
		SpritePool.reset();
	}

	private static void loadLevel(int newIndex) {
		aiIndex = newIndex;
		loading = false;
		labelCache.clear();
		System.gc();
		stringTable.clear();
		resetState();
		// The fullscreen bound of 18 overrides the bound from the current level. Indices at or
		// above the bound only make sure a type 0 node exists and set no values.
		if (hasFallbackUrl() && currentLevel > 0 || fullscreen) {
			int minIndex = 0;
			if (hasFallbackUrl() && currentLevel > 0) {
				minIndex = currentLevel + 1;
			}

			if (fullscreen) {
				minIndex = 18;
			}

			if (newIndex >= minIndex) {
				int slot;
				if ((slot = findNodeSlot(0)) == -1) {
					SpritePool sprite;
					acquireSlot(sprite = SpritePool.acquire(0, 0, 0));
				}

				return;
			}
		}

		int slot;
		if ((slot = findNodeSlot(1)) == -1) {
			SpritePool sprite;
			slot = acquireSlot(sprite = SpritePool.acquire(1, 0, 0));
		}

		SpritePool.setValue(slot, 263);
		SpritePool.setValue(slot, 224 + newIndex);
	}

	private static void startFinalLoad() {
		// Starts at most one worker in slot 5, and only while stages remain.
		if (bonusCount2 <= 5 && threads[5] == null) {
			forceReload = true;
			setSuspended(true);
			startWorker(5, null);
		}
	}

	/**
	 * Does one stage of a staged load per call, with bonusCount2 running from 0 to 5. Each call
	 * advances the counter, collects garbage and resumes the suspended state.
	 */
	static public void advanceLoadStep() {
		switch (bonusCount2) {
		case 0:
			loadSprites(8);
			if (aiIndex != 8) {
				loadSprites(aiIndex);
			}
			break;
		case 1:
			// Tiles and map are reloaded only when the wanted index differs from the loaded one,
			// and never while cacheMissing is set.
			if (!cacheMissing && lastSavedSlot != loadedTilesIndex) {
				loadTiles(lastSavedSlot);
			}
			break;
		case 2:
			if (!cacheMissing && lastSavedIndex != loadedMapIndex) {
				loadMap(lastSavedIndex);
			}
			break;
		case 3:
			if (fadeTimer == 0 && bonusPoints == 0) {
				setPosition(screenWidth, screenHeight - 32);
			} else {
				clearRuntime();
			}
			break;
		case 4:
			if (minX == 7) {
				for (int i = 2; i < frameTypes[1]; i++) {
					addEdge(67, 1, i, 1);
				}
			}

			loadEntities(minX);
			break;
		case 5:
			finishLoad();
			forceReload = false;
			cacheMissing = false;
		}

		System.gc();
		bonusCount2++;
		setSuspended(false);
		forceReload = false;
	}

	private static void reloadCurrentLevel() {
		cacheMissing = true;
		resetState();
		loadLevel(aiIndex);
	}

	private static void loadEntities(int index) {
		DataInputStream stream = openDataStream(index + 50331904);

		try {
			short count;
			SpritePool[] entities = new SpritePool[count = stream.readShort()];
			int[] xs = new int[count];
			int[] ys = new int[count];

			for (int i = 0; i < count; ++i) {
				try {
					// the high bit of the type marks a flipped entity
					short rawType;
					boolean flip = ((rawType = stream.readShort()) & 32768) != 0;
					int type = rawType & 32767;
					int rawX = stream.readUnsignedShort();
					int rawY = stream.readUnsignedShort();
					// Stored positions use 24 units per tile; world positions use 1024 per tile,
					// so raw 48 becomes (48 << 10) / 24 = 2048, two tiles.
					xs[i] = (rawX << 10) / 24;
					ys[i] = (rawY << 10) / 24;
					entities[i] = SpritePool.acquire(type, xs[i], ys[i]);
					entities[i].paintFlip = flip;
				} catch (Exception ex) {
					System.out.println("Exception in LevelManager.LoadEntities(): " + i);
				}
			}

			for (int i = 0; i < count; ++i) {
				try {
					acquireSlot(entities[i]);
					entities[i].paintEffects(0);
					int cached;
					boolean fits;
					// Entities answering index 6 are dropped onto the ground below: a downward
					// sweep of up to one tile sets posY to the hit.
					if ((cached = entities[i].getCachedIndex(6)) != -1
							&& (fits = checkSlideY(xs[i], ys[i], 1, 1, ys[i] + 1024))) {
						int hitYValue = getHitY();
						entities[i].posY = hitYValue;
					}

					entities[i].enabled = false;
					entities[i].visible = false;
				} catch (Exception ex) {
					System.out.println("Exception in LoadEntities()");
				}
			}

		} catch (Exception ex) {
			System.out.println("LevelManager.loadEntities() : EXCEPTION");
			ex.printStackTrace();
		}

		// Runs even when the stream fails partway, so the load sequence still finishes.
		finishLoad();

	}

	private static void setPendingLoad(int newMinX, int newLastSavedIndex, int newLastSavedSlot, int newMaxY) {
		minX = newMinX;
		lastSavedIndex = newLastSavedIndex;
		lastSavedSlot = newLastSavedSlot;
		maxY = newMaxY;
		// Resetting the counter restarts the staged load from its first stage.
		bonusCount2 = 0;
	}

	static private int getRemainingSteps() {
		if (bonusCount2 > 5) {
			return 0;
		} else {
			// Counts the current stage too: 0 gives 6, 5 gives 1, and anything past 5 gives 0.
			return 5 - bonusCount2 + 1;
		}
	}

	private static void loadSprites(int index) {
		int[] ids = loadFrameTable(621347081 + index);
		markBusy(621347081 + index);

		for (int i = 0; i < ids.length; ++i) {
			getLabel(ids[i]);
			if (ids[i] == 570360254) {
				stringTable.put(new Integer(168), formatText(getLabel(ids[i]), 115));
			}

		}

	}

	private static int toWorldUnits(int value) {
		// Pixels to fixed point with 1024 per tile: 16 pixels at tileSize 8 gives 2048.
		return (value << 10) / tileSize;
	}

	private static int getTileScale() {
		return tileSize;
	}

	private static int getScaledWidth() {
		return toWorldUnits(fillEnd);
	}

	private static int getScaledHeight() {
		return toWorldUnits(fillCount);
	}

	private static int getHitX() {
		return attackCooldown;
	}

	private static int getHitY() {
		return hitY;
	}

	private static int scaleX(int value) {
		int scaled;
		return (scaled = value * 24 * getWidthFactor()) / (tileSize * 240);
	}

	private static int scaleY(int value) {
		int scaled;
		return (scaled = value * 24 * getHeightFactor()) / (tileSize * 320);
	}

	private static void loadMap(int index) {
		int[] ids;
		int streamId;
		DataInputStream stream = openDataStream(streamId = (ids = loadFrameTable(621347399))[index]);

		try {
			fillStart = stream.readByte();
			stream.readUnsignedByte();
			int unused = 0;
			fillMax = stream.readUnsignedShort();
			fillMin = stream.readUnsignedShort();
			// Map size in pixels: 40 tiles at tileSize 8 gives 320.
			fillEnd = fillMax * tileSize;
			fillCount = fillMin * tileSize;
			int count;
			tileAttrs = new byte[count = stream.readUnsignedShort()];
			fontData = new byte[count];
			rawData = new byte[count];

			// Each tile type has three interleaved bytes: attribute flags, base image number and
			// overlay image number.
			for (int i = 0; i < count; ++i) {
				tileAttrs[i] = stream.readByte();
				fontData[i] = stream.readByte();
				rawData[i] = stream.readByte();
			}

			recordData = new byte[fillMax * fillMin];
			stream.read(recordData);
		} catch (Exception ex) {
			System.out.println("MapManager.loadMap() : EXCEPTION");
			ex.printStackTrace();
		}

		finishLoad();
		loadedMapIndex = streamId;
	}

	private static void loadTiles(int tileIndex) {
		loading = true;
		int[] ids;
		tileImages = new Sprite[(ids = loadFrameTable(621347398 + tileIndex)).length];

		for (int i = 0; i < ids.length; i++) {
			tileImages[i] = new Sprite();
			byte[] bytes = loadResource(ids[i]);
			tileImages[i].readFrame(bytes, 0);
			tileImages[i].readFrame(bytes, 2);
		}

		loading = false;
		loadedTilesIndex = tileIndex;
	}

	private static void drawTiles(Graphics graphics, int startX, int startY, int col, int row, int cols, int rows) {
		graphics.setColor(0);
		// Cells are stored row-major, fillMax per row. After each drawn row the index skips
		// fillMax - cols cells to reach the same column of the next row.
		int index = row * fillMax + col;
		int x = startX;
		int y = startY;
		// Clamped so a window reaching past the map edge draws only the cells that exist.
		if (col + cols > fillMax) {
			cols = fillMax - col;
		}

		if (row + rows > fillMin) {
			rows = fillMin - row;
		}

		for (int r = 0; r < rows; ++r) {
			for (int c = 0; c < cols; ++c) {
				// cell values of 128 and above are drawn mirrored
				int value = recordData[index] & 255;
				int flip = 0;
				if (value >= 128) {
					value -= 128;
					flip = 2;
				}

				int fillIndex;
				// Tile images are stored one-based in fontData and rawData; 0 means no image, so
				// the base layer falls back to a black cell and the overlay is skipped.
				if ((fillIndex = fontData[value] - 1) >= 0) {
					tileImages[fillIndex].drawFrame(graphics, x, y, 0, flip);
				} else {
					graphics.fillRect(x, y, tileSize, tileSize);
				}

				int overlayIndex;
				if ((overlayIndex = rawData[value] - 1) >= 0) {
					tileImages[overlayIndex].drawFrame(graphics, x, y, 0, flip);
				}

				x += tileSize;
				++index;
			}

			x = startX;
			y += tileSize;
			index += fillMax - cols;
		}

	}

	private static boolean checkMove(int x, int y, int width, int height, int targetX, int targetY) {
		return checkMoveDirection(hasHitTarget(), 0, x, y, width, height, targetX, targetY);
	}

	private static boolean checkMoveDirection(int handle, int unused, int originX, int originY, int width,
			int height, int targetX, int targetY) {
		// Moving down starts the test one tile (1024 units) higher. attackCooldown and hitY are
		// preset so a call with no hit still leaves defined values.
		if (targetY > originY) {
			originY -= 1024;
		}

		if (handle == -1) {
			return false;
		} else {
			attackCooldown = originX;
			hitY = originY - 1024;
			boolean swept;
			// The horizontal sweep runs first. Whether it hit decides which x the vertical sweep
			// uses, and either hit makes the whole check report true.
			boolean sweptY = sweepY(handle, unused,
					(swept = sweepX(handle, unused, originX, originY, width, height, targetX)) ? targetX : originX,
					originY, width, height, targetY);
			if (!swept && !sweptY) {
				return false;
			} else {
				return true;
			}
		}
	}

	private static boolean checkSlideX(int x, int y, int width, int height, int targetX) {
		return sweepX(hasHitTarget(), 0, x, y, width, height, targetX);
	}

	private static boolean sweepX(int handle, int unused, int x, int y, int w, int h, int extra) {
		if (handle == -1) {
			return false;
		} else {
			int left = x - (w >> 1);
			int top = y - h;
			int right = extra - (w >> 1);
			int topTile = top >> 10;
			int bottomTile = top + h >> 10;
			int step;
			int from;
			int to;
			int tileCheck;
			int adjust;
			if (right < left) {
				step = -1;
				from = (left >> 10) - 1;
				to = (right >> 10) - 1;
				tileCheck = 10;
				adjust = (w >> 1) + 1024;
			} else {
				step = 1;
				from = (left + w >> 10) + 1;
				to = (right + w >> 10) + 1;
				tileCheck = 5;
				adjust = -((w >> 1) + 1024 / tileSize);
			}

			// The loop runs while from has not reached to in the direction of step, so it stops
			// one column short of to and, when from already equals to, checks nothing and returns
			// false.
			while (true) {
				if (step <= 0 || from >= to) {
					if (step >= 0 || from <= to) {
						return false;
					}
				}

				if (findTileHit(from, topTile, from, bottomTile, tileCheck)) {
					// findTileHit left the hit column in attackCooldown; shifting by 10 turns it
					// into the fixed-point left edge of that tile. Moving left puts the centre
					// half a width right of the tile's right edge; moving right puts the right
					// edge 1024 / tileSize units (one pixel when a tile is tileSize pixels) left
					// of the tile.
					attackCooldown = (attackCooldown << 10) + adjust;
					return true;
				}

				from += step;
			}
		}
	}

	private static boolean checkSlideY(int x, int y, int width, int height, int targetY) {
		return sweepY(hasHitTarget(), 0, x, y, width, height, targetY);
	}

	private static boolean sweepY(int handle, int unused, int x, int y, int w, int h, int extra) {
		if (handle == -1) {
			return false;
		} else {
			int left = x - (w >> 1);
			int top = y - h;
			int bottom = extra - h;
			int leftTile = left >> 10;
			int rightTile = left + w >> 10;
			int step;
			int from;
			int to;
			int tileCheck;
			int adjust;
			if (bottom < top) {
				step = -1;
				from = (top >> 10) - 1;
				to = (bottom >> 10) - 1;
				tileCheck = 12;
				adjust = h + 1024;
			} else {
				step = 1;
				from = (top + h >> 10) + 1;
				to = (bottom + h >> 10) + 1;
				tileCheck = 3;
				adjust = -(1024 / tileSize);
			}

			while (true) {
				if (step <= 0 || from >= to) {
					if (step >= 0 || from <= to) {
						return false;
					}
				}

				if (findTileHit(leftTile, from, rightTile, from, tileCheck)) {
					// hitY held the hit row; moving up puts the top flush under that tile, moving
					// down puts the bottom 1024 / tileSize units above it. Cells whose flags carry
					// 32 land half a tile (512) lower.
					hitY = (hitY << 10) + adjust;
					if ((hitFlags & 32) != 0) {
						hitY += 512;
					}

					return true;
				}

				from += step;
			}
		}
	}

	/**
	 * Scans an inclusive rectangle of cells row by row and stops at the first cell whose attribute
	 * byte contains every bit of flagMask. On a hit it leaves the tile column, row and flags in
	 * attackCooldown, hitY and hitFlags, which the sweeps then turn into world units.
	 */
	private static boolean findTileHit(int startCol, int startRow, int endCol, int endRow, int flagMask) {
		int index = startRow * fillMax + startCol;
		int span = endCol - startCol + 1;

		while (startRow <= endRow) {
			while (startCol <= endCol) {
				// Cells outside the map are skipped, not treated as solid. A column past the right
				// edge still lands on a valid index in the next row.
				if (index >= 0 && index < recordData.length) {
					// Masking with 127 drops the mirror bit, so a mirrored cell has the same
					// attributes as its plain one.
					int type = recordData[index] & 127;
					if ((tileAttrs[type] & flagMask) == flagMask) {
						attackCooldown = startCol;
						hitY = startRow;
						hitFlags = tileAttrs[type];
						return true;
					}
				}

				++startCol;
				++index;
			}

			startCol -= span;
			++startRow;
			index += fillMax - span;
		}

		return false;
	}

	private static void unloadMap() {
		recordData = null;
		tileAttrs = null;
		fontData = null;
		rawData = null;
		loadedMapIndex = -1;
		System.gc();
	}

	private static void unloadTiles() {
		tileImages = null;
		loadedTilesIndex = -1;
		System.gc();
	}

	private static int activateItem(int index) {
		return activateMenuItem(index);
	}

	private static int activateItemAlt(int index) {
		return activateMenuItem(index);
	}

	private static int activateMenuItem(int index) {
		// Only indices below 10 play a sound; menuActions must have at least that many entries.
		if (index < 10) {
			playSoundIfEnabled(menuActions[index], false);
			inputBlocked = true;
			return 0;
		} else {
			return -1;
		}
	}

	private static int runAction(int index) {
		playTrack(index);
		return 0;
	}

	private static boolean isBlocked() {
		return inputBlocked;
	}

	private static boolean isDisabled() {
		return false;
	}

	private static void resetInput() {
		stopSound();
		inputBlocked = false;
	}

	private static void clearInput() {
		stopSound();
		inputBlocked = false;
	}

	private static void setMenu(String[] items, String title) {
		confirmed = true;
		labels = items;
		languageIndex = 0;
		// A null or empty title shows no title line; otherwise it is shown as "- title -".
		if (title != null && !title.equals("")) {
			menuTitleChars = (title = "- " + title + " -").toCharArray();
		} else {
			menuTitleChars = null;
		}

		// spriteArgA is the number of rows shown at once; menuScroll stays between 0 and
		// labels.length - spriteArgA.
		spriteArgA = getVisibleRows(title, labels, activeWidget != null);
	}

	private static void setMenuWithSelect(String[] items, String title, boolean selectFirst) {
		setMenu(items, title);
		if (selectFirst) {
			setMenuIndex(1);
		}

	}

	private static String getSelectedItem() {
		// Clearing confirmed stops updateMenu and paintMenu until setMenu is called again.
		confirmed = false;
		String item;
		return item = labels[languageIndex];
	}

	private static void setMenuIndex(int delta) {
		// Takes an absolute index, not a step. Adding the length first wraps -1 to the last entry;
		// labels must not be empty.
		languageIndex = (delta + labels.length) % labels.length;
	}

	private static void updateMenu() {
		++blinkTimer;
		// The blink counter cycles through 31 values, 0 to 30.
		if (blinkTimer > 30) {
			blinkTimer = 0;
		}

		if (!confirmed) {
			return;
		} else {
			boolean keyUp = isKeyDown(256);
			boolean keyDown = isKeyDown(128);
			boolean keyLeft = isKeyDown(64);
			boolean keyRight = isKeyDown(32);
			switch (assignedUnit) {
			case 28:
			case 29:
				// Units 28 and 29 stop at both ends instead of wrapping, and move the scroll
				// window along with the selection.
				if (keyUp && languageIndex > 0) {
					setMenuIndex(languageIndex - 1);
					if (menuScroll > 0) {
						--menuScroll;
						return;
					}
					return;
				}

				if (!keyDown || languageIndex >= labels.length - 1) {
					return;
				}

				setMenuIndex(languageIndex + 1);
				if (menuScroll < labels.length - spriteArgA) {
					++menuScroll;
					return;
				}
				return;
			case 40:
				if (keyLeft) {
					--selectedOption;
					// The option cycles through 0 to extraSpacing, and every change rebuilds the
					// menu text.
					if (selectedOption < 0) {
						selectedOption = extraSpacing;
					}
				} else if (keyRight) {
					++selectedOption;
					if (selectedOption > extraSpacing) {
						selectedOption = 0;
					}
				}

				if (!keyLeft && !keyRight) {
					return;
				}

				int arrowWidth = 0;
				if (arrowSprites != null) {
					arrowWidth = arrowSprites[0].getWidth();
				} else if (arrowSprite != null) {
					arrowWidth = arrowSprite.getWidth();
				}

				showMenu(wrapText(getLabel(570360226 + selectedOption), screenWidth - (arrowWidth << 1)),
						getLabel(570360431));
				return;
			default:
				if (keyUp) {
					setMenuIndex(languageIndex - 1);
					// Wrapping from the top to the last entry scrolls the window to the end;
					// wrapping down to the first entry resets it to 0.
					if (languageIndex >= labels.length - 1) {
						menuScroll = labels.length - spriteArgA;
						return;
					}
					if (menuScroll > 0) {
						--menuScroll;
						return;
					}
					return;
				}

				if (keyDown) {
					setMenuIndex(languageIndex + 1);
					if (languageIndex > 0) {
						if (menuScroll < labels.length - spriteArgA) {
							++menuScroll;
							return;
						}
					} else {
						menuScroll = 0;
					}
				}
			}

		}
	}

	private static void paintMenu(Graphics graphics) {
		if (!confirmed) {
			return;
		} else {
			fillScreen(graphics, 0);
			int unused = 0;
			int y;
			if (highlightWidget != null) {
				highlightWidget.drawAt(graphics, screenWidth >> 1, 5, 17);
				y = 5 + (highlightWidget.getHeight() + (getFontHeight() << 1));
			} else {
				y = (screenHeight >> 1) - (getFontHeight() * labels.length >> 1);
			}

			int centerX = screenWidth >> 1;
			if (menuTitleChars != null) {
				drawChars(graphics, menuTitleChars, centerX, y - 2, 17);
				y += getFontHeight() << 1;
			}

			switch (assignedUnit) {
			case 28:
			case 29:
				if (arrowSprite != null && labels.length > 1 && menuScroll > 0) {
					arrowSprite.drawFrame(graphics, screenWidth >> 1,
							y - arrowSprite.getHeight() - 2 - buildRate % 2, 17, 3);
				}

				for (int i = menuScroll; i < menuScroll + spriteArgA; ++i) {
					drawString(graphics, labels[i], centerX, y, 17);
					y += getFontHeight();
				}

				if (arrowSprite != null && labels.length > 1 && menuScroll < labels.length - spriteArgA) {
					// buildRate % 2 bobs the arrow by one pixel.
					arrowSprite.drawAt(graphics, screenWidth >> 1, y + 2 + buildRate % 2, 17);
					return;
				}
				break;
			case 40:
				int rowY;
				if (screenHeight > 220) {
					rowY = y + (getFontHeight() << 2);
				} else if (screenHeight < 160) {
					rowY = y + getFontHeight();
				} else {
					rowY = y + (getFontHeight() << 1);
				}

				if (arrowSprites != null) {
					drawPanelButton(graphics, arrowSprites[0].getWidth() >> 1, rowY, true);
					drawPanelButton(graphics, screenWidth - arrowSprites[0].getWidth() - (arrowSprites[0].getWidth() >> 1),
							rowY, false);
				} else if (arrowSprite != null) {
					arrowSprite.drawFrame(graphics, arrowSprite.getWidth(), rowY, 20, 5);
					arrowSprite.drawFrame(graphics, screenWidth - (arrowSprite.getWidth() << 1), rowY, 20, 6);
				}

				for (int i = 0; i < labels.length; ++i) {
					drawString(graphics, labels[i], centerX, rowY, 17);
					rowY += getFontHeight();
				}

				return;
			default:
				if (arrowSprite != null && labels.length > 1) {
					arrowSprite.drawFrame(graphics, screenWidth >> 1,
							y - arrowSprite.getHeight() - 2 - buildRate % 2, 17, 3);
				}

				if (activeWidget != null) {
					for (int i = menuScroll; i < menuScroll + spriteArgA; ++i) {
						if (i == languageIndex) {
							drawIndicator(graphics, activeWidget.getWidth(), y);
						}

						// blinks this one entry off for part of every cycle
						currentItem = labels[i];
						// The entry is hidden while blinkTimer is 24 to 30, 7 of every 31 updates.
						if (hasExtras && assignedUnit == 22 && blinkTimer > 23 && currentItem == getLabel(570360406)) {
							currentItem = " ";
						}

						drawString(graphics, currentItem, centerX, y, 17);
						// Entries are spaced one and a half font heights apart; the last one
						// advances only one.
						if (i < menuScroll + spriteArgA - 1) {
							y += getFontHeight() + (getFontHeight() >> 1) + 0;
						} else {
							y += getFontHeight();
						}
					}
				} else {
					for (int i = menuScroll; i < menuScroll + spriteArgA; ++i) {
						if (i == languageIndex) {
							graphics.setColor(487052);
							graphics.fillRect(0, y, screenWidth, getFontHeight());
						}

						drawString(graphics, labels[i], centerX, y, 17);
						y += getFontHeight();
					}
				}

				if (arrowSprite != null && labels.length > 1) {
					arrowSprite.drawAt(graphics, screenWidth >> 1, y + 2 + buildRate % 2, 17);
					return;
				}

				return;
			}

		}
	}
}
