import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Global game state in static fields, plus the component dispatcher. A component record lives in
 * SpritePool.lookup from a base index: slot 0 is its disable flag, the following slots hold its
 * fields, and -32767 marks a slot as unset.
 */
public final class AgData {
    public static GameView view;
    public static Game_KNIGHT midlet;
    public static int gameState = 0;
    public static Thread[] workerThreads = new Thread[6];
    public static Object[] resources;
    public static boolean firstRun = true;
    public static boolean needsRepaint = true;
    public static boolean paused = false;
    public static Display display;
    public static int frameCount;
    public static int frameTime;
    public static boolean running;
    public static Image backBuffer = null;
    private static long lastFrameTime;
    private static long frameStartTime;
    private static boolean frameSkipped;
    public static int tickCounter = 0;
    public static Thread gameThread;
    public static Thread loaderThread;
    public static int keyState;
    public static int keyPressed;
    public static int keyReleased;
    public static int pointerX;
    public static int pointerY;
    public static boolean pointerDown;
    public static boolean pointerDragged;
    public static boolean pointerReleased;
    public static boolean canvasVisible = true;
    public static int displayWidth;
    public static short[] componentData;
    public static short[] componentOffsets;
    public static int displayHeight;
    public static int componentCount;
    public static short[] entityTemplates;
    public static int templateCount;
    public static short[] groupMembers;
    public static short[] groupTable;
    public static int timerMode;
    public static int mapColumns;
    public static int mapRows;
    public static byte[] componentSizes;
    public static short[] updateSteps;
    public static short[] updateAccumulators;
    public static byte[] updateStepStates;
    public static int cameraSnap = 0;
    public static int cameraTarget;
    public static int cameraAnchor;
    public static int cameraX = 0;
    public static int cameraY = 0;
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
    public static int tileCount;
    public static boolean skipRequested = false;
    private static int currentTextId = -1;
    private static char[][] textLines;
    private static int textProgress = 0;
    public static boolean inputLocked;
    public static int requestedState = -1;
    private static int textWidth;
    public static boolean tutorialEnabled = false;
    public static boolean hudHidden = false;
    public static boolean muteMusic = true;
    public static boolean simpleHitMode = false;
    public static int scoreValue;
    private static String[] texts;
    private static int textX;
    private static int textY;
    public static boolean musicEnabled = true;
    private static int textColor;
    private static int panelX;
    private static int panelY;
    private static int panelWidth;
    private static int panelHeight;
    private static int[] lineStarts;
    private static int[] lineWidths;
    private static byte[] fontWidths;
    private static int[] menuItems = new int[5];
    public static int menuIndex;
    public static int menuCount;
    public static boolean menuOpen;
    private static int menuX;
    private static int menuY;
    private static int menuWidth;
    private static int menuHeight;
    private static final char[] EMPTY_CHARS = "".toCharArray();
    public static int levelCount;
    public static int unlockedLevels;
    public static int currentLevel;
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
    private static String statusText;
    private static int statusX;
    private static int statusY;
    public static boolean hudSuppressed = false;
    public static boolean levelComplete = false;
    public static long levelStartTime = 0L;
    public static int activeDialog = -1;
    public static int dialogX;
    public static int dialogY;
    public static int dialogOption;
    private static byte[] keyBuffer = new byte[128];
    public static int[] palette;
    public static boolean saveDirty = false;
    public static int saveSlot;
    public static byte[] saveData;
    public static int[] highScores;
    public static short[] animFrames;
    public static boolean[][] collisionMap;
    public static int collisionColumns;
    private static int shakeTimer;
    private static int fadeLevel;
    private static int fadeTarget;
    private static int fadeSpeed;
    public static int menuSelection;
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
    public static final int ONE_SHOT_SEQUENCE_KIND = SpritePool.KIND_INT;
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
            short step = updateSteps[kind];
            byte stepState = updateStepStates[kind];
            if (delta > 0) {
                if (stepState == 0) {
                    updateAccumulators[kind] += delta;
                    if (delta < step) {
                        if (updateAccumulators[kind] <= step) {
                            updateStepStates[kind] = 1;
                            return;
                        }
                        delta = step;
                        updateAccumulators[kind] -= delta;
                        updateStepStates[kind] = 2;
                    } else {
                        // A delta at least as large as the step runs once with everything
                        // accumulated, which already includes this delta. The accumulator is not
                        // reduced here.
                        delta = updateAccumulators[kind];
                        updateStepStates[kind] = 3;
                    }
                } else {
                    if (stepState == 1) {
                        return;
                    }
                    if (stepState == 2) {
                        delta = step;
                    } else {
                        delta = updateAccumulators[kind];
                    }
                }
            }
            switch (kind) {
                case 0:
                    updateMotion(entity, base, delta);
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
                                int left = cameraLeft();
                                int top = cameraTop();
                                originX = toFixed(left + (screenWidth() >> 1));
                                originY = toFixed(top + screenHeight());
                            }
                        }
                        int offsetX = attachOffsetX(base);
                        int offsetY = attachOffsetY(base);
                        int velocity;
                        // Velocity moves the stored offset, not just the position, so the drift
                        // builds up. Example: vx 2048 with delta 512 adds 1024 to the offset each
                        // update.
                        if ((velocity = entity.getCachedIndex(4)) != -1) {
                            int vx = velocityX(velocity);
                            int vy = velocityY(velocity);
                            // Any flip mode other than -1 mirrors vx here, whichever way the
                            // entity faces.
                            if (velocityFlipMode(velocity) != -1) {
                                vx = -vx;
                            }
                            offsetX += vx * delta >> 10;
                            offsetY += vy * delta >> 10;
                        }
                        // Follow-facing copies the parent's facing and mirrors the offset with it.
                        // The screen parent never flips.
                        if (attachFollowFacing(base) == 1) {
                            boolean flipped;
                            if (flipped = parentId == -2 ? false : parent.paintFlip) {
                                offsetX = -offsetX;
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
                            width = bodyWidth(body);
                            height = bodyHeight(body);
                        }
                        // The position is the bottom centre of the body: it spans x ± width/2
                        // across and y - height up to y.
                        int left = x - (width >> 1);
                        int right = x + (width >> 1);
                        int top = y - height;
                        int bottom = y;
                        int wrap = boundsWrap(base);
                        int minX = width >> 1;
                        int maxX = worldWidth() - (width >> 1);
                        int minY = height;
                        int maxY = worldHeight();
                        // Wrap moves the entity only once its whole body is past an edge, and puts
                        // it one unit inside the far side. Example: width 2048 in a 10240 world,
                        // leaving on the left, lands at x 11263, so its left edge is at 10239.
                        if (wrap == 1) {
                            int farLeft = left + width;
                            int farRight = right - width;
                            if (farLeft < 0) {
                                x = worldWidth() + (width >> 1) - 1;
                            }
                            if (farRight > worldWidth()) {
                                x = -(width >> 1) + 1;
                            }
                        } else {
                            // Clamping keeps the whole body inside the world. Example: width 2048
                            // at x 500 has left -524, so x becomes 1024.
                            if (left < 0) {
                                x = minX;
                            }
                            if (right > worldWidth()) {
                                x = maxX;
                            }
                            if (top < 0) {
                                y = minY;
                            }
                            if (bottom > worldHeight()) {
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
                    updateVelocity(entity, base, delta);
                    return;
                case 5:
                    updatePath(entity, base, delta);
                    return;
                case 6:
                    return;
                case 7:
                    updateJump(entity, base, delta);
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
                                if ((group = hitGroup(base)) >= 0 && group < groupTable.length) {
                                    int first = firstInGroup(group);
                                    int end = groupEnd();
                                    SpritePool.lookup[base + 2] = -1;
                                    for (int it = first; it != end; it = nextInGroup(group, it)) {
                                        int targetId;
                                        SpritePool target;
                                        int targetBody;
                                        // Skipped: the entity itself, targets holding component
                                        // 23, and targets without a body (18) or with a zero-size
                                        // body.
                                        if ((target = SpritePool.getSlot(targetId = entityAt(it))) != entity
                                                && target.getCachedIndex(23) == -1
                                                && (targetBody = target.getCachedIndex(18)) != -1) {
                                            int targetWidth = bodyWidth(targetBody);
                                            int targetHeight = bodyHeight(targetBody);
                                            if (targetWidth > 0 && targetHeight > 0) {
                                                int relX = target.posX - x;
                                                int relY = target.posY - y;
                                                int hitWidth = frameHitWidth(anim);
                                                int hitHeight = frameHitHeight(anim);
                                                // A frame without a hit box ends the whole search,
                                                // not just this target.
                                                if (hitWidth <= 0 || hitHeight <= 0) {
                                                    break;
                                                }
                                                int hitLeft = frameHitX(anim);
                                                int hitTop = frameHitY(anim);
                                                int boxX = toFixed(hitLeft);
                                                int boxY = toFixed(hitTop);
                                                int boxW = toFixed(hitWidth);
                                                int boxH = toFixed(hitHeight);
                                                // The target box comes from its bottom-centre anchor
                                                // (left x - w/2, top y - h), relative to the
                                                // attacker. The frame's hit box is in pixels and is
                                                // moved to fixed point with toFixed.
                                                if (hitTest(relX - (targetWidth >> 1), relY - targetHeight, targetWidth,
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
                                                    sendEvent(targetId, 265);
                                                    sendEvent(entity.poolIndex, 264);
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
                                vx = velocityX(velocity);
                                vy = velocityY(velocity);
                                int flipMode = velocityFlipMode(velocity);
                                if (entity.paintFlip && flipMode == 1) {
                                    vx = -vx;
                                }
                            }
                            int group;
                            if ((group = hitGroup(base)) >= 0 && group < groupTable.length) {
                                int first = firstInGroup(group);
                                int end = groupEnd();
                                SpritePool.lookup[base + 2] = -1;
                                for (int it = first; it != end; it = nextInGroup(group, it)) {
                                    int targetId;
                                    SpritePool target;
                                    int targetBody;
                                    if ((target = SpritePool.getSlot(targetId = entityAt(it))) != entity
                                            && target.getCachedIndex(23) == -1
                                            && (targetBody = target.getCachedIndex(18)) != -1) {
                                        int targetWidth = bodyWidth(targetBody);
                                        int targetHeight = bodyHeight(targetBody);
                                        if (targetWidth > 0 && targetHeight > 0) {
                                            int relX = target.posX - x;
                                            int relY = target.posY - y;
                                            int hitWidth = frameHitWidth(anim);
                                            int hitHeight = frameHitHeight(anim);
                                            if (hitWidth <= 0 || hitHeight <= 0) {
                                                break;
                                            }
                                            int hitLeft = frameHitX(anim);
                                            int hitTop = frameHitY(anim);
                                            int boxX = toFixed(hitLeft);
                                            int boxY = toFixed(hitTop);
                                            int boxW = toFixed(hitWidth);
                                            int boxH = toFixed(hitHeight);
                                            int offsetX = relX - (targetWidth >> 1);
                                            int offsetY = relY - targetHeight;
                                            int targetVx = 0;
                                            int targetVy = 0;
                                            int targetVelocity;
                                            if ((targetVelocity = target.getCachedIndex(4)) != -1) {
                                                targetVx = velocityX(targetVelocity);
                                                targetVy = velocityY(targetVelocity);
                                                int targetFlipMode = velocityFlipMode(targetVelocity);
                                                if (target.paintFlip && targetFlipMode == 1) {
                                                    targetVx = -targetVx;
                                                }
                                            }
                                            int contact;
                                            // sweepTest gives the contact time. A negative result
                                            // means no contact, and a time beyond this update's
                                            // delta counts as a miss.
                                            if ((contact = sweepTest(offsetX, offsetY, targetWidth, targetHeight, boxX, boxY,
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
                                                sendEvent(targetId, 265);
                                                sendEvent(targetId, hitEvent);
                                                sendEvent(entity.poolIndex, 264);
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
                            advanceAnim(anim, animTime);
                            if (isAnimFinished(anim)) {
                                // Disabled rather than released, so the record keeps its fields
                                // after the sequence finishes.
                                entity.disableType(9);
                                sendEvent(entity.poolIndex, 129);
                            }
                        }
                        return;
                    }
                case 10:
                    updateOneShot(entity);
                    return;
                case 11:
                    {
                        // The countdown is written back before the check, so slot 1 may end at or
                        // below 0.
                        int remaining = lifetimeLeft(base) - delta;
                        SpritePool.lookup[base + 1] = remaining;
                        if (remaining <= 0) {
                            entity.releaseType(11);
                            sendEvent(entity.poolIndex, 275);
                        }
                        return;
                    }
                case 12:
                    updateSpawner(entity, base, delta);
                    return;
                case 13:
                    // With timerMode 0 the timer is not counted: it releases on its first update
                    // and sends 175. Otherwise expiry calls onTimerExpired instead of sending an
                    // event.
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
                    sendEvent(entity.poolIndex, 175);
                    return;
                case 14:
                    return;
                case 15:
                    applyDrain(entity, base, delta, 15);
                    return;
                case 16:
                    // Stops once drainLeft reaches 0.
                    applyDrain(entity, base, delta, 16);
                    if (drainLeft(base) <= 0) {
                        entity.releaseType(16);
                        return;
                    }
                    break;
                case 17:
                    {
                        int barIndex;
                        int healthIndex;
                        if ((barIndex = entity.getIndex(66)) != -1 && (healthIndex = entity.getCachedIndex(14)) != -1) {
                            int current = healthOf(healthIndex);
                            // The bar colour follows remaining health: below 33 % the low colour,
                            // below 66 % the mid one, otherwise the full one. maxHealthOf must not
                            // be 0 here, since it is a divisor.
                            int percent = current * 100 / maxHealthOf(healthIndex);
                            int fullColor = rgb(255, 192, 0);
                            int midColor = rgb(255, 138, 0);
                            int lowColor = rgb(222, 73, 0);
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
                                entity.detachType(66);
                            }
                        }
                        return;
                    }
                case 18:
                    return;
                case 19:
                    updateIcon(entity, base, delta);
                    return;
                case 20:
                    return;
                case 21:
                    {
                        // Turn towards the nearest member of the watched group.
                        int group;
                        int first = firstInGroup(group = faceGroup(base));
                        int end = groupEnd();
                        int nearest = Integer.MAX_VALUE;
                        int nearestX = 0;
                        int x = entity.posX;
                        int y = entity.posY;
                        for (int it = first; it != end; it = nextInGroup(group, it)) {
                            SpritePool target;
                            if ((target = SpritePool.getSlot(entityAt(it))) != entity && target.getCachedIndex(23) == -1) {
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
                    updateFollower(entity, base);
                    return;
                case 23:
                    return;
                case 24:
                    updateShooter(entity, base);
                    return;
                case 25:
                    updatePatrol(entity, base);
                    return;
                case 26:
                    updateScripted(entity, base);
                    return;
                case 27:
                    updateSwitch(entity, base, delta);
                    return;
                case 28:
                    {
                        // Point the rotation along the velocity; angles are degrees << 10.
                        int velocity;
                        // Velocity (4) and rotation (3) are both required; their indexes are used
                        // without a -1 check.
                        int vx = velocityX(velocity = entity.getCachedIndex(4));
                        int up = -velocityY(velocity);
                        int speed = distance(vx, up);
                        int angle = 0;
                        // arcSin gives -90 to 90 degrees, and the branches move the result into 0
                        // to 360: leftward motion maps to 180 - angle, downward-right motion to
                        // 360 + angle. Example: straight down (vx 0, up -1024) gives -92160, then
                        // 276480, which is 270 degrees.
                        if (speed > 0) {
                            angle = arcSin((up << 10) / speed);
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
                    updateGaugeState(entity, base, delta);
                    return;
                case 30:
                    {
                        // Visibility states are 0 before the first check, 2 just came on screen, 1
                        // stays on screen, 4 just went off and 3 stays off. Entering from 0, 3 or
                        // 4 sends 173 once; leaving from 0, 1 or 2 sends 261 once.
                        if (visibilityEnabled(base) != 0) {
                            int state = visibilityState(base);
                            if (isOnScreen(entity)) {
                                if (state == 2) {
                                    SpritePool.lookup[base + 3] = 1;
                                    break;
                                }
                                if (state == 0 || state == 3 || state == 4) {
                                    SpritePool.lookup[base + 3] = 2;
                                    // An entity without a script is registered before the event is
                                    // sent.
                                    if (findScript(entity.poolIndex) == -1) {
                                        registerEntity(entity);
                                    }
                                    sendEvent(entity.poolIndex, 173);
                                    break;
                                }
                            } else {
                                if (state == 4) {
                                    SpritePool.lookup[base + 3] = 3;
                                    break;
                                }
                                if (state == 0 || state == 1 || state == 2) {
                                    SpritePool.lookup[base + 3] = 4;
                                    sendEvent(entity.poolIndex, 261);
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
                            width = bodyWidth(body);
                            height = bodyHeight(body);
                        }
                        // The trigger area is the body plus padding, anchored bottom-centre like
                        // the body.
                        int areaWidth = width + triggerPadX(base);
                        int areaHeight = height + triggerPadY(base);
                        boolean touching = touchesPlayer(x - (areaWidth >> 1), y - areaHeight, areaWidth, areaHeight);
                        // Mode 0 reports both touching and not touching, 1 only not touching, 2
                        // only touching. The event repeats on every update while the condition
                        // holds; slot 3 records the result but is not read here.
                        int mode = triggerMode(base);
                        short id = entity.poolIndex;
                        if (touching && (mode == 0 || mode == 2)) {
                            SpritePool.lookup[base + 3] = 1;
                            if (findScript(id) == -1) {
                                registerEntity(entity);
                            }
                            sendEvent(id, 172);
                            break;
                        }
                        if (!touching && (mode == 0 || mode == 1)) {
                            SpritePool.lookup[base + 3] = 2;
                            sendEvent(id, 260);
                        }
                        return;
                    }
                case 32:
                    updateWaypoint(entity, base);
                    return;
                case 33:
                    {
                        int typewriter;
                        if ((typewriter = entity.getCachedIndex(34)) != -1 && typewriterTarget(typewriter) == -1) {
                            SpritePool.lookup[typewriter + 3] = 0;
                            sendEvent(entity.poolIndex, 525);
                        }
                        int panel;
                        if ((panel = entity.getIndex(62)) != -1) {
                            SpritePool.lookup[panel + 1] = textId(base);
                            int widthPercent = textWidthPercent(base);
                            int heightPercent = textHeightPercent(base);
                            int boxWidth = screenWidth() * widthPercent / 100;
                            int boxHeight = screenHeight() * heightPercent / 100;
                            SpritePool.lookup[panel + 5] = boxWidth;
                            SpritePool.lookup[panel + 6] = boxHeight;
                            SpritePool.lookup[panel + 7] = textOffsetX(base) + (screenWidth() >> 1);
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
                        boolean groundHere = hasGround(x, y, 1024, 1024, y + 1024);
                        boolean groundAhead = hasGround(aheadX, y, 1024, 1024, y + 1024);
                        boolean groundBehind = hasGround(behindX, y, 1024, 1024, y + 1024);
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
                            sendEvent(id, 317);
                            changed = 1;
                        }
                        if (state != 2 && state != 4 && edgeAhead == 0 && changed == 0) {
                            SpritePool.lookup[base + 3] = 2;
                            sendEvent(id, 318);
                            changed = 1;
                        }
                        if (state != 3 && state != 1 && edgeBehind == 1 && changed == 0) {
                            SpritePool.lookup[base + 3] = 3;
                            sendEvent(id, 319);
                            changed = 1;
                        }
                        if (state != 4 && state != 2 && edgeBehind == 0 && changed == 0) {
                            SpritePool.lookup[base + 3] = 4;
                            sendEvent(id, 320);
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
                                sendEvent(entity.poolIndex, 321);
                                break;
                            }
                            if (state == 4 || state == 3) {
                                if (state == 4) {
                                    sendEvent(entity.poolIndex, 322);
                                }
                                int x = entity.posX;
                                int y = entity.posY;
                                // World to screen pixels is position * scale >> 10 minus the
                                // camera. With scale 8, x 10240 is 80 pixels into the world.
                                int screenX = (x * scale >> 10) - cameraLeft();
                                int screenY = (y * scale >> 10) - cameraTop();
                                int visibilityNow;
                                if ((visibilityNow = entity.getCachedIndex(30)) != -1 && visibilityState(visibilityNow) == 3) {
                                    // Off screen: pin the marker to the screen edge in the entity's direction.
                                    int width = 10;
                                    int height = 10;
                                    int body;
                                    if ((body = entity.getCachedIndex(18)) != -1) {
                                        width = bodyWidth(body) * scale >> 10;
                                        height = bodyHeight(body) * scale >> 10;
                                    }
                                    int minX = width >> 1;
                                    int maxX = screenWidth() - (width >> 1);
                                    int maxY = screenHeight() - height;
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
                                    if ((angle = arcSin((dy << 10) / distance(dx, dy))) < 0) {
                                        angle = 368640 + angle;
                                    }
                                    if (dx < 0) {
                                        if (angle < 184320) {
                                            angle = 184320 - angle;
                                        } else {
                                            angle -= 184320;
                                        }
                                    }
                                    int rotation;
                                    if ((rotation = entity.getCachedIndex(3)) != -1) {
                                        SpritePool.lookup[rotation + 1] = angle;
                                    }
                                    int radius = distance(centerX, centerY);
                                    int edgeX = centerX + (radius * cos(angle) >> 10);
                                    int edgeY = centerY - (radius * sin(angle) >> 10);
                                    screenX = clamp(edgeX, minX, maxX);
                                    screenY = clamp(edgeY, 0, maxY) + height;
                                }
                                SpritePool.lookup[base + 1] = screenX;
                                SpritePool.lookup[base + 2] = screenY;
                            }
                        }
                        return;
                    }
                case 37:
                    updateCursor(entity, base);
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
                        int screenX = (x * scale >> 10) - cameraLeft();
                        int screenY = (y * scale >> 10) - cameraTop();
                        // Without a body the label box is 100 by 15 pixels.
                        int width = 100;
                        int height = 15;
                        int body;
                        if ((body = entity.getCachedIndex(18)) != -1) {
                            width = bodyWidth(body) * scale >> 10;
                            height = bodyHeight(body) * scale >> 10;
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
                        if ((link = entity.getCachedIndex(41)) != -1) {
                            if (link == -1) {
                                int linkedId = entityAt(firstInGroup(linkGroup(link)));
                                SpritePool.lookup[link + 3] = linkedId;
                                sendEvent(linkedId, 404);
                            }
                        }
                        return;
                    }
                case 41:
                    {
                        int first;
                        // Links to the first member of its group only while nothing is linked yet.
                        if (linkedEntity(base) == -1 && (first = firstInGroup(linkGroup(base))) != -1) {
                            SpritePool.lookup[base + 3] = entityAt(first);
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
                        // A looping track restarts whenever playback has stopped and music is on,
                        // and the new handle replaces slot 3. A one-shot track releases the
                        // component and sends 409 once playback ends.
                        if (musicLoops(base) != 0) {
                            if (!isMusicPlaying() && isMusicOn()) {
                                SpritePool.lookup[base + 3] = resumeMusic(track);
                            }
                            break;
                        }
                        if (!isMusicPlaying()) {
                            entity.releaseType(43);
                            sendEvent(entity.poolIndex, 409);
                        }
                        return;
                    }
                case 44:
                    if (!isVibrating()) {
                        entity.releaseType(44);
                        return;
                    }
                    break;
                case 45:
                    {
                        // Carry attached group members along with the linked entity.
                        int group;
                        int first = firstInGroup(group = carryGroup(base));
                        int end = groupEnd();
                        for (int it = first; it != end; it = nextInGroup(group, it)) {
                            SpritePool passenger;
                            int attach;
                            // Every passenger with an attach record gets its disable flag raised
                            // so case 1 stops positioning it, even when its parent is another
                            // entity.
                            if ((attach = (passenger = SpritePool.getSlot(entityAt(it))).getCachedIndex(1)) != -1) {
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
                                        y -= bodyHeight(body) >> 1;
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
                                sendEvent(entity.poolIndex, 422);
                                int first;
                                if ((first = firstInGroup(1)) != -1) {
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
                    updateAmbient(entity);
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
                            if (isSoundOn()) {
                                sendEvent(host, 284);
                            } else {
                                sendEvent(host, 283);
                            }
                            boolean music = isMusicOn();
                            boolean vibration = isVibrationOn();
                            int musicEvent = music ? 508 : 509;
                            int vibrationEvent = vibration ? 510 : 511;
                            sendEvent(host, musicEvent);
                            sendEvent(host, vibrationEvent);
                        }
                        return;
                    }
                case 50:
                    updateCounter(entity, base);
                    return;
                case 51:
                    updateBlink(entity, base);
                    return;
                case 52:
                    return;
                case 53:
                    // One-shot: the component releases after its first update, whether or not 538
                    // is sent.
                    if (tutorialEnabled) {
                        sendEvent(entity.poolIndex, 538);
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
                                int vx = velocityX(velocity);
                                int vy = velocityY(velocity);
                                if (velocityFlipMode(velocity) == 1 && pushed.paintFlip) {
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
                                sendEvent(pushedId, 267);
                                sendEvent(pushedId, blockEvent);
                                sendEvent(entity.poolIndex, 266);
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
                        int current = healthOf(healthIndex = entity.getCachedIndex(14));
                        if (current < maxHealthOf(healthIndex)) {
                            int healed = current + (healRate(base) * delta >> 10);
                            SpritePool.lookup[healthIndex + 1] = healed;
                            onHealthChanged(entity, healthIndex, current);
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
                        int left = cameraLeft();
                        int top = cameraTop();
                        int x1 = (lineX1(base) * scale >> 10) - left;
                        int x2 = (lineX2(base) * scale >> 10) - left;
                        int y1 = (lineY1(base) * scale >> 10) - top;
                        int y2 = (lineY2(base) * scale >> 10) - top;
                        drawLine((Graphics) args, x1, y1, x2, y2, lineColor(base));
                        return;
                    }
                case 62:
                    drawTextBox(entity, base, (Graphics) args);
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
                        if ((first = firstInGroup(3)) != -1
                                && (healthIndex = SpritePool.getSlot(entityAt(first)).getCachedIndex(14)) != -1) {
                            int level;
                            // The level runs from 0 at full health to 10 at none. Example: 75 %
                            // health gives (100 - 75) / 10 = 2. The sequence is set only when it
                            // changes, so a running sequence is not restarted every frame.
                            if ((level = (100 - healthOf(healthIndex) * 100 / maxHealthOf(healthIndex)) / 10) >= 0
                                    && level <= 10 && animState(anim).sequence != level) {
                                setAnimSequence(anim, level, 0, false);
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
                        int x = (entity.posX * scale >> 10) - cameraLeft();
                        int y = (entity.posY * scale >> 10) - cameraTop();
                        int barX = x + barOffsetX(base);
                        int barY = y + barOffsetY(base);
                        int width = barWidth(base);
                        int height = barHeight(base);
                        fillRect((Graphics) args, barX, barY, width, height, barBackColor(base));
                        int fill = barFill(base);
                        int padX = barPadX(base);
                        // The fill width is the inner width times the percentage stored as percent
                        // << 10; the health bar update gives the numbers.
                        int innerWidth = width - (padX << 1);
                        int fillWidth = (innerWidth * fill >> 10) / 100;
                        int fillX = barX + padX;
                        int padY = barPadY(base);
                        fillRect((Graphics) args, fillX, barY + padY, fillWidth, height - (padY << 1), barColor(base));
                        return;
                    }
                case 67:
                    drawSprite(entity, base, (Graphics) args);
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
                                fillRect((Graphics) args, rectX(base), rectY(base), rectWidth(base), rectHeight(base),
                                        rgb(red, green, blue));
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
            int count = paramCount(kind);
            int[] data = SpritePool.getLookup();
            boolean remap = hasParamRemap(kind);
            // Parameter p comes from args[argIndex + p - 1]; slot 0 is never written here. A
            // left-out value keeps what the slot already holds, except that the -32767 written by
            // destroy becomes 0.
            for (int p = 1; p < count; p++) {
                int value = ((short[]) args)[argIndex + p - 1];
                if (remap) {
                    value = remapParam(kind, p, value);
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
                            SpritePool.lookup[base + 3] = velocityY(velocity);
                        }
                        int power = jumpPower(base);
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
                            setAnimSequence(anim, animSequence(base), !flipped ? 0 : 2, animLoop(base) == 1);
                            break;
                        }
                        int overlayIndex;
                        if ((overlayIndex = entity.getIndex(68)) != -1) {
                            int anim = overlayAnim(overlayIndex);
                            boolean flipped = entity.paintFlip;
                            setAnimSequence(anim, animSequence(base), !flipped ? 0 : 2, animLoop(base) == 1);
                        }
                        break;
                    }
                case 10:
                    {
                        int spriteIndex;
                        if ((spriteIndex = entity.getIndex(67)) != -1) {
                            setAnimSequence(spriteAnim(spriteIndex), oneShotSequence(base), 0, true);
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
                            int damage = baseDamage(base);
                            // Resistance is a fraction of 1024. Example: damage 100 with
                            // resistance 256 stores 100 - 25 = 75.
                            SpritePool.lookup[base + 1] = damage - (damage * damageResist(resist) >> 10);
                        }
                        break;
                    }
                case 16:
                    {
                        // The drain rate is stored negated.
                        SpritePool.lookup[base + 1] = -drainRate(base);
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
                                entity.detachType(66);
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
                            SpritePool.lookup[barIndex + 8] = rgb(0, 0, 0);
                            int body;
                            if ((body = entity.getCachedIndex(18)) != -1) {
                                // The bar top sits above the body by the body height in pixels, a
                                // 7-pixel gap and the bar's own 6. Example: a body height that
                                // converts to 16 pixels puts the top at -29. Without a body the
                                // top is -17.
                                int height = snapY(bodyHeight(body)) * scale >> 10;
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
                        int width = bodyWidth(base);
                        int height = bodyHeight(base);
                        if (width < 0) {
                            SpritePool.lookup[base + 1] = 65535 + width;
                        }
                        if (height < 0) {
                            SpritePool.lookup[base + 1] = 65535 + height;
                        }
                        break;
                    }
                case 19:
                    {
                        int iconIndex;
                        if ((iconIndex = entity.getIndex(65)) != -1) {
                            setAnimSequence(iconAnim(iconIndex), iconSequence(base), 0, iconLoop(base) == 1);
                        }
                        break;
                    }
                case 24:
                    // A shooter without a target gets -1; otherwise the tail fill would turn the
                    // unset marker into 0.
                    if (shooterTarget(base) == -32767) {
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
                            int current = animState(anim = imageAnim(imageIndex)).sequence;
                            // Modes 11, 21 and 31 force sequences 14, 12 and 16, and modes 10, 20
                            // and 30 take exactly those sequences back to 10 while keeping any
                            // other. Mode 12 takes 13 back to 10, and mode 13 forces 13. Any other
                            // mode resets to 10.
                            int mode = gaugeMode(base);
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
                            setAnimSequence(anim, sequence, 0, gaugeLoop(base) == 1);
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
                        int width = screenWidth();
                        int height = screenHeight();
                        int offsetX = textOffsetX(base);
                        int offsetY = textOffsetY(base);
                        // Example: an offset of 24 becomes 48 on a 480-pixel-wide screen. The
                        // scaled value replaces the authored one, and the update adds it to the
                        // screen centre.
                        SpritePool.lookup[base + 3] = offsetX * width / 240;
                        SpritePool.lookup[base + 4] = offsetY * height / 320;
                        int widthPercent = textWidthPercent(base);
                        int heightPercent = textHeightPercent(base);
                        int boxWidth = screenWidth() * widthPercent / 100;
                        int boxHeight = screenHeight() * heightPercent / 100;
                        // Layout is redone only when the text id changes; the same text shown
                        // again keeps the previous layout.
                        if (currentTextId != textId(base)) {
                            layoutText(textId(base), boxWidth, boxHeight);
                        }
                        int finished = textProgress >= textLines[1].length ? 1 : 0;
                        int typewriter;
                        // A typewriter (34) is added only while textProgress has not covered
                        // textLines[1]; its slot 3 starts at -1.
                        if (finished == 0 && (typewriter = entity.acquireType(34)) != -1) {
                            SpritePool.lookup[typewriter + 3] = -1;
                            SpritePool.lookup[typewriter + 1] = 0;
                            SpritePool.lookup[typewriter + 2] = 0;
                            SpritePool.lookup[typewriter] = 0;
                            sendEvent(entity.poolIndex, 525);
                        }
                        int panel;
                        if ((panel = entity.getIndex(62)) != -1) {
                            SpritePool.lookup[panel + 9] = 0;
                        }
                        break;
                    }
                case 34:
                    initTypewriter(entity, base);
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
                                && (spriteIndex = (source = SpritePool.getSlot(shooterTarget(shooter))).getIndex(67)) != -1
                                && frameEmitterCount(anim = spriteAnim(spriteIndex)) > 0) {
                            int emitterX = frameEmitterX(anim);
                            int emitterY = frameEmitterY(anim);
                            int aimX = toFixed(emitterX) + source.posX;
                            int aimY = toFixed(emitterY) + source.posY;
                            int x = entity.posX;
                            int y = entity.posY;
                            SpritePool shot;
                            registerEntity(shot = SpritePool.acquire(projectileType(base), x, y));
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
                        int screenX = (x * scale >> 10) - cameraLeft();
                        int screenY = (y * scale >> 10) - cameraTop();
                        int width = 100;
                        int height = 15;
                        int body;
                        if ((body = entity.getCachedIndex(18)) != -1) {
                            width = bodyWidth(body) * scale >> 10;
                            height = bodyHeight(body) * scale >> 10;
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
                        if (isMusicOn()) {
                            SpritePool.lookup[base + 3] = playMusic(track);
                        }
                        break;
                    }
                case 44:
                    if (isVibrationOn()) {
                        SpritePool.lookup[base + 3] = startVibration(vibrationPattern(base));
                    }
                    break;
                case 46:
                    SpritePool.lookup[base + 1] = sceneId();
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
                        sendEvent(entity.poolIndex, event);
                        break;
                    }
                case 50:
                    SpritePool.lookup[base + 1] = 0;
                    break;
                case 54:
                    // Low detail drops the sprite drawing.
                    if (isLowDetail()) {
                        entity.detachType(67);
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
                            anim = allocAnim();
                            SpritePool.lookup[base + 2] = anim;
                        }
                        loadAnim(anim, imageId(base), 0);
                        setAnimSequence(anim, 0, 0, false);
                        break;
                    }
                case 64:
                    {
                        int anim;
                        // Here any handle of 0 or less counts as none.
                        if ((anim = gaugeAnim(base)) <= 0 || anim == -32767) {
                            anim = allocAnim();
                            SpritePool.lookup[base + 2] = anim;
                        }
                        loadAnim(anim, gaugeImageId(base), 0);
                        break;
                    }
                case 65:
                    {
                        int anim;
                        if ((anim = iconAnim(base)) == 0 || anim == -32767) {
                            anim = allocAnim();
                            SpritePool.lookup[base + 2] = anim;
                        }
                        loadAnim(anim, iconImageId(base), 0);
                        setAnimSequence(anim, 0, 0, false);
                        break;
                    }
                case 67:
                    {
                        int anim;
                        if ((anim = spriteAnim(base)) == 0 || anim == -32767) {
                            anim = allocAnim();
                            SpritePool.lookup[base + 3] = anim;
                        }
                        loadAnim(anim, spriteImageId(base), spriteImageSet(base));
                        int animControl;
                        if ((animControl = entity.getCachedIndex(9)) != -1) {
                            boolean flipped = entity.paintFlip;
                            setAnimSequence(anim, animSequence(animControl), !flipped ? 0 : 2, animLoop(animControl) == 1);
                        }
                        break;
                    }
                case 68:
                    {
                        int anim;
                        if ((anim = overlayAnim(base)) == 0 || anim == -32767) {
                            anim = allocAnim();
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
            byte size = componentSizes[kind];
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
                        if ((owner = scriptOwner(base)) != -1) {
                            stopScript(findScript(owner));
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
                        stopMusic();
                    }
                    break;
                case 63:
                    freeAnim(imageAnim(base));
                    SpritePool.lookup[base + 2] = -32767;
                    break;
                case 64:
                    freeAnim(gaugeAnim(base));
                    SpritePool.lookup[base + 2] = -32767;
                    break;
                case 65:
                    freeAnim(iconAnim(base));
                    SpritePool.lookup[base + 2] = -32767;
                    break;
                case 67:
                    freeAnim(spriteAnim(base));
                    SpritePool.lookup[base + 3] = -32767;
                    break;
                case 68:
                    freeAnim(overlayAnim(base));
                    SpritePool.lookup[base + 7] = -32767;
                    break;
                default:
                    break;
            }
            // Destroy marks every field slot unset but leaves slot 0, the disable flag, as it was.
            // The next init then treats those slots as left out.
            byte size = componentSizes[kind];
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
                    // Jump clears the timer and loop state, moves to the label and runs at once.
                    short label = ((short[]) args)[argIndex];
                    int script;
                    if ((script = findScript(entity.poolIndex)) != -1) {
                        resetScriptTimer(script);
                        resetScriptLoop(script);
                        jumpScript(script, label);
                        runScript(script, scriptPosition(script), scriptBudget(127));
                    }
                    return;
                }
            case 73:
                {
                    // Call keeps the loop state, unlike the jump.
                    short label = ((short[]) args)[argIndex];
                    int script;
                    if ((script = findScript(entity.poolIndex)) != -1) {
                        resetScriptTimer(script);
                        callScript(script, label);
                        runScript(script, scriptPosition(script), scriptBudget(127));
                    }
                    return;
                }
            case 74:
                {
                    short resume = ((short[]) args)[argIndex];
                    int script;
                    if ((script = findScript(entity.poolIndex)) != -1) {
                        resetScriptTimer(script);
                        resetScriptLoop(script);
                        // Returning with nothing on the stack stops the script. Otherwise it
                        // resumes at once only when resume is nonzero.
                        if (popScript(script) == -1) {
                            stopScript(script);
                            break;
                        }
                        if (resume != 0) {
                            runScript(script, scriptPosition(script), scriptBudget(127));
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
                    int first = firstInGroup(group);
                    int end = groupEnd();
                    int x = entity.posX;
                    int y = entity.posY;
                    for (int it = first; it != end; it = nextInGroup(group, it)) {
                        int targetId;
                        SpritePool target;
                        if ((targetId = entityAt(it)) != entity.poolIndex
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
                    int first = firstInGroup(group = params[at]);
                    int end = groupEnd();
                    int it = first;
                    while (it != end) {
                        // Repeat while the event replaced the entity at this position.
                        while (true) {
                            // If the event replaced the entity at this position, the new occupant
                            // is sent the event too. The loop moves on only when the entity is
                            // unchanged or the position is empty.
                            int before = entityAt(it);
                            if (isInGroup(typeAt(it), group)) {
                                postEvent(it, event + 127);
                            }
                            int after = entityAt(it);
                            if (before == after || after == -1) {
                                it = nextInGroup(group, it);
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
                    resetScriptTimer(script = findScript(entity.poolIndex));
                    resetScriptLoop(script);
                    // chance is out of 1024 and picks labelA when it beats the random value.
                    if (chance > randomRange(0, 1024)) {
                        jumpScript(script, labelA);
                    } else {
                        jumpScript(script, labelB);
                    }
                    runScript(script, scriptPosition(script), scriptBudget(127));
                    return;
                }
            case 79:
                entity.releaseType(((short[]) args)[argIndex]);
                return;
            case 80:
                entity.detachType(((short[]) args)[argIndex]);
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
                    sendEvent(entity.poolIndex, event + 127);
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
                    setVariable(entity.poolIndex, variable, value);
                    return;
                }
            case 86:
                entity.disableType(((short[]) args)[argIndex]);
                return;
            case 87:
                entity.enableType(((short[]) args)[argIndex]);
                return;
            case 88:
                entity.hideType(((short[]) args)[argIndex]);
                return;
            case 89:
                entity.showType(((short[]) args)[argIndex]);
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
                    int anchorId = targetId = entityAt(firstInGroup(group));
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
                            SpritePool.lookup[targetLink + 1] = sceneId();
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
                            moveCamera(x * scale >> 10, y * scale >> 10, 0);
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
                        x = snapX(x);
                        y = snapY(y);
                    }
                    SpritePool spawned;
                    (spawned = SpritePool.acquire(type, x, y)).paintFlip = facing == -1;
                    registerEntity(spawned);
                    // A spawn with ground within one tile below is dropped onto it.
                    if (collides(x, y, 1024, 1024, x, y + 1024)) {
                        spawned.posY = lastHitY();
                    }
                    return;
                }
            case 95:
                spawnFromArgs(entity, argIndex, (short[]) args);
                return;
            case 96:
                {
                    short state = ((short[]) args)[argIndex];
                    setEntityState(entity.poolIndex, state);
                    return;
                }
            case 97:
                restartScript(findScript(entity.poolIndex));
                return;
            case 98:
                openPauseMenu();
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
                    setScriptVar(findScript(entity.poolIndex), value);
                    return;
                }
            case 101:
                {
                    int level;
                    // The next level is unlocked before it is loaded.
                    unlockLevel((level = currentLevel) + 1);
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
                    int count = SpritePool.count();
                    for (int index = 0; index < count; index++) {
                        SpritePool other;
                        short type;
                        // typeId -1 marks a free slot. active stops updates and visible stops
                        // drawing; a flag of 0 leaves the field unchanged.
                        if ((type = (other = SpritePool.getSlot(index)).typeId) != -1 && isInGroup(type, group)) {
                            if (stopUpdate == 1) {
                                other.active = false;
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
                    int count = SpritePool.count();
                    for (int index = 0; index < count; index++) {
                        SpritePool other;
                        short type;
                        if ((type = (other = SpritePool.getSlot(index)).typeId) != -1 && isInGroup(type, group)) {
                            if (startUpdate == 1) {
                                other.active = true;
                            }
                            if (startDraw == 1) {
                                other.visible = true;
                            }
                        }
                    }
                    return;
                }
            case 104:
                configureFromArgs(entity, argIndex, (short[]) args);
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
                            sendEvent(oldLinked, 405);
                        }
                        // The old linked entity gets 405 before relinking and the new one 404
                        // after.
                        relink(link, forward == 1, wrap == 1);
                        int newLinked;
                        if ((newLinked = linkedEntity(link)) != -1) {
                            sendEvent(newLinked, 404);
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
                    if ((level = selectedLevel) < 0) {
                        level = 0;
                    }
                    loadLevel(level);
                    System.out.println(new StringBuffer().append("EXECUTE f_loadSelectedLevel - levelToLoad: ")
                            .append(level).toString());
                    return;
                }
            case 107:
                requestedState = ((short[]) args)[argIndex];
                return;
            case 108:
                saveProgress();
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
                    applyRegion(first, second, third, params[at]);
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
                    applyRegion(first, second, third, params[at]);
                    return;
                }
            case 112:
                // When music cannot play, the command does nothing.
                if (canPlayMusic()) {
                    musicEnabled = true;
                    return;
                }
                break;
            case 113:
                stopMusicPlayback();
                musicEnabled = false;
                return;
            case 114:
                if (canVibrate()) {
                    setVibrationEnabled(true);
                    return;
                }
                break;
            case 115:
                setVibrationEnabled(false);
                return;
            case 116:
                stopMusicPlayback();
                // Releasing every music component keeps a looping one from restarting playback on
                // its next update.
                for (int index = 0; index < activeCount(); index++) {
                    SpritePool other;
                    if ((other = SpritePool.getSlot(entityAt(index))).getCachedIndex(43) != -1) {
                        other.releaseType(43);
                    }
                }
                return;
            case 117:
                return;
            case 118:
                openMenu();
                return;
            case 119:
                {
                    short group = ((short[]) args)[argIndex];
                    int count = SpritePool.count();
                    for (int index = 0; index < count; index++) {
                        SpritePool other;
                        short type;
                        if ((type = (other = SpritePool.getSlot(index)).typeId) != -1 && isInGroup(type, group)) {
                            other.enabled = true;
                        }
                    }
                    return;
                }
            case 120:
                {
                    short group = ((short[]) args)[argIndex];
                    int count = SpritePool.count();
                    for (int index = 0; index < count; index++) {
                        SpritePool other;
                        short type;
                        if ((type = (other = SpritePool.getSlot(index)).typeId) != -1 && isInGroup(type, group)) {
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
                    routeEvent(from + 127, params[at] + 127);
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
                        sendEvent(linked, 406);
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
                    // The key mask changes only when the lock state flips: 128 when locking, 64
                    // when unlocking. The HUD stays suppressed for as long as input is locked.
                    if ((locked = (value = ((short[]) args)[argIndex]) == 1) != inputLocked) {
                        SpritePool.setKeyMask(locked ? 128 : 64);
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
}
