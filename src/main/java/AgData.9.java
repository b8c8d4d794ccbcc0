import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class AgData {
	public static Screen screen;
	public static Game_KNIGHT midlet;

	public static Thread[] threads = new Thread[6];

	public static boolean paused2 = false;
	public static int screenHeight;
	public static int screenWidth;
	private static int cachedValue;
	private static int drawY;
	private static int centerX;
	private static int slideWidth;
	private static int segmentId;
	private static int homeX;
	private static int homeY;
	private static int cooldown;
	private static int laneDepth;
	private static int sequenceDelay;
	public static String statusText;
	public static int offsetX;
	public static int offsetY;
	public static int cameraX;
	public static int cameraY;
	public static int currentLevel;
	public static boolean dirty2;
	public static Sprite activeWidget;
	public static int buildRate;
	public static Sprite[] arrowSprites;
	public static Sprite arrowSprite;
	public static int progress;
	public static String headline;
	public static String fallbackUrl;
	public static boolean hasExtras;
	public static boolean fullscreen;
	public static boolean dragging = false;
	public static String aboutText;
	public static String currentText;
	public static boolean firstPaint = true;
	public static int nodeCount;
	public static int foundIndex;
	public static short[] buckets;
	public static int cursorX2;
	public static int cursorY2;
	public static short[] spriteFrames;
	public static int extraSpacing = 0;
	public static short[] animData;
	public static int selectedOption;
	public static short[] pairB;
	public static int pageIndex;
	public static short[] codes;

	public static int effectMode = 0;
	public static int scoreValue;
	public static int coinCount = 0;
	public static int bonusPoints;
	public static int energy;
	public static int baseX;
	public static int baseY;
	public static int lastDrawX;
	public static int playerIndex;
	public static Hashtable stringTable;
	private static Sprite currentSprite;
	private static Sprite displaySprite;
	public static boolean commandPending;
	private static String[] menuLabels;
	public static int pendingAction = -1;
	public static boolean inputLocked = false;
	public static boolean cacheLoaded = false;
	public static boolean soundOn = true;
	private static Sprite[] sequence;
	private static short[] shortTableA;
	private static short[] shortTableB;
	private static byte[] glyphLeft;
	private static byte[] extraGlyphWidth;
	public static int boardLeft;
	public static char[] textBuffer;
	public static Sprite cursorSprite;
	public static int lastSavedIndex;
	public static int lastSavedSlot;
	public static boolean cacheMissing;
	public static boolean forceReload;
	public static byte[] recordData;
	public static byte[] fontData;
	public static int loadedMapIndex = -1;
	public static int loadedTilesIndex = -1;
	public static boolean confirmed = false;
	
	public static int languageIndex;

	public static long lastTimestamp = 0;

	public static boolean paused;
	public static Hashtable labelCache = new Hashtable();

	public static String[] languageNames;
	public static String[] mainMenuItems;

	public static int aggregateIndex;


	public static boolean debugLog = false;
	public static Sprite[] buttons;
	private static String exitUrl;

	public static int[] columnWidths;
	public static short[][] frameTable;
	public static short[] archetypeCount;
	public static boolean[][] collisionMap;
	public static int cursorMode;
	public static boolean exitRequested;
	public static int actionType;
	public static int animY;
	public static int animW;
	public static int animH;
	public static int activeStage;
	public static int activeMode;
	public static TileLayer[] actors;
	public static int command;
	public static byte[] commandBuffer = new byte[60];
	private static boolean commandDirty;
	public static int assignedUnit = 2;
	public static int prevState = 0;
	public static boolean isLoggedIn;
	public static String currentLabel;
	private static Vector menuItems;
	private static String[] optionLabels;
	private static String[] aboutLabels;
	private static String[] exitLabels;
	private static String[] choiceLabels;

	private static int getDepth() {
		return command;
	}

	/**
	 * Runs only when there is a command to replay and worker 4 is idle. forceReload and the
	 * suspend are set before the worker starts.
	 */
	private static void openOverlay() {
		if (command > 0 && threads[4] == null) {
			forceReload = true;
			setSuspended(true);
			startWorker(4, null);
		}
	}

	/**
	 * The first call only unloads a map or tile set that differs from the saved one and marks the
	 * command buffer dirty; each later call replays and drops the newest command pair. Popping
	 * pair 0 resets the state. Both paths always leave the game unsuspended with forceReload
	 * cleared.
	 */
	public static void goBack() {
		if (!commandDirty) {
			if (!cacheMissing && lastSavedIndex != loadedMapIndex) {
				unloadMap();
			}
			if (!cacheMissing && lastSavedSlot != loadedTilesIndex) {
				unloadTiles();
			}
			System.gc();
			commandDirty = true;
		} else if (command > 0) {
			// commands are stored as byte pairs
			int i1 = command - 1 << 1;
			applyCommand(commandBuffer[i1], commandBuffer[i1 + 1]);
			System.gc();
			if (i1 == 0) {
				resetState();
			}
			command--;
		}
		setSuspended(false);
		forceReload = false;
	}

	/**
	 * Returns early only if both stage and mode are unchanged. activeMode is stored even when the
	 * hit test fails and the stage is cleared to -1. Modes outside 0..3 leave cursorMode at 0.
	 */
	private static void setScreen(int screen, int mode) {
		if (activeStage == screen && mode == activeMode) {
			return;
		}
		activeMode = mode;
		TileLayer ld = getStage(screen);
		cursorMode = 0;
		switch (mode) {
		case 0:
			cursorMode = 1;
			break;
		case 1:
			cursorMode = 0;
			break;
		case 2:
			cursorMode = 3;
			break;
		case 3:
			cursorMode = 4;
			break;
		default:
			break;
		}
		if (ld.hitTest()) {
			activeStage = screen;
		} else {
			activeStage = -1;
			actionType = 0;
			animY = 0;
			animW = 0;
			animH = 0;
		}
	}

	/**
	 * Stage numbers are 1-based: stage 1 is actors[0], and 0 is out of range.
	 */
	private static final TileLayer getStage(int index) {
		return actors[index - 1];
	}

	/**
	 * States of 100 and above go straight to the game messages and skip the menu and axis setup.
	 * For lower states, the old state is kept in prevState so Back can return to it. The case may
	 * replace state, for example 6 becomes 9 and 14 becomes 21, and the replaced value is what
	 * gets stored.
	 */
	private static void changeState(int state) {
		int i1 = 0;
		if (state >= 100) {
			assignedUnit = state;
			showMessageLines(state);
			return;
		}
		if (assignedUnit != prevState) {
			prevState = assignedUnit;
		}
		switch (state) {
		case 4:
			setMenu(mainMenuItems, null);
			i1 = 1;
			break;
		case 6:
			if (!dragging) {
				currentLabel = getButtonLabel(570360436);
				String text2 = currentLabel;
				setMenuWithSelect(choiceLabels, text2, true);
				i1 = 1;
			} else {
				soundOn = false;
				initLayout();
				confirmed = false;
				state = 9;
			}
			break;
		case 9:
			initLayout();
			playSound(184549650, false);
			break;
		case 10:
			segmentId = 0;
			cachedValue = homeX;
			drawY = homeY;
			scheduleTimer(1, 250);
			break;
		case 11:
			displaySprite = currentSprite;
			startTimer(1, 800);
			break;
		case 12:
			startWorker(0, null);
			break;
		case 13:
			segmentId = 0;
			startTimer(1, 1000);
			break;
		case 14: {
			sequenceDelay = 3000;
			// The last entry of sequence is never shown as a slide. With three entries, calls show
			// 0 and 1, and the third call ends the sequence and moves to state 21.
			int i3 = sequence.length - 1;
			if (laneDepth < i3) {
				displaySprite = sequence[laneDepth];
				laneDepth++;
			} else {
				displaySprite = null;
				sequence = null;
				laneDepth = 0;
				firstPaint = true;
				state = 21;
			}
			break;
		}
		case 16:
			currentLabel = getButtonLabel(570360459);
			setMenuWithSelect(choiceLabels, currentLabel, true);
			i1 = 3;
			break;
		case 17:
			if (fullscreen) {
				currentLabel = getButtonLabel(570360432);
				setMenuWithSelect(choiceLabels, currentLabel, true);
				i1 = 3;
			}
			break;
		case 18:
			currentLabel = getButtonLabel(570360455);
			setMenuWithSelect(choiceLabels, currentLabel, true);
			i1 = 3;
			break;
		case 22: {
			menuItems = new Vector(20);
			if (dirty2) {
				menuItems.addElement(getButtonLabel(570360402));
			}
			boolean panelOpen = isPanelOpen();
			String text4;
			if (dirty2) {
				text4 = getButtonLabel(570360408);
				menuItems.addElement(text4);
			} else if (panelOpen) {
				text4 = getButtonLabel(570360457);
				menuItems.addElement(text4);
			} else {
				text4 = getButtonLabel(570360395);
				menuItems.addElement(text4);
			}
			if (hasExtras) {
				text4 = getButtonLabel(570360406);
				menuItems.addElement(text4);
			}
			if (!dragging) {
				text4 = getButtonLabel(570360442);
				menuItems.addElement(text4);
			}
			text4 = getButtonLabel(570360396);
			menuItems.addElement(text4);
			text4 = getButtonLabel(570360403);
			menuItems.addElement(text4);
			text4 = getButtonLabel(570360426);
			menuItems.addElement(text4);
			menuLabels = vectorToArray(menuItems);
			setMenu(menuLabels, null);
			i1 = 1;
			break;
		}
		case 27:
			setMenu(buildOptionLabels(), getButtonLabel(570360442));
			i1 = 3;
			break;
		case 28: {
			String[] s2 = wrapLines(getButtonLabel(570360423), screenWidth - 20);
			setMessageBox(s2, getButtonLabel(570360396));
			i1 = 2;
			break;
		}
		case 29: {
			String[] lines = wrapLines(aboutText, screenWidth - 20);
			setMessageBox(lines, getButtonLabel(570360403));
			i1 = 2;
			break;
		}
		case 32: {
			menuItems = new Vector(5);
			String text18 = getButtonLabel(570360453);
			menuItems.addElement(text18);
			text18 = getButtonLabel(570360394);
			menuItems.addElement(text18);
			text18 = getButtonLabel(570360396);
			menuItems.addElement(text18);
			if (!dragging) {
				text18 = getButtonLabel(570360442);
				menuItems.addElement(text18);
			}
			text18 = getButtonLabel(570360456);
			menuItems.addElement(text18);
			optionLabels = vectorToArray(menuItems);
			setMenu(optionLabels, null);
			i1 = 1;
			break;
		}
		case 34:
			if (dirty2) {
				openChoice(3);
			}
			break;
		case 40: {
			// The option shown is taken from extraSpacing, and the text is wrapped to leave room
			// for one arrow on each side.
			selectedOption = extraSpacing;
			int i18 = 0;
			if (arrowSprites != null) {
				i18 = arrowSprites[0].getWidth();
			} else if (arrowSprite != null) {
				i18 = arrowSprite.getWidth();
			}
			// the message text ids follow each other, one per option
			String[] lines = wrapLines(getButtonLabel(570360226 + selectedOption), screenWidth - (i18 << 1));
			setMessageBox(lines, getButtonLabel(570360431));
			i1 = 3;
			break;
		}
		case 41:
			currentLabel = getButtonLabel(570360439);
			setMenuWithSelect(choiceLabels, currentLabel, true);
			i1 = 3;
			break;
		case 45:
			if (dirty2) {
				openChoice(4);
			}
			break;
		case 46: {
			menuItems = new Vector(5);
			String text11 = getButtonLabel(570360394);
			menuItems.addElement(text11);
			text11 = getButtonLabel(570360456);
			menuItems.addElement(text11);
			aboutLabels = vectorToArray(menuItems);
			currentLabel = getButtonLabel(570360414);
			setMenuWithSelect(aboutLabels, currentLabel, true);
			i1 = 3;
			break;
		}
		case 47:
			menuItems = new Vector(2);
			menuItems.addElement(getButtonLabel(570360413));
			menuItems.addElement(getButtonLabel(570360419));
			exitLabels = vectorToArray(menuItems);
			setMenu(exitLabels, getButtonLabel(0));
			i1 = 1;
			break;
		default:
			break;
		}
		
		// i1 stays 0 for states that open no menu or box.
		updateDpadAxes(i1);
		assignedUnit = state;
	}

	/**
	 * currentSprite must be set. The intro plays two cropped frames, 43 and 57 pixels wide, then
	 * the full image, centred with a vertical margin of slideWidth.
	 */
	private static void initLayout() {
		int height = currentSprite.getHeight();
		sequence = new Sprite[3];
		sequence[0] = new Sprite(currentSprite, 0, 0, 43, height);
		sequence[1] = new Sprite(currentSprite, 0, 0, 57, height);
		sequence[2] = currentSprite;
		segmentId = 0;
		// + binds before >>, so this is half of screenWidth plus the sprite width. With 240 and
		// 100 that gives 170, and homeX is 70.
		centerX = screenWidth + currentSprite.getWidth() >> 1;
		slideWidth = (screenHeight - height) / 2;
		homeX = (screenWidth - currentSprite.getWidth()) / 2;
		homeY = slideWidth;
	}

	private static void update(int delta) {
		int boardFlag = boardLeft != 0 ? 1 : 0;
		int pressFlag = !isKeyDown(16777216) && !isKeyDown(4194304) ? 0 : 1;
		boolean releaseFlag = isKeyDown(2097152);
		int nextState = 0;
		// While cooldown is above zero it just counts down. Once it reaches zero, buildRate grows
		// on every call while progress stays in 1..99; otherwise cooldown is reset to 2, so it
		// grows on every third call.
		if (cooldown <= 0) {
			if (progress <= 0 || progress > 99) {
				cooldown = 2;
			}
			buildRate++;
		} else {
			cooldown--;
		}
		if (pressFlag != 0 && assignedUnit == 6) {
			isLoggedIn = getButtonLabel(570360413).equals(getSelectedItem());
			if (isLoggedIn) {
				soundOn = true;
			} else {
				soundOn = false;
			}
			saveSettings();
			nextState = 9;
		}
		// Reset every frame, so any state that does not move the sprite draws it at its home
		// position. The stripes of state 13 rely on this to line up with the sprite.
		cachedValue = homeX;
		drawY = homeY;
		// leaving through stateSwitch skips the main menu selection handling below
		stateSwitch: {
			switch (assignedUnit) {
			// This assigns the state directly, bypassing changeState, so prevState and the axes
			// stay as they are.
			case 2:
				assignedUnit = 3;
				break stateSwitch;
			case 3: {
				prepareCache();
				readConfig(false);
				setSize(((Displayable) screen).getWidth(),
						((Displayable) screen).getHeight());
				loadSettings();
				setFont(Font.getDefaultFont(), 16777215, 0);
				setupDefaults();
				activeWidget = new Sprite(loadResource(33555062));
				int[] iResources = readIntArray(621347395);
				arrowSprites = new Sprite[3];
				for (int index = 0; index < 3; index++) {
					arrowSprites[index] = new Sprite(loadResource(iResources[index]));
				}
				arrowSprite = new Sprite(loadResource(33555086));
				if (isFontLoaded() && aggregateIndex == -1) {
					nextState = 4;
					break stateSwitch;
				}
				setTrack(readIntArray(621347394));
				nextState = 5;
				break stateSwitch;
			}
			case 4:
				if (pressFlag != 0) {
					selectLanguage(languageNames[languageIndex]);
					setTrack(readIntArray(621347394));
					nextState = 5;
				}
				break stateSwitch;
			case 5:
				advanceLoad();
				nextState = 6;
				break stateSwitch;
			case 9:
				// Capping the step at 200 ms keeps one long frame from skipping most of the 1500
				// ms intro.
				segmentId += Math.min(delta, 200);
				if (boardFlag != 0) {
					nextState = 12;
				} else if (segmentId > 1500) {
					nextState = 10;
				} else {
					// bounce runs from -250 to 249, and 62500 is 250 squared, so drawY falls from
					// slideWidth to 0 and back every 500 ms. At segmentId 0, drawY is slideWidth;
					// at 250 it is 0.
					int bounce = segmentId % 500 - 250;
					drawY = slideWidth * (bounce * bounce) / 62500;
					// Slides in from the right edge toward the home column. With screenWidth 240
					// and a sprite 100 wide, centerX is 170, so x goes from 240 down to 70, which
					// equals homeX.
					cachedValue = screenWidth
							- centerX
							+ ((centerX * (1500 - segmentId)
									/ 1500));
					displaySprite = sequence[0];
				}
				break stateSwitch;
			case 10:
				if (boardFlag != 0) {
					nextState = 12;
				} else {
					if (tickTimer(1, delta)) {
						segmentId++;
					}
					if (segmentId < sequence.length) {
						displaySprite = sequence[segmentId];
					} else {
						nextState = 11;
					}
				}
				break stateSwitch;
			case 11:
				if (boardFlag != 0 || tickTimer(1, delta)) {
					nextState = 12;
				}
				break stateSwitch;
			// Waits until the worker started by changeState(12) has cleared its slot.
			case 12:
				if (threads[0] == null) {
					nextState = 13;
				}
				break stateSwitch;
			case 13:
				if (boardFlag != 0 || tickTimer(1, delta)) {
					currentSprite = null;
					nextState = 14;
				} else {
					segmentId += delta;
				}
				break stateSwitch;
			// The first pass starts timer 0. When it runs out, or the key is pressed,
			// changeState(14) is entered again and advances to the next slide.
			case 14:
				if (!isTimerActive(0)) {
					startTimer(0, sequenceDelay);
				} else if (tickTimer(0, delta) || isKeyDown(16777216)) {
					nextState = 14;
				}
				break stateSwitch;
			case 16:
			case 18:
			case 41:
				if (pressFlag != 0) {
					isLoggedIn = getButtonLabel(570360413).equals(getSelectedItem());
					if (isLoggedIn) {
						if (assignedUnit == 16) {
							stopSound();
							nextState = 39;
						} else {
							if (assignedUnit == 41) {
								showMessage(7);
								nextState = 101;
							} else {
								// showMessage(2) itself switches to state 21, so nextState stays 0
								// here.
								if (assignedUnit == 18) {
									showMessage(2);
								}
							}
						}
					} else {
						nextState = prevState;
					}
					
				}  
				// Back always wins over a selection made in the same frame.
				if (releaseFlag) {
					nextState = prevState;
				}
				break stateSwitch;
			case 17:
				if (fullscreen) {
					if (pressFlag != 0) {
						isLoggedIn = getButtonLabel(570360413).equals(getSelectedItem());
						if (isLoggedIn) {
							// Deletes record stores 0 to 3 and then reloads settings from what
							// remains.
							for (int slot = 0; slot < 4; slot++) {
								deleteRecordStore(slot);
							}
							loadSettings();
						}
						selectedOption = 0;
						resetSelection();
						showMessage(2);
					}
					if (releaseFlag) {
						nextState = 22;
					}
				}
				break stateSwitch;
			case 21:
				nextState = 100;
				showMessageLines(100);
				break stateSwitch;
			// States 22 and 47 use a plain break, which leaves only the switch, so they fall
			// through to the menu selection handling below. Only state 22 is acted on there.
			case 22:
				break;
			case 27:
				if (pressFlag != 0) {
					String text = getSelectedItem();
					int row = 0;
					if (text.startsWith(getButtonLabel(570360460))) {
						toggleOption(0);
					} else if (text.startsWith(getButtonLabel(570360464))) {
						toggleOption(1);
						row = 1;
					} else if (fullscreen && text.startsWith(getButtonLabel(570360458))) {
						nextState = 17;
					}
					setMenu(buildOptionLabels(), getButtonLabel(570360442));
					// Keeps the cursor on the toggled row. Any other item puts it back on row 0.
					setMenuSelection(row);
				}
				if (releaseFlag) {
					saveSettings();
					nextState = prevState;
				}
				break stateSwitch;
			case 28:
			case 29:
				if (releaseFlag) {
					nextState = prevState;
				}
				break stateSwitch;
			case 30:
				nextState = 101;
				showMessage(4);
				break stateSwitch;
			case 32:
				if (pressFlag != 0) {
					String text = getSelectedItem();
					if (text.equals(getButtonLabel(570360394))) {
						nextState = 41;
					} else if (text.equals(getButtonLabel(570360396))) {
						nextState = 28;
					} else if (text.equals(getButtonLabel(570360442))) {
						nextState = 27;
					} else if (text.equals(getButtonLabel(570360456))) {
						nextState = 18;
					} else {
						showMessage(6);
						nextState = 101;
					}
				}
				clearPendingKeys();
				break stateSwitch;
			case 34:
			case 43:
			case 45:
				if (dirty2) {
					refreshSprites();
				}
				break stateSwitch;
			case 35:
				if (dirty2) {
					Screen.openLink(midlet, statusText);
					showMessage(2);
				}
				break stateSwitch;
			case 37:
				if (hasExtras) {
					Screen.openLink(midlet, fallbackUrl);
					nextState = 22;
				}
				break stateSwitch;
			case 40:
				if (pressFlag != 0) {
					confirmed = false;
					showMessage(5);
					nextState = 101;
				}
				if (releaseFlag) {
					nextState = prevState;
				}
				break stateSwitch;
			case 46:
				if (pressFlag != 0) {
					if (getSelectedItem().equals(getButtonLabel(570360456))) {
						nextState = 18;
					} else {
						nextState = 41;
					}
				}
				if (releaseFlag) {
					nextState = 18;
				}
				break stateSwitch;
			case 47:
				if (pressFlag != 0) {
					if (getSelectedItem().equals(getButtonLabel(570360413))) {
						Screen.openLink(midlet, exitUrl);
						break;
					}
					if (getSelectedItem().equals(getButtonLabel(570360419))) {
						nextState = 22;
					}
				}
				break;
			default:
				break stateSwitch;
			}
			if (pressFlag != 0) {
				String text = getSelectedItem();
				switch (assignedUnit) {
				case 22:
					if (text.equals(getButtonLabel(570360395))) {
						nextState = 30;
						break;
					}
					if (text.equals(getButtonLabel(570360457))) {
						nextState = 40;
						break;
					}
					if (text.equals(getButtonLabel(570360442))) {
						nextState = 27;
						break;
					}
					if (text.equals(getButtonLabel(570360396))) {
						nextState = 28;
						break;
					}
					if (text.equals(getButtonLabel(570360403))) {
						nextState = 29;
						break;
					}
					if (text.equals(getButtonLabel(570360406))) {
						nextState = 37;
						break;
					}
					if (text.equals(getButtonLabel(570360426))) {
						nextState = 16;
						break;
					}
					if (dirty2) {
						if (text.equals(getButtonLabel(570360402))) {
							nextState = 35;
							break;
						}
						if (text.equals(getButtonLabel(570360408))) {
							nextState = 34;
						}
					}
					break;
				default:
					break;
				}
			}
		}
		// In game states, this result replaces any nextState chosen above.
		if (assignedUnit >= 100) {
			nextState = computeNextState(delta);
		}
		// 0 means stay in the current state.
		if (nextState != 0) {
			changeState(nextState);
		}
		handleKeys(delta);
		updateMenu();
	}

	/**
	 * This always returns 100, so callers can use it as the next state. Codes 1 to 3 clear
	 * pendingAction directly, and 4 to 7 clear it through showPrompt.
	 */
	private static int showMessage(int code) {
		switch (code) {
		case 1:
			pendingAction = -1;
			break;
		case 2:
			pendingAction = -1;
			resetProgress();
			// Ensures a node with id 0 exists before the game starts.
			int slot = findNodeSlot(0);
			if (slot == -1) {
				acquireSlot(SpritePool.acquire(0, 0, 0));
			}
			changeState(21);
			optionLabels = null;
			break;
		case 3:
			pendingAction = -1;
			setNodeValue(getNodeData(findNodeSlot(102)), 464);
			break;
		case 4:
			showPrompt(102, 461);
			menuLabels = null;
			break;
		case 5:
			showPrompt(102, 462);
			menuLabels = null;
			break;
		case 6:
			showPrompt(102, 523);
			break;
		case 7:
			showPrompt(102, 473);
			break;
		default:
			break;
		}
		return 100;
	}

	/**
	 * A missing node (slot -1) is skipped, so only pendingAction is reset.
	 */
	private static void showPrompt(int i, int i4) {
		showMessage(1);
		int slot = findNodeSlot(i);
		if (slot != -1) {
			setNodeValue(getNodeData(slot), i4);
		}
		pendingAction = -1;
	}

	private static void paint2(Graphics g) {
		// Game states draw no dialog.
		if (assignedUnit >= 100) {
			paintGame(g);
		} else {
			switch (assignedUnit) {
			case 2:
			case 3:
			case 5:
				if (assignedUnit == 3) {
					openTextBox(0);
				}
				setClipToScreen(g);
				fillScreen(g, 0);
				g.setColor(0xffffff);
				g.drawString("...", screenWidth / 2, screenHeight / 2, 0x11);
				break;
			case 9:
			case 10:
			case 11: {
				firstPaint = true;
				if (displaySprite != null) {
					displaySprite.paint(g, cachedValue, drawY);
				}
				break;
			}
			case 12:
				firstPaint = true;
				currentSprite.paint(g, homeX, homeY);
				if (activeWidget != null) {
					int barL = 0;
					int barTop = screenHeight
							- (getFontHeight() << 1);
					// 0x14 anchors top-left, so the headline ends 5 pixels from the right edge.
					// The bar fill scales with progress: with barW 200 and progress 50,
					// (200-4)*50/100 = 98 pixels.
					int barW = screenWidth - activeWidget.getWidth() - measureString(headline) - 5;
					int barH = activeWidget.getHeight() >> 1;
					drawString(g, headline, screenWidth - measureString(headline) - 5, barTop
							- (getFontHeight() >> 1), 0x14);
					g.setColor(0x76e8c);
					g.fillRect(0, barTop - 2, (barW - 4) * progress / 100, barH - 2);
					drawIndicator(g, 0 + (barW - 4) * progress / 100 - (activeWidget.getWidth() >> 1),
							barTop - (activeWidget.getHeight() >> 1));
				} else {
						int midX = screenWidth >> 1;
						int i8 = ((homeY + currentSprite.getHeight()) + getFontHeight()) + 10;
						int barW = currentSprite.getWidth();
						int barL = 0;
						drawString(g, headline, midX, i8, 0x11);
						int barL1 = midX - (barW >> 1);
						int barTop = i8 + (getFontHeight() + 1);
						g.setColor(0xf2b700);
						g.drawRect(barL1, barTop, barW - 1, 9);
						g.fillRect(barL1 + 2, barTop + 2, (barW - 4) * progress / 100, 6);

				}
				
				break;
			case 13: {
				firstPaint = true;
				g.setColor(0);
				currentSprite.paint(g, homeX, homeY);
				// the stripes thicken as the transition time passes
				int lineCount = (((currentSprite.getHeight() * segmentId) * 4) / 1000 / 10) / 3 + 1;
				// Ten stripes start at each tenth of the sprite height.
				for (int stripe = 0; stripe < 10; stripe++) {
					int iW = currentSprite.getWidth();
					int stripeY = drawY
							+ ((currentSprite.getHeight() * stripe) / 10);
					for (int line = 0; line < lineCount; line++) {
						g.drawLine(cachedValue, stripeY + line, cachedValue
								+ iW, stripeY + line);
					}
				}
				break;
			}
			case 14: {
				setClipToScreen(g);
				int i5;
				// The slide at foundIndex is drawn on black with its companion image at the
				// bottom; the others are drawn on white.
				if (laneDepth == foundIndex) {
					fillScreen(g, 0);
					i5 = (screenHeight - (displaySprite.getHeight() >> 1)) >> 1;
				} else {
					fillScreen(g, 0xffffff);
					i5 = screenHeight >> 1;
				}
				displaySprite.drawAnchored(g, screenWidth >> 1, i5
						- (displaySprite.getHeight() >> 1), 0x11);
				if (laneDepth == foundIndex
						&& sequence[foundIndex] != null) {
					sequence[foundIndex].drawAnchored(g, screenWidth >> 1,
							screenHeight
									- sequence[foundIndex].getHeight(), 0x11);
				}
				
				if ( (hasFallbackUrl() && laneDepth == foundIndex) ) {
					g.setColor(0xffffff);
					g.drawString(getButtonLabel(570360420), screenWidth >> 1, i5
							+ displaySprite.getHeight()
							+ (displaySprite.getHeight() >> 4) - 10, 0x11);
				}
				break;
			}
			default:
				break;
			}
			drawDialog(g);
		}
		// && binds tighter than || here, so state 34 shows the panel only when dirty2 is set,
		// while states 43 and 45 show it regardless.
		if (dirty2 && assignedUnit == 34 || assignedUnit == 45 || assignedUnit == 43) {
			paintPanel(g);
		} else {
			paintMenu(g);
		}
	}


	
}
