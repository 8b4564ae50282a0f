import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends FullCanvas implements Runnable
{
    public static Hashtable cache = new Hashtable(20);
    public static int frameCounter;
    public int cursorX;
    public int depth;
    public int speed;
    public int colorIndex;
    public byte[] dataBuffer;
    public int cursorX2;
    public int frameIndex;
    public int lives;
    public int dirtyCount;
    public Object[] frames;
    public int cacheKey;
    public boolean dirty2 = false;
    public static int currentIndex = -1;
    public static int bestScore2;
    public static int bestScore3;
    public static InputStream resourceStream;
    public static short spriteFrames[][] = new short[9][];
    public static int activeIndex = -1;
    public static int keyState;
    public volatile boolean dirty3;
    public static Graphics graphics;
    public Thread gameThread = null;
    public static int currentItem;
    public static String statusText;
    public static GameCanvas activeCanvas;
    public static GameCanvas arrowSprite;
    public static int auxCounter;
    public static int promptType;
    public static String promptText;
    public static int auxValue;
    public static boolean altMode;
    public static boolean canAdvance;
    public static boolean eventActive;
    public static int difficulty;
    public static int leftTarget;
    public static int rightTarget;
    /**
     * Only entries 1 to 3 are read and written by "[G" tags.
     */
    public static byte[] choiceFlags = new byte[4];
    public static int pendingScene;
    public static int pendingSceneArg;
    public static int selectedSlot;
    public static int auxIndex;
    public static int loadStep;
    public static boolean dirty;
    public static byte[] pageResourceIds;
    public static boolean pauseRequested = false;
    public static int activePage;
    public static boolean portraitRight;
    public static int choiceIndex;
    public static boolean slotReady;
    public static boolean autoPlay;
    /**
     * Indexed by the digit of an "[l" tag.
     */
    public static int slotScenes[] = new int[6];
    public static boolean slotLoaded = false;
    public static boolean changedFlag;
    public static boolean secondaryFlag;
    public static int blockedCount2;
    public static byte[] blockedIds;
    public static int allowedCount;
    public static byte[] allowedIds;
    public static GameCanvas currentPage;
    public static GameCanvas[] pages;
    public static String[] textLines;
    public static int textBoxX;
    public static int textBoxWidth;
    public static int textX;
    public static int textWidth;
    public static boolean questionActive;
    public static int currentScene;
    public static boolean eventPending;
    public static short delayTicks;
    public static boolean skipDialog;
    public static int bonusId;
    public static boolean exiting;
    public static int transitionTimer;
    public static int transitionState;
    public static int blinkCounter;
    public static int blinkFrame;
    public static int lastSelection;
    public static int menuSelection;
    public static GameCanvas[] menuIcons;
    public static boolean confirmed;
    public static int[] menuIconIds;
    public static boolean linkAvailable[];
    public static String[] appProps;
    public static boolean menuReady;
    public static int currentSlot;
    public static int slotMask;
    public static int[][] courseTimes;
    public static byte gameMode;
    public static byte courseIndex;
    public static int[] itemValues;
    public static String headerText;
    public static String linkParts[];
    public static GameCanvas hud;
    public static GameCanvas font;
    public static int actionOffset;
    public static boolean fadeIn;
    public static boolean fadeActive;
    public static GameCanvas actionSprites[];
    public static int[] unitX;
    public static int[] unitY;
    public static int[] targetX;
    public static int[] targetY;
    public static int[] moveStates;
    public static int pendingSequences[];

    // Measures the text word by word against textWidth, inserts extra '_' breaks
    // and splits the result at '_' into textLines.
    private static void wrapText(String s)
    {
        s.length();
        int lineCount = 1;
        int lineWidth = 0;
        // Counts wrapped lines since the last '_'. Ordinary wraps insert nothing; only when a
        // fifth line would start is a '_' put before the current word, so each textLines entry
        // fits in four lines of textWidth.
        int pageLines = 1;
        int wordStart = 0;
        int wordWidth = 0;
        boolean inTag = false;
        resetLayout();
        int tagStart = -1;
        for (int pos = 0; pos < s.length(); pos++)
        {
            char ch = s.charAt(pos);
            if (inTag)
            {
                inTag = ch != ']';
                continue;
            }
            switch (ch)
            {
                case 32: // ' '
                    // A space followed by '?', '!' or '.' counts as part of the word, so that
                    // punctuation never wraps onto a line of its own. A trailing space is measured
                    // the same way.
                    if (pos < s.length() - 1 && s.charAt(pos + 1) != '?' && s.charAt(pos + 1) != '!' && s.charAt(pos + 1) != '.')
                    {
                        if (wordWidth + lineWidth < textWidth)
                        {
                            // Each space adds the word width, 4 more pixels and the spacing entry
                            // from the font's first frame.
                            lineWidth += wordWidth + 4 + ((int[]) hud.frames[0])[14];
                        } else
                        {
                            lineWidth = wordWidth + 4 + ((int[]) hud.frames[0])[14];
                            pageLines++;
                            if (pageLines > 4 && wordStart < s.length())
                            {
                                s = s.substring(0, wordStart) + "_" + s.substring(wordStart);
                                pageLines = 1;
                                lineCount++;
                                // The '_' went in at wordStart, which is at or before pos, so pos
                                // moves one place right to stay on the same space.
                                pos++;
                            }
                        }
                        wordWidth = 0;
                        wordStart = pos + 1;
                    } else
                    {
                        wordWidth += hud.charWidth(ch) + ((int[]) hud.frames[0])[14];
                    }
                    break;

                case 58: // ':'
                    if (tagStart >= 0)
                    {
                        if (wordWidth + lineWidth >= textWidth)
                        {
                            lineWidth = wordWidth + 4 + ((int[]) hud.frames[0])[14];
                            pageLines++;
                            if (pageLines > 4 && wordStart < s.length())
                            {
                                s = s.substring(0, wordStart) + "_" + s.substring(wordStart);
                                pageLines = 1;
                                lineCount++;
                            }
                            wordWidth = 0;
                        }
                        // move the "[Q" marker behind the last line break of the question
                        int lastBreak;
                        // Only rewrites when the question itself has a '_' after the tag, so short
                        // questions keep the marker where it is.
                        if ((lastBreak = s.lastIndexOf('_', pos)) > tagStart)
                        {
                            String prefix = "";
                            if (tagStart > 0)
                            {
                                prefix += s.substring(0, tagStart);
                            }
                            prefix += s.substring(tagStart + 2, lastBreak + 1);
                            prefix += "[Q" + s.substring(lastBreak + 1, pos) + s.substring(pos, s.length());
                            s = prefix;
                            tagStart = -1;
                        }
                        // Removing "[Q" before lastBreak and adding it after keeps the length the
                        // same, so pos still points at this ':'. Jumping to ']' leaves the answers
                        // unmeasured, and the loop's pos++ steps past the bracket.
                        pos = s.indexOf(']', pos);
                    } else
                    {
                        wordWidth += hud.charWidth(ch) + ((int[]) hud.frames[0])[14];
                    }
                    break;

                case 91: // '['
                    // A '[' must not be the last character, and a "[P" needs one more character
                    // after it, or charAt throws.
                    if (s.charAt(pos + 1) == 'Q')
                    {
                        // "[Q" does not set inTag, so the question text is measured like normal
                        // text. pos++ skips the 'Q'.
                        tagStart = pos;
                        pos++;
                        break;
                    }
                    if (s.charAt(pos + 1) == 'P')
                    {
                        // Mirrors parseMarkup. "[PC" measures the rest at full width, and any
                        // other "[P" switches to the narrower portrait width for the current
                        // activePage.
                        if (s.charAt(pos + 2) == 'C')
                        {
                            resetLayout();
                        } else
                        {
                            selectPage();
                        }
                    }
                    // All other tags are skipped up to ']' and add no width.
                    inTag = true;
                    break;

                // An explicit break. If the word before it overflowed, that extra wrapped line may
                // still push a '_' in before the counters reset.
                case 95: // '_'
                    if (wordWidth + lineWidth >= textWidth)
                    {
                        pageLines++;
                        if (pageLines > 4 && wordStart < s.length())
                        {
                            s = s.substring(0, wordStart) + "_" + s.substring(wordStart);
                            lineCount++;
                            pos++;
                        }
                    }
                    wordWidth = 0;
                    wordStart = pos + 1;
                    lineCount++;
                    lineWidth = 0;
                    pageLines = 1;
                    break;

                default:
                    wordWidth += hud.charWidth(ch) + ((int[]) hud.frames[0])[14];
                    break;
            }
        }

        // The last word has no space or '_' after it, so its overflow is checked here.
        if (wordWidth + lineWidth >= textWidth)
        {
            pageLines++;
            if (pageLines > 4 && wordStart < s.length())
            {
                s = s.substring(0, wordStart) + "_" + s.substring(wordStart);
                lineCount++;
            }
        }
        // lineCount is one more than the number of '_' in s, because every inserted '_' also
        // incremented it.
        textLines = new String[lineCount];
        int line = 0;
        int start;
        int end;
        for (start = 0; (end = s.indexOf('_', start)) != -1; start = end + 1)
        {
            textLines[line++] = s.substring(start, end);
        }

        // The text after the last '_' is the final entry. It is an empty string when s ends with
        // '_'.
        textLines[line] = s.substring(start);
    }

    // Runs the commands of the "[...]" tags in the text and returns the remaining text.
    private static String parseMarkup(String s)
    {
        String result = "";
        int length = s.length();
        int slot = 0;
        for (int pos = 0; pos < length; pos++)
        {
            char c;
            if ((c = s.charAt(pos)) == '[')
            {
                int end = s.indexOf(']', pos);
                String tag = s.substring(pos, end + 1);
                pos = end;
                int index;
                switch (index = tag.charAt(1))
                {
                    case 72: // 'H'
                        if ((index = tag.charAt(2) - 48) == 0)
                        {
                            index = 0;
                        }
                        // The digit after the letter selects the sprite index.
                        actionSprites[index].setFlag(0x10000, true);
                        break;

                    case 104: // 'h'
                        if ((index = tag.charAt(2) - 48) == 0)
                        {
                            index = 0;
                        }
                        actionSprites[index].setFlag(0x10000, false);
                        break;

                    case 122: // 'z'
                        // Layout is "[z<digit><text>]". The digit is the type and the text runs up
                        // to ']'.
                        promptType = tag.charAt(2) - 48;
                        promptText = tag.substring(3, tag.length() - 1);
                        pushValue(34);
                        break;

                    case 69: // 'E'
                        slot = tag.charAt(2) - 48;
                        switchState(slot, 2);
                        break;

                    case 77: // 'M'
                        slot = tag.charAt(2) - 48;
                        // Coordinates are fixed three-digit fields. For example, "[M1040100012]"
                        // gives slot 1, x 40, y 100, mode 0 and sequence 12.
                        String xText = tag.substring(3, 6);
                        String yText = tag.substring(6, 9);
                        char yOffset = '\0';
                        int moveX = Integer.parseInt(xText);
                        int moveY = Integer.parseInt(yText) + yOffset;
                        int moveMode = tag.charAt(9) - 48;
                        String sequenceText = tag.substring(10, tag.length() - 1);
                        int sequence = Integer.parseInt(sequenceText);
                        if (slot != 0)
                        {
                            index = slot;
                        } else
                        {
                            index = slot;
                        }
                        // The old target becomes the start point before the new target is stored.
                        unitX[index] = targetX[index];
                        unitY[index] = targetY[index];
                        targetX[index] = moveX;
                        targetY[index] = moveY;
                        switch (moveMode)
                        {
                            // Mode 0 places the sprite at once and starts the sequence now.
                            case 0: // '\0'
                                unitX[index] = targetX[index];
                                unitY[index] = targetY[index];
                                actionSprites[index].setOrigin(unitX[index], unitY[index]);
                                actionSprites[index].setSequence(sequence);
                                break;

                            // Any other mode only marks the unit with moveStates 2 and keeps the
                            // sequence in pendingSequences.
                            default:
                                actionSprites[index].setFlag(1, false);
                                moveStates[index] = 2;
                                pendingSequences[index] = sequence;
                                break;

                        }
                        break;

                    case 78: // 'N'
                        if (skipDialog)
                        {
                            break;
                        }
                        pauseRequested = true;
                        break;

                    case 80: // 'P'
                        if (skipDialog)
                        {
                            break;
                        }
                        // "[PC]" clears the portrait. "[PV..]" uses bonusId. A digit picks the
                        // page, with 0 meaning actionOffset. The next character '>' puts the
                        // portrait on the right.
                        if ((index = tag.charAt(2)) == 'C')
                        {
                            resetLayout();
                            break;
                        }
                        if (index == 'V')
                        {
                            activePage = bonusId;
                        } else
                        {
                            activePage = index - 48;
                            if (activePage == 0)
                            {
                                activePage = actionOffset;
                            }
                        }
                        portraitRight = tag.charAt(3) == '>';
                        selectPage();
                        break;

                    case 101: // 'e'
                        eventPending = false;
                        eventActive = true;
                        break;

                    case 102: // 'f'
                        fadeIn = true;
                        fadeActive = true;
                        resetFade();
                        break;

                    case 70: // 'F'
                        fadeIn = false;
                        fadeActive = true;
                        resetFade();
                        break;

                    case 109: // 'm'
                        // Values other than 0, 1 and 2 do nothing.
                        switch (Integer.parseInt(tag.substring(2, tag.length() - 1)))
                        {
                            case 0: // '\0'
                                changedFlag = true;
                                break;

                            case 1: // '\001'
                                secondaryFlag = true;
                                break;

                            case 2: // '\002'
                                resetStackTo(73);
                                break;
                        }
                        break;

                    case 71: // 'G'
                        slot = tag.charAt(2) - 48;
                        // Layout is "[G<slot><any char><3 digits><3 digits>]". For example,
                        // "[G2x012034]" gives slot 2, leftTarget 12 and rightTarget 34.
                        leftTarget = Integer.parseInt(tag.substring(4, 7));
                        rightTarget = Integer.parseInt(tag.substring(7, 10));
                        // Only in gameMode 1, on the scene stored at courseTimes[courseIndex][2],
                        // do the targets become the pending scene.
                        if (gameMode == 1 && currentScene == courseTimes[courseIndex][2])
                        {
                            pendingScene = leftTarget;
                            pendingSceneArg = rightTarget;
                        }
                        popState();
                        autoPlay = true;
                        switch (slot)
                        {
                            case 0: // '\0'
                            case 5: // '\005'
                                autoPlay = false;
                                canAdvance = true;
                                altMode = true;
                                // A negative pendingScene means there is none. Scene 188 is never
                                // entered from here.
                                if (pendingScene >= 0 && pendingScene != 188)
                                {
                                    actionSprites[0].setSequence(3);
                                    currentScene = pendingScene;
                                    pushValue(51);
                                }
                                break;

                            case 1: // '\001'
                                choiceIndex = 0;
                                break;

                            case 2: // '\002'
                                choiceIndex = 1;
                                break;

                            case 3: // '\003'
                                choiceIndex = 2;
                                break;

                            case 4: // '\004'
                                choiceIndex = 3;
                                break;
                        }
                        // Slots 0 and 5 leave choiceIndex unchanged, so this test then uses the
                        // earlier choice. Choices 1 to 3 take their flag (0 the first time, 1
                        // after) and then mark it as used.
                        if (choiceIndex == 3 || choiceIndex == 1 || choiceIndex == 2)
                        {
                            difficulty = choiceFlags[choiceIndex];
                            choiceFlags[choiceIndex] = 1;
                        } else
                        if (choiceIndex != 0 && currentScene != 187)
                        {
                            difficulty = 1;
                        } else
                        {
                            difficulty = 0;
                        }
                        break;

                    case 108: // 'l'
                        // When the slot differs, the current scene is stored for that slot, the
                        // state is popped, and returning "" drops the rest of the text and any
                        // later tags.
                        if ((slot = tag.charAt(2) - 48) != currentSlot)
                        {
                            if (currentSlot != slot)
                            {
                                selectedSlot = slot;
                                slotReady = false;
                                slotLoaded = false;
                            }
                            slotScenes[slot] = currentScene;
                            dirty = true;
                            popState();
                            return "";
                        }
                        break;

                    case 68: // 'D'
                        // Values beyond the short range make parseShort throw.
                        delayTicks = Short.parseShort(tag.substring(2, tag.length() - 1));
                        break;

                    case 65: // 'A'
                        slot = tag.charAt(2) - 48;
                        boolean flag = tag.charAt(3) == 'y';
                        int animation = Integer.parseInt(tag.substring(4, tag.length() - 1));
                        if (slot != 0)
                        {
                            index = slot;
                        } else
                        {
                            index = slot;
                        }
                        unitX[index] = targetX[index];
                        unitY[index] = targetY[index];
                        if (actionSprites[index] != null)
                        {
                            actionSprites[index].setFlag(1, flag);
                            actionSprites[index].setSequence(animation);
                        }
                        break;
                    case 81: // 'Q'
                        // [Q<question>:<first answer>:<second answer>]
                        String[] as = new String[2];
                        int i = tag.indexOf(":");
                        String question = tag.substring(2, i);
                        int answerStart = i + 1;
                        i = tag.indexOf(":", answerStart);
                        as[0] = tag.substring(answerStart, i);
                        String secondAnswer = tag.substring(i + 1, tag.length() - 1);
                        linkParts = as;
                        // linkParts is the same array as as, so this fills its second entry.
                        linkParts[1] = secondAnswer;
                        questionActive = true;
                        itemValues[currentItem] = 0;
                        headerText = null;
                        return question;

                }
            } else
            {
                result = result + c;
            }
        }

        return result;
    }

    /**
     * Builds page i once. Later calls reuse it until releasePages clears it.
     */
    private static void ensureSlotLoaded(int i)
    {
        if (pages[i] == null)
        {
            pages[i] = create();
            pages[i].frames = createDefaultArray();
            parseResource(pages[i].frames, pageResourceIds[i], true, 1, null);
        }
    }

    /**
     * The box is 98 wide with 81 for text. Right portrait: box at 0, text from 4 to 85, portrait
     * at 89. Left portrait: box at 30, text from 43 to 124, portrait at 39. A page that is not
     * loaded changes only the layout.
     */
    private static void selectPage()
    {
        currentPage = pages[activePage];
        textBoxWidth = 98;
        textWidth = 81;
        if (portraitRight)
        {
            textBoxX = 0;
            textX = 4;
            if (currentPage != null)
            {
                currentPage.setOrigin(89, 128);
                currentPage.setFlag(1, false);
            }
            return;
        } else
        {
            textBoxX = 30;
            textX = 43;

            if (currentPage != null)
            {
                currentPage.setOrigin(39, 128);
                currentPage.setFlag(1, true);
            }
            return;
        }
    }

    /**
     * Full-width box with no portrait: 4 pixels of margin on each side of 120 pixels of text.
     */
    private static void resetLayout()
    {
        textBoxX = 0;
        textBoxWidth = 128;
        textX = 4;
        textWidth = 120;
        currentPage = null;
    }

    /**
     * With flag false, the page at actionOffset is kept.
     */
    private static void releasePages(boolean flag)
    {
        for (int i = 0; i < pages.length; i++)
        {
            if (pages[i] != null && (flag || i != actionOffset) && pages[i] != null)
            {
                pages[i].release();
                pages[i] = null;
            }
        }

    }

    /**
     * True if the id is in either list. Only the first blockedCount2 and allowedCount entries are
     * searched, not the whole arrays.
     */
    private static boolean containsId(int i)
    {
        for (int j = 0; j < blockedCount2; j++)
        {
            if (blockedIds[j] == i)
            {
                return true;
            }
        }

        for (int j = 0; j < allowedCount; j++)
        {
            if (allowedIds[j] == i)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Always resets the timer. Only states 1 and 3 also start a fade, in and out respectively.
     */
    private static void setState2(int i)
    {
        transitionState = i;
        transitionTimer = 0;
        switch (transitionState)
        {
            case 1: // '\001'
                fadeIn = true;
                fadeActive = true;
                resetFade();
                break;

            case 3: // '\003'
                fadeIn = false;
                fadeActive = true;
                resetFade();
                break;
        }
    }

    // Menu state: 0 = update, 1 = paint, 2 = enter, 3 = leave.
    private static void handleKey(int i, int j)
    {
        if (i == 0)
        {
            if (menuReady)
            {
                if ((keyState & 0x100040) != 0)
                {
                    menuSelection++;
                } else
                {
                    if ((keyState & 0x80010) != 0)
                    {
                        menuSelection--;
                    } else
                    {
                        if ((keyState & 0x408020) != 0)
                        {
                            // Confirming only works on entries whose app property was found while
                            // loading.
                            if (linkAvailable[menuSelection])
                            {
                                confirmed = true;
                            }
                        } else
                        if ((keyState & 0x4000) != 0)
                        {
                            exiting = true;
                            popState();
                            return;
                        }
                    }
                }
                // The selection wraps over 0 to 3: -1 becomes 3 and 4 becomes 0.
                if (menuSelection < 0)
                {
                    menuSelection = 3;
                } else
                {
                    if (menuSelection > 3)
                    {
                        menuSelection = 0;
                    }
                }
                if (lastSelection != menuSelection)
                {
                    lastSelection = menuSelection;
                }
                blinkCounter++;
                // Gives blinkFrame 0,1,2,3,4,3,2,1 over each 8 updates. The arrows move out by
                // that many pixels.
                if ((blinkCounter & 7) < 4)
                {
                    blinkFrame = blinkCounter & 3;
                } else
                {
                    blinkFrame = 4 - (blinkCounter & 3);
                }
                return;
            }
            if (j == currentItem)
            {
                pushValue(76);
            }
        } else
        {
            if (i == 1)
            {
                drawGradient();
                if (menuIcons != null)
                {
                    // Entry 3 has no icon, since menuIcons holds only three. It shows activeCanvas
                    // and four joined strings instead.
                    if (menuSelection == 3)
                    {
                        activeCanvas.setOrigin(64, 17);
                        activeCanvas.drawResource(graphics);
                        String s = readString(8, 0) + " " + readString(8, 1) + " " + readString(8, 2) + " " + readString(8, 3);
                        font.drawTextBounded(graphics, s, 64, 57, 82, 0, 0, 3);
                    } else
                    {
                        menuIcons[menuSelection].setOrigin(64, 54);
                        menuIcons[menuSelection].drawResource(graphics);
                        font.drawTextBounded(graphics, readString(8, 6 + menuSelection), 64, 121, 108, 40, 8, 33);
                    }
                }
                if (linkAvailable[menuSelection])
                {
                    // The highlight is drawn only during the first half of each 8-update cycle.
                    if ((blinkCounter & 7) < 4)
                    {
                        graphics.setColor(0xff1010);
                        if (menuSelection < 3)
                        {
                            graphics.fillRect(26, 49, 76, 18);
                            font.drawTextBounded(graphics, readString(8, 4), 64, 57, 76, 18, 9, 3);
                        } else
                        {
                            graphics.fillRect(32, 96, 64, 18);
                            font.drawTextBounded(graphics, readString(8, 5), 64, 104, 64, 18, 9, 3);
                        }
                    }
                    drawButtons(0, 2, -1);
                } else
                {
                    drawButtons(0, -1, -1);
                }
                arrowSprite.setSequence(1);
                arrowSprite.setOrigin(5 - blinkFrame, 45);
                arrowSprite.drawResource(graphics);
                arrowSprite.setSequence(2);
                arrowSprite.setOrigin(107 + blinkFrame, 45);
                arrowSprite.drawResource(graphics);
                return;
            }
            if (i == 2)
            {
                // menuReady stays false until the loading state leaves, so input is ignored until
                // then.
                menuSelection = 0;
                lastSelection = 0;
                menuReady = false;
                stopSound();
                resetInput();
                return;
            }
            if (i == 3)
            {
                // Assumes menuIcons is still set. The icons and activeCanvas are released before
                // startGame.
                for (int k = 0; k < 3; k++)
                {
                    if (menuIcons[k] != null)
                    {
                        menuIcons[k].release();
                        menuIcons[k] = null;
                    }
                }
                menuIcons = null;
                if (activeCanvas != null)
                {
                    activeCanvas.release();
                    activeCanvas = null;
                }
                startGame();
            }
        }
    }

    /**
     * Blue only: row 0 is 0, row 64 is 255, and row 127 is 3.
     */
    private static void drawGradient()
    {
        int i = 0;
        do
        {
            if (i >= 128)
            {
                return;
            }
            int j;
            if (i <= 64)
            {
                j = i * 255 / 64;
            } else
            {
                j = (128 - i) * 255 / 64;
            }
            graphics.setColor(j);
            graphics.drawLine(0, i, 128, i);
            i++;
        } while (true);
    }

    // Loading state: 0 = load one step, 1 = paint progress, 2 = enter, 3 = leave.
    private static void updateMenu(int i, int j)
    {
        // One load step per update, so loading is spread over frames and the bar can show progress
        // out of 7.
        if (i == 0)
        {
            // Runs on every step, including step 0, which loads nothing else.
            dispatchEvent(j - 1, 0);
            if (loadStep == 1)
            {
                saveOptions();
            } else
            if (loadStep == 2)
            {
                loadChunk(1, false);
            } else
            if (loadStep == 3)
            {
                activeCanvas = createFromKey(0);
            } else
            if (loadStep == 4)
            {
                loadChunk(20, true);
            } else
            if (loadStep == 5)
            {
                setSoundData(8, readChunk(3), readChunk(4));
                menuIcons = new GameCanvas[3];
                for (int k = 0; k < 3; k++)
                {
                    menuIcons[k] = createFromKey(menuIconIds[k]);
                }

            } else
            if (loadStep == 6)
            {
                appProps = new String[4];
                linkAvailable = new boolean[4];
                for (int l = 0; l < 4; l++)
                {
                    try
                    {
                        // Any exception leaves the property null, and that entry counts as
                        // unavailable.
                        appProps[l] = ((MIDlet)GloftOC.instance).getAppProperty(readString(8, 9 + l));
                    }
                    catch (Exception e) { }
                    // A link needs a property of at least 7 characters.
                    if (appProps[l] != null && appProps[l].length() >= 7)
                    {
                        linkAvailable[l] = true;
                    } else
                    {
                        linkAvailable[l] = false;
                    }
                }

            } else
            if (loadStep == 7)
            {
                // Step 7 leaves the loading state. loadStep still increments afterwards.
                popState();
                stopSound();
            }
            loadStep++;
            return;
        }
        if (i == 1)
        {
            drawLoadingBar(loadStep, 7);
            return;
        }
        if (i == 2)
        {
            showHint();
            loadStep = 0;
            return;
        }
        if (i == 3)
        {
            clearHint();
            resetInput();
            menuReady = true;
            return;
        } else
        {
            return;
        }
    }

    /**
     * Up to three slots are kept in the low bits of slotMask. Returns the lowest free one and
     * marks it taken, or -1 when all three are taken.
     */
    private static int allocSlot()
    {
        for (int i = 0; i < 3; i++)
        {
            if ((slotMask & 1 << i) == 0)
            {
                slotMask |= 1 << i;
                return i;
            }
        }

        return -1;
    }

    /**
     * Freeing a slot that is already free changes nothing.
     */
    private static void freeSlot(int i)
    {
        slotMask &= ~(1 << i);
    }

}
