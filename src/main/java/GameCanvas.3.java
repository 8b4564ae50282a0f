import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;

/**
 * Main Canvas class for the game
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    public static Hashtable cache = new Hashtable(20);
    public int width;
    public int height;
    public int cursorX;
    public int cursorX2;
    public int colorIndex;
    public byte[] keyBuffer;
    public int speed;
    public int depth;
    // Font resource: [0] metrics, [3] glyph widths, [4] glyph range, [5] glyph index table
    public Object[] rs;
    public int[] bounds;
    public boolean dirty2 = false;
    public static int[] counterBox = new int[1];
    public static int[] sharedIntB = new int[1];
    // Maps a character code to its glyph index
    public static byte[] charMap;
    public static int lastKey = -1;
    public static int currentIndex = -1;
    public static int chunkCount;
    // Next chunk index to be read when streaming
    public static int bestScore3;
    public static int[] chunkOffsets;
    public static byte[][] chunkData;
    public static InputStream resourceStream;
    // Text banks and the end offsets of their strings
    public static byte[][] mapChunks = new byte[9][];
    public static short[][] spriteFrames = new short[9][];
    // Random number generator seed
    public static int startTime = (int) System.currentTimeMillis();
    public static boolean soundEnabled;
    public static Sound[] sounds;
    public static int activeIndex = -1;
    // Time the current sound started
    public static long dirtyMask;
    public static int keyState;
    // Keys released during the current frame
    public static int cameraY;
    public static int keyState2;
    public static int heldKeys;
    // Frames during which key presses are ignored
    public static int dayTime;
    public static volatile boolean running;
    public volatile boolean painting;
    public volatile boolean dirty3;
    public static int blinkCounter;
    public static boolean paused = false;
    public static boolean exitRequested = false;
    public static Graphics graphics;
    public Thread gameThread = null;
    public static long lastFrameTime = -1L;
    public static int[] screenStack = new int[8];
    public static int currentItem;
    public static boolean dirty4 = false;
    public static boolean needsRedraw;
    public static boolean actionPending;
    public static int leftTarget;
    public static int cursorY;
    public static int screen26Step;
    public static int[] stateValues = new int[6];
    public static int screen20Step;
    public static int screen21Step;
    public static int screen23Step;
    public static int screen22Step;
    public static boolean confirmed;
    public static int[] screenFlags;

    /**
     * Draws one line of text with the given anchor; '|' starts a new line.
     */
    private void drawTextAligned(Graphics g, String text, int start, int length, int x, int y, int lineHeight, int anchor) {
        ((int[]) rs[0])[8] = colorIndex;
        if (length == 0) {
            return;
        }
        int endIndex = Math.min(start + length, text.length());
        int currentX = x;
        int currentY = y;
        int totalWidth = measureText(text, start, length);
        // Bit 8 right-aligns and bit 1 centres horizontally; with neither bit set, x is the left
        // edge.
        if ((anchor & 8) != 0) {
            currentX -= totalWidth;
        } else if ((anchor & 1) != 0) {
            currentX -= totalWidth >> 1;
        }
        for (; start < endIndex; start++) {
            char ch;
            int charAdvance;
            switch (ch = text.charAt(start)) {
                case ' ':
                    charAdvance = ((int[]) rs[0])[15];
                    break;
                case '\\':
                    continue;
                case '|':
                    {
                        // Each '|' re-aligns the next line using only that line's width, because
                        // measureText stops at the next '|'.
                        int lineWidth = measureText(text, start + 1, endIndex);
                        if ((anchor & 8) != 0) {
                            currentX = x - lineWidth;
                        } else if ((anchor & 1) != 0) {
                            currentX = x - (lineWidth >> 1);
                        } else {
                            currentX = x;
                        }
                        currentY += lineHeight;
                        continue;
                    }
                default:
                    {
                        int glyph;
                        // Characters whose glyph index is outside the font's glyph range take up a
                        // space width but draw nothing.
                        if ((glyph = charMap[ch & 0xff] & 0xff)
                                < (((short[]) rs[4])[1] & 0xff) - (((short[]) rs[4])[0] & 0xff)) {
                            charAdvance = charWidth(ch);
                            drawPart(rs, g, 0, glyph, currentX, currentY, 0, 0);
                            break;
                        }
                        charAdvance = ((int[]) rs[0])[15];
                        break;
                    }
            }
            // rs[0][14] is the spacing added after every character, including spaces.
            currentX += charAdvance + ((int[]) rs[0])[14];
        }
    }

    private int drawTextBounded(Graphics g, String text, int x, int y, int maxWidth, int maxHeight, int lineHeight, int anchor) {
        if (maxWidth <= 0) {
            // A width of 0 or less means no wrapping. Because the one-element arrays are static
            // and shared, each call overwrites their contents.
            maxWidth = Integer.MAX_VALUE;
        }
        counterBox[0] = x;
        sharedIntB[0] = maxWidth;
        return layoutText(g, text, counterBox, y, sharedIntB, maxHeight, lineHeight, anchor);
    }

    private int layoutText(Graphics g, String text, int[] xs, int y, int[] widths, int maxHeight, int lineHeight, int anchor) {
        return layoutTextLines(g, text, 0, text.length(), xs, y, widths, maxHeight, lineHeight, anchor, -1);
    }

    /**
     * Wraps and draws text. With the 0x10000 flag only the line count is returned; otherwise the
     * index where the text was cut off, -1 when all of it fit, or the line count.
     */
    private int layoutTextLines(Graphics g, String text, int start, int length, int[] xs, int y, int[] widths,
            int maxHeight, int lineHeight, int anchor, int onlyLine) {
        if (lineHeight <= 0) {
            lineHeight = 9;
        }
        if (maxHeight <= 0) {
            // The default bottom is chosen so that y + maxHeight reaches Integer.MAX_VALUE without
            // overflowing.
            maxHeight = Integer.MAX_VALUE - y;
        }
        // Anchor 2 centres the block vertically and 0x20 aligns it to the bottom. The block is
        // measured first with only the 0x10000 flag, so the measuring call never recurses again.
        // For example, 3 lines with lineHeight 9 and rs[0][10] of 7 give a height of 25, and
        // centring moves y up by 12.
        if ((anchor & 2) != 0 || (anchor & 0x20) != 0) {
            int lineCount = layoutTextLines(g, text, start, length, xs, y, widths, maxHeight, lineHeight, 65536, onlyLine);
            int textHeight = (lineCount - 1) * lineHeight + ((int[]) rs[0])[10];
            if ((anchor & 2) != 0) {
                y -= textHeight >> 1;
            } else {
                y -= textHeight;
            }
        }
        int endIndex = Math.min(text.length(), start + length);
        int lineStart = start;
        int breakIndex = 0;
        int lineWidth = 0;
        int wordWidth = 0;
        int line = 0;
        int bottom = y + maxHeight;
        boolean forcedBreak = false;
        boolean measureOnly = (anchor & 0x10000) != 0;
        int lineY = y + ((int[]) rs[0])[10];
        int lineX = xs[0];
        int maxWidth = widths[0];
        for (; start < endIndex; start++) {
            char ch = text.charAt(start);
            boolean lineBreak = false;
            boolean skipDraw = (anchor & 4 & 8) != 0;
            switch (ch) {
                case ' ':
                    // A space followed by '?', '!' or '.' is not a break point, so the punctuation
                    // stays on the same line as the preceding word.
                    if (start < endIndex - 1 && text.charAt(start + 1) != '?' && text.charAt(start + 1) != '!'
                            && text.charAt(start + 1) != '.') {
                        lineWidth += wordWidth + ((int[]) rs[0])[15] + ((int[]) rs[0])[14];
                        breakIndex = start;
                        wordWidth = 0;
                        break;
                    }
                    wordWidth += charWidth(ch) + ((int[]) rs[0])[14];
                    break;
                case '\\':
                    break;
                case '_':
                    lineBreak = true;
                    breakIndex = start;
                    wordWidth = 0;
                    skipDraw = false;
                    // '_' ends the page after this line, and the caller receives the index at
                    // which the next page starts.
                    forcedBreak = true;
                    break;
                case '|':
                    lineBreak = true;
                    breakIndex = start;
                    wordWidth = 0;
                    skipDraw = false;
                    break;
                default:
                    wordWidth += charWidth(ch) + ((int[]) rs[0])[14];
                    break;
            }
            // When the line overflows, scanning resumes at the last break point and the partial
            // word is carried over to the next line.
            if (lineWidth + wordWidth >= maxWidth && ch != ' ') {
                lineBreak = true;
                if (breakIndex > 0) {
                    wordWidth = 0;
                    start = breakIndex;
                }
            }
            // The final character always ends the current line.
            if (start == endIndex - 1) {
                breakIndex = start + 1;
                lineBreak = true;
                skipDraw = false;
            }
            if (lineBreak) {
                // onlyLine -1 draws every line; any other value draws only that line, while still
                // advancing through all of them.
                if (!skipDraw && breakIndex - lineStart > 0 && !measureOnly && (onlyLine == -1 || line == onlyLine)) {
                    drawTextAligned(g, text, lineStart, breakIndex - lineStart, lineX, lineY, 0, anchor);
                }
                line++;
                // Lines beyond the end of xs or widths reuse the last entry.
                if (line >= xs.length) {
                    lineX = xs[xs.length - 1];
                } else {
                    lineX = xs[line];
                }
                if (line >= widths.length) {
                    maxWidth = widths[widths.length - 1];
                } else {
                    maxWidth = widths[line];
                }
                lineStart = breakIndex + 1;
                lineWidth = 0;
                if ((lineY += lineHeight) >= bottom || forcedBreak) {
                    if (measureOnly) {
                        return line;
                    }
                    if (lineStart < endIndex) {
                        return lineStart;
                    }
                    return -1;
                }
            }
        }
        return line;
    }

    private int charWidth(int c) {
        int charIndex = charMap[c & 0xff] & 0xff;
        // Widths are stored two bytes per glyph, so glyph entry 5 is read from rs[3][10].
        int offset = (((byte[]) rs[5])[charIndex] & 0xff) << 1;
        return ((byte[]) rs[3])[offset] & 0xff;
    }

    private int measureText(String text, int start, int length) {
        int endIndex = Math.min(text.length(), start + length);
        int width = 0;
        for (int i = start; i < endIndex; i++) {
            char ch;
            switch (ch = text.charAt(i)) {
                case ' ':
                    width += ((int[]) rs[0])[15] + ((int[]) rs[0])[14];
                    break;
                case '_':
                    break;
                case '|':
                    // Only the first line is measured; '_' contributes no width.
                    return width;
                default:
                    width += charWidth(ch) + ((int[]) rs[0])[14];
                    break;
            }
        }
        return width;
    }

    public static void resetState() {
        // stateValues[0] is kept; entries 1 to 5 are cleared.
        for (int i = 1; i < 6; i++) {
            stateValues[i] = 0;
        }
        gotoState(0);
    }

    /**
     * Opens the packed resource file "/a", "/b", ... and reads its offset table; with
     * loadToMemory all chunks are read at once, otherwise they are streamed on demand.
     */
    private static void loadChunk(int chunkIndex, boolean loadToMemory) {
        if (lastKey == chunkIndex) {
            return;
        }
        // The file name is one letter from the index: 0 gives "/a" and 19 gives "/t".
        String filename = new StringBuffer().append("/").append(String.valueOf((char) (97 + chunkIndex))).toString();
        releaseChunk();
        // The index is recorded before the file is opened, so a failed open is not retried for the
        // same index until releaseChunk clears lastKey.
        lastKey = chunkIndex;
        currentIndex = chunkIndex;
        try {
            resourceStream = "".getClass().getResourceAsStream(filename);
            // The header is little-endian: a 2-byte count, then count 4-byte offsets. Chunk i
            // spans offsets[i] to offsets[i+1], so count offsets describe count-1 chunks. The
            // readU16/readU32 helpers below are big-endian instead.
            chunkCount = resourceStream.read() & 0xff;
            chunkCount += (resourceStream.read() & 0xff) << 8;
            chunkOffsets = new int[chunkCount];
            for (int i = 0; i < chunkCount; i++) {
                chunkOffsets[i] = resourceStream.read() & 0xff;
                chunkOffsets[i] += (resourceStream.read() & 0xff) << 8;
                chunkOffsets[i] += (resourceStream.read() & 0xff) << 16;
                chunkOffsets[i] += (resourceStream.read() & 0xff) << 24;
            }
            if (loadToMemory) {
                chunkData = new byte[chunkCount][];
                for (int i = 0; i < chunkCount - 1; i++) {
                    int chunkSize;
                    // Empty chunks stay null and consume no bytes.
                    if ((chunkSize = chunkOffsets[i + 1] - chunkOffsets[i]) > 0) {
                        chunkData[i] = new byte[chunkSize];
                        for (int j = 0; j < chunkSize; j++) {
                            chunkData[i][j] = (byte) resourceStream.read();
                        }
                    }
                }
                resourceStream.close();
                resourceStream = null;
                System.gc();
            } else {
                // Streaming starts at chunk 0, which assumes the chunk data follows the offset
                // table directly in the stream.
                bestScore3 = 0;
            }
        } catch (Exception e) {
        }
        System.gc();
    }

    private static void releaseChunk() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
                resourceStream = null;
            } catch (Exception e) {
            }
        }
        lastKey = -1;
        chunkOffsets = null;
        chunkData = (byte[][]) null;
        chunkCount = 0;
        System.gc();
    }

    private static byte[] readChunk(int chunkIndex) {
        byte[] chunk = null;
        // Valid indices are 0 to chunkCount-2, because the last offset only marks the end of the
        // final chunk.
        if (chunkIndex >= 0 && chunkIndex < chunkCount - 1) {
            int chunkSize;
            if ((chunkSize = chunkOffsets[chunkIndex + 1] - chunkOffsets[chunkIndex]) == 0) {
                return null;
            }
            if (chunkData == null) {
                try {
                    // Streamed chunks can only be read forwards
                    if (chunkIndex < bestScore3) {
                        return null;
                    }
                    int skipBytes;
                    // Offsets are relative, so the skip is the distance from the next unread
                    // chunk. For example, with offsets {0,10,25,40} and bestScore3 0, readChunk(2)
                    // skips 25 bytes, reads 15, and sets bestScore3 to 3.
                    if ((skipBytes = chunkOffsets[chunkIndex] - chunkOffsets[bestScore3]) > 0) {
                        resourceStream.skip(skipBytes);
                    }
                    chunk = new byte[chunkSize];
                    for (int i = 0; i < chunkSize; i++) {
                        chunk[i] = (byte) resourceStream.read();
                    }
                    bestScore3 = chunkIndex + 1;
                } catch (Exception e) {
                }
                System.gc();
                return chunk;
            }
            chunk = chunkData[chunkIndex];
            return chunk;
        }
        return null;
    }

    private static void setSoundData(int i, byte[] data, byte[] indexData) {
        mapChunks[i] = data;
        if (indexData == null) {
            buildSoundIndex(i);
            return;
        }
        // Index data is a 2-byte little-endian count followed by count little-endian 16-bit end
        // offsets, in the same form buildSoundIndex produces.
        int count = indexData[0] & 0xff | (indexData[1] & 0xff) << 8;
        spriteFrames[i] = new short[count];
        for (int j = 0; j < count; j++) {
            spriteFrames[i][j] = (short) ((indexData[j * 2 + 2] & 0xff) + ((indexData[j * 2 + 3] & 0xff) << 8));
        }
    }

    private static void clearSound(int soundIndex) {
        spriteFrames[soundIndex] = null;
        mapChunks[soundIndex] = null;
        System.gc();
    }

    // Builds the string end offsets from the zero terminators in the bank
    private static void buildSoundIndex(int soundIndex) {
        int dataLength = mapChunks[soundIndex].length;
        int count = 0;
        for (int i = 0; i < dataLength; i++) {
            if (mapChunks[soundIndex][i] == 0) {
                count++;
            }
        }
        spriteFrames[soundIndex] = new short[count];
        int idx = 0;
        for (int i = 0; i < dataLength; i++) {
            if (mapChunks[soundIndex][i] == 0) {
                // Each stored end points one past its zero terminator. For example, the bank
                // "ab\0\0c\0" gives ends {3,4,6}.
                spriteFrames[soundIndex][idx++] = (short) (i + 1);
            }
        }
    }

    private static String readString(int baseIndex, int index) {
        // Any bad bank, unloaded bank or out-of-range index yields "" rather than throwing.
        if (baseIndex >= 0 && baseIndex < 9 && mapChunks[baseIndex] != null) {
            if (index >= 0 && index < spriteFrames[baseIndex].length) {
                // A string starts at the previous string's end and excludes its terminator. With
                // ends {3,4,6}, index 0 gives "ab", index 1 gives "", and index 2 gives "c".
                int start = index == 0 ? 0 : spriteFrames[baseIndex][index - 1] & 0xffff;
                int count;
                if ((count = (spriteFrames[baseIndex][index] & 0xffff) - start - 1) == 0) {
                    return "";
                }
                // The byte-to-char conversion uses the platform default encoding, and '^' in the
                // bank is read as a double quote.
                return new String(mapChunks[baseIndex], start, count).replace('^', '"');
            }
            return "";
        }
        return "";
    }

    private static synchronized void playSound(int soundIndex, boolean immediate) {
        try {
            if (!soundEnabled || soundIndex < 0 || soundIndex >= 13 || sounds[soundIndex] == null) {
                return;
            }
            // A lower-priority sound does not cut off one that is still playing
            if (!immediate && activeIndex > -1 && System.currentTimeMillis() - dirtyMask < levelParams[activeIndex][0]
                    && levelParams[soundIndex][1] < levelParams[activeIndex][1]) {
                return;
            }
            stopSound();
            activeIndex = soundIndex;
            dirtyMask = System.currentTimeMillis();
            sounds[soundIndex].setGain(120);
            sounds[soundIndex].play(1);
        } catch (Exception e) {
        }
    }

    private static synchronized void stopSound() {
        try {
            if (activeIndex > -1 && activeIndex < 13 && sounds[activeIndex] != null) {
                sounds[activeIndex].stop();
            }
            // The active index is cleared even when there was nothing to stop.
            activeIndex = -1;
        } catch (Exception e) {
        }
    }

    private static void loadSounds(int i, int count) {
        activeIndex = -1;
        // Loading sounds replaces whichever chunk file was open. After releaseChunk, the next
        // loadChunk call has to reopen its file.
        loadChunk(19, true);
        try {
            if (sounds == null) {
                sounds = new Sound[13];
            }
            for (; i < count; i++) {
                if (sounds[i] == null) {
                    // Sound i is taken from chunk i, and only empty slots are filled, so count
                    // must not exceed 13.
                    sounds[i] = new Sound(readChunk(i), 1);
                }
            }
        } catch (Exception e) {
        }
        releaseChunk();
    }

    private static void resetInput() {
        keyState = 0;
        heldKeys = 0;
        keyState2 = 0;
    }

    public final void KEYPRESSED(int keyCode) {
        if (dayTime > 0) {
            return;
        }
        // This replaces the whole mask rather than OR-ing into it, so only the most recent key
        // counts as held.
        heldKeys = keyToMask(keyCode);
    }

    public final void KEYREPEATED(int keyCode) {
        if (dayTime > 0) {
            return;
        }
        heldKeys = keyToMask(keyCode);
    }

    /**
     * A key already seen in the previous frame is released at once. Otherwise the release waits in
     * cameraY until the end of paint, so a tap shorter than one frame still registers as a press
     * for one frame.
     */
    public final void KEYRELEASED(int keyCode) {
        int mask = keyToMask(keyCode);
        if ((keyState2 & mask) != 0) {
            heldKeys &= ~mask;
            return;
        }
        cameraY |= mask;
    }

    /**
     * Converts J2ME key codes to bitmask.
     */
    private static int keyToMask(int keyCode) {
        switch (keyCode) {
            case -7: return 1 << 14;
            case -6: return 1 << 15;
            case -5: return 1 << 22;
            case -4: return 1 << 20;
            case -3: return 1 << 19;
            case -2: return 1 << 21;
            case -1: return 1 << 18;
            case 23: return 1 << 16;
            case 35: return 1 << 10;  // Pound key (#)
            case 42: return 1 << 11;  // Star key (*)
            // Digit keys map to the bit equal to their digit, so '0' is bit 0 and '9' is bit 9.
            // Unknown codes give 0 and are ignored.
            case 48: return 1;
            case 49: return 1 << 1;
            case 50: return 1 << 2;
            case 51: return 1 << 3;
            case 52: return 1 << 4;
            case 53: return 1 << 5;
            case 54: return 1 << 6;
            case 55: return 1 << 7;
            case 56: return 1 << 8;
            case 57: return 1 << 9;
            default: return 0;
        }
    }

    private static int readU8(byte[] data, int offset) {
        return data[offset] & 0xff;
    }

    private static int readU16(byte[] data, int offset) {
        return ((data[offset] & 0xff) << 8) + (data[offset + 1] & 0xff);
    }

    private static int readU32(byte[] data, int offset) {
        // Big-endian; values of 0x80000000 and above come back negative.
        return ((data[offset] & 0xff) << 24) + ((data[offset + 1] & 0xff) << 16)
                + ((data[offset + 2] & 0xff) << 8) + (data[offset + 3] & 0xff);
    }

    private static byte[] readBytes(byte[] data, int[] offset) {
        // Reads a one-byte length and then that many bytes. offset is a one-element in/out cursor
        // that is advanced past the data.
        byte[] bytes = new byte[readU8(data, offset[0]++)];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) readU8(data, offset[0]++);
        }
        return bytes;
    }

    private static String[] readStrings(int bank, int[] index, int count) {
        String[] strings = new String[count];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = readString(bank, index[0] + i);
        }
        // The caller's index moves past the strings read, so consecutive calls read consecutive
        // runs.
        index[0] += count;
        return strings;
    }

    public final void showNotify() {
        // The game thread is created only on the first show.
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
        dirty3 = false;
        // Makes the next paint dispatch event 4.
        exitRequested = true;
        if (screenStack[currentItem] == 1 || screenStack[currentItem] == 74) {
            playSound(0, true);
        }
    }

    public final void hideNotify() {
        dirty3 = true;
        if (screenStack[currentItem] == 10) {
            // Screen 10 is unpaused, while the listed screens pause only when left at an
            // intermediate step.
            paused = false;
        } else if (screenStack[currentItem] == 9 && !actionPending
                  || screenStack[currentItem] == 25
                  || screenStack[currentItem] == 26 && screen26Step != 0
                  || screenStack[currentItem] == 23 && screen23Step != 4
                  && screen23Step != 3
                  || screenStack[currentItem] == 20 && screen20Step != 2
                  || screenStack[currentItem] == 21 && screen21Step != 3
                  && screen21Step != 4
                  || screenStack[currentItem] == 22 && screen22Step != 5) {
            paused = true;
        }
        if (screenStack[currentItem] == 23 && screen23Step == 4) {
            screenFlags[currentItem] = 1;
        }
        if (screenStack[currentItem] == 58) {
            screenFlags[currentItem] = 1;
        }
        resetInput();
        stopSound();
        // Key presses are ignored until the run loop has counted this value down to zero.
        dayTime = 1;
        keyState = 0;
        heldKeys = 0;
        keyState2 = 0;
    }

    public final void paint(Graphics g) {
        // This guards against re-entrant painting; dirty3 is set while the canvas is hidden.
        if (painting) {
            return;
        }
        painting = true;
        if (dirty3) {
            painting = false;
            return;
        }
        graphics = g;
        graphics.setClip(0, 0, 128, 128);
        // Set by showNotify, so event 4 is dispatched once, on the first frame after the canvas is
        // shown.
        if (exitRequested) {
            dispatchEvent(currentItem, 4);
            exitRequested = false;
            needsRedraw = true;
        }
        blinkCounter++;
        // Edge detection: a key counts as newly pressed only when it is held now and was not held
        // in the previous frame. For example, heldKeys 0b110 and keyState2 0b010 give keyState
        // 0b100.
        keyState = ~keyState2 & heldKeys;
        keyState2 = heldKeys;
        // Screens 27 and 75 on top of screens 19 to 24 keep the previous draw list, so the screen
        // underneath stays visible.
        if (currentItem > 1
            && (screenStack[currentItem] == 27 || screenStack[currentItem] == 75)
            && (screenStack[currentItem - 1] == 20
               || screenStack[currentItem - 1] == 22
               || screenStack[currentItem - 1] == 19
               || screenStack[currentItem - 1] == 21
               || screenStack[currentItem - 1] == 24
               || screenStack[currentItem - 1] == 23)) {
        } else {
            clearDrawList();
        }
        dispatchEvent(currentItem, 0);
        // dirty4 suppresses event 1 for exactly one frame.
        if (dirty4) {
            dirty4 = false;
        } else {
            dispatchEvent(currentItem, 1);
        }
        // Keys released during this frame are dropped only after both events have been dispatched.
        if (cameraY != 0) {
            heldKeys &= ~cameraY;
        }
        cameraY = 0;
        painting = false;
    }

    public final void run() {
        running = true;
        long frameToMillis = 0L;
        repaint();
        serviceRepaints();
        while (running && !confirmed) {
            if (dirty3) {
                continue;
            }
            if (dayTime > 0) {
                dayTime--;
            }
            frameToMillis = System.currentTimeMillis();
            // A long stall is treated like the canvas being hidden and shown again
            if (frameToMillis - lastFrameTime > 2000L && lastFrameTime != -1L) {
                hideNotify();
                showNotify();
            }
            lastFrameTime = frameToMillis;
            repaint();
            serviceRepaints();
            while (true) {
                long elapsed = System.currentTimeMillis() - frameToMillis;
                Thread.yield();
                // Frames are paced to at least 100 ms, about 10 per second. A negative elapsed
                // time, which happens when the clock goes backwards, ends the wait early.
                if (elapsed < 0L || elapsed >= 100L) {
                    break;
                }
            }
        }
        // Options and game are saved whenever the loop ends, whether running was cleared or
        // confirmed was set.
        saveOptions();
        saveGame();
        try {
            GloftOC.instance.destroyApp(true);
        } catch (Exception e) {
        }
    }

    private static int nextRandom(int min, int max) {
        // Linear congruential step that wraps modulo 2^32. Using the upper 16 bits makes the value
        // non-negative, so the result lies in min..max inclusive. For example, (3,5) returns 3, 4
        // or 5. When max equals min-1 the modulus is zero and the call throws ArithmeticException.
        startTime = 1664525 * startTime + 1013904223;
        int random = (startTime >>> 16) % (max - min + 1) + min;
        return random;
    }
}
