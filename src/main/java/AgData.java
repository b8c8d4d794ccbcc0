import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public final class AgData {
    // ---- control: game loop, paint, pause and resume, JAD configuration, settings record ----

    public static MainCanvas canvas;
    public static Game_KNIGHT midlet;
    public static int idleThreshold = 0;
    public static Thread[] threads = new Thread[6];
    public static int threadIndex;
    public static Object[] pendingArgs;
    public static boolean paintRequested = true;
    public static boolean gameStopped = true;
    public static boolean blankFrame = false;
    public static Display display;
    public static int screenHeight;
    public static int screenWidth;
    public static boolean doubleBuffered;
    public static Image background = null;
    public static String urlOnExit = null;
    private static long lastTickMillis;
    private static long lastDelta;
    private static long totalElapsed;
    private static boolean updatesSuspended;
    public static int paintMode = 0;
    public static Thread mainThread;
    public static Thread gameThread;
    public static String demoUrl;
    public static int demoPlayLimit;
    public static int demoPlaysLeft;
    public static int demoLevelLimit;
    public static int demoLevelCap;
    public static int demoTimeLimit;
    public static boolean demoEnabled;
    public static int[] levelTable = { 1, 1, 3, 4, 7, 8, 9, 11, 12, 13, 15, 16, 17 };
    public static String fallbackUrl;
    public static boolean hasExtras;
    public static boolean cheatsEnabled;
    public static boolean flushed = false;
    public static boolean noSettings = false;
    public static boolean keyEnabled = true;
    public static int heightVariance;
    public static String appVersion;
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
    public static short[] componentSteps;
    public static int altCodeCount;
    public static byte[] flagBytes;
    public static short[] stepAccumulators;
    public static short[] codeTargets;
    public static byte[] codeFlags;
    public static int viewPosY = 0;
    public static int targetViewX;
    public static int targetViewY;
    public static int viewportHeight;
    public static int ringRows = 0;
    public static int flags = 0;
    public static int lastTarget = -1;
    public static int pixelOffsetX = 0;
    public static int pixelOffsetY;
    public static int viewTileX;
    public static int viewTileY;
    public static int wrapPixelX;
    public static int loadTicks;
    public static int wrapTileX;
    public static int wrapTileY;
    public static int drawnTileX;
    public static int[] tileIds;
    public static int[] aggregateIds;
    public static int drawnTileY;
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
    private static int currentTextId = -1;
    private static char[][] wrappedText;
    private static int visibleLineCount = 0;
    public static Hashtable imageCache;
    public static boolean cacheEnabled;
    public static int currentAggregate = -1;
    public static String traceText;
    private static String[] logLines = null;
    private static int logLineIndex;
    public static boolean debugLog = false;
    public static boolean dialogOpen = false;
    public static boolean showCursor = true;
    public static boolean panelToggle = false;
    public static int demoPanel;
    private static String[] helpLines;
    private static String[] aboutLines;
    private static int helpScroll;
    private static int aboutScroll;
    public static boolean vibrationOn = true;
    public static boolean musicOn = true;
    private static Player musicPlayer = null;
    private static Font font;
    private static int blinkTimer;
    private static Sprite fontSprite;
    private static int fontColor;
    private static int fontOffsetY;
    private static int glyphCount;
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
    public static int frameKeys;
    public static int keysSinceFrame;
    public static int pendingKeys;
    public static int leftSoftKeyCode;
    public static int rightSoftKeyCode;
    public static int backKeyCode;
    public static boolean tileViewOn;
    public static char[] cornerChars;
    public static char[] textBuffer;
    public static char[] okText;
    public static Sprite activeWidget;
    private static int textX;
    private static int textY;
    private static int textWidth;
    private static int textHeight;
    private static final char[] emptyChars = "".toCharArray();
    public static int keyReleaseBits;
    public static int maxY;
    public static int minY;
    public static int pendingEntitySet;
    public static int maxX;
    public static int stepX;
    public static int stepY;
    public static int tileCount;
    public static boolean mapLoaded;
    public static boolean cacheMissing;
    public static int tileSize = 8;
    public static int tileMask = tileSize - 1;
    public static int fillStart;
    public static int mapWidthPx;
    public static int fillColor;
    public static int fillRows;
    public static int fillCols;
    public static byte[] recordData;
    public static byte[] tileAttrs;
    public static byte[] fontData;
    public static byte[] rawData;
    public static Sprite[] tileSprites;
    public static int loadedMapIndex = -1;
    public static int loadedTilesIndex = -1;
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
    public static boolean demoClockRunning = false;
    public static int menuX;
    public static int menuY;
    public static int menuWidth;
    public static boolean ready = true;
    public static int currentIndex = 0;
    public static long lastTimestamp = 0L;
    public static boolean demoClockStarted = false;
    public static long demoElapsed = 0L;
    public static int frameCount;
    public static boolean testLocalisation;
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
    public static int[] aggregateOffsets;
    public static byte[] aggregateData;
    public static short[] header;
    public static Sprite[] spriteImages;
    public static byte[] buttonStates;
    public static short[] spriteImageOfSlot;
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
    public static TileLayer[] actors;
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
    private static int logoX;
    private static int logoY;
    private static int slideDistance;
    private static int logoMarginY;
    private static int segmentId;
    private static int homeX;
    private static int homeY;
    private static Sprite currentSprite;
    private static Sprite displaySprite;
    private static Sprite[] sequence;
    private static String exitUrl;
    public static Sprite logoSprite;
    public static int logoFrame;
    private static int cooldown;
    public static Sprite[] arrowSprites;
    public static Sprite arrowSprite;
    private static int slideIndex;
    private static int sequenceDelay;
    public static int progress;
    public static int loadedCount;
    public static int baseValue;
    public static String headline;
    public static String aboutText;
    public static int[] scoreTable;
    public static int foundIndex;
    public static Sprite highlightWidget;
    public static int selectedOption;
    public static int unlockedLevel = 0;
    public static boolean hasProgress = false;
    private static Sprite textBox;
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
     * heightVariance to the height it is given. Setting the size after the variance is read is required.
     */
    public static MainCanvas createCanvas() {
        canvas = new MainCanvas();
        display = Display.getDisplay(midlet);
        heightVariance = Integer.parseInt(midlet.getAttribute("Glu-Canvas-Variance", "0"));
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
        appVersion = midlet.getAttribute("MIDlet-Version", "0.0.0");
        leftSoftKeyCode = Integer.parseInt(midlet.getAttribute("Glu-Left-Key-Code", String.valueOf(-21)));
        rightSoftKeyCode = Integer.parseInt(midlet.getAttribute("Glu-Right-Key-Code", String.valueOf(-22)));
        backKeyCode = Integer.parseInt(midlet.getAttribute("Glu-Back-Key-Code", String.valueOf(-9999)));
        initSoftKeys(parseBoolean(midlet.getAttribute("Glu-Softkey-Reverse", null)));
        setPaintMode(1);
        // A positive demoLevelCap is mapped through levelTable, so it must be below 13. For example, 4
        // becomes 7. Zero is left as is.
        if (demoEnabled && demoLevelCap > 0) {
            demoLevelCap = levelTable[demoLevelCap];
        }
        keyEnabled = false;
        boolean upsellEnabled = parseBoolean(midlet.getAttribute("Glu-Upsell-Enabled", null));
        fallbackUrl = midlet.getAttribute("Glu-Upsell-URL", null);
        // Extras are offered only when the flag is true and the URL is present and not empty.
        hasExtras = (upsellEnabled && (fallbackUrl != null) && !fallbackUrl.equals(""));
        flushed = false;
        noSettings = parseBoolean(midlet.getAttribute("Glu-No-Settings", null));
        doubleBuffered = parseBoolean(midlet.getAttribute("Glu-Use-Double-Buffer", null));
        cheatsEnabled = parseBoolean(midlet.getAttribute("Glu-Cheats-Enable", null));
        testLocalisation = parseBoolean(midlet.getAttribute("Glu-Test-Localisation", null));
        // The idle threshold is in milliseconds; 0 turns off the idle pause in runLoop.
        idleThreshold = Integer.parseInt(midlet.getAttribute("Glu-Idle-Threshold", "0"));
        String locale = midlet.getAttribute("Glu-Locale", null);
        if (locale == null) {
            locale = "en";
        }
        setLanguage(locale);
    }

    /**
     * The record layout is a boolean for music, a boolean for the panel, then one signed byte for
     * spacing, and it must stay in step with saveSettings. A missing store leaves hasProgress and
     * unlockedLevel unchanged and only sets music on.
     */
    private static void loadSettings() {
        boolean loaded = false;
        if (recordStoreExists(0)) {
            try {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(readRecord(0, 1)));
                musicOn = dis.readBoolean();
                hasProgress = dis.readBoolean();
                unlockedLevel = dis.readByte();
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
        if (demoEnabled) {
            if (recordStoreExists(2)) {
                byte[] data = readRecord(2, 1);
                // The first byte of record store 2 is read as a signed byte, so stored values
                // above 127 come back negative.
                demoPlaysLeft = data[0];
            } else {
                demoPlaysLeft = demoPlayLimit;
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
            dos.writeBoolean(hasProgress);
            dos.writeByte(unlockedLevel);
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
        height += heightVariance;
        // The off-screen buffer exists only in double-buffer mode. It is rebuilt only when the
        // size grows or no buffer exists, so shrinking keeps the larger image.
        if (doubleBuffered && (height > screenHeight || width > screenWidth || background == null)) {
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
        lastDelta = 1000;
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
            blankFrame = false;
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
                    deltaTime = lastDelta;
                }
                lastDelta = deltaTime;
                // A frame slower than the idle threshold pauses the game. For example, with a
                // threshold of 500, a 600 ms delta triggers the pause. blankFrame is cleared again at
                // the top of the next pass.
                if (idleThreshold > 0 && deltaTime > idleThreshold) {
                    pause(false);
                }
                // Game state advances only while running and not suspended. Otherwise the loop
                // just idles for 50 ms.
                if (!gameStopped && !updatesSuspended) {
                    // update runs under the midlet lock, which paint also takes, so game state
                    // never changes mid-draw.
                    synchronized (midlet) {
                        frameKeys = keysSinceFrame;
                        keysSinceFrame = 0;
                        update((int) deltaTime);
                    }
                    // State 39 ends the loop by clearing mainThread. It then either opens the
                    // stored URL or destroys the MIDlet.
                    if (assignedUnit == 39) {
                        mainThread = null;
                        if (urlOnExit != null) {
                            MainCanvas.openUrl(midlet, urlOnExit);
                        } else {
                            midlet.notifyDestroyed();
                        }
                    }
                } else {
                    sleep(50);
                }
                // Setting paintRequested before repaint is what lets paint draw. paint clears it again, so
                // only repaints requested here produce a frame.
                if (!gameStopped) {
                    paintRequested = true;
                    canvas.repaint();
                    canvas.serviceRepaints();
                }
                // Pads each frame to about 128 ms. For example, a 40 ms delta sleeps 88 ms, and a
                // delta of 128 or more does not sleep. When paintMode is non-zero, the loop sleeps a
                // fixed 100 ms instead.
                if (paintMode == 0) {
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
                debugLog("Ex in Control.run() (trace=\"" + traceText + "\"): " + e.toString(), true);
                mainThread = null;
            }
        }
        // Releases the claim so a later thread waiting in the synchronized block can take over.
        gameThread = null;
    }

    /**
     * Draws only when runLoop has set paintRequested. In double-buffer mode it draws to the background
     * image and copies that to the screen at the end.
     */
    public static void paint(Graphics g) {
        if (!paintRequested) {
            return;
        }
        try {
            Graphics screenGraphics;
            if (doubleBuffered && background != null) {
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
                paintCurrentState(screenGraphics);
                paintScrollArrows(screenGraphics);
            }
            // While paused the frame is replaced with a blank screen. Without double buffering,
            // this overwrites what paintCurrentState just drew.
            if (blankFrame) {
                setClipToScreen(screenGraphics);
                fillScreen(screenGraphics, 0);
            } else if (doubleBuffered && background != null) {
                g.drawImage(background, 0, 0, 0);
            }
            paintRequested = false;
        } catch (Exception e) {
            e.printStackTrace();
            debugLog("Ex in Control.paint() (trace=\"" + getTraceText() + "\"): " + e.toString(), true);
            mainThread = null;
        }
    }

    /**
     * While suspended is true, runLoop skips update and only sleeps and repaints.
     */
    private static void setSuspended(boolean suspended) {
        updatesSuspended = suspended;
    }

    /**
     * Does nothing but set blankFrame when not running. With destroy true it also ends the loop and
     * marks the game inactive, so a later resume starts a fresh thread.
     */
    public static void pause(boolean destroy) {
        if (!gameStopped) {
            stopSound();
            if (destroy) {
                mainThread = null;
                gameStopped = true;
                paused = true;
            }
            clearPendingKeys();
            firstPaint = true;
            // States of 100 and above set currentIndex to 1 on pause.
            if (assignedUnit >= 100) {
                currentIndex = 1;
            }
        }
        blankFrame = true;
    }

    /**
     * Has an effect only when inactive. If the old thread is still recorded in mainThread, no new
     * thread is started.
     */
    public static void resume() {
        if (gameStopped) {
            gameStopped = false;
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

    private static int getNodeCount() {
        return nodeCount;
    }
    // ---- agents: node rows, state mappings, component record tables ----


    // ---- Core data tables ----

    public static short[] nodes;
    public static short[] stateMappings;
    public static byte[] drawOrder;
    public static short[] remapTable;
    public static int aliasCount;
    public static short[] aliasTable;
    public static int remapCount;
    public static short[] agentOfSlot;
    public static short[] offsets;
    public static byte[] lengths;
    public static byte[] stepStates;

    public static int viewportWidth;

    // ---- Sprite ID constants ----
    // Used as entries of the componentSteps table; values come from SpritePool's size constants.

    public static final int actionStart = SpritePool.quadSize;
    public static final int actionPit = SpritePool.tileSize;
    public static final int actionPass = SpritePool.tileSize;
    public static final int actionOvertake = SpritePool.halfSize;
    public static final int ITEM_STRIDE = SpritePool.quadSize;
    public static final int ITEM_WIDTH = SpritePool.halfSize;
    public static final int ITEM_HEIGHT = SpritePool.tileSize;
    public static final int actionLap = SpritePool.halfSize;
    public static final int actionSpin = SpritePool.tileSize;
    public static final int actionFinish = SpritePool.tileSize;
    public static final int actionBoost = SpritePool.tileSize;
    public static final int actionDrift = SpritePool.tileSize;
    public static final int actionGrip = SpritePool.tileSize;
    public static final int actionRoll = SpritePool.halfSize;
    public static final int actionJump = SpritePool.doubleSize;
    public static final int actionCheer = SpritePool.doubleSize;
    public static final int actionPenalty = SpritePool.tileSize;
    public static final int actionReset = SpritePool.tileSize;
    public static final int actionTrail = SpritePool.doubleSize;
    public static final int actionWin = SpritePool.octoSize;
    public static final int actionLose = SpritePool.halfSize;
    public static final int actionFollow = SpritePool.doubleSize;
    public static final int actionCamera = SpritePool.tileSize;
    public static final int actionChase = SpritePool.tileSize;
    public static final int actionShake = SpritePool.tileSize;
    public static final int actionHorn = SpritePool.tileSize;

    public static final int actionIdle = SpritePool.tileSize;

    public static final int actionAlert = SpritePool.tileSize;

    public static final int actionSign = SpritePool.tileSize;

    public static final int actionMark = SpritePool.tileSize;

    public static final int actionStop = SpritePool.tileSize;

    public static final int actionChange = SpritePool.size;

    public static final int actionFlag = SpritePool.octoSize;

    public static final int actionPace = SpritePool.tileSize;

    public static final int actionRank = SpritePool.tileSize;

    public static final int actionDelay = SpritePool.tileSize;

    public static final int actionEnd = SpritePool.tileSize;

    public static final int symbolCode38 = SpritePool.tileSize;

    public static final int soundIdP2 = SpritePool.tileSize;

    public static final int soundIdQ2 = SpritePool.halfSize;

    public static final int soundIdR2 = SpritePool.halfSize;

    public static final int soundIdS = SpritePool.halfSize;

    public static final int soundIdT = SpritePool.tileSize;

    public static final int symbolCode44 = SpritePool.tileSize;
    public static final int soundIdV2 = SpritePool.tileSize;

    public static final int soundIdW2 = SpritePool.tileSize;

    public static final int soundIdX2 = SpritePool.doubleSize;

    public static final int soundIdY2 = SpritePool.tileSize;

    public static final int soundIdZ = SpritePool.tileSize;

    public static final int soundIdCa = SpritePool.quadSize;

    public static final int soundIdCb = SpritePool.tileSize;

    public static final int soundIdCc = SpritePool.tileSize;

    public static final int soundIdCd = SpritePool.tileSize;

    public static final int soundIdCe = SpritePool.tileSize;

    public static final int soundIdCf = SpritePool.tileSize;

    public static final int soundIdCg = SpritePool.tileSize;

    public static final int soundIdCh = SpritePool.tileSize;

    public static final int soundIdCi = SpritePool.tileSize;

    /**
     * Allocates the tables, fills the static offset, length and code tables, then loads the stream
     * and clears all runtime state. The last three steps must stay in this order.
     */
    private static void loadTables(DataInputStream stream, int n) {
        // Node table: 45 rows of 16 shorts. In each row, [0] holds the type (-1 marks a free row),
        // [1] the identifier, [2] the cursor, and [3..15] an entry list of up to 13 values that
        // ends at the first -1.
        nodes = new short[45 * (1 << 4)];
        // Mapping table: 45 rows of 32 shorts, one row per node row. Keys sit in the first 16 and
        // the value for key i sits at i+16. -1 marks an empty entry.
        stateMappings = new short[45 * (1 << 5)];
        drawOrder = new byte[45 * 2];
        remapTable = new short[1 << 6];
        remapCount = 0;
        aliasTable = new short[1 << 4];
        agentOfSlot = new short[60];
        componentSteps = new short[61];
        stepAccumulators = new short[61];
        stepStates = new byte[61];
        offsets = new short[73];
        lengths = new byte[144];
        // offsets is a running sum that starts at 0: offsets[i+1] = offsets[i] + count. For
        // example offsets[1] = 60, offsets[2] = 135 and offsets[3] = 141.
        offsets[0 + 1] = (short) (offsets[0] + 60);
        lengths[0] = 6;
        // lengths holds two halves of 72 bytes; lengths[i] pairs with lengths[72 + i].
        lengths[72] = 6;
        componentSteps[0] = (short) ITEM_WIDTH;
        offsets[1 + 1] = (short) (offsets[1] + 75);
        lengths[1] = 5;
        lengths[73] = 4;
        componentSteps[1] = (short) actionLap;
        offsets[2 + 1] = (short) (offsets[2] + 6);
        lengths[2] = 2;
        lengths[74] = 2;
        componentSteps[2] = (short) actionAlert;
        offsets[3 + 1] = (short) (offsets[3] + 4);
        lengths[3] = 2;
        lengths[75] = 2;
        componentSteps[3] = (short) actionPit;
        offsets[4 + 1] = (short) (offsets[4] + 120);
        lengths[4] = 4;
        lengths[76] = 4;
        componentSteps[4] = (short) actionChange;
        offsets[5 + 1] = (short) (offsets[5] + 6);
        lengths[5] = 3;
        lengths[77] = 2;
        componentSteps[5] = (short) actionOvertake;
        offsets[6 + 1] = (short) (offsets[6] + 60);
        lengths[6] = 3;
        lengths[78] = 3;
        componentSteps[6] = (short) soundIdCa;
        offsets[7 + 1] = (short) (offsets[7] + 100);
        lengths[7] = 4;
        lengths[79] = 3;
        componentSteps[7] = (short) actionLose;
        offsets[8 + 1] = (short) (offsets[8] + 60);
        lengths[8] = 3;
        lengths[80] = 2;
        componentSteps[8] = (short) soundIdR2;
        offsets[9 + 1] = (short) (offsets[9] + 120);
        lengths[9] = 4;
        lengths[81] = 4;
        componentSteps[9] = (short) soundIdQ2;
        offsets[10 + 1] = (short) (offsets[10] + 4);
        lengths[10] = 2;
        lengths[82] = 2;
        componentSteps[10] = (short) soundIdT;
        offsets[11 + 1] = (short) (offsets[11] + 20);
        lengths[11] = 2;
        lengths[83] = 2;
        componentSteps[11] = (short) soundIdCb;
        offsets[12 + 1] = (short) (offsets[12] + 150);
        lengths[12] = 6;
        lengths[84] = 4;
        componentSteps[12] = (short) actionRoll;
        offsets[13 + 1] = (short) (offsets[13] + 6);
        lengths[13] = 2;
        lengths[85] = 2;
        componentSteps[13] = (short) actionIdle;
        offsets[14 + 1] = (short) (offsets[14] + 72);
        lengths[14] = 3;
        lengths[86] = 3;
        // (short) 32768 wraps to -32768, which is Short.MIN_VALUE.
        componentSteps[14] = (short) 32768;
        offsets[15 + 1] = (short) (offsets[15] + 15);
        lengths[15] = 3;
        lengths[87] = 3;
        componentSteps[15] = (short) actionDrift;
        offsets[16 + 1] = (short) (offsets[16] + 6);
        lengths[16] = 3;
        lengths[88] = 3;
        componentSteps[16] = (short) actionHorn;
        offsets[17 + 1] = (short) (offsets[17] + 48);
        lengths[17] = 2;
        lengths[89] = 2;
        componentSteps[17] = (short) actionFollow;
        offsets[18 + 1] = (short) (offsets[18] + 180);
        lengths[18] = 4;
        lengths[90] = 4;
        componentSteps[18] = (short) 32768;
        offsets[19 + 1] = (short) (offsets[19] + 12);
        lengths[19] = 4;
        lengths[91] = 4;
        componentSteps[19] = (short) actionCamera;
        offsets[20 + 1] = (short) (offsets[20] + 75);
        lengths[20] = 3;
        lengths[92] = 1;
        componentSteps[20] = (short) 32768;
        offsets[21 + 1] = (short) (offsets[21] + 10);
        lengths[21] = 2;
        lengths[93] = 2;
        componentSteps[21] = (short) actionGrip;
        offsets[22 + 1] = (short) (offsets[22] + 4);
        lengths[22] = 2;
        lengths[94] = 2;
        componentSteps[22] = (short) soundIdS;
        offsets[23 + 1] = (short) (offsets[23] + 5);
        lengths[23] = 1;
        lengths[95] = 1;
        componentSteps[23] = (short) actionShake;
        offsets[24 + 1] = (short) (offsets[24] + 4);
        lengths[24] = 4;
        lengths[96] = 2;
        componentSteps[24] = (short) ITEM_STRIDE;
        offsets[25 + 1] = (short) (offsets[25] + 7);
        lengths[25] = 7;
        lengths[97] = 4;
        componentSteps[25] = (short) actionTrail;
        offsets[26 + 1] = (short) (offsets[26] + 7);
        lengths[26] = 7;
        lengths[98] = 3;
        componentSteps[26] = (short) actionReset;
        offsets[27 + 1] = (short) (offsets[27] + 7);
        lengths[27] = 7;
        lengths[99] = 3;
        componentSteps[27] = (short) soundIdW2;
        offsets[28 + 1] = (short) (offsets[28] + 2);
        lengths[28] = 2;
        lengths[100] = 2;
        componentSteps[28] = (short) soundIdCc;
        offsets[29 + 1] = (short) (offsets[29] + 8);
        lengths[29] = 4;
        lengths[101] = 4;
        componentSteps[29] = (short) actionChase;
        offsets[30 + 1] = (short) (offsets[30] + 240);
        lengths[30] = 4;
        lengths[102] = 3;
        componentSteps[30] = (short) actionJump;
        offsets[31 + 1] = (short) (offsets[31] + 100);
        lengths[31] = 4;
        lengths[103] = 3;
        componentSteps[31] = (short) actionStart;
        offsets[32 + 1] = (short) (offsets[32] + 10);
        lengths[32] = 2;
        lengths[104] = 2;
        componentSteps[32] = (short) symbolCode38;
        offsets[33 + 1] = (short) (offsets[33] + 30);
        lengths[33] = 6;
        lengths[105] = 6;
        componentSteps[33] = (short) soundIdX2;
        offsets[34 + 1] = (short) (offsets[34] + 20);
        lengths[34] = 4;
        lengths[106] = 3;
        componentSteps[34] = (short) soundIdY2;
        offsets[35 + 1] = (short) (offsets[35] + 40);
        lengths[35] = 4;
        lengths[107] = 3;
        componentSteps[35] = (short) actionCheer;
        offsets[36 + 1] = (short) (offsets[36] + 6);
        lengths[36] = 3;
        lengths[108] = 1;
        componentSteps[36] = (short) actionSpin;
        offsets[37 + 1] = (short) (offsets[37] + 4);
        lengths[37] = 4;
        lengths[109] = 3;
        componentSteps[37] = (short) actionFlag;
        offsets[38 + 1] = (short) (offsets[38] + 3);
        lengths[38] = 3;
        lengths[110] = 3;
        componentSteps[38] = (short) actionPenalty;
        offsets[39 + 1] = (short) (offsets[39] + 36);
        lengths[39] = 3;
        lengths[111] = 3;
        componentSteps[39] = (short) soundIdZ;
        offsets[40 + 1] = (short) (offsets[40] + 1);
        lengths[40] = 1;
        lengths[112] = 1;
        componentSteps[40] = (short) soundIdCe;
        offsets[41 + 1] = (short) (offsets[41] + 4);
        lengths[41] = 4;
        lengths[113] = 3;
        componentSteps[41] = (short) soundIdCi;
        offsets[42 + 1] = (short) (offsets[42] + 6);
        lengths[42] = 6;
        lengths[114] = 6;
        componentSteps[42] = (short) soundIdCh;
        offsets[43 + 1] = (short) (offsets[43] + 20);
        lengths[43] = 4;
        lengths[115] = 3;
        componentSteps[43] = (short) actionPace;
        offsets[44 + 1] = (short) (offsets[44] + 8);
        lengths[44] = 4;
        lengths[116] = 3;
        componentSteps[44] = (short) soundIdCd;
        offsets[45 + 1] = (short) (offsets[45] + 2);
        lengths[45] = 2;
        lengths[117] = 2;
        componentSteps[45] = (short) soundIdCf;
        offsets[46 + 1] = (short) (offsets[46] + 9);
        lengths[46] = 3;
        lengths[118] = 1;
        componentSteps[46] = (short) actionRank;
        offsets[47 + 1] = (short) (offsets[47] + 4);
        lengths[47] = 4;
        lengths[119] = 1;
        componentSteps[47] = (short) actionMark;
        offsets[48 + 1] = (short) (offsets[48] + 2);
        lengths[48] = 2;
        lengths[120] = 2;
        componentSteps[48] = (short) actionSign;
        offsets[49 + 1] = (short) (offsets[49] + 9);
        lengths[49] = 3;
        lengths[121] = 2;
        componentSteps[49] = (short) ITEM_HEIGHT;
        offsets[50 + 1] = (short) (offsets[50] + 2);
        lengths[50] = 2;
        lengths[122] = 1;
        componentSteps[50] = (short) actionWin;
        offsets[51 + 1] = (short) (offsets[51] + 9);
        lengths[51] = 3;
        lengths[123] = 2;
        componentSteps[51] = (short) soundIdP2;
        offsets[52 + 1] = (short) (offsets[52] + 5);
        lengths[52] = 1;
        lengths[124] = 1;
        componentSteps[52] = (short) actionDelay;
        offsets[53 + 1] = (short) (offsets[53] + 1);
        lengths[53] = 1;
        lengths[125] = 1;
        componentSteps[53] = (short) actionStop;
        offsets[54 + 1] = (short) (offsets[54] + 10);
        lengths[54] = 1;
        lengths[126] = 1;
        componentSteps[54] = (short) soundIdV2;
        offsets[55 + 1] = (short) (offsets[55] + 30);
        lengths[55] = 3;
        lengths[127] = 2;
        componentSteps[55] = (short) soundIdCg;
        offsets[56 + 1] = (short) (offsets[56] + 30);
        lengths[56] = 3;
        lengths[128] = 2;
        componentSteps[56] = (short) actionFinish;
        offsets[57 + 1] = (short) (offsets[57] + 3);
        lengths[57] = 3;
        lengths[129] = 2;
        componentSteps[57] = (short) symbolCode44;
        offsets[58 + 1] = (short) (offsets[58] + 2);
        lengths[58] = 2;
        lengths[130] = 2;
        componentSteps[58] = (short) actionPass;
        offsets[59 + 1] = (short) (offsets[59] + 10);
        lengths[59] = 2;
        lengths[131] = 2;
        componentSteps[59] = (short) actionEnd;
        offsets[60 + 1] = (short) (offsets[60] + 10);
        lengths[60] = 1;
        lengths[132] = 1;
        componentSteps[60] = (short) actionBoost;
        // Entries 61 to 71 get offsets and lengths but no step, because componentSteps only has indices 0
        // to 60.
        offsets[61 + 1] = (short) (offsets[61] + 7);
        lengths[61] = 7;
        lengths[133] = 1;
        offsets[62 + 1] = (short) (offsets[62] + 120);
        lengths[62] = 10;
        lengths[134] = 5;
        offsets[63 + 1] = (short) (offsets[63] + 6);
        lengths[63] = 3;
        lengths[135] = 2;
        offsets[64 + 1] = (short) (offsets[64] + 3);
        lengths[64] = 3;
        lengths[136] = 2;
        offsets[65 + 1] = (short) (offsets[65] + 9);
        lengths[65] = 3;
        lengths[137] = 2;
        offsets[66 + 1] = (short) (offsets[66] + 150);
        lengths[66] = 10;
        lengths[138] = 1;
        offsets[67 + 1] = (short) (offsets[67] + 100);
        lengths[67] = 4;
        lengths[139] = 3;
        offsets[68 + 1] = (short) (offsets[68] + 8);
        lengths[68] = 8;
        lengths[140] = 7;
        offsets[69 + 1] = (short) (offsets[69] + 3);
        lengths[69] = 3;
        lengths[141] = 3;
        offsets[70 + 1] = (short) (offsets[70] + 50);
        lengths[70] = 5;
        lengths[142] = 5;
        offsets[71 + 1] = (short) (offsets[71] + 10);
        lengths[71] = 5;
        lengths[143] = 1;
        // offsets[72] is the total of all 72 counts.
        brake = offsets[72];
        initAnimSlots();
        SpritePool.initPool(n);
        // headIndex is sized from nextLinks, which this method never assigns, so nextLinks must be
        // set by the time load returns.
        load(stream);
        headIndex = new short[nextLinks.length];
        // Runs last because it fills headIndex and walks nextLinks.
        resetTables();
    }

    /**
     * Puts every runtime table into its empty state: all node rows free, all mappings empty, and
     * no identifier bound to a row.
     */
    private static void resetTables() {
        for (int i = 0; i < 45 * (1 << 4); i++) {
            // allocateNode treats a row whose type is -1 as free.
            nodes[i] = -1;
        }
        for (int i = 0; i < 45 * (1 << 5); i++) {
            stateMappings[i] = -1;
        }
        for (int i = 0; i < 45 * 2; i++) {
            drawOrder[i] = 0;
        }
        remapCount = 0;
        aliasCount = 0;
        for (int i = 0; i < 60; i++) {
            // -1 means no node row is bound to this identifier.
            agentOfSlot[i] = -1;
        }
        for (int i = 0; i < nextLinks.length; i++) {
            headIndex[i] = -1;
        }
        clearAnimSlots();
        nodeCount = 0;
    }

    /**
     * Maps {@code key} to {@code value} in the slot table of {@code id}, then replaces
     * matching entries (the key or its previous value) in the node's entry list.
     */
    private static void replaceValue(int id, int key, int value) {
        int agent;
        // Nothing is done for an identifier that has no node.
        if ((agent = agentForSlot(id)) == -1) {
            return;
        }
        // A mapping of a key to itself is never stored, because lookups already return an unmapped
        // key unchanged.
        if (key == value) {
            return;
        }
        int oBase = (agent << 5);
        int freeIndex = -1;
        int found = 0;
        int previous = -1;
        for (int i = 0; i < 32; i++) {
            int index = oBase + i;
            short storedKey = stateMappings[index];
            short storedValue = stateMappings[index + 16];
            // An existing key gets its value overwritten, and the old value is kept so that list
            // entries still holding it can be updated below.
            if (storedKey == key) {
                previous = storedValue;
                stateMappings[index + 16] = (short) value;
                found = 1;
                break;
            }
            // Keys are packed at the front of the row, so the first -1 is where a new key goes.
            if (storedKey == -1) {
                freeIndex = index;
                break;
            }
        }
        if (found == 0) {
            stateMappings[freeIndex] = (short) key;
            stateMappings[freeIndex + 16] = (short) value;
        }
        // Entry list of the node row. Any entry equal to the key, or to the key's previous value,
        // is rewritten to the new value. The walk stops at the first -1.
        int nodeBase = ((agent << 4) + 3);
        for (int i = 0; i < 13; i++) {
            short entry;
            if ((entry = nodes[nodeBase + i]) == -1) {
                return;
            }
            if (entry == key) {
                nodes[nodeBase + i] = (short) value;
            }
            if (entry == previous) {
                nodes[nodeBase + i] = (short) value;
            }
        }
    }

    /**
     * Removes the mapping for {@code key} from the slot table of {@code id}.
     * If no mapping exists, this call is a no-op.
     */
    private static void removeValue(int id, int key) {
        int slot;
        if ((slot = agentForSlot(id)) == -1) {
            return;
        }
        int oBase = slot << 5;
        int mappedValue = key;
        for (int i = 0; i < 32; i++) {
            int to;
            int entry = (to = oBase + i);
            short storedKey = stateMappings[to];
            mappedValue = stateMappings[to + 16];
            if (storedKey == key) {
                // (short) 65535 is -1, the empty marker.
                stateMappings[to] = (short) 65535;
                stateMappings[to + 16] = (short) 65535;
                // Moves the later keys and values down one place so the row stays packed. Both
                // lookups stop at the first -1 and would miss anything stored after a gap.
                for (int from = entry + 1; from < oBase + 16; from++) {
                    stateMappings[to] = stateMappings[from];
                    stateMappings[to + 16] = stateMappings[from + 16];
                    to++;
                }
                break;
            } else {
                if (storedKey == -1) {
                    return;
                }
            }
        }
        int uiBase = (slot << 4) + 3;
        for (int i = 0; i < 13; i++) {
            short state;
            if ((state = nodes[uiBase + i]) == mappedValue) {
                nodes[uiBase + i] = (short) key;
            }
            if (state == -1) {
                return;
            }
        }
    }

    /**
     * Looks up the key mapped to value {@code value} in agent {@code agent}'s table.
     * Returns {@code value} itself if no mapping exists.
     */
    private static int lookupInverse(int agent, int value) {
        // Searches the value half; slots i+16 hold the values. If value 9 is stored for key 5, the
        // result is 5; for a value that is not stored, such as 7, the result is 7.
        int oBase = agent << 5;
        int iEnd = oBase + 32;
        for (int entry = oBase + 16; entry < iEnd; entry++) {
            short stored;
            if ((stored = stateMappings[entry]) == value) {
                return stateMappings[entry - 16];
            }
            // Values are packed like their keys, so the first -1 ends the search.
            if (stored == -1) {
                return value;
            }
        }
        return value;
    }

    /**
     * Looks up the value mapped to key {@code key} in agent {@code agent}'s table.
     * Returns {@code key} itself if no mapping exists.
     */
    private static int lookupForward(int agent, int key) {
        // Searches the key half. If key 5 maps to 9, the result is 9; for a key that is not
        // stored, such as 7, the result is 7.
        int oBase = agent << 5;
        int iEnd = oBase + 16;
        for (int entry = oBase; entry < iEnd; entry++) {
            short stored;
            if ((stored = stateMappings[entry]) == key) {
                return stateMappings[entry + 16];
            }
            if (stored == -1) {
                return key;
            }
        }
        return key;
    }

    /**
     * Returns the node row of the sprite's identifier, creating one if it has none. A new row gets
     * a mapping from the cost of each link in the type's nextLink chain to the cost of the link
     * before it.
     */
    private static int acquireAgent(SpritePool sprite) {
        int existing;
        if ((existing = agentForSlot(sprite.poolIndex)) != -1) {
            return existing;
        }
        int type = sprite.typeId;
        int agent = allocateNode(sprite.poolIndex, type);
        // The cost of the starting type is kept to advance the new node once the chain walk is
        // done.
        int startState = initialStateOf(type);
        while (true) {
            int state = initialStateOf(type);
            int parent;
            // The chain ends when nextLink returns -1 or points back to the same type.
            if ((parent = parentType(type)) == type) {
                break;
            }
            if (parent == -1) {
                break;
            }
            replaceValue(sprite.poolIndex, initialStateOf(parent), state);
            type = parent;
        }
        pushState(agent, startState);
        postEvent(agent, aliasOf(127));
        return agent;
    }

    /**
     * Frees the node at {@code agent} unless it is -1.
     */
    private static void releaseIfValid(int agent) {
        if (agent == -1) {
            return;
        }
        freeNode(agent);
    }

    /**
     * Takes a free node for {@code identifier} with the given type and returns its index,
     * or -1 when no node is left.
     */
    private static int allocateNode(int identifier, int type) {
        int rowBase = 0;
        // At most 44 rows can be in use, so one of the 45 rows always stays free.
        if (nodeCount == 45 - 1) {
            return -1;
        }
        // freeNode keeps the used rows packed at the front, so the row at index nodeCount is free
        // whenever the limit above has not been reached.
        for (int row = 0; row <= nodeCount; row++) {
            rowBase = row << 4;
            if (nodes[rowBase] == -1) {
                break;
            }
        }
        for (int i = 0; i < 16; i++) {
            nodes[rowBase + i] = -1;
        }
        // The row is filled with -1 first so that its entry list starts out empty; then the type,
        // identifier and a zero cursor are set.
        nodes[rowBase + 0] = (short) type;
        nodes[rowBase + 1] = (short) identifier;
        nodes[rowBase + 2] = 0;
        int mapBase;
        int mapEnd = (mapBase = (rowBase >> 4) << 5) + 32;
        for (int entry = mapBase; entry < mapEnd; entry++) {
            stateMappings[entry] = -1;
        }
        nodeCount++;
        // Identifier-to-row back reference. Identifiers must be below 60, the length of agentOfSlot.
        agentOfSlot[identifier] = (short) (rowBase >> 4);
        claimType(type, identifier);
        return rowBase >> 4;
    }

    /**
     * Removes the row and shifts every later row and its mapping row up by one, so the used rows
     * stay packed at the front.
     */
    private static void freeNode(int node) {
        // The type is read here because the row is overwritten further down.
        int type = typeOf(node);
        agentOfSlot[slotOf(node)] = -1;
        // Back references are updated before the rows move, because getNodeData still reads the
        // old positions here. The row at index 5 becomes row 4.
        for (int row = node + 1; row < nodeCount; row++) {
            agentOfSlot[slotOf(row)] = (short) (row - 1);
        }
        for (int row = node; row < nodeCount - 1; row++) {
            int to;
            int from = (to = row << 4) + 16;
            for (int i = 0; i < 16; i++) {
                nodes[to + i] = nodes[from + i];
            }
        }
        // The last used row now holds a copy of the row before it, so it is cleared.
        int lastRowBase = nodeCount - 1 << 4;
        for (int i = 0; i < 16; i++) {
            nodes[lastRowBase + i] = -1;
        }
        // Mapping rows move up by 32 shorts to stay aligned with the node rows. The tail of the
        // table is filled with -1.
        for (int entry = node << 5; entry < 45 * (1 << 5); entry++) {
            int next;
            if ((next = entry + 32) < 45 * (1 << 5)) {
                stateMappings[entry] = stateMappings[next];
            } else {
                stateMappings[entry] = -1;
            }
        }
        nodeCount--;
        releaseType(type);
    }

    /**
     * Releases the sprite bound to the node, then frees the node.
     */
    private static void destroyNode(int node) {
        if (node == -1) {
            return;
        }
        // The identifier must be read and its sprite released before freeNode overwrites the row.
        SpritePool.release(SpritePool.getSlot(slotOf(node)));
        freeNode(node);
    }

    /**
     * Changes the type stored in node {@code agent} to {@code newType} and updates
     * the slot marks and the bound sprite.
     */
    private static void setAgentType(int agent, int newType) {
        if (agent == -1) {
            return;
        }
        // The first argument is a node row index. Its identifier and old type are read before the
        // type field is overwritten.
        int slot = slotOf(agent);
        int oldType = typeOf(agent);
        // The old type is unmarked before the new one is marked.
        releaseType(oldType);
        claimType(newType, slot);
        nodes[(agent << 4) + 0] = (short) newType;
        SpritePool.getSlot(slot).setTypeId(newType);
    }

    /**
     * Walks the node's entry list until an entry matches; the node's position field is
     * used as the current index during the walk and restored afterwards.
     */
    public static void postEvent(int agent, int event) {
        if (agent == -1) {
            return;
        }
        int aliasedEvent = aliasOf(event);
        // The cursor field is saved here, used as the loop index during the walk, and restored
        // after the loop, so callers see it unchanged.
        int savedCursor = pendingCountOf(agent);
        nodes[(agent << 4) + 2] = 0;
        int uiBase = (agent << 4) + 3;
        for (int i = 0; i < 13; i++) {
            nodes[(agent << 4) + 2] = (short) i;
            short state;
            // An entry list that is empty, or that has no match, leaves the cursor as it was
            // before the call.
            if ((state = nodes[uiBase]) == -1) {
                break;
            }
            if (chainMatches(agent, state, aliasedEvent)) {

                break;
            }
            uiBase++;
        }
        nodes[(agent << 4) + 2] = (short) savedCursor;
    }

    /**
     * Follows a chain of backward mappings from {@code state} until a match is found
     * or no further mapping exists.
     */
    private static boolean chainMatches(int agent, int state, int event) {
        while (true) {

            int parentState = lookupInverse(agent, state);
            boolean handled;
            // Returns true as soon as matchRule holds for some value along the chain of inverse
            // mappings. Returns false once a value has no inverse mapping, that is, when
            // lookupInverse returns it unchanged.
            if ((handled = fireEvent(agent, state, event)) || parentState == state) {
                return handled;
            }
            state = parentState;
        }
    }
    // ---- agents: events, state stack, world update, key dispatch, behaviour data ----

    public static int runState = 0;
    public static boolean running = true;
    public static boolean repaintNeeded;
    private static long lastTickTime;
    public static int keyCode;
    public static int gameAction;
    public static int pointerX;
    public static int pointerY;
    public static int tickCount;
    public static boolean keyHeld;
    public static boolean pointerDown;
    public static boolean pointerDragged;
    public static boolean fastForward = false;
    public static boolean demoMode = false;
    public static boolean showIntro = true;
    public static int elapsedTime;
    public static short[] initialStates;
    public static short[] stateEventIndex;
    public static short[] eventIds;
    public static short[] eventActionIndex;
    public static short[] actionTargets;
    public static short[] actionArgIndex;
    public static short[] actionData;
    public static int heldKeys;
    public static int currentKeys;
    public static int pressedKeys;
    public static int releasedKeys;
    public static int depthBase = 0;

    private static boolean fireEvent(int agent, int state, int event) {
        SpritePool sprite = SpritePool.getSlot(slotOf(agent));
        // Event codes start at 127, and the table stores them relative to that.
        event -= 127;
        int eventIndex = stateEventIndex[state];
        int states = stateCount();
        int events = wrapTileX();
        int eventEnd;
        // The last state's events run to the end of eventIds. Every other state's events end where
        // the next state's begin. Actions are bounded the same way.
        if (state == states - 1) {
            eventEnd = events;
        } else {
            eventEnd = stateEventIndex[state + 1];
        }
        for (; eventIndex < eventEnd; eventIndex++) {
            if (eventIds[eventIndex] == event) {
                int actionIndex = eventActionIndex[eventIndex];
                int actions = actionCount();
                int actionEnd;
                if (eventIndex == events - 1) {
                    actionEnd = actions;
                } else {
                    actionEnd = eventActionIndex[eventIndex + 1];
                }
                for (; actionIndex < actionEnd; actionIndex++) {
                    short target = actionTargets[actionIndex];
                    short argIndex = actionArgIndex[actionIndex];
                    int kind = targetKind(target);
                    if (kind == 0) {
                        handleComponent(1, sprite, target, sprite.acquireType(target), 0, argIndex, actionData);
                    } else if (kind == 1) {
                        handleComponent(1, sprite, target, sprite.acquireDrawnType(target), 0, argIndex, actionData);
                    } else if (kind == 2) {
                        handleComponent(-1, sprite, target, 0, 0, argIndex, actionData);
                    }
                }
                // Only the first matching event runs. A match counts as handled even when it has
                // no actions, and targets of kind 3 are skipped.
                return true;
            }
        }
        return false;
    }

    private static void postEventToSlot(int slot, int event) {
        postEvent(agentForSlot(slot), event);
    }

    public static int agentForSlot(int slot) {
        if (slot == -1) {
            return -1;
        }
        short hint;
        // agentOfSlot is only a hint. It is trusted when that agent still owns the slot, and
        // otherwise a linear scan finds the owner.
        if ((hint = agentOfSlot[slot]) == -1) {
            return -1;
        }
        if (slot == slotOf(hint)) {
            return hint;
        }
        int total = getNodeCount();
        for (int agent = 0; agent < total; agent++) {
            if (slotOf(agent) == slot) {
                return agent;
            }
        }
        return -1;
    }

    private static int slotOf(int agent) {
        return nodes[(agent << 4) + 1];
    }

    private static int typeOf(int agent) {
        return nodes[(agent << 4) + 0];
    }

    private static int agentForType(int type) {
        if (type == -1) {
            return -1;
        }
        short slot;
        // A single claim gives the slot directly. Unclaimed or multiply claimed types fall back to
        // the first agent whose type descends from this one.
        if ((slot = headIndex[type]) >= 0) {
            return agentForSlot(slot);
        }
        for (int agent = 0; agent < nodeCount; agent++) {
            if (isSubtype(typeOf(agent), type)) {
                return agent;
            }
        }
        return -1;
    }

    private static int noAgent() {
        return -1;
    }

    private static int nextAgentOfType(int type, int agent) {
        // When this agent's slot is the only claimer of the type, no later agent can match.
        if (headIndex[type] == slotOf(agent)) {
            return -1;
        }
        return scanAgentOfType(type, agent);
    }

    private static void updateAll(int delta) {
        for (int slot = 0; slot < SpritePool.capacity; slot++) {
            SpritePool.getSlot(slot).updated = false;
        }
        for (int slot = 0; slot < SpritePool.capacity; slot++) {
            SpritePool.getSlot(slot).updateComponents(delta);
        }
        int maxDepth = 0;
        for (int agent = 0; agent < nodeCount; agent++) {
            int depthIndex = 45 + agent;
            int slot = slotOf(agent);
            int cached = -1;
            // Agents with no slot or no cached index draw at depth 100. The value is stored as a
            // byte, so depths must stay within -128 to 127.
            int depth = 100;
            if (slot != -1) {
                cached = SpritePool.getSlot(slot).getCachedIndex(30);
            }
            if (cached != -1) {
                depth = depthOf(cached);
            }
            if (maxDepth < depth) {
                maxDepth = depth;
            }
            drawOrder[depthIndex] = (byte) depth;
        }
        // sort the agents by depth, deepest first
        int position = 0;
        byte nextDepth;
        // Selection by distinct depth, deepest first: each pass places every agent at maxDepth and
        // finds the next lower depth. With depths 5, 2, 5 for agents 0, 1, 2 the order becomes 0,
        // 2, 1. The loop ends once no depth above -100 is left below the last one placed.
        for (; maxDepth > -100; maxDepth = nextDepth) {
            nextDepth = -100;
            for (int agent = 0; agent < nodeCount; agent++) {
                byte depth;
                if ((depth = drawOrder[45 + agent]) == maxDepth) {
                    drawOrder[position] = (byte) agent;
                    position++;
                }
                if (depth < maxDepth && nextDepth < depth) {
                    nextDepth = depth;
                }
            }
        }
        // Timers in state 3 are reset to zero, and every timer state is cleared for the next tick.
        for (int timer = 0; timer < 61; timer++) {
            if (stepStates[timer] == 3) {
                stepAccumulators[timer] = 0;
            }
            stepStates[timer] = 0;
        }
    }

    private static void drawRange(Graphics graphics, int minDepth, int maxDepth) {
        for (int position = 0; position < nodeCount; position++) {
            byte agent = drawOrder[position];
            byte depth;
            int slot;
            if ((depth = drawOrder[45 + agent]) >= minDepth && depth <= maxDepth && (slot = slotOf(agent)) != -1) {
                SpritePool.getSlot(slot).paint(graphics);
            }
        }
    }

    private static int pendingCountOf(int agent) {
        return nodes[(agent << 4) + 2];
    }

    private static void flushPending(int agent) {
        // Each pending entry fires its exit chain before it is popped, so exit events see the
        // state being left.
        for (int remaining = pendingCountOf(agent); remaining > 0; remaining--) {
            fireExitChain(agent);
            popState(agent);
        }
        nodes[(agent << 4) + 2] = 0;
    }

    private static void setState(int agent, int state) {
        int resolved = state;
        int previous;
        do {
            previous = resolved;
        } while ((resolved = lookupForward(agent, previous)) != previous);
        nodes[(agent << 4) + 3] = (short) resolved;
    }

    private static void fireExitChain(int agent) {
        int state = currentStateOf(agent);
        // The exit event goes through the alias table. It fires on the state and then on each
        // parent until parentState returns the state itself.
        int event = aliasOf(128);
        while (true) {
            fireEvent(agent, state, event);
            int parent;
            if ((parent = lookupInverse(agent, state)) == state) {
                return;
            }
            state = parent;
        }
    }

    private static int currentStateOf(int agent) {
        return nodes[(agent << 4) + 3];
    }

    private static void pushState(int agent, int state) {
        int resolved = state;
        int previous;
        do {
            previous = resolved;
        } while ((resolved = lookupForward(agent, previous)) != previous);
        int top;
        // The stack holds 13 entries at offsets 3 to 15. Pushing shifts every entry down one, so
        // the oldest at offset 15 is dropped.
        for (int index = (top = (agent << 4) + 3) + 13 - 1; index > top; index--) {
            nodes[index] = nodes[index - 1];
        }
        nodes[top] = (short) resolved;
    }

    private static int popState(int agent) {
        int top = (agent << 4) + 3;
        // -1 marks an empty stack position.
        if (nodes[top] == -1) {
            return -1;
        }
        short state = nodes[top];
        for (int index = top; index < top + 13 - 1; index++) {
            nodes[index] = nodes[index + 1];
            if (nodes[index] == -1) {
                // Popping the only entry empties the stack and returns -1, not the popped state.
                if (index != top) {
                    return state;
                }
                return -1;
            }
        }
        nodes[top + 13 - 1] = -1;
        return state;
    }

    private static void putRemap(int key, int from, int to, int value) {
        short[] table = remapTable;
        int count = remapCount;
        // The stored from is one higher than the argument. getRemap compares from as given, so its
        // callers must pass the already incremented value.
        from++;
        for (int index = 0; index < count; index++) {
            if (table[index] == key && table[index + 16] == from && table[index + 32] == to) {
                table[index + 48] = (short) value;
                return;
            }
        }
        // The table has columns of 16, so it holds at most 16 entries.
        table[count] = (short) key;
        table[count + 16] = (short) from;
        table[count + 32] = (short) to;
        table[count + 48] = (short) value;
        remapCount++;
    }

    private static boolean hasRemap(int key) {
        short[] table = remapTable;
        int count = remapCount;
        for (int index = 0; index < count; index++) {
            if (table[index] == key) {
                return true;
            }
        }
        return false;
    }

    private static int getRemap(int key, int from, int to) {
        short[] table = remapTable;
        int count = remapCount;
        for (int index = 0; index < count; index++) {
            if (table[index] == key && table[index + 16] == from && table[index + 32] == to) {
                return table[index + 48];
            }
        }
        // With no entry, the target itself is returned unchanged.
        return to;
    }

    private static void putAlias(int id, int alias) {
        // Mapping an id to itself is the same as having no alias, so nothing is stored.
        if (id == alias) {
            return;
        }
        int count = aliasCount;
        short[] table = aliasTable;
        int current;
        if ((current = aliasOf(id)) != id) {
            if (alias == current) {
                return;
            }
            for (int index = 0; index < count; index++) {
                if (table[index] == id) {
                    table[index + 8] = (short) alias;
                    return;
                }
            }
        }
        // The table has columns of 8, so it holds at most 8 aliases.
        table[count] = (short) id;
        table[count + 8] = (short) alias;
        aliasCount++;
    }

    private static void removeAlias(int id) {
        int count = aliasCount;
        short[] table = aliasTable;
        int current;
        if ((current = aliasOf(id)) == id) {
            return;
        }
        int found = -1;
        for (int index = 0; index < count; index++) {
            if (table[index] == id) {
                found = index;
                break;
            }
        }
        // Later entries shift up one to keep the table packed from index 0.
        for (int index = found; index < count - 1; index++) {
            table[index] = table[index + 1];
            table[index + 8] = table[index + 1 + 8];
        }
        aliasCount--;
    }

    private static int aliasOf(int id) {
        int count = aliasCount;
        short[] table = aliasTable;
        for (int index = 0; index < count; index++) {
            if (table[index] == id) {
                return table[index + 8];
            }
        }
        return id;
    }

    private static void claimType(int type, int slot) {
        int current = type;
        do {
            short claim;
            if ((claim = headIndex[current]) == -1) {
                headIndex[current] = (short) slot;
            } else if (claim >= 0) {
                // Claim counting: the first claim stores the slot, the second turns it into -3,
                // and each further claim goes one lower. Three claims go -1, 5, -3, -4. The same
                // count is applied to every ancestor type.
                headIndex[current] = -3;
            } else {
                headIndex[current]--;
            }
        } while ((current = parentType(current)) != -1);
    }

    private static void releaseType(int type) {
        int current = type;
        do {
            short claim;
            if ((claim = headIndex[current]) >= 0) {
                headIndex[current] = -1;
            } else if (claim == -3) {
                int agent = agentForType(current);
                headIndex[current] = (short) slotOf(agent);
            }
        } while ((current = parentType(current)) != -1);
    }

    private static int scanAgentOfType(int type, int agent) {
        int last = getNodeCount() - 1;
        while (agent < last) {
            agent++;
            if (isSubtype(typeOf(agent), type)) {
                return agent;
            }
        }
        return -1;
    }

    private static int stateCount() {
        return stateEventIndex.length;
    }

    private static int wrapTileX() {
        return eventIds.length;
    }

    private static int actionCount() {
        return actionTargets.length;
    }

    private static int initialStateOf(int type) {
        return initialStates[type];
    }

    private static void load(DataInputStream stream) {
        loading = true;
        try {
            // The five counts come first, then types, states, events, actions and data, in that
            // order. The array lengths later serve as the counts themselves.
            short typeTotal = stream.readShort();
            short stateTotal = stream.readShort();
            short eventTotal = stream.readShort();
            short actionTotal = stream.readShort();
            short dataTotal = stream.readShort();
            nextLinks = new short[typeTotal];
            initialStates = new short[typeTotal];
            for (int index = 0; index < typeTotal; index++) {
                nextLinks[index] = stream.readShort();
                initialStates[index] = stream.readShort();
            }
            stateEventIndex = new short[stateTotal];
            for (int index = 0; index < stateTotal; index++) {
                stateEventIndex[index] = stream.readShort();
            }
            eventIds = new short[eventTotal];
            eventActionIndex = new short[eventTotal];
            for (int index = 0; index < eventTotal; index++) {
                eventIds[index] = stream.readShort();
                eventActionIndex[index] = stream.readShort();
            }
            actionTargets = new short[actionTotal];
            actionArgIndex = new short[actionTotal];
            for (int index = 0; index < actionTotal; index++) {
                actionTargets[index] = stream.readShort();
                actionArgIndex[index] = stream.readShort();
            }
            actionData = new short[dataTotal];
            for (int index = 0; index < dataTotal; index++) {
                actionData[index] = stream.readShort();
            }
        } catch (IOException ex) {
            // On a read error the tables already allocated stay partly filled, and loading is
            // still cleared.
            System.out.println("AG_Data.load() : IO Exception");
        }
        loading = false;
    }

    private static boolean isSubtype(int type, int ancestor) {
        if (type == ancestor) {
            return true;
        }
        short parent;
        // A type counts as its own subtype. The walk stops at the ancestor or at the -1 root.
        for (; (parent = nextLinks[type]) != ancestor; type = parent) {
            if (parent == -1) {
                return false;
            }
        }
        return true;
    }

    private static int parentType(int type) {
        if (type != -1) {
            type = nextLinks[type];
        }
        return type;
    }

    private static void dispatchKeys(int slot) {
        boolean flipped = SpritePool.getSlot(slot).paintFlip;
        if (keyPressBits != 0 || keyReleaseBits != 0) {
            // Pressed keys join the held set before released ones are cleared, so a key in both
            // masks ends up not held.
            heldKeys |= keyPressBits;
            heldKeys &= ~keyReleaseBits;
            int bit = 16;
            int offset = 0;
            // Bits 16 to 16777216 are 21 keys, offsets 0 to 20. Presses map to values 180 to 200,
            // and releases map to 203 to 223.
            while (bit <= 16777216) {
                if ((keyPressBits & bit) != 0) {
                    SpritePool.postSlotEvent(slot, 180 + offset);
                }
                if ((keyReleaseBits & bit) != 0) {
                    SpritePool.postSlotEvent(slot, 203 + offset);
                }
                bit <<= 1;
                offset++;
            }
            // These two masks swap their values when the sprite is flipped, so 178/179 and 201/202
            // follow its facing.
            if ((keyPressBits & 0x10040) != 0) {
                if (flipped) {
                    SpritePool.postSlotEvent(slot, 179);
                } else {
                    SpritePool.postSlotEvent(slot, 178);
                }
            }
            if ((keyReleaseBits & 0x10040) != 0) {
                if (flipped) {
                    SpritePool.postSlotEvent(slot, 202);
                } else {
                    SpritePool.postSlotEvent(slot, 201);
                }
            }
            if ((keyPressBits & 0x4020) != 0) {
                if (!flipped) {
                    SpritePool.postSlotEvent(slot, 179);
                } else {
                    SpritePool.postSlotEvent(slot, 178);
                }
            }
            if ((keyReleaseBits & 0x4020) != 0) {
                if (!flipped) {
                    SpritePool.postSlotEvent(slot, 202);
                } else {
                    SpritePool.postSlotEvent(slot, 201);
                }
            }
        }
        keyPressBits = 0;
        keyReleaseBits = 0;
    }

    private static void dispatchHeldKeys(int slot) {
        boolean flipped = SpritePool.getSlot(slot).paintFlip;
        if (currentKeys != 0) {
            int bit = 16;
            int offset = 0;
            while (bit <= 16777216) {
                if ((currentKeys & bit) != 0) {
                    SpritePool.postSlotEvent(slot, 180 + offset);
                }
                bit <<= 1;
                offset++;
            }
            if ((currentKeys & 0x10040) != 0) {
                if (flipped) {
                    SpritePool.postSlotEvent(slot, 179);
                } else {
                    SpritePool.postSlotEvent(slot, 178);
                }
            }
            if ((currentKeys & 0x4020) != 0) {
                if (!flipped) {
                    SpritePool.postSlotEvent(slot, 179);
                } else {
                    SpritePool.postSlotEvent(slot, 178);
                }
            }
            // This key goes to the focus slot when there is one, and otherwise to this slot.
            if ((currentKeys & 0x200000) != 0) {
                int target;
                if ((target = cameraAnchor) == -1) {
                    target = slot;
                }
                SpritePool.postSlotEvent(target, 413);
            }
        }
    }

    private static int paramEndOf(int kind) {
        // Indexed variables come after the first 72 bytes. That is 61 + 11, the same bounds
        // targetKind uses for local and global targets.
        return lengths[kind + 61 + 11];
    }

    // 0: local value, 1: global value, 2: plain action, 3: anything else
    private static int targetKind(int target) {
        if (target < 61) {
            return 0;
        }
        if (target < 72) {
            return 1;
        }
        if (target < 127) {
            return 2;
        }
        return 3;
    }

    public static final int findFreeEntry(int range) {
        // Ranges are half open: entries from slotRanges[range] up to but not including
        // slotRanges[range + 1]. -32767 marks a free entry, and -1 means the range is full.
        short start = offsets[range];
        short end = offsets[range + 1];
        for (int index = start; index < end; index++) {
            if (SpritePool.lookup[index] == -32767) {
                return index;
            }
        }
        return -1;
    }
    // ---- agents and scripts ----

    /**
     * Draw depth of an entity: slot 1 of its component 30 record. updateAll sorts the agents by
     * it; paintFrame draws depths 4 to 100 with the world and 0 to 3 in screen coordinates.
     */
    private static int depthOf(int base) {
        return SpritePool.lookup[base + 1];
    }

    /**
     * Script command 97. The agent is freed and made again for the same entity, so it starts over
     * in its type's initial state, with the type's state mappings only, and gets the enter event.
     */
    private static void restartScript(int agent) {
        SpritePool sprite = SpritePool.getSlot(slotOf(agent));
        releaseIfValid(agent);
        acquireAgent(sprite);
    }

    /**
     * Script command 122: offers the event to every agent, as posted events are (the stacked
     * states and their parents).
     */
    private static void broadcastEvent(int event) {
        int agent = 0;
        while (agent < nodeCount) {
            int before = slotOf(agent);
            postEvent(agent, event);
            // An agent freed by the event moves the later rows up one, so the row is offered again
            // when another agent now sits in it.
            if (slotOf(agent) == before) {
                agent++;
            }
        }
    }

    // ---- components: update, init, destroy and draw of each kind; script commands ----

    public static MainCanvas view;
    public static int gameState = 0;
    public static Object[] resources;
    public static boolean firstRun = true;
    public static boolean needsRepaint = true;
    public static int frameTime;
    private static long frameStartTime;
    private static boolean frameSkipped;
    public static int tickCounter = 0;
    public static Thread loaderThread;
    public static int keyState;
    public static int keyPressed;
    public static int keyReleased;
    public static boolean pointerReleased;
    public static boolean canvasVisible = true;
    public static short[] componentData;
    public static short[] componentOffsets;
    public static int componentCount;
    public static short[] entityTemplates;
    public static int templateCount;
    public static short[] groupMembers;
    public static int timerMode;
    public static int mapColumns;
    public static int mapRows;
    public static int cameraSnap = 0;
    public static int cameraTarget;
    public static int cameraAnchor;
    public static int cameraDestX = 0;
    public static int cameraDestY = 0;
    public static int shakeAmount;
    public static int shakeX;
    public static int shakeY;
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    public static int pendingLevel = -1;
    public static int tileWidth;
    public static int tileHeight;
    public static int tileColumns;
    public static int tileRows;
    public static boolean skipRequested = false;
    public static boolean inputLocked;
    public static int pendingAction = -1;
    public static boolean tutorialEnabled = false;
    public static boolean hudHidden = false;
    public static boolean muteMusic = true;
    public static boolean simpleHitMode = false;
    public static int scoreValue;
    private static String[] texts;
    public static boolean musicEnabled = true;
    private static int textColor;
    private static int panelX;
    private static int panelY;
    private static int panelWidth;
    private static int panelHeight;
    private static int[] lineStarts;
    private static int[] lineWidths;
    private static byte[] fontWidths;
    public static Vector menuItems;
    public static int menuIndex;
    public static int firstVisibleLine;
    public static boolean menuOpen;
    private static final char[] EMPTY_CHARS = "".toCharArray();
    public static int levelCount;
    public static int unlockedLevels;
    public static int levelIndex;
    /**
     * Positions are fixed point with 1024 units per tile and become pixels as pos * scale >> 10,
     * so with scale 8 a tile is 8 pixels.
     */
    public static int scale = 8;
    /**
     * This is a bit mask only while scale is a power of two. It is computed once, so a later
     * change to scale leaves it at the old value.
     */
    public static int scaleMask = scale - 1;
    public static int score;
    public static int bestScore;
    public static int lives;
    public static int coins;
    public static int timeLeft;
    public static int lastCheckpoint = -1;
    private static int loadProgress = 0;
    private static int statusX;
    private static int statusY;
    public static boolean hudSuppressed = false;
    public static boolean levelComplete = false;
    public static long levelStartTime = 0L;
    public static int activeDialog = -1;
    public static int dialogOption;
    private static byte[] keyBuffer = new byte[128];
    public static int[] palette;
    public static boolean saveDirty = false;
    public static int saveSlot;
    public static byte[] saveData;
    public static int[] highScores;
    public static short[] animFrames;
    public static int collisionColumns;
    private static int shakeTimer;
    private static int fadeLevel;
    private static int fadeTarget;
    private static int fadeSpeed;
    public static int levelScore;
    public static int levelStars;
    public static int selectedLevel;
    public static int sliderRange = 0;
    public static int statKills;
    public static int statDeaths;
    public static int statTime;
    public static int statItems;
    public static int statSecrets;
    public static int statBonus;
    public static int statTotal;

    // Storage kind of each component field, named after the accessor that reads it.
    public static final int BOUNDS_WRAP_KIND = SpritePool.KIND_FIXED;
    public static final int WAVE_MODE_KIND = SpritePool.KIND_SHORT;
    public static final int VELOCITY_X_KIND = SpritePool.KIND_FIXED;
    public static final int VELOCITY_Y_KIND = SpritePool.KIND_SHORT;
    public static final int VELOCITY_FLIP_KIND = SpritePool.KIND_INT;
    public static final int MUSIC_TRACK_KIND = SpritePool.KIND_INT;
    public static final int MUSIC_LOOPS_KIND = SpritePool.KIND_INT;
    public static final int CAMERA_TARGET_OVERRIDE_KIND = SpritePool.KIND_INT;
    public static final int CAMERA_ANCHOR_OVERRIDE_KIND = SpritePool.KIND_SHORT;
    public static final int HEAL_RATE_KIND = SpritePool.KIND_BYTE;
    public static final int ANIM_SEQUENCE_KIND = SpritePool.KIND_BYTE;
    public static final int ANIM_LOOP_KIND = SpritePool.KIND_FLAG;
    public static final int HIT_GROUP_KIND = SpritePool.KIND_SHORT;
    public static final int HIT_TARGET_KIND = SpritePool.KIND_BYTE;
    public static final int ROTATION_SEQUENCE_KIND = SpritePool.KIND_INT;
    public static final int PUSHED_TYPE_KIND = SpritePool.KIND_INT;
    public static final int PUSHED_ENTITY_KIND = SpritePool.KIND_INT;
    public static final int TEXT_WIDTH_PERCENT_KIND = SpritePool.KIND_FLAG;
    public static final int TEXT_HEIGHT_PERCENT_KIND = SpritePool.KIND_INT;
    public static final int TEXT_OFFSET_X_KIND = SpritePool.KIND_INT;
    public static final int TEXT_OFFSET_Y_KIND = SpritePool.KIND_INT;
    public static final int TEXT_ID_KIND = SpritePool.KIND_INT;
    public static final int TYPEWRITER_TARGET_KIND = SpritePool.KIND_INT;
    public static final int LABEL_TEXT_KIND = SpritePool.KIND_SHORT;
    public static final int LIFETIME_LEFT_KIND = SpritePool.KIND_SHORT;
    public static final int VIBRATION_PATTERN_KIND = SpritePool.KIND_SHORT;
    public static final int CARRY_GROUP_KIND = SpritePool.KIND_INT;
    public static final int LINK_GROUP_KIND = SpritePool.KIND_INT;
    public static final int LINKED_ENTITY_KIND = SpritePool.KIND_INT;
    public static final int BAR_OFFSET_X_KIND = SpritePool.KIND_BYTE;
    public static final int BAR_OFFSET_Y_KIND = SpritePool.KIND_INT;
    public static final int BAR_WIDTH_KIND = SpritePool.KIND_INT;
    public static final int BAR_HEIGHT_KIND = SpritePool.KIND_FIXED;
    public static final int BAR_PAD_X_KIND = SpritePool.KIND_INT;
    public static final int BAR_PAD_Y_KIND = SpritePool.KIND_INT;
    public static final int BAR_FILL_KIND = SpritePool.KIND_INT;
    public static final int BAR_BACK_COLOR_KIND = SpritePool.KIND_INT;
    public static final int BAR_COLOR_KIND = SpritePool.KIND_INT;
    public static final int TINT_RED_KIND = SpritePool.KIND_INT;
    public static final int TINT_GREEN_KIND = SpritePool.KIND_INT;
    public static final int TINT_STRENGTH_KIND = SpritePool.KIND_INT;

    /**
     * Runs one component of an entity. Phase 0 updates, 1 initialises, 2 destroys,
     * 3 draws; any other phase executes a script command of the given kind.
     */
    public static final void handleComponent(int phase, SpritePool entity, int kind, int base, int delta, int argIndex,
            Object args) {
        if (phase == 0) {
            // A nonzero disable flag skips both update and draw. Case 45 raises it on passengers'
            // attach records, so the carry code places them instead of case 1.
            if (SpritePool.lookup[base] != 0) {
                return;
            }
            // Components with a fixed step accumulate time and run once per step.
            short step = componentSteps[kind];
            byte stepState = stepStates[kind];
            if (delta > 0) {
                if (stepState == 0) {
                    stepAccumulators[kind] += delta;
                    if (delta < step) {
                        if (stepAccumulators[kind] <= step) {
                            stepStates[kind] = 1;
                            return;
                        }
                        delta = step;
                        stepAccumulators[kind] -= delta;
                        stepStates[kind] = 2;
                    } else {
                        // A delta at least as large as the step runs once with everything
                        // accumulated, which already includes this delta. The accumulator is not
                        // reduced here.
                        delta = stepAccumulators[kind];
                        stepStates[kind] = 3;
                    }
                } else {
                    if (stepState == 1) {
                        return;
                    }
                    if (stepState == 2) {
                        delta = step;
                    } else {
                        delta = stepAccumulators[kind];
                    }
                }
            }
            switch (kind) {
                case 0:
                    followCamera(entity, base, delta);
                    return;
                case 1:
                    {
                        // Parent -1 leaves the origin at 0,0, so the offset acts as an absolute
                        // position; -2 uses the screen.
                        int parentId = attachParent(base);
                        SpritePool parent = null;
                        int originX = 0;
                        int originY = 0;
                        if (parentId != -1) {
                            if (parentId != -2) {
                                originX = (parent = SpritePool.getSlot(parentId)).posX;
                                originY = parent.posY;
                            } else {
                                // -2 attaches to the bottom centre of the screen
                                int left = getViewX();
                                int top = getViewY();
                                originX = toWorldUnits(left + (getScreenWidth() >> 1));
                                originY = toWorldUnits(top + getScreenHeight());
                            }
                        }
                        int offsetX = attachOffsetX(base);
                        int offsetY = attachOffsetY(base);
                        int velocity;
                        // Velocity moves the stored offset, not just the position, so the drift
                        // builds up. Example: vx 2048 with delta 512 adds 1024 to the offset each
                        // update.
                        if ((velocity = entity.getCachedIndex(4)) != -1) {
                            int vx = getVelocityX(velocity);
                            int vy = getVelocityY(velocity);
                            // Any flip mode other than -1 mirrors vx here, whichever way the
                            // entity faces.
                            if (getReverseFlag(velocity) != -1) {
                                vx = -vx;
                            }
                            offsetX += vx * delta >> 10;
                            offsetY += vy * delta >> 10;
                        }
                        // Follow-facing copies the parent's facing and mirrors the position about
                        // the parent with it; the stored offset stays unmirrored. The screen and
                        // an absolute position never flip.
                        if (attachFollowFacing(base) == 1) {
                            boolean flipped;
                            if (flipped = parentId < 0 ? false : parent.paintFlip) {
                                originX -= offsetX << 1;
                            }
                            entity.paintFlip = flipped;
                        }
                        SpritePool.lookup[base + 1] = offsetX;
                        SpritePool.lookup[base + 2] = offsetY;
                        entity.posX = originX + offsetX;
                        entity.posY = originY + offsetY;
                        return;
                    }
                case 2:
                    {
                        int x = entity.posX;
                        int y = entity.posY;
                        int body = entity.getCachedIndex(18);
                        int width = 0;
                        int height = 0;
                        if (body != -1) {
                            width = getBoxWidth(body);
                            height = getBoxHeight(body);
                        }
                        // The position is the bottom centre of the body: it spans x ± width/2
                        // across and y - height up to y.
                        int left = x - (width >> 1);
                        int right = x + (width >> 1);
                        int top = y - height;
                        int bottom = y;
                        int wrap = boundsWrap(base);
                        int minX = width >> 1;
                        int maxX = getMapWorldWidth() - (width >> 1);
                        int minY = height;
                        int maxY = getMapWorldHeight();
                        // Wrap moves the entity only once its whole body is past an edge, and puts
                        // it one unit inside the far side. Example: width 2048 in a 10240 world,
                        // leaving on the left, lands at x 11263, so its left edge is at 10239.
                        if (wrap == 1) {
                            int farLeft = left + width;
                            int farRight = right - width;
                            if (farLeft < 0) {
                                x = getMapWorldWidth() + (width >> 1) - 1;
                            }
                            if (farRight > getMapWorldWidth()) {
                                x = -(width >> 1) + 1;
                            }
                        } else {
                            // Clamping keeps the whole body inside the world. Example: width 2048
                            // at x 500 has left -524, so x becomes 1024.
                            if (left < 0) {
                                x = minX;
                            }
                            if (right > getMapWorldWidth()) {
                                x = maxX;
                            }
                            if (top < 0) {
                                y = minY;
                            }
                            if (bottom > getMapWorldHeight()) {
                                y = maxY;
                            }
                        }
                        entity.posX = x;
                        entity.posY = y;
                        return;
                    }
                case 3:
                    return;
                case 4:
                    applyVelocity(entity, base, delta);
                    return;
                case 5:
                    resolvePush(entity, base, delta);
                    return;
                case 6:
                    return;
                case 7:
                    updateGravity(entity, base, delta);
                    return;
                case 8:
                    {
                        // Simple mode tests only overlap at the current positions. The branch
                        // below sweeps both boxes along their velocities.
                        if (simpleHitMode) {
                            // The flag is raised while testing and stays raised only after a hit.
                            // A component that hit therefore skips later updates and draws until
                            // slot 0 is cleared.
                            SpritePool.lookup[base] = 1;
                            int hit = 0;
                            int spriteIndex;
                            if ((spriteIndex = entity.getIndex(67)) != -1) {
                                int anim = spriteAnim(spriteIndex);
                                int x = entity.posX;
                                int y = entity.posY;
                                int group;
                                if ((group = hitGroup(base)) >= 0 && group < nextLinks.length) {
                                    int first = agentForType(group);
                                    int end = noAgent();
                                    SpritePool.lookup[base + 2] = -1;
                                    for (int it = first; it != end; it = nextAgentOfType(group, it)) {
                                        int targetId;
                                        SpritePool target;
                                        int targetBody;
                                        // Skipped: the entity itself, targets holding component
                                        // 23, and targets without a body (18) or with a zero-size
                                        // body.
                                        if ((target = SpritePool.getSlot(targetId = slotOf(it))) != entity
                                                && target.getCachedIndex(23) == -1
                                                && (targetBody = target.getCachedIndex(18)) != -1) {
                                            int targetWidth = getBoxWidth(targetBody);
                                            int targetHeight = getBoxHeight(targetBody);
                                            if (targetWidth > 0 && targetHeight > 0) {
                                                int relX = target.posX - x;
                                                int relY = target.posY - y;
                                                int hitWidth = getAnimBoxW(anim);
                                                int hitHeight = getAnimBoxH(anim);
                                                // A frame without a hit box ends the whole search,
                                                // not just this target.
                                                if (hitWidth <= 0 || hitHeight <= 0) {
                                                    break;
                                                }
                                                int hitLeft = getAnimBoxX(anim);
                                                int hitTop = getAnimBoxY(anim);
                                                int boxX = toWorldUnits(hitLeft);
                                                int boxY = toWorldUnits(hitTop);
                                                int boxW = toWorldUnits(hitWidth);
                                                int boxH = toWorldUnits(hitHeight);
                                                // The target box comes from its bottom-centre anchor
                                                // (left x - w/2, top y - h), relative to the
                                                // attacker. The frame's hit box is in pixels and is
                                                // moved to fixed point with toFixed.
                                                if (rectsOverlap(relX - (targetWidth >> 1), relY - targetHeight, targetWidth,
                                                        targetHeight, boxX, boxY, boxW, boxH) != -1) {
                                                    // Mark the impact point on the target.
                                                    int marker;
                                                    if ((marker = target.getCachedIndex(20)) != -1) {
                                                        // The impact marker takes the right edge of the hit
                                                        // box, or its left edge when the attacker is
                                                        // flipped.
                                                        if (entity.paintFlip) {
                                                            boxW = 0;
                                                        }
                                                        SpritePool.lookup[marker + 1] = x + (boxX + boxW);
                                                        SpritePool.lookup[marker + 2] = y + (boxY + boxH);
                                                    }
                                                    // Only the first target struck is stored in slot 2,
                                                    // which was cleared to -1 before the loop.
                                                    if (hitTarget(base) == -1) {
                                                        SpritePool.lookup[base + 2] = targetId;
                                                    }
                                                    int grab;
                                                    // With a grab component (57), the hit hands the
                                                    // target to it and ends the search without events.
                                                    // hit stays 0, so slot 0 drops back to 0.
                                                    if ((grab = entity.getCachedIndex(57)) != -1) {
                                                        SpritePool.lookup[grab + 2] = targetId;
                                                        break;
                                                    }
                                                    // One hit per update: the search stops at the first
                                                    // target struck.
                                                    hit = 1;
                                                    postEventToSlot(targetId, 265);
                                                    postEventToSlot(entity.poolIndex, 264);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            if (hit == 0) {
                                SpritePool.lookup[base] = 0;
                            }
                            return;
                        }
                        SpritePool.lookup[base] = 1;
                        int hit = 0;
                        int spriteIndex;
                        if ((spriteIndex = entity.getIndex(67)) != -1) {
                            int anim = spriteAnim(spriteIndex);
                            int x = entity.posX;
                            int y = entity.posY;
                            // Velocities are mirrored only when the entity faces left and its flip
                            // mode is 1.
                            int vx = 0;
                            int vy = 0;
                            int velocity;
                            if ((velocity = entity.getCachedIndex(4)) != -1) {
                                vx = getVelocityX(velocity);
                                vy = getVelocityY(velocity);
                                int flipMode = getReverseFlag(velocity);
                                if (entity.paintFlip && flipMode == 1) {
                                    vx = -vx;
                                }
                            }
                            int group;
                            if ((group = hitGroup(base)) >= 0 && group < nextLinks.length) {
                                int first = agentForType(group);
                                int end = noAgent();
                                SpritePool.lookup[base + 2] = -1;
                                for (int it = first; it != end; it = nextAgentOfType(group, it)) {
                                    int targetId;
                                    SpritePool target;
                                    int targetBody;
                                    if ((target = SpritePool.getSlot(targetId = slotOf(it))) != entity
                                            && target.getCachedIndex(23) == -1
                                            && (targetBody = target.getCachedIndex(18)) != -1) {
                                        int targetWidth = getBoxWidth(targetBody);
                                        int targetHeight = getBoxHeight(targetBody);
                                        if (targetWidth > 0 && targetHeight > 0) {
                                            int relX = target.posX - x;
                                            int relY = target.posY - y;
                                            int hitWidth = getAnimBoxW(anim);
                                            int hitHeight = getAnimBoxH(anim);
                                            if (hitWidth <= 0 || hitHeight <= 0) {
                                                break;
                                            }
                                            int hitLeft = getAnimBoxX(anim);
                                            int hitTop = getAnimBoxY(anim);
                                            int boxX = toWorldUnits(hitLeft);
                                            int boxY = toWorldUnits(hitTop);
                                            int boxW = toWorldUnits(hitWidth);
                                            int boxH = toWorldUnits(hitHeight);
                                            int offsetX = relX - (targetWidth >> 1);
                                            int offsetY = relY - targetHeight;
                                            int targetVx = 0;
                                            int targetVy = 0;
                                            int targetVelocity;
                                            if ((targetVelocity = target.getCachedIndex(4)) != -1) {
                                                targetVx = getVelocityX(targetVelocity);
                                                targetVy = getVelocityY(targetVelocity);
                                                int targetFlipMode = getReverseFlag(targetVelocity);
                                                if (target.paintFlip && targetFlipMode == 1) {
                                                    targetVx = -targetVx;
                                                }
                                            }
                                            int contact;
                                            // sweepTest gives the contact time. A negative result
                                            // means no contact, and a time beyond this update's
                                            // delta counts as a miss.
                                            if ((contact = sweepRects(offsetX, offsetY, targetWidth, targetHeight, boxX, boxY,
                                                    boxW, boxH, vx, vy, targetVx, targetVy)) >= 0 && contact <= delta) {
                                                int hitEvent = 135;
                                                int marker;
                                                if ((marker = target.getCachedIndex(20)) != -1) {
                                                    if (entity.paintFlip) {
                                                        boxW = 0;
                                                    }
                                                    SpritePool.lookup[marker + 1] = x + (boxX + boxW);
                                                    SpritePool.lookup[marker + 2] = y + (boxY + boxH);
                                                }
                                                if (hitTarget(base) == -1) {
                                                    SpritePool.lookup[base + 2] = targetId;
                                                }
                                                int grab;
                                                if ((grab = entity.getCachedIndex(57)) != -1) {
                                                    SpritePool.lookup[grab + 2] = targetId;
                                                    break;
                                                }
                                                hit = 1;
                                                // Contact at time 0 means the boxes already
                                                // overlapped at the start, which sends 134 instead
                                                // of 135.
                                                if (contact == 0) {
                                                    hitEvent = 134;
                                                }
                                                postEventToSlot(targetId, 265);
                                                postEventToSlot(targetId, hitEvent);
                                                postEventToSlot(entity.poolIndex, 264);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        if (hit == 0) {
                            SpritePool.lookup[base] = 0;
                        }
                        return;
                    }
                case 9:
                    {
                        // Animations run at 7/8 of update time. Example: delta 64 advances them by
                        // 56.
                        int animTime = delta * 7 >> 3;
                        // The sprite (67) is preferred; the overlay (68) animates only when there
                        // is no sprite.
                        int spriteIndex = entity.getIndex(67);
                        int anim = -1;
                        if (spriteIndex != -1) {
                            anim = spriteAnim(spriteIndex);
                        } else {
                            int overlayIndex;
                            if ((overlayIndex = entity.getIndex(68)) != -1) {
                                anim = overlayAnim(overlayIndex);
                            }
                        }
                        if (anim != -1) {
                            setAnimSequence(anim, animTime);
                            if (isAnimFinished(anim)) {
                                // Disabled rather than released, so the record keeps its fields
                                // after the sequence finishes.
                                entity.disableComponent(9);
                                postEventToSlot(entity.poolIndex, 129);
                            }
                        }
                        return;
                    }
                case 10:
                    updateSpinAnimation(entity);
                    return;
                case 11:
                    {
                        // The countdown is written back before the check, so slot 1 may end at or
                        // below 0.
                        int remaining = lifetimeLeft(base) - delta;
                        SpritePool.lookup[base + 1] = remaining;
                        if (remaining <= 0) {
                            entity.releaseType(11);
                            postEventToSlot(entity.poolIndex, 275);
                        }
                        return;
                    }
                case 12:
                    updateTracking(entity, base, delta);
                    return;
                case 13:
                    // With timerMode 0 the timer is not counted: it releases on its first update
                    // and sends 175. Otherwise slot 1 counts down and onTimerExpired sends 175 once
                    // it runs out.
                    if (timerMode != 0) {
                        int remaining;
                        if ((remaining = timerLeft(base) - delta) <= 0) {
                            entity.releaseType(13);
                            onTimerExpired(entity.poolIndex);
                            break;
                        }
                        SpritePool.lookup[base + 1] = remaining;
                        return;
                    }
                    entity.releaseType(13);
                    postEventToSlot(entity.poolIndex, 175);
                    return;
                case 14:
                    return;
                case 15:
                    applyGradualChange(entity, base, delta, 15);
                    return;
                case 16:
                    // Stops once the remaining time (slot 2) reaches 0.
                    applyGradualChange(entity, base, delta, 16);
                    if (getDuration(base) <= 0) {
                        entity.releaseType(16);
                        return;
                    }
                    break;
                case 17:
                    {
                        int barIndex;
                        int healthIndex;
                        if ((barIndex = entity.getIndex(66)) != -1 && (healthIndex = entity.getCachedIndex(14)) != -1) {
                            int current = getGaugeValue(healthIndex);
                            // The bar colour follows remaining health: below 33 % the low colour,
                            // below 66 % the mid one, otherwise the full one. maxHealthOf must not
                            // be 0 here, since it is a divisor.
                            int percent = current * 100 / getGaugeCap(healthIndex);
                            int fullColor = packRgb(255, 192, 0);
                            int midColor = packRgb(255, 138, 0);
                            int lowColor = packRgb(222, 73, 0);
                            int color = fullColor;
                            if (percent < 33) {
                                color = lowColor;
                            } else if (percent < 66) {
                                color = midColor;
                            }
                            if (current > 0) {
                                // The fill is stored as percent << 10 and the bar draw (66)
                                // divides it back. Example: percent 50 stores 51200; a 26-pixel
                                // bar padded by 2 has 22 inner pixels and fills 22 * 51200 >> 10 /
                                // 100 = 11 of them.
                                SpritePool.lookup[barIndex + 7] = percent << 10;
                                SpritePool.lookup[barIndex + 9] = color;
                                // A centred bar shrinks around the middle. Example: percent 50
                                // gives 26 * 50 / 100 = 13, so the bar starts at -6 and is 10 wide
                                // including the 4 pixels of padding.
                                if (healthBarCentered(base) != 0) {
                                    int barLeft = -((26 * percent / 100) >> 1);
                                    SpritePool.lookup[barIndex + 1] = barLeft;
                                    SpritePool.lookup[barIndex + 3] = -barLeft + 4;
                                    break;
                                }
                            } else {
                                // At zero health the health bar component and its bar drawing are
                                // removed together.
                                entity.releaseType(17);
                                entity.releaseType(66);
                            }
                        }
                        return;
                    }
                case 18:
                    return;
                case 19:
                    animateIcon(entity, base, delta);
                    return;
                case 20:
                    return;
                case 21:
                    {
                        // Turn towards the nearest member of the watched group.
                        int group;
                        int first = agentForType(group = faceGroup(base));
                        int end = noAgent();
                        int nearest = Integer.MAX_VALUE;
                        int nearestX = 0;
                        int x = entity.posX;
                        int y = entity.posY;
                        for (int it = first; it != end; it = nextAgentOfType(group, it)) {
                            SpritePool target;
                            if ((target = SpritePool.getSlot(slotOf(it))) != entity && target.getCachedIndex(23) == -1) {
                                int targetX = target.posX;
                                int targetY = target.posY;
                                int dx = x - targetX;
                                int dy = y - targetY;
                                // Squared distance in fixed point, each term shifted back by 10.
                                // dx * dx is formed before the shift, so it leaves int range once
                                // |dx| passes 46340, about 45 tiles.
                                int dist = (dx * dx >> 10) + (dy * dy >> 10);
                                if (nearest > dist) {
                                    nearest = dist;
                                    nearestX = targetX;
                                }
                            }
                        }
                        // paintFlip false faces right. With no target found, nearestX stays 0, so
                        // the entity faces left unless it is at a negative x. A target level with
                        // it also turns it left.
                        if (nearestX > x) {
                            entity.paintFlip = false;
                            break;
                        }
                        entity.paintFlip = true;
                        return;
                    }
                case 22:
                    followLeader(entity, base);
                    return;
                case 23:
                    return;
                case 24:
                    updateGrab(entity, base);
                    return;
                case 25:
                    updatePartner(entity, base);
                    return;
                case 26:
                    updateHook(entity, base);
                    return;
                case 27:
                    updateSwing(entity, base, delta);
                    return;
                case 28:
                    {
                        // Point the rotation along the velocity; angles are degrees << 10.
                        int velocity;
                        // Velocity (4) and rotation (3) are both required; their indexes are used
                        // without a -1 check.
                        int vx = getVelocityX(velocity = entity.getCachedIndex(4));
                        int up = -getVelocityY(velocity);
                        int speed = distance(vx, up);
                        int angle = 0;
                        // arcSin gives -90 to 90 degrees, and the branches move the result into 0
                        // to 360: leftward motion maps to 180 - angle, downward-right motion to
                        // 360 + angle. Example: straight down (vx 0, up -1024) gives -92160, then
                        // 276480, which is 270 degrees.
                        if (speed > 0) {
                            angle = arcSinFixed((up << 10) / speed);
                            if (vx < 0) {
                                angle = 184320 - angle;
                            } else if (up < 0) {
                                angle = 368640 + angle;
                            }
                        }
                        int rotation = entity.getCachedIndex(3);
                        SpritePool.lookup[rotation + 1] = angle;
                        return;
                    }
                case 29:
                    animateImage(entity, base, delta);
                    return;
                case 30:
                    {
                        // Visibility states are 0 before the first check, 2 just came on screen, 1
                        // stays on screen, 4 just went off and 3 stays off. Entering from 0, 3 or
                        // 4 sends 173 once; leaving from 0, 1 or 2 sends 261 once.
                        if (visibilityEnabled(base) != 0) {
                            int state = visibilityState(base);
                            if (isSpriteOnScreen(entity)) {
                                if (state == 2) {
                                    SpritePool.lookup[base + 3] = 1;
                                    break;
                                }
                                if (state == 0 || state == 3 || state == 4) {
                                    SpritePool.lookup[base + 3] = 2;
                                    // An entity without a script is registered before the event is
                                    // sent.
                                    if (agentForSlot(entity.poolIndex) == -1) {
                                        acquireAgent(entity);
                                    }
                                    postEventToSlot(entity.poolIndex, 173);
                                    break;
                                }
                            } else {
                                if (state == 4) {
                                    SpritePool.lookup[base + 3] = 3;
                                    break;
                                }
                                if (state == 0 || state == 1 || state == 2) {
                                    SpritePool.lookup[base + 3] = 4;
                                    postEventToSlot(entity.poolIndex, 261);
                                }
                            }
                        }
                        return;
                    }
                case 31:
                    {
                        int width = 0;
                        int height = 0;
                        int x = entity.posX;
                        int y = entity.posY;
                        int body;
                        if ((body = entity.getCachedIndex(18)) != -1) {
                            width = getBoxWidth(body);
                            height = getBoxHeight(body);
                        }
                        // The trigger area is the body plus padding, anchored bottom-centre like
                        // the body.
                        int areaWidth = width + triggerPadX(base);
                        int areaHeight = height + triggerPadY(base);
                        boolean touching = touchesPlayer(x - (areaWidth >> 1), y - areaHeight, areaWidth, areaHeight);
                        // Slot 3 is both the mode and the last result. Mode 0 (after init)
                        // reports both touching and not touching, 1 only not touching, 2 only
                        // touching. Each report switches the mode, so 172 is sent once on entering
                        // and 260 once on leaving.
                        int mode = triggerMode(base);
                        short id = entity.poolIndex;
                        if (touching && (mode == 0 || mode == 2)) {
                            SpritePool.lookup[base + 3] = 1;
                            if (agentForSlot(id) == -1) {
                                acquireAgent(entity);
                            }
                            postEventToSlot(id, 172);
                            break;
                        }
                        if (!touching && (mode == 0 || mode == 1)) {
                            SpritePool.lookup[base + 3] = 2;
                            postEventToSlot(id, 260);
                        }
                        return;
                    }
                case 32:
                    reportRelativeFacing(entity, base);
                    return;
                case 33:
                    {
                        int typewriter;
                        if ((typewriter = entity.getCachedIndex(34)) != -1 && currentPage(typewriter) == -1) {
                            SpritePool.lookup[typewriter + 3] = 0;
                            postEventToSlot(entity.poolIndex, 525);
                        }
                        int panel;
                        if ((panel = entity.getIndex(62)) != -1) {
                            SpritePool.lookup[panel + 1] = textId(base);
                            int widthPercent = textWidthPercent(base);
                            int heightPercent = textHeightPercent(base);
                            int boxWidth = getScreenWidth() * widthPercent / 100;
                            int boxHeight = getScreenHeight() * heightPercent / 100;
                            SpritePool.lookup[panel + 5] = boxWidth;
                            SpritePool.lookup[panel + 6] = boxHeight;
                            SpritePool.lookup[panel + 7] = textOffsetX(base) + (getScreenWidth() >> 1);
                            SpritePool.lookup[panel + 8] = textOffsetY(base) + boxHeight;
                            SpritePool.lookup[panel + 2] = 0;
                            SpritePool.lookup[panel + 3] = 1;
                            SpritePool.lookup[panel + 4] = 16;
                        }
                        return;
                    }
                case 34:
                    return;
                case 35:
                    {
                        // Detect ledges in front of and behind the entity.
                        int x = entity.posX;
                        int y = entity.posY;
                        boolean flipped = entity.paintFlip;
                        int edgeAhead = 0;
                        int edgeBehind = 0;
                        // Probes are one tile (1024) wide and reach one tile below the feet:
                        // directly under, one tile ahead in the facing direction, and one tile
                        // behind. In the air groundHere is false, so both sides read as no edge.
                        int aheadX = flipped ? x - 1024 : x + 1024;
                        int behindX = flipped ? x + 1024 : x - 1024;
                        boolean groundHere = checkSlideY(x, y, 1024, 1024, y + 1024);
                        boolean groundAhead = checkSlideY(aheadX, y, 1024, 1024, y + 1024);
                        boolean groundBehind = checkSlideY(behindX, y, 1024, 1024, y + 1024);
                        if (groundHere && !groundAhead) {
                            edgeAhead = 1;
                        }
                        if (groundHere && !groundBehind) {
                            edgeBehind = 1;
                        }
                        // States are 1 edge ahead, 2 ground ahead, 3 edge behind and 4 ground
                        // behind. At most one transition happens per update, checked in this
                        // order. Because 1 and 3 both block the edge checks and 2 and 4 both block
                        // the ground checks, a state set for one side holds off the same kind of
                        // change on the other side.
                        int state = edgeState(base);
                        int changed = 0;
                        short id = entity.poolIndex;
                        if (state != 1 && state != 3 && edgeAhead == 1) {
                            SpritePool.lookup[base + 3] = 1;
                            postEventToSlot(id, 317);
                            changed = 1;
                        }
                        if (state != 2 && state != 4 && edgeAhead == 0 && changed == 0) {
                            SpritePool.lookup[base + 3] = 2;
                            postEventToSlot(id, 318);
                            changed = 1;
                        }
                        if (state != 3 && state != 1 && edgeBehind == 1 && changed == 0) {
                            SpritePool.lookup[base + 3] = 3;
                            postEventToSlot(id, 319);
                            changed = 1;
                        }
                        if (state != 4 && state != 2 && edgeBehind == 0 && changed == 0) {
                            SpritePool.lookup[base + 3] = 4;
                            postEventToSlot(id, 320);
                        }
                        return;
                    }
                case 36:
                    {
                        int visibility;
                        if ((visibility = entity.getCachedIndex(30)) != -1) {
                            int state;
                            // Needs the visibility component (30). State 2 sends 321 and stops;
                            // states 3 and 4 place the marker, and 4 also sends 322.
                            if ((state = visibilityState(visibility)) == 2) {
                                postEventToSlot(entity.poolIndex, 321);
                                break;
                            }
                            if (state == 4 || state == 3) {
                                if (state == 4) {
                                    postEventToSlot(entity.poolIndex, 322);
                                }
                                int x = entity.posX;
                                int y = entity.posY;
                                // World to screen pixels is position * scale >> 10 minus the
                                // camera. With scale 8, x 10240 is 80 pixels into the world.
                                int screenX = (x * scale >> 10) - getViewX();
                                int screenY = (y * scale >> 10) - getViewY();
                                int visibilityNow;
                                if ((visibilityNow = entity.getCachedIndex(30)) != -1 && visibilityState(visibilityNow) == 3) {
                                    // Off screen: pin the marker to the screen edge in the entity's direction.
                                    int width = 10;
                                    int height = 10;
                                    int body;
                                    if ((body = entity.getCachedIndex(18)) != -1) {
                                        width = getBoxWidth(body) * scale >> 10;
                                        height = getBoxHeight(body) * scale >> 10;
                                    }
                                    int minX = width >> 1;
                                    int maxX = getScreenWidth() - (width >> 1);
                                    int maxY = getScreenHeight() - height;
                                    // The marker is projected from the screen centre along the
                                    // entity's direction onto a circle through the corners, then
                                    // clamped into the screen, so it lands on the screen edge.
                                    // Screen y grows downward, so dy is negated before arcSin and
                                    // sin is subtracted back.
                                    int centerX = maxX - minX >> 1;
                                    int centerY = maxY - 0 >> 1;
                                    int midY = screenY - (height >> 1);
                                    int dx = screenX - centerX;
                                    int dy = -(midY - centerY);
                                    int angle;
                                    // arcSin covers only half the circle; a negative result is
                                    // moved up by 360 degrees.
                                    if ((angle = arcSinFixed((dy << 10) / distance(dx, dy))) < 0) {
                                        angle = 368640 + angle;
                                    }
                                    if (dx < 0) {
                                        if (angle < 184320) {
                                            angle = 184320 - angle;
                                        } else {
                                            angle = 552960 - angle;
                                        }
                                    }
                                    int rotation;
                                    if ((rotation = entity.getCachedIndex(3)) != -1) {
                                        SpritePool.lookup[rotation + 1] = angle;
                                    }
                                    int radius = distance(centerX, centerY);
                                    int edgeX = centerX + (radius * cosDegrees(angle) >> 10);
                                    int edgeY = centerY - (radius * sinDegrees(angle) >> 10);
                                    screenX = clampInt(edgeX, minX, maxX);
                                    screenY = clampInt(edgeY, 0, maxY) + height;
                                }
                                SpritePool.lookup[base + 1] = screenX;
                                SpritePool.lookup[base + 2] = screenY;
                            }
                        }
                        return;
                    }
                case 37:
                    checkFlanked(entity, base);
                    return;
                case 38:
                    // Released on its first update, so the projectile is fired only once, at init.
                    entity.releaseType(38);
                    return;
                case 39:
                    {
                        // In simple mode the label is laid out once at init and only its text is
                        // refreshed here. Otherwise it follows the entity on every update.
                        if (simpleHitMode) {
                            int panel = entity.getIndex(62);
                            SpritePool.lookup[panel + 1] = labelText(base);
                            return;
                        }
                        int panel = entity.getIndex(62);
                        SpritePool.lookup[panel + 1] = labelText(base);
                        int x = entity.posX;
                        int y = entity.posY;
                        int screenX = (x * scale >> 10) - getViewX();
                        int screenY = (y * scale >> 10) - getViewY();
                        // Without a body the label box is 100 by 15 pixels.
                        int width = 100;
                        int height = 15;
                        int body;
                        if ((body = entity.getCachedIndex(18)) != -1) {
                            width = getBoxWidth(body) * scale >> 10;
                            height = getBoxHeight(body) * scale >> 10;
                        }
                        // Panel slots: 1 text id, 5 and 6 size, 7 and 8 screen position in pixels.
                        SpritePool.lookup[panel + 5] = width;
                        SpritePool.lookup[panel + 6] = height;
                        SpritePool.lookup[panel + 7] = screenX;
                        SpritePool.lookup[panel + 8] = screenY;
                        SpritePool.lookup[panel + 2] = 0;
                        SpritePool.lookup[panel + 3] = 1;
                        SpritePool.lookup[panel + 4] = 2;
                        return;
                    }
                case 40:
                    {
                        int link;
                        int first;
                        if ((link = entity.getCachedIndex(41)) != -1) {
                            if (linkedEntity(link) == -1 && (first = agentForType(linkGroup(link))) != -1) {
                                int linkedId = slotOf(first);
                                SpritePool.lookup[link + 3] = linkedId;
                                postEventToSlot(linkedId, 404);
                            }
                        }
                        return;
                    }
                case 41:
                    {
                        int first;
                        // Links to the first member of its group only while nothing is linked yet.
                        if (linkedEntity(base) == -1 && (first = agentForType(linkGroup(base))) != -1) {
                            SpritePool.lookup[base + 3] = slotOf(first);
                        }
                        return;
                    }
                case 42:
                    return;
                case 43:
                    {
                        // Muted music releases the component, but the rest of this update still
                        // runs.
                        if (muteMusic) {
                            entity.releaseType(43);
                        }
                        int track = musicTrack(base);
                        // isSoundPlaying is the sound layer's playing flag (set by startTrack, cleared
                        // by stopTrack).
                        // A looping track restarts whenever playback has stopped and music is on,
                        // and the new handle replaces slot 3. A one-shot track releases the
                        // component and sends 409 once playback ends.
                        if (musicLoops(base) != 0) {
                            if (!isSoundPlaying() && isSoundEnabled()) {
                                SpritePool.lookup[base + 3] = restartTrack(track);
                            }
                            break;
                        }
                        if (!isSoundPlaying()) {
                            entity.releaseType(43);
                            postEventToSlot(entity.poolIndex, 409);
                        }
                        return;
                    }
                case 44:
                    // isVibrating is the sound layer's vibration query; MIDP cannot tell, so it is
                    // false and the component releases on its first update.
                    if (!isVibrating()) {
                        entity.releaseType(44);
                        return;
                    }
                    break;
                case 45:
                    {
                        // Carry attached group members along with the linked entity.
                        int group;
                        int first = agentForType(group = carryGroup(base));
                        int end = noAgent();
                        for (int it = first; it != end; it = nextAgentOfType(group, it)) {
                            SpritePool passenger;
                            int attach;
                            // Every passenger with an attach record gets its disable flag raised
                            // so case 1 stops positioning it, even when its parent is another
                            // entity.
                            if ((attach = (passenger = SpritePool.getSlot(slotOf(it))).getCachedIndex(1)) != -1) {
                                SpritePool.lookup[attach] = 1;
                                int parentId;
                                int link;
                                int linkedId;
                                // A passenger is moved only when its parent is this entity and
                                // this entity's link (41) has a linked entity. It rides at the
                                // linked entity's vertical middle with its own x offset; its y
                                // offset is not used.
                                if ((parentId = attachParent(attach)) != -1 && parentId == entity.poolIndex
                                        && (link = SpritePool.getSlot(parentId).getCachedIndex(41)) != -1
                                        && (linkedId = linkedEntity(link)) != -1) {
                                    SpritePool linked;
                                    int x = (linked = SpritePool.getSlot(linkedId)).posX;
                                    int y = linked.posY;
                                    int body;
                                    if ((body = linked.getCachedIndex(18)) != -1) {
                                        y -= getBoxHeight(body) >> 1;
                                    }
                                    passenger.posX = x + attachOffsetX(attach);
                                    passenger.posY = y;
                                }
                            }
                        }
                        return;
                    }
                case 46:
                    return;
                case 47:
                    {
                        int mode = waveMode(base);
                        int enemies = remainingEnemies();
                        int spawns = remainingSpawns();
                        // Slot 2 always shows enemies plus pending spawns.
                        SpritePool.lookup[base + 2] = enemies + spawns;
                        // Mode 0 only reports. Mode 1 ends the wave when nothing remains, advances
                        // while enemies are left, and otherwise calls endWave.
                        if (mode == 0) {
                            if (enemies + spawns > 0) {
                                SpritePool.lookup[base + 3] = 1;
                                SpritePool.lookup[base + 1] = enemies + spawns;
                                break;
                            }
                        } else if (mode == 1) {
                            if (enemies + spawns == 0) {
                                entity.releaseType(47);
                                postEventToSlot(entity.poolIndex, 422);
                                int first;
                                if ((first = agentForType(1)) != -1) {
                                    // postEvent takes a group position, as returned by
                                    // firstInGroup; sendEvent takes an entity id.
                                    postEvent(first, 262);
                                }
                                break;
                            }
                            if (enemies > 0) {
                                advanceWave();
                                break;
                            }
                            endWave();
                        }
                        return;
                    }
                case 48:
                    updateWaveBar(entity);
                    return;
                case 49:
                    {
                        int label = entity.getCachedIndex(39);
                        int text = entity.getCachedIndex(33);
                        // Runs once the label and text are both gone. It releases itself and
                        // reports the sound, music and vibration settings to the host as one event
                        // each.
                        if (label == -1 && text == -1) {
                            entity.releaseType(49);
                            int host = hostEntityId();
                            if (isSoundEnabled()) {
                                postEventToSlot(host, 284);
                            } else {
                                postEventToSlot(host, 283);
                            }
                            boolean music = isSoundEnabled();
                            boolean vibration = isVibrationEnabled();
                            int musicEvent = music ? 508 : 509;
                            int vibrationEvent = vibration ? 510 : 511;
                            postEventToSlot(host, musicEvent);
                            postEventToSlot(host, vibrationEvent);
                        }
                        return;
                    }
                case 50:
                    updateHeadroom(entity, base);
                    return;
                case 51:
                    scrollTextPanel(entity, base);
                    return;
                case 52:
                    return;
                case 53:
                    // One-shot: the component releases after its first update, whether or not 538
                    // is sent.
                    if (tutorialEnabled) {
                        postEventToSlot(entity.poolIndex, 538);
                    }
                    entity.releaseType(53);
                    return;
                case 54:
                    return;
                case 55:
                    return;
                case 56:
                    return;
                case 57:
                    {
                        // Push the grabbed entity back against its own velocity.
                        int pushedId;
                        // Slot 2 is filled by the hit test and cleared at the end of this update,
                        // so each grab pushes once.
                        if ((pushedId = pushedEntity(base)) != -1) {
                            SpritePool pushed;
                            int velocity;
                            // Skipped when the entity in that slot no longer has pushedType or has
                            // no velocity.
                            if ((pushed = SpritePool.getSlot(pushedId)).typeId == pushedType(base)
                                    && (velocity = pushed.getCachedIndex(4)) != -1) {
                                int vx = getVelocityX(velocity);
                                int vy = getVelocityY(velocity);
                                if (getReverseFlag(velocity) == 1 && pushed.paintFlip) {
                                    vx = -vx;
                                }
                                if (pushed.boosted) {
                                    vx <<= 1;
                                    vy <<= 1;
                                }
                                int x = pushed.posX;
                                int y = pushed.posY;
                                // Undoes this update's movement and pulls 100 more units back on
                                // each moving axis. Example: vx 2048 with delta 50 moves x back by
                                // 100 + 100 = 200. A boosted entity moves twice as fast, so twice
                                // as much is undone.
                                int newX = x - (vx * delta >> 10);
                                int newY = y - (vy * delta >> 10);
                                if (vx < 0) {
                                    newX += 100;
                                } else if (vx > 0) {
                                    newX -= 100;
                                }
                                if (vy < 0) {
                                    newY += 100;
                                } else if (vy > 0) {
                                    newY -= 100;
                                }
                                pushed.posX = newX;
                                pushed.posY = newY;
                                // Equal components, including both zero, clear both axes. After
                                // that the larger axis is cleared and picks the event; a tie takes
                                // the vertical branch and 135.
                                if (vx == vy) {
                                    SpritePool.lookup[velocity + 1] = 0;
                                    SpritePool.lookup[velocity + 2] = 0;
                                }
                                int blockEvent;
                                if (Math.abs(vx) > Math.abs(vy)) {
                                    blockEvent = 133;
                                    SpritePool.lookup[velocity + 1] = 0;
                                } else {
                                    blockEvent = 135;
                                    SpritePool.lookup[velocity + 2] = 0;
                                }
                                postEventToSlot(pushedId, 267);
                                postEventToSlot(pushedId, blockEvent);
                                postEventToSlot(entity.poolIndex, 266);
                            }
                            SpritePool.lookup[base + 2] = -1;
                        }
                        return;
                    }
                case 58:
                    return;
                case 59:
                    {
                        // Init releases this component when there is no health component (14), so
                        // the index is valid here. onHealthChanged receives the health from before
                        // healing.
                        int healthIndex;
                        int current = getGaugeValue(healthIndex = entity.getCachedIndex(14));
                        if (current < getGaugeCap(healthIndex)) {
                            int healed = current + (healRate(base) * delta >> 10);
                            SpritePool.lookup[healthIndex + 1] = healed;
                            reportHealthChange(entity, healthIndex, current);
                        }
                        break;
                    }
                default:
                    break;
            }
            return;
        }
        // Drawing honours the same disable flag as updating.
        if (phase == 3) {
            if (SpritePool.lookup[base] != 0) {
                return;
            }
            switch (kind) {
                case 61:
                    {
                        int left = getViewX();
                        int top = getViewY();
                        int x1 = (lineX1(base) * scale >> 10) - left;
                        int x2 = (lineX2(base) * scale >> 10) - left;
                        int y1 = (lineY1(base) * scale >> 10) - top;
                        int y2 = (lineY2(base) * scale >> 10) - top;
                        drawColorLine((Graphics) args, x1, y1, x2, y2, lineColor(base));
                        return;
                    }
                case 62:
                    drawTextPanel(entity, base, (Graphics) args);
                    return;
                case 63:
                    drawAnim(imageAnim(base), 0, 0, (Graphics) args);
                    return;
                case 64:
                    {
                        // Gauge frame follows the missing health of the first entity in group 3.
                        int anim = gaugeAnim(base);
                        int first;
                        int healthIndex;
                        // Drawn only while group 3 has a first member with a health component.
                        if ((first = agentForType(3)) != -1
                                && (healthIndex = SpritePool.getSlot(slotOf(first)).getCachedIndex(14)) != -1) {
                            int level;
                            // The level runs from 0 at full health to 10 at none. Example: 75 %
                            // health gives (100 - 75) / 10 = 2. The sequence is set only when it
                            // changes, so a running sequence is not restarted every frame.
                            if ((level = (100 - getGaugeValue(healthIndex) * 100 / getGaugeCap(healthIndex)) / 10) >= 0
                                    && level <= 10 && getAnimLayer(anim).frame != level) {
                                setAnimFrame(anim, level, 0, false);
                            }
                            drawAnim(anim, 0, 0, (Graphics) args);
                        }
                        return;
                    }
                case 65:
                    drawAnim(iconAnim(base), 0, 0, (Graphics) args);
                    return;
                case 66:
                    {
                        int x = (entity.posX * scale >> 10) - getViewX();
                        int y = (entity.posY * scale >> 10) - getViewY();
                        int barX = x + barOffsetX(base);
                        int barY = y + barOffsetY(base);
                        int width = barWidth(base);
                        int height = barHeight(base);
                        fillColorRect((Graphics) args, barX, barY, width, height, barBackColor(base));
                        int fill = barFill(base);
                        int padX = barPadX(base);
                        // The fill width is the inner width times the percentage stored as percent
                        // << 10; the health bar update gives the numbers.
                        int innerWidth = width - (padX << 1);
                        int fillWidth = (innerWidth * fill >> 10) / 100;
                        int fillX = barX + padX;
                        int padY = barPadY(base);
                        fillColorRect((Graphics) args, fillX, barY + padY, fillWidth, height - (padY << 1), barColor(base));
                        return;
                    }
                case 67:
                    drawEntity(entity, base, (Graphics) args);
                    return;
                case 68:
                    return;
                case 69:
                    return;
                case 70:
                    return;
                case 71:
                    {
                        int tint;
                        if ((tint = entity.getIndex(70)) != -1) {
                            int red = tintRed(tint);
                            int green = tintGreen(tint);
                            int blue = tintGreen(tint);
                            // Drawn only while the tint strength is above 0.
                            if (tintStrength(tint) > 0) {
                                fillColorRect((Graphics) args, rectX(base), rectY(base), rectWidth(base), rectHeight(base),
                                        packRgb(red, green, blue));
                            }
                        }
                        break;
                    }
                default:
                    break;
            }
            return;
        }
        if (phase == 1) {
            // Copy the creation parameters; -32767 marks a value that was left out.
            // paramEndOf reads lengths[72 + kind], the kind's parameter count plus one.
            int count = paramEndOf(kind);
            int[] data = SpritePool.getLookup();
            boolean remap = hasRemap(kind);
            // Parameter p comes from args[argIndex + p - 1]; slot 0 is never written here. A
            // left-out value keeps what the slot already holds, except that the -32767 written by
            // destroy becomes 0.
            for (int p = 1; p < count; p++) {
                int value = ((short[]) args)[argIndex + p - 1];
                if (remap) {
                    value = getRemap(kind, p, value);
                }
                if (value != -32767) {
                    data[p + base] = value;
                } else if (data[p + base] == -32767) {
                    data[p + base] = 0;
                }
            }
            switch (kind) {
                case 3:
                    // Stored as degrees << 10, the unit the rotation code uses.
                    SpritePool.lookup[base + 1] = initialAngle(base) << 10;
                    break;
                case 7:
                    {
                        int velocity;
                        if ((velocity = entity.getCachedIndex(4)) != -1) {
                            // Slot 3 keeps the vertical velocity at creation, and slot 2 starts at
                            // 7/8 of the jump power. Example: power 1024 gives 896.
                            SpritePool.lookup[base + 3] = getVelocityY(velocity);
                        }
                        int power = getMaxFallSpeed(base);
                        SpritePool.lookup[base + 2] = power * 7 >> 3;
                        break;
                    }
                case 9:
                    {
                        int spriteIndex;
                        if ((spriteIndex = entity.getIndex(67)) != -1) {
                            int anim = spriteAnim(spriteIndex);
                            boolean flipped = entity.paintFlip;
                            // Sequence flag 2 is used for a flipped entity, 0 otherwise.
                            setAnimFrame(anim, animSequence(base), !flipped ? 0 : 2, animLoop(base) == 1);
                            break;
                        }
                        int overlayIndex;
                        if ((overlayIndex = entity.getIndex(68)) != -1) {
                            int anim = overlayAnim(overlayIndex);
                            boolean flipped = entity.paintFlip;
                            setAnimFrame(anim, animSequence(base), !flipped ? 0 : 2, animLoop(base) == 1);
                        }
                        break;
                    }
                case 10:
                    {
                        int spriteIndex;
                        if ((spriteIndex = entity.getIndex(67)) != -1) {
                            setAnimFrame(spriteAnim(spriteIndex), rotationSequence(base), 0, true);
                        }
                        break;
                    }
                case 12:
                    SpritePool.lookup[base + 4] = 0;
                    SpritePool.lookup[base + 5] = -1;
                    break;
                case 15:
                    {
                        if (entity.getCachedIndex(14) == -1) {
                            entity.releaseType(15);
                        }
                        int resist;
                        if ((resist = entity.getCachedIndex(58)) != -1) {
                            int damage = getChangeAmount(base);
                            // Resistance is a fraction of 1024. Example: damage 100 with
                            // resistance 256 stores 100 - 25 = 75.
                            SpritePool.lookup[base + 1] = damage - (damage * damageResist(resist) >> 10);
                        }
                        break;
                    }
                case 16:
                    {
                        // The drain rate is stored negated.
                        SpritePool.lookup[base + 1] = -getAmount(base);
                        if (entity.getCachedIndex(14) == -1) {
                            entity.releaseType(16);
                        }
                        break;
                    }
                case 17:
                    {
                        int barIndex = entity.getIndex(66);
                        int healthIndex = entity.getCachedIndex(14);
                        // Without a bar (66) the component releases itself. The bar type is
                        // detached too only when there is also no health component.
                        if (barIndex == -1) {
                            entity.releaseType(17);
                            if (healthIndex == -1) {
                                entity.releaseType(66);
                            }
                        }
                        if (barIndex != -1 && healthIndex != -1) {
                            // Bar layout in pixels: 26 wide, 6 high, padded by 2 on each side,
                            // black background, and shifted left by 13 so it is centred on the
                            // entity.
                            SpritePool.lookup[barIndex + 3] = 26;
                            SpritePool.lookup[barIndex + 4] = 6;
                            SpritePool.lookup[barIndex + 5] = 2;
                            SpritePool.lookup[barIndex + 6] = 2;
                            SpritePool.lookup[barIndex + 8] = packRgb(0, 0, 0);
                            int body;
                            if ((body = entity.getCachedIndex(18)) != -1) {
                                // The bar top sits above the body by the body height in pixels, a
                                // 7-pixel gap and the bar's own 6. Example: a body height that
                                // converts to 16 pixels puts the top at -29. Without a body the
                                // top is -17.
                                int height = scaleY(getBoxHeight(body)) * scale >> 10;
                                int barTop = -height - 7 - 6;
                                SpritePool.lookup[barIndex + 1] = -13;
                                SpritePool.lookup[barIndex + 2] = barTop;
                                break;
                            }
                            SpritePool.lookup[barIndex + 1] = -13;
                            SpritePool.lookup[barIndex + 2] = -17;
                        }
                        break;
                    }
                case 18:
                    {
                        int width = getBoxWidth(base);
                        int height = getBoxHeight(base);
                        if (width < 0) {
                            SpritePool.lookup[base + 1] = 65535 + width;
                        }
                        if (height < 0) {
                            SpritePool.lookup[base + 2] = 65535 + height;
                        }
                        break;
                    }
                case 19:
                    {
                        int iconIndex;
                        if ((iconIndex = entity.getIndex(65)) != -1) {
                            setAnimFrame(iconAnim(iconIndex), iconSequence(base), 0, iconLoop(base) == 1);
                        }
                        break;
                    }
                case 24:
                    // A shooter without a target gets -1; otherwise the tail fill would turn the
                    // unset marker into 0.
                    if (getGrabTarget(base) == -32767) {
                        SpritePool.lookup[base + 3] = -1;
                    }
                    SpritePool.lookup[base + 2] = 0;
                    break;
                case 25:
                    SpritePool.lookup[base + 4] = 0;
                    SpritePool.lookup[base + 5] = -1;
                    break;
                case 26:
                    SpritePool.lookup[base + 3] = 1;
                    SpritePool.lookup[base + 4] = -1;
                    SpritePool.lookup[base + 5] = -1;
                    break;
                case 27:
                    SpritePool.lookup[base + 3] = 1;
                    break;
                case 29:
                    {
                        int imageIndex;
                        if ((imageIndex = entity.getIndex(63)) != -1) {
                            int anim;
                            int current = getAnimLayer(anim = imageAnim(imageIndex)).frame;
                            // Modes 11, 21 and 31 force sequences 14, 12 and 16, and modes 10, 20
                            // and 30 take exactly those sequences back to 10 while keeping any
                            // other. Mode 12 takes 13 back to 10, and mode 13 forces 13. Any other
                            // mode resets to 10.
                            int mode = imageMode(base);
                            int sequence = 10;
                            if (mode == 10) {
                                if (current == 14) {
                                    sequence = 10;
                                } else {
                                    sequence = current;
                                }
                            }
                            if (mode == 20) {
                                if (current == 12) {
                                    sequence = 10;
                                } else {
                                    sequence = current;
                                }
                            }
                            if (mode == 30) {
                                if (current == 16) {
                                    sequence = 10;
                                } else {
                                    sequence = current;
                                }
                            }
                            if (mode == 11) {
                                sequence = 14;
                            }
                            if (mode == 21) {
                                sequence = 12;
                            }
                            if (mode == 31) {
                                sequence = 16;
                            }
                            if (mode == 12) {
                                if (current != 13) {
                                    sequence = current;
                                } else {
                                    sequence = 10;
                                }
                            }
                            if (mode == 13) {
                                sequence = 13;
                            }
                            setAnimFrame(anim, sequence, 0, imageLoop(base) == 1);
                        }
                        break;
                    }
                case 30:
                    SpritePool.lookup[base + 3] = 0;
                    break;
                case 31:
                    SpritePool.lookup[base + 3] = 0;
                    break;
                case 33:
                    {
                        // Offsets are authored for a 240x320 screen.
                        int width = getScreenWidth();
                        int height = getScreenHeight();
                        int offsetX = textOffsetX(base);
                        int offsetY = textOffsetY(base);
                        // Example: an offset of 24 becomes 48 on a 480-pixel-wide screen. The
                        // scaled value replaces the authored one, and the update adds it to the
                        // screen centre.
                        SpritePool.lookup[base + 3] = offsetX * width / 240;
                        SpritePool.lookup[base + 4] = offsetY * height / 320;
                        int widthPercent = textWidthPercent(base);
                        int heightPercent = textHeightPercent(base);
                        int boxWidth = getScreenWidth() * widthPercent / 100;
                        int boxHeight = getScreenHeight() * heightPercent / 100;
                        // Layout is redone only when the text id changes; the same text shown
                        // again keeps the previous layout.
                        if (currentTextId != textId(base)) {
                            loadSegment(textId(base), boxWidth, boxHeight);
                        }
                        int finished = visibleLineCount >= wrappedText[1].length ? 1 : 0;
                        int typewriter;
                        // A typewriter (34) is added only while textProgress has not covered
                        // textLines[1]; its slot 3 starts at -1.
                        if (finished == 0 && (typewriter = entity.acquireType(34)) != -1) {
                            SpritePool.lookup[typewriter + 3] = -1;
                            SpritePool.lookup[typewriter + 1] = 0;
                            SpritePool.lookup[typewriter + 2] = 0;
                            SpritePool.lookup[typewriter] = 0;
                            postEventToSlot(entity.poolIndex, 525);
                        }
                        int panel;
                        if ((panel = entity.getIndex(62)) != -1) {
                            SpritePool.lookup[panel + 9] = 0;
                        }
                        break;
                    }
                case 34:
                    advanceTextPage(entity, base);
                    break;
                case 35:
                    SpritePool.lookup[base + 3] = 0;
                    break;
                case 37:
                    SpritePool.lookup[base + 3] = 0;
                    break;
                case 38:
                    {
                        // Fire a projectile towards the emitter point of the shooter's current frame.
                        int shooter;
                        SpritePool source;
                        int spriteIndex;
                        int anim;
                        // Needs a shooter (24) whose target sprite's current frame has an emitter
                        // point; otherwise nothing is fired.
                        if ((shooter = entity.getCachedIndex(24)) != -1
                                && (spriteIndex = (source = SpritePool.getSlot(getGrabTarget(shooter))).getIndex(67)) != -1
                                && getAnimAttackCount(anim = spriteAnim(spriteIndex)) > 0) {
                            int emitterX = getAnimAttackX(anim);
                            int emitterY = getAnimAttackY(anim);
                            int aimX = toWorldUnits(emitterX) + source.posX;
                            int aimY = toWorldUnits(emitterY) + source.posY;
                            int x = entity.posX;
                            int y = entity.posY;
                            SpritePool shot;
                            acquireAgent(shot = SpritePool.acquire(projectileType(base), x, y));
                            int shotVelocity = shot.acquireType(4);
                            int dx = aimX - x;
                            int dy = aimY - y;
                            int dist = distance(dx, dy);
                            int speed = projectileSpeed(base);
                            // Speed is split along the direction to the emitter. Example: dx 3072
                            // and dy 4096 give dist 5120, so speed 1024 becomes vx 614, vy 819.
                            // The emitter must not sit exactly on this entity, or dist is 0.
                            int vx = dx * speed / dist;
                            int vy = dy * speed / dist;
                            SpritePool.lookup[shotVelocity] = 0;
                            SpritePool.lookup[shotVelocity + 1] = vx;
                            SpritePool.lookup[shotVelocity + 2] = vy;
                            SpritePool.lookup[shotVelocity + 3] = 0;
                        }
                        break;
                    }
                case 39:
                    if (simpleHitMode) {
                        int panel = entity.getIndex(62);
                        SpritePool.lookup[panel + 1] = labelText(base);
                        int x = entity.posX;
                        int y = entity.posY;
                        int screenX = (x * scale >> 10) - getViewX();
                        int screenY = (y * scale >> 10) - getViewY();
                        int width = 100;
                        int height = 15;
                        int body;
                        if ((body = entity.getCachedIndex(18)) != -1) {
                            width = getBoxWidth(body) * scale >> 10;
                            height = getBoxHeight(body) * scale >> 10;
                        }
                        SpritePool.lookup[panel + 5] = width;
                        SpritePool.lookup[panel + 6] = height;
                        SpritePool.lookup[panel + 7] = screenX;
                        SpritePool.lookup[panel + 8] = screenY;
                        SpritePool.lookup[panel + 2] = 0;
                        SpritePool.lookup[panel + 3] = 1;
                        SpritePool.lookup[panel + 4] = 2;
                    }
                    break;
                case 41:
                    SpritePool.lookup[base + 3] = -1;
                    break;
                case 43:
                    {
                        int track = musicTrack(base);
                        if (isSoundEnabled()) {
                            SpritePool.lookup[base + 3] = startTrack(track);
                        }
                        break;
                    }
                case 44:
                    if (isVibrationEnabled()) {
                        SpritePool.lookup[base + 3] = startVibration(vibrationPattern(base));
                    }
                    break;
                case 46:
                    SpritePool.lookup[base + 1] = getCameraTarget();
                    SpritePool.lookup[base + 2] = hostEntityId();
                    break;
                case 47:
                    SpritePool.lookup[base + 3] = 0;
                    break;
                case 49:
                    {
                        // Option slider: wraps the shown value within [low, low + sliderRange].
                        int label = entity.getCachedIndex(39);
                        int value = 0;
                        if (label != -1) {
                            value = labelText(label);
                        }
                        int text;
                        if ((text = entity.getCachedIndex(33)) != -1) {
                            value = textId(text);
                        }
                        // A base of 0 or unset takes the current value as the low end and stores
                        // it. On that first time the shown value is forced to the high end.
                        int low = sliderBase(base);
                        int firstTime = 0;
                        if (low == -32767 || low == 0) {
                            low = value;
                            SpritePool.lookup[base + 2] = value;
                            firstTime = 1;
                        }
                        int shown = value + sliderDelta(base);
                        if (label != -1) {
                            // Values wrap within low to low + sliderRange. Example: low 3, range
                            // 4, value 7 plus 1 gives 8, which wraps to 3. Without a label there
                            // is no wrapping.
                            int range = sliderRange;
                            if (shown < low) {
                                shown = low + range;
                            }
                            int high = low + range;
                            if (shown > high) {
                                shown = low;
                            }
                            if (firstTime != 0) {
                                shown = high;
                            }
                        }
                        int offset = Math.abs(shown - low);
                        if (label != -1) {
                            SpritePool.lookup[label + 1] = shown;
                        }
                        if (text != -1) {
                            SpritePool.lookup[text + 5] = shown;
                        }
                        int event;
                        // One event per step from the low end, 492 to 502; larger offsets share
                        // 502.
                        if ((event = 492 + offset) > 502) {
                            event = 502;
                        }
                        postEventToSlot(entity.poolIndex, event);
                        break;
                    }
                case 50:
                    SpritePool.lookup[base + 1] = 0;
                    break;
                case 54:
                    // Low detail drops the sprite drawing.
                    if (alwaysFalse()) {
                        entity.releaseType(67);
                    }
                    break;
                case 55:
                    SpritePool.lookup[base + 1] = -1;
                    break;
                case 57:
                    SpritePool.lookup[base + 2] = -1;
                    break;
                case 59:
                    if (entity.getCachedIndex(14) == -1) {
                        entity.releaseType(59);
                    }
                    break;
                case 63:
                    {
                        int anim;
                        // A handle of 0 or -32767 means none is held. Destroy writes -32767 after
                        // freeing, so a re-initialised component allocates a new handle.
                        if ((anim = imageAnim(base)) == 0 || anim == -32767) {
                            anim = allocAnimSlot();
                            SpritePool.lookup[base + 2] = anim;
                        }
                        loadAnim(anim, imageId(base), 0);
                        setAnimFrame(anim, 0, 0, false);
                        break;
                    }
                case 64:
                    {
                        int anim;
                        // Here any handle of 0 or less counts as none.
                        if ((anim = gaugeAnim(base)) <= 0 || anim == -32767) {
                            anim = allocAnimSlot();
                            SpritePool.lookup[base + 2] = anim;
                        }
                        loadAnim(anim, gaugeImageId(base), 0);
                        break;
                    }
                case 65:
                    {
                        int anim;
                        if ((anim = iconAnim(base)) == 0 || anim == -32767) {
                            anim = allocAnimSlot();
                            SpritePool.lookup[base + 2] = anim;
                        }
                        loadAnim(anim, iconImageId(base), 0);
                        setAnimFrame(anim, 0, 0, false);
                        break;
                    }
                case 67:
                    {
                        int anim;
                        if ((anim = spriteAnim(base)) == 0 || anim == -32767) {
                            anim = allocAnimSlot();
                            SpritePool.lookup[base + 3] = anim;
                        }
                        loadAnim(anim, spriteImageId(base), spriteImageSet(base));
                        int animControl;
                        if ((animControl = entity.getCachedIndex(9)) != -1) {
                            boolean flipped = entity.paintFlip;
                            setAnimFrame(anim, animSequence(animControl), !flipped ? 0 : 2, animLoop(animControl) == 1);
                        }
                        break;
                    }
                case 68:
                    {
                        int anim;
                        if ((anim = overlayAnim(base)) == 0 || anim == -32767) {
                            anim = allocAnimSlot();
                            SpritePool.lookup[base + 7] = anim;
                        }
                        loadAnim(anim, overlayImageId(base), overlayImageSet(base));
                        break;
                    }
                default:
                    break;
            }
            // Slots past the parameter count are zeroed only after the kind-specific code above.
            // That code can therefore still see -32767 and tell an unset slot apart, as cases 24
            // and 63 to 68 do.
            byte size = lengths[kind];
            for (int p = count; p < size; p++) {
                if (SpritePool.lookup[p + base] == -32767) {
                    SpritePool.lookup[p + base] = 0;
                }
            }
            return;
        }
        if (phase == 2) {
            switch (kind) {
                case 26:
                    {
                        int owner;
                        if ((owner = getHookSprite(base)) != -1) {
                            destroyNode(agentForSlot(owner));
                        }
                        break;
                    }
                case 33:
                    // The text box releases its typewriter along with itself.
                    entity.releaseType(34);
                    break;
                case 39:
                    break;
                case 43:
                    // Music is stopped only when not muted.
                    if (!muteMusic) {
                        stopTrack();
                    }
                    break;
                case 63:
                    freeAnimSlot(imageAnim(base));
                    SpritePool.lookup[base + 2] = -32767;
                    break;
                case 64:
                    freeAnimSlot(gaugeAnim(base));
                    SpritePool.lookup[base + 2] = -32767;
                    break;
                case 65:
                    freeAnimSlot(iconAnim(base));
                    SpritePool.lookup[base + 2] = -32767;
                    break;
                case 67:
                    freeAnimSlot(spriteAnim(base));
                    SpritePool.lookup[base + 3] = -32767;
                    break;
                case 68:
                    freeAnimSlot(overlayAnim(base));
                    SpritePool.lookup[base + 7] = -32767;
                    break;
                default:
                    break;
            }
            // Destroy marks every field slot unset but leaves slot 0, the disable flag, as it was.
            // The next init then treats those slots as left out.
            byte size = lengths[kind];
            for (int p = 1; p < size; p++) {
                SpritePool.lookup[p + base] = -32767;
            }
            return;
        }
        // Any other phase runs a script command, whose parameters start at args[argIndex] as
        // shorts. Script event numbers are sent with 127 added.
        switch (kind) {
            case 72:
                {
                    // Jump pops the states stacked above the running one (each with its exit
                    // event), exits the running state, replaces it with the label and runs the
                    // label's enter event at once.
                    short label = ((short[]) args)[argIndex];
                    int script;
                    if ((script = agentForSlot(entity.poolIndex)) != -1) {
                        flushPending(script);
                        fireExitChain(script);
                        setState(script, label);
                        fireEvent(script, currentStateOf(script), aliasOf(127));
                    }
                    return;
                }
            case 73:
                {
                    // Call pops the states above the running one like the jump, but keeps the
                    // running state (no exit event) and pushes the label on top of it.
                    short label = ((short[]) args)[argIndex];
                    int script;
                    if ((script = agentForSlot(entity.poolIndex)) != -1) {
                        flushPending(script);
                        pushState(script, label);
                        fireEvent(script, currentStateOf(script), aliasOf(127));
                    }
                    return;
                }
            case 74:
                {
                    short resume = ((short[]) args)[argIndex];
                    int script;
                    if ((script = agentForSlot(entity.poolIndex)) != -1) {
                        flushPending(script);
                        fireExitChain(script);
                        // Returning with nothing on the stack stops the script. Otherwise it
                        // resumes at once only when resume is nonzero.
                        if (popState(script) == -1) {
                            destroyNode(script);
                            break;
                        }
                        if (resume != 0) {
                            fireEvent(script, currentStateOf(script), aliasOf(127));
                        }
                    }
                    return;
                }
            case 75:
                {
                    // Send an event to group members within a box around this entity.
                    short[] params = (short[]) args;
                    int at = argIndex;
                    short event = params[at];
                    at++;
                    short group = params[at];
                    at++;
                    short rangeX = params[at];
                    at++;
                    short rangeY = params[at];
                    int first = agentForType(group);
                    int end = noAgent();
                    int x = entity.posX;
                    int y = entity.posY;
                    for (int it = first; it != end; it = nextAgentOfType(group, it)) {
                        int targetId;
                        SpritePool target;
                        if ((targetId = slotOf(it)) != entity.poolIndex
                                && (target = SpritePool.getSlot(targetId)).getCachedIndex(23) == -1) {
                            int targetX = target.posX;
                            int targetY = target.posY;
                            // Strictly inside the box: a target exactly rangeX away is left out.
                            if (Math.abs(x - targetX) < rangeX && Math.abs(y - targetY) < rangeY) {
                                postEvent(it, event + 127);
                            }
                        }
                    }
                    return;
                }
            case 76:
                {
                    short[] params = (short[]) args;
                    int at = argIndex;
                    short event = params[at];
                    at++;
                    short group;
                    int first = agentForType(group = params[at]);
                    int end = noAgent();
                    int it = first;
                    while (it != end) {
                        // Repeat while the event replaced the entity at this position.
                        while (true) {
                            // If the event replaced the entity at this position, the new occupant
                            // is sent the event too. The loop moves on only when the entity is
                            // unchanged or the position is empty.
                            int before = slotOf(it);
                            if (isSubtype(typeOf(it), group)) {
                                postEvent(it, event + 127);
                            }
                            int after = slotOf(it);
                            if (before == after || after == -1) {
                                it = nextAgentOfType(group, it);
                                break;
                            }
                        }
                    }
                    return;
                }
            case 77:
                entity.paintFlip = !entity.paintFlip;
                return;
            case 78:
                {
                    short[] params = (short[]) args;
                    int at = argIndex;
                    short chance = params[at];
                    at++;
                    short labelA = params[at];
                    at++;
                    short labelB = params[at];
                    int script;
                    flushPending(script = agentForSlot(entity.poolIndex));
                    fireExitChain(script);
                    // chance is out of 1024 and picks labelA when it beats the random value.
                    if (chance > randomRange(0, 1024)) {
                        setState(script, labelA);
                    } else {
                        setState(script, labelB);
                    }
                    fireEvent(script, currentStateOf(script), aliasOf(127));
                    return;
                }
            case 79:
                entity.releaseType(((short[]) args)[argIndex]);
                return;
            case 80:
                entity.releaseType(((short[]) args)[argIndex]);
                return;
            case 81:
                entity.restart();
                return;
            case 82:
                entity.stop();
                return;
            case 83:
                {
                    short event = ((short[]) args)[argIndex];
                    postEventToSlot(entity.poolIndex, event + 127);
                    return;
                }
            case 84:
                {
                    short[] params = (short[]) args;
                    int at = argIndex;
                    short first = params[at];
                    at++;
                    short second = params[at];
                    at++;
                    short third = params[at];
                    at++;
                    short fourth = params[at];
                    // Wave parameters apply only to an entity with a wave component (47); any
                    // other entity ends the wave.
                    if (entity.getCachedIndex(47) != -1) {
                        setWaveParams(first, second, third, fourth);
                        break;
                    }
                    endWave();
                    return;
                }
            case 85:
                {
                    short[] params = (short[]) args;
                    int at = argIndex;
                    short variable = params[at];
                    at++;
                    short value = params[at];
                    // From now on this entity runs state value wherever state variable is named
                    // (labels, stacked states).
                    replaceValue(entity.poolIndex, variable, value);
                    return;
                }
            case 86:
                // Slot 0 of the record becomes 1: the component is skipped but keeps its fields.
                entity.disableComponent(((short[]) args)[argIndex]);
                return;
            case 87:
                entity.enableComponent(((short[]) args)[argIndex]);
                return;
            case 88:
                entity.enableType(((short[]) args)[argIndex]);
                return;
            case 89:
                entity.disableType(((short[]) args)[argIndex]);
                return;
            case 90:
                return;
            case 91:
                // -1 means facing left; any other value means right.
                entity.paintFlip = ((short[]) args)[argIndex] == -1;
                return;
            case 92:
                skipRequested = true;
                return;
            case 93:
                {
                    // Point the camera at the first member of a group.
                    short[] params = (short[]) args;
                    int at = argIndex;
                    short group = params[at];
                    at++;
                    short snap = params[at];
                    at++;
                    short setAnchor = params[at];
                    at++;
                    short setTarget = params[at];
                    int targetId;
                    // Anchor and target default to the group's first member. When the group is
                    // this entity's own type, its camera link (46) can override either one.
                    int anchorId = targetId = slotOf(agentForType(group));
                    int cameraLink;
                    if (group == entity.typeId && (cameraLink = entity.getCachedIndex(46)) != -1) {
                        int anchorOverride;
                        if ((anchorOverride = cameraAnchorOverride(cameraLink)) != -1) {
                            anchorId = anchorOverride;
                        }
                        int targetOverride;
                        if ((targetOverride = cameraTargetOverride(cameraLink)) != -1) {
                            targetId = targetOverride;
                        }
                    }
                    if (targetId != -1) {
                        SpritePool target;
                        int targetLink;
                        if ((targetLink = (target = SpritePool.getSlot(targetId)).getCachedIndex(46)) != -1) {
                            SpritePool.lookup[targetLink + 2] = hostEntityId();
                            SpritePool.lookup[targetLink + 1] = getCameraTarget();
                        }
                        if (setAnchor == 1) {
                            cameraAnchor = anchorId;
                        }
                        if (setTarget == 1) {
                            cameraTarget = targetId;
                            int x = target.posX;
                            int y = target.posY;
                            // Snap is raised only for this one moveCamera call, which takes
                            // pixels.
                            if (snap == 1) {
                                cameraSnap = 1;
                            }
                            setCameraPos(x * scale >> 10, y * scale >> 10, 0);
                            if (snap == 1) {
                                cameraSnap = 0;
                            }
                        }
                    }
                    return;
                }
            case 94:
                {
                    short[] params = (short[]) args;
                    int at = argIndex;
                    short type = params[at];
                    at++;
                    short tileX = params[at];
                    at++;
                    short tileY = params[at];
                    at++;
                    short facing = params[at];
                    at++;
                    short snap = params[at];
                    // Tile coordinates: one tile is 1024 units.
                    int x = tileX << 10;
                    int y = tileY << 10;
                    if (snap == 1) {
                        x = scaleX(x);
                        y = scaleY(y);
                    }
                    SpritePool spawned;
                    (spawned = SpritePool.acquire(type, x, y)).paintFlip = facing == -1;
                    acquireAgent(spawned);
                    // A spawn with ground within one tile below is dropped onto it.
                    if (checkMove(x, y, 1024, 1024, x, y + 1024)) {
                        spawned.posY = getHitY();
                    }
                    return;
                }
            case 95:
                applyCommand(entity, argIndex, (short[]) args);
                return;
            case 96:
                {
                    short state = ((short[]) args)[argIndex];
                    // Drops the entity's mapping of this state (see command 85).
                    removeValue(entity.poolIndex, state);
                    return;
                }
            case 97:
                restartScript(agentForSlot(entity.poolIndex));
                return;
            case 98:
                changeState(32);
                return;
            case 99:
                {
                    short[] params = (short[]) args;
                    int at = argIndex;
                    short tileX = params[at];
                    at++;
                    short tileY = params[at];
                    entity.posX = tileX << 10;
                    entity.posY = tileY << 10;
                    return;
                }
            case 100:
                {
                    short value = ((short[]) args)[argIndex];
                    // The entity's agent changes to type value.
                    setAgentType(agentForSlot(entity.poolIndex), value);
                    return;
                }
            case 101:
                {
                    int level;
                    // The next level is unlocked before it is loaded.
                    unlockLevel((level = levelIndex) + 1);
                    loadLevel(level + 1);
                    return;
                }
            case 102:
                {
                    short[] params = (short[]) args;
                    int at = argIndex;
                    short group = params[at];
                    at++;
                    short stopUpdate = params[at];
                    at++;
                    short stopDraw = params[at];
                    int count = SpritePool.getCapacity();
                    for (int index = 0; index < count; index++) {
                        SpritePool other;
                        short type;
                        // typeId -1 marks a free slot. Clearing enabled stops updates and clearing
                        // visible stops drawing; a flag of 0 leaves the field unchanged.
                        if ((type = (other = SpritePool.getSlot(index)).typeId) != -1 && isSubtype(type, group)) {
                            if (stopUpdate == 1) {
                                other.enabled = false;
                            }
                            if (stopDraw == 1) {
                                other.visible = false;
                            }
                        }
                    }
                    return;
                }
            case 103:
                {
                    short[] params = (short[]) args;
                    int at = argIndex;
                    short group = params[at];
                    at++;
                    short startUpdate = params[at];
                    at++;
                    short startDraw = params[at];
                    int count = SpritePool.getCapacity();
                    for (int index = 0; index < count; index++) {
                        SpritePool other;
                        short type;
                        if ((type = (other = SpritePool.getSlot(index)).typeId) != -1 && isSubtype(type, group)) {
                            if (startUpdate == 1) {
                                other.enabled = true;
                            }
                            if (startDraw == 1) {
                                other.visible = true;
                            }
                        }
                    }
                    return;
                }
            case 104:
                applyOffset(entity, argIndex, (short[]) args);
                return;
            case 105:
                {
                    short[] params = (short[]) args;
                    int at = argIndex;
                    short forward = params[at];
                    at++;
                    short wrap = params[at];
                    int link;
                    if ((link = entity.getCachedIndex(41)) != -1) {
                        int oldLinked;
                        if ((oldLinked = linkedEntity(link)) != -1) {
                            postEventToSlot(oldLinked, 405);
                        }
                        // The old linked entity gets 405 before relinking and the new one 404
                        // after.
                        chooseNeighbor(link, forward == 1, wrap == 1);
                        int newLinked;
                        if ((newLinked = linkedEntity(link)) != -1) {
                            postEventToSlot(newLinked, 404);
                        }
                    }
                    return;
                }
            case 106:
                {
                    System.out.println(new StringBuffer().append("EXECUTE f_loadSelectedLevel - levelToLoad: ")
                            .append(0).toString());
                    int level;
                    // A negative selection loads level 0.
                    if ((level = selectedOption) < 0) {
                        level = 0;
                    }
                    loadLevel(level);
                    System.out.println(new StringBuffer().append("EXECUTE f_loadSelectedLevel - levelToLoad: ")
                            .append(level).toString());
                    return;
                }
            case 107:
                pendingAction = ((short[]) args)[argIndex];
                return;
            case 108:
                saveSettings();
                return;
            case 109:
                return;
            case 110:
                {
                    short[] params = (short[]) args;
                    int at = argIndex;
                    short first = params[at];
                    at++;
                    short second = params[at];
                    at++;
                    short third = params[at];
                    at++;
                    setPendingLoad(first, second, third, params[at]);
                    return;
                }
            case 111:
                {
                    short[] params = (short[]) args;
                    int at = argIndex;
                    short first = params[at];
                    at++;
                    short second = params[at];
                    at++;
                    short third = params[at];
                    at++;
                    setPendingLoad(first, second, third, params[at]);
                    return;
                }
            case 112:
                // When music cannot play, the command does nothing.
                if (isSoundSupported()) {
                    musicEnabled = true;
                    return;
                }
                break;
            case 113:
                stopMusic();
                musicEnabled = false;
                return;
            case 114:
                if (isVibrationSupported()) {
                    setVibrationEnabled(true);
                    return;
                }
                break;
            case 115:
                setVibrationEnabled(false);
                return;
            case 116:
                stopMusic();
                // Releasing every music component keeps a looping one from restarting playback on
                // its next update.
                for (int index = 0; index < getNodeCount(); index++) {
                    SpritePool other;
                    if ((other = SpritePool.getSlot(slotOf(index))).getCachedIndex(43) != -1) {
                        other.releaseType(43);
                    }
                }
                return;
            case 117:
                return;
            case 118:
                reloadCurrentLevel();
                return;
            case 119:
                {
                    short group = ((short[]) args)[argIndex];
                    int count = SpritePool.getCapacity();
                    for (int index = 0; index < count; index++) {
                        SpritePool other;
                        short type;
                        if ((type = (other = SpritePool.getSlot(index)).typeId) != -1 && isSubtype(type, group)) {
                            other.enabled = true;
                        }
                    }
                    return;
                }
            case 120:
                {
                    short group = ((short[]) args)[argIndex];
                    int count = SpritePool.getCapacity();
                    for (int index = 0; index < count; index++) {
                        SpritePool other;
                        short type;
                        if ((type = (other = SpritePool.getSlot(index)).typeId) != -1 && isSubtype(type, group)) {
                            other.enabled = false;
                        }
                    }
                    return;
                }
            case 121:
                {
                    short[] params = (short[]) args;
                    int at = argIndex;
                    short from = params[at];
                    at++;
                    // Both ends are offset by 127, like other script events.
                    putAlias(from + 127, params[at] + 127);
                    return;
                }
            case 122:
                {
                    short event = ((short[]) args)[argIndex];
                    broadcastEvent(event + 127);
                    return;
                }
            case 123:
                {
                    int link;
                    int linked;
                    if ((link = entity.getCachedIndex(41)) != -1 && (linked = linkedEntity(link)) != -1) {
                        postEventToSlot(linked, 406);
                    }
                    return;
                }
            case 124:
                {
                    short[] params = (short[]) args;
                    int at = argIndex;
                    short enemies = params[at];
                    at++;
                    short spawns = params[at];
                    if (entity.getCachedIndex(47) != -1) {
                        setWaveTotals(enemies, spawns);
                    }
                    return;
                }
            case 125:
                {
                    short value;
                    boolean locked;
                    // The pool's base size changes only when the lock state flips: 128 when
                    // locking, 64 when unlocking (resetState(100) sets 64). The HUD stays
                    // suppressed for as long as input is locked.
                    if ((locked = (value = ((short[]) args)[argIndex]) == 1) != inputLocked) {
                        SpritePool.setCellSize(locked ? 128 : 64);
                    }
                    inputLocked = locked;
                    if (value == 1) {
                        hudSuppressed = true;
                        return;
                    }
                    hudSuppressed = false;
                    break;
                }
            default:
                break;
        }
    }
    // ---- component fields ----
    // Enemy wave (component 47, commands 84 and 124): enemies of waveType are spawned at tile
    // waveTileX, waveTileY facing waveFacing (-1 = left), at most waveMaxAlive alive at once,
    // until waveSpawns runs out. Live agents of waveType count as the wave's enemies.
    public static int waveType = -1;
    public static int waveTileX;
    public static int waveTileY;
    public static int waveFacing;
    public static int waveMaxAlive;
    public static int waveSpawns;

    // Text box (33): +1 width and +2 height in percent of the screen, +3 and +4 offsets (authored
    // for 240x320, scaled at init), +5 text id.
    private static int textWidthPercent(int base) {
        return SpritePool.lookup[base + 1];
    }

    private static int textHeightPercent(int base) {
        return SpritePool.lookup[base + 2];
    }

    private static int textOffsetX(int base) {
        return SpritePool.lookup[base + 3];
    }

    private static int textOffsetY(int base) {
        return SpritePool.lookup[base + 4];
    }

    private static int textId(int base) {
        return SpritePool.lookup[base + 5];
    }

    // Label (39): +1 text id.
    private static int labelText(int base) {
        return SpritePool.lookup[base + 1];
    }

    // Music (43): +1 sound table index, +2 loop flag, +3 handle.
    private static int musicTrack(int base) {
        return SpritePool.lookup[base + 1];
    }

    private static int musicLoops(int base) {
        return SpritePool.lookup[base + 2];
    }

    // Vibration (44): +1 pattern, +3 handle.
    private static int vibrationPattern(int base) {
        return SpritePool.lookup[base + 1];
    }

    // Camera link (46): the camera target (+1) and anchor (+2) in place when the camera last came
    // to this entity; -1 keeps the group's first member.
    private static int cameraTargetOverride(int base) {
        return SpritePool.lookup[base + 1];
    }

    private static int cameraAnchorOverride(int base) {
        return SpritePool.lookup[base + 2];
    }

    // Enemy waves (47): +1 wave size when it started, +2 enemies plus spawns left, +3 mode.
    private static int waveMode(int base) {
        return SpritePool.lookup[base + 3];
    }

    // Option slider (49): +1 step added to the shown value, +2 low end (0 = take the current).
    private static int sliderDelta(int base) {
        return SpritePool.lookup[base + 1];
    }

    private static int sliderBase(int base) {
        return SpritePool.lookup[base + 2];
    }

    // Line (61): from +1,+2 to +3,+4 in world units, colour +5.
    private static int lineX1(int base) {
        return SpritePool.lookup[base + 1];
    }

    private static int lineY1(int base) {
        return SpritePool.lookup[base + 2];
    }

    private static int lineX2(int base) {
        return SpritePool.lookup[base + 3];
    }

    private static int lineY2(int base) {
        return SpritePool.lookup[base + 4];
    }

    private static int lineColor(int base) {
        return SpritePool.lookup[base + 5];
    }

    // Image (63), gauge (64) and icon (65): +1 animation bank, +2 animation handle.
    private static int imageId(int base) {
        return SpritePool.lookup[base + 1];
    }

    private static int imageAnim(int base) {
        return SpritePool.lookup[base + 2];
    }

    private static int gaugeImageId(int base) {
        return SpritePool.lookup[base + 1];
    }

    private static int gaugeAnim(int base) {
        return SpritePool.lookup[base + 2];
    }

    private static int iconImageId(int base) {
        return SpritePool.lookup[base + 1];
    }

    private static int iconAnim(int base) {
        return SpritePool.lookup[base + 2];
    }

    // Tinted rectangle (71): +1 x, +2 y, +3 width, +4 height, drawn as given.
    private static int rectX(int base) {
        return SpritePool.lookup[base + 1];
    }

    private static int rectY(int base) {
        return SpritePool.lookup[base + 2];
    }

    private static int rectWidth(int base) {
        return SpritePool.lookup[base + 3];
    }

    private static int rectHeight(int base) {
        return SpritePool.lookup[base + 4];
    }

    /**
     * Binds animation slot anim to variant imageSet of animation bank imageId, loading the bank
     * and building the variant's images first if that has not happened yet.
     */
    private static void loadAnim(int anim, int imageId, int imageSet) {
        loadArchetypeEntry(imageId, imageSet);
        activeStage = -1;
        getAnimLayer(anim).select(imageId, imageSet);
    }

    // Command 93 stores these in the target's camera link before it moves the camera, so the link
    // remembers where the camera was.
    private static int getCameraTarget() {
        return cameraTarget;
    }

    private static int hostEntityId() {
        return cameraAnchor;
    }

    private static void setWaveParams(int type, int tileX, int tileY, int facing) {
        waveType = type;
        waveTileX = tileX;
        waveTileY = tileY;
        waveFacing = facing;
    }

    private static void setWaveTotals(int enemies, int spawns) {
        waveMaxAlive = enemies;
        waveSpawns = spawns;
    }

    private static int remainingEnemies() {
        int count = 0;
        int end = noAgent();
        for (int it = agentForType(waveType); it != end; it = nextAgentOfType(waveType, it)) {
            count++;
        }
        return count;
    }

    private static int remainingSpawns() {
        return waveSpawns;
    }

    // While enemies are alive the wave brings in one more per update, up to waveMaxAlive.
    private static void advanceWave() {
        if (waveSpawns > 0 && remainingEnemies() < waveMaxAlive) {
            spawnWaveEnemy();
        }
    }

    // Ends the current round: the next round, up to waveMaxAlive enemies, comes in at once.
    private static void endWave() {
        while (waveSpawns > 0 && remainingEnemies() < waveMaxAlive) {
            spawnWaveEnemy();
        }
    }

    // Spawns like command 94 without snapping: dropped onto ground within one tile below.
    private static void spawnWaveEnemy() {
        int x = waveTileX << 10;
        int y = waveTileY << 10;
        SpritePool spawned;
        (spawned = SpritePool.acquire(waveType, x, y)).paintFlip = waveFacing == -1;
        acquireAgent(spawned);
        if (checkMove(x, y, 1024, 1024, x, y + 1024)) {
            spawned.posY = getHitY();
        }
        waveSpawns--;
    }

    // ---- keys, soft keys, bitmap font, sound, record stores, timers ----

    public static short[] animData;
    public static short[] flags3;
    public static int pageIndex;
    public static int scrollY;
    public static int maxCameraStep = 16;
    public static Hashtable wrappedTextCache = new Hashtable();
    public static boolean commandPending;
    public static int menuResult = -1;
    public static boolean softKeysNormal = false;
    private static Sprite glyphSheet;
    private static int fontHeight;
    private static int charSpacing;
    public static boolean softKeysReversed;
    public static Sprite softKeyIcons;
    private static int confirmIconFrame;
    private static int backIconFrame;
    private static int positiveCommandPriority;
    private static int negativeCommandPriority;
    public static int keyPressBits;
    public static int[] aggregateRefs;

    // The MIME type is chosen from the resource type bits
    private static Player createMusicPlayer(int resourceId) {
        Player player = null;
        int type;
        String mime;
        if ((type = resourceId & 0x1f000000) == 184549376) {
            mime = "audio/midi";
        } else if (type == 167772160) {
            mime = "audio/mpeg";
        } else {
            mime = "audio/x-wav";
        }
        try {
            player = Manager.createPlayer(openResource(resourceId), mime);
        } catch (Exception e) {}
        return player;
    }

    private static void playSoundIfEnabled(int soundId, boolean loop) {
        if (musicOn && soundId != 0) {
            playSound(soundId, loop);
            return;
        }
    }

    private static void playSound(int soundId, boolean loop) {
        if (musicOn && soundId != 0) {
            stopSound();
            Player player;
            musicPlayer = player = createMusicPlayer(soundId);
            try {
                if (loop) {
                    player.setLoopCount(-1);
                }
                player.start();
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    private static void stopSound() {
        Player current;
        if ((current = musicPlayer) == null) {
            return;
        }
        try {
            current.stop();
            current.deallocate();
        } catch (Exception e) {}
        current.close();
        musicPlayer = null;
    }

    private static void vibrate(int duration) {
        if (!vibrationOn) {
            return;
        }
        display.vibrate(duration);
    }

    private static void setFont(Font newFont, int color, int offsetY) {
        font = newFont;
        fontColor = color;
        fontOffsetY = offsetY;
        fontHeight = newFont.getHeight();
        newFont.getBaselinePosition();
    }

    private static void loadFont(int resourceId, int fontResourceId) {
        try {
            font = null;
            glyphSheet = new Sprite(loadResource(resourceId));
            DataInputStream stream;
            (stream = new DataInputStream(openResource(fontResourceId))).readUnsignedByte();
            stream.readUnsignedByte();
            stream.readUnsignedByte();
            stream.readUnsignedByte();
            stream.readUnsignedByte();
            fontHeight = stream.readUnsignedByte();
            charSpacing = stream.readByte();
            stream.readByte();
            int baseCount = stream.readUnsignedShort();
            int extraCount = stream.readUnsignedShort();
            glyphCount = baseCount + extraCount;
            glyphChars = new int[glyphCount];
            glyphIndices = new int[glyphCount];
            glyphX = new short[baseCount];
            glyphY = new short[baseCount];
            glyphWidth = new byte[baseCount];
            glyphHeight = new byte[baseCount];
            glyphLeft = new byte[baseCount];
            compressedData = new byte[baseCount];
            glyphAdvance = new byte[baseCount];
            char[] extraChars = new char[extraCount];
            extraGlyphIndex = new byte[extraCount];
            extraGlyphWidth = new byte[extraCount];
            char[] baseChars = stream.readUTF().toCharArray();
            for (int i = 0; i < baseCount; i++) {
                glyphX[i] = stream.readShort();
                glyphY[i] = stream.readShort();
                glyphWidth[i] = stream.readByte();
                glyphHeight[i] = stream.readByte();
                glyphLeft[i] = stream.readByte();
                compressedData[i] = stream.readByte();
                glyphAdvance[i] = stream.readByte();
                stream.readByte();
            }
            for (int i = 0; i < extraCount; i++) {
                extraChars[i] = stream.readChar();
                extraGlyphIndex[i] = stream.readByte();
                extraGlyphWidth[i] = stream.readByte();
            }
            // Merge both sorted character lists; extra glyphs get negative indices
            int n = 0;
            int baseIdx = 0;
            int extraIdx = 0;
            while (n < glyphCount) {
                if (extraIdx != extraCount && (baseIdx >= baseCount || baseChars[baseIdx] >= extraChars[extraIdx])) {
                    glyphIndices[n] = -extraIdx - 1;
                    glyphChars[n++] = extraChars[extraIdx++];
                    continue;
                }
                glyphIndices[n] = baseIdx + 1;
                glyphChars[n++] = baseChars[baseIdx++];
            }
            closeStream();
            return;
        } catch (IOException e) {
            closeStream();
            return;
        }
    }

    private static int charToGlyph(char ch) {
        int index;
        if ((index = findGlyph(ch)) >= 0) {
            return glyphIndices[index];
        }
        return 0;
    }

    private static int findGlyph(char ch) {
        for (int i = 0; i < glyphCount; i++) {
            if (ch == '\t') {
                return 0;
            }
            if (ch == ' ') {
                return 1;
            }
            if (ch == glyphChars[i]) {
                return i;
            }
        }
        return -1;
    }

    private static int getFontHeight() {
        return fontHeight;
    }

    private static int measureString(String text) {
        return measureSubstring(text, 0, text.length());
    }

    private static int measureSubstring(String text, int offset, int length) {
        if (font != null) {
            return font.substringWidth(text, offset, length);
        }
        int width = 0;
        if (text != null) {
            int end = offset + length;
            for (int i = offset; i < end; i++) {
                width += charAdvance(text.charAt(i));
            }
        }
        return width;
    }

    private static int charAdvance(char ch) {
        if (font != null) {
            return font.charWidth(ch);
        }
        if (ch == '\u0001') {
            return 0;
        }
        if (ch == '\u0002') {
            return 1;
        }
        int width = 0;
        int glyph;
        if ((glyph = charToGlyph(ch)) > 0) {
            width = glyphAdvance[glyph - 1] + charSpacing;
        } else if (glyph < 0) {
            width = extraGlyphWidth[-1 - glyph];
        }
        return width;
    }

    private static int measureChars(char[] chars, int offset, int length) {
        int width = 0;
        int end = offset + length;
        for (int i = offset; i < end; i++) {
            width += charAdvance(chars[i]);
        }
        return width;
    }

    private static int measureCharArray(char[] chars) {
        return measureChars(chars, 0, chars.length);
    }

    private static void drawString(Graphics graphics, String text, int x, int y, int flags) {
        drawCharsClipped(graphics, text.toCharArray(), 0, text.length(), x, y, graphics.getClipX(), graphics.getClipY(),
                graphics.getClipWidth(), graphics.getClipHeight(), flags);
    }

    private static void drawChars(Graphics graphics, char[] chars, int x, int y, int flags) {
        drawCharsClipped(graphics, chars, 0, chars.length, x, y, graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(),
                graphics.getClipHeight(), flags);
    }

    private static void drawCharsClipped(Graphics graphics, char[] chars, int offset, int length, int x, int y, int clipX, int clipY,
            int clipW, int clipH, int flags) {
        try {
            int baseY = y + fontOffsetY;
            if (font != null) {
                graphics.setFont(font);
                graphics.setColor(fontColor);
                graphics.drawChars(chars, offset, length, x, baseY, flags);
                return;
            }
            if ((flags & Graphics.HCENTER) != 0) {
                x -= measureChars(chars, offset, length) / 2;
            }
            if ((flags & Graphics.RIGHT) != 0) {
                x -= measureChars(chars, offset, length);
            }
            if ((flags & Graphics.BOTTOM) != 0) {
                baseY -= fontHeight;
            }
            int end = offset + length;
            for (int i = offset; i < end; i++) {
                if (chars[i] != '\u0001') {
                    if (chars[i] == '\u0002') {
                        x++;
                    } else {
                        int glyph;
                        if ((glyph = charToGlyph(chars[i])) > 0) {
                            glyph--;
                            byte w = glyphWidth[glyph];
                            byte h = glyphHeight[glyph];
                            byte left = glyphLeft[glyph];
                            byte top = compressedData[glyph];
                            byte advance = glyphAdvance[glyph];
                            int drawX = x + left;
                            int drawY = baseY + top;
                            int visibleX = Math.max(drawX, clipX);
                            int visibleY = Math.max(drawY, clipY);
                            int clipWidth = (clipW < 0 ? drawX + w : Math.min(drawX + w, clipX + clipW)) - visibleX;
                            int clipHeight = (clipH < 0 ? drawY + h : Math.min(drawY + h, clipY + clipH)) - visibleY;
                            if (clipWidth > 0 && clipHeight > 0) {
                                graphics.setClip(visibleX, visibleY, clipWidth, clipHeight);
                                glyphSheet.drawAt(graphics, x + left - glyphX[glyph], baseY + top - glyphY[glyph]);
                            }
                            x += advance + charSpacing;
                        } else if (glyph < 0) {
                            x += extraGlyphWidth[-1 - glyph];
                        }
                    }
                }
            }
            graphics.setClip(clipX, clipY, clipW, clipH);
            return;
        } catch (NullPointerException e) {
            return;
        }
    }

    // Returns the characters plus per-line starts, lengths and widths
    private static char[][] wrapText(String text, int maxWidth) {
        int pos = 0;
        int width = 0;
        int lineStart = 0;
        int lastBreak = 0;
        int length = text.length();
        StringBuffer starts = new StringBuffer(200);
        StringBuffer lengths = new StringBuffer(200);
        StringBuffer widths = new StringBuffer(200);
        char[] chars = text.toCharArray();
        while (pos < length) {
            char ch;
            switch (ch = chars[pos]) {
                case '\n':
                    {
                        starts.append((char) lineStart);
                        lengths.append((char) (pos - lineStart));
                        widths.append((char) width);
                        width = 0;
                        pos++;
                        lastBreak = pos;
                        lineStart = pos;
                        continue;
                    }
                case '\u000b':
                case '\f':
                    if (width == 0) {
                        pos++;
                        continue;
                    }
                case ' ':
                    lastBreak = pos;
                    break;
                default:
                    break;
            }
            int prevWidth = width;
            if ((width += charAdvance(ch)) >= maxWidth) {
                starts.append((char) lineStart);
                widths.append((char) prevWidth);
                if (lineStart == lastBreak) {
                    lengths.append((char) (pos - lineStart));
                    lastBreak = pos;
                    width = charAdvance(ch);
                } else {
                    lengths.append((char) (lastBreak - lineStart));
                    if (chars[lastBreak] == ' ') {
                        lastBreak++;
                    }
                    width = measureChars(chars, lastBreak, pos + 1 - lastBreak);
                }
                lineStart = lastBreak;
            }
            pos++;
        }
        if (length - lineStart > 0) {
            starts.append((char) lineStart);
            lengths.append((char) (length - lineStart));
            widths.append((char) measureChars(chars, lineStart, length - lineStart));
        }
        return new char[][]{chars, starts.toString().toCharArray(), lengths.toString().toCharArray(),
                widths.toString().toCharArray()};
    }

    private static byte[] readBytes(DataInputStream stream, int length) throws IOException {
        byte[] bytes = new byte[length];
        stream.readFully(bytes);
        return bytes;
    }

    private static int readIntAt(byte[] bytes, int index) {
        return bytes[index] << 24 & ~0xffffff | bytes[index + 1] << 16 & 0xff0000 | bytes[index + 2] << 8 & 0xff00 | bytes[index + 3] & 0xff;
    }

    private static int readShortAt(byte[] bytes, int index) {
        return bytes[index] << 8 & 0xff00 | bytes[index + 1] & 0xff;
    }

    private static byte[] appendBytes(byte[] first, byte[] second) {
        if (second == null) {
            return first;
        }
        return copyWithOverlay(first, second);
    }

    private static byte[] loadResource(int resourceId) {
        if ((resourceId & 0x1f000000) == 100663296) {
            int index = resourceId & 0x7fff;
            if ((resourceId & 0xff0000) == 0) {
                return loadConcatenatedResource(aggregateRefs[index], aggregateRefs[index + 2]);
            }
        }
        return loadBytes(resourceId);
    }

    private static byte[] loadConcatenatedResource(int firstId, int secondId) {
        return appendBytes(loadResource(firstId), loadBytes(secondId));
    }

    // Integer square root by Newton iteration on four times the value
    private static int sqrtInt(int value) {
        if (value < 0) {
            return 65535;
        }
        if (value == 0) {
            return 0;
        }
        int x2 = value << 2;
        int guess = x2;
        while (true) {
            int next = (guess + x2 / guess) / 2;
            if (guess <= next) {
                return next >>> 1;
            }
            guess = next;
        }
    }

    // Radians in 1/1024 fixed point to degrees
    private static int radiansToDegrees(int radians) {
        return (radians * 180 << 10) / 3216 >> 10;
    }

    private static int randomRange(int min, int max) {
        return min + Math.abs(random.nextInt()) % (max - min);
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
            return;
        } catch (InterruptedException e) {
            return;
        }
    }

    private static String recordStoreName(int index) {
        return new StringBuffer().append("template.1p").append("_").append(index)
                .toString();
    }

    private static void deleteRecordStore(int index) {
        try {
            RecordStore.deleteRecordStore(recordStoreName(index));
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static boolean recordStoreExists(int index) {
        RecordStore store = null;
        int count = 0;
        try {
            count = (store = RecordStore.openRecordStore(recordStoreName(index), false)).getNumRecords();
        } catch (Exception e) {}
        closeStore(store);
        if (count != 0) {
            return true;
        }
        return false;
    }

    private static byte[] readRecord(int index, int recordId) {
        RecordStore store = null;
        byte[] data = null;
        try {
            data = (store = RecordStore.openRecordStore(recordStoreName(index), false)).getRecord(recordId);
        } catch (Exception e) {}
        closeStore(store);
        return data;
    }

    private static boolean writeRecord(int index, int recordId, byte[] data) {
        boolean ok = false;
        RecordStore store = null;
        String name = recordStoreName(index);
        try {
            try {
                store = RecordStore.openRecordStore(name, false);
            } catch (Exception e) {
                closeStore(null);
                store = RecordStore.openRecordStore(name, true);
            }
            store.setRecord(recordId, data, 0, data.length);
            ok = true;
        } catch (InvalidRecordIDException e) {
            try {
                store.addRecord(data, 0, data.length);
                ok = true;
            } catch (Exception e2) {}
        } catch (Exception e) {}
        closeStore(store);
        return ok;
    }

    private static void closeStore(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    private static String replaceAll(String text, String target, String replacement) {
        if (replacement == null) {
            replacement = "";
        }
        int index;
        int from = 0;
        for (; (index = text.indexOf(target, from)) != -1; text = new StringBuffer().append(text.substring(0, index)).append(replacement)
                .append(text.substring(index + target.length())).toString()) {
            from = index + replacement.length();
        }
        return text;
    }

    private static String[] vectorToArray(Vector vector) {
        String[] items = new String[vector.size()];
        vector.copyInto(items);
        return items;
    }

    private static boolean parseBoolean(String text) {
        if (!"true".equals(text) && !"1".equals(text)) {
            return false;
        }
        return true;
    }

    private static boolean isTimerActive(int index) {
        return timerActive[index];
    }

    private static void startTimer(int index, int ticks) {
        timerReload[index] = 0;
        counts[index] = ticks;
        timerActive[index] = true;
    }

    private static void startRepeatingTimer(int index, int ticks) {
        startTimer(index, ticks);
        timerReload[index] = ticks;
    }

    private static boolean tickTimer(int index, int elapsed) {
        boolean fired = false;
        if (timerActive[index]) {
            counts[index] -= elapsed;
            if (counts[index] <= 0) {
                if (timerReload[index] > 0) {
                    counts[index] += timerReload[index];
                } else {
                    timerActive[index] = false;
                }
                fired = true;
            }
        }
        return fired;
    }

    private static void fillScreen(Graphics graphics, int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    private static void setClipToScreen(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void initSoftKeys(boolean mirror) {
        softKeysReversed = mirror;
        softKeysNormal = !mirror;
        if (softKeysReversed) {
            positiveCommandPriority = 2;
            negativeCommandPriority = 1;
        } else {
            positiveCommandPriority = 1;
            negativeCommandPriority = 2;
        }
        softKeyIcons = new Sprite(loadBytes(33555021));
        okText = "OK".toCharArray();
        new Command("+", Command.SCREEN, positiveCommandPriority);
        new Command("-", Command.SCREEN, negativeCommandPriority);
    }

    public static void setKeyState(int keyCode, boolean pressed) {
        int mapped = mapKeyCode(keyCode);
        if (pressed) {
            if (keyCode != leftSoftKeyCode && keyCode != -leftSoftKeyCode) {
                if (keyCode == rightSoftKeyCode || keyCode == -rightSoftKeyCode || keyCode == backKeyCode) {
                    if (softKeysReversed) {
                        keyPressBits |= 0x400000;
                        addPendingKeys(4194304);
                        addHeldKeys(4194304);
                    } else {
                        keyPressBits |= 0x200000;
                        addPendingKeys(2097152);
                        addHeldKeys(2097152);
                    }
                }
            } else if (!softKeysReversed) {
                keyPressBits |= 0x400000;
                addPendingKeys(4194304);
                addHeldKeys(4194304);
            } else {
                keyPressBits |= 0x200000;
                addPendingKeys(2097152);
                addHeldKeys(2097152);
            }
            keyPressBits |= mapped;
            addPendingKeys(mapped);
            addHeldKeys(mapped);
            return;
        }
        keyReleaseBits |= mapped;
        clearPendingKeys();
    }

    private static int mapKeyCode(int keyCode) {
        switch (keyCode) {
            case Canvas.KEY_POUND:
                return 1024;
            case Canvas.KEY_STAR:
                return 512;
            case Canvas.KEY_NUM0:
                return 1048576;
            case Canvas.KEY_NUM1:
                return 524288;
            case Canvas.KEY_NUM2:
                return 262400;
            case Canvas.KEY_NUM3:
                return 131072;
            case Canvas.KEY_NUM4:
                return 65600;
            case Canvas.KEY_NUM5:
                return 16810000;
            case Canvas.KEY_NUM6:
                return 16416;
            case Canvas.KEY_NUM7:
                return 8192;
            case Canvas.KEY_NUM8:
                return 4224;
            case Canvas.KEY_NUM9:
                return 2048;
            default:
                {
                    int action = 0;
                    try {
                        action = canvas.getGameAction(keyCode);
                    } catch (Exception e) {}
                    switch (action) {
                        case Canvas.UP:
                            return 256;
                        case Canvas.LEFT:
                            return 64;
                        case Canvas.RIGHT:
                            return 32;
                        case Canvas.DOWN:
                            return 128;
                        case Canvas.FIRE:
                            return 16777232;
                        case Canvas.GAME_A:
                            return 8;
                        case Canvas.GAME_B:
                            return 4;
                        case Canvas.GAME_C:
                            return 2;
                        case Canvas.GAME_D:
                            return 1;
                        default:
                            return 0;
                    }
                }
        }
    }

    private static boolean isKeyDown(int mask) {
        if ((frameKeys & mask) == mask) {
            return true;
        }
        return false;
    }

    private static void addHeldKeys(int mask) {
        keysSinceFrame |= mask;
    }

    private static void addPendingKeys(int mask) {
        pendingKeys |= mask;
    }

    private static void clearPendingKeys() {
        pendingKeys = 0;
    }

    public static void onCommand(Command command) {
        if (command != null) {
            int priority;
            if ((priority = command.getPriority()) == positiveCommandPriority) {
                addPendingKeys(4194304);
                addHeldKeys(4194304);
                return;
            }
            if (priority == negativeCommandPriority) {
                addPendingKeys(2097152);
                addHeldKeys(2097152);
                if (commandPending) {
                    menuResult = 6;
                }
            }
        }
    }

    private static void updateSoftKeyIcons(int state) {
        switch (state & 5) {
            case 1:
                confirmIconFrame = 0;
                break;
            case 4:
                confirmIconFrame = 0;
                break;
            default:
                confirmIconFrame = -1;
                break;
        }
        switch (state & 0xa) {
            case 2:
                backIconFrame = 1;
                return;
            case 8:
                backIconFrame = 2;
                return;
            default:
                backIconFrame = -1;
                return;
        }
    }
    // ---- levels: staged loading, tiles, map collision; menus ----


	public static short[] costs;

	public static int frameCounter = 0;

	public static int viewPosX = 0;

	public static int markerX = 0;

	public static int markerY = 0;

	public static int bufferWidth;

	public static boolean autoAdvance = true;

	public static boolean cacheLoaded = false;

	public static int wantedMapIndex;

	public static int wantedTilesIndex;

	// The stage of the staged level load, 0 to 5; 6 means no load is pending.
	public static int loadStage = 6;

	public static boolean workerBusy;

	public static int mapHeightPx;

	public static int mapWidthTiles;

	public static int mapHeightTiles;

	public static Sprite[] tileImages;

	public static int sweepHitX;

	public static int hitY;

	public static int hitFlags;

	private static boolean soundPlaying = false;

	public static boolean menuActive = false;

	public static int menuCursor;

	private static int menuVisibleRows;

	public static int menuAnimTick;

	public static int[] trackSoundIds;

	private static void paintScrollArrows(Graphics graphics) {
		// Only drawn for assignedUnit 4 to 99.
		if (assignedUnit > 3 && assignedUnit < 100) {
			setClipToScreen(graphics);
			// The sprite holds three frames side by side. Clipping to one frame's width and
			// shifting the draw left by index frames shows frame index; -1 draws nothing.
			int frameWidth = softKeyIcons.getWidth() / 3;
			int spriteHeight = softKeyIcons.getHeight();
			int leftIndex;
			// Mirroring swaps which axis feeds the left and right corners.
			if ((leftIndex = softKeysReversed ? backIconFrame : confirmIconFrame) != -1) {
				graphics.setClip(0, screenHeight - spriteHeight, frameWidth, spriteHeight);
				softKeyIcons.drawAt(graphics, -frameWidth * leftIndex, screenHeight, 0x24);
			}

			int rightIndex;
			if ((rightIndex = softKeysReversed ? confirmIconFrame : backIconFrame) != -1) {
				graphics.setClip(screenWidth - frameWidth, screenHeight - spriteHeight, frameWidth, spriteHeight);
				softKeyIcons.drawAt(graphics, screenWidth - frameWidth * (rightIndex + 1), screenHeight, 0x24);
			}

			setClipToScreen(graphics);
		}
	}

	private static void resetState() {
		resetView();
		resetTables();
		SpritePool.reset();
	}

	private static void loadLevel(int newIndex) {
		levelIndex = newIndex;
		loading = false;
		labelCache.clear();
		System.gc();
		wrappedTextCache.clear();
		resetState();
		// With cheats on, the bound of 18 overrides the bound from the current level. Indices at or
		// above the bound only make sure a type 0 node exists and set no values.
		if (isDemoEnabled() && demoLevelLimit > 0 || cheatsEnabled) {
			int minIndex = 0;
			if (isDemoEnabled() && demoLevelLimit > 0) {
				minIndex = demoLevelLimit + 1;
			}

			if (cheatsEnabled) {
				minIndex = 18;
			}

			if (newIndex >= minIndex) {
				if (agentForType(0) == -1) {
					acquireAgent(SpritePool.acquire(0, 0, 0));
				}

				return;
			}
		}

		int slot;
		if ((slot = agentForType(1)) == -1) {
			slot = acquireAgent(SpritePool.acquire(1, 0, 0));
		}

		SpritePool.postSlotEvent(slot, 263);
		SpritePool.postSlotEvent(slot, 224 + newIndex);
	}

	private static void startLoadStepWorker() {
		// Starts at most one worker in slot 5, and only while stages remain.
		if (loadStage <= 5 && threads[5] == null) {
			workerBusy = true;
			setSuspended(true);
			startWorker(5, null);
		}
	}

	/**
	 * Does one stage of a staged load per call, with loadStage running from 0 to 5. Each call
	 * advances the counter, collects garbage and resumes the suspended state.
	 */
	static public void advanceLoadStep() {
		switch (loadStage) {
		case 0:
			preloadStrings(8);
			if (levelIndex != 8) {
				preloadStrings(levelIndex);
			}
			break;
		case 1:
			// Tiles and map are reloaded only when the wanted index differs from the loaded one,
			// and never while cacheMissing is set.
			if (!cacheMissing && wantedTilesIndex != loadedTilesIndex) {
				loadTiles(wantedTilesIndex);
			}
			break;
		case 2:
			if (!cacheMissing && wantedMapIndex != loadedMapIndex) {
				loadMap(wantedMapIndex);
			}
			break;
		case 3:
			if (viewportWidth == 0 && viewportHeight == 0) {
				setViewport(screenWidth, screenHeight - 32);
			} else {
				resetView();
			}
			break;
		case 4:
			if (pendingEntitySet == 7) {
				for (int i = 2; i < frameTypes[1]; i++) {
					loadArchetypeEntry(1, i);
				}
			}

			loadEntities(pendingEntitySet);
			break;
		case 5:
			closeStream();
			workerBusy = false;
			cacheMissing = false;
		}

		System.gc();
		loadStage++;
		setSuspended(false);
		workerBusy = false;
	}

	private static void reloadCurrentLevel() {
		cacheMissing = true;
		resetState();
		loadLevel(levelIndex);
	}

	private static void loadEntities(int index) {
		DataInputStream stream = openResource(index + 50331904);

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
					acquireAgent(entities[i]);
					entities[i].updateComponents(0);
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

		// The stream is closed even when reading fails partway.
		closeStream();

	}

	private static void setPendingLoad(int entitySet, int mapIndex, int tilesIndex, int newMaxY) {
		pendingEntitySet = entitySet;
		wantedMapIndex = mapIndex;
		wantedTilesIndex = tilesIndex;
		maxY = newMaxY;
		// Resetting the counter restarts the staged load from its first stage.
		loadStage = 0;
	}

	static private int getRemainingSteps() {
		if (loadStage > 5) {
			return 0;
		} else {
			// Counts the current stage too: 0 gives 6, 5 gives 1, and anything past 5 gives 0.
			return 5 - loadStage + 1;
		}
	}

	private static void preloadStrings(int index) {
		int[] ids = loadKeyset(621347081 + index);
		removeCached(621347081 + index);

		for (int i = 0; i < ids.length; ++i) {
			getString(ids[i]);
			if (ids[i] == 570360254) {
				wrappedTextCache.put(new Integer(168), wrapText(getString(ids[i]), 115));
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

	private static int getMapWorldWidth() {
		return toWorldUnits(mapWidthPx);
	}

	private static int getMapWorldHeight() {
		return toWorldUnits(mapHeightPx);
	}

	private static int getHitX() {
		return sweepHitX;
	}

	private static int getHitY() {
		return hitY;
	}

	private static int scaleX(int value) {
		return value * 24 * getScreenWidth() / (tileSize * 240);
	}

	private static int scaleY(int value) {
		return value * 24 * getScreenHeight() / (tileSize * 320);
	}

	private static void loadMap(int index) {
		DataInputStream stream = openResource(loadKeyset(621347399)[index]);

		try {
			fillStart = stream.readByte();
			stream.readUnsignedByte();
			mapWidthTiles = stream.readUnsignedShort();
			mapHeightTiles = stream.readUnsignedShort();
			// Map size in pixels: 40 tiles at tileSize 8 gives 320.
			mapWidthPx = mapWidthTiles * tileSize;
			mapHeightPx = mapHeightTiles * tileSize;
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

			recordData = new byte[mapWidthTiles * mapHeightTiles];
			stream.read(recordData);
		} catch (Exception ex) {
			System.out.println("MapManager.loadMap() : EXCEPTION");
			ex.printStackTrace();
		}

		closeStream();
		loadedMapIndex = index;
	}

	private static void loadTiles(int tileIndex) {
		loading = true;
		int[] ids;
		tileImages = new Sprite[(ids = loadKeyset(621347398 + tileIndex)).length];

		for (int i = 0; i < ids.length; i++) {
			tileImages[i] = new Sprite();
			byte[] bytes = loadResource(ids[i]);
			tileImages[i].load(bytes, 0);
			tileImages[i].load(bytes, 2);
		}

		loading = false;
		loadedTilesIndex = tileIndex;
	}

	private static void drawTiles(Graphics graphics, int startX, int startY, int col, int row, int cols, int rows) {
		graphics.setColor(0);
		// Cells are stored row-major, mapWidthTiles per row. After each drawn row the index skips
		// mapWidthTiles - cols cells to reach the same column of the next row.
		int index = row * mapWidthTiles + col;
		int x = startX;
		int y = startY;
		// Clamped so a window reaching past the map edge draws only the cells that exist.
		if (col + cols > mapWidthTiles) {
			cols = mapWidthTiles - col;
		}

		if (row + rows > mapHeightTiles) {
			rows = mapHeightTiles - row;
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

				int baseIndex;
				// Tile images are stored one-based in fontData and rawData; 0 means no image, so
				// the base layer falls back to a black cell and the overlay is skipped.
				if ((baseIndex = fontData[value] - 1) >= 0) {
					tileImages[baseIndex].drawFrame(graphics, x, y, 0, flip);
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
			index += mapWidthTiles - cols;
		}

	}

	private static boolean checkMove(int x, int y, int width, int height, int targetX, int targetY) {
		return checkMoveDirection(getMapHandle(), 0, x, y, width, height, targetX, targetY);
	}

	private static boolean checkMoveDirection(int handle, int unused, int originX, int originY, int width,
			int height, int targetX, int targetY) {
		// Moving down starts the test one tile (1024 units) higher. sweepHitX and hitY are
		// preset so a call with no hit still leaves defined values.
		if (targetY > originY) {
			originY -= 1024;
		}

		if (handle == -1) {
			return false;
		} else {
			sweepHitX = originX;
			hitY = originY - 1024;
			boolean swept;
			// The horizontal sweep runs first. Whether it hit decides which x the vertical sweep
			// uses (the old one when blocked, the target after a free move), and either hit makes
			// the whole check report true.
			boolean sweptY = sweepY(handle, unused,
					(swept = sweepX(handle, unused, originX, originY, width, height, targetX)) ? originX : targetX,
					originY, width, height, targetY);
			if (!swept && !sweptY) {
				return false;
			} else {
				return true;
			}
		}
	}

	private static boolean checkSlideX(int x, int y, int width, int height, int targetX) {
		return sweepX(getMapHandle(), 0, x, y, width, height, targetX);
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
					// findTileHit left the hit column in sweepHitX; shifting by 10 turns it
					// into the fixed-point left edge of that tile. Moving left puts the centre
					// half a width right of the tile's right edge; moving right puts the right
					// edge 1024 / tileSize units (one pixel when a tile is tileSize pixels) left
					// of the tile.
					sweepHitX = (sweepHitX << 10) + adjust;
					return true;
				}

				from += step;
			}
		}
	}

	private static boolean checkSlideY(int x, int y, int width, int height, int targetY) {
		return sweepY(getMapHandle(), 0, x, y, width, height, targetY);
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
	 * sweepHitX, hitY and hitFlags, which the sweeps then turn into world units.
	 */
	private static boolean findTileHit(int startCol, int startRow, int endCol, int endRow, int flagMask) {
		int index = startRow * mapWidthTiles + startCol;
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
						sweepHitX = startCol;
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
			index += mapWidthTiles - span;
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

	private static int startTrack(int index) {
		return playTrack(index);
	}

	private static int restartTrack(int index) {
		return playTrack(index);
	}

	private static int playTrack(int index) {
		// Only indices below 10 play a sound; trackSoundIds must have at least that many entries.
		if (index < 10) {
			playSoundIfEnabled(trackSoundIds[index], false);
			soundPlaying = true;
			return 0;
		} else {
			return -1;
		}
	}

	private static int startVibration(int duration) {
		vibrate(duration);
		return 0;
	}

	private static boolean isSoundPlaying() {
		return soundPlaying;
	}

	private static boolean isVibrating() {
		return false;
	}

	private static void stopTrack() {
		stopSound();
		soundPlaying = false;
	}

	private static void stopMusic() {
		stopSound();
		soundPlaying = false;
	}

	private static void setMenu(String[] items, String title) {
		menuActive = true;
		labels = items;
		menuCursor = 0;
		// A null or empty title shows no title line; otherwise it is shown as "- title -".
		if (title != null && !title.equals("")) {
			menuTitleChars = (title = "- " + title + " -").toCharArray();
		} else {
			menuTitleChars = null;
		}

		// menuVisibleRows is the number of rows shown at once; menuScroll stays between 0 and
		// labels.length - menuVisibleRows.
		menuVisibleRows = calcVisibleRows(title, labels, activeWidget != null);
	}

	private static void setMenuWithSelect(String[] items, String title, boolean selectSecond) {
		setMenu(items, title);
		if (selectSecond) {
			setMenuIndex(1);
		}

	}

	private static String getSelectedItem() {
		// Clearing menuActive stops updateMenu and paintMenu until setMenu is called again.
		menuActive = false;
		return labels[menuCursor];
	}

	private static void setMenuIndex(int index) {
		// Takes an absolute index, not a step. Adding the length first wraps -1 to the last entry;
		// labels must not be empty.
		menuCursor = (index + labels.length) % labels.length;
	}

	private static void updateMenu() {
		++blinkTimer;
		// The blink counter cycles through 31 values, 0 to 30.
		if (blinkTimer > 30) {
			blinkTimer = 0;
		}

		if (!menuActive) {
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
				if (keyUp && menuCursor > 0) {
					setMenuIndex(menuCursor - 1);
					if (menuScroll > 0) {
						--menuScroll;
						return;
					}
					return;
				}

				if (!keyDown || menuCursor >= labels.length - 1) {
					return;
				}

				setMenuIndex(menuCursor + 1);
				if (menuScroll < labels.length - menuVisibleRows) {
					++menuScroll;
					return;
				}
				return;
			case 40:
				if (keyLeft) {
					--selectedOption;
					// The option cycles through 0 to unlockedLevel, and every change rebuilds the
					// menu text.
					if (selectedOption < 0) {
						selectedOption = unlockedLevel;
					}
				} else if (keyRight) {
					++selectedOption;
					if (selectedOption > unlockedLevel) {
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

				setMenuItems(wrapLines(getString(570360226 + selectedOption), screenWidth - (arrowWidth << 1)),
						getString(570360431));
				return;
			default:
				if (keyUp) {
					setMenuIndex(menuCursor - 1);
					// Wrapping from the top to the last entry scrolls the window to the end;
					// wrapping down to the first entry resets it to 0.
					if (menuCursor >= labels.length - 1) {
						menuScroll = labels.length - menuVisibleRows;
						return;
					}
					if (menuScroll > 0) {
						--menuScroll;
						return;
					}
					return;
				}

				if (keyDown) {
					setMenuIndex(menuCursor + 1);
					if (menuCursor > 0) {
						if (menuScroll < labels.length - menuVisibleRows) {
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
		if (!menuActive) {
			return;
		} else {
			fillScreen(graphics, 0);
			int y;
			if (highlightWidget != null) {
				highlightWidget.drawAt(graphics, screenWidth >> 1, 5, 17);
				y = 5 + (highlightWidget.getHeight() + (getFontHeight() << 1));
			} else {
				// Centred on the rows shown, so a list longer than the screen starts at its top.
				y = (screenHeight >> 1) - (getFontHeight() * menuVisibleRows >> 1);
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
							y - arrowSprite.getHeight() - 2 - menuAnimTick % 2, 17, 3);
				}

				for (int i = menuScroll; i < menuScroll + menuVisibleRows; ++i) {
					drawString(graphics, labels[i], centerX, y, 17);
					y += getFontHeight();
				}

				if (arrowSprite != null && labels.length > 1 && menuScroll < labels.length - menuVisibleRows) {
					// menuAnimTick % 2 bobs the arrow by one pixel.
					arrowSprite.drawAt(graphics, screenWidth >> 1, y + 2 + menuAnimTick % 2, 17);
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
					drawArrow(graphics, arrowSprites[0].getWidth() >> 1, rowY, true);
					drawArrow(graphics, screenWidth - arrowSprites[0].getWidth() - (arrowSprites[0].getWidth() >> 1),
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
							y - arrowSprite.getHeight() - 2 - menuAnimTick % 2, 17, 3);
				}

				if (activeWidget != null) {
					for (int i = menuScroll; i < menuScroll + menuVisibleRows; ++i) {
						if (i == menuCursor) {
							drawRotatingCursor(graphics, activeWidget.getWidth(), y);
						}

						// blinks this one entry off for part of every cycle
						currentItem = labels[i];
						// The entry is hidden while blinkTimer is 24 to 30, 7 of every 31 updates.
						if (hasExtras && assignedUnit == 22 && blinkTimer > 23 && currentItem == getString(570360406)) {
							currentItem = " ";
						}

						drawString(graphics, currentItem, centerX, y, 17);
						// Entries are spaced one and a half font heights apart; the last one
						// advances only one.
						if (i < menuScroll + menuVisibleRows - 1) {
							y += getFontHeight() + (getFontHeight() >> 1) + 0;
						} else {
							y += getFontHeight();
						}
					}
				} else {
					for (int i = menuScroll; i < menuScroll + menuVisibleRows; ++i) {
						if (i == menuCursor) {
							graphics.setColor(487052);
							graphics.fillRect(0, y, screenWidth, getFontHeight());
						}

						drawString(graphics, labels[i], centerX, y, 17);
						y += getFontHeight();
					}
				}

				if (arrowSprite != null && labels.length > 1) {
					arrowSprite.drawAt(graphics, screenWidth >> 1, y + 2 + menuAnimTick % 2, 17);
					return;
				}

				return;
			}

		}
	}
    // ---- level, map and camera ----

	/**
	 * Rebuilds the scrolling view for a new screen size. Like stage 3 of the level load, the view
	 * leaves the 32 px HUD strip at the top of the screen.
	 */
	private static void resizeBuffers(int width, int height) {
		setViewport(width, height - 32);
	}

	/**
	 * The map handle for the tile sweeps: the loaded map, or -1 while none is loaded, which makes
	 * every sweep report no hit.
	 */
	private static int getMapHandle() {
		return loadedMapIndex;
	}

	// Size in pixels of the world view: the screen less the HUD strip, as set by setViewport.
	private static int getViewWidth() {
		return viewportWidth;
	}

	private static int getViewHeight() {
		return viewportHeight;
	}

	/**
	 * Camera look-ahead in pixels, half the view: with a lead weight of 1024 the followed entity
	 * sits on the view's edge.
	 */
	private static int getCameraLeadX() {
		return getViewWidth() >> 1;
	}

	private static int getCameraLeadY() {
		return getViewHeight() >> 1;
	}

	/**
	 * Turns the tile view on (paintTiles and isRectOnScreen do nothing until then) and moves it one
	 * easing step toward the camera target. dirty makes updateCamera redraw the tiles even when
	 * the view did not move, which the first call after resetView needs.
	 */
	private static void setViewDirty(boolean dirty) {
		tileViewOn = true;
		updateCamera(dirty);
	}

    // ---- resources: INIT_DATA, texts, keysets, aggregates; game tick and frame ----

    private static long markTime;
    public static boolean muted = false;
    public static int lastPendingKeys;
    public static int waitCounter = 0;
    public static int stage;
    public static int[] colors;
    private static char[][] textLines;
    public static int frameTimeSamples;
    public static int frameTimeTotal;
    public static int averageFrameTime;
    public static int dataSize = -1;
    public static boolean stringIdsAsText;
    public static int loadedEntryCount;
    public static int spriteIndex;
    public static int[] aggregateTocIds;
    public static boolean debugMode = false;
    public static byte[][] resourceData;
    public static Sprite[] icons;
    public static boolean invulnerable = false;
    
    private static void setMenuItems(String[] items, String menuTitle) {
        menuActive = true;
        labels = items;
        menuCursor = 0;
        if (menuTitle != null) {
            menuTitle = "- " + menuTitle + " -";
            menuTitleChars = menuTitle.toCharArray();
        } else {
            menuTitleChars = null;
        }
        // The decorated title is passed on, but only whether it is null affects the row count.
        menuVisibleRows = calcVisibleRows(menuTitle, labels, false);
    }
    
    /**
     * The count is capped at items.length, and the menu scroll always goes back to the top. With
     * font height 10, no sprites, no title and a screen height of 160: (160 - 15) / 10 = 14 rows,
     * or 145 / 15 = 9 when balanced.
     */
    private static int calcVisibleRows(String text, String[] items, boolean balanced) {
        int padding = 5;
        if (highlightWidget != null) {
            padding = 5 + (highlightWidget.getWidth() + (getFontHeight() << 1));
        }
        if (text != null) {
            padding += getFontHeight() << 1;
        }
        if (arrowSprite != null) {
            padding += (arrowSprite.getWidth() << 1) + 4;
        }
        int usedHeight = padding + getFontHeight();
        int visibleRows;
        if (!balanced) {
            visibleRows = (screenHeight - usedHeight) / getFontHeight();
        } else {
            // rows with half a font height of spacing between them
            visibleRows = (screenHeight - usedHeight) / (getFontHeight() + (getFontHeight() >> 1));
        }
        
        menuScroll = 0;
        if (visibleRows > items.length) {
            visibleRows = items.length;
        }
        return visibleRows;
    }
    
    /**
     * Greedy wrap: words are added while the trimmed line still fits maxWidth, and a '\n' forces a
     * break and is consumed. The text must not be empty, because nextBreak reads the character at
     * the start position.
     */
    private static String[] wrapLines(String text, int maxWidth) {
        Vector lines = new Vector();
        int lineStart = 0;
        int length = text.length();
        String line = null;
        int lineEnd;
        do {
            lineEnd = lineStart;
            int newline = text.indexOf('\n', lineEnd);
            do {
                int prevEnd = lineEnd;
                String prevLine = line;
                lineEnd = nextBreak(text, lineEnd);
                if (newline > -1 && newline < lineEnd) {
                    lineEnd = newline;
                }
                line = text.substring(lineStart, lineEnd).trim();
                if (measureString(line) > maxWidth) {
                    // The first word alone is too wide, so it is cut to the longest prefix that
                    // fits; if not even one character fits, the whole word stays on the line.
                    if (prevEnd == lineStart) {
                        // a single word is too wide: cut it to fit
                        for (int cut = line.length() - 1; cut > 0; --cut) {
                            String shorter = line.substring(0, cut);
                            if (measureString(shorter) <= maxWidth) {
                                lineEnd = prevEnd + cut;
                                line = shorter;
                                break;
                            }
                        }
                        break;
                    }
                    // Undo the last word, which did not fit, and close the line before it.
                    lineEnd = prevEnd;
                    line = prevLine;
                    break;
                }
                if (lineEnd == newline) {
                    ++lineEnd;
                    break;
                }
            } while (lineEnd < length);
            lines.addElement(line);
            lineStart = lineEnd;
        } while (lineEnd < length);
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
    
    /**
     * Returns the end of the next breakable chunk: just past the next space, the end of the text,
     * or the first wide character, whichever comes first. In "ab cd" from 0 the space is at 2, so
     * 3 is returned.
     */
    private static int nextBreak(String text, int index) {
        char first = text.charAt(index);
        // Wide characters have no spaces between them, so each one is a chunk by itself.
        if (isWideChar(first)) {
            return index + 1;
        }
        int spaceIndex = text.indexOf(32, index);
        // Only a leading space at index 0 is stepped over, so the first chunk is not empty.
        while (spaceIndex == 0) {
            ++index;
            spaceIndex = text.indexOf(32, index);
        }
        int end = spaceIndex;
        if (end == -1) {
            end = text.length();
        } else {
            ++end;
        }
        
        for (int pos = index + 1; pos < end; ++pos) {
            if (isWideChar(text.charAt(pos))) {
                return pos;
            }
        }
        
        return end;
    }
    
    /**
     * Treated as breakable after every character: U+2E80-U+ABFF, U+F900-U+FAFF and U+FF00-U+FFDF.
     */
    private static boolean isWideChar(int cp) {
        return (cp >= 11904 && cp < 44032) 
                || (cp >= 63744 && cp < 64256)
                || (cp >= 65280 && cp < 65504);
    }
    
    /**
     * Exchanges arrayB with the bytes of arrayA starting at 41; arrayA needs at least 41 +
     * arrayB.length bytes. Calling it twice restores both arrays.
     */
    private static void swapBytes(byte[] arrayA, byte[] arrayB) {
        for (int index = 0; index < arrayB.length; ++index) {
            byte tmp = arrayA[41 + index];
            arrayA[41 + index] = arrayB[index];
            arrayB[index] = tmp;
        }
    }
    
    /**
     * Returns a copy of arrayA with arrayB written over it from offset 41; arrayA is left
     * unchanged and the length stays arrayA's.
     */
    private static byte[] copyWithOverlay(byte[] arrayA, byte[] arrayB) {
        byte[] bytes = new byte[arrayA.length];
        System.arraycopy(arrayA, 0, bytes, 0, arrayA.length);
        System.arraycopy(arrayB, 0, bytes, 41, arrayB.length);
        return bytes;
    }
    
    private static void resetState(int stateCode) {
        keyPressBits = 0;
        keyReleaseBits = 0;
        frameTimeSamples = 0;
        frameTimeTotal = 0;
        averageFrameTime = 128;
        // Only code 100 rebuilds the string table, and it creates node 0 when findNodeSlot reports
        // -1.
        if (stateCode == 100) {
            wrappedTextCache = new Hashtable();
            int slot = agentForType(0);
            if (slot == -1) {
                SpritePool node = SpritePool.acquire(0, 0, 0);
                acquireAgent(node);
            }
            SpritePool.setCellSize(64);
        }
    }
    
    private static int tick(int delta) {
        if (!demoClockRunning) {
            lastTimestamp = System.currentTimeMillis();
        }
        if (demoClockRunning) {
            // The clock restarts on the first running tick, so time spent before the clock ran is not
            // counted.
            if (!demoClockStarted) {
                demoClockStarted = true;
                System.currentTimeMillis();
                lastTimestamp = System.currentTimeMillis();
            }
            demoElapsed += System.currentTimeMillis() - lastTimestamp;
            lastTimestamp = System.currentTimeMillis();
            // demoElapsed sums the running milliseconds; a positive demoTimeLimit is the limit after which state
            // 45 is entered.
            if (demoTimeLimit > 0 && demoElapsed > demoTimeLimit) {
                changeState(45);
            }
        }
        if (demoLevelCap > 0 && levelIndex > demoLevelCap) {
            unlockedLevel = demoLevelCap;
            levelIndex = unlockedLevel;
            if (selectedOption > 0) {
                --selectedOption;
            }
            hasProgress = true;
            saveSettings();
            changeState(45);
            // A load past the cap leaves only the front-end node, whose request would replace
            // the demo-over panel below.
            return 0;
        }
        if (pendingAction == -1) {
            // Step 1 runs once and moves to 2; paintFrame then fills one black frame and returns
            // to 0.
            if (currentIndex == 1) {
                int slot = agentForType(0);
                int link = cameraAnchor;
                if (link == -1) {
                    link = slotOf(slot);
                }
                SpritePool.postSlotEvent(link, 414);
                currentIndex = 2;
                return 0;
            }
            // While a level load set by script command 110/111 has stages left, each tick starts
            // the next one on worker 5 and the world is not updated.
            if (getRemainingSteps() > 0) {
                startLoadStepWorker();
                return 0;
            }
            if (workerBusy) {
                return 0;
            }
            ready = false;
            frameTimeTotal += delta;
            ++frameTimeSamples;
            // average the frame time over 16 frames
            if (frameTimeSamples >= 16) {
                // Shifting by 4 divides by 16: a sum of 1200 gives 75, then capped at 128.
                averageFrameTime = frameTimeTotal >> 4;
                frameTimeTotal = 0;
                frameTimeSamples = 0;
                if (averageFrameTime > 128) {
                    averageFrameTime = 128;
                }
            }
            // Bits 2048 and 8192 of pendingKeys are only acted on with cheats on; the pending keys
            // are cleared so one press acts once.
            if (cheatsEnabled && !workerBusy) {
                if ((pendingKeys & 2048) != 0) {
                    unlockLevel(levelIndex + 1);
                    loadLevel(levelIndex + 1);
                    clearPendingKeys();
                    // The new level's script has set up its staged load; as above, the world is
                    // not updated before it is done.
                    return 0;
                }
                if ((pendingKeys & 8192) != 0) {
                    invulnerable = !invulnerable;
                    clearPendingKeys();
                }
            }
            dispatchKeys(cameraAnchor);
            lastPendingKeys = pendingKeys;
            // Passes 7/8 of the average: 75 * 7 >> 3 = 65.
            updateAll(averageFrameTime * 7 >> 3);
            ready = true;
            return 0;
        }
        switch (pendingAction) {
            case 0: {
                if (demoEnabled) {
                    changeState(44);
                } else {
                    assignedUnit = 39;
                }
                break;
            }
            case 1: {
                if (fallbackUrl != null) {
                    assignedUnit = 39;
                    MainCanvas.openUrl(midlet, fallbackUrl);
                }
                break;
            }
            case 2:
            case 4: {
                if (demoEnabled) {
                    if (demoPlayLimit > 0 && demoPlaysLeft == 0) {
                        changeState(43);
                    } else {
                        changeState(34);
                    }
                } else {
                    pendingAction = -1;
                }
                break;
            }
            case 3: {
                changeState(35);
                break;
            }
            case 5: {
                changeState(22);
                break;
            }
            case 6: {
                changeState(32);
                break;
            }
            case 7: {
                changeState(46);
                break;
            }
            default:
                break;
        }
        return 0;
    }
    
    private static void paintFrame(Graphics g) {
        if (pendingAction == -1) {
            if (currentIndex != 0) {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (currentIndex == 2) {
                    currentIndex = 0;
                }
            } else {
                ready = false;
                // The scene is drawn 32 pixels lower and the strip above it is blanked. The
                // translation must be undone before the last paintRange, which draws in screen
                // coordinates.
                g.translate(0, 32);
                paintTiles(g);
                g.setColor(0);
                g.fillRect(0, -32, screenWidth, 32);
                drawRange(g, 4, 100);
                g.translate(0, -32);
                drawRange(g, 0, 3);
                ready = true;
            }
        }
    }
    
    private static void loadInitData() {
        try {
            // Layout: an int count followed by that many ints, then an unsigned byte count
            // followed by that many entries, each a UTF name, a UTF menu label and an int
            // aggregate id.
            DataInputStream dataIn = openResource(537461317);
            aggregateRefs = new int[dataIn.readInt()];
            for (int index = 0; index < aggregateRefs.length; ++index) {
                aggregateRefs[index] = dataIn.readInt();
            }
            
            int count = dataIn.readUnsignedByte();
            languageNames = new String[count];
            mainMenuItems = new String[count];
            aggregateIds = new int[count];
            int index = 0;
            while (index < count) {
                languageNames[index] = dataIn.readUTF();
                mainMenuItems[index] = dataIn.readUTF();
                aggregateIds[index] = dataIn.readInt();
                ++index;
            }
            
            closeStream();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException("ResMgr:  Cannot read INIT_DATA");
        }
    }
    
    private static void setLanguage(String langCode) {
        languageIndex = 0;
        // "multi" sets index -1; an unknown code leaves index 0, the first language.
        if (!"multi".equals(langCode)) {
            int index = 0;
            while (index < languageNames.length) {
                if (languageNames[index].equals(langCode)) {
                    languageIndex = index;
                    break;
                } else {
                    ++index;
                }
            }
        } else {
            languageIndex = -1;
        }
        // Cached texts and bytes of language-dependent ids would belong to the old language, so
        // the whole cache is emptied.
        labelCache.clear();
    }
    
    /**
     * True only when there is more than one language to choose from.
     */
    private static boolean hasLanguages() {
        return languageNames != null && languageNames.length > 1;
    }
    
    private static byte[] loadBytes(int resIdOrAgg) {
        if ((resIdOrAgg & 520093696) == 100663296) {
            resIdOrAgg = aggregateRefs[resIdOrAgg & 32767];
        }
        byte[] bytes = null;
        // The cache key is the id after the aggregateRefs lookup, so both forms of an id share one
        // entry.
        Integer key = new Integer(resIdOrAgg);
        if (labelCache.get(key) instanceof byte[]) {
            bytes = (byte[]) labelCache.get(key);
        }
        
        if (bytes == null) {
            if ((resIdOrAgg & 536870912) != 0) {
                DataInputStream stream;
                if (!debugMode) {
                    if ((stream = openResource(resIdOrAgg)) != null) {
                        try {
                            // An aggregate entry has a known size: read just that much and leave
                            // the stream open for the next entry.
                            if (dataSize >= 0) {
                                bytes = readBytes(stream, dataSize);
                            } else {
                                ByteArrayOutputStream out = new ByteArrayOutputStream();
                                int read;
                                while ((read = stream.read(buffer)) != -1) {
                                    out.write(buffer, 0, read);
                                }
                                bytes = out.toByteArray();
                                out.close();
                                closeStream();
                            }
                            if (bytes != null && !loading) {
                                labelCache.put(key, bytes);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            throw new RuntimeException(
                                    "ResMgr:  Error:  Cannot get resource.  ID: " + unsupported());
                        }
                    }
                } else { // debugMode
                    if ((bytes = loadAggregateResource(resIdOrAgg)) != null && !loading) {
                        labelCache.put(key, bytes);
                    }
                }
            } else { // normal resource
                if ((bytes = loadFromJar(resIdOrAgg)) != null && !loading) {
                    labelCache.put(key, bytes);
                }
            }
        }
        
        // While loading is set nothing is kept, and an entry that was already cached is dropped
        // once it has been returned.
        if (loading) {
            labelCache.remove(key);
        }
        return bytes;
    }
    
    private static DataInputStream openResource(int resId) {
        try {
            // When bits 24-28 equal 0x06000000, the low 15 bits index aggregateRefs and the stored
            // value replaces the id.
            if ((resId & 520093696) == 100663296) {
                resId = aggregateRefs[resId & 32767];
            }
            if (debugLog) {
                System.out.println("ResMgr.getResourceStream() : id = " + resId);
            }
            dataSize = -1;
            // Bit 29 marks an entry inside an aggregate file; otherwise the low 15 bits, in hex,
            // name a file of its own.
            if ((resId & 536870912) != 0) {
                int aggrId = (resId & 16711680) >>> 16;
                int subId = resId & 32767;
                // Aggregate number 255 picks the aggregate of the current language from
                // aggregateIds.
                if (aggrId == 255) {
                    aggrId = aggregateIds[languageIndex] & 32767;
                }
                if (debugLog) {
                    System.out.println("ResMgr.getResourceStream() : aggrID = " + aggrId
                            + ", realID = " + subId);
                }
                // The open aggregate and its table of contents are kept between calls, so
                // consecutive entries of one file are read without reopening it.
                if (aggrId != currentAggregate) {
                    openStream(aggrId, true);
                }
                int tocIndex = 0;
                while (tocIndex < aggregateTocIds.length && (aggregateTocIds[tocIndex] & 32767) != subId) {
                    ++tocIndex;
                }
                if (debugLog && tocIndex >= aggregateTocIds.length) {
                    throw new RuntimeException(
                            "ResMgr:  Error:  Cannot find resource in aggregate specified in its ExtraInfo field.  ID: "
                                    + unsupported() + " realID: " + unsupported() +
                                    " aggrID: " + unsupported());
                }
                int offset = aggregateOffsets[tocIndex];
                int size = aggregateOffsets[tocIndex + 1] - offset;
                // the stream only moves forward, so reopen it to go back
                if (offset < spriteIndex) {
                    openStream(aggrId, true);
                }
                int skip;
                // Offsets are absolute positions in the file; spriteIndex is where the stream
                // stands now.
                if ((skip = offset - spriteIndex) > 0) {
                    dataStream.skip(skip);
                }
                // This assumes the caller reads exactly dataSize bytes before the next lookup;
                // reading more or fewer makes later skips land in the wrong place.
                spriteIndex += skip + size;
                dataSize = size;
                if (debugLog) {
                    System.out.println("ResMgr.getResourceStream() : mAggrStreamOffset = "
                            + spriteIndex + ", mDataSize = " + dataSize);
                }
            } else {
                openStream(resId & 32767, false);
            }
        } catch (IOException e) {
            e.printStackTrace();
            String message;
            if ((resId & 536870912) != 0) {
                message = "ResMgr:  Error:  Aggregate seems to be corrupt.   ID: " + unsupported() +
                        " realID: " + unsupported() +
                        " aggrID: " + unsupported();
            } else {
                message = "ResMgr:  Error:  Cannot read resource from JAR.  ID: " + unsupported();
            }
            throw new RuntimeException(message);
        }
        return dataStream;
    }
    
    private static void openStream(int aggrId, boolean readToc) {
        try {
            currentAggregate = aggrId;
            if (debugLog) {
                System.out.println("ResMgr.openStream() : mCurrentAggrID = " + currentAggregate);
            }
            String fname = "/" + Integer.toHexString(aggrId & 32767);
            if (debugLog) {
                System.out.println("ResMgr.openStream() : fname = " + fname);
            }
            dataStream = new DataInputStream(fname.getClass().getResourceAsStream(fname));
            if (readToc) {
                int flags;
                boolean sequentialIds = ((flags = dataStream.readUnsignedShort()) & 32768) != 0;
                boolean wideOffsets = (flags & 16384) != 0; // offset size flag
                int count = dataStream.readUnsignedShort();
                aggregateTocIds = new int[count];
                // One extra slot holds the end offset, so every entry's size is the next offset
                // minus its own, the last one included.
                aggregateOffsets = new int[count + 1];
                if (debugLog) {
                    System.out.println("ResMgr.openStream() : aggCount = " + count);
                }
                // Position just past the table of contents, so offsets can be compared against it:
                // 2-byte flags, 2-byte count, a 2-byte offset per entry and a 4-byte end offset.
                // With count 3, narrow offsets and listed ids: 4 + 6 + 4 + 6 = 20.
                spriteIndex = 4 + count * 2 + 4;
                if (wideOffsets) {
                    spriteIndex += count * 2;
                }
                int tocBase = 0;
                if (sequentialIds) {
                    tocBase = dataStream.readUnsignedShort();
                    spriteIndex += 2;
                }
                int index = 0;
                while (index < count) {
                    if (sequentialIds) {
                        aggregateTocIds[index] = tocBase + index;
                    } else {
                        aggregateTocIds[index] = dataStream.readUnsignedShort();
                        spriteIndex += 2;
                    }
                    // Stored ids carry bit 29 and the aggregate number in bits 16-23, while
                    // lookups compare only the low 15 bits.
                    aggregateTocIds[index] |= currentAggregate << 16 | 536870912;
                    aggregateOffsets[index] = wideOffsets ? dataStream.readInt() : dataStream.readUnsignedShort();
                    if (debugLog) {
                        System.out.println("ResMgr.openStream() : mAggrTOC[" + index + "] = " +
                                aggregateTocIds[index] + ", mAggrOffsets[" + index + "] = " +
                                aggregateOffsets[index]);
                    }
                    ++index;
                }
                aggregateOffsets[count] = dataStream.readInt();
                if (debugLog) {
                    System.out.println("ResMgr.openStream() : mAggrStreamOffset = " + spriteIndex);
                }
            }
            return;
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException("ResMgr:  Error:  Aggregate TOC seems corrupt.  ID: " + unsupported());
        }
    }
    
    private static void closeStream() {
        try {
            if (dataStream != null) {
                dataStream.close();
            }
        } catch (IOException e) {
        }
        dataStream = null;
        // Clearing the aggregate number makes the next aggregate lookup reopen the file and read
        // its table of contents again.
        currentAggregate = 0;
        spriteIndex = 0;
    }
    
    private static String getString(int resId) {
        if (debugLog) {
            System.out.println("__ResMgr getString " + resId);
        }
        if (testLocalisation) {
            // Language-dependent ids (aggregate 255) come back as their number, so labels can be
            // matched to ids on screen.
            if ((resId & 536870912) != 0 && (resId & 16711680) >> 16 == 255) {
                return String.valueOf(resId);
            }
        }
        
        // Ids 0 and 32767 mean no text and give null.
        if (resId == 0 || resId == 32767) {
            return null;
        }
        
        // The cache may hold the decoded String or still the raw bytes for this id; a String is
        // returned as it is.
        try {
            String text = null;
            Integer key = new Integer(resId);
            if (labelCache.get(key) instanceof String) {
                return (String) labelCache.get(key);
            }
            
            byte[] bytes;
            if ((bytes = (byte[]) labelCache.get(key)) == null) {
                bytes = loadBytes(resId);
            }
            
            // Text is decoded as UTF-8 and always upper-cased, and the String then takes the place
            // of the bytes in the cache.
            text = (new String(bytes, "UTF-8")).toUpperCase();
            if (loading) {
                labelCache.remove(key);
            } else {
                labelCache.put(key, text);
            }
            return text;
        } catch (Exception e) {
            e.printStackTrace();
            return "bla-bla";
        }
    }
    
    private static int[] loadKeyset(int resId) {
        int[] keys;
        // Three kinds of id: 0x05000000 in bits 24-28 is a resource holding a ushort count and
        // that many int ids; 0x08000000 stands for every entry of an aggregate; anything else is a
        // single id.
        if ((resId & 520093696) == 83886080) {
            try {
                DataInputStream stream;
                int length = (stream = openResource(resId)).readUnsignedShort();
                keys = new int[length];
                for (int index = 0; index < keys.length; ++index) {
                    keys[index] = stream.readInt();
                }
                closeStream();
            } catch (IOException e) {
                e.printStackTrace();
                throw new RuntimeException(
                        "ResMgr:  Error:  Cannot loading keyset.  ID: " + unsupported());
            }
        } else if ((resId & 520093696) == 134217728) {
            openStream(resId, true);
            keys = new int[aggregateTocIds.length];
            System.arraycopy(aggregateTocIds, 0, keys, 0, aggregateTocIds.length);
            closeStream();
        } else {
            keys = new int[]{resId};
        }
        return keys;
    }
    
    private static byte[][] loadBytesArray(int[] keys) {
        byte[][] result = new byte[keys.length][];
        loadedEntryCount = 0;
        // loadedEntryCount doubles as a progress count of loaded entries, readable while this runs.
        while (loadedEntryCount < keys.length) {
            // Polls every 100 ms until the pause is lifted, so loading never continues while
            // paused.
            while (paused) {
                sleep(100L);
            }
            result[loadedEntryCount] = loadBytes(keys[loadedEntryCount]);
            ++loadedEntryCount;
        }
        return result;
    }
    
    private static void removeCached(int resId) {
        labelCache.remove(new Integer(resId));
    }
    
    /**
     * Always throws a RuntimeException.
     */
    private static String unsupported() {
        throw new RuntimeException("Resmgr:  This method is for DEBUG use only!");
    }
    
    private static byte[] loadFromJar(int id) {
        if (debugLog) {
            System.out.println("__ResMgr: getResourceFromJar " + id);
        }
        String fname = "/" + Integer.toHexString(id & 32767);
        return readJarFile(fname);
    }
    
    private static byte[] readJarFile(String fname) {
        try {
            if (debugLog) {
                System.out.println("__ResMgr: getBytesFromFile " + fname);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // A missing file makes getResourceAsStream return null; the resulting exception is
            // caught and null is returned.
            InputStream in = fname.getClass().getResourceAsStream(fname);
            int read;
            while ((read = in.read()) != -1) {
                out.write(read);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            if (debugLog) {
                System.out.println("__Exception in get resource from jar: " + e.toString());
                e.printStackTrace();
            }
        }
        return null;
    }
    // ---- sprites: base data, animation banks, animation slots ----

    public static int ringCols;
    public static int aggregateStreamOffset = 0;
    public static byte[][] resourceBlobs;
    public static short[] spriteResourceIndex;
    public static byte[] spriteBlobIndex;
    public static int[] fillColors;
    public static int animX;
    public static boolean hitFound;
    public static int animY;
    public static int animW;
    public static int animH;

    private static byte[] loadAggregateResource(int resourceId) {
        if (debugLog)
            System.out.println("getResourceFromAggr .............. " + resourceId);
        byte[] resourceBytes = null;
        // Indirect IDs are resolved through the packed offset table
        if ((resourceId & 0x1f000000) == 0x6000000) {

            resourceId = aggregateRefs[0x7FFF & resourceId];
        }
        dataSize = -1;
        // Only IDs with bit 0x20000000 are served. Any other ID returns null and leaves frameCount
        // at -1.
        if ((resourceId & 0x20000000) != 0) {
            int aggrId = (0xff0000 & resourceId) >>> 16;
            int resId = 0x7fff & resourceId;
            // An aggregate number of 0xff means the aggregate that aggregateRefs[aggregateIndex]
            // points to.
            if (aggrId == 0xff)
                aggrId = 0x7fff & aggregateIds[languageIndex];
            // The aggregate stream is reloaded only when the aggregate changes. A run of lookups
            // in the same aggregate reuses aggregateData.
            if (aggrId != currentAggregate) {
                if (debugLog)
                    System.out.println("getResourceFromAggr: Open stream ************************************** " + aggrId);
                openAggregateStream(aggrId, true);
            }
            int j = 0;
            for (; j < aggregateTocIds.length; j++) {
                if ((aggregateTocIds[j] & 0x7fff) == resId)
                    break;
            }

            if (debugLog && j >= aggregateTocIds.length)
                throw new RuntimeException("__ResMgr:  Error:  Cannot find resource in aggregate specified in its ExtraInfo field.  ID: " + unsupported()
                        + " realID: " + unsupported() + " aggrID: " + unsupported());
            int offset = aggregateOffsets[j];
            // The length is the distance to the next offset, which is why aggregateOffsets has one
            // more entry than the TOC.
            int entryLength = aggregateOffsets[j + 1] - offset;
            if (debugLog)
                System.out.println("getResourceFromAggr: Resource found: offset: " + offset + " length " + entryLength);
            dataSize = entryLength;
            resourceBytes = new byte[entryLength];
            // The caller gets its own copy, so later aggregate loads do not change it.
            System.arraycopy(aggregateData, offset, resourceBytes, 0, entryLength);
            if (debugLog) {
                for (int i = 0; i < resourceBytes.length; i++) {
                    System.out.println("byte res[" + i + "] = " + resourceBytes[i]);
                }
            }
        }
        return resourceBytes;
    }

    private static void openAggregateStream(int aggregateId, boolean isAggregate) {
        if (debugLog)
            System.out.println("openStreamB ................................ " + aggregateId + " isAggregate " + isAggregate);
        try {
            currentAggregate = aggregateId;
            // The file name is the low 15 bits in lowercase hex. Aggregate 0x1A is read from
            // "/1a".
            String fileName = "/" + Integer.toHexString(aggregateId & 0x7fff);
            if (debugLog)
                System.out.println("__ResMgr.openStream() : fname = " + fileName);
            byte data[] = null;
            Integer key = new Integer(-1);
            if (cacheEnabled) {
                // The cache key is the full unmasked ID. When caching is off the key stays -1 and
                // is never stored.
                key = new Integer(aggregateId);
                if (aggregateCache.get(key) instanceof byte[])
                    data = (byte[]) aggregateCache.get(key);
            }
            if (cacheEnabled) {
                if (data == null) {
                    data = aggregateData = readJarFile(fileName);
                    aggregateCache.put(key, data);
                } else {
                    System.out.println("Cached Agregate .................");
                    data = aggregateData = data;
                }
            } else {
                data = aggregateData = readJarFile(fileName);
            }
            int readPos = 0;
            if (isAggregate) {
                int flags = readShortAt(data, 0);
                readPos += 2;
                // Flag bit 0x8000 means IDs run upward from one stored first ID. Bit 0x4000 means
                // offsets are 4-byte ints.
                boolean sequentialIds = (flags & 0x8000) != 0;
                boolean longOffsets = (flags & 0x4000) != 0;
                if (debugLog)
                    System.out.println("__ResMgr.openStream() : flags = " + flags);
                int entryCount = readShortAt(data, 2);
                readPos += 2;
                aggregateTocIds = new int[entryCount];
                aggregateOffsets = new int[entryCount + 1];
                if (debugLog)
                    System.out.println("__ResMgr.openStream() : aggCount = " + entryCount);
                // Data starts after the header: 4 bytes of flags and count, 2 bytes per short
                // offset, and a 4-byte final offset. Long offsets add 2 more bytes each, and a
                // first ID or explicit IDs add 2 bytes each. With 3 sequential IDs and short
                // offsets that is 4+6+4+2 = 16.
                aggregateStreamOffset = 4 + 2 * entryCount + 4;
                if (longOffsets)
                    aggregateStreamOffset += 2 * entryCount;
                int firstId = 0;
                if (sequentialIds) {
                    firstId = readShortAt(data, 4);
                    readPos += 2;
                    aggregateStreamOffset += 2;
                }
                for (int j1 = 0; j1 < entryCount; j1++) {
                    if (sequentialIds) {
                        aggregateTocIds[j1] = firstId + j1;
                    } else {
                        aggregateTocIds[j1] = readShortAt(data, readPos);
                        readPos += 2;
                        aggregateStreamOffset += 2;
                    }
                    // Each TOC entry is tagged with the aggregate number in bits 16 and up and
                    // with bit 0x20000000, so it has the same form as the IDs passed to
                    // loadAggregateResource.
                    aggregateTocIds[j1] |= (currentAggregate << 16) | 0x20000000;
                    if (longOffsets) {
                        aggregateOffsets[j1] = readIntAt(data, readPos);
                        readPos += 4;
                    } else {
                        aggregateOffsets[j1] = readShortAt(data, readPos);
                        readPos += 2;
                    }
                    if (debugLog)
                        System.out.println("__ResMgr.openStream() : mAggrTOC[" + j1 + "] = " + aggregateTocIds[j1] + ", mAggrOffsets[" + j1 + "] = " + aggregateOffsets[j1]);
                }

                // The closing offset is always a 4-byte int, even when the other offsets are
                // shorts. It gives the last resource its length.
                aggregateOffsets[entryCount] = readIntAt(data, readPos);
                if (debugLog)
                    System.out.println("__ResMgr.openStream() : mAggrStreamOffset = " + aggregateStreamOffset);
            }
        } catch (Exception e) {
            if (debugLog) {
                e.printStackTrace();
                throw new RuntimeException("__ResMgr:  Error:  Aggregate TOC seems corrupt.  ID: " + unsupported());
            }
        }
    }

    // A track is a pair: [0] holds the 12 state values, [1] the segment durations
    public static int[][] createTrackState() {
        int track[][];
        (track = new int[2][])[0] = new int[12];
        return track;
    }

    public static int[][] initTrack(int track[][], int durations[], int speed, int direction, boolean looping) {
        int[] p = track[0];
        // The durations array is stored by reference, not copied. s[7] and s[11] must be set
        // before seekTrack, which reads them.
        track[1] = durations;
        p[7] = durations.length;
        p[11] = 0;
        for (int k = 0; k < p[7]; k++)
            p[11] += durations[k];

        p[1] = looping ? 1 : 0;
        p[0] = speed;
        p[2] = 0;
        seekTrack(track, direction);
        return track;
    }

    public static int[][] seekTrack(int track[][], int direction) {
        int[] s = track[0];
        resetTrack(track, direction);
        s[4] = s[5];
        s[3] = direction;
        updateTrackSegment(track);
        return track;
    }

    public static int[][] skipTrack(int track[][], int targetSegment) {
        int[] s = track[0];
        int direction = s[3];
        int k = s[2];
        // s[2] is cleared while re-seeking and moving, then put back.
        s[2] = 0;
        seekTrack(track, direction);
        int skipDistance = 0;
        int firstSegment = direction > 0 ? 0 : s[7] - 1;
        // Adds up the durations of the segments being skipped. Going forward with {10,20,30} and targetSegment
        // = 2, this gives 30, which with s[0] of 1 moves to the start of segment 2.
        for (int j1 = 0; j1 < (direction * (targetSegment - firstSegment)); j1++) {
            skipDistance += track[1][direction * (j1 - firstSegment)];
        }

        moveTrack(track, skipDistance);
        s[2] = k;
        return track;
    }

    public static boolean isTrackFinished(int track[][]) {
        int[] s;
        // A track is finished only when it does not loop, it is on its last segment for the travel
        // direction, and the position equals that segment's end.
        if ((s = track[0])[1] == 0 && s[8] == (s[3] <= 0 ? 0 : s[7] - 1) && s[4] == s[6])
            return true;
        else
            return false;
    }

    public static void moveTrack(int track[][], int step) {
        if (isTrackFinished(track))
            return;
        int[] s;
        int direction = (s = track[0])[3];
        int k = direction * s[0];
        // The step is scaled by direction times speed, so a zero direction or speed leaves the
        // track unchanged.
        if ((step *= k) == 0)
            return;
        s[4] += step;
        // Steps across as many segment boundaries as the move covers. With durations {10,20,30}
        // going forward, position 5 plus 30 gives 35: segment 1 spans 10..30 and segment 2 spans
        // 30..60, so the position lands 5 into segment 2.
        do {
            if ((direction <= 0 || s[4] < s[6]) && (direction >= 0 || s[4] > s[6]))
                break;
            boolean atLastSegment;
            // At the final segment in the travel direction, a non-looping track is clamped to the
            // total or to 0. A looping track subtracts one full length and restarts from the first
            // segment in that direction.
            if (atLastSegment = s[8] == (direction <= 0 ? 0 : s[7] - 1)) {
                if (s[1] != 1) {
                    s[4] = direction > 0 ? s[11] : 0;
                    break;
                }
                s[4] -= direction * s[11];
                resetTrack(track, direction);
            } else {
                s[8] += direction;
                s[5] = s[6];
                s[6] += direction * track[1][s[8]];
            }
        } while (true);
        updateTrackSegment(track);
    }

    private static void resetTrack(int track[][], int direction) {
        int[] s = track[0];
        // Any value other than 1 counts as backward: position and bounds start at the total and
        // the last segment. Durations must not be empty, because index 0 or s[7]-1 is read.
        if (direction == 1) {
            s[8] = 0;
            s[5] = 0;
            s[6] = track[1][0];
        } else {
            s[8] = s[7] - 1;
            s[5] = s[11];
            s[6] = s[11] - track[1][s[7] - 1];
        }
    }

    private static void updateTrackSegment(int track[][]) {
        int[] s;
        (s = track[0])[9] = s[3] <= 0 ? s[4] - s[6] : s[4] - s[5];
        s[10] = track[1][s[8]];
    }

    private static boolean isDataLoaded() {
        if (archetypeLoaded != null)
            return true;
        else
            return false;
    }

    private static void loadBaseData() {
        // archetypeLoaded is assigned only after every fixed-size table has been read, so it
        // doubles as the "base data done" flag.
        if (isDataLoaded())
            return;
        try {
            DataInputStream datainputstream = new DataInputStream(openResource(587727508));
            resourceBlobs = new byte[2][];
            for (int i = 0; i < 2; i++) {
                resourceBlobs[i] = new byte[datainputstream.readShort()];
                datainputstream.read(resourceBlobs[i]);
            }

            header = new short[1];
            for (int j = 0; j < 1; j++)
                header[j] = datainputstream.readShort();

            // These fixed counts and the read order must match the data file exactly. Any mismatch
            // shifts every later field.
            spriteResourceIndex = new short[161];
            spriteBlobIndex = new byte[161];
            spriteImages = new Sprite[161];
            for (int k = 0; k < 161; k++) {
                spriteResourceIndex[k] = datainputstream.readShort();
                spriteBlobIndex[k] = datainputstream.readByte();
            }

            spriteImageOfSlot = new short[461];
            flagsA = new byte[461];
            flagsB = new byte[461];
            for (int l = 0; l < 461; l++) {
                spriteImageOfSlot[l] = datainputstream.readShort();
                flagsA[l] = datainputstream.readByte();
                flagsB[l] = datainputstream.readByte();
            }

            fillColors = new int[13];
            posX = new short[13];
            posY = new short[13];
            posFlag = new byte[13];
            for (int i1 = 0; i1 < 13; i1++) {
                fillColors[i1] = datainputstream.readInt();
                posX[i1] = datainputstream.readShort();
                posY[i1] = datainputstream.readShort();
                posFlag[i1] = datainputstream.readByte();
            }

            groupCounts = new short[5];
            groupA = new short[5][];
            frameTable = new short[5][];
            for (short group = 0; group < 5; group++) {
                short count = datainputstream.readShort();
                groupCounts[group] = count;
                groupA[group] = new short[count];
                frameTable[group] = new short[count];
                for (int j1 = 0; j1 < count; j1++) {
                    groupA[group][j1] = datainputstream.readShort();
                    frameTable[group][j1] = datainputstream.readShort();
                }

            }

            archetypeLoaded = new boolean[9];
            archetypeCount = new short[9];
            archetypeStates = new byte[9][];
            archetypeRefs = new short[9][][];
            archetypeOffsets = new int[9][][];
            archetypeSizes = new short[9];
            archetypeFlags = new byte[9][];
            archetypeSubRefs = new short[9][][];
            archetypeSubOffsets = new int[9][][];
            colData = new short[9];
            partTypes = new short[9][];
            partRefs = new short[9][][];
            partOffsets = new int[9][][];
            frameTypes = new byte[9];
            collisionMap = new boolean[9][];
            frameData = new int[9][][];
            frameFlagsList = new byte[9][];
            closeStream();
        } catch (Exception e) {
            closeStream();
            reportError(e, "in SG_Home.construct()");
        }
    }

    private static void loadArchetypeEntry(int archetype, int frame) {
        loadArchetype(archetype);
        buildFrames(archetype, frame);
    }

    private static void loadArchetype(int archetype) {
        try {
            // The archetype is marked loaded before reading. If reading fails, reportError throws
            // rather than leaving it half built.
            if (!archetypeLoaded[archetype]) {
                archetypeLoaded[archetype] = true;
                DataInputStream datainputstream;
                short count = (datainputstream = new DataInputStream(openResource(587727509 + archetype))).readShort();
                archetypeCount[archetype] = count;
                archetypeStates[archetype] = new byte[count];
                archetypeRefs[archetype] = new short[count][];
                archetypeOffsets[archetype] = new int[count][];
                for (int k = 0; k < count; k++) {
                    byte entries = datainputstream.readByte();
                    archetypeStates[archetype][k] = entries;
                    archetypeRefs[archetype][k] = new short[entries];
                    archetypeOffsets[archetype][k] = new int[entries];
                    for (int i2 = 0; i2 < entries; i2++) {
                        archetypeRefs[archetype][k][i2] = datainputstream.readShort();
                        // The two shorts are joined high then low. The low half is masked so its
                        // sign does not spread, so 0x0001 and 0xFFFF give 0x0001FFFF.
                        archetypeOffsets[archetype][k][i2] = (datainputstream.readShort() << 16) | 0xffff & datainputstream.readShort();
                    }

                }

                count = datainputstream.readShort();
                archetypeSizes[archetype] = count;
                archetypeFlags[archetype] = new byte[count];
                archetypeSubRefs[archetype] = new short[count][];
                archetypeSubOffsets[archetype] = new int[count][];
                for (int l = 0; l < count; l++) {
                    byte entries = datainputstream.readByte();
                    archetypeFlags[archetype][l] = entries;
                    archetypeSubRefs[archetype][l] = new short[entries];
                    archetypeSubOffsets[archetype][l] = new int[entries];
                    for (int j2 = 0; j2 < entries; j2++) {
                        archetypeSubRefs[archetype][l][j2] = datainputstream.readShort();
                        archetypeSubOffsets[archetype][l][j2] = (datainputstream.readShort() << 16) | 0xffff & datainputstream.readShort();
                    }

                }

                count = datainputstream.readShort();
                colData[archetype] = count;
                partTypes[archetype] = new short[count];
                partRefs[archetype] = new short[count][];
                partOffsets[archetype] = new int[count][];
                for (int m = 0; m < count; m++) {
                    byte entries = datainputstream.readByte();
                    partTypes[archetype][m] = entries;
                    partRefs[archetype][m] = new short[entries];
                    partOffsets[archetype][m] = new int[entries];
                    for (int k2 = 0; k2 < entries; k2++) {
                        partRefs[archetype][m][k2] = datainputstream.readShort();
                        // Part offsets are stored divided by 10.
                        partOffsets[archetype][m][k2] = 10 * datainputstream.readShort();
                    }

                }

                byte frames = datainputstream.readByte();
                frameTypes[archetype] = frames;
                collisionMap[archetype] = new boolean[frames];
                frameData[archetype] = new int[frames][];
                frameFlagsList[archetype] = new byte[frames];
                for (int j1 = 0; j1 < frames; j1++) {
                    int bits[] = createBitSet(461);
                    // 15 ints give 480 bits, which covers slots 0..460 that buildFrames tests.
                    for (int l2 = 0; l2 < 15; l2++)
                        bits[l2] = datainputstream.readInt();

                    frameData[archetype][j1] = bits;
                    frameFlagsList[archetype][j1] = datainputstream.readByte();
                }
                closeStream();
            }
        } catch (Exception e) {
            reportError(e, "in SG_Home.loadArchetype()");
        }
    }

    private static void buildFrames(int archetype, int frame) {
        // collisionMap[archetype][frame] marks the frame as built. It is set before any loading, so each
        // frame is built at most once.
        if (!collisionMap[archetype][frame]) {
            collisionMap[archetype][frame] = true;
            // One bit per resource whose data still has to be loaded
            int neededResources[] = createBitSet(131);
            // First pass: modules that need no data load at once. Each resource type that still
            // needs data is recorded once, however many slots share it.
            for (int slot = 0; slot < 461; slot++) {
                if (!testBit(frameData[archetype][frame], slot))
                    continue;
                short resourceType = spriteResourceIndex[spriteImageOfSlot[slot]];
                if (spriteImages[spriteImageOfSlot[slot]] == null)
                    spriteImages[spriteImageOfSlot[slot]] = new Sprite();
                Sprite sprite = getSpriteSlot(slot);
                byte module = flagsA[slot];
                if (sprite.isLoaded(module))
                    continue;
                if (sprite.needsData(module)) {
                    if (!testBit(neededResources, resourceType))
                        setBit(neededResources, resourceType, true);
                } else {
                    sprite.load(null, module);
                }
            }

            for (int resource = 0; resource < 131; resource++) {
                if (!testBit(neededResources, resource))
                    continue;
                // Second pass: each needed resource is read only once and then given to every slot
                // of the frame that uses it.
                byte data[] = loadBytes(computeResourceId(resource));
                // Progress grows from baseValue by up to 70 over the 161 sprite types, so 23
                // loaded adds 10.
                progress = baseValue + (70 * ++loadedCount) / 161;
                for (int slot = 0; slot < 461; slot++) {
                    if (!testBit(frameData[archetype][frame], slot) || resource != spriteResourceIndex[spriteImageOfSlot[slot]])
                        continue;
                    Sprite sprite = getSpriteSlot(slot);
                    byte module = flagsA[slot];
                    // A spriteBlobIndex value of -1 means the sprite has no extra blob. Otherwise the
                    // blob is applied to the data both before and after the load.
                    if (spriteBlobIndex[spriteImageOfSlot[slot]] != -1)
                        swapBytes(data, resourceBlobs[spriteBlobIndex[spriteImageOfSlot[slot]]]);
                    sprite.load(data, module);
                    if (spriteBlobIndex[spriteImageOfSlot[slot]] != -1)
                        swapBytes(data, resourceBlobs[spriteBlobIndex[spriteImageOfSlot[slot]]]);
                }

                // Frees the previous resource's bytes before the next one is read.
                System.gc();
            }

            // loading is cleared only when this call actually built the frame.
            loading = false;
        }
    }

    private static int computeResourceId(int resource) {
        int group = 0;
        // Walks through header group sizes to find the group number. resource itself is added unchanged,
        // not the remainder. If header[0] were 131, resource 5 would map to 570884766 + 5.
        for (int remaining = resource; remaining >= header[group]; remaining -= header[group], group++) {
        }

        return 570884766 + group * 0x10000 + resource;
    }

    public static int packSpriteSize(int slot) {
        int width, height;
        if (slot < 461) {
            Sprite sprite = getSpriteSlot(slot);
            if ((flagsA[slot] & 4) == 0) {
                width = sprite.getWidth();
                height = sprite.getHeight();
            } else {
                width = sprite.getHeight();
                height = sprite.getWidth();
            }
        } else {
            int rectIndex = slot - 461;
            width = posX[rectIndex];
            height = posY[rectIndex];
        }
        // Width goes in the high 16 bits and height in the low 16, so 30 by 40 packs to 1966120.
        // Flag 4 swaps the two for rotated sprites. Slots 461 and up read the 13-entry position
        // table.
        return (width << 16) | height;
    }

    public static Sprite getSpriteSlot(int slot) {
        return spriteImages[spriteImageOfSlot[slot]];
    }

    private static void reportError(Exception exception, String s) {
        exception.printStackTrace();
        throw new RuntimeException("spriteGlu: exited abnormally : " + s + " : " + exception);
    }

    private static void initAnimSlots() {
        activeStage = -1;
        slotUsed = new byte[48];
        actors = new TileLayer[48];
        for (int k = 0; k < 48; k++) {
            actors[k] = new TileLayer();
            actors[k].pickable = true;
        }

    }

    private static void clearAnimSlots() {
        // Only marks slots free. Each actor keeps its offset and frame until freeAnimSlot resets
        // it.
        for (int i = 0; i < 48; i++)
            slotUsed[i] = 0;

    }

    private static int allocAnimSlot() {
        for (int i = 0; i < 48; i++)
            if (slotUsed[i] == 0) {
                slotUsed[i] = 1;
                // Handles are 1-based, so handle 0 is never given out. -1 means all 48 slots are
                // taken.
                return i + 1;
            }

        return -1;
    }

    private static void freeAnimSlot(int i) {
        TileLayer actor;
        (actor = getAnimLayer(i)).clear();
        actor.setOffset(0, 0);
        actor.restartAnimation();
        // Takes the 1-based handle that allocAnimSlot returned.
        slotUsed[i - 1] = 0;
    }

    private static void setAnimOffset(int i, int j, int k) {
        activeStage = -1;
        getAnimLayer(i).setOffset(j, k);
    }

    private static void setAnimFrame(int i, int j, int k, boolean flag) {
        activeStage = -1;
        getAnimLayer(i).setFrame(j, k, flag);
    }

    private static void setAnimSequence(int i, int j) {
        getAnimLayer(i).advanceAnimation(j);
        activeStage = -1;
    }

    private static void drawAnim(int i, int j, int k, Graphics graphics) {
        TileLayer actor;
        (actor = getAnimLayer(i)).setOffset(j, k);
        actor.paint(graphics);
    }

    private static boolean isAnimFinished(int i) {
        return getAnimLayer(i).isAnimationDone();
    }

    private static int getAnimSegmentCount(int i) {
        // Returns the segment count s[7], not the total duration s[11].
        return getAnimLayer(i).state[0][7];
    }

    private static int getAnimX(int i) {
        // Every getter reloads the rectangle, because all four rectangle kinds share animX,
        // animY, animW and animH.
        loadAnimRect(i, 0);
        return animX;
    }

    private static int getAnimY(int i) {
        loadAnimRect(i, 0);
        return animY;
    }

    private static int getAnimW(int i) {
        loadAnimRect(i, 0);
        return animW;
    }

    private static int getAnimH(int i) {
        loadAnimRect(i, 0);
        return animH;
    }

    private static int getAnimAttackX(int i) {
        loadAnimRect(i, 2);
        return animX;
    }

    private static int getAnimCollideX(int i) {
        loadAnimRect(i, 3);
        return animX;
    }

    private static int getAnimCollideY(int i) {
        loadAnimRect(i, 3);
        return animY;
    }

    private static int getAnimBoxX(int i) {
        loadAnimRect(i, 1);
        return animX;
    }

    private static int getAnimBoxY(int i) {
        loadAnimRect(i, 1);
        return animY;
    }

    private static int getAnimBoxW(int i) {
        loadAnimRect(i, 1);
        return animW;
    }

    private static void appendCommand(int archetype, int frame) {
        commandDirty = false;
        // Each command takes two bytes, so the 60-byte buffer holds 30 commands. Values are cut to
        // the byte range -128..127.
        int pairOffset = command << 1;
        commandBuffer[pairOffset] = (byte) archetype;
        commandBuffer[pairOffset + 1] = (byte) frame;
        command++;
    }
    // ---- front end: states, menus and screens ----

	public static int bufferHeight;
	private static short[] shortTableA;
	private static short[] shortTableB;
	public static boolean exitRequested;
	private static String[] aboutLabels;
	private static String[] exitLabels;
	private static String[] choiceLabels;

	private static int getDepth() {
		return command;
	}

	/**
	 * Runs only when there is a command to replay and worker 4 is idle. workerBusy and the
	 * suspend are set before the worker starts.
	 */
	private static void startCommandReplay() {
		if (command > 0 && threads[4] == null) {
			workerBusy = true;
			setSuspended(true);
			startWorker(4, null);
		}
	}

	/**
	 * The first call only unloads a map or tile set that differs from the wanted one and marks the
	 * command buffer dirty; each later call replays and drops the newest command pair. Popping
	 * pair 0 resets the state. Both paths always leave the game unsuspended with workerBusy
	 * cleared.
	 */
	public static void replayCommandStep() {
		if (!commandDirty) {
			if (!cacheMissing && wantedMapIndex != loadedMapIndex) {
				unloadMap();
			}
			if (!cacheMissing && wantedTilesIndex != loadedTilesIndex) {
				unloadTiles();
			}
			System.gc();
			commandDirty = true;
		} else if (command > 0) {
			// commands are stored as byte pairs
			int pairOffset = command - 1 << 1;
			loadArchetypeEntry(commandBuffer[pairOffset], commandBuffer[pairOffset + 1]);
			System.gc();
			if (pairOffset == 0) {
				resetState();
			}
			command--;
		}
		setSuspended(false);
		workerBusy = false;
	}

	/**
	 * Returns early only if both stage and mode are unchanged. activeMode is stored even when the
	 * hit test fails and the stage is cleared to -1. Modes outside 0..3 leave cursorMode at 0.
	 */
	private static void loadAnimRect(int handle, int rectKind) {
		if (activeStage == handle && rectKind == activeMode) {
			return;
		}
		activeMode = rectKind;
		TileLayer layer = getAnimLayer(handle);
		cursorMode = 0;
		switch (rectKind) {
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
		if (layer.hitTest()) {
			activeStage = handle;
		} else {
			activeStage = -1;
			animX = 0;
			animY = 0;
			animW = 0;
			animH = 0;
		}
	}

	/**
	 * Stage numbers are 1-based: stage 1 is actors[0], and 0 is out of range.
	 */
	private static final TileLayer getAnimLayer(int index) {
		return actors[index - 1];
	}

	/**
	 * States of 100 and above go straight to the game messages and skip the menu and axis setup.
	 * For lower states, the old state is kept in prevState so Back can return to it. The case may
	 * replace state, for example 6 becomes 9 and 14 becomes 21, and the replaced value is what
	 * gets stored.
	 */
	private static void changeState(int state) {
		int axisMask = 0;
		if (state >= 100) {
			assignedUnit = state;
			resetState(state);
			return;
		}
		if (assignedUnit != prevState) {
			prevState = assignedUnit;
		}
		switch (state) {
		case 4:
			setMenu(mainMenuItems, null);
			axisMask = 1;
			break;
		case 6:
			if (!noSettings) {
				currentLabel = getString(570360436);
				setMenuWithSelect(choiceLabels, currentLabel, true);
				axisMask = 1;
			} else {
				musicOn = false;
				initLayout();
				menuActive = false;
				state = 9;
			}
			break;
		case 9:
			initLayout();
			playSound(184549650, false);
			break;
		case 10:
			segmentId = 0;
			logoX = homeX;
			logoY = homeY;
			startRepeatingTimer(1, 250);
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
			if (slideIndex < i3) {
				displaySprite = sequence[slideIndex];
				slideIndex++;
			} else {
				displaySprite = null;
				sequence = null;
				slideIndex = 0;
				firstPaint = true;
				state = 21;
			}
			break;
		}
		case 16:
			currentLabel = getString(570360459);
			setMenuWithSelect(choiceLabels, currentLabel, true);
			axisMask = 3;
			break;
		case 17:
			if (cheatsEnabled) {
				currentLabel = getString(570360432);
				setMenuWithSelect(choiceLabels, currentLabel, true);
				axisMask = 3;
			}
			break;
		case 18:
			currentLabel = getString(570360455);
			setMenuWithSelect(choiceLabels, currentLabel, true);
			axisMask = 3;
			break;
		case 22: {
			menuItems = new Vector(20);
			if (demoEnabled) {
				menuItems.addElement(getString(570360402));
			}
			boolean panelOpen = hasSavedProgress();
			String label;
			if (demoEnabled) {
				label = getString(570360408);
				menuItems.addElement(label);
			} else if (panelOpen) {
				label = getString(570360457);
				menuItems.addElement(label);
			} else {
				label = getString(570360395);
				menuItems.addElement(label);
			}
			if (hasExtras) {
				label = getString(570360406);
				menuItems.addElement(label);
			}
			if (!noSettings) {
				label = getString(570360442);
				menuItems.addElement(label);
			}
			label = getString(570360396);
			menuItems.addElement(label);
			label = getString(570360403);
			menuItems.addElement(label);
			label = getString(570360426);
			menuItems.addElement(label);
			menuLabels = vectorToArray(menuItems);
			setMenu(menuLabels, null);
			axisMask = 1;
			break;
		}
		case 27:
			setMenu(buildOptionsMenu(), getString(570360442));
			axisMask = 3;
			break;
		case 28: {
			String[] s2 = wrapLines(getString(570360423), screenWidth - 20);
			setMenuItems(s2, getString(570360396));
			axisMask = 2;
			break;
		}
		case 29: {
			String[] lines = wrapLines(aboutText, screenWidth - 20);
			setMenuItems(lines, getString(570360403));
			axisMask = 2;
			break;
		}
		case 32: {
			menuItems = new Vector(5);
			String label = getString(570360453);
			menuItems.addElement(label);
			label = getString(570360394);
			menuItems.addElement(label);
			label = getString(570360396);
			menuItems.addElement(label);
			if (!noSettings) {
				label = getString(570360442);
				menuItems.addElement(label);
			}
			label = getString(570360456);
			menuItems.addElement(label);
			optionLabels = vectorToArray(menuItems);
			setMenu(optionLabels, null);
			axisMask = 1;
			break;
		}
		case 34:
		case 44:
			if (demoEnabled) {
				setDemoPanel(3);
			}
			break;
		case 40: {
			// The option shown is taken from unlockedLevel, and the text is wrapped to leave room
			// for one arrow on each side.
			selectedOption = unlockedLevel;
			int arrowWidth = 0;
			if (arrowSprites != null) {
				arrowWidth = arrowSprites[0].getWidth();
			} else if (arrowSprite != null) {
				arrowWidth = arrowSprite.getWidth();
			}
			// the message text ids follow each other, one per option
			String[] lines = wrapLines(getString(570360226 + selectedOption), screenWidth - (arrowWidth << 1));
			setMenuItems(lines, getString(570360431));
			axisMask = 3;
			break;
		}
		case 41:
			currentLabel = getString(570360439);
			setMenuWithSelect(choiceLabels, currentLabel, true);
			axisMask = 3;
			break;
		case 43:
		case 45:
			if (demoEnabled) {
				setDemoPanel(4);
			}
			break;
		case 46: {
			menuItems = new Vector(5);
			String label = getString(570360394);
			menuItems.addElement(label);
			label = getString(570360456);
			menuItems.addElement(label);
			aboutLabels = vectorToArray(menuItems);
			currentLabel = getString(570360414);
			setMenuWithSelect(aboutLabels, currentLabel, true);
			axisMask = 3;
			break;
		}
		case 47:
			menuItems = new Vector(2);
			menuItems.addElement(getString(570360413));
			menuItems.addElement(getString(570360419));
			exitLabels = vectorToArray(menuItems);
			setMenu(exitLabels, getString(0));
			axisMask = 1;
			break;
		default:
			break;
		}
		
		// axisMask stays 0 for states that open no menu or box.
		updateSoftKeyIcons(axisMask);
		assignedUnit = state;
	}

	/**
	 * currentSprite must be set. The intro plays two cropped frames, 43 and 57 pixels wide, then
	 * the full image, centred with a vertical margin of logoMarginY.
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
		slideDistance = screenWidth + currentSprite.getWidth() >> 1;
		logoMarginY = (screenHeight - height) / 2;
		homeX = (screenWidth - currentSprite.getWidth()) / 2;
		homeY = logoMarginY;
	}

	private static void update(int delta) {
		int anyKeyPressed = frameKeys != 0 ? 1 : 0;
		int pressFlag = !isKeyDown(16777216) && !isKeyDown(4194304) ? 0 : 1;
		boolean secondaryPressed = isKeyDown(2097152);
		int nextState = 0;
		// While cooldown is above zero it just counts down. Once it reaches zero, menuAnimTick grows
		// on every call while progress stays in 1..99; otherwise cooldown is reset to 2, so it
		// grows on every third call.
		if (cooldown <= 0) {
			if (progress <= 0 || progress > 99) {
				cooldown = 2;
			}
			menuAnimTick++;
		} else {
			cooldown--;
		}
		if (pressFlag != 0 && assignedUnit == 6) {
			isLoggedIn = getString(570360413).equals(getSelectedItem());
			if (isLoggedIn) {
				musicOn = true;
			} else {
				musicOn = false;
			}
			saveSettings();
			nextState = 9;
		}
		// Reset every frame, so any state that does not move the sprite draws it at its home
		// position. The stripes of state 13 rely on this to line up with the sprite.
		logoX = homeX;
		logoY = homeY;
		// leaving through stateSwitch skips the main menu selection handling below
		stateSwitch: {
			switch (assignedUnit) {
			// This assigns the state directly, bypassing changeState, so prevState and the axes
			// stay as they are.
			case 2:
				assignedUnit = 3;
				break stateSwitch;
			case 3: {
				loadInitData();
				setDemoPanel(1);
				readConfig(false);
				setSize(canvas.getWidth(),
						canvas.getHeight());
				loadSettings();
				setFont(Font.getDefaultFont(), 16777215, 0);
				loadDefaultFont();
				activeWidget = new Sprite(loadResource(33555062));
				int[] arrowIds = loadKeyset(621347395);
				arrowSprites = new Sprite[3];
				for (int index = 0; index < 3; index++) {
					arrowSprites[index] = new Sprite(loadResource(arrowIds[index]));
				}
				arrowSprite = new Sprite(loadResource(33555086));
				if (hasLanguages() && languageIndex == -1) {
					nextState = 4;
					break stateSwitch;
				}
				setTrack(loadKeyset(621347394));
				nextState = 5;
				break stateSwitch;
			}
			case 4:
				if (pressFlag != 0) {
					setLanguage(languageNames[menuCursor]);
					setTrack(loadKeyset(621347394));
					nextState = 5;
				}
				break stateSwitch;
			case 5:
				initCommonResources();
				nextState = 6;
				break stateSwitch;
			case 9:
				// Capping the step at 200 ms keeps one long frame from skipping most of the 1500
				// ms intro.
				segmentId += Math.min(delta, 200);
				if (anyKeyPressed != 0) {
					nextState = 12;
				} else if (segmentId > 1500) {
					nextState = 10;
				} else {
					// bounce runs from -250 to 249, and 62500 is 250 squared, so logoY falls from
					// logoMarginY to 0 and back every 500 ms. At segmentId 0, logoY is logoMarginY;
					// at 250 it is 0.
					int bounce = segmentId % 500 - 250;
					logoY = logoMarginY * (bounce * bounce) / 62500;
					// Slides in from the right edge toward the home column. With screenWidth 240
					// and a sprite 100 wide, slideDistance is 170, so x goes from 240 down to 70, which
					// equals homeX.
					logoX = screenWidth
							- slideDistance
							+ ((slideDistance * (1500 - segmentId)
									/ 1500));
					displaySprite = sequence[0];
				}
				break stateSwitch;
			case 10:
				if (anyKeyPressed != 0) {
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
				if (anyKeyPressed != 0 || tickTimer(1, delta)) {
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
				if (anyKeyPressed != 0 || tickTimer(1, delta)) {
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
					isLoggedIn = getString(570360413).equals(getSelectedItem());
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
				if (secondaryPressed) {
					nextState = prevState;
				}
				break stateSwitch;
			case 17:
				if (cheatsEnabled) {
					if (pressFlag != 0) {
						isLoggedIn = getString(570360413).equals(getSelectedItem());
						if (isLoggedIn) {
							// Deletes record stores 0 to 3 and then reloads settings from what
							// remains.
							for (int slot = 0; slot < 4; slot++) {
								deleteRecordStore(slot);
							}
							loadSettings();
							// loadSettings keeps the progress it had when the store is gone, so it is
							// cleared here.
							resetUnlocks();
						}
						selectedOption = 0;
						showMessage(2);
					}
					if (secondaryPressed) {
						nextState = 22;
					}
				}
				break stateSwitch;
			case 21:
				nextState = 100;
				resetState(100);
				break stateSwitch;
			// States 22 and 47 use a plain break, which leaves only the switch, so they fall
			// through to the menu selection handling below. Only state 22 is acted on there.
			case 22:
				break;
			case 27:
				if (pressFlag != 0) {
					String text = getSelectedItem();
					int row = 0;
					if (text.startsWith(getString(570360460))) {
						toggleOption(0);
					} else if (text.startsWith(getString(570360464))) {
						toggleOption(1);
						row = 1;
					} else if (cheatsEnabled && text.startsWith(getString(570360458))) {
						nextState = 17;
					}
					setMenu(buildOptionsMenu(), getString(570360442));
					// Keeps the cursor on the toggled row. Any other item puts it back on row 0.
					setMenuIndex(row);
				}
				if (secondaryPressed) {
					saveSettings();
					nextState = prevState;
				}
				break stateSwitch;
			case 28:
			case 29:
				if (secondaryPressed) {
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
					if (text.equals(getString(570360394))) {
						nextState = 41;
					} else if (text.equals(getString(570360396))) {
						nextState = 28;
					} else if (text.equals(getString(570360442))) {
						nextState = 27;
					} else if (text.equals(getString(570360456))) {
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
			case 44:
			case 45:
				if (demoEnabled) {
					handleDemoPanelInput();
				}
				break stateSwitch;
			case 35:
				if (demoEnabled) {
					MainCanvas.openUrl(midlet, demoUrl);
					showMessage(2);
				}
				break stateSwitch;
			case 37:
				if (hasExtras) {
					MainCanvas.openUrl(midlet, fallbackUrl);
					nextState = 22;
				}
				break stateSwitch;
			case 40:
				if (pressFlag != 0) {
					menuActive = false;
					showMessage(5);
					nextState = 101;
				}
				if (secondaryPressed) {
					nextState = prevState;
				}
				break stateSwitch;
			case 46:
				if (pressFlag != 0) {
					if (getSelectedItem().equals(getString(570360456))) {
						nextState = 18;
					} else {
						nextState = 41;
					}
				}
				if (secondaryPressed) {
					nextState = 18;
				}
				break stateSwitch;
			case 47:
				if (pressFlag != 0) {
					if (getSelectedItem().equals(getString(570360413))) {
						MainCanvas.openUrl(midlet, exitUrl);
						break;
					}
					if (getSelectedItem().equals(getString(570360419))) {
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
					if (text.equals(getString(570360395))) {
						nextState = 30;
						break;
					}
					if (text.equals(getString(570360457))) {
						nextState = 40;
						break;
					}
					if (text.equals(getString(570360442))) {
						nextState = 27;
						break;
					}
					if (text.equals(getString(570360396))) {
						nextState = 28;
						break;
					}
					if (text.equals(getString(570360403))) {
						nextState = 29;
						break;
					}
					if (text.equals(getString(570360406))) {
						nextState = 37;
						break;
					}
					if (text.equals(getString(570360426))) {
						nextState = 16;
						break;
					}
					if (demoEnabled) {
						if (text.equals(getString(570360402))) {
							nextState = 35;
							break;
						}
						if (text.equals(getString(570360408))) {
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
			nextState = tick(delta);
		}
		// 0 means stay in the current state.
		if (nextState != 0) {
			changeState(nextState);
		}
		updateDialog(delta);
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
			resetState();
			// Ensures a node with id 0 exists before the game starts.
			int slot = agentForType(0);
			if (slot == -1) {
				acquireAgent(SpritePool.acquire(0, 0, 0));
			}
			changeState(21);
			optionLabels = null;
			break;
		case 3:
			pendingAction = -1;
			postEventToSlot(slotOf(agentForType(102)), 464);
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
	private static void showPrompt(int agentType, int eventId) {
		showMessage(1);
		int slot = agentForType(agentType);
		if (slot != -1) {
			postEventToSlot(slotOf(slot), eventId);
		}
		pendingAction = -1;
	}

	private static void paintCurrentState(Graphics g) {
		// Game states draw no dialog.
		if (assignedUnit >= 100) {
			paintFrame(g);
		} else {
			switch (assignedUnit) {
			case 2:
			case 3:
			case 5:
				if (assignedUnit == 3) {
					resetDialog(0);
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
					displaySprite.drawAt(g, logoX, logoY);
				}
				break;
			}
			case 12:
				firstPaint = true;
				currentSprite.drawAt(g, homeX, homeY);
				if (activeWidget != null) {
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
					drawRotatingCursor(g, 0 + (barW - 4) * progress / 100 - (activeWidget.getWidth() >> 1),
							barTop - (activeWidget.getHeight() >> 1));
				} else {
						int midX = screenWidth >> 1;
						int labelY = ((homeY + currentSprite.getHeight()) + getFontHeight()) + 10;
						int barW = currentSprite.getWidth();
						drawString(g, headline, midX, labelY, 0x11);
						int barLeft = midX - (barW >> 1);
						int barTop = labelY + (getFontHeight() + 1);
						g.setColor(0xf2b700);
						g.drawRect(barLeft, barTop, barW - 1, 9);
						g.fillRect(barLeft + 2, barTop + 2, (barW - 4) * progress / 100, 6);

				}
				
				break;
			case 13: {
				firstPaint = true;
				g.setColor(0);
				currentSprite.drawAt(g, homeX, homeY);
				// the stripes thicken as the transition time passes
				int lineCount = (((currentSprite.getHeight() * segmentId) * 4) / 1000 / 10) / 3 + 1;
				// Ten stripes start at each tenth of the sprite height.
				for (int stripe = 0; stripe < 10; stripe++) {
					int spriteWidth = currentSprite.getWidth();
					int stripeY = logoY
							+ ((currentSprite.getHeight() * stripe) / 10);
					for (int line = 0; line < lineCount; line++) {
						g.drawLine(logoX, stripeY + line, logoX
								+ spriteWidth, stripeY + line);
					}
				}
				break;
			}
			case 14: {
				setClipToScreen(g);
				int slideY;
				// The slide at foundIndex is drawn on black with its companion image at the
				// bottom; the others are drawn on white.
				if (slideIndex == foundIndex) {
					fillScreen(g, 0);
					slideY = (screenHeight - (displaySprite.getHeight() >> 1)) >> 1;
				} else {
					fillScreen(g, 0xffffff);
					slideY = screenHeight >> 1;
				}
				displaySprite.drawAt(g, screenWidth >> 1, slideY
						- (displaySprite.getHeight() >> 1), 0x11);
				if (slideIndex == foundIndex
						&& sequence[foundIndex] != null) {
					sequence[foundIndex].drawAt(g, screenWidth >> 1,
							screenHeight
									- sequence[foundIndex].getHeight(), 0x11);
				}
				
				if ( (isDemoEnabled() && slideIndex == foundIndex) ) {
					g.setColor(0xffffff);
					g.drawString(getString(570360420), screenWidth >> 1, slideY
							+ displaySprite.getHeight()
							+ (displaySprite.getHeight() >> 4) - 10, 0x11);
				}
				break;
			}
			default:
				break;
			}
			paintDialog(g);
		}
		// && binds tighter than || here, so state 34 shows the panel only when demoEnabled is set,
		// while states 43, 44 and 45 show it regardless.
		if (demoEnabled && assignedUnit == 34 || assignedUnit == 45 || assignedUnit == 43 || assignedUnit == 44) {
			paintPanel(g);
		} else {
			paintMenu(g);
		}
	}
    // ---- options, loading, dialogs; push, grab and camera components ----

    public static int frameStart;
    public static int subState;
    public static String appName;
    public static boolean extraOptionEnabled;
    public static boolean vibrationUnsupported = false;
    public static int currentSlot;
    public static String scoreString;
    public static short[] layerData;
    public static int layerCount;
    public static short[] layerFlags;
    public static short[] layerTiles;
    public static int paletteSize;
    public static int scrollMode = 0;
    public static int panelVisibleLines;
    public static int cursorState;
    public static int nodeIndex;
    public static int nodeOffset;
    public static int queueLength;
    public static boolean vibrating = false;
    public static Hashtable resourceTable;
    public static int requestedIndex = -1;
    public static int requestCount;
    private static int[] tempValues;
    private static int[] tempIndices;
    private static int[] slotValues = new int[5];
    public static int hudX;
    public static int hudY;
    public static int hudWidth;
    public static int hudHeight;
    public static int hudColor;
    public static int hudState;
    public static int viewLeft;
    public static int viewTop;
    public static int viewRight;
    public static int viewBottom;
    public static int viewCenterX;
    public static int viewCenterY;
    public static int viewMaxX;
    public static int viewMaxY;
    public static int tileScale = 8;
    public static int lastTileIndex = tileScale - 1;
    public static int targetWidth;
    public static int targetHeight;
    public static int targetId;
    public static boolean loadingImages;
    public static String[] strings;
    public static boolean gameOver = false;
    public static boolean restartPending = false;
    public static Sprite[] sprites;
    public static byte[] byteData;
    public static int[] intData;
    public static short[][] animTable;
    public static short[] animDelays;
    public static byte[] variantCounts;
    public static Item[] items;
    private static String[] yesNoTexts;
    private static Sprite[] loadedSprites;
    public static int animFrame;
    public static Sprite[] iconSprites;
    public static int loadedProgress;
    public static String titleText;
    public static int[] tableValues;
    public static int specialSpriteIndex;
    public static Sprite specialSprite;
    private static Sprite dialogSprite;
    private static String[] dialogItems;
    public static int dialogTimeout;
    public static int dialogType;
    public static int dialogProgress;
    public static char[] dialogTitle;
    public static char[] dialogSubtitle;
    public static int dialogSelection;
    private static char[][] dialogLines;
    private static int dialogVisibleRows;
    private static int dialogLineCount;
    private static int dialogScroll;
    public static boolean dialogDrawn = true;
    public static final int ITEM_FLAGS = SpritePool.ITEM_FLAGS;

    // option 0 toggles sound, any other option toggles vibration
    private static void toggleOption(int option) {
        if (option == 0) {
            stopSound();
            musicOn = !musicOn;
            if (musicOn) {
                playSound(184549651, false);
                return;
            }
        } else {
            vibrationOn = !vibrationOn;
            if (vibrationOn) {
                vibrate(800);
            }
        }
    }

    private static String[] buildOptionsMenu() {
        menuItems.removeAllElements();
        menuItems.addElement(new StringBuffer().append(getString(570360460)).append(" ")
                .append(musicOn ? getString(570360410) : getString(570360430)).toString());
        if (!vibrationUnsupported) {
            menuItems.addElement(new StringBuffer().append(getString(570360464)).append(" ")
                    .append(vibrationOn ? getString(570360410) : getString(570360430)).toString());
        }
        if (cheatsEnabled) {
            menuItems.addElement(getString(570360458));
        }
        return vectorToArray(menuItems);
    }

    private static void initCommonResources() {
        headline = getString(570360417);
        choiceLabels = new String[]{getString(570360413), getString(570360419)};
        currentSprite = new Sprite(loadResource(33555028));
        removeCached(33555028);
        textBuffer = getString(570360433).toCharArray();
        okText = getString(570360452).toCharArray();
        cornerChars = getString(570360422).toCharArray();
        flushCache();
    }

    private static void loadDefaultFont() {
        loadFont(33555074, 50332241);
    }

    public static void loadAll() {
        progress = 0;
        int[] spriteIds = loadKeyset(621347396);
        loadingImages = true;
        sequence = new Sprite[spriteIds.length];
        for (int i = 0; i < spriteIds.length; i++) {
            sequence[i] = new Sprite(loadResource(spriteIds[i]));
            if (spriteIds[i] == 33555023) {
                foundIndex = i + 1;
                specialSprite = new Sprite(loadResource(spriteIds[i]));
            }
        }
        progress = 2;
        tableValues = loadKeyset(621347093);
        loadingImages = false;
        progress = 5;
        loadBaseData();
        int step = 0;
        for (int i = 0; i < 131; i++) {
            step++;
            loadBytes(570884766 + i);
            if (step == 9) {
                progress++;
                step = 0;
            }
        }
        for (int i = 0; i < 9; i++) {
            loadArchetype(i);
            progress++;
        }
        baseValue = progress;
        for (int group = 0; group < 9; group++) {
            buildFrames(group, 0);
            for (int variant = 1; variant < frameTypes[group]; variant++) {
                buildFrames(group, variant);
            }
        }
        aboutText = replaceAll(getString(570360448), "%S", appVersion);
        aboutText = replaceAll(aboutText, "%N", getString(570360398));
        progress = 100;
        loadTables(openResource(50332251), 60);
        wrappedTextCache.clear();
        flushCache();
        System.gc();
    }

    // cycles the cursor through four orientations
    private static void drawRotatingCursor(Graphics graphics, int x, int y) {
        switch (menuAnimTick % 4) {
            case 0:
                activeWidget.drawAt(graphics, x, y);
                return;
            case 1:
                activeWidget.drawFrame(graphics, x, y, 20, 5);
                return;
            case 2:
                activeWidget.drawFrame(graphics, x, y, 20, 3);
                return;
            case 3:
                activeWidget.drawFrame(graphics, x, y, 20, 6);
                break;
            default:
                break;
        }
    }

    private static void drawArrow(Graphics graphics, int x, int y, boolean rotated) {
        int frame;
        if ((frame = menuAnimTick % 3) >= arrowSprites.length) {
            frame = 0;
        }
        arrowSprites[frame].drawFrame(graphics, x, y, 20, rotated ? 6 : 5);
    }

    private static boolean isUnlockPending() {
        return hasProgress;
    }

    private static void unlockLevel(int level) {
        if (isDemoEnabled() && demoLevelLimit > 0 && level > demoLevelLimit - 1) {
            return;
        }
        if (level <= 17 && level > unlockedLevel) {
            unlockedLevel = level;
            hasProgress = true;
            saveSettings();
        }
    }

    private static boolean isSoundEnabled() {
        return musicOn;
    }

    private static boolean isVibrationEnabled() {
        return vibrationOn;
    }

    private static void setVibrationEnabled(boolean enabled) {
        vibrationOn = enabled;
        saveSettings();
    }

    private static void resetUnlocks() {
        unlockedLevel = 0;
        hasProgress = false;
        saveSettings();
    }

    private static boolean isSoundSupported() {
        return true;
    }

    private static boolean isVibrationSupported() {
        return true;
    }

    public static int combineTransform(int transform, int other) {
        return other ^ (transform & 4 | transform << (other >> 2) & 2 | transform >> (other >> 2) & 1);
    }

    private static void resetDialog(int type) {
        dialogType = type;
        dialogVisible = false;
        dialogX = 0;
        dialogY = 0;
        dialogWidth = screenWidth;
        dialogHeight = screenHeight;
        dialogSprite = null;
        dialogItems = null;
        dialogLines = null;
        setDialogTitles(null, null);
    }

    private static void setDialogTitles(String title, String subtitle) {
        dialogTitle = null;
        dialogSubtitle = null;
        if (title != null) {
            dialogTitle = title.toCharArray();
        }
        if (subtitle != null) {
            dialogSubtitle = subtitle.toCharArray();
        }
    }

    // selects an item with wrap-around and keeps it inside the visible rows
    private static void selectDialogItem(int index) {
        if (dialogType == 1) {
            dialogSelection = (index + dialogItems.length) % dialogItems.length;
            if (dialogSelection < dialogScroll) {
                dialogScroll = dialogSelection;
                return;
            }
            if (dialogSelection >= dialogScroll + dialogVisibleRows) {
                dialogScroll = dialogSelection - dialogVisibleRows + 1;
            }
        }
    }

    private static void updateDialog(int delta) {
        if (!dialogVisible) {
            return;
        }
        boolean upPressed = isKeyDown(256);
        boolean downPressed = isKeyDown(128);
        switch (dialogType) {
            case 1:
                if (upPressed) {
                    selectDialogItem(dialogSelection - 1);
                    return;
                }
                if (downPressed) {
                    selectDialogItem(dialogSelection + 1);
                    return;
                }
                break;
            case 2:
            case 5:
                if (upPressed) {
                    dialogScroll = Math.max(0, dialogScroll - 1);
                    return;
                }
                if (downPressed) {
                    dialogScroll = Math.min(dialogScroll + 1, dialogLineCount - 1);
                    return;
                }
                break;
            case 4:
                if (!isTimerActive(0)) {
                    startTimer(0, dialogTimeout);
                    return;
                }
                if (!tickTimer(0, delta) && !isKeyDown(16777216)) {
                    break;
                }
                dialogType = 6;
                break;
            default:
                break;
        }
    }

    private static void paintDialog(Graphics graphics) {
        if (!dialogVisible) {
            return;
        }
        if (!dialogDrawn) {
            sleep(85L);
            return;
        }
        int x = dialogX;
        int y = dialogY;
        int width = dialogWidth;
        int height = dialogHeight;
        int titleY = y;
        int subtitleY = y;
        int rowHeight = getLineHeight() + 2;
        int textWidth = width;
        if (dialogSubtitle != null) {
            subtitleY -= rowHeight;
            textWidth = Math.max(textWidth, measureCharArray(dialogSubtitle));
        }
        if (dialogTitle != null) {
            titleY = subtitleY - rowHeight;
            textWidth = Math.max(textWidth, measureCharArray(dialogTitle));
        }
        int extra = textWidth - width;
        graphics.setClip(x - extra / 2, titleY, width + extra, height + (y - titleY));
        if (dialogType != 3 && dialogType != 4) {
            fillScreen(graphics, 0);
        }
        drawDialogTitles(graphics, titleY, subtitleY);
        switch (dialogType) {
            case 1:
                drawSelectionBar(graphics, x, y);
                break;
            case 2:
            case 5:
                break;
            case 3:
                // progress bar
                graphics.setColor(15906560);
                graphics.drawRect(x, y, width - 1, height - 1);
                graphics.fillRect(x + 2, y + 2, (width - 4) * dialogProgress / 100, height - 4);
                dialogDrawn = true;
                return;
            case 4:
                drawBackdrop(graphics);
                fillScreen(graphics, 16777215);
                dialogSprite.drawAt(graphics, x, y);
            default:
                return;
        }
        drawDialogText(graphics, x, y, width, height);
    }

    private static void drawDialogTitles(Graphics graphics, int titleY, int subtitleY) {
        if (dialogTitle != null) {
            drawChars(graphics, dialogTitle, screenWidth / 2, titleY, 17);
        }
        if (dialogSubtitle != null) {
            drawChars(graphics, dialogSubtitle, screenWidth / 2, subtitleY, 17);
        }
    }

    private static void drawSelectionBar(Graphics graphics, int x, int y) {
        graphics.setColor(15906560);
        if (dialogLineCount <= 1) {
            x += 2;
        }
        graphics.fillRect(x + 2, y + 2 + (dialogSelection - dialogScroll) * getLineHeight(), listInnerWidth(), getLineHeight());
    }

    private static void drawDialogText(Graphics graphics, int x, int y, int width, int height) {
        if (dialogLines == null) {
            return;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(15906560);
        graphics.drawRect(x, y, width - 1, height - 1);
        graphics.setColor(16777215);
        if (dialogLineCount > 1) {
            // scroll bar along the right edge
            int innerHeight = listInnerHeight();
            int barHeight = Math.max(10, innerHeight / dialogLineCount);
            graphics.fillRect(x + width - 2 - 4 + 1, y + 2 + (innerHeight - barHeight) * 100 * dialogScroll / (dialogLineCount - 1) / 100, 3, barHeight);
        } else {
            x += 2;
        }
        int lineY = y + 2;
        for (int line = dialogScroll; line < dialogScroll + dialogVisibleRows; line++) {
            int anchor = 20;
            int skip = 0;
            int lineX = x + 2;
            char[] text = dialogLines[0];
            char[] starts = dialogLines[1];
            char[] lengths = dialogLines[2];
            // a leading control character selects centred or right-aligned text
            switch (text[starts[line]]) {
                case '\u000b':
                    anchor = 17;
                    lineX = x + width / 2 - 2 * (width % 2);
                    skip = 1;
                    break;
                case '\f':
                    anchor = 24;
                    lineX += listInnerWidth();
                    skip = 1;
                    break;
                default:
                    break;
            }
            drawCharsClipped(graphics, text, starts[line] + skip, lengths[line] - skip, lineX, lineY, x, y, width, height, anchor);
            lineY += getLineHeight();
        }
    }

    private static int listInnerWidth() {
        return dialogWidth - 4 - 4;
    }

    private static int listInnerHeight() {
        int height = dialogHeight - 4;
        if (dialogTitle != null) {
            height -= getLineHeight() + 2;
        }
        if (dialogSubtitle != null) {
            height -= getLineHeight() + 2;
        }
        return height;
    }

    private static int getComponentX(int component) {
        return SpritePool.lookup[component + 1];
    }

    private static int getComponentY(int component) {
        return SpritePool.lookup[component + 2];
    }

    private static int getComponentZ(int component) {
        return SpritePool.lookup[component + 3];
    }

    private static int getComponentValue(int component) {
        return SpritePool.lookup[component + 1];
    }

    private static int getComponentTarget(int component) {
        return SpritePool.lookup[component + 1];
    }

    // moves the actor against the first box of its group it will hit within maxTime
    private static void resolvePush(SpritePool actor, int component, int maxTime) {
        int x = actor.posX;
        int y = actor.posY;
        int box = actor.getCachedIndex(18);
        int motion = actor.getCachedIndex(4);
        if (box == -1) {
            return;
        }
        if (actor.getCachedIndex(23) != -1) {
            return;
        }
        int velX = 0;
        int velY = 0;
        if (motion != -1) {
            velX = getVelocityX(motion);
            velY = getVelocityY(motion);
            int flipMode = getReverseFlag(motion);
            if (actor.paintFlip && flipMode != 0) {
                velX = -velX;
            }
        }
        int boxWidth = getBoxWidth(box);
        int boxHeight = getBoxHeight(box);
        if (boxWidth > 0 && boxHeight > 0) {
            int left = x - (boxWidth >> 1);
            int group = getPushGroup(component);
            int first = agentForType(group);
            int end = noAgent();
            boolean hit = false;
            int event = 134;
            int pushTime = 0;
            SpritePool.lookup[component + 2] = -1;
            for (int node = first; node != end; node = nextAgentOfType(group, node)) {
                int otherId = slotOf(node);
                SpritePool other = SpritePool.getSlot(otherId);
                int otherBox;
                if (other != actor && other.getCachedIndex(23) == -1 && (otherBox = other.getCachedIndex(18)) != -1) {
                    int otherWidth = getBoxWidth(otherBox);
                    int otherHeight = getBoxHeight(otherBox);
                    if (otherWidth > 0 && otherHeight > 0) {
                        int otherX = other.posX;
                        int otherY = other.posY;
                        int otherLeft = otherX - (otherWidth >> 1);
                        int otherMotion = other.getCachedIndex(4);
                        int otherVelX = 0;
                        int otherVelY = 0;
                        if (otherMotion != -1) {
                            otherVelX = getVelocityX(otherMotion);
                            otherVelY = getVelocityY(otherMotion);
                            int flipMode = getReverseFlag(otherMotion);
                            if (other.paintFlip && flipMode != 0) {
                                otherVelX = -otherVelX;
                            }
                        }
                        int time;
                        if ((time = sweepRects(left, y, boxWidth, boxHeight, otherLeft, otherY, otherWidth, otherHeight, velX, velY, otherVelX, otherVelY)) >= 0 && time < maxTime) {
                            hit = true;
                            postEventToSlot(otherId, 131);
                            postEventToSlot(actor.poolIndex, 130);
                            if (time > 0) {
                                if (Math.abs(velX - otherVelX) > Math.abs(velY - otherVelY)) {
                                    event = 133;
                                    if (otherMotion != -1) {
                                        SpritePool.lookup[otherMotion + 1] = 0;
                                    }
                                    other.posX = otherLeft + (otherWidth >> 1) + (otherVelX * time >> 10);
                                } else {
                                    event = 135;
                                    if (otherMotion != -1) {
                                        SpritePool.lookup[otherMotion + 2] = 0;
                                    }
                                    other.posY = otherY + (otherVelY * time >> 10);
                                }
                                if (0 < time) {
                                    pushTime = time;
                                }
                            } else {
                                event = 134;
                                if (otherMotion != -1) {
                                    SpritePool.lookup[otherMotion + 1] = 0;
                                    SpritePool.lookup[otherMotion + 2] = 0;
                                }
                            }
                            if (getPushTarget(component) == -1) {
                                SpritePool.lookup[component + 2] = otherId;
                            }
                            postEventToSlot(otherId, event);
                            break;
                        }
                    }
                }
            }
            if (hit) {
                SpritePool target = SpritePool.getSlot(getPushTarget(component));
                int targetX = target.posX;
                int targetY = target.posY;
                int centerX = left + (boxWidth >> 1);
                if (event != 134 && event != 133) {
                    if ((event == 134 || event == 135) && (velY >= 0 && y <= targetY || velY <= 0 && y >= targetY)) {
                        if (motion != -1) {
                            SpritePool.lookup[motion + 2] = 0;
                        }
                        if (velY < 0) {
                            y += 100;
                        } else if (velY > 0) {
                            y -= 100;
                        }
                        actor.posY = y + (velY * pushTime >> 10);
                    }
                } else if (velX >= 0 && centerX <= targetX || velX <= 0 && centerX >= targetX) {
                    if (motion != -1) {
                        SpritePool.lookup[motion + 1] = 0;
                    }
                    if (velX < 0) {
                        centerX += 100;
                    } else if (velX > 0) {
                        centerX -= 100;
                    }
                    actor.posX = centerX + (velX * pushTime >> 10);
                }
                postEventToSlot(actor.poolIndex, event);
            }
            return;
        }
    }

    private static int getPushGroup(int component) {
        return SpritePool.lookup[component + 1];
    }

    private static int getPushTarget(int component) {
        return SpritePool.lookup[component + 2];
    }

    // looks for a group member in front of the actor whose shape top is above it
    private static void updateGrab(SpritePool actor, int component) {
        boolean flipped = actor.paintFlip;
        int x = actor.posX;
        int y = actor.posY;
        int group = getGrabGroup(component);
        int state = getGrabState(component);
        boolean found = false;
        int target = getGrabTarget(component);
        int first = agentForType(group);
        int end = noAgent();
        for (int node = first; node != end; node = nextAgentOfType(group, node)) {
            int otherId = slotOf(node);
            SpritePool other = SpritePool.getSlot(otherId);
            int otherX = other.posX;
            int otherY = other.posY;
            boolean inFront = x < otherX && !flipped || x > otherX && flipped;
            if (inFront && Math.abs(x - otherX) < 6144) {
                if (target == otherId && state != 0) {
                    return;
                }
                int property;
                int shape;
                if ((property = other.getIndex(67)) != -1 && getAnimH(shape = spriteAnim(property)) > 0 && toWorldUnits(getAnimY(shape)) + otherY < y) {
                    found = true;
                    SpritePool.lookup[component + 3] = otherId;
                    if (state != 1) {
                        SpritePool.lookup[component + 2] = 1;
                        postEventToSlot(actor.poolIndex, 374);
                        postEventToSlot(otherId, 374);
                    }
                }
            } else if (target == otherId) {
                break;
            }
        }
        if (state != 2 && !found) {
            SpritePool.lookup[component + 2] = 2;
            int previous = getGrabTarget(component);
            SpritePool.lookup[component + 3] = -1;
            postEventToSlot(actor.poolIndex, 375);
            if (previous != -1) {
                postEventToSlot(previous, 375);
            }
        }
    }

    private static int getGrabGroup(int component) {
        return SpritePool.lookup[component + 1];
    }

    private static int getGrabState(int component) {
        return SpritePool.lookup[component + 2];
    }

    private static int getGrabTarget(int component) {
        return SpritePool.lookup[component + 3];
    }

    private static int getBoxWidth(int component) {
        return SpritePool.lookup[component + 1];
    }

    private static int getBoxHeight(int component) {
        return SpritePool.lookup[component + 2];
    }

    // scrolls the view to the player, leading in the direction of movement
    private static void followCamera(SpritePool actor, int component, int elapsed) {
        if (SpritePool.getSlot(cameraTarget) != actor) {
            return;
        }
        int motion = actor.getCachedIndex(4);
        int leadX = getCameraLeadX();
        int leadY = getCameraLeadY();
        boolean flipped = actor.paintFlip;
        int moveX = 0;
        int moveY = 0;
        if (motion != -1) {
            int velX = getVelocityX(motion);
            int velY = getVelocityY(motion);
            moveX = velX * tileScale >> 10;
            moveY = velY * tileScale >> 10;
            if (flipped && getReverseFlag(motion) == 1) {
                moveX = -moveX;
            }
        }
        if (flipped) {
            leadX = -leadX;
        }
        int shiftX = (moveX * getVelocityWeightX(component) >> 10) + (leadX * getLeadWeightX(component) >> 10);
        int shiftY = (moveY * getVelocityWeightY(component) >> 10) + (leadY * getLeadWeightY(component) >> 10);
        if (getSnapFlag(component) == 1) {
            cameraSnap = 1;
        }
        setCameraPos((actor.posX + toWorldUnits(shiftX)) * tileScale >> 10, (actor.posY + toWorldUnits(shiftY)) * tileScale >> 10, 0);
        cameraSnap = 0;
        setViewDirty(true);
    }

    private static int getLeadWeightX(int component) {
        return SpritePool.lookup[component + 1];
    }

    private static int getLeadWeightY(int component) {
        return SpritePool.lookup[component + 2];
    }

    private static int getVelocityWeightX(int component) {
        return SpritePool.lookup[component + 3];
    }

    private static int getVelocityWeightY(int component) {
        return SpritePool.lookup[component + 4];
    }

    private static int getSnapFlag(int component) {
        return SpritePool.lookup[component + 5];
    }

    private static int getRangeStart(int component) {
        return SpritePool.lookup[component + 1];
    }

    private static int getRangeEnd(int component) {
        return SpritePool.lookup[component + 2];
    }

    private static int getAreaX(int component) {
        return SpritePool.lookup[component + 1];
    }

    private static int getAreaY(int component) {
        return SpritePool.lookup[component + 2];
    }

    private static int getAreaWidth(int component) {
        return SpritePool.lookup[component + 3];
    }

    private static int getAreaHeight(int component) {
        return SpritePool.lookup[component + 4];
    }

    private static int getAreaLink(int component) {
        return SpritePool.lookup[component + 1];
    }
    // ---- front end, resources and sound ----

    /**
     * Sets how runLoop paces frames: 0 pads each frame to about 128 ms, any other mode sleeps a
     * fixed 100 ms after every frame.
     */
    private static void setPaintMode(int mode) {
        paintMode = mode;
    }

    /**
     * Sets the sound table: entry i is the sound resource id that playTrack(i) plays.
     */
    private static void setTrack(int[] soundIds) {
        trackSoundIds = soundIds;
    }

    // empties the resource cache, so cached texts and resource bytes are read again when needed
    private static void flushCache() {
        labelCache.clear();
    }

    // blanks the whole screen behind a dialog; the dialog's clip is restored afterwards
    private static void drawBackdrop(Graphics graphics) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        setClipToScreen(graphics);
        fillScreen(graphics, 0);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    // ---- components: hook, partner, headroom, gravity, tracking ----

    public static boolean enabled = true;
    public static int width;
    public static int height;
    public static boolean initialized;
    private static long lastTick;
    public static Thread loadThread;
    public static int state;
    public static int level;
    public static int selectedIndex = -1;
    public static int viewX;
    public static int viewY;
    public static int focusId = -1;
    public static int followId = -1;
    public static int scrollX;
    public static int limitX;
    public static int limitY;
    public static int shakeTime = 0;
    public static int timer;
    public static int bonus;
    public static int combo;
    public static int messageTime = 0;
    public static int difficulty;
    public static int speedFactor = 2;
    public static int pauseTime = 0;
    private static int tickBudget;
    public static int fadeStep;
    public static int soundVolume;
    public static int musicVolume;
    public static int vibration;
    public static final int spriteCapacity = SpritePool.capacity;

    private static int getDuration(int component) {
        return SpritePool.lookup[component + 2];
    }

    // Moves part of the remaining amount into the sprite's stat, in proportion to the elapsed time.
    private static void applyGradualChange(SpritePool sprite, int component, int elapsed, int type) {
        // Type 15 reads the change fields, other types read the timed fields. Both write the
        // leftover back into +1 and +2.
        int remaining = type == 15 ? getChangeTime(component) : getDuration(component);
        int amount = type == 15 ? getChangeAmount(component) : getAmount(component);
        int statComponent;
        if ((statComponent = sprite.getCachedIndex(14)) != -1) {
            int current = getGaugeValue(statComponent);
            // With no time left, the whole remaining amount is applied at once and component 15 is
            // removed.
            if (remaining <= 0) {
                sprite.releaseType(15);
            } else {
                int total = amount;
                // Integer division truncates, and the remainder stays in the stored amount, so
                // nothing is lost. Example: amount 100, elapsed 33, remaining 400 gives 8 now,
                // with 92 stored and 367 time left. amount * elapsed must fit in an int.
                amount = amount * elapsed / remaining;
                int left = remaining - elapsed;
                SpritePool.lookup[component + 1] = total - amount;
                SpritePool.lookup[component + 2] = left;
            }
            // The stat is lowered by the amount. onStatChanged receives the value from before the
            // change.
            SpritePool.lookup[statComponent + 1] = current - amount;
            reportHealthChange(sprite, statComponent, current);
        }
    }

    private static int getChangeAmount(int component) {
        return SpritePool.lookup[component + 1];
    }

    private static int getChangeTime(int component) {
        return SpritePool.lookup[component + 2];
    }

    private static int getAmount(int component) {
        return SpritePool.lookup[component + 1];
    }

    // Returns the id of the nearest sprite in the group that overlaps vertically, or -1.
    private static int findNearest(SpritePool sprite, int group, int excludeId) {
        int first = agentForType(group);
        int end = noAgent();
        int x = sprite.posX;
        int y = sprite.posY;
        int nearestId = -1;
        int nearestDistance = Integer.MAX_VALUE;
        int height = 0;
        int bounds;
        if ((bounds = sprite.getCachedIndex(18)) != -1) {
            height = getBoxHeight(bounds);
        }
        for (int node = first; node != end; node = nextAgentOfType(group, node)) {
            int id;
            SpritePool other;
            int dist;
            // Distance is computed only for other sprites. The strict comparison keeps the
            // earliest of equally near sprites.
            if ((other = SpritePool.getSlot(id = slotOf(node))) != sprite && (dist = distanceBetween(x, y, other.posX, other.posY)) < nearestDistance && id != excludeId) {
                int otherY = other.posY;
                int otherHeight = 1024;
                int otherBounds;
                if ((otherBounds = other.getCachedIndex(18)) != -1) {
                    otherHeight = getBoxHeight(otherBounds);
                }
                // Vertical overlap: either the other's bottom lies within this sprite's height, or
                // this sprite's bottom lies within the other's. A sprite without bounds has height
                // 0, another without bounds 1024. Sprites with component 23 are skipped.
                if ((otherY <= y && otherY >= y - height || y <= otherY && y >= otherY - otherHeight) && other.getCachedIndex(23) == -1) {
                    nearestDistance = dist;
                    nearestId = id;
                }
            }
        }
        return nearestId;
    }

    /**
     * Tracking fields: +1 group, +2 near range, +3 far range, +4 state, +5 nearest id or -1.
     */
    private static void updateTracking(SpritePool sprite, int component, int elapsed) {
        if (elapsed == 0) {
            return;
        }
        int nearestId = findNearest(sprite, getTrackGroup(component), -1);
        int x = sprite.posX;
        if (nearestId != getTrackTarget(component)) {
            // A new nearest sprite resets the state to 0, so the next entered state always plays
            // its animation.
            SpritePool.lookup[component + 4] = 0;
            SpritePool.lookup[component + 5] = nearestId;
        }
        // With no sprite in range, the state becomes 3, the same as a target beyond the far range.
        if (nearestId == -1) {
            if (getTrackState(component) != 3) {
                SpritePool.lookup[component + 4] = 3;
                postEvent(agentForSlot(sprite.poolIndex), 256);
            }
            return;
        }
        short id = sprite.poolIndex;
        int nearestX = SpritePool.getSlot(nearestId).posX;
        int nearRange = getNearRange(component);
        int farRange = getFarRange(component);
        int dx = nearestX - x;
        // dx is mirrored when flipped, so positive dx always means in front.
        if (sprite.paintFlip) {
            dx = -dx;
        }
        int trackState = getTrackState(component);
        boolean changed = false;
        // At most one state change happens per call, and an animation plays only on entering a
        // state. Between the near and far range the state is kept, except that 0 becomes 6.
        if (trackState != 1 && dx <= nearRange && dx >= 0) {
            SpritePool.lookup[component + 4] = 1;
            changed = true;
            postEvent(agentForSlot(id), 168);
        }
        if (trackState != 3 && !changed && dx > farRange) {
            SpritePool.lookup[component + 4] = 3;
            changed = true;
            postEvent(agentForSlot(id), 256);
        }
        if (trackState != 4 && !changed && (dx < 0 && dx >= -nearRange)) {
            SpritePool.lookup[component + 4] = 4;
            changed = true;
            postEvent(agentForSlot(id), 169);
        }
        if (trackState != 5 && !changed && dx < -farRange) {
            SpritePool.lookup[component + 4] = 5;
            changed = true;
            postEvent(agentForSlot(id), 257);
        }
        if (!changed && getTrackState(component) == 0) {
            SpritePool.lookup[component + 4] = 6;
        }
    }

    private static int getTrackGroup(int component) {
        return SpritePool.lookup[component + 1];
    }

    private static int getNearRange(int component) {
        return SpritePool.lookup[component + 2];
    }

    private static int getFarRange(int component) {
        return SpritePool.lookup[component + 3];
    }

    private static int getTrackState(int component) {
        return SpritePool.lookup[component + 4];
    }

    private static int getTrackTarget(int component) {
        return SpritePool.lookup[component + 5];
    }

    private static boolean isSpriteOnScreen(SpritePool sprite) {
        int boundsWidth = 0;
        int boundsHeight = 0;
        int x = sprite.posX;
        int y = sprite.posY;
        int bounds;
        if ((bounds = sprite.getCachedIndex(18)) != -1) {
            boundsWidth = getBoxWidth(bounds);
            boundsHeight = getBoxHeight(bounds);
        }
        // x is the horizontal centre and y the bottom edge of the box. Without bounds the test
        // uses a zero-size box at the point.
        return isRectOnScreen(x - (boundsWidth >> 1), y - boundsHeight, boundsWidth, boundsHeight);
    }

    private static int getFirstParam(int component) {
        return SpritePool.lookup[component + 1];
    }

    private static int getSecondParam(int component) {
        return SpritePool.lookup[component + 2];
    }

    private static int getThirdParam(int component) {
        return SpritePool.lookup[component + 3];
    }

    private static int getThirdSetting(int component) {
        return SpritePool.lookup[component + 3];
    }

    private static int getFirstSetting(int component) {
        return SpritePool.lookup[component + 1];
    }

    private static int getSecondSetting(int component) {
        return SpritePool.lookup[component + 2];
    }

    /**
     * Hook fields: +1 spawned type, +2 speed, +3 state, +4 hook sprite id or -1, +5 target. The
     * component is removed when effect 67 is missing.
     */
    private static void updateHook(SpritePool sprite, int component) {
        int hookState = getHookState(component);
        int hookId;
        SpritePool hook = (hookId = getHookSprite(component)) == -1 ? null : SpritePool.getSlot(hookId);
        int effect;
        if ((effect = sprite.getIndex(67)) != -1) {
            int anchor;
            int anchorX = getAnimX(anchor = spriteAnim(effect));
            int anchorY = getAnimY(anchor);
            int anchorWidth = getAnimW(anchor);
            int offsetX = toWorldUnits(anchorX);
            int offsetY = toWorldUnits(anchorY);
            int offsetWidth = toWorldUnits(anchorWidth);
            int startX = sprite.posX;
            int startY = sprite.posY;
            // The launch point is offset only when the looked-up width is positive. Flipped
            // sprites add the width to the x offset.
            if (offsetWidth > 0) {
                startX += sprite.paintFlip ? offsetX + offsetWidth : offsetX;
                startY += offsetY;
            }
            switch (hookState) {
                case 1:
                    {
                        int partner;
                        if ((partner = sprite.getCachedIndex(25)) != -1) {
                            int partnerState;
                            // Partner state 0 or 5 means nothing is held, so the hook is dropped.
                            // Otherwise the state and event follow the partner state: 1 and 2 give
                            // 2, 3 gives 3, 4 gives 4.
                            if ((partnerState = getPartnerState(partner)) != 5 && partnerState != 0) {
                                int partnerTarget = getPartnerTarget(partner);
                                SpritePool.lookup[component + 5] = partnerTarget;
                                SpritePool.lookup[component + 3] = 2;
                                short id = sprite.poolIndex;
                                if (partnerState == 2) {
                                    postEventToSlot(id, 150);
                                    break;
                                }
                                if (partnerState == 1) {
                                    postEventToSlot(id, 151);
                                    break;
                                }
                                if (partnerState == 3) {
                                    postEventToSlot(id, 149);
                                    SpritePool.lookup[component + 3] = 3;
                                    break;
                                }
                                postEventToSlot(id, 148);
                                SpritePool.lookup[component + 3] = 4;
                                break;
                            }
                            sprite.releaseType(26);
                            break;
                        }
                        sprite.releaseType(26);
                        break;
                    }
                case 2:
                case 3:
                case 4:
                    {
                        int partner;
                        // Component 25 is assumed present here; its index is used unchecked.
                        int partnerTarget = getPartnerTarget(partner = sprite.getCachedIndex(25));
                        SpritePool.lookup[component + 5] = partnerTarget;
                        int target = getHookTarget(component);
                        int partnerState = getPartnerState(partner);
                        int speedX = 0;
                        int speedY;
                        if (partnerState != 4) {
                            if (target == -1) {
                                sprite.releaseType(26);
                                return;
                            }
                            SpritePool targetSprite;
                            int targetX = (targetSprite = SpritePool.getSlot(target)).posX;
                            int targetY = targetSprite.posY;
                            int dx = targetX - startX;
                            int dy = targetY - startY;
                            int speed = getHookSpeed(component);
                            // Partner state 1 moves the sprite horizontally onto the target and
                            // launches straight up. State 2 aims at the target scaled to the hook
                            // speed. Any other state launches horizontally.
                            if (partnerState == 1) {
                                sprite.posX += dx;
                                startX += dx;
                                speedX = 0;
                                speedY = -speed;
                                int motion;
                                if ((motion = sprite.getCachedIndex(4)) != -1) {
                                    SpritePool.lookup[motion + 1] = 0;
                                }
                            } else if (partnerState == 2) {
                                int length = distance(dx, dy);
                                speedX = dx * speed / length;
                                speedY = dy * speed / length;
                            } else {
                                speedX = speed;
                                speedY = 0;
                            }
                        } else {
                            speedY = -getHookSpeed(component);
                            int motion;
                            if ((motion = sprite.getCachedIndex(4)) != -1) {
                                SpritePool.lookup[motion + 1] = 0;
                            }
                        }
                        // The hook sprite is spawned only once and its id kept in +4.
                        if (hookId == -1) {
                            hookId = (hook = SpritePool.acquire(getHookType(component), startX, startY)).poolIndex;
                            acquireAgent(hook);
                            SpritePool.lookup[component + 4] = hookId;
                        }
                        int hookMotion;
                        if ((hookMotion = hook.getCachedIndex(4)) != -1) {
                            SpritePool.lookup[hookMotion + 1] = speedX;
                            SpritePool.lookup[hookMotion + 2] = speedY;
                            if (partnerState == 1) {
                                SpritePool.lookup[component + 3] = 5;
                                int currentTarget = getPartnerTarget(partner);
                                SpritePool.lookup[component + 5] = currentTarget;
                                break;
                            }
                            if (partnerState == 2) {
                                SpritePool.lookup[component + 3] = 6;
                                int currentTarget = getPartnerTarget(partner);
                                SpritePool.lookup[component + 5] = currentTarget;
                                break;
                            }
                            if (partnerState == 4) {
                                SpritePool.lookup[component + 3] = 8;
                                int currentTarget = getPartnerTarget(partner);
                                SpritePool.lookup[component + 5] = currentTarget;
                                break;
                            }
                            SpritePool.lookup[component + 3] = 7;
                        }
                        break;
                    }
                case 5:
                case 6:
                case 7:
                    {
                        SpritePool targetSprite = SpritePool.getSlot(getHookTarget(component));
                        int hookY = hook.posY;
                        int targetX = targetSprite.posX;
                        int targetY = targetSprite.posY;
                        int targetHeight = 1024;
                        int bounds;
                        if ((bounds = targetSprite.getCachedIndex(18)) != -1) {
                            targetHeight = getBoxHeight(bounds);
                        }
                        // State 7 aims at the top of the target's bounds.
                        if (hookState == 7) {
                            targetY -= targetHeight;
                        }
                        // Smaller y is higher. The hook stops once it rises past the target; 5
                        // then moves to 11, 6 to 9, and 7 to 10, which keeps the hook's y.
                        if (hookY < targetY) {
                            if (hookState != 7) {
                                hook.posX = targetX;
                                hook.posY = targetY;
                                if (hookState != 6) {
                                    SpritePool.lookup[component + 3] = 11;
                                } else {
                                    SpritePool.lookup[component + 3] = 9;
                                }
                            } else {
                                hook.posX = targetX;
                                SpritePool.lookup[component + 3] = 10;
                            }
                            int hookMotion = hook.getCachedIndex(4);
                            SpritePool.lookup[hookMotion + 1] = 0;
                            SpritePool.lookup[hookMotion + 2] = 0;
                            postEvent(agentForSlot(sprite.poolIndex), 156);
                            postEvent(agentForSlot(hookId), 156);
                        }
                        break;
                    }
                // The hook target was copied from the partner component while it was in state 4,
                // so here it is a ledge y. It is compared with the hook's y directly, not looked
                // up as a sprite.
                case 8:
                    {
                        int target = getHookTarget(component);
                        if (hook.posY < target) {
                            hook.posY = target;
                            int hookMotion = hook.getCachedIndex(4);
                            SpritePool.lookup[hookMotion + 2] = 0;
                            sprite.posY -= 512;
                            int animator = agentForSlot(sprite.poolIndex);
                            SpritePool.lookup[component + 3] = 11;
                            postEvent(animator, 156);
                        }
                        break;
                    }
                case 10:
                case 11:
                    {
                        int hookY = hook.posY;
                        // The sprite moves down by the gap, so its launch point reaches the hook's
                        // y.
                        if (startY < hookY) {
                            sprite.posY += hookY - startY;
                            postEvent(agentForSlot(sprite.poolIndex), 155);
                        }
                        break;
                    }
                default:
                    break;
            }
            // Before a hook exists, the hook reference is null, so nothing is drawn.
            if (hookId == -1) {
                return;
            }
            int line;
            if ((line = hook.getIndex(61)) == -1) {
                return;
            }
            int hookX = hook.posX;
            int hookY = hook.posY;
            // The rope runs from the launch point to the hook and is rewritten every update.
            SpritePool.lookup[line + 5] = packRgb(50, 50, 50);
            SpritePool.lookup[line + 6] = 1;
            SpritePool.lookup[line + 1] = startX;
            SpritePool.lookup[line + 2] = startY;
            SpritePool.lookup[line + 3] = hookX;
            SpritePool.lookup[line + 4] = hookY;
            return;
        }
        sprite.releaseType(26);
    }

    private static int getHookType(int component) {
        return SpritePool.lookup[component + 1];
    }

    private static int getHookSpeed(int component) {
        return SpritePool.lookup[component + 2];
    }

    private static int getHookState(int component) {
        return SpritePool.lookup[component + 3];
    }

    private static int getHookSprite(int component) {
        return SpritePool.lookup[component + 4];
    }

    private static int getHookTarget(int component) {
        return SpritePool.lookup[component + 5];
    }

    /**
     * Partner fields: +1 group, +2 mode, +3 range, +4 state, +5 target. States 1 and 2 hold a
     * sprite id, state 4 holds a y, and state 5 means released with target -1.
     */
    private static void updatePartner(SpritePool sprite, int component) {
        int group;
        int first = agentForType(group = getPartnerGroup(component));
        int end = noAgent();
        int x = sprite.posX;
        int y = sprite.posY;
        int boundsHeight = 0;
        int bounds;
        if ((bounds = sprite.getCachedIndex(18)) != -1) {
            boundsHeight = getBoxHeight(bounds);
        }
        int partnerState = getPartnerState(component);
        for (int node = first; node != end; node = nextAgentOfType(group, node)) {
            int otherId;
            if ((otherId = slotOf(node)) != sprite.poolIndex) {
                boolean locked = false;
                // While already paired, only the current partner is checked.
                if (partnerState == 2 || partnerState == 1) {
                    otherId = getPartnerTarget(component);
                    locked = true;
                }
                SpritePool other;
                int otherX = (other = SpritePool.getSlot(otherId)).posX;
                int otherY = other.posY;
                boolean flipped = sprite.paintFlip;
                int dx = otherX - x;
                // The other sprite must be at or above this sprite's mid-height. Unflipped, dx
                // must be >= -1024; flipped, dx must be <= 1024.
                if (otherY <= y - (boundsHeight >> 1) && (dx >= -1024 || flipped) && (dx <= 1024 || !flipped)) {
                    if (Math.abs(dx) < 1024) {
                        // A close partner gives state 1 only if the 1024 box up to 1024 below it
                        // is clear. Otherwise the looser range test below may still give state 2.
                        if (!checkSlideY(x, y, 1024, 1024, otherY - 1024)) {
                            // Finding the current pair again returns without replaying the
                            // animation.
                            if (!locked) {
                                SpritePool.lookup[component + 4] = 1;
                                SpritePool.lookup[component + 5] = otherId;
                                postEvent(agentForSlot(sprite.poolIndex), 153);
                                postEvent(agentForSlot(otherId), 153);
                            }
                            return;
                        }
                        // A paired sprite whose partner fails a check breaks out of the loop. It
                        // then falls through to release instead of trying another sprite.
                        if (locked) {
                            break;
                        }
                    }
                    int range = getPartnerRange(component);
                    if (Math.abs(otherX - x) < range && Math.abs(otherY - y) < range) {
                        if (!locked) {
                            SpritePool.lookup[component + 4] = 2;
                            SpritePool.lookup[component + 5] = otherId;
                            postEvent(agentForSlot(sprite.poolIndex), 153);
                            postEvent(agentForSlot(otherId), 153);
                        }
                        return;
                    }
                    if (locked) {
                        break;
                    }
                } else if (locked) {
                    break;
                }
            }
        }
        int tracking = sprite.getCachedIndex(12);
        int trackedId;
        // Mode 0 pairs with the tracked sprite only if its type has flag 40 and the sprite is on
        // the side given by the flip. A freed tracked sprite (type -1) leaves the state untouched.
        if (getPartnerMode(component) == 0 && tracking != -1 && (trackedId = getTrackTarget(tracking)) != -1) {
            SpritePool tracked;
            short type;
            if ((type = (tracked = SpritePool.getSlot(trackedId)).typeId) == -1) {
                return;
            }
            if (isSubtype(type, 40)) {
                boolean flipped = sprite.paintFlip;
                int spriteX = sprite.posX;
                int trackedX = tracked.posX;
                if (flipped && spriteX > trackedX || !flipped && spriteX < trackedX) {
                    if (partnerState != 3) {
                        SpritePool.lookup[component + 4] = 3;
                        SpritePool.lookup[component + 5] = trackedId;
                        postEvent(agentForSlot(sprite.poolIndex), 154);
                    }
                    return;
                }
            }
        }
        if (getPartnerMode(component) == 1) {
            int aboveY = y - 4096;
            // The first test checks 4096 above. A blocker that close, or a sprite within 4096 of
            // the top, skips the probe and falls through to release.
            if (aboveY > 0 && !checkSlideY(x, aboveY, 512, 512, y - 1024)) {
                int step = 4096;
                boolean lastStep = false;
                // Probes upward at 4096, 8192, 12288 and finally 13312, where the step is clamped
                // and the loop ends. Each probe's y is clamped at 0.
                while (!lastStep) {
                    if (step == 13312) {
                        lastStep = true;
                    }
                    int checkY;
                    if ((checkY = y - step) < 0) {
                        checkY = 0;
                    }
                    if (checkSlideY(x, checkY, 512, 512, y - 1024)) {
                        if (partnerState != 4) {
                            int ledgeY = getHitY();
                            // In state 4, field +5 holds a y coordinate rather than a sprite id.
                            // Anything reading the partner target must check the state first.
                            SpritePool.lookup[component + 5] = ledgeY;
                            SpritePool.lookup[component + 4] = 4;
                            postEvent(agentForSlot(sprite.poolIndex), 153);
                        }
                        return;
                    }
                    if ((step += 4096) >= 13312) {
                        step = 13312;
                    }
                }
            }
        }
        if (partnerState != 5) {
            SpritePool.lookup[component + 4] = 5;
            postEvent(agentForSlot(sprite.poolIndex), 154);
            int partnerTarget;
            // Only a sprite id is notified here. In state 4 the target field holds a ledge y from
            // the ceiling probe, not an id, so no event is sent for it.
            if (partnerState != 4 && (partnerTarget = getPartnerTarget(component)) != -1) {
                postEventToSlot(partnerTarget, 154);
            }
            SpritePool.lookup[component + 5] = -1;
        }
    }

    private static int getPartnerGroup(int component) {
        return SpritePool.lookup[component + 1];
    }

    private static int getPartnerMode(int component) {
        return SpritePool.lookup[component + 2];
    }

    private static int getPartnerRange(int component) {
        return SpritePool.lookup[component + 3];
    }

    private static int getPartnerState(int component) {
        return SpritePool.lookup[component + 4];
    }

    private static int getPartnerTarget(int component) {
        return SpritePool.lookup[component + 5];
    }

    /**
     * Field +1 is 1 while a ceiling lies 4096 to 13312 above, else 0. Events are sent only when it
     * changes.
     */
    private static void updateHeadroom(SpritePool sprite, int component) {
        int x = sprite.posX;
        int y;
        int aboveY;
        // Same probe as the partner's mode 1. With no room above (y - 4096 <= 0), the stored state
        // is left unchanged. A blocker within 4096 counts as no ceiling and sends 480 if state was
        // 1.
        if ((aboveY = (y = sprite.posY) - 4096) > 0) {
            if (!checkSlideY(x, aboveY, 512, 512, y - 1024)) {
                int step = 4096;
                boolean lastStep = false;
                while (!lastStep) {
                    if (step == 13312) {
                        lastStep = true;
                    }
                    int checkY;
                    if ((checkY = y - step) < 0) {
                        checkY = 0;
                    }
                    if (checkSlideY(x, checkY, 512, 512, y - 1024)) {
                        if (getHeadroomState(component) == 0) {
                            postEventToSlot(sprite.poolIndex, 479);
                            SpritePool.lookup[component + 1] = 1;
                        }
                        return;
                    }
                    if ((step += 4096) >= 13312) {
                        step = 13312;
                    }
                }
            }
            if (getHeadroomState(component) == 1) {
                postEventToSlot(sprite.poolIndex, 480);
                SpritePool.lookup[component + 1] = 0;
            }
        }
    }

    private static int getHeadroomState(int component) {
        return SpritePool.lookup[component + 1];
    }

    /**
     * Speed at motion +2 is positive downward and capped at the max fall speed. Zero gravity or
     * missing bounds leave everything untouched.
     */
    private static void updateGravity(SpritePool sprite, int component, int elapsed) {
        if (elapsed == 0) {
            return;
        }
        // Elapsed time is scaled by 7/8; e.g. 64 becomes 56.
        int scaledTime = elapsed * 7 >> 3;
        int motion;
        // The motion component 4 must exist; its index is written below without a check.
        int speed = getVelocityY(motion = sprite.getCachedIndex(4));
        int gravity;
        if ((gravity = getGravity(component)) == 0) {
            return;
        }
        // Values are fixed point with 10 fractional bits. Gravity 2048 over a scaled time of 56
        // adds 112 to the speed.
        int acceleration = gravity * scaledTime >> 10;
        int maxSpeed = getMaxFallSpeed(component);
        int newSpeed;
        if ((newSpeed = speed + acceleration) > maxSpeed) {
            newSpeed = maxSpeed;
        }
        int bounds;
        if ((bounds = sprite.getCachedIndex(18)) == -1) {
            return;
        }
        int boundsWidth = getBoxWidth(bounds);
        int boundsHeight = getBoxHeight(bounds);
        int x = sprite.posX;
        int y;
        // The predicted y includes a bias of one pixel (1024 divided by the tile scale). When
        // moving down, the collision box starts 1024 higher, so the surface just below is found.
        int nextY = (y = sprite.posY) + (newSpeed * scaledTime >> 10) + 1024 / getTileScale();
        int checkY = y;
        short id = sprite.poolIndex;
        if (nextY > y) {
            checkY -= 1024;
        }
        if (checkSlideY(x, checkY, boundsWidth, boundsHeight, nextY)) {
            sprite.posY = getHitY();
            // A sprite already resting (stored fall speed 0) is only snapped onto the surface.
            // Landing resets and event 142 happen on first contact only.
            if (getFallSpeed(component) == 0) {
                return;
            }
            newSpeed = 0;
            sprite.posY = getHitY();
            SpritePool.lookup[motion + 2] = 0;
            SpritePool.lookup[component + 3] = 0;
            postEventToSlot(id, 142);
        } else {
            SpritePool.lookup[motion + 2] = newSpeed;
            SpritePool.lookup[component + 3] = newSpeed;
        }
        // Event 144 fires once, when vertical speed turns from non-positive to positive (y grows
        // downward).
        if (speed <= 0 && newSpeed > 0) {
            postEventToSlot(id, 144);
        }
        // Three quarters of the max fall speed; e.g. 1000 gives 750. Crossing it jumps straight to
        // the max speed.
        int threshold = (maxSpeed >> 1) + (maxSpeed >> 2);
        if (speed < threshold && newSpeed >= threshold) {
            SpritePool.lookup[motion + 2] = maxSpeed;
            postEventToSlot(id, 143);
        }
        if (speed < maxSpeed && newSpeed >= maxSpeed) {
            SpritePool.lookup[motion + 2] = maxSpeed;
            postEventToSlot(id, 145);
        }
    }

    private static int getGravity(int component) {
        return SpritePool.lookup[component + 1];
    }

    private static int getMaxFallSpeed(int component) {
        return SpritePool.lookup[component + 2];
    }

    private static int getFallSpeed(int component) {
        return SpritePool.lookup[component + 3];
    }
    // ---- components: health events, icons, hit reactions, followers ----

    public static int[] idTable = {1, 1, 3, 4, 7, 8, 9, 11, 12, 13, 15, 16, 17};
    private static int markX;
    private static int markY;
    private static int animCache;
    private static int segmentCache;
    private static int cooldownCache;
    private static int depthCache;
    public static int scoreBase;
    public static int bonusCount;
    public static int borderColor;

    // Reports a gauge event when the value crosses one of the percentage thresholds since the previous value.
    private static void reportHealthChange(SpritePool src, int slot, int previous) {
        int value = getGaugeValue(slot);
        int cap = getGaugeCap(slot);
        short ownerId = src.poolIndex;
        // Overfill is clamped to the cap before event 165 is reported.
        if (value >= cap) {
            SpritePool.lookup[slot + 1] = cap;
            postEventToSlot(ownerId, 165);
            return;
        }
        // An empty gauge is clamped to 0 with event 164 unless the invulnerable cheat is on. While
        // it is on, the leader's gauge is refilled to the cap silently, and other gauges are left
        // as they are.
        if (value <= 0) {
            if (!invulnerable) {
                SpritePool.lookup[slot + 1] = 0;
                postEventToSlot(ownerId, 164);
                return;
            }
            if (cameraAnchor == ownerId) {
                SpritePool.lookup[slot + 1] = cap;
                return;
            }
            return;
        }
        int percent = value * 100 / cap;
        int previousPercent = previous * 100 / cap;
        if (percent <= 90 && percent > 75 && (previousPercent > 90 || previousPercent <= 75)) {
            postEventToSlot(ownerId, 163);
            return;
        }
        if (percent <= 75 && percent > 66 && (previousPercent > 75 || previousPercent <= 66)) {
            postEventToSlot(ownerId, 162);
            return;
        }
        if (percent <= 66 && percent > 50 && (previousPercent > 66 || previousPercent <= 50)) {
            postEventToSlot(ownerId, 161);
            return;
        }
        if (percent <= 50 && percent > 33 && (previousPercent > 50 || previousPercent <= 33)) {
            postEventToSlot(ownerId, 160);
            return;
        }
        if (percent <= 33 && percent > 25 && (previousPercent > 33 || previousPercent <= 25)) {
            postEventToSlot(ownerId, 159);
            return;
        }
        if (percent <= 25 && percent > 10 && (previousPercent > 25 || previousPercent <= 10)) {
            postEventToSlot(ownerId, 158);
            return;
        }
        if (percent <= 10 && percent > 0 && previousPercent > 10) {
            postEventToSlot(ownerId, 157);
        }
    }

    private static int getGaugeValue(int slot) {
        return SpritePool.lookup[slot + 1];
    }

    private static int getGaugeCap(int slot) {
        return SpritePool.lookup[slot + 2];
    }

    private static int getPitCount(int slot) {
        return SpritePool.lookup[slot + 1];
    }

    private static int impactX(int slot) {
        return SpritePool.lookup[slot + 1];
    }

    private static int impactY(int slot) {
        return SpritePool.lookup[slot + 2];
    }

    private static void animateIcon(SpritePool src, int slot, int elapsed) {
        int componentSlot;
        if ((componentSlot = src.getIndex(65)) == -1) {
            return;
        }
        int animId;
        setAnimSequence(animId = iconAnim(componentSlot), elapsed);
        if (isAnimFinished(animId)) {
            SpritePool.lookup[slot + 1] = 0;
            setAnimFrame(animId, 0, 0, iconLoop(slot) == 1);
        }
    }

    private static int iconSequence(int slot) {
        return SpritePool.lookup[slot + 1];
    }

    private static int iconLoop(int slot) {
        return SpritePool.lookup[slot + 2];
    }

    private static void animateImage(SpritePool src, int slot, int elapsed) {
        int componentSlot;
        if ((componentSlot = src.getIndex(63)) == -1) {
            return;
        }
        int animId;
        setAnimSequence(animId = imageAnim(componentSlot), elapsed);
        if (isAnimFinished(animId)) {
            setAnimFrame(animId, 0, 0, imageLoop(slot) == 1);
        }
    }

    private static int imageMode(int slot) {
        return SpritePool.lookup[slot + 1];
    }

    private static int imageLoop(int slot) {
        return SpritePool.lookup[slot + 2];
    }

    private static int getHitPoints(int slot) {
        return SpritePool.lookup[slot + 1];
    }

    private static int getRankIndex(int slot) {
        return SpritePool.lookup[slot + 2];
    }

    private static int getDataIndexA(int slot) {
        return SpritePool.lookup[slot + 1];
    }

    private static int getDataIndexB(int slot) {
        return SpritePool.lookup[slot + 1];
    }

    private static void updateWaveBar(SpritePool src) {
        int bar = src.getIndex(66);
        int wave;
        if ((wave = src.getCachedIndex(47)) != -1) {
            int rect;
            if ((rect = src.getIndex(71)) != -1) {
                SpritePool.lookup[rect + 3] = toWorldUnits(getViewWidth());
                SpritePool.lookup[rect + 4] = toWorldUnits(getViewHeight());
            }
            int size;
            // A zero speed returns before the division below. The view size has already been
            // written either way.
            if ((size = waveSize(wave)) == 0) {
                return;
            }
            int remaining;
            // A target of 1 shows component 66 instead of configuring it.
            if ((remaining = waveRemaining(wave)) == 1) {
                src.disableType(66);
                return;
            }
            // The component is centred horizontally at a quarter of the view width with half that
            // as width. For example, width 240 gives x 60 and width 120.
            int halfWidth = getViewWidth() >> 1;
            if (bar != -1) {
                SpritePool.lookup[bar + 1] = halfWidth - (halfWidth >> 1);
                SpritePool.lookup[bar + 2] = getViewHeight() >> 1;
                SpritePool.lookup[bar + 3] = halfWidth;
                SpritePool.lookup[bar + 4] = 2;
                SpritePool.lookup[bar + 9] = packRgb(100, 100, 150);
                SpritePool.lookup[bar + 8] = packRgb(50, 50, 75);
                // With speed 4 and target 2 the weight is 4 × 100 / 4 = 100, shifted into 10-bit
                // fixed point (102400). A larger target lowers it.
                SpritePool.lookup[bar + 7] = (size - remaining + 2) * 100 / size << 10;
            }
        }
    }

    private static int waveSize(int slot) {
        return SpritePool.lookup[slot + 1];
    }

    private static int waveRemaining(int slot) {
        return SpritePool.lookup[slot + 2];
    }

    private static int getDriveMode(int slot) {
        return SpritePool.lookup[slot + 3];
    }

    private static void applyVelocity(SpritePool src, int slot, int dt) {
        if (dt == 0) {
            return;
        }
        int velocityX = getVelocityX(slot);
        int velocityY = getVelocityY(slot);
        // Velocities are 10-bit fixed point per time unit. For example, 2048 × dt 3 >> 10 moves 6
        // units.
        int dx = velocityX * dt >> 10;
        int dy = velocityY * dt >> 10;
        // The reverse flag mirrors horizontal motion only for entities painted flipped.
        if (getReverseFlag(slot) != 0 && src.paintFlip) {
            dx = -dx;
        }
        int x = src.posX;
        int y = src.posY;
        int newX = x + dx;
        int newY = y + dy;
        int groundSlot;
        // The slide test runs only when the ground value is zero and there is horizontal motion.
        // On a hit, X velocity is zeroed, X snaps to the hit point and event 132 is raised.
        // Vertical motion is never checked here.
        if ((groundSlot = src.getCachedIndex(6)) != -1 && SpritePool.lookup[groundSlot] == 0 && dx != 0) {
            int sizeSlot;
            int width = 0;
            int height = 0;
            if ((sizeSlot = src.getCachedIndex(18)) != -1) {
                width = getBoxWidth(sizeSlot);
                height = getBoxHeight(sizeSlot);
            }
            if (checkSlideX(x, y, width, height, newX)) {
                SpritePool.lookup[slot + 1] = 0;
                newX = getHitX();
                postEventToSlot(src.poolIndex, 132);
            }
        }
        src.posX = newX;
        src.posY = newY;
    }

    private static int getVelocityX(int slot) {
        return SpritePool.lookup[slot + 1];
    }

    private static int getVelocityY(int slot) {
        return SpritePool.lookup[slot + 2];
    }

    private static int getReverseFlag(int slot) {
        return SpritePool.lookup[slot + 3];
    }

    private static void checkFlanked(SpritePool src, int slot) {
        // The second search excludes the first result, so two distinct nearest vehicles are
        // needed. With fewer, the state drops to 2.
        int nearestId = findNearest(src, flankGroup(slot), -1);
        int secondId = -1;
        int state = flankState(slot);
        if (nearestId == -1) {
            secondId = -1;
        } else {
            secondId = findNearest(src, flankGroup(slot), nearestId);
        }
        if (secondId == -1) {
            if (state != 2) {
                SpritePool.lookup[slot + 3] = 2;
                postEventToSlot(src.poolIndex, 349);
                return;
            }
            return;
        }
        int x = src.posX;
        boolean flipX = src.paintFlip;
        SpritePool second = SpritePool.getSlot(secondId);
        SpritePool first = SpritePool.getSlot(nearestId);
        int secondX = second.posX;
        int firstX = first.posX;
        int secondBehind = 0;
        int firstBehind = 0;
        int range = 0;
        int close = 0;
        if ((flipX && secondX > x) || (!flipX && secondX < x)) {
            secondBehind = 1;
        }
        if ((flipX && firstX > x) || (!flipX && firstX < x)) {
            firstBehind = 1;
        }
        // The state is "close" (1) only when at least one of the two is ahead in the facing
        // direction and both lie within the range. Events 348 and 349 are sent only when the state
        // changes.
        if (secondBehind == 1 || firstBehind == 1) {
            range = flankRange(slot);
            if (Math.abs(secondX - x) >= range || Math.abs(firstX - x) >= range) {
                close = 0;
            } else {
                close = 1;
            }
        }
        if (close == 1) {
            if (state != 1) {
                SpritePool.lookup[slot + 3] = 1;
                postEventToSlot(src.poolIndex, 348);
                return;
            }
            return;
        }
        if (state != 2) {
            SpritePool.lookup[slot + 3] = 2;
            postEventToSlot(src.poolIndex, 349);
        }
    }

    private static int flankGroup(int slot) {
        return SpritePool.lookup[slot + 1];
    }

    private static int flankRange(int slot) {
        return SpritePool.lookup[slot + 2];
    }

    private static int flankState(int slot) {
        return SpritePool.lookup[slot + 3];
    }

    private static int getSectorA(int slot) {
        return SpritePool.lookup[slot + 1];
    }

    private static int getSectorB(int slot) {
        return SpritePool.lookup[slot + 2];
    }

    private static int getLapA(int slot) {
        return SpritePool.lookup[slot + 1];
    }

    private static int getLapB(int slot) {
        return SpritePool.lookup[slot + 2];
    }

    private static int getLapC(int slot) {
        return SpritePool.lookup[slot + 1];
    }

    private static void reportRelativeFacing(SpritePool src, int slot) {
        int sourceKind = facingSourceKind(slot);
        int sourceSlot = src.getCachedIndex(sourceKind);
        int otherId = -1;
        if (sourceSlot != -1) {
            switch (sourceKind) {
                case 5:
                    otherId = getPushTarget(sourceSlot);
                    break;
                case 8:
                case 57:
                    if (sourceKind == 57) {
                        // For key 57 the target comes from component 8's data, not from the slot
                        // found for 57.
                        otherId = hitTarget(src.getCachedIndex(8));
                    } else {
                        otherId = hitTarget(sourceSlot);
                    }
                    break;
                case 12:
                    otherId = getTrackTarget(sourceSlot);
                    break;
            }
        }
        // Component 32 is released before any early return, so it is cleared whether or not a
        // steering pair is formed.
        src.releaseType(32);
        if (otherId == -1) {
            return;
        }
        if (agentForSlot(otherId) == -1) {
            return;
        }
        SpritePool other = SpritePool.getSlot(otherId);
        // A partner holding component 23 is left alone.
        if (other.getCachedIndex(23) != -1) {
            return;
        }
        boolean flipX = src.paintFlip;
        boolean otherFlipX = other.paintFlip;
        int x = src.posX;
        int ox = other.posX;
        int ownTurn = 0;
        int otherTurn = 0;
        // The turn pair (136 or 137) depends on which side the partner is on and on both facings.
        // Each side's follow-up is derived from the other side's turn: 139 when that turn is 137,
        // otherwise 138. Both entities get their turn and then their follow-up.
        if (flipX) {
            if (!otherFlipX) {
                if (0 < ox - x) {
                    ownTurn = 136;
                    otherTurn = 136;
                } else {
                    ownTurn = 137;
                    otherTurn = 137;
                }
            } else if (0 < ox - x) {
                ownTurn = 136;
                otherTurn = 137;
            } else {
                ownTurn = 137;
                otherTurn = 136;
            }
        } else if (otherFlipX) {
            if (x < ox) {
                ownTurn = 137;
                otherTurn = 137;
            } else {
                ownTurn = 136;
                otherTurn = 136;
            }
        } else {
            if (x < ox) {
                ownTurn = 137;
                otherTurn = 136;
            } else {
                ownTurn = 136;
                otherTurn = 137;
            }
        }
        int ownFollowUp = otherTurn == 137 ? 139 : 138;
        int otherFollowUp = ownTurn == 137 ? 139 : 138;
        postEventToSlot(src.poolIndex, ownTurn);
        postEventToSlot(src.poolIndex, ownFollowUp);
        postEventToSlot(otherId, otherTurn);
        postEventToSlot(otherId, otherFollowUp);
    }

    private static int facingSourceKind(int slot) {
        return SpritePool.lookup[slot + 1];
    }

    private static void scrollTextPanel(SpritePool src, int slot) {
        int panel;
        if ((panel = src.getIndex(62)) != -1) {
            int textId = panelTextId(panel), boxWidth = panelBoxWidth(panel), boxHeight = panelBoxHeight(panel);
            int firstLine = scrollFirstLine(slot);
            // The text is wrapped again only when the panel's text id changed. The end test
            // compares the visible line count plus firstLine against the wrapped line count.
            if (currentTextId != textId) {
                loadSegment(textId, boxWidth, boxHeight);
            }
            boolean end = visibleLineCount + firstLine >= wrappedText[1].length;
            // The offset is applied only when there is room ahead or the offset moves back.
            if (!end || scrollLines(slot) < 0) {
                firstLine += scrollLines(slot);
                short ownerId = src.poolIndex;
                // A negative result returns here, before component 51 is marked visible, and
                // leaves both stored bases unchanged.
                if (firstLine < 0) {
                    return;
                }
                if (currentTextId != textId) {
                    loadSegment(textId, boxWidth, boxHeight);
                }
                end = visibleLineCount + firstLine >= wrappedText[1].length;
                if (!end) {
                    postEventToSlot(ownerId, 533);
                }
                // The new firstLine is mirrored into the text panel and this slot. Events 533
                // (still inside), 532 (firstLine 0) and 526 (reached the end) can fire together in that
                // order.
                SpritePool.lookup[panel + 9] = firstLine;
                SpritePool.lookup[slot + 2] = firstLine;
                if (firstLine == 0) {
                    postEventToSlot(ownerId, 532);
                }
                if (end) {
                    postEventToSlot(ownerId, 526);
                }
            }
        }
        src.disableComponent(51);
    }

    private static int scrollLines(int slot) {
        return SpritePool.lookup[slot + 1];
    }

    private static int scrollFirstLine(int slot) {
        return SpritePool.lookup[slot + 2];
    }

    private static int getTrailA(int slot) {
        return SpritePool.lookup[slot + 1];
    }

    private static int getTrailB(int slot) {
        return SpritePool.lookup[slot + 2];
    }

    private static int getTrailC(int slot) {
        return SpritePool.lookup[slot + 1];
    }

    private static int hitTarget(int slot) {
        return SpritePool.lookup[slot + 2];
    }

    private static void followLeader(SpritePool src, int slot) {
        int animSlot;
        if ((animSlot = src.getIndex(67)) == -1) {
            return;
        }
        int animId;
        int hitX = getAnimCollideX(animId = spriteAnim(animSlot));
        int hitY = getAnimCollideY(animId);
        int leaderIndex = getFollowIndex(slot);
        // Component 22 is released before the hit checks, so it is dropped even when no placement
        // happens.
        src.releaseType(22);
        if (hitX == 0 || hitY == 0) {
            return;
        }
        int leaderID = slotOf(agentForType(leaderIndex));
        SpritePool leader = SpritePool.getSlot(leaderID);
        int leaderAnimSlot = leader.getIndex(67);
        if (leaderAnimSlot == -1) {
            return;
        }
        int leaderAttackX = getAnimAttackX(spriteAnim(leaderAnimSlot));
        if (leaderAttackX == 0) {
            return;
        }
        int attackOffset = toWorldUnits(leaderAttackX);
        int hitOffset = toWorldUnits(hitX);
        int leaderX = leader.posX;
        // The difference term is always zero because leaderX was just read from the same position.
        // The follower therefore lands at leaderX − hit + attack, which lines its hit point up
        // with the leader's attack point. For example, leader 1000, attack 30 and hit 10 give
        // 1020.
        int reach = hitOffset + (leader.posX - leaderX);
        int currentLeaderX = leader.posX;
        src.posX = currentLeaderX - (reach - attackOffset);
        postEvent(agentForSlot(leaderID), 146);
    }

    private static int getFollowIndex(int slot) {
        return SpritePool.lookup[slot + 1];
    }

    private static void updateSpinAnimation(SpritePool src) {
        int rotation;
        if ((rotation = src.getCachedIndex(3)) == -1) {
            return;
        }
        int angle = initialAngle(rotation);
        // full turn in 10-bit fixed point
        int fullTurn = 360 << 10;
        int animSlot;
        if ((animSlot = src.getIndex(67)) == -1) {
            return;
        }
        int animId;
        int trackLength = getAnimSegmentCount(animId = spriteAnim(animSlot));
        // Each call advances the phase by half a frame's worth, so one full cycle takes 2 × track
        // length calls. The phase wraps after passing a full turn. For example, with length 8 the
        // step is 368640/16 = 23040, and the frame is 8 × phase / 368640. The track length must be
        // positive or the division fails.
        if ((angle += fullTurn / (trackLength << 1)) > fullTurn) {
            angle -= fullTurn;
        }
        SpritePool.lookup[rotation + 1] = angle;
        int frame = trackLength * angle / fullTurn;
        TileLayer stage = getAnimLayer(animId);
        stage.setAnimationStep(frame);
    }

    private static int getCameraA(int slot) {
        return SpritePool.lookup[slot + 1];
    }

    private static int getCameraB(int slot) {
        return SpritePool.lookup[slot + 1];
    }

    private static int getCameraC(int slot) {
        return SpritePool.lookup[slot + 2];
    }

    // Angles are degrees in 10-bit fixed point.
    private static void updateSwing(SpritePool src, int slot, int dt) {
        int mode;
        switch (mode = swingMode(slot)) {
            case 1: {
                int linkSlot;
                if ((linkSlot = src.getCachedIndex(26)) == -1) {
                    return;
                }
                int hookId = getHookSprite(linkSlot);
                SpritePool hook = SpritePool.getSlot(hookId);
                int hookX = hook.posX;
                int targetY = hook.posY;
                int srcX = src.posX;
                int srcY = src.posY;
                boolean flipX = src.paintFlip;
                int distance = Math.abs(hookX - srcX) + Math.abs(srcY - targetY);
                // This cheap Manhattan check comes first. When the target is more than 10<<12
                // away, the chase is abandoned with event 271 and component 27 is released.
                if (distance > (10 << 12)) {
                    postEventToSlot(src.poolIndex, 271);
                    src.releaseType(27);
                    return;
                }
                distance = distanceBetween(srcX, srcY, hookX, targetY);
                SpritePool.lookup[slot + 5] = distance;
                // The ratio is the horizontal share of the exact distance in 10-bit fixed point.
                // It is turned into a heading, and slot+4 starts at 270° minus that heading.
                int deltaX = hookX - srcX << 10;
                int ratio = distance != 0 ? deltaX / distance : 0;
                int heading = arcSinFixed(ratio);
                int goalAngle = swingGoal(slot) << 10;
                int rate = swingRate(slot) << 10;
                int fl;
                // When flipped, both the rate and the goal are mirrored: the goal becomes 360° − B
                // instead of B + 180°. Slot+6 is cleared and mode 2 begins.
                if (flipX) {
                    rate = -rate;
                    fl = (360 << 10) - goalAngle;
                } else {
                    fl = goalAngle + (180 << 10);
                }
                SpritePool.lookup[slot + 2] = fl;
                SpritePool.lookup[slot + 1] = rate;
                SpritePool.lookup[slot + 4] = (270 << 10) - heading;
                SpritePool.lookup[slot + 6] = 0;
                SpritePool.lookup[slot + 3] = 2;
                return;
            }
            case 2:
            case 3: {
                int linkSlot;
                if ((linkSlot = src.getCachedIndex(26)) == -1) {
                    postEventToSlot(src.poolIndex, 271);
                    src.releaseType(27);
                    return;
                }
                int angle = swingAngle(slot);
                int radius = swingRadius(slot);
                int chaseMode = swingRate(slot);
                int speed = swingSpeed(slot);
                int goal = swingGoal(slot);
                int oldStep = speed;
                int step;
                if (mode == 3) {
                    // In mode 3 the step is pulled toward 270° in proportion to the angular gap
                    // times dt, so the motion swings like a pendulum. For example, at 300° with dt
                    // 1024 the gap is 30<<10 and the step changes by 30<<10.
                    int rest = 270 << 10;
                    int gap = Math.abs(rest - angle);
                    int decel = gap * dt >> 10;
                    if (chaseMode > 0) {
                        if (angle - rest >= 0) {
                            step = speed - decel;
                        } else {
                            step = speed + decel;
                        }
                    } else if (angle - rest > 0) {
                        step = speed - decel;
                    } else {
                        step = speed + decel;
                    }
                    SpritePool.lookup[slot + 6] = step;
                } else {
                    step = chaseMode;
                    oldStep = chaseMode;
                }
                int startAngle = angle;
                // The angle is kept between 190° and 350°.
                int newAngle = clampInt(angle + ((step * dt) >> 10), 190 << 10, 350 << 10);
                int lowMark = 240 << 10;
                int highMark = 300 << 10;
                int sound = -1;
                boolean driving = false;
                boolean wasDriving = false;
                if (chaseMode > 0 && step > 0) {
                    driving = true;
                } else if (chaseMode < 0 && step < 0) {
                    driving = true;
                } else {
                    driving = false;
                }
                if (chaseMode > 0 && oldStep > 0) {
                    wasDriving = true;
                } else if (chaseMode < 0 && oldStep < 0) {
                    wasDriving = true;
                } else {
                    wasDriving = false;
                }
                int endAngle = newAngle;
                // Negating both angles and swapping the marks lets one set of "crossed upward"
                // tests serve both directions. With a negative rate the marks become -300° and
                // -240°.
                if (chaseMode < 0) {
                    startAngle = -startAngle;
                    endAngle = -endAngle;
                    int temp = -highMark;
                    highMark = -lowMark;
                    lowMark = temp;
                }
                // Driving means the step agrees in sign with the configured rate. Sounds 274 and
                // 272 fire when the angle crosses 240° and 300° going forward, and 273 fires when
                // driving starts. Sounds 268, 270 and 269 are the backward mirrors. In mode 2 the
                // old step equals the rate, so only the crossing sounds can fire.
                if (driving) {
                    if (startAngle <= lowMark && endAngle > lowMark) {
                        sound = 274;
                    } else if (startAngle <= highMark && endAngle > highMark) {
                        sound = 272;
                    } else if (!wasDriving) {
                        sound = 273;
                    } else {
                        sound = -1;
                    }
                } else if (startAngle >= lowMark && endAngle < lowMark) {
                    sound = 268;
                } else if (startAngle >= highMark && endAngle < highMark) {
                    sound = 270;
                } else if (wasDriving) {
                    sound = 269;
                } else {
                    sound = -1;
                }
                if (sound != -1) {
                    postEventToSlot(src.poolIndex, sound);
                }
                int driveKey = getHookSprite(linkSlot);
                SpritePool driveAgent = SpritePool.getSlot(driveKey);
                int targX = driveAgent.posX;
                int targY = driveAgent.posY;
                int sine = sinDegrees(newAngle);
                int cosValue = cosDegrees(newAngle);
                int driveTarget = (cosValue * radius >> 10);
                int offsetY = (sine * radius >> 10);
                int newX = targX + driveTarget;
                // Y is subtracted because the offset is taken on a circle around the target. The
                // result is target + (cos·r, −sin·r), with sine and cosine in 10-bit fixed point.
                int newY = targY - offsetY;
                int velocitySlot;
                if ((velocitySlot = src.getCachedIndex(4)) != -1) {
                    int velocityY = getVelocityY(velocitySlot);
                    if (velocityY < 0) {
                        // The radius only shrinks here, by the upward (negative) Y velocity times
                        // dt. It is stored for the next call, so this frame's position still uses
                        // the old radius.
                        radius += velocityY * dt >> 10;
                    }
                    SpritePool.lookup[slot + 5] = radius;
                }
                src.posX = newX;
                src.posY = newY;
                SpritePool.lookup[slot + 4] = newAngle;
                if (mode == 2 && ((chaseMode < 0 && newAngle <= goal) || (chaseMode > 0 && newAngle > goal))) {
                    SpritePool.lookup[slot + 3] = 3;
                    if (velocitySlot != -1) {
                        SpritePool.lookup[slot + 6] = chaseMode >> 1;
                    }
                    postEventToSlot(src.poolIndex, 271);
                    return;
                }
                return;
            }
        }
    }

    private static int swingRate(int slot) {
        return SpritePool.lookup[slot + 1];
    }

    private static int swingGoal(int slot) {
        return SpritePool.lookup[slot + 2];
    }

    private static int swingMode(int slot) {
        return SpritePool.lookup[slot + 3];
    }

    private static int swingAngle(int slot) {
        return SpritePool.lookup[slot + 4];
    }

    private static int swingRadius(int slot) {
        return SpritePool.lookup[slot + 5];
    }

    private static int swingSpeed(int slot) {
        return SpritePool.lookup[slot + 6];
    }

    private static int getDamageA(int slot) {
        return SpritePool.lookup[slot + 1];
    }

    private static int getDamageB(int slot) {
        return SpritePool.lookup[slot + 2];
    }

    private static int getDamageC(int slot) {
        return SpritePool.lookup[slot + 3];
    }

    private static int getDamageD(int slot) {
        return SpritePool.lookup[slot + 4];
    }

    private static int getDamageE(int slot) {
        return SpritePool.lookup[slot + 5];
    }
    // ---- components: text scrolling, spawning, entity drawing ----

    public static int visibleTiles;
    public static short[] shortValues;
    public static int flashTimer = 0;
    public static int[] trackCache;
    private static String[] messages;
    private static int homeGoalY;
    private static int centerY;
    private static int drawX;
    public static int shapeId;
    private static int highestEffectMode;
    private static int segmentLength;
    private static int rowOffset;
    private static int columnOffset;
    public static int sessionTicks = 0;
    private static int barWidth;
    private static int barHeight;

    // Value kinds of the fields read by the accessors with the same number.
    public static final int FIELD01_KIND = SpritePool.KIND_PLAIN;
    public static final int FIELD02_KIND = SpritePool.KIND_PLAIN;
    public static final int FIELD03_KIND = SpritePool.KIND_LINK;
    public static final int FIELD04_KIND = SpritePool.KIND_LINK;
    public static final int FIELD05_KIND = SpritePool.KIND_LINK;
    public static final int FIELD06_KIND = SpritePool.KIND_PLAIN;
    public static final int FIELD07_KIND = SpritePool.KIND_PLAIN;
    public static final int FIELD08_KIND = SpritePool.KIND_PLAIN;
    public static final int FIELD09_KIND = SpritePool.KIND_PLAIN;
    public static final int FIELD10_KIND = SpritePool.KIND_SIGNED;
    public static final int FIELD11_KIND = SpritePool.KIND_PLAIN;
    public static final int FIELD12_KIND = SpritePool.KIND_PLAIN;
    public static final int FIELD13_KIND = SpritePool.KIND_COLOR;
    public static final int FIELD14_KIND = SpritePool.KIND_PLAIN;
    public static final int FIELD15_KIND = SpritePool.KIND_PLAIN;
    public static final int FIELD16_KIND = SpritePool.KIND_PLAIN;
    public static final int FIELD17_KIND = SpritePool.KIND_PLAIN;
    public static final int FIELD18_KIND = SpritePool.KIND_PLAIN;
    public static final int FIELD19_KIND = SpritePool.KIND_PLAIN;
    public static final int FIELD20_KIND = SpritePool.KIND_PLAIN;
    public static final int FIELD21_KIND = SpritePool.KIND_PLAIN;

    private static void advanceTextPage(SpritePool e, int callerIdx) {
        int panel;
        if ((panel = e.getIndex(62)) == -1)
            return;
        int step = pageStep(callerIdx);
        if (step <= 0)
            return;
        int firstLine = panelFirstLine(panel);
        int textId = panelTextId(panel);
        int boxWidth = panelBoxWidth(panel);
        int boxHeight = panelBoxHeight(panel);
        if (currentTextId != textId) {
            loadSegment(textId, boxWidth, boxHeight);
        }
        // Checks the first line stored by the previous call before advancing. If the last page
        // is already shown, the page count is left unchanged.
        if (visibleLineCount + firstLine >= wrappedText[1].length)
            return;
        int page = currentPage(callerIdx);
        int newPage = page + step;
        // Slot +3 is the one currentPage reads, so the page count grows by step on each
        // call.
        SpritePool.lookup[callerIdx + 3] = newPage;
        // The integer division runs first. A box lower than one line gives 0 lines per page and
        // pins the first line at 0. Example: box height 40, font 16, page 5 gives 5 * 2 = 10.
        int newFirstLine = (newPage * (boxHeight / getFontHeight()));
        boolean outOfBounds = visibleLineCount + newFirstLine >= wrappedText[1].length;
        // Stored in slot +9, which panelFirstLine reads, so the next call checks this value as
        // firstLine. It is stored even when it is out of bounds.
        SpritePool.lookup[panel + 9] = newFirstLine;
        if (outOfBounds) {
            postEventToSlot(e.poolIndex, 526);
        }
    }

    private static int pageStep(int slot) {
        // Accessors read at fixed offsets from the start of a component's record in
        // SpritePool.lookup. Offset 0 is never read here.
        return SpritePool.lookup[slot + 1];
    }

    private static int currentPage(int slot) {
        return SpritePool.lookup[slot + 3];
    }

    private static int readField03(int slot) {
        return SpritePool.lookup[slot + 1];
    }

    private static int readField04(int slot) {
        return SpritePool.lookup[slot + 1];
    }

    private static int readField05(int slot) {
        return SpritePool.lookup[slot + 2];
    }

    private static int readField06(int slot) {
        return SpritePool.lookup[slot + 1];
    }

    private static int lastSpawnedId(int slot) {
        return SpritePool.lookup[slot + 1];
    }

    private static void chooseNeighbor(int callerIdx, boolean forward, boolean allowFallback) {
        int currentId = linkedEntity(callerIdx);
        int group = linkGroup(callerIdx);
        int head = agentForType(group);
        int next = noAgent();
        int candidate = -1;
        int followingSameNode = head;

        // Walks the node chain from head until noAgent(), stepping with nextAgentOfType.
        // candidate trails one node behind the match.
        for (int node = head; node != next; node = nextAgentOfType(group, node)) {
            if (slotOf(node) == currentId) {
                followingSameNode = nextAgentOfType(group, node);
                break;
            }
            candidate = node;
        }

        // forward takes the node after currentId. Otherwise it takes the node before it. If
        // currentId is absent, forward keeps head and the other choice ends on the last node.
        int selected = forward ? followingSameNode : candidate;
        // When the match is the first node there is no predecessor, so the fallback wraps to the
        // last node.
        if (allowFallback && selected == -1) {
            if (forward) {
                selected = head;
            } else {
                int last = -1;
                for (int node = head; node != next; node = nextAgentOfType(group, node)) {
                    last = node;
                }
                selected = last;
            }
        }

        // Written to slot +3, the slot linkedEntity reads, so the chosen node's data becomes the
        // next currentId.
        SpritePool.lookup[callerIdx + 3] = slotOf(selected);
    }

    private static int linkGroup(int slot) {
        return SpritePool.lookup[slot + 1];
    }

    private static int linkedEntity(int slot) {
        return SpritePool.lookup[slot + 3];
    }

    private static void applyOffset(SpritePool le, int callerIdx, short[] script) {
        // Script layout from callerIdx: target index, X offset, Y offset.
        short group = script[callerIdx];
        callerIdx++;
        short offsetX = script[callerIdx];
        callerIdx++;
        short offsetY = script[callerIdx];
        int nearestId;
        if ((nearestId = findNearest(le, group, -1)) == -1)
            return;
        SpritePool target = SpritePool.getSlot(nearestId);
        // -32767 leaves the coordinate unchanged
        if (offsetX != -32767) {
            // The X offset is negated for a flipped sprite, so it stays on the sprite's facing
            // side.
            le.posX = target.posX + (le.paintFlip ? -offsetX : offsetX);
        }
        if (offsetY != -32767) {
            le.posY = target.posY + offsetY;
        }
        if (cameraTarget == le.poolIndex) {
            // cameraSnap is 1 only during followCamera and is left at 0 afterwards, whatever it
            // held before.
            cameraSnap = 1;
            int playerIdx;
            if ((playerIdx = le.getCachedIndex(0)) != -1) {
                followCamera(le, playerIdx, 0);
            }
            cameraSnap = 0;
        }
    }

    private static void applyCommand(SpritePool le, int callerIdx, short[] script) {
        // Script layout from callerIdx: queue, profile, X, Y, attachToSource flag, mirror flag, scale flag.
        // That is seven shorts.
        short queue = script[callerIdx];
        callerIdx++;
        short profileIndex = script[callerIdx];
        callerIdx++;
        int xOffset = script[callerIdx];
        callerIdx++;
        int yOffset = script[callerIdx];
        callerIdx++;
        short attachToSource = script[callerIdx];
        callerIdx++;
        short isMirrored = script[callerIdx];
        callerIdx++;
        short scaleOffsets = script[callerIdx];

        // Queues 111 and 180 are skipped in the demo. Queue 235 spawns only with double buffering.
        if (isDemoEnabled() && (queue == 111 || queue == 180))
            return;
        if (!doubleBuffered && queue == 235)
            return;

        // Scaling happens before the profile adjustments, so the heights and positions added below
        // are not scaled.
        if (scaleOffsets == 1) {
            xOffset = scaleX(xOffset);
            yOffset = scaleY(yOffset);
        }

        SpritePool spawned;
        short sourceIndex = le.poolIndex;
        int sourcePosX = le.posX;
        int sourcePosY = le.posY;

        switch (profileIndex) {
            case 1:
            case 2:
                int playerIdx = le.getCachedIndex(18);
                // Used when there is no component 18. Profile 2 lifts by the full height and
                // profile 1 by half.
                int height = 1024;

                if (playerIdx != -1) {
                    height = getBoxHeight(playerIdx);
                }

                if (profileIndex == 2) {
                    yOffset -= height;
                } else {
                    yOffset -= height >> 1;
                }
                break;
            case 3:
                int cAnimIdx;
                if ((cAnimIdx = le.getIndex(67)) != -1) {
                    int cAnimSlot = spriteAnim(cAnimIdx);
                    xOffset += toWorldUnits(getAnimX(cAnimSlot));
                    yOffset += toWorldUnits(getAnimY(cAnimSlot));
                }
                break;
            case 4:
                int marker;
                if ((marker = le.getCachedIndex(20)) != -1) {
                    // Adding target minus source places the spawn at the target's position plus
                    // the script offset.
                    xOffset += impactX(marker) - sourcePosX;
                    yOffset += impactY(marker) - sourcePosY;
                }
                break;
            case 5:
                int viewLeft = getViewX();
                int viewTop = getViewY();
                // The source becomes the camera's bottom centre. -2 marks it as having no owning
                // entity in the relative record.
                sourcePosX = toWorldUnits(viewLeft + (getViewWidth() >> 1));
                sourcePosY = toWorldUnits(viewTop + getViewHeight());
                sourceIndex = -2;
                break;
            case 6:
                // Case 6 (Follow Lead)
                int group = -1;
                int link;
                if ((link = le.getCachedIndex(41)) != -1) {
                    group = linkGroup(link);
                }
                if (isSubtype(queue, group)) {
                    int lastSpawn;
                    if ((lastSpawn = le.getCachedIndex(55)) != -1) {
                        int previousId = lastSpawnedId(lastSpawn);
                        if (previousId != -1) {
                            SpritePool previous = SpritePool.getSlot(previousId);
                            int diffY = previous.posY - sourcePosY;
                            // Replaces the Y offset rather than adding to it, which aligns the
                            // spawn with the tracked lead.
                            yOffset = diffY + scaleY(1024);
                        }
                    }
                }
                break;
            default:
                break;
        }

        boolean mode = le.paintFlip;
        // Mirroring comes after the profile adjustments, so their offsets flip too.
        if (isMirrored == 1) {
            if (mode) {
                xOffset = -xOffset;
            }
        }

        spawned = SpritePool.acquire(queue, sourcePosX + xOffset, sourcePosY + yOffset);

        // Special Linking Logic
        if (profileIndex == 6) {
            int group = -1;
            int link;
            if ((link = le.getCachedIndex(41)) != -1) {
                group = linkGroup(link);
            }
            if (isSubtype(queue, group)) {
                int lastSpawn;
                if ((lastSpawn = le.getCachedIndex(55)) != -1) {
                    SpritePool.lookup[lastSpawn + 1] = spawned.poolIndex;
                }
            }
        }

        if (isMirrored == 1) {
            spawned.paintFlip = mode;
        }

        acquireAgent(spawned);

        if (spawned.getCachedIndex(54) != -1) {
            // Component 54 negates the offset a second time and only moves X. The attachToSource record
            // below stores this negated value.
            if (!softKeysNormal) {
                xOffset = -xOffset;
                spawned.posX = sourcePosX + xOffset;
            }
        }

        if (attachToSource == 1) {
            // Record layout: +1 X offset, +2 Y offset, +3 mirror flag, +4 source index. +0 is
            // cleared last.
            int attach = spawned.acquireType(1);
            SpritePool.lookup[attach + 1] = xOffset;
            SpritePool.lookup[attach + 2] = yOffset;
            SpritePool.lookup[attach + 3] = isMirrored;
            SpritePool.lookup[attach + 4] = sourceIndex;
            SpritePool.lookup[attach] = 0;
        }

        int groundIdx;
        if ((groundIdx = spawned.getCachedIndex(6)) != -1) {
            // Probes from 1024 above the spawn to 1024 below and right of it. On a hit the spawn
            // snaps to the hit point.
            int probeTopY = sourcePosY + yOffset - 1024;
            int probeEndX = sourcePosX + xOffset + 1024;
            int probeEndY = sourcePosY + yOffset + 1024;

            if (checkMove(sourcePosX + xOffset, probeTopY, 1, 1, probeEndX, probeEndY)) {
                int newX = getHitX();
                int newY = getHitY();
                spawned.posX = newX;
                spawned.posY = newY;
            }
        }
    }

    private static int barOffsetX(int slot) {
        return SpritePool.lookup[slot + 1];
    }

    private static int barOffsetY(int slot) {
        return SpritePool.lookup[slot + 2];
    }

    private static int barWidth(int slot) {
        return SpritePool.lookup[slot + 3];
    }

    private static int barHeight(int slot) {
        return SpritePool.lookup[slot + 4];
    }

    private static int barPadX(int slot) {
        return SpritePool.lookup[slot + 5];
    }

    private static int barPadY(int slot) {
        return SpritePool.lookup[slot + 6];
    }

    private static int barFill(int slot) {
        return SpritePool.lookup[slot + 7];
    }

    private static int barBackColor(int slot) {
        return SpritePool.lookup[slot + 8];
    }

    private static int barColor(int slot) {
        return SpritePool.lookup[slot + 9];
    }

    private static int tintRed(int slot) {
        return SpritePool.lookup[slot + 1];
    }

    private static int tintGreen(int slot) {
        return SpritePool.lookup[slot + 3];
    }

    private static int tintStrength(int slot) {
        return SpritePool.lookup[slot + 4];
    }

    private static int readField22(int slot) {
        return SpritePool.lookup[slot + 1];
    }

    private static int readField23(int slot) {
        return SpritePool.lookup[slot + 2];
    }

    private static int readField24(int slot) {
        return SpritePool.lookup[slot + 1];
    }

    private static int readField25(int slot) {
        return SpritePool.lookup[slot + 2];
    }

    private static int readField26(int slot) {
        return SpritePool.lookup[slot + 1];
    }

    private static int readField27(int slot) {
        return SpritePool.lookup[slot + 2];
    }

    private static int readField28(int slot) {
        return SpritePool.lookup[slot + 1];
    }

    private static int readField29(int slot) {
        return SpritePool.lookup[slot + 2];
    }

    private static int readField30(int slot) {
        return SpritePool.lookup[slot + 3];
    }

    private static int readField31(int slot) {
        return SpritePool.lookup[slot + 4];
    }

    private static int readField32(int slot) {
        return SpritePool.lookup[slot + 5];
    }

    private static int readField33(int slot) {
        return SpritePool.lookup[slot + 1];
    }

    private static int readField34(int slot) {
        return SpritePool.lookup[slot + 2];
    }

    private static int readField35(int slot) {
        return SpritePool.lookup[slot + 3];
    }

    private static int readField36(int slot) {
        return SpritePool.lookup[slot + 4];
    }

    private static void drawEntity(SpritePool le, int callerIdx, Graphics g) {
        int animation = le.getCachedIndex(9);
        int spinAnimation = le.getCachedIndex(10);

        // Drawing needs component 9 or 10. An entity with neither draws nothing.
        if (animation == -1 && spinAnimation == -1) {
            return;
        }

        // Positions are fixed-point with 1024 per unit, scaled by tileScale. Example: posX 2048
        // with tileScale 8 is 16 pixels before the camera shift.
        int baseX = (le.posX * tileScale >> 10) - getViewX();
        int baseY = (le.posY * tileScale >> 10) - getViewY();

        int marker;
        int visibility;

        if ((marker = le.getCachedIndex(36)) != -1) {
            if ((visibility = le.getCachedIndex(30)) != -1) {
                // When the frame delay is 3, the stored values replace the screen position as-is,
                // with no camera shift.
                if (visibilityState(visibility) == 3) {
                    baseX = markerScreenX(marker);
                    baseY = markerScreenY(marker);
                }
            }
        }

        drawAnim(spriteAnim(callerIdx), baseX, baseY, g);
    }

    private static int spriteImageId(int slot) {
        return SpritePool.lookup[slot + 1];
    }

    private static int spriteImageSet(int slot) {
        return SpritePool.lookup[slot + 2];
    }

    private static int spriteAnim(int slot) {
        return SpritePool.lookup[slot + 3];
    }

    private static int overlayImageId(int slot) {
        return SpritePool.lookup[slot + 1];
    }

    private static int overlayImageSet(int slot) {
        return SpritePool.lookup[slot + 2];
    }

    private static int overlayAnim(int slot) {
        return SpritePool.lookup[slot + 7];
    }

    private static void drawTextPanel(SpritePool le, int callerIdx, Graphics g) {
        // A zero value in slot +1 means no bar. It is also passed to drawBar as one of its values.
        if (panelTextId(callerIdx) == 0) return;

        // These defaults apply when there is no component 70.
        int red = 4;
        int green = 2;
        int blue = 4;
        int strength = 0xFF;

        int tint;
        if ((tint = le.getIndex(70)) != -1) {
            // With component 70, all three colour indices take the same value from slot +1.
            red = tintRed(tint);
            green = tintRed(tint);
            blue = tintRed(tint);
            strength = tintStrength(tint);
        }

        drawTextBlock(g, panelScreenX(callerIdx), panelScreenY(callerIdx), panelBoxWidth(callerIdx), panelBoxHeight(callerIdx), panelTextId(callerIdx), panelFirstLine(callerIdx), panelHAnchor(callerIdx), panelVAnchor(callerIdx), strength, packRgb(red, green, blue));
    }

    private static int panelTextId(int slot) {
        return SpritePool.lookup[slot + 1];
    }

    private static int panelHAnchor(int slot) {
        return SpritePool.lookup[slot + 3];
    }

    private static int panelVAnchor(int slot) {
        return SpritePool.lookup[slot + 4];
    }

    private static int panelBoxWidth(int slot) {
        return SpritePool.lookup[slot + 5];
    }

    private static int panelBoxHeight(int slot) {
        return SpritePool.lookup[slot + 6];
    }

    private static int panelScreenX(int slot) {
        return SpritePool.lookup[slot + 7];
    }

    private static int panelScreenY(int slot) {
        return SpritePool.lookup[slot + 8];
    }

    private static int panelFirstLine(int slot) {
        return SpritePool.lookup[slot + 9];
    }
    // ---- component handlers ----
    // Attach (1): +1 x offset, +2 y offset, +3 follow facing, +4 parent id (-1 none, -2 screen).
    private static int attachOffsetX(int component) {
        return SpritePool.lookup[component + 1];
    }

    private static int attachOffsetY(int component) {
        return SpritePool.lookup[component + 2];
    }

    private static int attachFollowFacing(int component) {
        return SpritePool.lookup[component + 3];
    }

    private static int attachParent(int component) {
        return SpritePool.lookup[component + 4];
    }

    // World bounds (2): +1 wrap flag.
    private static int boundsWrap(int component) {
        return SpritePool.lookup[component + 1];
    }

    // Rotation (3): +1 angle, degrees << 10 once initialised.
    private static int initialAngle(int component) {
        return SpritePool.lookup[component + 1];
    }

    // Hit box attack (8): +1 target group.
    private static int hitGroup(int component) {
        return SpritePool.lookup[component + 1];
    }

    // Animation control (9): +1 sequence, +2 loop flag.
    private static int animSequence(int component) {
        return SpritePool.lookup[component + 1];
    }

    private static int animLoop(int component) {
        return SpritePool.lookup[component + 2];
    }

    // Rotated sprite (10): +1 sequence whose frames follow the rotation angle.
    private static int rotationSequence(int component) {
        return SpritePool.lookup[component + 1];
    }

    // Lifetime (11): +1 time left.
    private static int lifetimeLeft(int component) {
        return SpritePool.lookup[component + 1];
    }

    // Timer (13): +1 time left.
    private static int timerLeft(int component) {
        return SpritePool.lookup[component + 1];
    }

    // A counted timer (13) of the entity ran out: its script gets the timer event.
    private static void onTimerExpired(short id) {
        postEventToSlot(id, 175);
    }

    // Health bar (17): +1 centred flag.
    private static int healthBarCentered(int component) {
        return SpritePool.lookup[component + 1];
    }

    // Face nearest (21): +1 watched group.
    private static int faceGroup(int component) {
        return SpritePool.lookup[component + 1];
    }

    // Visibility (30): +1 enabled flag, +3 state.
    private static int visibilityEnabled(int component) {
        return SpritePool.lookup[component + 2];
    }

    private static int visibilityState(int component) {
        return SpritePool.lookup[component + 3];
    }

    // Trigger area (31): +1 x padding, +2 y padding, +3 mode and last result.
    private static int triggerPadX(int component) {
        return SpritePool.lookup[component + 1];
    }

    private static int triggerPadY(int component) {
        return SpritePool.lookup[component + 2];
    }

    private static int triggerMode(int component) {
        return SpritePool.lookup[component + 3];
    }

    // True when the box (left, top, width, height in world units) overlaps the player's body,
    // which is anchored bottom-centre like every body (18).
    private static boolean touchesPlayer(int left, int top, int width, int height) {
        SpritePool player = SpritePool.getSlot(cameraTarget);
        int bodyWidth = 0;
        int bodyHeight = 0;
        int body;
        if ((body = player.getCachedIndex(18)) != -1) {
            bodyWidth = getBoxWidth(body);
            bodyHeight = getBoxHeight(body);
        }
        return rectsOverlap(left, top, width, height, player.posX - (bodyWidth >> 1), player.posY - bodyHeight, bodyWidth,
                bodyHeight) != -1;
    }

    // Ledge probe (35): +3 state.
    private static int edgeState(int component) {
        return SpritePool.lookup[component + 3];
    }

    // Off-screen marker (36): +1 and +2 screen position in pixels.
    private static int markerScreenX(int component) {
        return SpritePool.lookup[component + 1];
    }

    private static int markerScreenY(int component) {
        return SpritePool.lookup[component + 2];
    }

    // Projectile (38): +1 spawned type, +2 speed.
    private static int projectileType(int component) {
        return SpritePool.lookup[component + 1];
    }

    private static int projectileSpeed(int component) {
        return SpritePool.lookup[component + 2];
    }

    // Carry (45): +1 passenger group.
    private static int carryGroup(int component) {
        return SpritePool.lookup[component + 1];
    }

    // Grab push-back (57): +1 type that is pushed, +2 grabbed entity or -1.
    private static int pushedType(int component) {
        return SpritePool.lookup[component + 1];
    }

    private static int pushedEntity(int component) {
        return SpritePool.lookup[component + 2];
    }

    // Damage resistance (58): +1 fraction of 1024 taken off incoming damage.
    private static int damageResist(int component) {
        return SpritePool.lookup[component + 1];
    }

    // Regeneration (59): +1 health per 1024 time units.
    private static int healRate(int component) {
        return SpritePool.lookup[component + 1];
    }

    // Frame rectangles of kind 1 (hit box) and kind 2 (emitter point), like getAnimBoxX and
    // getAnimAttackX.
    private static int getAnimBoxH(int i) {
        loadAnimRect(i, 1);
        return animH;
    }

    private static int getAnimAttackY(int i) {
        loadAnimRect(i, 2);
        return animY;
    }

    // 1 when the current frame has an emitter point, else 0. loadAnimRect leaves activeStage at the
    // handle only when the frame has a rectangle of that kind.
    private static int getAnimAttackCount(int i) {
        loadAnimRect(i, 2);
        return activeStage == i ? 1 : 0;
    }

    // ---- view: scrolling tile map, camera, drawing helpers, demo panels ----

    public static String pendingText = null;
    public static String infoText;
    public static boolean optionEnabled = false;
    public static int loadStep;
    public static short[] tileData;
    public static short[] tileFlags;
    public static byte[] tileProps;
    public static short[] objectY;
    public static short[] objectTypes;
    public static short[] objectWidths;
    public static short[] objectHeights;
    public static int objectCount;
    public static int[] scaleXs;
    public static int[] scaleYs;
    public static int wrapPixelY;
    public static String cachedText;
    private static String[] panelBodyLines;
    private static short[] indexTable;
    public static Sprite defaultSprite;
    private static final char[] charTable = "".toCharArray();
    public static byte[] byteBuffer;
    public static int[] valueTable;

    // Zbior bitow przechowywany w tablicy int
    private static int[] createBitSet(int len) {
        // 32 bits per int, rounded up: 33 bits need 2 ints.
        return new int[(len + 0x20 - 1) / 0x20];
    }

    /**
     * i must lie in [0, len) for the len given to createBitSet.
     */
    private static void setBit(int[] bitSet, int i, boolean val) {
        bitSet[i / 0x20] = (val ? ((bitSet[i / 0x20]) | (1 << (i % 0x20))) : ((bitSet[i / 0x20]) & (~(1 << (i % 0x20)))));
    }

    private static boolean testBit(int[] bitSet, int i) {
        if ((bitSet[i / 0x20] & (1 << (i % 0x20))) != 0) {
            return true;
        }
        return false;
    }

    private static void setViewport(int w, int h) {
        viewportWidth             = w;
        viewportHeight            = h;
        // The buffer is the viewport rounded up to whole tiles plus one spare tile. A width that
        // is not a multiple gets one more. With tileScale 8, a width of 176 gives 184 px (23
        // tiles) and 180 gives 192 px (24 tiles).
        bufferWidth     = w / tileScale * tileScale + tileScale;
        if (w % tileScale != 0) {
            bufferWidth += tileScale;
        }
        bufferHeight    = h / tileScale * tileScale + tileScale;
        if (h % tileScale != 0) {
            bufferHeight += tileScale;
        }
        ringCols     = bufferWidth / tileScale;
        ringRows     = bufferHeight / tileScale;
        // A new image loses all drawn tiles, so resetView must follow to force a full redraw.
        image       = Image.createImage(bufferWidth, bufferHeight);
        graphics          = image.getGraphics();
        resetView();
    }

    private static void resetView() {
        viewPosX     = 0;
        viewPosY     = 0;
        targetViewX     = 0;
        targetViewY     = 0;
        tileViewOn     = false;
        // Placing the last-drawn origin a full ring away makes the next updateCamera fail the
        // partial-update test and redraw the whole ring.
        drawnTileX = -ringCols;
        drawnTileY = -ringRows;
        // 1024 is 1.0; both arrays must hold at least flags entries.
        for (int i = 0; i < layerCount; i++) {
            scaleXs[i] = 1024;
            scaleYs[i] = 1024;
        }
    }

    private static void setCameraPos(int x, int y, int type) {
        int nx, ny;
        // Type 1 moves relative to the current target; any other type centres the viewport on (x,
        // y).
        if (type == 1) {
            nx = targetViewX + x;
            ny = targetViewY + y;
        }
        else {
            nx = x - (viewportWidth >> 1);
            ny = y - (viewportHeight >> 1);
        }
        // The target is clamped to the map extent. The lower bound is applied last, so a map
        // smaller than the viewport pins it to 0.
        int maxX = mapWidthPx - viewportWidth - 1;
        int maxY = mapHeightPx - viewportHeight - 1;
        if (nx > maxX) {
            nx = maxX;
        }
        if (nx < 0) {
            nx = 0;
        }
        if (ny > maxY) {
            ny = maxY;
        }
        if (ny < 0) {
            ny = 0;
        }
        targetViewX = nx;
        targetViewY = ny;
        // In cameraSnap 1 the view jumps to the target at once instead of easing.
        if (cameraSnap == 1) {
            viewPosX = targetViewX;
            viewPosY = targetViewY;
            updateCamera(true);
        }
    }

    // Plynne przesuwanie widoku i dorysowanie brakujacych kafli w zawijanym buforze
    private static void updateCamera(boolean forceRedraw) {
        // The view eases toward the target at a quarter of the remaining gap per call, capped at
        // maxCameraStep pixels. With the target 100 px ahead, the first step is 25, capped to 16. When
        // the quarter rounds to zero, the view steps one pixel so it always arrives. Arithmetic >>
        // rounds down, so a negative gap never rounds to zero.
        if (viewPosX != targetViewX) {
            int viewX = viewPosX;
            int dx;
            if ((dx = ((targetViewX - viewX) >> 2)) != 0) {
                if (dx > maxCameraStep) {
                    dx = maxCameraStep;
                }
                else if (dx < -maxCameraStep) {
                    dx = -maxCameraStep;
                }
                viewX += dx;
            }
            else if (targetViewX > viewX) {
                ++viewX;
            }
            else if (targetViewX < viewX) {
                --viewX;
            }
            viewPosX = viewX;
            forceRedraw = true;
        }
        if (viewPosY != targetViewY) {
            int viewY = viewPosY;
            int dy;
            if ((dy = ((targetViewY - viewY) >> 2)) != 0) {
                if (dy > maxCameraStep) {
                    dy = maxCameraStep;
                }
                else if (dy < -maxCameraStep) {
                    dy = -maxCameraStep;
                }
                viewY += dy;
            }
            else if (targetViewY > viewY) {
                ++viewY;
            }
            else if (targetViewY < viewY) {
                --viewY;
            }
            viewPosY = viewY;
            forceRedraw = true;
        }
        // forceRedraw forces a redraw even if the view did not move. The view splits into a sub-tile pixel
        // offset (pixelOffsetX, pixelOffsetY) and the tile coordinate of its top-left corner (viewTileX,
        // viewTileY).
        if (forceRedraw) {
            pixelOffsetX = viewPosX % tileScale;
            pixelOffsetY = viewPosY % tileScale;
            viewTileX = viewPosX / tileScale;
            viewTileY = viewPosY / tileScale;
            int dx = viewTileX - drawnTileX;
            int dy = viewTileY - drawnTileY;
            if (dx != 0 || dy != 0) {
                // The off-screen image is a ring of ringCols by ringRows tiles. ringTileX and ringTileY give
                // where the view's top-left tile sits in that ring, and ringPixelX and ringPixelY give the
                // same in pixels.
                int ringTileX = viewTileX % ringCols;
                int ringTileY = viewTileY % ringRows;
                int ringPixelX = ringTileX * tileScale;
                int ringPixelY = ringTileY * tileScale;
                // If the move is smaller than the ring on both axes, only the newly exposed
                // columns and rows are drawn. Otherwise the whole ring is redrawn in up to four
                // pieces, split at the wrap point.
                if (dx < ringCols && dx > -ringCols && dy < ringRows && dy > -ringRows) {
                    // These defaults are for moving right or down: new tiles go at the old wrap
                    // origin and come from the first map column or row past the old ring.
                    int destX = wrapPixelX;
                    int destCol = wrapTileX;
                    int mapCol = drawnTileX + ringCols;
                    int spanX = dx;
                    int destY = wrapPixelY;
                    int destRow = wrapTileY;
                    int mapRow = drawnTileY + ringRows;
                    int spanY = dy;
                    // Moving left or up, the new tiles go at the new origin and start at the new
                    // top-left map tile.
                    if (dx < 0) {
                        destX = ringPixelX;
                        destCol = ringTileX;
                        mapCol = viewTileX;
                        spanX = -dx;
                    }
                    if (dy < 0) {
                        destY = ringPixelY;
                        destRow = ringTileY;
                        mapRow = viewTileY;
                        spanY = -dy;
                    }
                    if (dx != 0) {
                        // A strip that stays inside the ring's right edge is drawn in one piece.
                        // Otherwise it is split into the part before the edge and the rest from
                        // column 0. Each part is split again at the vertical wrap.
                        if (destCol + spanX < ringCols) {
                            drawTiles(graphics, destX, ringPixelY,
                                                 mapCol, viewTileY,
                                                 spanX,
                                                 ringRows - ringTileY
                            );
                            if (ringPixelY != 0) {
                                drawTiles(graphics, destX, 0,
                                                     mapCol, viewTileY + (ringRows - ringTileY),
                                                     spanX,
                                                     ringTileY
                                );
                            }
                        }
                        else {
                            drawTiles(graphics, destX, ringPixelY,
                                                 mapCol, viewTileY,
                                                 ringCols - destCol,
                                                 ringRows - ringTileY
                            );
                            drawTiles(graphics, 0, ringPixelY,
                                                 mapCol + (ringCols - destCol), viewTileY,
                                                 spanX - (ringCols - destCol),
                                                 ringRows - ringTileY
                            );
                            if (ringPixelY != 0) {
                                drawTiles(graphics, destX, 0,
                                                     mapCol, viewTileY + (ringRows - ringTileY),
                                                     ringCols - destCol,
                                                     ringTileY
                                );
                                drawTiles(graphics, 0, 0,
                                                     mapCol + (ringCols - destCol), viewTileY + (ringRows - ringTileY),
                                                     spanX - (ringCols - destCol),
                                                     ringTileY
                                );
                            }
                        }
                    }
                    if (dy != 0) {
                        // The same split as for columns, but each new row spans the full ring
                        // width, drawn from ringTileX to the edge and then from 0.
                        if (destRow + spanY < ringRows) {
                            drawTiles(graphics, ringPixelX, destY,
                                                 viewTileX, mapRow,
                                                 ringCols - ringTileX,
                                                 spanY
                            );
                            if (ringPixelX != 0) {
                                drawTiles(graphics, 0, destY,
                                                     viewTileX + (ringCols - ringTileX), mapRow,
                                                     ringTileX,
                                                     spanY
                                );
                            }
                        }
                        else {
                            drawTiles(graphics, ringPixelX, destY,
                                                 viewTileX, mapRow,
                                                 ringCols - ringTileX,
                                                 ringRows - destRow
                            );
                            drawTiles(graphics, ringPixelX, 0,
                                                 viewTileX, mapRow + (ringRows - destRow),
                                                 ringCols - ringTileX,
                                                 spanY - (ringRows - destRow)
                            );
                            if (ringPixelX != 0) {
                                drawTiles(graphics, 0, destY,
                                                     viewTileX + (ringCols - ringTileX), mapRow,
                                                     ringTileX,
                                                     ringRows - destRow
                                );
                                drawTiles(graphics, 0, 0,
                                                     viewTileX + (ringCols - ringTileX), mapRow + (ringRows - destRow),
                                                     ringTileX,
                                                     spanY - (ringRows - destRow)
                                );
                            }
                        }
                    }
                }
                else {
                    drawTiles(graphics, ringPixelX, ringPixelY,
                                         viewTileX, viewTileY,
                                         ringCols - ringTileX,
                                         ringRows - ringTileY
                    );
                    if (ringTileX != 0) {
                        drawTiles(graphics, 0, ringPixelY,
                                             viewTileX + (ringCols - ringTileX), viewTileY,
                                             ringTileX,
                                             ringRows - ringTileY
                        );
                    }
                    if (ringTileY != 0) {
                        drawTiles(graphics, ringPixelX, 0,
                                             viewTileX, viewTileY + (ringRows - ringTileY),
                                             ringCols - ringTileX,
                                             ringTileY
                        );
                    }
                    if (ringTileX != 0 && ringTileY != 0) {
                        drawTiles(graphics, 0, 0,
                                             viewTileX + (ringCols - ringTileX), viewTileY + (ringRows - ringTileY),
                                             ringTileX,
                                             ringTileY
                        );
                    }
                }
                // Keep the new wrap origin for the next partial update and for paintTiles.
                wrapPixelX = ringPixelX;
                wrapPixelY = ringPixelY;
                wrapTileX = ringTileX;
                wrapTileY = ringTileY;
            }
            // Stays in step with viewTileX and viewTileY even when no tiles were drawn, so the next
            // call measures its move from here.
            drawnTileX = viewTileX;
            drawnTileY = viewTileY;
        }
    }

    // Rysuje zawijany bufor kafli na ekranie, z podzialem w miejscu zawiniecia
    private static void paintTiles(Graphics graphics) {
        // Nothing is drawn until tileViewOn is set; resetView clears it. The ring is drawn up to
        // four times, shifted so its wrap point lands in the right place on screen. 20 is
        // TOP|LEFT.
        if (!tileViewOn) {
            return;
        }
        if (wrapPixelX != 0 && wrapPixelY != 0) {
            graphics.drawImage(image, -wrapPixelX - pixelOffsetX, -wrapPixelY - pixelOffsetY, 20);
            graphics.drawImage(image, bufferWidth - wrapPixelX - pixelOffsetX, -wrapPixelY - pixelOffsetY, 20);
            graphics.drawImage(image, -wrapPixelX - pixelOffsetX, bufferHeight - wrapPixelY - pixelOffsetY, 20);
            graphics.drawImage(image, bufferWidth - wrapPixelX - pixelOffsetX, bufferHeight - wrapPixelY - pixelOffsetY, 20);
        }
        else if (wrapPixelX != 0) {
            graphics.drawImage(image, -wrapPixelX - pixelOffsetX, -pixelOffsetY, 20);
            graphics.drawImage(image, bufferWidth - wrapPixelX - pixelOffsetX, -pixelOffsetY, 20);
        }
        else if (wrapPixelY != 0) {
            graphics.drawImage(image, -pixelOffsetX, -wrapPixelY - pixelOffsetY, 20);
            graphics.drawImage(image, -pixelOffsetX, bufferHeight - wrapPixelY - pixelOffsetY, 20);
        }
        else {
            graphics.drawImage(image, -pixelOffsetX, -pixelOffsetY, 20);
        }
    }

    private static int getViewX() {
        return viewPosX;
    }

    private static int getViewY() {
        return viewPosY;
    }

    private static int getFixedZero() {
        return 0;
    }

    private static int getUnitScaleX() {
        return 1024;
    }

    private static int getUnitScaleY() {
        return 1024;
    }

    private static boolean isRectOnScreen(int x, int y, int w, int h) {
        return isTileRectVisible(x, y, w, h, lastTarget);
    }

    private static boolean isTileRectVisible(int x, int y, int w, int h, int target) {
        if (!tileViewOn) {
            return false;
        }
        final int scaleX = getUnitScaleX();
        final int scaleY = getUnitScaleY();
        // x, y, w and h are tile units times 1024, converted to pixels and made relative to the
        // view. A scale of 1024 leaves them unchanged.
        int vx = ((x * tileScale) >> 10) - viewPosX;
        int vy = ((y * tileScale) >> 10) - viewPosY;
        int vw = (w * tileScale) >> 10;
        int vh = (h * tileScale) >> 10;
        if (rectsOverlap(0, 0, screenWidth, screenHeight, (vx * scaleX) >> 10, (vy * scaleY) >> 10, (vw * scaleX) >> 10, (vh * scaleY) >> 10) != -1) {
            return true;
        }
        return false;
    }

    private static int getScore() {
        return scoreValue;
    }

    private static int getScrollY() {
        return scrollY;
    }

    private static int getScreenWidth() {
        return screenWidth;
    }

    private static int getScreenHeight() {
        return screenHeight;
    }

    private static int packRgb(int r, int g, int b) {
        // Each channel is masked to 8 bits, so 256 wraps to 0. There is no alpha byte.
        return ((r & 0xff) << 16) | ((g & 0xff) << 8) | (b & 0xff);
    }

    private static void fillColorRect(Graphics graphics, int x, int y, int w, int h, int color) {
        final Graphics g = graphics;
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    private static void drawColorLine(Graphics graphics, int x1, int y1, int x2, int y2, int color) {
        final Graphics g = graphics;
        g.setColor(color);
        g.drawLine(x1, y1, x2, y2);
    }

    private static void drawTextBlock(Graphics g, int x, int y, int w, int h, int id, int offset, int hAlign, int align, int flags, int color) {
        // While workerBusy is set, only id 160 is drawn.
        if (workerBusy && id != 160) {
            return;
        }
        // x arrives as the centre and becomes the left edge.
        x -= (w >> 1);
        int sy;
        // Align 2 centres the block vertically on y; otherwise y is its bottom.
        if (align == 2) {
            sy = y - ((h + getFontHeight()) >> 1);
        }
        else {
            sy = y - h;
        }
        if (currentTextId != id) {
            loadSegment(id, w, h);
        }
        if (flags > 0) {
            // The background box has a 3% screen margin, for example 7 px on a 240 px wide screen.
            final int pw = (3 * getScreenWidth()) / 100,
                      ph = (3 * getScreenHeight()) / 100;
            int rh = visibleLineCount * getFontHeight();
            if (rh > h) {
                rh = h;
            }
            rh += (getFontHeight() >> 1);
            // With align 32 the box is pushed down so it ends at the block's bottom.
            if (align == 32 && h > rh) {
                sy += h - rh;
            }
            g.setColor(color);
            g.fillRect(x - pw, sy - ph, w + pw * 2, rh + ph);
        }
        final int anchor = hAlign | align;
        int lineY = sy;
        // At most visibleLineCount lines are drawn, starting at offset and stopping at the last
        // wrapped line.
        for (int i = offset, iend = Math.min(offset + visibleLineCount, wrappedText[1].length); i < iend; ++i) {
            drawCharsClipped(g, wrappedText[0], wrappedText[1][i], wrappedText[2][i], x + (w >> 1), lineY, x, sy, w, h, anchor);
            lineY += getFontHeight();
            sy += getFontHeight();
        }
        // The clip set for each line must be reset for later drawing.
        setClipToScreen(g);
    }

    private static int getLineHeight() {
        return getFontHeight();
    }

    private static final void loadSegment(int id, int w, int h) {
        currentTextId = id;
        Object cached;
        // The cache key is the id alone, so the first width used for an id decides its wrapping.
        if ((cached = wrappedTextCache.get(new Integer(id))) != null) {

            wrappedText = (char[][])cached;
            final int cnt = wrappedText[1].length;
            // This is the number of lines that fit in h, but always at least 1. For example, h =
            // 40 with a 12 px font gives 3.
            visibleLineCount = Math.min(cnt, h / getFontHeight());
            if (visibleLineCount == 0) {
                ++visibleLineCount;
            }
            return;
        }
        final String text;
        // Id 169 is the only one taken from aboutText instead of the string table.
        if (id == 169) {
            text = aboutText;
        }
        else {
            text = getString(570360086 + id);
        }
        wrappedText = wrapText(text, w);
        wrappedTextCache.put(new Integer(id), wrappedText);
        final int cnt = wrappedText[1].length;
        visibleLineCount = Math.min(cnt, h / getFontHeight());
        if (visibleLineCount == 0) {
            ++visibleLineCount;
        }
    }

    private static int clampInt(int n, int min, int max) {
        return Math.max(Math.min(n, max), min);
    }

    private static int distance(int dx, int dy) {
        // dx*dx + dy*dy must stay below 2^31, for example both components under 32768.
        return sqrtInt(dx * dx + dy * dy);
    }

    private static int squaredDistance(int dx, int dy) {
        // Shifting by 10 keeps the result in the same 1024 fixed-point scale as the inputs.
        return (dx * dx + dy * dy) >> 10;
    }

    private static int distanceBetween(int x1, int y1, int x2, int y2) {
        return distance(x2 - x1, y2 - y1);
    }

    private static int squaredDistanceBetween(int x1, int y1, int x2, int y2) {
        return squaredDistance(x2 - x1, y2 - y1);
    }

    private static int radiansToFixedDegrees(final int rad) {
        return radiansToDegrees(rad) << 10;
    }

    // Przyblizenie wielomianowe w stalym przecinku (1024 = 1.0)
    private static int arcSinFixed(int ratio) {
        int angle;
        boolean negative = false;
        if (ratio < 0) {
            negative = true;
            ratio = -ratio;
        }
        final int xp2 = (ratio << 1),
                  xmp2 = xp2 - 1024;
        final int x2 = (xmp2 * xmp2) >> 10;
        final int x3 = (x2 * xmp2) >> 10;
        final int x4 = (x3 * xmp2) >> 10;
        final int x5 = (x4 * xmp2) >> 10;
        final int x6 = (x5 * xmp2) >> 10;
        angle = -101 + ((1295313 * ratio +
                        234577 * x2 +
                       -183176 * x3 +
                       -445552 * x4 +
                        323702 * x5 +
                        461486 * x6)
                       >> 20);
        angle = radiansToFixedDegrees(angle);
        if (negative) {
            return -angle;
        }
        return angle;
    }

    // Sinus kata podanego w stopniach * 1024; 3216 to pi * 1024
    private static int sinDegrees(int deg) {
        int angle;
        // The angle is degrees times 1024, converted to radians times 1024. For 90 * 1024 this
        // gives 1608. deg * 3216 overflows int beyond about ±652 degrees.
        if ((angle = deg * 3216 / 180 >> 10) < -3216) {
            angle = 6432 + angle;
        }
        if (angle > 3216) {
            angle += 3216;
            angle %= 6432;
            angle -= 3216;
        }
        // A parabola with a precision term, giving 1024 = 1.0. For 90 degrees: cubic -1024, approx
        // 1022, final result 1021.
        final int cubic = -415 * (angle * Math.abs(angle) >> 10) >> 10;
        final int approx = cubic + (1303 * angle >> 10);
        return approx + (227 * ((approx * Math.abs(approx) >> 10) - approx) >> 10);
    }

    private static int cosDegrees(int t) {
        // The 90-degree shift lowers the usable input range to about ±562 degrees.
        return sinDegrees(90 * 1024 + t);
    }

    private static int rectsOverlap(int ax1, int ay1, int aw, int ah, int bx1, int by1, int bw, int bh) {
        // Edges count as inclusive, so rectangles that only touch return 1.
        if (((ax1 >= bx1 && bx1 + bw >= ax1) || (ax1 < bx1 && ax1 + aw >= bx1)) &&
            ((ay1 >= by1 && by1 + bh >= ay1) || (ay1 < by1 && ay1 + ah >= by1))
           ) {
            return 1;
        }
        return -1;
    }

    // Kolizja prostokatow w ruchu: zwraca czas wejscia (1024 = caly krok) albo -1
    private static int sweepRects(int ax1, int ay1, int aw, int ah, int bx1, int by1, int bw, int bh, int vax, int vay, int vbx, int vby) {
        // Rectangles that already overlap collide at time 0.
        if (rectsOverlap(ax1, ay1, aw, ah, bx1, by1, bw, bh) == 1) {
            return 0;
        }
        final int ax2 = ax1 + aw,
                  ay2 = ay1 + ah,
                  bx2 = bx1 + bw,
                  by2 = by1 + bh;
        final int vx    = vax - vbx,
                  vy    = vay - vby;
        int x_entry, x_exit;
        // A relative speed under 102 (about 0.1 at 1024 = 1.0) is treated as no motion on that
        // axis. The rectangles must then already overlap there.
        if (Math.abs(vx) < 102) {
            if (ax2 < bx1 || ax1 >= bx2) {
                return -1;
            }
            x_entry = 0;
            x_exit  = 1024;
        }
        else {
            // Entry and exit times are fractions of the step with 1024 = 1.0. A 10 px gap closed
            // at 20 px per step gives an entry of 512, halfway.
            x_entry = ((bx1 - ax2) << 10) / vx;
            x_exit  = ((bx2 - ax1) << 10) / vx;
            if (x_entry > x_exit) {
                final int temp = x_entry;
                x_entry = x_exit;
                x_exit = temp;
            }
        }
        int y_entry, y_exit;
        if (Math.abs(vy) < 102) {
            if (ay2 < by1 || ay1 >= by2) {
                return -1;
            }
            y_entry = 0;
            y_exit  = 1024;
        }
        else {
            y_entry = ((by1 - ay2) << 10) / vy;
            y_exit  = ((by2 - ay1) << 10) / vy;
            if (y_entry > y_exit) {
                final int temp = y_entry;
                y_entry = y_exit;
                y_exit = temp;
            }
        }
        // The rectangles only meet if both axes' time windows overlap.
        if (x_entry > y_exit || y_entry > x_exit) {
            return -1;
        }
        final int entry = Math.max(x_entry, y_entry);
        // Both entry times in the past: the rectangles are moving apart.
        return entry < 0 ? -1 : entry;
    }

    private static boolean alwaysFalse() {
        return false;
    }

    private static boolean hasSavedProgress() {
        return hasProgress;
    }

    private static String getTraceText() {
        return traceText;
    }

    // Wypisuje komunikat i dzieli go na linie o szerokosci ekranu
    public static void debugLog(String message, boolean repaint) {
        // A null message is logged as "(null)".
        if (message == null) {
            message = "(null)";
        }
        System.out.println(new StringBuffer().append("DEBUG> ").append(message).toString());
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Sized once on the first call from screenHeight, which must already be set. Lines are
        // font height plus 2 px.
        if (logLines == null) {
            logLines = new String[screenHeight / (font.getHeight() + 2)];
        }

        while (message.length() > 0) {
            int len;
            // Takes the longest prefix narrower than the screen less 4 px.
            for (len = 0; len < message.length() && font.stringWidth(message.substring(0, len + 1)) < screenWidth - 4; ++len);

            logLines[logLineIndex] = message.substring(0, len);
            // The log is a ring; the oldest line is overwritten.
            logLineIndex = (logLineIndex + 1) % logLines.length;
            message = message.substring(len);
        }

        // serviceRepaints blocks until the repaint has run.
        if (repaint) {
            paintRequested = true;
            canvas.repaint();
            canvas.serviceRepaints();
        }
    }

    private static void setDemoPanel(int id) {
        demoPanel = id;
        if (demoPanel == 1) {
            if (parseBoolean(midlet.getAttribute("Glu-Demo-Enabled", null))) {
                demoUrl = midlet.getAttribute("Glu-Demo-URL", null);
                demoEnabled = demoUrl != null && !demoUrl.equals("");
                // Integer.parseInt throws NumberFormatException on a non-numeric value. Missing
                // limits default to 0, 0 and 2.
                demoPlayLimit = Integer.parseInt(midlet.getAttribute("Glu-Demo-Play-Limit", "0"));
                demoTimeLimit = Integer.parseInt(midlet.getAttribute("Glu-Demo-Time-Limit", "0"));
                demoLevelCap = Integer.parseInt(midlet.getAttribute("Glu-Demo-Game-Limit", "2"));
                // A level limit outside levelTable falls back to 2.
                if (demoLevelCap > levelTable.length - 1) {
                    demoLevelCap = 2;
                }
                demoLevelLimit = demoLevelCap;
            }
            return;
        }
        if (demoPanel == 3) {
            // The text is wrapped 30 px narrower than the screen.
            menuLabels = wrapLines(getString(570360420), screenWidth - 30);
            // demoLevelLimit replaces every "%S" before wrapping.
            panelBodyLines = wrapLines(replaceAll(getString(570360421), "%S", new StringBuffer().append(demoLevelLimit).append("").toString()), screenWidth - 30);
            panelVisibleLines = calcVisibleRows(getString(570360420), panelBodyLines, false);
            firstVisibleLine = 0;
            return;
        }
        if (demoPanel == 4) {
            menuLabels = wrapLines(getString(570360428), screenWidth - 30);
            panelBodyLines = wrapLines(getString(570360441), screenWidth - 30);
            panelVisibleLines = calcVisibleRows(getString(570360428), panelBodyLines, false);
            firstVisibleLine = 0;
        }
    }

    private static boolean isDemoEnabled() {
        return demoEnabled;
    }

    private static void handleDemoPanelInput() {
        final boolean secondaryPressed = isKeyDown(2097152);
        boolean primaryPressed = false;
        if (isKeyDown(16777216) || isKeyDown(4194304)) {
            primaryPressed = true;
        }
        final boolean upPressed = isKeyDown(256);
        final boolean downPressed = isKeyDown(128);
        if (primaryPressed) {
            if (demoPanel == 3) {
                // A demo game starts here. With a play limit it takes one of the plays left,
                // which record store 2 keeps, and with none left the no-plays panel shows
                // instead. The demo clock runs from the first game on.
                if (demoPlayLimit > 0 && demoPlaysLeft == 0) {
                    changeState(43);
                }
                else {
                    if (demoPlayLimit > 0) {
                        writeRecord(2, 1, new byte[] { (byte) --demoPlaysLeft });
                    }
                    demoClockRunning = true;
                    if (hasSavedProgress()) {
                        changeState(40);
                    }
                    else {
                        changeState(30);
                    }
                }
            }
            else if (demoPanel == 4) {
                changeState(35);
            }
        }
        if (secondaryPressed) {
            if (demoPanel == 3) {
                changeState(39);
            }
            else if (demoPanel == 4) {
                showMessage(2);
            }
        }
        // firstVisibleLine stays in [0, body lines - panelVisibleLines]. Up wins when both keys are down.
        if (upPressed && firstVisibleLine > 0) {
            --firstVisibleLine;
        }
        else if (downPressed && firstVisibleLine < panelBodyLines.length - panelVisibleLines) {
            ++firstVisibleLine;
        }
    }

    private static void paintPanel(Graphics graphics) {
        setClipToScreen(graphics);
        fillScreen(graphics, 0x000000);
        int y;
        if (highlightWidget != null) {
            highlightWidget.drawAt(graphics, screenWidth >> 1, 5, 17);
            y = 5 + (highlightWidget.getHeight() + (getFontHeight() << 1));
        }
        else {
            // Without a header widget, the whole text block is centred vertically.
            y = (screenHeight >> 1) - (getFontHeight() * (menuLabels.length + panelBodyLines.length) >> 1);
        }
        final int x = (screenWidth >> 1);
        if (demoPanel != 1 && (demoPanel == 3 || demoPanel == 4)) {
            for (int i = 0; i < menuLabels.length; ++i) {
                drawString(graphics, menuLabels[i], x, y, 17);
                y += getFontHeight();
            }
            y += (getFontHeight() << 1);
            // Arrows appear only when more lines lie above or below. menuAnimTick % 2 makes them bob
            // by 1 px.
            if (arrowSprite != null && panelBodyLines.length > 1 && firstVisibleLine > 0) {
                arrowSprite.drawFrame(graphics, screenWidth >> 1, y - arrowSprite.getHeight() - 2 - (menuAnimTick % 2), 17, 3);
            }
            // panelVisibleLines is the number of body lines shown at once, and firstVisibleLine is the first one
            // shown.
            for (int i = firstVisibleLine; i < firstVisibleLine + panelVisibleLines; ++i) {
                drawString(graphics, panelBodyLines[i], x, y, 17);
                y += getFontHeight();
            }
            if (arrowSprite != null && panelBodyLines.length > 1 && firstVisibleLine < panelBodyLines.length - panelVisibleLines) {
                arrowSprite.drawAt(graphics, screenWidth >> 1, y + 2 + (menuAnimTick % 2), 17);
            }
        }
        paintSoftKeys(graphics);
    }

    // Soft keys

    private static void paintSoftKeys(Graphics graphics) {
        String leftLabel = null,
               rightLabel = null;
        if (demoPanel != 1) {
            if (demoPanel == 3) {
                leftLabel = getString(570360449);
                rightLabel = getString(570360425);
            }
            else if (demoPanel == 4) {
                leftLabel = getString(570360427);
                rightLabel = getString(570360467);
            }
        }
        if (leftLabel != null) {
            drawString(graphics, leftLabel, 5, screenHeight - getFontHeight(), 20);
        }
        if (rightLabel != null) {
            // The right label is right-aligned 5 px from the edge on the bottom line; 20 is
            // TOP|LEFT.
            drawString(graphics, rightLabel, screenWidth - measureString(rightLabel) - 5, screenHeight - getFontHeight(), 20);
        }
    }
}
