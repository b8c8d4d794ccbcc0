public final class AgData {
    public static MainCanvas canvas;
    public static Thread[] threads = new Thread[6];
    public static Object[] pendingArgs;
    public static boolean active2 = true;
    public static boolean paused2 = false;
    public static int screenWidth;
    private static long lastFrameTime;
    private static long frameStartTime;
    public static int offsetX;
    public static int offsetY;
    public static int cameraX;
    public static int cameraY;
    public static int[] idTable = {1, 1, 3, 4, 7, 8, 9, 11, 12, 13, 15, 16, 17};
    public static int bestTime;
    public static int cursorX2;
    public static int cursorY2;
    public static int pageIndex;
    public static int brake;
    public static byte[] lengths;
    public static int effectMode = 0;
    public static int cellSize2 = 16;
    public static int cursorX3 = 0;
    public static int energy;
    public static int attackX;
    public static int collideX;
    public static int collideY;
    private static int currentSegment = -1;
    private static char[][] segmentTiles;
    private static int textLineIndex = 0;
    private static int markX;
    private static int markY;
    public static int boardLeft;
    public static int boardHeight;
    public static int aiCount;
    public static int aiIndex;
    public static int targetValue;
    public static int[] aggregateRefs;
    public static boolean[][] collisionMap;
    public static int animY;
    private static int animCache;
    private static int segmentCache;
    private static int cooldownCache;
    private static int depthCache;
    public static int baseValue;
    public static int foundIndex;
    public static int selectedOption;
    public static int extraSpacing = 0;
    public static int scoreBase;
    public static int bonusCount;
    public static int flipFlag;
    public static int dialogX;
    public static int colorIndex;
    public static int borderSize;
    public static int borderIndex;
    public static int borderColor;
    public static final int actionStart = Entity.quadSize;
    public static final int actionPit = Entity.tileSize;
    public static final int actionPass = Entity.tileSize;
    public static final int actionOvertake = Entity.halfSize;
    public static final int ITEM_STRIDE = Entity.quadSize;
    public static final int ITEM_WIDTH = Entity.halfSize;
    public static final int ITEM_HEIGHT = Entity.tileSize;
    public static final int actionLap = Entity.halfSize;
    public static final int actionSpin = Entity.tileSize;
    public static final int actionFinish = Entity.tileSize;
    public static final int actionBoost = Entity.tileSize;
    public static final int actionDrift = Entity.tileSize;
    public static final int actionGrip = Entity.tileSize;
    public static final int actionRoll = Entity.halfSize;
    public static final int actionJump = Entity.doubleSize;
    public static final int actionCheer = Entity.doubleSize;
    public static final int actionPenalty = Entity.tileSize;
    public static final int actionReset = Entity.tileSize;
    public static final int actionTrail = Entity.doubleSize;
    public static final int actionWin = Entity.octoSize;
    public static final int actionLose = Entity.halfSize;
    public static boolean raceOver = false;
    public static final int actionFollow = Entity.doubleSize;
    public static final int actionCamera = Entity.tileSize;
    public static final int actionChase = Entity.tileSize;
    public static final int actionShake = Entity.tileSize;
    public static final int actionHorn = Entity.tileSize;
    public static final int actionIdle = Entity.tileSize;
    public static final int actionAlert = Entity.tileSize;
    public static final int actionSign = Entity.tileSize;
    public static final int actionMark = Entity.tileSize;
    public static final int actionStop = Entity.tileSize;
    public static final int actionChange = Entity.size;
    public static final int actionFlag = Entity.octoSize;
    public static final int actionPace = Entity.tileSize;
    public static final int actionRank = Entity.tileSize;
    public static final int actionDelay = Entity.tileSize;
    public static final int actionEnd = Entity.tileSize;

    // Reports a gauge event when the value crosses one of the percentage thresholds since the previous value.
    private static void reportRaceProgress(Entity src, int slot, int previous) {
        int value = getGaugeValue(slot);
        int cap = getGaugeCap(slot);
        short ownerId = src.poolIndex;
        // Overfill is clamped to the cap before event 165 is reported.
        if (value >= cap) {
            Entity.lookup[slot + 1] = cap;
            setNodeValue(ownerId, 165);
            return;
        }
        // An empty gauge is clamped to 0 with event 164 while the race runs. Once the race is
        // over, the leader's gauge is refilled to the cap silently, and other gauges are left as
        // they are.
        if (value <= 0) {
            if (!raceOver) {
                Entity.lookup[slot + 1] = 0;
                setNodeValue(ownerId, 164);
                return;
            }
            if (getLeaderIndex() == ownerId) {
                Entity.lookup[slot + 1] = cap;
                return;
            }
            return;
        }
        int percent = value * 100 / cap;
        int previousPercent = previous * 100 / cap;
        if (percent <= 90 && percent > 75 && (previousPercent > 90 || previousPercent <= 75)) {
            setNodeValue(ownerId, 163);
            return;
        }
        if (percent <= 75 && percent > 66 && (previousPercent > 75 || previousPercent <= 66)) {
            setNodeValue(ownerId, 162);
            return;
        }
        if (percent <= 66 && percent > 50 && (previousPercent > 66 || previousPercent <= 50)) {
            setNodeValue(ownerId, 161);
            return;
        }
        if (percent <= 50 && percent > 33 && (previousPercent > 50 || previousPercent <= 33)) {
            setNodeValue(ownerId, 160);
            return;
        }
        if (percent <= 33 && percent > 25 && (previousPercent > 33 || previousPercent <= 25)) {
            setNodeValue(ownerId, 159);
            return;
        }
        if (percent <= 25 && percent > 10 && (previousPercent > 25 || previousPercent <= 10)) {
            setNodeValue(ownerId, 158);
            return;
        }
        if (percent <= 10 && percent > 0 && previousPercent > 10) {
            setNodeValue(ownerId, 157);
        }
    }

    private static int getGaugeValue(int slot) {
        return Entity.lookup[slot + 1];
    }

    private static int getGaugeCap(int slot) {
        return Entity.lookup[slot + 2];
    }

    private static int getPitCount(int slot) {
        return Entity.lookup[slot + 1];
    }

    private static int getSessionTicks(int slot) {
        return Entity.lookup[slot + 1];
    }

    private static int getScoreBase(int slot) {
        return Entity.lookup[slot + 2];
    }

    private static void checkPenaltyLane(Entity src, int slot, int frame) {
        int componentSlot;
        if ((componentSlot = src.getIndex(65)) == -1) {
            return;
        }
        int animId;
        setAnimSequence(animId = cursorXOf(componentSlot), frame);
        if (isAnimFinished(animId)) {
            Entity.lookup[slot + 1] = 0;
            setAnimFlipped(animId, 0, 0, getPenalty(slot) == 1);
        }
    }

    private static int getBonusCount(int slot) {
        return Entity.lookup[slot + 1];
    }

    private static int getPenalty(int slot) {
        return Entity.lookup[slot + 2];
    }

    private static void checkLaneChange(Entity src, int slot, int frame) {
        int componentSlot;
        if ((componentSlot = src.getIndex(63)) == -1) {
            return;
        }
        int animId;
        setAnimSequence(animId = cursorYOf(componentSlot), frame);
        if (isAnimFinished(animId)) {
            setAnimFlipped(animId, 0, 0, getStartY(slot) == 1);
        }
    }

    private static int getStartX(int slot) {
        return Entity.lookup[slot + 1];
    }

    private static int getStartY(int slot) {
        return Entity.lookup[slot + 2];
    }

    private static int getHitPoints(int slot) {
        return Entity.lookup[slot + 1];
    }

    private static int getRankIndex(int slot) {
        return Entity.lookup[slot + 2];
    }

    private static int getDataIndexA(int slot) {
        return Entity.lookup[slot + 1];
    }

    private static int getDataIndexB(int slot) {
        return Entity.lookup[slot + 1];
    }

    private static void applyDriveInput(Entity src) {
        int slot = src.getIndex(66);
        int driveSlot;
        if ((driveSlot = src.getCachedIndex(47)) != -1) {
            int viewSlot;
            if ((viewSlot = src.getIndex(71)) != -1) {
                Entity.lookup[viewSlot + 3] = toWorldUnits(getViewWidth());
                Entity.lookup[viewSlot + 4] = toWorldUnits(getViewHeight());
            }
            int driveSpeed;
            // A zero speed returns before the division below. The view size has already been
            // written either way.
            if ((driveSpeed = getDriveSpeed(driveSlot)) == 0) {
                return;
            }
            int linkCount;
            // A target of 1 shows component 66 instead of configuring it.
            if ((linkCount = getDriveTarget(driveSlot)) == 1) {
                src.showType(66);
                return;
            }
            // The component is centred horizontally at a quarter of the view width with half that
            // as width. For example, width 240 gives x 60 and width 120.
            int halfWidth = getViewWidth() >> 1;
            if (slot != -1) {
                Entity.lookup[slot + 1] = halfWidth - (halfWidth >> 1);
                Entity.lookup[slot + 2] = getViewHeight() >> 1;
                Entity.lookup[slot + 3] = halfWidth;
                Entity.lookup[slot + 4] = 2;
                Entity.lookup[slot + 9] = computeWeight(100, 100, 150);
                Entity.lookup[slot + 8] = computeWeight(50, 50, 75);
                // With speed 4 and target 2 the weight is 4 × 100 / 4 = 100, shifted into 10-bit
                // fixed point (102400). A larger target lowers it.
                Entity.lookup[slot + 7] = (driveSpeed - linkCount + 2) * 100 / driveSpeed << 10;
            }
        }
    }

    private static int getDriveSpeed(int slot) {
        return Entity.lookup[slot + 1];
    }

    private static int getDriveTarget(int slot) {
        return Entity.lookup[slot + 2];
    }

    private static int getDriveMode(int slot) {
        return Entity.lookup[slot + 3];
    }

    private static void moveVehicle(Entity src, int slot, int dt) {
        if (dt == 0) {
            return;
        }
        int velocityX = getVelocityX(slot);
        int velocityY = getVelocityY(slot);
        // Velocities are 10-bit fixed point per time unit. For example, 2048 × dt 3 >> 10 moves 6
        // units.
        int dx = velocityX * dt >> 10;
        int dy = velocityY * dt >> 10;
        int reverse;
        // The reverse flag mirrors horizontal motion only for entities painted flipped.
        if ((reverse = getReverseFlag(slot)) != 0 && src.paintFlip) {
            dx = -dx;
        }
        int x = src.posX;
        int y = src.posY;
        int newX = x + dx;
        int newY = y + dy;
        int groundSlot;
        int groundValue;
        // The slide test runs only when the ground value is zero and there is horizontal motion.
        // On a hit, X velocity is zeroed, X snaps to the hit point and event 132 is raised.
        // Vertical motion is never checked here.
        if ((groundSlot = src.getCachedIndex(6)) != -1 && (groundValue = Entity.lookup[groundSlot]) == 0 && dx != 0) {
            int sizeSlot;
            int width = 0;
            int height = 0;
            if ((sizeSlot = src.getCachedIndex(18)) != -1) {
                width = readWidth(sizeSlot);
                height = readHeight(sizeSlot);
            }
            if (checkSlideX(x, y, width, height, newX)) {
                Entity.lookup[slot + 1] = 0;
                newX = getHitX();
                setNodeValue(src.poolIndex, 132);
            }
        }
        src.posX = newX;
        src.posY = newY;
    }

    private static int getVelocityX(int slot) {
        return Entity.lookup[slot + 1];
    }

    private static int getVelocityY(int slot) {
        return Entity.lookup[slot + 2];
    }

    private static int getReverseFlag(int slot) {
        return Entity.lookup[slot + 3];
    }

    private static void checkOvertake(Entity src, int slot) {
        // The second search excludes the first result, so two distinct nearest vehicles are
        // needed. With fewer, the state drops to 2.
        int nearestVehicle = findNearestTarget(src, getOvertakeA(slot), -1);
        int otherNearest = -1;
        int state = getOvertakeState(slot);
        if (nearestVehicle == -1) {
            otherNearest = -1;
        } else {
            otherNearest = findNearestTarget(src, getOvertakeA(slot), nearestVehicle);
        }
        if (otherNearest == -1) {
            if (state != 2) {
                Entity.lookup[slot + 3] = 2;
                setNodeValue(src.poolIndex, 349);
                return;
            }
            return;
        }
        int x = src.posX;
        boolean flipX = src.paintFlip;
        Entity other2 = Entity.getSlot(otherNearest);
        Entity other3 = Entity.getSlot(nearestVehicle);
        int nx2 = other2.posX;
        int nx3 = other3.posX;
        int secondAhead = 0;
        int firstAhead = 0;
        int range = 0;
        int close = 0;
        if ((flipX && nx2 > x) || (!flipX && nx2 < x)) {
            secondAhead = 1;
        }
        if ((flipX && nx3 > x) || (!flipX && nx3 < x)) {
            firstAhead = 1;
        }
        // The state is "close" (1) only when at least one of the two is ahead in the facing
        // direction and both lie within the range. Events 348 and 349 are sent only when the state
        // changes.
        if (secondAhead == 1 || firstAhead == 1) {
            range = getOvertakeDistance(slot);
            if (Math.abs(nx2 - x) >= range || Math.abs(nx3 - x) >= range) {
                close = 0;
            } else {
                close = 1;
            }
        }
        if (close == 1) {
            if (state != 1) {
                Entity.lookup[slot + 3] = 1;
                setNodeValue(src.poolIndex, 348);
                return;
            }
            return;
        }
        if (state != 2) {
            Entity.lookup[slot + 3] = 2;
            setNodeValue(src.poolIndex, 349);
        }
    }

    private static int getOvertakeA(int slot) {
        return Entity.lookup[slot + 1];
    }

    private static int getOvertakeDistance(int slot) {
        return Entity.lookup[slot + 2];
    }

    private static int getOvertakeState(int slot) {
        return Entity.lookup[slot + 3];
    }

    private static int getSectorA(int slot) {
        return Entity.lookup[slot + 1];
    }

    private static int getSectorB(int slot) {
        return Entity.lookup[slot + 2];
    }

    private static int getLapA(int slot) {
        return Entity.lookup[slot + 1];
    }

    private static int getLapB(int slot) {
        return Entity.lookup[slot + 2];
    }

    private static int getLapC(int slot) {
        return Entity.lookup[slot + 1];
    }

    private static void chooseSteering(Entity src, int slot) {
        int steerType = getSteerKey(slot);
        int steerSlot = src.getCachedIndex(steerType);
        int otherVehicle = -1;
        if (steerSlot != -1) {
            switch (steerType) {
                case 5:
                    otherVehicle = readTargetSlot(steerSlot);
                    break;
                case 8:
                case 57:
                    int trailSlot;
                    if (steerType == 57) {
                        // For key 57 the target comes from component 8's data, not from the slot
                        // found for 57.
                        otherVehicle = getTrailD(trailSlot = src.getCachedIndex(8));
                    } else {
                        otherVehicle = getTrailD(steerSlot);
                    }
                    break;
                case 12:
                    otherVehicle = getTargetValue(steerSlot);
                    break;
            }
        }
        // Component 32 is released before any early return, so it is cleared whether or not a
        // steering pair is formed.
        src.releaseType(32);
        if (otherVehicle == -1) {
            return;
        }
        if (findSlot(otherVehicle) == -1) {
            return;
        }
        Entity awayVehicle = Entity.getSlot(otherVehicle);
        int blockSlot;
        // A partner holding component 23 is left alone.
        if ((blockSlot = awayVehicle.getCachedIndex(23)) != -1) {
            return;
        }
        boolean flipX = src.paintFlip;
        boolean otherFlipX = awayVehicle.paintFlip;
        int x = src.posX;
        int ox = awayVehicle.posX;
        int ownTurn = 0;
        int otherTurn = 0;
        // The turn pair (136 or 137) depends on which side the partner is on and on both facings.
        // Each side's follow-up is derived from the other side's turn: 139 when that turn is 137,
        // otherwise 138. Both entities get their turn and then their follow-up.
        if (flipX) {
            if (!otherFlipX) {
                if (0 < ox - x) {
                    ownTurn = 136;
                    otherTurn = 136;
                } else {
                    ownTurn = 137;
                    otherTurn = 137;
                }
            } else if (0 < ox - x) {
                ownTurn = 136;
                otherTurn = 137;
            } else {
                ownTurn = 137;
                otherTurn = 136;
            }
        } else if (otherFlipX) {
            if (x < ox) {
                ownTurn = 137;
                otherTurn = 137;
            } else {
                ownTurn = 136;
                otherTurn = 136;
            }
        } else {
            if (x < ox) {
                ownTurn = 137;
                otherTurn = 136;
            } else {
                ownTurn = 136;
                otherTurn = 137;
            }
        }
        int ownFollowUp = otherTurn == 137 ? 139 : 138;
        int otherFollowUp = ownTurn == 137 ? 139 : 138;
        setNodeValue(src.poolIndex, ownTurn);
        setNodeValue(src.poolIndex, ownFollowUp);
        setNodeValue(otherVehicle, otherTurn);
        setNodeValue(otherVehicle, otherFollowUp);
    }

    private static int getSteerKey(int slot) {
        return Entity.lookup[slot + 1];
    }

    private static void updateBrakeZone(Entity src, int slot) {
        int zoneSlot;
        if ((zoneSlot = src.getIndex(62)) != -1) {
            int segmentId = getSegmentId(zoneSlot), cooldown = getCooldown(zoneSlot), laneDepth = getLaneDepth(zoneSlot);
            int base = getBrakeBase(slot);
            // The segment is reloaded only when the zone's segment id changed. The end test
            // compares the line index plus base against row 1 of the loaded tiles.
            if (currentSegment != segmentId) {
                loadSegment(segmentId, cooldown, laneDepth);
            }
            boolean end = textLineIndex + base >= segmentTiles[1].length;
            // The offset is applied only when there is room ahead or the offset moves back.
            if (!end || getBrakeOffset(slot) < 0) {
                base += getBrakeOffset(slot);
                short ownerId = src.poolIndex;
                // A negative result returns here, before component 51 is marked visible, and
                // leaves both stored bases unchanged.
                if (base < 0) {
                    return;
                }
                if (currentSegment != segmentId) {
                    loadSegment(segmentId, cooldown, laneDepth);
                }
                end = textLineIndex + base >= segmentTiles[1].length;
                boolean stopped = end;
                if (!end) {
                    setNodeValue(ownerId, 533);
                }
                // The new base is mirrored into the zone component and this slot. Events 533
                // (still inside), 532 (base 0) and 526 (reached the end) can fire together in that
                // order.
                Entity.lookup[zoneSlot + 9] = base;
                Entity.lookup[slot + 2] = base;
                if (base == 0) {
                    setNodeValue(ownerId, 532);
                }
                if (stopped) {
                    setNodeValue(ownerId, 526);
                }
            }
        }
        src.markVisible(51);
    }

    private static int getBrakeOffset(int slot) {
        return Entity.lookup[slot + 1];
    }

    private static int getBrakeBase(int slot) {
        return Entity.lookup[slot + 2];
    }

    private static int getTrailA(int slot) {
        return Entity.lookup[slot + 1];
    }

    private static int getTrailB(int slot) {
        return Entity.lookup[slot + 2];
    }

    private static int getTrailC(int slot) {
        return Entity.lookup[slot + 1];
    }

    private static int getTrailD(int slot) {
        return Entity.lookup[slot + 2];
    }

    private static void followLeader(Entity src, int slot) {
        int animSlot;
        if ((animSlot = src.getIndex(67)) == -1) {
            return;
        }
        int animId;
        int hitX = getAnimCollideX(animId = getCachedValue(animSlot));
        int hitY = getAnimCollideY(animId);
        int leaderIndex = getFollowIndex(slot);
        // Component 22 is released before the hit checks, so it is dropped even when no placement
        // happens.
        src.releaseType(22);
        if (hitX == 0 || hitY == 0) {
            return;
        }
        int leaderID = getNodeData(findNodeSlot(leaderIndex));
        Entity play2 = Entity.getSlot(leaderID);
        int leaderAnimSlot = play2.getIndex(67);
        if (leaderAnimSlot == -1) {
            return;
        }
        int leaderAnimId;
        int pollAttackX = getAnimAttackX(leaderAnimId = getCachedValue(leaderAnimSlot));
        if (pollAttackX == 0) {
            return;
        }
        int attackOffset = toWorldUnits(pollAttackX);
        int hitOffset = toWorldUnits(hitX);
        int leaderX = play2.posX;
        // The difference term is always zero because leaderX was just read from the same position.
        // The follower therefore lands at leaderX − hit + attack, which lines its hit point up
        // with the leader's attack point. For example, leader 1000, attack 30 and hit 10 give
        // 1020.
        int reach = hitOffset + (play2.posX - leaderX);
        int currentLeaderX = play2.posX;
        src.posX = currentLeaderX - (reach - attackOffset);
        rebalanceNode(findSlot(leaderID), 146);
    }

    private static int getFollowIndex(int slot) {
        return Entity.lookup[slot + 1];
    }

    private static void updateCameraShot(Entity src) {
        int typeSlot;
        if ((typeSlot = src.getCachedIndex(3)) == -1) {
            return;
        }
        int haltPos = readTypeSlot(typeSlot);
        // full turn in 10-bit fixed point
        int duration = 360 << 10;
        int animSlot;
        if ((animSlot = src.getIndex(67)) == -1) {
            return;
        }
        int animId;
        int haltX = getAnimTrackLength(animId = getCachedValue(animSlot));
        // Each call advances the phase by half a frame's worth, so one full cycle takes 2 × track
        // length calls. The phase wraps after passing a full turn. For example, with length 8 the
        // step is 368640/16 = 23040, and the frame is 8 × phase / 368640. The track length must be
        // positive or the division fails.
        if ((haltPos += duration / (haltX << 1)) > duration) {
            haltPos -= duration;
        }
        int frame = haltX * haltPos / duration;
        Animation stage = getStage(animId);
        stage.setAnimationStep(frame);
    }

    private static int getCameraA(int slot) {
        return Entity.lookup[slot + 1];
    }

    private static int getCameraB(int slot) {
        return Entity.lookup[slot + 1];
    }

    private static int getCameraC(int slot) {
        return Entity.lookup[slot + 2];
    }

    // Angles are degrees in 10-bit fixed point.
    private static void updateChaseAi(Entity src, int slot, int dt) {
        int mode;
        switch (mode = getChaseMode(slot)) {
            case 1: {
                int linkSlot;
                if ((linkSlot = src.getCachedIndex(26)) == -1) {
                    return;
                }
                int targetIndex = getLinkedIndex(linkSlot);
                Entity otherChase = Entity.getSlot(targetIndex);
                int protAx = otherChase.posX;
                int targetY = otherChase.posY;
                int srcX = src.posX;
                int srcY = src.posY;
                boolean flipX = src.paintFlip;
                int distance = Math.abs(protAx - srcX) + Math.abs(srcY - targetY);
                // This cheap Manhattan check comes first. When the target is more than 10<<12
                // away, the chase is abandoned with event 271 and component 27 is released.
                if (distance > (10 << 12)) {
                    setNodeValue(src.poolIndex, 271);
                    src.releaseType(27);
                    return;
                }
                distance = pathLength(srcX, srcY, protAx, targetY);
                Entity.lookup[slot + 5] = distance;
                // The ratio is the horizontal share of the exact distance in 10-bit fixed point.
                // It is turned into a heading, and slot+4 starts at 270° minus that heading.
                int deltaX = protAx - srcX << 10;
                int ratio = deltaX / distance;
                int heading = angleFromDelta(ratio);
                int driveMode = getChaseB(slot) << 10;
                int rx = getChaseA(slot) << 10;
                int fl;
                // When flipped, both the rate and the goal are mirrored: the goal becomes 360° − B
                // instead of B + 180°. Slot+6 is cleared and mode 2 begins.
                if (flipX) {
                    rx = -rx;
                    fl = (360 << 10) - driveMode;
                } else {
                    fl = driveMode + (180 << 10);
                }
                Entity.lookup[slot + 2] = fl;
                Entity.lookup[slot + 1] = rx;
                Entity.lookup[slot + 4] = (270 << 10) - heading;
                Entity.lookup[slot + 6] = 0;
                Entity.lookup[slot + 3] = 2;
                return;
            }
            case 2:
            case 3: {
                int linkSlot;
                if ((linkSlot = src.getCachedIndex(26)) == -1) {
                    setNodeValue(src.poolIndex, 271);
                    src.releaseType(27);
                    return;
                }
                int angle = getChasePos(slot);
                int chaseRange = getChaseWidth(slot);
                int chaseMode = getChaseA(slot);
                int aiOff = getChaseOffset(slot);
                int aiGoal = getChaseB(slot);
                int oldStep = aiOff;
                int step;
                if (mode == 3) {
                    // In mode 3 the step is pulled toward 270° in proportion to the angular gap
                    // times dt, so the motion swings like a pendulum. For example, at 300° with dt
                    // 1024 the gap is 30<<10 and the step changes by 30<<10.
                    int rest = 270 << 10;
                    int gap = Math.abs(rest - angle);
                    int decel = gap * dt >> 10;
                    if (chaseMode > 0) {
                        if (angle - rest >= 0) {
                            step = aiOff - decel;
                        } else {
                            step = aiOff + decel;
                        }
                    } else if (angle - rest > 0) {
                        step = aiOff - decel;
                    } else {
                        step = aiOff + decel;
                    }
                    Entity.lookup[slot + 6] = step;
                } else {
                    step = chaseMode;
                    oldStep = chaseMode;
                }
                int startAngle = angle;
                // The angle is kept between 190° and 350°.
                int newAngle = clampPosition(angle + ((step * dt) >> 10), 190 << 10, 350 << 10);
                int lowMark = 240 << 10;
                int highMark = 300 << 10;
                int sound = -1;
                boolean driving = false;
                boolean driving1 = false;
                if (chaseMode > 0 && step > 0) {
                    driving = true;
                } else if (chaseMode < 0 && step < 0) {
                    driving = true;
                } else {
                    driving = false;
                }
                if (chaseMode > 0 && oldStep > 0) {
                    driving1 = true;
                } else if (chaseMode < 0 && oldStep < 0) {
                    driving1 = true;
                } else {
                    driving1 = false;
                }
                int endAngle = newAngle;
                // Negating both angles and swapping the marks lets one set of "crossed upward"
                // tests serve both directions. With a negative rate the marks become -300° and
                // -240°.
                if (chaseMode < 0) {
                    startAngle = -startAngle;
                    endAngle = -endAngle;
                    int temp = -highMark;
                    highMark = -lowMark;
                    lowMark = temp;
                }
                // Driving means the step agrees in sign with the configured rate. Sounds 274 and
                // 272 fire when the angle crosses 240° and 300° going forward, and 273 fires when
                // driving starts. Sounds 268, 270 and 269 are the backward mirrors. In mode 2 the
                // old step equals the rate, so only the crossing sounds can fire.
                if (driving) {
                    if (startAngle <= lowMark && endAngle > lowMark) {
                        sound = 274;
                    } else if (startAngle <= highMark && endAngle > highMark) {
                        sound = 272;
                    } else if (!driving1) {
                        sound = 273;
                    } else {
                        sound = -1;
                    }
                } else if (startAngle >= lowMark && endAngle < lowMark) {
                    sound = 268;
                } else if (startAngle >= highMark && endAngle < highMark) {
                    sound = 270;
                } else if (driving1) {
                    sound = 269;
                } else {
                    sound = -1;
                }
                if (sound != -1) {
                    setNodeValue(src.poolIndex, sound);
                }
                int driveKey = getLinkedIndex(linkSlot);
                Entity driveAgent = Entity.getSlot(driveKey);
                int targX = driveAgent.posX;
                int targY = driveAgent.posY;
                int driveSpeed = sinOf(newAngle);
                int cosValue = cosOf(newAngle);
                int driveTarget = (cosValue * chaseRange >> 10);
                int offsetY = (driveSpeed * chaseRange >> 10);
                int newX = targX + driveTarget;
                // Y is subtracted because the offset is taken on a circle around the target. The
                // result is target + (cos·r, −sin·r), with sine and cosine in 10-bit fixed point.
                int newY = targY - offsetY;
                int velocitySlot;
                if ((velocitySlot = src.getCachedIndex(4)) != -1) {
                    int velocityY = getVelocityY(velocitySlot);
                    if (velocityY < 0) {
                        // The radius only shrinks here, by the upward (negative) Y velocity times
                        // dt. It is stored for the next call, so this frame's position still uses
                        // the old radius.
                        chaseRange += velocityY * dt >> 10;
                    }
                    Entity.lookup[slot + 5] = chaseRange;
                }
                src.posX = newX;
                src.posY = newY;
                Entity.lookup[slot + 4] = newAngle;
                if (mode == 2 && ((chaseMode < 0 && newAngle <= aiGoal) || (chaseMode > 0 && newAngle > aiGoal))) {
                    Entity.lookup[slot + 3] = 3;
                    if (velocitySlot != -1) {
                        Entity.lookup[slot + 6] = chaseMode >> 1;
                    }
                    setNodeValue(src.poolIndex, 271);
                    return;
                }
                return;
            }
        }
    }

    private static int getChaseA(int slot) {
        return Entity.lookup[slot + 1];
    }

    private static int getChaseB(int slot) {
        return Entity.lookup[slot + 2];
    }

    private static int getChaseMode(int slot) {
        return Entity.lookup[slot + 3];
    }

    private static int getChasePos(int slot) {
        return Entity.lookup[slot + 4];
    }

    private static int getChaseWidth(int slot) {
        return Entity.lookup[slot + 5];
    }

    private static int getChaseOffset(int slot) {
        return Entity.lookup[slot + 6];
    }

    private static int getDamageA(int slot) {
        return Entity.lookup[slot + 1];
    }

    private static int getDamageB(int slot) {
        return Entity.lookup[slot + 2];
    }

    private static int getDamageC(int slot) {
        return Entity.lookup[slot + 3];
    }

    private static int getDamageD(int slot) {
        return Entity.lookup[slot + 4];
    }

    private static int getDamageE(int slot) {
        return Entity.lookup[slot + 5];
    }
}
