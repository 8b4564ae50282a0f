import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable
{
    public static Hashtable resourceCache = new Hashtable<>(20);
    public int dirtyCount;
    public int x;
    public int y;
    public int width;
    public int height;
    public byte[] data;
    public int frameIndex;
    public int frameCount;
    public int anchor;

    public GameCanvas next;
    public Object[] frames;

    public int cacheKey;
    public boolean dirty2 = false;
    public static GameCanvas instance;
    public static short[][] shortTables = new short[9][];
    public static int randomSeed = (int) System.currentTimeMillis();
    public static Sound[] sounds;
    public static int currentSoundIndex = -1;
    public static int keyState;
    public static int keyState2;
    public static int heldKeys;
    public static int pressedKeys;
    public static int previousKeys;
    public static int keyTimer;
    public static boolean paused = false;
    public static Graphics graphics;
    public static int[] screenStack = new int[8];
    public static int currentItem;
    public static String[] textTable;
    public static byte[] stateBytes;
    public static String[] names;
    public static byte[][] actionData;
    public static byte[] levelData;
    public static byte[] iconIds;
    public static byte[] classSlots;
    public static int[] layerTags;
    public static int[] messageIds;
    public static int frameCounter;
    public static GameCanvas focusSprite;
    public static boolean allowSkip = false;
    public static int messageParam;
    public static String statusText2;
    public static int score;
    public static GameCanvas cursorSprite;
    public static boolean overlayShown;
    public static boolean clipDirty;
    public static int listOffset;
    public static int listSize;
    public static int screenWidth = 128;
    public static boolean actionPending;
    public static boolean altMode;
    public static boolean canAdvance;
    public static boolean locked;
    public static boolean eventActive;
    public static int targetId;
    public static int secondTargetId;
    public static int pendingSlot;
    public static int bonusSteps;
    public static int queuedMessage;
    public static boolean sessionActive;
    public static int menuResult;
    public static boolean sceneReady;
    public static boolean autoPlay;
    public static int[] slotItems = new int[6];
    public static boolean sleepPending;
    public static boolean arrivalHandled = false;
    public static boolean statsChanged;
    public static boolean changedFlag;
    public static boolean noticePending;
    public static boolean resetPending;
    public static int tiredTime;
    public static boolean bonusFlag;
    public static int bestScore;
    public static boolean detailsDrawn;
    public static int lastSlot;
    public static int bedTime;
    public static boolean sleeping;
    public static boolean busy2;
    public static boolean autoPlay2;
    public static int lastReminderTime;
    public static int noticeTimer;
    public static int loadStep;
    public static GameCanvas[] loadedSprites;
    public static GameCanvas backgroundSprite;
    public static boolean boardReady;
    public static boolean extendedLayout;
    public static int menuSelection;
    public static byte dialogState;
    public static int currentEventId;
    public static int bonusId;
    public static int currentSlot;
    public static boolean exitFlag;
    public static byte[][] actionTable;
    public static int actionCount;
    public static int clock;
    public static int hour;
    public static int cityIndex;
    public static short recordCount;
    public static byte[][] courseRoutes;
    public static int[][] courseTimes;
    public static int activeMask;
    public static byte courseState;
    public static byte lastCourse;
    public static byte currentCourse;
    public static byte courseStage;
    public static int courseStartTime;
    public static int courseNoticeTime;
    public static boolean clipFull;
    public static boolean clockChanged;
    public static boolean cityChanged;
    public static boolean goldChanged;
    public static int lastClock;
    public static int lastCity;
    public static short savedPosition;
    public static GameCanvas hud;
    public static short[] skillLevels;
    public static short gold;
    public static byte[] unlockedFlags;
    public static byte[] healthLevels;
    public static int[] lastVisitTimes;
    public static int courseLevel;
    public static boolean finishFlag;
    public static int[][] eventQueue;
    public static int eventQueueSize;
    public static int actionOffset;
    public static byte levelCount;
    public static byte[][][] eventTable;
    public static byte[][] levelTasks;
    public static int[] levelEvents;
    public static byte[] levelActions;
    public static byte[] levelDelays;
    public static byte[][] levelUnlocks;
    public static byte level;
    public static boolean[] fired;
    public static boolean levelTriggered;
    public static int levelTriggerTime;
    public static boolean allDone;
    public static GameCanvas[] actionSprites;
    public static int[] slotEvents;
    public static byte[] slotCourses;
    public static boolean alertShown;

    // Screen handler: phase 0 updates, 1 draws, 2 enters, 3 leaves, 4 resumes
    private static void handleStep(int phase, int screen)
    {
        if (phase == 0)
        {
            dispatchEvent(screen - 1, 0);
            if (sceneReady)
            {
                // Deliver the item waiting at the slot the player arrived at
                if (!arrivalHandled && screenStack[currentItem] == 9 && !paused)
                {
                    arrivalHandled = true;
                    int itemValue = slotItems[pendingSlot];
                    slotItems[pendingSlot] = 0;
                    // The slot was already cleared above, so the item is consumed even when
                    // nothing is delivered. Values 0, negatives and 188 start no event.
                    if (itemValue != 0 && itemValue >= 0 && itemValue != 188)
                    {
                        actionSprites[0].setSequence(3);
                        currentEventId = itemValue;
                        pushValue(51);
                    }
                }

                layoutSlots();
            }

            // Animation advances for every sprite in the list on each update, even when this
            // screen is not current.
            for (GameCanvas canvas = instance; canvas != null; canvas = canvas.next)
                canvas.advanceFrame();

            // The game logic below runs only when screen equals currentItem.
            if (screen == currentItem)
            {
                if (!sceneReady)
                {
                    pushValue(10);
                    return;
                }

                if (menuSelection >= 0)
                {
                    autoPlay = true;
                    menuResult = menuSelection;
                }

                if (autoPlay)
                {
                    showMenuResult();
                    return;
                }

                // Debug shortcuts: advance the clock or add money
                if (allowSkip)
                {
                    if ((heldKeys & 0x400) != 0)
                        setGameTime(clock + 60);
                    else if ((heldKeys & 0x800) != 0)
                        setMoney(gold + 25);
                }

                // The bedtime route ends only once the player stands on their own class slot.
                if (sleepPending && sceneReady && currentSlot == classSlots[actionOffset - 1])
                {
                    finishRoute();

                    if (actionOffset == 4)
                        addAction(15, -1, 0);
                    else {
                        int h = findLayerByTag(layerTags[actionOffset - 1]);
                        addAction(14, 1, h);
                    }

                    setState(0, 3);
                    return;
                }

                // Complete the current level once its event has been triggered
                if ((eventActive && currentEventId == levelEvents[level] || levelActions[level] == 2) && levelTriggered)
                {
                    // The board state is captured before the unlocks, so visit times are reset
                    // only on the transition from not all done to all done, not on every later
                    // level.
                    boolean boardState = allTasksDone();
                    for (int trapCount = 0; trapCount < levelUnlocks[level].length; trapCount++)
                        unlockedFlags[levelUnlocks[level][trapCount]] = 1;

                    if (!boardState && allTasksDone())
                        for (int itemValue = 0; itemValue < 7; itemValue++)
                            lastVisitTimes[itemValue] = clock;

                    if (levelActions[level] == 2)
                        changedFlag = true;

                    // Reaching level 2 marks event row 0 as fired. Past the last level, allDone
                    // stops further level triggers.
                    if (level + 1 < levelCount)
                    {
                        selectLevel(level + 1);

                        if (level == 2)
                            fired[0] = true;
                    }
                    else
                        allDone = true;

                    levelTriggered = false;
                }

                // Schedule a random course when none is running
                if (courseState == 0 && allTasksDone() && courseLevel > 0 && (allLevelsDone() || levelTasks[level].length == 0))
                {
                    int counter = 0;
                    byte actionIndex = (byte) nextRandom(0, recordCount - 1);

                    // Linear probe from a random start, wrapping around. A record qualifies when
                    // its bit in activeMask is set, its route does not start at actionOffset, and
                    // pairRelation of its two route ends is 0. After recordCount misses the index
                    // becomes -1 and nothing is scheduled.
                    while ((activeMask & 1 << actionIndex) == 0 || courseRoutes[actionIndex][0] == actionOffset || pairRelation(courseRoutes[actionIndex][0], courseRoutes[actionIndex][1]) != 0)
                    {
                        actionIndex = (byte) ((actionIndex + 1) % recordCount);
                        counter++;
                        if (counter >= recordCount)
                        {
                            actionIndex = -1;
                            break;
                        }
                    }

                    if (actionIndex >= 0)
                    {
                        int randAction = courseRoutes[actionIndex][2];
                        // Route type 2 picks the afternoon or evening window at random. Hours are
                        // 12-17 for type 0 and 18-20 otherwise.
                        if (randAction == 2)
                            randAction = nextRandom(0, 1);
                        int randHour;
                        if (randAction == 0)
                            randHour = nextRandom(12, 17);
                        else
                            randHour = nextRandom(18, 20);
                        int finishTime = toAbsoluteMinutes(0, randHour * 60);
                        int expiryTime = finishTime - clock;
                        // If the notice lead time courseTimes[..][5] would not fit before the
                        // finish, or the finish is less than 1440 minutes (one day) ahead, the
                        // same hour on the next day is used.
                        if (expiryTime < courseTimes[actionIndex][5] || finishTime < clock + 1440)
                            finishTime = toAbsoluteMinutes(1, randHour * 60);

                        currentCourse = actionIndex;
                        courseStage = 0;
                        courseStartTime = finishTime;
                        // The notice fires lead minutes before the start, e.g. start 2000 with
                        // lead 120 gives notice at 1880.
                        courseNoticeTime = finishTime - courseTimes[actionIndex][5];
                        courseState = 1;
                    }
                }

                // Advance the running course by time
                if (courseState == 1)
                    if (clock >= courseStartTime + 60 && courseStage < 5)
                        courseStage = 5;
                    else if (clock >= courseStartTime - 30 && clock < courseStartTime + 60 && courseStage < 7)
                    {
                        if (courseRoutes[currentCourse][1] == currentSlot)
                        {
                            int recVal = courseRoutes[currentCourse][0];
                            slotEvents[recVal] = courseTimes[currentCourse][2];
                            slotCourses[recVal] = currentCourse;
                        }
                    }
                    else if (courseStage == 2 && clock >= courseStartTime - 60)
                        courseStage = 3;
                    else if (courseStage == 0 && clock >= courseNoticeTime)
                        courseStage = 1;

                if ((eventActive || canAdvance) && courseState == 1 && (currentEventId == courseTimes[currentCourse][3] || currentEventId == courseTimes[currentCourse][2] || currentEventId == targetId || currentEventId == secondTargetId))
                {
                    // A stage 7 course resets with mode 1, or 0 in altMode. Stage 6 resets with
                    // mode 2.
                    if (canAdvance && courseStage == 7)
                        resetEvent(!altMode ? 1 : 0);
                    else if (courseStage == 6)
                        resetEvent(2);
                }

                // Each flag pushes one screen and ends this update, so at most one shows per pass.
                // Stats go first, then the changed notice, the general notice and the reset.
                if (statsChanged)
                {
                    pushValue(49);
                    statsChanged = false;
                    return;
                }

                if (changedFlag)
                {
                    pushValue(32);
                    changedFlag = false;
                    return;
                }

                if (noticePending)
                {
                    pushValue(31);
                    noticePending = false;
                    return;
                }

                if (resetPending)
                {
                    sessionActive = false;
                    pushValue(12);
                    resetPending = false;
                    return;
                }

                // && binds tighter than ||, so this block runs when bit 0x4000 of keyState is
                // clear and the action deadline in bestScore is unset (at most 0) or not yet
                // reached, or whenever autoPlay2 is set. Otherwise control falls through to the
                // pending-action handling below.
                if ((keyState & 0x4000) == 0 && (clock < bestScore || bestScore <= 0) || autoPlay2)
                {
                    // A queuedMessage of -1 means nothing is queued.
                    if (queuedMessage >= 0)
                    {
                        bonusId = queuedMessage;
                        actionSprites[0].setSequence(3);
                        currentEventId = 191;
                        pushValue(51);
                        queuedMessage = -1;
                        return;
                    }

                    // Periodic reminder about a character not visited for two days
                    if (allTasksDone() && clock - lastReminderTime > 180)
                        for (int itemValue = 1; itemValue <= 6; itemValue++)
                        {
                            if (itemValue == actionOffset || clock - lastVisitTimes[itemValue] <= 2880)
                                continue;

                            lastVisitTimes[itemValue] = clock;
                            lastReminderTime = clock;
                            addSpawn(messageIds[itemValue - 1], itemValue, 1);
                            break;
                        }

                    // Drop a course that was never started
                    if (courseState == 1 && courseStage <= 1 && courseStartTime <= clock)
                    {
                        courseState = 0;
                        actionPending = false;
                        bestScore = -1;
                    }

                    if (courseState == 1 && (courseStage == 1 || courseStage == 5 || courseStage == 3))
                        startAction();

                    // Hysteresis: the flag is raised (message 25) once some health level drops
                    // below -10, and lowered (message 26) only once every level is back at 0 or
                    // above. Values from -10 to -1 leave it unchanged.
                    if (bonusFlag)
                    {
                        bonusFlag = false;
                        for (int itemValue = 0; itemValue < 7; itemValue++)
                        {
                            if (healthLevels[itemValue] >= 0)
                                continue;

                            bonusFlag = true;
                            break;
                        }

                        if (!bonusFlag)
                            addSpawn(26, iconIds[actionOffset - 1], 0);
                    }
                    else
                    {
                        bonusFlag = false;
                        for (int itemValue = 0; itemValue < 7; itemValue++)
                        {
                            if (healthLevels[itemValue] >= -10)
                                continue;

                            bonusFlag = true;
                            break;
                        }

                        if (bonusFlag)
                            addSpawn(25, iconIds[actionOffset - 1], 0);
                    }

                    if (clock >= tiredTime && !bonusFlag)
                    {
                        addSpawn(24, iconIds[actionOffset - 1], 2);
                        tiredTime = toAbsoluteMinutes(3, 720);
                    }

                    // A negative trigger time means none is scheduled. Delays come from a signed
                    // byte, so at most 127 minutes ahead.
                    if (allLevelsDone() && !levelTriggered && !allDone && levelTriggerTime < 0)
                        levelTriggerTime = clock + levelDelays[level];

                    // A trigger time of exactly 0 never fires.
                    if (levelTriggerTime > 0 && clock >= levelTriggerTime)
                    {
                        levelTriggered = true;

                        levelTriggerTime = -1;

                        switch (levelActions[level])
                        {
                        case 0:
                            if (levelEvents[level] >= 0 && levelEvents[level] != 188)
                            {
                                actionSprites[0].setSequence(3);
                                currentEventId = levelEvents[level];
                                pushValue(51);
                            }
                            return;
                        case 1:
                            startAction();
                            break;
                        default:
                            break;
                        }
                    }

                    int currentHour = hour;
                    // Only hour 22 qualifies. busy2 keeps the event from repeating while it stays
                    // set.
                    if (currentHour >= 22 && currentHour < 23 && !busy2)
                    {
                        actionSprites[0].setSequence(3);
                        currentEventId = 182;
                        pushValue(51);
                        busy2 = true;
                        return;
                    }

                    // Day runs from 08:00 to 22:59. Anything else counts as night.
                    if (currentHour < 23 && currentHour >= 8)
                    {
                        // Morning after sleeping: apply the hours slept
                        if (currentHour >= 8 && currentHour < 23 && sleeping)
                        {
                            // Sleep cost is counted from 23:00 of the previous day, rounded down
                            // to whole hours plus one. E.g. a bedtime 90 minutes after that gives
                            // 1 + 1 = 2, so stat 1 changes by -2.
                            int ptime = toAbsoluteMinutes(-1, 1380);
                            int diffHours = (bedTime - ptime) / 60 + 1;
                            byte[] change = new byte[4];
                            change[1] = (byte) (diffHours * -1);
                            applyTablesLabeled(change, null, -5, readString(0, 45));
                            statsChanged = true;
                            sleeping = false;
                        }
                    }
                    else
                    {
                        // Night: return to the main screen
                        while (screenStack[currentItem] != 9)
                            popState();

                        if (!sleepPending)
                        {
                            sleeping = true;
                            actionSprites[0].setSequence(3);
                            currentEventId = 186;
                            pushValue(51);
                            sleepPending = true;
                            return;
                        }

                        // At night with an event active, the player is sent home by setting
                        // pendingSlot and clearing sceneReady. The return skips the flag reset at
                        // the end of this block.
                        if (eventActive)
                        {
                            if (currentSlot != classSlots[actionOffset - 1])
                            {
                                pendingSlot = classSlots[actionOffset - 1];
                                sceneReady = false;
                                arrivalHandled = false;
                            }

                            return;
                        }
                    }

                    if (eventQueueSize > 0)
                        startAction();

                    // Each row is [type, index, threshold]. Type 2 checks a health level and type
                    // 3 a skill level. fired is indexed by the same row number.
                    if (eventTable != null)
                        for (int itemValue = 0; itemValue < eventTable[level].length; itemValue++)
                            if (!fired[itemValue])
                                switch (eventTable[level][itemValue][0])
                                {
                                case 2:
                                {
                                    // Health threshold reached
                                    byte k = eventTable[level][itemValue][1];
                                    byte j = eventTable[level][itemValue][2];
                                    if (healthLevels[k] >= j)
                                        markLevelDone(itemValue);
                                    break;
                                }
                                case 3:
                                {
                                    // Skill threshold reached
                                    byte i = eventTable[level][itemValue][1];
                                    byte k = eventTable[level][itemValue][2];
                                    if (skillLevels[i] >= k)
                                        markLevelDone(itemValue);
                                    break;
                                }
                                default:
                                    break;
                                }

                    eventActive = false;
                    canAdvance = false;
                    autoPlay2 = false;
                    return;
                }

                boolean pendingAction = true;

                // At most one thing is shown per pass, in this priority: a triggered type 1 level
                // event, course stage 5, course stage 1, course stage 3, then the first queued
                // event. pendingAction turns false once something is handled.
                if (actionPending)
                {
                    if (levelTriggered && levelActions[level] == 1)
                    {
                        if (levelEvents[level] >= 0 && levelEvents[level] != 188)
                        {
                            actionSprites[0].setSequence(3);
                            currentEventId = levelEvents[level];
                            pushValue(51);
                        }
                        pendingAction = false;
                    }

                    if (pendingAction && courseState == 1)
                        if (courseStage == 5)
                        {
                            if (courseTimes[currentCourse][3] >= 0 && courseTimes[currentCourse][3] != 188)
                            {
                                actionSprites[0].setSequence(3);
                                currentEventId = courseTimes[currentCourse][3];
                                pushValue(51);
                            }
                            courseStage = 6;
                            lastCourse = currentCourse;
                            pendingAction = false;
                        }
                        else if (courseStage == 1)
                        {
                            if (courseTimes[currentCourse][1] >= 0 && courseTimes[currentCourse][1] != 188)
                            {
                                actionSprites[0].setSequence(3);
                                currentEventId = courseTimes[currentCourse][1];
                                pushValue(51);
                            }
                            courseStage = 2;
                            pendingAction = false;
                            actionSprites[0].setSequence(23);
                        }

                    if (pendingAction)
                    {
                        boolean preventBurned = false;
                        if (courseState == 1 && courseStage == 3)
                        {
                            courseStage = 4;
                            preventBurned = true;
                        }

                        if (preventBurned)
                        {
                            pushValue(31);
                            pendingAction = false;
                        }
                    }

                    // Take the next queued event and show its message
                    if (pendingAction && eventQueueSize > 0)
                    {
                        int[] extras = null;
                        if (eventQueueSize > 0)
                        {
                            extras = eventQueue[0];
                            // Pops the front by shifting the rest down one place. The old last
                            // slot keeps its reference and only eventQueueSize bounds the live
                            // entries.
                            for (int chunkCount = 0; chunkCount < eventQueueSize - 1; chunkCount++)
                                eventQueue[chunkCount] = eventQueue[chunkCount + 1];
                            eventQueueSize--;
                            switch (extras[2])
                            {
                            case 1:
                            {
                                int j = extras[1];
                                if (healthLevels[j] > 0)
                                {
                                    int k = -3;
                                    // Health drops by 3 but never below 0, e.g. 5 becomes 2 while
                                    // 2 becomes 0.
                                    if (healthLevels[j] < 3)
                                        k = -healthLevels[j];
                                    byte[] change = new byte[7];
                                    change[j] = (byte) k;
                                    applyTables(null, change, 0);
                                    statsChanged = true;
                                }
                                break;
                            }
                            case 2:
                                applyTables(null, null, 40);
                                statsChanged = true;
                                break;
                            default:
                                break;
                            }
                        }
                        // Queue entry layout: [0] text id, [1] parameter and health index, [2]
                        // effect type (1 cuts health, 2 applies a fixed 40).
                        statusText2 = readString(0, extras[0]);
                        messageParam = extras[1];
                        pushValue(34);
                        pendingAction = false;
                    }
                    // The deadline is cleared whether or not anything was shown, so the next
                    // startAction sets a fresh one.
                    actionPending = false;
                    bestScore = -1;
                }

                if (pendingAction && (keyState & 0x4000) != 0)
                    pushValue(27);
                return;
            }
        }
        else if (phase == 1)
        {
            if (screen != currentItem)
            {
                if (screenStack[currentItem] == 21)
                {
                    // The second setClip replaces the first, so the column is 98 pixels tall
                    // unless extendedLayout is set.
                    graphics.setClip(84, 0, 44, 117);
                    if (!extendedLayout)
                        graphics.setClip(84, 0, 44, 98);
                }
                else if (screenStack[currentItem] == 20)
                {
                    if (clipFull)
                        graphics.setClip(0, 0, 128, 50);
                    else
                        graphics.setClip(0, 13, 128, 37);
                }
                else if (screenStack[currentItem] == 22)
                    graphics.setClip(0, 0, 128, 67);
                else
                {
                    graphics.setClip(0, 0, 128, 128);
                    clipFull = true;
                    clipDirty = true;
                }
            }
            else if (actionCount > 0 && screen == currentItem)
            {
                clipDirty = false;
                graphics.setClip(0, 30, 128, 98);
            }
            else
            {
                if (detailsDrawn)
                {
                    clipFull = true;
                    detailsDrawn = false;
                }

                // Redraw the status bar too when clock, city or gold changed
                clockChanged = clock != lastClock;
                cityChanged = cityIndex != lastCity;
                goldChanged = gold != savedPosition;

                // clipFull is sticky. Once set, it stays set through this pass even if nothing
                // else changed.
                clipFull = clipFull || clockChanged || cityChanged || goldChanged;

                if (clipFull)
                    graphics.setClip(0, 0, 128, 128);
                else
                    graphics.setClip(0, 13, 128, 115);

                clipDirty = true;
            }

            dispatchEvent(screen - 1, 1);

            for (GameCanvas canvas = instance; canvas != null; canvas = canvas.next)
            {
                if (canvas.dirty2 && (canvas.frames != null))
                {
                    canvas.drawResource(graphics);
                }
            }

            if (actionCount > 0 && !alertShown && screen == currentItem)
                drawActionList(pickPrimaryAction());

            graphics.setClip(0, 0, 128, 128);
            drawHud();

            if (screen == currentItem)
            {
                if (noticeTimer >= 0)
                {
                    graphics.setColor(16777215);
                    graphics.fillRect(58, 117, 70, 12);
                    // The text is anchored at x 93, the centre of the 70 pixel box starting at 58.
                    hud.drawText(graphics, readString(0, 8), 93, 121, 0, 3);
                    noticeTimer--;
                }

                if (actionCount > 0)
                {
                    int menuIndex = pickPrimaryAction();
                    // Details are redrawn when the primary action's slot differs from lastSlot,
                    // even if already drawn.
                    int drawVal = lastSlot != actionTable[menuIndex][0] ? 1 : 0;
                    if (!detailsDrawn || drawVal != 0)
                    {
                        drawEventDetails(menuIndex);
                        detailsDrawn = true;
                        return;
                    }
                }
            }
        }
        else if (phase == 2)
        {
            sceneReady = false;
            autoPlay = false;
            if (cursorSprite != null)
                cursorSprite.setSequence(0);

            setAllSlots(false);
            alertShown = false;
            overlayShown = false;
            arrivalHandled = false;
            dialogState = 0;
            resetPending = false;
            autoPlay2 = false;

            clipFull = true;
            detailsDrawn = false;
            // -1 hides the notice box. Drawing only counts down while it is 0 or above.
            noticeTimer = -1;
            exitFlag = false;
        }
        else if (phase == 3)
        {
            unloadAll();
            autoPlay = false;
        }
        else if (phase == 4)
        {
            clipFull = true;
            detailsDrawn = false;
            autoPlay2 = true;
        }
    }

    // Marks an action as pending and sets its deadline five minutes ahead
    private static void startAction()
    {
        // Only an unset deadline (-1) gets one, five minutes ahead. The sound plays only when no
        // action was already pending.
        if (bestScore == -1)
            bestScore = clock + 5;
        if (!actionPending)
            playSound(1, true);
        actionPending = true;
    }

    private static void showMenuResult()
    {
        autoPlay = false;
        // finishFlag is set only when the result came from a menu selection rather than an earlier
        // menuResult.
        finishFlag = menuSelection >= 0;
        locked = false;
        switch (menuResult)
        {
        case 0:
            pushValue(20);
            return;
        case 1:
            pushValue(21);
            return;
        case 2:
            pushValue(23);
            return;
        case 3:
            pushValue(22);
            break;
        default:
            break;
        }
    }

    // Loading screen handler: phase 0 loads one resource per step, 1 draws progress
    private static void advanceSetupStep(int phase, int currentIndex)
    {
        if (phase == 0)
        {
            // -1 means idle. The first update after entering only moves loadStep to 0.
            if (loadStep != -1)
            {
                // Step 0 loads the chunk and background, steps 1-4 load sprites with keys 0-3, and
                // step 5 finishes and pops this screen.
                if (loadStep == 0)
                {
                    loadChunk(9, true);
                    backgroundSprite = createFromKey(4);
                    // actionOffset is 1-based here, as in classSlots and iconIds.
                    backgroundSprite.setSequence(actionOffset - 1);
                }
                else if (loadStep >= 1 && loadStep <= 4)
                {
                    loadedSprites[loadStep - 1] = createFromKey(0 + loadStep - 1);
                }
                else
                {
                    boardReady = true;
                    resetInput();
                    popState();
                }
            }

            loadStep++;
        }
        else if (phase == 1)
        {
            int total = 6;
            // Progress is loadStep + 1 out of 6, e.g. step 2 shows 3/6. With menuSelection 0 and
            // bonusSteps 4 the same step shows 7/10.
            int currentAction = loadStep + 1;
            if (menuSelection == 0)
            {
                total = 6 + bonusSteps;
                currentAction += bonusSteps;
            }

            drawLoadingBar(currentAction, total);
        }
        else if (phase == 2)
        {
            loadStep = -1;
            if (menuSelection == 0)
            {
                return;
            }

            showHint();
        }
        else if (phase == 3)
        {
            playSound(6, true);

            clearHint();
            resetInput();

            releaseChunk();
        }
    }
}
