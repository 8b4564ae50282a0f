import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nokia's FullCanvas draws over the whole screen without the command area. As a Runnable, the
 * canvas can also be the body of its own game thread.
 */
public final class GameCanvas extends com.nokia.mid.ui.FullCanvas implements Runnable
{

    /**
     * Keyed by Integer values packed by getCachedArray. Equal keys match by value, not identity.
     * The capacity of 20 is only a starting size; the table grows as entries are added.
     */
    public static Hashtable cache = new Hashtable<>(20);
    public static int counterBase;
    public int speed;
    public int cursorX;
    public int depth;
    public int cacheKey;
    public int focusIndex;
    public int cursorY;
    public byte frameData[];
    public byte frameFlags[];
    public int lives;
    public int colorIndex;
    public int cursorX2;
    public int frameCounter;
    public GameCanvas next;
    public Object frames[];
    public int frameIndex;
    public short clipRect[] = new short[24];
    public byte clipCount;
    public int bounds[];
    public boolean dirty2 = false;
    public static GameCanvas instance;
    public static int counterBox[] = new int[1];
    public static int sharedIntB[] = new int[1];
    public static byte charMap[];
    public static GameCanvas activeScreen;
    public static int lastKey = -1;
    /**
     * Starts at -1 and becomes the high bits of every cache key built by getCachedArray. Changing
     * it switches which set of cached arrays is reached.
     */
    public static int currentIndex = -1;
    public static int bestScore2;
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
    public static int startTime = (int) System.currentTimeMillis();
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
    public static int activeIndex = -1;
    public static long dirtyMask;
    public static int cameraY;
    public static int keyState2;
    public static int heldKeys;
    public static int dayTime;
    public static int tickCount;
    /**
     * running, dirty and painting are volatile, so a write from one thread becomes visible to the
     * other without locking. A read followed by a write is still not atomic.
     */
    public static volatile boolean running;
    public volatile boolean dirty;
    public volatile boolean painting;
    public static int blinkCounter;
    public static boolean paused = false;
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
    public static boolean busy3;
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
    public static byte counters[];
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
    public static boolean flagH2;
    public static int carEvilRate;
    public static int ccEvilRate;
    public static int groundEvilRate;
    public static byte bufferQ[] = new byte[4];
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
    public static byte levelValues[][] = new byte[7][6];
    public static int counterAr;
    public static int counterAs;
    public static short shortD;
    public static byte dataZ[];
    public static GameCanvas screensB[];
    public static int counterAt;
    public static int counterAu;
    public static int counterAv;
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
    public static int intsL[] = new int[6];
    public static boolean flagY2;
    public static boolean flagZ2 = false;
    public static boolean autoAdvance;
    public static boolean changedFlag;
    public static boolean flagAc2;
    public static boolean flagAd2;
    public static int counterAF;
    public static boolean bonusFlag;
    public static int bestScore;
    public static boolean flagAf2;
    public static int lastSlot;
    public static int bedTime;
    public static boolean flagAg2;
    public static boolean busy2;
    public static boolean autoPlay2;
    public static int counterAJ;
    public static int counterAK;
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
    public static int counterAW;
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
    public static int counterBi;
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
    public static int counterBk;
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
    public static int counterBA;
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
    public static boolean flagAN2;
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
    public static int counterCn;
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
    public static int counterCt;
    public static int counterCu;
    public static int counterCv;
    public static int counterCw;
    public static short shortG;
    public static byte gridM[][];
    public static int gridG[][];
    public static int counterCx;
    public static byte byteE;
    public static byte byteF;
    public static byte byteG;
    public static byte byteH;
    public static int counterCy;
    public static int counterCz;
    public static int counterCA;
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
    public static int slotsK[];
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
    public static short shortsF[];
    public static short shortI;
    public static byte bytesY[];
    public static byte bytesZ[];
    public static byte bytesAa[];
    public static int intsM[];
    public static byte bytesAb[];
    public static int counterCE;
    public static int counterCF;
    public static boolean flagBa2;
    public static int gridH[][];
    public static int counterCG;
    public static int counterCH;
    public static byte byteI;
    public static byte byteJ;
    public static int gridI[][];
    public static byte cubesB[][][];
    public static byte gridN[][];
    public static int intsN[];
    public static byte bytesAc[];
    public static byte bytesAd[];
    public static byte gridO[][];
    public static byte byteK;
    public static boolean flagsE[];
    public static boolean flagBb2;
    public static int counterCI;
    public static boolean flagBc2;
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
        flagAN2 = false;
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
        slotsK = new int[8];
        slotsL = new int[8];
        shortsF = new short[4];
        bytesY = new byte[6];
        bytesZ = new byte[4];
        bytesAa = new byte[7];
        intsM = new int[7];
        bytesAb = new byte[7];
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
        if((objArray = (Object[])cache.get(key)) == null)
        {
            parseResource(objArray = createDefaultArray(), tag, false, 1, null);
            // The put happens only after parseResource returns. If parsing throws, nothing is
            // cached and the next call tries again. Two threads missing the same key together
            // would each build an array, and the later put replaces the earlier one.
            cache.put(key, objArray);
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
}
