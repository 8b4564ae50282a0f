import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static Hashtable resourceTable = new Hashtable<>(20);
    public int cursorX;
    public int cursorY;
    public int depth;
    public int speed;
    public int colorIndex;
    public byte[] dataBuffer;
    public int lives;
    public int dirtyCount;
    public Object[] frames;
    public int cacheKey;
    public int[] bounds;
    public static int lastTick;
    public static int frameDelay;
    public static short[][] shortTables = new short[9][];
    public static int randomSeed = (int) System.currentTimeMillis();
    public static Sound[] sounds;
    public static int currentSound = -1;
    public static int mv;
    public static int keysHeld;
    public static int keysReleased;
    public static int bright;
    public static boolean inGame = false;
    public static boolean updateParent = false;
    public static Graphics mCanvas;
    public static int[] screenStack = new int[8];
    public static int currentItem;
    public static boolean hudDirty;
    public static boolean inMenu;
    public static int stateValue;
    public static boolean cheatsEnabled = false;
    public static int selectedIndex;
    public static int menuOffset;
    public static Object[] loadedData = null;
    public static short[] timeOffsets;
    public static boolean resultWin;
    public static boolean resultLose;
    public static boolean endedEarly;
    public static int difficulty;
    public static int indexNextA;
    public static int indexNextB;
    public static int extraSteps;
    public static int indexA;
    public static int indexB;
    public static int resultState;
    public static final int[][] playerSpots = {{63, 108}, {125, 120}, {36, 104}, {92, 93}, {34, 108}, {63, 108}, {63, 136}};
    public static final int[][] partnerSpots = {{90, 108}, {150, 120}, {57, 112}, {120, 93}, {62, 108}, {90, 108}, {90, 136}};
    public static final byte[] scores = {1, 1, -1, -1};
    public static final byte[] timeLimits = {30, 58};
    public static final int[] targetScores = {25, 50};
    public static final int[] rowCounts = {40, 90};
    public static GameCanvas[] tempInstance;
    public static GameCanvas instance;
    public static int field;
    public static byte[][] levels;
    public static int startingLine;
    public static int last_pos;
    public static int score;
    public static boolean won;
    public static boolean instanceLoaded;
    public static int field_pos;
    public static int line_acting;
    public static int taskTime;
    public static int line_start;
    public static int start_pos;
    public static int start_count;
    public static int currentTask;
    public static int taskDuration;
    public static int artifactSlot;
    public static int max2;
    public static int min2;
    public static int loadStep;
    public static GameCanvas loadingSprite;
    public static GameCanvas loadingIcon;
    public static GameCanvas loadingFrame;
    public static boolean loadingDone;
    public static int loadMode;
    public static int nextScene;
    public static int locationIndex;
    public static int baseTime;
    public static boolean screenDirty;
    public static GameCanvas font;
    public static boolean repeat;
    public static GameCanvas[] instances;
    public static int[] unitX;
    public static int[] unitY;

    // i: 0 = update, 1 = draw, 2 = enter, 3 = leave, 4 = resume
    private static void dispatchState(int i, int screen) {
        if (i == 0) {
            boolean exited;
            if (inGame) {
                // A pending inGame request jumps to screen 27 unless 27 or 10 is already on top;
                // the flag is cleared and this update does nothing else.
                if (screenStack[currentItem] != 27 && screenStack[currentItem] != 10) {
                    gotoScreen(27);
                }
                inGame = false;
                exited = true;
            } else {
                exited = false;
            }
            if (exited) {
                return;
            }
            if (screen != currentItem && updateParent && instanceLoaded) {
                runScreen(screen - 1, 0);
                updateParent = false;
            }
            if (screen == currentItem) {
                if (inMenu) {
                    runScreen(screen - 1, 0);
                }
                // Until the instance is loaded, this screen sends control to screen 14 rather than
                // running the round.
                if (!instanceLoaded) {
                    gotoScreen(14);
                    return;
                }
                if (currentTask != 1) {
                    inMenu = true;
                }
                switch (currentTask) {
                case 0:
                    if ((mv & 0x400020) != 0) {
                        currentTask = 1;
                        screenDirty = true;
                    }
                    break;
                case 1:
                    // The round ends when under 100 ms remain or the target score is reached;
                    // gameEnd then decides the result from the score.
                    if (taskTime > 100 && score < targetScores[difficulty]) {
                        // Each update counts as a 60 ms tick, so the board moves
                        // taskDuration*60/1000 pixels per update; at 53 px/s that is 3180/1000 = 3
                        // after integer division.
                        field -= taskDuration * 60 / 1000;

                        if (field_pos > 0) {
                            field_pos++;
                            if (field_pos > 15) {
                                field_pos = 0;
                                line_acting = -1;
                            }
                        }
                        // The row's right edge (x + 8) has left the screen, so later scans and
                        // draws start at the next row, and any pickup animation on the old row is
                        // dropped.
                        if (field + 36 * line_start + 8 <= 0) {
                            line_start++;
                            field_pos = 0;
                            line_acting = -1;
                        }
                        // Collisions are scanned only while no collected item is animating;
                        // line_acting stays set until field_pos passes 15 or the row scrolls away.
                        if (line_acting == -1) {
                            int count = Math.min(line_start + 3, rowCounts[difficulty]);

                            for (int x = line_start; x < count; x++) {
                                // stop at the first lane of this row that touches the player
                                for (int y = 0; y < 3; y++) {
                                    byte line = levels[x][y];
                                    int lineY = 71 + y * 18;
                                    // A hit needs an overlap on both axes: the item spans ±8
                                    // around its centre, and the player box spans x 7..13 (centre
                                    // 10) and last_pos ±3. Rows are 36 px apart, so in practice
                                    // only the row at line_start can be this close to x = 10.
                                    if (line != -1 && !(field + 36 * x - 8 < 7 && field + 36 * x + 8 < 7
                                            || field + 36 * x - 8 > 13 && field + 36 * x + 8 > 13)
                                            && !(lineY - 8 < last_pos - 3 && lineY + 8 < last_pos - 3
                                            || lineY - 8 > last_pos + 3 && lineY + 8 > last_pos + 3)) {
                                        // Kinds 0 and 1 add a point and start the pickup
                                        // animation; kinds 2 and 3 subtract one and end the round
                                        // at once.
                                        score += scores[line];
                                        if (scores[line] < 0)
                                            gameEnd();
                                        else {
                                            field_pos = 1;
                                            line_acting = y;
                                        }

                                        y = 3;
                                    }
                                }
                            }
                        }
                        // The timer counts down by the same 60 ms tick used for scrolling, so
                        // on-screen seconds and scrolling stay in step.
                        taskTime -= 60;
                        if ((mv & 0x40004) != 0) {
                            if (startingLine > 0) {
                                startingLine--;
                                start_pos = last_pos;
                                start_count = 0;
                            }
                        } else if ((mv & 0x200100) != 0 && startingLine < 2) {
                            startingLine++;
                            start_pos = last_pos;
                            start_count = 0;
                        }
                        if (cheatsEnabled && (mv & 0x400) != 0) {
                            won = true;
                            gameEnd();
                        }
                        // Lane centres are at y 71, 89 and 107.
                        if (last_pos != 71 + startingLine * 18) {
                            // Lane changes take two updates: each one moves half the distance from
                            // start_pos. From lane 1 (y 89) to lane 2 (y 107), dist is 18, giving
                            // 98 and then 107. A new key press restarts the move from the current
                            // position.
                            int dist = 71 + startingLine * 18 - start_pos;
                            start_count++;
                            last_pos = start_pos + dist * start_count / 2;
                        }
                        break;
                    }
                    gameEnd();
                    break;
                case 2:
                    processPending();
                    if ((mv & 0x408020) != 0) {
                        destroyInstance(0, won);
                        if (repeat) {
                            gotoScreen(75);
                            break;
                        }
                        goBack();
                        if (screenStack[currentItem] == 26) {
                            resetGame(baseTime + timeOffsets[0]);
                            instances[indexA].setSequence(12);
                            if (won) {
                                playSound(4, true);
                                instances[indexB].setSequence(27);
                            } else if (!endedEarly) {
                                playSound(5, true);
                                instances[indexB].setSequence(28);
                            }
                            resultState = 2;
                            swapSlots();
                            break;
                        }
                        if (won) {
                            // A negative index or 188 means there is no follow-up scene, and the
                            // screen stays as it is.
                            if (indexNextA >= 0 && indexNextA != 188) {
                                instances[0].setSequence(3);
                                nextScene = indexNextA;
                                gotoScreen(51);
                            }
                            break;
                        }
                        if (indexNextB >= 0 && indexNextB != 188) {
                            instances[0].setSequence(3);
                            nextScene = indexNextB;
                            gotoScreen(51);
                        }
                    }
                    break;
                default:
                    break;
                }

                // While the round is not over, this key jumps to screen 27.
                if (currentTask != 2 && (mv & 0x4000) != 0) {
                    gotoScreen(27);
                    return;
                }
            }
        } else if (i == 1) {
            if (instanceLoaded) {
                // When the screen below is 26, the one beneath that is drawn instead.
                if (screenStack[screen - 1] != 26)
                    runScreen(screen - 1, 1);
                else {
                    runScreen(screen - 2, 1);
                }
                if (currentItem == screen) {
                    mCanvas.setClip(0, 50, 128, 78);
                }
                mCanvas.setColor(545965);
                mCanvas.fillRect(0, 64, 128, 53);
                mCanvas.setColor(16777215);
                mCanvas.fillRect(0, 50, 128, 1);
                mCanvas.fillRect(0, 62, 128, 2);
                mCanvas.fillRect(0, 117, 128, 1);

                int seconds = taskTime / 1000;
                // max2 and min2 hold the last drawn score and seconds; both start at -1, so the
                // first frame always draws the HUD.
                if (score != max2)
                    hudDirty = true;

                if (seconds != min2)
                    hudDirty = true;

                if (hudDirty) {
                    mCanvas.setColor(2065407);
                    mCanvas.fillRect(0, 51, 128, 12);
                    font.drawText(mCanvas, readString(0, 46) + score, 2, 52, 0, 0);
                    String text = readString(0, 47) + targetScores[difficulty];
                    font.drawText(mCanvas, text, 64, 52, 0, 1);
                    font.drawText(mCanvas, readString(0, 48) + seconds, 88, 52, 0, 4);
                    max2 = score;
                    min2 = seconds;
                } else {
                    mCanvas.setColor(2065407);
                    // Without a full HUD redraw, only the 2-pixel strip under it is repainted.
                    mCanvas.fillRect(0, 61, 128, 2);
                }
                hudDirty = false;
                switch (currentTask) {
                case 0:
                    font.drawTextBounded(mCanvas, readString(0, 40), 64, 65, 124, 0, 0, 1);
                    // The prompt is drawn on two of every four values of bright's low bits, so it
                    // blinks.
                    if ((bright & 3) < 2)
                        font.drawTextBounded(mCanvas, readString(0, 50), 64, 113, 112, 0, 0, 33);
                    break;
                case 1:
                    mCanvas.setColor(8430788);
                    for (int y = 81, count = 0; count < 2; y += 18, count++)
                        mCanvas.fillRect(0, y, 128, 1);
                    // The clip is saved here and restored after the play band, so the clip for
                    // later drawing stays as it was.
                    int clipX = mCanvas.getClipX();
                    int clipY = mCanvas.getClipY();
                    int clipWidth = mCanvas.getClipWidth();
                    int clipHeight = mCanvas.getClipHeight();
                    mCanvas.setClip(0, 64, 128, 53);
                    // Drawing covers up to 5 rows (180 px), enough to fill the 128-pixel play
                    // band; collision checks need only 3.
                    int count = Math.min(line_start + 5, rowCounts[difficulty]);
                    for (int x = line_start; x < count; x++) {
                        int lineX = field + 36 * x;
                        for (int y = 0; y < 3; y++) {
                            byte line = levels[x][y];
                            int lineY = 71 + y * 18;
                            if (line != -1)
                                if (x == line_start && y == line_acting) {
                                    tempInstance[line].setOrigin(lineX, lineY);
                                    int py = -(field_pos * 5);
                                    int px = 10 - lineX;
                                    // Once the collected item has scrolled left of x 10, px pins
                                    // it to the player's x while it rises 5 px per update.
                                    if (10 < lineX)
                                        px = 0;
                                    if (line >= 2)
                                        py = -py;
                                    tempInstance[line].moveBy(px, py);
                                    tempInstance[line].drawResource(mCanvas);
                                } else if (lineX > -8 && lineX < 136) {
                                    tempInstance[line].setOrigin(lineX, lineY);
                                    tempInstance[line].drawResource(mCanvas);
                                }
                        }
                    }
                    instance.setOrigin(10, last_pos);
                    instance.drawResource(mCanvas);
                    mCanvas.setClip(clipX, clipY, clipWidth, clipHeight);
                    break;

                case 2:
                    String textA = won ? readString(0, 43) : readString(0, 44);
                    font.drawText(mCanvas, textA, 64, 90, 0, 3);
                    break;
                default:
                    break;
                }
            }
            drawOverlay(0);

            if (screen == currentItem) {
                mCanvas.setClip(0, 0, 128, 128);
                switch (currentTask) {
                case 0:
                case 1:
                    drawButtons(3, -1, -1);
                    break;
                case 2:
                    drawButtons(-1, 2, -1);
                    break;
                default:
                    break;
                }
                return;
            }
        } else if (i == 2) {
            // Cleared before setup so the first update goes through screen 14 until loading sets
            // it again.
            instanceLoaded = false;
            resetAshenOrderQuest();
            tempInstance = new GameCanvas[4];
            enterState();
            resetInput();
            screenDirty = true;
        } else if (i == 3) {
            for (int slot = 0; slot < 4; slot++)
                if (tempInstance[slot] != null) {
                    tempInstance[slot].release();
                    tempInstance[slot] = null;
                }
            if (instance != null) {
                instance.release();
                instance = null;
            }
            exitState();
            levels = null;
            restoreUnitState(0);
            clearVelocity(0);
            if (artifactSlot != -1) {
                restoreUnitState(artifactSlot);
                clearVelocity(artifactSlot);
            }
            artifactSlot = -1;
        } else if (i == 4) {
            enterState();
            hudDirty = true;
            inMenu = true;
            screenDirty = true;
        }
    }

    private static void resetAshenOrderQuest() {
        resultWin = false;
        resultLose = false;
        field_pos = 0;
        line_acting = -1;
        score = 0;
        won = false;
        // The first row begins at x 132, just past the right edge; this 132 is also the lead-in
        // counted in taskDuration.
        field = 132;
        startingLine = 1;
        // Start in the middle lane at y 89.
        last_pos = 71 + startingLine * 18;
        taskTime = timeLimits[difficulty] * 1000;
        line_start = 0;
        // Scroll speed in pixels per second, chosen so that the 132-pixel lead-in plus 36 pixels
        // per row passes within the time limit; the +1 rounds up. Difficulty 0 gives (132 + 40*36)
        // / 30 + 1 = 53, difficulty 1 gives (132 + 90*36) / 58 + 1 = 59.
        taskDuration = (132 + rowCounts[difficulty] * 36) / timeLimits[difficulty] + 1;
        createBoard();
        currentTask = 0;
        max2 = -1;
        min2 = -1;
        hudDirty = true;
        inMenu = true;
        // The partner is the first unit from 1 to 6 with flag 2; unit 0 is the player.
        for (int i = 0; i < 7; i++)
            if (i != 0 && hasFlag(i, 2)) {
                artifactSlot = i;
                break;
            }

        // Position and velocity overwritten here are put back by restoreUnitState and
        // clearVelocity when the screen is left.
        saveUnitState(0);
        unitX[0] = playerSpots[locationIndex][0];
        unitY[0] = playerSpots[locationIndex][1];
        instances[0].setSequence(25);
        instances[0].setFlag(0x100000, true);
        if (artifactSlot != -1) {
            saveUnitState(artifactSlot);
            unitX[artifactSlot] = partnerSpots[locationIndex][0];
            unitY[artifactSlot] = partnerSpots[locationIndex][1];
            // Flag 1 is set only when the partner stands to the right of the player.
            if (unitX[artifactSlot] > unitX[0])
                instances[artifactSlot].setFlag(1, true);
            instances[artifactSlot].setSequence(25);
            instances[artifactSlot].setFlag(0x100000, true);
        }
    }

    private static void gameEnd() {
        if (!won)
            won = score >= targetScores[difficulty];
        if (currentTask == 0)
            endedEarly = true;
        currentTask = 2;
        instances[0].setFlag(0x100000, false);
        if (won) {
            resultWin = true;
            instances[0].setSequence(12);
            instances[artifactSlot].setSequence(12);
            return;
        }
        resultLose = true;
        if (endedEarly) {
            instances[0].setSequence(12);
        } else
            instances[0].setSequence(26);
        instances[artifactSlot].setSequence(12);
    }

    private static void createBoard() {
        int rows = rowCounts[difficulty];
        levels = new byte[rows][3];
        // The board is split into thirds: with 40 rows that is 13 single rows, rows 13-25 double,
        // and the rest full; with 90 it is 30 and 60.
        int singleRows = rows / 3;
        int doubleRows = singleRows * 2;
        int lastLane = 0;
        for (int row = 0; row < rows; row++) {
            int lane;
            // avoid jumping straight from one outer lane to the other
            if ((lane = nextRandom(0, 2)) == 0 && lastLane == 2 || lane == 2 && lastLane == 0)
                lane = 1;
            if (row < singleRows) {
                levels[row][lane] = (byte) nextRandom(0, 3);

                for (int i = 0; i < 3; i++)
                    if (i != lane)
                        levels[row][i] = -1;
                // lastLane tracks only the lane that holds the scoring item.
                lastLane = lane;
            } else if (row < doubleRows) {
                levels[row][lane] = (byte) nextRandom(0, 1);

                int otherLane;
                // If the second lane equals the first, move it to the next lane modulo 3 so the
                // two always differ.
                if ((otherLane = nextRandom(0, 2)) == lane) {
                    otherLane++;
                    otherLane %= 3;
                }
                levels[row][otherLane] = (byte) nextRandom(2, 3);

                // The three lanes sum to 3, so the remaining lane is 3 - lane - otherLane; for
                // lanes 0 and 2 this gives (6 - 0 - 2) % 3 = 1.
                levels[row][(6 - lane - otherLane) % 3] = -1;
                lastLane = lane;
            } else {
                levels[row][lane] = (byte) nextRandom(0, 1);

                for (int i = 0; i < 3; i++)
                    if (i != lane)
                        levels[row][i] = (byte) nextRandom(2, 3);
                lastLane = lane;
            }
        }
    }

    private static void runLoadStep(int i, int alloc) {
        if (i == 0) {
            // Each update loads one resource; step 4 marks loading as done and returns to the
            // previous screen.
            if (loadStep != -1) {
                if (loadStep == 0)
                    loadChunk(9, true);
                else if (loadStep == 1) {
                    loadingIcon = createFromKey(7);
                } else if (loadStep == 2) {
                    loadingSprite = createFromKey(6);
                    loadingSprite.setOrigin(20, 150);
                    loadingSprite.setSequence(0);
                    loadingSprite.advanceFrame();
                } else if (loadStep == 3) {
                    loadingFrame = createFromKey(8);
                } else if (loadStep == 4) {
                    loadingDone = true;
                    goBack();
                }
            }
            loadStep++;
        } else if (i == 1) {
            int limit = 5;
            // Progress is loadStep + 1 out of 5; in mode 1, extraSteps is added to both values, so
            // the bar continues from earlier steps.
            int progress = loadStep + 1;
            if (loadMode == 1) {
                limit = 5 + extraSteps;
                progress += extraSteps;
            }
            drawLoadingBar(progress, limit);
        } else if (i == 2) {
            // Starting at -1, the first update only advances the counter, so loading begins on the
            // next update.
            loadStep = -1;
            if (loadMode != 1)
                showHint();
        } else if (i == 3) {
            playSound(6, true);
            clearHint();
            resetInput();
            releaseChunk();
        }
    }
}
