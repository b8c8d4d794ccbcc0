import java.io.DataInputStream;

/**
 * Game data tables and the helpers that manage node slots and their key/value mappings.
 */
public final class AgData {

    // ---- Runtime state ----

    public static Screen canvas;
    public static Thread[] threads = new Thread[6];
    public static Object[] pendingArgs;
    public static boolean active2 = true;
    public static boolean paused2 = false;

    public static int screenHeight;

    public static int screenWidth;

    public static boolean dirty;

    public static int offsetX;

    public static int offsetY;

    public static int cameraY;

    public static int currentLevel;

    public static boolean flushed = false;

    public static int bestTime;

    // ---- Core data tables ----

    public static short[] nodes;
    public static short[] objectFlags;
    public static byte[] flags2;
    public static int nodeCount;
    public static short[] buckets;
    public static int cursorX2;
    public static short[] objectStates;
    public static int cursorY2;
    public static short[] objectX;
    public static short[] headIndex;
    public static short[] nextLinks;
    public static short[] offsets;
    public static int brake;
    public static byte[] lengths;
    public static short[] codes;
    public static short[] altCodes;
    public static byte[] bitLengths;

    public static int animationTimer = 0;

    public static int fadeTimer;

    // ---- Sprite ID constants ----
    // Used as entries of the codes table; values come from SpritePool's size constants.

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
        objectFlags = new short[45 * (1 << 5)];
        flags2 = new byte[45 * 2];
        buckets = new short[1 << 6];
        cursorY2 = 0;
        objectStates = new short[1 << 4];
        objectX = new short[60];
        codes = new short[61];
        altCodes = new short[61];
        bitLengths = new byte[61];
        offsets = new short[73];
        lengths = new byte[144];
        // offsets is a running sum that starts at 0: offsets[i+1] = offsets[i] + count. For
        // example offsets[1] = 60, offsets[2] = 135 and offsets[3] = 141.
        offsets[0 + 1] = (short) (offsets[0] + 60);
        lengths[0] = 6;
        // lengths holds two halves of 72 bytes; lengths[i] pairs with lengths[72 + i].
        lengths[72] = 6;
        codes[0] = (short) ITEM_WIDTH;
        offsets[1 + 1] = (short) (offsets[1] + 75);
        lengths[1] = 5;
        lengths[73] = 4;
        codes[1] = (short) actionLap;
        offsets[2 + 1] = (short) (offsets[2] + 6);
        lengths[2] = 2;
        lengths[74] = 2;
        codes[2] = (short) actionAlert;
        offsets[3 + 1] = (short) (offsets[3] + 4);
        lengths[3] = 2;
        lengths[75] = 2;
        codes[3] = (short) actionPit;
        offsets[4 + 1] = (short) (offsets[4] + 120);
        lengths[4] = 4;
        lengths[76] = 4;
        codes[4] = (short) actionChange;
        offsets[5 + 1] = (short) (offsets[5] + 6);
        lengths[5] = 3;
        lengths[77] = 2;
        codes[5] = (short) actionOvertake;
        offsets[6 + 1] = (short) (offsets[6] + 60);
        lengths[6] = 3;
        lengths[78] = 3;
        codes[6] = (short) soundIdCa;
        offsets[7 + 1] = (short) (offsets[7] + 100);
        lengths[7] = 4;
        lengths[79] = 3;
        codes[7] = (short) actionLose;
        offsets[8 + 1] = (short) (offsets[8] + 60);
        lengths[8] = 3;
        lengths[80] = 2;
        codes[8] = (short) soundIdR2;
        offsets[9 + 1] = (short) (offsets[9] + 120);
        lengths[9] = 4;
        lengths[81] = 4;
        codes[9] = (short) soundIdQ2;
        offsets[10 + 1] = (short) (offsets[10] + 4);
        lengths[10] = 2;
        lengths[82] = 2;
        codes[10] = (short) soundIdT;
        offsets[11 + 1] = (short) (offsets[11] + 20);
        lengths[11] = 2;
        lengths[83] = 2;
        codes[11] = (short) soundIdCb;
        offsets[12 + 1] = (short) (offsets[12] + 150);
        lengths[12] = 6;
        lengths[84] = 4;
        codes[12] = (short) actionRoll;
        offsets[13 + 1] = (short) (offsets[13] + 6);
        lengths[13] = 2;
        lengths[85] = 2;
        codes[13] = (short) actionIdle;
        offsets[14 + 1] = (short) (offsets[14] + 72);
        lengths[14] = 3;
        lengths[86] = 3;
        // (short) 32768 wraps to -32768, which is Short.MIN_VALUE.
        codes[14] = (short) 32768;
        offsets[15 + 1] = (short) (offsets[15] + 15);
        lengths[15] = 3;
        lengths[87] = 3;
        codes[15] = (short) actionDrift;
        offsets[16 + 1] = (short) (offsets[16] + 6);
        lengths[16] = 3;
        lengths[88] = 3;
        codes[16] = (short) actionHorn;
        offsets[17 + 1] = (short) (offsets[17] + 48);
        lengths[17] = 2;
        lengths[89] = 2;
        codes[17] = (short) actionFollow;
        offsets[18 + 1] = (short) (offsets[18] + 180);
        lengths[18] = 4;
        lengths[90] = 4;
        codes[18] = (short) 32768;
        offsets[19 + 1] = (short) (offsets[19] + 12);
        lengths[19] = 4;
        lengths[91] = 4;
        codes[19] = (short) actionCamera;
        offsets[20 + 1] = (short) (offsets[20] + 75);
        lengths[20] = 3;
        lengths[92] = 1;
        codes[20] = (short) 32768;
        offsets[21 + 1] = (short) (offsets[21] + 10);
        lengths[21] = 2;
        lengths[93] = 2;
        codes[21] = (short) actionGrip;
        offsets[22 + 1] = (short) (offsets[22] + 4);
        lengths[22] = 2;
        lengths[94] = 2;
        codes[22] = (short) soundIdS;
        offsets[23 + 1] = (short) (offsets[23] + 5);
        lengths[23] = 1;
        lengths[95] = 1;
        codes[23] = (short) actionShake;
        offsets[24 + 1] = (short) (offsets[24] + 4);
        lengths[24] = 4;
        lengths[96] = 2;
        codes[24] = (short) ITEM_STRIDE;
        offsets[25 + 1] = (short) (offsets[25] + 7);
        lengths[25] = 7;
        lengths[97] = 4;
        codes[25] = (short) actionTrail;
        offsets[26 + 1] = (short) (offsets[26] + 7);
        lengths[26] = 7;
        lengths[98] = 3;
        codes[26] = (short) actionReset;
        offsets[27 + 1] = (short) (offsets[27] + 7);
        lengths[27] = 7;
        lengths[99] = 3;
        codes[27] = (short) soundIdW2;
        offsets[28 + 1] = (short) (offsets[28] + 2);
        lengths[28] = 2;
        lengths[100] = 2;
        codes[28] = (short) soundIdCc;
        offsets[29 + 1] = (short) (offsets[29] + 8);
        lengths[29] = 4;
        lengths[101] = 4;
        codes[29] = (short) actionChase;
        offsets[30 + 1] = (short) (offsets[30] + 240);
        lengths[30] = 4;
        lengths[102] = 3;
        codes[30] = (short) actionJump;
        offsets[31 + 1] = (short) (offsets[31] + 100);
        lengths[31] = 4;
        lengths[103] = 3;
        codes[31] = (short) actionStart;
        offsets[32 + 1] = (short) (offsets[32] + 10);
        lengths[32] = 2;
        lengths[104] = 2;
        codes[32] = (short) symbolCode38;
        offsets[33 + 1] = (short) (offsets[33] + 30);
        lengths[33] = 6;
        lengths[105] = 6;
        codes[33] = (short) soundIdX2;
        offsets[34 + 1] = (short) (offsets[34] + 20);
        lengths[34] = 4;
        lengths[106] = 3;
        codes[34] = (short) soundIdY2;
        offsets[35 + 1] = (short) (offsets[35] + 40);
        lengths[35] = 4;
        lengths[107] = 3;
        codes[35] = (short) actionCheer;
        offsets[36 + 1] = (short) (offsets[36] + 6);
        lengths[36] = 3;
        lengths[108] = 1;
        codes[36] = (short) actionSpin;
        offsets[37 + 1] = (short) (offsets[37] + 4);
        lengths[37] = 4;
        lengths[109] = 3;
        codes[37] = (short) actionFlag;
        offsets[38 + 1] = (short) (offsets[38] + 3);
        lengths[38] = 3;
        lengths[110] = 3;
        codes[38] = (short) actionPenalty;
        offsets[39 + 1] = (short) (offsets[39] + 36);
        lengths[39] = 3;
        lengths[111] = 3;
        codes[39] = (short) soundIdZ;
        offsets[40 + 1] = (short) (offsets[40] + 1);
        lengths[40] = 1;
        lengths[112] = 1;
        codes[40] = (short) soundIdCe;
        offsets[41 + 1] = (short) (offsets[41] + 4);
        lengths[41] = 4;
        lengths[113] = 3;
        codes[41] = (short) soundIdCi;
        offsets[42 + 1] = (short) (offsets[42] + 6);
        lengths[42] = 6;
        lengths[114] = 6;
        codes[42] = (short) soundIdCh;
        offsets[43 + 1] = (short) (offsets[43] + 20);
        lengths[43] = 4;
        lengths[115] = 3;
        codes[43] = (short) actionPace;
        offsets[44 + 1] = (short) (offsets[44] + 8);
        lengths[44] = 4;
        lengths[116] = 3;
        codes[44] = (short) soundIdCd;
        offsets[45 + 1] = (short) (offsets[45] + 2);
        lengths[45] = 2;
        lengths[117] = 2;
        codes[45] = (short) soundIdCf;
        offsets[46 + 1] = (short) (offsets[46] + 9);
        lengths[46] = 3;
        lengths[118] = 1;
        codes[46] = (short) actionRank;
        offsets[47 + 1] = (short) (offsets[47] + 4);
        lengths[47] = 4;
        lengths[119] = 1;
        codes[47] = (short) actionMark;
        offsets[48 + 1] = (short) (offsets[48] + 2);
        lengths[48] = 2;
        lengths[120] = 2;
        codes[48] = (short) actionSign;
        offsets[49 + 1] = (short) (offsets[49] + 9);
        lengths[49] = 3;
        lengths[121] = 2;
        codes[49] = (short) ITEM_HEIGHT;
        offsets[50 + 1] = (short) (offsets[50] + 2);
        lengths[50] = 2;
        lengths[122] = 1;
        codes[50] = (short) actionWin;
        offsets[51 + 1] = (short) (offsets[51] + 9);
        lengths[51] = 3;
        lengths[123] = 2;
        codes[51] = (short) soundIdP2;
        offsets[52 + 1] = (short) (offsets[52] + 5);
        lengths[52] = 1;
        lengths[124] = 1;
        codes[52] = (short) actionDelay;
        offsets[53 + 1] = (short) (offsets[53] + 1);
        lengths[53] = 1;
        lengths[125] = 1;
        codes[53] = (short) actionStop;
        offsets[54 + 1] = (short) (offsets[54] + 10);
        lengths[54] = 1;
        lengths[126] = 1;
        codes[54] = (short) soundIdV2;
        offsets[55 + 1] = (short) (offsets[55] + 30);
        lengths[55] = 3;
        lengths[127] = 2;
        codes[55] = (short) soundIdCg;
        offsets[56 + 1] = (short) (offsets[56] + 30);
        lengths[56] = 3;
        lengths[128] = 2;
        codes[56] = (short) actionFinish;
        offsets[57 + 1] = (short) (offsets[57] + 3);
        lengths[57] = 3;
        lengths[129] = 2;
        codes[57] = (short) symbolCode44;
        offsets[58 + 1] = (short) (offsets[58] + 2);
        lengths[58] = 2;
        lengths[130] = 2;
        codes[58] = (short) actionPass;
        offsets[59 + 1] = (short) (offsets[59] + 10);
        lengths[59] = 2;
        lengths[131] = 2;
        codes[59] = (short) actionEnd;
        offsets[60 + 1] = (short) (offsets[60] + 10);
        lengths[60] = 1;
        lengths[132] = 1;
        codes[60] = (short) actionBoost;
        // Entries 61 to 71 get offsets and lengths but no code, because codes only has indices 0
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
            objectFlags[i] = -1;
        }
        for (int i = 0; i < 45 * 2; i++) {
            flags2[i] = 0;
        }
        cursorY2 = 0;
        cursorX2 = 0;
        for (int i = 0; i < 60; i++) {
            // -1 means no node row is bound to this identifier.
            objectX[i] = -1;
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
        int slot;
        // Nothing is done for an identifier that has no node.
        if ((slot = findSlot(id)) == -1) {
            return;
        }
        // A mapping of a key to itself is never stored, because lookups already return an unmapped
        // key unchanged.
        if (key == value) {
            return;
        }
        int oBase = (slot << 5);
        int freeIndex = -1;
        int found = 0;
        int previous = -1;
        for (int i2 = 0; i2 < 32; i2++) {
            int i3 = oBase + i2;
            short s1 = objectFlags[i3];
            short s2 = objectFlags[i3 + 16];
            // An existing key gets its value overwritten, and the old value is kept so that list
            // entries still holding it can be updated below.
            if (s1 == key) {
                previous = s2;
                objectFlags[i3 + 16] = (short) value;
                found = 1;
                break;
            }
            // Keys are packed at the front of the row, so the first -1 is where a new key goes.
            if (s1 == -1) {
                freeIndex = i3;
                break;
            }
        }
        if (found == 0) {
            objectFlags[freeIndex] = (short) key;
            objectFlags[freeIndex + 16] = (short) value;
        }
        // Entry list of the node row. Any entry equal to the key, or to the key's previous value,
        // is rewritten to the new value. The walk stops at the first -1.
        int nodeBase = ((slot << 4) + 3);
        for (int i8 = 0; i8 < 13; i8++) {
            short nv;
            if ((nv = nodes[nodeBase + i8]) == -1) {
                return;
            }
            if (nv == key) {
                nodes[nodeBase + i8] = (short) value;
            }
            if (nv == previous) {
                nodes[nodeBase + i8] = (short) value;
            }
        }
    }

    /**
     * Removes the mapping for {@code oldValue} from the slot table of {@code obvIdentifier}.
     * If no mapping exists, this call is a no-op.
     */
    private static void removeValue(int obvIdentifier, int oldValue) {
        int slot;
        if ((slot = findSlot(obvIdentifier)) == -1) {
            return;
        }
        int oBase = slot << 5;
        int i3 = oldValue;
        for (int i4 = 0; i4 < 32; i4++) {
            int i1;
            int i2 = (i1 = oBase + i4);
            short s3 = objectFlags[i1];
            i3 = objectFlags[i1 + 16];
            if (s3 == oldValue) {
                // (short) 65535 is -1, the empty marker.
                objectFlags[i1] = (short) 65535;
                objectFlags[i1 + 16] = (short) 65535;
                // Moves the later keys and values down one place so the row stays packed. Both
                // lookups stop at the first -1 and would miss anything stored after a gap.
                for (int i5 = i2 + 1; i5 < oBase + 16; i5++) {
                    objectFlags[i1] = objectFlags[i5];
                    objectFlags[i1 + 16] = objectFlags[i5 + 16];
                    i1++;
                }
                return;
            } else {
                if (s3 == -1) {
                    return;
                }
            }
        }
        int uiBase = (slot << 4) + 3;
        for (int i8 = 0; i8 < 13; i8++) {
            short s1;
            if ((s1 = nodes[uiBase + i8]) == i3) {
                nodes[uiBase + i8] = (short) oldValue;
            }
            if (s1 == -1) {
                return;
            }
        }
    }

    /**
     * Looks up the key mapped to value {@code obvIdentifier} in slot {@code valueRange}'s table.
     * Returns {@code obvIdentifier} itself if no mapping exists.
     */
    private static int lookupInverse(int valueRange, int obvIdentifier) {
        // Searches the value half; slots i+16 hold the values. If value 9 is stored for key 5, the
        // result is 5; for a value that is not stored, such as 7, the result is 7.
        int oBase = valueRange << 5;
        int iEnd = oBase + 32;
        for (int i2 = oBase + 16; i2 < iEnd; i2++) {
            short s1;
            if ((s1 = objectFlags[i2]) == obvIdentifier) {
                return objectFlags[i2 - 16];
            }
            // Values are packed like their keys, so the first -1 ends the search.
            if (s1 == -1) {
                return obvIdentifier;
            }
        }
        return obvIdentifier;
    }

    /**
     * Looks up the value mapped to key {@code obvIdentifier} in slot {@code valueRange}'s table.
     * Returns {@code obvIdentifier} itself if no mapping exists.
     */
    private static int lookupForward(int valueRange, int obvIdentifier) {
        // Searches the key half. If key 5 maps to 9, the result is 9; for a key that is not
        // stored, such as 7, the result is 7.
        int oBase = valueRange << 5;
        int iEnd = oBase + 16;
        for (int i2 = oBase; i2 < iEnd; i2++) {
            short s1;
            if ((s1 = objectFlags[i2]) == obvIdentifier) {
                return objectFlags[i2 + 16];
            }
            if (s1 == -1) {
                return obvIdentifier;
            }
        }
        return obvIdentifier;
    }

    /**
     * Returns the node row of the sprite's identifier, creating one if it has none. A new row gets
     * a mapping from the cost of each link in the type's nextLink chain to the cost of the link
     * before it.
     */
    private static int acquireSlot(SpritePool sprite) {
        int slot;
        if ((slot = findSlot(sprite.poolIndex)) != -1) {
            return slot;
        }
        int i3 = sprite.typeId;
        int i4 = allocateNode(sprite.poolIndex, i3);
        int i5 = 0;
        // The cost of the starting type is kept to advance the new node once the chain walk is
        // done.
        int i6 = getCost(i3);
        while (true) {
            int i1 = getCost(i3);
            int i2;
            // The chain ends when nextLink returns -1 or points back to the same type.
            if ((i2 = nextLink(i3)) == i3) {
                break;
            }
            if (i2 == -1) {
                break;
            }
            int i7 = getCost(i2);
            replaceValue(sprite.poolIndex, i7, i1);
            i3 = i2;
        }
        advanceNode(i4, i6);
        rebalanceNode(i4, getPair(127));
        return i4;
    }

    /**
     * Frees the node at {@code slot} unless it is -1.
     */
    private static void releaseIfValid(int slot) {
        if (slot == -1) {
            return;
        }
        freeNode(slot);
    }

    /**
     * Takes a free node for {@code identifier} with the given type and returns its index,
     * or -1 when no node is left.
     */
    private static int allocateNode(int identifier, int type) {
        int i1 = 0;
        // At most 44 rows can be in use, so one of the 45 rows always stays free.
        if (nodeCount == 45 - 1) {
            return -1;
        }
        // freeNode keeps the used rows packed at the front, so the row at index nodeCount is free
        // whenever the limit above has not been reached.
        for (int i2 = 0; i2 <= nodeCount; i2++) {
            i1 = i2 << 4;
            if (nodes[i1] == -1) {
                break;
            }
        }
        for (int i3 = 0; i3 < 16; i3++) {
            nodes[i1 + i3] = -1;
        }
        // The row is filled with -1 first so that its entry list starts out empty; then the type,
        // identifier and a zero cursor are set.
        nodes[i1 + 0] = (short) type;
        nodes[i1 + 1] = (short) identifier;
        nodes[i1 + 2] = 0;
        int i4;
        int i5 = (i4 = (i1 >> 4) << 5) + 32;
        for (int i6 = i4; i6 < i5; i6++) {
            objectFlags[i6] = -1;
        }
        nodeCount++;
        // Identifier-to-row back reference. Identifiers must be below 60, the length of objectX.
        objectX[identifier] = (short) (i1 >> 4);
        markSlots(type, identifier);
        return i1 >> 4;
    }

    /**
     * Removes the row and shifts every later row and its mapping row up by one, so the used rows
     * stay packed at the front.
     */
    private static void freeNode(int node) {
        // The type is read here because the row is overwritten further down.
        int valueRange = getNodeType(node);
        objectX[getNodeData(node)] = -1;
        // Back references are updated before the rows move, because getNodeData still reads the
        // old positions here. The row at index 5 becomes row 4.
        for (int i3 = node + 1; i3 < nodeCount; i3++) {
            int i4 = getNodeData(i3);
            objectX[i4] = (short) (i3 - 1);
        }
        for (int i5 = node; i5 < nodeCount - 1; i5++) {
            int i6;
            int i7 = (i6 = i5 << 4) + 16;
            for (int i8 = 0; i8 < 16; i8++) {
                nodes[i6 + i8] = nodes[i7 + i8];
            }
        }
        // The last used row now holds a copy of the row before it, so it is cleared.
        int i9 = nodeCount - 1 << 4;
        for (int i10 = 0; i10 < 16; i10++) {
            nodes[i9 + i10] = -1;
        }
        int i1;
        // Mapping rows move up by 32 shorts to stay aligned with the node rows. The tail of the
        // table is filled with -1.
        for (int i2 = i1 = node << 5; i2 < 45 * (1 << 5); i2++) {
            int i11;
            if ((i11 = i2 + 32) < 45 * (1 << 5)) {
                objectFlags[i2] = objectFlags[i11];
            } else {
                objectFlags[i2] = -1;
            }
        }
        nodeCount--;
        unmarkSlots(valueRange);
    }

    /**
     * Releases the sprite bound to the node, then frees the node.
     */
    private static void destroyNode(int node) {
        if (node == -1) {
            return;
        }
        SpritePool le;
        // The identifier must be read and its sprite released before freeNode overwrites the row.
        SpritePool.release(le = SpritePool.getSlot(getNodeData(node)));
        freeNode(node);
    }

    /**
     * Changes the type stored in node {@code oldType} to {@code newType} and updates
     * the slot marks and the bound sprite.
     */
    private static void replaceNodeKey(int oldType, int newType) {
        if (oldType == -1) {
            return;
        }
        // The first argument is a node row index. Its identifier and old type are read before the
        // type field is overwritten.
        int oldObvIdentifier = getNodeData(oldType);
        int valueRange = getNodeType(oldType);
        // The old type is unmarked before the new one is marked.
        unmarkSlots(valueRange);
        markSlots(newType, oldObvIdentifier);
        nodes[(oldType << 4) + 0] = (short) newType;
        SpritePool.getSlot(oldObvIdentifier).setTypeId(newType);
    }

    /**
     * Walks the node's entry list until an entry matches; the node's position field is
     * used as the current index during the walk and restored afterwards.
     */
    public static void rebalanceNode(int theBoard, int sourceValue) {
        if (theBoard == -1) {
            return;
        }
        int i2 = getPair(sourceValue);
        // The cursor field is saved here, used as the loop index during the walk, and restored
        // after the loop, so callers see it unchanged.
        int i3 = getNodeCursor(theBoard);
        nodes[(theBoard << 4) + 2] = 0;
        int uiBase = (theBoard << 4) + 3;
        boolean z1 = false;
        for (int i7 = 0; i7 < 13; i7++) {
            nodes[(theBoard << 4) + 2] = (short) i7;
            short s1;
            // An entry list that is empty, or that has no match, leaves the cursor as it was
            // before the call.
            if ((s1 = nodes[uiBase]) == -1) {
                break;
            }
            if ((z1 = chainMatches(theBoard, s1, i2))) {
                break;
            }
            uiBase++;
        }
        nodes[(theBoard << 4) + 2] = (short) i3;
    }

    /**
     * Follows a chain of backward mappings from {@code start} until a match is found
     * or no further mapping exists.
     */
    private static boolean chainMatches(int current, int start, int other) {
        int i1 = 0;
        while (true) {
            int i2 = lookupInverse(current, start);
            boolean b3;
            // Returns true as soon as matchRule holds for some value along the chain of inverse
            // mappings. Returns false once a value has no inverse mapping, that is, when
            // lookupInverse returns it unchanged.
            if ((b3 = matchRule(current, start, other)) || i2 == start) {
                return b3;
            }
            start = i2;
        }
    }

}
