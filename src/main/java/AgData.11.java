import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

public final class AgData {
    public static Screen screen;
    public static Thread[] workers = new Thread[6];
    public static Object[] resources;
    public static boolean enabled = true;
    public static boolean paused = false;
    public static Display display;
    public static int width;
    public static int height;
    public static boolean initialized;
    public static Image buffer = null;
    private static long lastTick;
    public static int frameCount = 0;
    public static Thread mainThread;
    public static Thread loadThread;
    public static int state;
    public static int cameraX;
    public static int cameraY;
    public static byte[] rawData;
    public static int tickCounter = 0;
    public static int frameCounter = 0;
    public static int level;
    public static int selectedIndex = -1;
    public static int menuIndex;
    private static final char[] emptyChars = "".toCharArray();
    public static int viewX;
    public static int viewY;
    public static int targetX;
    public static int targetY;
    public static int targetId;
    public static int focusId = -1;
    public static int followId = -1;
    public static int scrollX;
    public static int scrollY;
    public static int limitX;
    public static int limitY;
    public static int shakeTime = 0;
    public static int pendingLevel = -1;
    public static int lives;
    public static int timer;
    public static int bonus;
    public static int combo;
    public static int messageTime = 0;
    public static int cursorX;
    public static int cursorY;
    public static int keyState;
    public static int keyPressed;
    public static int keyReleased;
    public static int dragX;
    public static int dragY;
    public static int difficulty;
    public static int speedFactor = 2;
    public static int pauseTime = 0;
    private static int tickBudget;
    public static int fadeLevel;
    public static int fadeTarget;
    public static int fadeStep;
    public static int soundVolume;
    public static int musicVolume;
    public static int vibration;
    public static final int spriteCapacity = SpritePool.capacity;

    private static int getDuration(int component) {
        return SpritePool.data[component + 2];
    }

    // Moves part of the remaining amount into the sprite's stat, in proportion to the elapsed time.
    private static void applyGradualChange(SpritePool sprite, int component, int elapsed, int type) {
        // Type 15 reads the change fields, other types read the timed fields. Both write the
        // leftover back into +1 and +2.
        int remaining = type == 15 ? getChangeTime(component) : getTimedDuration(component);
        int amount = type == 15 ? getChangeAmount(component) : getTimedAmount(component);
        int statComponent;
        if ((statComponent = sprite.findComponent(14)) != -1) {
            int current = getStatValue(statComponent);
            // With no time left, the whole remaining amount is applied at once and component 15 is
            // removed.
            if (remaining <= 0) {
                sprite.removeComponent(15);
            } else {
                int total = amount;
                // Integer division truncates, and the remainder stays in the stored amount, so
                // nothing is lost. Example: amount 100, elapsed 33, remaining 400 gives 8 now,
                // with 92 stored and 367 time left. amount * elapsed must fit in an int.
                amount = amount * elapsed / remaining;
                int left = remaining - elapsed;
                SpritePool.data[component + 1] = total - amount;
                SpritePool.data[component + 2] = left;
            }
            // The stat is lowered by the amount. onStatChanged receives the value from before the
            // change.
            SpritePool.data[statComponent + 1] = current - amount;
            onStatChanged(sprite, statComponent, current);
        }
    }

    private static int getChangeAmount(int component) {
        return SpritePool.data[component + 1];
    }

    private static int getChangeTime(int component) {
        return SpritePool.data[component + 2];
    }

    private static int getAmount(int component) {
        return SpritePool.data[component + 1];
    }

