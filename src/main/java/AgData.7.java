import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public final class AgData {

    public static MainCanvas canvas;
    public static Game_KNIGHT midlet;
    public static boolean active = false;
    public static int screenHeight;
    public static int screenWidth;
    private static long markTime;
    public static int nodeCount;
    public static int frameCount;
    public static int cameraX;
    public static int cameraY;
    public static boolean dirty2;
    public static String fallbackUrl;
    public static boolean fullscreen;
    public static boolean muted = false;
    public static int lives;
    public static int frameCount2;
    public static int score;
    public static short[] altCodes;
    public static int scrollY;
    public static int waitCounter = 0;
    public static int stage;
    public static int[] colors;
    private static char[][] textLines;
    public static Hashtable stringTable;
    public static boolean needsRepaint;
    public static int pendingAction = -1;
    public static String statusText;
    private static String[] nameTable = null;
    private static short[] glyphX;
    public static int boardWidth;
    public static char[] okText;
    public static SpriteSheet cursorSprite;
    public static int keyPressBits;
    public static int aiCount;
    public static int aiIndex;
    public static boolean forceReload;
    public static byte[] fontData;
    public static SpriteSheet[] buttons;
    public static boolean confirmed = false;
    public static int menuCursor;
    public static String[] labels;
    public static char[] menuTitleChars;
    private static int spriteArgA;
    private static int menuScroll;
    public static boolean busy = false;
    public static int rangeFar;
    public static int stateMode;
    public static int targetValue;
    public static boolean ready = true;
    public static int currentIndex = 0;
    public static long seed = 0L;
    public static boolean busy2 = false;
    public static long lastTimestamp = 0L;
    public static int dataSize = -1;
    public static boolean stringIdsAsText;
    public static boolean loading;
    public static int frameDelay;
    public static boolean paused;
    public static int currentAggregate;
    public static int spriteIndex;
    public static int[] aggregateTocIds;
    public static int[] aggregateOffsets;
    public static DataInputStream dataStream;
    private static byte[] buffer = new byte[128];
    public static Hashtable labelCache = new Hashtable();
    public static String[] languageNames;
    public static String[] mainMenuItems;
    public static int[] aggregateIds;
    public static int[] aggregateRefs;
    public static boolean debugMode = false;
    public static int languageIndex;
    public static boolean debugLog = false;
    public static byte[][] resourceData;
    public static SpriteSheet[] icons;
    public static short[][] frameTable;
    public static int assignedUnit = 2;
    public static SpriteSheet arrowSprite;
    public static SpriteSheet highlightWidget;
    public static int selectedOption;
    public static int extraSpacing = 0;
    public static boolean panelOpen = false;
    public static boolean raceOver = false;
    
    private static void setMenuItems(String[] items, String menuTitle) {
        confirmed = true;
        labels = items;
        menuCursor = 0;
        if (menuTitle != null) {
            menuTitle = "- " + menuTitle + " -";
            menuTitleChars = menuTitle.toCharArray();
        } else {
            menuTitleChars = null;
        }
        // The decorated title is passed on, but only whether it is null affects the row count.
        spriteArgA = calcVisibleRows(menuTitle, labels, false);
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
    private static byte[] appendBytes(byte[] arrayA, byte[] arrayB) {
        byte[] bytes = new byte[arrayA.length];
        System.arraycopy(arrayA, 0, bytes, 0, arrayA.length);
        System.arraycopy(arrayB, 0, bytes, 41, arrayB.length);
        return bytes;
    }
    
    private static void resetState(int stateCode) {
        keyPressBits = 0;
        aiCount = 0;
        rangeFar = 0;
        stateMode = 0;
        targetValue = 128;
        // Only code 100 rebuilds the string table, and it creates node 0 when findNodeSlot reports
        // -1.
        if (stateCode == 100) {
            stringTable = new Hashtable();
            int slot = findNodeSlot(0);
            if (slot == -1) {
                Node node = Node.create(0, 0, 0);
                acquireSlot(node);
            }
            Node.setDirection(64);
        }
    }
    
    private static int tick(int cmd) {
        if (!busy) {
            lastTimestamp = System.currentTimeMillis();
        }
        if (busy) {
            // The clock restarts on the first busy tick, so time spent before busy began is not
            // counted.
            if (!busy2) {
                busy2 = true;
                System.currentTimeMillis();
                lastTimestamp = System.currentTimeMillis();
            }
            seed += System.currentTimeMillis() - lastTimestamp;
            lastTimestamp = System.currentTimeMillis();
            // seed sums the busy milliseconds; a positive cameraX is the limit after which state
            // 45 is entered.
            if (cameraX > 0 && seed > cameraX) {
                changeState(45);
            }
        }
        if (cameraY > 0 && aiIndex > cameraY) {
            extraSpacing = cameraY;
            aiIndex = extraSpacing;
            if (selectedOption > 0) {
                --selectedOption;
            }
            panelOpen = true;
            saveSettings();
            changeState(45);
        }
        if (pendingAction == -1) {
            // Step 1 runs once and moves to 2; paintFrame then fills one black frame and returns
            // to 0.
            if (currentIndex == 1) {
                int slot = findNodeSlot(0);
                int link = findFreeLink();
                if (link == -1) {
                    link = getNodeData(slot);
                }
                Node.setValue(link, 414);
                currentIndex = 2;
                return 0;
            }
            if (forceReload) {
                return 0;
            }
            ready = false;
            stateMode += cmd;
            ++rangeFar;
            // average the frame time over 16 frames
            if (rangeFar >= 16) {
                // Shifting by 4 divides by 16: a sum of 1200 gives 75, then capped at 128.
                targetValue = stateMode >> 4;
                stateMode = 0;
                rangeFar = 0;
                if (targetValue > 128) {
                    targetValue = 128;
                }
            }
            // Bits 2048 and 8192 of boardWidth are only acted on in fullscreen; the pending keys
            // are cleared so one press acts once.
            if (fullscreen && !forceReload) {
                if ((boardWidth & 2048) != 0) {
                    openPanel(aiIndex + 1);
                    loadLevel(aiIndex + 1);
                    clearPendingKeys();
                }
                if ((boardWidth & 8192) != 0) {
                    raceOver = !raceOver;
                    clearPendingKeys();
                }
            }
            applyNewFlags(scrollY);
            frameCount2 = boardWidth;
            // Passes 7/8 of the average: 75 * 7 >> 3 = 65.
            chooseSteering(targetValue * 7 >> 3);
            ready = true;
            return 0;
        }
        switch (pendingAction) {
            case 0: {
                if (dirty2) {
                    changeState(44);
                } else {
                    assignedUnit = 39;
                }
                break;
            }
            case 1: {
                if (fallbackUrl != null) {
                    assignedUnit = 39;
                    MainCanvas.platformRequest(midlet, fallbackUrl);
                }
                break;
            }
            case 2:
            case 4: {
                if (dirty2) {
                    if (nodeCount > 0 && frameCount == 0) {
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
                paintScene(g);
                g.setColor(0);
                g.fillRect(0, -32, screenWidth, 32);
                paintRange(g, 4, 100);
                g.translate(0, -32);
                paintRange(g, 0, 3);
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
        if (stringIdsAsText) {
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
        frameDelay = 0;
        // frameDelay doubles as a progress count of loaded entries, readable while this runs.
        while (frameDelay < keys.length) {
            // Polls every 100 ms until the pause is lifted, so loading never continues while
            // paused.
            while (paused) {
                sleep(100L);
            }
            result[frameDelay] = loadBytes(keys[frameDelay]);
            ++frameDelay;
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

}
