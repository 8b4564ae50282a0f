import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;

// Part of the GameCanvas class: loading, updating and painting the memory round, the difficulty menu,
// the stat table helpers and the labelled value drawing. Members it uses that are declared in other parts:
// private static Object[] createDefaultArray()
// private static void parseResource(Object[] frames, int count, boolean flag, int index, byte[] data)
// private static GameCanvas create()
// private void release()
// private void setSequence(int sequence)
// private void resetAnimation()
// private static void loadChunk(int index, boolean flag)
// private static void finishLoading()
// private static void resetInput()
// private static void releaseChunk()
// private static String readString(int i, int i1)
// private static void playSound(int id, boolean flag)
// private static int nextRandom(int min, int max)
// private static void dispatchEvent(int level, int phase)
// private static void pushValue(int value)
// private static void resetStackTo(int value)
// private static void drawLoadingBar(int step, int steps)
// private static void showHint()
// private static void clearHint()
// private static void refreshTimer()
// private static void enterState()
// private static void exitState()
// private static void processPending()
// private static void drawFooterBar(int index)
// private static void drawMenuBox(int index)
// private static void markTask(int index, boolean flag)
// private static void saveUnitState(int index)
// private static void restoreUnitState(int index)
// private static void clearVelocity(int index)
public final class GameCanvas extends FullCanvas implements Runnable
{
    public static Hashtable cache = new Hashtable(20);

    public static int frameCounter;

    public int cursorX;

    public int cursorY;

    public int depth;

    public int speed;

    public int colorIndex;

    public int lives;

    public int dirtyCount;

    public Object[] frames;

    public int cacheKey;

    public static int lastKey = -1;

    public static int bestScore2;

    public static int bestScore3;

    public static short spriteFrames[][] = 
        new short[9][];

    public static int startTime = (int)System.currentTimeMillis();

    public static Sound sounds[];

    public static int keyState;

    public static int cameraY;

    public static int blinkCounter;

    public static boolean paused = false;

    public static boolean paused2 = false;

    public static Graphics graphics;

    public static int screenStack[] = new int[8];

    public static int currentItem;

    public static boolean headerDirty;

    public static boolean inGame;

    public static byte adjacencyCodes[];

    public static String menuLabels2[];

    public static boolean needsRedraw;

    public static int countdown;

    public static boolean allowSkip = false;

    public static int ammo;

    public static int counterD;

    public static short palette[][];

    public static int counterG;

    public static int counterH;

    public static int counterI;

    public static int counterJ;

    public static int counterK;

    public static int counterL;

    public static boolean limitReached;

    public static boolean wonRound;

    public static boolean lostRound;

    public static boolean locked;

    public static int difficulty;

    public static int leftTarget;

    public static int rightTarget;

    public static int bonusSteps;

    public static GameCanvas activeCanvas2;

    public static int boardOffsetX;

    public static int roundStage;

    public static int collected;

    public static int scoreThresholds[] = {
        7200, 10000, 0
    };

    public static int timeLeft;

    public static int timeElapsed;

    public static int loadStep;

    public static final int startLengths[] = {
        3, 4
    };

    public static final int roundCounts[];

    public static GameCanvas menuPanel;

    public static byte pattern[];

    public static byte answers[];

    public static boolean matched[];

    public static int hits;

    public static int round;

    public static boolean finished2;

    public static boolean active;

    public static int roundState;

    public static int inputIndex;

    public static int patternLength;

    public static int shownScore;

    public static int shownRound;

    public static int gameMode;

    public static byte statBonus[];

    public static byte statAdjust[];

    public static short tableValue;

    public static String tableLabel;

    public static int nextScene;

    public static GameCanvas itemSprites[];

    public static int selection;

    public static int cursors[];

    public static String headerText;

    public static String linkParts[];

    public static GameCanvas font;

    public static GameCanvas fontSmall;

    public static GameCanvas bigFont;

    public static short skillLevels[];

    public static byte statLimits[];

    public static int lastAdjusted;

    public static boolean finishFlag;

    public static int actionOffset;

    public static GameCanvas actionSprites[];

    public static int unitX[];

    public static int unitY[];

