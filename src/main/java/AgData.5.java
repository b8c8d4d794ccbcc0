import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public final class AgData {
    public static Screen canvas;
    public static boolean paused2 = false;
    public static Display display;
    public static int screenHeight;
    public static int screenWidth;
    public static int bestTime;
    public static String currentText;
    public static int nodeCount;
    public static short[] buckets;
    public static int cursorX2;
    public static short[] animData;
    public static short[] pairB;
    public static short[] flags3;
    public static int pageIndex;
    public static short[] offsets;
    public static short[] codes;
    public static int scoreValue;
    public static int scrollY;
    public static int cellSize2 = 16;
    public static Image image;
    public static Graphics graphics;
    public static boolean hasFocus = false;
    private static char[][] segmentTiles;
    public static Hashtable stringTable;
    public static boolean commandPending;
    public static int menuResult = -1;
    public static boolean forceExit = false;
    public static boolean soundOn = true;
    public static boolean musicOn = true;
    private static Player musicPlayer = null;
    private static Font font;
    private static int cursorY;
    private static Sprite spriteSheet;
    private static int boundLeft;
    private static int boundTop;
    private static int boundRight;
    private static int boundBottom;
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
    public static boolean mirrored;
    public static char[] textBuffer;
    public static char[] okText;
    public static Sprite cursorSprite;
    private static int dpadAxisX;
    private static int dpadAxisY;
    private static int positiveCommandPriority;
    private static int negativeCommandPriority;
    public static int keyPressBits;
    public static int aiCount;
    private static String currentItem;
    public static DataInputStream dataStream;
    public static String[] languageNames;
    public static int[] packedOffsets;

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
            Object unused = null;
            DataInputStream stream;
            player = Manager.createPlayer(stream = openStream(resourceId), mime);
        } catch (Exception e) {}
        return player;
    }

    private static void playSoundIfEnabled(int soundId, boolean loop) {
        if (soundOn && soundId != 0) {
            playSound(soundId, loop);
            return;
        }
    }

    private static void playSound(int soundId, boolean loop) {
        if (soundOn && soundId != 0) {
            stopSound();
            Object unused = null;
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
        if (!musicOn) {
            return;
        }
        display.vibrate(duration / 1);
    }

    private static void setFont(Font newFont, int ascent, int baseline) {
        font = newFont;
        cursorY = ascent;
        boundTop = baseline;
        boundLeft = newFont.getHeight();
        newFont.getBaselinePosition();
    }

    private static void loadFont(int resourceId, int fontResourceId) {
        try {
            font = null;
            spriteSheet = new Sprite(loadResource(resourceId));
            DataInputStream stream;
            (stream = new DataInputStream(openStream(fontResourceId))).readUnsignedByte();
            stream.readUnsignedByte();
            stream.readUnsignedByte();
            stream.readUnsignedByte();
            stream.readUnsignedByte();
            boundLeft = stream.readUnsignedByte();
            boundRight = stream.readByte();
            stream.readByte();
            int baseCount = stream.readUnsignedShort();
            int extraCount = stream.readUnsignedShort();
            boundBottom = baseCount + extraCount;
            glyphChars = new int[boundBottom];
            glyphIndices = new int[boundBottom];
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
            while (n < boundBottom) {
                if (extraIdx != extraCount && (baseIdx >= baseCount || baseChars[baseIdx] >= extraChars[extraIdx])) {
                    glyphIndices[n] = -extraIdx - 1;
                    glyphChars[n++] = extraChars[extraIdx++];
                    continue;
                }
                glyphIndices[n] = baseIdx + 1;
                glyphChars[n++] = baseChars[baseIdx++];
            }
            return;
        } catch (IOException e) {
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
        for (int i = 0; i < boundBottom; i++) {
            if (ch == '\t') {
                return 0;
            }
            if (ch == ' ') {
                return 1;
            }
            if (ch == glyphChars[i]) {
                return glyphIndices[i] + 1;
            }
        }
        return -1;
    }

    private static int getFontHeight() {
        return boundLeft;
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
            width = glyphAdvance[glyph - 1] + boundRight;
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
            int baseY = y + boundTop;
            if (font != null) {
                graphics.setFont(font);
                graphics.setColor(cursorY);
                graphics.drawChars(chars, offset, length, x, baseY, flags);
                return;
            }
            if ((flags & 1) != 0) {
                x -= measureChars(chars, offset, length) / 2;
            }
            if ((flags & 8) != 0) {
                x -= measureChars(chars, offset, length);
            }
            if ((flags & 0x20) != 0) {
                baseY -= boundLeft;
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
                            int maxX = Math.max(drawX, clipX);
                            int maxY = Math.max(drawY, clipY);
                            int clipWidth = (clipW < 0 ? drawX + w : Math.min(drawX + w, clipX + clipW)) - maxX;
                            int clipHeight = (clipH < 0 ? drawY + h : Math.min(drawY + h, clipY + clipH)) - maxY;
                            if (clipWidth > 0 && clipHeight > 0) {
                                graphics.setClip(maxX, maxY, clipWidth, clipHeight);
                                spriteSheet.drawAt(graphics, x + left - glyphX[glyph], baseY + top - glyphY[glyph]);
                            }
                            x += advance + boundRight;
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

    private static int readInt2(byte[] bytes, int index) {
        return bytes[index] << 24 & ~0xffffff | bytes[index + 1] << 16 & 0xff0000 | bytes[index + 2] << 8 & 0xff00 | bytes[index + 3] & 0xff;
    }

    private static int readShort2(byte[] bytes, int index) {
        return bytes[index] << 8 & 0xff00 | bytes[index + 1] & 0xff;
    }

    private static byte[] appendBytes(byte[] first, byte[] second) {
        if (second == null) {
            return first;
        }
        return readShort2Bytes(first, second);
    }

    private static byte[] loadResource(int resourceId) {
        if ((resourceId & 0x1f000000) == 100663296) {
            int index = resourceId & 0x7fff;
            int part;
            if ((part = resourceId & 0xff0000) == 0) {
                return loadConcatenatedResource(packedOffsets[index], packedOffsets[index + 2]);
            }
        }
        return readResourceBytes(resourceId);
    }

    private static byte[] loadConcatenatedResource(int firstId, int secondId) {
        return appendBytes(loadResource(firstId), readResourceBytes(secondId));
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
        int unused = 0;
        int guess = x2;
        while (true) {
            int next = (guess + x2 / guess) / 2;
            if (guess <= next) {
                int result;
                return result = next >>> 1;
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
        return new StringBuffer().append(String.valueOf("template.1p")).append("_").append(String.valueOf(index))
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
                closeStore((RecordStore) null);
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
        for (; (index = text.indexOf(target)) != -1; text = new StringBuffer().append(text.substring(0, index)).append(replacement)
                .append(text.substring(index + target.length())).toString()) {}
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
        mirrored = mirror;
        forceExit = !mirror;
        if (mirrored) {
            positiveCommandPriority = 2;
            negativeCommandPriority = 1;
        } else {
            positiveCommandPriority = 1;
            negativeCommandPriority = 2;
        }
        cursorSprite = new Sprite(readResourceBytes(33555021));
        okText = "OK".toCharArray();
        new Command("+", 1, positiveCommandPriority);
        new Command("-", 1, negativeCommandPriority);
    }

    public static void setKeyState(int keyCode, boolean pressed) {
        int mapped = mapKeyCode(keyCode);
        if (pressed) {
            if (keyCode != boardHeight && keyCode != -boardHeight) {
                if (keyCode == cellSize || keyCode == -cellSize || keyCode == actionKeyCode) {
                    if (mirrored) {
                        keyPressBits |= 0x400000;
                        addPendingKeys(4194304);
                        addHeldKeys(4194304);
                    } else {
                        keyPressBits |= 0x200000;
                        addPendingKeys(2097152);
                        addHeldKeys(2097152);
                    }
                }
            } else if (!mirrored) {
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
        aiCount |= mapped;
        clearPendingKeys();
    }

    private static int mapKeyCode(int keyCode) {
        switch (keyCode) {
            case 35:
                return 1024;
            case 42:
                return 512;
            case 48:
                return 1048576;
            case 49:
                return 524288;
            case 50:
                return 262400;
            case 51:
                return 131072;
            case 52:
                return 65600;
            case 53:
                return 16810000;
            case 54:
                return 16416;
            case 55:
                return 8192;
            case 56:
                return 4224;
            case 57:
                return 2048;
            default:
                {
                    int action = 0;
                    try {
                        action = ((Canvas) canvas).getGameAction(keyCode);
                    } catch (Exception e) {}
                    switch (action) {
                        case 1:
                            return 256;
                        case 2:
                            return 64;
                        case 5:
                            return 32;
                        case 6:
                            return 128;
                        case 8:
                            return 16777232;
                        case 9:
                            return 8;
                        case 10:
                            return 4;
                        case 11:
                            return 2;
                        case 12:
                            return 1;
                        default:
                            return 0;
                    }
                }
        }
    }

    private static boolean isKeyDown(int mask) {
        if ((boardLeft & mask) == mask) {
            return true;
        }
        return false;
    }

    private static void addHeldKeys(int mask) {
        boardTop |= mask;
    }

    private static void addPendingKeys(int mask) {
        boardWidth |= mask;
    }

    private static void clearPendingKeys() {
        boardWidth = 0;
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

    private static void updateDpadAxes(int state) {
        switch (state & 5) {
            case 1:
                dpadAxisX = 0;
                break;
            case 4:
                dpadAxisX = 0;
                break;
            default:
                dpadAxisX = -1;
                break;
        }
        switch (state & 0xa) {
            case 2:
                dpadAxisY = 1;
                return;
            case 8:
                dpadAxisY = 2;
                return;
            default:
                dpadAxisY = -1;
                return;
        }
    }
}
