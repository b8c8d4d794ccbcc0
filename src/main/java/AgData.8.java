import java.io.DataInputStream;
import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;

public final class AgData {
    public static Screen canvas;
    public static boolean paused2 = false;
    public static int screenWidth;
    public static String currentFile = null;
    private static boolean loading2;
    public static int cursorY2;
    public static int frameCount2;
    public static int pageIndex;
    public static int brake;
    public static int effectMode = 0;
    public static int animationFrame = 0;
    public static int animationTimer = 0;
    public static int fadeTimer;
    public static int lastDrawX;
    public static int energy;
    public static int flags;
    public static int lastTarget = -1;
    public static int[] aggregateIds;
    public static int hitCount;
    public static int dragObject;
    public static int attackX;
    public static int collideX;
    public static int collideY;
    public static int eventCount;
    public static int eventIndex;
    private static String[] nameTable = null;
    public static byte[] rawData;
    public static String[] labels;
    public static boolean ready = true;
    public static boolean busy2 = false;
    public static int frameCount = -1;
    public static boolean loading;
    public static int currentAggregate;
    public static int[] aggregateTocIds;
    public static int[] aggregateOffsets;
    public static DataInputStream dataStream;
    private static byte[] buffer = new byte[128];
    public static String[] languageNames;
    public static String[] mainMenuItems;
    public static int[] aggregateRefs;
    public static int[] packedOffsets;
    public static int aggregateIndex;
    public static byte[] aggregateData;
    public static int aggregateStreamOffset = 0;
    public static boolean debugLog = false;
    public static boolean cacheEnabled = false;
    public static Hashtable aggregateCache = new Hashtable();
    public static short[] header;
    public static byte[][] resourceBlobs;
    public static short[] spriteTypes;
    public static Sprite[] buttons;
    public static byte[] byteStore;
    public static short[] spriteIndex2;
    public static byte[] flagsA;
    public static byte[] flagsB;
    public static int[] columnWidths;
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
    public static int actionType;
    public static int animY;
    public static int animW;
    public static int animH;
    public static int activeStage;
    public static byte[] slotUsed;
    public static TileLayer[] actors;
    public static int command;
    public static byte[] commandBuffer = new byte[60];
    private static boolean commandDirty;
    public static int progress;
    public static int loadedCount;
    public static int baseValue;

    private static byte[] loadAggregateResource(int i1) {
        if (debugLog)
            System.out.println("getResourceFromAggr .............. " + i1);
        byte[] tempBuff2 = null;
        // Indirect IDs are resolved through the packed offset table
        if ((i1 & 0x1f000000) == 0x6000000) {

            i1 = packedOffsets[0x7FFF & i1];
        }
        frameCount = -1;
        // Only IDs with bit 0x20000000 are served. Any other ID returns null and leaves frameCount
        // at -1.
        if ((i1 & 0x20000000) != 0) {
            int aggrId = (0xff0000 & i1) >>> 16;
            int resId = 0x7fff & i1;
            // An aggregate number of 0xff means the aggregate that aggregateRefs[aggregateIndex]
            // points to.
            if (aggrId == 0xff)
                aggrId = 0x7fff & aggregateRefs[aggregateIndex];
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
                throw new RuntimeException("__ResMgr:  Error:  Cannot find resource in aggregate specified in its ExtraInfo field.  ID: " + resourceIdString()
                        + " realID: " + resourceIdString() + " aggrID: " + resourceIdString());
            int k = aggregateOffsets[j];
            // The length is the distance to the next offset, which is why aggregateOffsets has one
            // more entry than the TOC.
            int l = aggregateOffsets[j + 1] - k;
            if (debugLog)
                System.out.println("getResourceFromAggr: Resource found: offset: " + k + " length " + l);
            frameCount = l;
            tempBuff2 = new byte[l];
            // The caller gets its own copy, so later aggregate loads do not change it.
            System.arraycopy(aggregateData, k, tempBuff2, 0, l);
            if (debugLog) {
                for (int i = 0; i < tempBuff2.length; i++) {
                    System.out.println("byte res[" + i + "] = " + tempBuff2[i]);
                }
            }
        }
        return tempBuff2;
    }

