/*
 * Draws and hit-tests one animated figure built from packed frame tables in AgData. A bank and
 * variant pick the data, setFrame starts a track whose position selects the frame shown, and
 * advanceAnimation moves that track. process walks the frame's parts and each part's sprite
 * entries, remaps sprite ids through the variant's table where one exists, applies mirroring and
 * axis swap and adds the layer offset. Depending on its mode, it then paints, tests pointer
 * overlap or looks for a fill id match. The Graphics, scratch buffers and pointer box are static,
 * so all layers share them.
 */
import javax.microedition.lcdui.Graphics;

public final class TileLayer {
    public int bank;
    public int variant;
    public int transformFlags; // bit 2: mirror x, bit 1: mirror y, bit 4: swap axes
    public int frame;
    public int offsetX;
    public int offsetY;
    public boolean pickable; // limits hit tests to sprites without a fill colour
    /**
     * Track state from AgData.createTrackState; process reads state[0][8] to pick the frame id of
     * the sequence that is shown.
     */
    public int[][] state;
    public static Graphics currentGraphics;
    public static short[][] scratch;
    public static short[][] scratchPool;
    public static int[] pointerData;
    // [0]=x, [1]=y, [2]=radius, [3]=result


    public TileLayer() {
        // These static buffers are replaced on every construction, so all layers use the latest
        // ones.
        scratch = new short[1][3];
        scratchPool = new short[2][3];
        pointerData = new int[4];
        this.frame = -1;
        this.state = AgData.createTrackState();
    }

    public final TileLayer setFrame(int frame, int transformFlags, boolean loop) {
        this.frame = frame;
        this.transformFlags = transformFlags;
        // A frame of -1 means no frame: nothing starts, and process and advanceAnimation do nothing
        // until a real frame is set.
        if (frame != -1) {
            // bank must be selected before this call, since the track start comes from partOffsets
            // of the current bank.
            AgData.initTrack(this.state, AgData.partOffsets[this.bank][frame],
                    1, 1, loop);
        }
        return this;
    }

    public final void paint(Graphics graphics) {
        // The Graphics is held in a static only while process runs.
        currentGraphics = graphics;
        this.process(0);
        currentGraphics = null;
    }

    /**
     * A match also leaves its box, relative to the layer offset, in AgData.animX, animY, animW and
     * animH.
     */
    public final boolean hitTest() {
        AgData.hitFound = false;
        this.process(3);
        return AgData.hitFound;
    }

    /**
     * True only for ids of 461 or more whose fill colour is -1; lower ids are ordinary sprites and
     * give false.
     */
    private static boolean hasNoFill(int spriteIndex) {
        if (spriteIndex >= 461 && AgData.fillColors[spriteIndex - 461] == -1) {
            return true;
        }
        return false;
    }

    public final void advanceAnimation(int delta) {
        if (this.frame != -1) {
            AgData.moveTrack(this.state, delta);
        }
    }

    public final TileLayer select(int bank, int variant) {
        this.bank = bank;
        this.variant = variant;
        return this;
    }

    public final TileLayer clear() {
        this.setFrame(-1, 0, false);
        return this;
    }

    public final TileLayer setOffset(int x, int y) {
        this.offsetX = x;
        this.offsetY = y;
        return this;
    }

    public final TileLayer setAnimationStep(int step) {
        AgData.skipTrack(this.state, step);
        return this;
    }

    public final TileLayer restartAnimation() {
        AgData.seekTrack(this.state, this.state[0][3]);
        return this;
    }

    public final boolean isAnimationDone() {
        return AgData.isTrackFinished(this.state);
    }

