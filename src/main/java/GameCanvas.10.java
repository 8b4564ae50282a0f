import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {

    public static Hashtable cache = new Hashtable(20);

    public int dirtyCount;

    public int cacheKey;

    public int cursorY;

    public int cursorX;

    public int cursorX2;

    public int lives;

    public int depth;

    public Object[] frameData;

    public int frameCount;

    public int[] bounds;

    public static int lastKey = -1;

    public static int currentIndex = -1;

    public static short[][] spriteFrames = new short[9][];

    public static Sound[] sounds;

    // keys pressed since the last update
    public static int keyState;

    public static int previousKeyState;

    // keys currently held down
    public static int keyState2;

    public static boolean paused = false;

    public static Graphics graphics;

    public static int[] screenStack = new int[8];

    public static int currentItem;

    public static byte[] resourceBytes;

    public static String[] optionLabels;

    public static boolean needsRedraw;

    public static int countdown;

    public static int ammo;

    public static boolean allowSkip = false;

    public static int elapsedTicks;

    public static int stateTimer;

    public static int animationFrame;

    public static int cursorPosition;

    public static int scrollOffset;

    public static int frameDelay;

    public static boolean altMode;

    public static boolean roundOver;

    public static boolean roundStarted;

    public static int difficulty;

    public static int leftTarget;

    public static int rightTarget;

    public static int[] scoreThresholds = { 7200, 10000, 0 };

    // points per rock, indexed by rock size
    public static int[] rockScores = { 400, 300, 200 };

    public static GameCanvas activeGame;

    public static int gameState;

    public static int score;

    public static int highScore;

    public static int blinkTimer;

    public static boolean blinkOn;

    public static boolean newHighScore;

    public static boolean chainFlag;

    public static boolean hudDirty;

    public static boolean bonusAwarded;

    // Rocks (positions, radii and velocities are 20.12 fixed point)

    public static int[] rockX;

    public static int[] rockY;

    public static int[] rockRadius;

    public static int[] rockDebrisAngle;

    public static int[] rockVelX;

    public static int[] rockVelY;

    public static int[] rockExplosion;

    public static int activeObjects;

    public static int waveSize;

    public static byte[] rockSize;

    public static int[][] rockShape;

    public static int[] rockPointCount;

    // Bullets

    public static int[] bulletX;

    public static int[] bulletY;

    public static int[] bulletAngle;

    public static boolean[] bulletActive;

    public static int fireCooldown;

    public static boolean fireRequested;

    // Ship

    public static int shipX = 262144;

    public static int shipY = 262144;

    public static int shipAngle;

    public static int shipVelX;

    public static int shipVelY;

    public static int deathFrame;

    public static boolean turningLeft = false;

    public static boolean turningRight = false;

    public static boolean thrusting = false;

    public static int targetScreen;

    public static int[] menuSelection;

    public static String headerText;

    public static String[] linkParts;

    public static GameCanvas font;

    public static GameCanvas bigFont;

    public static boolean finishFlag;

    public static GameCanvas[] actionSprites;

    /**
     * Event kinds: 0 updates one tick, 1 draws, 2 resets the round, 4 only requests a redraw, and
     * 3 drops the arrays. After kind 3, kind 2 must run again before updates or draws.
     */
    private static void onEvent2(int kind, int data) {

        // UPDATE EVENT

        if (kind == 0) {

            // The first update after a pause only pushes screen 27, unless 27 or 10 is already on
            // top; the game does not advance that tick.
            if (paused) {

                if (screenStack[currentItem] != 27

                && screenStack[currentItem] != 10) {

                    pushValue(27);

                }

                paused = false;

                return;

            }

            // Game logic runs only while this screen is the top of screenStack.
            if (data == currentItem) {

                if (!chainFlag) {

                    pushValue(16);

                    return;

                }

                switch (gameState) {

                case 0:

                    if ((keyState & 0x400020) != 0) {

                        setState(1);

                    }

                    if ((keyState & 0x4000) != 0) {

                        pushValue(27);

                    }

                    break;

                case 1:

                    // Movement and fire read the held-key state, so they repeat while a key is
                    // down. Menu actions read keys pressed since the last update, so they fire
                    // once per press.
                    thrusting = ((keyState2 & 0x40004) != 0);

                    turningLeft = ((keyState2 & 0x80010) != 0);

                    turningRight = ((keyState2 & 0x100040) != 0);

                    fireRequested = ((keyState2 & 0x400020) != 0);

                    if ((keyState & 0x4000) != 0) {

                        pushValue(27);

                    }

                    if (allowSkip) {

                        if ((keyState & 0x400) != 0) {

                            altMode = true;

                            startGame();

                        }

                    }

                    // Difficulty 2 has a threshold of 0 and would match at once, so it is
                    // excluded. bonusAwarded limits the offer to one per round.
                    if (score >= scoreThresholds[difficulty]) {

                        if (!(difficulty == 2)) {

                            if (!bonusAwarded) {

                                menuSelection[currentItem] = 0;

                                headerText = readString(0, 65);

                                linkParts = optionLabels;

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
                        checkTimeLimit();

                    }

                    break;

                case 3:

                    if ((keyState & 0x408020) != 0) {

                        markTask(2, altMode);

                        if (finishFlag) {

                            needsRedraw = true;

                            pushValue(75);

                            return;

                        }

                        popState();

                        if (altMode) {

                            if ((leftTarget >= 0)

                            && (leftTarget != 188)) {

                                actionSprites[0]

                                .setSequence(3);

                                targetScreen = leftTarget;

                                pushValue(51);

                            }

                        } else {

                            if ((rightTarget >= 0)

                            && (rightTarget != 188)) {

                                actionSprites[0]

                                .setSequence(3);

                                targetScreen = rightTarget;

                                pushValue(51);

                            }

                        }

                        return;

                    }

                    break;

                case 4:

                    int result = handleSelectionKey(linkParts.length,

                    data, 262148, 2097408, -1);

                    if (result == 0) {

                        setState(1);

                    } else if (result == 1) {

                        altMode = true;

                        startGame();

                    }

                    break;

                default:

                    break;

                }

                // Ship and bullets keep updating while the ship explodes (state 2). Rocks also
                // drift behind the end screen (state 3) but freeze in states 0 and 4. Only live
                // play (state 1) tests hits.
                if (gameState == 1

                || gameState == 2) {

                    updateShip();

                    updateShots();

                }

                if (gameState != 0

                && gameState != 4) {

                    moveObjects();

                }

                if (gameState == 1) {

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

            if (!chainFlag) {

                return;

            }

            if (needsRedraw && (data == currentItem)) {

                switch (gameState) {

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

                font.drawText(graphics, readString(0, 55) + score, 7, 2, 0, 0);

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

            if (gameState != 0) {

                drawObjects(graphics);

                drawShots(graphics);

            }

            if ((gameState == 1

            || gameState == 2)) {

                drawShip(graphics);

            }

            // Undoes the translation absolutely, so overlay text uses screen coordinates.
            graphics.translate(-graphics.getTranslateX(),

            -graphics.getTranslateY());

            graphics.setClip(0, 0, 128, 128);

            if (gameState == 0) {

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

            if (gameState == 3) {

                font.drawText(graphics, readString(0, 57),

                64, 82, 0, 1);

                if (!(difficulty == 2)) {

                    String s = readString(0, altMode ? 43 : 44);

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

            } else if (gameState == 4) {

                drawMenuBox(13);

                drawButtons(-1, 2, 0);

                return;

            }

        } else if (kind == 2) {

            chainFlag = false;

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
     * The arrays must exist before scatterSparks runs.
     */
    private static void resetGame() {

        roundOver = false;

        roundStarted = false;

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

        altMode = false;

        activeObjects = 0;

        // Matches scatterSparks(3) below, so the first cleared wave raises this to 4.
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

        scatterSparks(3);

        for (int i = 0; i < bulletActive.length; i++) {

            bulletActive[i] = false;

        }

        fireCooldown = 4;

        // Score

        score = 0;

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
    private static void spawnObject(int x, int y, int life, int vx, int vy,

    int kind) {

        for (int i = 0; i < 20; i++) {

            if (rockRadius[i] == 0) {

                ++activeObjects;

                rockX[i] = x;

                rockY[i] = y;

                rockRadius[i] = life;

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

                    int n = nextRandom(30, 90);

                    rockShape[i][j] = rockShape[i][j - 1] + n;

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

                    // + binds tighter than >>, so the pixel offset r * sin is added in fixed point
                    // and the sum is shifted once. sinOf results are treated as 12-bit fixed
                    // point, and sinOf(90 - a) is used as the cosine.
                    x1 = rockX[i] + r * sinOf(rockShape[i][j]) >> 12;

                    y1 = rockY[i] + r * sinOf(90 - rockShape[i][j]) >> 12;

                    x2 = rockX[i] + r

                    * sinOf(rockShape[i][(j + 1) % m]) >> 12;

                    y2 = rockY[i] + r

                    * sinOf(90 - rockShape[i][(j + 1) % m]) >> 12;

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

                int r = rockDebrisAngle[i];

                int r2 = (rockRadius[i] >> 12) + rockExplosion[i];

                // 30 degrees of spin per explosion step; the step grows by 2 per tick, so 60
                // degrees per tick.
                int spin = rockExplosion[i] * 360 / 12;

                int x1, y1, x2, y2, x3, y3, cx, cy;

                for (int j = 0; j < 4; j++) {

                    cx = rockX[i] + r2 * sinOf(r) >> 12;

                    cy = rockY[i] + r2 * sinOf(90 - r) >> 12;

                    x1 = 4 * sinOf(spin) >> 12;

                    y1 = 4 * sinOf(90 - spin) >> 12;

                    x2 = 4 * sinOf(120 + spin) >> 12;

                    y2 = 4 * sinOf(210 - spin) >> 12;

                    x3 = 4 * sinOf(240 + spin) >> 12;

                    y3 = 4 * sinOf(330 - spin) >> 12;

                    g.drawLine(cx + x1, cy + y1, cx + x2, cy + y2);

                    g.drawLine(cx + x2, cy + y2, cx + x3, cy + y3);

                    g.drawLine(cx + x3, cy + y3, cx + x1, cy + y1);

                    r += 90;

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

                        byte v = rockSize[i];

                        // Size 0 rocks never split and are worth the most; rockSize is read after
                        // spawning because children go into other slots.
                        setScore(score + rockScores[v]);

                        playSound(11, false);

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

            scatterSparks(waveSize);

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
                bulletX[i] = shipX + sinOf(shipAngle) * 8;

                bulletY[i] = shipY + sinOf(90 - shipAngle) * 8;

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

            + sinOf(bulletAngle[i]) * 3;

            bulletY[i] = bulletY[i]

            + sinOf(90 - bulletAngle[i]) * 3;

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
            shipVelX += sinOf(shipAngle) * 22 / 100;

            shipVelY += sinOf(90 - shipAngle) * 22 / 100;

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
        int x1 = shipX + sinOf(shipAngle) * 8 >> 12;

        int y1 = shipY + sinOf(90 - shipAngle) * 8 >> 12;

        int x2 = shipX + sinOf(shipAngle + 150) * 8 >> 12;

        int y2 = shipY + sinOf(90 - (shipAngle + 150)) * 8 >> 12;

        int x3 = shipX + sinOf(shipAngle + 210) * 8 >> 12;

        int y3 = shipY + sinOf(90 - (shipAngle + 210)) * 8 >> 12;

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

            x1 = (shipX + sinOf(shipAngle + 170) * 8) >> 12;

            y1 = (shipY + sinOf(90 - (shipAngle + 170)) * 8) >> 12;

            // 8 * 5 / 4 = 10, so each flame runs from 8 to 10 px at ±10 degrees around the tail.
            x2 = (shipX + ((8 * 5 / 4) * sinOf(shipAngle + 170))) >> 12;

            y2 = (shipY + ((8 * 5 / 4) * sinOf(90 - (shipAngle

            + 170)))) >> 12;

            g.drawLine(x1, y1, x2, y2);

            // Back thruster

            x1 = (shipX + sinOf(shipAngle + 190) * 8) >> 12;

            y1 = (shipY + sinOf(90 - (shipAngle + 190)) * 8) >> 12;

            x2 = (shipX + ((8 * 5 / 4) * sinOf(shipAngle + 190))) >> 12;

            y2 = (shipY + ((8 * 5 / 4) * sinOf(90 - (shipAngle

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

        if (gameState == 1) {

            score = newScore;

            if (score > highScore) {

                highScore = score;

                newHighScore = true;

                hudDirty = true;

            }

        }

    }

    /**
     * Every state change forces a full redraw.
     */
    private static void setState(int state) {

        gameState = state;

        needsRedraw = true;

    }

    /**
     * Ends the round in state 3. At difficulty 2 the sound choice depends on a new high score
     * instead of altMode.
     */
    private static void startGame() {

        setState(3);

        if ((difficulty != 2)) {

            if (altMode) {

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

}