    private static void openAggregateStream(int i1, boolean isAggregate) {
        if (debugLog)
            System.out.println("openStreamB ................................ " + i1 + " isAggregate " + isAggregate);
        try {
            currentAggregate = i1;
            // The file name is the low 15 bits in lowercase hex. Aggregate 0x1A is read from
            // "/1a".
            String s = "/" + Integer.toHexString(i1 & 0x7fff);
            if (debugLog)
                System.out.println("__ResMgr.openStream() : fname = " + s);
            byte data[] = null;
            Integer key = new Integer(-1);
            if (cacheEnabled) {
                // The cache key is the full unmasked ID. When caching is off the key stays -1 and
                // is never stored.
                key = new Integer(i1);
                Object obj;
                if ((obj = aggregateCache.get(key)) instanceof byte[])
                    data = (byte[]) aggregateCache.get(key);
            }
            if (cacheEnabled) {
                if (data == null) {
                    data = aggregateData = loadResourceBlob(s);
                    aggregateCache.put(key, data);
                } else {
                    System.out.println("Cached Agregate .................");
                    data = aggregateData = data;
                }
            } else {
                data = aggregateData = loadResourceBlob(s);
            }
            int j = 0;
            if (isAggregate) {
                int k = readShort2(data, 0);
                j += 2;
                // Flag bit 0x8000 means IDs run upward from one stored first ID. Bit 0x4000 means
                // offsets are 4-byte ints.
                boolean sequentialIds = (k & 0x8000) != 0;
                boolean longOffsets = (k & 0x4000) != 0;
                if (debugLog)
                    System.out.println("__ResMgr.openStream() : flags = " + k);
                int l = readShort2(data, 2);
                j += 2;
                aggregateTocIds = new int[l];
                aggregateOffsets = new int[l + 1];
                if (debugLog)
                    System.out.println("__ResMgr.openStream() : aggCount = " + l);
                // Data starts after the header: 4 bytes of flags and count, 2 bytes per short
                // offset, and a 4-byte final offset. Long offsets add 2 more bytes each, and a
                // first ID or explicit IDs add 2 bytes each. With 3 sequential IDs and short
                // offsets that is 4+6+4+2 = 16.
                aggregateStreamOffset = 4 + 2 * l + 4;
                if (longOffsets)
                    aggregateStreamOffset += 2 * l;
                int firstId = 0;
                if (sequentialIds) {
                    firstId = readShort2(data, 4);
                    j += 2;
                    aggregateStreamOffset += 2;
                }
                for (int j1 = 0; j1 < l; j1++) {
                    if (sequentialIds) {
                        aggregateTocIds[j1] = firstId + j1;
                    } else {
                        aggregateTocIds[j1] = readShort2(data, j);
                        j += 2;
                        aggregateStreamOffset += 2;
                    }
                    // Each TOC entry is tagged with the aggregate number in bits 16 and up and
                    // with bit 0x20000000, so it has the same form as the IDs passed to
                    // loadAggregateResource.
                    aggregateTocIds[j1] |= (currentAggregate << 16) | 0x20000000;
                    if (longOffsets) {
                        aggregateOffsets[j1] = readInt2(data, j);
                        j += 4;
                    } else {
                        aggregateOffsets[j1] = readShort2(data, j);
                        j += 2;
                    }
                    if (debugLog)
                        System.out.println("__ResMgr.openStream() : mAggrTOC[" + j1 + "] = " + aggregateTocIds[j1] + ", mAggrOffsets[" + j1 + "] = " + aggregateOffsets[j1]);
                }

                // The closing offset is always a 4-byte int, even when the other offsets are
                // shorts. It gives the last resource its length.
                aggregateOffsets[l] = readInt2(data, j);
                if (debugLog)
                    System.out.println("__ResMgr.openStream() : mAggrStreamOffset = " + aggregateStreamOffset);
            }
        } catch (Exception e) {
            if (debugLog) {
                e.printStackTrace();
                throw new RuntimeException("__ResMgr:  Error:  Aggregate TOC seems corrupt.  ID: " + resourceIdString());
            }
        }
    }

    // A track is a pair: [0] holds the 12 state values, [1] the segment durations
    public static int[][] createTrackState() {
        int track[][];
        (track = new int[2][])[0] = new int[12];
        return track;
    }

    public static int[][] initTrack(int track[][], int durations[], int i, int j, boolean flag) {
        int[] p = track[0];
        // The durations array is stored by reference, not copied. s[7] and s[11] must be set
        // before seekTrack, which reads them.
        track[1] = durations;
        p[7] = durations.length;
        p[11] = 0;
        for (int k = 0; k < p[7]; k++)
            p[11] += durations[k];

        p[1] = flag ? 1 : 0;
        p[0] = i;
        p[2] = 0;
        seekTrack(track, j);
        return track;
    }

