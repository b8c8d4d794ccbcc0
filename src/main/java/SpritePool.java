/*
 * Keeps a fixed pool of entity slots, each owning a sorted run of component entries in the shared
 * keys and values arrays, plus its own flags and position. initPool must run first to size the
 * arrays; acquire then claims a free slot and release returns it. acquireType and releaseType
 * insert or delete one component id and shift every later slot's range, so the runs stay packed
 * one after another in pool order. removeByGroup drops all update ids (below 61) or all draw ids
 * (61 and up). updateComponents and paint walk a run backward and pass each entry to
 * AgData.handleComponent, which is also called with mode 2 for each removed entry.
 */
import javax.microedition.lcdui.Graphics;

public final class SpritePool {
    /**
     * Base cell size. The derived sizes below are computed from it only once, when the class
     * loads, so a change must go through setCellSize to keep them in step.
     */
    public static int tileSize = 128;

    /**
     * With the default 128 these give 64, 128, 256, 512 and 1024.
     */
    public static int halfSize = tileSize >> 1;
    public static int size = tileSize;
    public static int doubleSize = tileSize << 1;
    public static int quadSize = tileSize << 2;
    public static int octoSize = tileSize << 3;
    /**
     * Number of slots in pool, set by initPool.
     */
    public static int capacity;
    /**
     * Storage kinds of component fields, and the item layout constants AgData copies.
     */
    public static final int KIND_PLAIN = 0;
    public static final int KIND_BYTE = 1;
    public static final int KIND_SHORT = 2;
    public static final int KIND_INT = 3;
    public static final int KIND_FIXED = 4;
    public static final int KIND_FLAG = 5;
    public static final int KIND_SIGNED = 6;
    public static final int KIND_COLOR = 7;
    public static final int KIND_LINK = 8;
    public static final int ITEM_FLAGS = 0;
    /**
     * Component ids of all slots, packed slot after slot in pool order. Within a slot's range
     * [start, end) the ids are in ascending order, and -1 marks the free tail after the last used
     * entry.
     */
    public static byte[] keys;
    /**
     * Lookup handle for the key at the same position; it is only read where that key is not -1.
     */
    public static short[] values;
    /**
     * Component records. A handle is the record base; slot 0 is -32767 when unused, 0 when the
     * component runs and 1 when it is skipped (AgData.handleComponent does not update or draw a
     * record whose slot 0 is not 0). Fields follow from slot 1.
     */
    public static int[] lookup;

    /**
     * One past the highest slot index acquired since the last reset; release does not lower it.
     */
    public static int highWater;

    public static SpritePool[] pool;
    public int posX;
    public int posY;
    public boolean enabled;
    public boolean visible;
    public boolean halted;
    /**
     * Set while the entity moves at twice its velocity; the push-back of component 57 then undoes
     * twice the movement. No code present sets it.
     */
    public boolean boosted;
    public boolean paintFlip;
    public boolean updated;
    public short typeId;
    public short start;  // first entry of this slot in the shared key/value arrays
    public short end;  // end (exclusive) of this slot's entries in the shared arrays
    public short poolIndex;    // index of this slot in the pool
    /**
     * Maps each component id 0..71 to its lookup handle for this slot, or -1 when the slot lacks
     * it; ids below 61 are update components and 61..71 are draw components.
     */
    public short[] cache = new short[72];

    /**
     * Must run before any other static use. It sizes the arrays (400 component entries shared by
     * all slots, AgData.brake lookup records) and then resets them.
     */
    public static void initPool(int size) {
        capacity = size;
        pool = new SpritePool[capacity];
        keys = new byte[400];
        values = new short[400];
        lookup = new int[AgData.brake];
        reset();
    }

    /**
     * Marks every lookup record unused and every key free. Values are left as they are, since they
     * are only read beside a used key. Slot objects already in the pool are reused and only
     * reinitialised.
     */
    public static void reset() {
        int i;
        for (i = 0; i < AgData.brake; ++i) {
            lookup[i] = -32767;
        }

        for (i = 0; i < 400; ++i) {
            keys[i] = -1;
        }

        for (i = 0; i < capacity; ++i) {
            if (pool[i] == null) {
                pool[i] = new SpritePool();
            }

            pool[i].initFields();
        }

        highWater = 0;
    }

