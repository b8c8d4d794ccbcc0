import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AgData {
    public static GameCanvas canvas;
    public static int runState = 0;
    public static Thread[] threads = new Thread[6];
    public static Object[] pendingArgs;
    public static boolean running = true;
    public static boolean active = true;
    public static boolean paused = false;
    public static Display display;
    public static int screenWidth;
    public static int screenHeight;
    public static boolean repaintNeeded;
    public static Image backBuffer = null;
    private static long lastTickTime;
    public static int frameCount = 0;
    public static Thread gameThread;
    public static String statusText;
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
    // 16 shorts per agent: [0] type, [1] sprite slot, [2] pending count, [3..15] state stack
    public static short[] agentRecords;
    // draw order of the agents; their depths are kept from index 45 on
    public static byte[] drawOrder;
    public static int agentCount;
    // remap table in columns of 16: key, from, to, value
    public static short[] remapTable;
    public static int aliasCount;
    // alias table in columns of 8: id, alias
    public static short[] aliasTable;
    public static int remapCount;
    public static short[] agentOfSlot;
    // per type: -1 unclaimed, >= 0 the claiming slot, <= -3 claimed several times
    public static short[] typeSlot;
    public static short[] typeParent;
    public static short[] typeValues;
    public static short[] stateEventIndex;
    public static short[] eventIds;
    public static short[] eventActionIndex;
    public static short[] actionTargets;
    public static short[] actionValues;
    public static short[] actionData;
    public static int heldKeys;
    public static short[] slotRanges;
    public static byte[] variables;
    public static short[] timers;
    public static byte[] timerStates;
    public static int currentKeys;
    public static int pressedKeys;
    public static int releasedKeys;
    public static int depthBase = 0;
    public static boolean loading;

    private static boolean fireEvent(int agent, int state, int event) {
        SpritePool sprite = SpritePool.getSlot(slotOf(agent));
        // Event codes start at 127, and the table stores them relative to that.
        event -= 127;
        int eventIndex = stateEventIndex[state];
        int states = stateCount();
        int events = eventCount();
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
                    short value = actionValues[actionIndex];
                    int kind = targetKind(target);
                    if (kind == 0) {
                        applyAction(1, sprite, target, sprite.getLocalValue(target), 0, value, actionData);
                    } else if (kind == 1) {
                        applyAction(1, sprite, target, sprite.getGlobalValue(target), 0, value, actionData);
                    } else if (kind == 2) {
                        applyAction(-1, sprite, target, 0, 0, value, actionData);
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
        int total = getAgentCount();
        for (int agent = 0; agent < total; agent++) {
            if (slotOf(agent) == slot) {
                return agent;
            }
        }
        return -1;
    }

    private static int slotOf(int agent) {
        return agentRecords[(agent << 4) + 1];
    }

    private static int typeOf(int agent) {
        return agentRecords[(agent << 4) + 0];
    }

    private static int agentForType(int type) {
        if (type == -1) {
            return -1;
        }
        short slot;
        // A single claim gives the slot directly. Unclaimed or multiply claimed types fall back to
        // the first agent whose type descends from this one.
        if ((slot = typeSlot[type]) >= 0) {
            return agentForSlot(slot);
        }
        for (int agent = 0; agent < agentCount; agent++) {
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
        if (typeSlot[type] == slotOf(agent)) {
            return -1;
        }
        return scanAgentOfType(type, agent);
    }

    private static void updateAll(int delta) {
        for (int slot = 0; slot < SpritePool.count; slot++) {
            SpritePool.getSlot(slot).updated = false;
        }
        for (int slot = 0; slot < SpritePool.count; slot++) {
            SpritePool.getSlot(slot).update(delta);
        }
        int maxDepth = 0;
        for (int agent = 0; agent < agentCount; agent++) {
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
            for (int agent = 0; agent < agentCount; agent++) {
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
            if (timerStates[timer] == 3) {
                timers[timer] = 0;
            }
            timerStates[timer] = 0;
        }
    }

    private static void drawRange(Graphics graphics, int minDepth, int maxDepth) {
        for (int position = 0; position < agentCount; position++) {
            byte agent = drawOrder[position];
            byte depth;
            int slot;
            if ((depth = drawOrder[45 + agent]) >= minDepth && depth <= maxDepth && (slot = slotOf(agent)) != -1) {
                SpritePool.getSlot(slot).paint(graphics);
            }
        }
    }

    private static int pendingCountOf(int agent) {
        return agentRecords[(agent << 4) + 2];
    }

    private static void flushPending(int agent) {
        // Each pending entry fires its exit chain before it is popped, so exit events see the
        // state being left.
        for (int remaining = pendingCountOf(agent); remaining > 0; remaining--) {
            fireExitChain(agent);
            popState(agent);
        }
        agentRecords[(agent << 4) + 2] = 0;
    }

    private static void setState(int agent, int state) {
        int resolved = state;
        int previous;
        do {
            previous = resolved;
        } while ((resolved = resolveState(agent, previous)) != previous);
        agentRecords[(agent << 4) + 3] = (short) resolved;
    }

    private static void fireExitChain(int agent) {
        int state = currentStateOf(agent);
        // The exit event goes through the alias table. It fires on the state and then on each
        // parent until parentState returns the state itself.
        int event = aliasOf(128);
        while (true) {
            fireEvent(agent, state, event);
            int parent;
            if ((parent = parentState(agent, state)) == state) {
                return;
            }
            state = parent;
        }
    }

    private static int currentStateOf(int agent) {
        return agentRecords[(agent << 4) + 3];
    }

    private static void pushState(int agent, int state) {
        int resolved = state;
        int previous;
        do {
            previous = resolved;
        } while ((resolved = resolveState(agent, previous)) != previous);
        int top;
        // The stack holds 13 entries at offsets 3 to 15. Pushing shifts every entry down one, so
        // the oldest at offset 15 is dropped.
        for (int index = (top = (agent << 4) + 3) + 13 - 1; index > top; index--) {
            agentRecords[index] = agentRecords[index - 1];
        }
        agentRecords[top] = (short) resolved;
    }

    private static int popState(int agent) {
        int top = (agent << 4) + 3;
        // -1 marks an empty stack position.
        if (agentRecords[top] == -1) {
            return -1;
        }
        short state = agentRecords[top];
        for (int index = top; index < top + 13 - 1; index++) {
            agentRecords[index] = agentRecords[index + 1];
            if (agentRecords[index] == -1) {
                // Popping the only entry empties the stack and returns -1, not the popped state.
                if (index != top) {
                    return state;
                }
                return -1;
            }
        }
        agentRecords[top + 13 - 1] = -1;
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
            if ((claim = typeSlot[current]) == -1) {
                typeSlot[current] = (short) slot;
            } else if (claim >= 0) {
                // Claim counting: the first claim stores the slot, the second turns it into -3,
                // and each further claim goes one lower. Three claims go -1, 5, -3, -4. The same
                // count is applied to every ancestor type.
                typeSlot[current] = -3;
            } else {
                typeSlot[current]--;
            }
        } while ((current = parentType(current)) != -1);
    }

    private static void releaseType(int type) {
        int current = type;
        do {
            short claim;
            if ((claim = typeSlot[current]) >= 0) {
                typeSlot[current] = -1;
            } else if (claim == -3) {
                int agent = agentForType(current);
                typeSlot[current] = (short) slotOf(agent);
            }
        } while ((current = parentType(current)) != -1);
    }

    private static int scanAgentOfType(int type, int agent) {
        int last = getAgentCount() - 1;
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

    private static int eventCount() {
        return eventIds.length;
    }

    private static int actionCount() {
        return actionTargets.length;
    }

    private static int typeValueOf(int type) {
        return typeValues[type];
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
            typeParent = new short[typeTotal];
            typeValues = new short[typeTotal];
            for (int index = 0; index < typeTotal; index++) {
                typeParent[index] = stream.readShort();
                typeValues[index] = stream.readShort();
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
            actionValues = new short[actionTotal];
            for (int index = 0; index < actionTotal; index++) {
                actionTargets[index] = stream.readShort();
                actionValues[index] = stream.readShort();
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
        for (; (parent = typeParent[type]) != ancestor; type = parent) {
            if (parent == -1) {
                return false;
            }
        }
        return true;
    }

    private static int parentType(int type) {
        if (type != -1) {
            type = typeParent[type];
        }
        return type;
    }

    private static void dispatchKeys(int slot) {
        boolean flipped = SpritePool.getSlot(slot).flipped;
        if (pressedKeys != 0 || releasedKeys != 0) {
            // Held keys that are not pressed this tick count as released. Pressed keys join the
            // held set before released ones are cleared, so a key in both masks ends up not held.
            releasedKeys |= pressedKeys ^ heldKeys;
            heldKeys |= pressedKeys;
            heldKeys &= ~releasedKeys;
            int bit = 16;
            int offset = 0;
            // Bits 16 to 16777216 are 21 keys, offsets 0 to 20. Presses map to values 180 to 200,
            // and releases map to 203 to 223.
            while (bit <= 16777216) {
                if ((pressedKeys & bit) != 0) {
                    SpritePool.setValue(slot, 180 + offset);
                }
                if ((releasedKeys & bit) != 0) {
                    SpritePool.setValue(slot, 203 + offset);
                }
                bit <<= 1;
                offset++;
            }
            // These two masks swap their values when the sprite is flipped, so 178/179 and 201/202
            // follow its facing.
            if ((pressedKeys & 0x10040) != 0) {
                if (flipped) {
                    SpritePool.setValue(slot, 179);
                } else {
                    SpritePool.setValue(slot, 178);
                }
            }
            if ((releasedKeys & 0x10040) != 0) {
                if (flipped) {
                    SpritePool.setValue(slot, 202);
                } else {
                    SpritePool.setValue(slot, 201);
                }
            }
            if ((pressedKeys & 0x4020) != 0) {
                if (!flipped) {
                    SpritePool.setValue(slot, 179);
                } else {
                    SpritePool.setValue(slot, 178);
                }
            }
            if ((releasedKeys & 0x4020) != 0) {
                if (!flipped) {
                    SpritePool.setValue(slot, 202);
                } else {
                    SpritePool.setValue(slot, 201);
                }
            }
        }
        pressedKeys = 0;
        releasedKeys = 0;
    }

    private static void dispatchHeldKeys(int slot) {
        boolean flipped = SpritePool.getSlot(slot).flipped;
        if (currentKeys != 0) {
            int bit = 16;
            int offset = 0;
            while (bit <= 16777216) {
                if ((currentKeys & bit) != 0) {
                    SpritePool.setValue(slot, 180 + offset);
                }
                bit <<= 1;
                offset++;
            }
            if ((currentKeys & 0x10040) != 0) {
                if (flipped) {
                    SpritePool.setValue(slot, 179);
                } else {
                    SpritePool.setValue(slot, 178);
                }
            }
            if ((currentKeys & 0x4020) != 0) {
                if (!flipped) {
                    SpritePool.setValue(slot, 179);
                } else {
                    SpritePool.setValue(slot, 178);
                }
            }
            // This key goes to the focus slot when there is one, and otherwise to this slot.
            if ((currentKeys & 0x200000) != 0) {
                int target;
                if ((target = focusSlot()) == -1) {
                    target = slot;
                }
                SpritePool.setValue(target, 413);
            }
        }
    }

    private static int variableOf(int index) {
        // Indexed variables come after the first 72 bytes. That is 61 + 11, the same bounds
        // targetKind uses for local and global targets.
        return variables[index + 61 + 11];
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
        short start = slotRanges[range];
        short end = slotRanges[range + 1];
        for (int index = start; index < end; index++) {
            if (SpritePool.lookup[index] == -32767) {
                return index;
            }
        }
        return -1;
    }
}
