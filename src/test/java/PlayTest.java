/*
 * Plays one MIDlet through a new game and then probes its engine directly. Tests run in name order
 * because each keeps the level, positions and records the previous one left. Entities are found by
 * type number and their fields are read by reflection. Per-component records live in the static
 * lookup int array of SpritePool, at a base index given by acquireType or getCachedIndex. Tests
 * that write records hold the MIDlet's monitor, which keeps the game loop from running a step
 * between a write and the read that checks it. Positions are fixed point, 1024 units to a tile.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game, the knight's keys, combat, the goal and the pause menu, played in one MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    /**
     * Entity type numbers for Game.entity, plus HEALTH, a component kind whose record holds health
     * at offset 1.
     */
    static final int KNIGHT = 3, HUD = 4, GOAL = 5, GOBLIN = 6, LAST_GOAL = 7, HEALTH = 14;

    @BeforeClass
    public static void boot() throws Exception {
        // Boots game.jad through to the main menu once; every test below shares that MIDlet.
        Game.toMainMenu("game.jad");
    }

    /**
     * Play counts as started once assignedUnit is 100 or more and the knight exists and is
     * enabled. It polls up to 15 s to cover a level load, and SettingsJadTest reuses it.
     */
    static boolean playing() throws Exception {
        return Game.waitFor(new Game.Condition() {
            public boolean holds() throws Exception {
                Object knight = Game.entity(KNIGHT);
                return Game.getInt("assignedUnit") >= 100 && knight != null && ((Boolean) Game.field(knight, "enabled"));
            }
        }, 15000);
    }

    @Test
    public void a_newGameLoadsTheFirstLevel() throws Exception {
        // PLAY from a fresh menu loads level index 0, whose map is 60 tiles wide and holds a
        // goblin and the HUD entity.
        Game.choose("PLAY");
        assertTrue(playing());
        assertEquals(0, Game.getInt("levelIndex"));
        assertEquals(60, Game.getInt("mapWidthTiles"));
        assertTrue(Game.entity(GOBLIN) != null && Game.entity(HUD) != null);
    }

    @Test
    public void b_rightKeyWalksTheKnight() throws Exception {
        Object knight = Game.entity(KNIGHT);
        int x = Game.intField(knight, "posX");
        // Holding RIGHT for 800 ms must move the knight more than one tile (1024); the 300 ms
        // after release lets it settle.
        Game.press(Game.RIGHT);
        Thread.sleep(800);
        Game.release(Game.RIGHT);
        Thread.sleep(300);
        assertTrue(Game.intField(knight, "posX") > x + 1024);
        int stopped = Game.intField(knight, "posX");
        // Half a second later posX must be unchanged, so releasing the key stops the walk.
        Thread.sleep(500);
        assertEquals(stopped, Game.intField(knight, "posX"));
        // up jumps, and gravity brings the knight back onto the ground
        final int ground = Game.intField(knight, "posY");
        final Object k = knight;
        // UP must lift the knight more than two tiles (2048) within 2 s, and after release it must
        // land at exactly the y it started from.
        Game.press(Game.UP);
        assertTrue(Game.waitFor(new Game.Condition() {
            public boolean holds() throws Exception {
                return Game.intField(k, "posY") < ground - 2048;
            }
        }, 2000));
        Game.release(Game.UP);
        assertTrue(Game.waitFor(new Game.Condition() {
            public boolean holds() throws Exception {
                return Game.intField(k, "posY") == ground;
            }
        }, 3000));
    }

    @Test
    public void c_aSwordHitLowersTheGoblinsHealth() throws Exception {
        Object knight = Game.entity(KNIGHT);
        Object goblin = Game.entity(GOBLIN);
        // Offset 1 of the goblin's HEALTH record, the value the sword hit must lower.
        int health = Game.record(goblin, HEALTH, 1);
        // Two tiles left of the goblin, with paintFlip cleared to face it, so FIRE swings toward
        // it.
        moveTo(knight, Game.intField(goblin, "posX") - 2048, Game.intField(goblin, "posY"));
        knight.getClass().getField("paintFlip").setBoolean(knight, false);
        Game.key(Game.FIRE);
        final Object target = goblin;
        final int before = health;
        assertTrue(Game.waitFor(new Game.Condition() {
            public boolean holds() throws Exception {
                return Game.record(target, HEALTH, 1) < before;
            }
        }, 3000));
    }

    /**
     * Writes offset k of an entity's record of that kind, at the base getCachedIndex returns; its
     * one caller holds the MIDlet lock.
     */
    static void put(Object entity, int kind, int k, int value) throws Exception {
        int base = ((Number) entity.getClass().getMethod("getCachedIndex", int.class).invoke(entity, kind)).intValue();
        ((int[]) entity.getClass().getField("lookup").get(null))[base + k] = value;
    }

    /**
     * Both coordinates change under the monitor, so the loop never runs a step with x moved and y
     * not.
     */
    static void moveTo(Object entity, int x, int y) throws Exception {
        synchronized (Game.midlet) {
            entity.getClass().getField("posX").setInt(entity, x);
            entity.getClass().getField("posY").setInt(entity, y);
        }
    }

    /**
     * Offset 2 of the HUD's kind-64 record names an animation layer; that layer's frame is the
     * gauge value test d checks.
     */
    static int gaugeSequence() throws Exception {
        int anim = Game.record(Game.entity(HUD), 64, 2);
        return Game.intField(Game.call("getAnimLayer", anim), "frame");
    }

    /** Touches the goblin once: first apart until its trigger reports leaving, then on it. */
    static void touch(final Object knight, final Object goblin) throws Exception {
        // Eight tiles apart until offset 3 of the goblin's kind-31 record stops reading 1, so the
        // next overlap counts as a fresh touch.
        moveTo(knight, Game.intField(goblin, "posX") - 8192, Game.intField(goblin, "posY"));
        assertTrue(Game.waitFor(new Game.Condition() {
            public boolean holds() throws Exception {
                return Game.record(goblin, 31, 3) != 1;
            }
        }, 2000));
        moveTo(knight, Game.intField(goblin, "posX"), Game.intField(goblin, "posY"));
    }

    @Test
    public void d_goblinTouchHurtsUntilTheKnightFallsThenRestart() throws Exception {
        final Object knight = Game.entity(KNIGHT);
        Object goblin = Game.entity(GOBLIN);
        synchronized (Game.midlet) {
            // Health set to 30 gives a known start: one touch of 20 damage, the amount test j also
            // sees, leaves 10.
            put(knight, HEALTH, 1, 30);
        }
        touch(knight, goblin);
        assertTrue(Game.waitFor(new Game.Condition() {
            public boolean holds() throws Exception {
                return Game.record(knight, HEALTH, 1) == 10;
            }
        }, 3000));
        // the gauge shows the missing health in tenths
        assertTrue(Game.waitFor(new Game.Condition() {
            public boolean holds() throws Exception {
                return gaugeSequence() == 9;
            }
        }, 2000));
        // a second touch empties the health and opens the menu for a fallen knight
        touch(knight, goblin);
        // 10 minus another 20 empties the health. RESTART asks for confirmation in state 41, and
        // YES reloads with health back at 100.
        assertTrue(Game.waitForState(46, 5000));
        Game.choose("RESTART");
        assertTrue(Game.waitForState(41, 2000));
        Game.choose("YES");
        assertTrue(playing());
        assertEquals(100, Game.record(Game.entity(KNIGHT), HEALTH, 1));
    }

    @Test
    public void e_backSoftKeyPausesAndResumeContinues() throws Exception {
        Object knight = Game.entity(KNIGHT);
        // The right soft key pauses into state 32 with RESUME preselected; after FIRE resumes,
        // posX must be unchanged.
        Game.key(Game.SOFT_RIGHT);
        assertTrue(Game.waitForState(32, 3000));
        assertEquals("RESUME", Game.selected());
        int x = Game.intField(knight, "posX");
        Game.key(Game.FIRE);
        assertTrue(Game.waitForState(101, 2000));
        assertEquals(x, Game.intField(knight, "posX"));
        // hiding the canvas pauses too: the knight gets the resume event and asks for the menu
        Game.call("pause", Boolean.FALSE);
        // These calls hide and show the canvas as the host would; the pause menu must appear
        // without a key.
        Game.call("resume");
        assertTrue(Game.waitForState(32, 3000));
        Game.choose("RESUME");
        assertTrue(Game.waitForState(101, 2000));
    }

    /** Moves the knight onto the first banner of that type. */
    static void touchBanner(int type) throws Exception {
        // Game.entity gives the first entity of the type, so only that banner is touched; the
        // knight is placed at its exact position.
        Object goal = Game.entity(type);
        moveTo(Game.entity(KNIGHT), Game.intField(goal, "posX"), Game.intField(goal, "posY"));
    }

    /** Touches the first banner of that type and waits until level next plays. */
    static void reachBanner(int type, final int next) throws Exception {
        touchBanner(type);
        // The levelIndex wait and then playing() separate the switch of level from the end of its
        // load.
        assertTrue(Game.waitFor(new Game.Condition() {
            public boolean holds() throws Exception {
                return Game.getInt("levelIndex") == next;
            }
        }, 3000));
        assertTrue(playing());
    }

    @Test
    public void f_reachingTheBannerUnlocksSavesAndLoadsTheNextLevel() throws Exception {
        for (int level = 1; level <= 2; level++) {
            // Level 0 to 1, then 1 to 2. After each, unlockedLevel and byte 2 of stored record 0
            // equal the new level, and byte 1 is 1.
            reachBanner(GOAL, level);
            assertEquals(level, Game.getInt("unlockedLevel"));
            byte[] settings = DemoTest.record(0);
            assertEquals(1, settings[1]);
            assertEquals(level, settings[2]);
        }
    }

    @Test
    public void g_continueOpensLevelSelectAndLoadsTheChosenLevel() throws Exception {
        // Back at the main menu, CONTINUE now heads the list because progress is stored.
        Game.quitToMainMenu();
        Game.choose("CONTINUE");
        assertTrue(Game.waitForState(40, 2000));
        // the levels reached, from the last one
        assertEquals("LEVEL 3 - THE TOWER", String.join(" ", Game.labels()));
        // Each LEFT steps one level down. A LEFT at level 1 wraps to index 2, and RIGHT there
        // wraps to 0, so the choice cycles both ways.
        Game.key(Game.LEFT);
        assertEquals("LEVEL 2 - THE KEEP", String.join(" ", Game.labels()));
        Game.key(Game.LEFT);
        assertEquals("LEVEL 1 - THE OUTER WALL", String.join(" ", Game.labels()));
        Game.key(Game.LEFT);
        assertEquals(2, Game.getInt("selectedOption"));
        Game.key(Game.RIGHT);
        assertEquals(0, Game.getInt("selectedOption"));
        Game.key(Game.FIRE);
        assertTrue(playing());
        assertEquals(0, Game.getInt("levelIndex"));
    }

    @Test
    public void h_theLastLevelsBannerReturnsToTheMainMenu() throws Exception {
        Game.quitToMainMenu();
        Game.choose("CONTINUE");
        assertTrue(Game.waitForState(40, 2000));
        // Level select opens on the highest unlocked level, so FIRE alone loads index 2.
        Game.key(Game.FIRE);
        assertTrue(playing());
        assertEquals(2, Game.getInt("levelIndex"));
        // The last level's banner goes to the menu state 22 instead of loading another level.
        touchBanner(LAST_GOAL);
        assertTrue(Game.waitForState(22, 3000));
    }

    @Test
    public void i_tilesStopFromTheSidesTheyAreSolidOn() throws Exception {
        // level 2 is still loaded: stone ground from row 32, a plank (solid from above only) at
        // row 28 from column 10, and the stone wall in column 0. A landing stops one pixel (128)
        // above the surface.
        int tile = 1024;
        // Falling from row 30 to 33 in column 5 meets the stone at row 32 and stops at 32 * 1024 -
        // 128 = 32640.
        assertEquals(Boolean.TRUE, Game.call("checkSlideY", 5 * tile, 30 * tile, tile, 2 * tile, 33 * tile));
        assertEquals(32 * tile - 128, Game.call("getHitY"));
        // Falling from row 27 to 29 in column 11 lands on the plank at 28 * 1024 - 128 = 28544.
        assertEquals(Boolean.TRUE, Game.call("checkSlideY", 11 * tile, 27 * tile, tile, 2 * tile, 29 * tile));
        assertEquals(28 * tile - 128, Game.call("getHitY"));
        // Rising from row 31 to 27 through the same plank is not stopped, as the plank is solid
        // from above only.
        assertEquals(Boolean.FALSE, Game.call("checkSlideY", 11 * tile, 31 * tile, tile, 2 * tile, 27 * tile));
        // Moving left from column 3 toward x 0 meets the wall in column 0; moving right to column
        // 6 along row 31 finds nothing.
        assertEquals(Boolean.TRUE, Game.call("checkMove", 3 * tile, 31 * tile, tile, 2 * tile, 0, 31 * tile));
        assertEquals(Boolean.FALSE, Game.call("checkMove", 3 * tile, 31 * tile, tile, 2 * tile, 6 * tile, 31 * tile));
        // a free move right and down onto the plank: the fall is tested in the column moved to
        assertEquals(Boolean.TRUE, Game.call("checkMove", 8 * tile + 512, 27 * tile, tile, 2 * tile, 11 * tile, 29 * tile));
    }

    static int agentOf(Object entity) throws Exception {
        // Maps the entity's poolIndex slot to the agent whose state stack the tests below read.
        return ((Integer) Game.call("agentForSlot", Integer.valueOf(Game.intField(entity, "poolIndex")))).intValue();
    }

    @Test
    public void j_anEventRunsInTheFirstStackedStateThatHandlesIt() throws Exception {
        Object knight = Game.entity(KNIGHT);
        int agent = agentOf(knight);
        int top = ((Integer) Game.call("currentStateOf", agent)).intValue();
        // Pops once to see the state below, then pushes the top back, leaving the stack as found.
        int popped = ((Integer) Game.call("popState", agent)).intValue();
        int below = ((Integer) Game.call("currentStateOf", agent)).intValue();
        Game.call("pushState", agent, top);
        assertEquals(top, popped);
        // the standing state has no handler for the goblin's touch (700); the knight state below has
        assertEquals(Boolean.FALSE, Game.call("fireEvent", agent, top, 700));
        // Delivered to the knight's slot, 700 passes the top state, which returned false above,
        // and runs in a lower entry.
        Game.call("postEventToSlot", Game.intField(knight, "poolIndex"), 700);
        // it ran there once: the hurt handler attached a damage of 20, and the stack is unchanged
        assertEquals(20, Game.record(knight, 15, 1));
        assertEquals(Integer.valueOf(top), Game.call("currentStateOf", agent));
        // below differs from top, so the handler that ran was not the top state's.
        assertTrue(below != top);
    }

    @Test
    public void k_theStateStackIsLastInFirstOutAndEmptiesToMinusOne() throws Exception {
        // The HUD's agent: 9 and 10 come back in reverse order of their pushes. Once only the root
        // is left, a pop returns -1.
        int agent = agentOf(Game.entity(HUD));
        int root = ((Integer) Game.call("currentStateOf", agent)).intValue();
        Game.call("pushState", agent, 9);
        Game.call("pushState", agent, 10);
        assertEquals(Integer.valueOf(10), Game.call("popState", agent));
        assertEquals(Integer.valueOf(9), Game.call("popState", agent));
        assertEquals(Integer.valueOf(root), Game.call("currentStateOf", agent));
        assertEquals(Integer.valueOf(-1), Game.call("popState", agent));
    }

    @Test
    public void l_removingAStateMappingRestoresTheStackEntry() throws Exception {
        Object knight = Game.entity(KNIGHT);
        int agent = agentOf(knight);
        int top = ((Integer) Game.call("currentStateOf", agent)).intValue();
        // Mapping the top state to 9 for the knight's slot makes currentStateOf report 9; removing
        // the mapping restores top.
        Game.call("replaceValue", Game.intField(knight, "poolIndex"), top, 9);
        assertEquals(Integer.valueOf(9), Game.call("currentStateOf", agent));
        Game.call("removeValue", Game.intField(knight, "poolIndex"), top);
        assertEquals(Integer.valueOf(top), Game.call("currentStateOf", agent));
    }

    static int acquire(Object entity, int kind) throws Exception {
        // Returns the base index in lookup of an entity record of that kind; releaseType gives it
        // back.
        return ((Number) entity.getClass().getMethod("acquireType", int.class).invoke(entity, kind)).intValue();
    }

    static void release(Object entity, int kind) throws Exception {
        entity.getClass().getMethod("releaseType", int.class).invoke(entity, kind);
    }

    static int[] lookup() throws Exception {
        // Loaded through the game's class loader, so the array is the one the running game reads.
        return (int[]) Game.agData.getClassLoader().loadClass("SpritePool").getField("lookup").get(null);
    }

    /** One update (phase 0, no time step) of a component record. */
    static void update(Object entity, int kind, int base) throws Exception {
        Game.call("handleComponent", 0, entity, kind, base, 0, 0, null);
    }

    @Test
    public void m_eachSpinAnimationUpdateAdvancesTheAnimationPhase() throws Exception {
        Object knight = Game.entity(KNIGHT);
        synchronized (Game.midlet) {
            // Rotation record, kind 3, with offset 1 zeroed. Two spin updates must each add the
            // same positive step, so the second reading is exactly twice the first.
            int rotation = acquire(knight, 3);
            lookup()[rotation + 1] = 0;
            Game.call("updateSpinAnimation", knight);
            int step = lookup()[rotation + 1];
            Game.call("updateSpinAnimation", knight);
            int twice = lookup()[rotation + 1];
            release(knight, 3);
            assertTrue(step > 0);
            assertEquals(2 * step, twice);
        }
    }

    @Test
    public void n_anAttachedEntityTakesItsPlaceSteadily() throws Exception {
        Object hud = Game.entity(HUD);
        Object goblin = Game.entity(GOBLIN);
        synchronized (Game.midlet) {
            int x = Game.intField(hud, "posX"), y = Game.intField(hud, "posY");
            int attach = acquire(hud, 1);
            int[] lookup = lookup();
            // offset 2048, 0 with follow-facing, first with no parent (an absolute position)
            lookup[attach + 1] = 2048;
            lookup[attach + 2] = 0;
            lookup[attach + 3] = 1;
            lookup[attach + 4] = -1;
            try {
                update(hud, 1, attach);
            } finally {
                // The finally sets the goblin's slot as parent even if the first update throws;
                // the mirrored updates below need it.
                lookup[attach + 4] = Game.intField(goblin, "poolIndex");
            }
            assertEquals(2048, Game.intField(hud, "posX"));
            // then on a goblin facing left: mirrored to its left, on every update alike
            goblin.getClass().getField("paintFlip").setBoolean(goblin, true);
            // Two updates on a goblin facing left must both give its x minus 2048, so the place
            // holds steady.
            update(hud, 1, attach);
            update(hud, 1, attach);
            int attached = Game.intField(hud, "posX");
            release(hud, 1);
            // The record is released and the HUD put back before asserting, still under the lock.
            moveTo(hud, x, y);
            assertEquals(Game.intField(goblin, "posX") - 2048, attached);
        }
    }

    @Test
    public void o_aLinkComponentLinksToTheFirstMemberOfItsGroup() throws Exception {
        Object knight = Game.entity(KNIGHT);
        synchronized (Game.midlet) {
            // Link record, kind 41: offset 1 holds the goblin type as the group and offset 3 the
            // linked slot, reset to -1. One update of kind 40 must fill in the slot of the goblin
            // type's agent.
            int link = acquire(knight, 41);
            lookup()[link + 1] = GOBLIN;
            lookup()[link + 3] = -1;
            int linker = acquire(knight, 40);
            update(knight, 40, linker);
            int linked = lookup()[link + 3];
            release(knight, 40);
            release(knight, 41);
            assertEquals(Game.call("slotOf", Game.call("agentForType", GOBLIN)), Integer.valueOf(linked));
        }
    }

    @Test
    public void p_aSwingStartingOnItsHookBegins() throws Exception {
        Object knight = Game.entity(KNIGHT);
        synchronized (Game.midlet) {
            // A hook record (kind 26) with the knight's own slot at offset 4, and a swing record
            // (kind 27) at phase 1. One updateSwing must advance it to 2; the finally undoes both
            // even if that fails.
            int hook = acquire(knight, 26);
            lookup()[hook + 4] = Game.intField(knight, "poolIndex");
            int swing = acquire(knight, 27);
            lookup()[swing + 3] = 1;
            try {
                Game.call("updateSwing", knight, swing, 0);
                assertEquals(2, lookup()[swing + 3]);
            } finally {
                release(knight, 27);
                lookup()[hook + 4] = -1;
                release(knight, 26);
            }
        }
    }

    @Test
    public void q_aNegativeBodyHeightIsCorrectedInTheHeightSlot() throws Exception {
        Object knight = Game.entity(KNIGHT);
        synchronized (Game.midlet) {
            int body = ((Number) knight.getClass().getMethod("getCachedIndex", int.class).invoke(knight, 18)).intValue();
            int height = lookup()[body + 2];
            // Sizing the body record (kind 18) with height -2560 leaves the width 1536 as given
            // and 65535 - 2560 = 62975 in the height slot. The second call writes the old height
            // back.
            Game.call("handleComponent", 1, knight, 18, body, 0, 0, new short[] {1536, -2560, 0});
            int[] corrected = {lookup()[body + 1], lookup()[body + 2]};
            Game.call("handleComponent", 1, knight, 18, body, 0, 0, new short[] {1536, (short) height, 0});
            assertEquals(1536, corrected[0]);
            assertEquals(65535 - 2560, corrected[1]);
        }
    }

    @Test
    public void r_pushingAGroupMemberWithoutMotionLeavesOtherRecordsAlone() throws Exception {
        Object knight = Game.entity(KNIGHT);
        Object goblin = Game.entity(GOBLIN);
        synchronized (Game.midlet) {
            // Push record, kind 5: offset 1 holds the goblin group and offset 2, reset to -1, the
            // pushed slot. Releasing the goblin's kind-4 record leaves it without motion, and it
            // is placed on the knight.
            int push = acquire(knight, 5);
            int[] lookup = lookup();
            lookup[push + 1] = GOBLIN;
            lookup[push + 2] = -1;
            release(goblin, 4);
            moveTo(goblin, Game.intField(knight, "posX"), Game.intField(knight, "posY"));
            int first = lookup[0], second = lookup[1];
            // Markers 77 and 78 in the first two array cells show any stray write; the old values
            // go back before asserting.
            lookup[0] = 77;
            lookup[1] = 78;
            Game.call("resolvePush", knight, push, 1024);
            int[] seen = {lookup[push + 2], lookup[0], lookup[1]};
            lookup[0] = first;
            lookup[1] = second;
            release(knight, 5);
            // Gives the goblin a kind-4 record again for the tests after this one.
            Game.call("handleComponent", 1, goblin, 4, acquire(goblin, 4), 0, 0, new short[] {2048, 0, 1});
            assertEquals(Game.intField(goblin, "poolIndex"), seen[0]);
            assertEquals(77, seen[1]);
            assertEquals(78, seen[2]);
        }
    }

    @Test
    public void s_anOffScreenMarkerBelowLeftPointsDownAndLeft() throws Exception {
        Object goblin = Game.entity(GOBLIN);
        synchronized (Game.midlet) {
            int x = Game.intField(goblin, "posX"), y = Game.intField(goblin, "posY");
            // Records of kinds 30 (offset 3 set to 3), 3 and 36 on the goblin. The goblin goes 40
            // px left of and 60 px below the view, turned into world units by shifting 10 and
            // dividing by scale. One marker update must set an angle between 180 and 270 degrees
            // in the same shifted units.
            int visibility = acquire(goblin, 30);
            lookup()[visibility + 3] = 3;
            int rotation = acquire(goblin, 3);
            int marker = acquire(goblin, 36);
            int scale = Game.getInt("scale");
            int screenX = ((Integer) Game.call("getViewX")).intValue() - 40;
            int screenY = ((Integer) Game.call("getViewY")).intValue() + Game.getInt("screenHeight") + 60;
            moveTo(goblin, (screenX << 10) / scale, (screenY << 10) / scale);
            update(goblin, 36, marker);
            int angle = lookup()[rotation + 1];
            release(goblin, 36);
            release(goblin, 3);
            release(goblin, 30);
            moveTo(goblin, x, y);
            assertTrue(angle + " degrees << 10", angle > 180 << 10 && angle < 270 << 10);
        }
    }

    @Test
    public void t_sinesPastAHalfTurnBackAndRectsMovingApartNeverMeet() throws Exception {
        // sin(-190 degrees) = sin(170), cos(-300) = cos(60): both positive
        assertTrue(((Integer) Game.call("sinDegrees", -190 << 10)).intValue() > 0);
        assertTrue(((Integer) Game.call("cosDegrees", -300 << 10)).intValue() > 0);
        // The first 10-tile box moves by -1024 on both axes, away from the second, which stays
        // still; -1 means they never meet.
        assertEquals(Integer.valueOf(-1), Game.call("sweepRects", 0, 0, 10240, 10240, 20480, 20480, 10240, 10240, -1024, -1024, 0, 0));
    }
}