    /**
     * The parameter shadows the size field, hence the qualified SpritePool.size below. Example: 96
     * gives 48, 96, 192, 384 and 768.
     */
    public static final void setCellSize(int size) {
        tileSize = size;
        halfSize = tileSize >> 1;
        SpritePool.size = tileSize;
        doubleSize = tileSize << 1;
        quadSize = tileSize << 2;
        octoSize = tileSize << 3;
    }

    public static final int[] getLookup() {
        return lookup;
    }

    private static void setLookup(int index, int value) {
        lookup[index] = value;
    }

    public static final int getCapacity() {
        return capacity;
    }

    public static final SpritePool getSlot(int index) {
        return pool[index];
    }

    /**
     * Claims the lowest-index free slot (typeId -1) with paintFlip off, or returns null when all
     * capacity slots are taken.
     */
    public static final SpritePool acquire(int type, int x, int y) {
        return acquireSlot(x, y, 0, type);
    }

    private static SpritePool acquireSlot(int x, int y, int flip, int type) {
        for (int i = 0; i < capacity; ++i) {
            SpritePool slot;
            if ((slot = pool[i]).typeId == -1) {
                slot.posX = x;
                slot.posY = y;
                slot.typeId = (short) type;
                slot.poolIndex = (short) i;
                slot.enabled = true;
                slot.visible = true;
                if (flip == 0) {
                    slot.paintFlip = false;
                } else {
                    slot.paintFlip = true;
                }

                if (highWater <= i) {
                    highWater = i + 1;
                }

                return slot;
            }
        }

        return null;
    }

    /**
     * The two removals clear all 72 cache ids and report each dropped component to AgData.
     * Position and poolIndex are left as they were.
     */
    public static void release(SpritePool slot) {
        slot.typeId = -1;
        slot.removeUpdateComponents();
        slot.removeDrawComponents();
        slot.enabled = false;
        slot.visible = false;
        slot.paintFlip = false;
        slot.updated = false;
        slot.halted = false;
        slot.boosted = false;
    }

    public SpritePool() {
        initFields();
    }

    /**
     * Every slot starts with an empty range at 0, which matches the all-free keys that reset sets
     * up.
     */
    private void initFields() {
        posX = 0;
        posY = 0;
        enabled = false;
        visible = false;
        paintFlip = false;
        updated = false;
        halted = false;
        boosted = false;
        typeId = -1;
        start = 0;
        end = 0;
        poolIndex = -1;

        for (int i = 0; i < 72; ++i) {
            cache[i] = -1;
        }

    }

    /**
     * Script command 82: the entity is neither updated nor drawn until restart().
     */
    public final void stop() {
        halted = true;
    }

    /**
     * Script command 81: undoes stop().
     */
    public final void restart() {
        halted = false;
    }

    public final void setTypeId(int typeId) {
        this.typeId = (short) typeId;
    }

    public final int getIndex(int id) {
        return getCachedIndex(id);
    }

    public final int acquireDrawnType(int id) {
        return acquireType(id);
    }

    public final void removeType(int id) {
        releaseType(id);
    }

    public final void disableType(int id) {
        disableComponent(id);
    }

    public final void enableType(int id) {
        enableComponent(id);
    }

    public final void removeDrawComponents() {
        removeByGroup(true);
    }

    public final int getCachedIndex(int id) {
        return cache[id];
    }