    // Spawns particles near a random screen edge, each one heading towards the centre.
    private static void spawnParticles(int count)
    {
        for(int n = 0; n < count; n++)
        {
            int edge = nextRandom(0, 21);
            int along = nextRandom(0, 128);
            // Half the time the offset is mirrored to the far edge.
            if(nextRandom(0, 100) < 50)
                edge = 128 - edge;
            int x;
            int y;
            if(nextRandom(0, 100) < 50)
            {
                x = edge;
                y = along;
            } else
            {
                x = along;
                y = edge;
            }
            // (64 - x) << 12 divided by 128 equals (64 - x) * 32. Example: x = 0 gives 2048 and x
            // = 128 gives -2048, so particles move towards the centre from either edge.
            spawnParticle(x, y, 49152, (64 - x << 12) / 128, (64 - y << 12) / 128, 2);
        }
    }

    /**
     * Once limitReached is true it stays true. Difficulty 2 always sets it. Example: at difficulty
     * 0, timeElapsed 7199 leaves it false and 7200 sets it.
     */
    private static void checkTimeLimit()
    {
        if(timeLeft == 0)
            locked = true;
        if(!limitReached && difficulty != 2 && timeElapsed < scoreThresholds[difficulty])
            limitReached = false;
        else
            limitReached = true;
        refreshTimer();
    }

    private static void runSceneStep(int phase, int level)
    {
        if(phase == 0)
        {
            // Loading is spread over three calls, one step per loadStep value 0, 1 and 2; loadStep
            // advances by one on every call.
            if(loadStep != -1)
                if(loadStep == 0)
                    loadChunk(9, true);
                else
                if(loadStep == 1)
                {
                    menuPanel = create();
                    menuPanel.frames = createDefaultArray();
                    parseResource(menuPanel.frames, 5, false, 3, null);
                    // Takes the first item sprite whose cacheKey is 3. If there is none,
                    // activeCanvas2 keeps its previous value.
                    for(int n = 0; n < itemSprites.length; n++)
                    {
                        GameCanvas item;
                        if((item = itemSprites[n]).cacheKey != 3)
                            continue;
                        activeCanvas2 = item;
                        activeCanvas2.setSequence(1);
                        break;
                    }

                } else
                if(loadStep == 2)
                {
                    finishLoading();
                    active = true;
                    resetInput();
                    releaseChunk();
                }
            loadStep++;
        } else
        if(phase == 1)
        {
            // Example: in mode 3 with bonusSteps 2 and loadStep 0, the bar shows step 3 of 5.
            int steps = 3;
            int step = loadStep + 1;
            if(gameMode == 3)
            {
                steps += bonusSteps;
                step += bonusSteps;
            }
            drawLoadingBar(step, steps);
        } else
        if(phase == 2)
        {
            // -1 stops the load steps in phase 0.
            loadStep = -1;
            if(gameMode != 3)
                showHint();
        } else
        if(phase == 3)
        {
            playSound(6, true);
            clearHint();
            resetInput();
        }
    }

