import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    private static final int KEY_CHOICE_LEFT = 0x40004;
    private static final int KEY_CHOICE_RIGHT = 0x200100;
    private static final int KEY_CANCEL = 0x4000;
    private static final int MSG_TEXT = 77;

    public static Hashtable cache = new Hashtable<>(20);
    public int cursorX;
    public int cursorY;
    public int depth;
    public int width;
    public int height;
    public int flags;
    public byte[] spriteData;
    public int sequenceIndex;
    public int frameIndex;
    public Object[] frames;
    public int frameTime;
    public int[] bounds;
    public static GameCanvas instance;
    public static byte[] charMap;
    public static int currentIndex = -1;
    public static int lastKey = -1;
    public static int bestScore;
    public static int lastScore;
    public static byte[][] chunkData;
    public static InputStream resourceStream;
    public static short[][] spriteFrames = new short[9][];
    public static boolean soundEnabled;
    public static Sound[] sounds;
    public static int keyState;
    public static boolean exitRequested = false;
    public static Graphics graphics;
    public static int[] stackParams = new int[8];
    public static int currentItem;
    public static boolean dirty4 = false;
    public static String statusText;
    public static String mapName;
    public static boolean hintShown = false;
    public static String[] itemNames;
    public static String[] menuLabels;
    public static String[] labels = new String[9];
    public static String[] cityNames;
    public static String[] nameTexts;
    public static byte[] dataBlock;
    public static byte[] baseValues;
    public static byte[] adjacencyCodes;
    public static String[] optionNames;
    public static byte[][] chunkTable;
    public static byte[] byteBuffer;
    public static byte[] classValues;
    public static byte[] skillValues;
    public static byte[] skillLevels;
    public static String[] groupNames;
    public static String[] endingTexts;
    public static String[] optionHints;
    public static String[] menuLabels2;
    public static String[] skillNames;
    public static int[] cursorXs;
    public static byte[] skillStarts;
    public static byte[] cityFlags;
    public static byte[] layerCodes;
    public static byte[] layerFlags;
    public static byte[] classSlots;
    public static int[] cityLevels;
    public static int[] levelThresholds;
    public static byte[][] chunkCopies;
    public static int timer;
    public static GameCanvas activeCanvas;
    public static String[] confirmLabels;
    public static boolean needsRedraw;
    public static GameCanvas instance2;
    public static GameCanvas battleScreen;
    public static GameCanvas arrowSprite;
    public static boolean busy3;
    public static boolean softKeyAllowed = false;
    public static byte[] counters;
    public static short[] durations;
    public static short[] baseStats;
    public static byte[][] actionParams;
    public static short[][] palette;
    public static int counterE;
    public static Image cursorImage;
    public static Graphics graphics2;
    public static boolean alerted;
    public static boolean menuOpen;
    public static int viewX;
    public static int viewY;
    public static byte actionType;
    public static short actionCount;
    public static int prevUnitX;
    public static int prevUnitY;
    public static GameCanvas activeCanvas2;
    public static int actionTick;
    public static byte[] actorSequences;
    public static byte[] itemSequences;
    public static byte[] actionExtras;
    public static int sleepUntil;
    public static byte[][] skillMatrix;
    public static byte[] rankValues;
    public static byte[] skillBonus;
    public static boolean hadItemFlag;
    public static byte[] currentRecord;
    public static boolean eventPending;
    public static int pendingEventId;
    public static int activeUnit;
    public static byte[] menuItems;
    public static int bedTime;
    public static int tickCount;
    public static boolean exiting;
    public static GameCanvas loadingScreen;
    public static GameCanvas[] itemSprites;
    public static boolean exitFlag;
    public static byte[][] actionTable;
    public static int clock;
    public static int currentHour;
    public static short recordCount;
    public static byte[][] recordData;
    public static int[][] courseTimes;
    public static byte scheduleMode;
    public static byte scheduleStep;
    public static int scheduleTime;
    public static GameCanvas buttonSprite;
    public static int[] menuIndices;
    public static GameCanvas hud;
    public static GameCanvas font;
    public static GameCanvas fontAlt;
    public static GameCanvas fontSmall;
    public static GameCanvas bigFont;
    public static byte[] activeFlags;
    public static int actionOffset;
    public static GameCanvas[] actionSprites;
    public static int[] unitTargets;
    public static int[] unitX;
    public static int[] unitY;
    public static int[] unitStates;
    public static int[] unitGoals;
    public static int[] unitTasks;
    public static byte[] unitMarks;
    public static byte[][] unitParams;
    public static boolean[] unitBusy;
    public static int[] unitTimers;
    public static int[] unitLinks;
    public static boolean[] unitSelected;
    public static boolean alertShown;

    /**
     * Pushes a screen and sends it event 2. The index is raised first, so the root stays at slot
     * 0; stackParams has 8 slots, so a push past level 7 throws.
     */
    private static void pushValue(int start_item) {
        stackParams[++currentItem] = start_item;
        // Event 2 is sent only after the slot is filled, so the entered screen can read its own id
        // from stackParams.
        dispatchEvent(currentItem, 2);
        dirty4 = true;
    }

    /**
     * Event 3 goes to the leaving screen while currentItem still points at it, then event 4 goes
     * to the screen uncovered below. Calling this at level 0 leaves currentItem at -1.
     */
    private static void popState() {
        dispatchEvent(currentItem, 3);
        currentItem--;
        dispatchEvent(currentItem, 4);
        dirty4 = true;
    }

    // Leaves every screen above the root, then pushes the given one.
    private static void resetStack(int screen) {
        // Level 0 is never sent event 3; it stays on the stack under the new screen.
        for (int level = currentItem; level >= 1; level--) {
            dispatchEvent(level, 3);
        }
        currentItem = 0;
        pushValue(screen);
    }

    /**
     * Swaps the top screen without changing depth: the old one gets event 3, the new one event 2
     * at the same level.
     */
    private static void replaceTop(int screen) {
        dispatchEvent(currentItem, 3);
        stackParams[currentItem] = screen;
        dispatchEvent(currentItem, 2);
        dirty4 = true;
    }

    /**
     * A full repaint happens only while needsRedraw is set. Otherwise only the progress strip is
     * redrawn, which keeps per-step cost low.
     */
    private static void drawLoadingBar(int now, int total) {
        int width;
        if (needsRedraw) {
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, 128, 128);
            loadingScreen.setOrigin(0, 0);

            drawSequence(loadingScreen.frames, graphics, 1, 0, 0, 0, 0);
            graphics.setColor(545965);
            graphics.fillRect(0, 39, 128, 68);
            if (statusText != null) {

                font.drawTextBounded(graphics, statusText, 64, 73, 124, 0, 0, 3);
            }
            graphics.setColor(545965);
            graphics.fillRect(0, 118, 128, 8);
        }

        // The bar spans the 128-pixel screen: now=3, total=4 gives 96 pixels. total must not be 0.
        width = (now * 128) / total;
        graphics.setColor(15818778); // progress bar color
        graphics.fillRect(0, 118, width, 8);
        drawArrowLabel(font, 3, 121, 109, 0, 8);

        // A cleared message is replaced by a new random one on the next draw, so each showHint
        // call can bring up a fresh tip.
        if (mapName == null) {
            loadMessage();
        }
        needsRedraw = false;
    }

    private static void showHint() {
        // Screen 40 always shows the fixed message. Other screens show the current tip, and only
        // while hintShown is false.
        if (stackParams[currentItem] == 40) {
            statusText = readString(0, MSG_TEXT);
        } else if (!hintShown) {

            statusText = mapName;
        }

        if (!hintShown) {

            // Dropping mapName makes drawLoadingBar pick another tip.
            mapName = null;
        }

        needsRedraw = true;
    }

    private static void clearHint() {
        statusText = null;
    }

    private static void loadMessage() {
        mapName = readString(6, 0 + nextRandom(0, 51));
    }

    /**
     * With malloc_id 0, each call runs one loading step chosen by timer and then advances it.
     * Steps with no case (0, 4, 12, 17) only advance it.
     */
    private static void runStage(int malloc_id, int delay) {
        if (malloc_id == 0) {
            switch (timer) {
                case 1:
                    loadChunk(1, true);

                    activeCanvas = createFromKey(0);
                    activeCanvas.cursorX = 64;
                    activeCanvas.cursorY = 64;
                    activeCanvas.setSequence(0);
                    activeCanvas.advanceFrame();
                    if (cursorImage == null) {
                        cursorImage = Image.createImage(128, 128);
                        graphics2 = cursorImage.getGraphics(); // offscreen buffer
                    }
                    break;
                case 2: {
                    // Fonts are built here, so font is non-null from timer 3 on; the timer <= 6
                    // drawing branch still checks for null.
                    charMap = readChunk(1);
                    Object[] obj;
                    parseResource(obj = createDefaultArray(), 2, false, 7, null);

                    font = createSprite(1, 8, 1, 2, obj);
                    hud = createSprite(0, 8, 1, 2, obj);
                    fontAlt = createSprite(2, 7, 1, 2, obj);
                    parseResource(obj = createDefaultArray(), 3, false, 3, null);
                    fontSmall = createSprite(1, 5, 1, 2, obj);
                    bigFont = createSprite(0, 5, 1, 2, obj);
                    setSoundData(0, readChunk(4), readChunk(5));
                    break;
                }
                case 3: {
                    int index = 0;
                    loadChunk(21, true);
                    setSoundData(1, readChunk(index++), readChunk(7));
                    setSoundData(3, readChunk(index++), readChunk(8));
                    setSoundData(4, readChunk(index++), readChunk(9));
                    setSoundData(6, readChunk(index++), readChunk(10));
                    setSoundData(2, readChunk(index++), readChunk(11));
                    setSoundData(5, readChunk(index++), readChunk(12));
                    setSoundData(7, readChunk(index++), readChunk(13));
                    break;
                }
                case 5:
                    arrowSprite = createFromKey(14);
                    break;
                case 6:
                    loadingScreen = createFromKey(15);
                    releaseChunk();
                    break;
                case 7:
                    tickCount = 0;
                    soundEnabled = true;
                    busy3 = false;
                    for (int slot = 0; slot < 4; slot++) {
                        activeFlags[slot] = 0;
                    }
                    loadOptions();
                    break;
                case 8:
                    loadChunk(22, true);
                    break;
                case 9: {
                    counters = new byte[23];
                    byte[] data = readChunk(0);
                    // The first byte of the chunk is skipped. Each of the 23 action records is
                    // then 12 bytes (2+2+4+2+2), so 277 bytes are read in all.
                    int offset = 0;
                    offset++;
                    durations = new short[23];
                    baseStats = new short[23];
                    actionParams = new byte[23][4];
                    palette = new short[23][2];

                    for (int action = 0; action < 23; action++) {
                        durations[action] = (short) readU16(data, offset);
                        offset += 2;
                        baseStats[action] = (short) readU16(data, offset);
                        offset += 2;

                        for (int param = 0; param < 4; param++) {
                            actionParams[action][param] = (byte) readU8(data, offset++);
                        }

                        palette[action][0] = (short) readU16(data, offset);
                        offset += 2;
                        palette[action][1] = (short) (readU16(data, offset) + 0);
                        offset += 2;
                    }
                    // Parsed chunks are dropped right away so System.gc at the end of the step can
                    // reclaim them.
                    chunkData[0] = null;
                    break;
                }
                case 10: {
                    byte[] data = readChunk(3);
                    // position is a one-element holder that readBytes moves forward. The
                    // fixed-size fields below are read by offset instead, so the two must be
                    // synced by hand.
                    int[] position = new int[] { 0 };
                    dataBlock = readBytes(data, position);
                    baseValues = readBytes(data, position);
                    adjacencyCodes = readBytes(data, position);
                    actorSequences = readBytes(data, position);
                    itemSequences = readBytes(data, position);
                    actionExtras = readBytes(data, position);
                    int offset = position[0];

                    chunkTable = new byte[4][];
                    for (int row = 0; row < 4; row++) {
                        chunkTable[row] = new byte[4];
                        for (int col = 0; col < 4; col++) {
                            chunkTable[row][col] = data[offset++];
                        }
                    }

                    byteBuffer = new byte[4];
                    for (int k = 0; k < 4; k++) {
                        byteBuffer[k] = data[offset++];
                    }
                    classValues = new byte[4];
                    for (int k = 0; k < 4; k++) {
                        classValues[k] = data[offset++];
                    }

                    skillValues = new byte[6];
                    for (int k = 0; k < 6; k++) {
                        skillValues[k] = data[offset++];
                    }

                    skillLevels = new byte[6];
                    for (int k = 0; k < 6; k++) {
                        skillLevels[k] = data[offset++];
                    }

                    cursorXs = new int[7];
                    for (int k = 0; k < 7; k++) {
                        cursorXs[k] = readU32(data, offset);
                        offset += 4;
                    }

                    cityFlags = new byte[7];

                    for (int k = 0; k < 7; k++) {
                        cityFlags[k] = (byte) readU8(data, offset++);
                    }

                    skillStarts = new byte[6];

                    for (int k = 0; k < 6; k++) {
                        skillStarts[k] = (byte) readU8(data, offset++);
                    }

                    // offset is written back before readBytes and read again after it. Skipping
                    // either step would read the next field from the wrong place.
                    position[0] = offset;

                    layerCodes = readBytes(data, position);
                    layerFlags = readBytes(data, position);
                    offset = position[0];

                    classSlots = new byte[4];
                    for (int k = 0; k < 4; k++) {
                        classSlots[k] = (byte) readU8(data, offset++);
                    }

                    cityLevels = new int[4];
                    for (int k = 0; k < 4; k++) {
                        cityLevels[k] = readU32(data, offset);
                        offset += 4;
                    }

                    levelThresholds = new int[6];
                    for (int k = 0; k < 6; k++) {
                        levelThresholds[k] = readU32(data, offset);
                        offset += 4;
                    }

                    skillMatrix = new byte[4][6];
                    for (int row = 0; row < 4; row++) {
                        for (int col = 0; col < 6; col++) {
                            skillMatrix[row][col] = (byte) readU8(data, offset++);
                        }
                    }

                    skillBonus = new byte[6];
                    for (int k = 0; k < 6; k++) {
                        skillBonus[k] = (byte) readU8(data, offset++);
                    }

                    rankValues = new byte[9];
                    // Entry 0 of rankValues is never read from data and stays 0.
                    for (int k = 1; k < 9; k++) {
                        rankValues[k] = (byte) readU8(data, offset++);
                    }

                    menuLabels = new String[6];
                    for (int k = 0; k < 6; k++) {
                        menuLabels[k] = readString(2, k);
                    }

                    position[0] = 0;

                    itemNames = readStrings(5, position, 23);

                    nameTexts = readStrings(5, position, 6);

                    cityNames = readStrings(5, position, 7);

                    groupNames = readStrings(5, position, 9);

                    // String table 5 is read at fixed starting points 44 and 63, not only in
                    // sequence.
                    position[0] = 44;

                    endingTexts = readStrings(5, position, 19);

                    position[0] = 63;

                    optionNames = readStrings(5, position, 4);
                    optionHints = readStrings(5, position, 4);
                    menuLabels2 = readStrings(5, position, 3);
                    skillNames = readStrings(5, position, 6);
                    chunkData[3] = null;

                    clearSound(2);
                    clearSound(5);

                    // Chunks 12, 11, 14 and 13 are copied into slots 0 to 3 in that order, and the
                    // originals are then dropped.
                    chunkCopies = new byte[4][];
                    chunkCopies[0] = new byte[chunkData[12].length];
                    chunkCopies[1] = new byte[chunkData[11].length];
                    chunkCopies[2] = new byte[chunkData[14].length];
                    chunkCopies[3] = new byte[chunkData[13].length];
                    System.arraycopy(chunkData[12], 0, chunkCopies[0], 0, chunkData[12].length);
                    System.arraycopy(chunkData[11], 0, chunkCopies[1], 0, chunkData[11].length);
                    System.arraycopy(chunkData[14], 0, chunkCopies[2], 0, chunkData[14].length);
                    System.arraycopy(chunkData[13], 0, chunkCopies[3], 0, chunkData[13].length);
                    chunkData[12] = null;
                    chunkData[11] = null;
                    chunkData[14] = null;
                    chunkData[13] = null;
                    break;
                }
                case 11: {
                    byte[] data = readChunk(2);
                    int offset = 0;
                    // The record count is a big-endian 16-bit value. It is stored in a short, so a
                    // count of 32768 or more turns negative and the array allocation fails.
                    recordCount = (short) (((data[offset++] & 0xff) << 8) + (data[offset++] & 0xff));
                    recordData = new byte[recordCount][23];
                    courseTimes = new int[recordCount][6];

                    // Each record is 23 raw bytes followed by six big-endian 32-bit times, 47
                    // bytes in all. Two records take 2 + 94 = 96 bytes.
                    for (int record = 0; record < recordCount; record++) {
                        System.arraycopy(data, offset, recordData[record], 0, 23);
                        offset += 23;

                        int column = 0;

                        for (int k = 0; k < 6; k++) {
                            courseTimes[record][column++] = ((data[offset++] & 0xff) << 24)
                                    + ((data[offset++] & 0xff) << 16)
                                    + ((data[offset++] & 0xff) << 8)
                                    + (data[offset++] & 0xff);
                        }
                    }

                    chunkData[2] = null;
                    break;
                }

                case 13:
                    loadMessage();
                    break;
                case 14: {
                    for (int k = 0; k < 9; k++)
                        labels[k] = readString(1, k);

                    clearSound(1);

                    byte[] data = readChunk(1);
                    int offset = 0;

                    // Each of the 7 units takes 5 bytes: a flag byte (0 sets unit flag 16)
                    // followed by 4 parameter bytes. The unit arrays must already be allocated.
                    for (int unit = 0; unit < 7; unit++) {
                        unitStates[unit] = 1;
                        unitTimers[unit] = -1;
                        unitTargets[unit] = -1;
                        unitBusy[unit] = false;
                        unitGoals[unit] = -1;
                        unitTasks[unit] = -1;
                        unitMarks[unit] = (byte) -1;
                        unitLinks[unit] = -1;
                        unitSelected[unit] = false;
                        setUnitFlag(unit, 16, data[offset] == 0);

                        offset++;

                        unitParams[unit] = new byte[4];
                        System.arraycopy(data, offset, unitParams[unit], 0, 4);

                        offset += unitParams[unit].length;
                        updateUnit(unit, 2);
                    }

                    chunkData[1] = null;
                    break;
                }
                case 15:
                    loadChunk(10, true);
                    instance2 = createFromKey(1);
                    break;
                default:
                    switch (timer) {
                        case 16:
                            battleScreen = createFromKey(4);
                            break;
                        case 18:
                            confirmLabels = new String[] {
                                    readString(0, 0), readString(0, 1)
                            };
                            buttonSprite = createFromKey(5);
                            break;
                        case 19:
                            getCachedArray(3);
                            break;
                        case 20:
                            releaseChunk();
                            break;
                        case 21:
                            loadSounds(0, 13);
                            break;
                        case 22:
                            if (activeCanvas != null) {

                                activeCanvas.release();
                                activeCanvas = null;
                            }
                            replaceTop(42);
                            break;
                    }

            }

            // timer stops at 22, so that last step runs again on each later call.
            if (timer != 22)
                timer++;
            // Runs after every step so that memory freed by released chunks is reclaimed before
            // the next load.
            System.gc();
            return;
        } else {
            if (malloc_id == 1) {
                graphics.setColor(0xFF000000);
                graphics.fillRect(0, 0, 128, 128);
                if (timer <= 6) {
                    if (activeCanvas != null) {
                        activeCanvas.drawResource(graphics);
                    }

                    if (font != null)
                        drawArrowLabel(font, timer, 64, 118, 0, 1);
                } else if (timer <= 18) {

                    font.drawTextBounded(graphics, readString(3, 16), 64, 64, 108, 108, 12, 3);
                } else if (timer <= 22) {
                    font.drawTextBounded(graphics, readString(3, 17), 64, 64, 108, 108, 12, 3);
                }
            } else if (malloc_id == 2) {

                // Restarts loading. Step 0 has no case and only moves timer to 1.
                timer = 0;
            } else if (malloc_id == 3) {

            } else if (malloc_id == 4) {
                if (exitRequested) {
                    // Event 1 is sent to the level given in delay.
                    dispatchEvent(delay, 1);
                }
            }
        }
    }

    // While any flag is active, steps the selection until the current menu entry is an active one.
    private static int resolveMove(boolean disableKeyboard, int move, int timeout) {
        int hasActive = 0;
        for (int i = 0; i < 4; i++) {
            if (activeFlags[i] == 1) {
                hasActive = 1;
                break;
            }
        }

        // With no active flag, a pressed key cancels the move unless soft keys are allowed and bit
        // 0x400 is held.
        if (disableKeyboard) {
            if (hasActive == 0) {
                if (keyState != 0) {
                    if (!softKeyAllowed || (keyState & 0x400) == 0) {
                        move = -1;
                    }
                }
            } else if (move == -2) {
                int saveKeyState = keyState;
                // If none of the bits in 0x3c0154 is held, the bits of 0x300140 (which include
                // KEY_CHOICE_RIGHT) are added so the step has a direction. keyState is restored
                // afterwards.
                if ((keyState & 0x3c0154) == 0) {
                    keyState = keyState | 0x300140;
                }
                // This loop ends only if some entry reached through menuIndices has an active
                // flag. Otherwise it never stops.
                while (activeFlags[menuIndices[timeout]] != 1) {
                    handleSelectionKey(menuItems.length, timeout, 0x40004, 0x200100, 8);
                }
                keyState = saveKeyState;
            }
        } else if (hasActive != 0) {
            int saveKeyState = keyState;
            // Here the forced key state replaces whatever is held, so the step always goes the
            // same way.
            keyState = 0x300140;
            while (activeFlags[menuIndices[timeout]] != 1) {
                handleSelectionKey(menuItems.length, timeout, 0x40004, 0x200100, 8);
            }
            keyState = saveKeyState;
        }
        return move;
    }

    /**
     * Replaces counters with a fresh zero-filled array of 23 entries.
     */
    private static void initBuffer() {
        counters = new byte[23];
    }

    private static void onEvent(int state, int level) {
        if (state == 0) {

            // The screen below is updated first, so it keeps running while this one is on top.
            dispatchEvent(level - 1, 0);
            // Only the topmost screen reads keys. counterE is kept in 0..51, the range of messages
            // in string table 6.
            if (level == currentItem) {
                if ((keyState & KEY_CHOICE_LEFT) != 0) {
                    if (counterE > 0) {
                        counterE--;
                        needsRedraw = true;
                    }
                } else if ((keyState & KEY_CHOICE_RIGHT) != 0) {
                    if (counterE < 51) {
                        counterE++;
                        needsRedraw = true;
                    }
                } else if ((keyState & KEY_CANCEL) != 0) {
                    exiting = true;
                    popState();
                }
            }
        } else if (state == 1) {

            statusText = readString(6, 0 + counterE);
            // The loading screen is drawn into the offscreen image by swapping graphics for a
            // moment. It must be put back before the image is drawn to the real target.
            Graphics temp = graphics;
            graphics = graphics2;
            graphics.setClip(0, 0, 128, 128);
            drawLoadingBar(1, 1);
            graphics = temp;
            // Each arrow is drawn only when there are more messages in its direction. Its flag is
            // cleared again so the shared arrow sprite is left unchanged.
            if (counterE > 0) {
                arrowSprite.setSequence(5);
                arrowSprite.setOrigin(77, 28);
                arrowSprite.setFlag(4, true);
                arrowSprite.drawResource(graphics2);
                arrowSprite.setFlag(4, false);
            }

            if (counterE < 51) {
                arrowSprite.setSequence(5);
                arrowSprite.setOrigin(77, 107);
                arrowSprite.setFlag(7, true);
                arrowSprite.drawResource(graphics2);
                arrowSprite.setFlag(7, false);
            }

            graphics.setClip(0, 0, 128, 128);
            graphics.drawImage(cursorImage, 0, 0, 20);
            drawButtons(0, -1, 0);
        } else if (state == 2) {

            counterE = 0;
            needsRedraw = true;
        }
    }

    private static void enterState() {
        alerted = true;
        setAllSlots(true);
        menuOpen = true;
        alertShown = true;
    }

    /**
     * Reads the level below, so currentItem must be at least 1. Slots are kept set when that
     * screen is 25.
     */
    private static void exitState() {
        alerted = false;

        if (stackParams[currentItem - 1] != 25) {
            setAllSlots(false);
        }

        menuOpen = false;
        alertShown = false;
    }

    private static void loadRecord(int actionIndex) {
        currentRecord = actionTable[actionIndex];
        actionType = currentRecord[0];

        if (currentRecord[1] == 1) {

            activeCanvas2 = itemSprites[currentRecord[2]];
        }

        boolean delay = false;

        if (actionType == 0) {
            activeUnit = currentRecord[2];
            // A unit action whose unit already has a task skips the time checks.
            delay = unitTasks[activeUnit] >= 0;
        }
        if (!delay && durations[actionType] > 0) {
            int delay_time = clock + durations[actionType];
            if (scheduleMode == 1 && scheduleStep >= 2 && scheduleStep < 5 && delay_time >= scheduleTime) {
                eventPending = true;
                pendingEventId = 183;
            }
            int countH = currentHour;
            // clock counts minutes, 1440 per day. For example, an end time of 1390 gives hour 23,
            // so an action started between 9 and 22 o'clock that ends at night raises event 192.
            int timeHour = (delay_time % 1440) / 60;
            // When both checks fire, this one runs last, so 192 replaces 183.
            if (countH < 23 && countH > 8 && (timeHour >= 23 || timeHour < 8)) {
                eventPending = true;
                pendingEventId = 192;
            }
        }
    }

    private static boolean tryPlay() {
        return startAction(itemSequences[actionType], actorSequences[actionType]);
    }

    private static boolean startAction(int soundId, int animSeq) {
        // The action starts only when actionCount is exactly 80. Every call lowers the count, so
        // later calls return false until it is reset.
        if (actionCount == 80) {
            if (soundId != -1) {
                if (actionType == 13) {
                    soundId = soundId + actionOffset - 1;
                }

                activeCanvas2.setSequence(soundId);
                // The item's earlier state of flag 0x80000 is saved before the flag is forced on.
                hadItemFlag = activeCanvas2.hasFlag(0x80000);
                activeCanvas2.setFlag(524288, true);
                exitFlag = true;
            }
            // The unit's position is saved before a palette entry may move it.
            prevUnitX = unitX[0];
            prevUnitY = unitY[0];

            // A palette pair of (0, 0) means the actor stays where it is.
            if (palette[actionType][0] == 0 && palette[actionType][1] == 0) {
                actionSprites[0].setOrigin(unitX[0], unitY[0]);
            } else {
                unitX[0] = palette[actionType][0];
                unitY[0] = palette[actionType][1];
                actionSprites[0].setOrigin(unitX[0], unitY[0]);
                // The depth comes from the layer two pixels below the new position, minus one, so
                // the actor sorts just in front of that layer.
                actionSprites[0].depth = nearestLayerDepth(unitX[0], 2 + unitY[0]) - 1;
                clearDrawList();
                layoutSlots();
            }

            if (animSeq >= 0)
                actionSprites[0].setSequence(animSeq);
            actionTick = clock + durations[actionType];
            actionCount--;

            if (animSeq == 0) {
                actionSprites[0].setFlag(0x10000, true);
            } else {
                actionSprites[0].setFlag(0x10000, false);
            }

            if (actionType == 14 || actionType == 15) {
                // 480 minutes is 8:00. When the current hour is past 8, the wake time is set for
                // the following day.
                if (currentHour > 8) {
                    sleepUntil = toAbsoluteMinutes(1, 480);
                } else {
                    sleepUntil = toAbsoluteMinutes(0, 480);
                }
                bedTime = clock;
            }

            return true;
        }
        actionCount--;
        return false;
    }
}