    /**
     * Returns the handle for id and marks it enabled (0) in lookup, inserting the id in sorted position
     * within this slot's range if it is not there yet.
     */
    public final int acquireType(int id) {
        int index;
        // A cached id only needs its record set back to 0, which also undoes disableComponent.
        if ((index = getCachedIndex(id)) != -1) {
            setLookup(0 + index, 0);
        } else {
            int pos = start;
            short limit = end;

            int insertAt;
            // Scans the sorted run. The loop ends with insertAt at the first free key (append) or
            // at the first position where id sorts before the key or where the run ends. Example:
            // a run of 3, 10, 65 with id 7 stops at the 10; 10 and 65 move right, and the run
            // becomes 3, 7, 10, 65.
            while (true) {
                byte key;
                // The pos < limit test keeps an equal key that belongs to the next slot from being
                // taken as a match.
                if ((key = keys[pos]) == id && pos < limit) {
                    index = values[pos];
                    setLookup(0 + index, 0);
                    return index;
                }

                if (key == -1) {
                    insertAt = pos;
                    break;
                }

                if (id >= key && limit != pos) {
                    ++pos;
                } else {
                    insertAt = pos;

                    // pos ends on the first free key after the insertion point, the end of all
                    // used entries, and the shift below fills that cell.
                    do {
                        ++pos;
                    } while (keys[pos] != -1);

                    // make room for the new entry
                    for (int k = pos; k > insertAt; --k) {
                        keys[k] = keys[k - 1];
                        values[k] = values[k - 1];
                    }

                    keys[insertAt] = -1;
                    break;
                }
            }

            keys[insertAt] = (byte) id;
            // AgData.findFreeEntry picks the lookup record. On -1 the entry is still stored, but
            // no record is enabled and cache keeps -1.
            values[insertAt] = (short) AgData.findFreeEntry(id);
            if (values[insertAt] == -1) {
                System.out.println("Error");
            }

            // When pos is at or past this slot's end, as it is after a shift or an append at the
            // free tail, the run grows by one and every later slot's range moves up one to follow
            // the shifted entries.
            if (pos >= limit) {
                pos = poolIndex + 1;
                ++this.end;

                while (pos < capacity) {
                    SpritePool other;
                    ++(other = getSlot(
                        pos)).end;
                    ++other.start;
                    ++pos;
                }
            }

            if ((index = values[insertAt]) != -1) {
                setLookup(0 + index, 0);
            }
            cache[id] = (short) index;
        }

        return index;
    }

    /**
     * Returns at once when cache has no handle for id. Since the run is sorted, the scan can stop
     * at the first larger key.
     */
    public final void releaseType(int id) {
        int pos = start;
        short limit = end;
        int found = -1;
        if (getCachedIndex(id) == -1) {
            return;
        }

        cache[id] = -1;

        while (pos < limit) {
            byte key;
            if ((key = keys[pos]) == id) {
                found = pos;
                break;
            }

            if (key > id) {
                return;
            }

            ++pos;
        }

        if (found == -1) {
            return;
        }

        byte removedKey = keys[found];
        short removedValue = values[found];

        // shift the following entries down over the removed one
        while (found < 399) {
            byte nextKey = keys[found + 1];
            if (keys[found] == -1) {
                break;
            }

            keys[found] = nextKey;
            values[found] = values[found + 1];
            ++found;
        }

        keys[399] = -1;
        pos = poolIndex + 1;
        --end;

        while (pos < capacity) {
            SpritePool other;
            --(other = getSlot(pos)).end;
            --other.start;
            ++pos;
        }

        // The record is marked unused before AgData.handleComponent is told of the removal with
        // mode 2.
        setLookup(0 + removedValue, -32767);
        AgData.handleComponent(2, this, removedKey, removedValue, 0, 0, null);
    }

    /**
     * Setting the record to 1 makes AgData.handleComponent skip it while the entry stays in place;
     * ids not held are ignored.
     */
    public final void disableComponent(int id) {
        int index;
        if ((index = getCachedIndex(id)) != -1) {
            setLookup(index, 1);
        }
    }

    public final void enableComponent(int id) {
        int index;
        if ((index = getCachedIndex(id)) != -1) {
            setLookup(index, 0);
        }
    }

    public final void removeUpdateComponents() {
        removeByGroup(false);
    }

