import com.nokia.mid.ui.FullCanvas;
import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {

    public static Hashtable cache = new Hashtable(20);
    public static int globalCounter;
    public int cursorX;
    public int cursorY;
    public int depth;
    public int speed;
    public int focusIndex;
    public int colorIndex;
    public int frameIndex;
    public Object[] frames;
    public int[] bounds;
    public static int[] counterBox = new int[1];
    public static int[] sharedCounter = new int[1];
    public static int[] chunkOffsets;
    public static short[][] spriteFrames = new short[9][];
    public static int activeIndex = -1;
    public static long dirtyMask;
    public static int keyState;
    public static int frameCounter;
    public static int animTick;
    public static int stateTimer;
    public static int subState;
    public static int blinkCounter;
    public static boolean paused = false;
    public static boolean needsRepaint = false;
    public static Graphics graphics;
    public static int[] screenStack = new int[8];
    public static int currentItem;
    public static String[] textTable;
    public static String[] cityNames;
    public static String[] itemNames;
    public static byte[] statBuffer;
    public static byte[] eventBuffer;
    public static byte[] adjacencyCodes;
    public static byte[][] chunkTable;
    public static byte[][] dataTable;
    public static GameCanvas logoSprite;
    public static String titleText;
    public static GameCanvas instance2;
    public static GameCanvas battleScreen;
    public static GameCanvas arrowSprite;
    public static int countdown;
    public static GameCanvas[] sprites;
    public static byte[] counters;
    public static short[] durations;
    public static short[] costs;
    public static byte[][] actionEffects;
    public static GameCanvas cursorSprite;
    public static GameCanvas okIcon;
    public static boolean clipDirty;
    public static boolean gameStarted;
    public static boolean hudHidden;
    public static int screenWidth = 128;
    public static int screenHeight = 128;
    public static int pendingScreen;
    public static boolean actionPending;
    public static boolean altMode;
    public static boolean canAdvance;
    public static boolean locked;
    public static byte[] bonusFlags = new byte[4];
    public static byte[][] startLevels;
    public static int tipTimer;
    public static int tipIndex;
    public static boolean bonusMode;
    public static boolean statsChanged;
    public static int deadlineTime;
    public static boolean bonusFlag;
    public static int bestScore;
    public static int lastSlot;
    public static int bedTime;
    public static boolean pendingNotice;
    public static boolean busy2;
    public static int progressCount;
    public static int subScreen;
    public static boolean autoAdvance;
    public static boolean menuRaised;
    public static boolean exiting;
    public static GameCanvas[] itemSprites;
    public static boolean freshStart;
    public static byte[][] actionTable;
    public static int actionCount2;
    public static int clock;
    public static int currentHour;
    public static int cityIndex;
    public static byte[][] eventTable;
    public static int activeMask;
    public static byte eventState;
    public static byte eventResult;
    public static byte eventIndex;
    public static byte eventStep;
    public static int eventTime;
    public static int lastEventTime;
    public static final int[] sineTable;
    public static GameCanvas buttonSprite;
    public static boolean selectionDecreased;
    public static boolean selectionIncreased;
    public static boolean soundSuppressed;
    public static int scrollTop;
    public static int[] selection;
    public static int[] previousSelection;
    public static String headerText;
    public static String[] linkParts;
    public static String[] dotLabels;
    public static boolean clipFull;
    public static boolean timeDirty;
    public static boolean cityDirty;
    public static boolean moneyDirty;
    public static int shownTime;
    public static int shownCity;
    public static short savedPosition;
    public static GameCanvas hud;
    public static GameCanvas font;
    public static GameCanvas fontSmall;
    public static GameCanvas bigFont;
    public static short[] skillLevels;
    public static short gold;
    public static byte[] taskStates;
    public static byte[] activeFlags;
    public static byte[] slotLevels;
    public static int[] intTable;
    public static byte[] slotLosses;
    public static int extraCount;
    public static int cappedSlot;
    public static int actionOffset;
    public static int[] unitX;
    public static int[] unitY;
    public static int[] slotTargets;
    public static byte[] slotEvents;
    public static int streakCount;

    /**
     * Turns a day offset and a minute of that day into an absolute minute count, using clock /
     * 1440 as the current day. For example, clock 3000 is day 2, so (1, 720) gives (2 + 1) * 1440
     * + 720 = 5040, which is noon of the next day.
     */
    private static int toAbsoluteMinutes(int dayOffset, int minuteOfDay) {
        return ((clock / 1440) + dayOffset) * 1440 + minuteOfDay;
    }

    // mode 0: hour on a 12-hour clock, mode 1: 1 for PM, 0 for AM
    private static int hourValue(int time, int mode) {
        // A time of 0, or exactly the current clock, uses currentHour instead of deriving the hour
        // from the minutes. In mode 0, hours 0 and 12 both show as 12, and 13 shows as 1.
        int hour = (time == 0 || time == clock) ? currentHour : (time % 1440) / 60;
        if (mode == 0) return (hour % 12 == 0 ? 12 : hour % 12);
        else return (hour >= 12 ? 1 : 0);
    }

    private static String formatTime(int time) {
        // For example, time 810 gives hour 13, so it prints "01:30" followed by the PM suffix
        // string.
        return (twoDigits(hourValue(time, 0)) + ":" + twoDigits(time % 60) + amPmSuffix(time));
    }

    /**
     * Builds digits from character codes offset by 48, so it expects a value from 0 to 99.
     */
    private static String twoDigits(int value) {
        String s = "";
        if (value < 10) s = s + "0" + (char) (48 + value);
        else s = s + (char) (48 + value / 10) + (char) (48 + value % 10);
        return s;
    }

    private static String amPmSuffix(int time) {
        int half;
        return ((half = hourValue(time, 1)) == 0 ? readString(0, 9) : readString(0, 10));
    }

    private static void resetEvent(int mode) {
        // Column 0 of the event row holds the slot.
        short slot = (short) eventTable[eventIndex][0];

        if (mode == 0) {
            byte[] stats = new byte[4];
            byte[] levels = new byte[7];
            // Stats are read from columns 15, 17, 19 and 21, and levels 1 to 6 from columns 3, 5,
            // ... 13. For example, level 3 reads column 7. levels[0] stays 0.
            for (int i = 0; i < 4; ++i)
                stats[i] = scaleStat(i, eventTable[eventIndex][15 + (i << 1)], 0, -1);
            for (int i = 1; i <= 6; ++i)
                levels[i] = eventTable[eventIndex][3 + (i - 1 << 1)];
            applyTables(stats, levels, 0);
            statsChanged = true;
        }
        // Mode 2 skips the time stamp. Every mode frees the slot, clears this event's bit in
        // activeMask and puts the event back to idle.
        if (mode == 0 || mode == 1) intTable[(int) slot] = clock;
        slotTargets[(int) slot] = -1;
        slotEvents[(int) slot] = -1;
        lastEventTime = eventTime;
        activeMask &= ~(1 << eventIndex);
        eventState = 0;
        eventResult = -1;
    }

    // Returns the slot of the running event when it is near its time and at the given place
    private static int findMatchingEvent(int slot, int place) {
        if (eventState == 1) {
            // The window is 30 minutes before to 60 minutes after the event time. For example,
            // with eventTime 600, clock values 570 to 659 match. The event's own slot never
            // matches.
            if (clock >= eventTime - 30 && clock < eventTime + 60) {
                if (slot != eventTable[(int) eventIndex][0] && eventTable[(int) eventIndex][1] == place) return eventTable[(int) eventIndex][0];
            }
        }
        return -1;
    }

    private static int sinOf(int angle) {
        // Negative angles are wrapped first, for example -30 becomes 330. Every angle is then
        // folded onto 0 to 90, so sineTable needs entries 0 through 90.
        if ((angle %= 360) < 0) angle += 360;
        if (angle <= 90) return sineTable[angle];
        if (angle <= 180) return -sineTable[180 - angle];
        if (angle <= 270) return -sineTable[angle - 180];
        return sineTable[360 - angle];
    }

    private static void drawButtons(int right, int left, int background) {
        if (background >= 0) drawFooterBar(background);
        if (right != -1) {
            // Each right-button sequence has its own x position. A value of -1 skips that button,
            // and a negative background skips the footer bar.
            if (right == 0) drawButtonAt(right, 117, 125);
            else if (right == 3) drawButtonAt(right, 119, 125);
            else if (right == 1) drawButtonAt(right, 111, 125);
            else drawButtonAt(right, 114, 125);
        }
        if (left != -1) {
            // Sequence 2 is drawn one pixel lower than the other left buttons.
            if (left == 2) drawButtonAt(left, 2, 126);
            else drawButtonAt(left, 2, 125);
        }
    }

    private static void drawButtonAt(int sequence, int x, int y) {
        // buttonSprite is shared, so the sequence and origin set here stay on it after the call.
        GameCanvas transform = buttonSprite;
        transform.setSequence(sequence);
        transform.setOrigin(x, y);
        transform.drawResource(graphics);
    }

    private static void drawFooterBar(int color) {
        graphics.setColor(color);
        // Covers rows 117 to 127, the bottom 11 rows of the 128-pixel screen.
        graphics.fillRect(0, 117, 128, 11);
    }

    // Returns the chosen index on confirm, -1 on back, -2 when nothing was chosen
    private static int handleSelectionKey(int cnt, int idx, int minusKey, int plusKey, int margin) {
        selectionDecreased = false;
        selectionIncreased = false;
        previousSelection[idx] = selection[idx];
        if (margin != -1) {
            // Before handling the key, the scroll window of margin rows is moved so the current
            // selection is visible. A margin of -1 turns scrolling off.
            if (selection[idx] < scrollTop) scrollTop = selection[idx];
            else if (selection[idx] >= scrollTop + margin) {
                scrollTop = selection[idx] - margin + 1;
            }
        }
        if ((keyState & minusKey) != 0) {
            selectionDecreased = true;
            selection[idx]--;
            if (margin != -1 && selection[idx] < scrollTop) scrollTop = selection[idx];
            if (selection[idx] < 0) {
                // Wrapping to the last item scrolls to the last page. For example, cnt 10 and
                // margin 4 give selection 9 and scrollTop 6. cnt must be positive.
                selection[idx] = cnt - 1;
                if (margin != -1) scrollTop = Math.max(selection[idx] - margin + 1, 0);
            }
        } else if ((keyState & plusKey) != 0) {
            selectionIncreased = true;
            selection[idx]++;
            if (margin != -1 && selection[idx] >= scrollTop + margin) scrollTop = Math.max(selection[idx] - margin + 1, 0);
            if (selection[idx] >= cnt) {
                selection[idx] = 0;
                if (margin != -1) scrollTop = 0;
            }
        } else {
            // On screen 23 with subScreen 4, only one key bit confirms. On other screens the keys
            // in 0x408020 confirm.
            if (screenStack[currentItem] == 23 && subScreen == 4 && (keyState & (1 << 15)) != 0 || (screenStack[currentItem] != 23 || subScreen != 4) && (keyState & 0x408020) != 0) {
                if (!soundSuppressed) playSound(2, false);
                return selection[idx];
            }
            if ((keyState & (1 << 14)) != 0) {
                // This reads the entry below the current screen, so currentItem must be at least
                // 1.
                if (screenStack[currentItem - 1] == 1 && countdown == 0) exiting = true;
                return -1;
            }
        }
        return -2;
    }

    private static void drawFrame(int x, int y, int width, int height) {
        graphics.setColor(16056319);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(18568);
        graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
        graphics.setColor(11862);
        // The shadow strips are offset by 2, so the drawn area is 2 pixels wider and taller than
        // width and height.
        graphics.fillRect(x + 2, y + height, width, 2);
        graphics.fillRect(x + width, y + 2, 2, height);
    }

    private static void drawTitledPanel(int x, int y, int width, int height, String title) {
        graphics.setColor(16056319);
        // A 17-pixel title strip, with the frame drawn directly below it.
        graphics.fillRect(x, y, width, 17);
        graphics.setColor(2065407);
        graphics.fillRect(x + 1, y + 1, width - 2, 15);
        font.drawText(graphics, title, x + 6, y + 7, 0, 2);
        drawFrame(x, y + 17, width, height - 17);
        graphics.setColor(11862);
        graphics.fillRect(x + 2, y + height, width, 2);
        graphics.fillRect(x + width, y + 2, 2, height);
    }

    private static void drawBadge(int x, int y) {
        graphics.setColor(0);
        graphics.fillRect(x, y, 50, 24);
        arrowSprite.setSequence(2);
        // The arrow is centered in the 50 by 24 badge.
        arrowSprite.setOrigin(x + 25, y + 12);
        arrowSprite.drawResource(graphics);
    }

    private static void drawMenuBox(int rowHeight) {
        int headerHeight = 0;
        if (headerText != null) {
            int lines = font.drawTextBounded(graphics, headerText, 0, 0, 110, 0, 0, 65536);
            // The header height is 4 plus 9 per line, using the line count returned by the first
            // call.
            headerHeight = 4 + 9 * lines;
        }
        // The box is one row per entry plus 2, with the header height plus 2 added when there is a
        // header. For example, 3 rows of 12 give 38, and top = 64 - 19 = 45. menuRaised lifts the
        // box by 18.
        int boxHeight = rowHeight + (linkParts.length - 1) * rowHeight + 2;
        if (headerText != null) {
            boxHeight += headerHeight + 2;
        }
        int top = 64 - (boxHeight >> 1);
        if (menuRaised) top -= 18;
        int y = top;
        graphics.setColor(16777215);
        graphics.fillRect(4, top, 120, boxHeight);
        if (headerText != null) {
            ++y;
            graphics.setColor(2065407);
            graphics.fillRect(5, y, 118, headerHeight);
            font.drawTextBounded(graphics, headerText, 64, y + (headerHeight >> 1) - 1, 110, 0, 9, 3);
            y += headerHeight + 2;
        } else ++y;
        graphics.setColor(545965);
        graphics.fillRect(5, y, 118, rowHeight + (linkParts.length - 1) * rowHeight);
        y += rowHeight >> 1;
        for (int item = 0; item < linkParts.length; ++item) {
            if (item == selection[currentItem]) {
                graphics.setColor(15818778);
                graphics.fillRect(5, y - (rowHeight >> 1), 118, rowHeight);
                arrowSprite.setSequence(5);
                arrowSprite.setOrigin(14, y - (rowHeight >> 1) + (rowHeight - 7 >> 1));
                // The flag is cleared again after drawing, because arrowSprite is shared with
                // other draws.
                arrowSprite.setFlag(1, true);
                arrowSprite.drawResource(graphics);
                arrowSprite.setFlag(1, false);
            }
            font.drawText(graphics, linkParts[item], 64, y - 1, 0, 3);
            y += rowHeight;
        }
        graphics.setColor(12636);
        graphics.fillRect(6, top + boxHeight, 120, 2);
        graphics.fillRect(124, top + 2, 2, boxHeight - 2);
    }

    private static void drawMessageScreen(String text, boolean filled) {
        GameCanvas textFont = hud;
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 128, 128);
        drawBadge(0, 0);
        textFont.drawTextBounded(graphics, text, 126, 24, 108, 0, 0, 40);
        fillGradientRows(0, 24, 27, 114, 2, 10540791, -131584);
        if (filled) {
            graphics.setColor(545965);
            graphics.fillRect(27, 27, 101, 87);
        }
    }

    private static void drawStatusText() {
        graphics.setColor(16777215);
        graphics.fillRect(58, 117, 70, 12);
        drawArrowLabel(hud, blinkCounter, 93, 121, 0, 3);
    }

    // Draws a label followed by zero to three animated dots
    private static void drawArrowLabel(GameCanvas transform, int tick, int x, int y, int style, int anchor) {
        // Filled once and then reused. Index 0 is the label, and tick & 3 picks zero to three
        // dots.
        if (dotLabels == null) {
            dotLabels = new String[5];
            dotLabels[0] = readString(0, 7);
            dotLabels[1] = "";
            dotLabels[2] = ".";
            dotLabels[3] = "..";
            dotLabels[4] = "...";
        }
        transform.drawText(graphics, dotLabels[0], x, y, style, anchor);
        if ((anchor & 1) != 0) {
            // The sum is halved, because + binds tighter than >>. The anchor is then rewritten so
            // the dots are drawn starting at the new x.
            x += ((int[]) transform.frames[0])[9] + ((byte[]) transform.frames[5])[1] >> 1;
            anchor = anchor | 4;
            anchor = anchor & -2;
            transform.drawText(graphics, dotLabels[1 + (tick & 3)], x, y, style, anchor);
        } else {
            anchor = anchor | 4;
            anchor = anchor & -9;
            transform.drawText(graphics, dotLabels[1 + (tick & 3)], x, y, style, anchor);
        }
    }

    private static void fillGradientRows(int left, int right, int y, int bottom, int step, int color, int colorStep) {
        int rowHeight = step;
        Graphics g = graphics;
        while (y < bottom) {
            g.setColor(color);
            g.fillRect(left, y, right - left, rowHeight);
            y += step;
            // Trims the last band so it ends at bottom. For example, with y 113, bottom 114 and
            // step 2, the last band is 1 pixel high.
            if (y + rowHeight >= bottom) rowHeight -= y + rowHeight - bottom;
            // colorStep is added to the packed color integer after every band.
            color += colorStep;
        }
    }

    private static void drawHud() {
        Graphics g = graphics;
        if (clipDirty && !bonusMode) {
            // Only the dirty parts are redrawn. clipFull forces all of them and is cleared at the
            // end.
            if (clipFull || timeDirty || cityDirty || moneyDirty) {
                g.setColor(16777215);
                g.fillRect(0, 0, 128, 13);
                g.setColor(545965);
                g.fillRect(1, 1, 126, 11);
            }
            if (clipFull || timeDirty) {
                font.drawText(g, formatTime(clock), 3, 5, 0, 2);
                // The shown values record what is on screen now.
                shownTime = clock;
                timeDirty = false;
            }
            if (clipFull || cityDirty) {
                font.drawText(g, cityNames[cityIndex], 40, 5, 0, 2);
                shownCity = cityIndex;
                cityDirty = false;
            }
            if (clipFull || moneyDirty) {
                font.drawText(g, new StringBuffer().append("$").append(gold).toString(), 125, 5, 0, 10);
                savedPosition = gold;
                moneyDirty = false;
            }
        }
        // Buttons are drawn only on screen 9 and only while the HUD is not hidden.
        if (!hudHidden && screenStack[currentItem] == 9) {
            if (actionPending) {
                okIcon.setSequence(1);
                okIcon.drawResource(g);
                okIcon.advanceFrame();
                if (actionCount2 > 0) drawButtons(-1, 2, -1);
            } else {
                if (actionCount2 > 0) drawButtons(3, 2, -1);
                else drawButtons(3, -1, -1);
            }
        }
        clipFull = false;
    }

    private static void drawEventDetails(int action) {
        Graphics g = graphics;
        GameCanvas valueFont;
        g.setColor(16777215);
        g.fillRect(0, 0, 1, 30);
        g.fillRect(127, 0, 1, 30);
        g.fillRect(0, 0, 128, 1);
        g.fillRect(0, 29, 128, 1);
        g.setColor(2065407);
        g.fillRect(1, 1, 126, 12);
        g.setColor(545965);
        g.fillRect(1, 12, 126, 17);
        byte actionId = actionTable[action][0];
        byte target = actionTable[action][2];
        font.drawText(g, actionLabel(action), 3, 2, 0, 0);
        // Durations are in minutes. For example, 95 shows as 1 hour and 35, with the minutes
        // padded to two digits. A zero duration is not shown.
        int hours = durations[actionId] / 60;
        int minutes = durations[actionId] % 60;
        if (hours > 0 || minutes > 0) font.drawText(g, new StringBuffer().append(hours).append(readString(0, 11)).append(minutes < 10 ? "0" : "").append(minutes).toString(), 126, 2, 0, 8);
        int effectCount = 0;
        int baseStat = getBaseStat(actionId);
        for (int i = 0; i < 4; ++i) {
            byte effect;
            if ((effect = scaleStat(i, actionEffects[actionId][i], counters[actionId], actionId)) != 0) ++effectCount;
        }
        if (baseStat != 0) ++effectCount;
        if (actionId == 12) ++effectCount;
        // Centers the entries 44 pixels apart. For example, three entries start at x = 64 - 44 =
        // 20.
        int x = 64 - (44 * (effectCount - 1) >> 1);
        for (int i = 0; i < 4; ++i) {
            byte effect;
            // The shown value is the clamped change from clampAdd, not the raw effect. A negative
            // change uses fontSmall.
            byte change = clampAdd(effect = scaleStat(i, actionEffects[actionId][i], counters[actionId], actionId), i);
            if (effect != 0) {
                instance2.setSequence(0 + i);
                instance2.setOrigin(x, 20);
                instance2.drawResource(g);
                x += 8;
                valueFont = bigFont;
                if (change < 0) valueFont = fontSmall;
                valueFont.drawText(g, new StringBuffer().append(change > 0 ? "+" : "").append(change).toString(), x, 21, 0, 2);
                x += 28;
            }
        }
        if (baseStat != 0) {
            short amount = addGold(baseStat);
            instance2.setSequence(4);
            instance2.setOrigin(x, 20);
            instance2.drawResource(g);
            x += 8;
            valueFont = bigFont;
            if (amount < 0) valueFont = fontSmall;
            valueFont.drawText(g, new StringBuffer().append(amount > 0 ? "+" : "").append(amount).toString(), x, 21, 0, 2);
            x += 28;
        }
        if (actionId == 12) {
            byte bonus = shiftValue(5, counters[actionId]);
            byte[] effects = new byte[4];
            for (int i = 0; i < 4; ++i)
                effects[i] = scaleStat(i, actionEffects[12][i], counters[12], 12);
            byte weaker = adjacencyCodes[(target << 1) + 0];
            byte other = adjacencyCodes[(target << 1) + 1];
            // The side compared is the weaker one after this action's effects. On a tie, the other
            // side is used.
            if (skillLevels[weaker] + effects[weaker] >= skillLevels[other] + effects[other]) weaker = other;
            byte excess;
            // The bonus is reduced by the amount the level would exceed that side, but only when
            // the slot's level is above 0.
            if ((excess = (byte) (slotLevels[target] - skillLevels[weaker] - effects[weaker] + bonus)) > 0 && slotLevels[target] > 0) bonus -= excess;
            byte change = adjustRange(bonus, target);
            battleScreen.setSequence(target - 1);
            battleScreen.setOrigin(x, 20);
            battleScreen.drawResource(g);
            x += 8;
            valueFont = bigFont;
            if (change < 0) valueFont = fontSmall;
            valueFont.drawText(g, new StringBuffer().append(change > 0 ? "+" : "").append(change).toString(), x, 21, 0, 2);
        }
        lastSlot = actionId;
    }

    private static void drawCursorSprite(int action) {
        if (action >= 0) {
            int offset = 0;
            byte kind = actionTable[action][1];
            byte target = actionTable[action][2];
            if (kind == 1) {
                GameCanvas item = itemSprites[target];
                cursorSprite.setOrigin(item.cursorX + item.speed, item.cursorY + item.focusIndex);
            } else if (kind == 0) {
                // Kind 0 points 45 pixels above the unit. Kind 1 follows the item sprite plus its
                // offsets. Kind -1 and negative actions draw nothing.
                cursorSprite.setOrigin(unitX[target] + offset, unitY[target] - 45);
            }
            if (kind != -1) {
                cursorSprite.advanceFrame();
                cursorSprite.drawResource(graphics);
            }
        }
    }

    private static GameCanvas createSprite(int colorIdx, int width, int height, int pivotY, Object[] frames) {
        GameCanvas obj;
        (obj = create()).frames = frames;
        obj.colorIndex = colorIdx;
        ((int[]) obj.frames[0])[10] = width;
        ((int[]) obj.frames[0])[14] = height;
        ((int[]) obj.frames[0])[15] = pivotY;
        return obj;
    }

    private static void initGame() {
        gameStarted = true;
        // Skills must be set before any level, because adjustLevel caps levels through maxLevel,
        // which reads skillLevels. actionOffset must be at least 1, since rows are read at
        // actionOffset - 1.
        for (int i = 0; i < 4; ++i)
            setSkill(i, chunkTable[actionOffset - 1][i]);
        adjustLevel(0, 15);
        for (int i = 1; i < 7; ++i) {
            // adjustLevel measures its change from the previous value, so each level is zeroed
            // first to start from a known base.
            slotLevels[i] = 0;
            adjustLevel(i, startLevels[actionOffset - 1][i - 1]);
            intTable[i] = clock;
        }
        progressCount = 0;
        setMoney(15);
        deadlineTime = toAbsoluteMinutes(1, 720);
        bonusFlag = false;
        tipTimer = 0;
        bestScore = -1;
        pendingNotice = false;
        busy2 = false;
        bedTime = 0;
        extraCount = 0;
        for (int i = 0; i < bonusFlags.length; ++i)
            bonusFlags[i] = 0;
        freshStart = true;
        streakCount = 0;
        // All bits set, so every event starts out active. resetEvent clears one bit per finished
        // event.
        activeMask = -1;
        lastEventTime = 0;
        eventState = 0;
        eventResult = -1;
        eventStep = 0;
        cappedSlot = -1;
        tipIndex = -1;
    }

    private static void setSkill(int idx, int value) {
        // Skills are kept between 0 and 99.
        skillLevels[idx] = (short) Math.min(Math.max(value, 0), 99);
    }

    /**
     * Each slot has two adjacency codes, at 2 * slot and 2 * slot + 1. On a tie the second one is
     * returned.
     */
    private static int weakerSide(int slot) {
        byte first = adjacencyCodes[(slot << 1) + 0];
        byte second = adjacencyCodes[(slot << 1) + 1];
        return (skillLevels[first] >= skillLevels[second] ? second : first);
    }

    /**
     * The cap is never below the slot's current level, so the cap can only limit a rise. A lower
     * requested level still goes through.
     */
    private static int maxLevel(int slot) {
        return Math.max(skillLevels[weakerSide(slot)], slotLevels[slot]);
    }

    /**
     * The second argument is the level to set, not an amount to add. wanted is the change that was
     * asked for, and the stored result is clamped to the range -99 to maxLevel(index).
     */
    private static void adjustLevel(int index, int delta) {
        byte previous = slotLevels[index];
        int wanted = delta - previous;
        slotLevels[index] = (byte) Math.min(Math.max(delta, -99), maxLevel(index));
        int applied;
        // A loss is recorded only when the level actually fell. Rises and unchanged levels leave
        // slotLosses as it was.
        if ((applied = slotLevels[index] - previous) < 0) slotLosses[index] = (byte) applied;
        if (autoAdvance) {
            // Marks the slot whose requested rise was cut short by the cap while still below 99.
            // For example, with previous 10, a request of 30 and a weaker-side skill of 20, the
            // level becomes 20: applied is 10, wanted is 20, and cappedSlot is set.
            if (Math.abs(applied) < Math.abs(wanted) && wanted > 0 && slotLevels[index] < 99) cappedSlot = index;
        }
    }

    private static void setMoney(int amount) {
        // Gold is kept between 0 and 9999, which fits in a short.
        gold = (short) Math.min(Math.max(amount, 0), 9999);
    }

    /**
     * Any nonzero state counts as done here, while countDoneTasks counts only the value 1.
     */
    private static boolean allTasksDone() {
        for (int i = 0; i < 6; ++i)
            if (taskStates[i] == 0) return false;
        return true;
    }

    private static int countDoneTasks() {
        int done = 0;
        for (int i = 0; i < 6; ++i) {
            if (taskStates[i] == 1) ++done;
        }
        return done;
    }

    private static void markTask(int idx, boolean flag) {
        altMode = flag;
        canAdvance = true;
        // altMode and canAdvance are always set. The task flag is set only while not locked.
        if (!locked) activeFlags[idx] = 1;
    }
}
