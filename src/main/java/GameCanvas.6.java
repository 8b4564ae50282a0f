import com.nokia.mid.ui.FullCanvas;
import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable
{
    public static Hashtable cache = new Hashtable(20);
    public int cursorX;
    public int cursorY;
    public int depth;
    public int colorIndex;
    public int cursorX2;
    public int frameIndex;
    public int lives;
    public Object[] frames;
    public static int[] counterBox = new int[1];
    public static int[] sharedCounter = new int[1];
    public static byte[] charMap;
    public static GameCanvas activeScreen;
    public static int currentIndex = -1;
    public static int[] chunkOffsets;
    public static byte[][] mapChunks = new byte[9][];
    public static int startTime = (int)System.currentTimeMillis();
    public static int activeIndex = -1;
    public static long dirtyMask;
    public static int keyState;
    public static int blinkCounter;
    public static boolean paused2 = false;
    public static Graphics graphics;
    public static int[] screenStack = new int[8];
    public static int currentItem;
    public static String[] labels = new String[9];
    public static byte[] dataBlock;
    public static byte[] baseValues;
    public static byte[] adjacencyCodes;
    public static String[] optionNames;
    public static byte[] byteBuffer;
    public static byte[] lookupTable;
    public static String[] endingTexts;
    public static String[] groupNames;

    public static String[] menuLabels2;

    public static boolean allowSkip = false;

    public static int counter;

    public static byte[] counters;

    public static short[] baseStats;

    public static byte[][] actionStatTable;

    public static int extraCounter;

    public static boolean eventsEnabled;

    public static int screenWidth = 128;

    public static boolean altMode;

    public static boolean pendingSound3;

    public static boolean pendingSound7;

    public static boolean locked;

    public static boolean actionStarted;

    public static byte actionType;

    public static int startX;

    public static int startY;

    public static GameCanvas actionCanvas;

    public static String separator;

    public static boolean dirty;

    public static byte[] actionSequences;

    public static byte[] actionStats;

    public static byte[] actionBonus;

    public static short power;

    public static boolean alerted;

    public static byte[] currentRecord;

    public static int activeUnit;

    public static byte[][] levelValues = new byte[7][6];

    public static int firstUnit;

    public static int secondUnit;

    public static byte[] menuItems;

    public static int menuType;

    public static String[] menuLabels3;

    public static boolean bonusMode;

    public static int eventStep;

    public static int activePage;

    public static int selectedCount;

    public static byte[] selectedIds = new byte[7];
    public static boolean finished;

    public static boolean canWin;

    public static int bonusSelection;

    public static int screenParam;

    public static boolean busy;

    public static boolean previousScreenSpecial;

    public static boolean exitFlag;

    public static int[] menuCursors;

    public static short[] skillLevels;

    public static short gold;

    public static byte[] unitScores;

    public static byte[] unitBalance;

    public static int actionOffset;

    public static byte[][][] eventTable;

    public static byte eventGroup;

    public static boolean[] fired;

    public static GameCanvas[] actionSprites;

    public static int[] unitX;

    public static int[] unitY;

    private static void loadLevel()
    {
        dirty = true;
        byte sequence;
        // The action sequence is left unchanged on screen 27 or when the table entry is -1.
        if (screenStack[currentItem] != 27)
            if ((sequence = actionSequences[actionType]) != -1)
            {
                actionCanvas.setSequence(sequence);
                actionCanvas.setFlag(0x80000, alerted);
            }

        actionSprites[0].setFlag(0x10000, false);
        actionSprites[0].setFlag(1, false);
        // The first sprite returns to the start position with its velocity cleared before the
        // action begins.
        unitX[0] = startX;
        unitY[0] = startY;
        actionSprites[0].setSequence(3);
        clearVelocity(0);
        actionStarted = true;
        finished = false;
        exitFlag = false;
        separator = " ";
        actionStats = new byte[4];
        for (int index = 0; index < 4; index++)
            actionStats[index] = scaleStat(index, actionStatTable[actionType][index], counters[actionType], actionType);

        power = (short)getBaseStat(actionType);
        if (actionType == 12)
        {
            actionBonus = new byte[7];
            byte slot = currentRecord[2];
            // The bonus shrinks with repeats but never reaches zero: counts 0 or 1 give 5, 2 gives
            // 2, and 3 or more give 1.
            actionBonus[slot] = shiftValue(5, counters[actionType]);
        } else
            actionBonus = null;

        // The count rises only after the stats above are scaled, so the first two uses of an
        // action type are unscaled and the third is halved once.
        counters[actionType]++;
        if (eventTable != null)
        {
            // Marks each unfired entry whose first byte is 1 and whose second byte matches the
            // action type, with 18 and 19 matching each other; types 0 and 9 only count in
            // altMode. fired must be at least as long as the event group.
            for (int index = 0; index < eventTable[eventGroup].length; index++)
                if (!fired[index] && eventTable[eventGroup][index][0] == 1 && (eventTable[eventGroup][index][1] == actionType || (eventTable[eventGroup][index][1] == 18 || eventTable[eventGroup][index][1] == 19) && (actionType == 18 || actionType == 19)) && (actionType == 9 && altMode || actionType == 0 && altMode || actionType != 9 && actionType != 0))
                    markLevelDone(index);

        }
    }

    // Halves the value once per repeat beyond the first, never letting a non-zero value reach zero.
    private static byte scaleStat(int code, int value, int shift, int id)
    {
        int result = value;
        if (id == 20 && code == 1)
            result += skillLevels[2] / 20;
        // The two adjacency bytes for an offset sit side by side at actionOffset*2 and
        // actionOffset*2+1; a matching code adds 1 before halving.
        if (value != 0 && (adjacencyCodes[(actionOffset << 1) + 0] == code || adjacencyCodes[(actionOffset << 1) + 1] == code))
            result++;
        // A repeat count of 0 or 1 leaves the value unscaled; for example, value 12 with count 3
        // gives 3.
        for (int step = 0; step < shift - 1; step++)
            result >>= 1;

        if (result == 0)
            if (value < 0)
                result = -1;
            else if (value > 0)
                result = 1;
        return (byte)result;
    }

    private static int getBaseStat(int id)
    {
        int stat = baseStats[id];
        if (id == 20)
            stat += skillLevels[2] / 10;
        if (id == 13)
            stat += (skillLevels[0] * 40) / 60;
        return stat;
    }

    // Returns the part of the amount that keeps the skill level within 0..99.
    private static byte clampAdd(int amount, int index)
    {
        int sum;
        // Skill 95 plus 10 sums to 105 and clamps to 99, returning 4; skill 3 plus -5 returns -3.
        int clamped = Math.min(Math.max(sum = skillLevels[index] + amount, 0), 99);
        return (byte)(amount - (sum - clamped));
    }

    private static byte shiftValue(int value, int shift)
    {
        int result = value;
        for (int step = 0; step < shift - 1; step++)
            result >>= 1;

        if (result == 0)
            if (value < 0)
                result = -1;
            else if (value > 0)
                result = 1;
        return (byte)result;
    }

    private static byte calcModifier(int unit, int kind)
    {
        int result = baseValues[kind];
        if (kind == 5)
        {
            int extra;
            // Balance 6 gives -3; a balance of 1 or -1 shifts to 0 or -1, and 0 becomes 1, so only
            // balance 0 or 1 hits the zero case.
            if ((extra = -(unitBalance[unit] >> 1)) == 0)
                extra = 1;
            result += extra;
        }
        // Kind 3 is never halved: it yields 12 or -1 only while its level value is 0 and not
        // locked, otherwise 0.
        if (kind == 3)
            if (levelValues[unit][kind] == 0 && !locked)
            {
                if (canWin)
                    result = 12;
                else
                    result = -1;
            } else
            {
                result = 0;
            }
        else
        {
            int original = result;
            // Other kinds are halved once per level beyond the first, keeping the sign of the base
            // value so a non-zero base stays non-zero.
            for (int step = 0; step < levelValues[unit][kind] - 1; step++)
                result >>= 1;

            if (result == 0)
                if (original < 0)
                    result = -1;
                else if (original > 0)
                    result = 1;
        }
        return (byte)result;
    }

    private static byte adjustRange(int amount, int index)
    {
        int sum;
        // The range is -99 up to maxLevel(index); the return is the amount actually applicable.
        int clamped = Math.min(Math.max(sum = unitScores[index] + amount, -99), maxLevel(index));
        return (byte)(amount - (sum - clamped));
    }

    // Returns the part of the amount that keeps gold at or below 9999.
    private static short addGold(int amount)
    {
        int total;
        // Only the top is bounded, so a negative amount is returned whole; gold 9990 plus 20
        // returns 9.
        int clamped = Math.min(total = gold + amount, 9999);
        return (short)(amount - (total - clamped));
    }

    private static boolean checkCondition(int condition)
    {
        switch (condition)
        {
        case 1:
            // Reads the entry just before actionOffset, so actionOffset must be at least 1;
            // condition 1 holds when that unit is not the active one, 2 when it is, and any other
            // value always holds.
            if (activeUnit == byteBuffer[actionOffset - 1])
                return false;
            break;

        case 2:
            if (activeUnit != byteBuffer[actionOffset - 1])
                return false;
            break;

        default:
            break;
        }
        return true;
    }

    private static boolean canUse(int kind)
    {
        // Returns true when gold is below the kind's entry in dataBlock, before any per-kind test.
        if (gold < dataBlock[kind])
            return true;
        switch (kind)
        {
        case 1:
        case 2:
            if (unitScores[activeUnit] < 45)
                return true;
            break;

        case 5:
            if (unitBalance[activeUnit] >= 0)
                return true;
            break;

        default:
            break;
        }
        return false;
    }

    private static void swapSlots()
    {
        int first;
        int second;
        // The unit further right gets flag 1 set and the other has it cleared; on equal positions
        // firstUnit is cleared.
        if (unitX[firstUnit] - unitX[secondUnit] > 0)
        {
            first = secondUnit;
            second = firstUnit;
        } else
        {
            first = firstUnit;
            second = secondUnit;
        }
        actionSprites[first].setFlag(1, false);
        actionSprites[second].setFlag(1, true);
    }

    private static void setMenuType(int type)
    {
        menuType = type;
        menuCursors[currentItem] = 0;
        int needsLabels = 0;
        previousScreenSpecial = false;
        switch (menuType)
        {
        case 0:
            if (bonusMode)
            {
                if (bonusSelection == -1)
                    menuItems = (new byte[] {
                        0, 8, 4, 5, 6, 7
                    });
                else
                    menuItems = (new byte[] {
                        0, 4, 5, 6, 7
                    });
            } else
            if (allowSkip)
                menuItems = (new byte[] {
                    0, 1, 2, 3, 4, 5, 9, 6, 7
                });
            else
                menuItems = (new byte[] {
                    0, 1, 2, 3, 4, 5, 6, 7
                });
            // Reads the screen below the current one, so currentItem must be at least 1 here.
            previousScreenSpecial = screenStack[currentItem - 1] == 25 || screenStack[currentItem - 1] == 26 || screenStack[currentItem - 1] == 51 && screenParam == 182;
            needsLabels = 1;
            break;

        case 1:
        {
            // Five slots assume actionOffset lies in 1..6, so exactly one of the six options is
            // skipped.
            menuItems = new byte[5];
            menuLabels3 = new String[5];
            int count = 0;
            for (int option = 1; option <= 6; option++)
                if (option != actionOffset)
                {
                    menuItems[count] = (byte)option;
                    menuLabels3[count] = labels[option];
                    count++;
                }

            break;
        }

        case 2:
        {
            // Counts first to size the arrays, so findReachableSide must give the same answer in
            // both passes.
            int count = 0;
            for (int option = 1; option < 7; option++)
                if (option != 0 && option != actionOffset && findReachableSide(option) != -1)
                    count++;

            menuItems = new byte[count];
            menuLabels3 = new String[count];
            int index = 0;
            for (int option = 1; option < 7; option++)
                if (option != 0 && option != actionOffset && findReachableSide(option) != -1)
                {
                    menuItems[index] = (byte)option;
                    menuLabels3[index] = labels[option];
                    index++;
                }

            break;
        }

        case 3:
            menuItems = (new byte[] {
                11, 12, 13, 15, 14, 16, 17, 18
            });
            needsLabels = 1;
            break;

        case 4:
            menuItems = new byte[12];
            menuLabels3 = new String[12];
            for (int index = 0; index < 12; index++)
            {
                menuItems[index] = (byte)index;
                // Twelve entries are four groups of three; index 7 gives group 2, item 1.
                int group = index / 3;
                int item = index % 3;
                menuLabels3[index] = new StringBuffer().append(groupNames[group]).append(" (").append(menuLabels2[item]).append(")").toString();
            }

            break;

        case 5:
            menuItems = new byte[4];
            menuLabels3 = new String[4];
            for (int index = 0; index < 4; index++)
            {
                menuItems[index] = (byte)index;
                menuLabels3[index] = optionNames[index];
            }

            break;

        default:
            break;
        }
        // Types 0 and 3 take labels from endingTexts indexed by item code; the other types built
        // their own labels above.
        if (needsLabels != 0)
        {
            menuLabels3 = new String[menuItems.length];
            for (int index = 0; index < menuItems.length; index++)
                menuLabels3[index] = endingTexts[menuItems[index]];

        }
    }

    private static void processPending()
    {
        // At most one sound per call; when both are pending, sound 7 waits for the next call.
        if (pendingSound3)
        {
            playSound(3, true);
            pendingSound3 = false;
            return;
        }
        if (pendingSound7)
        {
            playSound(7, true);
            pendingSound7 = false;
        }
    }

    private static void handleEvent(int kind, int slot)
    {
        if (kind == 0)
        {
            dispatchEvent(slot - 1, 0);
            // eventStep counts completions on the current slot: step 2 loads chunk 8, step 3
            // ensures the active page, step 4 releases, selects and pops; step 1 does nothing.
            if (slot == currentItem)
            {
                eventStep++;
                if (eventStep == 2)
                    loadChunk(8, false);
                else
                if (eventStep == 3)
                    ensureSlotLoaded(activePage);
                else
                if (eventStep == 4)
                {
                    releaseChunk();
                    selectPage();
                    popState();
                }
            }
        } else
        if (kind == 1)
        {
            dispatchEvent(slot - 1, 1);
            if (slot == currentItem)
            {
                drawStatusText();
                return;
            }
        } else
        if (kind == 2)
        {
            // Kind 2 restarts the step count, and kind 3 blocks events until kind 2 arrives.
            eventStep = 0;
            busy = false;
            eventsEnabled = true;
            setAllSlots(true);
        } else
        if (kind == 3)
        {
            busy = true;
            eventsEnabled = false;
            setAllSlots(false);
            resetInput();
        }
    }

    private static void addSelected(int value)
    {
        int found = 0;
        for (int index = 0; index < selectedIds.length; index++)
        {
            if (selectedIds[index] != value)
                continue;
            found = 1;
            break;
        }

        // Duplicates are ignored; selectedCount must stay below 7 or the write runs past the
        // array.
        if (found == 0)
            selectedIds[selectedCount++] = (byte)value;
    }
}