    /**
     * Update ids sort before draw ids within a run, so the update group is the leading block from
     * start and the draw group is the trailing block ending at end.
     */
    private void removeByGroup(boolean drawGroup) {
        int pos = start;
        short limit = end;
        int from = pos;
        int count = 0;
        int firstId = drawGroup ? 61 : 0;
        int lastId = drawGroup ? 72 : 61;

        int k;
        for (k = firstId; k < lastId; ++k) {
            cache[k] = -1;
        }

        // For the update group, counting stops at the first draw id; the draw group is counted
        // over the whole run.
        for (; pos < limit; ++pos) {
            byte key = keys[pos];
            if (drawGroup && key >= 61 || !drawGroup && key < 61) {
                ++count;
            } else if (key >= 61) {
                break;
            }
        }

        if (drawGroup) {
            from = limit - count;
        }

        // cache for the group has already been cleared, even when nothing is removed.
        if (count == 0) {
            return;
        }

        // move the removed entries to the end of the arrays
        int stash = 399;

        // Removed pairs are parked in the last cells in reverse order so they can be reported
        // after compaction; stash then points to the lowest parked cell.
        for (k = 0; k < count; ++k) {
            values[stash] = values[from + k];
            keys[stash] = keys[from + k];
            --stash;
        }

        ++stash;

        // Shifts the entries after the removed block down by count, carrying -1 marks along, and
        // stops at a cell that was already free. Example: keys a, b, c, d then free, with a and b
        // removed from position 0: c and d move to 0 and 1, positions 2 and 3 get -1, and the loop
        // stops at 4.
        for (k = from + count; k < stash; ++k) {
            byte key = keys[k];
            if (keys[from] == -1) {
                break;
            }

            keys[from] = key;

            values[from] = values[k];
            ++from;
        }

        end -= count;

        for (int other = poolIndex + 1; other < capacity; ++other) {
            SpritePool slot;
            (slot = getSlot(other)).end -= count;
            slot.start -= count;
        }

        // Each parked entry is marked unused, reported to AgData with mode 2 and then its cell is
        // freed.
        for (k = 0; k < count; ++k) {
            short value;
            setLookup(0 + (value = values[stash + k]), -32767);
            AgData.handleComponent(2, this, keys[stash + k], value, 0, 0, null);
            keys[stash + k] = -1;
        }

    }

    public final void updateComponents(int x) {
        runComponents(x, null, false);
    }

    public final void paint(Graphics graphics) {
        runComponents(0, graphics, true);
    }

    /**
     * The event is posted only when AgData.agentForSlot finds a handle for slot; on -1 it is
     * dropped.
     */
    public static final void postSlotEvent(int slot, int event) {
        int handle;
        if ((handle = AgData.agentForSlot(slot)) != -1) {
            AgData.postEvent(handle, event);
        }
    }

    private void runComponents(int delta, Graphics g, boolean drawPass) {
        // A halted slot does neither pass. Otherwise the draw pass needs visible and the update
        // pass needs enabled.
        if (halted) {
            return;
        }

        if (drawPass ? visible : enabled) {
            int first = start;
            short limit = end;
            // Entries are visited from the end of the run back to start. After each call the
            // position is recomputed as end minus step, with start and end reread, because a
            // component may add or remove entries and shift this range. Example: a run at 10..12
            // holding 5, 20, 63 visits 63 (skipped on update), then 20, then 5, and stops at pos
            // 9.
            int pos = limit - 1;
            int step = 1;
            if (!drawPass) {
                while (pos >= first) {
                    byte key;
                    // A free key means the run ended early; returning here also leaves updated
                    // unset.
                    if ((key = keys[pos]) == -1) {
                        return;
                    }

                    if (key < 61) {
                        AgData.handleComponent(0, this, key,
                            values[pos], delta, 0, null);
                    }

                    ++step;
                    first = start;
                    limit = end;
                    pos = limit - step;
                }

                // Set only when the update pass reaches start; it is cleared by release, not here.
                updated = true;
            } else {
                while (pos >= first) {
                    byte key;
                    if ((key = keys[pos]) == -1) {
                        return;
                    }

                    if (key >= 61) {
                        AgData.handleComponent(3, this, key,
                            values[pos], 0, 0, g);
                    }

                    ++step;
                    first = start;
                    limit = end;
                    pos = limit - step;
                }
            }

        }
    }
}
