import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AgData {
    public static Screen screen;
    public static Thread[] threads = new Thread[6];
    public static Object[] pendingArgs;
    public static boolean paused = false;
    public static int flags;
    public static Image background = null;
    private static long lastTickTime;
    public static int elapsed = 0;
    public static Thread gameThread;
    public static int offsetX;
    public static int offsetY;
    public static boolean dirty;
    public static int boundRight;
    public static int boundBottom;
    public static int visibleTiles;
    public static short[] shortValues;
    public static int coinCount;
    public static byte[] lengths;
    public static int effectMode = 0;
    public static int cellSize = 16;
    public static int animationFrame = 0;
    public static int flashTimer = 0;
    public static int extraSpacing = 0;
    public static int fillMin;
    public static int bestTime = -1;
    public static int[] trackCache;
    private static int currentSegment = -1;
    private static char[][] segmentTiles;
    private static int textLineIndex = 0;
    private static int segmentId;
    public static boolean forceExit = false;
    private static String[] messages;
    private static int homeX;
    private static int homeY;
    private static int homeGoalY;
    private static int slideWidth;
    private static int totalRows;
    private static int visibleRows;
    private static int centerX;
    private static int centerY;
    private static int drawX;
    private static int drawY;
    private static int cooldown;
    public static int frameCount;
    public static int tileScale = 8;
    public static int shapeId;
    public static int attackCooldown;
    private static int menuScroll = 0;
    private static int keyRepeat;
    private static int blinkTimer;
    public static int frameDelay;
    private static int highestEffectMode;
    private static int laneDepth;
    private static int segmentLength;
    private static int sequenceDelay;
    private static int scrollX;
    private static int scrollY;
    private static int rowOffset;
    private static int columnOffset;
    private static int markerX;
    private static int markerY;
    public static int sessionTicks = 0;
    public static int scoreBase;
    private static int barWidth;
    private static int barHeight;

    // Value kinds of the fields read by the accessors with the same number.
    public static final int FIELD01_KIND = SpritePool.KIND_PLAIN;
    public static final int FIELD02_KIND = SpritePool.KIND_PLAIN;
    public static final int FIELD03_KIND = SpritePool.KIND_LINK;
    public static final int FIELD04_KIND = SpritePool.KIND_LINK;
    public static final int FIELD05_KIND = SpritePool.KIND_LINK;
    public static final int FIELD06_KIND = SpritePool.KIND_PLAIN;
    public static final int FIELD07_KIND = SpritePool.KIND_PLAIN;
    public static final int FIELD08_KIND = SpritePool.KIND_PLAIN;
    public static final int FIELD09_KIND = SpritePool.KIND_PLAIN;
    public static final int FIELD10_KIND = SpritePool.KIND_SIGNED;
    public static final int FIELD11_KIND = SpritePool.KIND_PLAIN;
    public static final int FIELD12_KIND = SpritePool.KIND_PLAIN;
    public static final int FIELD13_KIND = SpritePool.KIND_COLOR;
    public static final int FIELD14_KIND = SpritePool.KIND_PLAIN;
    public static final int FIELD15_KIND = SpritePool.KIND_PLAIN;
    public static final int FIELD16_KIND = SpritePool.KIND_PLAIN;
    public static final int FIELD17_KIND = SpritePool.KIND_PLAIN;
    public static final int FIELD18_KIND = SpritePool.KIND_PLAIN;
    public static final int FIELD19_KIND = SpritePool.KIND_PLAIN;
    public static final int FIELD20_KIND = SpritePool.KIND_PLAIN;
    public static final int FIELD21_KIND = SpritePool.KIND_PLAIN;

    private static void updateRoute(SpritePool e, int callerIdx) {
        int idx;
        if ((idx = e.getIndex(62)) == -1)
            return;
        int segLen = readField01(callerIdx);
        if (segLen <= 0)
            return;
        int pathStep = readField50(idx);
        int originIndex = readField43(idx);
        int targetIndex = readField46(idx);
        int targetId = readField47(idx);
        if (currentSegment != originIndex) {
            loadSegment(originIndex, targetIndex, targetId);
        }
        // Checks the step stored by the previous call before advancing. If it already runs past
        // the segment's tile rows, the distance is left unchanged.
        boolean outOfBounds2 = textLineIndex + pathStep >= segmentTiles[1].length;
        boolean b = outOfBounds2;
        if (b)
            return;
        int distanceTraveled = readField02(callerIdx);
        int newDistance = distanceTraveled + segLen;
        // Slot +3 is the one readField02 reads, so the distance accumulates by segLen on each
        // call.
        SpritePool.lookup[callerIdx + 3] = newDistance;
        // The integer division runs first. A targetId below the path unit gives a factor of 0 and
        // pins the index at 0. Example: targetId 40, unit 16, distance 5 gives 5 * 2 = 10.
        int characterPathIndex = (newDistance * (targetId / getPathUnit()));
        if (currentSegment != originIndex) {
            loadSegment(originIndex, targetIndex, targetId);
        }
        boolean outOfBounds = textLineIndex + characterPathIndex >= segmentTiles[1].length;
        // Stored in slot +9, which readField50 reads, so the next call checks this value as
        // pathStep. It is stored even when it is out of bounds.
        SpritePool.lookup[idx + 9] = characterPathIndex;
        if (outOfBounds) {
            setNodeValue(e.poolIndex, 526);
        }
    }

    private static int readField01(int slot) {
        // Accessors read at fixed offsets from the start of a component's record in
        // SpritePool.lookup. Offset 0 is never read here.
        return SpritePool.lookup[slot + 1];
    }

    private static int readField02(int slot) {
        return SpritePool.lookup[slot + 3];
    }

    private static int readField03(int slot) {
        return SpritePool.lookup[slot + 1];
    }

    private static int readField04(int slot) {
        return SpritePool.lookup[slot + 1];
    }

    private static int readField05(int slot) {
        return SpritePool.lookup[slot + 2];
    }

    private static int readField06(int slot) {
        return SpritePool.lookup[slot + 1];
    }

    private static int readField07(int slot) {
        return SpritePool.lookup[slot + 1];
    }

    private static void chooseNeighbor(int callerIdx, boolean useFirst, boolean allowFallback) {
        int currentId = readField09(callerIdx);
        int segmentIndex = readField08(callerIdx);
        int head = findNodeSlot(segmentIndex);
        int next = none();
        int candidate = -1;
        int followingSameNode = head;

        // Walks the node chain from head until none(), stepping with skipSame. candidate trails
        // one node behind the match.
        for (int node = head; node != next; node = skipSame(segmentIndex, node)) {
            int nodeData = getNodeData(node);
            if (nodeData == currentId) {
                followingSameNode = skipSame(segmentIndex, node);
                break;
            }
            candidate = node;
        }

        // useFirst takes the node after currentId. Otherwise it takes the node before it. If
        // currentId is absent, useFirst keeps head and the other choice ends on the last node.
        int selected = useFirst ? followingSameNode : candidate;
        // When the match is the first node there is no predecessor, so the fallback wraps to the
        // last node.
        if (allowFallback && selected == -1) {
            if (useFirst) {
                selected = head;
            } else {
                int last = -1;
                for (int node = head; node != next; node = skipSame(segmentIndex, node)) {
                    last = node;
                }
                selected = last;
            }
        }

        // Written to slot +3, the slot readField09 reads, so the chosen node's data becomes the
        // next currentId.
        SpritePool.lookup[callerIdx + 3] = getNodeData(selected);
    }

    private static int readField08(int slot) {
        return SpritePool.lookup[slot + 1];
    }

    private static int readField09(int slot) {
        return SpritePool.lookup[slot + 3];
    }

    private static void applyOffset(SpritePool le, int callerIdx, short[] script) {
        // Script layout from callerIdx: target index, X offset, Y offset.
        short targetIndex = script[callerIdx];
        callerIdx++;
        short targetId = script[callerIdx];
        callerIdx++;
        short offsetY = script[callerIdx];
        int targetSlot;
        if ((targetSlot = findNearestTarget(le, targetIndex, -1)) == -1)
            return;
        SpritePool targetE = SpritePool.getSlot(targetSlot);
        // -32767 leaves the coordinate unchanged
        if (targetId != -32767) {
            // The X offset is negated for a flipped sprite, so it stays on the sprite's facing
            // side.
            le.posX = targetE.posX + (le.paintFlip ? -targetId : targetId);
        }
        if (offsetY != -32767) {
            le.posY = targetE.posY + offsetY;
        }
        if (getFocusIndex() == le.poolIndex) {
            // effectMode is 1 only during moveActor and is left at 0 afterwards, whatever it held
            // before.
            effectMode = 1;
            int playerIdx;
            if ((playerIdx = le.getCachedIndex(0)) != -1) {
                moveActor(le, playerIdx, 0);
            }
            effectMode = 0;
        }
    }

    private static void applyCommand(SpritePool le, int callerIdx, short[] script) {
        // Script layout from callerIdx: queue, profile, X, Y, delay flag, mirror flag, scale flag.
        // That is seven shorts.
        short queue = script[callerIdx];
        callerIdx++;
        short profileIndex = script[callerIdx];
        callerIdx++;
        int xOffset = script[callerIdx];
        callerIdx++;
        int yOffset = script[callerIdx];
        callerIdx++;
        short delay = script[callerIdx];
        callerIdx++;
        short isMirrored = script[callerIdx];
        callerIdx++;
        short scaleOffsets = script[callerIdx];
        int callerPosX = 0;
        int callerPosY = 0;

        // Queues 111 and 180 are skipped while running. Queue 235 spawns only when dirty is set.
        if (isRunning() && (queue == 111 || queue == 180))
            return;
        if (!dirty && queue == 235)
            return;

        // Scaling happens before the profile adjustments, so the heights and positions added below
        // are not scaled.
        if (scaleOffsets == 1) {
            xOffset = scaleX(xOffset);
            yOffset = scaleY(yOffset);
        }

        SpritePool le2;
        SpritePool callerE = le;
        short sourceIndex = le.poolIndex;
        int sourcePosX = le.posX;
        int sourcePosY = le.posY;

        switch (profileIndex) {
            case 1:
            case 2:
                int playerIdx = le.getCachedIndex(18);
                // Used when there is no component 18. Profile 2 lifts by the full height and
                // profile 1 by half.
                int height = 1024;

                if (playerIdx != -1) {
                    height = readHeight(playerIdx);
                }

                if (profileIndex == 2) {
                    yOffset -= height;
                } else {
                    yOffset -= height >> 1;
                }
                break;
            case 3:
                int cAnimIdx;
                if ((cAnimIdx = le.getIndex(67)) != -1) {
                    int cAnimSlot = readField39(cAnimIdx);
                    xOffset += toWorldUnits(getAnimX(cAnimSlot));
                    yOffset += toWorldUnits(getAnimY(cAnimSlot));
                }
                break;
            case 4:
                int projIdx;
                if ((projIdx = le.getCachedIndex(20)) != -1) {
                    // Adding target minus source places the spawn at the target's position plus
                    // the script offset.
                    xOffset += getSessionTicks(projIdx) - sourcePosX;
                    yOffset += getScoreBase(projIdx) - sourcePosY;
                }
                break;
            case 5:
                int viewLeft = getCameraX();
                int viewTop = getCameraY();
                // The source becomes the camera's bottom centre. -2 marks it as having no owning
                // entity in the relative record.
                sourcePosX = toWorldUnits(viewLeft + (getViewWidth() >> 1));
                sourcePosY = toWorldUnits(viewTop + getViewHeight());
                sourceIndex = -2;
                break;
            case 6:
                // Case 6 (Follow Lead)
                int leadIdx = -1;
                int weaponIdx;
                if ((weaponIdx = le.getCachedIndex(41)) != -1) {
                    leadIdx = readField08(weaponIdx);
                }
                if (isLinked(queue, leadIdx)) {
                    int trackIdx;
                    if ((trackIdx = le.getCachedIndex(55)) != -1) {
                        int trackedLeadPoolIdx = readField07(trackIdx);
                        if (trackedLeadPoolIdx != -1) {
                            SpritePool leadE = SpritePool.getSlot(trackedLeadPoolIdx);
                            int diffY = leadE.posY - sourcePosY;
                            // Replaces the Y offset rather than adding to it, which aligns the
                            // spawn with the tracked lead.
                            yOffset = diffY + scaleY(1024);
                        }
                    }
                }
                break;
            default:
                break;
        }

        boolean mode = le.paintFlip;
        // Mirroring comes after the profile adjustments, so their offsets flip too.
        if (isMirrored == 1) {
            if (mode) {
                xOffset = -xOffset;
            }
        }

        le2 = SpritePool.acquire(queue, sourcePosX + xOffset, sourcePosY + yOffset);

        // Special Linking Logic
        if (profileIndex == 6) {
            int leadIdx = -1;
            int weaponIdx;
            if ((weaponIdx = le.getCachedIndex(41)) != -1) {
                leadIdx = readField08(weaponIdx);
            }
            if (isLinked(queue, leadIdx)) {
                int trackIdx;
                if ((trackIdx = le.getCachedIndex(55)) != -1) {
                    SpritePool.lookup[trackIdx + 1] = le2.poolIndex;
                }
            }
        }

        if (isMirrored == 1) {
            le2.paintFlip = mode;
        }

        acquireSlot(le2);

        int projParentIdx;
        if ((projParentIdx = le2.getCachedIndex(54)) != -1) {
            // Component 54 negates the offset a second time and only moves X. The delay record
            // below stores this negated value.
            if (!forceExit) {
                xOffset = -xOffset;
                le2.posX = sourcePosX + xOffset;
            }
        }

        if (delay == 1) {
            // Record layout: +1 X offset, +2 Y offset, +3 mirror flag, +4 source index. +0 is
            // cleared last.
            int relativeAnim = le2.acquireType(1);
            SpritePool.lookup[relativeAnim + 1] = xOffset;
            SpritePool.lookup[relativeAnim + 2] = yOffset;
            SpritePool.lookup[relativeAnim + 3] = isMirrored;
            SpritePool.lookup[relativeAnim + 4] = sourceIndex;
            SpritePool.lookup[relativeAnim] = 0;
        }

        int groundIdx;
        if ((groundIdx = le2.getCachedIndex(6)) != -1) {
            // Probes from 1024 above the spawn to 1024 below and right of it. On a hit the spawn
            // snaps to the hit point.
            int previousGroundY = sourcePosY + yOffset - 1024;
            int spawnAx2 = sourcePosX + xOffset + 1024;
            int spawnBy2 = sourcePosY + yOffset + 1024;

            if (checkMove(sourcePosX + xOffset, previousGroundY, 1, 1, spawnAx2, spawnBy2)) {
                int newX = getHitX();
                int newY = getHitY();
                le2.posX = newX;
                le2.posY = newY;
            }
        }
    }

    private static int readField10(int slot) {
        return SpritePool.lookup[slot + 1];
    }

    private static int readField11(int slot) {
        return SpritePool.lookup[slot + 2];
    }

    private static int readField12(int slot) {
        return SpritePool.lookup[slot + 3];
    }

    private static int readField13(int slot) {
        return SpritePool.lookup[slot + 4];
    }

    private static int readField14(int slot) {
        return SpritePool.lookup[slot + 5];
    }

    private static int readField15(int slot) {
        return SpritePool.lookup[slot + 6];
    }

    private static int readField16(int slot) {
        return SpritePool.lookup[slot + 7];
    }

    private static int readField17(int slot) {
        return SpritePool.lookup[slot + 8];
    }

    private static int readField18(int slot) {
        return SpritePool.lookup[slot + 9];
    }

    private static int readField19(int slot) {
        return SpritePool.lookup[slot + 1];
    }

    private static int readField20(int slot) {
        return SpritePool.lookup[slot + 3];
    }

    private static int readField21(int slot) {
        return SpritePool.lookup[slot + 4];
    }

    private static int readField22(int slot) {
        return SpritePool.lookup[slot + 1];
    }

    private static int readField23(int slot) {
        return SpritePool.lookup[slot + 2];
    }

    private static int readField24(int slot) {
        return SpritePool.lookup[slot + 1];
    }

    private static int readField25(int slot) {
        return SpritePool.lookup[slot + 2];
    }

    private static int readField26(int slot) {
        return SpritePool.lookup[slot + 1];
    }

    private static int readField27(int slot) {
        return SpritePool.lookup[slot + 2];
    }

    private static int readField28(int slot) {
        return SpritePool.lookup[slot + 1];
    }

    private static int readField29(int slot) {
        return SpritePool.lookup[slot + 2];
    }

    private static int readField30(int slot) {
        return SpritePool.lookup[slot + 3];
    }

    private static int readField31(int slot) {
        return SpritePool.lookup[slot + 4];
    }

    private static int readField32(int slot) {
        return SpritePool.lookup[slot + 5];
    }

    private static int readField33(int slot) {
        return SpritePool.lookup[slot + 1];
    }

    private static int readField34(int slot) {
        return SpritePool.lookup[slot + 2];
    }

    private static int readField35(int slot) {
        return SpritePool.lookup[slot + 3];
    }

    private static int readField36(int slot) {
        return SpritePool.lookup[slot + 4];
    }

    private static void drawEntity(SpritePool le, int callerIdx, Graphics g) {
        int ax_enIdx = le.getCachedIndex(9);
        int bx_enIdx = le.getCachedIndex(10);

        // Drawing needs component 9 or 10. An entity with neither draws nothing.
        if (ax_enIdx == -1 && bx_enIdx == -1) {
            return;
        }

        // Positions are fixed-point with 1024 per unit, scaled by tileScale. Example: posX 2048
        // with tileScale 8 is 16 pixels before the camera shift.
        int baseX = (le.posX * tileScale >> 10) - getCameraX();
        int baseY = (le.posY * tileScale >> 10) - getCameraY();

        int cEntIdx;
        int enIdx;
        int frameDelayValue;

        if ((cEntIdx = le.getCachedIndex(36)) != -1) {
            if ((enIdx = le.getCachedIndex(30)) != -1) {
                // When the frame delay is 3, the stored values replace the screen position as-is,
                // with no camera shift.
                if ((frameDelayValue = getFrameDelay(enIdx)) == 3) {
                    baseX = readShapeId(cEntIdx);
                    baseY = readAttackCooldown(cEntIdx);
                }
            }
        }

        drawAnimFrame(readField39(callerIdx), baseX, baseY, g);
    }

    private static int readField37(int slot) {
        return SpritePool.lookup[slot + 1];
    }

    private static int readField38(int slot) {
        return SpritePool.lookup[slot + 2];
    }

    private static int readField39(int slot) {
        return SpritePool.lookup[slot + 3];
    }

    private static int readField40(int slot) {
        return SpritePool.lookup[slot + 1];
    }

    private static int readField41(int slot) {
        return SpritePool.lookup[slot + 2];
    }

    private static int readField42(int slot) {
        return SpritePool.lookup[slot + 7];
    }

    private static void drawEntityBar(SpritePool le, int callerIdx, Graphics g) {
        // A zero value in slot +1 means no bar. It is also passed to drawBar as one of its values.
        if (readField43(callerIdx) == 0) return;

        // These defaults apply when there is no component 70.
        int borderColorIdx = 4;
        int bgColorIdx = 2;
        int fillColorIdx = 4;
        int shapeMode = 0xFF;

        int triggerIdx;
        if ((triggerIdx = le.getIndex(70)) != -1) {
            // With component 70, all three colour indices take the same value from slot +1.
            borderColorIdx = readField19(triggerIdx);
            bgColorIdx = readField19(triggerIdx);
            fillColorIdx = readField19(triggerIdx);
            shapeMode = readField21(triggerIdx);
        }

        drawBar(g, readField48(callerIdx), readField49(callerIdx), readField46(callerIdx), readField47(callerIdx), readField43(callerIdx), readField50(callerIdx), readField44(callerIdx), readField45(callerIdx), shapeMode, packColor(borderColorIdx, bgColorIdx, fillColorIdx));
    }

    private static int readField43(int slot) {
        return SpritePool.lookup[slot + 1];
    }

    private static int readField44(int slot) {
        return SpritePool.lookup[slot + 3];
    }

    private static int readField45(int slot) {
        return SpritePool.lookup[slot + 4];
    }

    private static int readField46(int slot) {
        return SpritePool.lookup[slot + 5];
    }

    private static int readField47(int slot) {
        return SpritePool.lookup[slot + 6];
    }

    private static int readField48(int slot) {
        return SpritePool.lookup[slot + 7];
    }

    private static int readField49(int slot) {
        return SpritePool.lookup[slot + 8];
    }

    private static int readField50(int slot) {
        return SpritePool.lookup[slot + 9];
    }

}