    // Returns the id of the nearest sprite in the group that overlaps vertically, or -1.
    private static int findNearest(SpritePool sprite, int group, int excludeId) {
        int first = firstNode(group);
        int end = endNode();
        int x = sprite.x;
        int y = sprite.y;
        int nearestId = -1;
        int nearestDistance = Integer.MAX_VALUE;
        int height = 0;
        int bounds;
        if ((bounds = sprite.findComponent(18)) != -1) {
            height = getBoundsHeight(bounds);
        }
        for (int node = first; node != end; node = nextNode(group, node)) {
            int id;
            SpritePool other;
            int dist;
            // Distance is computed only for other sprites. The strict comparison keeps the
            // earliest of equally near sprites.
            if ((other = SpritePool.get(id = nodeValue(node))) != sprite && (dist = distance(x, y, other.x, other.y)) < nearestDistance && id != excludeId) {
                int otherY = other.y;
                int otherHeight = 1024;
                int otherBounds;
                if ((otherBounds = other.findComponent(18)) != -1) {
                    otherHeight = getBoundsHeight(otherBounds);
                }
                // Vertical overlap: either the other's bottom lies within this sprite's height, or
                // this sprite's bottom lies within the other's. A sprite without bounds has height
                // 0, another without bounds 1024. Sprites with component 23 are skipped.
                if ((otherY <= y && otherY >= y - height || y <= otherY && y >= otherY - otherHeight) && other.findComponent(23) == -1) {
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
        int x = sprite.x;
        if (nearestId != getTrackTarget(component)) {
            // A new nearest sprite resets the state to 0, so the next entered state always plays
            // its animation.
            SpritePool.data[component + 4] = 0;
            SpritePool.data[component + 5] = nearestId;
        }
        // With no sprite in range, the state becomes 3, the same as a target beyond the far range.
        if (nearestId == -1) {
            if (getTrackState(component) != 3) {
                SpritePool.data[component + 4] = 3;
                playAnimation(getAnimator(sprite.id), 256);
            }
            return;
        }
        short id = sprite.id;
        int nearestX = SpritePool.get(nearestId).x;
        int nearRange = getNearRange(component);
        int farRange = getFarRange(component);
        int dx = nearestX - x;
        // dx is mirrored when flipped, so positive dx always means in front.
        if (sprite.flipped) {
            dx = -dx;
        }
        int trackState = getTrackState(component);
        boolean changed = false;
        // At most one state change happens per call, and an animation plays only on entering a
        // state. Between the near and far range the state is kept, except that 0 becomes 6.
        if (trackState != 1 && dx <= nearRange && dx >= 0) {
            SpritePool.data[component + 4] = 1;
            changed = true;
            playAnimation(getAnimator(id), 168);
        }
        if (trackState != 3 && !changed && dx > farRange) {
            SpritePool.data[component + 4] = 3;
            changed = true;
            playAnimation(getAnimator(id), 256);
        }
        if (trackState != 4 && !changed && (dx < 0 && dx >= -nearRange)) {
            SpritePool.data[component + 4] = 4;
            changed = true;
            playAnimation(getAnimator(id), 169);
        }
        if (trackState != 5 && !changed && dx < -farRange) {
            SpritePool.data[component + 4] = 5;
            changed = true;
            playAnimation(getAnimator(id), 257);
        }
        if (!changed && getTrackState(component) == 0) {
            SpritePool.data[component + 4] = 6;
        }
    }

    private static int getTrackGroup(int component) {
        return SpritePool.data[component + 1];
    }

    private static int getNearRange(int component) {
        return SpritePool.data[component + 2];
    }

    private static int getFarRange(int component) {
        return SpritePool.data[component + 3];
    }

    private static int getTrackState(int component) {
        return SpritePool.data[component + 4];
    }

    private static int getTrackTarget(int component) {
        return SpritePool.data[component + 5];
    }

    private static boolean isSpriteOnScreen(SpritePool sprite) {
        int boundsWidth = 0;
        int boundsHeight = 0;
        int x = sprite.x;
        int y = sprite.y;
        int bounds;
        if ((bounds = sprite.findComponent(18)) != -1) {
            boundsWidth = getBoundsWidth(bounds);
            boundsHeight = getBoundsHeight(bounds);
        }
        // x is the horizontal centre and y the bottom edge of the box. Without bounds the test
        // uses a zero-size box at the point.
        return isOnScreen(x - (boundsWidth >> 1), y - boundsHeight, boundsWidth, boundsHeight);
    }

    private static int getFirstParam(int component) {
        return SpritePool.data[component + 1];
    }

    private static int getSecondParam(int component) {
        return SpritePool.data[component + 2];
    }

    private static int getThirdParam(int component) {
        return SpritePool.data[component + 3];
    }

    private static int getThirdSetting(int component) {
        return SpritePool.data[component + 3];
    }

    private static int getFirstSetting(int component) {
        return SpritePool.data[component + 1];
    }

    private static int getSecondSetting(int component) {
        return SpritePool.data[component + 2];
    }

    /**
     * Hook fields: +1 spawned type, +2 speed, +3 state, +4 hook sprite id or -1, +5 target. The
     * component is removed when effect 67 is missing.
     */
    private static void updateHook(SpritePool sprite, int component) {
        int hookState = getHookState(component);
        int hookId;
        SpritePool hook = (hookId = getHookSprite(component)) == -1 ? null : SpritePool.get(hookId);
        int effect;
        if ((effect = sprite.findEffect(67)) != -1) {
            int anchor;
            int anchorX = getAnchorX(anchor = getAnchor(effect));
            int anchorY = getAnchorY(anchor);
            int anchorWidth = getAnchorWidth(anchor);
            int offsetX = lookupValue(anchorX);
            int offsetY = lookupValue(anchorY);
            int offsetWidth = lookupValue(anchorWidth);
            int startX = sprite.x;
            int startY = sprite.y;
            // The launch point is offset only when the looked-up width is positive. Flipped
            // sprites add the width to the x offset.
            if (offsetWidth > 0) {
                startX += sprite.flipped ? offsetX + offsetWidth : offsetX;
                startY += offsetY;
            }
            switch (hookState) {
                case 1:
                    {
                        int partner;
                        if ((partner = sprite.findComponent(25)) != -1) {
                            int partnerState;
                            // Partner state 0 or 5 means nothing is held, so the hook is dropped.
                            // Otherwise the state and event follow the partner state: 1 and 2 give
                            // 2, 3 gives 3, 4 gives 4.
                            if ((partnerState = getPartnerState(partner)) != 5 && partnerState != 0) {
                                int partnerTarget = getPartnerTarget(partner);
                                SpritePool.data[component + 5] = partnerTarget;
                                SpritePool.data[component + 3] = 2;
                                short id = sprite.id;
                                if (partnerState == 2) {
                                    sendEvent(id, 150);
                                    break;
                                }
                                if (partnerState == 1) {
                                    sendEvent(id, 151);
                                    break;
                                }
                                if (partnerState == 3) {
                                    sendEvent(id, 149);
                                    SpritePool.data[component + 3] = 3;
                                    break;
                                }
                                sendEvent(id, 148);
                                SpritePool.data[component + 3] = 4;
                                break;
                            }
                            sprite.removeComponent(26);
                            break;
                        }
                        sprite.removeComponent(26);
                        break;
                    }
                case 2:
                case 3:
                case 4:
                    {
                        int partner;
                        // Component 25 is assumed present here; its index is used unchecked.
                        int partnerTarget = getPartnerTarget(partner = sprite.findComponent(25));
                        SpritePool.data[component + 5] = partnerTarget;
                        int target = getHookTarget(component);
                        int partnerState = getPartnerState(partner);
                        int speedX = 0;
                        int speedY;
                        if (partnerState != 4) {
                            if (target == -1) {
                                sprite.removeComponent(26);
                                return;
                            }
                            SpritePool targetSprite;
                            int targetX = (targetSprite = SpritePool.get(target)).x;
                            int targetY = targetSprite.y;
                            int dx = targetX - startX;
                            int dy = targetY - startY;
                            int speed = getHookSpeed(component);
                            // Partner state 1 moves the sprite horizontally onto the target and
                            // launches straight up. State 2 aims at the target scaled to the hook
                            // speed. Any other state launches horizontally.
                            if (partnerState == 1) {
                                sprite.x += dx;
                                startX += dx;
                                speedX = 0;
                                speedY = -speed;
                                int motion;
                                if ((motion = sprite.findComponent(4)) != -1) {
                                    SpritePool.data[motion + 1] = 0;
                                }
                            } else if (partnerState == 2) {
                                int length = vectorLength(dx, dy);
                                speedX = dx * speed / length;
                                speedY = dy * speed / length;
                            } else {
                                speedX = speed;
                                speedY = 0;
                            }
                        } else {
                            speedY = -getHookSpeed(component);
                            int motion;
                            if ((motion = sprite.findComponent(4)) != -1) {
                                SpritePool.data[motion + 1] = 0;
                            }
                        }
                        // The hook sprite is spawned only once and its id kept in +4.
                        if (hookId == -1) {
                            hookId = (hook = SpritePool.spawn(getHookType(component), startX, startY)).id;
                            addSprite(hook);
                            SpritePool.data[component + 4] = hookId;
                        }
                        int hookMotion;
                        if ((hookMotion = hook.findComponent(4)) != -1) {
                            SpritePool.data[hookMotion + 1] = speedX;
                            SpritePool.data[hookMotion + 2] = speedY;
                            if (partnerState == 1) {
                                SpritePool.data[component + 3] = 5;
                                int currentTarget = getPartnerTarget(partner);
                                SpritePool.data[component + 5] = currentTarget;
                                break;
                            }
                            if (partnerState == 2) {
                                SpritePool.data[component + 3] = 6;
                                int currentTarget = getPartnerTarget(partner);
                                SpritePool.data[component + 5] = currentTarget;
                                break;
                            }
                            if (partnerState == 4) {
                                SpritePool.data[component + 3] = 8;
                                int currentTarget = getPartnerTarget(partner);
                                SpritePool.data[component + 5] = currentTarget;
                                break;
                            }
                            SpritePool.data[component + 3] = 7;
                        }
                        break;
                    }
                case 5:
                case 6:
                case 7:
                    {
                        SpritePool targetSprite = SpritePool.get(getHookTarget(component));
                        int hookY = hook.y;
                        int targetX = targetSprite.x;
                        int targetY = targetSprite.y;
                        int targetHeight = 1024;
                        int bounds;
                        if ((bounds = targetSprite.findComponent(18)) != -1) {
                            targetHeight = getBoundsHeight(bounds);
                        }
                        // State 7 aims at the top of the target's bounds.
                        if (hookState == 7) {
                            targetY -= targetHeight;
                        }
                        // Smaller y is higher. The hook stops once it rises past the target; 5
                        // then moves to 11, 6 to 9, and 7 to 10, which keeps the hook's y.
                        if (hookY < targetY) {
                            if (hookState != 7) {
                                hook.x = targetX;
                                hook.y = targetY;
                                if (hookState != 6) {
                                    SpritePool.data[component + 3] = 11;
                                } else {
                                    SpritePool.data[component + 3] = 9;
                                }
                            } else {
                                hook.x = targetX;
                                SpritePool.data[component + 3] = 10;
                            }
                            int hookMotion = hook.findComponent(4);
                            SpritePool.data[hookMotion + 1] = 0;
                            SpritePool.data[hookMotion + 2] = 0;
                            playAnimation(getAnimator(sprite.id), 156);
                            playAnimation(getAnimator(hookId), 156);
                        }
                        break;
                    }
                // The hook target was copied from the partner component while it was in state 4,
                // so here it is a ledge y. It is compared with the hook's y directly, not looked
                // up as a sprite.
                case 8:
                    {
                        int target = getHookTarget(component);
                        if (hook.y < target) {
                            hook.y = target;
                            int hookMotion = hook.findComponent(4);
                            SpritePool.data[hookMotion + 2] = 0;
                            sprite.y -= 512;
                            int animator = getAnimator(sprite.id);
                            SpritePool.data[component + 3] = 11;
                            playAnimation(animator, 156);
                        }
                        break;
                    }
                case 10:
                case 11:
                    {
                        int hookY = hook.y;
                        // The sprite moves down by the gap, so its launch point reaches the hook's
                        // y.
                        if (startY < hookY) {
                            sprite.y += hookY - startY;
                            playAnimation(getAnimator(sprite.id), 155);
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
            if ((line = hook.findEffect(61)) == -1) {
                return;
            }
            int hookX = hook.x;
            int hookY = hook.y;
            // The rope runs from the launch point to the hook and is rewritten every update.
            SpritePool.data[line + 5] = makeColor(50, 50, 50);
            SpritePool.data[line + 6] = 1;
            SpritePool.data[line + 1] = startX;
            SpritePool.data[line + 2] = startY;
            SpritePool.data[line + 3] = hookX;
            SpritePool.data[line + 4] = hookY;
            return;
        }
        sprite.removeComponent(26);
    }

    private static int getHookType(int component) {
        return SpritePool.data[component + 1];
    }

    private static int getHookSpeed(int component) {
        return SpritePool.data[component + 2];
    }

    private static int getHookState(int component) {
        return SpritePool.data[component + 3];
    }

    private static int getHookSprite(int component) {
        return SpritePool.data[component + 4];
    }

    private static int getHookTarget(int component) {
        return SpritePool.data[component + 5];
    }

    /**
     * Partner fields: +1 group, +2 mode, +3 range, +4 state, +5 target. States 1 and 2 hold a
     * sprite id, state 4 holds a y, and state 5 means released with target -1.
     */
    private static void updatePartner(SpritePool sprite, int component) {
        int group;
        int first = firstNode(group = getPartnerGroup(component));
        int end = endNode();
        int x = sprite.x;
        int y = sprite.y;
        int boundsHeight = 0;
        int bounds;
        if ((bounds = sprite.findComponent(18)) != -1) {
            boundsHeight = getBoundsHeight(bounds);
        }
        int partnerState = getPartnerState(component);
        for (int node = first; node != end; node = nextNode(group, node)) {
            int otherId;
            if ((otherId = nodeValue(node)) != sprite.id) {
                boolean locked = false;
                // While already paired, only the current partner is checked.
                if (partnerState == 2 || partnerState == 1) {
                    otherId = getPartnerTarget(component);
                    locked = true;
                }
                SpritePool other;
                int otherX = (other = SpritePool.get(otherId)).x;
                int otherY = other.y;
                boolean flipped = sprite.flipped;
                int dx = otherX - x;
                // The other sprite must be at or above this sprite's mid-height. Unflipped, dx
                // must be >= -1024; flipped, dx must be <= 1024.
                if (otherY <= y - (boundsHeight >> 1) && (dx >= -1024 || flipped) && (dx <= 1024 || !flipped)) {
                    if (Math.abs(dx) < 1024) {
                        // A close partner gives state 1 only if the 1024 box up to 1024 below it
                        // is clear. Otherwise the looser range test below may still give state 2.
                        if (!collides(x, y, 1024, 1024, otherY - 1024)) {
                            // Finding the current pair again returns without replaying the
                            // animation.
                            if (!locked) {
                                SpritePool.data[component + 4] = 1;
                                SpritePool.data[component + 5] = otherId;
                                playAnimation(getAnimator(sprite.id), 153);
                                playAnimation(getAnimator(otherId), 153);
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
                            SpritePool.data[component + 4] = 2;
                            SpritePool.data[component + 5] = otherId;
                            playAnimation(getAnimator(sprite.id), 153);
                            playAnimation(getAnimator(otherId), 153);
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
        int tracking = sprite.findComponent(12);
        int trackedId;
        // Mode 0 pairs with the tracked sprite only if its type has flag 40 and the sprite is on
        // the side given by the flip. A freed tracked sprite (type -1) leaves the state untouched.
        if (getPartnerMode(component) == 0 && tracking != -1 && (trackedId = getTrackTarget(tracking)) != -1) {
            SpritePool tracked;
            short type;
            if ((type = (tracked = SpritePool.get(trackedId)).type) == -1) {
                return;
            }
            if (hasFlag(type, 40)) {
                boolean flipped = sprite.flipped;
                int spriteX = sprite.x;
                int trackedX = tracked.x;
                if (flipped && spriteX > trackedX || !flipped && spriteX < trackedX) {
                    if (partnerState != 3) {
                        SpritePool.data[component + 4] = 3;
                        SpritePool.data[component + 5] = trackedId;
                        playAnimation(getAnimator(sprite.id), 154);
                    }
                    return;
                }
            }
        }
        if (getPartnerMode(component) == 1) {
            int aboveY = y - 4096;
            // The first test checks 4096 above. A blocker that close, or a sprite within 4096 of
            // the top, skips the probe and falls through to release.
            if (aboveY > 0 && !collides(x, aboveY, 512, 512, y - 1024)) {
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
                    if (collides(x, checkY, 512, 512, y - 1024)) {
                        if (partnerState != 4) {
                            int ledgeY = getCollisionY();
                            // In state 4, field +5 holds a y coordinate rather than a sprite id.
                            // Anything reading the partner target must check the state first.
                            SpritePool.data[component + 5] = ledgeY;
                            SpritePool.data[component + 4] = 4;
                            playAnimation(getAnimator(sprite.id), 153);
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
            SpritePool.data[component + 4] = 5;
            playAnimation(getAnimator(sprite.id), 154);
            int partnerTarget;
            // Only a sprite id is notified here. In state 4 the target field holds a ledge y from
            // the ceiling probe, not an id, so no event is sent for it.
            if (partnerState != 4 && (partnerTarget = getPartnerTarget(component)) != -1) {
                sendEvent(partnerTarget, 154);
            }
            SpritePool.data[component + 5] = -1;
        }
    }

    private static int getPartnerGroup(int component) {
        return SpritePool.data[component + 1];
    }

    private static int getPartnerMode(int component) {
        return SpritePool.data[component + 2];
    }

    private static int getPartnerRange(int component) {
        return SpritePool.data[component + 3];
    }

    private static int getPartnerState(int component) {
        return SpritePool.data[component + 4];
    }

    private static int getPartnerTarget(int component) {
        return SpritePool.data[component + 5];
    }

    /**
     * Field +1 is 1 while a ceiling lies 4096 to 13312 above, else 0. Events are sent only when it
     * changes.
     */
    private static void updateHeadroom(SpritePool sprite, int component) {
        int x = sprite.x;
        int y;
        int aboveY;
        // Same probe as the partner's mode 1. With no room above (y - 4096 <= 0), the stored state
        // is left unchanged. A blocker within 4096 counts as no ceiling and sends 480 if state was
        // 1.
        if ((aboveY = (y = sprite.y) - 4096) > 0) {
            if (!collides(x, aboveY, 512, 512, y - 1024)) {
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
                    if (collides(x, checkY, 512, 512, y - 1024)) {
                        if (getHeadroomState(component) == 0) {
                            sendEvent(sprite.id, 479);
                            SpritePool.data[component + 1] = 1;
                        }
                        return;
                    }
                    if ((step += 4096) >= 13312) {
                        step = 13312;
                    }
                }
            }
            if (getHeadroomState(component) == 1) {
                sendEvent(sprite.id, 480);
                SpritePool.data[component + 1] = 0;
            }
        }
    }

    private static int getHeadroomState(int component) {
        return SpritePool.data[component + 1];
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
        int speed = getVerticalSpeed(motion = sprite.findComponent(4));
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
        if ((bounds = sprite.findComponent(18)) == -1) {
            return;
        }
        int boundsWidth = getBoundsWidth(bounds);
        int boundsHeight = getBoundsHeight(bounds);
        int x = sprite.x;
        int y;
        // The predicted y includes a bias of 1024 divided by the tick rate. When moving down, the
        // collision box starts 1024 higher, so the surface just below is found.
        int nextY = (y = sprite.y) + (newSpeed * scaledTime >> 10) + 1024 / getTickRate();
        int checkY = y;
        short id = sprite.id;
        if (nextY > y) {
            checkY -= 1024;
        }
        if (collides(x, checkY, boundsWidth, boundsHeight, nextY)) {
            sprite.y = getCollisionY();
            // A sprite already resting (stored fall speed 0) is only snapped onto the surface.
            // Landing resets and event 142 happen on first contact only.
            if (getFallSpeed(component) == 0) {
                return;
            }
            newSpeed = 0;
            sprite.y = getCollisionY();
            SpritePool.data[motion + 2] = 0;
            SpritePool.data[component + 3] = 0;
            sendEvent(id, 142);
        } else {
            SpritePool.data[motion + 2] = newSpeed;
            SpritePool.data[component + 3] = newSpeed;
        }
        // Event 144 fires once, when vertical speed turns from non-positive to positive (y grows
        // downward).
        if (speed <= 0 && newSpeed > 0) {
            sendEvent(id, 144);
        }
        // Three quarters of the max fall speed; e.g. 1000 gives 750. Crossing it jumps straight to
        // the max speed.
        int threshold = (maxSpeed >> 1) + (maxSpeed >> 2);
        if (speed < threshold && newSpeed >= threshold) {
            SpritePool.data[motion + 2] = maxSpeed;
            sendEvent(id, 143);
        }
        if (speed < maxSpeed && newSpeed >= maxSpeed) {
            SpritePool.data[motion + 2] = maxSpeed;
            sendEvent(id, 145);
        }
    }

    private static int getGravity(int component) {
        return SpritePool.data[component + 1];
    }

    private static int getMaxFallSpeed(int component) {
        return SpritePool.data[component + 2];
    }

    private static int getFallSpeed(int component) {
        return SpritePool.data[component + 3];
    }
}
