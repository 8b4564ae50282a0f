import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * Nokia's FullCanvas draws over the whole screen without the command area. As a Runnable, the
 * canvas can also be the body of its own game thread.
 */
public final class GameCanvas extends com.nokia.mid.ui.FullCanvas implements Runnable
{
	private static final int FLIPPED_H = 1;
	private static final int FLIPPED_V = 2;
	private static final int CLIP = 4;

    /**
     * Keyed by Integer values packed by getCachedArray. Equal keys match by value, not identity.
     * The capacity of 20 is only a starting size; the table grows as entries are added.
     */
    public static Hashtable resourceCache = new Hashtable<>(20);
    public static int counterBase;
    public int cursorX;
    public int cursorY;
    public int depth;
    public int offsetX;
    public int offsetY;
    public int colorIndex;
    public byte dataBuffer[];
    public byte keyBuffer[];
    public int animation;
    public int frameIndex;
    public int frameTime;
    public int flags;
    public GameCanvas next;
    public Object frames[];
    public int cacheKey;
    public short clipRect[] = new short[24];
    public byte clipCount;
    public int bounds[];
    public boolean dirty2 = false;
    public static GameCanvas instance;
    public static int counterBox[] = new int[1];
    public static int sharedIntB[] = new int[1];
    public static byte charMap[];
    public static GameCanvas activeScreen;
    public static int loadedChunk = -1;
    /**
     * Starts at -1 and becomes the high bits of every cache key built by getCachedArray. Changing
     * it switches which set of cached arrays is reached.
     */
    public static int currentIndex = -1;
    public static int chunkCount;
    public static int bestScore3;
    public static int chunkOffsets[];
    public static byte chunkData[][];
    public static InputStream resourceStream;
    /**
     * mapChunks, spriteFrames and slotData create only the outer arrays, so every row is null
     * until it is assigned.
     */
    public static byte mapChunks[][] = new byte[9][];
    public static short spriteFrames[][] = new short[9][];
    /**
     * The cast keeps only the low 32 bits of the clock. Elapsed time must come from an int
     * subtraction, which wraps correctly, not from comparing against a long clock value.
     */
    public static int randomSeed = (int) System.currentTimeMillis();
    public static boolean soundEnabled;
    public static Sound sounds[];
    /**
     * 22 rows. The second value in each row equals the row's own index, 0 to 21, and the first is
     * 100 throughout. Adding a row keeps that pattern only if its second value is its index.
     */
    public static final int levelParams[][] = {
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
    public static long soundStartTime;
    public static int keysPressed;
    public static int keysReleased;
    public static int heldKeys;
    public static int pressedKeys;
    public static int tickCount;
    /**
     * running, painting and dirty3 are volatile, so a write from one thread becomes visible to the
     * other without locking. A read followed by a write is still not atomic.
     */
    public static volatile boolean running;
    public volatile boolean painting;
    public volatile boolean dirty3;
    public static int blinkCounter;
    public static boolean interruptPending = false;
    public static boolean paused2 = false;
    public static boolean exitRequested = false;
    public static Graphics graphics;
    public Thread gameThread = null;
    public static long lastFrameTime = -1L;
    public static int screenStack[] = new int[8];
    public static int currentItem;
    public static boolean dirty4 = false;
    public static boolean inMenu;
    public static boolean inGame;
    public static String statusText;
    public static String mapName;
    public static boolean hintShown = false;
    /**
     * Six distinct values from 4 to 9.
     */
    public static short levelOrder[] = {
        8, 6, 4, 9, 7, 5
    };
    public static String itemNames[];
    public static String menuLabels[];
    public static String labels[] = new String[9];
    public static String cityNames[];
    public static String nameTexts[];
    public static byte dataBlock[];
    public static byte baseValues[];
    public static byte adjacencyCodes[];
    public static String optionNames[];
    public static byte chunkTable[][];
    public static byte byteBuffer[];
    public static byte dataH[];
    public static byte dataI[];
    public static byte dataJ[];
    public static String townNames[];
    public static String messages[];
    public static String groupNames[];
    public static String menuLabels2[];
    public static String skillNames[];
    public static int cursorXs[];
    public static byte dataK[];
    public static byte dataL[];
    public static byte dataM[];
    public static byte dataN[];
    public static byte classSlots[];
    public static int cityLevels[];
    public static int intTableH[];
    public static byte chunkTable2[][];
    public static boolean flagM;
    public static int timer;
    public static GameCanvas activeCanvas;
    public static String stringC;
    public static String labels2[];
    public static boolean needsRedraw;
    public static GameCanvas instance2;
    public static GameCanvas battleScreen;
    public static GameCanvas screenG;
    public static GameCanvas arrowSprite;
    public static int counterA;
    public static int countdown;
    public static boolean extrasVisited;
    public static boolean flagP;
    public static boolean allowSkip = false;
    public static int ammo;
    /**
     * Entries 1 to 5 rise by a factor of four, from 4 up to 1024. Entry 0, 2048, sits outside that
     * run, so the array as a whole is not in ascending order.
     */
    public static int thresholds[] = {
        2048, 4, 16, 64, 256, 1024
    };
    public static boolean flagR = false;
    public static GameCanvas playerSprites[];
    public static int counterD;
    public static Object menuCache[] = null;
    public static Object activeUnits[] = null;
    public static byte activityUses[];
    public static short durations[];
    public static short baseStats[];
    public static byte chunksE[][];
    public static short palette[][];
    public static int counterE;
    public static int counterF;
    public static int ammoMax;
    public static int counterG;
    public static int counterH;
    public static int powerMax;
    public static int counterI;
    public static short blockedCount;
    public static boolean flagS;
    public static int counterL;
    public static int counterM;
    public static boolean flagT;
    public static final int stepsJ[] = {
        54, 54, 10, 10
    };
    public static final int stepsK[] = {
        66, 66, 110, 110
    };
    public static int counterN;
    public static String statusText2;
    public static int counterO;
    public static int counterP;
    public static boolean flagU;
    public static Image cursorImage;
    public static Graphics graphics2;
    public static GameCanvas cursorSprite;
    public static boolean flagV;
    public static GameCanvas okIcon;
    public static boolean clipDirty;
    public static boolean flagX;
    public static boolean flagY;
    public static boolean flagZ;
    public static int counterQ;
    public static int counterR;
    public static int screenWidth = 128;
    public static int screenHeight = 128;
    public static int animTick;
    public static boolean actionPending;
    public static boolean altMode;
    public static boolean canAdvance;
    public static boolean flagD2;
    public static boolean flagE2;
    public static boolean locked;
    public static boolean eventActive;
    public static boolean savePending;
    public static int carEvilRate;
    public static int ccEvilRate;
    public static int groundEvilRate;
    public static byte bonusFlags[] = new byte[4];
    public static int counterY;
    public static int colY;
    public static int counterAa;
    public static int counterAb;
    public static int counterAc;
    public static int counterAd;
    public static int counterAe;
    public static int counterAf;
    public static int counterAg;
    public static int tension;
    public static int counterAi;
    public static int counterAj;
    public static boolean flagI2;
    public static boolean flagJ2;
    public static boolean flagK2;
    public static boolean flagL2;
    public static boolean flagM2;
    public static byte actionType;
    public static short actionCount;
    public static int counterAk2;
    public static int counterAl2;
    public static GameCanvas activeCanvas2;
    public static int counterAm;
    public static String separator;
    public static boolean flagN2;
    public static byte dataR[];
    public static byte dataS[];
    public static byte dataT[];
    public static int counterAn;
    public static boolean flagO2;
    public static byte dataU[];
    public static byte dataV[];
    public static short power;
    public static byte chunksF[][];
    public static byte dataW[];
    public static byte dataX[];
    public static boolean alerted;
    public static byte currentRecord[];
    public static boolean flagQ2;
    public static int counterAo;
    public static boolean flagR2 = false;
    public static int counterAp;
    public static int counterAq;
    public static byte interactionCounts[][] = new byte[7][6];
    public static int counterAr;
    public static int counterAs;
    public static short shortD;
    public static byte dataZ[];
    public static GameCanvas screensB[];
    public static int counterAt;
    public static int counterAu;
    public static int interactionPhase;
    public static int counterAw;
    public static int counterAx;
    public static int counterAy;
    public static byte dataBlockA[];
    public static int counterAz;
    public static String stringsM[];
    public static boolean bonusMode;
    public static int counterAA;
    public static int activePage;
    public static boolean flagT2;
    public static int counterAC;
    public static int counterAD;
    public static byte dataB3[] = new byte[7];
    public static boolean autoPlay;
    public static int counterAE;
    public static boolean flagV2;
    public static boolean flagW2;
    public static boolean flagX2;
    public static int stateValues[] = new int[6];
    public static boolean flagY2;
    public static boolean flagZ2 = false;
    public static boolean autoAdvance;
    public static boolean changedFlag;
    public static boolean flagAc2;
    public static boolean flagAd2;
    public static int deadlineTime;
    public static boolean bonusFlag;
    public static int bestScore;
    public static boolean flagAf2;
    public static int lastSlot;
    public static int bedTime;
    public static boolean sleeping;
    public static boolean busy2;
    public static boolean autoPlay2;
    public static int lastReminderTime;
    public static int noticeTimer;
    public static int counterAL;
    /**
     * Row i of anchorsC belongs with row i of anchorsB. Their y values match in every row except
     * row 2 (104 here, 112 there). Rows 0 and 5 hold the same pair in both tables.
     */
    public static final int anchorsB[][] = {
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
    public static final int anchorsC[][] = {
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
    public static final byte signs[] = {
        1, 1, -1, -1
    };
    public static final byte rowOffsets[] = {
        30, 58
    };
    public static final int pairValuesM[] = {
        25, 50
    };
    public static final int pairValuesN[] = {
        40, 90
    };
    public static GameCanvas boardSprites[];
    public static GameCanvas boardSprite;
    public static int boardOffsetX;
    public static byte boardCells[][];
    public static int counterAN;
    public static int counterAO;
    public static int collected;
    public static boolean canWin;
    public static boolean boardReady;
    public static int animFrame;
    public static int animLane;
    public static int counterAS;
    public static int counterAT;
    public static int counterAU;
    public static int counterAV;
    public static int screen20Step;
    public static int counterAX;
    public static int bonusSlot;
    public static int counterAZ;
    public static int counterBa;
    public static int counterBb;
    public static final int tierValues[] = {
        10, 30, 50
    };
    public static final byte tierSteps[] = {
        10, 15, 20
    };
    public static final byte pairValuesF[] = {
        4, 5
    };
    public static final byte pairValuesG[] = {
        0, 3
    };
    public static final byte pairValuesH[] = {
        6, 12
    };
    public static final byte pairValuesI[] = {
        3, 0
    };
    public static final byte pairValuesJ[] = {
        15, 9
    };
    public static GameCanvas spriteM;
    public static GameCanvas spriteN;
    public static GameCanvas spriteO;
    public static int counterBc;
    public static int counterBd;
    public static int counterBe;
    public static boolean flagAl2;
    public static boolean flagAm2;
    public static byte byteC;
    public static byte tripleK[] = new byte[3];
    public static byte tripleL[] = new byte[3];
    public static int gridD[][] = new int[3][4];
    public static int gridE[][] = new int[3][4];
    public static byte byteGrid[][] = new byte[3][4];
    public static byte tripleM[] = new byte[3];
    public static byte bytesN[];
    public static int counterBf;
    public static boolean flagAn2;
    public static boolean flagAo2;
    public static int counterBg;
    public static int counterBh;
    public static int screen21Step;
    public static int counterBj;
    public static int intsP[];
    public static int intsQ[];
    public static int intsR[] = {
        7200, 10000, 0
    };
    public static int intsS[] = {
        400, 300, 200
    };
    public static GameCanvas spriteP;
    public static int screen23Step;
    public static int counterBl;
    public static int counterBm;
    public static int counterBn;
    public static boolean flagAp2;
    public static boolean flagAq2;
    public static boolean flagAr2;
    public static boolean flagAs2;
    public static boolean flagAt2;
    public static int intsT[];
    public static int intsU[];
    public static int intsV[];
    public static int intsW[];
    public static int intsX[];
    public static int intsY[];
    public static int intsZ[];
    public static int counterBo;
    public static int counterBp;
    public static byte bytesO[];
    public static int gridF[][];
    public static int intsA[];
    public static int intsB[];
    public static int intsC[];
    public static int intsD[];
    public static boolean flagsA[];
    public static int counterBq;
    public static boolean flagAu2;
    /**
     * limitR and limitS both start at 262144, which is 1 << 18.
     */
    public static int limitR = 262144;
    public static int limitS = 262144;
    public static int counterBt;
    public static int counterBu;
    public static int counterBv;
    public static int counterBw;
    public static boolean flagAv2 = false;
    public static boolean flagAw2 = false;
    public static boolean flagAx2 = false;
    public static int counterBx;
    public static final int pairE[] = {
        3, 4
    };
    public static final int pairF[];
    public static GameCanvas spriteQ;
    public static byte bytesP[];
    public static byte bytesQ[];
    public static boolean flagsB[];
    public static int counterBy;
    public static int counterBz;
    public static boolean flagAy2;
    public static boolean flagAz2;
    public static int screen22Step;
    public static int counterBB;
    public static int counterBC;
    public static int counterBD;
    public static int counterBE;
    public static int counterBF;
    public static int counterBG;
    public static int counterBH;
    public static byte byteD;
    public static byte bytesR[];
    public static byte bytesS[];
    public static short shortE;
    public static int counterBI;
    public static byte bytesT[];
    public static boolean flagsC[];
    public static boolean flagAA2;
    public static String textF;
    public static int counterBJ;
    public static int counterBK;
    public static int counterBL;
    public static int counterBM;
    public static String textG;
    public static int counterBN;
    public static byte bytesU[];
    public static int counterBO;
    public static byte bytesV[];
    public static GameCanvas spriteR;
    public static GameCanvas spritesD[];
    public static String stringsN[];
    public static int counterBP;
    public static int counterBQ;
    public static int counterBR;
    public static int counterBS;
    public static int counterBT;
    public static short shortsE[];
    public static boolean flagAB2;
    public static int counterBU;
    public static boolean flagAC2;
    public static boolean flagAD2;
    public static short shortF;
    public static boolean flagAE2;
    public static boolean flagAF2;
    public static boolean flagAG2;
    public static boolean flagAH2;
    public static boolean flagAI2;
    public static int counterBV;
    public static String stringsO[];
    public static int counterBW;
    public static int counterBX;
    public static String textH;
    public static boolean flagAJ2;
    public static boolean flagAK2;
    public static boolean flagAL2;
    public static boolean flagAM2;
    public static int counterBY;
    public static int counterBZ;
    public static int counterCa;
    public static int counterCb;
    public static int counterCc;
    public static int counterCd;
    public static GameCanvas spritesE[];
    public static boolean confirmed;
    public static final int orderG[];
    public static boolean flagsD[];
    public static String stringsP[];
    public static boolean flagAO2;
    public static GameCanvas spriteS;
    public static GameCanvas spriteT;
    public static int counterCe;
    public static int counterCf;
    public static int counterCg;
    public static int counterCh;
    public static int intsH[];
    public static int counterCi;
    public static byte cubesA[][][];
    public static byte gridJ[][];
    public static byte gridK[][];
    public static GameCanvas spritesF[];
    public static int counterCj;
    public static int counterCk;
    public static int counterCl;
    public static int counterCm;
    public static int currentLocation;
    public static byte bytesW[];
    public static int counterCo;
    public static boolean flagAP2;
    public static int counterCp;
    public static int counterCq;
    public static int counterCr;
    public static boolean flagAQ2;
    public static boolean flagAR2;
    public static boolean flagAS2;
    public static byte directionOffsets[];
    public static byte gridL[][];
    public static int counterCs;
    public static int colors[];
    public static Image images[];
    public static int gameTime;
    public static int counterCu;
    public static int counterCv;
    public static int savedLevel;
    public static short shortG;
    public static byte gridM[][];
    public static int gridG[][];
    public static int activeMask;
    public static byte eventState;
    public static byte eventResult;
    public static byte eventIndex;
    public static byte eventStep;
    public static int eventTime;
    public static int lastEventTime;
    public static int reputation;
    /**
     * 91 entries, indexed by whole degrees 0 to 90. Index 60 holds 2048, exactly half of 4096.
     * Indexing past 90 throws.
     */
    public static final int cosTable[];
    public static GameCanvas spriteU;
    public static boolean flagAT2;
    public static boolean flagAU2;
    public static boolean flagAV2;
    public static int counterCB;
    public static int menuCursor[];
    public static int slotsL[];
    public static String textI;
    public static String stringsQ[];
    public static String stringsR[];
    public static boolean flagAW2;
    public static boolean flagAX2;
    public static boolean flagAY2;
    public static boolean flagAZ2;
    public static int counterCC;
    public static int counterCD;
    public static short shortH;
    public static GameCanvas spriteV;
    public static GameCanvas spriteW;
    public static GameCanvas spriteX;
    public static GameCanvas spriteY;
    public static GameCanvas spriteZ;
    public static short skillLevels[];
    public static short gold;
    public static byte locationsUnlocked[];
    public static byte modeUnlocked[];
    public static byte friendship[];
    public static int lastVisitTimes[];
    public static byte unlockData[];
    public static int playCount;
    public static int counterCF;
    public static boolean flagBa2;
    public static int gridH[][];
    public static int counterCG;
    public static int playerCharacter;
    public static byte byteI;
    public static byte byteJ;
    public static int gridI[][];
    public static byte cubesB[][][];
    public static byte gridN[][];
    public static int intsN[];
    public static byte bytesAc[];
    public static byte bytesAd[];
    public static byte gridO[][];
    public static byte currentStage;
    public static boolean fired[];
    public static boolean stageCleared;
    public static int counterCI;
    public static boolean allDone;
    public static int counterCJ;
    public static int counterCK;
    public static int counterCL;
    public static boolean flagBd2;
    public static boolean flagBe2;
    public static int axisSteps[];
    public static byte cornerOffsets[];
    public static GameCanvas spritesG[];
    public static int slotP[];
    public static int slotQ[];
    public static int slotR[];
    public static int slotS[];
    public static int slotT[];
    public static int slotU[];
    public static int slotV[];
    public static int slotW[];
    public static int slotX[];
    public static int slotY[];
    public static int slotZ[];
    public static byte slotBytes[];
    public static byte slotData[][];
    public static boolean slotFlags[];
    public static int slotAa[];
    public static int slotAb[];
    public static int slotAc[];
    public static int slotAd[];
    public static int slotAe[];
    public static int slotAf[];
    public static int slotAg[];
    public static int slotAh[];
    public static int slotAi[];
    public static int slotAj[];
    public static int slotAk[];
    public static int slotAl[];
    public static boolean slotActive[];
    public static int counterCM;
    public static boolean flagBf2;
    public static int counterCN;
    public static int counterCO;
    public static int slotAm[];

    /**
     * Runs once when the class loads, before any instance exists. pairF, orderG and cosTable are
     * blank finals, so they must each be assigned exactly once here.
     */
    static
    {
        int spare[] = {
            5, 6
        };
        // As a blank final, pairF cannot be reassigned later, but its elements remain writable.
        pairF = new int[] {
            3, 3
        };
        flagAA2 = true;
        bytesU = new byte[4];
        bytesV = new byte[4];
        spritesD = new GameCanvas[9];
        stringsN = null;
        counterBR = 128;
        counterBS = 8;
        counterBT = 124;
        flagAC2 = false;
        flagAD2 = true;
        shortF = -1;
        flagAJ2 = false;
        flagAK2 = false;
        flagAL2 = false;
        flagAM2 = false;
        confirmed = false;
        orderG = new int[] {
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
        gridL = new byte[5][3];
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
        flagAT2 = false;
        flagAU2 = false;
        flagAV2 = false;
        menuCursor = new int[8];
        slotsL = new int[8];
        skillLevels = new short[4];
        locationsUnlocked = new byte[6];
        modeUnlocked = new byte[4];
        friendship = new byte[7];
        lastVisitTimes = new int[7];
        unlockData = new byte[7];
        flagBa2 = false;
        // Rows start null, so each one must be allocated before it is indexed.
        gridH = new int[10][];
        // Four (dx, dy) pairs: (1,0), (0,-1), (-1,0), (0,1).
        axisSteps = new int[] {
            1, 0, 0, -1, -1, 0, 0, 1
        };
        // Twelve (dx, dy) pairs in groups of four. The first four are all zero. The next four are
        // the axisSteps pairs times 64, in the same order. The last four are diagonals: (64,64),
        // (64,-64), (-64,-64), (-64,64). Reordering axisSteps breaks the match with the middle
        // group.
        cornerOffsets = new byte[] {
            0, 0, 0, 0, 0, 0, 0, 0, 64, 0,
            0, -64, -64, 0, 0, 64, 64, 64, 64, -64,
            -64, -64, -64, 64
        };
        spritesG = new GameCanvas[7];
        slotP = new int[7];
        slotQ = new int[7];
        slotR = new int[7];
        slotS = new int[7];
        slotT = new int[7];
        slotU = new int[7];
        slotV = new int[7];
        slotW = new int[7];
        slotX = new int[7];
        slotY = new int[7];
        slotZ = new int[7];
        slotBytes = new byte[7];
        slotData = new byte[7][];
        slotFlags = new boolean[7];
        slotAa = new int[7];
        slotAb = new int[7];
        slotAc = new int[7];
        slotAd = new int[7];
        slotAe = new int[7];
        slotAf = new int[7];
        slotAg = new int[7];
        slotAh = new int[7];
        slotAi = new int[7];
        slotAj = new int[7];
        slotAk = new int[7];
        slotAl = new int[7];
        slotActive = new boolean[7];
        slotAm = new int[7];
    }

    // Unpacks a descriptor: bits 0-12 hold the first int value, 13-24 the slot count,
    // 25-34 the int array length, 35-48 the boolean array length, 49-62 the short array length.
    private static Object[] createArrayFromBits(long bits)
    {
        int objBits = (int)(bits >> 0 & 0x1fffL);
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
        int addr = 0;
        int intArrayLen = (int)(bits >> 25 & 0x3ffL);
        // If the int length is zero, the boolean array moves to slot 0 and the short array follows
        // it. Readers must know which lengths are nonzero to find each array.
        if(intArrayLen > 0)
        {
            // The slot count must cover every nonzero length. Otherwise one of these stores throws
            // ArrayIndexOutOfBoundsException.
            objArray[0] = new int[intArrayLen];
            if(objBits >= 0)
            {
                ((int[])objArray[0])[0] = objBits;
            }
            addr = 1;
        }
        int boolLen = (int)(bits >> 35 & 0x3fffL);
        if(boolLen > 0)
        {
            // The post-increment places a following short array in the slot after the boolean
            // array.
            objArray[addr++] = new boolean[boolLen];
        }
        int shortLen = (int)(bits >> 49 & 0x3fffL);
        if(shortLen > 0)
        {
            objArray[addr] = new short[shortLen];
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
		counterBase++;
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
									if (((int[][]) frames[10])[pal][data[pos + px]] == 0xFFFF00FF) {
										pixels[px] = 0;
									} else {
										pixels[px] = ((int[][]) frames[10])[pal][data[pos + px]];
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
			int flags, int depth) {
		int count = ((short[]) frames[4])[seqIndex + 1] - ((short[]) frames[4])[seqIndex];
		for (int i = 0; i < count; i++) {
			drawPart(frames, g, seqIndex, i, x, y, flags, depth);
		}
	}

	private static void drawPart(Object[] frames, Graphics g, int seqIndex, int frameIndex, int x,
			int y, int flags, int depth) {

		int base = ((short[]) frames[4])[seqIndex] + frameIndex;

		int transform = ((byte[]) frames[5])[base + ((short[]) frames[2])[4]] & 0xff;

		int sprite_index = ((byte[]) frames[5])[base] & 0xff;

		// A horizontal flip mirrors the offset around x and subtracts the width: x 100, offset 3,
		// width 10 gives 87.
		int drawX = ((flags & FLIPPED_H) == FLIPPED_H) ? x - (((byte[]) frames[5])[base
				+ ((short[]) frames[2])[2]] + (((byte[]) frames[3])[(sprite_index << 1) + 0] & 0xff))
				: x + ((byte[]) frames[5])[base + ((short[]) frames[2])[2]];
		int drawY = ((flags & FLIPPED_V) == FLIPPED_V) ? y - (((byte[]) frames[5])[base
				+ ((short[]) frames[2])[3]] + (((byte[]) frames[3])[(sprite_index << 1) + 1] & 0xff))
				: y + ((byte[]) frames[5])[base + ((short[]) frames[2])[3]];

		// Parts whose combined transform has bit 4 set are not drawn.
		if ((((transform ^ flags) & 0x07) & CLIP) != 0)
			return;

		// Object[], Int Sprite Index
		Image image = ((Image[][]) frames[8])[((int[]) frames[0])[8]][sprite_index];
		if (image == null)
			return;
		int w = ((byte[]) frames[3])[(sprite_index << 1) + 0] & 0xff;
		int h = ((byte[]) frames[3])[(sprite_index << 1) + 1] & 0xff;
		int TRANS = 0;
		transform = (transform ^ flags) & 0x07;
		if ((transform & FLIPPED_H) != 0 && (transform & FLIPPED_V) != 0 && (transform & CLIP) != 0) {
			TRANS = Sprite.TRANS_ROT270;
		} else if ((transform & FLIPPED_H) != 0 && (transform & FLIPPED_V) != 0) {
			TRANS = Sprite.TRANS_ROT180;
		} else if ((transform & FLIPPED_H) != 0 && (transform & CLIP) != 0) {
			TRANS = Sprite.TRANS_MIRROR_ROT90;
		} else if ((transform & FLIPPED_H) != 0) {
			TRANS = Sprite.TRANS_MIRROR;
		} else if ((transform & FLIPPED_V) != 0) {
			TRANS = Sprite.TRANS_MIRROR_ROT180;
		} else if ((transform & CLIP) != 0) {
			TRANS = Sprite.TRANS_ROT90;
		}
		// Callers pass depth 0 as the anchor, which MIDP treats as TOP | LEFT.
		g.drawRegion(image, 0, 0, w, h, TRANS, drawX, drawY, depth);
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
		gl.clipRect = new short[24];
		gl.dirty2 = false;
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
			int gclx = g.getClipX();
			int gcly = g.getClipY();
			int gclw = g.getClipWidth();
			int gclh = g.getClipHeight();

			// With no stored rectangles, the current clip is used for this call only and cleared
			// again afterwards. Otherwise every stored rectangle is permanently intersected with
			// the current clip.
			if (clipCount == 0) {
				clipCount = 1;
				clipRect[0] = (short) gclx;
				clipRect[1] = (short) gcly;
				clipRect[2] = (short) (gclx + gclw);
				clipRect[3] = (short) (gcly + gclh);
				oldClip = true;
			} else {
				for (int i = 0; i < clipCount; i++) {
					clipRect[(i << 2) + 0] = (short) Math.max(gclx,
							clipRect[(i << 2) + 0]);
					clipRect[(i << 2) + 1] = (short) Math.max(gcly,
							clipRect[(i << 2) + 1]);
					clipRect[(i << 2) + 2] = (short) Math.min(gclx + gclw,
							clipRect[(i << 2) + 2]);
					clipRect[(i << 2) + 3] = (short) Math.min(gcly + gclh,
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

				int seq_i = ((byte[]) frames[7])[base] & 0xff;

				int trans = ((byte[]) frames[7])[base
						+ ((short[]) frames[2])[8]];
				// The frame's transform plane is XORed with the object's own flip flags.
				flags ^= trans;

				drawSequence(frames, g, seq_i, cursorX, cursorY, flags, 0);
			}
			// Restores the caller's clip after the per-rectangle clipping.
			g.setClip(gclx, gcly, gclw, gclh);
			if (oldClip) {
				clipCount = 0;
			}
		}
	}

	private void advanceFrame() {
		if (frames != null) {
			int duration = ((short[]) frames[6])[animation + 1]
					- ((short[]) frames[6])[animation];

			// A frame is shown for duration + 1 ticks. With duration 0 it stays until flag bit 20
			// is set, and then it advances on every tick; the index wraps to 0 after the last
			// frame.
			int trans = ((byte[]) frames[7])[((short[]) frames[6])[animation]
					+ frameIndex + ((short[]) frames[2])[5]] & 0xff;

			frameTime++;
			if ((trans > 0 || hasFlag(1 << 20)) && frameTime > trans) {
				frameIndex++;
					if (duration <= frameIndex)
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
		int duration = ((short[]) frames[6])[animation + 1]
				- ((short[]) frames[6])[animation];
		if (frameIndex == duration - 1)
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
		instance = null;
	}

	// Depth кадре, добавляет в отсортированный список кадры
	private void insertIntoDrawList() {
		// Flag bit 16 keeps the object out of the list. The list is kept in ascending depth with
		// instance as its head.
		if (hasFlag(1 << 16))
			return;

		GameCanvas gl = instance;
		GameCanvas p = null;

		if (gl == null) {
			next = null;
			instance = this;
			return;
		}

		if (gl.next == null) {
			if (depth > gl.depth) {
				next = null;
				gl.next = this;
				return;
			} else {
				next = gl;
				instance = this;
				return;
			}
		}

		// In the general case, an object with equal depth is placed after the existing ones.
		while (gl != null && depth >= gl.depth) {
			p = gl;
			gl = gl.next;
		}

		next = gl;
		if (p == null) {
			instance = this;
			return;
		}
		p.next = this;
	}

	private void drawText(Graphics g, String text, int x, int y, int indexFrom,
			int indexIn) {
		int flags = indexIn;

		drawTextLayout(g, text, x, y + ((int[]) frames[0])[10], indexFrom,
				flags);
	}

	// Вывод строки шрифтом из ресурса; коды 0x01 и 0x02 берут следующий символ как аргумент
	private void drawTextLayout(Graphics g, String text, final int x, int y,
			int indexFrom, final int indexIn) {

		int startX = x;

		((int[]) frames[0])[8] = colorIndex;
		// 0x3B covers HCENTER, VCENTER, RIGHT, TOP and BOTTOM. Only these anchors need the
		// measured width in info[9].
		if ((indexIn & 0x3B) != 0) {
			// Размер строки в пикселях
			((int[]) frames[0])[9] = 0;
			int countChar = 0;

			int textIndexStart = ((int[]) frames[0])[11] >= 0 ? ((int[]) frames[0])[11]
					: 0;
			int textIndexEnd = ((int[]) frames[0])[12] >= 0 ? ((int[]) frames[0])[12]
					: text.length();

			for (int textIndex = textIndexStart; textIndex < textIndexEnd; textIndex++) {
				int cId = text.charAt(textIndex) & 0xff;
				if (cId == 0x20) {
					// Space advances by its own width info[15] plus the letter spacing info[14].
					countChar += ((int[]) frames[0])[15] + ((int[]) frames[0])[14];
				} else if (cId == 0x0A) {
					if (countChar > ((int[]) frames[0])[9])
						((int[]) frames[0])[9] = countChar;
					countChar = 0;
				} else {
					int simb;
					if (cId < 0x20) {
						if (cId == 0x01) {
							textIndex++;
							continue;
						}
						if (cId != 0x02)
							continue;
						// Прямой индекс глифа
						simb = text.charAt(++textIndex) & 0xff;
					} else {
						simb = charMap[cId & 0xff] & 0xff;
					}
					// Sequence 0 holds one part per glyph; an out-of-range index falls back to
					// glyph 0.
					if (simb >= (((short[]) frames[4])[1] & 0xff)
							- (((short[]) frames[4])[0] & 0xff))
						simb = 0;
					int sprite = (((byte[]) frames[5])[simb] & 0xff) << 1;
					// Glyph advance is sprite width minus the glyph's x offset plus the letter
					// spacing.
					countChar += (((byte[]) frames[3])[sprite] & 0xff)
							- ((byte[]) frames[5])[simb + ((short[]) frames[2])[2]]
							+ ((int[]) frames[0])[14];
				}
			}
			if (countChar > ((int[]) frames[0])[9])
				((int[]) frames[0])[9] = countChar;
			if (((int[]) frames[0])[9] > 0)
				((int[]) frames[0])[9] -= ((byte[]) frames[5])[((short[]) frames[2])[2]];

			if ((indexIn & Graphics.RIGHT) != 0) {
				startX -= ((int[]) frames[0])[9];
			} else if ((indexIn & Graphics.HCENTER) != 0) {
				startX -= ((int[]) frames[0])[9] >> 1;
			}

			if ((indexIn & Graphics.BOTTOM) != 0) {
				y -= ((int[]) frames[0])[10];
			} else if ((indexIn & Graphics.VCENTER) != 0) {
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
				startX += ((int[]) frames[0])[15] + ((int[]) frames[0])[14];
			} else if (cId == 0x0A) {
				startX = x;
				// A line break advances by info[13] plus the height of sprite 0.
				y += ((int[]) frames[0])[13] + (((byte[]) frames[3])[1] & 0xff);
			} else {
				int simb;
				if (cId < 0x20) {
					if (cId == 0x01) {
						// Аргумент кода 0x01 при выводе не используется
						text.charAt(++textIndex);
						continue;
					}
					if (cId != 0x02)
						continue;
					// Прямой индекс глифа
					simb = (byte) text.charAt(++textIndex) & 0xff;
					if (simb == 0xFF)
						simb = 0;
				} else {
					simb = charMap[cId & 0xff] & 0xff;
					if (simb >= (((short[]) frames[4])[1] & 0xff)
							- (((short[]) frames[4])[0] & 0xff))
						simb = 0;
				}
				int sprite = (((byte[]) frames[5])[simb] & 0xff) << 1;
				drawPart(frames, g, 0, simb, startX, y, 0, 0);
				startX += (((byte[]) frames[3])[sprite] & 0xff)
						- ((byte[]) frames[5])[simb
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
        // stateValues[0] is kept; entries 1 to 5 are cleared.
        for (int i = 1; i < 6; i++) {
            stateValues[i] = 0;
        }
        pushValue(0);
    }

    /**
     * Opens the packed resource file "/a", "/b", ... and reads its offset table; with
     * loadToMemory all chunks are read at once, otherwise they are streamed on demand.
     */
    private static void loadChunk(int chunkIndex, boolean loadToMemory) {
        if (loadedChunk == chunkIndex) {
            return;
        }
        // The file name is one letter from the index: 0 gives "/a" and 19 gives "/t".
        String filename = new StringBuffer().append("/").append(String.valueOf((char) (97 + chunkIndex))).toString();
        releaseChunk();
        // The index is recorded before the file is opened, so a failed open is not retried for the
        // same index until releaseChunk clears loadedChunk.
        loadedChunk = chunkIndex;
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
        loadedChunk = -1;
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
            if (!immediate && currentSoundIndex > -1 && System.currentTimeMillis() - soundStartTime < levelParams[currentSoundIndex][0]
                    && levelParams[soundIndex][1] < levelParams[currentSoundIndex][1]) {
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
        keysPressed = 0;
        pressedKeys = 0;
        heldKeys = 0;
    }

    public final void keyPressed(int keyCode) {
        if (tickCount > 0) {
            return;
        }
        // This replaces the whole mask rather than OR-ing into it, so only the most recent key
        // counts as held.
        pressedKeys = keyToMask(keyCode);
    }

    public final void keyRepeated(int keyCode) {
        if (tickCount > 0) {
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
            interruptPending = false;
        } else if (screenStack[currentItem] == 9 && !actionPending
                  || screenStack[currentItem] == 25
                  || screenStack[currentItem] == 26 && interactionPhase != 0
                  || screenStack[currentItem] == 23 && screen23Step != 4
                  && screen23Step != 3
                  || screenStack[currentItem] == 20 && screen20Step != 2
                  || screenStack[currentItem] == 21 && screen21Step != 3
                  && screen21Step != 4
                  || screenStack[currentItem] == 22 && screen22Step != 5) {
            interruptPending = true;
        }
        if (screenStack[currentItem] == 23 && screen23Step == 4) {
            menuCursor[currentItem] = 1;
        }
        if (screenStack[currentItem] == 58) {
            menuCursor[currentItem] = 1;
        }
        resetInput();
        stopSound();
        // Key presses are ignored until the run loop has counted this value down to zero.
        tickCount = 1;
        keysPressed = 0;
        pressedKeys = 0;
        heldKeys = 0;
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
        // in the previous frame. For example, pressedKeys 0b110 and heldKeys 0b010 give keysPressed
        // 0b100.
        keysPressed = ~heldKeys & pressedKeys;
        heldKeys = pressedKeys;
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
        if (keysReleased != 0) {
            pressedKeys &= ~keysReleased;
        }
        keysReleased = 0;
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
            if (tickCount > 0) {
                tickCount--;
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
        randomSeed = 1664525 * randomSeed + 1013904223;
        int random = (randomSeed >>> 16) % (max - min + 1) + min;
        return random;
    }

    /**
     * Pushes a screen and sends it event 2. The index is raised first, so the root stays at slot
     * 0; screenStack has 8 slots, so a push past level 7 throws.
     */
    private static void pushValue(int start_item) {
        screenStack[++currentItem] = start_item;
        // Event 2 is sent only after the slot is filled, so the entered screen can read its own id
        // from screenStack.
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
        screenStack[currentItem] = screen;
        dispatchEvent(currentItem, 2);
        dirty4 = true;
    }

    // Runs one phase of the screen at the given stack level: 0 update, 1 paint, 2 enter, 3 exit, 4 resume.
    private static void dispatchEvent(int index, int phase) {
        if (index > 0 && index <= currentItem) {
            switch (screenStack[index]) {
                default:
                    break;
            }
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
			
			// an active timed slot stores its own level instead of the current one
			if(eventResult != -1 && eventStep == 7) {
				if ((activeMask & (1 << eventResult)) != 0) {
					out.writeInt(savedLevel);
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
			out.writeInt(lastEventTime);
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
			out.writeInt(bestScore);
			out.writeInt(bedTime);
			out.writeBoolean(sleeping);
			out.writeBoolean(busy2);
			out.writeInt(playCount);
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
}