    /**
     * Mode 0 paints, mode 1 records the last sprite that overlaps the pointer box in
     * pointerData[3], and mode 3 looks for a sprite whose fill id equals AgData.cursorMode.
     */
    private void process(int mode) {
        if (this.frame < 0) {
            return;
        }
        // The track position in state[0][8] picks which frame id of the sequence is shown.
        short frameId = AgData.partRefs[this.bank][this.frame][this.state[0][8]];

        // Parts and their entries are both walked from the last index down, so in modes 1 and 3
        // the lowest-indexed match is the one left recorded.
        for (int part = AgData.archetypeFlags[this.bank][frameId] - 1; part >= 0; --part) {
            short partId = AgData.archetypeSubRefs[this.bank][frameId][part];
            // Offsets pack x in the high 16 bits and y in the low 16, and each is read back as a
            // signed short.
            short partX = (short) (AgData.archetypeSubOffsets[this.bank][frameId][part] >> 16);
            short partY = (short) (AgData.archetypeSubOffsets[this.bank][frameId][part] & '\uffff');

            for (int entry = AgData.archetypeStates[this.bank][partId] - 1; entry >= 0; --entry) {
                short spriteId = AgData.archetypeRefs[this.bank][partId][entry];
                short[][] refs;
                byte remapIndex;
                // With a remap table for this variant, a sprite id found in its sorted groupA list
                // is replaced by the frameTable entry at the same index; otherwise the id is used
                // unchanged.
                if ((remapIndex = AgData.frameFlagsList[this.bank][this.variant]) == -1) {
                    setRef(scratch[0], spriteId, (short) 0, (short) 0);
                    refs = scratch;
                } else {
                    int found;
                    if ((found = indexOf(AgData.groupA[remapIndex], spriteId)) == -1) {
                        setRef(scratch[0], spriteId, (short) 0, (short) 0);
                        refs = scratch;
                    } else {
                        short remapped = AgData.frameTable[remapIndex][found];
                        setRef(scratch[0], remapped, (short) 0, (short) 0);
                        refs = scratch;
                    }
                }

                // Here refs is the single scratch entry with zero offsets.
                for (int i = 0; i < refs.length; ++i) {
                    short mappedId = refs[i][0];
                    int pos = AgData.archetypeOffsets[this.bank][partId][entry];
                    int offX = partX + (short) (pos >> 16) + refs[i][1];
                    int offY = partY + (short) (pos & '\uffff') + refs[i][2];
                    int packedSize;
                    // packSpriteSize gives width in the high 16 bits and height in the low 16.
                    int spriteW = (packedSize = AgData.packSpriteSize(mappedId)) >>> 16;
                    int spriteH = packedSize & '\uffff';

                    // Mirroring reflects the whole box about the origin, not only its corner: offX
                    // 5 with width 10 becomes -15, so the sprite spans -15 to -5 instead of 5 to
                    // 15. Mirroring is applied before the axis swap.
                    if ((transformFlags & 2) != 0) {
                        offX = -(offX + spriteW);
                    }
                    if ((transformFlags & 1) != 0) {
                        offY = -(offY + spriteH);
                    }
                    if ((transformFlags & 4) != 0) {
                        int swapX = offX;
                        offX = offY;
                        offY = swapX;
                        int swapW = spriteW;
                        spriteW = spriteH;
                        spriteH = swapW;
                    }

                    int x = offX + this.offsetX;
                    int y = offY + this.offsetY;

                    switch (mode) {
                        case 0:
                            // Ids of 461 or more are plain rectangles, filled only when their
                            // colour is not -1. Lower ids are images, drawn with the layer
                            // transform combined with the sprite's own.
                            if (mappedId >= 461) {
                                int fillColor = AgData.fillColors[mappedId - 461];
                                if (fillColor != -1) {
                                    currentGraphics.setColor(fillColor);
                                    currentGraphics.fillRect(x, y, spriteW,
                                        spriteH);
                                }
                                break;
                            } else {
                                byte spriteTransform = AgData.flagsA[mappedId];
                                int drawTransform = AgData.combineTransform(transformFlags,
                                    spriteTransform);
                                Sprite sprite = AgData.getSpriteSlot(mappedId);

                                sprite.draw(currentGraphics, x, y,
                                    drawTransform);
                            }
                            break;
                        case 1:
                            // With pickable set, only rectangles without a fill colour are tested.
                            if (pickable && !hasNoFill(mappedId)) {
                                break;
                            }
                            int px = pointerData[0];
                            int py = pointerData[1];
                            int radius = pointerData[2];
                            // The pointer box reaches radius each way and counts touching on the
                            // left and top edges. Example: px 10, radius 2, x 12 and width 5 give
                            // 12 >= 12 and 8 < 17, so it overlaps.
                            if (px + radius >= x
                                && px - radius < x + spriteW
                                && py + radius >= y
                                && py - radius < y + spriteH) {
                                pointerData[3] = mappedId;
                            }
                            break;
                        case 3:
                            if (pickable && !hasNoFill(mappedId)) {
                                break;
                            }
                            // Only ids of 461 or more have a flag in posFlag, at mappedId - 461;
                            // the hit box stored is relative to the layer offset.
                            if (mappedId >= 461 && AgData.cursorMode == AgData.posFlag[mappedId
                                - 461]) {
                                AgData.animX = x - this.offsetX;
                                AgData.animY = y - this.offsetY;
                                AgData.animW = spriteW;
                                AgData.animH = spriteH;
                                AgData.hitFound = true;
                            }
                    }
                }
            }
        }
    }

    private static void setRef(short[] ref, short spriteIndex, short dx, short dy) {
        ref[0] = spriteIndex;
        ref[1] = dx;
        ref[2] = dy;
    }

    /**
     * Binary search over refs, which must be sorted ascending; it returns the index of spriteIndex
     * or -1. The shift binds after the addition, so middle is (lower + upper) / 2; for a length of
     * 5 the first probe is index 2.
     */
    private static int indexOf(short[] refs, int spriteIndex) {
        int lower = 0;
        int upper = refs.length - 1;

        while (lower <= upper) {
            int middle = lower + upper >> 1;
            int current;
            if ((current = refs[middle]) == spriteIndex) {
                return middle;
            }

            if (spriteIndex < current) {
                upper = middle - 1;
            } else if (spriteIndex > current) {
                lower = middle + 1;
            }
        }

        return -1;
    }
}
