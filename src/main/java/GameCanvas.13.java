import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static Hashtable resourceCache = new Hashtable<>(20);
    public static int gameState;
    public int kind;
    public int state;
    public int depth;
    public int speed;
    public int focusIndex;
    public int colorIndex;
    public byte[] dataBuffer;
    public byte[] keyBuffer;
    public int counter;
    public GameCanvas linked;
    public Object[] frames;
    public int cacheKey;
    /**
     * Holds six clip rectangles of four shorts each: left, top, right, bottom.
     */
    public short[] clipRect = new short[24];
    public byte clipCount;
    public boolean dirty = false;
    public static int loadedChunk = -1;
    public static InputStream chunkStream;
    public static short[][] shortTables = new short[9][];
    public static int randomSeed = (int) System.currentTimeMillis();
    public static boolean initialized;
    public static int tick;
    public static volatile boolean running;
    public static long lastTimeMillis = -1L;
    public static int frameCounter;
    public static String messageText;
    public static String titleText;
    public static short[] levelOrder = {8, 6, 4, 9, 7, 5};
    public static String[] itemNames;
    public static String[] menuLabels;
    public static String[] labels = new String[9];
    public static String[] textLines;
    public static byte[][] chunkTable;
    public static int[] cursorXs;
    public static byte[] levelChunkIds;
    public static byte[] actionChunkIds;
    public static int keyState;
    public static Object[] sharedFrames = null;
    public static int selection;
    public static String statusText;
    public static int menuIndex;
    public static Graphics graphics2;
    public static boolean levelFlag;
    public static int clipMinX;
    public static int minY;
    public static int screenWidth = 128;
    public static int screenHeight = 128;
    public static int levelIndex;
    public static int savedBonusSteps;
    public static int secondaryX;
    public static int secondaryY;
    public static int startX;
    public static int startY;
    public static int bonusSteps;
    public static int loadStep;
    public static int loadSubStep;
    public static byte[] actionLayers;
    public static boolean finished;
    public static int pendingKey;
    public static int savedClipX;
    public static int savedClipY;
    public static int savedClipWidth;
    public static int savedClipHeight;
    public static int[] drawOrder;
    public static int drawOrderCount;
    public static byte[][][] cellLayers;
    public static byte[][] regionTags;
    public static byte[][] regionPoints;
    public static GameCanvas[] itemSprites;
    public static int gridCols;
    public static int gridRows;
    public static int centerX;
    public static int centerY;
    public static int currentSlot;
    public static byte[] levelData;
    public static int levelDataPos;
    public static boolean layoutDirty;
    public static int levelCounter;
    public static int wallHeight;
    public static boolean actionSpritePending;
    public static boolean exitFlag;
    public static byte[][] actionTable;
    public static int actionCount;
    public static int[] colors;
    public static Image[] images;
    public static int clock;
    public static int hourOfDay;
    public static int cityIndex;
    public static int actionOffset;
    public static GameCanvas[] actionSprites;
    public static int[] linkedUnit;
    public static int[] unitX;
    public static int[] unitY;
    public static boolean[] slotFlags;
    public static int countdown;

    // Runs one step of level loading; returns true once the level is fully loaded.
    private static boolean loadLevelStep() {
        // This is a resumable state machine. loadStep runs 0 to 6, and steps 3 and 5 also iterate
        // on loadSubStep, one sprite or slot per call. Every step must advance loadStep or
        // loadSubStep, or loading never finishes.
        switch (loadStep) {
            case 0:
                currentSlot = levelIndex;
                levelCounter = 0;
                // levelOrder has six entries, so levelIndex must be 0 to 5. The actionOffset 3,
                // level 1 case reads entry 10 instead. getMenuLabel applies the same condition.
                short levelId = levelOrder[levelIndex];
                if (actionOffset == 3 && levelIndex == 1) {
                    levelId = 10;
                }
                loadChunk(22, false);
                levelData = readChunk(levelId);
                releaseChunk();
                levelDataPos = 0;
                // These are nine unsigned header bytes, read in a fixed order: columns, rows,
                // center, secondary point, start, then wall height. The data layout must match
                // this order exactly.
                gridCols = levelData[levelDataPos++] & 0xFF;
                gridRows = levelData[levelDataPos++] & 0xFF;
                centerX = levelData[levelDataPos++] & 0xFF;
                centerY = levelData[levelDataPos++] & 0xFF;
                centerY += 0;
                secondaryX = levelData[levelDataPos++] & 0xFF;
                secondaryY = levelData[levelDataPos++] & 0xFF;
                startX = levelData[levelDataPos++] & 0xFF;
                startY = levelData[levelDataPos++] & 0xFF;
                secondaryY += 0;
                startY += 0;
                unitX[0] = startX;
                unitY[0] = startY;
                if (finished || levelFlag) {
                    levelFlag = false;
                }
                wallHeight = levelData[levelDataPos++] & 0xFF;
                int slot0 = 0;
                int slot1 = 0;
                int slot2 = 0;
                int slot3 = 0;
                loadStep++;
                loadSubStep = 0;
                break;

            case 1:
                loadChunk(0, true);

                for (int index = 0; index < 3; index++) {
                    byte kind;
                    // Each of the three background entries is 5 bytes: a kind byte, then a 4-byte
                    // value. Kind 0 is a colour. Any other kind uses the value's low byte as an
                    // entry id in chunk 0. The position advances by 4 either way.
                    if ((kind = (byte) readU8(levelData, levelDataPos++)) == 0) {
                        colors[index] = readU32(levelData, levelDataPos);
                        images[index] = null;
                    } else {
                        byte[] imageBytes = readChunk(readU32(levelData, levelDataPos) & 0xFF);
                        images[index] = Image.createImage(imageBytes, 0, imageBytes.length);
                    }

                    levelDataPos += 4;
                }

                releaseChunk();
                // -1 marks an empty layer. Sprite indexes are stored as bytes, so they share a
                // range with that marker.
                cellLayers = new byte[gridRows][gridCols][4];

                for (int row = 0; row < gridRows; row++) {
                    for (int col = 0; col < gridCols; col++) {
                        for (int layer = 0; layer < 4; layer++) {
                            cellLayers[row][col][layer] = -1;
                        }
                    }
                }

                loadStep++;
                loadSubStep = 0;
                break;

            case 2:
                {
                    int top = centerY - wallHeight - 2 - 6;
                    // Each grid row or column adds 8 px of half-width. For example, 6 rows and 4
                    // columns give spanX 48 and spanY 32, so the floor is 80 px wide and 40 px
                    // high.
                    int spanX = (gridRows * 16) / 2;
                    int spanY = (gridCols * 16) / 2;

                    // Each draw covers the previous ones. That gives the order: background, floor,
                    // edge shading, walls, then the trims over the wall seams.
                    graphics2.setColor(0);
                    graphics2.fillRect(0, 0, 128, 128);
                    if (images[0] != null) {
                        int width = images[0].getWidth();
                        int height = images[0].getHeight();

                        for (int y = top + 6 + wallHeight + 2; y < top + 6 + wallHeight + 2 + (spanX + spanY) / 2; y += height) {
                            for (int x = centerX - spanX; x < centerX - spanX + (spanX + spanY); x += width) {
                                graphics2.drawImage(images[0], x, y, 0);
                            }
                        }
                    } else {
                        graphics2.setColor(colors[0]);
                        graphics2.fillRect(centerX - spanX, 6 + wallHeight + 2 + top, spanX + spanY, (spanX + spanY) / 2);
                    }

                    drawStripes(graphics2, 0, spanY, centerX - spanX - 6, top + 6 + wallHeight + spanX / 2, 6 + spanY, true, false);
                    drawStripes(graphics2, 0, spanX, centerX + spanY + 6 - 2, top + 6 + wallHeight + spanY / 2, 6 + spanX, false, false);
                    drawStripes(graphics2, colors[4], 6, centerX - 2, top, spanY + 6, true, false);
                    drawStripes(graphics2, colors[4], 6, centerX - 2, top, spanX + 6, false, false);

                    if (images[2] != null) {
                        drawTiledImage(graphics2, images[2], wallHeight, centerX, 6 + top, spanY, true, false);
                    } else {
                        drawHudPanel(graphics2, colors[2], centerX, top, spanY, true);
                    }

                    if (images[1] != null) {
                        drawTiledImage(graphics2, images[1], wallHeight, centerX - 2, 6 + top, spanX, false, false);
                    } else {
                        drawHudPanel(graphics2, colors[1], centerX, top, spanX, false);
                    }

                    drawStripes(graphics2, 8421504, 2, centerX, 6 + top + wallHeight, spanY, true, false);
                    drawStripes(graphics2, 4210752, 2, centerX - 2, 6 + top + wallHeight, spanX, false, false);
                    drawStripes(graphics2, 8421504, 6, centerX - spanX - 6, top + 6 + wallHeight + spanX / 2, 6 + spanY, true, false);
                    drawStripes(graphics2, 4210752, 6, centerX + spanY + 6 - 2, top + 6 + wallHeight + spanY / 2, 6 + spanX, false, false);
                    drawStripes(graphics2, colors[4], wallHeight + 2, centerX - spanX - 6, 4 + top + spanX / 2, 6, true, false);
                    drawStripes(graphics2, colors[4], wallHeight + 2, centerX + spanY, 6 + top + spanY / 2, 6, true, true);

                    int spriteCount;
                    // This count drives step 3. Step 3 always writes at least index 0, so a level
                    // needs one or more item sprites.
                    itemSprites = new GameCanvas[spriteCount = readU8(levelData, levelDataPos++)];
                    bonusSteps -= 20;
                    bonusSteps += spriteCount;
                    // This chunk stays open for every sprite in step 3 and is released at the
                    // start of step 4.
                    loadChunk(levelChunkIds[levelIndex], true);
                    loadStep++;
                    loadSubStep = 0;
                    break;
                }

            case 3:
                {
                    int spriteIndex = loadSubStep;
                    // This is a length-prefixed block that this loader skips over. The unnamed
                    // single-byte skips below also keep the record layout aligned.
                    short skip = (short) (readU8(levelData, levelDataPos++) & 0xFF);
                    levelDataPos += skip;
                    int sourceKey = readU32(levelData, levelDataPos);
                    levelDataPos += 4;
                    GameCanvas sprite = create();
                    itemSprites[spriteIndex] = sprite;
                    int originX = readU8(levelData, levelDataPos++);
                    int originY = readU8(levelData, levelDataPos++);
                    originY += 0;
                    boolean flipped = readU8(levelData, levelDataPos++) != 0;
                    levelDataPos++;
                    int layer = readU8(levelData, levelDataPos++);

                    sprite.frames = createDefaultArray();
                    ((boolean[]) sprite.frames[1])[0] = true;
                    parseResource(sprite.frames, sourceKey, flipped, 1 << layer, null);
                    sprite.setOrigin(originX, originY);
                    sprite.setFlag(1, flipped);
                    sprite.setSequence(0);
                    sprite.colorIndex = layer;
                    sprite.cacheKey = sourceKey;
                    // This uses the same formula as nearestLayerDepth, (index << 4) + 16, so
                    // sprite 2 gets depth 48. Both must change together.
                    sprite.depth = (spriteIndex << 4) + 16;

                    byte hasAlt = levelData[levelDataPos++];
                    // A sprite with flag 131072 is drawn into graphics2 at most once. It then gets
                    // flag 65536 and release(), so layoutSlots skips it and never clips it.
                    sprite.setFlag(131072, hasAlt != 0);
                    if (hasAlt != 0) {
                        levelDataPos++;
                    }

                    levelDataPos++;
                    sprite.speed = levelData[levelDataPos++];
                    sprite.focusIndex = levelData[levelDataPos++];

                    byte hasKey;
                    if ((hasKey = levelData[levelDataPos++]) != 0) {
                        byte keyValue = levelData[levelDataPos++];
                        byte[] keyBytes;
                        (keyBytes = new byte[1])[0] = keyValue;
                        sprite.keyBuffer = keyBytes;
                    }

                    sprite.setFlag(262144, readU8(levelData, levelDataPos++) != 0);
                    sprite.dataBuffer = new byte[4];
                    sprite.dataBuffer[0] = levelData[levelDataPos++];
                    sprite.dataBuffer[1] = levelData[levelDataPos++];
                    sprite.dataBuffer[2] = levelData[levelDataPos++];
                    sprite.dataBuffer[3] = levelData[levelDataPos++];

                    int cellX = sprite.dataBuffer[0] & 0xFF;
                    int cellY = sprite.dataBuffer[1] & 0xFF;
                    int cellW = sprite.dataBuffer[2] & 0xFF;
                    int cellH = sprite.dataBuffer[3] & 0xFF;

                    // Register the sprite in the first free layer of every cell it covers
                    for (int row = 0; row < cellH; row++) {
                        for (int col = 0; col < cellW; col++) {
                            int count = 0;
                            for (int k = 0; k < 4; k++) {
                                if (cellLayers[cellY + row][cellX + col][k] != -1) count++;
                            }
                            cellLayers[cellY + row][cellX + col][count] = (byte) spriteIndex;
                        }
                    }

                    sprite.setFlag(524288, readU8(levelData, levelDataPos++) != 0);
                    levelDataPos += 2;
                    // Sprites with flag 524288 stay out of the baked background and are redrawn
                    // through the draw list instead.
                    if (!sprite.hasFlag(524288)) {
                        sprite.drawResource(graphics2);
                    }

                    if (sprite.hasFlag(131072)) {
                        sprite.setFlag(65536, true);
                        sprite.release();
                    }

                    System.gc();
                    loadSubStep++;
                    // Step 3 ends only after every item sprite has been read, one per call.
                    if (loadSubStep == itemSprites.length) {
                        loadStep++;
                        loadSubStep = 0;
                    }
                    break;
                }

            case 4:
                {
                    releaseChunk();
                    int start = 0;

                    byte count;
                    // The count is cast to byte, so values above 127 turn negative and array
                    // creation fails. The same holds for each region length.
                    regionPoints = new byte[count = (byte) readU8(levelData, levelDataPos++)][];
                    regionTags = new byte[count][1];

                    for (int index = 0; index < count; index++) {
                        short len = (short) (byte) readU8(levelData, levelDataPos++);

                        for (int j = 0; j < 1; j++) {
                            regionTags[index][j] = (byte) readU8(levelData, levelDataPos++);
                        }

                        // Each region has one tag byte, then len points of 3 bytes each.
                        regionPoints[index] = new byte[3 * len];

                        for (int k = 0; k < regionPoints[index].length; k++) {
                            regionPoints[index][k] = (byte) readU8(levelData, levelDataPos++);
                            if (k % 3 == 1) {
                                regionPoints[index][k] += 0;
                            }
                        }
                    }

                    drawOrder = new int[7];
                    layoutDirty = true;
                    // All level bytes have been consumed by this point, so no later step may read
                    // levelData.
                    levelData = null;

                    for (int index = 0; index < images.length; index++) {
                        images[index] = null;
                    }

                    countdown = 15000;
                    if (actionSpritePending) {
                        loadChunk(8, false);
                        ensureSlotLoaded(actionOffset);
                        releaseChunk();
                    }

                    loadStep++;
                    loadSubStep = 0;
                    break;
                }

            case 5:
                // Sub-step 0 builds the pending action sprite, which reads
                // actionLayers[actionOffset - 1]. Sub-steps 1 to 6 place the other units. A unit
                // takes a slot only when one is free.
                if (loadSubStep == 0) {
                    if (actionSpritePending) {
                        loadChunk(actionChunkIds[actionOffset], true);
                        actionSprites[loadSubStep] = create();
                        actionSprites[loadSubStep].frames = createDefaultArray();
                        parseResource(actionSprites[loadSubStep].frames, cursorXs[actionOffset], true, 1 << actionLayers[actionOffset - 1], null);
                        actionSprites[loadSubStep].colorIndex = actionLayers[actionOffset - 1];
                        releaseChunk();
                        actionSpritePending = false;
                    }
                } else if (canOccupy(loadSubStep, currentSlot)) {
                    int slot;
                    if ((slot = allocSlot()) >= 0) {
                        switchState(loadSubStep, 1);
                        initUnit(loadSubStep, slot);
                    }
                } else {
                    switchState(loadSubStep, 2);
                }

                loadSubStep++;
                if (loadSubStep == 7) {
                    loadStep++;
                    loadSubStep = 0;
                    // This snapshot is taken only once all seven slots are set.
                    savedBonusSteps = bonusSteps;
                }
                break;

            case 6:
                // Keys 186 and 187 pressed during loading are discarded. Later calls keep
                // returning true until loadStep is reset.
                if (pendingKey == 187 || pendingKey == 186) {
                    pendingKey = -1;
                }
                return true;
        }

        return false;
    }

    private static void unloadAll() {
        if (itemSprites != null) {
            for (int index = 0; index < itemSprites.length; index++) {
                if (itemSprites[index] != null) {
                    itemSprites[index].release();
                }
                itemSprites[index] = null;
            }
        }

        itemSprites = null;
        regionTags = null;
        regionPoints = null;

        // Slot 0 is kept and only slots 1 to 6 are removed.
        for (int index = 0; index < 7; index++) {
            if (index != 0) {
                removeUnit(index);
            }
        }

        clearActions();
    }

    private static void layoutSlots() {
        // This resets the count before the loop refills drawOrder. Only entries below
        // drawOrderCount are sorted and placed.
        drawOrderCount = 0;

        for (int index = 0; index < 7; index++) {
            updateState(index, 0);
            if (actionSprites[index] != null) {
                actionSprites[index].setOrigin(unitX[index], unitY[index]);
            }
        }

        // Sort the draw order by descending y
        for (int index = 0; index < drawOrderCount; index++) {
            int best = index;
            for (int other = index + 1; other < drawOrderCount; other++) {
                if (unitY[drawOrder[other]] > unitY[drawOrder[best]]) {
                    best = other;
                }
            }

            int tmp = drawOrder[index];
            drawOrder[index] = drawOrder[best];
            drawOrder[best] = tmp;
        }

        for (int index = 0; index < itemSprites.length; index++) {
            GameCanvas sprite;
            if ((sprite = itemSprites[index]) == null) {
                continue;
            }

            if (sprite.hasFlag(524288)) {
                sprite.clipCount = 0;
                sprite.dirty = true;
                sprite.insertIntoDrawList();
                continue;
            }

            if (sprite.hasFlag(131072)) {
                continue;
            }

            sprite.dirty = false;
            int[] bounds = sprite.getBounds();
            int added = 0;
            sprite.clipCount = 0;

            if (exitFlag) {
                if (!sprite.hasFlag(65536)) {
                    sprite.clipCount = 0;
                    sprite.dirty = true;
                    sprite.insertIntoDrawList();
                }
                continue;
            }

            for (int other = 0; other < 7; other++) {
                if (actionSprites[other] == null) {
                    continue;
                }

                int[] otherBounds = (actionSprites[other]).getBounds();

                // The bounds are {left, right, top, bottom}. An item in front of a unit, by depth,
                // that overlaps it gets one clip rectangle per overlapping unit, clamped to the
                // visible area. clipRect holds six rectangles of four shorts.
                if (sprite.depth >= (actionSprites[other]).depth && (bounds[0] >= otherBounds[0] || bounds[1] >= otherBounds[0]) && (bounds[0] <= otherBounds[1] || bounds[1] <= otherBounds[1]) && (bounds[2] >= otherBounds[2] || bounds[3] >= otherBounds[2]) && (bounds[2] <= otherBounds[3] || bounds[3] <= otherBounds[3]) && !sprite.hasFlag(65536)) {
                    sprite.clipRect[(sprite.clipCount << 2) + 0] = (short) (otherBounds[0] < clipMinX ? clipMinX : otherBounds[0]);
                    sprite.clipRect[(sprite.clipCount << 2) + 1] = (short) (otherBounds[2] < minY ? minY : otherBounds[2]);
                    sprite.clipRect[(sprite.clipCount << 2) + 2] = (short) (otherBounds[1] > screenWidth ? screenWidth : otherBounds[1]);
                    sprite.clipRect[(sprite.clipCount << 2) + 3] = (short) (otherBounds[3] > screenHeight ? screenHeight : otherBounds[3]);
                    sprite.clipCount++;
                    // The sprite is inserted once, however many units overlap it.
                    if (added == 0) {
                        sprite.dirty = true;
                        sprite.insertIntoDrawList();
                        added = 1;
                    }
                }
            }
        }

        for (int index = 0; index < drawOrderCount; index++) {
            int unit = drawOrder[index];
            if (linkedUnit[unit] != -1) {
                unit = linkedUnit[unit];
            }

            // A linked unit takes its depth from the unit it is linked to. It sits one below the
            // nearest item depth.
            int depthValue = nearestLayerDepth(unitX[unit], 2 + unitY[unit]) - 1;
            (actionSprites[unit]).dirty = true;
            (actionSprites[unit]).depth = depthValue;

            // This keeps depth order consistent with y order between neighbours. A unit lower on
            // screen never gets a depth at or below the unit sorted before it.
            if (index > 0) {
                int prev = drawOrder[index - 1];
                if (unitY[prev] < unitY[unit] && (actionSprites[prev]).depth >= (actionSprites[unit]).depth) {
                    (actionSprites[unit]).depth = (actionSprites[prev]).depth + 1;
                } else if (unitY[prev] > unitY[unit] && (actionSprites[prev]).depth <= (actionSprites[unit]).depth) {
                    (actionSprites[unit]).depth = (actionSprites[prev]).depth - 1;
                }
            }

            (actionSprites[unit]).insertIntoDrawList();
        }

        layoutDirty = false;
    }

    // Converts screen coordinates to an isometric grid cell packed as (row << 8) | column.
    private static int toCellIndex(int x, int y) {
        // Fixed point with 8 fraction bits: u is dx*32 and v is dy*64, so row = (v - u) / 512 and
        // column = (u + v) / 512 after the shifts. A diamond cell is 16 px wide and 8 px high. For
        // example x = centerX, y = centerY + 8 gives row 1, column 1. Callers must range-check
        // both halves before indexing.
        int dx = x - centerX << 8;
        int dy = y - centerY << 8;
        int u = dx >> 3;
        int v;
        int result;
        return ((result = (v = dy >> 2) - u >> 1) >> 8 << 8 | u + v >> 1 >> 8);
    }

    private static boolean isCellFree(int x, int y) {
        // Only the 128 by 128 screen area maps to cells.
        if (x >= 128 || y >= 128 || x < 0 || y < 0) {
            return false;
        }

        int cell;
        if ((cell = toCellIndex(x, y)) >> 8 >= 0 && cell >> 8 < gridRows && (cell & 0xFF) >= 0 && (cell & 0xFF) < gridCols) {
            for (int k = 0; k < cellLayers[cell >> 8][cell & 0xFF].length; k++) {
                // Only sprites with flag 262144 block a cell. An empty in-grid cell counts as
                // free.
                if (cellLayers[cell >> 8][cell & 0xFF][k] != -1 && (itemSprites[cellLayers[cell >> 8][cell & 0xFF][k]].hasFlag(262144))) {
                    return false;
                }
            }
            return true;
        }

        return false;
    }

    private static int nearestLayerDepth(int x, int y) {
        int cell;
        int row = (cell = toCellIndex(x, y)) >> 8;
        int col = cell & 0xFF;
        int depth = -1;

        // This walks four cells diagonally forward. At each step it checks (row, col), (row - 1,
        // col) and (row, col - 1), reading only layer 0. The smallest item depth found wins. It
        // returns 1024 when nothing is found, which puts the unit behind nothing.
        for (int step = 0; step < 4; step++) {
            row++;
            col++;
            int r = row;
            int c = col;

            for (int k = 0; k < 3; k++) {
                byte layer;
                if ((layer = r >= 0 && r < gridRows && c >= 0 && c < gridCols ? cellLayers[r][c][0] : (byte) -1) != -1) {
                    int depthValue = (layer << 4) + 16;
                    if (depth == -1 || depth > depthValue) {
                        // Sprites with flag 131072 count only when they also have flag 262144.
                        if (!(itemSprites[layer].hasFlag(131072)) || ((itemSprites[layer]).hasFlag(262144))) {
                            depth = depthValue;
                            (itemSprites[layer]).dirty = true;
                        }
                    }
                }

                r = row - (k + 1) % 2;
                c = col - k % 2;
            }
        }

        if (depth == -1) {
            return 1024;
        }
        return depth;
    }

    private static void setAllSlots(boolean flag) {
        for (int index = 0; index < 7; index++) {
            // Only slots carrying flag 2 are changed. Slot 0 keeps its current frame.
            if (!slotHasFlag(index, 2)) {
                continue;
            }

            if (index != 0) {
                setIdleFrame(index);
            }

            setSlotFlag(index, 32, flag);
            slotFlags[index] = flag;
        }
    }

    private static int countActiveSlots() {
        int count = 0;

        for (int index = 0; index < 7; index++) {
            if (slotHasFlag(index, 2)) {
                count++;
            }
        }

        return count;
    }

    private static int findLayerByTag(int tag) {
        for (int index = 0; index < itemSprites.length; index++) {
            if ((itemSprites[index]).frames != null && ((int[]) (itemSprites[index]).frames[0])[6] == tag) {
                return index;
            }
        }

        return -1;
    }

    private static void addAction(int type, int value, int extra) {
        int found = 0;
        // The action list is kept duplicate-free. Fields are stored as bytes, and actionCount must
        // stay below the number of rows in actionTable.
        for (int index = 0; index < actionCount; index++) {
            if (actionTable[index][0] == type && actionTable[index][1] == value && actionTable[index][2] == extra) {
                found = 1;
                break;
            }
        }

        if (found == 0) {
            actionTable[actionCount][0] = (byte) type;
            actionTable[actionCount][1] = (byte) value;
            actionTable[actionCount][2] = (byte) extra;
            actionCount++;
        }
    }

    private static void clearActions() {
        actionCount = 0;
    }

    private static String actionLabel(int index) {
        byte type = actionTable[index][0];
        String label = itemNames[type];

        // Types 0 and 12 append the slot label. The slot byte must be below 9, the size of labels.
        if (type == 0) {
            byte slot = actionTable[index][2];
            label = new StringBuffer().append(label).append(" ").append(labels[slot]).toString();
        } else if (type == 12) {
            byte slot = actionTable[index][2];
            label = new StringBuffer().append(label).append(" ").append(labels[slot]).toString();
        }

        return label;
    }

    private static int pickPrimaryAction() {
        // Priority is type 3, then 11 or 12, then 0. Otherwise index 0 is returned, including when
        // actionCount is 0, so callers must check the count.
        if (actionCount > 1) {
            for (int index = 0; index < actionCount; index++) {
                if (actionTable[index][0] == 3) {
                    return index;
                }
            }

            for (int index = 0; index < actionCount; index++) {
                if (actionTable[index][0] == 11 || actionTable[index][0] == 12) {
                    return index;
                }
            }

            for (int index = 0; index < actionCount; index++) {
                if (actionTable[index][0] == 0) {
                    return index;
                }
            }
        }

        return 0;
    }

    private static String getMenuLabel(int index) {
        String label = menuLabels[index];
        if (actionOffset == 3 && index == 1) {
            label = readString(0, 62);
        }
        return label;
    }

    /**
     * Draws a 2:1 isometric line made of 2 px wide columns, one pixel of rise per column. A
     * backward line starts (span / 2 - 1) lower and climbs, so it ends at the given offset. For
     * example, span 48 gives 24 columns starting 23 px lower.
     */
    private static void drawStripes(Graphics graphics, int color, int thickness, int start, int offset, int span, boolean forward, boolean reverse) {
        int step = reverse ? -1 : 1;
        int from = forward ? start : start - span + 2;
        int to = forward ? start + span : start + 2;
        if (!forward) {
            offset += (span >> 1) - 1;
            step = -step;
        }

        graphics.setColor(color);
        for (int x = from; x < to; x += 2) {
            graphics.fillRect(x, offset, 2, thickness);
            offset += step;
        }
    }

    private static void drawTiledImage(Graphics graphics, Image image, int length, int start, int y, int span, boolean forward, boolean reverse) {
        int from = forward ? start : start - span + 2;
        int to = forward ? start + span : start + 2;
        int width = image.getWidth();
        // Tiles overlap vertically by the slanted half of the image. Each column moves half a tile
        // width up or down to follow the 2:1 slope.
        int tileH = (image.getHeight() - width / 2) + 1;
        int shift = (reverse ? -width : width) / 2;
        if (!forward) {
            y += (span >> 1) - (width >> 1);
            shift = -shift;
        }

        // The clip is narrowed to the wall span for the draw, then the caller's clip is restored.
        savedClipX = graphics.getClipX();
        savedClipY = graphics.getClipY();
        savedClipWidth = graphics.getClipWidth();
        savedClipHeight = graphics.getClipHeight();
        graphics.setClip(from, 0, span, 128);

        for (int x = from; x < to; x += width) {
            int yEnd = y + length;
            for (int py = y; py < yEnd; py += tileH) {
                graphics.drawImage(image, x, py, 0);
            }
            y += shift;
        }

        graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    private static void drawHudPanel(Graphics graphics, int color, int x, int y, int length, boolean forward) {
        drawStripes(graphics, color, wallHeight, x - 2, y + 6, length, forward, false);
    }

    private static void setGameTime(int time) {
        clock = time;
        // Time is counted in minutes: 10080 per week and 1440 per day. For example, 1500 gives
        // cityIndex 1 and hourOfDay 1. Negative times give negative results.
        cityIndex = (time % 10080) / 1440;
        hourOfDay = (time % 1440) / 60;
    }
}