    private static void runPhaseStep(int phase, int level)
    {
        if(phase == 0)
        {
            int handled;
            // A pending pause uses up one update: it opens screen 27 unless that screen or screen
            // 10 is already on top, and the round does not advance in that tick.
            if(paused)
            {
                int top = screenStack[currentItem];
                if(top != 27 && top != 10)
                    pushValue(27);
                paused = false;
                handled = 1;
            } else
            {
                handled = 0;
            }
            if(handled != 0)
                return;
            if(level != currentItem && paused2 && active)
            {
                dispatchEvent(level - 1, 0);
                paused2 = false;
            }
            if(level == currentItem)
            {
                if(inGame)
                    dispatchEvent(level - 1, 0);
                // active stays false until the third load step of runSceneStep sets it; until then
                // updates push screen 17.
                if(!active)
                {
                    pushValue(17);
                    return;
                } else
                {
                    if(roundState != 3)
                        inGame = true;
                    switch(roundState)
                    {
                    default:
                        break;

                    case 0:
                        if((keyState & 0x400020) != 0)
                            roundState = 1;
                        break;

                    case 1:
                        boardOffsetX++;
                        // With allowSkip set, key 0x400 ends the game as a forced win, because
                        // finishRound keeps a finished2 that is already true.
                        if(allowSkip && (keyState & 0x400) != 0)
                        {
                            finished2 = true;
                            finishRound();
                        }
                        // Each symbol is shown for 10 ticks, so a pattern of 4 finishes showing
                        // after 40 ticks.
                        if(boardOffsetX == patternLength * 10)
                        {
                            roundState = 3;
                            boardOffsetX = 0;
                            inputIndex = 0;
                        }
                        break;

                    case 3:
                        boardOffsetX++;
                        if(inputIndex < patternLength)
                        {
                            // A press counts as correct whenever the expected bit is among the
                            // held keys, even if the lowest set bit, which is what gets recorded
                            // as the answer, is a different symbol.
                            byte expected = pattern[inputIndex];
                            if((keyState & 1 << expected) != 0)
                            {
                                hits++;
                                matched[inputIndex] = true;
                            }
                            if((keyState & 0x3ff) != 0)
                            {
                                // The lowest set key bit is the entered symbol.
                                int symbol = 0;
                                // This loop always stops because the check above guarantees one of
                                // the low ten bits is set.
                                for(int bits = keyState; (bits & 1) == 0; bits >>= 1)
                                    symbol++;
                                answers[inputIndex] = (byte)(0 + symbol);
                                inputIndex++;
                            }
                        }
                        // The round ends once every symbol is entered or at the first mistake:
                        // hits only grows on correct presses, so hits < inputIndex means a wrong
                        // key was recorded.
                        if(inputIndex >= patternLength || hits < inputIndex)
                        {
                            if(hits == patternLength)
                                collected++;
                            roundState = 4;
                            activeCanvas2.resetAnimation();
                            actionSprites[0].resetAnimation();
                            hits = 0;
                            boardOffsetX = 0;
                            if(inputIndex > patternLength)
                                inputIndex = patternLength;
                        }
                        if(allowSkip && (keyState & 0x400) != 0)
                        {
                            finished2 = true;
                            finishRound();
                        }
                        break;

                    case 4:
                        boardOffsetX++;
                        // Feedback lasts 16 ticks, then the next round replays the pattern one
                        // symbol longer.
                        if(boardOffsetX == 16)
                        {
                            roundState = 1;
                            boardOffsetX = 0;
                            round++;
                            for(int n = 0; n < patternLength; n++)
                                matched[n] = false;

                            inputIndex = 0;
                            patternLength++;
                            // pattern, answers and matched hold 6 entries, so patternLength must
                            // never pass 6. Reaching the round limit undoes the increment so the
                            // result screen still shows the last pattern played.
                            if(round >= roundCounts[difficulty])
                            {
                                round = roundCounts[difficulty] - 1;
                                patternLength--;
                                finishRound();
                            } else
                            if(collected < round)
                            {
                                finishRound();
                                round--;
                            }
                        }
                        break;

                    case 5:
                        processPending();
                        if((keyState & 0x408020) != 0)
                            showRoundResult();
                        break;
                    }
                    // Key 0x4000 leaves to screen 27 in every state except the result screen.
                    if(roundState != 5 && (keyState & 0x4000) != 0)
                    {
                        pushValue(27);
                        return;
                    }
                }
            }
        } else
        if(phase == 1)
        {
            if(active)
            {
                dispatchEvent(level - 1, 1);
                if(currentItem == level)
                    graphics.setClip(0, 67, 128, 61);
                graphics.setColor(0x0854ad);
                graphics.fillRect(0, 80, 128, 36);
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 67, 128, 1);
                graphics.fillRect(0, 79, 128, 1);
                graphics.fillRect(0, 116, 128, 1);
                // The header strip is repainted only when the score or round changes, or after
                // headerDirty is set.
                if(collected != shownScore)
                    headerDirty = true;
                if(round != shownRound)
                    headerDirty = true;
                if(headerDirty)
                {
                    graphics.setColor(0x1f83ff);
                    graphics.fillRect(0, 68, 128, 11);
                    font.drawText(graphics, (new StringBuffer()).append(readString(0, 46)).append(collected).toString(), 3, 69, 0, 0);
                    String s;
                    font.drawText(graphics, s = (new StringBuffer()).append(readString(0, 47)).append(roundCounts[difficulty]).toString(), 64, 69, 0, 1);
                    font.drawText(graphics, (new StringBuffer()).append(readString(0, 49)).append(round + 1).append("/").append(roundCounts[difficulty]).toString(), 86, 69, 0, 4);
                    shownScore = collected;
                    shownRound = round;
                }
                headerDirty = false;
                switch(roundState)
                {
                case 0:
                    font.drawTextBounded(graphics, readString(0, 41), 64, 91, 124, 15, 9, 3);
                    if((blinkCounter & 3) < 2)
                        font.drawTextBounded(graphics, readString(0, 50), 64, 108, 120, 0, 0, 33);
                    break;

                case 1:
                case 3:
                case 4:
                    if(roundState == 1)
                        font.drawTextBounded(graphics, readString(0, 41), 64, 84, 124, 15, 9, 17);
                    else
                    if(roundState == 3)
                        font.drawTextBounded(graphics, readString(0, 42), 64, 84, 124, 15, 9, 17);
                    // Centres a row of symbols spaced 18 pixels apart on x = 64. Example:
                    // patternLength 4 gives 64 - 27 = 37, so symbols are drawn at 37, 55, 73 and
                    // 91.
                    int x = 64 - (18 * (patternLength - 1) >> 1);
                    int spare = 0;
                    int from = 0;
                    int entered = 0;
                    int to;
                    if(roundState == 1)
                    {
                        // Reveals one more symbol every 10 ticks, capped at the pattern length;
                        // only the newest one is drawn.
                        if((to = boardOffsetX / 10 + 1) > patternLength)
                            to = patternLength;
                        from = to - 1;
                        x += 18 * from;
                    } else
                    if(roundState == 3)
                    {
                        if((entered = inputIndex) >= patternLength)
                            entered = patternLength;
                        to = patternLength;
                    } else
                    {
                        to = inputIndex;
                    }
                    // The loop narrows the clip for each symbol, so the caller's clip is saved
                    // here and restored after the sprite is drawn.
                    int clipX = graphics.getClipX();
                    int clipY = graphics.getClipY();
                    int clipWidth = graphics.getClipWidth();
                    int clipHeight = graphics.getClipHeight();
                    // During the showing phase a symbol is visible for 8 of every 10 ticks, which
                    // leaves a gap between two equal symbols in a row.
                    if(roundState == 3 || roundState == 4 && (blinkCounter & 3) < 2 || roundState == 1 && boardOffsetX % 10 < 8)
                        for(; from < to; from++)
                        {
                            graphics.setClip(0, 79, 128, 36);
                            int symbol = pattern[from];
                            if(roundState == 3 && from >= entered)
                                symbol = 10;
                            else
                            if(roundState == 3 || roundState == 4)
                                symbol = answers[from];
                            menuPanel.setSequence(symbol);
                            // Entered answers that did not match are drawn with colour index 1.
                            if(roundState != 1 && !matched[from] && (roundState != 3 || from < entered))
                                menuPanel.colorIndex = 1;
                            else
                                menuPanel.colorIndex = 0;
                            menuPanel.setOrigin(x, 102);
                            menuPanel.drawResource(graphics);
                            x += 18;
                        }
                    if(roundState == 3)
                        to = entered;
                    if(roundState != 1 && to > 0)
                    {
                        // The sequence is only set and restarted when it changes; otherwise the
                        // animation would restart on every frame.
                        if(matched[to - 1])
                        {
                            if(actionSprites[0].cursorX2 != 16)
                            {
                                actionSprites[0].setSequence(16);
                                actionSprites[0].resetAnimation();
                                activeCanvas2.resetAnimation();
                            }
                        } else
                        if(actionSprites[0].cursorX2 != 36)
                        {
                            actionSprites[0].setSequence(36);
                            actionSprites[0].resetAnimation();
                            activeCanvas2.resetAnimation();
                        }
                    } else
                    if(actionSprites[0].cursorX2 != 2)
                    {
                        actionSprites[0].setSequence(2);
                        actionSprites[0].resetAnimation();
                        activeCanvas2.resetAnimation();
                    }
                    actionSprites[0].setFlag(1, false);
                    actionSprites[0].setFlag(0x100000, true);
                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                    break;

                case 5:
                    String result;
                    if(finished2)
                        result = readString(0, 43);
                    else
                        result = readString(0, 44);
                    font.drawText(graphics, result, 64, 98, 0, 3);
                    break;

                default:
                    break;
                }
            }
            drawFooterBar(0);
            if(level == currentItem)
            {
                graphics.setClip(0, 0, 128, 128);
                if(roundState == 5)
                {
                    drawButtons(-1, 2, -1);
                    return;
                }
                drawButtons(3, -1, -1);
                return;
            }
        } else
        if(phase == 2)
        {
            active = false;
            resetRound();
            enterState();
            resetInput();
            return;
        }
        if(phase == 3)
        {
            // Runs on exit: releases the panel and the round arrays, and restores the unit state
            // saved in resetRound.
            if(menuPanel != null)
            {
                menuPanel.release();
                menuPanel = null;
            }
            exitState();
            pattern = null;
            answers = null;
            matched = null;
            restoreUnitState(0);
            clearVelocity(0);
            return;
        }
        if(phase == 4)
        {
            enterState();
            headerDirty = true;
            inGame = true;
            return;
        } else
        {
            return;
        }
    }

    private static void resetRound()
    {
        wonRound = false;
        lostRound = false;
        collected = 0;
        hits = 0;
        round = 0;
        finished2 = false;
        boardOffsetX = 0;
        roundStage = 1;
        inputIndex = 0;
        initSequence();
        roundState = 0;
        // -1 never equals a real score, so the first paint always draws the header.
        shownScore = -1;
        headerDirty = true;
        inGame = true;
        // The unit position is saved before being moved to palette[9], and phase 3 of runPhaseStep
        // restores it.
        saveUnitState(0);
        unitX[0] = palette[9][0];
        unitY[0] = palette[9][1];
        actionSprites[0].setSequence(2);
        actionSprites[0].setFlag(0x100000, true);
    }

    private static void finishRound()
    {
        // A win set earlier by the skip key is kept; otherwise the game is won only when every
        // round was collected.
        if(!finished2)
            finished2 = collected >= roundCounts[difficulty];
        // Ending while still on the intro screen also sets locked.
        if(roundState == 0)
            locked = true;
        roundState = 5;
        actionSprites[0].setFlag(0x100000, false);
        if(finished2)
        {
            wonRound = true;
            actionSprites[0].setSequence(2);
        } else
        {
            lostRound = true;
            actionSprites[0].setSequence(26);
        }
    }

    private static void initSequence()
    {
        pattern = new byte[6];
        answers = new byte[6];
        matched = new boolean[6];
        int i = 0;
        // All 6 symbols are drawn up front, so each round replays a longer prefix of the same
        // pattern. startLengths has entries only for difficulties 0 and 1.
        patternLength = startLengths[difficulty];
        for(int n = 0; n < 6; n++)
        {
            pattern[n] = (byte)nextRandom(0, 9);
            matched[n] = false;
        }
    }

    private static void showRoundResult()
    {
        markTask(3, finished2);
        // With finishFlag set, this pushes screen 75 and returns before the chunk is released.
        if(finishFlag)
        {
            pushValue(75);
            return;
        }
        releaseChunk();
        if(finished2)
        {
            // A negative target or 188 means no follow-up scene.
            if(leftTarget >= 0 && leftTarget != 188)
            {
                actionSprites[0].setSequence(3);
                nextScene = leftTarget;
                pushValue(51);
            }
        } else
        if(rightTarget >= 0 && rightTarget != 188)
        {
            actionSprites[0].setSequence(3);
            nextScene = rightTarget;
            pushValue(51);
            return;
        }
    }

    private static void runMenuStep(int phase, int level)
    {
        if(phase == 0)
        {
            dispatchEvent(level - 1, 0);
            if(level == currentItem)
            {
                int choice;
                // -1 means back and a value of 0 or more is the chosen row; any other result
                // leaves the menu open.
                if((choice = handleSelectionKey(linkParts.length, level, 0x40004, 0x200100, -1)) == -1)
                {
                    releaseChunk();
                    return;
                }
                if(choice >= 0)
                {
                    difficulty = choice;
                    finishFlag = true;
                    locked = false;
                    switch(gameMode)
                    {
                    case 0:
                    case 1:
                    case 3:
                        selection = -1;
                        resetStackTo(41);
                        break;

                    case 2:
                        resetStackTo(23);
                        break;
                    }
                    return;
                }
            }
        } else
        if(phase == 1)
        {
            dispatchEvent(level - 1, 1);
            drawMenuBox(13);
            drawButtons(0, 2, -1);
            return;
        } else
        if(phase == 2)
        {
            cursors[level] = 0;
            headerText = readString(0, 54);
            // The third difficulty row is offered only in game mode 2.
            if(gameMode == 2)
                linkParts = (new String[] {
                    menuLabels2[0], menuLabels2[1], menuLabels2[2]
                });
            else
                linkParts = (new String[] {
                    menuLabels2[0], menuLabels2[1]
                });
            resetInput();
            return;
        } else
        {
            if(phase == 3)
            {
                headerText = null;
                linkParts = null;
                return;
            }
            if(phase == 4)
            {
                // currentItem is lowered for this call so the screen below paints as if it were on
                // top; it is then restored.
                currentItem--;
                needsRedraw = true;
                dispatchEvent(level - 1, 1);
                currentItem++;
                return;
            }
        }
    }

    private static void applyTables(byte bonuses[], byte adjustments[], int value)
    {
        applyTablesLabeled(bonuses, adjustments, value, readString(0, 14));
    }

    private static void applyTablesLabeled(byte bonuses[], byte adjustments[], int value, String label)
    {
        statBonus = bonuses;
        statAdjust = adjustments;
        tableValue = (short)value;
        tableLabel = label;
        if(statBonus != null)
        {
            for(int k = 1; k < 7; k++)
            {
                // For each slot k from 1 to 6 except actionOffset, adjacencyCodes holds a pair of
                // indices at 2k and 2k + 1. The pair member with the lower skill plus bonus is the
                // one checked, and a tie picks the second.
                if(k == actionOffset)
                    continue;
                int first = adjacencyCodes[(k << 1) + 0];
                int second = adjacencyCodes[(k << 1) + 1];
                int weaker = skillLevels[first] + statBonus[first] >= skillLevels[second] + statBonus[second] ? second : first;
                byte excess = (byte)(statLimits[k] - skillLevels[weaker] - statBonus[weaker]);
                if(statAdjust != null)
                    excess += statAdjust[k];
                // Lowers the adjustment until the excess becomes zero, which makes statAdjust[k]
                // equal the weaker total minus the limit. Example: limit 10 with a weaker total of
                // 7 gives -3, whatever the old adjustment was. Values are bytes and wrap outside
                // -128 to 127.
                if(excess > 0 && statLimits[k] > 0)
                {
                    // A null adjustment table is replaced by a new 7-entry array. A table that is
                    // passed in is changed in place through statAdjust.
                    if(statAdjust == null)
                        statAdjust = new byte[7];
                    statAdjust[k] -= excess;
                    lastAdjusted = k;
                }
            }

        }
    }

    private static void drawLabeledValue(int x, int y, GameCanvas icon, int sequence, String label, int trend, boolean highlight, int value, int delta)
    {
        icon.setSequence(sequence);
        icon.setOrigin(x, y);
        icon.drawResource(graphics);
        // Text starts half the span between entries 3 and 1 of the first frame, plus 2. Example:
        // 12 and 0 give x + 8.
        int textX = x + ((((int[])icon.frames[0])[3] - ((int[])icon.frames[0])[1] >> 1) + 2);
        String text;
        // A colon is always added, and a space too unless the label contains string 19.
        if((text = (new StringBuffer()).append(label).append(":").toString()).indexOf(readString(0, 19)) == -1)
            text = (new StringBuffer()).append(text).append(" ").toString();
        int labelWidth = font.measureText(text, 0, text.length());
        font.drawText(graphics, text, textX, y, 0, 2);
        textX += labelWidth;
        String valueText = (new StringBuffer()).append("").append(value).toString();
        int valueWidth;
        // With no trend, the value uses the big or small font depending on highlight and is drawn
        // 2 pixels lower; any trend uses the normal font.
        if(trend == 0)
            if(highlight)
            {
                valueWidth = bigFont.measureText(valueText, 0, valueText.length());
                bigFont.drawText(graphics, valueText, textX, y + 2, 0, 2);
            } else
            {
                valueWidth = fontSmall.measureText(valueText, 0, valueText.length());
                fontSmall.drawText(graphics, valueText, textX, y + 2, 0, 2);
            }
        else
        {
            valueWidth = font.measureText(valueText, 0, valueText.length());
            font.drawText(graphics, valueText, textX, y, 0, 2);
        }
        textX += valueWidth + 2;
        if(trend > 0)
        {
            String deltaText = (new StringBuffer()).append("+").append(delta).toString();
            bigFont.drawText(graphics, deltaText, textX, y + 2, 0, 2);
            return;
        }
        // A negative delta is printed as it is, so any minus sign must come from the value itself.
        if(trend < 0)
        {
            String deltaText = (new StringBuffer()).append("").append(delta).toString();
            fontSmall.drawText(graphics, deltaText, textX, y + 2, 0, 2);
        }
    }
}
