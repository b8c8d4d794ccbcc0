import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class AgData {
    public static MainCanvas canvas;
    public static Game_KNIGHT midlet;
    public static int activeCount = 0;
    public static Thread[] threads = new Thread[6];
    public static int threadIndex;
    public static Object[] pendingArgs;
    public static boolean active = true;
    public static boolean active2 = true;
    public static boolean paused2 = false;
    public static Display display;
    public static int screenHeight;
    public static int screenWidth;
    public static boolean dirty;
    public static Image background = null;
    public static String currentFile = null;
    private static long lastTickMillis;
    private static long lastFrameTime;
    private static long totalElapsed;
    private static boolean loading2;
    public static int elapsed = 0;
    public static Thread mainThread;
    public static Thread gameThread;
    public static String statusText;
    public static int offsetX;
    public static int offsetY;
    public static int currentLevel;
    public static int cameraY;
    public static int cameraX;
    public static boolean dirty2;
    public static int[] levelTable = { 1, 1, 3, 4, 7, 8, 9, 11, 12, 13, 15, 16, 17 };
    public static String fallbackUrl;
    public static boolean hasExtras;
    public static boolean fullscreen;
    public static boolean flushed = false;
    public static boolean dragging = false;
    public static boolean keyEnabled = true;
    public static int bestTime;
    public static String currentText;
    public static boolean firstPaint = true;
    public static short[] stringIndex;
    public static short[] stringLengths;
    public static byte[] stringBytes;
    public static int nodeCount;
    public static short[] headIndex;
    public static int linkCount;
    public static short[] nextLinks;
    public static int keyCount;
    public static short[] keys;
    public static short[] spriteFrames;
    public static short[] pairB;
    public static short[] frameDurations;
    public static short[] frameOffsetsX;
    public static short[] frameOffsetsY;
    public static short[] moduleX;
    public static short[] moduleY;
    public static short[] moduleWidth;
    public static short[] moduleHeight;
    public static int brake;
    public static int codeCount;
    public static short[] codes;
    public static int altCodeCount;
    public static byte[] flagBytes;
    public static short[] altCodes;
    public static short[] codeTargets;
    public static byte[] codeFlags;
    public static int coinCount = 0;
    public static int animationFrame;
    public static int animationTimer;
    public static int bonusPoints = 16;
    public static int energy = 0;
    public static int flags = 0;
    public static int lastTarget = 0;
    public static int hitCount = 0;
    public static int dragObject;
    public static int attackX;
    public static int collideX;
    public static int collideY;
    public static int loadTicks;
    public static int eventCount;
    public static int eventIndex;
    public static int playerIndex = -1;
    public static int[] tileIds;
    public static int[] aggregateIds;
    public static int pendingStage;
    public static int attackY;
    public static int dragX;
    public static int dragY;
    public static int targetX;
    public static int targetY;
    public static int spawnX;
    public static int spawnY;
    public static int viewWidth;
    public static int viewHeight;
    public static Image image;
    public static Graphics graphics;
    public static boolean imageReady = false;
    private static int currentSegment = -1;
    private static char[][] segmentTiles;
    private static int textLineIndex = 0;
    public static Hashtable imageCache;
    public static boolean cacheEnabled;
    public static int currentAggregate = -1;
    public static String traceText;
    private static String[] nameTable = null;
    private static int keyRepeat;
    public static boolean debugLog = false;
    public static boolean dialogOpen = false;
    public static boolean showCursor = true;
    public static boolean panelToggle = false;
    public static int scrollOffset;
    private static String[] helpLines;
    private static String[] aboutLines;
    private static int helpScroll;
    private static int aboutScroll;
    public static boolean vibrationOn = true;
    public static boolean musicOn = true;
    private static Player musicPlayer = null;
    private static Font font;
    private static int blinkTimer;
    private static Widget fontSprite;
    private static int cursorY;
    private static int boundTop;
    private static int boundBottom;
    private static int lineHeight;
    private static int[] glyphChars;
    private static int[] glyphIndices;
    private static short[] glyphX;
    private static short[] glyphY;
    private static byte[] glyphWidth;
    private static byte[] glyphHeight;
    private static byte[] glyphLeft;
    private static byte[] compressedData;
    private static byte[] glyphAdvance;
    private static byte[] extraGlyphIndex;
    private static byte[] extraGlyphWidth;
    public static Random random = new Random(System.currentTimeMillis());
    private static boolean[] timerActive = new boolean[5];
    private static int[] counts = new int[5];
    private static int[] timerReload = new int[5];
    public static int boardLeft;
    public static int boardTop;
    public static int boardWidth;
    public static int boardHeight;
    public static int cellSize;
    public static int actionKeyCode;
    public static boolean hasFocus;
    public static char[] cornerChars;
    public static char[] textBuffer;
    public static char[] okText;
    public static Widget activeWidget;
    private static int textX;
    private static int textY;
    private static int textWidth;
    private static int textHeight;
    private static final char[] emptyChars = "".toCharArray();
    public static int aiCount;
    public static int maxY;
    public static int minY;
    public static int minX;
    public static int maxX;
    public static int stepX;
    public static int stepY;
    public static int tileCount;
    public static boolean mapLoaded;
    public static boolean cacheMissing;
    public static int tileSize = 8;
    public static int tileMask = tileSize - 1;
    public static int fillStart;
    public static int fillEnd;
    public static int fillColor;
    public static int fillRows;
    public static int fillCols;
    public static byte[] recordData;
    public static byte[] tileAttrs;
    public static byte[] fontData;
    public static byte[] rawData;
    public static Widget[] tileSprites;
    public static int loadedMapIndex;
    public static int loadedTilesIndex;
    public static int languageIndex;
    public static int selectedRow = -1;
    public static int selectedColumn = -1;
    private static boolean languageChosen = false;
    public static boolean languageMenu = false;
    public static int languageCount;
    public static String[] labels;
    public static char[] menuTitleChars;
    private static int menuSelection = 0;
    private static String currentItem;
    private static int menuScroll;
    private static int menuHeight;
    public static boolean busy = false;
    public static int menuX;
    public static int menuY;
    public static int menuWidth;
    public static boolean ready = true;
    public static int currentIndex = 0;
    public static long lastTimestamp = 0L;
    public static boolean busy2 = false;
    public static long seed = 0L;
    public static int frameCount = -1;
    public static boolean sessionActive;
    public static boolean sessionStarted;
    public static int sessionState;
    public static boolean paused;
    public static int pauseTimer;
    public static int pauseSelection;
    public static int[] keyCodes;
    public static int[] keyStates;
    public static DataInputStream dataStream;
    private static byte[] buffer = new byte[128];
    public static Hashtable labelCache = new Hashtable();
    public static String[] languageNames;
    public static String[] mainMenuItems;
    public static int[] menuIds;
    public static int[] menuFlags;
    public static boolean loading = false;
    public static int collisionCount;
    public static byte[] resourceBuffer;
    public static int dataHeader2 = 0;
    public static boolean streamOpen = false;
    public static boolean streamError = false;
    public static Hashtable aggregateCache = new Hashtable();
    public static short[] aggregateOffsets;
    public static byte[][] aggregateData;
    public static short[] header;
    public static Widget[] buttons;
    public static byte[] buttonStates;
    public static short[] spriteIndex2;
    public static byte[] flagsA;
    public static byte[] flagsB;
    public static int[] spriteColors;
    public static short[] posX;
    public static short[] posY;
    public static byte[] posFlag;
    public static short[] groupCounts;
    public static short[][] groupA;
    public static short[][] frameTable;
    public static boolean[] archetypeLoaded;
    public static short[] archetypeCount;
    public static byte[][] archetypeStates;
    public static short[][][] archetypeRefs;
    public static int[][][] archetypeOffsets;
    public static short[] archetypeSizes;
    public static byte[][] archetypeFlags;
    public static short[][][] archetypeSubRefs;
    public static int[][][] archetypeSubOffsets;
    public static short[] colData;
    public static short[][] partTypes;
    public static short[][][] partRefs;
    public static int[][][] partOffsets;
    public static byte[] frameTypes;
    public static boolean[][] collisionMap;
    public static int[][][] frameData;
    public static byte[][] frameFlagsList;
    public static int cursorMode;
    public static boolean sessionReady;
    public static int activeStage;
    public static int activeMode;
    public static int activeLevel;
    public static int activeWorld;
    public static int activeSlot;
    public static int slotCount;
    public static byte[] slotUsed;
    public static Actor[] actors;
    public static int command;
    public static byte[] commandBuffer = new byte[60];
    private static boolean commandDirty;
    public static int assignedUnit = 2;
    public static int prevState = 0;
    public static boolean isLoggedIn;
    public static String currentLabel;
    private static Vector messageQueue;
    private static String[] menuLabels;
    private static String[] optionLabels;
    private static String[] helpTitles;
    private static String[] helpTexts;
    private static String[] creditLines;
    private static int cachedValue;
    private static int drawY;
    private static int centerX;
    private static int slideWidth;
    private static int segmentId;
    private static int homeX;
    private static int homeY;
    private static Widget currentSprite;
    private static Widget displaySprite;
    private static Widget[] sequence;
    private static String exitUrl;
    public static Widget logoSprite;
    public static int logoFrame;
    private static int cooldown;
    public static Widget[] arrowSprites;
    public static Widget arrowSprite;
    private static int laneDepth;
    private static int sequenceDelay;
    public static int progress;
    public static int loadedCount;
    public static int baseValue;
    public static String headline;
    public static String aboutText;
    public static int[] scoreTable;
    public static int foundIndex;
    public static Widget highlightWidget;
    public static int selectedOption;
    public static int extraSpacing = 0;
    public static boolean panelOpen = false;
    private static Widget textBox;
    private static String[] lines;
    public static int flipFlag;
    public static int borderIndex;
    public static int colorIndex;
    public static char[] topText;
    public static char[] bottomText;
    public static int borderSize;
    public static int dialogX;
    public static int dialogY;
    public static int dialogWidth;
    public static boolean dialogVisible;
    public static int dialogHeight;
    private static char[][] lineChars;
    private static int visibleRows;
    private static int totalRows;
    private static int firstVisibleRow;
    public static boolean wrapText = true;
    public static final int SOFTKEY_LAYOUT = Feature.HIGH;
    public static final int MENU_STYLE = Feature.DEFAULT;
    public static final int TITLE_STYLE = Feature.DEFAULT;
    public static final int FONT_STYLE = Feature.LOW;
    public static final int SOUND_MODE = Feature.HIGH;
    public static final int VIBRATION_MODE = Feature.LOW;
    public static final int BACKLIGHT_MODE = Feature.DEFAULT;
    public static final int SCREEN_LAYOUT = Feature.LOW;
    public static final int SPLASH_MODE = Feature.DEFAULT;
    public static final int LOADING_STYLE = Feature.DEFAULT;
    public static final int HELP_STYLE = Feature.DEFAULT;
    public static final int ABOUT_STYLE = Feature.DEFAULT;
    public static final int SCORE_STYLE = Feature.DEFAULT;
    public static final int HUD_STYLE = Feature.LOW;
    public static final int INPUT_MODE = Feature.MEDIUM;
    public static final int KEY_MAPPING = Feature.MEDIUM;
    public static final int PAUSE_STYLE = Feature.DEFAULT;
    public static final int EXIT_STYLE = Feature.DEFAULT;
    public static final int TEXT_WRAP_MODE = Feature.MEDIUM;
    public static final int IMAGE_MODE = Feature.FULL;
    public static final int SCROLL_MODE = Feature.LOW;
    public static boolean textCentered = false;
    public static final int SAVE_MODE = Feature.MEDIUM;
    public static final int LANGUAGE_MODE = Feature.DEFAULT;
    public static final int UPSELL_STYLE = Feature.DEFAULT;
    public static final int DEMO_MODE = Feature.DEFAULT;
    public static final int TIMER_MODE = Feature.DEFAULT;
    public static final int PALETTE_MODE = Feature.DEFAULT;
    public static final int SPRITE_MODE = Feature.DEFAULT;
    public static final int TILE_MODE = Feature.DEFAULT;
    public static final int ANIMATION_MODE = Feature.DEFAULT;
    public static final int CAMERA_MODE = Feature.DEFAULT;
    public static final int CLIP_MODE = Feature.CUSTOM;
    public static final int BUFFER_MODE = Feature.FULL;
    public static final int DIALOG_STYLE = Feature.DEFAULT;
    public static final int ARROW_STYLE = Feature.DEFAULT;
    public static final int CURSOR_STYLE = Feature.DEFAULT;
    public static final int BORDER_STYLE = Feature.DEFAULT;
    public static final int BUTTON_STYLE = Feature.DEFAULT;
    public static final int LIST_STYLE = Feature.DEFAULT;
    public static final int TICKER_STYLE = Feature.LOW;
    public static final int TRANSITION_STYLE = Feature.LOW;
    public static final int EFFECT_STYLE = Feature.LOW;
    public static final int MUSIC_MODE = Feature.DEFAULT;
    public static final int SFX_MODE = Feature.DEFAULT;
    public static final int RECORD_MODE = Feature.DEFAULT;
    public static final int CHEAT_MODE = Feature.DEFAULT;
    public static final int DEBUG_MODE = Feature.MEDIUM;
    public static final int RESET_MODE = Feature.DEFAULT;
    public static final int ORIENTATION_MODE = Feature.DEFAULT;
    public static final int REPAINT_MODE = Feature.HIGH;
    public static final int THREAD_MODE = Feature.DEFAULT;
    public static final int IDLE_MODE = Feature.DEFAULT;
    public static final int STRING_MODE = Feature.DEFAULT;
    public static final int LOCALE_MODE = Feature.DEFAULT;
    public static final int ICON_MODE = Feature.DEFAULT;
    public static final int CREDITS_STYLE = Feature.DEFAULT;
    public static final int OPTIONS_STYLE = Feature.DEFAULT;
    public static final int CONFIRM_STYLE = Feature.DEFAULT;

    /**
     * Builds the canvas and reads the height variance before setSize, because setSize adds
     * bestTime to the height it is given. Setting the size after the variance is read is required.
     */
    public static MainCanvas openMenu() {
        canvas = new MainCanvas();
        display = Display.getDisplay(midlet);
        bestTime = Integer.parseInt(midlet.getAttribute("Glu-Canvas-Variance", "0"));
        setSize(canvas.getWidth(), canvas.getHeight());
        return canvas;
    }

    /**
     * With debug true nothing is read, so every field keeps its current value. Integer.parseInt
     * throws NumberFormatException if any key-code or idle attribute is set but not a valid
     * integer.
     */
    public static void readConfig(boolean debug) {
        if (debug)
            return;
        currentText = midlet.getAttribute("MIDlet-Version", "0.0.0");
        boardHeight = Integer.parseInt(midlet.getAttribute("Glu-Left-Key-Code", String.valueOf(-21)));
        cellSize = Integer.parseInt(midlet.getAttribute("Glu-Right-Key-Code", String.valueOf(-22)));
        actionKeyCode = Integer.parseInt(midlet.getAttribute("Glu-Back-Key-Code", String.valueOf(-9999)));
        initSoftKeys(parseBoolean(midlet.getAttribute("Glu-Softkey-Reverse", null)));
        setPaintMode(1);
        // A positive cameraY is mapped through levelTable, so it must be below 13. For example, 4
        // becomes 7. Zero is left as is.
        if (dirty2 && cameraY > 0) {
            cameraY = levelTable[cameraY];
        }
        keyEnabled = false;
        boolean upsellEnabled = parseBoolean(midlet.getAttribute("Glu-Upsell-Enabled", null));
        fallbackUrl = midlet.getAttribute("Glu-Upsell-URL", null);
        // Extras are offered only when the flag is true and the URL is present and not empty.
        hasExtras = (upsellEnabled && (fallbackUrl != null) && !fallbackUrl.equals(""));
        flushed = false;
        dragging = parseBoolean(midlet.getAttribute("Glu-No-Settings", null));
        dirty = parseBoolean(midlet.getAttribute("Glu-Use-Double-Buffer", null));
        fullscreen = parseBoolean(midlet.getAttribute("Glu-Cheats-Enable", null));
        sessionActive = parseBoolean(midlet.getAttribute("Glu-Test-Localisation", null));
        // The idle threshold is in milliseconds; 0 turns off the idle pause in runLoop.
        activeCount = Integer.parseInt(midlet.getAttribute("Glu-Idle-Threshold", "0"));
        String locale = midlet.getAttribute("Glu-Locale", null);
        if (locale == null) {
            locale = "en";
        }
        setLocale(locale);
    }

    /**
     * The record layout is a boolean for music, a boolean for the panel, then one signed byte for
     * spacing, and it must stay in step with saveSettings. A missing store leaves panelOpen and
     * extraSpacing unchanged and only sets music on.
     */
    private static void loadSettings() {
        boolean loaded = false;
        if (recordStoreExists(0)) {
            try {
                byte[] data = readRecord(0, 1);
                DataInputStream dis;
                dis = new DataInputStream(new ByteArrayInputStream(data));
                musicOn = dis.readBoolean();
                panelOpen = dis.readBoolean();
                extraSpacing = dis.readByte();
                loaded = true;
            } catch (IOException e) {
                e.printStackTrace();
                // A record that cannot be parsed is deleted before failing, so the next start
                // falls back to defaults instead of failing again.
                deleteRecordStore(0);
                throw new RuntimeException("Control:  Could not load settings");
            }
        }
        if (!loaded) {
            musicOn = true;
        }
        if (dirty2) {
            if (recordStoreExists(2)) {
                byte[] data = readRecord(2, 1);
                // The first byte of record store 2 is read as a signed byte, so stored values
                // above 127 come back negative.
                offsetY = data[0];
            } else {
                offsetY = offsetX;
            }
        }
    }

    /**
     * Writes the same three fields in the same order that loadSettings reads them.
     */
    private static void saveSettings() {
        try {
            ByteArrayOutputStream baos;
            DataOutputStream dos;
            baos = new ByteArrayOutputStream(512);
            dos = new DataOutputStream(baos);
            dos.writeBoolean(musicOn);
            dos.writeBoolean(panelOpen);
            dos.writeByte(extraSpacing);
            // pad the settings record to a fixed 512 bytes
            for (int i = 512 - baos.size(); i--> 0; ) {
                baos.write(0);
            }
            baos.close();
            writeRecord(0, 1, baos.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException("Control:  Could not save settings");
        }
    }

    /**
     * The stored height includes the variance. For example, a 320-pixel canvas with a variance of
     * 20 gives screenHeight 340.
     */
    public static void setSize(int width, int height) {
        height += bestTime;
        // The off-screen buffer exists only in double-buffer mode. It is rebuilt only when the
        // size grows or no buffer exists, so shrinking keeps the larger image.
        if (dirty && (height > screenHeight || width > screenWidth || background == null)) {
            // The old image is released before the new one is allocated, so both are never held at
            // once.
            background = null;
            background = Image.createImage(width, height);
        }
        screenWidth = width;
        screenHeight = height;
        if (fillStart > 0) {
            resizeBuffers(screenWidth, screenHeight);
        }
    }

    /**
     * Resets the tick clock so the first delta is measured from now. A first gap over 1000 ms is
     * then clamped to 1000. A new thread is started only if none is recorded.
     */
    private static void startThread() {
        lastTickMillis = System.currentTimeMillis();
        lastFrameTime = 1000;
        if (mainThread == null) {
            mainThread = new Thread(canvas);
            mainThread.start();
        }
    }

    /**
     * Only one thread runs the loop at a time. Others wait under the canvas lock, and any thread
     * that is no longer mainThread gives up. Setting mainThread to null, or to another thread,
     * ends the loop after the current pass.
     */
    public static void runLoop() {
        Thread self = Thread.currentThread();
        synchronized(canvas) {
            while (gameThread != null) {
                if (mainThread != self) {
                    return;
                }
                sleep(50);
            }
            gameThread = self;
        }
        while (mainThread == gameThread) {
            paused2 = false;
            try {
                long currentTime;
                long deltaTime = 0;
                // spin until at least 10 ms have passed since the last tick
                while ((deltaTime = (currentTime = System.currentTimeMillis()) - lastTickMillis) < 10) {
                }
                lastTickMillis = currentTime;
                // A gap over one second, such as one after a suspend, is replaced by the previous
                // frame's delta. This keeps update from receiving a huge step.
                if (deltaTime > 1000) {
                    deltaTime = lastFrameTime;
                }
                lastFrameTime = deltaTime;
                // A frame slower than the idle threshold pauses the game. For example, with a
                // threshold of 500, a 600 ms delta triggers the pause. paused2 is cleared again at
                // the top of the next pass.
                if (activeCount > 0 && deltaTime > activeCount) {
                    pause(false);
                }
                // Game state advances only while running and not suspended. Otherwise the loop
                // just idles for 50 ms.
                if (!active2 && !loading2) {
                    // update runs under the midlet lock, which paint also takes, so game state
                    // never changes mid-draw.
                    synchronized (midlet) {
                        boardLeft = boardTop;
                        boardTop = 0;
                        update((int) deltaTime);
                    }
                    // State 39 ends the loop by clearing mainThread. It then either opens the
                    // stored URL or destroys the MIDlet.
                    if (assignedUnit == 39) {
                        mainThread = null;
                        if (currentFile != null) {
                            MainCanvas.openUrl(midlet, currentFile);
                        } else {
                            midlet.notifyDestroyed();
                        }
                    }
                } else {
                    sleep(50);
                }
                // Setting active before repaint is what lets paint draw. paint clears it again, so
                // only repaints requested here produce a frame.
                if (!active2) {
                    active = true;
                    canvas.repaint();
                    canvas.serviceRepaints();
                }
                // Pads each frame to about 128 ms. For example, a 40 ms delta sleeps 88 ms, and a
                // delta of 128 or more does not sleep. When elapsed is non-zero, the loop sleeps a
                // fixed 100 ms instead.
                if (elapsed == 0) {
                    long timeLeft;
                    timeLeft = Math.max(128 - deltaTime, 0);
                    totalElapsed += deltaTime;
                    if (timeLeft > 0) {
                        sleep(timeLeft);
                    }
                } else {
                    totalElapsed += deltaTime;
                    sleep(100);
                }
            } catch (Exception e) {
                e.printStackTrace();
                showError("Ex in Control.run() (trace=\"" + traceText + "\"): " + e.toString(), true);
                mainThread = null;
            }
        }
        // Releases the claim so a later thread waiting in the synchronized block can take over.
        gameThread = null;
    }

    /**
     * Draws only when runLoop has set active. In double-buffer mode it draws to the background
     * image and copies that to the screen at the end.
     */
    public static void paint(Graphics g) {
        if (!active) {
            return;
        }
        try {
            Graphics screenGraphics;
            if (dirty && background != null) {
                screenGraphics = background.getGraphics();
            } else {
                screenGraphics = g;
            }
            // After a start or a pause, the whole screen is cleared once before normal drawing
            // resumes.
            if (firstPaint) {
                setClipToScreen(screenGraphics);
                fillScreen(screenGraphics, 0);
                firstPaint = false;
            }
            synchronized (midlet) {
                paint2(screenGraphics);
                paintScrollArrows(screenGraphics);
            }
            // While paused the frame is replaced with a blank screen. Without double buffering,
            // this overwrites what paint2 just drew.
            if (paused2) {
                setClipToScreen(screenGraphics);
                fillScreen(screenGraphics, 0);
            } else if (dirty && background != null) {
                g.drawImage(background, 0, 0, 0);
            }
            active = false;
        } catch (Exception e) {
            e.printStackTrace();
            showError("Ex in Control.paint() (trace=\"" + getTraceText() + "\"): " + e.toString(), true);
            mainThread = null;
        }
    }

    /**
     * While suspended is true, runLoop skips update and only sleeps and repaints.
     */
    private static void setSuspended(boolean suspended) {
        loading2 = suspended;
    }

    /**
     * Does nothing but set paused2 when not running. With destroy true it also ends the loop and
     * marks the game inactive, so a later resume starts a fresh thread.
     */
    public static void pause(boolean destroy) {
        if (!active2) {
            stopSound();
            if (destroy) {
                mainThread = null;
                active2 = true;
                paused = true;
            }
            clearPendingKeys();
            firstPaint = true;
            // States of 100 and above set currentIndex to 1 on pause.
            if (assignedUnit >= 100) {
                currentIndex = 1;
            }
        }
        paused2 = true;
    }

    /**
     * Has an effect only when inactive. If the old thread is still recorded in mainThread, no new
     * thread is started.
     */
    public static void resume() {
        if (active2) {
            active2 = false;
            paused = false;
            startThread();
        }
    }

    /**
     * The index and arguments go through shared static fields. A second call before the worker
     * reads them overwrites the first call's values. The index must be between 0 and 5.
     */
    private static void startWorker(int index, Object[] args) {
        threadIndex = index;
        pendingArgs = args;
        threads[index] = new Thread(midlet);
        threads[index].start();
    }

    private static int getCounter() {
        return nodeCount;
    }
}