    public static int[][] seekTrack(int track[][], int i) {
        int[] s = track[0];
        resetTrack(track, i);
        s[4] = s[5];
        s[3] = i;
        updateTrackSegment(track);
        return track;
    }

    public static int[][] skipTrack(int track[][], int i) {
        int[] s = track[0];
        int j = s[3];
        int k = s[2];
        // s[2] is cleared while re-seeking and moving, then put back.
        s[2] = 0;
        seekTrack(track, j);
        int l = 0;
        int i1 = j > 0 ? 0 : s[7] - 1;
        // Adds up the durations of the segments being skipped. Going forward with {10,20,30} and i
        // = 2, this gives 30, which with s[0] of 1 moves to the start of segment 2.
        for (int j1 = 0; j1 < (j * (i - i1)); j1++) {
            l += track[1][j * (j1 - i1)];
        }

        moveTrack(track, l);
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

    public static void moveTrack(int track[][], int i) {
        if (isTrackFinished(track))
            return;
        int[] s;
        int j = (s = track[0])[3];
        int k = j * s[0];
        // The step is scaled by direction times speed, so a zero direction or speed leaves the
        // track unchanged.
        if ((i *= k) == 0)
            return;
        s[4] += i;
        // Steps across as many segment boundaries as the move covers. With durations {10,20,30}
        // going forward, position 5 plus 30 gives 35: segment 1 spans 10..30 and segment 2 spans
        // 30..60, so the position lands 5 into segment 2.
        do {
            if ((j <= 0 || s[4] < s[6]) && (j >= 0 || s[4] > s[6]))
                break;
            boolean atLastSegment;
            // At the final segment in the travel direction, a non-looping track is clamped to the
            // total or to 0. A looping track subtracts one full length and restarts from the first
            // segment in that direction.
            if (atLastSegment = s[8] == (j <= 0 ? 0 : s[7] - 1)) {
                if (s[1] != 1) {
                    s[4] = j > 0 ? s[11] : 0;
                    break;
                }
                s[4] -= j * s[11];
                resetTrack(track, j);
            } else {
                s[8] += j;
                s[5] = s[6];
                s[6] += j * track[1][s[8]];
            }
        } while (true);
        updateTrackSegment(track);
    }

    private static void resetTrack(int track[][], int i) {
        int[] s = track[0];
        // Any value other than 1 counts as backward: position and bounds start at the total and
        // the last segment. Durations must not be empty, because index 0 or s[7]-1 is read.
        if (i == 1) {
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
            DataInputStream datainputstream = new DataInputStream(openDataStream(587727508));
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
            spriteTypes = new short[161];
            byteStore = new byte[161];
            buttons = new Sprite[161];
            for (int k = 0; k < 161; k++) {
                spriteTypes[k] = datainputstream.readShort();
                byteStore[k] = datainputstream.readByte();
            }

            spriteIndex2 = new short[461];
            flagsA = new byte[461];
            flagsB = new byte[461];
            for (int l = 0; l < 461; l++) {
                spriteIndex2[l] = datainputstream.readShort();
                flagsA[l] = datainputstream.readByte();
                flagsB[l] = datainputstream.readByte();
            }

            columnWidths = new int[13];
            posX = new short[13];
            posY = new short[13];
            posFlag = new byte[13];
            for (int i1 = 0; i1 < 13; i1++) {
                columnWidths[i1] = datainputstream.readInt();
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
        } catch (Exception e) {
            Exception exception = e;
            reportError(e, "in SG_Home.construct()");
        }
    }

    private static void loadArchetypeEntry(int i1, int j1) {
        loadArchetype(i1);
        buildFrames(i1, j1);
    }

    private static void loadArchetype(int i1) {
        try {
            // The archetype is marked loaded before reading. If reading fails, reportError throws
            // rather than leaving it half built.
            if (!archetypeLoaded[i1]) {
                archetypeLoaded[i1] = true;
                DataInputStream datainputstream;
                short count = (datainputstream = new DataInputStream(openDataStream(587727509 + i1))).readShort();
                archetypeCount[i1] = count;
                archetypeStates[i1] = new byte[count];
                archetypeRefs[i1] = new short[count][];
                archetypeOffsets[i1] = new int[count][];
                for (int k = 0; k < count; k++) {
                    byte entries = datainputstream.readByte();
                    archetypeStates[i1][k] = entries;
                    archetypeRefs[i1][k] = new short[entries];
                    archetypeOffsets[i1][k] = new int[entries];
                    for (int i2 = 0; i2 < entries; i2++) {
                        archetypeRefs[i1][k][i2] = datainputstream.readShort();
                        // The two shorts are joined high then low. The low half is masked so its
                        // sign does not spread, so 0x0001 and 0xFFFF give 0x0001FFFF.
                        archetypeOffsets[i1][k][i2] = (datainputstream.readShort() << 16) | 0xffff & datainputstream.readShort();
                    }

                }

                count = datainputstream.readShort();
                archetypeSizes[i1] = count;
                archetypeFlags[i1] = new byte[count];
                archetypeSubRefs[i1] = new short[count][];
                archetypeSubOffsets[i1] = new int[count][];
                for (int l = 0; l < count; l++) {
                    byte entries = datainputstream.readByte();
                    archetypeFlags[i1][l] = entries;
                    archetypeSubRefs[i1][l] = new short[entries];
                    archetypeSubOffsets[i1][l] = new int[entries];
                    for (int j2 = 0; j2 < entries; j2++) {
                        archetypeSubRefs[i1][l][j2] = datainputstream.readShort();
                        archetypeSubOffsets[i1][l][j2] = (datainputstream.readShort() << 16) | 0xffff & datainputstream.readShort();
                    }

                }

                count = datainputstream.readShort();
                colData[i1] = count;
                partTypes[i1] = new short[count];
                partRefs[i1] = new short[count][];
                partOffsets[i1] = new int[count][];
                for (int m = 0; m < count; m++) {
                    byte entries = datainputstream.readByte();
                    partTypes[i1][m] = entries;
                    partRefs[i1][m] = new short[entries];
                    partOffsets[i1][m] = new int[entries];
                    for (int k2 = 0; k2 < entries; k2++) {
                        partRefs[i1][m][k2] = datainputstream.readShort();
                        // Part offsets are stored divided by 10.
                        partOffsets[i1][m][k2] = 10 * datainputstream.readShort();
                    }

                }

                byte frames = datainputstream.readByte();
                frameTypes[i1] = frames;
                collisionMap[i1] = new boolean[frames];
                frameData[i1] = new int[frames][];
                frameFlagsList[i1] = new byte[frames];
                for (int j1 = 0; j1 < frames; j1++) {
                    int bits[] = allocIntArray(461);
                    // 15 ints give 480 bits, which covers slots 0..460 that buildFrames tests.
                    for (int l2 = 0; l2 < 15; l2++)
                        bits[l2] = datainputstream.readInt();

                    frameData[i1][j1] = bits;
                    frameFlagsList[i1][j1] = datainputstream.readByte();
                }

            }
        } catch (Exception e) {
            Exception exception = e;
            reportError(e, "in SG_Home.loadArchetype()");
        }
    }

    private static void buildFrames(int i1, int j1) {
        // collisionMap[i1][j1] marks the frame as built. It is set before any loading, so each
        // frame is built at most once.
        if (!collisionMap[i1][j1]) {
            collisionMap[i1][j1] = true;
            // One bit per resource whose data still has to be loaded
            int neededResources[] = allocIntArray(131);
            // First pass: modules that need no data load at once. Each resource type that still
            // needs data is recorded once, however many slots share it.
            for (int slot = 0; slot < 461; slot++) {
                if (!isBitSet(frameData[i1][j1], slot))
                    continue;
                short resourceType = spriteTypes[spriteIndex2[slot]];
                if (buttons[spriteIndex2[slot]] == null)
                    buttons[spriteIndex2[slot]] = new Sprite();
                Sprite g4dxSprite = getSpriteSlot(slot);
                byte module = flagsA[slot];
                if (g4dxSprite.isLoaded(module))
                    continue;
                if (g4dxSprite.needsData(module)) {
                    if (!isBitSet(neededResources, resourceType))
                        setBit(neededResources, resourceType, true);
                } else {
                    g4dxSprite.load(null, module);
                }
            }

            for (int resource = 0; resource < 131; resource++) {
                if (!isBitSet(neededResources, resource))
                    continue;
                // Second pass: each needed resource is read only once and then given to every slot
                // of the frame that uses it.
                byte data[] = loadLanguage(computeResourceId(resource));
                // Progress grows from baseValue by up to 70 over the 161 sprite types, so 23
                // loaded adds 10.
                progress = baseValue + (70 * ++loadedCount) / 161;
                for (int slot = 0; slot < 461; slot++) {
                    if (!isBitSet(frameData[i1][j1], slot) || resource != spriteTypes[spriteIndex2[slot]])
                        continue;
                    Sprite g4dxSprite1 = getSpriteSlot(slot);
                    byte module = flagsA[slot];
                    // A byteStore value of -1 means the sprite has no extra blob. Otherwise the
                    // blob is applied to the data both before and after the load.
                    if (byteStore[spriteIndex2[slot]] != -1)
                        appendBytes(data, resourceBlobs[byteStore[spriteIndex2[slot]]]);
                    g4dxSprite1.load(data, module);
                    if (byteStore[spriteIndex2[slot]] != -1)
                        appendBytes(data, resourceBlobs[byteStore[spriteIndex2[slot]]]);
                }

                // Frees the previous resource's bytes before the next one is read.
                System.gc();
            }

            // loading is cleared only when this call actually built the frame.
            loading = false;
        }
    }

    private static int computeResourceId(int i1) {
        int j1 = 0;
        // Walks through header group sizes to find the group number. i1 itself is added unchanged,
        // not the remainder. If header[0] were 131, resource 5 would map to 570884766 + 5.
        for (int k1 = i1; k1 >= header[j1]; k1 -= header[j1], j1++) {
        }

        return 570884766 + j1 * 0x10000 + i1;
    }

    public static int packPosition(int j) {
        int i, l;
        if (j < 461) {
            Sprite sprite = getSpriteSlot(j);
            if ((flagsA[j] & 4) == 0) {
                i = sprite.getWidth();
                l = sprite.getHeight();
            } else {
                i = sprite.getHeight();
                l = sprite.getWidth();
            }
        } else {
            int k = j - 461;
            i = posX[k];
            l = posY[k];
        }
        // Width goes in the high 16 bits and height in the low 16, so 30 by 40 packs to 1966120.
        // Flag 4 swaps the two for rotated sprites. Slots 461 and up read the 13-entry position
        // table.
        return (i << 16) | l;
    }

    public static Sprite getSpriteSlot(int j) {
        Sprite g4dxsprite;
        return g4dxsprite = buttons[spriteIndex2[j]];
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
        (actor = getStage(i)).clear();
        actor.setOffset(0, 0);
        actor.restartAnimation();
        // Takes the 1-based handle that allocAnimSlot returned.
        slotUsed[i - 1] = 0;
    }

    private static void setAnimOffset(int i, int j, int k) {
        activeStage = -1;
        getStage(i).setOffset(j, k);
    }

    private static void setAnimFlipped(int i, int j, int k, boolean flag) {
        activeStage = -1;
        TileLayer actor;
        (actor = getStage(i)).setFrame(j, k, flag);
    }

    private static void setAnimSequence(int i, int j) {
        getStage(i).applyState(j);
        activeStage = -1;
    }

    private static void drawAnim(int i, int j, int k, Graphics graphics1) {
        TileLayer actor;
        (actor = getStage(i)).setPosition(j, k);
        actor.paint(graphics1);
    }

    private static boolean isAnimFinished(int i) {
        return getStage(i).isAnimationDone();
    }

    private static int getAnimTrackLength(int i) {
        // Returns the segment count s[7], not the total duration s[11].
        return getStage(i).state[0][7];
    }

    private static int getAnimX(int i) {
        // Every getter reloads the rectangle, because all four rectangle kinds share actionType,
        // animY, animW and animH.
        loadAnimRect(i, 0);
        return actionType;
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
        return actionType;
    }

    private static int getAnimCollideX(int i) {
        loadAnimRect(i, 3);
        return actionType;
    }

    private static int getAnimCollideY(int i) {
        loadAnimRect(i, 3);
        return animY;
    }

    private static int getAnimBoxX(int i) {
        loadAnimRect(i, 1);
        return actionType;
    }

    private static int getAnimBoxY(int i) {
        loadAnimRect(i, 1);
        return animY;
    }

    private static int getAnimBoxW(int i) {
        loadAnimRect(i, 1);
        return animW;
    }

    private static void appendCommand(int i, int j) {
        commandDirty = false;
        // Each command takes two bytes, so the 60-byte buffer holds 30 commands. Values are cut to
        // the byte range -128..127.
        int k = command << 1;
        commandBuffer[k] = (byte) i;
        commandBuffer[k + 1] = (byte) j;
        command++;
    }

}
