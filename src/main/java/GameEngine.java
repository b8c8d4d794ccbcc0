import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine {
    public static Screen canvas;
    public static Game_KNIGHT midlet;
    public static boolean active = true;
    public static boolean paused = false;
    public static int screenHeight;
    public static int screenWidth;
    public static String pendingText = null;
    private static long lastTickMillis;
    public static Thread mainThread;
    public static String statusText;
    public static int offsetX;
    public static int cameraX;
    public static int cameraY;
    public static int currentLevel;
    public static boolean dirty2;
    public static int[] levelTable = {1, 1, 3, 4, 7, 8, 9, 11, 12, 13, 15, 16, 17};
    public static String infoText;
    public static boolean optionEnabled = false;
    public static int loadStep;
    public static String titleText;
    public static boolean firstRun = true;
    public static short[] tileData;
    public static short[] tileFlags;
    public static byte[] tileProps;
    public static int mapColumns;
    public static int mapRows;
    public static int layerCount;
    public static short[] objectX;
    public static short[] objectY;
    public static short[] objectTypes;
    public static short[] objectWidths;
    public static short[] objectHeights;
    public static int objectCount;
    public static int spawnX;
    public static int spawnY;
    public static byte[] collisionMap;
    public static int effectMode = 0;
    public static int scoreValue;
    public static int scrollY;
    /**
     * Largest per-call view step in pixels.
     */
    public static int cellSize2 = 16;
    /**
     * cursorX3 and coinCount are the view's current pixel position. animationFrame and
     * animationTimer hold the target it eases toward.
     */
    public static int cursorX3 = 0;
    public static int coinCount = 0;
    public static int animationFrame = 0;
    public static int animationTimer = 0;
    public static int fadeTimer;
    public static int bonusPoints;
    public static int baseX;
    public static int baseY;
    public static int lastDrawX;
    public static int energy;
    public static int flags;
    public static int lastTarget = -1;
    public static int[] scaleXs;
    public static int[] aggregateIds;
    public static int hitCount;
    public static int dragObject;
    public static int attackX;
    public static int collideX;
    public static int collideY;
    public static int cachedTileY;
    public static int eventCount;
    public static int eventIndex;
    public static int playerIndex;
    public static int pendingStage;
    public static Image image;
    public static Graphics graphics;
    public static boolean hasFocus = false;
    private static int currentSegment = -1;
    private static char[][] segmentTiles;
    private static int textLineIndex = 0;
    public static Hashtable stringTable;
    public static String cachedText;
    private static String[] nameTable = null;
    private static int keyRepeat;
    public static int scrollOffset;
    private static String[] menuLabels;
    private static String[] stringTable2;
    private static int cursorX;
    private static int menuCount;
    private static short[] indexTable;
    public static Random random = new Random(System.currentTimeMillis());
    public static Sprite defaultSprite;
    private static final char[] charTable = "".toCharArray();
    public static boolean forceReload;
    /**
     * Tile size in pixels of the scrolling buffer; also converts 1024-based coordinates in
     * isTileRectVisible.
     */
    public static int tileScale = 8;
    public static int fillEnd;
    public static int fillCount;
    public static byte[] byteBuffer;
    public static Sprite[] sprites;
    public static int[] valueTable;
    public static int buildRate;
    public static Sprite arrowSprite;
    public static String aboutText;
    public static Sprite highlightWidget;

    // Zbior bitow przechowywany w tablicy int
    private static int[] createBitSet(int len) {
        // 32 bits per int, rounded up: 33 bits need 2 ints.
        return new int[(len + 0x20 - 1) / 0x20];
    }

    /**
     * i must lie in [0, len) for the len given to createBitSet.
     */
    private static void setBit(int[] bitSet, int i, boolean val) {
        bitSet[i / 0x20] = (val ? ((bitSet[i / 0x20]) | (1 << (i % 0x20))) : ((bitSet[i / 0x20]) & (~(1 << (i % 0x20)))));
    }

    private static boolean testBit(int[] bitSet, int i) {
        if ((bitSet[i / 0x20] & (1 << (i % 0x20))) != 0) {
            return true;
        }
        return false;
    }

    private static void setViewport(int w, int h) {
        fadeTimer             = w;
        bonusPoints            = h;
        // The buffer is the viewport rounded up to whole tiles plus one spare tile. A width that
        // is not a multiple gets one more. With tileScale 8, a width of 176 gives 184 px (23
        // tiles) and 180 gives 192 px (24 tiles).
        baseX     = w / tileScale * tileScale + tileScale;
        if (w % tileScale != 0) {
            baseX += tileScale;
        }
        baseY    = h / tileScale * tileScale + tileScale;
        if (h % tileScale != 0) {
            baseY += tileScale;
        }
        lastDrawX     = baseX / tileScale;
        energy     = baseY / tileScale;
        // A new image loses all drawn tiles, so resetView must follow to force a full redraw.
        image       = Image.createImage(baseX, baseY);
        graphics          = image.getGraphics();
        resetView();
    }

    private static void resetView() {
        cursorX3     = 0;
        coinCount     = 0;
        animationFrame     = 0;
        animationTimer     = 0;
        hasFocus     = false;
        // Placing the last-drawn origin a full ring away makes the next updateCamera fail the
        // partial-update test and redraw the whole ring.
        playerIndex = -lastDrawX;
        pendingStage = -energy;
        // 1024 is 1.0; both arrays must hold at least flags entries.
        for (int i = 0; i < flags; i++) {
            scaleXs[i] = 1024;
            aggregateIds[i] = 1024;
        }
    }

    private static void setCameraPos(int x, int y, int type) {
        int nx, ny;
        // Type 1 moves relative to the current target; any other type centres the viewport on (x,
        // y).
        if (type == 1) {
            nx = animationFrame + x;
            ny = animationTimer + y;
        }
        else {
            nx = x - (fadeTimer >> 1);
            ny = y - (bonusPoints >> 1);
        }
        // The target is clamped to the map extent. The lower bound is applied last, so a map
        // smaller than the viewport pins it to 0.
        int maxX = fillEnd - fadeTimer - 1;
        int maxY = fillCount - bonusPoints - 1;
        if (nx > maxX) {
            nx = maxX;
        }
        if (nx < 0) {
            nx = 0;
        }
        if (ny > maxY) {
            ny = maxY;
        }
        if (ny < 0) {
            ny = 0;
        }
        animationFrame = nx;
        animationTimer = ny;
        // In effectMode 1 the view jumps to the target at once instead of easing.
        if (effectMode == 1) {
            cursorX3 = animationFrame;
            coinCount = animationTimer;
            updateCamera(true);
        }
    }

    // Plynne przesuwanie widoku i dorysowanie brakujacych kafli w zawijanym buforze
    private static void updateCamera(boolean b) {
        // The view eases toward the target at a quarter of the remaining gap per call, capped at
        // cellSize2 pixels. With the target 100 px ahead, the first step is 25, capped to 16. When
        // the quarter rounds to zero, the view steps one pixel so it always arrives. Arithmetic >>
        // rounds down, so a negative gap never rounds to zero.
        if (cursorX3 != animationFrame) {
            int viewX = cursorX3;
            int dx;
            if ((dx = ((animationFrame - viewX) >> 2)) != 0) {
                if (dx > cellSize2) {
                    dx = cellSize2;
                }
                else if (dx < -cellSize2) {
                    dx = -cellSize2;
                }
                viewX += dx;
            }
            else if (animationFrame > viewX) {
                ++viewX;
            }
            else if (animationFrame < viewX) {
                --viewX;
            }
            cursorX3 = viewX;
            b = true;
        }
        if (coinCount != animationTimer) {
            int viewY = coinCount;
            int dy;
            if ((dy = ((animationTimer - viewY) >> 2)) != 0) {
                if (dy > cellSize2) {
                    dy = cellSize2;
                }
                else if (dy < -cellSize2) {
                    dy = -cellSize2;
                }
                viewY += dy;
            }
            else if (animationTimer > viewY) {
                ++viewY;
            }
            else if (animationTimer < viewY) {
                --viewY;
            }
            coinCount = viewY;
            b = true;
        }
        // b forces a redraw even if the view did not move. The view splits into a sub-tile pixel
        // offset (hitCount, dragObject) and the tile coordinate of its top-left corner (attackX,
        // collideX).
        if (b) {
            hitCount = cursorX3 % tileScale;
            dragObject = coinCount % tileScale;
            attackX = cursorX3 / tileScale;
            collideX = coinCount / tileScale;
            int dx = attackX - playerIndex;
            int dy = collideX - pendingStage;
            if (dx != 0 || dy != 0) {
                // The off-screen image is a ring of lastDrawX by energy tiles. cctx and ccty give
                // where the view's top-left tile sits in that ring, and cmgx and cmgy give the
                // same in pixels.
                int cctx = attackX % lastDrawX;
                int ccty = collideX % energy;
                int cmgx = cctx * tileScale;
                int cmgy = ccty * tileScale;
                // If the move is smaller than the ring on both axes, only the newly exposed
                // columns and rows are drawn. Otherwise the whole ring is redrawn in up to four
                // pieces, split at the wrap point.
                if (dx < lastDrawX && dx > -lastDrawX && dy < energy && dy > -energy) {
                    // These defaults are for moving right or down: new tiles go at the old wrap
                    // origin and come from the first map column or row past the old ring.
                    int sx1 = collideY;
                    int sx2 = eventCount;
                    int lx2 = playerIndex + lastDrawX;
                    int spanX = dx;
                    int sy1 = cachedTileY;
                    int sy2 = eventIndex;
                    int ly2 = pendingStage + energy;
                    int spanY = dy;
                    // Moving left or up, the new tiles go at the new origin and start at the new
                    // top-left map tile.
                    if (dx < 0) {
                        sx1 = cmgx;
                        sx2 = cctx;
                        lx2 = attackX;
                        spanX = -dx;
                    }
                    if (dy < 0) {
                        sy1 = cmgy;
                        sy2 = ccty;
                        ly2 = collideX;
                        spanY = -dy;
                    }
                    if (dx != 0) {
                        // A strip that stays inside the ring's right edge is drawn in one piece.
                        // Otherwise it is split into the part before the edge and the rest from
                        // column 0. Each part is split again at the vertical wrap.
                        if (sx2 + spanX < lastDrawX) {
                            drawTiles(graphics, sx1, cmgy,
                                                 lx2, collideX,
                                                 spanX,
                                                 energy - ccty
                            );
                            if (cmgy != 0) {
                                drawTiles(graphics, sx1, 0,
                                                     lx2, collideX + (energy - ccty),
                                                     spanX,
                                                     ccty
                                );
                            }
                        }
                        else {
                            drawTiles(graphics, sx1, cmgy,
                                                 lx2, collideX,
                                                 lastDrawX - sx2,
                                                 energy - ccty
                            );
                            drawTiles(graphics, 0, cmgy,
                                                 lx2 + (lastDrawX - sx2), collideX,
                                                 spanX - (lastDrawX - sx2),
                                                 energy - ccty
                            );
                            if (cmgy != 0) {
                                drawTiles(graphics, sx1, 0,
                                                     lx2, collideX + (energy - ccty),
                                                     lastDrawX - sx2,
                                                     ccty
                                );
                                drawTiles(graphics, 0, 0,
                                                     lx2 + (lastDrawX - sx2), collideX + (energy - ccty),
                                                     spanX - (lastDrawX - sx2),
                                                     ccty
                                );
                            }
                        }
                    }
                    if (dy != 0) {
                        // The same split as for columns, but each new row spans the full ring
                        // width, drawn from cctx to the edge and then from 0.
                        if (sy2 + spanY < energy) {
                            drawTiles(graphics, cmgx, sy1,
                                                 attackX, ly2,
                                                 lastDrawX - cctx,
                                                 spanY
                            );
                            if (cmgx != 0) {
                                drawTiles(graphics, 0, sy1,
                                                     attackX + (lastDrawX - cctx), ly2,
                                                     cctx,
                                                     spanY
                                );
                            }
                        }
                        else {
                            drawTiles(graphics, cmgx, sy1,
                                                 attackX, ly2,
                                                 lastDrawX - cctx,
                                                 energy - sy2
                            );
                            drawTiles(graphics, cmgx, 0,
                                                 attackX, ly2 + (energy - sy2),
                                                 lastDrawX - cctx,
                                                 spanY - (energy - sy2)
                            );
                            if (cmgx != 0) {
                                drawTiles(graphics, 0, sy1,
                                                     attackX + (lastDrawX - cctx), ly2,
                                                     cctx,
                                                     energy - sy2
                                );
                                drawTiles(graphics, 0, 0,
                                                     attackX + (lastDrawX - cctx), ly2 + (energy - sy2),
                                                     cctx,
                                                     spanY - (energy - sy2)
                                );
                            }
                        }
                    }
                }
                else {
                    drawTiles(graphics, cmgx, cmgy,
                                         attackX, collideX,
                                         lastDrawX - cctx,
                                         energy - ccty
                    );
                    if (cctx != 0) {
                        drawTiles(graphics, 0, cmgy,
                                             attackX + (lastDrawX - cctx), collideX,
                                             cctx,
                                             energy - ccty
                        );
                    }
                    if (ccty != 0) {
                        drawTiles(graphics, cmgx, 0,
                                             attackX, collideX + (energy - ccty),
                                             lastDrawX - cctx,
                                             ccty
                        );
                    }
                    if (cctx != 0 && ccty != 0) {
                        drawTiles(graphics, 0, 0,
                                             attackX + (lastDrawX - cctx), collideX + (energy - ccty),
                                             cctx,
                                             ccty
                        );
                    }
                }
                // Keep the new wrap origin for the next partial update and for paintTiles.
                collideY = cmgx;
                cachedTileY = cmgy;
                eventCount = cctx;
                eventIndex = ccty;
            }
            // Stays in step with attackX and collideX even when no tiles were drawn, so the next
            // call measures its move from here.
            playerIndex = attackX;
            pendingStage = collideX;
        }
    }

    // Rysuje zawijany bufor kafli na ekranie, z podzialem w miejscu zawiniecia
    private static void paintTiles(Graphics graphics) {
        // Nothing is drawn until hasFocus is set; resetView clears it. The ring is drawn up to
        // four times, shifted so its wrap point lands in the right place on screen. 20 is
        // TOP|LEFT.
        if (!hasFocus) {
            return;
        }
        if (collideY != 0 && cachedTileY != 0) {
            graphics.drawImage(image, -collideY - hitCount, -cachedTileY - dragObject, 20);
            graphics.drawImage(image, baseX - collideY - hitCount, -cachedTileY - dragObject, 20);
            graphics.drawImage(image, -collideY - hitCount, baseY - cachedTileY - dragObject, 20);
            graphics.drawImage(image, baseX - collideY - hitCount, baseY - cachedTileY - dragObject, 20);
        }
        else if (collideY != 0) {
            graphics.drawImage(image, -collideY - hitCount, -dragObject, 20);
            graphics.drawImage(image, baseX - collideY - hitCount, -dragObject, 20);
        }
        else if (cachedTileY != 0) {
            graphics.drawImage(image, -hitCount, -cachedTileY - dragObject, 20);
            graphics.drawImage(image, -hitCount, baseY - cachedTileY - dragObject, 20);
        }
        else {
            graphics.drawImage(image, -hitCount, -dragObject, 20);
        }
    }

    private static int getViewX() {
        return cursorX3;
    }

    private static int getViewY() {
        return coinCount;
    }

    private static int getFixedZero() {
        return 0;
    }

    private static int getUnitScaleX() {
        return 1024;
    }

    private static int getUnitScaleY() {
        return 1024;
    }

    private static boolean checkRect(int x, int y, int w, int h) {
        return isTileRectVisible(x, y, w, h, lastTarget);
    }

    private static boolean isTileRectVisible(int x, int y, int w, int h, int target) {
        if (!hasFocus) {
            return false;
        }
        final int scaleX = getUnitScaleX();
        final int scaleY = getUnitScaleY();
        // x, y, w and h are tile units times 1024, converted to pixels and made relative to the
        // view. A scale of 1024 leaves them unchanged.
        int vx = ((x * tileScale) >> 10) - cursorX3;
        int vy = ((y * tileScale) >> 10) - coinCount;
        int vw = (w * tileScale) >> 10;
        int vh = (h * tileScale) >> 10;
        if (rectsOverlap(0, 0, screenWidth, screenHeight, (vx * scaleX) >> 10, (vy * scaleY) >> 10, (vw * scaleX) >> 10, (vh * scaleY) >> 10) != -1) {
            return true;
        }
        return false;
    }

    private static int getScore() {
        return scoreValue;
    }

    private static int getScrollY() {
        return scrollY;
    }

    private static int getScreenWidth() {
        return screenWidth;
    }

    private static int getScreenHeight() {
        return screenHeight;
    }

    private static int packRgb(int r, int g, int b) {
        // Each channel is masked to 8 bits, so 256 wraps to 0. There is no alpha byte.
        return ((r & 0xff) << 16) | ((g & 0xff) << 8) | (b & 0xff);
    }

    private static void fillColorRect(Graphics graphics, int x, int y, int w, int h, int color) {
        final Graphics g = graphics;
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    private static void drawColorLine(Graphics graphics, int x1, int y1, int x2, int y2, int color) {
        final Graphics g = graphics;
        g.setColor(color);
        g.drawLine(x1, y1, x2, y2);
    }

    private static void drawTextLine(Graphics g, int x, int y, int w, int h, int id, int offset, int alpha, int align, int flags, int color) {
        // While forceReload is set, only id 160 is drawn.
        if (forceReload && id != 160) {
            return;
        }
        // x arrives as the centre and becomes the left edge.
        x -= (w >> 1);
        int sy;
        // Align 2 centres the block vertically on y; otherwise y is its bottom.
        if (align == 2) {
            sy = y - ((h + getFontHeight()) >> 1);
        }
        else {
            sy = y - h;
        }
        if (currentSegment != id) {
            loadSegment(id, w, h);
        }
        if (flags > 0) {
            // The background box has a 3% screen margin, for example 7 px on a 240 px wide screen.
            final int pw = (3 * getScreenWidth()) / 100,
                      ph = (3 * getScreenHeight()) / 100;
            int rh = textLineIndex * getFontHeight();
            if (rh > h) {
                rh = h;
            }
            rh += (getFontHeight() >> 1);
            // With align 32 the box is pushed down so it ends at the block's bottom.
            if (align == 32 && h > rh) {
                sy += h - rh;
            }
            g.setColor(color);
            g.fillRect(x - pw, sy - ph, w + pw * 2, rh + ph);
        }
        final int anchor = alpha | align;
        int lineY = sy;
        // At most textLineIndex lines are drawn, starting at offset and stopping at the last
        // wrapped line.
        for (int i = offset, iend = Math.min(offset + textLineIndex, segmentTiles[1].length); i < iend; ++i) {
            drawCharsClipped(g, segmentTiles[0], segmentTiles[1][i], segmentTiles[2][i], x + (w >> 1), lineY, x, sy, w, h, anchor);
            lineY += getFontHeight();
            sy += getFontHeight();
        }
        // The clip set for each line must be reset for later drawing.
        setClipToScreen(g);
    }

    private static int getLineHeight() {
        return getFontHeight();
    }

    private static final void loadSegment(int id, int w, int h) {
        currentSegment = id;
        final Integer key = new Integer(id);
        Object segmentZ;
        // The cache key is the id alone, so the first width used for an id decides its wrapping.
        if ((segmentZ = stringTable.get(key)) != null) {
            segmentTiles = (char[][])segmentZ;
            final int cnt = segmentTiles[1].length;
            // This is the number of lines that fit in h, but always at least 1. For example, h =
            // 40 with a 12 px font gives 3.
            textLineIndex = Math.min(cnt, h / getFontHeight());
            if (textLineIndex == 0) {
                ++textLineIndex;
            }
            return;
        }
        final String text;
        // Id 169 is the only one taken from aboutText instead of the string table.
        if (id == 169) {
            text = aboutText;
        }
        else {
            text = lookupString(570360086 + id);
        }
        segmentTiles = wrapText(text, w);
        stringTable.put(new Integer(id), segmentTiles);
        final int cnt = segmentTiles[1].length;
        textLineIndex = Math.min(cnt, h / getFontHeight());
        if (textLineIndex == 0) {
            ++textLineIndex;
        }
    }

    private static int clampInt(int n, int min, int max) {
        return Math.max(Math.min(n, max), min);
    }

    private static int distance(int dx, int dy) {
        // dx*dx + dy*dy must stay below 2^31, for example both components under 32768.
        return sqrtInt(dx * dx + dy * dy);
    }

    private static int squaredDistance(int dx, int dy) {
        // Shifting by 10 keeps the result in the same 1024 fixed-point scale as the inputs.
        return (dx * dx + dy * dy) >> 10;
    }

    private static int distanceBetween(int x1, int y1, int x2, int y2) {
        return distance(x2 - x1, y2 - y1);
    }

    private static int squaredDistanceBetween(int x1, int y1, int x2, int y2) {
        return squaredDistance(x2 - x1, y2 - y1);
    }

    private static int toFixedPoint(final int rad) {
        return radiansToDegrees(rad) << 10;
    }

    // Przyblizenie wielomianowe w stalym przecinku (1024 = 1.0)
    private static int sinFixed(int x) {
        int rev;
        boolean flag = false;
        if (x < 0) {
            flag = true;
            x = -x;
        }
        final int xp2 = (x << 1),
                  xmp2 = xp2 - 1024;
        final int x2 = (xmp2 * xmp2) >> 10;
        final int x3 = (x2 * xmp2) >> 10;
        final int x4 = (x3 * xmp2) >> 10;
        final int x5 = (x4 * xmp2) >> 10;
        final int x6 = (x5 * xmp2) >> 10;
        rev = -101 + ((1295313 * x +
                        234577 * x2 +
                       -183176 * x3 +
                       -445552 * x4 +
                        323702 * x5 +
                        461486 * x6)
                       >> 20);
        rev = toFixedPoint(rev);
        if (flag) {
            return -rev;
        }
        return rev;
    }

    // Sinus kata podanego w stopniach * 1024; 3216 to pi * 1024
    private static int sinDegrees(int deg) {
        int angle;
        // The angle is degrees times 1024, converted to radians times 1024. For 90 * 1024 this
        // gives 1608. deg * 3216 overflows int beyond about ±652 degrees.
        if ((angle = deg * 3216 / 180 >> 10) < -3216) {
            angle = 6432 - angle;
        }
        if (angle > 3216) {
            angle += 3216;
            angle %= 6432;
            angle -= 3216;
        }
        // A parabola with a precision term, giving 1024 = 1.0. For 90 degrees: cubic -1024, approx
        // 1022, final result 1021.
        final int cubic = -415 * (angle * Math.abs(angle) >> 10) >> 10;
        final int approx = cubic + (1303 * angle >> 10);
        return approx + (227 * ((approx * Math.abs(approx) >> 10) - approx) >> 10);
    }

    private static int cosDegrees(int t) {
        // The 90-degree shift lowers the usable input range to about ±562 degrees.
        return sinDegrees(90 * 1024 + t);
    }

    private static int rectsOverlap(int ax1, int ay1, int aw, int ah, int bx1, int by1, int bw, int bh) {
        // Edges count as inclusive, so rectangles that only touch return 1.
        if (((ax1 >= bx1 && bx1 + bw >= ax1) || (ax1 < bx1 && ax1 + aw >= bx1)) &&
            ((ay1 >= by1 && by1 + bh >= ay1) || (ay1 < by1 && ay1 + ah >= by1))
           ) {
            return 1;
        }
        return -1;
    }

    // Kolizja prostokatow w ruchu: zwraca czas wejscia (1024 = caly krok) albo -1
    private static int sweepRects(int ax1, int ay1, int aw, int ah, int bx1, int by1, int bw, int bh, int vax, int vay, int vbx, int vby) {
        // Rectangles that already overlap collide at time 0.
        if (rectsOverlap(ax1, ay1, aw, ah, bx1, by1, bw, bh) == 1) {
            return 0;
        }
        final int ax2 = ax1 + aw,
                  ay2 = ay1 + ah,
                  bx2 = bx1 + bw,
                  by2 = by1 + bh;
        final int vx    = vax - vbx,
                  vy    = vay - vby;
        int x_entry, x_exit;
        // A relative speed under 102 (about 0.1 at 1024 = 1.0) is treated as no motion on that
        // axis. The rectangles must then already overlap there.
        if (Math.abs(vx) < 102) {
            if (ax2 < bx1 || ax1 >= bx2) {
                return -1;
            }
            x_entry = 0;
            x_exit  = 1024;
        }
        else {
            // Entry and exit times are fractions of the step with 1024 = 1.0. A 10 px gap closed
            // at 20 px per step gives an entry of 512, halfway.
            x_entry = ((bx1 - ax2) << 10) / vx;
            x_exit  = ((bx2 - ax1) << 10) / vx;
            if (x_entry > x_exit) {
                final int temp = x_entry;
                x_entry = x_exit;
                x_exit = temp;
            }
        }
        int y_entry, y_exit;
        if (Math.abs(vy) < 102) {
            if (ay2 < by1 || ay1 >= by2) {
                return -1;
            }
            y_entry = 0;
            y_exit  = 1024;
        }
        else {
            y_entry = ((by1 - ay2) << 10) / vy;
            y_exit  = ((by2 - ay1) << 10) / vy;
            if (y_entry > y_exit) {
                final int temp = y_entry;
                y_entry = y_exit;
                y_exit = temp;
            }
        }
        // The rectangles only meet if both axes' time windows overlap.
        if (x_entry > y_exit || y_entry > x_exit) {
            return -1;
        }
        final int entry = Math.abs(Math.max(x_entry, y_entry));
        return entry;
    }

    private static boolean alwaysFalse() {
        return false;
    }

    private static boolean isOptionEnabled() {
        return optionEnabled;
    }

    private static String getCachedText() {
        return cachedText;
    }

    // Wypisuje komunikat i dzieli go na linie o szerokosci ekranu
    public static void debugLog(String message, boolean repaint) {
        // A null message is logged as "(null)".
        if (message == null) {
            message = "(null)";
        }
        System.out.println(new StringBuffer().append("DEBUG> ").append(message).toString());
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Sized once on the first call from screenHeight, which must already be set. Lines are
        // font height plus 2 px.
        if (nameTable == null) {
            nameTable = new String[screenHeight / (font.getHeight() + 2)];
        }

        while (message.length() > 0) {
            int len;
            // Takes the longest prefix narrower than the screen less 4 px.
            for (len = 0; len < message.length() && font.stringWidth(message.substring(0, len + 1)) < screenWidth - 4; ++len);

            nameTable[keyRepeat] = message.substring(0, len);
            // The log is a ring; the oldest line is overwritten.
            keyRepeat = (keyRepeat + 1) % nameTable.length;
            message = message.substring(len);
        }

        // serviceRepaints blocks until the repaint has run.
        if (repaint) {
            active = true;
            ((Canvas) canvas).repaint();
            ((Canvas) canvas).serviceRepaints();
        }
    }

    private static void setStage(int id) {
        scrollOffset = id;
        if (scrollOffset == 1) {
            if (parseBoolean(midlet.getAttribute("Glu-Demo-Enabled", null))) {
                statusText = midlet.getAttribute("Glu-Demo-URL", null);
                dirty2 = statusText != null && !statusText.equals("");
                // Integer.parseInt throws NumberFormatException on a non-numeric value. Missing
                // limits default to 0, 0 and 2.
                offsetX = Integer.parseInt(midlet.getAttribute("Glu-Demo-Play-Limit", "0"));
                cameraX = Integer.parseInt(midlet.getAttribute("Glu-Demo-Time-Limit", "0"));
                cameraY = Integer.parseInt(midlet.getAttribute("Glu-Demo-Game-Limit", "2"));
                // A level limit outside levelTable falls back to 2.
                if (cameraY > levelTable.length - 1) {
                    cameraY = 2;
                }
                currentLevel = cameraY;
            }
            return;
        }
        if (scrollOffset == 3) {
            // The text is wrapped 30 px narrower than the screen.
            menuLabels = wrapLines(lookupString(570360420), screenWidth - 30);
            // currentLevel replaces every "%S" before wrapping.
            stringTable2 = wrapLines(replaceAll(lookupString(570360421), "%S", new StringBuffer().append(currentLevel).append("").toString()), screenWidth - 30);
            cursorX = findMenuIndex(lookupString(570360420), stringTable2, false);
            menuCount = 0;
            return;
        }
        if (scrollOffset == 4) {
            menuLabels = wrapLines(lookupString(570360428), screenWidth - 30);
            stringTable2 = wrapLines(lookupString(570360441), screenWidth - 30);
            cursorX = findMenuIndex(lookupString(570360428), stringTable2, false);
            menuCount = 0;
        }
    }

    private static boolean isDirty() {
        return dirty2;
    }

    private static void handleInput() {
        final boolean secondaryPressed = isKeyDown(2097152);
        boolean primaryPressed = false;
        if (isKeyDown(16777216) || isKeyDown(4194304)) {
            primaryPressed = true;
        }
        final boolean upPressed = isKeyDown(256);
        final boolean downPressed = isKeyDown(128);
        if (primaryPressed) {
            if (scrollOffset == 3) {
                if (isPanelOpen()) {
                    changeState(40);
                }
                else {
                    changeState(30);
                }
            }
            else if (scrollOffset == 4) {
                changeState(35);
            }
        }
        if (secondaryPressed) {
            if (scrollOffset == 3) {
                changeState(39);
            }
            else if (scrollOffset == 4) {
                showMessage(2);
            }
        }
        // menuCount stays in [0, body lines - cursorX]. Up wins when both keys are down.
        if (upPressed && menuCount > 0) {
            --menuCount;
        }
        else if (downPressed && menuCount < stringTable2.length - cursorX) {
            ++menuCount;
        }
    }

    private static void paintMenu(Graphics graphics) {
        setClipToScreen(graphics);
        fillScreen(graphics, 0x000000);
        int y;
        if (highlightWidget != null) {
            highlightWidget.drawAt(graphics, screenWidth >> 1, 5, 17);
            y = 5 + (highlightWidget.getHeight() + (getFontHeight() << 1));
        }
        else {
            // Without a header widget, the whole text block is centred vertically.
            y = (screenHeight >> 1) - (getFontHeight() * (menuLabels.length + stringTable2.length) >> 1);
        }
        final int x = (screenWidth >> 1);
        if (scrollOffset != 1 && (scrollOffset == 3 || scrollOffset == 4)) {
            for (int i = 0; i < menuLabels.length; ++i) {
                drawString(graphics, menuLabels[i], x, y, 17);
                y += getFontHeight();
            }
            y += (getFontHeight() << 1);
            // Arrows appear only when more lines lie above or below. buildRate % 2 makes them bob
            // by 1 px.
            if (arrowSprite != null && stringTable2.length > 1 && menuCount > 0) {
                arrowSprite.drawWithFlip(graphics, screenWidth >> 1, y - arrowSprite.getHeight() - 2 - (buildRate % 2), 17, 3);
            }
            // cursorX is the number of body lines shown at once, and menuCount is the first one
            // shown.
            for (int i = menuCount; i < menuCount + cursorX; ++i) {
                drawString(graphics, stringTable2[i], x, y, 17);
                y += getFontHeight();
            }
            if (arrowSprite != null && stringTable2.length > 1 && menuCount < stringTable2.length - cursorX) {
                arrowSprite.drawAt(graphics, screenWidth >> 1, y + 2 + (buildRate % 2), 17);
            }
        }
        paintSoftKeys(graphics);
    }

    // Soft keys

    private static void paintSoftKeys(Graphics graphics) {
        String s1 = null,
               s2 = null;
        if (scrollOffset != 1) {
            if (scrollOffset == 3) {
                s1 = lookupString(570360449);
                s2 = lookupString(570360425);
            }
            else if (scrollOffset == 4) {
                s1 = lookupString(570360427);
                s2 = lookupString(570360467);
            }
        }
        if (s1 != null) {
            drawString(graphics, s1, 5, screenHeight - getFontHeight(), 20);
        }
        if (s2 != null) {
            // The right label is right-aligned 5 px from the edge on the bottom line; 20 is
            // TOP|LEFT.
            drawString(graphics, s2, screenWidth - measureString(s2) - 5, screenHeight - getFontHeight(), 20);
        }
    }
}
