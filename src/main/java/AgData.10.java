import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public final class AgData {
    public static Screen canvas;
    public static boolean hasFocus = false;
    public static int screenHeight;
    public static int screenWidth;
    public static int tickCount = 0;
    public static Thread gameThread;
    public static int frameDelay;
    public static int frameStart;
    public static int levelLimit;
    public static int subState;
    public static String appName;
    public static boolean extraOptionEnabled;
    public static boolean vibrationUnsupported = false;
    public static int currentSlot;
    public static String scoreString;
    public static short[] layerData;
    public static int layerCount;
    public static short[] layerFlags;
    public static int mapColumns;
    public static int mapRows;
    public static short[] layerTiles;
    public static int paletteSize;
    public static int cameraSnap = 0;
    public static int offsetX = 0;
    public static int offsetY = 0;
    public static int scrollMode = 0;
    public static int cursorX;
    public static int cursorY;
    public static int cursorState;
    public static int nodeIndex;
    public static int nodeOffset;
    public static int queueLength;
    public static boolean vibrating = false;
    public static Hashtable resourceTable;
    public static int requestedIndex = -1;
    public static int requestCount;
    private static String[] textLines;
    public static boolean soundEnabled = true;
    public static boolean vibrationEnabled = true;
    private static int[] tempValues;
    private static int[] tempIndices;
    private static int[] slotValues = new int[5];
    public static int hudX;
    public static int hudY;
    public static int hudWidth;
    public static int hudHeight;
    public static int hudColor;
    public static int hudState;
    public static char[] okText;
    public static char[] cornerChars;
    public static char[] textBuffer;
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
    public static int targetX;
    public static int targetY;
    public static int targetWidth;
    public static int targetHeight;
    public static int targetId;
    public static boolean paused = false;
    public static boolean firstRun = true;
    public static boolean loadingImages;
    public static boolean menuOpen;
    public static DataInputStream dataStream;
    public static Hashtable stringTable = new Hashtable();
    public static String[] strings;
    public static boolean gameOver = false;
    public static boolean levelComplete = false;
    public static boolean restartPending = false;
    public static Sprite[] sprites;
    public static byte[] byteData;
    public static int[] intData;
    public static short[][] animTable;
    public static short[] animFrames;
    public static short[] animDelays;
    public static byte[] variantCounts;
    public static boolean inputLocked;
    public static Item[] items;
    private static Vector menuItems;
    private static String[] yesNoTexts;
    private static int menuCount;
    private static Sprite logoSprite;
    private static Sprite[] loadedSprites;
    public static Sprite cursorSprite;
    public static int animFrame;
    public static Sprite[] iconSprites;
    public static int progress;
    public static int loadedProgress;
    public static String titleText;
    public static String aboutText;
    public static int[] tableValues;
    public static int specialSpriteIndex;
    public static Sprite specialSprite;
    public static int unlockedLevel = 0;
    public static boolean unlockPending = false;
    private static Sprite dialogSprite;
    private static String[] dialogItems;
    public static int dialogTimeout;
    public static int dialogType;
    public static int dialogProgress;
    public static char[] dialogTitle;
    public static char[] dialogSubtitle;
    public static int dialogX;
    public static int dialogY;
    public static int dialogWidth;
    public static int dialogHeight;
    public static boolean dialogVisible;
    public static int dialogSelection;
    private static char[][] dialogLines;
    private static int dialogVisibleRows;
    private static int dialogLineCount;
    private static int dialogScroll;
    public static boolean dialogDrawn = true;
    public static final int ITEM_WIDTH = SpritePool.ITEM_WIDTH;
    public static final int ITEM_HEIGHT = SpritePool.ITEM_HEIGHT;
    public static final int ITEM_FLAGS = SpritePool.ITEM_FLAGS;

    // option 0 toggles sound, any other option toggles vibration
    private static void toggleOption(int option) {
        if (option == 0) {
            stopSound();
            soundEnabled = !soundEnabled;
            if (soundEnabled) {
                playSound(184549651, false);
                return;
            }
        } else {
            vibrationEnabled = !vibrationEnabled;
            if (vibrationEnabled) {
                vibrate(800);
            }
        }
    }

    private static String[] buildOptionsMenu() {
        menuItems.removeAllElements();
        menuItems.addElement(new StringBuffer().append(getText(570360460)).append(" ")
                .append(soundEnabled ? getText(570360410) : getText(570360430)).toString());
        if (!vibrationUnsupported) {
            menuItems.addElement(new StringBuffer().append(getText(570360464)).append(" ")
                    .append(vibrationEnabled ? getText(570360410) : getText(570360430)).toString());
        }
        if (extraOptionEnabled) {
            menuItems.addElement(getText(570360458));
        }
        return toArray(menuItems);
    }

    private static void initCommonResources() {
        titleText = getText(570360417);
        yesNoTexts = new String[]{getText(570360413), getText(570360419)};
        logoSprite = new Sprite(loadResource(33555028));
        freeResource(33555028);
        textBuffer = getText(570360433).toCharArray();
        okText = getText(570360452).toCharArray();
        cornerChars = getText(570360422).toCharArray();
        flushCache();
    }

    private static void startDefault() {
        openScreen(33555074, 50332241);
    }

    public static void loadAll() {
        progress = 0;
        int[] spriteIds = loadIntArray(621347396);
        loadingImages = true;
        loadedSprites = new Sprite[spriteIds.length];
        for (int i = 0; i < spriteIds.length; i++) {
            loadedSprites[i] = new Sprite(loadResource(spriteIds[i]));
            if (spriteIds[i] == 33555023) {
                specialSpriteIndex = i + 1;
                specialSprite = new Sprite(loadResource(spriteIds[i]));
            }
        }
        progress = 2;
        tableValues = loadIntArray(621347093);
        loadingImages = false;
        progress = 5;
        prepareLoading();
        int step = 0;
        for (int i = 0; i < 131; i++) {
            step++;
            preloadEntry(570884766 + i);
            if (step == 9) {
                progress++;
                step = 0;
            }
        }
        for (int i = 0; i < 9; i++) {
            loadGroup(i);
            progress++;
        }
        loadedProgress = progress;
        for (int group = 0; group < 9; group++) {
            loadVariant(group, 0);
            for (int variant = 1; variant < variantCounts[group]; variant++) {
                loadVariant(group, variant);
            }
        }
        aboutText = replace(getText(570360448), "%S", scoreString);
        aboutText = replace(aboutText, "%N", getText(570360398));
        progress = 100;
        readStream(openStream(50332251), 60);
        stringTable.clear();
        flushCache();
        System.gc();
    }

    // cycles the cursor through four orientations
    private static void drawRotatingCursor(Graphics graphics, int x, int y) {
        switch (animFrame % 4) {
            case 0:
                cursorSprite.draw(graphics, x, y);
                return;
            case 1:
                cursorSprite.drawTransformed(graphics, x, y, 20, 5);
                return;
            case 2:
                cursorSprite.drawTransformed(graphics, x, y, 20, 3);
                return;
            case 3:
                cursorSprite.drawTransformed(graphics, x, y, 20, 6);
                break;
            default:
                break;
        }
    }

    private static void drawIcon(Graphics graphics, int x, int y, boolean rotated) {
        int frame;
        if ((frame = animFrame % 3) > iconSprites.length) {
            frame = 0;
        }
        iconSprites[frame].drawTransformed(graphics, x, y, 20, rotated ? 6 : 5);
    }

    private static boolean isUnlockPending() {
        return unlockPending;
    }

    private static void unlockLevel(int level) {
        if (isTrialVersion() && levelLimit > 0 && level > levelLimit - 1) {
            return;
        }
        if (level <= 17 && level > unlockedLevel) {
            unlockedLevel = level;
            unlockPending = true;
            saveSettings();
        }
    }

    private static boolean isSoundEnabled() {
        return soundEnabled;
    }

    private static boolean isVibrationEnabled() {
        return vibrationEnabled;
    }

    private static void setVibrationEnabled(boolean enabled) {
        vibrationEnabled = enabled;
        saveSettings();
    }

    private static void resetUnlocks() {
        unlockedLevel = 0;
        unlockPending = false;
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

    private static void openDialog(int type) {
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

    private static void updateDialog(int keys) {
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
                if (!isTimerRunning(0)) {
                    startTimer(0, dialogTimeout);
                    return;
                }
                if (!hasElapsed(0, keys) && !isKeyDown(16777216)) {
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
            textWidth = Math.max(textWidth, charsWidth(dialogSubtitle));
        }
        if (dialogTitle != null) {
            titleY = subtitleY - rowHeight;
            textWidth = Math.max(textWidth, charsWidth(dialogTitle));
        }
        int extra = textWidth - width;
        graphics.setClip(x - extra / 2, titleY, width + extra, height + (y - titleY));
        if (dialogType != 3 || dialogType != 4) {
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
                dialogSprite.draw(graphics, x, y);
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
        graphics.setColor(0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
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
        return SpritePool.data[component + 1];
    }

    private static int getComponentY(int component) {
        return SpritePool.data[component + 2];
    }

    private static int getComponentZ(int component) {
        return SpritePool.data[component + 3];
    }

    private static int getComponentValue(int component) {
        return SpritePool.data[component + 1];
    }

    private static int getComponentTarget(int component) {
        return SpritePool.data[component + 1];
    }

    // moves the actor against the first box of its group it will hit within maxTime
    private static void resolvePush(SpritePool actor, int component, int maxTime) {
        int x = actor.posX;
        int y = actor.posY;
        int box = actor.findComponent(18);
        int motion = actor.findComponent(4);
        if (box == -1) {
            return;
        }
        if (actor.findComponent(23) != -1) {
            return;
        }
        int velX = 0;
        int velY = 0;
        if (motion != -1) {
            velX = getVelocityX(motion);
            velY = getVelocityY(motion);
            int flipMode = getFlipMode(motion);
            if (actor.flipped && flipMode != 0) {
                velX = -velX;
            }
        }
        int boxWidth = getBoxWidth(box);
        int boxHeight = getBoxHeight(box);
        if (boxWidth > 0 && boxHeight > 0) {
            int left = x - (boxWidth >> 1);
            int group = getPushGroup(component);
            int first = firstNode(group);
            int end = endNode();
            boolean hit = false;
            int event = 134;
            int pushTime = 0;
            SpritePool.data[component + 2] = -1;
            for (int node = first; node != end; node = nextNode(group, node)) {
                int otherId = nodeValue(node);
                SpritePool other = SpritePool.get(otherId);
                int otherBox;
                if (other != actor && other.findComponent(23) == -1 && (otherBox = other.findComponent(18)) != -1) {
                    int otherWidth = getBoxWidth(otherBox);
                    int otherHeight = getBoxHeight(otherBox);
                    if (otherWidth > 0 && otherHeight > 0) {
                        int otherX = other.posX;
                        int otherY = other.posY;
                        int otherLeft = otherX - (otherWidth >> 1);
                        int otherMotion = other.findComponent(4);
                        int otherVelX = 0;
                        int otherVelY = 0;
                        if (otherMotion != -1) {
                            otherVelX = getVelocityX(otherMotion);
                            otherVelY = getVelocityY(otherMotion);
                            int flipMode = getFlipMode(otherMotion);
                            if (other.flipped && flipMode != 0) {
                                otherVelX = -otherVelX;
                            }
                        }
                        int time;
                        if ((time = collisionTime(left, y, boxWidth, boxHeight, otherLeft, otherY, otherWidth, otherHeight, velX, velY, otherVelX, otherVelY)) >= 0 && time < maxTime) {
                            hit = true;
                            sendEvent(otherId, 131);
                            sendEvent(actor.id, 130);
                            if (time > 0) {
                                if (Math.abs(velX - otherVelX) > Math.abs(velY - otherVelY)) {
                                    event = 133;
                                    SpritePool.data[otherMotion + 1] = 0;
                                    other.posX = otherLeft + (otherWidth >> 1) + (otherVelX * time >> 10);
                                } else {
                                    event = 135;
                                    SpritePool.data[otherMotion + 2] = 0;
                                    other.posY = otherY + (otherVelY * time >> 10);
                                }
                                if (0 < time) {
                                    pushTime = time;
                                }
                            } else {
                                event = 134;
                                SpritePool.data[otherMotion + 1] = 0;
                                SpritePool.data[otherMotion + 2] = 0;
                            }
                            if (getPushTarget(component) == -1) {
                                SpritePool.data[component + 2] = otherId;
                            }
                            sendEvent(otherId, event);
                            break;
                        }
                    }
                }
            }
            if (hit) {
                SpritePool target = SpritePool.get(getPushTarget(component));
                int targetX = target.posX;
                int targetY = target.posY;
                int centerX = left + (boxWidth >> 1);
                if (event != 134 && event != 133) {
                    if ((event == 134 || event == 135) && (velY >= 0 && y <= targetY || velY <= 0 && y >= targetY)) {
                        if (motion != -1) {
                            SpritePool.data[motion + 2] = 0;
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
                        SpritePool.data[motion + 1] = 0;
                    }
                    if (velX < 0) {
                        centerX += 100;
                    } else if (velX > 0) {
                        centerX -= 100;
                    }
                    actor.posX = centerX + (velX * pushTime >> 10);
                }
                sendEvent(actor.id, event);
            }
            return;
        }
    }

    private static int getPushGroup(int component) {
        return SpritePool.data[component + 1];
    }

    private static int getPushTarget(int component) {
        return SpritePool.data[component + 2];
    }

    // looks for a group member in front of the actor whose shape top is above it
    private static void updateGrab(SpritePool actor, int component) {
        boolean flipped = actor.flipped;
        int x = actor.posX;
        int y = actor.posY;
        int group = getGrabGroup(component);
        int state = getGrabState(component);
        boolean found = false;
        int target = getGrabTarget(component);
        int first = firstNode(group);
        int end = endNode();
        for (int node = first; node != end; node = nextNode(group, node)) {
            int otherId = nodeValue(node);
            SpritePool other = SpritePool.get(otherId);
            int otherX = other.posX;
            int otherY = other.posY;
            boolean inFront = x < otherX && !flipped || x > otherX && flipped;
            if (inFront && Math.abs(x - otherX) < 6144) {
                if (target == otherId && state != 0) {
                    return;
                }
                int property;
                int shape;
                if ((property = other.findProperty(67)) != -1 && getShapeHeight(shape = getShape(property)) > 0 && toWorld(getShapeTop(shape)) + otherY < y) {
                    found = true;
                    SpritePool.data[component + 3] = otherId;
                    if (state != 1) {
                        SpritePool.data[component + 2] = 1;
                        sendEvent(actor.id, 374);
                        sendEvent(otherId, 374);
                    }
                }
            } else if (target == otherId) {
                break;
            }
        }
        if (state != 2 && !found) {
            SpritePool.data[component + 2] = 2;
            int previous = getGrabTarget(component);
            SpritePool.data[component + 3] = -1;
            sendEvent(actor.id, 375);
            if (previous != -1) {
                sendEvent(previous, 375);
            }
        }
    }

    private static int getGrabGroup(int component) {
        return SpritePool.data[component + 1];
    }

    private static int getGrabState(int component) {
        return SpritePool.data[component + 2];
    }

    private static int getGrabTarget(int component) {
        return SpritePool.data[component + 3];
    }

    private static int getBoxWidth(int component) {
        return SpritePool.data[component + 1];
    }

    private static int getBoxHeight(int component) {
        return SpritePool.data[component + 2];
    }

    // scrolls the view to the player, leading in the direction of movement
    private static void followCamera(SpritePool actor, int component, int elapsed) {
        if (SpritePool.get(getPlayerId()) != actor) {
            return;
        }
        int motion = actor.findComponent(4);
        int leadX = getCameraLeadX();
        int leadY = getCameraLeadY();
        boolean flipped = actor.flipped;
        int moveX = 0;
        int moveY = 0;
        if (motion != -1) {
            int velX = getVelocityX(motion);
            int velY = getVelocityY(motion);
            moveX = velX * tileScale >> 10;
            moveY = velY * tileScale >> 10;
            if (flipped && getFlipMode(motion) == 1) {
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
        scrollTo((actor.posX + toWorld(shiftX)) * tileScale >> 10, (actor.posY + toWorld(shiftY)) * tileScale >> 10, 0);
        cameraSnap = 0;
        setViewDirty(true);
    }

    private static int getLeadWeightX(int component) {
        return SpritePool.data[component + 1];
    }

    private static int getLeadWeightY(int component) {
        return SpritePool.data[component + 2];
    }

    private static int getVelocityWeightX(int component) {
        return SpritePool.data[component + 3];
    }

    private static int getVelocityWeightY(int component) {
        return SpritePool.data[component + 4];
    }

    private static int getSnapFlag(int component) {
        return SpritePool.data[component + 5];
    }

    private static int getRangeStart(int component) {
        return SpritePool.data[component + 1];
    }

    private static int getRangeEnd(int component) {
        return SpritePool.data[component + 2];
    }

    private static int getAreaX(int component) {
        return SpritePool.data[component + 1];
    }

    private static int getAreaY(int component) {
        return SpritePool.data[component + 2];
    }

    private static int getAreaWidth(int component) {
        return SpritePool.data[component + 3];
    }

    private static int getAreaHeight(int component) {
        return SpritePool.data[component + 4];
    }

    private static int getAreaLink(int component) {
        return SpritePool.data[component + 1];
    }
}
