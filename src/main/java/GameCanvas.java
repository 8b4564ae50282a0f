import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Main Canvas class for the game
 *
 * Nokia's FullCanvas draws over the whole screen without the command area. As a Runnable, the
 * canvas can also be the body of its own game thread.
 */
public final class GameCanvas extends com.nokia.mid.ui.FullCanvas implements Runnable
{
	private static final int FLIPPED_H = 1;
	private static final int FLIPPED_V = 2;
	private static final int CLIP = 4;
    private static final int KEY_UP = 0x40004;
    private static final int KEY_DOWN = 0x200100;
    private static final int KEY_CANCEL = 0x4000;
    private static final int MSG_TEXT = 77;

    /**
     * Keyed by Integer values packed by getCachedArray. Equal keys match by value, not identity.
     * The capacity of 20 is only a starting size; the table grows as entries are added.
     */
    public static Hashtable resourceCache = new Hashtable<>(20);
    public static int parseCount;
    public int cursorX;
    public int cursorY;
    public int depth;
    public int offsetX;
    public int offsetY;
    public int colorIndex; // индекс палитры
    public byte dataBuffer[];
    public byte keyBuffer[];
    public int animation; // индекс последовательности
    public int frameIndex; // индекс кадра последовательности
    public int frameTime;
    public int flags; // состояние анимации
    public GameCanvas next;
    // Font resource: [0] metrics, [3] glyph widths, [4] glyph range, [5] glyph index table
    public Object frames[];
    public int cacheKey;
    /**
     * Holds seven clip rectangles of four shorts each: left, top, right, bottom.
     */
    public short clipRect[] = new short[28];
    public byte clipCount;
    // x1, x2, y1, y2
    public int bounds[];
    public boolean inDrawList = false;
    public static GameCanvas drawListHead;
    public static int singleX[] = new int[1];
    public static int singleWidth[] = new int[1];
    // Карта символов
    // Maps a character code to its glyph index
    public static byte charMap[];
    public static GameCanvas activeScreen;
    public static int openPackIndex = -1;
    /**
     * Starts at -1 and becomes the high bits of every cache key built by getCachedArray. Changing
     * it switches which set of cached arrays is reached.
     */
    public static int currentIndex = -1;
    public static int chunkCount;
    // Next chunk index to be read when streaming
    public static int nextChunk;
    public static int chunkOffsets[];
    public static byte chunkData[][];
    public static InputStream resourceStream;
    /**
     * textBanks, stringEnds and unitParams create only the outer arrays, so every row is null
     * until it is assigned.
     */
    // Text banks and the end offsets of their strings
    public static byte textBanks[][] = new byte[9][];
    public static short stringEnds[][] = new short[9][];
    /**
     * The cast keeps only the low 32 bits of the clock. Elapsed time must come from an int
     * subtraction, which wraps correctly, not from comparing against a long clock value.
     */
    // Random number generator seed
    public static int randomSeed = (int) System.currentTimeMillis();
    public static boolean soundEnabled;
    public static Sound sounds[];
    /**
     * 22 rows. The second value in each row equals the row's own index, 0 to 21, and the first is
     * 100 throughout. Adding a row keeps that pattern only if its second value is its index.
     */
    public static final int soundParams[][] = {
        {
            100, 0
        }, {
            100, 1
        }, {
            100, 2
        }, {
            100, 3
        }, {
            100, 4
        }, {
            100, 5
        }, {
            100, 6
        }, {
            100, 7
        }, {
            100, 8
        }, {
            100, 9
        }, {
            100, 10
        }, {
            100, 11
        }, {
            100, 12
        }, {
            100, 13
        }, {
            100, 14
        }, {
            100, 15
        }, {
            100, 16
        }, {
            100, 17
        }, {
            100, 18
        }, {
            100, 19
        }, {
            100, 20
        }, {
            100, 21
        }
    };
    public static int currentSoundIndex = -1;
    // Time the current sound started
    public static long soundStartTime;
    // keys pressed since the last update
    public static int keysPressed;
    // Keys released during the current frame
    public static int keysReleased;
    // keys currently held down
    public static int heldKeys;
    public static int pressedKeys;
    // Frames during which key presses are ignored
    public static int inputBlockFrames;
    /**
     * running, painting and hidden are volatile, so a write from one thread becomes visible to the
     * other without locking. A read followed by a write is still not atomic.
     */
    public static volatile boolean running;
    public volatile boolean painting;
    public volatile boolean hidden;
    public static int blinkCounter;
    public static boolean interruptPending = false;
    public static boolean updateParent = false;
    public static boolean resumePending = false;
    public static Graphics graphics;
    public Thread gameThread = null;
    public static long lastFrameTime = -1L;
    public static int screenStack[] = new int[8];
    public static int stackTop;
    public static boolean skipNextPaint = false;
    public static boolean headerDirty;
    public static boolean updateBelow;
    public static String statusText;
    public static String tipText;
    public static boolean hintShown = false;
    /**
     * Six distinct values from 4 to 9.
     */
    public static short levelOrder[] = {
        8, 6, 4, 9, 7, 5
    };
    public static String actionNames[];
    public static String locationNames[];
    public static String characterNames[] = new String[9];
    public static String dayNames[];
    public static String interactionNames[];
    public static byte interactionPrices[];
    public static byte baseValues[];
    public static byte favoredSkills[];
    public static String statNames[];
    public static byte startSkills[][];
    public static byte byteBuffer[];
    public static byte classValues[];
    public static byte interactionAnimations[];
    public static byte targetAnimations[];
    public static String mainMenuLabels[];
    public static String pauseItemLabels[];
    public static String modeNames[];
    public static String difficultyNames[];
    public static String locationPrefixes[];
    public static int unitResourceIds[];
    public static byte levelChunkIds[];
    public static byte unitPackIds[];
    public static byte layerCodes[];
    public static byte layerFlags[];
    public static byte homeLocations[];
    public static int bedTags[];
    public static int levelThresholds[];
    public static byte chunkCopies[][];
    public static boolean soundAnswered;
    public static int bootStep;
    public static GameCanvas activeCanvas;
    public static String titleText;
    public static String confirmLabels[];
    public static boolean needsRedraw;
    public static GameCanvas statIcons;
    public static GameCanvas characterIcons;
    public static GameCanvas newBadge;
    public static GameCanvas arrowSprite;
    public static int boundsTop;
    public static int menuPage;
    public static boolean extrasVisited;
    public static boolean menuLoaded;
    public static boolean cheatsUnlocked = false;
    public static int cheatProgress;
    /**
     * Entries 1 to 5 rise by a factor of four, from 4 up to 1024. Entry 0, 2048, sits outside that
     * run, so the array as a whole is not in ascending order.
     */
    public static int cheatKeys[] = {
        2048, 4, 16, 64, 256, 1024
    };
    public static boolean extrasOpened = false;
    public static GameCanvas sprites[];
    public static int characterSelectStep;
    public static Object menuCache[] = null;
    public static Object activeUnits[] = null;
    public static byte activityUses[];
    public static short durations[];
    public static short baseStats[];
    public static byte actionStatTable[][];
    public static short actionSpots[][];
    public static int pageIndex;
    public static int textX;
    public static int pageCount;
    public static int pageAnchor;
    public static int pageLineHeight;
    public static int pageTextBank;
    public static int textTitle;
    public static short summonedMask;
    public static boolean stateChanged;
    public static int objectiveScroll;
    public static int objectiveScrollMax;
    public static boolean objectivesShown;
    public static final int profileLineX[] = {
        54, 54, 10, 10
    };
    public static final int profileLineWidth[] = {
        66, 66, 110, 110
    };
    public static int promptType;
    public static String promptText;
    public static int profileScroll;
    public static int profileScrollMax;
    public static boolean portraitLoaded;
    public static Image offscreenImage;
    public static Graphics offscreenGraphics;
    public static GameCanvas cursorSprite;
    public static boolean overlayShown;
    public static GameCanvas okIcon;
    public static boolean clipDirty;
    public static boolean gameStarted;
    public static boolean hudHidden;
    public static boolean timerReset;
    public static int listOffset;
    public static int listSize;
    public static int screenWidth = 128;
    public static int screenHeight = 128;
    public static int clockAccumulator;
    public static boolean actionPending;
    public static boolean minigameWon;
    public static boolean canAdvance;
    public static boolean pendingWinSound;
    public static boolean pendingLoseSound;
    public static boolean locked;
    public static boolean eventActive;
    public static boolean savePending;
    public static int difficulty;
    public static int leftTarget;
    public static int rightTarget;
    /**
     * Only entries 1 to 3 are read and written by "[G" tags.
     */
    public static byte bonusFlags[] = new byte[4];
    public static int pendingScene;
    public static int tickTimer;
    public static int targetLocation;
    public static int savedBonusSteps;
    public static int loadPhase;
    public static int homeX;
    public static int homeY;
    public static int startX;
    public static int startY;
    public static int bonusSteps;
    public static int loadingCount;
    public static int loadSubStep;
    public static boolean actionStarted;
    public static boolean actionAllowed;
    public static boolean actionDone;
    public static boolean actionChecked;
    public static boolean clearMessage;
    public static byte actionType;
    public static short actionTimer;
    public static int prevUnitX;
    public static int prevUnitY;
    public static GameCanvas actionCanvas;
    public static int actionTick;
    public static String actionMessage;
    public static boolean actionFinished;
    public static byte actorSequences[];
    public static byte actionSequences[];
    public static byte actionExtras[];
    public static int sleepUntil;
    public static boolean tooLate;
    public static byte actionStats[];
    public static byte actionBonus[];
    public static short power;
    public static byte startFriendship[][];
    public static byte portraitIds[];
    public static byte unitPalettes[];
    public static boolean savedItemFlag;
    public static byte currentRecord[];
    public static boolean eventPending;
    public static int pendingEventId;
    public static boolean pauseRequested = false;
    public static int activeUnit;
    public static int tipTimer;
    public static byte interactionCounts[][] = new byte[7][6];
    public static int dialogLineStart;
    public static int dialogLineEnd;
    public static short dialogHistoryCount;
    public static byte interactionOptions[];
    public static GameCanvas interactionIcons[];
    public static int firstUnit;
    public static int secondUnit;
    public static int interactionPhase;
    public static int selectedInteraction;
    public static int interactionEndTime;
    public static int queuedMessage;
    public static byte menuItems[];
    public static int menuType;
    public static String menuItemLabels[];
    public static boolean bonusMode;
    public static int pageLoadStep;
    public static int activePage;
    public static boolean portraitRight;
    public static int spawnStep;
    public static int selectedCount;
    public static byte selectedIds[] = new byte[7];
    public static boolean finished;
    public static int menuResult;
    public static boolean sceneReady;
    public static boolean autoPlay;
    public static boolean scriptActive;
    /**
     * Indexed by the digit of an "[l" tag.
     */
    public static int locationScenes[] = new int[6];
    public static boolean sleepPending;
    public static boolean arrivalHandled = false;
    public static boolean statsChanged;
    public static boolean changedFlag;
    public static boolean noticePending;
    public static boolean resetPending;
    public static int deadlineTime;
    public static boolean bonusFlag;
    public static int actionDeadline;
    public static boolean detailsDrawn;
    public static int lastSlot;
    public static int bedTime;
    public static boolean sleeping;
    public static boolean bedtimeWarned;
    public static boolean autoPlay2;
    public static int lastReminderTime;
    public static int noticeTimer;
    public static int boardLoadStep;
    /**
     * Row i of partnerSpots belongs with row i of playerSpots. Their y values match in every row except
     * row 2 (104 here, 112 there). Rows 0 and 5 hold the same pair in both tables.
     */
    public static final int playerSpots[][] = {
        {
            63, 108
        }, {
            125, 120
        }, {
            36, 104
        }, {
            92, 93
        }, {
            34, 108
        }, {
            63, 108
        }, {
            63, 136
        }
    };
    public static final int partnerSpots[][] = {
        {
            90, 108
        }, {
            150, 120
        }, {
            57, 112
        }, {
            120, 93
        }, {
            62, 108
        }, {
            90, 108
        }, {
            90, 136
        }
    };
    public static final byte scores[] = {
        1, 1, -1, -1
    };
    public static final byte timeLimits[] = {
        30, 58
    };
    public static final int targetScores[] = {
        25, 50
    };
    public static final int rowCounts[] = {
        40, 90
    };
    public static GameCanvas loadedSprites[];
    public static GameCanvas backgroundSprite;
    public static int boardOffsetX;
    public static byte laneBoard[][];
    public static int startingLine;
    public static int playerY;
    public static int collected;
    public static boolean canWin;
    public static boolean boardReady;
    public static int pickupFrame;
    public static int pickupLane;
    public static int taskTime;
    public static int firstRow;
    public static int moveStartY;
    public static int moveStep;
    public static int screen20Step;
    public static int scrollSpeed;
    public static int partnerUnit;
    public static int drawnScore;
    public static int drawnSeconds;
    public static int loadStep;
    // The lanes sit 20 px apart. The 10 px catcher step and the 5 px lane match in the catch
    // test rely on this spacing.
    public static final int laneX[] = {
        10, 30, 50
    };
    // Each lane has a different start delay, so the lanes do not begin spawning together.
    public static final byte laneDelays[] = {
        10, 15, 20
    };
    public static final byte notesPerRound[] = {
        4, 5
    };
    public static final byte minSpawnGap[] = {
        0, 3
    };
    public static final byte maxSpawnGap[] = {
        6, 12
    };
    public static final byte minSpawnDelay[] = {
        3, 0
    };
    public static final byte maxSpawnDelay[] = {
        15, 9
    };
    public static GameCanvas noteSprite;
    public static GameCanvas catcherSprite;
    public static GameCanvas lifeIcon;
    public static int scrollTimer;
    public static int laneIndex;
    public static int catcherX;
    public static boolean catchWon;
    public static boolean loadingDone;
    public static byte spawnDelay;
    public static byte laneSpawnTimers[] = new byte[3];
    public static byte laneTimers[] = new byte[3];
    public static int noteSpeed[][] = new int[3][4];
    public static int noteY[][] = new int[3][4];
    public static byte laneNotes[][] = new byte[3][4];
    public static byte pendingNotes[] = new byte[3];
    public static byte targetNotes[];
    public static int remaining;
    public static boolean livesDirty;
    public static boolean sidebarDirty;
    public static int noteCount;
    public static int spawnCooldown;
    public static int screen21Step;
    public static int scrollIndex;
    public static int listY[];
    public static int listSpeed[];
    public static int scoreThresholds[] = {
        7200, 10000, 0
    };
    // points per rock, indexed by rock size
    public static int rockScores[] = {
        400, 300, 200
    };
    public static GameCanvas activeGame;
    public static int screen23Step;
    public static int rockScore;
    public static int highScore;
    public static int blinkTimer;
    public static boolean blinkOn;
    public static boolean newHighScore;
    public static boolean rockGameReady;
    public static boolean hudDirty;
    public static boolean bonusAwarded;
    // Rocks (positions, radii and velocities are 20.12 fixed point)
    public static int rockX[];
    public static int rockY[];
    public static int rockRadius[];
    public static int rockDebrisAngle[];
    public static int rockVelX[];
    public static int rockVelY[];
    public static int rockExplosion[];
    public static int activeObjects;
    public static int waveSize;
    public static byte rockSize[];
    public static int rockShape[][];
    public static int rockPointCount[];
    public static int bulletX[];
    public static int bulletY[];
    public static int bulletAngle[];
    public static boolean bulletActive[];
    public static int fireCooldown;
    public static boolean fireRequested;
    // Ship
    /**
     * shipX and shipY both start at 262144, which is 1 << 18.
     */
    public static int shipX = 262144;
    public static int shipY = 262144;
    public static int shipAngle;
    public static int shipVelX;
    public static int shipVelY;
    public static int deathFrame;
    public static boolean turningLeft = false;
    public static boolean turningRight = false;
    public static boolean thrusting = false;
    public static int counterBx;
    public static final int startLengths[] = {
        3, 4
    };
    public static final int roundCounts[];
    public static GameCanvas symbolSprite;
    public static byte pattern[];
    public static byte answers[];
    public static boolean matched[];
    public static int hits;
    public static int round;
    public static boolean memoryWon;
    public static boolean memoryLoaded;
    public static int screen22Step;
    public static int inputIndex;
    public static int patternLength;
    public static int shownScore;
    public static int shownRound;
    public static int resultPhase;
    public static int resultTimer;
    public static int gameMode;
    public static byte dialogState;
    public static byte statBonus[];
    public static byte statAdjust[];
    public static short goldChange;
    public static int resultCount;
    public static byte resultOrder[];
    public static boolean resultPositive[];
    public static boolean autoAdvance;
    public static String resultTitle;
    public static int popupX;
    public static int popupY;
    public static int popupWidth;
    public static int popupHeight;
    public static String popupText;
    public static int blockedCount;
    public static byte blockedIds[];
    public static int allowedCount;
    public static byte allowedIds[];
    public static GameCanvas currentPage;
    public static GameCanvas pages[];
    public static String textLines[];
    public static int dialogLine;
    public static int textBoxX;
    public static int textBoxWidth;
    public static int dialogTextX;
    public static int textWidth;
    public static short dialogHistory[];
    public static boolean questionActive;
    public static int nextScene;
    public static boolean busy;
    public static boolean previousScreenSpecial;
    public static short delayTicks;
    public static boolean skipDialog;
    public static boolean dialogReady;
    public static boolean firstLinePending;
    public static boolean dialogDirty;
    public static boolean eventAccepted;
    public static int bonusId;
    public static String dialogArgs[];
    public static int prepPhase;
    public static int travelOptionCount;
    public static String confirmQuestion;
    public static boolean exiting;
    public static boolean confirmFromPause;
    public static boolean confirmNewGame;
    public static boolean confirmQuit;
    public static int transitionTimer;
    public static int transitionState;
    public static int arrowTicks;
    public static int blinkFrame;
    public static int lastSelection;
    public static int linkCursor;
    public static GameCanvas menuIcons[];
    public static boolean confirmed;
    public static final int menuIconIds[];
    public static boolean linkAvailable[];
    public static String appProps[];
    public static boolean menuReady;
    public static GameCanvas loadingScreen;
    public static GameCanvas mascotSprite;
    public static int savedClipX;
    public static int savedClipY;
    public static int savedClipWidth;
    public static int savedClipHeight;
    public static int updateQueue[];
    public static int drawOrderCount;
    public static byte cellLayers[][][];
    public static byte regionTags[][];
    public static byte regionPoints[][];
    public static GameCanvas itemSprites[];
    public static int mapWidth;
    public static int mapHeight;
    public static int centerX;
    public static int centerY;
    public static int currentLocation;
    public static byte levelData[];
    public static int levelDataPos;
    public static boolean layoutDirty;
    public static int usedSlots;
    public static int wallHeight;
    public static int storyStart;
    public static boolean actionSpritePending;
    public static boolean skipItemClipping;
    public static boolean exitFlag;
    public static byte directionOffsets[];
    public static byte actionTable[][];
    public static int actionListSize;
    public static int colors[];
    public static Image images[];
    public static int gameTime;
    public static int hourOfDay;
    public static int dayOfWeek;
    public static int taskStartTime;
    public static short courseCount;
    public static byte courseRoutes[][];
    public static int courseTimes[][];
    public static int activeMask;
    public static byte eventState;
    public static byte eventResult;
    public static byte eventIndex;
    public static byte eventStep;
    public static int eventTime;
    public static int noticeTime;
    public static int reputation;
    /**
     * 91 entries, indexed by whole degrees 0 to 90. Index 60 holds 2048, exactly half of 4096.
     * Indexing past 90 throws.
     */
    public static final int cosTable[];
    public static GameCanvas buttonSprite;
    public static boolean selectionDecreased;
    public static boolean selectionIncreased;
    public static boolean soundSuppressed;
    public static int scrollTop;
    public static int menuCursor[];
    public static int previousSelection[];
    public static String headerText;
    public static String linkParts[];
    public static String dotLabels[];
    public static boolean clipFull;
    public static boolean clockChanged;
    public static boolean dayChanged;
    public static boolean goldChanged;
    public static int shownTime;
    public static int shownDay;
    public static short shownGold;
    public static GameCanvas hud;
    public static GameCanvas font;
    public static GameCanvas fontAlt;
    public static GameCanvas fontSmall;
    public static GameCanvas bigFont;
    public static short skillLevels[];
    public static short gold;
    public static byte locationsUnlocked[];
    public static byte modeUnlocked[];
    public static byte friendship[];
    public static int lastVisitTimes[];
    public static byte unlockData[];
    public static int dayCount;
    public static int lastAdjusted;
    public static boolean finishFlag;
    public static int eventQueue[][];
    public static int eventQueueSize;
    public static int playerCharacter;
    public static byte levelCount;
    public static byte startLocation;
    public static int eventTriggers[][];
    public static byte eventTable[][][];
    public static byte stagePairs[][];
    public static int stageValues[];
    public static byte levelActions[];
    public static byte stageDelays[];
    public static byte levelUnlocks[][];
    public static byte currentStage;
    public static boolean fired[];
    public static boolean stageCleared;
    public static int stageTriggerTime;
    public static boolean allDone;
    public static int fadeHeight;
    public static int fadeProgress;
    public static int fadeTicks;
    public static boolean fadeIn;
    public static boolean fadeActive;
    public static int axisSteps[];
    public static byte directionVelocities[];
    public static GameCanvas actionSprites[];
    public static int unitFlags[];
    public static int linkedUnit[];
    public static int unitX[];
    public static int unitY[];
    public static int targetX[];
    public static int targetY[];
    public static int unitSpeeds[];
    public static int pendingSequences[];
    public static int velocityX[];
    public static int velocityY[];
    public static int slotTargets[];
    public static byte slotCourses[];
    public static byte unitParams[][];
    public static boolean slotFlags[];
    public static int unitSide[];
    public static int routeTarget[];
    public static int routeStep[];
    public static int waitTimer[];
    public static int maxSpeedX[];
    public static int maxSpeedY[];
    public static int unitPath[];
    public static int unitTimers[];
    public static int savedUnitX[];
    public static int savedUnitY[];
    public static int savedAnimation[];
    public static int savedSequence[];
    public static boolean unitStateSaved[];
    public static int shopOpen;
    public static boolean alertShown;
    public static int scanCooldown;
    public static int idleTimer;
    public static int unitState[];
    // Used only by the screen dispatcher.
    public static boolean loadedFromSave;
    public static boolean ignoreCost;
    public static boolean interactionCounted;
    public static int startPhase;
    public static int modeValue;
    public static boolean keepActors;
    public static int staminaLevel;


    /**
     * Runs once when the class loads, before any instance exists. roundCounts, menuIconIds and cosTable are
     * blank finals, so they must each be assigned exactly once here.
     */
    static
    {
        int spare[] = {
            5, 6
        };
        // As a blank final, roundCounts cannot be reassigned later, but its elements remain writable.
        roundCounts = new int[] {
            3, 3
        };
        autoAdvance = true;
        blockedIds = new byte[4];
        allowedIds = new byte[4];
        pages = new GameCanvas[9];
        textLines = null;
        textBoxWidth = 128;
        dialogTextX = 8;
        textWidth = 124;
        busy = false;
        previousScreenSpecial = true;
        delayTicks = -1;
        exiting = false;
        confirmFromPause = false;
        confirmNewGame = false;
        confirmQuit = false;
        confirmed = false;
        menuIconIds = new int[] {
            0, 1, 2
        };
        Font.getFont(0, 1, 16);
        Font.getFont(0, 0, 8);
        // Eight (dx, dy) pairs read at [2i] and [2i + 1]. They step clockwise round the eight
        // neighbours from (0, -1), taking screen coordinates where y grows downward.
        directionOffsets = new byte[] {
            0, -1, 1, -1, 1, 0, 1, 1, 0, 1,
            -1, 1, -1, 0, -1, -1
        };
        actionTable = new byte[5][3];
        colors = new int[] {
            12697256, 14740188, 13938572, 13749922, 13749922
        };
        images = new Image[3];
        // Cosine of 0..90 degrees, scaled by 4096
        cosTable = new int[] {
            4096, 4095, 4094, 4090, 4086, 4080, 4074, 4065, 4056, 4046,
            4034, 4021, 4006, 3991, 3974, 3956, 3937, 3917, 3896, 3873,
            3849, 3824, 3798, 3770, 3742, 3712, 3681, 3650, 3617, 3582,
            3547, 3511, 3474, 3435, 3396, 3355, 3314, 3271, 3228, 3183,
            3138, 3091, 3044, 2996, 2946, 2896, 2845, 2793, 2741, 2687,
            2633, 2578, 2522, 2465, 2408, 2349, 2290, 2231, 2171, 2110,
            2048, 1986, 1923, 1860, 1796, 1731, 1666, 1600,
            1534, 1468, 1401, 1334, 1266, 1198, 1129, 1060, 991, 921,
            852, 782, 711, 641, 570, 499, 428, 357, 286, 214,
            143, 71, 0
        };
        selectionDecreased = false;
        selectionIncreased = false;
        soundSuppressed = false;
        menuCursor = new int[8];
        previousSelection = new int[8];
        skillLevels = new short[4];
        locationsUnlocked = new byte[6];
        modeUnlocked = new byte[4];
        friendship = new byte[7];
        lastVisitTimes = new int[7];
        unlockData = new byte[7];
        finishFlag = false;
        // Rows start null, so each one must be allocated before it is indexed.
        eventQueue = new int[10][];
        // Four (dx, dy) pairs: (1,0), (0,-1), (-1,0), (0,1).
        axisSteps = new int[] {
            1, 0, 0, -1, -1, 0, 0, 1
        };
        // Twelve (dx, dy) pairs in groups of four. The first four are all zero. The next four are
        // the axisSteps pairs times 64, in the same order. The last four are diagonals: (64,64),
        // (64,-64), (-64,-64), (-64,64). Reordering axisSteps breaks the match with the middle
        // group.
        directionVelocities = new byte[] {
            0, 0, 0, 0, 0, 0, 0, 0, 64, 0,
            0, -64, -64, 0, 0, 64, 64, 64, 64, -64,
            -64, -64, -64, 64
        };
        actionSprites = new GameCanvas[7];
        unitFlags = new int[7];
        linkedUnit = new int[7];
        unitX = new int[7];
        unitY = new int[7];
        targetX = new int[7];
        targetY = new int[7];
        unitSpeeds = new int[7];
        pendingSequences = new int[7];
        velocityX = new int[7];
        velocityY = new int[7];
        slotTargets = new int[7];
        slotCourses = new byte[7];
        unitParams = new byte[7][];
        slotFlags = new boolean[7];
        unitSide = new int[7];
        routeTarget = new int[7];
        routeStep = new int[7];
        waitTimer = new int[7];
        maxSpeedX = new int[7];
        maxSpeedY = new int[7];
        unitPath = new int[7];
        unitTimers = new int[7];
        savedUnitX = new int[7];
        savedUnitY = new int[7];
        savedAnimation = new int[7];
        savedSequence = new int[7];
        unitStateSaved = new boolean[7];
        unitState = new int[7];
    }

    // Unpacks a descriptor: bits 0-12 hold the first int value, 13-24 the slot count,
    // 25-34 the int array length, 35-48 the boolean array length, 49-62 the short array length.
    private static Object[] createArrayFromBits(long bits)
    {
        int firstValue = (int)(bits >> 0 & 0x1fffL);
        int arrayCount = (int)(bits >> 13 & 0xfffL);
        // A zero slot count returns null even when the length fields are nonzero, so callers must
        // check for null before indexing.
        if(arrayCount <= 0)
        {
            return null;
        }
        // Arrays fill the slots in order: int, then boolean, then short. Any slots past the last
        // filled one stay null.
        Object objArray[] = new Object[arrayCount];
        int slot = 0;
        int intArrayLen = (int)(bits >> 25 & 0x3ffL);
        // If the int length is zero, the boolean array moves to slot 0 and the short array follows
        // it. Readers must know which lengths are nonzero to find each array.
        if(intArrayLen > 0)
        {
            // The slot count must cover every nonzero length. Otherwise one of these stores throws
            // ArrayIndexOutOfBoundsException.
            objArray[0] = new int[intArrayLen];
            if(firstValue >= 0)
            {
                ((int[])objArray[0])[0] = firstValue;
            }
            slot = 1;
        }
        int boolLen = (int)(bits >> 35 & 0x3fffL);
        if(boolLen > 0)
        {
            // The post-increment places a following short array in the slot after the boolean
            // array.
            objArray[slot++] = new boolean[boolLen];
        }
        int shortLen = (int)(bits >> 49 & 0x3fffL);
        if(shortLen > 0)
        {
            objArray[slot] = new short[shortLen];
        }
        return objArray;
    }

    // Cache key combines the current index with the tag
    private static Object[] getCachedArray(int tag)
    {
        Object objArray[] = null;
        // The tag must stay within 0..255. A wider tag spills into the index bits: index 1 with
        // tag 0 and index 0 with tag 256 both give key 256. With currentIndex at its starting -1,
        // tag 5 gives key -251.
        java.lang.Integer key = new Integer(currentIndex << 8 | tag);
        // Callers get the cached array itself, so a caller's writes to it are seen by every later
        // call with the same key.
        if((objArray = (Object[])resourceCache.get(key)) == null)
        {
            parseResource(objArray = createDefaultArray(), tag, false, 1, null);
            // The put happens only after parseResource returns. If parsing throws, nothing is
            // cached and the next call tries again. Two threads missing the same key together
            // would each build an array, and the later put replaces the earlier one.
            resourceCache.put(key, objArray);
        }
        return objArray;
    }

    /**
     * Builds the blank array that getCachedArray hands to parseResource. Index 8 of the int array
     * is set, so that array must hold more than 8 entries.
     */
    private static Object[] createDefaultArray()
    {
        // This descriptor decodes to first value 1, 11 slots, 16 ints, 1 boolean and 9 shorts. The
        // result is int[16] with [0] = 1 in slot 0, boolean[1] in slot 1, short[9] in slot 2, and
        // null in slots 3 to 10.
        Object objArray[] = createArrayFromBits(5066584477491201L);
        ((int[])objArray[0])[8] = 0;
        return objArray;
    }

	// Разбор ресурса: спрайты, части, последовательности, анимации, палитры и картинки
	private static void parseResource(Object[] frames, int resourceId, boolean mirrored,
			int paletteMask, byte[] skippedSequences) {
		int[] info = (int[]) frames[0];
		// Границы: x1, y1, x2, y2
		info[4] = Integer.MIN_VALUE;
		info[3] = Integer.MIN_VALUE;
		info[2] = Integer.MAX_VALUE;
		info[1] = Integer.MAX_VALUE;
		info[9] = 0;
		info[10] = 0;
		info[13] = 0;
		info[11] = -1;
		info[12] = -1;
		parseCount++;
		info[5] = 1; // счётчик ссылок
		info[6] = resourceId;
		info[7] = currentIndex;

		byte[] data = readChunk(resourceId);
		short[] header = (short[]) frames[2];
		int pos = 8;
		// Число спрайтов
		header[0] = (short) ((data[6] & 0xff) + ((data[7] & 0xff) << 8));
		if (header[0] > 0) {
			frames[3] = new byte[header[0] << 1];
			System.arraycopy(data, 8, (byte[]) frames[3], 0, ((byte[]) frames[3]).length);
			pos = 8 + ((byte[]) frames[3]).length;
		}
		frames[9] = new byte[header[0]];

		// Части: спрайт, смещение x, смещение y, трансформация
		short partCount = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
		if (partCount > 0) {
			// Parts are stored as four planes of partCount bytes: sprite index, x offset, y
			// offset, transform. header[2..4] hold the plane starts, so 10 parts put x offsets at
			// 10, y at 20 and transforms at 30.
			frames[5] = new byte[partCount << 2];
			header[2] = partCount;
			header[3] = (short) (partCount << 1);
			header[4] = (short) (partCount * 3);
			System.arraycopy(data, pos, (byte[]) frames[5], 0, ((byte[]) frames[5]).length);
			pos += ((byte[]) frames[5]).length;
			byte[] parts = (byte[]) frames[5];
			for (int p = 0; p < partCount; p++) {
				int sprite = parts[p] & 0xff;
				byte offX = parts[p + header[2]];
				byte offY = parts[p + header[3]];
				if (!((boolean[]) frames[1])[0] || !mirrored) {
					((byte[]) frames[9])[sprite] |= 1 << parts[p + header[4]];
				}
				if (mirrored) {
					((byte[]) frames[9])[sprite] |= 1 << (parts[p + header[4]] ^ 1);
				}
				int w = ((byte[]) frames[3])[(sprite << 1) + 0] & 0xff;
				int h = ((byte[]) frames[3])[(sprite << 1) + 1] & 0xff;
				if (offX < info[1])
					info[1] = offX;
				if (offY < info[2])
					info[2] = offY;
				if (offX + w > info[3])
					info[3] = offX + w;
				if (offY + h > info[4])
					info[4] = offY + h;
			}
		}

		// Начала последовательностей в списке частей
		short seqCount = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
		if (seqCount > 0) {
			// The extra trailing entry equals the item count, so the length of entry s is always
			// start[s+1] - start[s], the last one included.
			frames[4] = new short[seqCount + 1];
			for (int s = 0; s < seqCount; s++) {
				((short[]) frames[4])[s] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
			}
			((short[]) frames[4])[seqCount] = partCount;
		}

		// Кадры анимаций
		short frameCount = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
		if (frameCount > 0) {
			header[5] = frameCount;
			header[6] = (short) (frameCount << 1);
			header[7] = (short) (frameCount * 3);
			header[8] = (short) (frameCount << 2);
			// Frames are five planes of frameCount bytes. Plane 0 is the sequence index, header[5]
			// starts the duration plane and header[8] the transform plane; 6 frames give plane
			// starts 0, 6, 12, 18, 24.
			frames[7] = new byte[frameCount * 5];
			System.arraycopy(data, pos, (byte[]) frames[7], 0, ((byte[]) frames[7]).length);
			pos += ((byte[]) frames[7]).length;
		}

		// Начала анимаций в списке кадров
		short animCount = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
		if (animCount > 0) {
			frames[6] = new short[animCount + 1];
			for (int a = 0; a < animCount; a++) {
				((short[]) frames[6])[a] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
			}
			((short[]) frames[6])[animCount] = frameCount;
		}
		// Two bytes are skipped unread.
		pos++;
		pos++;

		// Палитры: 4-битный RGB переводится в ARGB
		info[0] = data[pos++] & 0xff;
		int colorCount = data[pos++] & 0xff;
		frames[10] = new int[info[0]][];
		for (int pal = 0; pal < info[0]; pal++) {
			if ((paletteMask & 1 << pal) != 0) {
				((int[][]) frames[10])[pal] = new int[colorCount];
				for (int c = 0; c < colorCount; c++) {
					short rgb = (short) (data[pos++] & 0xff | (data[pos++] & 0xff) << 8);
					((int[][]) frames[10])[pal][c] = ((rgb & 0xf00) >> 8) * 17 << 16
							| ((rgb & 0xf0) >> 4) * 17 << 8 | (rgb & 0xf) * 17 | 0xff000000;
				}
			} else {
				// Unselected palettes are still stepped over, two bytes per colour, so pos stays
				// aligned; their slots stay null.
				pos += 2 * colorCount;
			}
		}
		header[1] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));

		// Спрайты, нужные анимациям, которых нет в списке пропускаемых
		boolean[] needed = new boolean[header[0]];
		if (skippedSequences != null) {
			for (int a = 0; a < (short) (((short[]) frames[6]).length - 1); a++) {
				boolean skipped = false;
				for (int s = 0; s < skippedSequences.length; s++) {
					if (skippedSequences[s] == a) {
						skipped = true;
						break;
					}
				}
				if (!skipped) {
					for (int f = 0; f < ((short[]) frames[6])[a + 1] - ((short[]) frames[6])[a]; f++) {
						int frame = ((short[]) frames[6])[a] + f;
						int seq = ((byte[]) frames[7])[frame] & 0xff;
						for (int p = 0; p < (((short[]) frames[4])[seq + 1] & 0xff)
								- (((short[]) frames[4])[seq] & 0xff); p++) {
							int part = ((short[]) frames[4])[seq] + p;
							needed[((byte[]) frames[5])[part] & 0xff] = true;
						}
					}
				}
			}
		}

		// Картинки спрайтов для каждой выбранной палитры
		if (header[0] > 0) {
			// Images are indexed [palette][sprite]. Empty, skipped or unselected entries stay
			// null, and drawPart then draws nothing.
			frames[8] = new Image[info[0]][header[0]];
			for (int sprite = 0; sprite < header[0]; sprite++) {
				// Each sprite block is a 16-bit pixel count followed by one palette-index byte per
				// pixel. A count of 0 means no image. Pixels are skipped even when no image is
				// built.
				short size = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
				if (size != 0) {
					if (skippedSequences == null || needed[sprite]) {
						int w = ((byte[]) frames[3])[(sprite << 1) + 0] & 0xff;
						int h = ((byte[]) frames[3])[(sprite << 1) + 1] & 0xff;
						for (int pal = 0; pal < info[0]; pal++) {
							if ((paletteMask & 1 << pal) != 0) {
								int[] pixels = new int[size];
								for (int px = 0; px < size; px++) {
									// Пурпурный цвет считается прозрачным
									if (((int[][]) frames[10])[pal][data[pos + px] & 0xff] == 0xFFFF00FF) {
										pixels[px] = 0;
									} else {
										pixels[px] = ((int[][]) frames[10])[pal][data[pos + px] & 0xff];
									}
								}
								((Image[][]) frames[8])[pal][sprite] = Image.createRGBImage(pixels, w, h, true);
							}
						}
					}
					pos += size;
				}
			}
			frames[9] = null;
			// frames[9] is needed only while loading, so it is dropped here.
			System.gc();
		}
	}

	private static void drawSequence(Object[] frames, Graphics g, int seqIndex, int x, int y,
			int flags, int anchor) {
		int count = ((short[]) frames[4])[seqIndex + 1] - ((short[]) frames[4])[seqIndex];
		for (int i = 0; i < count; i++) {
			drawPart(frames, g, seqIndex, i, x, y, flags, anchor);
		}
	}

	private static void drawPart(Object[] frames, Graphics g, int seqIndex, int partIndex, int x,
			int y, int flags, int anchor) {

		int base = ((short[]) frames[4])[seqIndex] + partIndex;

		int transform = ((byte[]) frames[5])[base + ((short[]) frames[2])[4]] & 0xff;

		int spriteIndex = ((byte[]) frames[5])[base] & 0xff;

		// A horizontal flip mirrors the offset around x and subtracts the width: x 100, offset 3,
		// width 10 gives 87.
		int drawX = ((flags & FLIPPED_H) == FLIPPED_H) ? x - (((byte[]) frames[5])[base
				+ ((short[]) frames[2])[2]] + (((byte[]) frames[3])[(spriteIndex << 1) + 0] & 0xff))
				: x + ((byte[]) frames[5])[base + ((short[]) frames[2])[2]];
		int drawY = ((flags & FLIPPED_V) == FLIPPED_V) ? y - (((byte[]) frames[5])[base
				+ ((short[]) frames[2])[3]] + (((byte[]) frames[3])[(spriteIndex << 1) + 1] & 0xff))
				: y + ((byte[]) frames[5])[base + ((short[]) frames[2])[3]];

		// Parts whose combined transform has bit 4 set are not drawn.
		if ((((transform ^ flags) & 0x07) & CLIP) != 0)
			return;

		// Object[], Int Sprite Index
		Image image = ((Image[][]) frames[8])[((int[]) frames[0])[8]][spriteIndex];
		if (image == null)
			return;
		int w = ((byte[]) frames[3])[(spriteIndex << 1) + 0] & 0xff;
		int h = ((byte[]) frames[3])[(spriteIndex << 1) + 1] & 0xff;
		int trans = 0;
		transform = (transform ^ flags) & 0x07;
		if ((transform & FLIPPED_H) != 0 && (transform & FLIPPED_V) != 0 && (transform & CLIP) != 0) {
			trans = Sprite.TRANS_ROT270;
		} else if ((transform & FLIPPED_H) != 0 && (transform & FLIPPED_V) != 0) {
			trans = Sprite.TRANS_ROT180;
		} else if ((transform & FLIPPED_H) != 0 && (transform & CLIP) != 0) {
			trans = Sprite.TRANS_MIRROR_ROT90;
		} else if ((transform & FLIPPED_H) != 0) {
			trans = Sprite.TRANS_MIRROR;
		} else if ((transform & FLIPPED_V) != 0) {
			trans = Sprite.TRANS_MIRROR_ROT180;
		} else if ((transform & CLIP) != 0) {
			trans = Sprite.TRANS_ROT90;
		}
		// Callers pass 0 as the anchor, which MIDP treats as TOP | LEFT.
		g.drawRegion(image, 0, 0, w, h, trans, drawX, drawY, anchor);
	}

	private static int getBoundsHeight(Object[] frames) {
		return ((int[]) frames[0])[4] - ((int[]) frames[0])[2];
	}

	/**
	 * Position, depth, palette, animation and clip coordinates are reset; flags, clipCount and
	 * frameTime keep their values.
	 */
	private static GameCanvas reset(GameCanvas gl) {
		gl.cursorX = 0;
		gl.cursorY = 0;
		gl.depth = 0;
		gl.colorIndex = 0;
		gl.animation = 0;
		gl.frameIndex = 0;
		gl.clipRect = new short[28];
		gl.inDrawList = false;
		return gl;
	}

	private static GameCanvas create() {
		GameCanvas gl;
		reset(gl = new GameCanvas());
		return gl;
	}

	private static GameCanvas createFromKey(int key) {
		GameCanvas gl;
		reset(gl = new GameCanvas());
		gl.cacheKey = key;
		gl.frames = getCachedArray(key);
		return gl;
	}

	private void setFlag(int mask, boolean enabled) {
		if (enabled)
			flags |= mask;
		else
			flags &= ~mask;
	}

	private boolean hasFlag(int mask) {
		return (flags & mask) == mask;
	}

	private void release() {
		if (frames != null) {
			// info[5] counts references. The cache entry, keyed (currentIndex << 8) | resourceId,
			// is removed only when the count reaches zero.
			if (--(((int[]) frames[0])[5]) == 0)
				resourceCache.remove(new Integer((((int[]) frames[0])[7] << 8)
						| ((int[]) frames[0])[6]));
			frames = null;
		}
	}

	private void drawResource(Graphics g) {
		if (frames != null) {
			short x1, y1, x2, y2;
			boolean oldClip = false;
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipWidth = g.getClipWidth();
			int clipHeight = g.getClipHeight();

			// With no stored rectangles, the current clip is used for this call only and cleared
			// again afterwards. Otherwise every stored rectangle is permanently intersected with
			// the current clip.
			if (clipCount == 0) {
				clipCount = 1;
				clipRect[0] = (short) clipX;
				clipRect[1] = (short) clipY;
				clipRect[2] = (short) (clipX + clipWidth);
				clipRect[3] = (short) (clipY + clipHeight);
				oldClip = true;
			} else {
				for (int i = 0; i < clipCount; i++) {
					clipRect[(i << 2) + 0] = (short) Math.max(clipX,
							clipRect[(i << 2) + 0]);
					clipRect[(i << 2) + 1] = (short) Math.max(clipY,
							clipRect[(i << 2) + 1]);
					clipRect[(i << 2) + 2] = (short) Math.min(clipX + clipWidth,
							clipRect[(i << 2) + 2]);
					clipRect[(i << 2) + 3] = (short) Math.min(clipY + clipHeight,
							clipRect[(i << 2) + 3]);
				}
			}

			for (int i = 0; i < clipCount; i++) {
				x1 = clipRect[(i << 2) + 0];
				y1 = clipRect[(i << 2) + 1];
				x2 = clipRect[(i << 2) + 2];
				y2 = clipRect[(i << 2) + 3];
				g.setClip(x1, y1, x2 - x1, y2 - y1);

				((int[]) frames[0])[8] = colorIndex;

				int flags = this.flags;

				int base = ((short[]) frames[6])[animation] + frameIndex;

				int seqIndex = ((byte[]) frames[7])[base] & 0xff;

				int trans = ((byte[]) frames[7])[base
						+ ((short[]) frames[2])[8]];
				// The frame's transform plane is XORed with the object's own flip flags.
				flags ^= trans;

				drawSequence(frames, g, seqIndex, cursorX, cursorY, flags, 0);
			}
			// Restores the caller's clip after the per-rectangle clipping.
			g.setClip(clipX, clipY, clipWidth, clipHeight);
			if (oldClip) {
				clipCount = 0;
			}
		}
	}

	private void advanceFrame() {
		if (frames != null) {
			int frameCount = ((short[]) frames[6])[animation + 1]
					- ((short[]) frames[6])[animation];

			// A frame is shown for duration + 1 ticks. With duration 0 it stays until flag bit 20
			// is set, and then it advances on every tick; the index wraps to 0 after the last
			// frame.
			int duration = ((byte[]) frames[7])[((short[]) frames[6])[animation]
					+ frameIndex + ((short[]) frames[2])[5]] & 0xff;

			frameTime++;
			if ((duration > 0 || hasFlag(1 << 20)) && frameTime > duration) {
				frameIndex++;
					if (frameCount <= frameIndex)
						frameIndex = 0;

				frameTime = 0;
			}
		}
	}

	private void setOrigin(int x, int y) {
		cursorX = x;
		cursorY = y;
	}

	private void moveBy(int dx, int dy) {
		cursorX += dx;
		cursorY += dy;
	}

	private void setSequence(int index) {
		if (animation == index)
			return;
		animation = index;
		frameIndex = 0;
	}

	private void resetAnimation() {
		frameIndex = 0;
		frameTime = 0;
	}

	private boolean isLastFrame() {
		int frameCount = ((short[]) frames[6])[animation + 1]
				- ((short[]) frames[6])[animation];
		if (frameIndex == frameCount - 1)
			return true;
		return false;
	}

	/**
	 * Returns one reused array in the order x1, x2, y1, y2. A flip mirrors the box around the
	 * cursor: x range [x - x2, x - x1].
	 */
	private int[] getBounds() {
		int x1, y1, x2, y2;
		if (bounds == null)
			bounds = new int[4];
		x1 = ((int[]) frames[0])[1] + cursorX;
		y1 = ((int[]) frames[0])[2] + cursorY;
		x2 = ((int[]) frames[0])[3] + cursorX;
		y2 = ((int[]) frames[0])[4] + cursorY;
		if (hasFlag(FLIPPED_H)) {
			x1 = cursorX - (((int[]) frames[0])[3]);
			x2 = cursorX - (((int[]) frames[0])[1]);
		}
		if (hasFlag(FLIPPED_V)) {
			y1 = cursorY - (((int[]) frames[0])[4]);
			y2 = cursorY - (((int[]) frames[0])[2]);
		}
		bounds[0] = x1;
		bounds[1] = x2;
		bounds[2] = y1;
		bounds[3] = y2;
		return bounds;
	}

	private static void clearDrawList() {
		drawListHead = null;
	}

	// Depth кадре, добавляет в отсортированный список кадры
	private void insertIntoDrawList() {
		// Flag bit 16 keeps the object out of the list. The list is kept in ascending depth with
		// drawListHead as its head.
		if (hasFlag(1 << 16))
			return;

		GameCanvas gl = drawListHead;
		GameCanvas prev = null;

		if (gl == null) {
			next = null;
			drawListHead = this;
			return;
		}

		if (gl.next == null) {
			if (depth > gl.depth) {
				next = null;
				gl.next = this;
				return;
			} else {
				next = gl;
				drawListHead = this;
				return;
			}
		}

		// In the general case, an object with equal depth is placed after the existing ones.
		while (gl != null && depth >= gl.depth) {
			prev = gl;
			gl = gl.next;
		}

		next = gl;
		if (prev == null) {
			drawListHead = this;
			return;
		}
		prev.next = this;
	}

	private void drawText(Graphics g, String text, int x, int y, int indexFrom,
			int anchor) {
		drawTextLayout(g, text, x, y + ((int[]) frames[0])[10], indexFrom,
				anchor);
	}

	// Вывод строки шрифтом из ресурса; коды 0x01 и 0x02 берут следующий символ как аргумент
	private void drawTextLayout(Graphics g, String text, final int x, int y,
			int indexFrom, final int anchor) {

		int currentX = x;

		((int[]) frames[0])[8] = colorIndex;
		// 0x3B covers HCENTER, VCENTER, RIGHT, TOP and BOTTOM. Only these anchors need the
		// measured width in info[9].
		if ((anchor & 0x3B) != 0) {
			// Размер строки в пикселях
			((int[]) frames[0])[9] = 0;
			int lineWidth = 0;

			int textIndexStart = ((int[]) frames[0])[11] >= 0 ? ((int[]) frames[0])[11]
					: 0;
			int textIndexEnd = ((int[]) frames[0])[12] >= 0 ? ((int[]) frames[0])[12]
					: text.length();

			for (int textIndex = textIndexStart; textIndex < textIndexEnd; textIndex++) {
				int cId = text.charAt(textIndex) & 0xff;
				if (cId == 0x20) {
					// Space advances by its own width info[15] plus the letter spacing info[14].
					lineWidth += ((int[]) frames[0])[15] + ((int[]) frames[0])[14];
				} else if (cId == 0x0A) {
					if (lineWidth > ((int[]) frames[0])[9])
						((int[]) frames[0])[9] = lineWidth;
					lineWidth = 0;
				} else {
					int glyph;
					if (cId < 0x20) {
						if (cId == 0x01) {
							textIndex++;
							continue;
						}
						if (cId != 0x02)
							continue;
						// Прямой индекс глифа
						glyph = text.charAt(++textIndex) & 0xff;
					} else {
						glyph = charMap[cId & 0xff] & 0xff;
					}
					// Sequence 0 holds one part per glyph; an out-of-range index falls back to
					// glyph 0.
					if (glyph >= (((short[]) frames[4])[1] & 0xff)
							- (((short[]) frames[4])[0] & 0xff))
						glyph = 0;
					int sprite = (((byte[]) frames[5])[glyph] & 0xff) << 1;
					// Glyph advance is sprite width minus the glyph's x offset plus the letter
					// spacing.
					lineWidth += (((byte[]) frames[3])[sprite] & 0xff)
							- ((byte[]) frames[5])[glyph + ((short[]) frames[2])[2]]
							+ ((int[]) frames[0])[14];
				}
			}
			if (lineWidth > ((int[]) frames[0])[9])
				((int[]) frames[0])[9] = lineWidth;
			if (((int[]) frames[0])[9] > 0)
				((int[]) frames[0])[9] -= ((byte[]) frames[5])[((short[]) frames[2])[2]];

			if ((anchor & Graphics.RIGHT) != 0) {
				currentX -= ((int[]) frames[0])[9];
			} else if ((anchor & Graphics.HCENTER) != 0) {
				currentX -= ((int[]) frames[0])[9] >> 1;
			}

			if ((anchor & Graphics.BOTTOM) != 0) {
				y -= ((int[]) frames[0])[10];
			} else if ((anchor & Graphics.VCENTER) != 0) {
				y -= ((int[]) frames[0])[10] >> 1;
			}
		}

		int textIndexStart = ((int[]) frames[0])[11] >= 0 ? ((int[]) frames[0])[11]
				: 0;
		int textIndexEnd = ((int[]) frames[0])[12] >= 0 ? ((int[]) frames[0])[12]
				: text.length();

		for (int textIndex = textIndexStart; textIndex < textIndexEnd; textIndex++) {
			char cId = text.charAt(textIndex);
			if (cId == 0x20) {
				currentX += ((int[]) frames[0])[15] + ((int[]) frames[0])[14];
			} else if (cId == 0x0A) {
				currentX = x;
				// A line break advances by info[13] plus the height of sprite 0.
				y += ((int[]) frames[0])[13] + (((byte[]) frames[3])[1] & 0xff);
			} else {
				int glyph;
				if (cId < 0x20) {
					if (cId == 0x01) {
						// Аргумент кода 0x01 при выводе не используется
						text.charAt(++textIndex);
						continue;
					}
					if (cId != 0x02)
						continue;
					// Прямой индекс глифа
					glyph = (byte) text.charAt(++textIndex) & 0xff;
					if (glyph == 0xFF)
						glyph = 0;
				} else {
					glyph = charMap[cId & 0xff] & 0xff;
					if (glyph >= (((short[]) frames[4])[1] & 0xff)
							- (((short[]) frames[4])[0] & 0xff))
						glyph = 0;
				}
				int sprite = (((byte[]) frames[5])[glyph] & 0xff) << 1;
				drawPart(frames, g, 0, glyph, currentX, y, 0, 0);
				currentX += (((byte[]) frames[3])[sprite] & 0xff)
						- ((byte[]) frames[5])[glyph
								+ ((short[]) frames[2])[2]]
						+ ((int[]) frames[0])[14];
			}
		}
	}

    /**
     * Draws one line of text with the given anchor; '|' starts a new line.
     */
    private void drawTextAligned(Graphics g, String text, int start, int length, int x, int y, int lineHeight, int anchor) {
        ((int[]) frames[0])[8] = colorIndex;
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
                    charAdvance = ((int[]) frames[0])[15];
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
                                < (((short[]) frames[4])[1] & 0xff) - (((short[]) frames[4])[0] & 0xff)) {
                            charAdvance = charWidth(ch);
                            drawPart(frames, g, 0, glyph, currentX, currentY, 0, 0);
                            break;
                        }
                        charAdvance = ((int[]) frames[0])[15];
                        break;
                    }
            }
            // frames[0][14] is the spacing added after every character, including spaces.
            currentX += charAdvance + ((int[]) frames[0])[14];
        }
    }

    private int drawTextBounded(Graphics g, String text, int x, int y, int maxWidth, int maxHeight, int lineHeight, int anchor) {
        if (maxWidth <= 0) {
            // A width of 0 or less means no wrapping. Because the one-element arrays are static
            // and shared, each call overwrites their contents.
            maxWidth = Integer.MAX_VALUE;
        }
        singleX[0] = x;
        singleWidth[0] = maxWidth;
        return layoutText(g, text, singleX, y, singleWidth, maxHeight, lineHeight, anchor);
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
        // For example, 3 lines with lineHeight 9 and frames[0][10] of 7 give a height of 25, and
        // centring moves y up by 12.
        if ((anchor & 2) != 0 || (anchor & 0x20) != 0) {
            int lineCount = layoutTextLines(g, text, start, length, xs, y, widths, maxHeight, lineHeight, 65536, onlyLine);
            int textHeight = (lineCount - 1) * lineHeight + ((int[]) frames[0])[10];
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
        int lineY = y + ((int[]) frames[0])[10];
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
                        lineWidth += wordWidth + ((int[]) frames[0])[15] + ((int[]) frames[0])[14];
                        breakIndex = start;
                        wordWidth = 0;
                        break;
                    }
                    wordWidth += charWidth(ch) + ((int[]) frames[0])[14];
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
                    wordWidth += charWidth(ch) + ((int[]) frames[0])[14];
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
        // Widths are stored two bytes per glyph, so glyph entry 5 is read from frames[3][10].
        int offset = (((byte[]) frames[5])[charIndex] & 0xff) << 1;
        return ((byte[]) frames[3])[offset] & 0xff;
    }

    private int measureText(String text, int start, int length) {
        int endIndex = Math.min(text.length(), start + length);
        int width = 0;
        for (int i = start; i < endIndex; i++) {
            char ch;
            switch (ch = text.charAt(i)) {
                case ' ':
                    width += ((int[]) frames[0])[15] + ((int[]) frames[0])[14];
                    break;
                case '_':
                    break;
                case '|':
                    // Only the first line is measured; '_' contributes no width.
                    return width;
                default:
                    width += charWidth(ch) + ((int[]) frames[0])[14];
                    break;
            }
        }
        return width;
    }

    public static void resetState() {
        // locationScenes[0] is kept; entries 1 to 5 are cleared.
        for (int i = 1; i < 6; i++) {
            locationScenes[i] = 0;
        }
        pushState(0);
    }

    /**
     * Opens the packed resource file "/a", "/b", ... and reads its offset table; with
     * loadToMemory all chunks are read at once, otherwise they are streamed on demand.
     */
    private static void openPack(int chunkIndex, boolean loadToMemory) {
        if (openPackIndex == chunkIndex) {
            return;
        }
        // The file name is one letter from the index: 0 gives "/a" and 19 gives "/t".
        String filename = new StringBuffer().append("/").append(String.valueOf((char) (97 + chunkIndex))).toString();
        closePack();
        // The index is recorded before the file is opened, so a failed open is not retried for the
        // same index until closePack clears openPackIndex.
        openPackIndex = chunkIndex;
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
                nextChunk = 0;
            }
        } catch (Exception e) {
        }
        System.gc();
    }

    private static void closePack() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
                resourceStream = null;
            } catch (Exception e) {
            }
        }
        openPackIndex = -1;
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
                    if (chunkIndex < nextChunk) {
                        return null;
                    }
                    int skipBytes;
                    // Offsets are relative, so the skip is the distance from the next unread
                    // chunk. For example, with offsets {0,10,25,40} and nextChunk 0, readChunk(2)
                    // skips 25 bytes, reads 15, and sets nextChunk to 3.
                    if ((skipBytes = chunkOffsets[chunkIndex] - chunkOffsets[nextChunk]) > 0) {
                        resourceStream.skip(skipBytes);
                    }
                    chunk = new byte[chunkSize];
                    for (int i = 0; i < chunkSize; i++) {
                        chunk[i] = (byte) resourceStream.read();
                    }
                    nextChunk = chunkIndex + 1;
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

    private static void setTextBank(int i, byte[] data, byte[] indexData) {
        textBanks[i] = data;
        if (indexData == null) {
            buildStringEnds(i);
            return;
        }
        // Index data is a 2-byte little-endian count followed by count little-endian 16-bit end
        // offsets, in the same form buildStringEnds produces.
        int count = indexData[0] & 0xff | (indexData[1] & 0xff) << 8;
        stringEnds[i] = new short[count];
        for (int j = 0; j < count; j++) {
            stringEnds[i][j] = (short) ((indexData[j * 2 + 2] & 0xff) + ((indexData[j * 2 + 3] & 0xff) << 8));
        }
    }

    private static void clearTextBank(int bank) {
        stringEnds[bank] = null;
        textBanks[bank] = null;
        System.gc();
    }

    // Builds the string end offsets from the zero terminators in the bank
    private static void buildStringEnds(int bank) {
        int dataLength = textBanks[bank].length;
        int count = 0;
        for (int i = 0; i < dataLength; i++) {
            if (textBanks[bank][i] == 0) {
                count++;
            }
        }
        stringEnds[bank] = new short[count];
        int idx = 0;
        for (int i = 0; i < dataLength; i++) {
            if (textBanks[bank][i] == 0) {
                // Each stored end points one past its zero terminator. For example, the bank
                // "ab\0\0c\0" gives ends {3,4,6}.
                stringEnds[bank][idx++] = (short) (i + 1);
            }
        }
    }

    private static String readString(int baseIndex, int index) {
        // Any bad bank, unloaded bank or out-of-range index yields "" rather than throwing.
        if (baseIndex >= 0 && baseIndex < 9 && textBanks[baseIndex] != null) {
            if (index >= 0 && index < stringEnds[baseIndex].length) {
                // A string starts at the previous string's end and excludes its terminator. With
                // ends {3,4,6}, index 0 gives "ab", index 1 gives "", and index 2 gives "c".
                int start = index == 0 ? 0 : stringEnds[baseIndex][index - 1] & 0xffff;
                int count;
                if ((count = (stringEnds[baseIndex][index] & 0xffff) - start - 1) == 0) {
                    return "";
                }
                // The byte-to-char conversion uses the platform default encoding, and '^' in the
                // bank is read as a double quote.
                return new String(textBanks[baseIndex], start, count).replace('^', '"');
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
            if (!immediate && currentSoundIndex > -1 && System.currentTimeMillis() - soundStartTime < soundParams[currentSoundIndex][0]
                    && soundParams[soundIndex][1] < soundParams[currentSoundIndex][1]) {
                return;
            }
            stopSound();
            currentSoundIndex = soundIndex;
            soundStartTime = System.currentTimeMillis();
            sounds[soundIndex].setGain(120);
            sounds[soundIndex].play(1);
        } catch (Exception e) {
        }
    }

    private static synchronized void stopSound() {
        try {
            if (currentSoundIndex > -1 && currentSoundIndex < 13 && sounds[currentSoundIndex] != null) {
                sounds[currentSoundIndex].stop();
            }
            // The active index is cleared even when there was nothing to stop.
            currentSoundIndex = -1;
        } catch (Exception e) {
        }
    }

    private static void loadSounds(int i, int count) {
        currentSoundIndex = -1;
        // Loading sounds replaces whichever chunk file was open. After closePack, the next
        // openPack call has to reopen its file.
        openPack(19, true);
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
        closePack();
    }

    private static void resetInput() {
        keysPressed = 0;
        pressedKeys = 0;
        heldKeys = 0;
    }

    public final void keyPressed(int keyCode) {
        if (inputBlockFrames > 0) {
            return;
        }
        // This replaces the whole mask rather than OR-ing into it, so only the most recent key
        // counts as held.
        pressedKeys = keyToMask(keyCode);
    }

    public final void keyRepeated(int keyCode) {
        if (inputBlockFrames > 0) {
            return;
        }
        pressedKeys = keyToMask(keyCode);
    }

    /**
     * A key already seen in the previous frame is released at once. Otherwise the release waits in
     * keysReleased until the end of paint, so a tap shorter than one frame still registers as a press
     * for one frame.
     */
    public final void keyReleased(int keyCode) {
        int mask = keyToMask(keyCode);
        if ((heldKeys & mask) != 0) {
            pressedKeys &= ~mask;
            return;
        }
        keysReleased |= mask;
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
        hidden = false;
        // Makes the next paint dispatch event 4.
        resumePending = true;
        if (screenStack[stackTop] == 1 || screenStack[stackTop] == 74) {
            playSound(0, true);
        }
    }

    public final void hideNotify() {
        hidden = true;
        if (screenStack[stackTop] == 10) {
            // Screen 10 is unpaused, while the listed screens pause only when left at an
            // intermediate step.
            interruptPending = false;
        } else if (screenStack[stackTop] == 9 && !actionPending
                  || screenStack[stackTop] == 25
                  || screenStack[stackTop] == 26 && interactionPhase != 0
                  || screenStack[stackTop] == 23 && screen23Step != 4
                  && screen23Step != 3
                  || screenStack[stackTop] == 20 && screen20Step != 2
                  || screenStack[stackTop] == 21 && screen21Step != 3
                  && screen21Step != 4
                  || screenStack[stackTop] == 22 && screen22Step != 5) {
            interruptPending = true;
        }
        if (screenStack[stackTop] == 23 && screen23Step == 4) {
            menuCursor[stackTop] = 1;
        }
        if (screenStack[stackTop] == 58) {
            menuCursor[stackTop] = 1;
        }
        resetInput();
        stopSound();
        // Key presses are ignored until the run loop has counted this value down to zero.
        inputBlockFrames = 1;
        keysPressed = 0;
        pressedKeys = 0;
        heldKeys = 0;
    }

    public final void paint(Graphics g) {
        // This guards against re-entrant painting; hidden is set while the canvas is hidden.
        if (painting) {
            return;
        }
        painting = true;
        if (hidden) {
            painting = false;
            return;
        }
        graphics = g;
        graphics.setClip(0, 0, 128, 128);
        // Set by showNotify, so event 4 is dispatched once, on the first frame after the canvas is
        // shown.
        if (resumePending) {
            dispatchEvent(stackTop, 4);
            resumePending = false;
            needsRedraw = true;
        }
        blinkCounter++;
        // Edge detection: a key counts as newly pressed only when it is held now and was not held
        // in the previous frame. For example, pressedKeys 0b110 and heldKeys 0b010 give keysPressed
        // 0b100.
        keysPressed = ~heldKeys & pressedKeys;
        heldKeys = pressedKeys;
        // Screens 27 and 75 on top of screens 19 to 24 keep the previous draw list, so the screen
        // underneath stays visible.
        if (stackTop > 1
            && (screenStack[stackTop] == 27 || screenStack[stackTop] == 75)
            && (screenStack[stackTop - 1] == 20
               || screenStack[stackTop - 1] == 22
               || screenStack[stackTop - 1] == 19
               || screenStack[stackTop - 1] == 21
               || screenStack[stackTop - 1] == 24
               || screenStack[stackTop - 1] == 23)) {
        } else {
            clearDrawList();
        }
        dispatchEvent(stackTop, 0);
        // skipNextPaint suppresses event 1 for exactly one frame.
        if (skipNextPaint) {
            skipNextPaint = false;
        } else {
            dispatchEvent(stackTop, 1);
        }
        // Keys released during this frame are dropped only after both events have been dispatched.
        if (keysReleased != 0) {
            pressedKeys &= ~keysReleased;
        }
        keysReleased = 0;
        painting = false;
    }

    public final void run() {
        running = true;
        long frameStart = 0L;
        repaint();
        serviceRepaints();
        while (running && !confirmed) {
            if (hidden) {
                continue;
            }
            if (inputBlockFrames > 0) {
                inputBlockFrames--;
            }
            frameStart = System.currentTimeMillis();
            // A long stall is treated like the canvas being hidden and shown again
            if (frameStart - lastFrameTime > 2000L && lastFrameTime != -1L) {
                hideNotify();
                showNotify();
            }
            lastFrameTime = frameStart;
            repaint();
            serviceRepaints();
            while (true) {
                long elapsed = System.currentTimeMillis() - frameStart;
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
        randomSeed = 1664525 * randomSeed + 1013904223;
        return (randomSeed >>> 16) % (max - min + 1) + min;
    }

    /**
     * Pushes a screen and sends it event 2. The index is raised first, so the root stays at slot
     * 0; screenStack has 8 slots, so a push past level 7 throws.
     */
    private static void pushState(int screen) {
        screenStack[++stackTop] = screen;
        // Event 2 is sent only after the slot is filled, so the entered screen can read its own id
        // from screenStack.
        dispatchEvent(stackTop, 2);
        skipNextPaint = true;
    }

    /**
     * Event 3 goes to the leaving screen while stackTop still points at it, then event 4 goes
     * to the screen uncovered below. Calling this at level 0 leaves stackTop at -1.
     */
    private static void popState() {
        dispatchEvent(stackTop, 3);
        stackTop--;
        dispatchEvent(stackTop, 4);
        skipNextPaint = true;
    }

    // Leaves every screen above the root, then pushes the given one.
    private static void resetStack(int screen) {
        // Level 0 is never sent event 3; it stays on the stack under the new screen.
        for (int level = stackTop; level >= 1; level--) {
            dispatchEvent(level, 3);
        }
        stackTop = 0;
        pushState(screen);
    }

    /**
     * Swaps the top screen without changing depth: the old one gets event 3, the new one event 2
     * at the same level.
     */
    private static void replaceTop(int screen) {
        dispatchEvent(stackTop, 3);
        screenStack[stackTop] = screen;
        dispatchEvent(stackTop, 2);
        skipNextPaint = true;
    }

	// Runs one phase of the state at the given stack index: 0 update, 1 paint, 2 enter, 3 exit, 4 resume.
	private static void dispatchEvent(int index, int phase) {
		if (index > 0 && index <= stackTop) {
			stateSwitch: switch (screenStack[index]) {
				case 0:
					runBootLoader(phase, index);
					return;
				case 1:
					if (phase == 0) {
						if (index == stackTop) {
							if (!menuLoaded) {
								pushState(65);
							} else {
								if (exiting) {
									playSound(0, true);
									exiting = false;
								}
								boundsTop++;
								// soundSuppressed is set only for this input call. It applies to
								// the sound row on page 0 and to locked modes on page 1, and it is
								// cleared again right after handleSelectionKey.
								if (menuItems[menuCursor[index]] == 3 && menuPage == 0 || menuPage == 1 && modeUnlocked[menuItems[menuCursor[index]]] != 1) {
									soundSuppressed = true;
								}
								// Only a result of -1 (leave the mode page) and a selected row (0
								// or above) are acted on here. Other negative results change
								// nothing.
								int selection = handleSelectionKey(menuItems.length, index, KEY_UP, KEY_DOWN, 8);
								if (menuPage == 1) {
									selection = resolveMove(true, selection, index);
								}
								soundSuppressed = false;
								if (selection == -1) {
									if (menuPage == 1) {
										// Leaving the mode page rebuilds page 0. On page 0, item 0
										// is listed only when a save exists and item 8 only when
										// cheats are unlocked. Example: with no save and no cheats
										// the page holds 7 entries with ids 1..7.
										menuPage = 0;
										// Rebuild the entries of the current menu page
										if (menuPage == 0) {
											boolean hasSave = hasSave();
											int count = 9;
											if (!hasSave) {
												count--;
											}
											if (!cheatsUnlocked) {
												count--;
											}
											menuItems = new byte[count];
											menuItemLabels = new String[count];
											int slot = 0;
											for (int item = 0; item < 9; item++) {
												if (item != 0 && item != 8 || item == 0 && hasSave || item == 8 && cheatsUnlocked) {
													menuItems[slot] = (byte) item;
													menuItemLabels[slot] = mainMenuLabels[item];
													slot++;
												}
											}
										} else {
											menuItems = new byte[4];
											menuItemLabels = new String[4];
											for (int item = 0; item < 4; item++) {
												menuItems[item] = (byte) item;
												if (modeUnlocked[item] == 1) {
													menuItemLabels[item] = modeNames[item];
												} else {
													menuItemLabels[item] = readString(0, 87);
												}
											}
										}
										// The list length may have changed, so the cursor and the
										// scroll return to the first row before the next paint.
										menuCursor[stackTop] = 0;
										scrollTop = 0;
										needsRedraw = true;
										exiting = true;
									}
								} else if (selection >= 0) {
									menuAction: switch (menuPage) {
										case 0:
											switch (menuItems[selection]) {
												case 0:
													gameMode = -1;
													loadedFromSave = false;
													storyStart = 0;
													resetStack(41);
													break menuAction;
												case 1:
													gameMode = -1;
													loadedFromSave = false;
													for (int slot = 0; slot < unlockData.length; slot++) {
														unlockData[slot] = 0;
													}
													// An existing save needs confirmation (58) before a
													// new game replaces it.
													if (hasSave()) {
														confirmNewGame = true;
														pushState(58);
														break menuAction;
													}
													resetStack(40);
													break menuAction;
												case 2:
													{
														menuPage = 1;
														if (menuPage == 0) {
															boolean hasSave = hasSave();
															int count = 9;
															if (!hasSave) {
																count--;
															}
															if (!cheatsUnlocked) {
																count--;
															}
															menuItems = new byte[count];
															menuItemLabels = new String[count];
															int slot = 0;
															for (int item = 0; item < 9; item++) {
																if (item != 0 && item != 8 || item == 0 && hasSave
																		|| item == 8 && cheatsUnlocked) {
																	menuItems[slot] = (byte) item;
																	menuItemLabels[slot] = mainMenuLabels[item];
																	slot++;
																}
															}
														} else {
															menuItems = new byte[4];
															menuItemLabels = new String[4];
															for (int item = 0; item < 4; item++) {
																menuItems[item] = (byte) item;
																if (modeUnlocked[item] == 1) {
																	menuItemLabels[item] = modeNames[item];
																} else {
																	menuItemLabels[item] = readString(0, 87);
																}
															}
														}
														menuCursor[stackTop] = 0;
														scrollTop = 0;
														needsRedraw = true;
														resolveMove(false, 0, index);
														break menuAction;
													}
												case 3:
													soundEnabled = !soundEnabled;
													if (soundEnabled) {
														playSound(0, true);
													} else {
														stopSound();
													}
													needsRedraw = true;
													break menuAction;
												case 4:
													extrasVisited = true;
													extrasOpened = true;
													pushState(66);
													break menuAction;
												case 5:
													pushState(4);
													break menuAction;
												case 6:
													pushState(5);
													break menuAction;
												case 7:
													confirmQuit = true;
													pushState(58);
													break menuAction;
												case 8:
													pushState(77);
													break menuAction;
												default:
													break menuAction;
											}
										case 1:
											{
												byte mode = menuItems[selection];
												// Locked modes cannot be started.
												if (modeUnlocked[mode] == 1) {
													gameMode = mode;
													pushState(64);
												}
												break;
											}
										default:
											break;
									}
								}
							}
							// Cheat entry: each press must match the next entry of cheatKeys.
							// Any other press resets progress to 0 without being checked against
							// entry 0. Example: pressing 2048 and then 2048 again leaves progress
							// at 0, not 1. All 6 entries in a row unlock the cheats.
							if (!cheatsUnlocked) {
								// A press counts when any of its bits match the expected entry. It
								// is tested before the reset branch, so a matching press is never
								// treated as a wrong one.
								if ((keysPressed & cheatKeys[cheatProgress]) != 0) {
									cheatProgress++;
									if (cheatProgress >= cheatKeys.length) {
										cheatsUnlocked = true;
										needsRedraw = true;
										playSound(3, true);
										// The menu is rebuilt on the page already shown, so page 0
										// gains item 8 straight away. The cursor returns to the
										// top because the entries have shifted.
										if (menuPage == 0) {
											boolean hasSave = hasSave();
											int count = 9;
											if (!hasSave) {
												count--;
											}
											if (!cheatsUnlocked) {
												count--;
											}
											menuItems = new byte[count];
											menuItemLabels = new String[count];
											int slot = 0;
											for (int item = 0; item < 9; item++) {
												if (item != 0 && item != 8 || item == 0 && hasSave || item == 8 && cheatsUnlocked) {
													menuItems[slot] = (byte) item;
													menuItemLabels[slot] = mainMenuLabels[item];
													slot++;
												}
											}
										} else {
											menuItems = new byte[4];
											menuItemLabels = new String[4];
											for (int item = 0; item < 4; item++) {
												menuItems[item] = (byte) item;
												if (modeUnlocked[item] == 1) {
													menuItemLabels[item] = modeNames[item];
												} else {
													menuItemLabels[item] = readString(0, 87);
												}
											}
										}
										menuCursor[stackTop] = 0;
										scrollTop = 0;
										needsRedraw = true;
									}
								} else if (keysPressed != 0) {
									cheatProgress = 0;
								}
							}
							// With cheats unlocked, key bit 0x400 on the mode page unlocks all 4
							// modes. Page 1 is then rebuilt so the real mode names replace the
							// locked label.
							if (cheatsUnlocked && menuPage == 1 && (keysPressed & 0x400) != 0) {
								for (int mode = 0; mode < 4; mode++) {
									modeUnlocked[mode] = 1;
								}
								menuPage = 1;
								if (menuPage == 0) {
									boolean hasSave = hasSave();
									int count = 9;
									if (!hasSave) {
										count--;
									}
									if (!cheatsUnlocked) {
										count--;
									}
									menuItems = new byte[count];
									menuItemLabels = new String[count];
									int slot = 0;
									for (int item = 0; item < 9; item++) {
										if (item != 0 && item != 8 || item == 0 && hasSave || item == 8 && cheatsUnlocked) {
											menuItems[slot] = (byte) item;
											menuItemLabels[slot] = mainMenuLabels[item];
											slot++;
										}
									}
								} else {
									menuItems = new byte[4];
									menuItemLabels = new String[4];
									for (int item = 0; item < 4; item++) {
										menuItems[item] = (byte) item;
										if (modeUnlocked[item] == 1) {
											menuItemLabels[item] = modeNames[item];
										} else {
											menuItemLabels[item] = readString(0, 87);
										}
									}
								}
								menuCursor[stackTop] = 0;
								scrollTop = 0;
								needsRedraw = true;
								resolveMove(false, 0, index);
								return;
							}
						}
						break;
					}
					if (phase == 4) {
						needsRedraw = true;
						if (exiting) {
							playSound(0, true);
							exiting = false;
							return;
						}
						break;
					}
					if (phase == 1) {
						if (index == stackTop) {
							// A mode page with nothing unlocked shows a message instead of the
							// list, and no select soft key.
							int hasUnlocked = 0;
							if (menuPage == 1) {
								for (int mode = 0; mode < 4; mode++) {
									if (modeUnlocked[mode] == 1) {
										hasUnlocked = 1;
										break;
									}
								}
							}
							int rowY = 41;
							// At most 8 rows are shown, starting at scrollTop. Example: 9 items
							// with scroll 1 show rows 1..8.
							int endRow = Math.min(scrollTop + 8, menuItems.length);
							// A full repaint happens only when flagged. Otherwise just the badge
							// and the cursor column are redrawn.
							if (needsRedraw || selectionDecreased || selectionIncreased) {
								if (needsRedraw) {
									graphics.setColor(16777215);
									graphics.fillRect(0, 0, 128, 128);
									graphics.setColor(0);
									graphics.fillRect(0, 0, 50, 36);
									loadingScreen.setOrigin(0, 0);
									drawSequence(loadingScreen.frames, graphics, 1, 0, 0, 0, 0);
								}
								fillGradientRows(0, 24, 39, 128, 2, 10540791, -131584);
								graphics.setColor(545965);
								graphics.fillRect(27, 39, 101, 89);
								if (menuPage == 1 && hasUnlocked == 0) {
									font.drawTextBounded(graphics, readString(0, 88), 77, 83, 101, 39, 10, 3);
								} else {
									for (int row = scrollTop; row < endRow; row++) {
										String label = menuItemLabels[row];
										byte itemId = menuItems[row];
										if (menuPage == 0 && itemId == 3) {
											String[] args;
											(args = new String[1])[0] = readString(0, soundEnabled ? 52 : 53);
											label = formatText(label, args);
										}
										if (menuCursor[index] == row) {
											if (menuPage == 0 && itemId == 4) {
												graphics.setColor(14548992);
											} else {
												graphics.setColor(15818778);
											}
											graphics.fillRect(27, rowY, 101, 11);
										}
										GameCanvas lineFont = font;
										if (menuPage == 1 && modeUnlocked[itemId] == 0) {
											lineFont = hud;
										}
										if (menuPage == 0 && itemId == 4) {
											if (menuCursor[index] == row) {
												lineFont = font;
											} else {
												lineFont = fontAlt;
											}
										}
										lineFont.drawText(graphics, label, 32, rowY + 5 - 1, 0, 6);
										rowY += 10;
									}
									if (scrollTop > 0) {
										arrowSprite.setSequence(5);
										arrowSprite.setOrigin(77, 41);
										arrowSprite.setFlag(CLIP, true);
										arrowSprite.drawResource(graphics);
										arrowSprite.setFlag(CLIP, false);
									}
									if (endRow < menuItems.length) {
										arrowSprite.setSequence(5);
										arrowSprite.setOrigin(77, 129);
										arrowSprite.setFlag(7, true);
										arrowSprite.drawResource(graphics);
										arrowSprite.setFlag(7, false);
									}
								}
								if (cheatsUnlocked) {
									font.drawText(graphics, readString(0, 66), 25, 2, 0, 1);
								}
							}
							needsRedraw = false;
							int badgeY = 41;
							if (menuPage == 0) {
								for (int row = scrollTop; row < endRow; row++) {
									String label = menuItemLabels[row];
									// The "new" badge blinks on the extras row until it is
									// visited, 4 frames on and 4 off. In the off frames it is
									// painted over in the row colour. The loop stops after drawing
									// because only this row carries a badge.
									if (menuItems[row] == 4 && !extrasVisited) {
										int labelWidth = font.measureText(label, 0, label.length());
										if ((blinkCounter & 7) < 4) {
											newBadge.setSequence(0);
											newBadge.setOrigin(32 + labelWidth + 2, badgeY + 5 + 1 + 0);
											newBadge.drawResource(graphics);
											break;
										}
										graphics.setColor(545965);
										if (menuCursor[index] == row) {
											graphics.setColor(14548992);
										}
										graphics.fillRect(32 + labelWidth + 2, badgeY + 5 + 1 - 4 + 0, 17, 6);
									}
									badgeY += 10;
								}
							}
							if (menuPage == 1 && hasUnlocked == 0) {
								graphics.setColor(545965);
								graphics.fillRect(27, 108, 101, 14);
								if ((blinkCounter & 7) < 4) {
									font.drawText(graphics, readString(0, 51), 77, 118, 0, 33);
								}
							} else {
								// The cursor row is 41 + (cursor - scroll) * 10. Example: cursor 3
								// with scroll 1 gives y 61.
								int cursorY = 41 + (menuCursor[index] - scrollTop) * 10;
								graphics.setColor(16777215);
								graphics.fillRect(0, cursorY, 24, 11);
								int cursorX;
								// The arrow bobs 0..3 px over the first half of an 8-frame cycle
								// and back over the second. Example: frame 5 gives x 17.
								if ((blinkCounter & 7) < 4) {
									cursorX = 14 + (blinkCounter & 3);
								} else {
									cursorX = 14 + (4 - (blinkCounter & 3));
								}
								arrowSprite.setSequence(0);
								arrowSprite.setOrigin(cursorX, cursorY + 5);
								arrowSprite.drawResource(graphics);
							}
							if (index == stackTop) {
								switch (menuPage) {
									case 0:
										drawButtons(-1, 2, -1);
										break;
									case 1:
										if (hasUnlocked != 0) {
											drawButtons(0, 2, -1);
										}
										break;
									default:
										break;
								}
								return;
							}
						}
						break;
					}
					// Entering always shows page 0. menuLoaded is cleared so the loader state 65
					// runs first, and cheat progress starts over.
					if (phase == 2) {
						boundsTop = 0;
						menuPage = 0;
						if (menuPage == 0) {
							boolean hasSave = hasSave();
							int count = 9;
							if (!hasSave) {
								count--;
							}
							if (!cheatsUnlocked) {
								count--;
							}
							menuItems = new byte[count];
							menuItemLabels = new String[count];
							int slot = 0;
							for (int item = 0; item < 9; item++) {
								if (item != 0 && item != 8 || item == 0 && hasSave || item == 8 && cheatsUnlocked) {
									menuItems[slot] = (byte) item;
									menuItemLabels[slot] = mainMenuLabels[item];
									slot++;
								}
							}
						} else {
							menuItems = new byte[4];
							menuItemLabels = new String[4];
							for (int item = 0; item < 4; item++) {
								menuItems[item] = (byte) item;
								if (modeUnlocked[item] == 1) {
									menuItemLabels[item] = modeNames[item];
								} else {
									menuItemLabels[item] = readString(0, 87);
								}
							}
						}
						menuCursor[stackTop] = 0;
						scrollTop = 0;
						needsRedraw = true;
						menuCursor[index] = 0;
						scrollTop = 0;
						needsRedraw = true;
						menuLoaded = false;
						cheatProgress = 0;
						resetInput();
						return;
					}
					// The badge sprite is released on exit only if extras were never opened.
					if (phase == 3 && !extrasOpened && newBadge != null) {
						newBadge.release();
						newBadge = null;
						return;
					}
					break;
				case 4:
				case 5:
					if (phase == 0) {
						// The version screen (5) keeps the state below updating; the help screen
						// (4) does not.
						if (screenStack[index] == 5) {
							dispatchEvent(index - 1, 0);
						}
						if (index == stackTop) {
							if ((keysPressed & KEY_UP) != 0) {
								if (pageIndex > 0) {
									pageIndex--;
									needsRedraw = true;
									return;
								}
								break;
							}
							if ((keysPressed & KEY_DOWN) != 0) {
								if (pageIndex < pageCount - 1) {
									pageIndex++;
									needsRedraw = true;
									return;
								}
								break;
							}
							if ((keysPressed & KEY_CANCEL) != 0) {
								// Leaving sets exiting so the menu restarts its music when
								// it resumes.
								exiting = true;
								popState();
								return;
							}
						}
						break;
					}
					if (phase == 1) {
						if (needsRedraw) {
							drawMessageScreen(readString(0, textTitle), true);
							String text = readString(pageTextBank, 0 + pageIndex);
							// Page 0 of the version screen fills in the MIDlet-Version application
							// property.
							if (pageIndex == 0 && screenStack[index] == 5) {
								String[] args;
								(args = new String[1])[0] = ((MIDlet) GloftOC.instance).getAppProperty("MIDlet-Version");
								text = formatText(text, args);
							}
							font.drawTextBounded(graphics, text, textX, 70, 95, 0, pageLineHeight, pageAnchor);
							if (pageIndex > 0) {
								arrowSprite.setSequence(8);
								arrowSprite.setOrigin(77, 28);
								arrowSprite.drawResource(graphics);
							}
							if (pageIndex < pageCount - 1) {
								arrowSprite.setSequence(7);
								arrowSprite.setOrigin(77, 109);
								arrowSprite.drawResource(graphics);
							}
							drawButtons(0, -1, 0);
							needsRedraw = false;
							return;
						}
						break;
					}
					if (phase == 2) {
						pageIndex = 0;
						pageAnchor = 2;
						// The version screen has 14 pages from text group 3 and centres the text.
						// Help has 9 pages from group 4.
						if (screenStack[index] == 5) {
							textX = 77;
							pageCount = 14;
							pageTextBank = 3;
							textTitle = 17;
							pageAnchor |= 1;
							pageLineHeight = 0;
						} else {
							textX = 32;
							pageCount = 9;
							pageTextBank = 4;
							textTitle = 18;
							pageLineHeight = 0;
						}
						needsRedraw = true;
						return;
					}
					if (phase == 3) {
						return;
					}
					break;
				case 6:
					if (phase == 0) {
						// A pending interrupt opens the pause state unless pause (27) or loading
						// (10) is already on top. The flag is cleared either way, so one interrupt
						// never opens two pause screens.
						if (interruptPending) {
							if (screenStack[stackTop] != 27 && screenStack[stackTop] != 10) {
								pushState(27);
							}
							interruptPending = false;
							return;
						}
						// Game time moves one step each time the accumulator drops below 0 after
						// losing 100 per update. The accumulator is then refilled by 1500, so
						// steps follow every 15 updates. Example: starting at 1500, the first step
						// comes on update 16 and leaves 1400.
						if (!overlayShown) {
							clockAccumulator -= 100;
							// timerReset forces a step on this very update. The remainder is taken
							// modulo 1500 and 1500 is added, leaving 1500..2999. Example: 700
							// after the decrement becomes 2200.
							if (clockAccumulator < 0 || timerReset) {
								if (clockAccumulator < 0) {
									clockAccumulator += 1500;
								} else {
									clockAccumulator %= 1500;
									clockAccumulator += 1500;
								}
								setGameTime(gameTime + 1);
							}
							timerReset = false;
						}
						// This state only owns the clock. Whenever it is the top state it pushes
						// the game screen (9), which then runs above it.
						if (index == stackTop) {
							pushState(9);
							return;
						}
						break;
					}
					if (phase == 1) {
						if (offscreenImage != null) {
							graphics.drawImage(offscreenImage, 0, 0, 20);
							return;
						}
						break;
					}
					if (phase == 2) {
						targetLocation = currentLocation;
						openPack(10, false);
						cursorSprite = createFromKey(0);
						okIcon = createFromKey(2);
						closePack();
						okIcon.setOrigin(106, 128);
						okIcon.setSequence(0);
						cursorSprite.setSequence(0);
						listOffset = 0;
						listSize = 0;
						screenWidth = 128;
						screenHeight = 128;
						eventResult = -1;
						return;
					}
					if (phase == 3) {
						unloadAll();
						removeUnit(0);
						releasePages(true);
						return;
					}
					break;
				case 9:
					runGameScreen(phase, index);
					return;
				case 10:
					if (phase == 0) {
						if (index == stackTop) {
							switch (loadPhase) {
								case 0:
									stopSound();
									loadPhase++;
									break;
								case 1:
									// Chunks load one per update until loadLevelStep reports
									// completion. Saved progress is then read, and the state pops
									// on the next check.
									if (loadLevelStep()) {
										if (canAdvance) {
											saveOptions();
										}
										loadPhase++;
									}
									savedBonusSteps++;
									break;
								default:
									break;
							}
							System.gc();
							if (loadPhase == 2) {
								popState();
								return;
							}
						}
						break;
					}
					if (phase == 1) {
						// Total steps are bonusSteps (34 on entry), plus 6, 5 or 3 for modes 0,
						// 1 and 3. Both values are offset by 6. Example: mode 0 gives a step of
						// savedBonusSteps + 6 out of 46.
						int total = bonusSteps;
						if (gameMode == 0) {
							total += 6;
						}
						if (gameMode == 1) {
							total += 5;
						}
						if (gameMode == 3) {
							total += 3;
						}
						drawLoadingBar(savedBonusSteps + 6, total + 6);
						return;
					}
					if (phase == 2) {
						unloadAll();
						loadPhase = 0;
						savedBonusSteps = 0;
						loadingCount = 0;
						bonusSteps = 34;
						loadSubStep = 0;
						showHint();
						return;
					}
					if (phase == 3) {
						sceneReady = true;
						// The player faces one way on the left half of the screen (x below 64) and
						// the other way on the right half.
						if (unitX[0] < 64) {
							actionSprites[0].setSequence(0);
						} else {
							actionSprites[0].setSequence(2);
						}
						actionSprites[0].setOrigin(unitX[0], unitY[0]);
						// Only story mode (-1) ends the loading overlay here.
						if (gameMode == -1) {
							clearHint();
						}
						hintShown = false;
						initLevel();
						resetInput();
						return;
					}
					break;
				case 11:
					loadPortrait(phase, index);
					return;
				case 12:
					if (phase == 0) {
						dispatchEvent(index - 1, 0);
						if (index == stackTop) {
							spawnStep++;
							// Step 1 only lets one frame pass. From step 2 onwards, each step
							// spawns selectedIds[step - 2]. The state pops at step selectedCount + 1.
							// Example: with selectedCount 2, entry 0 spawns at step 2 and entry 1 at
							// step 3, then the state pops. With selectedCount 0 it pops at step 1
							// without spawning.
							if (spawnStep >= 2) {
								byte actor = selectedIds[spawnStep - 2];
								int slot;
								// Without a free actor slot the queued actor is skipped and the
								// sequence still advances.
								if ((slot = allocSlot()) >= 0) {
									switchState(actor, 1);
									initUnit(actor, slot);
									// During a dialog the spawned actor is placed at the spawn
									// point with its target set to the same spot, so the dialog's
									// walking loop does not move it.
									if (scriptActive) {
										targetX[actor] = unitX[actor] = startX;
										targetY[actor] = unitY[actor] = startY;
									}
									actionSprites[actor].setFlag(65536, finished);
								}
							}
							if (spawnStep == selectedCount + 2 - 1) {
								// The queue is replaced on completion, so selectedCount and
								// selectedIds always start empty for the next spawn run.
								selectedCount = 0;
								selectedIds = new byte[7];
								popState();
								return;
							}
						}
						break;
					}
					if (phase == 1) {
						dispatchEvent(index - 1, 1);
						if (index == stackTop) {
							drawStatusText();
							return;
						}
						break;
					}
					if (phase == 2) {
						spawnStep = 0;
						needsRedraw = true;
						enterState();
						return;
					}
					if (phase == 3) {
						exitState();
						pauseRequested = true;
						lastFrameTime = -1L;
						resetInput();
						return;
					}
					break;
				case 14:
					loadLaneGame(phase, index);
					return;
				case 15:
					loadCatchGame(phase, index);
					return;
				case 16:
					loadRockGame(phase);
					return;
				case 17:
					loadMemoryGame(phase, index);
					return;
				case 20:
					runLaneGame(phase, index);
					return;
				case 21:
					runCatchGame(phase, index);
					return;
				case 22:
					runMemoryGame(phase, index);
					return;
				case 23:
					runRockGame(phase, index);
					return;
				case 25:
					if (phase == 0) {
						dispatchEvent(index - 1, 0);
						setAllSlots(true);
						if (index == stackTop) {
							if ((keysPressed & KEY_CANCEL) != 0) {
								pushState(27);
								return;
							}
							if (currentRecord == null) {
								loadRecord(pickPrimaryAction());
							}
							// An event dialog plays before the action. Dialog id 188 and negative
							// ids mean there is none. If the player declines the event, the action
							// state closes.
							if (eventPending) {
								if (!eventActive) {
									if (pendingEventId >= 0 && pendingEventId != 188) {
										actionSprites[0].setSequence(3);
										nextScene = pendingEventId;
										pushState(51);
										return;
									}
									break;
								}
								eventActive = false;
								eventPending = false;
								if (!eventAccepted) {
									popState();
									return;
								}
							}
							// While an allowed action is running, game time moves 3 per update
							// until actionTick.
							if (!actionFinished && actionAllowed && !actionDone && gameTime < actionTick) {
								setGameTime(gameTime + 3);
							}
							if (!actionFinished) {
								overlayShown = true;
								// Affordability is checked once per entry. baseStats are added
								// to money, so a cost is negative. Example: money 20 with cost -30
								// gives -10, which refuses the activity. A refusal also unlocks
								// location 2.
								if (!actionChecked) {
									if (ignoreCost) {
										actionAllowed = true;
									} else if (gold + baseStats[actionType] < 0) {
										actionMessage = readString(0, 32);
										actionFinished = true;
										actionStarted = true;
										actionAllowed = false;
									} else {
										actionAllowed = true;
									}
									actionChecked = true;
									if (!actionAllowed) {
										locationsUnlocked[2] = 1;
									}
								}
								if (actionAllowed && !actionDone) {
									switch (actionType) {
										case 0:
											{
												int character = activeUnit;
												if (slotTargets[character] >= 0) {
													if (slotCourses[character] >= 0) {
														eventResult = slotCourses[character];
													}
													if (slotTargets[character] >= 0 && slotTargets[character] != 188) {
														actionSprites[0].setSequence(3);
														nextScene = slotTargets[character];
														pushState(51);
													}
												} else {
													pushState(26);
												}
												actionFinished = true;
												break;
											}
										case 3:
											replaceTop(56);
											actionFinished = true;
											break;
										case 9:
										case 11:
										case 12:
										case 13:
										case 17:
											// Minigame activities push their minigame when
											// starting. When they finish, they either cost time
											// or, when locked is set, use up one of the
											// activity's free uses.
											if (!startCurrentAction()) {
												if (canAdvance) {
													finishAction();
													if (!locked) {
														setGameTime(gameTime + durations[actionType]);
													} else {
														activityUses[actionType]--;
													}
													if (actionType == 12) {
														lastVisitTimes[currentRecord[2]] = gameTime;
													}
												}
												break;
											}
											leftTarget = -1;
											rightTarget = -1;
											difficulty = 0;
											finishFlag = false;
											locked = false;
											// Activities 13 and 17 use state 21, activity 9 uses
											// state 22, and activities 11 and 12 use state 23.
											if (actionType == 17 || actionType == 13) {
												pushState(21);
											}
											if (actionType == 9) {
												pushState(22);
											}
											if (actionType != 12 && actionType != 11) {
												break;
											}
											pushState(23);
											break;
										case 14:
										case 15:
											{
												int hour;
												// Sleeping is only possible from hour 21 up to, but
												// not including, hour 8. Example: hour 20 sets
												// tooLate and shows dialog 190.
												if ((hour = hourOfDay) < 21 && hour >= 8) {
													tooLate = true;
													actionFinished = true;
													actionStarted = true;
													break;
												}
												// Actors in state 1 are cleared of targets and
												// hidden before the sleep state starts.
												for (int n = 0; n < drawOrderCount; n++) {
													int actor = updateQueue[n];
													if (unitState[actor] == 1) {
														routeTarget[actor] = -1;
														setFlag(actor, 2, false);
														switchState(actor, 2);
													}
												}
												pushState(68);
												break;
											}
										default:
											if (!startCurrentAction()) {
												if (gameTime >= actionTick) {
													finishAction();
												}
												break;
											}
											// Start sound: activity 7 plays 10, activities 4, 5, 6
											// and 8 play 8, and all others play 9.
											if (actionType == 7) {
												playSound(10, true);
												break;
											}
											if (actionType != 4 && actionType != 5 && actionType != 6 && actionType != 8) {
												playSound(9, true);
												break;
											}
											playSound(8, true);
											break;
									}
								}
							} else if (clearMessage) {
								actionMessage = "";
								clearMessage = false;
							} else if (!actionStarted) {
								popState();
							}
							if (actionStarted) {
								if (tooLate) {
									actionSprites[0].setSequence(3);
									nextScene = 190;
									pushState(51);
									actionStarted = false;
									return;
								}
								if (!actionAllowed) {
									// A centred 100x50 popup sits at x 14, y 39.
									popupWidth = 100;
									popupHeight = 50;
									popupX = 64 - (popupWidth >> 1);
									popupY = 64 - (popupHeight >> 1);
									popupText = actionMessage;
									pushState(50);
									actionStarted = false;
									return;
								}
								if (actionType != 14 && actionType != 15) {
									// Minigame activities show stat changes only after the
									// minigame was actually played.
									if (actionType != 11 && actionType != 17 && actionType != 12 && actionType != 9 && actionType != 13 || minigameWon) {
										if (resultPhase == 0) {
											applyTables(actionStats, actionBonus, power);
											pushState(49);
											actionStarted = false;
											return;
										}
										break;
									}
									actionStarted = false;
									return;
								}
								actionStarted = false;
								return;
							}
						}
						break;
					}
					if (phase == 1) {
						dispatchEvent(index - 1, 1);
						if (index == stackTop && actionType != 14 && actionType != 15) {
							drawButtons(3, -1, -1);
							return;
						}
						break;
					}
					if (phase == 2) {
						actionFinished = false;
						actionChecked = false;
						actionDone = false;
						clearMessage = false;
						actionTimer = 80;
						actionTick = 0;
						actionMessage = "";
						hudHidden = true;
						clipDirty = true;
						tooLate = false;
						eventPending = false;
						return;
					}
					if (phase == 3) {
						unitState[0] = 0;
						overlayShown = false;
						actionSprites[0].setFlag(65536, false);
						setAllSlots(false);
						actionCanvas = null;
						hudHidden = false;
						// Exit stamps actionTick with the current time and sets timerReset, so
						// the clock state advances once on its next update.
						actionTick = gameTime;
						timerReset = true;
						actionStats = null;
						actionBonus = null;
						currentRecord = null;
						return;
					}
					break;
				case 26:
					if (phase == 0) {
						dispatchEvent(index - 1, 0);
						if (index == stackTop) {
							if (autoPlay) {
								autoPlay = false;
								locked = false;
								pushState(20);
								return;
							}
							// The pause key is honoured only after the option menu. While the menu
							// is up, its own back handling closes the state.
							if (interactionPhase != 0 && ((keysPressed & KEY_CANCEL) != 0 || interruptPending)) {
								pushState(27);
								return;
							}
							switch (interactionPhase) {
								case 0:
									{
										int selection;
										if ((selection = handleSelectionKey(interactionOptions.length, index, KEY_UP, KEY_DOWN, -1)) == -1) {
											popState();
										} else if (selection == -2) {
											selectedInteraction = interactionOptions[menuCursor[index]];
											int savedKeys = keysPressed;
											// On a cursor move onto a locked option, the cursor
											// keeps stepping until it reaches an option that can
											// be chosen. If no key in mask 0x3c0154 is held, bits
											// 0x300140 are added so the repeated calls keep
											// moving. keysPressed is restored afterwards, and the
											// loop relies on at least one option being selectable.
											if ((keysPressed & 0x3c0154) == 0) {
												keysPressed |= 0x300140;
											}
											// Skip over options that cannot be chosen
											while (isOptionLocked(selectedInteraction)) {
												handleSelectionKey(interactionOptions.length, index, KEY_UP, KEY_DOWN, -1);
												selectedInteraction = interactionOptions[menuCursor[index]];
											}
											keysPressed = savedKeys;
										} else if (selection >= 0) {
											selectedInteraction = interactionOptions[selection];
											// The interaction ends durations[0] after now.
											// The character's last visit is stamped with that end
											// time, not with the current time.
											interactionEndTime = gameTime + durations[0];
											lastVisitTimes[activeUnit] = interactionEndTime;
											// A gift (interaction 3) is allowed once per character
											// per day; interactionCounts is cleared when a new day
											// starts. An open objective of type 0 for this
											// character is completed by the gift on the spot,
											// without the minigame.
											if (selectedInteraction == 3) {
												int canGift = 1;
												if (interactionCounts[activeUnit][3] != 0) {
													canGift = 0;
												} else if (eventTable != null) {
													for (int objective = 0; objective < eventTable[currentStage].length; objective++) {
														if (!fired[objective] && eventTable[currentStage][objective][0] == 0 && eventTable[currentStage][objective][1] == activeUnit) {
															interactionCounts[activeUnit][3]++;
															stateChanged = true;
															fired[objective] = true;
															byte[] friendshipDelta;
															(friendshipDelta = new byte[7])[activeUnit] = calcModifier(activeUnit, 3);
															setGameTime(interactionEndTime);
															if (friendshipDelta[activeUnit] != 0) {
																autoAdvance = false;
																applyTables(null, friendshipDelta, -interactionPrices[selectedInteraction]);
																replaceTop(49);
																return;
															}
															popState();
															return;
														}
													}
												}
												// The first gift of the day starts the gift
												// minigame. That minigame is pushed on the next
												// update through autoPlay.
												if (canGift != 0) {
													leftTarget = -1;
													rightTarget = -1;
													difficulty = 0;
													autoPlay = true;
													finishFlag = false;
													menuResult = 0;
													return;
												}
												// A repeated gift skips the minigame and goes
												// straight to the animation, and it is counted in
												// phase 2.
												interactionCounted = true;
											}
											// The pair is centred on the partner's x. The default
											// gap is 24 px; interaction 2 uses 15, and interaction
											// 1 uses 11 or 15 depending on actor flag 16. Both
											// actors are then kept within x 15..113. Example:
											// centre 20 with gap 24 gives a left actor at 8, which
											// is clamped to 15, and the right actor moves to 39.
											int centerX = unitX[secondUnit];
											int centerY = unitY[secondUnit];
											actionSprites[firstUnit].setSequence(interactionAnimations[selectedInteraction]);
											actionSprites[secondUnit].setSequence(targetAnimations[selectedInteraction]);
											unitY[firstUnit] = centerY;
											int leftActor;
											int rightActor;
											if (unitX[firstUnit] - unitX[secondUnit] > 0) {
												leftActor = secondUnit;
												rightActor = firstUnit;
											} else {
												leftActor = firstUnit;
												rightActor = secondUnit;
											}
											int gap = 24;
											if (selectedInteraction == 2) {
												gap = 15;
												unitY[secondUnit] += 3;
											}
											if (selectedInteraction == 1) {
												if (hasFlag(secondUnit, 16)) {
													gap = 11;
												} else {
													gap = 15;
												}
												unitY[secondUnit] += 3;
												// Interaction 1 links the two actors as partners.
												// The links are cleared again in phase 1, once the
												// actor's animation has finished.
												linkedUnit[secondUnit] = firstUnit;
												linkedUnit[firstUnit] = secondUnit;
											}
											// Flag 1 is off on the left actor and on for the right
											// actor, so the two face each other.
											actionSprites[leftActor].setFlag(FLIPPED_H, false);
											actionSprites[rightActor].setFlag(FLIPPED_H, true);
											unitX[rightActor] = centerX + (gap >> 1);
											unitX[leftActor] = centerX - (gap >> 1);
											if (unitX[leftActor] < 15) {
												unitX[leftActor] = 15;
												unitX[rightActor] = 15 + gap;
											}
											if (unitX[rightActor] > 113) {
												unitX[rightActor] = 113;
												unitX[leftActor] = 113 - gap;
											}
											// Search for free tiles for both actors, shifting sideways and then up/down
											int rowShift = 1;
											int leftX = unitX[leftActor];
											int leftY = unitY[leftActor];
											int rightX = unitX[rightActor];
											int rightY = unitY[rightActor];
											int placed = 0;
											int direction = 1;
											while (placed == 0) {
												// A tile value carries the row in the bits above 8
												// and the column in the low 8 bits. Both parts are
												// range-checked against mapHeight and mapWidth
												// before cellLayers is read.
												int leftTile = toCellIndex(leftX, leftY);
												int rightTile = toCellIndex(rightX, rightY);
												placed = 1;
												// A tile in row 0 or 1, or in column 0 or 1, never
												// counts as a valid spot, even when it is free.
												if (leftTile >> 8 <= 1 || (leftTile & 0xff) <= 1 || rightTile >> 8 <= 1
														|| (rightTile & 0xff) <= 1) {
													placed = 0;
												}
												// A neighbour outside the map reads as -1, so it
												// never blocks. Only tile values above 0 block
												// placement.
												while ((leftTile >> 8 >= 0 && leftTile >> 8 < mapHeight && (leftTile & 0xff) >= 0
														&& (leftTile & 0xff) < mapWidth ? cellLayers[leftTile >> 8][leftTile & 0xff][0]
														: (byte) -1) > 0 || (rightTile >> 8 >= 0 && rightTile >> 8 < mapHeight
														&& (rightTile & 0xff) >= 0 && (rightTile & 0xff) < mapWidth
														? cellLayers[rightTile >> 8][rightTile & 0xff][0] : (byte) -1) > 0
														|| ((leftTile >> 8) + 1 * direction >= 0 && (leftTile >> 8) + 1 * direction < mapHeight
														&& (leftTile & 0xff) >= 0 && (leftTile & 0xff) < mapWidth
														? cellLayers[(leftTile >> 8) + 1 * direction][leftTile & 0xff][0] : (byte) -1) > 0
														|| ((rightTile >> 8) + 1 * direction >= 0 && (rightTile >> 8) + 1 * direction < mapHeight
														&& (rightTile & 0xff) >= 0 && (rightTile & 0xff) < mapWidth
														? cellLayers[(rightTile >> 8) + 1 * direction][rightTile & 0xff][0] : (byte) -1) > 0
														|| (leftTile >> 8 >= 0 && leftTile >> 8 < mapHeight && (leftTile & 0xff) + 1 >= 0
														&& (leftTile & 0xff) + 1 < mapWidth
														? cellLayers[leftTile >> 8][(leftTile & 0xff) + 1][0] : (byte) -1) > 0
														|| (rightTile >> 8 >= 0 && rightTile >> 8 < mapHeight && (rightTile & 0xff) + 1 >= 0
														&& (rightTile & 0xff) + 1 < mapWidth
														? cellLayers[rightTile >> 8][(rightTile & 0xff) + 1][0] : (byte) -1) > 0
														|| ((leftTile >> 8) + 1 * direction >= 0 && (leftTile >> 8) + 1 * direction < mapHeight
														&& (leftTile & 0xff) + 1 >= 0 && (leftTile & 0xff) + 1 < mapWidth
														? cellLayers[(leftTile >> 8) + 1 * direction][(leftTile & 0xff) + 1][0] : (byte) -1) > 0
														|| ((rightTile >> 8) + 1 * direction >= 0 && (rightTile >> 8) + 1 * direction < mapHeight
														&& (rightTile & 0xff) + 1 >= 0 && (rightTile & 0xff) + 1 < mapWidth
														? cellLayers[(rightTile >> 8) + 1 * direction][(rightTile & 0xff) + 1][0] : (byte) -1) > 0
														|| (leftTile >> 8 >= 0 && leftTile >> 8 < mapHeight
														&& (leftTile & 0xff) - 1 >= 0 && (leftTile & 0xff) - 1 < mapWidth
														? cellLayers[leftTile >> 8][(leftTile & 0xff) - 1][0] : (byte) -1) > 0
														|| (rightTile >> 8 >= 0 && rightTile >> 8 < mapHeight && (rightTile & 0xff) - 1 >= 0
														&& (rightTile & 0xff) - 1 < mapWidth
														? cellLayers[rightTile >> 8][(rightTile & 0xff) - 1][0] : (byte) -1) > 0
														|| ((leftTile >> 8) + 1 * direction >= 0 && (leftTile >> 8) + 1 * direction < mapHeight
														&& (leftTile & 0xff) - 1 >= 0 && (leftTile & 0xff) - 1 < mapWidth
														? cellLayers[(leftTile >> 8) + 1 * direction][(leftTile & 0xff) - 1][0] : (byte) -1) > 0
														|| ((rightTile >> 8) + 1 * direction >= 0 && (rightTile >> 8) + 1 * direction < mapHeight
														&& (rightTile & 0xff) - 1 >= 0 && (rightTile & 0xff) - 1 < mapWidth
														? cellLayers[(rightTile >> 8) + 1 * direction][(rightTile & 0xff) - 1][0] : (byte) -1) > 0) {
													leftX += direction * 16;
													// The right actor must stay at x 113 or less.
													// Pushing past that edge ends this pass unplaced
													// rather than wrapping.
													if ((rightX += direction * 16) > 113) {
														placed = 0;
														break;
													}
													leftTile = toCellIndex(leftX, leftY);
													rightTile = toCellIndex(rightX, rightY);
													if (leftTile >> 8 <= 1 || (leftTile & 0xff) <= 1 || rightTile >> 8 <= 1
															|| (rightTile & 0xff) <= 1) {
														placed = 0;
														break;
													}
												}
												// The direction flips after every pass. The
												// positions are reset only when the flip brings it
												// back to +1, so the -1 pass continues from where
												// the +1 pass stopped.
												direction *= -1;
												if (placed == 0 && direction == 1) {
													leftX = unitX[leftActor];
													rightX = unitX[rightActor];
													leftY = unitY[leftActor];
													rightY = unitY[rightActor];
													// rowShift runs 1, 0, then -1. The offset (2 *
													// rowShift - 1) * 8 gives +8 and then -8. Reaching
													// -1 means the original row and both shifted rows
													// have all failed.
													if (rowShift < 0) {
														break;
													}
													leftY += (2 * rowShift - 1) * 8;
													rightY += (2 * rowShift - 1) * 8;
													rowShift--;
												}
											}
											// When no spot was found the actors keep the clamped
											// side-by-side positions computed above. Depth and
											// sorting are then left as they were.
											if (placed != 0) {
												unitX[leftActor] = leftX;
												unitY[leftActor] = leftY;
												unitX[rightActor] = rightX;
												unitY[rightActor] = rightY;
												// Depth is taken 2 px below the actor's y and
												// lowered by one, so the pair draws consistently
												// with the sort order.
												actionSprites[leftActor].depth = nearestLayerDepth(unitX[leftActor], 2 + unitY[leftActor]) - 1;
												actionSprites[rightActor].depth = nearestLayerDepth(unitX[rightActor], 2 + unitY[rightActor]) - 1;
												clearDrawList();
												layoutSlots();
											}
											interactionPhase = 1;
										}
										if (cheatsUnlocked && (keysPressed & 0x400) != 0) {
											byte[] friendshipDelta;
											(friendshipDelta = new byte[7])[activeUnit] = 25;
											applyTables(null, friendshipDelta, 0);
											replaceTop(49);
										}
										break;
									}
								case 1:
									if (actionSprites[firstUnit].isLastFrame()) {
										linkedUnit[secondUnit] = -1;
										linkedUnit[firstUnit] = -1;
										actionSprites[firstUnit].setSequence(12);
										if (calcModifier(activeUnit, selectedInteraction) >= 0) {
											playSound(4, true);
											actionSprites[secondUnit].setSequence(27);
										} else {
											playSound(5, true);
											actionSprites[secondUnit].setSequence(28);
										}
										interactionPhase = 2;
										updateFacing();
									}
									break;
								case 2:
									if (actionSprites[secondUnit].isLastFrame()) {
										byte[] friendshipDelta;
										(friendshipDelta = new byte[7])[activeUnit] = calcModifier(activeUnit, selectedInteraction);
										int total = 0;
										for (int kind = 0; kind < 6; kind++) {
											total += interactionCounts[activeUnit][kind];
										}
										// Five or more interactions of any kind in one day mark
										// the character. The result screen then follows with
										// dialog 191.
										if (total >= 5) {
											queuedMessage = activeUnit;
										}
										if (selectedInteraction == 5) {
											unlockData[activeUnit] = 0;
										}
										if (selectedInteraction != 3 || interactionCounted) {
											interactionCounts[activeUnit][selectedInteraction]++;
										}
										setGameTime(interactionEndTime);
										// A gift with no friendship effect closes the interaction.
										// If the character was already gifted today, the action
										// below is closed as well and dialog 193 is shown.
										if (selectedInteraction == 3 && friendshipDelta[activeUnit] == 0) {
											popState();
											if (interactionCounts[activeUnit][3] != 0) {
												popState();
												actionSprites[0].setSequence(3);
												nextScene = 193;
												pushState(51);
											}
											break;
										}
										applyTables(null, friendshipDelta, -interactionPrices[selectedInteraction]);
										replaceTop(49);
									}
									break;
								default:
									break;
							}
							// Game time advances by 1 per update until the interaction's end time,
							// whatever phase the interaction is in.
							if (gameTime < interactionEndTime) {
								setGameTime(gameTime + 1);
								return;
							}
						}
						break;
					}
					if (phase == 1) {
						dispatchEvent(index - 1, 1);
						// When a state sits above this one, the clip is limited to what it leaves
						// visible: the top 50 px over minigame 20, otherwise the full screen.
						if (index != stackTop) {
							if (screenStack[stackTop] == 20) {
								graphics.setClip(0, 0, 128, 50);
							} else {
								graphics.setClip(0, 0, 128, 128);
							}
							clipFull = true;
						}
						if (interactionPhase == 0) {
							// Window height is 15 px per option, plus 2, plus 17 for the title.
							// Example: 4 options give 79 px and a top of 25.
							int height = interactionOptions.length * 15 + 2 + 17;
							int top = 64 - (height >> 1);
							drawTitledPanel(12, top, 105, height,
									new StringBuffer().append(characterNames[activeUnit]).append(" (").append(readString(0, 19)).append(" ")
									.append(friendship[activeUnit]).append(")").toString());
							int rowY = top + 1 + 17;
							for (int option = 0; option < interactionOptions.length; option++) {
								byte interaction = interactionOptions[option];
								if (option == menuCursor[index]) {
									graphics.setColor(15818778);
									graphics.fillRect(13, rowY, 103, 15);
									interactionIcons[option].advanceFrame();
								} else {
									interactionIcons[option].frameIndex = 0;
								}
								interactionIcons[option].setOrigin(20 + (((int[]) interactionIcons[option].frames[0])[3] - ((int[]) interactionIcons[option].frames[0])[1] >> 1),
										rowY + 7);
								interactionIcons[option].drawResource(graphics);
								int textX = 20 + (((int[]) interactionIcons[option].frames[0])[3] - ((int[]) interactionIcons[option].frames[0])[1] + 4);
								String label = interactionNames[interaction];
								if (interactionPrices[interaction] > 0) {
									label = new StringBuffer().append(label).append(" ($").append(interactionPrices[interaction]).append(")")
											.toString();
								}
								GameCanvas lineFont = font;
								if (isOptionLocked(interaction)) {
									lineFont = hud;
								}
								lineFont.drawText(graphics, label, textX, rowY + 7, 0, 2);
								rowY += 15;
							}
							drawButtons(0, 2, -1);
							return;
						}
						if (index == stackTop) {
							drawButtons(3, -1, -1);
							return;
						}
						break;
					}
					if (phase == 2) {
						int count = 0;
						for (int interaction = 0; interaction < 6; interaction++) {
							if (checkCondition(interaction)) {
								count++;
							}
						}
						interactionOptions = new byte[count];
						interactionIcons = new GameCanvas[count];
						currentIndex = 10;
						int slot = 0;
						for (int interaction = 0; interaction < 6; interaction++) {
							if (checkCondition(interaction)) {
								interactionOptions[slot] = (byte) interaction;
								interactionIcons[slot] = createFromKey(3);
								interactionIcons[slot].setSequence(interaction);
								slot++;
							}
						}
						menuCursor[index] = 0;
						// The cursor starts on the gift option when it is offered, and on the
						// first option otherwise.
						for (int option = 0; option < interactionOptions.length; option++) {
							if (interactionOptions[option] == 3) {
								menuCursor[index] = option;
								break;
							}
						}
						interactionPhase = 0;
						firstUnit = 0;
						secondUnit = activeUnit;
						saveUnitState(firstUnit);
						saveUnitState(secondUnit);
						enterState();
						resetInput();
						return;
					}
					if (phase == 3) {
						interactionOptions = null;
						interactionIcons = null;
						restoreUnitState(firstUnit);
						clearVelocity(firstUnit);
						restoreUnitState(secondUnit);
						clearVelocity(secondUnit);
						firstUnit = -1;
						secondUnit = -1;
						exitState();
						return;
					}
					if (phase == 4) {
						enterState();
						return;
					}
					break;
				case 27:
					if (phase == 0) {
						if (index == stackTop) {
							dispatchEvent(index - 1, 0);
							// The sound row takes left and right keys for toggling.
							if (menuType == 0 && menuItems[menuCursor[index]] == 4) {
								soundSuppressed = true;
							}
							int selection = handleSelectionKey(menuItems.length, index, KEY_UP, KEY_DOWN, -1);
							soundSuppressed = false;
							// A selection is ignored when the list is empty, as on the map page
							// with no characters.
							if (selection != -1 && (selection < 0 || menuItems.length != 0)) {
								if (selection >= 0) {
									pauseAction: switch (menuType) {
										case 0:
										case 3:
											switch (menuItems[selection]) {
												case 0:
													popState();
													break pauseAction;
												case 1:
													break;
												case 2:
													pushState(31);
													break pauseAction;
												case 3:
													if (!previousScreenSpecial) {
														setMenuType(2);
													}
													break pauseAction;
												case 4:
													soundEnabled = !soundEnabled;
													if (soundEnabled) {
														playSound(2, false);
													} else {
														stopSound();
													}
													needsRedraw = true;
													// Toggling sound over minigames 20, 21, 22 or 24
													// needs the screen below repainted.
													if (screenStack[stackTop - 1] != 20 && screenStack[stackTop - 1] != 22 && screenStack[stackTop - 1] != 21
															&& screenStack[stackTop - 1] != 24) {
														break pauseAction;
													}
													headerDirty = true;
													break pauseAction;
												case 5:
													pushState(4);
													break pauseAction;
												case 6:
													confirmFromPause = true;
													pushState(58);
													exiting = true;
													break pauseAction;
												case 7:
													confirmFromPause = true;
													confirmQuit = true;
													pushState(58);
													break pauseAction;
												// Restart pops the pause screen and restarts
												// whichever minigame is then on top.
												case 8:
													stopSound();
													popState();
													if (screenStack[stackTop] == 22) {
														resetRound();
														break pauseAction;
													}
													if (screenStack[stackTop] == 21) {
														resetCatchGame();
														break pauseAction;
													}
													if (screenStack[stackTop] == 20) {
														resetLaneGame();
														break pauseAction;
													}
													if (screenStack[stackTop] == 23) {
														resetGame();
														break pauseAction;
													}
													break;
												case 9:
													setMenuType(3);
													break pauseAction;
												case 10:
													setMenuType(4);
													break pauseAction;
												case 11:
													setMenuType(5);
													break pauseAction;
												case 12:
													setMenuType(1);
													break pauseAction;
												case 14:
													for (int location = 0; location < 6; location++) {
														locationsUnlocked[location] = 1;
													}
													break pauseAction;
												case 15:
													setGameTime(gameTime + 60);
													needsRedraw = true;
													break pauseAction;
												case 16:
													saveGame();
													if (currentStage - 1 >= 0) {
														selectLevel(currentStage - 1);
														if (currentStage == 2) {
															fired[0] = true;
														}
													}
													break pauseAction;
												case 17:
													popState();
													if (playerCharacter == 1) {
														actionSprites[0].setSequence(3);
														nextScene = 53;
														pushState(51);
														return;
													}
													if (playerCharacter == 4) {
														actionSprites[0].setSequence(3);
														nextScene = 64;
														pushState(51);
														return;
													}
													if (playerCharacter == 2) {
														actionSprites[0].setSequence(3);
														nextScene = 74;
														pushState(51);
														return;
													}
													if (playerCharacter == 3) {
														actionSprites[0].setSequence(3);
														nextScene = 83;
														pushState(51);
														return;
													}
													break stateSwitch;
												case 18:
													if (eventTable != null) {
														for (int objective = 0; objective < eventTable[currentStage].length; objective++) {
															if (!fired[objective]) {
																markLevelDone(objective);
															}
														}
													}
													if (eventState == 1) {
														// Moves the event so it starts 60 after now and
														// shifts its deadline by the same amount. Example:
														// now 600 and event 500 give a shift of 160, so the
														// event moves to 660.
														int shift = gameTime + 60 - eventTime;
														eventTime += shift;
														noticeTime += shift;
													}
													saveGame();
													return;
												default:
													break pauseAction;
											}
											// Reached by item 1, and by item 8 when no minigame
											// lies below.
											pushState(32);
											break;
										case 2:
											{
												byte character;
												int location = findReachableSide(character = menuItems[selection]);
												bonusId = character;
												dialogArgs = new String[4];
												dialogArgs[0] = String.valueOf(character);
												dialogArgs[1] = locationPrefixes[location];
												dialogArgs[2] = getLocationName(location);
												dialogArgs[3] = String.valueOf(character);
												if (location == 1) {
													if (playerCharacter != 3 && playerCharacter != 2) {
														if (character == 2) {
															dialogArgs[2] = readString(0, 73);
														}
													} else {
														dialogArgs[2] = readString(0, 74);
													}
												}
												popState();
												actionSprites[0].setSequence(3);
												nextScene = 189;
												pushState(51);
												break;
											}
										case 4:
											// The minigame id packs type and difficulty in threes.
											// Example: id 7 gives type 2, difficulty 1.
											menuResult = menuItems[selection] / 3;
											difficulty = menuItems[selection] % 3;
											autoPlay = true;
											leftTarget = -1;
											rightTarget = -1;
											popState();
											break;
										default:
											break;
									}
								}
							} else {
								// Back from page 0 closes the pause screen, pages 1, 4 and 5
								// return to page 3, and pages 2 and 3 return to page 0.
								switch (menuType) {
									case 0:
										popState();
										break;
									case 1:
									case 4:
									case 5:
										setMenuType(3);
										break;
									case 2:
									case 3:
										setMenuType(0);
										break;
									default:
										break;
								}
							}
							adjustKeys: switch (menuType) {
								case 1:
									// Held keys adjust values while the cursor stays put:
									// friendship by 1 on page 1, money by 10 for item 13 on page
									// 3, stats by 1 on page 5.
									if ((heldKeys & 0x80010) != 0) {
										adjustLevel(menuItems[menuCursor[index]], friendship[menuItems[menuCursor[index]]] - 1);
										needsRedraw = true;
									}
									if ((heldKeys & 0x100040) != 0) {
										adjustLevel(menuItems[menuCursor[index]], friendship[menuItems[menuCursor[index]]] + 1);
										needsRedraw = true;
									}
									break;
								case 3:
									switch (menuItems[menuCursor[index]]) {
										case 13:
											if ((heldKeys & 0x80010) != 0) {
												setMoney(gold - 10);
												needsRedraw = true;
											}
											if ((heldKeys & 0x100040) != 0) {
												setMoney(gold + 10);
												needsRedraw = true;
											}
											break adjustKeys;
										default:
											break adjustKeys;
									}
								case 5:
									if ((heldKeys & 0x80010) != 0) {
										setSkill(menuCursor[index], skillLevels[menuCursor[index]] - 1);
										needsRedraw = true;
									}
									if ((heldKeys & 0x100040) != 0) {
										setSkill(menuCursor[index], skillLevels[menuCursor[index]] + 1);
										needsRedraw = true;
									}
									break;
								default:
									break;
							}
							return;
						}
						break;
					}
					if (phase == 1) {
						if (needsRedraw) {
							dispatchEvent(index - 1, 1);
							graphics.setClip(0, 0, 128, 128);
							graphics.setColor(16777215);
							graphics.fillRect(5, 2, 118, 113);
							graphics.setColor(1338067);
							graphics.fillRect(102, 3, 20, 111);
							if (!bonusMode) {
								int iconY = 12;
								for (int stat = 0; stat < 4; stat++) {
									statIcons.setSequence(0 + stat);
									statIcons.setOrigin(112, iconY);
									statIcons.drawResource(graphics);
									font.drawText(graphics, new StringBuffer().append("").append(skillLevels[stat]).toString(), 113, iconY + 6,
											0, 1);
									iconY += 21;
								}
								statIcons.setSequence(4);
								statIcons.setOrigin(112, iconY);
								statIcons.drawResource(graphics);
								font.drawText(graphics, new StringBuffer().append("").append(gold).toString(), 113, iconY + 6, 0, 1);
							}
							graphics.setColor(1338067);
							graphics.fillRect(6, 3, 20, 111);
							if (!bonusMode) {
								int iconY = 11;
								for (int character = 0; character < 6; character++) {
									// The player's own character is skipped; friendship is read at
									// 1 + index.
									if (1 + character != playerCharacter) {
										characterIcons.setSequence(character);
										characterIcons.setOrigin(16, iconY);
										characterIcons.drawResource(graphics);
										font.drawText(graphics, new StringBuffer().append("").append(friendship[1 + character]).toString(), 17,
												iconY + 7, 0, 1);
										iconY += 22;
									}
								}
							}
							graphics.setColor(2065407);
							graphics.fillRect(27, 3, 74, 11);
							font.drawText(graphics, readString(0, 38), 64, 7, 0, 3);
							graphics.setColor(0);
							graphics.fillRect(6, 115, 117, 1);
							graphics.fillRect(123, 3, 1, 113);
							drawButtons(0, 2, 0);
							needsRedraw = false;
						}
						graphics.setColor(545965);
						graphics.fillRect(27, 16, 74, 98);
						int rowY = 20;
						for (int item = 0; item < menuItems.length; item++) {
							if (menuCursor[index] == item) {
								graphics.setColor(15818778);
								graphics.fillRect(30, rowY, 68, 11);
							}
							String label = menuItemLabels[item];
							if (menuItems[item] == 4) {
								String[] args;
								(args = new String[1])[0] = readString(0, soundEnabled ? 52 : 53);
								label = formatText(label, args);
							}
							if (previousScreenSpecial && menuItems[item] == 3) {
								hud.drawText(graphics, label, 32, rowY + 5 - 1, 0, 2);
							} else {
								font.drawText(graphics, label, 32, rowY + 5 - 1, 0, 2);
							}
							rowY += 10;
						}
						if (menuItems.length == 0 && menuType == 2) {
							font.drawTextBounded(graphics, readString(0, 75), 64, 20, 64, 0, 0, 1);
							return;
						}
						break;
					}
					if (phase == 2) {
						enterState();
						stopSound();
						headerDirty = true;
						clipDirty = true;
						needsRedraw = true;
						// Sidebars are shown only when pausing over states 9, 8, 25 or 26.
						bonusMode = screenStack[stackTop - 1] != 9 && screenStack[stackTop - 1] != 8 && screenStack[stackTop - 1] != 25 && screenStack[stackTop - 1] != 26;
						setMenuType(0);
						resetInput();
						return;
					}
					if (phase == 3) {
						menuItems = null;
						menuItemLabels = null;
						bonusMode = false;
						previousScreenSpecial = false;
						exitState();
						return;
					}
					if (phase == 4) {
						needsRedraw = true;
						updateBelow = true;
						enterState();
						clipDirty = true;
						headerDirty = true;
						return;
					}
					break;
				case 31:
					if (phase == 0) {
						dispatchEvent(index - 1, 0);
						if (index == stackTop && ((keysPressed & KEY_CANCEL) != 0 || (keysPressed & 0x400020) != 0)) {
							popState();
							return;
						}
						break;
					}
					if (phase == 1) {
						drawMessageScreen(readString(0, 12), false);
						int textTop = 27;
						if (summonedMask != -1) {
							graphics.setColor(15818778);
							graphics.fillRect(27, 27, 101, 28);
							// eventTime counts minutes: 10080 is a week and 1440 a day, so this
							// picks the weekday name. Example: 3000 gives day 2.
							String when = new StringBuffer().append(dayNames[eventTime % 10080 / 1440]).append(" ").append(formatTime(eventTime))
									.toString();
							font.drawText(graphics, when, 36, 32, 0, 0);
							font.drawText(graphics, getLocationName(courseRoutes[eventIndex][1]), 36, 44, 0, 0);
							textTop += 29;
							graphics.setColor(545965);
							graphics.fillRect(27, 56, 101, 58);
							String description = readString(7, courseTimes[eventIndex][0]);
							font.drawTextBounded(graphics, description, 36, 61, 83, 0, 0, 0);
							textTop += 48;
						} else {
							graphics.setColor(545965);
							graphics.fillRect(27, 27, 101, 87);
						}
						if (summonedMask == -1) {
							font.drawTextBounded(graphics, readString(0, 27), 36, textTop + 5, 83, 0, 0, 0);
						}
						drawButtons(0, -1, 0);
						return;
					}
					if (phase == 2) {
						// A task is shown only while eventStep is 2..5.
						if (eventStep >= 2 && eventStep < 6) {
							summonedMask = 0;
						} else {
							summonedMask = -1;
						}
						enterState();
						resetInput();
						return;
					}
					if (phase == 3) {
						summonedMask = -1;
						exitState();
						return;
					}
					if (phase == 4) {
						enterState();
						return;
					}
					break;
				case 32:
					if (phase == 0) {
						dispatchEvent(index - 1, 0);
						if (index == stackTop) {
							if (objectiveScrollMax > 0) {
								if ((heldKeys & KEY_UP) != 0) {
									objectiveScroll -= 3;
									if (objectiveScroll < 0) {
										objectiveScroll = 0;
									}
									needsRedraw = true;
								} else if ((heldKeys & KEY_DOWN) != 0) {
									objectiveScroll += 3;
									if (objectiveScroll > objectiveScrollMax) {
										objectiveScroll = objectiveScrollMax;
									}
									needsRedraw = true;
								}
							}
							// Confirming after the list was drawn opens state 70 when objectives
							// are enabled and the chapter has some. Otherwise it simply closes.
							if (objectivesShown && (keysPressed & 0x404020) != 0) {
								if (allLevelsDone() && eventTriggers[currentStage].length > 0) {
									pushState(70);
									return;
								}
								popState();
								return;
							}
						}
						break;
					}
					if (phase == 1) {
						if (!needsRedraw && !updateParent) {
							break;
						}
						drawMessageScreen(readString(0, 13), true);
						byte chapterIndex = currentStage;
						int length = eventTriggers[chapterIndex].length;
						// Each objective is measured before it is drawn, so its highlight can be
						// painted underneath the text. Block height is 9 px per extra line, plus
						// 12, plus a value from the font's first frame.
						int lineY = 42 - objectiveScroll;
						graphics.setClip(0, 36, 128, 69);
						for (int objective = 0; objective < length; objective++) {
							String text = readString(7, eventTriggers[chapterIndex][objective]);
							int blockHeight = 9 * (font.drawTextBounded(graphics, text, 33, lineY, 83, 0, 9, 65536) - 1) + 12
									+ ((int[]) font.frames[0])[10];
							int blockTop = lineY - 6;
							if (objective < fired.length && fired[objective]) {
								graphics.setColor(16777215);
								graphics.fillRect(0, blockTop, 24, blockHeight);
								graphics.setColor(15818778);
								graphics.fillRect(27, blockTop, 101, blockHeight);
								arrowSprite.setSequence(1);
								arrowSprite.setOrigin(9, blockTop + (blockHeight >> 1));
								arrowSprite.drawResource(graphics);
							}
							font.drawTextBounded(graphics, text, 33, lineY, 83, 0, 9, 0);
							lineY = blockTop + blockHeight + 16;
						}
						graphics.setClip(0, 0, 128, 128);
						if (length == 0) {
							font.drawText(graphics, readString(0, 64), 33, 42, 0, 0);
						}
						if (objectiveScrollMax > 0) {
							if (objectiveScroll > 0) {
								drawSequence(cursorSprite.frames, graphics, 2, 77, 28, 0, 0);
							}
							if (objectiveScroll < objectiveScrollMax) {
								drawSequence(cursorSprite.frames, graphics, 1, 77, 112, 0, 0);
							}
						}
						if (screenStack[stackTop] == 70) {
							drawButtons(-1, 2, 0);
						} else {
							drawButtons(0, -1, 0);
						}
						objectivesShown = true;
						needsRedraw = false;
						return;
					}
					if (phase == 2) {
						objectivesShown = false;
						objectiveScroll = 0;
						int length = eventTriggers[currentStage].length;
						// Starting at -70 makes the scroll limit equal to the total block height
						// minus 70. Example: two blocks of height 30 each add 40, giving a limit
						// of 10. A negative result is clamped to 0.
						objectiveScrollMax = -70;
						for (int objective = 0; objective < length; objective++) {
							String text = readString(7, eventTriggers[currentStage][objective]);
							int blockHeight = 9 * (font.drawTextBounded(graphics, text, 33, objectiveScrollMax, 83, 0, 9, 65536) - 1) + 12 + ((int[]) font.frames[0])[10];
							objectiveScrollMax = objectiveScrollMax - 6 + blockHeight + 16;
						}
						if (objectiveScrollMax < 0) {
							objectiveScrollMax = 0;
						}
						enterState();
						if (stateChanged) {
							playSound(3, true);
						}
						needsRedraw = true;
						resetInput();
						return;
					}
					if (phase == 3) {
						exitState();
						stateChanged = false;
						objectivesShown = false;
						return;
					}
					if (phase == 4) {
						needsRedraw = true;
						enterState();
						return;
					}
					break;
				case 34:
					if (phase == 0) {
						dispatchEvent(index - 1, 0);
						if (index == stackTop) {
							// The portrait is loaded by state 69 on the first update, and
							// portraitLoaded then stops this from repeating.
							if (!portraitLoaded) {
								pushState(69);
								return;
							}
							if (profileScrollMax > 0) {
								if ((heldKeys & KEY_UP) != 0) {
									profileScroll -= 12;
									if (profileScroll < 0) {
										profileScroll = 0;
									}
									needsRedraw = true;
								} else if ((heldKeys & KEY_DOWN) != 0) {
									profileScroll += 12;
									if (profileScroll > profileScrollMax) {
										profileScroll = profileScrollMax;
									}
									needsRedraw = true;
								}
							}
							if ((keysPressed & KEY_CANCEL) == 0 && (keysPressed & 0x400020) == 0) {
								break;
							}
							popState();
							return;
						}
						break;
					}
					if (phase == 1) {
						if (index == stackTop) {
							if (needsRedraw) {
								graphics.setColor(16777215);
								graphics.fillRect(0, 0, 128, 128);
								graphics.setColor(545965);
								graphics.fillRect(0, 0, 128, 17);
								font.drawText(graphics, readString(0, 82), 64, 4, 0, 1);
								String clock = formatTime(gameTime);
								font.drawText(graphics, clock, 127, 8, 0, 8);
								graphics.setColor(9288956);
								graphics.fillRect(6, 23, 116, 88);
								graphics.setColor(545965);
								graphics.fillRect(5, 23, 1, 88);
								graphics.fillRect(122, 23, 1, 88);
								graphics.fillRect(5, 22, 118, 1);
								graphics.fillRect(5, 111, 118, 1);
								if (profileScrollMax > 0) {
									if (profileScroll < profileScrollMax) {
										drawSequence(cursorSprite.frames, graphics, 1, 64, 117, 0, 0);
									}
									if (profileScroll > 0) {
										drawSequence(cursorSprite.frames, graphics, 2, 64, 17, 0, 0);
									}
								}
								graphics.setClip(6, 23, 116, 88);
								graphics.setColor(7050970);
								graphics.fillRect(10, 27 - profileScroll, 40, 46);
								GameCanvas portrait;
								if ((portrait = pages[promptType]) != null) {
									portrait.setFlag(FLIPPED_H, false);
									portrait.setOrigin(10, 73 - profileScroll);
									portrait.drawResource(graphics);
								}
								hud.drawText(graphics, readString(0, 84), 54, 27 - profileScroll, 0, 0);
								graphics.setColor(0);
								graphics.fillRect(54, 51 - profileScroll, 64, 1);
								hud.drawText(graphics,
										new StringBuffer().append(readString(0, 86)).append(" ").append(characterNames[promptType]).toString(),
										54, 39 - profileScroll, 0, 0);
								hud.layoutText(graphics, promptText, profileLineX, 55 - profileScroll, profileLineWidth, 0, 10, 0);
								graphics.setClip(0, 0, 128, 128);
								needsRedraw = false;
							}
							drawButtons(0, -1, 545965);
							return;
						}
						break;
					}
					if (phase == 2) {
						profileScroll = 0;
						// Scroll limit = (lines - 1) * 10 + font frame value - 1 - 56 + 6.
						// Example: 10 lines give 39 plus the font value.
						profileScrollMax = ((hud.layoutText(null, promptText, profileLineX, 55, profileLineWidth, 0, 10, 65536) - 1) * 10
								+ ((int[]) hud.frames[0])[10] - 1) - 56 + 6;
						portraitLoaded = false;
						needsRedraw = true;
						enterState();
						resetInput();
						return;
					}
					if (phase == 3) {
						promptText = null;
						releasePages(false);
						exitState();
						return;
					}
					if (phase == 4) {
						needsRedraw = true;
						enterState();
						return;
					}
					break;
				case 39:
					if (phase == 0) {
						if (index == stackTop) {
							sprites[menuCursor[index]].advanceFrame();
							switch (characterSelectStep) {
								case 0:
									{
										int selection;
										// A result of -1 returns to the main menu. A selection
										// starts the confirm animation, and the game starts once
										// that animation ends.
										if ((selection = handleSelectionKey(menuItems.length, index, 524304, 1048640, -1)) == -1) {
											replaceTop(1);
											break;
										}
										if (selection >= 0) {
											playerCharacter = menuItems[selection];
											characterSelectStep = 1;
											sprites[menuCursor[index]].setSequence(27);
											sprites[menuCursor[index]].setFlag(FLIPPED_H, true);
										}
										break;
									}
								case 1:
									if (sprites[menuCursor[index]].isLastFrame()) {
										autoPlay = false;
										storyStart = -1;
										hintShown = true;
										statusText = tipText = new StringBuffer().append(readString(0, 78))
												.append(playerCharacter == 1 ? readString(0, 80) : readString(0, 79)).append(readString(0, 81))
												.toString();
										resetStack(41);
									}
									break;
								default:
									break;
							}
							return;
						}
						break;
					}
					if (phase == 1) {
						byte character = menuItems[menuCursor[index]];
						if (needsRedraw || selectionDecreased || selectionIncreased) {
							graphics.setColor(16777215);
							graphics.fillRect(0, 0, 128, 128);
							drawBadge(0, 0);
							hud.drawTextBounded(graphics, readString(0, 37), 126, 24, 76, 24, 10, 40);
							graphics.setColor(545965);
							graphics.fillRect(0, 43, 77, 73);
							int iconY = 50;
							for (int stat = 0; stat < 4; stat++) {
								statIcons.setSequence(stat);
								statIcons.setOrigin(8, iconY);
								statIcons.drawResource(graphics);
								iconY += 18;
							}
							int labelY = 45;
							for (int stat = 0; stat < 4; stat++) {
								font.drawText(graphics, statNames[stat], 21, labelY, 0, 0);
								// favoredSkills holds two entries per character, at character * 2
								// and character * 2 + 1.
								if (favoredSkills[(character << 1) + 0] == stat || favoredSkills[(character << 1) + 1] == stat) {
									int labelWidth = font.measureText(statNames[stat], 0, statNames[stat].length());
									arrowSprite.setSequence(4);
									arrowSprite.setFlag(FLIPPED_H, false);
									arrowSprite.setOrigin(21 + labelWidth + 5, labelY + 3);
									arrowSprite.drawResource(graphics);
								}
								labelY += 18;
							}
							int valueY = 52;
							for (int stat = 0; stat < 4; stat++) {
								// startSkills is indexed by id - 1 because character ids
								// start at 1.
								font.drawText(graphics, new StringBuffer().append("").append(startSkills[character - 1][stat]).toString(), 26, valueY, 0,
										0);
								valueY += 18;
							}
							graphics.setColor(2065407);
							graphics.fillRect(0, 27, 128, 13);
							font.drawText(graphics, characterNames[character], 64, 32, 0, 3);
							arrowSprite.setSequence(5);
							arrowSprite.setOrigin(16, 30);
							arrowSprite.drawResource(graphics);
							arrowSprite.setSequence(6);
							arrowSprite.setOrigin(112, 30);
							arrowSprite.drawResource(graphics);
							drawButtons(0, 2, 0);
							arrowSprite.setSequence(4);
							arrowSprite.setFlag(FLIPPED_H, false);
							arrowSprite.setOrigin(29, 118);
							arrowSprite.drawResource(graphics);
							font.drawText(graphics, readString(0, 36), 41, 118, 0, 0);
							needsRedraw = false;
						}
						if (characterSelectStep == 1) {
							drawButtons(-1, -1, 0);
						}
						graphics.setColor(2065407);
						graphics.fillRect(78, 43, 50, 73);
						sprites[menuCursor[index]].setOrigin(106, 43 + (73 + getBoundsHeight(sprites[0].frames) >> 1) - 3);
						sprites[menuCursor[index]].drawResource(graphics);
						return;
					}
					if (phase == 2) {
						needsRedraw = true;
						menuCursor[index] = 0;
						characterSelectStep = 0;
						for (int slot = 0; slot < sprites.length; slot++) {
							sprites[slot].setSequence(3);
						}
						break;
					}
					if (phase == 3) {
						for (int slot = 0; slot < sprites.length; slot++) {
							if (sprites[slot] != null) {
								sprites[slot].release();
								sprites[slot] = null;
							}
						}
						menuItems = null;
						return;
					}
					break;
				case 40:
					if (phase == 0) {
						// Load phases 1..4 each build one selection sprite. Characters 1 and 4
						// share one frame set and 2 and 3 share the other. Each frame set is
						// loaded and recoloured only once, for the two palette indices of its
						// characters.
						if (loadPhase >= 1 && loadPhase <= 4) {
							int slot = loadPhase - 1;
							sprites[slot] = create();
							if (menuItems[slot] != 1 && menuItems[slot] != 4) {
								if (activeUnits == null) {
									openPack(unitPackIds[menuItems[slot]], true);
									activeUnits = createDefaultArray();
									parseResource(activeUnits, unitResourceIds[menuItems[slot]], true, 1 << unitPalettes[1] | 1 << unitPalettes[2], layerCodes);
									closePack();
								}
								sprites[slot].frames = activeUnits;
							} else {
								if (menuCache == null) {
									openPack(unitPackIds[menuItems[slot]], true);
									menuCache = createDefaultArray();
									parseResource(menuCache, unitResourceIds[menuItems[slot]], true, 1 << unitPalettes[0] | 1 << unitPalettes[3], layerCodes);
									closePack();
								}
								sprites[slot].frames = menuCache;
							}
							// Character ids start at 1, so the palette index is read at id - 1.
							sprites[slot].colorIndex = unitPalettes[menuItems[slot] - 1];
						} else if (loadPhase == 10) {
							resetStack(39);
						}
						System.gc();
						loadPhase++;
						return;
					}
					if (phase == 1) {
						drawLoadingBar(loadPhase, 10);
						return;
					}
					if (phase == 2) {
						loadPhase = 0;
						menuItems = new byte[]{1, 4, 2, 3};
						sprites = new GameCanvas[menuItems.length];
						showHint();
						return;
					}
					if (phase == 3) {
						menuCache = null;
						activeUnits = null;
						clearHint();
						resetInput();
						return;
					}
					break;
				case 41:
					if (phase == 0) {
						// One start step per update so the loading screen can repaint between
						// them. Step 5 hands over to the clock state 6.
						switch (startPhase) {
							case 0:
								stopSound();
								releasePages(true);
								startPhase++;
								break;
							case 1:
								if (savePending) {
									saveGame();
								}
								interactionCounts = new byte[7][6];
								startPhase++;
								break;
							case 2:
								setGameTime(1920);
								resetActivityUses();
								startPhase++;
								break;
							case 3:
								clipDirty = true;
								startPhase++;
								break;
							case 4:
								// Non-story modes pick a random player character from ids 1..4.
								if (gameMode >= 0) {
									playerCharacter = nextRandom(1, 4);
								}
								if (storyStart != -1) {
									loadGame();
								} else {
									actionPending = false;
									parseLevel();
									initGame();
									currentLocation = startLocation;
								}
								if (allLevelsDone() && eventTriggers[currentStage].length > 0) {
									eventTriggers[currentStage] = new int[0];
								}
								modeValue = 0;
								switch (gameMode) {
									case 0:
										modeValue = byteBuffer[playerCharacter - 1];
										break;
									case 1:
										currentLocation = 5;
										break;
									case 3:
										currentLocation = 0;
										break;
									default:
										break;
								}
								startPhase++;
								break;
							case 5:
								replaceTop(6);
								break;
							default:
								break;
						}
						return;
					}
					if (phase == 1) {
						drawLoadingBar(startPhase, 46);
						return;
					}
					if (phase == 2) {
						startPhase = 0;
						needsRedraw = true;
						showHint();
						hintShown = true;
						return;
					}
					if (phase == 3) {
						resetInput();
						return;
					}
					break;
				case 42:
					if (phase == 0) {
						if (index == stackTop) {
							// Once answered, the next update replaces this state with the title
							// (74).
							if (soundAnswered) {
								replaceTop(74);
								return;
							}
							int selection;
							if ((selection = handleSelectionKey(linkParts.length, index, KEY_UP, KEY_DOWN, -1)) >= 0) {
								soundEnabled = selection == 0;
								soundAnswered = true;
								return;
							}
						}
						break;
					}
					if (phase == 4) {
						needsRedraw = true;
						return;
					}
					if (phase == 1) {
						graphics.setClip(0, 0, 128, 128);
						graphics.setColor(0);
						graphics.fillRect(0, 0, 128, 128);
						if (soundAnswered) {
							drawArrowLabel(font, blinkCounter, 64, 64, 0, 1);
							return;
						}
						drawMenuBox(13);
						drawButtons(-1, 2, -1);
						return;
					}
					if (phase == 2) {
						titleText = readString(0, 2);
						// The cursor shows the current setting. Sound then stays off until the
						// player answers, and option 0 turns it on.
						menuCursor[index] = soundEnabled ? 0 : 1;
						soundAnswered = false;
						needsRedraw = true;
						headerText = titleText;
						linkParts = confirmLabels;
						soundEnabled = false;
						return;
					}
					if (phase == 3) {
						headerText = null;
						linkParts = null;
						titleText = null;
						return;
					}
					break;
				case 49:
					if (phase == 0) {
						dispatchEvent(index - 1, 0);
						if (index == stackTop) {
							switch (resultPhase) {
								case 1:
									// resultTimer is decremented once per update, after this
									// switch. A value of 2 therefore means roughly 3 updates pass
									// before the next step.
									if (resultTimer < 0) {
										resultPhase = 2;
										resultTimer = 2;
									}
									break;
								case 2:
									if (resultTimer < 0) {
										// Applies at most one non-zero change per call, in the
										// order of resultOrder, and skips rows whose change is 0.
										// When every row is already 0, settled stays 1 and the
										// screen moves on to the closing phase with a 15-update
										// timeout.
										int settled = 1;
										int row = 0;
										// Apply the next pending change, one per step
										while (true) {
											if (row < resultOrder.length) {
												if (resultOrder[row] == -1) {
													if (goldChange == 0) {
														row++;
														continue;
													}
													if (goldChange > 0) {
														playSound(8, true);
													}
													setMoney(gold + goldChange);
													goldChange = 0;
													settled = 0;
												} else if (resultOrder[row] < 4) {
													byte stat = resultOrder[row];
													if (statBonus[stat] == 0) {
														row++;
														continue;
													}
													setSkill(stat, skillLevels[stat] + statBonus[stat]);
													statBonus[stat] = 0;
													settled = 0;
												} else {
													int character = resultOrder[row] - 4;
													if (statAdjust[character] == 0) {
														row++;
														continue;
													}
													adjustLevel(character, friendship[character] + statAdjust[character]);
													statAdjust[character] = 0;
													settled = 0;
												}
											}
											if (settled != 0) {
												resultPhase = 3;
												resultTimer = 15;
												break;
											}
											// Another change was applied, so the next one waits
											// another 2-count delay.
											resultTimer = 2;
											break;
										}
									}
									break;
								case 3:
									if ((keysPressed & 0x404020) == 0 && resultTimer >= 0) {
										break;
									}
									popState();
									// A level-up dialog takes priority. queuedMessage is left set
									// in that case, so its dialog appears after a later result
									// screen.
									if (lastAdjusted >= 0) {
										int stat = weakerSide(lastAdjusted);
										dialogArgs = new String[2];
										dialogArgs[0] = statNames[stat];
										dialogArgs[1] = characterNames[lastAdjusted];
										bonusId = lastAdjusted;
										actionSprites[0].setSequence(3);
										nextScene = 184;
										pushState(51);
										lastAdjusted = -1;
										break;
									}
									if (queuedMessage >= 0) {
										bonusId = queuedMessage;
										actionSprites[0].setSequence(3);
										nextScene = 191;
										pushState(51);
										queuedMessage = -1;
									}
									break;
								default:
									break;
							}
							resultTimer--;
							// A confirm key during phases 1 or 2 applies every remaining stat,
							// friendship and money change at once and jumps straight to phase 3.
							if (resultPhase != 1 && resultPhase != 2 || (keysPressed & 0x404020) == 0) {
								break;
							}
							resultPhase = 3;
							resultTimer = 15;
							if (statBonus != null) {
								for (int stat = 0; stat < 4; stat++) {
									setSkill(stat, skillLevels[stat] + statBonus[stat]);
									statBonus[stat] = 0;
								}
							}
							if (statAdjust != null) {
								for (int character = 0; character < 7; character++) {
									adjustLevel(character, friendship[character] + statAdjust[character]);
									statAdjust[character] = 0;
								}
							}
							setMoney(gold + goldChange);
							goldChange = 0;
							return;
						}
						break;
					}
					if (phase == 1) {
						dispatchEvent(index - 1, 1);
						int height = resultCount * 19 + 17;
						// (128 - height) >> 1 centres the window vertically. Example: 3 rows give
						// height 74 and top 27.
						int rowY = 128 - height >> 1;
						drawTitledPanel(3, rowY, 122, height, resultTitle);
						rowY += 26;
						for (int row = 0; row < resultOrder.length; row++) {
							int iconX = 7 + (((int[]) statIcons.frames[0])[3] - ((int[]) statIcons.frames[0])[1] >> 1);
							if (resultOrder[row] == -1) {
								short applied = addGold(goldChange);
								drawLabeledValue(iconX, rowY, statIcons, 4, readString(0, 23), goldChange, resultPositive[row], gold, applied);
							} else if (resultOrder[row] < 4) {
								byte stat = resultOrder[row];
								byte applied = clampAdd(statBonus[stat], stat);
								drawLabeledValue(iconX, rowY, statIcons, stat, statNames[stat], statBonus[stat], resultPositive[row], skillLevels[stat], applied);
							} else {
								int character = resultOrder[row] - 4;
								byte applied = adjustRange(statAdjust[character], character);
								drawLabeledValue(iconX, rowY, characterIcons, character - 1,
										new StringBuffer().append(characterNames[character]).append(" ").append(readString(0, 19)).toString(),
										statAdjust[character], resultPositive[row], friendship[character], applied);
							}
							rowY += 19;
						}
						drawButtons(0, -1, -1);
						return;
					}
					if (phase == 2) {
						resultPhase = 1;
						resultTimer = 2;
						enterState();
						resultCount = 0;
						if (statBonus != null) {
							for (int stat = 0; stat < statBonus.length; stat++) {
								if (statBonus[stat] != 0) {
									resultCount++;
								}
							}
						}
						if (statAdjust != null) {
							for (int character = 0; character < statAdjust.length; character++) {
								if (statAdjust[character] != 0) {
									resultCount++;
								}
							}
						}
						if (goldChange != 0) {
							resultCount++;
						}
						resultOrder = new byte[resultCount];
						resultPositive = new boolean[resultCount];
						// Gains are listed first, then losses
						int slot = 0;
						if (statBonus != null) {
							for (int stat = 0; stat < statBonus.length; stat++) {
								if (statBonus[stat] > 0) {
									resultOrder[slot] = (byte) stat;
									resultPositive[slot] = true;
									slot++;
								}
							}
						}
						if (statAdjust != null) {
							for (int character = 0; character < statAdjust.length; character++) {
								if (statAdjust[character] > 0) {
									resultOrder[slot] = (byte) (4 + character);
									resultPositive[slot] = true;
									slot++;
								}
							}
						}
						if (goldChange > 0) {
							resultOrder[slot] = -1;
							resultPositive[slot] = true;
							slot++;
						}
						if (statBonus != null) {
							for (int stat = 0; stat < statBonus.length; stat++) {
								if (statBonus[stat] < 0) {
									resultOrder[slot] = (byte) stat;
									resultPositive[slot] = false;
									slot++;
								}
							}
						}
						if (statAdjust != null) {
							for (int character = 0; character < statAdjust.length; character++) {
								if (statAdjust[character] < 0) {
									resultOrder[slot] = (byte) (4 + character);
									resultPositive[slot] = false;
									slot++;
								}
							}
						}
						// This is the last possible slot, so slot is not advanced.
						if (goldChange < 0) {
							resultOrder[slot] = -1;
							resultPositive[slot] = false;
						}
						resetInput();
						return;
					}
					if (phase == 3) {
						resultPhase = 0;
						statBonus = null;
						statAdjust = null;
						resultOrder = null;
						resultPositive = null;
						// Result sound is re-enabled on exit, because the gift path in state 26
						// turns it off before pushing this screen.
						autoAdvance = true;
						exitState();
						return;
					}
					if (phase == 4) {
						enterState();
						return;
					}
					break;
				case 50:
					if (phase == 0) {
						dispatchEvent(index - 1, 0);
						if (index == stackTop && (keysPressed & KEY_CANCEL) != 0) {
							popState();
							return;
						}
						break;
					}
					if (phase == 1) {
						dispatchEvent(index - 1, 1);
						drawFrame(popupX, popupY, popupWidth, popupHeight);
						font.drawTextBounded(graphics, popupText, popupX + (popupWidth >> 1), popupY + (popupHeight >> 1), popupWidth - 6, popupHeight, 0, 3);
						drawButtons(0, -1, -1);
						return;
					}
					if (phase == 2) {
						enterState();
						resetInput();
						return;
					}
					if (phase == 3) {
						exitState();
						popupText = null;
						return;
					}
					if (phase == 4) {
						enterState();
						return;
					}
					break;
				case 51:
					if (phase == 0) {
						dispatchEvent(index - 1, 0);
						if (index == stackTop) {
							if (!scriptActive) {
								popState();
								return;
							}
							if (skipDialog) {
								// Skip-all prepares every remaining line, then ends the dialog.
								// parseMarkup may push a state, so the loop stops as soon as this
								// state is no longer on top.
								for (int line = dialogLine + 1; line < textLines.length; line++) {
									textLines[line] = parseMarkup(textLines[line]);
									if (index != stackTop) {
										return;
									}
								}
								actionFinished = true;
								popState();
								skipNextPaint = false;
								break;
							}
							if (!dialogReady) {
								pushState(52);
								return;
							}
							if (firstLinePending) {
								textLines[0] = parseMarkup(textLines[0]);
								firstLinePending = false;
							}
							// Walk every actor one step towards its target position
							for (int actor = 0; actor < 7; actor++) {
								if (actionSprites[actor] != null && (unitX[actor] != targetX[actor] || unitY[actor] != targetY[actor])) {
									if (Math.abs(unitX[actor] - targetX[actor]) < unitSpeeds[actor]) {
										unitX[actor] = targetX[actor];
									}
									if (Math.abs(unitY[actor] - targetY[actor]) < unitSpeeds[actor]) {
										unitY[actor] = targetY[actor];
									}
									int stepX;
									if (unitX[actor] > targetX[actor]) {
										stepX = -unitSpeeds[actor];
									} else if (unitX[actor] < targetX[actor]) {
										stepX = unitSpeeds[actor];
									} else {
										stepX = 0;
									}
									int stepY;
									if (unitY[actor] > targetY[actor]) {
										stepY = -unitSpeeds[actor];
									} else if (unitY[actor] < targetY[actor]) {
										stepY = unitSpeeds[actor];
									} else {
										stepY = 0;
									}
									unitX[actor] += stepX;
									unitY[actor] += stepY;
									actionSprites[actor].setOrigin(unitX[actor], unitY[actor]);
									// On arrival, any queued animation is played once and the
									// queue entry is cleared to -1.
									if (unitX[actor] == targetX[actor] && unitY[actor] == targetY[actor]) {
										if (pendingSequences[actor] >= 0) {
											actionSprites[actor].setSequence(pendingSequences[actor]);
										}
										pendingSequences[actor] = -1;
									} else {
										int walkAnimation = -1;
										if (stepX > 0) {
											if (stepY < 0) {
												walkAnimation = 9;
											} else if (stepY > 0) {
												walkAnimation = 8;
											} else {
												walkAnimation = 4;
											}
										} else if (stepX < 0) {
											if (stepY < 0) {
												walkAnimation = 10;
											} else if (stepY > 0) {
												walkAnimation = 11;
											} else {
												walkAnimation = 6;
											}
										} else if (stepY > 0) {
											walkAnimation = 7;
										} else if (stepY < 0) {
											walkAnimation = 5;
										}
										if (actionSprites[actor].animation != walkAnimation) {
											actionSprites[actor].setSequence(walkAnimation);
											actionSprites[actor].setFlag(FLIPPED_H, false);
										}
									}
								}
							}
							if (questionActive) {
								int selection;
								// Back or option 1 declines the question and ends the action.
								// Option 0 accepts. Any other result waits.
								if ((selection = handleSelectionKey(linkParts.length, index, KEY_UP, KEY_DOWN, -1)) == -1 || selection == 1) {
									eventAccepted = false;
									actionFinished = true;
									popState();
									return;
								}
								if (selection != 0) {
									break;
								}
								eventAccepted = true;
								questionActive = false;
								pauseRequested = true;
								// Accepting the current task's dialog starts the task: its state
								// becomes 7 and game time jumps by the task's duration.
								if (nextScene == courseTimes[eventIndex][2]) {
									eventStep = 7;
									int duration = courseTimes[eventIndex][4];
									taskStartTime = gameTime;
									setGameTime(gameTime + duration);
								}
							}
							// tipTimer starts at 100 and loses 100 per update, so a line can be
							// advanced on the very next update.
							tipTimer -= 100;
							if (tipTimer <= 0) {
								if (delayTicks > 0) {
									delayTicks--;
								}
								if (delayTicks == 0 || pauseRequested || (keysPressed & 0x408020) != 0) {
									if ((keysPressed & 0x408020) != 0) {
										playSound(2, true);
									}
									delayTicks = -1;
									pauseRequested = false;
									if (dialogLine == textLines.length - 1) {
										actionFinished = true;
										popState();
										skipNextPaint = false;
									} else {
										// The history holds at most 10 starts. Once it is full the
										// count stays at 9, so each new entry overwrites the last
										// slot.
										dialogHistory[dialogHistoryCount++] = (short) dialogLineStart;
										if (dialogHistoryCount == 10) {
											dialogHistoryCount--;
										}
										dialogLineStart = dialogLineEnd;
										dialogLine++;
										textLines[dialogLine] = parseMarkup(textLines[dialogLine]);
										tipTimer = 100;
										dialogDirty = true;
										listSize = 0;
										screenHeight = 128;
									}
									needsRedraw = true;
								}
							}
							if ((keysPressed & KEY_CANCEL) != 0) {
								skipDialog = true;
							}
							tickFade();
							return;
						}
						break;
					}
					if (phase == 1) {
						dispatchEvent(index - 1, 1);
						if (index == stackTop) {
							if (!dialogReady) {
								return;
							}
							// dialogDirty is forced true here, so the dialog box is redrawn on
							// every paint.
							dialogDirty = true;
							if (fadeActive || dialogDirty) {
								String line = textLines[dialogLine];
								graphics.setClip(0, 0, 128, 128);
								if (line.length() > 0) {
									dialogDirty = false;
									graphics.setColor(16777215);
									graphics.fillRect(textBoxX, 74, textBoxWidth, 42);
									graphics.setColor(0);
									graphics.drawRect(textBoxX, 74, textBoxWidth - 1, 42);
									dialogLineEnd = hud.drawTextBounded(graphics, line, dialogTextX, 76, textWidth, 0, 10, 0);
									if (currentPage != null) {
										currentPage.drawResource(graphics);
									}
								}
								if (questionActive) {
									drawButtons(0, 2, -1);
								} else {
									drawButtons(1, 2, -1);
								}
							}
							if (questionActive) {
								drawMenuBox(13);
							}
						}
						drawFade(graphics);
						return;
					}
					if (phase == 2) {
						skipDialog = false;
						questionActive = false;
						dialogHistoryCount = 0;
						dialogLineStart = 0;
						tipTimer = 100;
						dialogLine = 0;
						scriptActive = true;
						pauseRequested = false;
						dialogHistory = new short[10];
						enterState();
						for (int actor = 0; actor < 7; actor++) {
							slotFlags[actor] = true;
							targetX[actor] = unitX[actor];
							targetY[actor] = unitY[actor];
							unitSpeeds[actor] = 1;
						}
						currentPage = null;
						for (int actor = 0; actor < 7; actor++) {
							if (actor != 0 && actionSprites[actor] != null) {
								faceTarget(actor, 0);
								faceTarget(0, actor);
							}
							if (actionSprites[actor] != null) {
								saveUnitState(actor);
							}
						}
						String text;
						// A "[L" prefix links to a further text entry
						if ((text = readString(7, nextScene)).indexOf("[L") > -1) {
							int linkedId = Integer.parseInt(text.substring(2, 5));
							text = new StringBuffer().append(text.substring(6)).append(readString(7, linkedId)).toString();
						}
						if (eventState == 1) {
							// Every "%t" is replaced with the formatted event time; the search
							// restarts on the rebuilt string each time.
							for (int tagIndex = text.indexOf("%t"); tagIndex > -1; tagIndex = (text = new StringBuffer()
									.append(text.substring(0, tagIndex)).append(formatTime(eventTime))
									.append(text.substring(tagIndex + "%t".length())).toString()).indexOf("%t")) {}
						}
						if (dialogArgs != null) {
							text = formatText(text, dialogArgs);
						}
						blockedCount = 0;
						allowedCount = 0;
						keepActors = false;
						int length = text.length();
						// Collect the actors and portraits that the dialog's tags need
						scan: for (int position = 0; position < length; position++) {
							char ch;
							if ((ch = text.charAt(position)) == '[') {
								switch (text.charAt(position + 1)) {
									case 'K':
										keepActors = true;
										break;
									case 'N':
										{
											int actor = text.charAt(position + 2) - 48;
											if (actionSprites[actor] == null) {
												allowedIds[allowedCount++] = (byte) actor;
											}
											break;
										}
									case 'P':
										{
											char portraitCode;
											if ((portraitCode = text.charAt(position + 2)) != 'C') {
												int portraitId;
												if (portraitCode == 'V') {
													portraitId = bonusId;
												} else if ((portraitId = portraitCode - 48) == 0) {
													portraitId = playerCharacter;
												}
												if (pages[portraitId] == null) {
													int unique = 1;
													for (int queued = 0; queued < blockedCount; queued++) {
														if (blockedIds[queued] == portraitId) {
															unique = 0;
															break;
														}
													}
													// A portrait is queued once even if several tags ask
													// for it.
													if (unique != 0) {
														blockedIds[blockedCount++] = (byte) portraitId;
													}
												}
											}
											break;
										}
									case 'l':
										{
											int location;
											if ((location = text.charAt(position + 2) - 48) != currentLocation) {
												break scan;
											}
											break;
										}
									default:
										break;
								}
							}
						}
						dialogReady = false;
						wrapText(text);
						resetInput();
						return;
					}
					if (phase == 3) {
						headerText = null;
						linkParts = null;
						textLines = null;
						currentPage = null;
						dialogHistory = null;
						dialogArgs = null;
						exitState();
						for (int actor = 0; actor < 7; actor++) {
							slotFlags[actor] = false;
							restoreUnitState(actor);
							clearVelocity(actor);
							// With keepActors set, scheduled actors that belong to another
							// location are hidden again once the dialog ends.
							if (actor != 0 && keepActors && containsId(actor) && !canOccupy(actor, currentLocation)) {
								setFlag(actor, 2, false);
							}
						}
						releasePages(false);
						eventActive = true;
						// scriptActive stays true when the target location has a non-zero flag, so
						// the dialog can continue there.
						if (locationScenes[targetLocation] == 0) {
							scriptActive = false;
						}
						fadeActive = false;
						return;
					}
					if (phase == 4) {
						enterState();
						return;
					}
					break;
				case 52:
					if (phase == 0) {
						dispatchEvent(index - 1, 0);
						if (index == stackTop) {
							switch (prepPhase) {
								case 0:
									if (keepActors) {
										for (int actor = 0; actor < 7; actor++) {
											if (hasFlag(actor, 2) && actor != 0 && !containsId(actor)) {
												switchState(actor, 2);
											}
										}
									}
									System.gc();
									prepPhase++;
									break;
								case 1:
									// Portraits load one per visit to state 11, last queued first.
									// This phase repeats until the queue is empty.
									if (blockedCount > 0) {
										activePage = blockedIds[blockedCount - 1];
										blockedCount--;
										pushState(11);
										break;
									}
									prepPhase++;
									break;
								case 2:
									if (allowedCount > 0) {
										for (int queued = 0; queued < allowedCount; queued++) {
											addSelected(allowedIds[queued]);
										}
										allowedCount = 0;
										finished = true;
										pushState(12);
									}
									prepPhase++;
									break;
								case 3:
									resetLayout();
									dialogReady = true;
									firstLinePending = true;
									popState();
									break;
								default:
									break;
							}
							return;
						}
						break;
					}
					if (phase == 1) {
						dispatchEvent(index - 1, 1);
						if (index == stackTop) {
							drawStatusText();
							return;
						}
						break;
					}
					if (phase == 2) {
						prepPhase = 0;
						return;
					}
					if (phase == 3) {
						resetInput();
						return;
					}
					if (phase == 4) {
						enterState();
						return;
					}
					break;
				case 56:
					if (phase == 0) {
						dispatchEvent(index - 1, 0);
						if (index == stackTop) {
							int selection;
							if ((selection = handleSelectionKey(linkParts.length, index, KEY_UP, KEY_DOWN, -1)) == -1) {
								popState();
								return;
							}
							if (selection >= 0) {
								popState();
								// The extra last option, offered only to character 4 at location
								// 5, starts the ending instead of travelling.
								if (currentLocation == 5 && playerCharacter == 4 && selection == travelOptionCount) {
									clearActions();
									addAction(15, 1, 0);
									setState(0, 3);
									return;
								}
								// Selections map back to locations by counting the unlocked
								// locations other than the current one. Example: current 1 and
								// unlocked 0, 2, 4 give options [0, 2, 4], so selection 1 is
								// location 2.
								travelOptionCount = 0;
								for (int location = 0; location < 6; location++) {
									if (currentLocation != location && locationsUnlocked[location] == 1) {
										if (travelOptionCount == selection) {
											if (currentLocation != location) {
												targetLocation = location;
												sceneReady = false;
												arrivalHandled = false;
												return;
											}
											break;
										}
										travelOptionCount++;
									}
								}
							}
						}
						break;
					}
					if (phase == 1) {
						dispatchEvent(index - 1, 1);
						drawMenuBox(13);
						drawButtons(0, 2, -1);
						return;
					}
					if (phase == 2) {
						menuCursor[index] = 0;
						headerText = readString(0, 30);
						String prefix = new StringBuffer().append(readString(0, 31)).append(" ").toString();
						travelOptionCount = 0;
						for (int location = 0; location < 6; location++) {
							if (currentLocation != location && locationsUnlocked[location] == 1) {
								travelOptionCount++;
							}
						}
						if (currentLocation == 5 && playerCharacter == 4) {
							linkParts = new String[travelOptionCount + 1];
							linkParts[travelOptionCount] = new StringBuffer().append(prefix).append(actionNames[14]).toString();
						} else {
							linkParts = new String[travelOptionCount];
						}
						travelOptionCount = 0;
						for (int location = 0; location < 6; location++) {
							if (currentLocation != location && locationsUnlocked[location] == 1) {
								linkParts[travelOptionCount++] = getLocationName(location);
							}
						}
						enterState();
						resetInput();
						return;
					}
					if (phase == 3) {
						headerText = null;
						linkParts = null;
						// Leaving travel marks the action finished, so the action state below can
						// close.
						actionFinished = true;
						exitState();
						return;
					}
					if (phase == 4) {
						enterState();
						return;
					}
					break;
				case 58:
					if (phase == 0) {
						if (index == stackTop) {
							int selection;
							if ((selection = handleSelectionKey(linkParts.length, index, KEY_UP, KEY_DOWN, -1)) == -1) {
								popState();
								return;
							}
							if (selection == 0) {
								// Yes from the pause menu resets progress and returns to the menu,
								// unless quitting.
								if (confirmFromPause) {
									savePending = true;
									if (!confirmQuit) {
										resetStack(1);
									}
								}
								if (confirmQuit) {
									skipNextPaint = true;
									// Clearing running ends the main loop.
									running = false;
									return;
								}
								if (confirmNewGame) {
									resetStack(40);
									return;
								}
								break;
							}
							if (selection == 1) {
								popState();
								if (screenStack[stackTop] == 1) {
									exiting = true;
									return;
								}
							}
						}
						break;
					}
					if (phase == 4) {
						needsRedraw = true;
						return;
					}
					if (phase == 1) {
						graphics.setClip(0, 0, 128, 128);
						graphics.setColor(0);
						graphics.fillRect(0, 0, 128, 128);
						drawMenuBox(13);
						drawButtons(0, 2, -1);
						return;
					}
					if (phase == 2) {
						if (confirmNewGame) {
							confirmQuestion = readString(0, 5);
						} else if (confirmQuit) {
							confirmQuestion = readString(0, 28);
						} else {
							confirmQuestion = readString(0, 29);
						}
						// The cursor defaults to option 1, so an accidental confirm picks the
						// second answer.
						menuCursor[index] = 1;
						needsRedraw = true;
						headerText = confirmQuestion;
						linkParts = confirmLabels;
						return;
					}
					if (phase == 3) {
						headerText = null;
						linkParts = null;
						confirmQuestion = null;
						confirmFromPause = false;
						confirmNewGame = false;
						confirmQuit = false;
						return;
					}
					break;
				case 64:
					runDifficultyMenu(phase, index);
					return;
				case 65:
					if (phase == 0) {
						dispatchEvent(index - 1, 0);
						// Phase 9 reads progress and rebuilds page 0 so item 0 reflects the save.
						// Phase 11 loads the "new" badge, and phase 12 pops.
						if (loadPhase == 9) {
							if (canAdvance || savePending) {
								saveOptions();
							}
							if (savePending) {
								saveGame();
							}
							if (menuPage == 0) {
								menuPage = 0;
								if (menuPage == 0) {
									boolean hasSave = hasSave();
									int count = 9;
									if (!hasSave) {
										count--;
									}
									if (!cheatsUnlocked) {
										count--;
									}
									menuItems = new byte[count];
									menuItemLabels = new String[count];
									int slot = 0;
									for (int item = 0; item < 9; item++) {
										if (item != 0 && item != 8 || item == 0 && hasSave || item == 8 && cheatsUnlocked) {
											menuItems[slot] = (byte) item;
											menuItemLabels[slot] = mainMenuLabels[item];
											slot++;
										}
									}
								} else {
									menuItems = new byte[4];
									menuItemLabels = new String[4];
									for (int item = 0; item < 4; item++) {
										menuItems[item] = (byte) item;
										if (modeUnlocked[item] == 1) {
											menuItemLabels[item] = modeNames[item];
										} else {
											menuItemLabels[item] = readString(0, 87);
										}
									}
								}
								menuCursor[stackTop] = 0;
								scrollTop = 0;
								needsRedraw = true;
							}
						}
						if (loadPhase == 11) {
							openPack(10, true);
							newBadge = createFromKey(6);
							closePack();
						}
						if (loadPhase == 12) {
							popState();
						}
						loadPhase++;
						return;
					}
					if (phase == 1) {
						drawLoadingBar(loadPhase, 12);
						return;
					}
					if (phase == 2) {
						showHint();
						loadPhase = 0;
						return;
					}
					if (phase == 3) {
						clearHint();
						resetInput();
						menuLoaded = true;
						exiting = true;
						// The menu sees menuLoaded set and plays its music on the next update.
						return;
					}
					break;
				case 66:
					runExtras(phase, index);
					return;
				case 68:
					if (phase == 0) {
						// While the screen is dark (phase 2) the state below is neither updated
						// nor painted.
						if (transitionState != 2) {
							dispatchEvent(index - 1, 0);
						}
						if (index == stackTop) {
							switch (transitionState) {
								case 0:
									if (transitionTimer >= 3) {
										setTransitionState(1);
									}
									break;
								case 1:
									if (transitionTimer >= 10) {
										setTransitionState(2);
									}
									break;
								case 2:
									if (transitionTimer == 1) {
										setGameTime(sleepUntil);
										finishAction();
										actionSprites[0].depth = nearestLayerDepth(unitX[0], 2 + unitY[0]) - 1;
										clearDrawList();
										layoutSlots();
									}
									setTransitionState(3);
									break;
								case 3:
									if (!fadeActive) {
										popState();
									}
									break;
								default:
									break;
							}
							tickFade();
							transitionTimer++;
							return;
						}
						break;
					}
					if (phase == 1) {
						if (transitionState != 2) {
							dispatchEvent(index - 1, 1);
						}
						if (index == stackTop) {
							drawFade(graphics);
							if (transitionState == 2) {
								drawArrowLabel(font, transitionTimer, 64, 64, 0, 1);
								return;
							}
						}
						break;
					}
					if (phase == 2) {
						enterState();
						resetInput();
						setTransitionState(0);
						// Activity 14 uses variant 2 for character 3 and 1 for the others; other
						// activities pass -1.
						int variant = -1;
						if (actionType == 14) {
							if (playerCharacter == 3) {
								variant = 2;
							} else {
								variant = 1;
							}
						}
						startAction(variant, actorSequences[actionType]);
						return;
					}
					if (phase == 3) {
						exitState();
						fadeActive = false;
						lastFrameTime = -1L;
						actionMessage = "";
						sleepPending = false;
						bedtimeWarned = false;
						// Waking starts a new day: gift and interaction counts are cleared,
						// progress is saved and stamina is set to 40.
						dayCount++;
						resetActivityUses();
						interactionCounts = new byte[7][6];
						saveGame();
						staminaLevel = 40;
						return;
					}
					if (phase == 4) {
						enterState();
						return;
					}
					break;
				case 69:
					if (phase == 0) {
						dispatchEvent(index - 1, 0);
						// The portrait loads on the second update, so the busy screen is drawn
						// once first.
						if (loadPhase == 1) {
							stopSound();
							openPack(8, false);
							ensureSlotLoaded(promptType);
							closePack();
							popState();
						}
						loadPhase++;
						return;
					}
					if (phase == 1) {
						drawStatusText();
						return;
					}
					if (phase == 2) {
						loadPhase = 0;
						return;
					}
					if (phase == 3) {
						portraitLoaded = true;
						resetInput();
						return;
					}
					break;
				case 70:
					if (phase == 0) {
						dispatchEvent(index - 1, 0);
						if (index == stackTop) {
							mascotSprite.advanceFrame();
							if ((keysPressed & 0x408020) != 0) {
								// Pops both this state and the objectives screen under it.
								popState();
								popState();
								return;
							}
						}
						break;
					}
					if (phase == 1) {
						graphics.setColor(16777215);
						graphics.fillRect(14, 34, 100, 16);
						graphics.setColor(545965);
						graphics.fillRect(14, 50, 100, 44);
						graphics.setColor(16777215);
						graphics.fillRect(14, 33, 100, 1);
						graphics.fillRect(14, 94, 100, 1);
						graphics.fillRect(13, 33, 1, 62);
						graphics.fillRect(114, 33, 1, 62);
						graphics.setColor(0);
						graphics.fillRect(115, 36, 2, 61);
						graphics.fillRect(16, 95, 100, 2);
						hud.drawText(graphics, readString(0, 63), 64, 42, 0, 3);
						mascotSprite.drawResource(graphics);
						drawButtons(-1, 2, 0);
						return;
					}
					if (phase == 2) {
						enterState();
						mascotSprite = create();
						mascotSprite.frames = actionSprites[0].frames;
						mascotSprite.colorIndex = actionSprites[0].colorIndex;
						mascotSprite.setSequence(27);
						mascotSprite.setOrigin(64, 91);
						resetInput();
						return;
					}
					if (phase == 3) {
						mascotSprite = null;
						// The chapter's objectives are emptied on exit, so this screen cannot
						// appear again for the chapter.
						eventTriggers[currentStage] = new int[0];
						exitState();
						return;
					}
					if (phase == 4) {
						enterState();
						// stackTop is lowered for a moment so the objectives screen below paints
						// as if it were on top, and then it is restored.
						stackTop--;
						dispatchEvent(index - 1, 1);
						stackTop++;
						return;
					}
					break;
				case 73:
					if (phase == 0) {
						if (index == stackTop) {
							int selection;
							if ((selection = handleSelectionKey(linkParts.length, index, KEY_UP, KEY_DOWN, -1)) == 0) {
								storyStart = 0;
								savePending = true;
								resetStack(41);
								return;
							}
							if (selection == 1) {
								savePending = true;
								resetStack(1);
								return;
							}
						}
						break;
					}
					if (phase == 1) {
						if (index == stackTop) {
							graphics.setColor(0);
							graphics.fillRect(0, 0, 128, 128);
							drawMenuBox(13);
							drawButtons(-1, 2, -1);
							return;
						}
						break;
					}
					if (phase == 2) {
						menuCursor[index] = 0;
						headerText = readString(0, 65);
						linkParts = confirmLabels;
						enterState();
						resetInput();
						return;
					}
					if (phase == 3) {
						headerText = null;
						linkParts = null;
						exitState();
						return;
					}
					if (phase == 4) {
						enterState();
						return;
					}
					break;
				case 74:
					if (phase == 0) {
						dispatchEvent(index - 1, 0);
						if (index == stackTop && (keysPressed & 0x400020) != 0) {
							playSound(2, false);
							replaceTop(1);
							// The title goes to the menu with its loader (65) on top, so menu
							// assets are ready before the menu runs.
							pushState(65);
							return;
						}
						break;
					}
					if (phase == 1) {
						if (index == stackTop) {
							graphics.setColor(2162688);
							graphics.fillRect(0, 0, 128, 54);
							graphics.setColor(16737536);
							graphics.fillRect(0, 74, 128, 54);
							loadingScreen.setOrigin(64, 64);
							loadingScreen.drawResource(graphics);
							if ((blinkCounter & 0xf) < 8) {
								font.drawText(graphics, readString(0, 6), 64, 96, 0, 1);
								return;
							}
						}
						break;
					}
					if (phase == 2) {
						playSound(0, true);
						return;
					}
					if (phase == 3) {
						return;
					}
					break;
				case 75:
					if (phase == 0) {
						dispatchEvent(index - 1, 0);
						if (index == stackTop) {
							int selection;
							if ((selection = handleSelectionKey(linkParts.length, index, KEY_UP, KEY_DOWN, -1)) == 0) {
								switch (gameMode) {
									case 0:
										resetLaneGame();
										break;
									case 1:
										resetCatchGame();
										break;
									case 2:
										resetGame();
										break;
									case 3:
										resetRound();
										break;
									default:
										break;
								}
								popState();
								// Finishing a mode plays sound 6 unless minigame 23 is now on top.
								if (screenStack[stackTop] != 23) {
									playSound(6, true);
									return;
								}
								break;
							}
							if (selection == 1) {
								resetStack(1);
								exiting = true;
								return;
							}
						}
						break;
					}
					if (phase == 1) {
						headerDirty = true;
						dispatchEvent(index - 1, 1);
						drawMenuBox(13);
						drawButtons(-1, 2, 0);
						return;
					}
					if (phase == 2) {
						menuCursor[index] = 0;
						headerText = readString(0, 76);
						linkParts = confirmLabels;
						resetInput();
						return;
					}
					if (phase == 3) {
						headerText = null;
						linkParts = null;
					}
					break;
				case 76:
					loadExtras(phase, index);
					return;
				case 77:
					runTips(phase, index);
					return;
				default:
					break;
			}
			return;
		}
	}

	private static void saveGame() {
		// This is cleared even when a battle skips the save.
		savePending = false;
		if(noticeTimer == -1) {
		try {
			ByteArrayOutputStream bs = new ByteArrayOutputStream(4096);
			DataOutputStream out = new DataOutputStream(bs);
			
			out.writeByte(playerCharacter);
			
			// an active timed slot stores its task start time instead of the current time
			if(eventResult != -1 && eventStep == 7) {
				if ((activeMask & (1 << eventResult)) != 0) {
					out.writeInt(taskStartTime);
				} else {
					out.writeInt(gameTime);
				}
			} else {
				out.writeInt(gameTime);
			}
			
			out.writeByte(currentLocation);
			writeShortArray(out, skillLevels);
			
			out.writeShort(gold);
			out.write(friendship);
			
			out.write(activityUses);
			
			for (int x = 0; x < lastVisitTimes.length; x++) {
				out.writeInt(lastVisitTimes[x]);
			}			
			
			for (int x = 0; x < 7; x++) {
				for (int y = 0; y < 6; y++) {
					out.write(interactionCounts[x][y]);
				}
			}
			
			out.write(unlockData);
			
			out.writeInt(activeMask);
			
			out.writeByte(eventState);
			out.writeByte(eventResult);
			
			byte status = eventStep;
			// A pending slot in state 7 whose bit is set in activeMask is stored as state 2. The
			// in-memory slotState stays 7.
			if (eventIndex >= 0 && status == 7) {
				if ((activeMask & (1 << eventIndex)) != 0) {
					status = 2;
				}
			}
			out.writeByte(eventIndex);
			out.writeByte(status);
			
			
			out.writeInt(eventTime);
			out.writeInt(noticeTime);
			out.writeInt(reputation);
			
			out.writeByte(currentStage);
			for (int x = 0; x < fired.length; x++) {
				out.writeBoolean(fired[x]);
			}
			out.writeBoolean(stageCleared);
			out.writeBoolean(allDone);
			
			out.writeInt(deadlineTime);
			out.writeBoolean(actionPending);
			out.write(locationsUnlocked);
			out.writeBoolean(bonusFlag);
			out.writeInt(actionDeadline);
			out.writeInt(bedTime);
			out.writeBoolean(sleeping);
			out.writeBoolean(bedtimeWarned);
			out.writeInt(dayCount);
			out.write(bonusFlags);			
			
			byte [] saveData = bs.toByteArray();
			
			// The store holds one record: id 1 is created on the first save and overwritten after
			// that.
			RecordStore rsa = RecordStore.openRecordStore("TheOC", true);  
			if (rsa.getNumRecords() == 0) {
				rsa.addRecord(saveData, 0, saveData.length);
			} else {
				rsa.setRecord(1, saveData, 0, saveData.length);
			}
			rsa.closeRecordStore();
		} catch(Exception ignore) {  }
		}  
	}
	
	private static void saveOptions() {
		try {
			ByteArrayOutputStream bs = new ByteArrayOutputStream(32);
			DataOutputStream out = new DataOutputStream(bs);
			out.writeBoolean(soundEnabled);
			out.writeInt(lastReminderTime);
			out.write(modeUnlocked);			
			out.writeBoolean(extrasVisited);
			byte [] saveData = bs.toByteArray();		
			RecordStore rsa = RecordStore.openRecordStore("TheOCOptions", true);
			if (rsa.getNumRecords() == 0) {
				rsa.addRecord(saveData, 0, saveData.length);
			} else {
				rsa.setRecord(1, saveData, 0, saveData.length);
			}
			rsa.closeRecordStore();
		} catch(Exception ignore) {  }		
	}

	private static void writeShortArray(DataOutputStream out, short[] array) throws Exception {
		for (int x = 0; x < array.length; x++) {
			out.writeShort(array[x]);
		}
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
        if (tipText == null) {
            pickRandomTip();
        }
        needsRedraw = false;
    }

    private static void showHint() {
        // Screen 40 always shows the fixed message. Other screens show the current tip, and only
        // while hintShown is false.
        if (screenStack[stackTop] == 40) {
            statusText = readString(0, MSG_TEXT);
        } else if (!hintShown) {

            statusText = tipText;
        }

        if (!hintShown) {

            // Dropping tipText makes drawLoadingBar pick another tip.
            tipText = null;
        }

        needsRedraw = true;
    }

    private static void clearHint() {
        statusText = null;
    }

    private static void pickRandomTip() {
        tipText = readString(6, 0 + nextRandom(0, 51));
    }

    /**
     * With phase 0, each call runs one loading step chosen by bootStep and then advances it.
     * Steps with no case (0, 4, 12, 17) only advance it.
     */
    private static void runBootLoader(int phase, int level) {
        if (phase == 0) {
            switch (bootStep) {
                case 1:
                    openPack(1, true);

                    activeCanvas = createFromKey(0);
                    activeCanvas.cursorX = 64;
                    activeCanvas.cursorY = 64;
                    activeCanvas.setSequence(0);
                    activeCanvas.advanceFrame();
                    if (offscreenImage == null) {
                        offscreenImage = Image.createImage(128, 128);
                        offscreenGraphics = offscreenImage.getGraphics(); // offscreen buffer
                    }
                    break;
                case 2: {
                    // Fonts are built here, so font is non-null from bootStep 3 on; the bootStep <= 6
                    // drawing branch still checks for null.
                    charMap = readChunk(1);
                    Object[] obj;
                    parseResource(obj = createDefaultArray(), 2, false, 7, null);

                    font = createFont(1, 8, 1, 2, obj);
                    hud = createFont(0, 8, 1, 2, obj);
                    fontAlt = createFont(2, 7, 1, 2, obj);
                    parseResource(obj = createDefaultArray(), 3, false, 3, null);
                    fontSmall = createFont(1, 5, 1, 2, obj);
                    bigFont = createFont(0, 5, 1, 2, obj);
                    setTextBank(0, readChunk(4), readChunk(5));
                    break;
                }
                case 3: {
                    int index = 0;
                    openPack(21, true);
                    setTextBank(1, readChunk(index++), readChunk(7));
                    setTextBank(3, readChunk(index++), readChunk(8));
                    setTextBank(4, readChunk(index++), readChunk(9));
                    setTextBank(6, readChunk(index++), readChunk(10));
                    setTextBank(2, readChunk(index++), readChunk(11));
                    setTextBank(5, readChunk(index++), readChunk(12));
                    setTextBank(7, readChunk(index++), readChunk(13));
                    break;
                }
                case 5:
                    arrowSprite = createFromKey(14);
                    break;
                case 6:
                    loadingScreen = createFromKey(15);
                    closePack();
                    break;
                case 7:
                    travelOptionCount = 0;
                    soundEnabled = true;
                    extrasVisited = false;
                    for (int slot = 0; slot < 4; slot++) {
                        modeUnlocked[slot] = 0;
                    }
                    loadOptions();
                    break;
                case 8:
                    openPack(22, true);
                    break;
                case 9: {
                    activityUses = new byte[23];
                    byte[] data = readChunk(0);
                    // The first byte of the chunk is skipped. Each of the 23 action records is
                    // then 12 bytes (2+2+4+2+2), so 277 bytes are read in all.
                    int offset = 0;
                    offset++;
                    durations = new short[23];
                    baseStats = new short[23];
                    actionStatTable = new byte[23][4];
                    actionSpots = new short[23][2];

                    for (int action = 0; action < 23; action++) {
                        durations[action] = (short) readU16(data, offset);
                        offset += 2;
                        baseStats[action] = (short) readU16(data, offset);
                        offset += 2;

                        for (int param = 0; param < 4; param++) {
                            actionStatTable[action][param] = (byte) readU8(data, offset++);
                        }

                        actionSpots[action][0] = (short) readU16(data, offset);
                        offset += 2;
                        actionSpots[action][1] = (short) (readU16(data, offset) + 0);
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
                    interactionPrices = readBytes(data, position);
                    baseValues = readBytes(data, position);
                    favoredSkills = readBytes(data, position);
                    actorSequences = readBytes(data, position);
                    actionSequences = readBytes(data, position);
                    actionExtras = readBytes(data, position);
                    int offset = position[0];

                    startSkills = new byte[4][];
                    for (int row = 0; row < 4; row++) {
                        startSkills[row] = new byte[4];
                        for (int col = 0; col < 4; col++) {
                            startSkills[row][col] = data[offset++];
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

                    interactionAnimations = new byte[6];
                    for (int k = 0; k < 6; k++) {
                        interactionAnimations[k] = data[offset++];
                    }

                    targetAnimations = new byte[6];
                    for (int k = 0; k < 6; k++) {
                        targetAnimations[k] = data[offset++];
                    }

                    unitResourceIds = new int[7];
                    for (int k = 0; k < 7; k++) {
                        unitResourceIds[k] = readU32(data, offset);
                        offset += 4;
                    }

                    unitPackIds = new byte[7];

                    for (int k = 0; k < 7; k++) {
                        unitPackIds[k] = (byte) readU8(data, offset++);
                    }

                    levelChunkIds = new byte[6];

                    for (int k = 0; k < 6; k++) {
                        levelChunkIds[k] = (byte) readU8(data, offset++);
                    }

                    // offset is written back before readBytes and read again after it. Skipping
                    // either step would read the next field from the wrong place.
                    position[0] = offset;

                    layerCodes = readBytes(data, position);
                    layerFlags = readBytes(data, position);
                    offset = position[0];

                    homeLocations = new byte[4];
                    for (int k = 0; k < 4; k++) {
                        homeLocations[k] = (byte) readU8(data, offset++);
                    }

                    bedTags = new int[4];
                    for (int k = 0; k < 4; k++) {
                        bedTags[k] = readU32(data, offset);
                        offset += 4;
                    }

                    levelThresholds = new int[6];
                    for (int k = 0; k < 6; k++) {
                        levelThresholds[k] = readU32(data, offset);
                        offset += 4;
                    }

                    startFriendship = new byte[4][6];
                    for (int row = 0; row < 4; row++) {
                        for (int col = 0; col < 6; col++) {
                            startFriendship[row][col] = (byte) readU8(data, offset++);
                        }
                    }

                    unitPalettes = new byte[6];
                    for (int k = 0; k < 6; k++) {
                        unitPalettes[k] = (byte) readU8(data, offset++);
                    }

                    portraitIds = new byte[9];
                    // Entry 0 of portraitIds is never read from data and stays 0.
                    for (int k = 1; k < 9; k++) {
                        portraitIds[k] = (byte) readU8(data, offset++);
                    }

                    locationNames = new String[6];
                    for (int k = 0; k < 6; k++) {
                        locationNames[k] = readString(2, k);
                    }

                    position[0] = 0;

                    actionNames = readStrings(5, position, 23);

                    interactionNames = readStrings(5, position, 6);

                    dayNames = readStrings(5, position, 7);

                    mainMenuLabels = readStrings(5, position, 9);

                    // String table 5 is read at fixed starting points 44 and 63, not only in
                    // sequence.
                    position[0] = 44;

                    pauseItemLabels = readStrings(5, position, 19);

                    position[0] = 63;

                    statNames = readStrings(5, position, 4);
                    modeNames = readStrings(5, position, 4);
                    difficultyNames = readStrings(5, position, 3);
                    locationPrefixes = readStrings(5, position, 6);
                    chunkData[3] = null;

                    clearTextBank(2);
                    clearTextBank(5);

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
                    courseCount = (short) (((data[offset++] & 0xff) << 8) + (data[offset++] & 0xff));
                    courseRoutes = new byte[courseCount][23];
                    courseTimes = new int[courseCount][6];

                    // Each record is 23 raw bytes followed by six big-endian 32-bit times, 47
                    // bytes in all. Two records take 2 + 94 = 96 bytes.
                    for (int record = 0; record < courseCount; record++) {
                        System.arraycopy(data, offset, courseRoutes[record], 0, 23);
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
                    pickRandomTip();
                    break;
                case 14: {
                    for (int k = 0; k < 9; k++)
                        characterNames[k] = readString(1, k);

                    clearTextBank(1);

                    byte[] data = readChunk(1);
                    int offset = 0;

                    // Each of the 7 units takes 5 bytes: a flag byte (0 sets unit flag 16)
                    // followed by 4 parameter bytes. The unit arrays must already be allocated.
                    for (int unit = 0; unit < 7; unit++) {
                        unitSpeeds[unit] = 1;
                        unitTimers[unit] = -1;
                        linkedUnit[unit] = -1;
                        slotFlags[unit] = false;
                        pendingSequences[unit] = -1;
                        slotTargets[unit] = -1;
                        slotCourses[unit] = -1;
                        savedSequence[unit] = -1;
                        unitStateSaved[unit] = false;
                        setFlag(unit, 16, data[offset] == 0);

                        offset++;

                        unitParams[unit] = new byte[4];
                        System.arraycopy(data, offset, unitParams[unit], 0, 4);

                        offset += unitParams[unit].length;
                        switchState(unit, 2);
                    }

                    chunkData[1] = null;
                    break;
                }
                case 15:
                    openPack(10, true);
                    statIcons = createFromKey(1);
                    break;
                default:
                    switch (bootStep) {
                        case 16:
                            characterIcons = createFromKey(4);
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
                            closePack();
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

            // bootStep stops at 22, so that last step runs again on each later call.
            if (bootStep != 22)
                bootStep++;
            // Runs after every step so that memory freed by released chunks is reclaimed before
            // the next load.
            System.gc();
            return;
        } else {
            if (phase == 1) {
                graphics.setColor(0xFF000000);
                graphics.fillRect(0, 0, 128, 128);
                if (bootStep <= 6) {
                    if (activeCanvas != null) {
                        activeCanvas.drawResource(graphics);
                    }

                    if (font != null)
                        drawArrowLabel(font, bootStep, 64, 118, 0, 1);
                } else if (bootStep <= 18) {

                    font.drawTextBounded(graphics, readString(3, 16), 64, 64, 108, 108, 12, 3);
                } else if (bootStep <= 22) {
                    font.drawTextBounded(graphics, readString(3, 17), 64, 64, 108, 108, 12, 3);
                }
            } else if (phase == 2) {

                // Restarts loading. Step 0 has no case and only moves bootStep to 1.
                bootStep = 0;
            } else if (phase == 3) {

            } else if (phase == 4) {
                if (resumePending) {
                    // Event 1 is sent to the given level.
                    dispatchEvent(level, 1);
                }
            }
        }
    }

    // While any flag is active, steps the selection until the current menu entry is an active one.
    private static int resolveMove(boolean fromInput, int move, int level) {
        int hasActive = 0;
        for (int i = 0; i < 4; i++) {
            if (modeUnlocked[i] == 1) {
                hasActive = 1;
                break;
            }
        }

        // With no active flag, a pressed key cancels the move unless soft keys are allowed and bit
        // 0x400 is held.
        if (fromInput) {
            if (hasActive == 0) {
                if (keysPressed != 0) {
                    if (!cheatsUnlocked || (keysPressed & 0x400) == 0) {
                        move = -1;
                    }
                }
            } else if (move == -2) {
                int saveKeyState = keysPressed;
                // If none of the bits in 0x3c0154 is held, the bits of 0x300140 (which include
                // KEY_DOWN) are added so the step has a direction. keysPressed is restored
                // afterwards.
                if ((keysPressed & 0x3c0154) == 0) {
                    keysPressed = keysPressed | 0x300140;
                }
                // This loop ends only if some entry reached through menuCursor has an active
                // flag. Otherwise it never stops.
                while (modeUnlocked[menuCursor[level]] != 1) {
                    handleSelectionKey(menuItems.length, level, KEY_UP, KEY_DOWN, 8);
                }
                keysPressed = saveKeyState;
            }
        } else if (hasActive != 0) {
            int saveKeyState = keysPressed;
            // Here the forced key state replaces whatever is held, so the step always goes the
            // same way.
            keysPressed = 0x300140;
            while (modeUnlocked[menuCursor[level]] != 1) {
                handleSelectionKey(menuItems.length, level, KEY_UP, KEY_DOWN, 8);
            }
            keysPressed = saveKeyState;
        }
        return move;
    }

    /**
     * Replaces counters with a fresh zero-filled array of 23 entries.
     */
    private static void resetActivityUses() {
        activityUses = new byte[23];
    }

    private static void runTips(int state, int level) {
        if (state == 0) {

            // The screen below is updated first, so it keeps running while this one is on top.
            dispatchEvent(level - 1, 0);
            // Only the topmost screen reads keys. pageIndex is kept in 0..51, the range of messages
            // in string table 6.
            if (level == stackTop) {
                if ((keysPressed & KEY_UP) != 0) {
                    if (pageIndex > 0) {
                        pageIndex--;
                        needsRedraw = true;
                    }
                } else if ((keysPressed & KEY_DOWN) != 0) {
                    if (pageIndex < 51) {
                        pageIndex++;
                        needsRedraw = true;
                    }
                } else if ((keysPressed & KEY_CANCEL) != 0) {
                    exiting = true;
                    popState();
                }
            }
        } else if (state == 1) {

            statusText = readString(6, 0 + pageIndex);
            // The loading screen is drawn into the offscreen image by swapping graphics for a
            // moment. It must be put back before the image is drawn to the real target.
            Graphics temp = graphics;
            graphics = offscreenGraphics;
            graphics.setClip(0, 0, 128, 128);
            drawLoadingBar(1, 1);
            graphics = temp;
            // Each arrow is drawn only when there are more messages in its direction. Its flag is
            // cleared again so the shared arrow sprite is left unchanged.
            if (pageIndex > 0) {
                arrowSprite.setSequence(5);
                arrowSprite.setOrigin(77, 28);
                arrowSprite.setFlag(CLIP, true);
                arrowSprite.drawResource(offscreenGraphics);
                arrowSprite.setFlag(CLIP, false);
            }

            if (pageIndex < 51) {
                arrowSprite.setSequence(5);
                arrowSprite.setOrigin(77, 107);
                arrowSprite.setFlag(7, true);
                arrowSprite.drawResource(offscreenGraphics);
                arrowSprite.setFlag(7, false);
            }

            graphics.setClip(0, 0, 128, 128);
            graphics.drawImage(offscreenImage, 0, 0, 20);
            drawButtons(0, -1, 0);
        } else if (state == 2) {

            pageIndex = 0;
            needsRedraw = true;
        }
    }

    private static void enterState() {
        overlayShown = true;
        setAllSlots(true);
        hudHidden = true;
        alertShown = true;
    }

    /**
     * Reads the level below, so stackTop must be at least 1. Slots are kept set when that
     * screen is 25.
     */
    private static void exitState() {
        overlayShown = false;

        if (screenStack[stackTop - 1] != 25) {
            setAllSlots(false);
        }

        hudHidden = false;
        alertShown = false;
    }

    private static void loadRecord(int actionIndex) {
        currentRecord = actionTable[actionIndex];
        actionType = currentRecord[0];

        if (currentRecord[1] == 1) {

            actionCanvas = itemSprites[currentRecord[2]];
        }

        boolean unitBusy = false;

        if (actionType == 0) {
            activeUnit = currentRecord[2];
            // A unit action whose unit already has a task skips the time checks.
            unitBusy = slotTargets[activeUnit] >= 0;
        }
        if (!unitBusy && durations[actionType] > 0) {
            int endTime = gameTime + durations[actionType];
            if (eventState == 1 && eventStep >= 2 && eventStep < 5 && endTime >= eventTime) {
                eventPending = true;
                pendingEventId = 183;
            }
            int currentHour = hourOfDay;
            // clock counts minutes, 1440 per day. For example, an end time of 1390 gives hour 23,
            // so an action started between 9 and 22 o'clock that ends at night raises event 192.
            int endHour = (endTime % 1440) / 60;
            // When both checks fire, this one runs last, so 192 replaces 183.
            if (currentHour < 23 && currentHour > 8 && (endHour >= 23 || endHour < 8)) {
                eventPending = true;
                pendingEventId = 192;
            }
        }
    }

    private static boolean startCurrentAction() {
        return startAction(actionSequences[actionType], actorSequences[actionType]);
    }

    private static boolean startAction(int itemSeq, int animSeq) {
        // The action starts only when actionTimer is exactly 80. Every call lowers the count, so
        // later calls return false until it is reset.
        if (actionTimer == 80) {
            if (itemSeq != -1) {
                if (actionType == 13) {
                    itemSeq = itemSeq + playerCharacter - 1;
                }

                actionCanvas.setSequence(itemSeq);
                // The item's earlier state of flag 0x80000 is saved before the flag is forced on.
                savedItemFlag = actionCanvas.hasFlag(0x80000);
                actionCanvas.setFlag(524288, true);
                exitFlag = true;
            }
            // The unit's position is saved before an actionSpots entry may move it.
            prevUnitX = unitX[0];
            prevUnitY = unitY[0];

            // An actionSpots pair of (0, 0) means the actor stays where it is.
            if (actionSpots[actionType][0] == 0 && actionSpots[actionType][1] == 0) {
                actionSprites[0].setOrigin(unitX[0], unitY[0]);
            } else {
                unitX[0] = actionSpots[actionType][0];
                unitY[0] = actionSpots[actionType][1];
                actionSprites[0].setOrigin(unitX[0], unitY[0]);
                // The depth comes from the layer two pixels below the new position, minus one, so
                // the actor sorts just in front of that layer.
                actionSprites[0].depth = nearestLayerDepth(unitX[0], 2 + unitY[0]) - 1;
                clearDrawList();
                layoutSlots();
            }

            if (animSeq >= 0)
                actionSprites[0].setSequence(animSeq);
            actionTick = gameTime + durations[actionType];
            actionTimer--;

            if (animSeq == 0) {
                actionSprites[0].setFlag(0x10000, true);
            } else {
                actionSprites[0].setFlag(0x10000, false);
            }

            if (actionType == 14 || actionType == 15) {
                // 480 minutes is 8:00. When the current hour is past 8, the wake time is set for
                // the following day.
                if (hourOfDay > 8) {
                    sleepUntil = toAbsoluteMinutes(1, 480);
                } else {
                    sleepUntil = toAbsoluteMinutes(0, 480);
                }
                bedTime = gameTime;
            }

            return true;
        }
        actionTimer--;
        return false;
    }


    private static void finishAction()
    {
        actionFinished = true;
        byte sequence;
        // The action sequence is left unchanged on screen 27 or when the table entry is -1.
        if (screenStack[stackTop] != 27)
            if ((sequence = actionSequences[actionType]) != -1)
            {
                actionCanvas.setSequence(sequence);
                actionCanvas.setFlag(0x80000, savedItemFlag);
            }

        actionSprites[0].setFlag(0x10000, false);
        actionSprites[0].setFlag(FLIPPED_H, false);
        // The first sprite returns to the start position with its velocity cleared before the
        // action begins.
        unitX[0] = prevUnitX;
        unitY[0] = prevUnitY;
        actionSprites[0].setSequence(3);
        clearVelocity(0);
        actionStarted = true;
        finished = false;
        exitFlag = false;
        actionMessage = " ";
        actionStats = new byte[4];
        for (int index = 0; index < 4; index++)
            actionStats[index] = scaleStat(index, actionStatTable[actionType][index], activityUses[actionType], actionType);

        power = (short)getBaseStat(actionType);
        if (actionType == 12)
        {
            actionBonus = new byte[7];
            byte slot = currentRecord[2];
            // The bonus shrinks with repeats but never reaches zero: counts 0 or 1 give 5, 2 gives
            // 2, and 3 or more give 1.
            actionBonus[slot] = shiftValue(5, activityUses[actionType]);
        } else
            actionBonus = null;

        // The count rises only after the stats above are scaled, so the first two uses of an
        // action type are unscaled and the third is halved once.
        activityUses[actionType]++;
        if (eventTable != null)
        {
            // Marks each unfired entry whose first byte is 1 and whose second byte matches the
            // action type, with 18 and 19 matching each other; types 0 and 9 only count when
            // minigameWon is set. fired must be at least as long as the event group.
            for (int index = 0; index < eventTable[currentStage].length; index++)
                if (!fired[index] && eventTable[currentStage][index][0] == 1 && (eventTable[currentStage][index][1] == actionType || (eventTable[currentStage][index][1] == 18 || eventTable[currentStage][index][1] == 19) && (actionType == 18 || actionType == 19)) && (actionType == 9 && minigameWon || actionType == 0 && minigameWon || actionType != 9 && actionType != 0))
                    markLevelDone(index);

        }
    }

    // Halves the value once per repeat beyond the first, never letting a non-zero value reach zero.
    private static byte scaleStat(int code, int value, int shift, int id)
    {
        int result = value;
        if (id == 20 && code == 1)
            result += skillLevels[2] / 20;
        // The two adjacency bytes for an offset sit side by side at playerCharacter*2 and
        // playerCharacter*2+1; a matching code adds 1 before halving.
        if (value != 0 && (favoredSkills[(playerCharacter << 1) + 0] == code || favoredSkills[(playerCharacter << 1) + 1] == code))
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
            if ((extra = -(unlockData[unit] >> 1)) == 0)
                extra = 1;
            result += extra;
        }
        // Kind 3 is never halved: it yields 12 or -1 only while its level value is 0 and not
        // locked, otherwise 0.
        if (kind == 3)
            if (interactionCounts[unit][kind] == 0 && !locked)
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
            for (int step = 0; step < interactionCounts[unit][kind] - 1; step++)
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
        int clamped = Math.min(Math.max(sum = friendship[index] + amount, -99), maxLevel(index));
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
            // Reads the entry just before playerCharacter, so playerCharacter must be at least 1;
            // condition 1 holds when that unit is not the active one, 2 when it is, and any other
            // value always holds.
            if (activeUnit == byteBuffer[playerCharacter - 1])
                return false;
            break;

        case 2:
            if (activeUnit != byteBuffer[playerCharacter - 1])
                return false;
            break;

        default:
            break;
        }
        return true;
    }

    private static boolean isOptionLocked(int kind)
    {
        // Returns true when gold is below the kind's entry in interactionPrices, before any per-kind test.
        if (gold < interactionPrices[kind])
            return true;
        switch (kind)
        {
        case 1:
        case 2:
            if (friendship[activeUnit] < 45)
                return true;
            break;

        case 5:
            if (unlockData[activeUnit] >= 0)
                return true;
            break;

        default:
            break;
        }
        return false;
    }

    private static void updateFacing()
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
        actionSprites[first].setFlag(FLIPPED_H, false);
        actionSprites[second].setFlag(FLIPPED_H, true);
    }

    private static void setMenuType(int type)
    {
        menuType = type;
        menuCursor[stackTop] = 0;
        int needsLabels = 0;
        previousScreenSpecial = false;
        switch (menuType)
        {
        case 0:
            if (bonusMode)
            {
                if (storyStart == -1)
                    menuItems = (new byte[] {
                        0, 8, 4, 5, 6, 7
                    });
                else
                    menuItems = (new byte[] {
                        0, 4, 5, 6, 7
                    });
            } else
            if (cheatsUnlocked)
                menuItems = (new byte[] {
                    0, 1, 2, 3, 4, 5, 9, 6, 7
                });
            else
                menuItems = (new byte[] {
                    0, 1, 2, 3, 4, 5, 6, 7
                });
            // Reads the screen below the current one, so stackTop must be at least 1 here.
            previousScreenSpecial = screenStack[stackTop - 1] == 25 || screenStack[stackTop - 1] == 26 || screenStack[stackTop - 1] == 51 && nextScene == 182;
            needsLabels = 1;
            break;

        case 1:
        {
            // Five slots assume playerCharacter lies in 1..6, so exactly one of the six options is
            // skipped.
            menuItems = new byte[5];
            menuItemLabels = new String[5];
            int count = 0;
            for (int option = 1; option <= 6; option++)
                if (option != playerCharacter)
                {
                    menuItems[count] = (byte)option;
                    menuItemLabels[count] = characterNames[option];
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
                if (option != 0 && option != playerCharacter && findReachableSide(option) != -1)
                    count++;

            menuItems = new byte[count];
            menuItemLabels = new String[count];
            int index = 0;
            for (int option = 1; option < 7; option++)
                if (option != 0 && option != playerCharacter && findReachableSide(option) != -1)
                {
                    menuItems[index] = (byte)option;
                    menuItemLabels[index] = characterNames[option];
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
            menuItemLabels = new String[12];
            for (int index = 0; index < 12; index++)
            {
                menuItems[index] = (byte)index;
                // Twelve entries are four groups of three; index 7 gives group 2, item 1.
                int group = index / 3;
                int item = index % 3;
                menuItemLabels[index] = new StringBuffer().append(modeNames[group]).append(" (").append(difficultyNames[item]).append(")").toString();
            }

            break;

        case 5:
            menuItems = new byte[4];
            menuItemLabels = new String[4];
            for (int index = 0; index < 4; index++)
            {
                menuItems[index] = (byte)index;
                menuItemLabels[index] = statNames[index];
            }

            break;

        default:
            break;
        }
        // Types 0 and 3 take labels from pauseItemLabels indexed by item code; the other types built
        // their own labels above.
        if (needsLabels != 0)
        {
            menuItemLabels = new String[menuItems.length];
            for (int index = 0; index < menuItems.length; index++)
                menuItemLabels[index] = pauseItemLabels[menuItems[index]];

        }
    }

    private static void playPendingSound()
    {
        // At most one sound per call; when both are pending, sound 7 waits for the next call.
        if (pendingWinSound)
        {
            playSound(3, true);
            pendingWinSound = false;
            return;
        }
        if (pendingLoseSound)
        {
            playSound(7, true);
            pendingLoseSound = false;
        }
    }

    private static void loadPortrait(int kind, int level)
    {
        if (kind == 0)
        {
            dispatchEvent(level - 1, 0);
            // pageLoadStep counts completions on the current level: step 2 loads chunk 8, step 3
            // ensures the active page, step 4 releases, selects and pops; step 1 does nothing.
            if (level == stackTop)
            {
                pageLoadStep++;
                if (pageLoadStep == 2)
                    openPack(8, false);
                else
                if (pageLoadStep == 3)
                    ensureSlotLoaded(activePage);
                else
                if (pageLoadStep == 4)
                {
                    closePack();
                    selectPage();
                    popState();
                }
            }
        } else
        if (kind == 1)
        {
            dispatchEvent(level - 1, 1);
            if (level == stackTop)
            {
                drawStatusText();
                return;
            }
        } else
        if (kind == 2)
        {
            // Kind 2 restarts the step count, and kind 3 blocks events until kind 2 arrives.
            pageLoadStep = 0;
            busy = false;
            overlayShown = true;
            setAllSlots(true);
        } else
        if (kind == 3)
        {
            busy = true;
            overlayShown = false;
            setAllSlots(false);
            resetInput();
        }
    }

    private static void addSelected(int value)
    {
        int found = 0;
        for (int index = 0; index < selectedCount; index++)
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


    // Screen handler: phase 0 updates, 1 draws, 2 enters, 3 leaves, 4 resumes
    private static void runGameScreen(int phase, int screen)
    {
        if (phase == 0)
        {
            dispatchEvent(screen - 1, 0);
            if (sceneReady)
            {
                // Deliver the item waiting at the slot the player arrived at
                if (!arrivalHandled && screenStack[stackTop] == 9 && !interruptPending)
                {
                    arrivalHandled = true;
                    int itemValue = locationScenes[targetLocation];
                    locationScenes[targetLocation] = 0;
                    // The slot was already cleared above, so the item is consumed even when
                    // nothing is delivered. Values 0, negatives and 188 start no event.
                    if (itemValue != 0 && itemValue >= 0 && itemValue != 188)
                    {
                        actionSprites[0].setSequence(3);
                        nextScene = itemValue;
                        pushState(51);
                    }
                }

                layoutSlots();
            }

            // Animation advances for every sprite in the list on each update, even when this
            // screen is not current.
            for (GameCanvas canvas = drawListHead; canvas != null; canvas = canvas.next)
                canvas.advanceFrame();

            // The game logic below runs only when screen equals stackTop.
            if (screen == stackTop)
            {
                if (!sceneReady)
                {
                    pushState(10);
                    return;
                }

                if (gameMode >= 0)
                {
                    autoPlay = true;
                    menuResult = gameMode;
                }

                if (autoPlay)
                {
                    showMenuResult();
                    return;
                }

                // Debug shortcuts: advance the clock or add money
                if (cheatsUnlocked)
                {
                    if ((heldKeys & 0x400) != 0)
                        setGameTime(gameTime + 60);
                    else if ((heldKeys & 0x800) != 0)
                        setMoney(gold + 25);
                }

                // The bedtime route ends only once the player stands on their own class slot.
                if (sleepPending && sceneReady && currentLocation == homeLocations[playerCharacter - 1])
                {
                    finishRoute();

                    if (playerCharacter == 4)
                        addAction(15, -1, 0);
                    else {
                        addAction(14, 1, findLayerByTag(bedTags[playerCharacter - 1]));
                    }

                    setState(0, 3);
                    return;
                }

                // Complete the current level once its event has been triggered
                if ((eventActive && nextScene == stageValues[currentStage] || levelActions[currentStage] == 2) && stageCleared)
                {
                    // wasAllDone is captured before the unlocks, so visit times are reset
                    // only on the transition from not all done to all done, not on every later
                    // level.
                    boolean wasAllDone = allTasksDone();
                    for (int i = 0; i < levelUnlocks[currentStage].length; i++)
                        locationsUnlocked[levelUnlocks[currentStage][i]] = 1;

                    if (!wasAllDone && allTasksDone())
                        for (int unit = 0; unit < 7; unit++)
                            lastVisitTimes[unit] = gameTime;

                    if (levelActions[currentStage] == 2)
                        changedFlag = true;

                    // Reaching level 2 marks event row 0 as fired. Past the last level, allDone
                    // stops further level triggers.
                    if (currentStage + 1 < levelCount)
                    {
                        selectLevel(currentStage + 1);

                        if (currentStage == 2)
                            fired[0] = true;
                    }
                    else
                        allDone = true;

                    stageCleared = false;
                }

                // Schedule a random course when none is running
                if (eventState == 0 && allTasksDone() && dayCount > 0 && (allLevelsDone() || stagePairs[currentStage].length == 0))
                {
                    int counter = 0;
                    byte courseIndex = (byte) nextRandom(0, courseCount - 1);

                    // Linear probe from a random start, wrapping around. A record qualifies when
                    // its bit in activeMask is set, its route does not start at playerCharacter, and
                    // pairRelation of its two route ends is 0. After courseCount misses the index
                    // becomes -1 and nothing is scheduled.
                    while ((activeMask & 1 << courseIndex) == 0 || courseRoutes[courseIndex][0] == playerCharacter || pairRelation(courseRoutes[courseIndex][0], courseRoutes[courseIndex][1]) != 0)
                    {
                        courseIndex = (byte) ((courseIndex + 1) % courseCount);
                        counter++;
                        if (counter >= courseCount)
                        {
                            courseIndex = -1;
                            break;
                        }
                    }

                    if (courseIndex >= 0)
                    {
                        int routeType = courseRoutes[courseIndex][2];
                        // Route type 2 picks the afternoon or evening window at random. Hours are
                        // 12-17 for type 0 and 18-20 otherwise.
                        if (routeType == 2)
                            routeType = nextRandom(0, 1);
                        int randHour;
                        if (routeType == 0)
                            randHour = nextRandom(12, 17);
                        else
                            randHour = nextRandom(18, 20);
                        int finishTime = toAbsoluteMinutes(0, randHour * 60);
                        int timeLeft = finishTime - gameTime;
                        // If the notice lead time courseTimes[..][5] would not fit before the
                        // finish, or the finish is less than 1440 minutes (one day) ahead, the
                        // same hour on the next day is used.
                        if (timeLeft < courseTimes[courseIndex][5] || finishTime < gameTime + 1440)
                            finishTime = toAbsoluteMinutes(1, randHour * 60);

                        eventIndex = courseIndex;
                        eventStep = 0;
                        eventTime = finishTime;
                        // The notice fires lead minutes before the start, e.g. start 2000 with
                        // lead 120 gives notice at 1880.
                        noticeTime = finishTime - courseTimes[courseIndex][5];
                        eventState = 1;
                    }
                }

                // Advance the running course by time
                if (eventState == 1)
                    if (gameTime >= eventTime + 60 && eventStep < 5)
                        eventStep = 5;
                    else if (gameTime >= eventTime - 30 && gameTime < eventTime + 60 && eventStep < 7)
                    {
                        if (courseRoutes[eventIndex][1] == currentLocation)
                        {
                            int unit = courseRoutes[eventIndex][0];
                            slotTargets[unit] = courseTimes[eventIndex][2];
                            slotCourses[unit] = eventIndex;
                        }
                    }
                    else if (eventStep == 2 && gameTime >= eventTime - 60)
                        eventStep = 3;
                    else if (eventStep == 0 && gameTime >= noticeTime)
                        eventStep = 1;

                if ((eventActive || canAdvance) && eventState == 1 && (nextScene == courseTimes[eventIndex][3] || nextScene == courseTimes[eventIndex][2] || nextScene == leftTarget || nextScene == rightTarget))
                {
                    // A stage 7 course resets with mode 1, or 0 when minigameWon is set. Stage 6 resets with
                    // mode 2.
                    if (canAdvance && eventStep == 7)
                        resetEvent(!minigameWon ? 1 : 0);
                    else if (eventStep == 6)
                        resetEvent(2);
                }

                // Each flag pushes one screen and ends this update, so at most one shows per pass.
                // Stats go first, then the changed notice, the general notice and the reset.
                if (statsChanged)
                {
                    pushState(49);
                    statsChanged = false;
                    return;
                }

                if (changedFlag)
                {
                    pushState(32);
                    changedFlag = false;
                    return;
                }

                if (noticePending)
                {
                    pushState(31);
                    noticePending = false;
                    return;
                }

                if (resetPending)
                {
                    portraitRight = false;
                    pushState(12);
                    resetPending = false;
                    return;
                }

                // && binds tighter than ||, so this block runs when the KEY_CANCEL bit of keysPressed is
                // clear and actionDeadline is unset (at most 0) or not yet
                // reached, or whenever autoPlay2 is set. Otherwise control falls through to the
                // pending-action handling below.
                if ((keysPressed & KEY_CANCEL) == 0 && (gameTime < actionDeadline || actionDeadline <= 0) || autoPlay2)
                {
                    // A queuedMessage of -1 means nothing is queued.
                    if (queuedMessage >= 0)
                    {
                        bonusId = queuedMessage;
                        actionSprites[0].setSequence(3);
                        nextScene = 191;
                        pushState(51);
                        queuedMessage = -1;
                        return;
                    }

                    // Periodic reminder about a character not visited for two days
                    if (allTasksDone() && gameTime - lastReminderTime > 180)
                        for (int unit = 1; unit <= 6; unit++)
                        {
                            if (unit == playerCharacter || gameTime - lastVisitTimes[unit] <= 2880)
                                continue;

                            lastVisitTimes[unit] = gameTime;
                            lastReminderTime = gameTime;
                            queueEvent(levelThresholds[unit - 1], unit, 1);
                            break;
                        }

                    // Drop a course that was never started
                    if (eventState == 1 && eventStep <= 1 && eventTime <= gameTime)
                    {
                        eventState = 0;
                        actionPending = false;
                        actionDeadline = -1;
                    }

                    if (eventState == 1 && (eventStep == 1 || eventStep == 5 || eventStep == 3))
                        markActionPending();

                    // Hysteresis: the flag is raised (message 25) once some health level drops
                    // below -10, and lowered (message 26) only once every level is back at 0 or
                    // above. Values from -10 to -1 leave it unchanged.
                    if (bonusFlag)
                    {
                        bonusFlag = false;
                        for (int unit = 0; unit < 7; unit++)
                        {
                            if (friendship[unit] >= 0)
                                continue;

                            bonusFlag = true;
                            break;
                        }

                        if (!bonusFlag)
                            queueEvent(26, classValues[playerCharacter - 1], 0);
                    }
                    else
                    {
                        bonusFlag = false;
                        for (int unit = 0; unit < 7; unit++)
                        {
                            if (friendship[unit] >= -10)
                                continue;

                            bonusFlag = true;
                            break;
                        }

                        if (bonusFlag)
                            queueEvent(25, classValues[playerCharacter - 1], 0);
                    }

                    if (gameTime >= deadlineTime && !bonusFlag)
                    {
                        queueEvent(24, classValues[playerCharacter - 1], 2);
                        deadlineTime = toAbsoluteMinutes(3, 720);
                    }

                    // A negative trigger time means none is scheduled. Delays come from a signed
                    // byte, so at most 127 minutes ahead.
                    if (allLevelsDone() && !stageCleared && !allDone && stageTriggerTime < 0)
                        stageTriggerTime = gameTime + stageDelays[currentStage];

                    // A trigger time of exactly 0 never fires.
                    if (stageTriggerTime > 0 && gameTime >= stageTriggerTime)
                    {
                        stageCleared = true;

                        stageTriggerTime = -1;

                        switch (levelActions[currentStage])
                        {
                        case 0:
                            if (stageValues[currentStage] >= 0 && stageValues[currentStage] != 188)
                            {
                                actionSprites[0].setSequence(3);
                                nextScene = stageValues[currentStage];
                                pushState(51);
                            }
                            return;
                        case 1:
                            markActionPending();
                            break;
                        default:
                            break;
                        }
                    }

                    int currentHour = hourOfDay;
                    // Only hour 22 qualifies. bedtimeWarned keeps the event from repeating while it stays
                    // set.
                    if (currentHour >= 22 && currentHour < 23 && !bedtimeWarned)
                    {
                        actionSprites[0].setSequence(3);
                        nextScene = 182;
                        pushState(51);
                        bedtimeWarned = true;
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
                            int nightStart = toAbsoluteMinutes(-1, 1380);
                            int diffHours = (bedTime - nightStart) / 60 + 1;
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
                        while (screenStack[stackTop] != 9)
                            popState();

                        if (!sleepPending)
                        {
                            sleeping = true;
                            actionSprites[0].setSequence(3);
                            nextScene = 186;
                            pushState(51);
                            sleepPending = true;
                            return;
                        }

                        // At night with an event active, the player is sent home by setting
                        // targetLocation and clearing sceneReady. The return skips the flag reset at
                        // the end of this block.
                        if (eventActive)
                        {
                            if (currentLocation != homeLocations[playerCharacter - 1])
                            {
                                targetLocation = homeLocations[playerCharacter - 1];
                                sceneReady = false;
                                arrivalHandled = false;
                            }

                            return;
                        }
                    }

                    if (eventQueueSize > 0)
                        markActionPending();

                    // Each row is [type, index, threshold]. Type 2 checks a health level and type
                    // 3 a skill level. fired is indexed by the same row number.
                    if (eventTable != null)
                        for (int row = 0; row < eventTable[currentStage].length; row++)
                            if (!fired[row])
                                switch (eventTable[currentStage][row][0])
                                {
                                case 2:
                                {
                                    // Health threshold reached
                                    byte k = eventTable[currentStage][row][1];
                                    byte j = eventTable[currentStage][row][2];
                                    if (friendship[k] >= j)
                                        markLevelDone(row);
                                    break;
                                }
                                case 3:
                                {
                                    // Skill threshold reached
                                    byte i = eventTable[currentStage][row][1];
                                    byte k = eventTable[currentStage][row][2];
                                    if (skillLevels[i] >= k)
                                        markLevelDone(row);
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
                    if (stageCleared && levelActions[currentStage] == 1)
                    {
                        if (stageValues[currentStage] >= 0 && stageValues[currentStage] != 188)
                        {
                            actionSprites[0].setSequence(3);
                            nextScene = stageValues[currentStage];
                            pushState(51);
                        }
                        pendingAction = false;
                    }

                    if (pendingAction && eventState == 1)
                        if (eventStep == 5)
                        {
                            if (courseTimes[eventIndex][3] >= 0 && courseTimes[eventIndex][3] != 188)
                            {
                                actionSprites[0].setSequence(3);
                                nextScene = courseTimes[eventIndex][3];
                                pushState(51);
                            }
                            eventStep = 6;
                            eventResult = eventIndex;
                            pendingAction = false;
                        }
                        else if (eventStep == 1)
                        {
                            if (courseTimes[eventIndex][1] >= 0 && courseTimes[eventIndex][1] != 188)
                            {
                                actionSprites[0].setSequence(3);
                                nextScene = courseTimes[eventIndex][1];
                                pushState(51);
                            }
                            eventStep = 2;
                            pendingAction = false;
                            actionSprites[0].setSequence(23);
                        }

                    if (pendingAction)
                    {
                        boolean showNotice = false;
                        if (eventState == 1 && eventStep == 3)
                        {
                            eventStep = 4;
                            showNotice = true;
                        }

                        if (showNotice)
                        {
                            pushState(31);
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
                            for (int i = 0; i < eventQueueSize - 1; i++)
                                eventQueue[i] = eventQueue[i + 1];
                            eventQueueSize--;
                            switch (extras[2])
                            {
                            case 1:
                            {
                                int j = extras[1];
                                if (friendship[j] > 0)
                                {
                                    int k = -3;
                                    // Health drops by 3 but never below 0, e.g. 5 becomes 2 while
                                    // 2 becomes 0.
                                    if (friendship[j] < 3)
                                        k = -friendship[j];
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
                        promptText = readString(0, extras[0]);
                        promptType = extras[1];
                        pushState(34);
                        pendingAction = false;
                    }
                    // The deadline is cleared whether or not anything was shown, so the next
                    // markActionPending sets a fresh one.
                    actionPending = false;
                    actionDeadline = -1;
                }

                if (pendingAction && (keysPressed & KEY_CANCEL) != 0)
                    pushState(27);
                return;
            }
        }
        else if (phase == 1)
        {
            if (screen != stackTop)
            {
                if (screenStack[stackTop] == 21)
                {
                    // The second setClip replaces the first, so the column is 98 pixels tall
                    // unless livesDirty is set.
                    graphics.setClip(84, 0, 44, 117);
                    if (!livesDirty)
                        graphics.setClip(84, 0, 44, 98);
                }
                else if (screenStack[stackTop] == 20)
                {
                    if (clipFull)
                        graphics.setClip(0, 0, 128, 50);
                    else
                        graphics.setClip(0, 13, 128, 37);
                }
                else if (screenStack[stackTop] == 22)
                    graphics.setClip(0, 0, 128, 67);
                else
                {
                    graphics.setClip(0, 0, 128, 128);
                    clipFull = true;
                    clipDirty = true;
                }
            }
            else if (actionListSize > 0 && screen == stackTop)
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
                clockChanged = gameTime != shownTime;
                dayChanged = dayOfWeek != shownDay;
                goldChanged = gold != shownGold;

                // clipFull is sticky. Once set, it stays set through this pass even if nothing
                // else changed.
                clipFull = clipFull || clockChanged || dayChanged || goldChanged;

                if (clipFull)
                    graphics.setClip(0, 0, 128, 128);
                else
                    graphics.setClip(0, 13, 128, 115);

                clipDirty = true;
            }

            dispatchEvent(screen - 1, 1);

            for (GameCanvas canvas = drawListHead; canvas != null; canvas = canvas.next)
            {
                if (canvas.inDrawList && (canvas.frames != null))
                {
                    canvas.drawResource(graphics);
                }
            }

            if (actionListSize > 0 && !alertShown && screen == stackTop)
                drawCursorSprite(pickPrimaryAction());

            graphics.setClip(0, 0, 128, 128);
            drawHud();

            if (screen == stackTop)
            {
                if (noticeTimer >= 0)
                {
                    graphics.setColor(16777215);
                    graphics.fillRect(58, 117, 70, 12);
                    // The text is anchored at x 93, the centre of the 70 pixel box starting at 58.
                    hud.drawText(graphics, readString(0, 8), 93, 121, 0, 3);
                    noticeTimer--;
                }

                if (actionListSize > 0)
                {
                    int menuIndex = pickPrimaryAction();
                    // Details are redrawn when the primary action's slot differs from lastSlot,
                    // even if already drawn.
                    int slotChanged = lastSlot != actionTable[menuIndex][0] ? 1 : 0;
                    if (!detailsDrawn || slotChanged != 0)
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
    private static void markActionPending()
    {
        // Only an unset deadline (-1) gets one, five minutes ahead. The sound plays only when no
        // action was already pending.
        if (actionDeadline == -1)
            actionDeadline = gameTime + 5;
        if (!actionPending)
            playSound(1, true);
        actionPending = true;
    }

    private static void showMenuResult()
    {
        autoPlay = false;
        // finishFlag is set only when the result came from a menu selection rather than an earlier
        // menuResult.
        finishFlag = gameMode >= 0;
        locked = false;
        switch (menuResult)
        {
        case 0:
            pushState(20);
            return;
        case 1:
            pushState(21);
            return;
        case 2:
            pushState(23);
            return;
        case 3:
            pushState(22);
            break;
        default:
            break;
        }
    }

    // Loading screen handler: phase 0 loads one resource per step, 1 draws progress
    private static void loadLaneGame(int phase, int currentIndex)
    {
        if (phase == 0)
        {
            // -1 means idle. The first update after entering only moves boardLoadStep to 0.
            if (boardLoadStep != -1)
            {
                // Step 0 loads the chunk and background, steps 1-4 load sprites with keys 0-3, and
                // step 5 finishes and pops this screen.
                if (boardLoadStep == 0)
                {
                    openPack(9, true);
                    backgroundSprite = createFromKey(4);
                    // playerCharacter is 1-based here, as in homeLocations and classValues.
                    backgroundSprite.setSequence(playerCharacter - 1);
                }
                else if (boardLoadStep >= 1 && boardLoadStep <= 4)
                {
                    loadedSprites[boardLoadStep - 1] = createFromKey(0 + boardLoadStep - 1);
                }
                else
                {
                    boardReady = true;
                    resetInput();
                    popState();
                }
            }

            boardLoadStep++;
        }
        else if (phase == 1)
        {
            int total = 6;
            // Progress is boardLoadStep + 1 out of 6, e.g. step 2 shows 3/6. With gameMode 0 and
            // savedBonusSteps 4 the same step shows 7/10.
            int progress = boardLoadStep + 1;
            if (gameMode == 0)
            {
                total = 6 + savedBonusSteps;
                progress += savedBonusSteps;
            }

            drawLoadingBar(progress, total);
        }
        else if (phase == 2)
        {
            boardLoadStep = -1;
            if (gameMode == 0)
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

            closePack();
        }
    }


    // phase: 0 = update, 1 = draw, 2 = enter, 3 = leave, 4 = resume
    private static void runLaneGame(int phase, int screen) {
        if (phase == 0) {
            boolean exited;
            if (interruptPending) {
                // A pending interruptPending request jumps to screen 27 unless 27 or 10 is already on top;
                // the flag is cleared and this update does nothing else.
                if (screenStack[stackTop] != 27 && screenStack[stackTop] != 10) {
                    pushState(27);
                }
                interruptPending = false;
                exited = true;
            } else {
                exited = false;
            }
            if (exited) {
                return;
            }
            if (screen != stackTop && updateParent && boardReady) {
                dispatchEvent(screen - 1, 0);
                updateParent = false;
            }
            if (screen == stackTop) {
                if (updateBelow) {
                    dispatchEvent(screen - 1, 0);
                }
                // Until the instance is loaded, this screen sends control to screen 14 rather than
                // running the round.
                if (!boardReady) {
                    pushState(14);
                    return;
                }
                if (screen20Step != 1) {
                    updateBelow = true;
                }
                switch (screen20Step) {
                case 0:
                    if ((keysPressed & 0x400020) != 0) {
                        screen20Step = 1;
                        clipFull = true;
                    }
                    break;
                case 1:
                    // The round ends when under 100 ms remain or the target score is reached;
                    // endLaneRound then decides the result from the score.
                    if (taskTime > 100 && collected < targetScores[difficulty]) {
                        // Each update counts as a 60 ms tick, so the board moves
                        // scrollSpeed*60/1000 pixels per update; at 53 px/s that is 3180/1000 = 3
                        // after integer division.
                        boardOffsetX -= scrollSpeed * 60 / 1000;

                        if (pickupFrame > 0) {
                            pickupFrame++;
                            if (pickupFrame > 15) {
                                pickupFrame = 0;
                                pickupLane = -1;
                            }
                        }
                        // The row's right edge (x + 8) has left the screen, so later scans and
                        // draws start at the next row, and any pickup animation on the old row is
                        // dropped.
                        if (boardOffsetX + 36 * firstRow + 8 <= 0) {
                            firstRow++;
                            pickupFrame = 0;
                            pickupLane = -1;
                        }
                        // Collisions are scanned only while no collected item is animating;
                        // pickupLane stays set until pickupFrame passes 15 or the row scrolls away.
                        if (pickupLane == -1) {
                            int count = Math.min(firstRow + 3, rowCounts[difficulty]);

                            for (int x = firstRow; x < count; x++) {
                                // stop at the first lane of this row that touches the player
                                for (int y = 0; y < 3; y++) {
                                    byte kind = laneBoard[x][y];
                                    int lineY = 71 + y * 18;
                                    // A hit needs an overlap on both axes: the item spans ±8
                                    // around its centre, and the player box spans x 7..13 (centre
                                    // 10) and playerY ±3. Rows are 36 px apart, so in practice
                                    // only the row at firstRow can be this close to x = 10.
                                    if (kind != -1 && !(boardOffsetX + 36 * x - 8 < 7 && boardOffsetX + 36 * x + 8 < 7
                                            || boardOffsetX + 36 * x - 8 > 13 && boardOffsetX + 36 * x + 8 > 13)
                                            && !(lineY - 8 < playerY - 3 && lineY + 8 < playerY - 3
                                            || lineY - 8 > playerY + 3 && lineY + 8 > playerY + 3)) {
                                        // Kinds 0 and 1 add a point and start the pickup
                                        // animation; kinds 2 and 3 subtract one and end the round
                                        // at once.
                                        collected += scores[kind];
                                        if (scores[kind] < 0)
                                            endLaneRound();
                                        else {
                                            pickupFrame = 1;
                                            pickupLane = y;
                                        }

                                        y = 3;
                                    }
                                }
                            }
                        }
                        // The timer counts down by the same 60 ms tick used for scrolling, so
                        // on-screen seconds and scrolling stay in step.
                        taskTime -= 60;
                        if ((keysPressed & KEY_UP) != 0) {
                            if (startingLine > 0) {
                                startingLine--;
                                moveStartY = playerY;
                                moveStep = 0;
                            }
                        } else if ((keysPressed & KEY_DOWN) != 0 && startingLine < 2) {
                            startingLine++;
                            moveStartY = playerY;
                            moveStep = 0;
                        }
                        if (cheatsUnlocked && (keysPressed & 0x400) != 0) {
                            canWin = true;
                            endLaneRound();
                        }
                        // Lane centres are at y 71, 89 and 107.
                        if (playerY != 71 + startingLine * 18) {
                            // Lane changes take two updates: each one moves half the distance from
                            // moveStartY. From lane 1 (y 89) to lane 2 (y 107), dist is 18, giving
                            // 98 and then 107. A new key press restarts the move from the current
                            // position.
                            int dist = 71 + startingLine * 18 - moveStartY;
                            moveStep++;
                            playerY = moveStartY + dist * moveStep / 2;
                        }
                        break;
                    }
                    endLaneRound();
                    break;
                case 2:
                    playPendingSound();
                    if ((keysPressed & 0x408020) != 0) {
                        markTask(0, canWin);
                        if (finishFlag) {
                            pushState(75);
                            break;
                        }
                        popState();
                        if (screenStack[stackTop] == 26) {
                            setGameTime(gameTime + durations[0]);
                            actionSprites[firstUnit].setSequence(12);
                            if (canWin) {
                                playSound(4, true);
                                actionSprites[secondUnit].setSequence(27);
                            } else if (!locked) {
                                playSound(5, true);
                                actionSprites[secondUnit].setSequence(28);
                            }
                            interactionPhase = 2;
                            updateFacing();
                            break;
                        }
                        if (canWin) {
                            // A negative index or 188 means there is no follow-up scene, and the
                            // screen stays as it is.
                            if (leftTarget >= 0 && leftTarget != 188) {
                                actionSprites[0].setSequence(3);
                                nextScene = leftTarget;
                                pushState(51);
                            }
                            break;
                        }
                        if (rightTarget >= 0 && rightTarget != 188) {
                            actionSprites[0].setSequence(3);
                            nextScene = rightTarget;
                            pushState(51);
                        }
                    }
                    break;
                default:
                    break;
                }

                // While the round is not over, this key jumps to screen 27.
                if (screen20Step != 2 && (keysPressed & KEY_CANCEL) != 0) {
                    pushState(27);
                    return;
                }
            }
        } else if (phase == 1) {
            if (boardReady) {
                // When the screen below is 26, the one beneath that is drawn instead.
                if (screenStack[screen - 1] != 26)
                    dispatchEvent(screen - 1, 1);
                else {
                    dispatchEvent(screen - 2, 1);
                }
                if (stackTop == screen) {
                    graphics.setClip(0, 50, 128, 78);
                }
                graphics.setColor(545965);
                graphics.fillRect(0, 64, 128, 53);
                graphics.setColor(16777215);
                graphics.fillRect(0, 50, 128, 1);
                graphics.fillRect(0, 62, 128, 2);
                graphics.fillRect(0, 117, 128, 1);

                int seconds = taskTime / 1000;
                // drawnScore and drawnSeconds hold the last drawn score and seconds; both start at -1, so the
                // first frame always draws the HUD.
                if (collected != drawnScore)
                    headerDirty = true;

                if (seconds != drawnSeconds)
                    headerDirty = true;

                if (headerDirty) {
                    graphics.setColor(2065407);
                    graphics.fillRect(0, 51, 128, 12);
                    font.drawText(graphics, readString(0, 46) + collected, 2, 52, 0, 0);
                    String text = readString(0, 47) + targetScores[difficulty];
                    font.drawText(graphics, text, 64, 52, 0, 1);
                    font.drawText(graphics, readString(0, 48) + seconds, 88, 52, 0, 4);
                    drawnScore = collected;
                    drawnSeconds = seconds;
                } else {
                    graphics.setColor(2065407);
                    // Without a full HUD redraw, only the 2-pixel strip under it is repainted.
                    graphics.fillRect(0, 61, 128, 2);
                }
                headerDirty = false;
                switch (screen20Step) {
                case 0:
                    font.drawTextBounded(graphics, readString(0, 40), 64, 65, 124, 0, 0, 1);
                    // The prompt is drawn on two of every four values of bright's low bits, so it
                    // blinks.
                    if ((blinkCounter & 3) < 2)
                        font.drawTextBounded(graphics, readString(0, 50), 64, 113, 112, 0, 0, 33);
                    break;
                case 1:
                    graphics.setColor(8430788);
                    for (int y = 81, count = 0; count < 2; y += 18, count++)
                        graphics.fillRect(0, y, 128, 1);
                    // The clip is saved here and restored after the play band, so the clip for
                    // later drawing stays as it was.
                    int clipX = graphics.getClipX();
                    int clipY = graphics.getClipY();
                    int clipWidth = graphics.getClipWidth();
                    int clipHeight = graphics.getClipHeight();
                    graphics.setClip(0, 64, 128, 53);
                    // Drawing covers up to 5 rows (180 px), enough to fill the 128-pixel play
                    // band; collision checks need only 3.
                    int count = Math.min(firstRow + 5, rowCounts[difficulty]);
                    for (int x = firstRow; x < count; x++) {
                        int lineX = boardOffsetX + 36 * x;
                        for (int y = 0; y < 3; y++) {
                            byte kind = laneBoard[x][y];
                            int lineY = 71 + y * 18;
                            if (kind != -1)
                                if (x == firstRow && y == pickupLane) {
                                    loadedSprites[kind].setOrigin(lineX, lineY);
                                    int py = -(pickupFrame * 5);
                                    int px = 10 - lineX;
                                    // Once the collected item has scrolled left of x 10, px pins
                                    // it to the player's x while it rises 5 px per update.
                                    if (10 < lineX)
                                        px = 0;
                                    if (kind >= 2)
                                        py = -py;
                                    loadedSprites[kind].moveBy(px, py);
                                    loadedSprites[kind].drawResource(graphics);
                                } else if (lineX > -8 && lineX < 136) {
                                    loadedSprites[kind].setOrigin(lineX, lineY);
                                    loadedSprites[kind].drawResource(graphics);
                                }
                        }
                    }
                    backgroundSprite.setOrigin(10, playerY);
                    backgroundSprite.drawResource(graphics);
                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                    break;

                case 2:
                    String textA = canWin ? readString(0, 43) : readString(0, 44);
                    font.drawText(graphics, textA, 64, 90, 0, 3);
                    break;
                default:
                    break;
                }
            }
            drawFooterBar(0);

            if (screen == stackTop) {
                graphics.setClip(0, 0, 128, 128);
                switch (screen20Step) {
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
        } else if (phase == 2) {
            // Cleared before setup so the first update goes through screen 14 until loading sets
            // it again.
            boardReady = false;
            resetLaneGame();
            loadedSprites = new GameCanvas[4];
            enterState();
            resetInput();
            clipFull = true;
        } else if (phase == 3) {
            for (int slot = 0; slot < 4; slot++)
                if (loadedSprites[slot] != null) {
                    loadedSprites[slot].release();
                    loadedSprites[slot] = null;
                }
            if (backgroundSprite != null) {
                backgroundSprite.release();
                backgroundSprite = null;
            }
            exitState();
            laneBoard = null;
            restoreUnitState(0);
            clearVelocity(0);
            if (partnerUnit != -1) {
                restoreUnitState(partnerUnit);
                clearVelocity(partnerUnit);
            }
            partnerUnit = -1;
        } else if (phase == 4) {
            enterState();
            headerDirty = true;
            updateBelow = true;
            clipFull = true;
        }
    }

    private static void resetLaneGame() {
        pendingWinSound = false;
        pendingLoseSound = false;
        pickupFrame = 0;
        pickupLane = -1;
        collected = 0;
        canWin = false;
        // The first row begins at x 132, just past the right edge; this 132 is also the lead-in
        // counted in scrollSpeed.
        boardOffsetX = 132;
        startingLine = 1;
        // Start in the middle lane at y 89.
        playerY = 71 + startingLine * 18;
        taskTime = timeLimits[difficulty] * 1000;
        firstRow = 0;
        // Scroll speed in pixels per second, chosen so that the 132-pixel lead-in plus 36 pixels
        // per row passes within the time limit; the +1 rounds up. Difficulty 0 gives (132 + 40*36)
        // / 30 + 1 = 53, difficulty 1 gives (132 + 90*36) / 58 + 1 = 59.
        scrollSpeed = (132 + rowCounts[difficulty] * 36) / timeLimits[difficulty] + 1;
        createBoard();
        screen20Step = 0;
        drawnScore = -1;
        drawnSeconds = -1;
        headerDirty = true;
        updateBelow = true;
        // The partner is the first unit from 1 to 6 with flag 2; unit 0 is the player.
        for (int i = 0; i < 7; i++)
            if (i != 0 && hasFlag(i, 2)) {
                partnerUnit = i;
                break;
            }

        // Position and velocity overwritten here are put back by restoreUnitState and
        // clearVelocity when the screen is left.
        saveUnitState(0);
        unitX[0] = playerSpots[currentLocation][0];
        unitY[0] = playerSpots[currentLocation][1];
        actionSprites[0].setSequence(25);
        actionSprites[0].setFlag(0x100000, true);
        if (partnerUnit != -1) {
            saveUnitState(partnerUnit);
            unitX[partnerUnit] = partnerSpots[currentLocation][0];
            unitY[partnerUnit] = partnerSpots[currentLocation][1];
            // Flag 1 is set only when the partner stands to the right of the player.
            if (unitX[partnerUnit] > unitX[0])
                actionSprites[partnerUnit].setFlag(FLIPPED_H, true);
            actionSprites[partnerUnit].setSequence(25);
            actionSprites[partnerUnit].setFlag(0x100000, true);
        }
    }

    private static void endLaneRound() {
        if (!canWin)
            canWin = collected >= targetScores[difficulty];
        if (screen20Step == 0)
            locked = true;
        screen20Step = 2;
        actionSprites[0].setFlag(0x100000, false);
        if (canWin) {
            pendingWinSound = true;
            actionSprites[0].setSequence(12);
            actionSprites[partnerUnit].setSequence(12);
            return;
        }
        pendingLoseSound = true;
        if (locked) {
            actionSprites[0].setSequence(12);
        } else
            actionSprites[0].setSequence(26);
        actionSprites[partnerUnit].setSequence(12);
    }

    private static void createBoard() {
        int rows = rowCounts[difficulty];
        laneBoard = new byte[rows][3];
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
                laneBoard[row][lane] = (byte) nextRandom(0, 3);

                for (int i = 0; i < 3; i++)
                    if (i != lane)
                        laneBoard[row][i] = -1;
                // lastLane tracks only the lane that holds the scoring item.
                lastLane = lane;
            } else if (row < doubleRows) {
                laneBoard[row][lane] = (byte) nextRandom(0, 1);

                int otherLane;
                // If the second lane equals the first, move it to the next lane modulo 3 so the
                // two always differ.
                if ((otherLane = nextRandom(0, 2)) == lane) {
                    otherLane++;
                    otherLane %= 3;
                }
                laneBoard[row][otherLane] = (byte) nextRandom(2, 3);

                // The three lanes sum to 3, so the remaining lane is 3 - lane - otherLane; for
                // lanes 0 and 2 this gives (6 - 0 - 2) % 3 = 1.
                laneBoard[row][(6 - lane - otherLane) % 3] = -1;
                lastLane = lane;
            } else {
                laneBoard[row][lane] = (byte) nextRandom(0, 1);

                for (int i = 0; i < 3; i++)
                    if (i != lane)
                        laneBoard[row][i] = (byte) nextRandom(2, 3);
                lastLane = lane;
            }
        }
    }

    private static void loadCatchGame(int phase, int alloc) {
        if (phase == 0) {
            // Each update loads one resource; step 4 marks loading as done and returns to the
            // previous screen.
            if (loadStep != -1) {
                if (loadStep == 0)
                    openPack(9, true);
                else if (loadStep == 1) {
                    catcherSprite = createFromKey(7);
                } else if (loadStep == 2) {
                    noteSprite = createFromKey(6);
                    noteSprite.setOrigin(20, 150);
                    noteSprite.setSequence(0);
                    noteSprite.advanceFrame();
                } else if (loadStep == 3) {
                    lifeIcon = createFromKey(8);
                } else if (loadStep == 4) {
                    loadingDone = true;
                    popState();
                }
            }
            loadStep++;
        } else if (phase == 1) {
            int limit = 5;
            // Progress is loadStep + 1 out of 5; in mode 1, savedBonusSteps is added to both values, so
            // the bar continues from earlier steps.
            int progress = loadStep + 1;
            if (gameMode == 1) {
                limit = 5 + savedBonusSteps;
                progress += savedBonusSteps;
            }
            drawLoadingBar(progress, limit);
        } else if (phase == 2) {
            // Starting at -1, the first update only advances the counter, so loading begins on the
            // next update.
            loadStep = -1;
            if (gameMode != 1)
                showHint();
        } else if (phase == 3) {
            playSound(6, true);
            clearHint();
            resetInput();
            closePack();
        }
    }


	/**
	 * endCatchRound moves to state 4. actionSprites[0] plays sequence 0 on a win and 26 on a loss.
	 */
	private static void endCatchRound() {
		if (screen21Step == 0) {
			locked = true;
		}
		screen21Step = 4;
		if (catchWon) {
			pendingWinSound = true;
			actionSprites[0].setSequence(0);
			return;
		}
		pendingLoseSound = true;
		actionSprites[0].setSequence(26);
	}

	private static void resetCatchGame() {
		pendingWinSound = false;
		pendingLoseSound = false;
		// The delay starts at maxSpawnDelay, raised to at least minSpawnDelay: 15 for difficulty 0
		// and 9 for difficulty 1.
		spawnDelay = (byte)Math.max(Math.min(maxSpawnDelay[difficulty], maxSpawnDelay[difficulty]), minSpawnDelay[difficulty]);
		// difficulty indexes the two-entry tables, so it must be 0 or 1. This gives 4 or 5
		// targets.
		noteCount = notesPerRound[difficulty];
		targetNotes = new byte[noteCount];
		listY = new int[noteCount];
		listSpeed = new int[noteCount];
		// The slide-in starts with the last entry, and state 0 releases one more entry every 2
		// ticks.
		scrollIndex = noteCount - 1;
		for (int i = 0; i < noteCount; ++i) {
			targetNotes[i] = (byte)nextRandom(0, 11);
			listY[i] = -20;
		}
		for (int k = 0; k < 3; ++k) {
			laneSpawnTimers[k] = spawnDelay;
			laneTimers[k] = laneDelays[k];
			// -1 marks an empty pending or lane slot.
			pendingNotes[k] = -1;
			for (int j = 0; j < 4; ++j) {
				laneNotes[k][j] = -1;
			}
		}
		for (int k = 0; k < 3; ++k) {
			for (int j = 0; j < 4; ++j) {
				noteSpeed[k][j] = 0;
				noteY[k][j] = 0;
			}
		}
		catchWon = false;
		laneIndex = 1;
		catcherX = laneX[laneIndex];
		// Two misses end the round. The same count sets how many icons the lives row draws.
		remaining = 2;
		livesDirty = true;
		sidebarDirty = true;
		spawnCooldown = nextRandom(minSpawnGap[difficulty], maxSpawnGap[difficulty]);
		for (int i = 0; i < 7; ++i) {
			if (i != 0 && actionSprites[i] != null) {
				actionSprites[i].setFlag(65536, true);
			}
		}
		saveUnitState(0);
		unitX[0] = 98;
		unitY[0] = 99;
		actionSprites[0].setSequence(19);
		screen21Step = 0;
		scrollTimer = 0;
	}

	// phase: 0 update, 1 paint, 2 enter, 3 leave, 4 resume; level is the screen's stack position
	private static void runCatchGame(final int phase, final int level) {
		if (phase == 0) {
			boolean interrupted;
			// An interrupt opens screen 27 unless 27 or 10 is already on top. The rest of this
			// frame's update is dropped.
			if (interruptPending) {
				if (screenStack[stackTop] != 27 && screenStack[stackTop] != 10) {
					pushState(27);
				}
				interruptPending = false;
				interrupted = true;
			}
			else {
				interrupted = false;
			}
			if (interrupted) {
				return;
			}
			// A screen that is not on top still gets one update passed down while updateParent and
			// loadingDone are set, and then updateParent is cleared.
			if (level != stackTop && updateParent && loadingDone) {
				dispatchEvent(level - 1, 0);
				updateParent = false;
			}
			if (level != stackTop) {
				sidebarDirty = true;
				return;
			}
			// The screen below is updated before this one.
			dispatchEvent(level - 1, 0);
			if (!loadingDone) {
				pushState(15);
				return;
			}
			catcherSprite.advanceFrame();
			switch (screen21Step) {
				case 0: {
					// slide the target list in from the top
					for (int entry = scrollIndex; entry < noteCount; ++entry) {
						listSpeed[entry] += 3;
						listY[entry] += listSpeed[entry];
						// Each entry accelerates by 3 per tick until it reaches its slot at 12 +
						// 20*index, so entry 2 stops at 52. State 1 begins when entry 0, the last
						// one released, lands.
						if (listY[entry] >= 12 + entry * 20) {
							listY[entry] = 12 + entry * 20;
							if (entry == 0) {
								screen21Step = 1;
							}
							else {
								sidebarDirty = true;
							}
						}
					}
					if (scrollIndex > 0) {
						++scrollTimer;
						if (scrollTimer >= 2) {
							--scrollIndex;
							scrollTimer = 0;
						}
					}
					// A key press snaps every entry to its slot and starts play at once.
					if ((keysPressed & 0x400020) != 0x0) {
						int slotY = 12;
						for (int j = 0; j < noteCount; ++j) {
							listY[j] = slotY;
							slotY += 20;
						}
						screen21Step = 2;
						sidebarDirty = true;
						break;
					}
					break;
				}
				case 1: {
					if ((keysPressed & 0x400020) != 0x0) {
						screen21Step = 2;
						sidebarDirty = true;
						break;
					}
					break;
				}
				case 2: {
					boolean noneParked = true;
					for (int k = 0; k < 3; ++k) {
						// 100 is a parked value. Each lane alternates between laneTimers counting
						// down to a spawn and laneSpawnTimers counting down to the drop, and the
						// idle timer is held at 100.
						if (laneTimers[k] >= 100) {
							noneParked = false;
							break;
						}
					}
					// keep the three lanes from spawning at the same moment
					if (noneParked) {
						// Lane 0 is delayed by 5 when it is within 4 ticks of both other lanes.
						// This only happens when no lane is parked.
						if (Math.abs(laneTimers[0] - laneTimers[1]) < 4 && Math.abs(laneTimers[0] - laneTimers[2]) < 4) {
							laneTimers[0] += 5;
						}
					}
					for (int l = 0; l < 3; ++l) {
						if (laneTimers[l] < 100) {
							--laneTimers[l];
							int nearLanes = 0;
							for (int k = 0; k < 3; ++k) {
								if (laneTimers[k] < 5 && laneTimers[k] >= 0) {
									++nearLanes;
								}
							}
							// nearLanes counts the lanes whose timer is in 0..4. A lane may not fire
							// while all three are that close.
							if (laneTimers[l] < 0 && nearLanes < 3) {
								// After spawnCooldown decoys, the next pending note is drawn from
								// the target list and the cooldown is re-rolled.
								if (spawnCooldown <= 0) {
									final int targetIndex = nextRandom(0, noteCount - 1);
									pendingNotes[l] = targetNotes[targetIndex];
									spawnCooldown = nextRandom(minSpawnGap[difficulty], maxSpawnGap[difficulty]);
								}
								else {
									int decoyNote = nextRandom(0, 11);
									// This loop ends because targetNotes holds at most 5 of the 12
									// note values (0..11), so wrapping with % 12 always reaches a
									// free value.
									while (containsNote(decoyNote)) {
										decoyNote = (decoyNote + 1) % 12;
									}
									pendingNotes[l] = (byte)decoyNote;
									--spawnCooldown;
								}
								laneSpawnTimers[l] = spawnDelay;
								laneTimers[l] = 100;
							}
						}
						if (laneSpawnTimers[l] < 100) {
							--laneSpawnTimers[l];
							if (laneSpawnTimers[l] < 0) {
								laneTimers[l] = laneDelays[l];
								laneSpawnTimers[l] = 100;
								// Each lane keeps 4 slots. The oldest note, in slot 3, is dropped,
								// and the new note enters slot 0 at y=15 with zero speed.
								for (int slot = 3; slot > 0; --slot) {
									noteSpeed[l][slot] = noteSpeed[l][slot - 1];
									noteY[l][slot] = noteY[l][slot - 1];
									laneNotes[l][slot] = laneNotes[l][slot - 1];
								}
								laneNotes[l][0] = pendingNotes[l];
								noteSpeed[l][0] = 0;
								noteY[l][0] = 15;
							}
						}
					}
					// Notes fall under gravity: speed grows by 2 each tick and y grows by the
					// speed, so a note starting at y=15 sits at 15+k(k+1) after k ticks. Only k=9
					// (y=105) falls inside the 102..116 catch window; k=8 gives 87 and k=10 gives
					// 125, so each note has exactly one tick to be caught.
					for (int lane = 0; lane < 3; ++lane) {
						for (int slot = 0; slot < 4; ++slot) {
							noteSpeed[lane][slot] += 2;
							noteY[lane][slot] += noteSpeed[lane][slot];
							// a falling note reaches the catcher in its lane
							if (Math.abs(catcherX - laneX[lane]) < 5 && noteY[lane][slot] >= 102 && noteY[lane][slot] <= 116) {
								final byte note = laneNotes[lane][slot];
								boolean found = false;
								// Removes the first match by shifting each later entry back one.
								// The list ends at the first -1, which is tested before the
								// comparison, so an empty slot (-1) never counts as a catch.
								// Example: [3,7,9,1] catching 7 gives [3,9,1,-1] with noteCount 3.
								for (int i = 0; i < targetNotes.length; ++i) {
									if (found) {
										targetNotes[i - 1] = targetNotes[i];
									}
									if (targetNotes[i] == -1) {
										break;
									}
									if (!found && targetNotes[i] == note) {
										found = true;
										// Catching a target shortens spawnDelay by 3, clamped to
										// the difficulty's range. For difficulty 0 the delay goes
										// 15, 12, 9 and stops at 3.
										spawnDelay = (byte)Math.max(Math.min(spawnDelay - 3, maxSpawnDelay[difficulty]), minSpawnDelay[difficulty]);
										--noteCount;
										sidebarDirty = true;
										catcherSprite.setSequence(1);
									}
								}
								if (found) {
									// noteCount has already been lowered, so this writes the new
									// -1 terminator right after the last kept entry.
									targetNotes[noteCount] = -1;
								}
								if (!found) {
									// Any other catch lengthens the delay by 3 within the same
									// range. A real note (>= 0) also costs one of remaining, and
									// while some remain the target list is re-rolled to full
									// length. That fits because the array was sized to
									// notesPerRound.
									spawnDelay = (byte)Math.max(Math.min(spawnDelay + 3, maxSpawnDelay[difficulty]), minSpawnDelay[difficulty]);
									if (note >= 0) {
										--remaining;
										if (remaining > 0) {
											noteCount = notesPerRound[difficulty];
											for (int i = 0; i < noteCount; ++i) {
												targetNotes[i] = (byte)nextRandom(0, 11);
											}
										}
										livesDirty = true;
										sidebarDirty = true;
										catcherSprite.setSequence(2);
									}
								}
							}
							// Slots run newest first, so once one slot is past 116 the older slots
							// behind it are lower still. They are left as they are and are not
							// drawn again.
							if (noteY[lane][slot] > 116) {
								break;
							}
						}
					}
					if ((keysPressed & 0x80010) != 0x0) {
						if (laneIndex > 0) {
							--laneIndex;
						}
					}
					else if ((keysPressed & 0x100040) != 0x0 && laneIndex < 2) {
						++laneIndex;
					}
					// A skip goes straight to the won result and bypasses the animation wait in
					// state 3.
					if (cheatsUnlocked && (heldKeys & 0x400) != 0x0) {
						catchWon = true;
						screen21Step = 4;
					}
					// The catcher moves 10 px per tick. The lanes are 20 px apart at multiples of
					// 10, so it stops exactly on a lane after two ticks.
					if (catcherX < laneX[laneIndex]) {
						catcherX += 10;
					}
					else if (catcherX > laneX[laneIndex]) {
						catcherX -= 10;
					}
					// The round is won when every target is caught and lost when remaining runs
					// out. State 3 then waits for catcherSprite's animation to finish before calling
					// endCatchRound.
					if (noteCount <= 0) {
						catchWon = true;
						screen21Step = 3;
					}
					else if (remaining <= 0) {
						catchWon = false;
						screen21Step = 3;
					}
					if (catcherSprite.isLastFrame()) {
						catcherSprite.setSequence(0);
						break;
					}
					break;
				}
				case 3: {
					if (catcherSprite.isLastFrame()) {
						endCatchRound();
						break;
					}
					break;
				}
				case 4: {
					playPendingSound();
					if ((keysPressed & 0x408020) != 0x0) {
						// The result is recorded first. A won round then goes to leftTarget and a
						// lost one to rightTarget via screen 51, unless the target is negative or
						// 188.
						markTask(1, catchWon);
						if (finishFlag) {
							sidebarDirty = true;
							pushState(75);
							break;
						}
						if (catchWon) {
							popState();
							if (leftTarget >= 0 && leftTarget != 188) {
								actionSprites[0].setSequence(3);
								nextScene = leftTarget;
								pushState(51);
								break;
							}
							break;
						}
						else {
							popState();
							if (rightTarget >= 0 && rightTarget != 188) {
								actionSprites[0].setSequence(3);
								nextScene = rightTarget;
								pushState(51);
								break;
							}
							break;
						}
					}
					break;
				}
			}
			// KEY_CANCEL opens screen 27 in every state except the result.
			if (screen21Step != 4 && (keysPressed & KEY_CANCEL) != 0x0) {
				pushState(27);
				return;
			}
		}
		else if (phase == 1) {
			dispatchEvent(level - 1, 1);
			if (loadingDone) {
				if (screen21Step != 1 && screen21Step != 0) {
					graphics.setColor(2065407);
					graphics.fillRect(1, 1, 62, 20);
					graphics.setColor(545965);
					graphics.fillRect(1, 23, 62, 92);
				}
				else {
					graphics.setColor(545965);
					graphics.fillRect(1, 1, 62, 114);
				}
				graphics.setColor(545965);
				// The sidebar is repainted only while sidebarDirty is set, and the flag is cleared
				// once the list is drawn. Any change to the list must set it.
				if (sidebarDirty) {
					graphics.fillRect(64, 1, 19, 114);
				}
				graphics.setColor(16777215);
				graphics.fillRect(0, 0, 83, 1);
				graphics.fillRect(1, 115, 83, 1);
				if (screen21Step != 1 && screen21Step != 0) {
					graphics.fillRect(1, 21, 62, 2);
				}
				graphics.fillRect(0, 0, 1, 117);
				graphics.fillRect(83, 0, 1, 115);
				graphics.fillRect(63, 0, 2, 115);
				graphics.fillRect(62, 115, 22, 1);
				// The lives row is drawn at x=90, 102, ... only when this flag is set, and the
				// flag is then cleared. Any change to remaining must also set livesDirty.
				if (livesDirty) {
					int lifeX = 90;
					for (int i = 0; i < remaining; ++i) {
						lifeIcon.setOrigin(lifeX, 103);
						lifeIcon.drawResource(graphics);
						lifeX += 12;
					}
					livesDirty = false;
				}
				if (sidebarDirty) {
					for (int i = 0; i < noteCount; ++i) {
						noteSprite.setSequence(targetNotes[i]);
						noteSprite.setOrigin(73, listY[i]);
						noteSprite.drawResource(graphics);
					}
					sidebarDirty = false;
				}
				switch (screen21Step) {
					case 0:
					case 1: {
						font.drawTextBounded(graphics, readString(0, 39), 32, 47, 60, 0, 0, 3);
						if ((blinkCounter & 0x3) < 2) {
							font.drawTextBounded(graphics, readString(0, 50), 32, 112, 60, 0, 0, 33);
							break;
						}
						break;
					}
					case 2: {
						graphics.fillRect(21, 23, 1, 92);
						graphics.fillRect(42, 23, 1, 92);
						for (int lane = 0; lane < 3; ++lane) {
							// A pending note is shown in the header at y=10 while its lane waits
							// for the drop, that is while laneTimers is parked at 100.
							if (pendingNotes[lane] >= 0 && pendingNotes[lane] > -1 && laneTimers[lane] >= 100) {
								noteSprite.setSequence(pendingNotes[lane]);
								noteSprite.setOrigin(laneX[lane], 10);
								noteSprite.drawResource(graphics);
							}
						}
						for (int lane = 0; lane < 3; ++lane) {
							// Drawing stops at the first slot below y=109, which matches the
							// newest-first order.
							for (int slot = 0; slot < 4 && noteY[lane][slot] <= 109; ++slot) {
								if (laneNotes[lane][slot] > -1) {
									noteSprite.setSequence(laneNotes[lane][slot]);
									noteSprite.setOrigin(laneX[lane], noteY[lane][slot]);
									noteSprite.drawResource(graphics);
								}
							}
						}
						catcherSprite.setOrigin(catcherX, 109);
						catcherSprite.drawResource(graphics);
						break;
					}
					case 3: {
						catcherSprite.setOrigin(catcherX, 109);
						catcherSprite.drawResource(graphics);
						break;
					}
					case 4: {
						final String s = catchWon ? readString(0, 43) : readString(0, 44);
						font.drawText(graphics, s, 32, 67, 0, 3);
						break;
					}
				}
			}
			if (level == stackTop) {
				switch (screen21Step) {
					case 4: {
						sidebarDirty = true;
						drawButtons(-1, 2, 0);
						break;
					}
					case 0:
					case 1:
					case 2:
					case 3: {
						drawButtons(3, -1, 0);
						break;
					}
				}
				return;
			}
		}
		else if (phase == 2) {
			// resetCatchGame runs before enterState and loadingDone is cleared, so the first update
			// pushes screen 15.
			resetCatchGame();
			loadingDone = false;
			enterState();
			stateChanged = false;
		}
		else if (phase == 3) {
			// Boards are set to null after release, so a second leave skips them.
			if (noteSprite != null) {
				noteSprite.release();
				noteSprite = null;
			}
			if (catcherSprite != null) {
				catcherSprite.release();
				catcherSprite = null;
			}
			if (lifeIcon != null) {
				lifeIcon.release();
				lifeIcon = null;
			}
			exitState();
			stateChanged = true;
			targetNotes = null;
			listY = null;
			listSpeed = null;
			// This undoes resetCatchGame: unit 0 is restored from saveUnitState and flag 65536 is
			// cleared on sprites 1..6.
			restoreUnitState(0);
			clearVelocity(0);
			for (int i = 0; i < 7; ++i) {
				if (i != 0) {
					if (actionSprites[i] != null) {
						actionSprites[i].setFlag(65536, false);
					}
				}
			}
		}
		else if (phase == 4) {
			enterState();
			stateChanged = false;
			// On resume, the lives row and the sidebar are redrawn in full.
			livesDirty = true;
			sidebarDirty = true;
			updateBelow = true;
		}
	}

	private static boolean containsNote(final int note) {
		for (int i = 0; i < targetNotes.length; ++i) {
			if (targetNotes[i] == note) {
				return true;
			}
		}
		return false;
	}

	private static void loadRockGame(final int phase) {
		if (phase == 0) {
			// loadStep counts update calls. The update that sees 3 sets rockGameReady and pops the
			// screen, and phase 2 resets the count.
			if (loadStep != 1 && loadStep == 3) {
				rockGameReady = true;
				popState();
			}
			++loadStep;
		}
		else if (phase == 1) {
			drawLoadingBar(loadStep, 3);
		}
		else if (phase == 2) {
			loadStep = 0;
			showHint();
		}
		else if (phase == 3) {
			clearHint();
			resetInput();
		}
	}


    /**
     * Event kinds: 0 updates one tick, 1 draws, 2 resets the round, 4 only requests a redraw, and
     * 3 drops the arrays. After kind 3, kind 2 must run again before updates or draws.
     */
    private static void runRockGame(int kind, int level) {

        // UPDATE EVENT

        if (kind == 0) {

            // The first update after a pause only pushes screen 27, unless 27 or 10 is already on
            // top; the game does not advance that tick.
            if (interruptPending) {

                if (screenStack[stackTop] != 27

                && screenStack[stackTop] != 10) {

                    pushState(27);

                }

                interruptPending = false;

                return;

            }

            // Game logic runs only while this screen is the top of screenStack.
            if (level == stackTop) {

                if (!rockGameReady) {

                    pushState(16);

                    return;

                }

                switch (screen23Step) {

                case 0:

                    if ((keysPressed & 0x400020) != 0) {

                        setState(1);

                    }

                    if ((keysPressed & KEY_CANCEL) != 0) {

                        pushState(27);

                    }

                    break;

                case 1:

                    // Movement and fire read the held-key state, so they repeat while a key is
                    // down. Menu actions read keys pressed since the last update, so they fire
                    // once per press.
                    thrusting = ((heldKeys & KEY_UP) != 0);

                    turningLeft = ((heldKeys & 0x80010) != 0);

                    turningRight = ((heldKeys & 0x100040) != 0);

                    fireRequested = ((heldKeys & 0x400020) != 0);

                    if ((keysPressed & KEY_CANCEL) != 0) {

                        pushState(27);

                    }

                    if (cheatsUnlocked) {

                        if ((keysPressed & 0x400) != 0) {

                            minigameWon = true;

                            endRockRound();

                        }

                    }

                    // Difficulty 2 has a threshold of 0 and would match at once, so it is
                    // excluded. bonusAwarded limits the offer to one per round.
                    if (rockScore >= scoreThresholds[difficulty]) {

                        if (!(difficulty == 2)) {

                            if (!bonusAwarded) {

                                menuCursor[stackTop] = 0;

                                headerText = readString(0, 65);

                                linkParts = confirmLabels;

                                setState(4);

                                bonusAwarded = true;

                            }

                        }

                    }

                    break;

                case 2:

                    // the ship's explosion has finished

                    if (deathFrame >= 20) {

                        // deathFrame is advanced by drawShip, not here, so this waits for 20 drawn
                        // frames of the wreck.
                        checkScoreTarget();

                    }

                    break;

                case 3:

                    if ((keysPressed & 0x408020) != 0) {

                        markTask(2, minigameWon);

                        if (finishFlag) {

                            needsRedraw = true;

                            pushState(75);

                            return;

                        }

                        popState();

                        if (minigameWon) {

                            if ((leftTarget >= 0)

                            && (leftTarget != 188)) {

                                actionSprites[0]

                                .setSequence(3);

                                nextScene = leftTarget;

                                pushState(51);

                            }

                        } else {

                            if ((rightTarget >= 0)

                            && (rightTarget != 188)) {

                                actionSprites[0]

                                .setSequence(3);

                                nextScene = rightTarget;

                                pushState(51);

                            }

                        }

                        return;

                    }

                    break;

                case 4:

                    int result = handleSelectionKey(linkParts.length,

                    level, KEY_UP, KEY_DOWN, -1);

                    if (result == 0) {

                        setState(1);

                    } else if (result == 1) {

                        minigameWon = true;

                        endRockRound();

                    }

                    break;

                default:

                    break;

                }

                // Ship and bullets keep updating while the ship explodes (state 2). Rocks also
                // drift behind the end screen (state 3) but freeze in states 0 and 4. Only live
                // play (state 1) tests hits.
                if (screen23Step == 1

                || screen23Step == 2) {

                    updateShip();

                    updateShots();

                }

                if (screen23Step != 0

                && screen23Step != 4) {

                    moveObjects();

                }

                if (screen23Step == 1) {

                    checkCollisions();

                    checkShipCollision();

                }

                // Every 51 ticks the HUD switches between the target score and the high score.
                if (!(difficulty == 2)) {

                    --blinkTimer;

                    if (blinkTimer < 0) {

                        blinkOn = !blinkOn;

                        hudDirty = true;

                        blinkTimer = 50;

                    }

                }

                needsRedraw = true;

                return;

            }

        } else if (kind == 4) {

            needsRedraw = true;

            return;

        } else if (kind == 1) {

            // DRAW EVENT

            if (!rockGameReady) {

                return;

            }

            if (needsRedraw && (level == stackTop)) {

                switch (screen23Step) {

                case 0:

                case 1:

                    drawButtons(3, -1, 0);

                    break;

                case 3:

                    drawButtons(-1, 2, 0);

                    break;

                default:

                    break;

                }

            }

            // The HUD is the top 10 rows; it is repainted only when the whole screen or the HUD is
            // stale.
            if (needsRedraw || hudDirty) {

                graphics.setColor(0);

                graphics.fillRect(0, 0, 128, 10);

                font.drawText(graphics, readString(0, 55) + rockScore, 7, 2, 0, 0);

                if (blinkOn) {

                    String s = readString(0, 61)

                    + scoreThresholds[difficulty];

                    font.drawText(graphics, s, 121, 13,

                    0, 8);

                } else {

                    String s = readString(0, 56)

                    + highScore;

                    font.drawText(graphics, s, 121, 13,

                    0, 8);

                }

            }

            hudDirty = false;

            needsRedraw = false;

            // The play field is 128x107 below the HUD. Translating by 10 lets game coordinates
            // start at 0, matching the 107 wrap height.
            graphics.setClip(0, 10, 128, 107);

            graphics.setColor(0);

            graphics.fillRect(0, 10, 128, 107);

            graphics.translate(0, 10);

            if (screen23Step != 0) {

                drawObjects(graphics);

                drawShots(graphics);

            }

            if ((screen23Step == 1

            || screen23Step == 2)) {

                drawShip(graphics);

            }

            // Undoes the translation absolutely, so overlay text uses screen coordinates.
            graphics.translate(-graphics.getTranslateX(),

            -graphics.getTranslateY());

            graphics.setClip(0, 0, 128, 128);

            if (screen23Step == 0) {

                font.drawTextBounded(graphics, readString(0, 59), 64, 46, 124, 0, 0, 33);

                if (!(difficulty == 2)) {

                    String a = readString(0, 60);

                    String b = "" + scoreThresholds[difficulty];

                    int w = font.measureText(a, 0, a.length());

                    // >> applies to the whole sum, so this centres both strings together: widths
                    // 40 and 20 give 64 - 30 = 34.
                    int startX = 64 - (w + bigFont.measureText(b, 0, b.length()) >> 1);

                    font.drawText(graphics, a, startX, 74,

                    0, 0);

                    bigFont.drawText(graphics, b, startX + w, 76, 0, 0);

                }

                font.drawText(graphics, readString(0, 50),

                64, 90, 0, 1);

                return;

            }

            if (screen23Step == 3) {

                font.drawText(graphics, readString(0, 57),

                64, 82, 0, 1);

                if (!(difficulty == 2)) {

                    String s = readString(0, minigameWon ? 43 : 44);

                    // With a new high score the message moves up to 46 to leave row 58 for the
                    // extra line.
                    font.drawText(graphics, s,

                    64, newHighScore ? 46 : 59, 0, 1);

                }

                if (newHighScore) {

                    font.drawText(graphics, readString(0, 58),

                    64, 58, 0, 1);

                    return;

                }

            } else if (screen23Step == 4) {

                drawMenuBox(13);

                drawButtons(-1, 2, 0);

                return;

            }

        } else if (kind == 2) {

            rockGameReady = false;

            resetGame();

            stopSound();

            return;

        } else if (kind == 3) {

            if (activeGame != null) {

                activeGame.release();

                activeGame = null;

            }

            rockX = null;

            rockY = null;

            rockRadius = null;

            rockDebrisAngle = null;

            rockVelX = null;

            rockVelY = null;

            rockExplosion = null;

            rockSize = null;

            rockShape = null;

            rockPointCount = null;

            bulletX = null;

            bulletY = null;

            bulletAngle = null;

            bulletActive = null;

        }

    }

    /**
     * Rock arrays hold 20 slots and bullet arrays 15; the loops elsewhere hard-code these sizes.
     * The arrays must exist before spawnRockWave runs.
     */
    private static void resetGame() {

        pendingWinSound = false;

        pendingLoseSound = false;

        shipX = 262144;

        shipY = 262144;

        shipAngle = 0;

        shipVelX = 0;

        shipVelY = 0;

        deathFrame = 0;

        turningLeft = false;

        turningRight = false;

        thrusting = false;

        bonusAwarded = false;

        minigameWon = false;

        activeObjects = 0;

        // Matches spawnRockWave(3) below, so the first cleared wave raises this to 4.
        waveSize = 3;

        rockX = new int[20];

        rockY = new int[20];

        rockRadius = new int[20];

        rockDebrisAngle = new int[20];

        rockVelX = new int[20];

        rockVelY = new int[20];

        rockExplosion = new int[20];

        rockSize = new byte[20];

        rockShape = new int[20][];

        rockPointCount = new int[20];

        // Bullets

        bulletX = new int[15];

        bulletY = new int[15];

        bulletAngle = new int[15];

        bulletActive = new boolean[15];

        spawnRockWave(3);

        for (int i = 0; i < bulletActive.length; i++) {

            bulletActive[i] = false;

        }

        fireCooldown = 4;

        // Score

        rockScore = 0;

        newHighScore = false;

        blinkTimer = 50;

        blinkOn = false;

        needsRedraw = true;

        hudDirty = true;

        setState(0);

    }

    /**
     * Fills the first slot whose radius is 0. If all 20 slots are taken, the rock is silently not
     * created and activeObjects is unchanged.
     */
    private static void spawnObject(int x, int y, int radius, int vx, int vy,

    int kind) {

        for (int i = 0; i < 20; i++) {

            if (rockRadius[i] == 0) {

                ++activeObjects;

                rockX[i] = x;

                rockY[i] = y;

                rockRadius[i] = radius;

                // The minimum speed is 1024, a quarter pixel per tick, compared as a square. The
                // slower axis is pushed to ±1024 and keeps its sign; a zero axis becomes +1024.
                // That alone lifts the total speed to at least 1024.
                if (vx * vx + vy * vy < 1024 * 1024) {

                    // Too slow: push one axis up to the minimum speed

                    if (Math.abs(vx) < Math.abs(vy)) {

                        if (vx == 0) {

                            vx = 1024;

                        } else {

                            vx = 1024 * (vx / Math.abs(vx));

                        }

                    } else {

                        if (vy == 0) {

                            vy = 1024;

                        } else {

                            vy = 1024 * (vy / Math.abs(vy));

                        }

                    }

                }

                rockVelX[i] = vx;

                rockVelY[i] = vy;

                rockExplosion[i] = 0;

                rockSize[i] = (byte) kind;

                rockShape[i] = new int[8];

                rockShape[i][0] = 0;

                rockPointCount[i] = 0;

                // Outline corners at random angle steps until the circle closes

                for (int j = 1; j < 8; j++) {

                    int step = nextRandom(30, 90);

                    rockShape[i][j] = rockShape[i][j - 1] + step;

                    // Corners advance by random steps until they pass 330 degrees. A corner at 360
                    // or beyond would sit on or past corner 0, so it is dropped. For example,
                    // steps of 60 reach 360 at j = 6, giving 6 corners (0 to 300).
                    if (rockShape[i][j] > 330) {

                        if (rockShape[i][j] >= 360) {

                            rockPointCount[i] = j;

                        } else {

                            rockPointCount[i] = j + 1;

                        }

                        break;

                    }

                }

                // Seven steps never passed 330, so all eight corners are kept.
                if (rockPointCount[i] == 0) {

                    rockPointCount[i] = 8;

                }

                return;

            }

        }

    }

    private static void drawObjects(Graphics g) {

        for (int i = 0; i < 20; i++) {

            if (rockRadius[i] <= 0) {

                continue;

            }

            if (rockExplosion[i] == 0) {

                g.setColor(0x00FFFFFF);

                int r = rockRadius[i] >> 12, x1, y1, x2, y2;

                int m = rockPointCount[i];

                for (int j = 0; j < m; j++) {

                    // + binds tighter than >>, so the pixel offset r * cos is added in fixed point
                    // and the sum is shifted once. cosOf results are treated as 12-bit fixed
                    // point, and cosOf(90 - a) is used as the sine.
                    x1 = rockX[i] + r * cosOf(rockShape[i][j]) >> 12;

                    y1 = rockY[i] + r * cosOf(90 - rockShape[i][j]) >> 12;

                    x2 = rockX[i] + r

                    * cosOf(rockShape[i][(j + 1) % m]) >> 12;

                    y2 = rockY[i] + r

                    * cosOf(90 - rockShape[i][(j + 1) % m]) >> 12;

                    g.drawLine(x1, y1, x2, y2);

                }

            } else {

                // Exploding: four spinning triangles flying apart and fading out

                int bright = 255 - rockExplosion[i] * (522240 / rockRadius[i]);

                // The fade is timed to the explosion's length. With radius R pixels (R << 12
                // stored), each explosion step costs about 255 / (2R) brightness, reaching black
                // near step 2R, where moveObjects frees the slot. For R = 8: 522240 / 32768 = 15
                // per step, so step 16 gives 15. The clamps absorb integer rounding.
                if (bright < 0) {

                    bright = 0;

                }

                if (bright > 255) {

                    bright = 255;

                }

                g.setColor(bright, bright, bright);

                int angle = rockDebrisAngle[i];

                int r2 = (rockRadius[i] >> 12) + rockExplosion[i];

                // 30 degrees of spin per explosion step; the step grows by 2 per tick, so 60
                // degrees per tick.
                int spin = rockExplosion[i] * 360 / 12;

                int x1, y1, x2, y2, x3, y3, cx, cy;

                for (int j = 0; j < 4; j++) {

                    cx = rockX[i] + r2 * cosOf(angle) >> 12;

                    cy = rockY[i] + r2 * cosOf(90 - angle) >> 12;

                    x1 = 4 * cosOf(spin) >> 12;

                    y1 = 4 * cosOf(90 - spin) >> 12;

                    x2 = 4 * cosOf(120 + spin) >> 12;

                    y2 = 4 * cosOf(330 - spin) >> 12;

                    x3 = 4 * cosOf(240 + spin) >> 12;

                    y3 = 4 * cosOf(210 - spin) >> 12;

                    g.drawLine(cx + x1, cy + y1, cx + x2, cy + y2);

                    g.drawLine(cx + x2, cy + y2, cx + x3, cy + y3);

                    g.drawLine(cx + x3, cy + y3, cx + x1, cy + y1);

                    angle += 90;

                    spin += 90;

                }

            }

        }

    }

    private static void moveObjects() {

        for (int i = 0; i < 20; i++) {

            if (rockRadius[i] <= 0) {

                continue;

            }

            // Velocities stay well under one field size, so adding the size once before % keeps
            // the result non-negative (Java's % keeps the dividend's sign). At -1 px: (-4096 +
            // 524288) % 524288 = 520192, i.e. 127 px.
            rockX[i] = rockX[i] + rockVelX[i];

            rockY[i] = rockY[i] + rockVelY[i];

            // wrap around the 128x107 play field

            rockX[i] = (rockX[i] + (128 << 12)) % (128 << 12);

            rockY[i] = (rockY[i] + (107 << 12)) % (107 << 12);

            // Exploding rocks keep moving and still count in activeObjects until the explosion
            // reaches twice the radius in pixels. Only then is the slot freed, so a new wave waits
            // for the last explosion to end.
            if (rockExplosion[i] > 0) {

                if (rockExplosion[i] >= ((rockRadius[i] >> 12) << 1)) {

                    rockRadius[i] = 0;

                    --activeObjects;

                } else {

                    rockExplosion[i] += 2;

                }

            }

        }

    }

    private static void checkCollisions() {

        // Fixed-point coordinates reach 128 << 12 = 524288, so a squared distance can pass 2^31;
        // the squares are taken in long to avoid int overflow.
        long x, y;

        for (int i = 0; i < 20; i++) {

            if (rockRadius[i] <= 0) {

                continue;

            }

            if (rockExplosion[i] == 0) {

                for (int j = 0; j < 15; j++) {

                    // has this bullet hit?

                    x = rockX[i] - bulletX[j];

                    y = rockY[i] - bulletY[j];

                    long r = rockRadius[i];

                    // Only active bullets count, and a hit must be strictly inside the radius.
                    if ((bulletActive[j]) && (r * r

                    > x * x + y * y)) {

                        // Hit!

                        rockExplosion[i] = 1;

                        if (rockSize[i] > 0) {

                            // split into two smaller rocks

                            r = r >> 1;

                            int xx = rockX[i];

                            int yy = rockY[i];

                            // Children get half the parent's radius, and their speed is divided by
                            // 1.5 times the child radius in pixels, so smaller rocks fly faster. A
                            // 16 px parent gives 8 px children with m = 12, so each axis is at
                            // most 6 << 12 / 12 = 2048 (0.5 px per tick) before spawnObject's
                            // minimum-speed rule.
                            int m = (int) (((r >> 12) * 3) / 2);

                            for (int k = 0; k < 2; k++) {

                                spawnObject(xx, yy,

                                (int) r, ((nextRandom(0, 12) - 6) << 12)

                                / m, ((nextRandom(0, 12) - 6) << 12)

                                / m, rockSize[i] - 1);

                            }

                        }

                        bulletActive[j] = false;

                        byte size = rockSize[i];

                        // Size 0 rocks never split and are worth the most; rockSize is read after
                        // spawning because children go into other slots.
                        setScore(rockScore + rockScores[size]);

                        playSound(11, false);

                        // A rock splits once, so other bullets inside it this tick fly on.
                        break;

                    }

                }

            }

        }

        // wave cleared: start a bigger one

        if (activeObjects == 0) {

            // waveSize is capped at 20, the number of rock slots.
            ++waveSize;

            if (waveSize > 20) {

                waveSize = 20;

            }

            spawnRockWave(waveSize);

        }

    }

    private static void updateShots() {

        --fireCooldown;

        // fireCooldown restarts at 4 after every attempt, even when no bullet slot is free, so
        // shots come at most every fifth tick. fireRequested is cleared only when a bullet is
        // actually fired.
        if (fireRequested && fireCooldown < 0) {

            // find a free bullet

            for (int i = 0; i < 15; i++) {

                if (bulletActive[i]) {

                    continue;

                }

                // Bullets start 8 px along the heading, at the ship's nose as drawn by drawShip.
                bulletX[i] = shipX + cosOf(shipAngle) * 8;

                bulletY[i] = shipY + cosOf(90 - shipAngle) * 8;

                bulletAngle[i] = shipAngle;

                bulletActive[i] = true;

                fireRequested = false;

                break;

            }

            fireCooldown = 4;

        }

        for (int i = 0; i < 15; i++) {

            if (!bulletActive[i]) {

                continue;

            }

            bulletX[i] = bulletX[i]

            + cosOf(bulletAngle[i]) * 3;

            bulletY[i] = bulletY[i]

            + cosOf(90 - bulletAngle[i]) * 3;

            int x = bulletX[i] >> 12;

            int y = bulletY[i] >> 12;

            // Bullets do not wrap; they are dropped once their pixel position leaves 0..128.
            if ((x < 0) || (x > 128) || (y < 0) || (y > 128)) {

                bulletActive[i] = false;

            }

        }

    }

    private static void drawShots(Graphics g) {

        for (int i = 0; i < 15; i++) {

            if (!bulletActive[i]) {

                continue;

            }

            int x = bulletX[i] >> 12;

            int y = bulletY[i] >> 12;

            g.setColor(255 << 8);

            g.drawLine(x - 1, y, x + 1, y);

            g.drawLine(x, y - 1, x, y + 1);

        }

    }

    private static void updateShip() {

        if (turningRight) {

            shipAngle = (shipAngle + 12) % 360;

        }

        if (turningLeft) {

            // Adding 360 first keeps the operand of % non-negative when turning left from 0.
            shipAngle = (shipAngle + 360 - 12) % 360;

        }

        // Engines

        if (thrusting) {

            // Full thrust adds 0.22 of the unit vector, about 901 units (0.22 px) per tick
            // squared.
            shipVelX += cosOf(shipAngle) * 22 / 100;

            shipVelY += cosOf(90 - shipAngle) * 22 / 100;

            // Each axis is clamped to 20 px per tick on its own, so the diagonal speed can exceed
            // 20.
            if (shipVelX > (20 << 12)) {

                shipVelX = (20 << 12);

            } else if (shipVelX < -(20 << 12)) {

                shipVelX = -(20 << 12);

            }

            if (shipVelY > (20 << 12)) {

                shipVelY = (20 << 12);

            } else if (shipVelY < -(20 << 12)) {

                shipVelY = -(20 << 12);

            }

        } else {

            // drift to a stop

            if (shipVelX > 0) {

                // Drag of 655 units is about 0.16 px per tick. The check after each subtraction
                // stops at 0 instead of overshooting into reverse.
                shipVelX = shipVelX - 655;

                if (shipVelX < 0) {

                    shipVelX = 0;

                }

            } else if (shipVelX < 0) {

                shipVelX = shipVelX + 655;

                if (shipVelX > 0) {

                    shipVelX = 0;

                }

            }

            if (shipVelY > 0) {

                shipVelY = shipVelY - 655;

                if (shipVelY < 0) {

                    shipVelY = 0;

                }

            } else if (shipVelY < 0) {

                shipVelY = shipVelY + 655;

                if (shipVelY > 0) {

                    shipVelY = 0;

                }

            }

        }

        // If we're out of bounds, warp.

        shipX = (shipX + shipVelX + (128 << 12)) % (128 << 12);

        shipY = (shipY + shipVelY + (107 << 12)) % (107 << 12);

    }

    private static void drawShip(Graphics g) {

        // The nose is 8 px along the heading; the tail corners at ±150 degrees make the rear 60
        // degrees wide.
        int x1 = shipX + cosOf(shipAngle) * 8 >> 12;

        int y1 = shipY + cosOf(90 - shipAngle) * 8 >> 12;

        int x2 = shipX + cosOf(shipAngle + 150) * 8 >> 12;

        int y2 = shipY + cosOf(90 - (shipAngle + 150)) * 8 >> 12;

        int x3 = shipX + cosOf(shipAngle + 210) * 8 >> 12;

        int y3 = shipY + cosOf(90 - (shipAngle + 210)) * 8 >> 12;

        if (deathFrame == 0) {

            // setColor(int) ignores the high byte, so this is plain green.
            g.setColor(0xFF00FF00);

            g.drawLine(x1, y1, x2, y2);

            g.drawLine(x2, y2, x3, y3);

            g.drawLine(x3, y3, x1, y1);

        } else if (deathFrame < 20) {

            // shaking, fading wreck

            g.setColor(255 * (20 - deathFrame) / 20 << 8);

            g.drawLine(x1 + nextRandom(0, deathFrame) - (deathFrame / 2), y1

            + nextRandom(0, deathFrame) - (deathFrame / 2), x2

            + nextRandom(0, deathFrame) - (deathFrame / 2), y2

            + nextRandom(0, deathFrame) - (deathFrame / 2));

            g.drawLine(x2 + nextRandom(0, deathFrame) - (deathFrame / 2), y2

            + nextRandom(0, deathFrame) - (deathFrame / 2), x3

            + nextRandom(0, deathFrame) - (deathFrame / 2), y3

            + nextRandom(0, deathFrame) - (deathFrame / 2));

            g.drawLine(x3 + nextRandom(0, deathFrame) - (deathFrame / 2), y3

            + nextRandom(0, deathFrame) - (deathFrame / 2), x1

            + nextRandom(0, deathFrame) - (deathFrame / 2), y1

            + nextRandom(0, deathFrame) - (deathFrame / 2));

            // The death animation is advanced by drawing, so its pace follows the redraw rate.
            deathFrame++;

        }

        if ((deathFrame == 0) && (thrusting)) {

            g.setColor(0xFF00FF00);

            // Front thruster

            x1 = (shipX + cosOf(shipAngle + 170) * 8) >> 12;

            y1 = (shipY + cosOf(90 - (shipAngle + 170)) * 8) >> 12;

            // 8 * 5 / 4 = 10, so each flame runs from 8 to 10 px at ±10 degrees around the tail.
            x2 = (shipX + ((8 * 5 / 4) * cosOf(shipAngle + 170))) >> 12;

            y2 = (shipY + ((8 * 5 / 4) * cosOf(90 - (shipAngle

            + 170)))) >> 12;

            g.drawLine(x1, y1, x2, y2);

            // Back thruster

            x1 = (shipX + cosOf(shipAngle + 190) * 8) >> 12;

            y1 = (shipY + cosOf(90 - (shipAngle + 190)) * 8) >> 12;

            x2 = (shipX + ((8 * 5 / 4) * cosOf(shipAngle + 190))) >> 12;

            y2 = (shipY + ((8 * 5 / 4) * cosOf(90 - (shipAngle

            + 190)))) >> 12;

            g.drawLine(x1, y1, x2, y2);

        }

    }

    private static void checkShipCollision() {

        long x, y;

        for (int i = 0; i < 20; i++) {

            if (rockRadius[i] <= 0) {

                continue;

            }

            if (rockExplosion[i] == 0) {

                x = rockX[i] - shipX;

                y = rockY[i] - shipY;

                // The ship counts as a circle of 4 px added to the rock's radius.
                long r = rockRadius[i] + (4 << 12);

                if ((deathFrame == 0) && r * r > x * x + y

                * y) {

                    // Hit!

                    rockExplosion[i] = 1;

                    rockDebrisAngle[i] = nextRandom(0, 360);

                    r = rockRadius[i];

                    if ((deathFrame == 0) && (rockSize[i] > 0)) {

                        // split into two smaller rocks

                        r = r >> 1;

                        int xx = rockX[i];

                        int yy = rockY[i];

                        int m = (int) (((r >> 12) * 3) / 2);

                        for (int k = 0; k < 2; k++) {

                            spawnObject(xx, yy,

                            (int) r, ((nextRandom(0, 12) - 6) << 12)

                            / m, ((nextRandom(0, 12) - 6) << 12)

                            / m, rockSize[i] - 1);

                        }

                    }

                    // deathFrame becomes non-zero here, which stops any further rock in this loop
                    // from hitting the ship and starts the wreck animation.
                    deathFrame++;

                    setState(2);

                }

            }

        }

    }

    /**
     * Points count only in live play; a new high score also forces a HUD repaint.
     */
    private static void setScore(int newScore) {

        if (screen23Step == 1) {

            rockScore = newScore;

            if (rockScore > highScore) {

                highScore = rockScore;

                newHighScore = true;

                hudDirty = true;

            }

        }

    }

    /**
     * Every state change forces a full redraw.
     */
    private static void setState(int state) {

        screen23Step = state;

        needsRedraw = true;

    }

    /**
     * Ends the round in state 3. At difficulty 2 the sound choice depends on a new high score
     * instead of minigameWon.
     */
    private static void endRockRound() {

        setState(3);

        if ((difficulty != 2)) {

            if (minigameWon) {

                playSound(3, true);

            } else {

                playSound(7, true);

            }

        } else {

            if (newHighScore) {

                playSound(3, true);

            } else {

                playSound(7, true);

            }

        }

        // Clears bullets so none remain on the end screen.
        for (int i = 0; i < 15; i++) {

            bulletActive[i] = false;

        }

    }


    // Spawns rocks near a random screen edge, each one heading towards the centre.
    private static void spawnRockWave(int count)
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
            // = 128 gives -2048, so rocks move towards the centre from either edge.
            spawnObject(x, y, 49152, (64 - x << 12) / 128, (64 - y << 12) / 128, 2);
        }
    }

    /**
     * Once minigameWon is true it stays true. Difficulty 2 always sets it. Example: at difficulty
     * 0, rockScore 7199 leaves it false and 7200 sets it.
     */
    private static void checkScoreTarget()
    {
        if(screen23Step == 0)
            locked = true;
        if(!minigameWon && difficulty != 2 && rockScore < scoreThresholds[difficulty])
            minigameWon = false;
        else
            minigameWon = true;
        endRockRound();
    }

    private static void loadMemoryGame(int phase, int level)
    {
        if(phase == 0)
        {
            // Loading is spread over three calls, one step per highScore value 0, 1 and 2; highScore
            // advances by one on every call.
            if(highScore != -1)
                if(highScore == 0)
                    openPack(9, true);
                else
                if(highScore == 1)
                {
                    symbolSprite = create();
                    symbolSprite.frames = createDefaultArray();
                    parseResource(symbolSprite.frames, 5, false, 3, null);
                    // Takes the first item sprite whose cacheKey is 3. If there is none,
                    // actionCanvas keeps its previous value.
                    for(int n = 0; n < itemSprites.length; n++)
                    {
                        GameCanvas item;
                        if((item = itemSprites[n]).cacheKey != 3)
                            continue;
                        actionCanvas = item;
                        actionCanvas.setSequence(1);
                        break;
                    }

                } else
                if(highScore == 2)
                {
                    closePack();
                    memoryLoaded = true;
                    resetInput();
                    popState();
                }
            highScore++;
        } else
        if(phase == 1)
        {
            // Example: in mode 3 with savedBonusSteps 2 and highScore 0, the bar shows step 3 of 5.
            int steps = 3;
            int step = highScore + 1;
            if(gameMode == 3)
            {
                steps += savedBonusSteps;
                step += savedBonusSteps;
            }
            drawLoadingBar(step, steps);
        } else
        if(phase == 2)
        {
            // -1 stops the load steps in phase 0.
            highScore = -1;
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

    private static void runMemoryGame(int phase, int level)
    {
        if(phase == 0)
        {
            int handled;
            // A pending pause uses up one update: it opens screen 27 unless that screen or screen
            // 10 is already on top, and the round does not advance in that tick.
            if(interruptPending)
            {
                int top = screenStack[stackTop];
                if(top != 27 && top != 10)
                    pushState(27);
                interruptPending = false;
                handled = 1;
            } else
            {
                handled = 0;
            }
            if(handled != 0)
                return;
            if(level != stackTop && updateParent && memoryLoaded)
            {
                dispatchEvent(level - 1, 0);
                updateParent = false;
            }
            if(level == stackTop)
            {
                if(updateBelow)
                    dispatchEvent(level - 1, 0);
                // memoryLoaded stays false until the third load step of loadMemoryGame sets it; until then
                // updates push screen 17.
                if(!memoryLoaded)
                {
                    pushState(17);
                    return;
                } else
                {
                    if(screen22Step != 3)
                        updateBelow = true;
                    switch(screen22Step)
                    {
                    default:
                        break;

                    case 0:
                        if((keysPressed & 0x400020) != 0)
                            screen22Step = 1;
                        break;

                    case 1:
                        boardOffsetX++;
                        // With cheatsUnlocked set, key 0x400 ends the game as a forced win, because
                        // finishRound keeps a memoryWon that is already true.
                        if(cheatsUnlocked && (keysPressed & 0x400) != 0)
                        {
                            memoryWon = true;
                            finishRound();
                        }
                        // Each symbol is shown for 10 ticks, so a pattern of 4 finishes showing
                        // after 40 ticks.
                        if(boardOffsetX == patternLength * 10)
                        {
                            screen22Step = 3;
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
                            if((keysPressed & 1 << expected) != 0)
                            {
                                hits++;
                                matched[inputIndex] = true;
                            }
                            if((keysPressed & 0x3ff) != 0)
                            {
                                // The lowest set key bit is the entered symbol.
                                int symbol = 0;
                                // This loop always stops because the check above guarantees one of
                                // the low ten bits is set.
                                for(int bits = keysPressed; (bits & 1) == 0; bits >>= 1)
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
                            screen22Step = 4;
                            actionCanvas.resetAnimation();
                            actionSprites[0].resetAnimation();
                            hits = 0;
                            boardOffsetX = 0;
                            if(inputIndex > patternLength)
                                inputIndex = patternLength;
                        }
                        if(cheatsUnlocked && (keysPressed & 0x400) != 0)
                        {
                            memoryWon = true;
                            finishRound();
                        }
                        break;

                    case 4:
                        boardOffsetX++;
                        // Feedback lasts 16 ticks, then the next round replays the pattern one
                        // symbol longer.
                        if(boardOffsetX == 16)
                        {
                            screen22Step = 1;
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
                        playPendingSound();
                        if((keysPressed & 0x408020) != 0)
                            showRoundResult();
                        break;
                    }
                    // KEY_CANCEL leaves to screen 27 in every state except the result screen.
                    if(screen22Step != 5 && (keysPressed & KEY_CANCEL) != 0)
                    {
                        pushState(27);
                        return;
                    }
                }
            }
        } else
        if(phase == 1)
        {
            if(memoryLoaded)
            {
                dispatchEvent(level - 1, 1);
                if(stackTop == level)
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
                    font.drawText(graphics, (new StringBuffer()).append(readString(0, 47)).append(roundCounts[difficulty]).toString(), 64, 69, 0, 1);
                    font.drawText(graphics, (new StringBuffer()).append(readString(0, 49)).append(round + 1).append("/").append(roundCounts[difficulty]).toString(), 86, 69, 0, 4);
                    shownScore = collected;
                    shownRound = round;
                }
                headerDirty = false;
                switch(screen22Step)
                {
                case 0:
                    font.drawTextBounded(graphics, readString(0, 41), 64, 91, 124, 15, 9, 3);
                    if((blinkCounter & 3) < 2)
                        font.drawTextBounded(graphics, readString(0, 50), 64, 108, 120, 0, 0, 33);
                    break;

                case 1:
                case 3:
                case 4:
                    if(screen22Step == 1)
                        font.drawTextBounded(graphics, readString(0, 41), 64, 84, 124, 15, 9, 17);
                    else
                    if(screen22Step == 3)
                        font.drawTextBounded(graphics, readString(0, 42), 64, 84, 124, 15, 9, 17);
                    // Centres a row of symbols spaced 18 pixels apart on x = 64. Example:
                    // patternLength 4 gives 64 - 27 = 37, so symbols are drawn at 37, 55, 73 and
                    // 91.
                    int x = 64 - (18 * (patternLength - 1) >> 1);
                    int from = 0;
                    int entered = 0;
                    int to;
                    if(screen22Step == 1)
                    {
                        // Reveals one more symbol every 10 ticks, capped at the pattern length;
                        // only the newest one is drawn.
                        if((to = boardOffsetX / 10 + 1) > patternLength)
                            to = patternLength;
                        from = to - 1;
                        x += 18 * from;
                    } else
                    if(screen22Step == 3)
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
                    if(screen22Step == 3 || screen22Step == 4 && (blinkCounter & 3) < 2 || screen22Step == 1 && boardOffsetX % 10 < 8)
                        for(; from < to; from++)
                        {
                            graphics.setClip(0, 79, 128, 36);
                            int symbol = pattern[from];
                            if(screen22Step == 3 && from >= entered)
                                symbol = 10;
                            else
                            if(screen22Step == 3 || screen22Step == 4)
                                symbol = answers[from];
                            symbolSprite.setSequence(symbol);
                            // Entered answers that did not match are drawn with colour index 1.
                            if(screen22Step != 1 && !matched[from] && (screen22Step != 3 || from < entered))
                                symbolSprite.colorIndex = 1;
                            else
                                symbolSprite.colorIndex = 0;
                            symbolSprite.setOrigin(x, 102);
                            symbolSprite.drawResource(graphics);
                            x += 18;
                        }
                    if(screen22Step == 3)
                        to = entered;
                    if(screen22Step != 1 && to > 0)
                    {
                        // The sequence is only set and restarted when it changes; otherwise the
                        // animation would restart on every frame.
                        if(matched[to - 1])
                        {
                            if(actionSprites[0].animation != 16)
                            {
                                actionSprites[0].setSequence(16);
                                actionSprites[0].resetAnimation();
                                actionCanvas.resetAnimation();
                            }
                        } else
                        if(actionSprites[0].animation != 36)
                        {
                            actionSprites[0].setSequence(36);
                            actionSprites[0].resetAnimation();
                            actionCanvas.resetAnimation();
                        }
                    } else
                    if(actionSprites[0].animation != 2)
                    {
                        actionSprites[0].setSequence(2);
                        actionSprites[0].resetAnimation();
                        actionCanvas.resetAnimation();
                    }
                    actionSprites[0].setFlag(FLIPPED_H, false);
                    actionSprites[0].setFlag(0x100000, true);
                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                    break;

                case 5:
                    String result;
                    if(memoryWon)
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
            if(level == stackTop)
            {
                graphics.setClip(0, 0, 128, 128);
                if(screen22Step == 5)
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
            memoryLoaded = false;
            resetRound();
            enterState();
            resetInput();
            return;
        }
        if(phase == 3)
        {
            // Runs on exit: releases the panel and the round arrays, and restores the unit state
            // saved in resetRound.
            if(symbolSprite != null)
            {
                symbolSprite.release();
                symbolSprite = null;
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
            updateBelow = true;
            return;
        } else
        {
            return;
        }
    }

    private static void resetRound()
    {
        pendingWinSound = false;
        pendingLoseSound = false;
        collected = 0;
        hits = 0;
        round = 0;
        memoryWon = false;
        boardOffsetX = 0;
        startingLine = 1;
        inputIndex = 0;
        initSequence();
        screen22Step = 0;
        // -1 never equals a real score, so the first paint always draws the header.
        shownScore = -1;
        headerDirty = true;
        updateBelow = true;
        // The unit position is saved before being moved to actionSpots[9], and phase 3 of runMemoryGame
        // restores it.
        saveUnitState(0);
        unitX[0] = actionSpots[9][0];
        unitY[0] = actionSpots[9][1];
        actionSprites[0].setSequence(2);
        actionSprites[0].setFlag(0x100000, true);
    }

    private static void finishRound()
    {
        // A win set earlier by the skip key is kept; otherwise the game is won only when every
        // round was collected.
        if(!memoryWon)
            memoryWon = collected >= roundCounts[difficulty];
        // Ending while still on the intro screen also sets locked.
        if(screen22Step == 0)
            locked = true;
        screen22Step = 5;
        actionSprites[0].setFlag(0x100000, false);
        if(memoryWon)
        {
            pendingWinSound = true;
            actionSprites[0].setSequence(2);
        } else
        {
            pendingLoseSound = true;
            actionSprites[0].setSequence(26);
        }
    }

    private static void initSequence()
    {
        pattern = new byte[6];
        answers = new byte[6];
        matched = new boolean[6];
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
        markTask(3, memoryWon);
        // With finishFlag set, this pushes screen 75 and returns before the round is popped.
        if(finishFlag)
        {
            pushState(75);
            return;
        }
        popState();
        if(memoryWon)
        {
            // A negative target or 188 means no follow-up scene.
            if(leftTarget >= 0 && leftTarget != 188)
            {
                actionSprites[0].setSequence(3);
                nextScene = leftTarget;
                pushState(51);
            }
        } else
        if(rightTarget >= 0 && rightTarget != 188)
        {
            actionSprites[0].setSequence(3);
            nextScene = rightTarget;
            pushState(51);
            return;
        }
    }

    private static void runDifficultyMenu(int phase, int level)
    {
        if(phase == 0)
        {
            dispatchEvent(level - 1, 0);
            if(level == stackTop)
            {
                int choice;
                // -1 means back and a value of 0 or more is the chosen row; any other result
                // leaves the menu open.
                if((choice = handleSelectionKey(linkParts.length, level, KEY_UP, KEY_DOWN, -1)) == -1)
                {
                    popState();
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
                        storyStart = -1;
                        resetStack(41);
                        break;

                    case 2:
                        resetStack(23);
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
            menuCursor[level] = 0;
            headerText = readString(0, 54);
            // The third difficulty row is offered only in game mode 2.
            if(gameMode == 2)
                linkParts = (new String[] {
                    difficultyNames[0], difficultyNames[1], difficultyNames[2]
                });
            else
                linkParts = (new String[] {
                    difficultyNames[0], difficultyNames[1]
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
                // stackTop is lowered for this call so the screen below paints as if it were on
                // top; it is then restored.
                stackTop--;
                needsRedraw = true;
                dispatchEvent(level - 1, 1);
                stackTop++;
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
        goldChange = (short)value;
        resultTitle = label;
        if(statBonus != null)
        {
            for(int k = 1; k < 7; k++)
            {
                // For each slot k from 1 to 6 except playerCharacter, favoredSkills holds a pair of
                // indices at 2k and 2k + 1. The pair member with the lower skill plus bonus is the
                // one checked, and a tie picks the second.
                if(k == playerCharacter)
                    continue;
                int first = favoredSkills[(k << 1) + 0];
                int second = favoredSkills[(k << 1) + 1];
                int weaker = skillLevels[first] + statBonus[first] >= skillLevels[second] + statBonus[second] ? second : first;
                byte excess = (byte)(friendship[k] - skillLevels[weaker] - statBonus[weaker]);
                if(statAdjust != null)
                    excess += statAdjust[k];
                // Lowers the adjustment until the excess becomes zero, which makes statAdjust[k]
                // equal the weaker total minus the limit. Example: limit 10 with a weaker total of
                // 7 gives -3, whatever the old adjustment was. Values are bytes and wrap outside
                // -128 to 127.
                if(excess > 0 && friendship[k] > 0)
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
                        pushState(34);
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
                            case 0:
                                unitX[index] = targetX[index];
                                unitY[index] = targetY[index];
                                actionSprites[index].setOrigin(unitX[index], unitY[index]);
                                actionSprites[index].setSequence(sequence);
                                break;

                            // Any other mode only marks the unit with unitSpeeds 2 and keeps the
                            // sequence in pendingSequences.
                            default:
                                actionSprites[index].setFlag(FLIPPED_H, false);
                                unitSpeeds[index] = 2;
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
                        // page, with 0 meaning playerCharacter. The next character '>' puts the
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
                                activePage = playerCharacter;
                            }
                        }
                        portraitRight = tag.charAt(3) == '>';
                        selectPage();
                        break;

                    case 101: // 'e'
                        busy = false;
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
                            case 0:
                                changedFlag = true;
                                break;

                            case 1:
                                noticePending = true;
                                break;

                            case 2:
                                resetStack(73);
                                break;
                        }
                        break;

                    case 71: // 'G'
                        slot = tag.charAt(2) - 48;
                        // Layout is "[G<slot><any char><3 digits><3 digits>]". For example,
                        // "[G2x012034]" gives slot 2, leftTarget 12 and rightTarget 34.
                        leftTarget = Integer.parseInt(tag.substring(4, 7));
                        rightTarget = Integer.parseInt(tag.substring(7, 10));
                        // Only in eventState 1, on the scene stored at courseTimes[eventIndex][2],
                        // do the targets become the pending scene.
                        if (eventState == 1 && nextScene == courseTimes[eventIndex][2])
                        {
                            pendingScene = leftTarget;
                            tickTimer = rightTarget;
                        }
                        popState();
                        autoPlay = true;
                        switch (slot)
                        {
                            case 0:
                            case 5:
                                autoPlay = false;
                                canAdvance = true;
                                minigameWon = true;
                                // A negative pendingScene means there is none. Scene 188 is never
                                // entered from here.
                                if (pendingScene >= 0 && pendingScene != 188)
                                {
                                    actionSprites[0].setSequence(3);
                                    nextScene = pendingScene;
                                    pushState(51);
                                }
                                break;

                            case 1:
                                menuResult = 0;
                                break;

                            case 2:
                                menuResult = 1;
                                break;

                            case 3:
                                menuResult = 2;
                                break;

                            case 4:
                                menuResult = 3;
                                break;
                        }
                        // Slots 0 and 5 leave menuResult unchanged, so this test then uses the
                        // earlier choice. Choices 1 to 3 take their flag (0 the first time, 1
                        // after) and then mark it as used.
                        if (menuResult == 3 || menuResult == 1 || menuResult == 2)
                        {
                            difficulty = bonusFlags[menuResult];
                            bonusFlags[menuResult] = 1;
                        } else
                        if (menuResult != 0 && nextScene != 187)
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
                        if ((slot = tag.charAt(2) - 48) != currentLocation)
                        {
                            if (currentLocation != slot)
                            {
                                targetLocation = slot;
                                sceneReady = false;
                                arrivalHandled = false;
                            }
                            locationScenes[slot] = nextScene;
                            actionFinished = true;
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
                            actionSprites[index].setFlag(FLIPPED_H, flag);
                            actionSprites[index].setSequence(animation);
                        }
                        break;
                    case 81: // 'Q'
                        // [Q<question>:<first answer>:<second answer>]
                        String[] answerTexts = new String[2];
                        int i = tag.indexOf(":");
                        String question = tag.substring(2, i);
                        int answerStart = i + 1;
                        i = tag.indexOf(":", answerStart);
                        answerTexts[0] = tag.substring(answerStart, i);
                        String secondAnswer = tag.substring(i + 1, tag.length() - 1);
                        linkParts = answerTexts;
                        // linkParts is the same array as answerTexts, so this fills its second entry.
                        linkParts[1] = secondAnswer;
                        questionActive = true;
                        menuCursor[stackTop] = 0;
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
            parseResource(pages[i].frames, portraitIds[i], true, 1, null);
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
            dialogTextX = 4;
            if (currentPage != null)
            {
                currentPage.setOrigin(89, 128);
                currentPage.setFlag(FLIPPED_H, false);
            }
            return;
        } else
        {
            textBoxX = 30;
            dialogTextX = 43;

            if (currentPage != null)
            {
                currentPage.setOrigin(39, 128);
                currentPage.setFlag(FLIPPED_H, true);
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
        dialogTextX = 4;
        textWidth = 120;
        currentPage = null;
    }

    /**
     * With flag false, the page at playerCharacter is kept.
     */
    private static void releasePages(boolean flag)
    {
        for (int i = 0; i < pages.length; i++)
        {
            if (pages[i] != null && (flag || i != playerCharacter) && pages[i] != null)
            {
                pages[i].release();
                pages[i] = null;
            }
        }

    }

    /**
     * True if the id is in either list. Only the first blockedCount and allowedCount entries are
     * searched, not the whole arrays.
     */
    private static boolean containsId(int i)
    {
        for (int j = 0; j < blockedCount; j++)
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
    private static void setTransitionState(int i)
    {
        transitionState = i;
        transitionTimer = 0;
        switch (transitionState)
        {
            case 1:
                fadeIn = true;
                fadeActive = true;
                resetFade();
                break;

            case 3:
                fadeIn = false;
                fadeActive = true;
                resetFade();
                break;
        }
    }

    // Menu state: 0 = update, 1 = paint, 2 = enter, 3 = leave.
    private static void runExtras(int i, int j)
    {
        if (i == 0)
        {
            if (menuReady)
            {
                if ((keysPressed & 0x100040) != 0)
                {
                    linkCursor++;
                } else
                {
                    if ((keysPressed & 0x80010) != 0)
                    {
                        linkCursor--;
                    } else
                    {
                        if ((keysPressed & 0x408020) != 0)
                        {
                            // Confirming only works on entries whose app property was found while
                            // loading.
                            if (linkAvailable[linkCursor])
                            {
                                confirmed = true;
                            }
                        } else
                        if ((keysPressed & KEY_CANCEL) != 0)
                        {
                            exiting = true;
                            popState();
                            return;
                        }
                    }
                }
                // The selection wraps over 0 to 3: -1 becomes 3 and 4 becomes 0.
                if (linkCursor < 0)
                {
                    linkCursor = 3;
                } else
                {
                    if (linkCursor > 3)
                    {
                        linkCursor = 0;
                    }
                }
                if (lastSelection != linkCursor)
                {
                    lastSelection = linkCursor;
                }
                arrowTicks++;
                // Gives blinkFrame 0,1,2,3,4,3,2,1 over each 8 updates. The arrows move out by
                // that many pixels.
                if ((arrowTicks & 7) < 4)
                {
                    blinkFrame = arrowTicks & 3;
                } else
                {
                    blinkFrame = 4 - (arrowTicks & 3);
                }
                return;
            }
            if (j == stackTop)
            {
                pushState(76);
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
                    if (linkCursor == 3)
                    {
                        activeCanvas.setOrigin(64, 17);
                        activeCanvas.drawResource(graphics);
                        String s = readString(8, 0) + " " + readString(8, 1) + " " + readString(8, 2) + " " + readString(8, 3);
                        font.drawTextBounded(graphics, s, 64, 57, 82, 0, 0, 3);
                    } else
                    {
                        menuIcons[linkCursor].setOrigin(64, 54);
                        menuIcons[linkCursor].drawResource(graphics);
                        font.drawTextBounded(graphics, readString(8, 6 + linkCursor), 64, 121, 108, 40, 8, 33);
                    }
                }
                if (linkAvailable[linkCursor])
                {
                    // The highlight is drawn only during the first half of each 8-update cycle.
                    if ((arrowTicks & 7) < 4)
                    {
                        graphics.setColor(0xff1010);
                        if (linkCursor < 3)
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
                linkCursor = 0;
                lastSelection = 0;
                menuReady = false;
                stopSound();
                resetInput();
                return;
            }
            if (i == 3)
            {
                // Assumes menuIcons is still set. The icons and activeCanvas are released before
                // leaveExtras.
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
                leaveExtras();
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
    private static void loadExtras(int i, int j)
    {
        // One load step per update, so loading is spread over frames and the bar can show progress
        // out of 7.
        if (i == 0)
        {
            // Runs on every step, including step 0, which loads nothing else.
            dispatchEvent(j - 1, 0);
            if (loadPhase == 1)
            {
                saveOptions();
            } else
            if (loadPhase == 2)
            {
                openPack(1, false);
            } else
            if (loadPhase == 3)
            {
                activeCanvas = createFromKey(0);
            } else
            if (loadPhase == 4)
            {
                openPack(20, true);
            } else
            if (loadPhase == 5)
            {
                setTextBank(8, readChunk(3), readChunk(4));
                menuIcons = new GameCanvas[3];
                for (int k = 0; k < 3; k++)
                {
                    menuIcons[k] = createFromKey(menuIconIds[k]);
                }

            } else
            if (loadPhase == 6)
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
            if (loadPhase == 7)
            {
                // Step 7 leaves the loading state. loadPhase still increments afterwards.
                popState();
                stopSound();
            }
            loadPhase++;
            return;
        }
        if (i == 1)
        {
            drawLoadingBar(loadPhase, 7);
            return;
        }
        if (i == 2)
        {
            showHint();
            loadPhase = 0;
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
     * Up to three slots are kept in the low bits of usedSlots. Returns the lowest free one and
     * marks it taken, or -1 when all three are taken.
     */
    private static int allocSlot()
    {
        for (int i = 0; i < 3; i++)
        {
            if ((usedSlots & 1 << i) == 0)
            {
                usedSlots |= 1 << i;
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
        usedSlots &= ~(1 << i);
    }


    // Runs one step of level loading; returns true once the level is fully loaded.
    private static boolean loadLevelStep() {
        // This is a resumable state machine. loadingCount runs 0 to 6, and steps 3 and 5 also iterate
        // on loadSubStep, one sprite or slot per call. Every step must advance loadingCount or
        // loadSubStep, or loading never finishes.
        switch (loadingCount) {
            case 0:
                currentLocation = targetLocation;
                usedSlots = 0;
                // levelOrder has six entries, so targetLocation must be 0 to 5. The playerCharacter 3,
                // level 1 case reads entry 10 instead. getLocationName applies the same condition.
                short levelId = levelOrder[targetLocation];
                if (playerCharacter == 3 && targetLocation == 1) {
                    levelId = 10;
                }
                openPack(22, false);
                levelData = readChunk(levelId);
                closePack();
                levelDataPos = 0;
                // These are nine unsigned header bytes, read in a fixed order: columns, rows,
                // center, secondary point, start, then wall height. The data layout must match
                // this order exactly.
                mapWidth = levelData[levelDataPos++] & 0xFF;
                mapHeight = levelData[levelDataPos++] & 0xFF;
                centerX = levelData[levelDataPos++] & 0xFF;
                centerY = levelData[levelDataPos++] & 0xFF;
                centerY += 0;
                homeX = levelData[levelDataPos++] & 0xFF;
                homeY = levelData[levelDataPos++] & 0xFF;
                startX = levelData[levelDataPos++] & 0xFF;
                startY = levelData[levelDataPos++] & 0xFF;
                homeY += 0;
                startY += 0;
                unitX[0] = startX;
                unitY[0] = startY;
                if (finished || overlayShown) {
                    overlayShown = false;
                }
                wallHeight = levelData[levelDataPos++] & 0xFF;
                int slot0 = 0;
                int slot1 = 0;
                int slot2 = 0;
                int slot3 = 0;
                loadingCount++;
                loadSubStep = 0;
                break;

            case 1:
                openPack(0, true);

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

                closePack();
                // -1 marks an empty layer. Sprite indexes are stored as bytes, so they share a
                // range with that marker.
                cellLayers = new byte[mapHeight][mapWidth][4];

                for (int row = 0; row < mapHeight; row++) {
                    for (int col = 0; col < mapWidth; col++) {
                        for (int layer = 0; layer < 4; layer++) {
                            cellLayers[row][col][layer] = -1;
                        }
                    }
                }

                loadingCount++;
                loadSubStep = 0;
                break;

            case 2:
                {
                    int top = centerY - wallHeight - 2 - 6;
                    // Each grid row or column adds 8 px of half-width. For example, 6 rows and 4
                    // columns give spanX 48 and spanY 32, so the floor is 80 px wide and 40 px
                    // high.
                    int spanX = (mapHeight * 16) / 2;
                    int spanY = (mapWidth * 16) / 2;

                    // Each draw covers the previous ones. That gives the order: background, floor,
                    // edge shading, walls, then the trims over the wall seams.
                    offscreenGraphics.setColor(0);
                    offscreenGraphics.fillRect(0, 0, 128, 128);
                    if (images[0] != null) {
                        int width = images[0].getWidth();
                        int height = images[0].getHeight();

                        for (int y = top + 6 + wallHeight + 2; y < top + 6 + wallHeight + 2 + (spanX + spanY) / 2; y += height) {
                            for (int x = centerX - spanX; x < centerX - spanX + (spanX + spanY); x += width) {
                                offscreenGraphics.drawImage(images[0], x, y, 0);
                            }
                        }
                    } else {
                        offscreenGraphics.setColor(colors[0]);
                        offscreenGraphics.fillRect(centerX - spanX, 6 + wallHeight + 2 + top, spanX + spanY, (spanX + spanY) / 2);
                    }

                    drawStripes(offscreenGraphics, 0, spanY, centerX - spanX - 6, top + 6 + wallHeight + spanX / 2, 6 + spanY, true, false);
                    drawStripes(offscreenGraphics, 0, spanX, centerX + spanY + 6 - 2, top + 6 + wallHeight + spanY / 2, 6 + spanX, false, false);
                    drawStripes(offscreenGraphics, colors[4], 6, centerX - 2, top, spanY + 6, true, false);
                    drawStripes(offscreenGraphics, colors[4], 6, centerX - 2, top, spanX + 6, false, false);

                    if (images[2] != null) {
                        drawTiledImage(offscreenGraphics, images[2], wallHeight, centerX, 6 + top, spanY, true, false);
                    } else {
                        drawHudPanel(offscreenGraphics, colors[2], centerX, top, spanY, true);
                    }

                    if (images[1] != null) {
                        drawTiledImage(offscreenGraphics, images[1], wallHeight, centerX - 2, 6 + top, spanX, false, false);
                    } else {
                        drawHudPanel(offscreenGraphics, colors[1], centerX, top, spanX, false);
                    }

                    drawStripes(offscreenGraphics, 8421504, 2, centerX, 6 + top + wallHeight, spanY, true, false);
                    drawStripes(offscreenGraphics, 4210752, 2, centerX - 2, 6 + top + wallHeight, spanX, false, false);
                    drawStripes(offscreenGraphics, 8421504, 6, centerX - spanX - 6, top + 6 + wallHeight + spanX / 2, 6 + spanY, true, false);
                    drawStripes(offscreenGraphics, 4210752, 6, centerX + spanY + 6 - 2, top + 6 + wallHeight + spanY / 2, 6 + spanX, false, false);
                    drawStripes(offscreenGraphics, colors[4], wallHeight + 2, centerX - spanX - 6, 4 + top + spanX / 2, 6, true, false);
                    drawStripes(offscreenGraphics, colors[4], wallHeight + 2, centerX + spanY, 6 + top + spanY / 2, 6, true, true);

                    int spriteCount;
                    // This count drives step 3. Step 3 always writes at least index 0, so a level
                    // needs one or more item sprites.
                    itemSprites = new GameCanvas[spriteCount = readU8(levelData, levelDataPos++)];
                    bonusSteps -= 20;
                    bonusSteps += spriteCount;
                    // This chunk stays open for every sprite in step 3 and is released at the
                    // start of step 4.
                    openPack(levelChunkIds[targetLocation], true);
                    loadingCount++;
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
                    sprite.setFlag(FLIPPED_H, flipped);
                    sprite.setSequence(0);
                    sprite.colorIndex = layer;
                    sprite.cacheKey = sourceKey;
                    // This uses the same formula as nearestLayerDepth, (index << 4) + 16, so
                    // sprite 2 gets depth 48. Both must change together.
                    sprite.depth = (spriteIndex << 4) + 16;

                    byte hasAlt = levelData[levelDataPos++];
                    // A sprite with flag 131072 is drawn into offscreenGraphics at most once. It then gets
                    // flag 65536 and release(), so layoutSlots skips it and never clips it.
                    sprite.setFlag(131072, hasAlt != 0);
                    if (hasAlt != 0) {
                        levelDataPos++;
                    }

                    levelDataPos++;
                    sprite.offsetX = levelData[levelDataPos++];
                    sprite.offsetY = levelData[levelDataPos++];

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
                        sprite.drawResource(offscreenGraphics);
                    }

                    if (sprite.hasFlag(131072)) {
                        sprite.setFlag(65536, true);
                        sprite.release();
                    }

                    System.gc();
                    loadSubStep++;
                    // Step 3 ends only after every item sprite has been read, one per call.
                    if (loadSubStep == itemSprites.length) {
                        loadingCount++;
                        loadSubStep = 0;
                    }
                    break;
                }

            case 4:
                {
                    closePack();
                    int start = 0;

                    byte count;
                    // The count is cast to byte, so values above 127 turn negative and array
                    // creation fails. The same holds for each region length.
                    regionPoints = new byte[count = (byte) readU8(levelData, levelDataPos++)][];
                    regionTags = new byte[count][1];

                    for (int index = 0; index < count; index++) {
                        short len = (byte) readU8(levelData, levelDataPos++);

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

                    updateQueue = new int[7];
                    layoutDirty = true;
                    // All level bytes have been consumed by this point, so no later step may read
                    // levelData.
                    levelData = null;

                    for (int index = 0; index < images.length; index++) {
                        images[index] = null;
                    }

                    idleTimer = 15000;
                    if (actionSpritePending) {
                        openPack(8, false);
                        ensureSlotLoaded(playerCharacter);
                        closePack();
                    }

                    loadingCount++;
                    loadSubStep = 0;
                    break;
                }

            case 5:
                // Sub-step 0 builds the pending action sprite, which reads
                // unitPalettes[playerCharacter - 1]. Sub-steps 1 to 6 place the other units. A unit
                // takes a slot only when one is free.
                if (loadSubStep == 0) {
                    if (actionSpritePending) {
                        openPack(unitPackIds[playerCharacter], true);
                        actionSprites[loadSubStep] = create();
                        actionSprites[loadSubStep].frames = createDefaultArray();
                        parseResource(actionSprites[loadSubStep].frames, unitResourceIds[playerCharacter], true, 1 << unitPalettes[playerCharacter - 1], null);
                        actionSprites[loadSubStep].colorIndex = unitPalettes[playerCharacter - 1];
                        closePack();
                        actionSpritePending = false;
                    }
                } else if (canOccupy(loadSubStep, currentLocation)) {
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
                    loadingCount++;
                    loadSubStep = 0;
                    // This snapshot is taken only once all seven slots are set.
                    savedBonusSteps = bonusSteps;
                }
                break;

            case 6:
                // Keys 186 and 187 pressed during loading are discarded. Later calls keep
                // returning true until loadingCount is reset.
                if (noticeTimer == 187 || noticeTimer == 186) {
                    noticeTimer = -1;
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
        // This resets the count before the loop refills updateQueue. Only entries below
        // drawOrderCount are sorted and placed.
        drawOrderCount = 0;

        for (int index = 0; index < 7; index++) {
            runState(index, 0);
            if (actionSprites[index] != null) {
                actionSprites[index].setOrigin(unitX[index], unitY[index]);
            }
        }

        // Sort the draw order by descending y
        for (int index = 0; index < drawOrderCount; index++) {
            int best = index;
            for (int other = index + 1; other < drawOrderCount; other++) {
                if (unitY[updateQueue[other]] > unitY[updateQueue[best]]) {
                    best = other;
                }
            }

            int tmp = updateQueue[index];
            updateQueue[index] = updateQueue[best];
            updateQueue[best] = tmp;
        }

        for (int index = 0; index < itemSprites.length; index++) {
            GameCanvas sprite;
            if ((sprite = itemSprites[index]) == null) {
                continue;
            }

            if (sprite.hasFlag(524288)) {
                sprite.clipCount = 0;
                sprite.inDrawList = true;
                sprite.insertIntoDrawList();
                continue;
            }

            if (sprite.hasFlag(131072)) {
                continue;
            }

            sprite.inDrawList = false;
            int[] bounds = sprite.getBounds();
            int added = 0;
            sprite.clipCount = 0;

            if (skipItemClipping) {
                if (!sprite.hasFlag(65536)) {
                    sprite.clipCount = 0;
                    sprite.inDrawList = true;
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
                // visible area. clipRect holds seven rectangles of four shorts, one per unit.
                if (sprite.depth >= (actionSprites[other]).depth && (bounds[0] >= otherBounds[0] || bounds[1] >= otherBounds[0]) && (bounds[0] <= otherBounds[1] || bounds[1] <= otherBounds[1]) && (bounds[2] >= otherBounds[2] || bounds[3] >= otherBounds[2]) && (bounds[2] <= otherBounds[3] || bounds[3] <= otherBounds[3]) && !sprite.hasFlag(65536)) {
                    sprite.clipRect[(sprite.clipCount << 2) + 0] = (short) (otherBounds[0] < listOffset ? listOffset : otherBounds[0]);
                    sprite.clipRect[(sprite.clipCount << 2) + 1] = (short) (otherBounds[2] < listSize ? listSize : otherBounds[2]);
                    sprite.clipRect[(sprite.clipCount << 2) + 2] = (short) (otherBounds[1] > screenWidth ? screenWidth : otherBounds[1]);
                    sprite.clipRect[(sprite.clipCount << 2) + 3] = (short) (otherBounds[3] > screenHeight ? screenHeight : otherBounds[3]);
                    sprite.clipCount++;
                    // The sprite is inserted once, however many units overlap it.
                    if (added == 0) {
                        sprite.inDrawList = true;
                        sprite.insertIntoDrawList();
                        added = 1;
                    }
                }
            }
        }

        for (int index = 0; index < drawOrderCount; index++) {
            int unit = updateQueue[index];
            int depthUnit = unit;
            if (linkedUnit[unit] != -1) {
                depthUnit = linkedUnit[unit];
            }

            // A linked unit takes its depth from the unit it is linked to. It sits one below the
            // nearest item depth.
            int depthValue = nearestLayerDepth(unitX[depthUnit], 2 + unitY[depthUnit]) - 1;
            (actionSprites[unit]).inDrawList = true;
            (actionSprites[unit]).depth = depthValue;

            // This keeps depth order consistent with y order between neighbours. A unit lower on
            // screen never gets a depth at or below the unit sorted before it.
            if (index > 0) {
                int prev = updateQueue[index - 1];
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
        return (((v = dy >> 2) - u >> 1) >> 8 << 8 | u + v >> 1 >> 8);
    }

    private static boolean isCellFree(int x, int y) {
        // Only the 128 by 128 screen area maps to cells.
        if (x >= 128 || y >= 128 || x < 0 || y < 0) {
            return false;
        }

        int cell;
        if ((cell = toCellIndex(x, y)) >> 8 >= 0 && cell >> 8 < mapHeight && (cell & 0xFF) >= 0 && (cell & 0xFF) < mapWidth) {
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
                if ((layer = r >= 0 && r < mapHeight && c >= 0 && c < mapWidth ? cellLayers[r][c][0] : (byte) -1) != -1) {
                    int depthValue = (layer << 4) + 16;
                    if (depth == -1 || depth > depthValue) {
                        // Sprites with flag 131072 count only when they also have flag 262144.
                        if (!(itemSprites[layer].hasFlag(131072)) || ((itemSprites[layer]).hasFlag(262144))) {
                            depth = depthValue;
                            (itemSprites[layer]).inDrawList = true;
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
            if (!hasFlag(index, 2)) {
                continue;
            }

            if (index != 0) {
                setIdleFrame(index);
            }

            setFlag(index, 32, flag);
            slotFlags[index] = flag;
        }
    }

    private static int countActiveSlots() {
        int count = 0;

        for (int index = 0; index < 7; index++) {
            if (hasFlag(index, 2)) {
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
        // The action list is kept duplicate-free. Fields are stored as bytes, and actionListSize must
        // stay below the number of rows in actionTable.
        for (int index = 0; index < actionListSize; index++) {
            if (actionTable[index][0] == type && actionTable[index][1] == value && actionTable[index][2] == extra) {
                found = 1;
                break;
            }
        }

        if (found == 0) {
            actionTable[actionListSize][0] = (byte) type;
            actionTable[actionListSize][1] = (byte) value;
            actionTable[actionListSize][2] = (byte) extra;
            actionListSize++;
        }
    }

    private static void clearActions() {
        actionListSize = 0;
    }

    private static String actionLabel(int index) {
        byte type = actionTable[index][0];
        String label = actionNames[type];

        // Types 0 and 12 append the slot label. The slot byte must be below 9, the size of characterNames.
        if (type == 0) {
            byte slot = actionTable[index][2];
            label = new StringBuffer().append(label).append(" ").append(characterNames[slot]).toString();
        } else if (type == 12) {
            byte slot = actionTable[index][2];
            label = new StringBuffer().append(label).append(" ").append(characterNames[slot]).toString();
        }

        return label;
    }

    private static int pickPrimaryAction() {
        // Priority is type 3, then 11 or 12, then 0. Otherwise index 0 is returned, including when
        // actionListSize is 0, so callers must check the count.
        if (actionListSize > 1) {
            for (int index = 0; index < actionListSize; index++) {
                if (actionTable[index][0] == 3) {
                    return index;
                }
            }

            for (int index = 0; index < actionListSize; index++) {
                if (actionTable[index][0] == 11 || actionTable[index][0] == 12) {
                    return index;
                }
            }

            for (int index = 0; index < actionListSize; index++) {
                if (actionTable[index][0] == 0) {
                    return index;
                }
            }
        }

        return 0;
    }

    private static String getLocationName(int index) {
        String label = locationNames[index];
        if (playerCharacter == 3 && index == 1) {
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
        gameTime = time;
        // Time is counted in minutes: 10080 per week and 1440 per day. For example, 1500 gives
        // dayOfWeek 1 and hourOfDay 1. Negative times give negative results.
        dayOfWeek = (time % 10080) / 1440;
        hourOfDay = (time % 1440) / 60;
    }


    /**
     * Turns a day offset and a minute of that day into an absolute minute count, using clock /
     * 1440 as the current day. For example, clock 3000 is day 2, so (1, 720) gives (2 + 1) * 1440
     * + 720 = 5040, which is noon of the next day.
     */
    private static int toAbsoluteMinutes(int dayOffset, int minuteOfDay) {
        return ((gameTime / 1440) + dayOffset) * 1440 + minuteOfDay;
    }

    // mode 0: hour on a 12-hour clock, mode 1: 1 for PM, 0 for AM
    private static int hourValue(int time, int mode) {
        // A time of 0, or exactly the current clock, uses hourOfDay instead of deriving the hour
        // from the minutes. In mode 0, hours 0 and 12 both show as 12, and 13 shows as 1.
        int hour = (time == 0 || time == gameTime) ? hourOfDay : (time % 1440) / 60;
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
        return (hourValue(time, 1) == 0 ? readString(0, 9) : readString(0, 10));
    }

    private static void resetEvent(int mode) {
        // Column 0 of the event row holds the slot.
        short slot = courseRoutes[eventIndex][0];

        if (mode == 0) {
            byte[] stats = new byte[4];
            byte[] levels = new byte[7];
            // Stats are read from columns 15, 17, 19 and 21, and levels 1 to 6 from columns 3, 5,
            // ... 13. For example, level 3 reads column 7. levels[0] stays 0.
            for (int i = 0; i < 4; ++i)
                stats[i] = scaleStat(i, courseRoutes[eventIndex][15 + (i << 1)], 0, -1);
            for (int i = 1; i <= 6; ++i)
                levels[i] = courseRoutes[eventIndex][3 + (i - 1 << 1)];
            applyTables(stats, levels, 0);
            statsChanged = true;
        }
        // Mode 2 skips the time stamp. Every mode frees the slot, clears this event's bit in
        // activeMask and puts the event back to idle.
        if (mode == 0 || mode == 1) lastVisitTimes[slot] = gameTime;
        slotTargets[slot] = -1;
        slotCourses[slot] = -1;
        noticeTime = eventTime;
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
            if (gameTime >= eventTime - 30 && gameTime < eventTime + 60) {
                if (slot != courseRoutes[eventIndex][0] && courseRoutes[eventIndex][1] == place) return courseRoutes[eventIndex][0];
            }
        }
        return -1;
    }

    private static int cosOf(int angle) {
        // Negative angles are wrapped first, for example -30 becomes 330. Every angle is then
        // folded onto 0 to 90, so cosTable needs entries 0 through 90.
        if ((angle %= 360) < 0) angle += 360;
        if (angle <= 90) return cosTable[angle];
        if (angle <= 180) return -cosTable[180 - angle];
        if (angle <= 270) return -cosTable[angle - 180];
        return cosTable[360 - angle];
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
        GameCanvas sprite = buttonSprite;
        sprite.setSequence(sequence);
        sprite.setOrigin(x, y);
        sprite.drawResource(graphics);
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
        previousSelection[idx] = menuCursor[idx];
        if (margin != -1) {
            // Before handling the key, the scroll window of margin rows is moved so the current
            // selection is visible. A margin of -1 turns scrolling off.
            if (menuCursor[idx] < scrollTop) scrollTop = menuCursor[idx];
            else if (menuCursor[idx] >= scrollTop + margin) {
                scrollTop = menuCursor[idx] - margin + 1;
            }
        }
        if ((keysPressed & minusKey) != 0) {
            selectionDecreased = true;
            menuCursor[idx]--;
            if (margin != -1 && menuCursor[idx] < scrollTop) scrollTop = menuCursor[idx];
            if (menuCursor[idx] < 0) {
                // Wrapping to the last item scrolls to the last page. For example, cnt 10 and
                // margin 4 give selection 9 and scrollTop 6. cnt must be positive.
                menuCursor[idx] = cnt - 1;
                if (margin != -1) scrollTop = Math.max(menuCursor[idx] - margin + 1, 0);
            }
        } else if ((keysPressed & plusKey) != 0) {
            selectionIncreased = true;
            menuCursor[idx]++;
            if (margin != -1 && menuCursor[idx] >= scrollTop + margin) scrollTop = Math.max(menuCursor[idx] - margin + 1, 0);
            if (menuCursor[idx] >= cnt) {
                menuCursor[idx] = 0;
                if (margin != -1) scrollTop = 0;
            }
        } else {
            // On screen 23 with screen23Step 4, only one key bit confirms. On other screens the keys
            // in 0x408020 confirm.
            if (screenStack[stackTop] == 23 && screen23Step == 4 && (keysPressed & (1 << 15)) != 0 || (screenStack[stackTop] != 23 || screen23Step != 4) && (keysPressed & 0x408020) != 0) {
                if (!soundSuppressed) playSound(2, false);
                return menuCursor[idx];
            }
            if ((keysPressed & KEY_CANCEL) != 0) {
                // This reads the entry below the current screen, so stackTop must be at least
                // 1.
                if (screenStack[stackTop - 1] == 1 && menuPage == 0) exiting = true;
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
        // header. For example, 3 rows of 12 give 38, and top = 64 - 19 = 45. questionActive lifts the
        // box by 18.
        int boxHeight = rowHeight + (linkParts.length - 1) * rowHeight + 2;
        if (headerText != null) {
            boxHeight += headerHeight + 2;
        }
        int top = 64 - (boxHeight >> 1);
        if (questionActive) top -= 18;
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
            if (item == menuCursor[stackTop]) {
                graphics.setColor(15818778);
                graphics.fillRect(5, y - (rowHeight >> 1), 118, rowHeight);
                arrowSprite.setSequence(5);
                arrowSprite.setOrigin(14, y - (rowHeight >> 1) + (rowHeight - 7 >> 1));
                // The flag is cleared again after drawing, because arrowSprite is shared with
                // other draws.
                arrowSprite.setFlag(FLIPPED_H, true);
                arrowSprite.drawResource(graphics);
                arrowSprite.setFlag(FLIPPED_H, false);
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
    private static void drawArrowLabel(GameCanvas textFont, int tick, int x, int y, int style, int anchor) {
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
        textFont.drawText(graphics, dotLabels[0], x, y, style, anchor);
        if ((anchor & 1) != 0) {
            // The sum is halved, because + binds tighter than >>. The anchor is then rewritten so
            // the dots are drawn starting at the new x.
            x += ((int[]) textFont.frames[0])[9] + ((byte[]) textFont.frames[5])[1] >> 1;
            anchor = anchor | 4;
            anchor = anchor & -2;
            textFont.drawText(graphics, dotLabels[1 + (tick & 3)], x, y, style, anchor);
        } else {
            anchor = anchor | 4;
            anchor = anchor & -9;
            textFont.drawText(graphics, dotLabels[1 + (tick & 3)], x, y, style, anchor);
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
            if (clipFull || clockChanged || dayChanged || goldChanged) {
                g.setColor(16777215);
                g.fillRect(0, 0, 128, 13);
                g.setColor(545965);
                g.fillRect(1, 1, 126, 11);
            }
            if (clipFull || clockChanged) {
                font.drawText(g, formatTime(gameTime), 3, 5, 0, 2);
                // The shown values record what is on screen now.
                shownTime = gameTime;
                clockChanged = false;
            }
            if (clipFull || dayChanged) {
                font.drawText(g, dayNames[dayOfWeek], 40, 5, 0, 2);
                shownDay = dayOfWeek;
                dayChanged = false;
            }
            if (clipFull || goldChanged) {
                font.drawText(g, new StringBuffer().append("$").append(gold).toString(), 125, 5, 0, 10);
                shownGold = gold;
                goldChanged = false;
            }
        }
        // Buttons are drawn only on screen 9 and only while the HUD is not hidden.
        if (!hudHidden && screenStack[stackTop] == 9) {
            if (actionPending) {
                okIcon.setSequence(1);
                okIcon.drawResource(g);
                okIcon.advanceFrame();
                if (actionListSize > 0) drawButtons(-1, 2, -1);
            } else {
                if (actionListSize > 0) drawButtons(3, 2, -1);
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
            if (scaleStat(i, actionStatTable[actionId][i], activityUses[actionId], actionId) != 0) ++effectCount;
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
            byte change = clampAdd(effect = scaleStat(i, actionStatTable[actionId][i], activityUses[actionId], actionId), i);
            if (effect != 0) {
                statIcons.setSequence(0 + i);
                statIcons.setOrigin(x, 20);
                statIcons.drawResource(g);
                x += 8;
                valueFont = bigFont;
                if (change < 0) valueFont = fontSmall;
                valueFont.drawText(g, new StringBuffer().append(change > 0 ? "+" : "").append(change).toString(), x, 21, 0, 2);
                x += 28;
            }
        }
        if (baseStat != 0) {
            short amount = addGold(baseStat);
            statIcons.setSequence(4);
            statIcons.setOrigin(x, 20);
            statIcons.drawResource(g);
            x += 8;
            valueFont = bigFont;
            if (amount < 0) valueFont = fontSmall;
            valueFont.drawText(g, new StringBuffer().append(amount > 0 ? "+" : "").append(amount).toString(), x, 21, 0, 2);
            x += 28;
        }
        if (actionId == 12) {
            byte bonus = shiftValue(5, activityUses[actionId]);
            byte[] effects = new byte[4];
            for (int i = 0; i < 4; ++i)
                effects[i] = scaleStat(i, actionStatTable[12][i], activityUses[12], 12);
            byte weaker = favoredSkills[(target << 1) + 0];
            byte other = favoredSkills[(target << 1) + 1];
            // The side compared is the weaker one after this action's effects. On a tie, the other
            // side is used.
            if (skillLevels[weaker] + effects[weaker] >= skillLevels[other] + effects[other]) weaker = other;
            byte excess;
            // The bonus is reduced by the amount the level would exceed that side, but only when
            // the slot's level is above 0.
            if ((excess = (byte) (friendship[target] - skillLevels[weaker] - effects[weaker] + bonus)) > 0 && friendship[target] > 0) bonus -= excess;
            byte change = adjustRange(bonus, target);
            characterIcons.setSequence(target - 1);
            characterIcons.setOrigin(x, 20);
            characterIcons.drawResource(g);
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
                cursorSprite.setOrigin(item.cursorX + item.offsetX, item.cursorY + item.offsetY);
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

    private static GameCanvas createFont(int colorIdx, int width, int height, int pivotY, Object[] frames) {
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
        // which reads skillLevels. playerCharacter must be at least 1, since rows are read at
        // playerCharacter - 1.
        for (int i = 0; i < 4; ++i)
            setSkill(i, startSkills[playerCharacter - 1][i]);
        adjustLevel(0, 15);
        for (int i = 1; i < 7; ++i) {
            // adjustLevel measures its change from the previous value, so each level is zeroed
            // first to start from a known base.
            friendship[i] = 0;
            adjustLevel(i, startFriendship[playerCharacter - 1][i - 1]);
            lastVisitTimes[i] = gameTime;
        }
        lastReminderTime = 0;
        setMoney(15);
        deadlineTime = toAbsoluteMinutes(1, 720);
        bonusFlag = false;
        tipTimer = 0;
        actionDeadline = -1;
        sleeping = false;
        bedtimeWarned = false;
        bedTime = 0;
        dayCount = 0;
        for (int i = 0; i < bonusFlags.length; ++i)
            bonusFlags[i] = 0;
        actionSpritePending = true;
        shopOpen = 0;
        // All bits set, so every event starts out active. resetEvent clears one bit per finished
        // event.
        activeMask = -1;
        noticeTime = 0;
        eventState = 0;
        eventResult = -1;
        eventStep = 0;
        lastAdjusted = -1;
        queuedMessage = -1;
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
        byte first = favoredSkills[(slot << 1) + 0];
        byte second = favoredSkills[(slot << 1) + 1];
        return (skillLevels[first] >= skillLevels[second] ? second : first);
    }

    /**
     * The cap is never below the slot's current level, so the cap can only limit a rise. A lower
     * requested level still goes through.
     */
    private static int maxLevel(int slot) {
        return Math.max(skillLevels[weakerSide(slot)], friendship[slot]);
    }

    /**
     * The second argument is the level to set, not an amount to add. wanted is the change that was
     * asked for, and the stored result is clamped to the range -99 to maxLevel(index).
     */
    private static void adjustLevel(int index, int newLevel) {
        byte previous = friendship[index];
        int wanted = newLevel - previous;
        friendship[index] = (byte) Math.min(Math.max(newLevel, -99), maxLevel(index));
        int applied;
        // A loss is recorded only when the level actually fell. Rises and unchanged levels leave
        // unlockData as it was.
        if ((applied = friendship[index] - previous) < 0) unlockData[index] = (byte) applied;
        if (autoAdvance) {
            // Marks the slot whose requested rise was cut short by the cap while still below 99.
            // For example, with previous 10, a request of 30 and a weaker-side skill of 20, the
            // level becomes 20: applied is 10, wanted is 20, and lastAdjusted is set.
            if (Math.abs(applied) < Math.abs(wanted) && wanted > 0 && friendship[index] < 99) lastAdjusted = index;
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
            if (locationsUnlocked[i] == 0) return false;
        return true;
    }

    private static int countDoneTasks() {
        int done = 0;
        for (int i = 0; i < 6; ++i) {
            if (locationsUnlocked[i] == 1) ++done;
        }
        return done;
    }

    private static void markTask(int idx, boolean flag) {
        minigameWon = flag;
        canAdvance = true;
        // minigameWon and canAdvance are always set. The task flag is set only while not locked.
        if (!locked) modeUnlocked[idx] = 1;
    }


    /**
     * eventQueue must have room at index eventQueueSize. Each entry is {i, x, y}.
     */
    private static void queueEvent(int i, int x, int y) 
	{
		int[] elem = new int[3];
		elem[0] = i;
		elem[1] = x;
		elem[2] = y;		
		eventQueue[eventQueueSize] = elem;
		eventQueueSize++;
	}

	/**
	 * True only when the store exists and record 1 has at least one byte.
	 */
	private static boolean hasSave() {
		try {
			RecordStore rs = RecordStore.openRecordStore("TheOC", false);
			byte[] data = rs.getRecord(1);		
			DataInputStream readStream = new DataInputStream(new ByteArrayInputStream(data));
			readStream.readByte();
			rs.closeRecordStore();
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	private static void loadGame() {
		try {		
			// The field order must match saveGame exactly. playerCharacter is read first because
			// parseLevel uses it to pick its level chunk.
			RecordStore rs = RecordStore.openRecordStore("TheOC", false);
			byte[] data = rs.getRecord(1);		
			rs.closeRecordStore();
			DataInputStream readStream = new DataInputStream(new ByteArrayInputStream(data));
			playerCharacter = readStream.readByte();
			parseLevel();
			initGame();
			// saveGame writes this int as gameTime, or as taskStartTime when a timed slot is active.
			setGameTime(readStream.readInt());
			currentLocation = readStream.readByte();
			readShortArray(readStream, skillLevels);
			gold = readStream.readShort();		
			readStream.read(friendship);
			readStream.read(activityUses);
			for (int x = 0; x < lastVisitTimes.length; x++) {
				lastVisitTimes[x] = readStream.readInt();
			}
			for (int x = 0; x < 7; x++) {
				for (int y = 0; y < 6; y++) {
					interactionCounts[x][y] = readStream.readByte();
				}
			}
			readStream.read(unlockData);
			activeMask = readStream.readInt();
			eventState = readStream.readByte();
			eventResult = readStream.readByte();
			eventIndex = readStream.readByte();
			eventStep = readStream.readByte();
			eventTime = readStream.readInt();
			noticeTime = readStream.readInt();
			reputation = readStream.readInt();
			currentStage = readStream.readByte();
			// This rebuilds fired with one entry per event of the saved stage, so the booleans
			// below fill the same count that was written.
			selectLevel(currentStage);
			for (int x = 0; x < fired.length; x++) {
				fired[x] = readStream.readBoolean();
			}
			stageCleared = readStream.readBoolean();
			allDone = readStream.readBoolean();
			deadlineTime = readStream.readInt();
			actionPending = readStream.readBoolean();			
			readStream.read(locationsUnlocked);
			bonusFlag = readStream.readBoolean();
			actionDeadline = readStream.readInt();
			bedTime = readStream.readInt();
			sleeping = readStream.readBoolean();
			bedtimeWarned = readStream.readBoolean();
			dayCount = readStream.readInt();
			// On any exception the fields already read keep their new values and the rest stay as
			// they were. No error is reported.
			readStream.read(bonusFlags);
		} catch (Exception e) {  }
	}
	
	/**
	 * Uses the same field order as saveOptions. If the store is missing, the current options are
	 * left unchanged.
	 */
	private static void loadOptions() {
        try {
			RecordStore rs = RecordStore.openRecordStore("TheOCOptions", false);
			byte[] data = rs.getRecord(1);		
			rs.closeRecordStore();
			DataInputStream readStream = new DataInputStream(new ByteArrayInputStream(data));
			soundEnabled = readStream.readBoolean();
			lastReminderTime = readStream.readInt();
			readStream.read(modeUnlocked);
			extrasVisited = readStream.readBoolean();
		} catch(Exception ignore) {	}  
	}
	
	private static void readShortArray(DataInputStream in, short[] array) throws Exception {
		for (int x = 0; x < array.length; x++) {
			array[x] = in.readShort();
		}
	}

	/**
	 * The chunk holds a count byte and a start member byte. Then, per stage: an event count, and
	 * for each event a 4-byte trigger, a type byte and its parameters. After the events come a
	 * pair count with two bytes per pair, a 4-byte value, start x and y bytes, and a counted run
	 * of extra bytes.
	 */
	private static void parseLevel() {
		int pos = 0;
		// playerCharacter counts from 1.
		byte[] levelChunk = chunkCopies[playerCharacter - 1];
		levelCount = (byte)readU8(levelChunk, pos++);
		startLocation = (byte)readU8(levelChunk, pos++);
		
		eventTriggers = new int[levelCount][];
		eventTable = new byte[levelCount][][];
		stagePairs = new byte[levelCount][];
		stageValues = new int[levelCount];
		levelActions = new byte[levelCount];
		stageDelays = new byte[levelCount];
		levelUnlocks = new byte[levelCount][];
		
		for (int x = 0; x < levelCount; x++) {
			int size = readU8(levelChunk, pos++);
			eventTriggers[x] = new int[size];
			eventTable[x] = new byte[size][];
			
			for (int y = 0; y < size; y++) {
				eventTriggers[x][y] = readU32(levelChunk, pos);
				pos += 4;
				byte type = (byte)readU8(levelChunk, pos++);
				// number of parameter bytes that follow the event type
				int paramCount = 0;
				switch (type) {
					case 0:
					case 1:
						paramCount = 1;
						break;
					case 2:
					case 3:
						paramCount = 2;
						break;
					default: break;
				}
				
				eventTable[x][y] = new byte[1 + paramCount];
				eventTable[x][y][0] = type;
				
				for (int z = 0; z < paramCount; z++) {
					eventTable[x][y][z + 1] = (byte)readU8(levelChunk, pos++);
				}
			}
			
			int pairCount = readU8(levelChunk, pos++);
			stagePairs[x] = new byte[pairCount * 2];
			
			for (int y = 0; y < stagePairs[x].length; y++) {
				stagePairs[x][y] = (byte)readU8(levelChunk, pos++);
			}
			
			stageValues[x] = readU32(levelChunk, pos);
			pos += 4;
			levelActions[x] = (byte)readU8(levelChunk, pos++);
			stageDelays[x] = (byte)readU8(levelChunk, pos++);
			
			size = readU8(levelChunk, pos++);
			levelUnlocks[x] = new byte[size];			

			for (int y = 0; y < levelUnlocks[x].length; y++) {
				levelUnlocks[x][y] = (byte)readU8(levelChunk, pos++);
			}
		}
		
		selectLevel(0);

		stageCleared = false;	
		stageTriggerTime = -1;
		allDone = false;		
		
		// Exactly one of the six party flags ends up set, the one for startLocation.
		for(int x = 0; x < 6; ++x)  {
			if(x == startLocation) locationsUnlocked[x] = 1;
			else locationsUnlocked[x] = 0;
		}
	}
	
	/**
	 * This is true for a stage with no events.
	 */
	private static boolean allLevelsDone() {
		for (int x = 0; x < fired.length; x++) {
			if (!fired[x]) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Returns 1 when the first pair starting with id ends in id2. Returns 2 when that pair ends in
	 * something else, or when no pair starts with id but some pair ends in id2. Returns 0
	 * otherwise.
	 */
	private static int pairRelation(int id, int id2) {
		int pairCount = stagePairs[currentStage].length / 2;
		boolean endsInId2 = false;
		for (int x = 0; x < pairCount; x++) {
			if (stagePairs[currentStage][x * 2] == id) {
				if (stagePairs[currentStage][(x * 2) + 1] == id2) {
					return 1;
				} else {
					return 2;
				}
			} else if (stagePairs[currentStage][(x * 2) + 1] == id2) {
				endsInId2 = true;
			}
		}
		if (endsInId2) {
			return 2;
		}
		return 0;
	}
	
	/**
	 * Returns the first element of a pair ending in id2, scanning only the pairs before the first
	 * one that starts with id. Returns -1 if there is none.
	 */
	private static int findPairPartner(int id, int id2) {
		int pairCount = stagePairs[currentStage].length / 2;
		for (int x = 0; x < pairCount; x++) {
			if (stagePairs[currentStage][x * 2] == id) {
				break;
			} else if (stagePairs[currentStage][(x * 2) + 1] == id2) {
				return stagePairs[currentStage][x * 2];
			}
		}
		return -1;
	}
	
	private static void markLevelDone(int id) {
		// The change flags are raised only the first time an event fires.
		if (!fired[id]) {
			changedFlag = true;
			stateChanged = true;
			fired[id] = true;
		}
	}
			
	private static void selectLevel(int id) {
		currentStage = (byte)id;
		// Switching stage clears every fired flag.
		fired = new boolean[eventTable[currentStage].length];
	}
	
	// replaces each '%' in the text with the next entry of overrides
	private static String formatText(String text, String[] overrides) {
		int overrideIndex = 0;
		for (int x = 0; x < text.length(); x++) {
			if (text.charAt(x) == '%') {
				text = text.substring(0, x) + overrides[overrideIndex] + text.substring(x + 1);
				// This skips past the inserted text, so a '%' inside an override is kept: "a%b"
				// with {"50%"} gives "a50%b". Having more '%' than overrides throws.
				x += overrides[overrideIndex++].length() - 1;
			}
		}
		return text;
	}

	private static void tickFade() {
		if (fadeActive) {
			++fadeTicks;
		}
	}

	private static void drawFade(Graphics g) {
		if (!fadeActive) {
			return;
		}
		g.setClip(0, 0, 128, 128);
		if (fadeIn) {
			//Fade in
			if (fadeProgress >= fadeHeight) {
				g.setColor(0);
				g.fillRect(0, 0, 128, 128);
				return;
			}
			// With a height of 128 the step is 25, so coverage grows 25, 50, 75, 100, 125 and is
			// then capped at 128.
			fadeProgress += fadeHeight / 5;
			if (fadeProgress > fadeHeight) {
				fadeProgress = fadeHeight;
			}
			// Even rows are drawn from the top and odd rows from the bottom, so the bars close in
			// from both edges.
			for (int i = 0; i < fadeProgress; ++i) {
				if (i % 2 == 0) {
					g.setColor(0);
					g.fillRect(0, i * 1, 128, 1);
				} else {
					g.setColor(0);
					g.fillRect(0, (fadeHeight - i) * 1, 128, 1);
				}
			}
		} else {
			//Make sure we wait a few frames first
			if (fadeTicks < 5) {
				// fadeTicks only advances in tickFade, so the screen stays black for five ticks
				// before the bars open.
				g.setColor(0);
				g.fillRect(0, 0, 128, 128);
				return;
			}
			int i = 0;
			if (fadeProgress > 0) {
				fadeProgress -= fadeHeight / 5;
				if (fadeProgress < 0) {
					fadeProgress = 0;
				}
				for (i = 0; i < fadeProgress; ++i) {
					if (i % 2 == 0) {
						g.setColor(0);
						g.fillRect(0, i * 1, 128, 1);
					} else {
						g.setColor(0);
						g.fillRect(0, (fadeHeight - i) * 1, 128, 1);
					}
				}
			} else {
				//We're done
				fadeActive = false;
			}
		}
	}
	
	private static void resetFade() {
		fadeHeight = 128;
		fadeTicks = 0;
		// This keeps fadeHeight even. 128 already is even.
		if (fadeHeight % 2 != 0) {
			++fadeHeight;
		}
		if (fadeIn) {
			fadeProgress = 0;
		} else {
			fadeProgress = fadeHeight;
		}
	}

	private static void initUnit(int i, int path) {
		// Path indexes past the end wrap around: 5 with 4 paths uses path 1.
		if(path >= regionPoints.length) path %= regionPoints.length;
		unitPath[i] = path;
		routeStep[i] = 0;
		routeTarget[i] = 0;
		
		if(layoutDirty) {
			routeStep[i] = regionTags[unitPath[i]][0];
			
			// Each path point is three unsigned bytes: x, y and a wait value.
			unitX[i] = (regionPoints[unitPath[i]][routeStep[i] * 3 + 0] & 0xFF);
			unitY[i] = (regionPoints[unitPath[i]][routeStep[i] * 3 + 1] & 0xFF);			
			
			// The wait byte is scaled by 1000 and counted down by 100 per update, so 3 becomes
			// 3000 and lasts 30 updates.
			waitTimer[i] = (regionPoints[unitPath[i]][routeStep[i] * 3 + 2] & 0xFF) * 1000;
			setFlag(i, 0x00000400, false);
		} else {
			unitX[i] = homeX;
			unitY[i] = homeY;
			waitTimer[i] = 0;
			// Waypoint -1 together with flag 0x200 makes the next path step start from point 0.
			routeStep[i] = -1;
			setFlag(i, 0x00000200, true);
			setFlag(i, 0x00000400, true);
		}
	}
	
	private static void setFlag(int i, int mask, boolean active) { if(active) {unitFlags[i] |= mask;} else {unitFlags[i] &= ~mask;}}
	/**
	 * True only when every bit of mask is set.
	 */
	private static boolean hasFlag(int i, int mask) { if((unitFlags[i] & mask) == mask) {return true;} else {return false;}}

	private static void faceTarget(int unit, int enemy) {
		int diffX = unitX[unit] - unitX[enemy];
		actionSprites[unit].setFlag(FLIPPED_H, false);
		
		// A target at the same x gets sequence 2.
		if (diffX < 0) {
			actionSprites[unit].setSequence(0);
		} else {
			actionSprites[unit].setSequence(2);
		}
	}
	
	private static void updateUnit(int i) {
		int xDelta = 0;
		int yDelta = 0;
		if(hasFlag(i, 0x00000020)) {
			moveUnit(i, 0, 0);
			return;
		}
		if (i == 0) {
			// unit 0 follows the left/right and up/down key masks
			if ((heldKeys & 0x80092) != 0) {
				xDelta -= 1;
			} else if ((heldKeys & 0x100248) != 0) {
				xDelta += 1;
			}
			if ((heldKeys & 0x4000e) != 0) {
				yDelta -= 1;
			} else if ((heldKeys & 0x200380) != 0) {
				yDelta += 1;
			}
			
			moveUnit(i, xDelta, yDelta);
			return;
		} else if (hasFlag(i, 0x00000004)) {
			faceTarget(i, 0);
			waitTimer[i] = 3000;
			return;
		}
		if (unitPath[i] == -1) {
			return;
		}
		// With flag 0x8 the wait is ignored and the unit keeps moving.
		waitTimer[i] -= 100;
		if (waitTimer[i] > 0 && !hasFlag(i, 0x00000008)) {
			setIdleFrame(i);
			return;
		}
		if (hasFlag(i, 0x00000040)) {
			int goalX = homeX;
			int goalY = homeY;
			maxSpeedX[i] = goalX - unitX[i];
			maxSpeedY[i] = goalY - unitY[i];
			
			if (maxSpeedX[i] > 0) {
				xDelta += axisSteps[0];
			} else if (maxSpeedX[i] < 0) {
				xDelta += axisSteps[4];
			}
			if (maxSpeedY[i] > 0) {
				yDelta += axisSteps[7];
			} else if (maxSpeedY[i] < 0) {
				yDelta += axisSteps[3];
			}
			// Home counts as reached within 4 on each axis, which clears flag 0x2.
			if (Math.abs(unitX[i] - goalX) <= 4 && Math.abs(unitY[i] - goalY) <= 4) {
				setFlag(i, 0x00000002, false);
			}
			moveUnit(i, xDelta, yDelta);
			return;
		}
		if (routeTarget[i] != routeStep[i] || hasFlag(i, 0x00000200)) {
			if (routeStep[i] < 0) {
				routeStep[i] = 0;
			}
			maxSpeedX[i] = (regionPoints[unitPath[i]][routeStep[i] * 3 + 0] & 0xFF) - unitX[i];
			maxSpeedY[i] = (regionPoints[unitPath[i]][routeStep[i] * 3 + 1] & 0xFF) - unitY[i];
			
			if (maxSpeedX[i] > 0) {
				xDelta += axisSteps[0];
			} else if (maxSpeedX[i] < 0) {
				xDelta += axisSteps[4];
			}
			if (maxSpeedY[i] > 0) {
				yDelta += axisSteps[7];
			} else if (maxSpeedY[i] < 0) {
				yDelta += axisSteps[3];
			}
			// A waypoint counts as reached within 2 on each axis. Arrival sets a 5000 wait, which
			// is 50 updates.
			if (Math.abs(unitX[i] - (regionPoints[unitPath[i]][routeStep[i] * 3 + 0] & 0xFF)) <= 2 &&
					Math.abs(unitY[i] - (regionPoints[unitPath[i]][routeStep[i] * 3 + 1] & 0xFF)) <= 2) {
				waitTimer[i] = 5000;
				routeTarget[i] = routeStep[i];
				setFlag(i, 0x00000200, false);
			}
			moveUnit(i, xDelta, yDelta);
			return;
		}
		int size = regionPoints[unitPath[i]].length / 3;
		int nextPoint = 0;
		// From the last point the unit steps back one and from any other point it steps forward,
		// so after reaching the end it alternates between the last two points.
		if (routeStep[i] == size - 1) {
			nextPoint = routeStep[i] - 1;
		} else {
			nextPoint = routeStep[i] + 1;
		}
		// With flag 0x8 the unit walks back toward point 0, then sets flag 0x40 to head home.
		if (!hasFlag(i, 0x00000008)) {
			routeStep[i] = nextPoint;
		} else {
			if (!hasFlag(i, 0x00000040)) {
				if (routeStep[i] == 0) {
					setFlag(i, 0x00000040, true);
				} else {
					routeStep[i]--;
				}
			} else {
				return;
			}
		}
	}


	/**
	 * Moves a unit one update along its current input. Unit 0 is the player, who slides around
	 * obstacles; other units move at three quarters speed and give up when blocked.
	 */
	private static void moveUnit(int unit, int speedX, int speedY) {
		if (slotFlags[unit]) {
			return;
		}
		// A stationary unit already playing sequence 32 or 33 keeps it, so the idle animation is
		// not cut short.
		if (speedX == 0 && speedY == 0) {
			if (actionSprites[unit].animation == 32
					|| actionSprites[unit].animation == 33) {
				return;
			}
		}
		// Sequences 0-3 are standing facings. 4-7 are right, up, left and down, and 8-11 are
		// down-right, up-right, up-left and down-left. With no input the current facing is kept
		// via animation % 4.
		int direction = 0;
		if (speedX == 0) {
			if (speedY == 0) {
				direction = actionSprites[unit].animation % 4;
			} else {
				direction = speedY < 0 ? 5 : 7;
			}
		} else if (speedY == 0) {
			direction = speedX < 0 ? 6 : 4;
		} else if (speedX < 0) {
			if (speedY < 0) {
				direction = 10;
			} else {
				direction = 11;
			}
		} else if (speedY < 0) {
			direction = 9;
		} else {
			direction = 8;
		}
		// Velocity and animation are reset only when the direction changes, so a held direction
		// keeps its speed and its walk cycle.
		if (direction != actionSprites[unit].animation) {
			// speed per direction, stored as x/y pairs
			velocityX[unit] = directionVelocities[direction << 1] << 12;
			velocityY[unit] = directionVelocities[(direction << 1) + 1] << 12;
			actionSprites[unit].setSequence(direction);
			actionSprites[unit].setFlag(FLIPPED_H, false);
		}
		// Velocity is fixed point with 16 fraction bits. A table value of 32 becomes 32 << 12 =
		// 131072, which is 2 pixels per update.
		int distX = velocityX[unit] >> 16;
		int distY = velocityY[unit] >> 16;
		if (unit != 0) {
			// Non-player units move at 3/4 speed, so 2 pixels becomes (2 * 3) >> 2 = 1.
			distX = (distX * 3) >> 2;
			distY = (distY * 3) >> 2;
		}
		if (unit != 0) {
			if (maxSpeedX[unit] < 0) {
				distX = distX < maxSpeedX[unit] ? maxSpeedX[unit] : distX;
			} else {
				distX = distX > maxSpeedX[unit] ? maxSpeedX[unit] : distX;
			}
			if (maxSpeedY[unit] < 0) {
				distY = distY < maxSpeedY[unit] ? maxSpeedY[unit] : distY;
			} else {
				distY = distY > maxSpeedY[unit] ? maxSpeedY[unit] : distY;
			}

		}
		// From here on maxSpeedX/Y hold the position before this move.
		if (unit != 0) {
			maxSpeedX[unit] = unitX[unit];
			maxSpeedY[unit] = unitY[unit];
		}

		// Only an exact 1:1 diagonal uses the diagonal stepper; any other mix is resolved one axis
		// at a time.
		if (distX != 0 && Math.abs(distY) == Math.abs(distX)) {
			stepDiagonal(unit, distX, distY);
		} else {
			stepHorizontal(unit, distX, 0);
			stepVertical(unit, distY, 0);
		}
		// The position did not change, so the unit was blocked. It goes back to standing and waits
		// 2000 before continuing its route.
		if (unit != 0) {
			if (maxSpeedX[unit] == unitX[unit]
					&& maxSpeedY[unit] == unitY[unit]) {
				actionSprites[unit].setSequence(actionSprites[unit].animation % 4);
				if (routeTarget[unit] != routeStep[unit]) {
					waitTimer[unit] = 2000;
				}
			}
		}
	}

	/**
	 * Steps 2 pixels in x for each pixel in y. The y distance is halved first, so a (2,2) request
	 * gives a single (2,1) step.
	 */
	private static void stepDiagonal(int unit, int speedX, int speedY) {
		if (speedX == 0 || speedY == 0) {
			return;
		}
		int currX = unitX[unit];
		int currY = unitY[unit];
		int stepX = speedX > 0 ? 2 : -2;
		int stepY = speedY > 0 ? 1 : -1;
		if (Math.abs(speedY) > 1) {
			speedY = speedY >> 1;
		}
		while (speedY != 0) {
			// Probes the leading corner on each axis before every step and stops at the first
			// wall.
			if (!isCellFree((speedY < 0 ? currX - 1 + stepX : currX + stepX),
					(speedY < 0 ? currY - 3 : currY + 2) + stepY)
				|| !isCellFree(
						(speedX > 0 ? currX + 5 + stepX : currX - 6 + stepX),
						(speedX > 0 ? currY + stepY : currY + stepY))) {
				break;
			}
			if (findBlocker(unit, stepX, stepY) != -1) {
				break;
			}
			currX += stepX;
			currY += stepY;
			speedY -= stepY;
		}
		unitX[unit] = currX;
		unitY[unit] = currY;
	}

	/**
	 * Moves pixel by pixel until a probe point or another unit blocks. The probes form a box from
	 * x-6 to x+5 and y-3 to y+2. For the player the remaining distance is then redirected to slide
	 * around the obstacle.
	 */
	private static void stepHorizontal(int unit, int speedX, int stallCount) {
		if (speedX == 0) {
			return;
		}
		boolean topFree = true;
		boolean bottomFree = true;
		int blocker = -1;
		int stepX = speedX > 0 ? 1 : -1;
		int currX = unitX[unit];
		while (speedX != 0) {
			topFree = true;
			bottomFree = isCellFree(currX - 1 + stepX, unitY[unit] - 3) ? true
					: false;
			if (bottomFree
					&& (!isCellFree(currX + stepX, unitY[unit] + 2) ? false
							: true)) {
				bottomFree = true;
				topFree = isCellFree((speedX < 0 ? currX - 6 : currX + 5)
						+ stepX, speedX < 0 ? unitY[unit] : unitY[unit]) ? true
						: false;
				if (topFree) {
					blocker = findBlocker(unit, stepX, 0);
					if (blocker == -1) {
						currX += stepX;
						speedX -= stepX;
						continue;
					}
				}
			}
			break;
		}
		// stallCount counts stalled retries. The mutual recursion with stepVertical ends once
		// four attempts in a row make no progress.
		if (currX == unitX[unit]) {
			stallCount++;
			if (stallCount >= 4) {
				return;
			}
		} else {
			stallCount = 0;
		}
		unitX[unit] = currX;
		if ((unit == 0) && (speedX != 0)) {
			// When blocked by a unit, the player first sidesteps one pixel away from it on the
			// other axis and then retries the rest of the move.
			if (blocker != -1) {
				int sideStepY = unitY[unit] - unitY[blocker] < 0 ? -1 : 1;
				stepVertical(unit, sideStepY, 4);
				stepHorizontal(unit, speedX, stallCount);
			} else {
				int slideY = 0;
				if (!topFree) {
					// toCellIndex packs the row above bit 8. Comparing >> 8 tells whether the
					// blocked probe is in the same cell row, which picks the slide direction.
					slideY = toCellIndex((speedX < 0 ? currX - 6 : currX + 5) + stepX,
							(speedX < 0 ? unitY[unit] : unitY[unit])) >> 8 == 
									toCellIndex(speedX < 0 ? currX - 6 : currX + 5,
											speedX < 0 ? unitY[unit]
													: unitY[unit]) >> 8 ? (speedX > 0 ? -speedX
											: -speedX) : (speedX > 0 ? speedX : speedX);
				} else if (!bottomFree) {
					slideY = Math.abs(speedX);
				} else {
					slideY = -Math.abs(speedX);
				}
				stepDiagonal(unit, stepX, slideY);
			}
		}
	}

	/**
	 * Vertical counterpart of stepHorizontal, using the same stall counter and slide rules.
	 */
	private static void stepVertical(int unit, int speedY, int stallCount) {
		if (speedY == 0) {
			return;
		}
		boolean topFree = true;
		boolean bottomFree = true;
		int stepY = 0;
		int blocker = -1;
		stepY = speedY > 0 ? 1 : -1;
		int currY = unitY[unit];
		while (speedY != 0) {
			bottomFree = isCellFree(unitX[unit] - 6, currY + stepY);
			boolean rightFree = isCellFree(unitX[unit] + 5, currY + stepY);
			topFree = isCellFree((speedY < 0 ? unitX[unit] - 1
					: unitX[unit]), (speedY < 0 ? currY - 3 : currY + 2)
					+ stepY);
			blocker = findBlocker(unit, 0, stepY);
			if (bottomFree && rightFree && topFree && blocker == -1) {
				currY += stepY;
				speedY -= stepY;
				continue;
			}
			break;
		}
		if (currY == unitY[unit]) {
			stallCount++;
			if (stallCount >= 4) {
				return;
			}
		} else {
			stallCount = 0;
		}
		unitY[unit] = currY;
		if (unit == 0 && (speedY != 0)) {
			if (blocker != -1) {
				int sideStepX = unitX[unit] - unitX[blocker] < 0 ? -1 : 1;
				stepHorizontal(unit, sideStepX, 4);
				stepVertical(unit, speedY, stallCount);
			} else {
				int slideX = 0;
				if (!topFree) {
					slideX = toCellIndex((speedY < 0 ? unitX[unit] - 1 : unitX[unit]),(speedY < 0 ? unitY[unit]
													- 3
													: unitY[unit] + 2)
													+ stepY) >> 8 == toCellIndex(
															speedY < 0 ? unitX[unit] - 1
																	: unitX[unit],
																	speedY < 0 ? unitY[unit] - 3
																			: unitY[unit] + 2) >> 8 ? (speedY > 0 ? -1 : 1) : (speedY > 0 ? 1 : -1);
				} else if (!bottomFree) {
					slideX = 1;
				} else {
					slideX = -1;
				}
				// A one-pixel sideways component turns the remaining vertical move into a diagonal
				// slide.
				stepDiagonal(unit, slideX, speedY);
			}
		}
	}

	/**
	 * Maps a walking direction to a standing facing. 4, 5, 8 and 9 become 0, and 6, 7, 10 and 11
	 * become 2. Sprites already standing are left alone.
	 */
	private static void setIdleFrame(int unit) {
		if (actionSprites[unit] != null) {
			switch (actionSprites[unit].animation) {
			case 4:
			case 5:
			case 8:
			case 9:
				actionSprites[unit].setSequence(0);
				return;

			case 6:
			case 7:
			case 10:
			case 11:
				actionSprites[unit].setSequence(2);
				return;

			default:
				return;
			}
		} else {
			return;
		}
	}

	private static void saveUnitState(int unit) {
		// Only the first save is kept until restoreUnitState runs. Repeated saves do not overwrite
		// it.
		if (unitStateSaved[unit] == false) {
			savedUnitX[unit] = unitX[unit];
			savedUnitY[unit] = unitY[unit];
			if (actionSprites[unit] != null) {
				savedAnimation[unit] = actionSprites[unit].animation;
			}
			unitStateSaved[unit] = true;
		}
	}

	private static void restoreUnitState(int unit) {
		if (unitStateSaved[unit]) {
			unitX[unit] = savedUnitX[unit];
			unitY[unit] = savedUnitY[unit];
			if (actionSprites[unit] != null) {
				actionSprites[unit].animation = savedAnimation[unit];
			}
			unitStateSaved[unit] = false;
		}
	}

	private static void clearVelocity(int unit) {
		velocityX[unit] = 0;
		velocityY[unit] = 0;
	}

	// Index of the unit that blocks the given step, or -1.
	private static int findBlocker(int unit, int stepX, int stepY) {
		// The player is checked against units 0-6 present with flag 2, and isClearOf skips itself.
		// Other units are only checked against the player.
		if (unit == 0) {
			for (int other = 0; other < 7; other++) {
				if (hasFlag(other, 2) && !isClearOf(unit, other, stepX, stepY)) {
					return other;
				}
			}
		} else if (!isClearOf(unit, 0, stepX, stepY)) {
			return 0;
		}
		return -1;
	}

	// False when the step brings the unit close to the other one without moving away from it.
	private static boolean isClearOf(int unit, int other, int stepX, int stepY) {
		// Flag 1024 makes the moving unit pass through others.
		if (unit != other && !hasFlag(unit, 1024)) {
			int distX = unitX[unit] + stepX - unitX[other];
			int distY = unitY[unit] + stepY - unitY[other];
			// A zero step on an axis counts as not moving away. Example: after a step of (-1,0)
			// the distance is (10,3). Both axes are inside 12 by 6 and neither moves away, so the
			// unit is blocked.
			int awayX = distX < 0 ? stepX < 0 ? 1 : 0 : stepX > 0 ? 1 : 0;
			int awayY = distY < 0 ? stepY < 0 ? 1 : 0 : stepY > 0 ? 1 : 0;
			if (Math.abs(distX) <= 12 && Math.abs(distY) <= 6 && awayX == 0 && awayY == 0) {
				return false;
			}
			return true;
		}
		return true;
	}

	/**
	 * Rules are tried in order and the first decisive one wins. Unit 0 is always allowed, and
	 * playerCharacter and unit 8 never are.
	 */
	private static boolean canOccupy(int unit, int location) {
		if (unit == 0) {return true;}
		if (unit == playerCharacter || unit == 8) {return false;}
		if (shopOpen == unit) {return true;}
		if (scriptActive) {return false;}
		int pairRel = 0;
		pairRel = pairRelation(unit, location);
		if (pairRel == 1) {return true;}
		if (pairRel == 2) {return false;}
		int state = 0;
		// The pair rule applies only within 30 ticks before to 60 ticks after eventTime.
		if (eventState == 1 && gameTime >= eventTime - 30 && gameTime < eventTime + 60) {
			if (unit == courseRoutes[eventIndex][0]) {
				if (courseRoutes[eventIndex][1] == location) {
					state = 1;
				} else {
					state = 2;
				}
			} else {
				if (courseRoutes[eventIndex][1] == location) {state = 2;}
			}
		}
		if (state == 1) {return true;}
		if (state == 2) {return false;}
		int pathValue = getPathValue(unit, gameTime);
		int pairUnit = findPairPartner(unit, pathValue);
		int eventUnit = findMatchingEvent(unit, pathValue);
		if (pairUnit != -1) {
			pathValue = getPathValue(pairUnit, gameTime);
		} else if (eventUnit != -1) {
			pathValue = getPathValue(eventUnit, gameTime);
		}
		// A path value of -2 matches any side.
		if (pathValue != location && pathValue != -2) {return false;}

		return true;
	}

	private static int getPathValue(int unit, int time) {
		// The clock wraps at 1440 and is split into four quarters of 360. For example, clock 800
		// uses entry 800 / 360 = 2.
		int index = time % 1440 / 360;
		return unitParams[unit][index];
	}

	private static int findReachableSide(int unit) {
		if (hasFlag(unit, 2)) {return unitSide[unit];}
		// Returns the first of the 6 sides the unit may occupy, or -1 if none.
		for (int index = 0; index < 6; index++) {
			if (canOccupy(unit, index)) {return index;}
		}
		return -1;
	}

	private static void removeUnit(int unit) {
		if (actionSprites[unit] != null) {
			actionSprites[unit].release();
			actionSprites[unit] = null;
		}
	}

	/**
	 * Transition 3 leaves the old state and 2 enters the new one. setState skips the exit step.
	 */
	private static void switchState(int unit, int newState) {
		runState(unit, 3);
		unitState[unit] = newState;
		runState(unit, 2);
	}

	private static void setState(int unit, int newState) {
		unitState[unit] = newState;
		runState(unit, 2);
	}

	/**
	 * Transition 0 is the per-update tick, 2 is enter and 3 is exit.
	 */
	private static void runState(int unit, int transition) {
		switch (unitState[unit]) {
		case 0:
			if (transition == 0) {
				updateUnit(unit);
				// The surroundings are rescanned only when the cooldown runs out. Starting from
				// 200, that happens on every third update.
				scanCooldown -= 100;
				if (scanCooldown < 0) {
					int cell = toCellIndex(unitX[unit], unitY[unit]);
					int row = cell >> 8;
					int col = cell & 0xff;
					clearActions();
					for (int other = 0; other < 7; other++) {
						if (other == 0 || !hasFlag(other, 2)) {
							continue;
						}
						cell = toCellIndex(unitX[other], unitY[other]);
						int otherRow = cell >> 8;
						int otherCol = cell & 0xff;
						// Units within 2 cells on both axes get flag 4 and action 0, unless they
						// pass through others.
						if (!(Math.abs(col - otherCol) <= 2 && Math.abs(row - otherRow) <= 2)) {
							setFlag(other, 4, false);
						} else if (!hasFlag(other, 1024)) {
							setFlag(other, 4, true);
							addAction(0, 0, other);
						}
					}

					for (int k = 0; k < directionOffsets.length; k += 2) {
						int nearCol = col + directionOffsets[k];
						int nearRow = row + directionOffsets[k + 1];
						// directionOffsets holds (column, row) pairs. Cells outside the map are
						// skipped.
						if (nearRow < 0 || nearRow >= mapHeight || nearCol < 0 || nearCol >= mapWidth) {
							continue;
						}
						for (int layer = 0; layer < cellLayers[nearRow][nearCol].length; layer++) {
							byte spriteIndex = cellLayers[nearRow][nearCol][layer];
							if (spriteIndex == -1) {
								continue;
							}
							byte[] data = itemSprites[spriteIndex].keyBuffer;
							if (data == null) {
								continue;
							}
							int type = data[0];
							// Type 3 fires only when countDoneTasks() is at least 2.
							if (type == 3 && countDoneTasks() < 2) {
								continue;
							}
							if (type == 14 || type == 15) {
								// Uses playerCharacter - 1, so playerCharacter must be at least 1 when
								// such an item is near.
								if (spriteIndex != findLayerByTag(bedTags[playerCharacter - 1])
										|| currentLocation != homeLocations[playerCharacter - 1]) {
									continue;
								}
							}
							if (type == 11) {
								int id = -1;
								for (int w = 1; w < 7; w++) {
									if (!hasFlag(w, 2)) {
										continue;
									}
									id = w;
									break;
								}

								// If no unit 1-6 has flag 2, type 11 falls through to the plain
								// action below.
								if (id >= 1 && id <= 6) {
									setFlag(id, 4, true);
									addAction(12, 0, id);
									continue;
								}
							}
							addAction(type, 1, spriteIndex);
						}

					}

					scanCooldown = 200;
				}
				updateQueue[drawOrderCount++] = unit;
				if (!alertShown && !autoPlay
						&& (keysPressed & 0x408020) != 0
						&& actionListSize > 0) {
					setState(unit, 3);
				}
				if (!slotFlags[unit]) {
					// While COSTCD is nonzero the idle timer stays at 15000, so the idle animation
					// never starts.
					if (heldKeys != 0) {
						idleTimer = 15000;
						break;
					}
					if (actionSprites[unit].animation != 33
							&& actionSprites[unit].animation != 32) {
						// 15000 at 100 per update gives 150 updates before idling.
						idleTimer -= 100;
						if (idleTimer <= 0) {
							savedSequence[unit] = actionSprites[unit].animation;
							switch (actionSprites[unit].animation) {
							case 0:
							case 1:
								actionSprites[unit].setSequence(32);
								break;

							case 2:
							case 3:
								actionSprites[unit].setSequence(33);
								break;
							}
						}
					} else if (actionSprites[unit].isLastFrame()) {
						actionSprites[unit].setSequence(savedSequence[unit]);
						idleTimer = 15000;
					}
				}
			} else if (transition == 2) {
				setFlag(unit, 2, true);
			} else if (transition == 3) {
				setFlag(unit, 2, false);
			}
			break;

		case 1:
			if (transition == 0) {
				updateUnit(unit);
				if (hasFlag(unit, 512) || hasFlag(unit, 64) || hasFlag(unit, 8)) {
					setFlag(unit, 1024, true);
				} else {
					setFlag(unit, 1024, false);
				}
				if (hasFlag(unit, 8)
						&& gameTime >= unitTimers[unit]
								&& screenStack[stackTop] == 9) {
					unitTimers[unit] = -1;
					setFlag(unit, 2, false);
				}
				if (!hasFlag(unit, 2)) {
					switchState(unit, 2);
					break;
				}
				// A unit that may not stay here gets flag 8 and 5 ticks to leave. The check at 603
				// ends it after that.
				if (!hasFlag(unit, 8) && !canOccupy(unit, currentLocation)
						&& (screenStack[stackTop] != 26 || activeUnit != unit)
						&& screenStack[stackTop] != 51
						&& screenStack[stackTop] != 52 && !scriptActive) {
					setFlag(unit, 8, true);
					updateQueue[drawOrderCount++] = unit;
					setFlag(unit, 1024, true);
					unitTimers[unit] = gameTime + 5;
					break;
				}
				updateQueue[drawOrderCount++] = unit;
			} else if (transition == 2) {
				// The sprite is built lazily. The chunk stays loaded only while the frames are
				// parsed. unitPalettes is indexed by unit - 1, so unit 0 must not reach this.
				if (actionSprites[unit] == null) {
					openPack(unitPackIds[unit], true);
					actionSprites[unit] = create();
					actionSprites[unit].frames = createDefaultArray();
					parseResource(actionSprites[unit].frames,
							unitResourceIds[unit],
							true, 1 << unitPalettes[unit - 1], layerCodes);
					actionSprites[unit].colorIndex = unitPalettes[unit - 1];
					closePack();
				}
				setFlag(unit, 2, true);
				setFlag(unit, 8, false);
				setFlag(unit, 64, false);
				unitSide[unit] = currentLocation;
			} else if (transition == 3) {
				freeSlot(unitPath[unit]);
				removeUnit(unit);
				setFlag(unit, 512, false);
			}
			break;

		case 2:
			if (transition == 0) {
				if (canOccupy(unit, currentLocation)) {
					if (unit == 0) {
						switchState(unit, 0);
						break;
					}
					if (!scriptActive) {
						// At most two slots may be active. A unit waits here until one frees.
						if (countActiveSlots() >= 2) {
							break;
						}
						// The state changes only when allocSlot returns a slot.
						if (layoutDirty) {
							int slot = allocSlot();
							if (slot >= 0) {
								switchState(unit, 1);
								initUnit(unit, slot);
							}
							break;
						}
						if (!hasFlag(unit, 2048) && screenStack[stackTop] == 9) {
							portraitRight = true;
							addSelected(unit);
							setFlag(unit, 2048, true);
						}
					}
				} else {
					setFlag(unit, 2048, false);
				}
			} else if (transition == 2) {
				setFlag(unit, 2, false);
				unitTimers[unit] = -1;
				setFlag(unit, 2048, false);
				setFlag(unit, 512, false);
			} else if (transition == 3) {
				setFlag(unit, 2048, false);
				setFlag(unit, 512, false);
			}
			break;

		case 3:
			if (transition == 0) {
				updateQueue[drawOrderCount++] = unit;
			} else if (transition == 2) {
				updateUnit(unit);
				pushState(25);
			}
			break;
		}
	}

    // Leaving the extras: closes the pack and frees the text bank that their loader opened over
    // the menu's.
    private static void leaveExtras()
    {
        closePack();
        clearTextBank(8);
    }

    // The bedtime walk has reached home: the walk ends and the action list is emptied for the bed.
    private static void finishRoute()
    {
        sleepPending = false;
        clearActions();
    }

    // The location has loaded: the long load is not taken for a stall of the frame loop.
    private static void initLevel()
    {
        lastFrameTime = -1L;
    }
}
