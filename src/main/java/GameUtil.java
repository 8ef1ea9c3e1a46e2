import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public final class GameUtil {

    private Image image;
    /** Width in bits 0-11, height in bits 12-23, load flags in bits 24-31. */
    private int packedSize;
    /** Source x in bits 0-14, source y from bit 15, bit 30 marks a sub-image. */
    private int flags;

    private static boolean[] featureFlags = new boolean[3];
    private static GameCanvas canvas;
    public static Ninjas99 midlet;
    private static int idleThreshold = 0;
    public static Thread[] workers = new Thread[4];

    private static boolean needsRepaint = true;
    /** True while the game loop is paused. */
    static boolean paused = true;
    /** When set, the next paint clears the screen. */
    private static boolean showOverlay = false;

    public static Display display;
    public static int screenHeight;
    public static int screenWidth;
    private static int halfHeight;
    private static int halfWidth;

    private static boolean doubleBuffer;
    private static Image backBuffer = null;
    private static Graphics backGraphics = null;

    /** The URL to open when the game exits, if any. */
    private static String pendingUrl = null;

    private static long lastFrameTime;
    private static long smoothDelta;
    private static long totalTime;
    public static int sleepMode = 0;

    private static Thread loopThread;
    private static Thread runningThread;

    private static String demoUrl;
    private static String upgradePrompt;
    private static String demoInfo;
    private static String playExpMsg;
    private static String timeExpMsg;
    private static int demoPlayLimit;
    private static int demoRemaining;
    private static int demoTimeLimit;
    private static int demoElapsed;
    private static int demoGameLimit;

    private static String defaultName;
    private static String wapType;
    private static String upsellUrl;
    private static boolean cheatsEnabled;
    public static boolean ignoreNotify = true;
    private static int canvasVariance;
    private static String appVersion;

    private static boolean needsBackground = true;
    private static long frameTime = 1L;

    private static boolean soundOn = true;
    private static boolean vibrationOn = true;
    private static Player currentMusic = null;
    private static int volume = 40;

    public static Random random = new Random(System.currentTimeMillis());

    private static boolean[] channelActive = new boolean[5];
    private static int[] channelTimers = new int[5];
    private static int[] channelReload = new int[5];
    private static int[] clipStack = new int[40];
    private static int clipDepth = 0;

    /** Keys that went down during the current frame. */
    private static int keysPressed;
    /** Keys currently held down. */
    private static int keysHeld;
    /** Keys queued by input events for the next frame. */
    private static int keysQueued;
    private static int leftKeyCode;
    private static int rightKeyCode;
    private static int backKeyCode;
    private static boolean softkeyReversed;
    private static Command leftCommand;
    private static Command rightCommand;
    private static char[] leftSoftChars;
    private static char[] rightSoftChars;
    private static char[] leftSoftExtraChars;
    private static char[] rightSoftAltChars;
    private static char[] leftSoftAltChars;
    public static GameUtil softkeyImage;
    private static int leftSoftId;
    private static int rightSoftId;
    private static int leftPriority;
    private static int rightPriority;

    private static final char[] emptyChars = new char[]{' '};
    private static int softkeyHeight = 0;
    private static boolean fontTestActive;

    /** Powers of two indexed by bit position. */
    private static int[] bitValues = new int[]{1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192,
            16384, 32768, 65536, 131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216, 33554432,
            67108864, 134217728, 268435456, 536870912, 1073741824, Integer.MIN_VALUE};

    static final int FIXED_PI;
    static final int DEGREES_PER_RADIAN;

    /** The first quadrant of the sine function in steps of one degree, scaled by 1024. */
    private static final int[] SIN_TABLE = new int[]{0, 17, 35, 53, 71, 89, 107, 124, 142, 160, 177, 195, 212,
            230, 247, 265, 282, 299, 316, 333, 350, 366, 383, 400, 416, 432, 448, 464, 480, 496, 511, 527, 542, 557,
            572, 587, 601, 616, 630, 644, 658, 671, 685, 698, 711, 724, 736, 748, 760, 772, 784, 795, 806, 817, 828,
            838, 848, 858, 868, 877, 886, 895, 904, 912, 920, 928, 935, 942, 949, 955, 962, 968, 973, 979, 984, 989,
            993, 997, 1001, 1005, 1008, 1011, 1014, 1016, 1018, 1020, 1021, 1022, 1023, 1023, 1024};

    private static int[] flagSlots = new int[]{4, 0};

    /** If true, all levels are unlocked. */
    private static boolean cheatAllUnlocked = false;
    public static boolean cheatDebug = false;
    private static boolean cheatLatch = false;

    /** The dialogue room for each level, or -1 for none. */
    private static int[] levelAudio = new int[]{2, 2, 2, -1, 1, -1, 1, -1, 1, 1, 1, -1, 1, -1, 1, -1};

    private static boolean stateRestore;
    private static boolean pausedFlag;
    private static boolean[] messageFlags;
    private static String pendingMessage;
    private static String[] pauseMessages;
    public static TileLevel mapLevel;
    private static int currentLevel;
    private static Player2 player;
    private static Enemy[] levelObjects;
    private static Enemy[] trailObjects;
    private static int objectCount;
    private static boolean hasTrail;
    private static int trailCount;
    private static boolean isClearLevel;
    private static int phaseId;
    private static int speakerIndex = -1;
    private static int respawnTimer;
    private static boolean showClearMessage;
    private static Sprite transitionSprite;
    private static GameUtil healthBarImage;
    private static GameUtil pickupIcon;
    private static GameUtil hudFrameImage;
    private static GameUtil specialIcon;
    private static GameUtil hudOverlayImage;
    public static int fxSetting;
    public static int musicSetting;
    /** Surface (0..2) the player last landed on; picks its dust animation. */
    static int currentSurface;
    private static String[] loadingTexts;
    private static boolean menuInitDone;
    private static String clearText;
    private static String gameOverText;
    private static String failedText;

    /** The play order of levels. */
    private static final int[] levelOrder = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
    private static int levelIndex = 0;
    /** The unlocked status of each level: 0 = locked, 1 = unlocked. */
    private static int[] levelUnlocked = new int[]{1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    private static int tickRemainder;
    private static final int FIXED_STEP = fixedDivide(81920, 1024000);
    private static Sprite loadingSprite;
    private static int loadStep;
    private static int lastTargetIndex;

    private static int resourceLength;
    private static boolean testLocalisation;
    private static boolean noCache;
    private static int loadedCount;
    private static boolean loadPaused;
    private static int currentPack;
    private static int packOffset;
    private static int[] packIds;
    private static int[] packOffsets;
    private static DataInputStream packStream;
    private static byte[] packData;
    private static byte[] readBuffer = new byte[128];
    private static Hashtable resourceCache = new Hashtable();
    private static String[] localeCodes;
    private static String[] localeNames;
    private static int[] localeIds;
    private static int[] resourceMap;
    private static int localeIndex;

    private static short[] imageGroupSizes;
    private static GameUtil[] images;
    private static byte[] frameFlags;
    private static short[] frameImages;
    private static boolean[] animLoaded;
    private static short[] animFrameCount;
    static byte[][] frameParts;
    static short[][][] framePartIds;
    static int[][][] framePartOffsets;
    private static short[] animSeqCount;
    private static short[][] animSeqLength;
    static short[][][] animSeqFrames;
    static int[][][] animSeqTimes;
    private static byte[] animSetCount;
    private static boolean[][] animSetLoaded;
    private static byte[][][] animSetMasks;

    private static final int[][] groupSlots = new int[][]{{0}, {1}, {2}, {3}, {1, 2, 3}};
    private static final int[] slotSpriteIds = new int[]{-1, 39, 40, 0};
    private static final int[][] waveSequences = new int[][]{{0}, {1}, {2}, {3},
            {1, 2, 1, 2, 2, 1, 2, 1, 2, 1, 2, 2, 2, 3}};
    private static final int[] waveHeights = new int[]{40, 40, 64, 64};
    private static int typingPhase;
    private static final int[][] slotAnims = new int[][]{{-1, -1, -1}, {2, 0, 1}, {0, 1, 0}, {0, 1, 1}};
    private static final boolean[][] slotLoops = new boolean[][]{{false, false, false}, {false, true, false},
            {true, true, true}, {true, true, false}};
    private static final int[][] slotTransforms = new int[][]{{0, 0, 0}, {2, 2, 2}, {2, 2, 0}, {0, 0, 0}};
    private static int waveStep;
    private static int[] slotHeights;
    private static char[] typingText;
    private static int[] stringLines;
    private static int currentRoom;
    private static int textWidth;
    private static BitmapFont wordFont;
    private static int activeTextKey;
    private static int typedWords;
    private static int lineCount;
    private static int typingTicks;
    private static int totalTicksCount;
    private static int originX;
    private static int originY;
    private static Sprite[] slotSprites;
    private static int[] slotAnimIds;
    private static int[] slotX;
    private static int[] slotY;
    private static GameUtil homeImage;
    private static int bubblePad = 4;
    private static int bubbleColor = 16773614;
    private static boolean bubbleBelow;

    private static String defaultNameCopy;
    private static int[] highScores = new int[5];
    private static String[] highScoreNames = new String[5];
    private static int saveVersion = 0;

    private static Object[] textItems;
    private static String[] menuStrings = new String[7];
    private static int menuState = 2;
    private static BitmapFont menuFont;
    private static BitmapFont fontAlt;
    private static boolean soundSelected;
    private static int menuSelection;
    private static int defaultNextState = 1;
    private static String infoMessage;
    private static int[] stateStack = new int[10];
    private static int stackDepth = 0;
    private static int drawX;
    private static int drawY;
    private static int slideCenterX;
    private static int waveAmp;
    private static int slideTicks;
    private static int homeX;
    private static int homeY;
    private static GameUtil headerImage;
    private static GameUtil activePanel;
    private static GameUtil[] panelFrames;
    private static int totalResources;
    private static int panelIndex;
    private static final Object[] tmpArgsIn = new Object[]{new int[1]};
    private static final Object[] tmpArgsOut = new Object[1];
    private static boolean musicPreset = true;
    private static String[] menuTextBlock;
    private static int layoutX = 110;
    private static int layoutY = 38;
    private static boolean musicStarted = false;
    private static int musicDelay = 0;
    private static int languageNumber;
    public static BitmapFont font;
    private static GameUtil highlightTarget;
    private static Object[] textEntries;
    private static int[] itemIds;
    private static int[] itemValues;
    private static int waitMs;
    private static int boxKind;
    private static int progressPercent;
    private static int animTicks;
    private static char[] sharedText;
    private static char[] headerText;
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    private static int boxFlags;
    private static boolean boxReady;
    private static int[] layoutResult = new int[2];
    private static int selectedIndex;
    private static char[][] wrappedText;
    private static int visibleLines;
    private static int totalTextHeight;
    private static int scrollOffset;
    private static int repeatTimer;
    private static boolean boxPositioned = true;
    private static boolean drawReady = true;
    /** Key sequence that toggles the unlock-all cheat on the about screen. */
    private static final int[] wobbleTable = new int[]{524288, 131072, 8192, 2048, 2048, 8192, 131072, 524288};
    private static int wobbleIndex = 0;
    private static GameUtil lockImage;
    private static GameUtil titleImage;
    private static boolean hasLockIcons;
    private static int selectedScroll;
    private static int headerScroll;
    private static int currentLine;
    private static int demoGamesPlayed;

    static {
        Font.getFont(0, 0, 8);
        // Parse pi into 22.10 fixed point.
        String piText = "3.1415";
        int sign = 0;
        if (piText.charAt(0) == '-') {
            sign = 1;
        }
        int dot;
        int value;
        if ((dot = piText.indexOf('.')) == -1) {
            value = Integer.parseInt(piText) << 10;
        } else {
            String fraction;
            if ((fraction = piText.substring(dot + 1, piText.length()) + "0000").length() > 4) {
                fraction = fraction.substring(0, 4);
            }
            int magnitude = (Integer.parseInt(piText.substring(sign, dot)) << 10)
                    + (Integer.parseInt(fraction) << 10) / 10000;
            value = sign == 1 ? -magnitude : magnitude;
        }
        FIXED_PI = value;
        DEGREES_PER_RADIAN = fixedDivide(184320, FIXED_PI);
    }

    public final int getWidth() {
        return packedSize & 0xfff;
    }

    public final int getHeight() {
        return (packedSize & 0xfff000) >>> 12;
    }

    private void setPackedSize(int width, int height) {
        packedSize = width | height << 12;
    }

    private void setFlagBit(int bit) {
        packedSize |= 1 << bit + 24;
    }

    private boolean hasFlagBits() {
        if ((packedSize & ~0xffffff) != 0) {
            return true;
        }
        return false;
    }

    protected GameUtil() {
    }

    protected GameUtil(byte[] data) {
        loadImageBytes(data, 0);
    }

    private GameUtil(GameUtil source, int x, int y, int width, int height) {
        setPackedSize(width, height);
        setFlagBit(0);
        this.image = source.image;
        flags = 0x40000000 | y << 15 | x;
    }

    private void loadImageBytes(byte[] data, int bit) {
        if (image == null) {
            image = Image.createImage(data, 0, data.length);
            setPackedSize(image.getWidth(), image.getHeight());
        }
        setFlagBit(bit);
    }

    public final void draw(Graphics g, int x, int y) {
        draw(g, x, y, Graphics.TOP | Graphics.LEFT, 0);
    }

    public final void draw(Graphics g, int x, int y, int transform) {
        draw(g, x, y, Graphics.TOP | Graphics.LEFT, transform);
    }

    public final void draw(Graphics g, int x, int y, int anchor, int transform) {
        if ((flags & 0x40000000) == 0 && transform == 0) {
            g.drawImage(image, x, y, anchor);
            return;
        }
        g.drawRegion(image, flags & 0x7fff, (flags & 0xbfffffff) >>> 15, getWidth(), getHeight(), transform, x, y,
                anchor);
    }

    private void drawSlice(Graphics g, int srcX, int width, int height, int x, int y) {
        g.drawRegion(image, srcX, 0, width, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    private static boolean isBitSet(byte[] codes, int index) {
        if ((codes[4 + index / 8] & 1 << index % 8) != 0) {
            return true;
        }
        return false;
    }

    private static int readFlagWord(byte[] input) {
        return 0xffff & (short) (input[2] << 8 & 0xff00 | input[3] & 0xff);
    }

    public static GameCanvas createCanvas() {
        canvas = new GameCanvas();
        display = Display.getDisplay(midlet);
        canvasVariance = Integer.parseInt(getAppProperty2("Glu-Canvas-Variance", "0"));
        resizeScreen(canvas.getWidth(), canvas.getHeight());
        return canvas;
    }

    private static void saveGame() {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream(512);
            DataOutputStream dout = new DataOutputStream(bout);
            dout.writeBoolean(vibrationOn);
            writeLevelProgress(dout);
            writeHighScores(dout);
            // Pad to a fixed record size.
            for (int pad = 512 - bout.size(); pad-- > 0;) {
                bout.write(0);
            }
            bout.close();
            writeRecordStore(0, 1, bout.toByteArray());
        } catch (IOException exc) {
        }
    }

    public static void resizeScreen(int width, int height) {
        height += canvasVariance;
        if (doubleBuffer && (backBuffer == null || height > screenHeight || width > screenWidth)) {
            backBuffer = null;
            backBuffer = Image.createImage(width, height);
            backGraphics = backBuffer.getGraphics();
        }
        screenWidth = width;
        halfWidth = width >>> 1;
        screenHeight = height;
        halfHeight = height >>> 1;
    }

    public static void runGameLoop() {
        // Allow only one main loop to be active at a time
        Thread currentThread = Thread.currentThread();
        synchronized (canvas) {
            while (runningThread != null) {
                if (loopThread != currentThread) {
                    return;
                }
                try {
                    Thread.sleep(0L);
                } catch (Exception e) {
                }
            }
            runningThread = currentThread;
        }

        do {
            showOverlay = false;
            long current;
            long delta;
            while ((delta = (current = System.currentTimeMillis()) - lastFrameTime) < 10L) {
            }
            lastFrameTime = current;
            if (idleThreshold > 0 && delta > idleThreshold) {
                pauseGame(false);
            }
            frameTime = delta;
            try {
                Thread.sleep(65L);
            } catch (Exception e) {
            }
            // Restore the previous interval if the frame took more than a second
            if (delta > 1000L) {
                delta = smoothDelta;
            }
            smoothDelta = delta;

            if (paused) {
                try {
                    Thread.sleep(0L);
                } catch (Exception e) {
                }
            } else {
                synchronized (midlet) {
                    keysPressed = keysQueued;
                    keysQueued = 0;
                    int elapsed = (int) delta;

                    if (boxReady) {
                        switch (menuState) {
                            case 26:
                                if (!featureFlags[2] && keysPressed != 0) {
                                    if (isKeyPressed(wobbleTable[wobbleIndex])) {
                                        if (++wobbleIndex >= wobbleTable.length) {
                                            wobbleIndex = 0;
                                            cheatAllUnlocked = !cheatAllUnlocked;
                                        }
                                        break;
                                    }
                                    wobbleIndex = isKeyPressed(wobbleTable[0]) ? 1 : 0;
                                }
                                break;
                            default:
                                wobbleIndex = 0;
                                break;
                        }
                        animTicks += elapsed;
                        boolean firePressed = isKeyPressed(16);
                        boolean upPressed = isKeyPressed(256);
                        boolean downPressed = isKeyPressed(128);
                        // Repeat held up and down keys
                        if (isKeyHeld(384)) {
                            if (!upPressed && !downPressed) {
                                if ((repeatTimer -= elapsed) <= 0) {
                                    if (isKeyHeld(256)) {
                                        upPressed = true;
                                    } else if (isKeyHeld(128)) {
                                        downPressed = true;
                                    }
                                    repeatTimer = 150;
                                }
                            } else {
                                repeatTimer = 500;
                            }
                        }
                        int visibleHeight = boxHeight;
                        switch (boxKind) {
                            case 1:
                                if (upPressed && GameCanvas.slideMode) {
                                    selectItem(selectedIndex - 1);
                                    GameCanvas.slideMode = false;
                                    break;
                                }
                                if (downPressed && GameCanvas.slideMode) {
                                    selectItem(selectedIndex + 1);
                                    GameCanvas.slideMode = false;
                                }
                                break;
                            case 2:
                            case 5:
                                if (totalTextHeight > visibleHeight) {
                                    int lineHeight = font.getHeight();
                                    if (upPressed) {
                                        scrollOffset = Math.max(0, scrollOffset - lineHeight);
                                        break;
                                    }
                                    if (downPressed) {
                                        scrollOffset = Math.min(totalTextHeight - (boxHeight - 8),
                                                scrollOffset + lineHeight);
                                    }
                                }
                                break;
                            case 4:
                                if (!channelActive[0]) {
                                    startChannel(0, waitMs);
                                    break;
                                }
                                if (!updateChannel(0, elapsed) && !firePressed) {
                                    break;
                                }
                                boxKind = 6;
                                break;
                            default:
                                break;
                        }
                    }
                    boolean anyPressed = keysPressed != 0;
                    boolean backPressed = isKeyPressed(8388608);
                    boolean selectPressed = isKeyPressed(16777216);
                    int previousBoxKind = boxKind;
                    if (musicDelay != 0 && (musicDelay -= elapsed) <= 0) {
                        musicDelay = 0;
                        playSound(184549754, true);
                        musicStarted = true;
                    }
                    int nextState = 0;
                    drawX = homeX;
                    drawY = homeY;
                    if (menuState >= 100) {
                        int step = elapsed;
                        int result = 0;
                        int state = menuState;
                        if (featureFlags[2]) {
                            if (!paused) {
                                demoElapsed = (int) (demoElapsed + frameTime);
                            }
                            if (demoTimeLimit > 0 && demoElapsed > demoTimeLimit) {
                                changeState(33);
                                demoElapsed = 0;
                                demoGamesPlayed = 0;
                            }
                        }
                        switch (state) {
                            case 100:
                                result = 101;
                                break;
                            default:
                                break;
                        }
                        if (messageFlags[1]) {
                            boxReady = false;
                            messageFlags[1] = false;
                        }
                        int gameResult;
                        if (messageFlags[0] && keysPressed != 0) {
                            pendingMessage = null;
                            messageFlags[0] = false;
                            messageFlags[1] = true;
                            gameResult = 0;
                        } else {
                            switch (state) {
                                case 101: {
                                    boolean backSoft = isKeyPressed(2097152);
                                    boolean confirm = isKeyPressed(16777216);
                                    if (!backSoft && (phaseId != 103 || !confirm) && !pausedFlag || phaseId == 111
                                            || phaseId == 123 || phaseId == 108 || phaseId == 120 || phaseId == 118) {
                                        pausedFlag = false;
                                        int phaseResult = 0;
                                        switch (phaseId) {
                                            case 108: {
                                                loadSpriteTables();
                                                loadAnimation(49, 0);
                                                (loadingSprite = new Sprite(49, 0)).play(0, true);
                                                loadingSprite.update(step);
                                                slotAnimIds = new int[3];
                                                slotX = new int[3];
                                                slotY = new int[3];
                                                slotHeights = new int[3];
                                                slotSprites = new Sprite[3];
                                                wordFont = fontAlt;
                                                stringLines = new int[10];
                                                textWidth = 160;
                                                resetDialogue();
                                                if (currentLevel == 0) {
                                                    setPhase(120);
                                                    break;
                                                }
                                                setPhase(123);
                                                break;
                                            }
                                            case 109:
                                                if (!transitionSprite.isFinished()) {
                                                    transitionSprite.update(step);
                                                    break;
                                                }
                                                if (featureFlags[2] && demoGameLimit > 0
                                                        && currentLevel + 1 >= demoGameLimit) {
                                                    phaseResult = 33;
                                                    setLevel(0);
                                                    break;
                                                }
                                                if (currentLevel == levelOrder[levelOrder.length - 1]) {
                                                    setPhase(118);
                                                    break;
                                                }
                                                levelIndex++;
                                                currentLevel = levelOrder[levelIndex];
                                                if (!cheatAllUnlocked) {
                                                    levelUnlocked[levelIndex] = 1;
                                                    saveGame();
                                                }
                                                setPhase(111);
                                                loadStep = 0;
                                                break;
                                            case 111:
                                            case 118:
                                            case 120:
                                            case 123: {
                                                loadingSprite.update(step);
                                                int stage = loadStep++;
                                                boolean loaded = false;
                                                switch (phaseId) {
                                                    case 111:
                                                        switch (stage) {
                                                            case 0:
                                                                if (mapLevel != null) {
                                                                    mapLevel.release();
                                                                    mapLevel = null;
                                                                }
                                                                System.gc();
                                                                break;
                                                            case 1:
                                                                if (levelObjects != null) {
                                                                    for (int index = levelObjects.length - 1;
                                                                            index >= 0; index--) {
                                                                        levelObjects[index].release();
                                                                        levelObjects[index] = null;
                                                                    }
                                                                    levelObjects = null;
                                                                }
                                                                lastTargetIndex = -1;
                                                                System.gc();
                                                                break;
                                                            case 2:
                                                                mapLevel = new TileLevel(currentLevel);
                                                                break;
                                                            case 3:
                                                            case 4:
                                                            case 5:
                                                            case 6:
                                                            case 7:
                                                            case 8:
                                                            case 9:
                                                            case 10:
                                                            case 11:
                                                            case 12:
                                                            case 13:
                                                                mapLevel.loadStep(stage - 3);
                                                                System.gc();
                                                                break;
                                                            case 14: {
                                                                int count = mapLevel.getSpawnCount();
                                                                objectCount = 0;
                                                                for (int index = 0; index < count; index++) {
                                                                    int type = mapLevel.getSpawnType(index);
                                                                    if (type != 13 && type != 2 && type != 6
                                                                            && type != 14 && type != 16
                                                                            && type != 17) {
                                                                        objectCount++;
                                                                    }
                                                                }
                                                                levelObjects = new Enemy[objectCount];
                                                                boolean created = false;
                                                                int slot = 0;
                                                                for (int index = 0; index < count; index++) {
                                                                    switch (mapLevel.getSpawnType(index)) {
                                                                        case 0:
                                                                            levelObjects[slot] = new Walker();
                                                                            created = true;
                                                                            break;
                                                                        case 1:
                                                                            levelObjects[slot] = new Guard(0);
                                                                            created = true;
                                                                            break;
                                                                        case 3:
                                                                            levelObjects[slot] = new PlayerVehicle();
                                                                            created = true;
                                                                            break;
                                                                        case 4:
                                                                            levelObjects[slot] = new Platform(
                                                                                    mapLevel.getSpawnTarget(index),
                                                                                    mapLevel.getSpawnParam(index));
                                                                            created = true;
                                                                            break;
                                                                        case 5:
                                                                            levelObjects[slot] = new Trap();
                                                                            created = true;
                                                                            break;
                                                                        case 7:
                                                                        case 8:
                                                                        case 9:
                                                                            levelObjects[slot] = new Flyer(
                                                                                    mapLevel.getSpawnType(index),
                                                                                    570360065 + mapLevel
                                                                                            .getSpawnParam(index));
                                                                            created = true;
                                                                            break;
                                                                        case 10:
                                                                            levelObjects[slot] = new Guard(1);
                                                                            created = true;
                                                                            break;
                                                                        case 11:
                                                                            levelObjects[slot] = new Guard(2);
                                                                            created = true;
                                                                            break;
                                                                        case 12:
                                                                            levelObjects[slot] = new TitleScene();
                                                                            created = true;
                                                                            break;
                                                                        case 15:
                                                                            levelObjects[slot] = new Crawler();
                                                                            created = true;
                                                                            break;
                                                                        case 18:
                                                                            levelObjects[slot] = new Boss();
                                                                            created = true;
                                                                            break;
                                                                        case 19:
                                                                            levelObjects[slot] = new GameScene();
                                                                            created = true;
                                                                            break;
                                                                        default:
                                                                            break;
                                                                    }
                                                                    if (created) {
                                                                        levelObjects[slot].init(
                                                                                mapLevel.getSpawnX(index),
                                                                                mapLevel.getSpawnY(index));
                                                                        slot++;
                                                                        created = false;
                                                                    }
                                                                }
                                                                if (hasTrail = mapLevel.isSpecial()
                                                                        && levelObjects[0].isChasing()) {
                                                                    trailCount = 0;
                                                                    if (trailObjects != null) {
                                                                        trailObjects = null;
                                                                    }
                                                                    trailObjects = new Enemy[10];
                                                                    for (int index = 0; index < 10; index++) {
                                                                        trailObjects[index] = new Walker();
                                                                    }
                                                                    trailObjects[0].init(0, 0);
                                                                    trailObjects[0].setState(28);
                                                                }
                                                                System.gc();
                                                                break;
                                                            }
                                                            case 15:
                                                                if (mapLevel.isSpecial()) {
                                                                    stopSound();
                                                                }
                                                                break;
                                                            case 16:
                                                                if (levelAudio[currentLevel] != -1) {
                                                                    setupRoom(levelAudio[currentLevel]);
                                                                }
                                                                loaded = true;
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                        break;
                                                    case 118:
                                                        setupRoom(4);
                                                        loaded = true;
                                                        break;
                                                    case 120:
                                                        setupRoom(3);
                                                        loaded = true;
                                                        break;
                                                    case 123:
                                                        switch (stage) {
                                                            case 6:
                                                                (player = new Player2()).createSubActors();
                                                                break;
                                                            case 10:
                                                            case 11:
                                                            case 12:
                                                            case 13:
                                                            case 14:
                                                            case 15:
                                                            case 16:
                                                            case 17:
                                                            case 18:
                                                            case 19:
                                                            case 20:
                                                            case 21:
                                                            case 22:
                                                            case 23:
                                                            case 24:
                                                                player.loadStep(stage - 10);
                                                                break;
                                                            case 30:
                                                                loadSpriteTables();
                                                                loadAnimation(36, 0);
                                                                transitionSprite = new Sprite(36, 0);
                                                                break;
                                                            case 32:
                                                                healthBarImage = new GameUtil(
                                                                        loadRawResourceBytes(33554923));
                                                                pickupIcon = new GameUtil(loadRawResourceBytes(33554780));
                                                                break;
                                                            case 33:
                                                                hudFrameImage = new GameUtil(
                                                                        loadRawResourceBytes(33554773));
                                                                specialIcon = new GameUtil(
                                                                        loadRawResourceBytes(33554876));
                                                                hudOverlayImage = new GameUtil(
                                                                        loadRawResourceBytes(33554759));
                                                                loaded = true;
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                if (loaded) {
                                                    switch (phaseId) {
                                                        case 111: {
                                                            if (cheatAllUnlocked) {
                                                                cheatLatch = false;
                                                            }
                                                            showClearMessage = !(isClearLevel = mapLevel
                                                                    .isSpecial());
                                                            int startX = mapLevel.getStartX();
                                                            int startY = mapLevel.getStartY() + 1024 + 256;
                                                            mapLevel.centerCamera(startX, startY);
                                                            player.init(startX, startY);
                                                            if (levelAudio[currentLevel] != -1) {
                                                                startDialogue(570360098 + currentLevel,
                                                                        levelAudio[currentLevel],
                                                                        mapLevel.worldToScreenX(startX) + 64,
                                                                        mapLevel.worldToScreenY(startY));
                                                                setPhase(122);
                                                                break;
                                                            }
                                                            tickRemainder = 0;
                                                            setPhase(117);
                                                            break;
                                                        }
                                                        case 118:
                                                            startDialogue(570360114, 4, screenWidth / 2,
                                                                    screenHeight * 9 / 10);
                                                            setPhase(119);
                                                            break;
                                                        case 120:
                                                            startDialogue(570360097, 3, screenWidth / 2,
                                                                    screenHeight * 9 / 10);
                                                            setPhase(121);
                                                            break;
                                                        case 123:
                                                            setPhase(111);
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                }
                                                break;
                                            }
                                            case 115:
                                                if (player.lives > 1) {
                                                    if (respawnTimer < 500) {
                                                        respawnTimer += step;
                                                        break;
                                                    }
                                                    respawnTimer = 0;
                                                    player.restart();
                                                    mapLevel.centerCamera(player.getPosX(), player.getPosY() - 1170);
                                                    setPhase(117);
                                                    break;
                                                }
                                                setPhase(103);
                                                break;
                                            case 117: {
                                                if (cheatsEnabled) {
                                                    if (isKeyHeld(1024)) {
                                                        cheatDebug = !cheatDebug;
                                                        player.setDebug(cheatDebug);
                                                    }
                                                    if (isKeyHeld(512) && !cheatLatch) {
                                                        cheatLatch = true;
                                                        for (int index = levelObjects.length - 1; index >= 0;
                                                                index--) {
                                                            levelObjects[index].setState(28);
                                                        }
                                                        if (hasTrail) {
                                                            for (int index = trailObjects.length - 1; index >= 0;
                                                                    index--) {
                                                                trailObjects[index].setState(28);
                                                            }
                                                        }
                                                    }
                                                    Player2 hero;
                                                    if (isKeyPressed(524288) && player != null
                                                            && (hero = player).subCount < 3) {
                                                        switch (absFixed(random.nextInt() % 3)) {
                                                            case 0:
                                                                hero.activeSub = 1;
                                                                break;
                                                            case 1:
                                                                hero.activeSub = 0;
                                                                break;
                                                            case 2:
                                                                hero.activeSub = 2;
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                        hero.subStack[hero.subCount] = hero.activeSub;
                                                        hero.subCount++;
                                                    }
                                                    if (isKeyPressed(131072) && levelObjects != null && player != null
                                                            && player.getState() == 7 && phaseId == 117) {
                                                        int target = -1;
                                                        for (int index = 0; index < levelObjects.length; index++) {
                                                            int type = levelObjects[index].getType();
                                                            if ((type == 7 || type == 8 || type == 9)
                                                                    && index > lastTargetIndex) {
                                                                target = index;
                                                                player.setPositionFrom(levelObjects[index]);
                                                                break;
                                                            }
                                                        }
                                                        lastTargetIndex = target;
                                                    }
                                                }
                                                updateTypingInput();
                                                // Advance the game in fixed 80 ms steps
                                                int remaining = step + tickRemainder;
                                                while (remaining >= 80) {
                                                    remaining -= 80;
                                                    player.updateState(80, FIXED_STEP);
                                                    int playerX = player.getPosX();
                                                    int playerY = player.getPosY();
                                                    for (int index = 0; index < objectCount; index++) {
                                                        levelObjects[index].update(80, FIXED_STEP, playerX, playerY);
                                                    }
                                                    if (hasTrail) {
                                                        trailCount = 0;
                                                        for (int index = 0; index < 10; index++) {
                                                            if (trailObjects[index].getState() != 28
                                                                    && trailObjects[index].getState() != 0) {
                                                                trailCount = index + 1;
                                                            }
                                                        }
                                                        if (levelObjects[0].isMoving()) {
                                                            if (++trailCount == 10) {
                                                                trailCount = 9;
                                                            }
                                                            trailObjects[trailCount - 1].init(
                                                                    levelObjects[0].getPosX(),
                                                                    levelObjects[0].getPosY() + 1024);
                                                        }
                                                        for (int index = 0; index < trailCount; index++) {
                                                            trailObjects[index].update(80, FIXED_STEP, player.getPosX(),
                                                                    player.getPosY());
                                                        }
                                                        if (player.getState() != 2) {
                                                            checkCollisions(trailObjects);
                                                        }
                                                    }
                                                    if (player.getState() != 2) {
                                                        checkCollisions(levelObjects);
                                                    }
                                                    mapLevel.update(player.posX, player.posY, 80);
                                                }
                                                tickRemainder = remaining;
                                                if (mapLevel.isSpecial()) {
                                                    int alive = 0;
                                                    for (int index = 0; alive == 0 && index < levelObjects.length;
                                                            index++) {
                                                        if (levelObjects[index].getState() != 28) {
                                                            alive++;
                                                        }
                                                    }
                                                    if (alive == 0) {
                                                        mapLevel.resetObjects();
                                                        showClearMessage = true;
                                                    }
                                                }
                                                if (player.getState() == 34) {
                                                    transitionSprite.reset();
                                                    playSound(184549723, false);
                                                    setPhase(109);
                                                } else if (player.getState() == 28) {
                                                    playSound(184549859, false);
                                                    setPhase(115);
                                                }
                                                updateDialogue(step);
                                                break;
                                            }
                                            case 119:
                                            case 121:
                                                updateTypingInput();
                                                updateDialogue(step);
                                                if (!isDialogueActive()) {
                                                    resetDialogue();
                                                    System.gc();
                                                    setPhase(phaseId == 121 ? 123 : 103);
                                                }
                                                break;
                                            case 122:
                                                updateTypingInput();
                                                player.updateState(step, fixedDivide(step << 10, 1024000));
                                                mapLevel.update(player.posX, player.posY, step);
                                                updateDialogue(step);
                                                if (!isDialogueActive()) {
                                                    resetDialogue();
                                                    setPhase(117);
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        result = phaseResult;
                                        break;
                                    }
                                    stopSound();
                                    int savedState = menuState;
                                    menuState = 101;
                                    pushMenuState();
                                    menuState = savedState;
                                    if (phaseId == 103) {
                                        if (pausedFlag) {
                                            pausedFlag = false;
                                            break;
                                        }
                                        musicDelay = 500;
                                        stateRestore = true;
                                        if (featureFlags[2]) {
                                            result = 33;
                                            break;
                                        }
                                        result = 18;
                                        break;
                                    }
                                    result = 29;
                                    break;
                                }
                                case 102:
                                    result = 101;
                                    break;
                                default:
                                    break;
                            }
                            gameResult = result;
                        }
                        nextState = gameResult;
                    } else {
                        if (backPressed) {
                            if (stackDepth > 0) {
                                nextState = 1;
                                if (menuState == 29) {
                                    System.currentTimeMillis();
                                }
                            } else if (menuState == 18) {
                                menuStrings[0] = getString(570360305);
                                if (featureFlags[2]) {
                                    menuSelection = 44;
                                } else {
                                    menuSelection = 38;
                                }
                                nextState = 30;
                                pushMenuState();
                            } else if (featureFlags[2] && backPressed) {
                                if (menuState == 32 || menuState == 44) {
                                    nextState = 38;
                                }
                                if (menuState == 33) {
                                    nextState = 18;
                                }
                                stopSound();
                                musicDelay = 500;
                            }
                        }
                        if (selectPressed && textItems != null) {
                            int selection = ((int[]) textItems[1])[3];
                            int itemId = ((int[]) textItems[0])[selection];
                            switch (menuState) {
                                case 18:
                                    if (itemId == 570360224) {
                                        nextState = 43;
                                        break;
                                    }
                                    if (itemId == 570360286) {
                                        nextState = 27;
                                        break;
                                    }
                                    if (itemId == 570360172) {
                                        nextState = 20;
                                        break;
                                    }
                                    if (itemId == 570360151) {
                                        nextState = 23;
                                        musicPreset = true;
                                        break;
                                    }
                                    if (itemId == 570360124) {
                                        nextState = 25;
                                        break;
                                    }
                                    if (itemId == 570360171) {
                                        nextState = 26;
                                        break;
                                    }
                                    if (itemId == 570360230) {
                                        nextState = 34;
                                        break;
                                    }
                                    if (featureFlags[2] && itemId == -3) {
                                        nextState = 32;
                                        break;
                                    }
                                    menuStrings[0] = getString(570360305);
                                    if (featureFlags[2]) {
                                        menuSelection = 44;
                                    } else {
                                        menuSelection = 38;
                                    }
                                    nextState = 30;
                                    break;
                                case 23:
                                    if (itemId == 570360301) {
                                        menuStrings[0] = getString(570360164);
                                        menuSelection = 24;
                                        nextState = 30;
                                        break;
                                    }
                                    if (itemId == 570360159) {
                                        toggleVibration(false);
                                    }
                                    if (itemId == 570360333) {
                                        toggleVibration(true);
                                    }
                                    if (itemId == 570360161) {
                                        fxSetting = fxSetting == 0 ? 1 : 0;
                                    }
                                    setPhaseMenu(-5, selection);
                                    break;
                                case 29:
                                    if (itemId == 570360167) {
                                        menuStrings[0] = getString(570360241);
                                        menuSelection = 100;
                                        nextState = 30;
                                    } else if (itemId == 570360124) {
                                        nextState = 25;
                                    } else if (itemId == 570360151) {
                                        nextState = 23;
                                        musicPreset = false;
                                    } else if (itemId == 570360268) {
                                        menuStrings[0] = getString(570360225);
                                        menuSelection = 18;
                                        nextState = 30;
                                    } else {
                                        nextState = 102;
                                        System.currentTimeMillis();
                                    }
                                    keysHeld = 0;
                                    break;
                                case 43:
                                    if (isLevelUnlocked(selection)) {
                                        setLevel(selection);
                                        nextState = 27;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            if (nextState != 0) {
                                pushMenuState();
                            }
                            switch (menuState) {
                                case 4: {
                                    String locale = localeCodes[((int[]) textItems[1])[3]];
                                    setLocale(locale);
                                    nextState = 5;
                                    break;
                                }
                                case 20:
                                    nextState = 18;
                                    break;
                                case 30:
                                    if ((nextState = itemId == 570360290 ? menuSelection : defaultNextState) == 18) {
                                        stateRestore = true;
                                        stopSound();
                                        musicDelay = 500;
                                    }
                                    soundSelected = itemId == 570360290;
                                    if (featureFlags[2] && demoGamesPlayed >= 1) {
                                        nextState = 33;
                                        demoGamesPlayed = 0;
                                    }
                                    break;
                                case 31:
                                    nextState = 100;
                                    break;
                                case 32:
                                    nextState = 36;
                                    break;
                                case 33:
                                    nextState = 32;
                                    break;
                                case 34:
                                    nextState = 36;
                                    break;
                                default:
                                    break;
                            }
                        }
                        switch (menuState) {
                            case 2:
                                menuState = 3;
                                break;
                            case 3: {
                                try {
                                    DataInputStream din;
                                    resourceMap = new int[(din = openResource(540148024)).readInt()];
                                    for (int i = 0; i < resourceMap.length; i++) {
                                        resourceMap[i] = din.readInt();
                                    }
                                    int localeCount;
                                    localeCodes = new String[localeCount = din.readUnsignedByte()];
                                    localeNames = new String[localeCount];
                                    localeIds = new int[localeCount];
                                    for (int i = 0; i < localeCount; i++) {
                                        localeCodes[i] = din.readUTF();
                                        localeNames[i] = din.readUTF();
                                        localeIds[i] = din.readInt();
                                    }
                                    din.close();
                                } catch (IOException exc) {
                                }
                                menuFont = new BitmapFont(144116923292975576L);
                                appVersion = getAppProperty2("MIDlet-Version", "1.0.0");
                                setLocale(getAppProperty2("Glu-Locale", null));
                                leftKeyCode = Integer.parseInt(getAppProperty2("Glu-Left-Key-Code",
                                        String.valueOf(-6)));
                                rightKeyCode = Integer.parseInt(getAppProperty2("Glu-Right-Key-Code",
                                        String.valueOf(-7)));
                                backKeyCode = Integer.parseInt(getAppProperty2("Glu-Back-Key-Code",
                                        String.valueOf(-11)));
                                parseBoolean(getAppProperty2("Glu-Release-All-Keys", null));
                                softkeyReversed = parseBoolean(getAppProperty2("Glu-Softkey-Reverse", null));
                                if (softkeyReversed) {
                                    leftPriority = 2;
                                    rightPriority = 1;
                                } else {
                                    leftPriority = 1;
                                    rightPriority = 2;
                                }
                                softkeyImage = new GameUtil(loadRawResourceBytes(33554850));
                                leftSoftAltChars = "OK".toCharArray();
                                leftCommand = new Command("+", Command.SCREEN, leftPriority);
                                rightCommand = new Command("-", Command.SCREEN, rightPriority);
                                ignoreNotify = parseBoolean(getAppProperty2("Glu-Ignore-Notify", null));
                                if ((wapType = getAppProperty2("Glu-Wap-Type", "0")).equals("push")) {
                                    wapType = "2";
                                }
                                featureFlags[0] = parseBoolean(getAppProperty2("Glu-Upsell-Enabled", null));
                                if (featureFlags[0]
                                        && (upsellUrl = getAppProperty2("Glu-Upsell-URL", null)).length() == 0) {
                                    featureFlags[0] = false;
                                }
                                parseBoolean(getAppProperty2("Glu-No-Vibration", null));
                                doubleBuffer = parseBoolean(getAppProperty2("Glu-Use-Double-Buffer", null));
                                cheatsEnabled = parseBoolean(getAppProperty2("Glu-Cheats-Enable", null));
                                testLocalisation = parseBoolean(getAppProperty2("Glu-Test-Localisation", null));
                                idleThreshold = Integer.parseInt(getAppProperty2("Glu-Idle-Threshold", "0"));
                                resizeScreen(canvas.getWidth(), canvas.getHeight());

                                // Load persistent data.
                                boolean existing = false;
                                if (hasRecordStore(0)) {
                                    try {
                                        byte[] save = readRecordStore(0, 1);
                                        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(save));
                                        vibrationOn = dis.readBoolean();
                                        readLevelProgress(dis);
                                        readHighScores(dis);
                                        existing = true;
                                    } catch (IOException exc) {
                                        deleteRecordStore(0);
                                    }
                                }
                                if (!existing) {
                                    vibrationOn = false;
                                    resetProgress();
                                    defaultNameCopy = defaultName;
                                    resetHighScores();
                                }
                                if (featureFlags[2]) {
                                    if (hasRecordStore(2)) {
                                        demoRemaining = readRecordStore(2, 1)[0];
                                    } else {
                                        demoRemaining = demoPlayLimit;
                                    }
                                }
                                setTextMode(0);
                                font = menuFont;
                                if (localeIndex == -1) {
                                    nextState = 4;
                                    break;
                                }
                                nextState = 5;
                                break;
                            }
                            case 5: {
                                featureFlags[2] = parseBoolean(getAppProperty2("Glu-Demo-Enabled", null));
                                if (featureFlags[2]) {
                                    demoUrl = getAppProperty2("Glu-Demo-URL", null);
                                    menuStrings[3] = getAppProperty2("Glu-Demo-Menu", getString(570360222));
                                    demoPlayLimit = Integer.parseInt(getAppProperty2("Glu-Demo-Play-Limit", "0"));
                                    demoTimeLimit = Integer.parseInt(getAppProperty2("Glu-Demo-Time-Limit", "0"));
                                    demoGameLimit = Integer.parseInt(getAppProperty2("Glu-Demo-Game-Limit", "0"));
                                    String pipeDelimitedText = getAppProperty2("Glu-Demo-Info-Text",
                                            getString(570360187));
                                    Vector tokens = new Vector();
                                    int previous;
                                    int pipe;
                                    for (previous = 0; (pipe = pipeDelimitedText.indexOf('|', previous)) != -1;
                                            previous = pipe + 1) {
                                        tokens.addElement(pipeDelimitedText.substring(previous, pipe));
                                    }
                                    tokens.addElement(pipeDelimitedText.substring(previous));
                                    String[] infoText = new String[tokens.size()];
                                    tokens.copyInto(infoText);
                                    demoInfo = infoText[0] + "|";
                                    if (demoGameLimit != 0) {
                                        demoInfo = demoInfo
                                                + formatMessage(infoText[1], new String[]{"" + demoGameLimit});
                                    }
                                    if (demoTimeLimit != 0) {
                                        demoInfo = demoInfo
                                                + formatMessage(infoText[2], new String[]{"" + demoTimeLimit / 1000});
                                    }
                                    if (demoPlayLimit != 0) {
                                        demoInfo = demoInfo
                                                + formatMessage(infoText[3], new String[]{"" + demoPlayLimit});
                                    }
                                    if (demoGameLimit == 0 && demoTimeLimit == 0 && demoPlayLimit == 0) {
                                        demoGameLimit = 1;
                                        demoInfo = demoInfo
                                                + formatMessage(infoText[1], new String[]{"" + demoGameLimit});
                                    }
                                    demoInfo = demoInfo + " " + infoText[4];
                                    playExpMsg = getAppProperty2("Glu-Demo-Play-Exp", getString(570360320));
                                    timeExpMsg = getAppProperty2("Glu-Demo-Time-Exp-Prompt", getString(570360332));
                                    upgradePrompt = getAppProperty2("Glu-Demo-Upgrade-Prompt", getString(570360319));
                                    playExpMsg = playExpMsg + upgradePrompt;
                                    timeExpMsg = timeExpMsg + upgradePrompt;
                                    getAppProperty2("Glu-Demo-Unavailable-Text", getString(570360313));
                                    if (hasRecordStore(2)) {
                                        byte[] count = readRecordStore(2, 1);
                                        demoRemaining = count[0];
                                    } else {
                                        demoRemaining = demoPlayLimit;
                                    }
                                }
                                loadResourceBatch(loadIntArray(624034101));
                                headerImage = new GameUtil(loadResourceBytes(33554907));
                                evictResource(33554907);
                                leftSoftAltChars = getString(570360311).toCharArray();
                                rightSoftAltChars = getString(570360183).toCharArray();
                                leftSoftExtraChars = getString(570360327).toCharArray();
                                menuFont = new BitmapFont(144116923292975576L);
                                fontAlt = new BitmapFont(144117107976569203L);
                                font = menuFont;
                                menuTextBlock = new String[]{getString(570360218), getString(570360133),
                                        getString(570360264), getString(570360139), getString(570360276)};
                                if ((languageNumber = languageIndex(localeCodes[localeIndex])) > 0) {
                                    TileLevel.objectSpecs[10] = TileLevel.languageObjectSpecs[languageNumber - 1];
                                }
                                nextState = 6;
                                break;
                            }
                            case 7:
                            case 8:
                                soundOn = soundSelected;
                                nextState = 9;
                                break;
                            case 9: {
                                slideTicks += Math.min(elapsed, 200);
                                if (anyPressed) {
                                    nextState = 12;
                                    break;
                                }
                                if (slideTicks > 1500) {
                                    nextState = 10;
                                    break;
                                }
                                int bounce = slideTicks % 500 - 250;
                                drawY = waveAmp * (bounce * bounce) / 62500;
                                drawX = screenWidth - slideCenterX + slideCenterX * (1500 - slideTicks) / 1500;
                                activePanel = panelFrames[0];
                                break;
                            }
                            case 10:
                                if (anyPressed) {
                                    nextState = 12;
                                    break;
                                }
                                if (updateChannel(1, elapsed)) {
                                    slideTicks++;
                                }
                                if (slideTicks < panelFrames.length) {
                                    activePanel = panelFrames[slideTicks];
                                    break;
                                }
                                nextState = 11;
                                break;
                            case 11:
                                if (!anyPressed && !updateChannel(1, elapsed)) {
                                    break;
                                }
                                nextState = 12;
                                break;
                            case 12:
                                if (workers[0] == null) {
                                    progressPercent = 100;
                                    nextState = 13;
                                    break;
                                }
                                progressPercent = (0 + loadedCount) * 100 / (totalResources + 1);
                                break;
                            case 13:
                                if (!anyPressed && !updateChannel(1, elapsed)) {
                                    slideTicks += elapsed;
                                    break;
                                }
                                headerImage = null;
                                nextState = 14;
                                break;
                            case 14:
                                if (previousBoxKind == 6) {
                                    nextState = 14;
                                }
                                break;
                            case 17:
                                nextState = 18;
                                break;
                            case 27:
                                nextState = 100;
                                break;
                            case 28:
                                saveGame();
                                nextState = 20;
                                break;
                            case 36:
                                pendingUrl = infoMessage;
                                nextState = 38;
                                break;
                            case 44:
                                if (isKeyPressed(16810000)) {
                                    if ("2".equals(wapType)) {
                                        pendingUrl = upsellUrl;
                                    }
                                    nextState = 38;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    if (nextState != 0) {
                        changeState(nextState);
                    }
                    // Update the active menu selection
                    if (textItems != null) {
                        ((int[]) tmpArgsIn[0])[0] = elapsed;
                        processMenuItem(0, 3, tmpArgsIn, textItems);
                    }
                }
                // Exit, opening the pending URL if one is set
                if (menuState == 38) {
                    loopThread = null;
                    if (pendingUrl != null) {
                        String urlString = pendingUrl;
                        try {
                            midlet.platformRequest(urlString);
                            midlet.notifyDestroyed();
                        } catch (Exception bre) {
                        }
                        pendingUrl = null;
                    } else {
                        midlet.notifyDestroyed();
                    }
                }
            }

            // Redraw the screen
            if (!paused) {
                needsRepaint = true;
                if (doubleBuffer && backGraphics != null) {
                    paint(backGraphics);
                }
                canvas.repaint();
                canvas.serviceRepaints();
            }

            long sleep = 0L;
            if (sleepMode == 0) {
                sleep = Math.max(0L - delta, 5L);
            }
            totalTime += delta;
            if (sleep > 0L) {
                try {
                    Thread.sleep(sleep);
                } catch (Exception e) {
                }
            }
        } while (loopThread == runningThread);
        runningThread = null;
    }

    public static void paint(Graphics g) {
        try {
            synchronized (midlet) {
                if (doubleBuffer && g != backGraphics) {
                    g.drawImage(backBuffer, 0, 0, 0);
                } else {
                    if (!needsRepaint) {
                        return;
                    }
                    if (needsBackground) {
                        resetClip(g);
                        fillScreen(g, 0);
                        needsBackground = false;
                    }
                    if (menuState >= 100) {
                        switch (phaseId) {
                            case 103:
                                fillScreen(g, 0);
                                if (player.getHealth() <= 0) {
                                    font.drawStringAligned(g, gameOverText, screenWidth >> 1, screenHeight >> 1,
                                            Graphics.HCENTER | Graphics.VCENTER);
                                    break;
                                }
                                font.drawStringAligned(g, failedText, screenWidth >> 1, screenHeight >> 1,
                                        Graphics.HCENTER | Graphics.VCENTER);
                                break;
                            case 108:
                            case 111:
                            case 118:
                            case 120:
                            case 123: {
                                fillScreen(g, 0);
                                String banner = loadingTexts[loadingTexts.length - 1];
                                int width = font.stringWidth(banner);
                                font.drawStringAligned(g, loadingTexts[loadStep % loadingTexts.length],
                                        screenWidth / 2 - width / 2, screenHeight * 3 / 4,
                                        Graphics.TOP | Graphics.LEFT);
                                if (loadingSprite != null && loadingSprite.isActive()) {
                                    loadingSprite.draw(g, screenWidth >> 1, screenHeight >> 1);
                                }
                                break;
                            }
                            case 109:
                                mapLevel.draw(g);
                                for (int index = 0; levelObjects != null && index < levelObjects.length; index++) {
                                    if (levelObjects[index] != null) {
                                        levelObjects[index].paint(g);
                                    }
                                }
                                transitionSprite.draw(g, mapLevel.worldToScreenX(player.getPosX()),
                                        mapLevel.worldToScreenY(player.getPosY()));
                                drawHud(g);
                                drawDialogue(g);
                                break;
                            case 117:
                                mapLevel.draw(g);
                                for (int index = 0; index < objectCount; index++) {
                                    levelObjects[index].paint(g);
                                }
                                if (hasTrail) {
                                    for (int index = 0; index < trailCount; index++) {
                                        trailObjects[index].paint(g);
                                    }
                                }
                                player.paint(g);
                                drawHud(g);
                                drawDialogue(g);
                                break;
                            case 119:
                            case 121:
                                drawDialogue(g);
                                break;
                            case 122:
                                mapLevel.draw(g);
                                player.paint(g);
                                drawDialogue(g);
                                break;
                            default:
                                break;
                        }
                    } else {
                        switch (menuState) {
                            case 2:
                            case 3:
                            case 5:
                                resetClip(g);
                                fillScreen(g, 0);
                                g.setColor(0xffffff);
                                g.drawString("...", halfWidth, screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
                                break;
                            case 9:
                            case 10:
                            case 11:
                                needsBackground = true;
                                if (activePanel != null) {
                                    activePanel.draw(g, drawX, drawY);
                                }
                                break;
                            case 12:
                                needsBackground = true;
                                headerImage.draw(g, homeX, homeY);
                                break;
                            case 13: {
                                // Wipe the header image away in horizontal strips
                                needsBackground = true;
                                g.setColor(0);
                                headerImage.draw(g, homeX, homeY);
                                int stripHeight = (headerImage.getHeight() * slideTicks << 2) / 1000 / 10 / 3 + 1;
                                for (int strip = 0; strip < 10; strip++) {
                                    int width = headerImage.getWidth();
                                    int top = drawY + headerImage.getHeight() * strip / 10;
                                    for (int line = 0; line < stripHeight; line++) {
                                        g.drawLine(drawX, top + line, drawX + width, top + line);
                                    }
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    drawText(g);
                    if (textItems != null) {
                        tmpArgsOut[0] = g;
                        processMenuItem(0, 2, tmpArgsOut, textItems);
                    }
                    // Draw the softkey overlay.
                    if (softkeyHeight > 0) {
                        resetClip(g);
                        int width = softkeyImage.getWidth() / 3;
                        if (featureFlags[2] && menuState == 33) {
                            if (softkeyReversed) {
                                font.drawStringAligned(g, getString(570360141), 0, screenHeight,
                                        Graphics.BOTTOM | Graphics.LEFT);
                                font.drawStringAligned(g, getString(570360287), screenWidth, screenHeight,
                                        Graphics.BOTTOM | Graphics.RIGHT);
                            } else {
                                font.drawStringAligned(g, getString(570360287), 0, screenHeight,
                                        Graphics.BOTTOM | Graphics.LEFT);
                                font.drawStringAligned(g, getString(570360141), screenWidth, screenHeight,
                                        Graphics.BOTTOM | Graphics.RIGHT);
                            }
                        } else {
                            int index;
                            if ((index = softkeyReversed ? rightSoftId : leftSoftId) != -1) {
                                softkeyImage.drawSlice(g, width * index, width, softkeyHeight, 0,
                                        screenHeight - softkeyHeight);
                            }
                            if ((index = softkeyReversed ? leftSoftId : rightSoftId) != -1) {
                                softkeyImage.drawSlice(g, width * index, width, softkeyHeight, screenWidth - width,
                                        screenHeight - softkeyHeight);
                            }
                        }
                    }
                    if (showOverlay) {
                        resetClip(g);
                        fillScreen(g, 0);
                    }
                }
                needsRepaint = false;
            }
        } catch (Exception e) {
        }
    }

    protected static void pauseGame(boolean stopLoop) {
        if (!paused) {
            if (stopLoop) {
                loopThread = null;
                paused = true;
                loadPaused = true;
                stopSound();
            }
            pausedFlag = true;
            keysHeld = 0;
            needsBackground = true;
            boxPositioned = true;
        }
        showOverlay = true;
    }

    protected static void startGame() {
        boxPositioned = true;
        if (paused) {
            paused = false;
            loadPaused = false;
            if (musicStarted) {
                musicDelay = 500;
            }
            lastFrameTime = System.currentTimeMillis();
            smoothDelta = 1000L;
            loopThread = new Thread(canvas);
            loopThread.start();
        }
    }

    private static String getAppProperty2(String key, String preset) {
        String value;
        if ((value = midlet.getAppProperty(key)) == null) {
            return preset;
        }
        return value.trim();
    }

    private static Player createPlayer(int resourceId) {
        Player player = null;
        String type;
        int kind = resourceId & 0x1f000000;
        if (kind == 184549376) {
            type = "audio/midi";
        } else if (kind == 167772160) {
            type = "audio/mpeg";
        } else {
            type = "audio/x-wav";
        }
        try {
            player = Manager.createPlayer(openResource(resourceId), type);
            player.realize();
            VolumeControl vol;
            if ((vol = (VolumeControl) player.getControl("VolumeControl")) != null) {
                vol.setLevel(volume);
            }
        } catch (Exception e) {
        }
        return player;
    }

    private static void playSound(int resourceId, boolean loop) {
        if (soundOn && resourceId != 0) {
            if (soundOn && resourceId != 0) {
                stopSound();
                Player player;
                currentMusic = player = createPlayer(resourceId);
                try {
                    if (loop) {
                        player.setLoopCount(-1);
                    }
                    player.start();
                } catch (Exception e) {
                }
            }
        }
    }

    private static void adjustVolume(boolean up) {
        if (up) {
            if ((volume += 10) > 100) {
                volume = 100;
            }
        } else if ((volume -= 10) < 0) {
            volume = 0;
        }
        try {
            Player player;
            VolumeControl vol;
            if ((player = currentMusic) != null
                    && (vol = (VolumeControl) player.getControl("VolumeControl")) != null) {
                vol.setLevel(volume);
            }
        } catch (Exception exc) {
        }
    }

    private static void stopSound() {
        Player player;
        if ((player = currentMusic) == null) {
            return;
        }
        try {
            player.stop();
            player.deallocate();
        } catch (Exception exc) {
        }
        player.close();
        currentMusic = null;
    }

    private static byte[] readFixedBytes(DataInputStream in, int length) throws IOException {
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return bytes;
    }

    private static short writeShortAt(byte[] bytes, int index, short value) {
        bytes[index] = (byte) (value >> 8);
        bytes[index + 1] = (byte) value;
        return value;
    }

    public static byte[] loadResourceBytes(int id) {
        if ((id & 0x1f000000) == 100663296) {
            int index = id & 0x7fff;
            if ((id & 0xff0000) == 0) {
                int imageId = resourceMap[index];
                int paletteId = resourceMap[index + 2];
                byte[] imageBytes = loadResourceBytes(imageId);
                byte[] paletteBytes = loadRawResourceBytes(paletteId);
                if (paletteBytes == null) {
                    return imageBytes;
                }
                byte[] data = new byte[imageBytes.length];
                System.arraycopy(imageBytes, 0, data, 0, imageBytes.length);
                // Put the second resource in place of the image's palette.
                System.arraycopy(paletteBytes, 0, data, 41, paletteBytes.length);
                return data;
            }
        }
        return loadRawResourceBytes(id);
    }

    public static GameUtil[] splitFrames(GameUtil master, int unused1, int unused2) {
        int cols = master.getWidth() / 32;
        int rows;
        GameUtil[] array = new GameUtil[(rows = master.getHeight() / 32) * cols];
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                array[y * cols + x] = new GameUtil(master, x << 5, y << 5, 32, 32);
            }
        }
        return array;
    }

    public static int findIndex(int[] array, int value, int minIndex, int maxIndex) {
        if (maxIndex < 0) {
            maxIndex = array.length - 1;
        }
        minIndex = 0;
        int index = -1;
        while (minIndex <= maxIndex) {
            int i = (minIndex + maxIndex) >> 1;
            int currentValue = array[i];
            if (value < currentValue) {
                maxIndex = i - 1;
            } else if (value > currentValue) {
                minIndex = i + 1;
            } else {
                index = i;
                break;
            }
        }
        return index;
    }

    private static String storeName(int resourceId) {
        return "99Ninjas" + "_" + String.valueOf(resourceId);
    }

    private static void deleteRecordStore(int resourceId) {
        try {
            RecordStore.deleteRecordStore(storeName(resourceId));
        } catch (Exception e) {
        }
    }

    private static boolean hasRecordStore(int resourceId) {
        RecordStore rs = null;
        int used = 0;
        try {
            rs = RecordStore.openRecordStore(storeName(resourceId), false);
            used = rs.getNumRecords();
        } catch (Exception e) {
        }
        closeStore(rs);
        return used != 0;
    }

    private static byte[] readRecordStore(int resourceId, int unused) {
        RecordStore rs = null;
        byte[] data = null;
        try {
            rs = RecordStore.openRecordStore(storeName(resourceId), false);
            data = rs.getRecord(1);
        } catch (Exception e) {
        }
        closeStore(rs);
        return data;
    }

    private static boolean writeRecordStore(int resourceId, int unused, byte[] data) {
        boolean success = false;
        RecordStore rs = null;
        String name = storeName(resourceId);
        try {
            try {
                try {
                    rs = RecordStore.openRecordStore(name, false);
                } catch (Exception e) {
                    closeStore(null);
                    rs = RecordStore.openRecordStore(name, true);
                }
                rs.setRecord(1, data, 0, data.length);
                success = true;
            } catch (InvalidRecordIDException exc) {
                rs.addRecord(data, 0, data.length);
                success = true;
            }
        } catch (Exception e) {
        }
        closeStore(rs);
        return success;
    }

    private static void closeStore(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    private static String formatMessage(String text, String[] args) {
        for (int s = 0; s < args.length; s++) {
            text = replaceAll(text, "%" + s + "s", args[s]);
        }
        return replaceAll(text, "%s", "s");
    }

    private static String replaceAll(String src, String findWhat, String replaceWith) {
        if (replaceWith == null) {
            replaceWith = "";
        }
        int found;
        while ((found = src.indexOf(findWhat)) != -1) {
            src = new StringBuffer().append(src.substring(0, found)).append(replaceWith)
                    .append(src.substring(found + findWhat.length())).toString();
        }
        return src;
    }

    private static boolean parseBoolean(String s) {
        if (s != null && ("true".equals(s.toLowerCase()) || "1".equals(s))) {
            return true;
        }
        return false;
    }

    private static void startChannel(int index, int duration) {
        channelReload[index] = 0;
        channelTimers[index] = duration;
        channelActive[index] = true;
    }

    private static boolean updateChannel(int index, int elapsed) {
        boolean fired = false;
        if (channelActive[index]) {
            channelTimers[index] -= elapsed;
            if (channelTimers[index] <= 0) {
                if (channelReload[index] > 0) {
                    channelTimers[index] += channelReload[index];
                } else {
                    channelActive[index] = false;
                }
                fired = true;
            }
        }
        return fired;
    }

    private static void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    public static void pushClip(Graphics g) {
        clipStack[clipDepth] = g.getClipX();
        clipStack[clipDepth + 1] = g.getClipY();
        clipStack[clipDepth + 2] = g.getClipWidth();
        clipStack[clipDepth + 3] = g.getClipHeight();
        clipDepth += 4;
    }

    public static void popClip(Graphics g) {
        clipDepth -= 4;
        g.setClip(clipStack[clipDepth], clipStack[clipDepth + 1], clipStack[clipDepth + 2],
                clipStack[clipDepth + 3]);
    }

    private static void resetClip(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public static void handleKey(int keyCode, boolean down) {
        int gameFlags = mapKeyCode(keyCode);
        if (down) {
            int id = keyCode;
            int leftModifier = 1;
            int rightModifier = -1;
            if (softkeyReversed) {
                leftModifier = -1;
                rightModifier = 1;
            }
            boolean processing = true;
            if (id == leftKeyCode || id == -leftKeyCode || id == rightKeyCode || id == -rightKeyCode) {
                int direction = (id == leftKeyCode || id == -leftKeyCode) ? leftModifier : rightModifier;
                Command command = leftCommand;
                char[] softText = leftSoftChars;
                if (direction == -1) {
                    command = rightCommand;
                    softText = rightSoftChars;
                }
                if (softText != emptyChars) {
                    onCommand(command);
                }
            } else if (id == Integer.MIN_VALUE) {
                adjustVolume(true);
            } else if (id == Integer.MIN_VALUE) {
                adjustVolume(false);
            } else {
                processing = false;
            }
            if (processing) {
                return;
            }
            if (keyCode == backKeyCode) {
                queueKeyBits(10485760);
            } else {
                if (gameFlags != 4194304 && gameFlags != 2097152) {
                    keysHeld |= gameFlags;
                }
                queueKeyBits(gameFlags);
            }
            if (menuState == 26) {
                if (keyCode == 35) {
                    fontTestActive = true;
                } else {
                    fontTestActive = false;
                }
                if (cheatsEnabled && fontTestActive) {
                    String string;
                    if ((string = getString(570360211)) == null) {
                        showMessage("codeString null", "Font Test", "");
                        return;
                    }
                    setBox(halfWidth, halfHeight / 2, 0, 0, 404);
                    showMessage(string + "\n$Name: N99NINJAS_20090712-1854_J $", "Font Test", "");
                }
                return;
            }
            fontTestActive = false;
            return;
        }
        keysHeld = 0;
    }

    private static int mapKeyCode(int key) {
        if (Canvas.KEY_NUM0 == key) {
            return 1048576;
        }
        if (Canvas.KEY_NUM1 == key) {
            return 524288;
        }
        if (Canvas.KEY_NUM2 == key) {
            return 262400;
        }
        if (Canvas.KEY_NUM3 == key) {
            return 131072;
        }
        if (Canvas.KEY_NUM4 == key) {
            return 65600;
        }
        if (Canvas.KEY_NUM5 == key) {
            return 16810000;
        }
        if (Canvas.KEY_NUM6 == key) {
            return 16416;
        }
        if (Canvas.KEY_NUM7 == key) {
            return 8192;
        }
        if (Canvas.KEY_NUM8 == key) {
            return 4224;
        }
        if (Canvas.KEY_NUM9 == key) {
            return 2048;
        }
        if (Canvas.KEY_POUND == key) {
            return 1024;
        }
        if (Canvas.KEY_STAR == key) {
            return 512;
        }
        // Use game actions for other keys
        int action = 0;
        try {
            action = canvas.getGameAction(key);
        } catch (Exception e) {
        }
        switch (action) {
            case Canvas.UP:
                return 256;
            case Canvas.LEFT:
                return 64;
            case Canvas.RIGHT:
                return 32;
            case Canvas.DOWN:
                return 128;
            case Canvas.FIRE:
                return 16777232;
            case Canvas.GAME_A:
                return 8;
            case Canvas.GAME_B:
                return 4;
            case Canvas.GAME_C:
                return 2;
            case Canvas.GAME_D:
                return 1;
            default:
                return 33554432;
        }
    }

    public static boolean isKeyHeld(int gameFlags) {
        if ((keysHeld & gameFlags) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isKeyPressed(int flag) {
        if ((keysPressed & flag) != 0) {
            return true;
        }
        return false;
    }

    private static void queueKeyBits(int gameFlags) {
        keysQueued |= gameFlags;
    }

    public static void onCommand(Command command) {
        if (command != null) {
            int index;
            if ((index = command.getPriority()) == leftPriority) {
                queueKeyBits(20971520);
                return;
            }
            if (index == rightPriority) {
                queueKeyBits(10485760);
            }
        }
    }

    private static void setSoftkeys(int flags) {
        switch (flags & 5) {
            case 1:
                leftSoftChars = leftSoftAltChars;
                leftSoftId = 0;
                break;
            case 4:
                leftSoftChars = leftSoftExtraChars;
                leftSoftId = 0;
                break;
            default:
                leftSoftChars = emptyChars;
                leftSoftId = -1;
                break;
        }
        switch (flags & 0xa) {
            case 2:
                rightSoftChars = rightSoftAltChars;
                rightSoftId = 1;
                break;
            case 8:
                rightSoftChars = rightSoftAltChars;
                rightSoftId = 2;
                break;
            default:
                rightSoftChars = emptyChars;
                rightSoftId = -1;
                break;
        }
        softkeyHeight = softkeyImage.getHeight();
    }

    private static int packFlags(boolean[] params) {
        int count = params.length;
        int flags = 0;
        for (int i = 0; i < count; i++) {
            int shifted = bitValues[i];
            if (params[i]) {
                flags |= shifted;
            }
        }
        return flags;
    }

    private static int bitMask(int bits) {
        int mask = 1;
        for (int count = 0; count < bits; count++) {
            mask <<= 1;
        }
        return mask - 1;
    }

    static int fixedDivide(int x, int y) {
        return (int) (((long) x << 10) / y);
    }

    /** A fair coin: true or false with even odds. */
    static boolean randomBoolean() {
        return random.nextInt() > 0;
    }

    static int absFixed(int value) {
        if (value > 0) {
            return value;
        }
        return -value;
    }

    static int fixedMultiply(int multiplicand, int multiplier) {
        return (int) ((long) multiplicand * multiplier >> 10);
    }

    public static int sinFixed(int angle) {
        if (angle < 0) {
            return -sinFixed(-angle);
        }
        int degrees;
        switch ((degrees = (angle >> 10) % 360) / 90) {
            case 0:
                return SIN_TABLE[degrees];
            case 1:
                return SIN_TABLE[90 - (degrees - 90)];
            case 2:
                return -SIN_TABLE[degrees - 180];
            case 3:
                return -SIN_TABLE[90 - (degrees - 270)];
            default:
                return 0;
        }
    }

    public static int cosFixed(int angle) {
        return sinFixed(angle + 92160);
    }

    private static Object[] processMenuItem(int unused, int requestState, Object[] request, Object[] response) {
        switch (requestState) {
            case 0: {
                // Build a menu from the item ids, configuration and titles in the request
                Object[] menu = new Object[2 + flagSlots[0]];
                System.arraycopy(request, 0, menu, 0, 2);
                menu[5] = request[2];
                int[] config = (int[]) menu[1];
                String[] items;
                String[] flavourText;
                if (config[2] < 0) {
                    items = (String[]) buildMenuText(0, 0, menu);
                    flavourText = (String[]) buildMenuText(0, 1, menu);
                } else {
                    items = null;
                    flavourText = null;
                }
                menu[3] = items;
                menu[4] = flavourText;
                int visibleFlags = config[1];
                String title = flavourText == null ? null : flavourText[0];
                String message = flavourText == null ? null : flavourText[1];
                setTextMode(1);
                int count = Math.min(items.length, 32);
                int visible = 0;
                for (int i = 0; i < count; i++) {
                    int bit = bitValues[i];
                    if ((visibleFlags & bit) == bit) {
                        visible++;
                    }
                }
                Object[] entries = new Object[visible];
                int[] ids = new int[visible];
                int slot = 0;
                for (int i = 0; i < count; i++) {
                    int bit = bitValues[i];
                    if ((visibleFlags & bit) == bit) {
                        entries[slot] = items[i];
                        ids[slot++] = i;
                    }
                }
                textEntries = entries;
                itemIds = ids;
                selectedIndex = 0;
                setHeaderText(title, message);
                flushText();
                int arrayIndex;
                for (arrayIndex = 0; arrayIndex < itemIds.length && config[3] != itemIds[arrayIndex];
                        arrayIndex++) {
                }
                selectItem(arrayIndex);
                response = menu;
                break;
            }
            case 1: {
                if (response != null) {
                    response[2] = request[0];
                }
                int[] box = (int[]) request[0];
                setBox(box[0], box[1], box[2], box[3], box[4]);
                break;
            }
            case 2:
                drawText((Graphics) request[0]);
                break;
            case 3:
                ((int[]) response[1])[3] = itemIds[selectedIndex];
                break;
            default:
                break;
        }
        return response;
    }

    public static boolean isTrailEmpty() {
        if (hasTrail && trailCount == 0) {
            return true;
        }
        return false;
    }

    private static boolean isLevelUnlocked(int index) {
        if (!cheatAllUnlocked) {
            if (levelUnlocked[index] == 1) {
                return true;
            }
            return false;
        }
        return true;
    }

    private static void setLevel(int level) {
        levelIndex = level;
        currentLevel = levelOrder[level];
    }

    private static void resetProgress() {
        for (int level = levelUnlocked.length - 1; level >= 1; level--) {
            levelUnlocked[level] = 0;
        }
        levelUnlocked[0] = 1;
        fxSetting = 1;
        musicSetting = 0;
        cheatAllUnlocked = false;
    }

    private static void setPhase(int phase) {
        phaseId = phase;
        switch (phase) {
            case 103:
                setSoftkeys(2);
                return;
            case 111:
            case 118:
            case 120:
            case 123:
                setSoftkeys(0);
                loadStep = 0;
                return;
            default:
                setSoftkeys(8);
                return;
        }
    }

    private static void updateTypingInput() {
        if (isKeyPressed(16) || isKeyPressed(32768)) {
            if (isDialogueActive()) {
                if (typingTicks >= 200 && typingPhase == 1) {
                    typingTicks = 0;
                    int lineToReload = stringLines[lineCount];
                    if ((lineCount = wrapLines(typingText, stringLines, wordFont, lineToReload, textWidth)) != 0) {
                        typedWords++;
                        waveStep = (waveStep + 1) % waveSequences[currentRoom].length;
                    } else if (currentRoom == 0) {
                        activeTextKey = -1;
                    } else {
                        typingPhase = 2;
                        for (int s = 0; s < groupSlots[currentRoom].length; s++) {
                            int slotIndex = groupSlots[currentRoom][s];
                            slotSprites[s].play(slotAnims[slotIndex][typingPhase],
                                    slotLoops[slotIndex][typingPhase], slotTransforms[slotIndex][typingPhase]);
                        }
                    }
                }
                keysHeld = 0;
                return;
            }
            if (speakerIndex != -1) {
                ((Flyer) levelObjects[speakerIndex]).startDialogue();
                keysHeld = 0;
            }
        }
    }

    private static void drawHud(Graphics g) {
        hudFrameImage.draw(g, 0, 0);
        int barX = 38 - (player.getMaxHealth() - player.getHealth()) * 72 / player.getMaxHealth();
        healthBarImage.draw(g, barX, 3);
        hudOverlayImage.draw(g, 0, 0);
        for (int i = 0; i < player.subCount; i++) {
            specialIcon.draw(g, 52 + i * (specialIcon.getWidth() + 6), 13);
        }
        int lives;
        int textX;
        int textY;
        if ((lives = player.lives) >= 10) {
            textX = 23;
            textY = 2;
        } else {
            textX = 27;
            textY = 6;
        }
        font.drawString(g, String.valueOf(lives), textX, textY);
        if (!isClearLevel) {
            int iconX = screenWidth - font.charWidth('X') * 3;
            pickupIcon.draw(g, iconX, font.getHeight() >> 1, Graphics.VCENTER | Graphics.RIGHT, 0);
            font.drawStringAligned(g, "X" + player.pickupCount, iconX, 0, Graphics.TOP | Graphics.LEFT);
        }
        if (mapLevel.isSpecial() && showClearMessage) {
            font.drawStringAligned(g, clearText, screenWidth >> 1, screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    private static void writeLevelProgress(DataOutputStream dout) throws IOException {
        for (int i = levelUnlocked.length - 1; i >= 0; i--) {
            dout.writeInt(levelUnlocked[i]);
        }
        dout.writeInt(fxSetting);
        dout.writeInt(musicSetting);
    }

    private static void readLevelProgress(DataInputStream din) throws IOException {
        for (int i = levelUnlocked.length - 1; i >= 0; i--) {
            levelUnlocked[i] = din.readInt();
        }
        fxSetting = din.readInt();
        musicSetting = din.readInt();
    }

    private static void checkCollisions(Enemy[] objects) {
        int playerState = player.getState();
        if (objects != null) {
            if (!player.attackQueued && playerState != 27 && playerState != 28) {
                speakerIndex = -1;
                int count = objects.length;
                for (int i = 0; i < count; i++) {
                    Enemy object;
                    int state;
                    if ((state = (object = objects[i]).getState()) != 27 && state != 28) {
                        int type = object.getType();
                        if (object.isOnScreen()) {
                            int dx = player.getPosX() - object.getPosX();
                            int dy = player.getPosY() - object.getPosY();
                            int playerHeight = (player.anchorY << 10) / 32;
                            int objectHeight = (object.anchorY << 10) / 32;
                            if (absFixed(dx) < 2048
                                    && (dy >= 0 && dy < playerHeight || dy < 0 && -dy < objectHeight)) {
                                player.stunned = true;
                            }
                            if (speakerIndex == -1 && (type == 7 || type == 8 || type == 9)) {
                                if (((Flyer) object).isNearTarget(player.getPosX(), player.getPosY())
                                        && (playerState == 7 || playerState == 18)) {
                                    speakerIndex = i;
                                }
                            } else {
                                boolean hit = false;
                                for (int k = player.subActors.length - 1; k >= 0; k--) {
                                    if (player.subActors[k].probe(object)) {
                                        hit = true;
                                        if (!object.hitFlag) {
                                            object.handleInput(player.subActors[k].getType());
                                            object.jumpAttack(player.subActors[k].getSpawnLimit(),
                                                    player.subActors[k].getType());
                                            player.transitioning = true;
                                        }
                                    }
                                }
                                object.hitFlag = hit;
                                if (!player.transitioning) {
                                    if (player.effect.probe(object)) {
                                        object.jumpAttack(player.effect.getSpawnLimit(),
                                                player.effect.getType());
                                        player.transitioning = true;
                                    } else if (player.stunned && player.animPending && (playerState == 17
                                            || dx <= 0 && player.facingRight || dx > 0 && !player.facingRight)) {
                                        object.takeDamage(player.getAmmo());
                                        player.transitioning = true;
                                    }
                                }
                                if (!player.submerged) {
                                    if (object.effect != null && object.effect.probe(player)) {
                                        if (player.cooldownTicks <= 0 && state != 22) {
                                            player.reduceHealth(object.effect.getSpawnLimit());
                                            player.setState(22);
                                        }
                                    } else if ((dy >= 0 && dy < playerHeight || dy < 0 && -dy < objectHeight)
                                            && absFixed(dx) < (player.anchorX + object.anchorX << 9) / 32
                                            && type != 12 && player.cooldownTicks <= 0 && state != 22
                                            && object.health > 0) {
                                        object.setState(21);
                                        player.reduceHealth(object.getAmmo());
                                        player.setState(22);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private static void setLocale(String locale) {
        localeIndex = 0;
        if (!"multi".equals(locale)) {
            for (int i = 0; i < localeCodes.length; i++) {
                if (localeCodes[i].equals(locale)) {
                    localeIndex = i;
                    break;
                }
            }
        } else {
            localeIndex = -1;
        }
        resourceCache.clear();
    }

    public static byte[] loadRawResourceBytes(int id) {
        if ((id & 0x1f000000) == 100663296) {
            id = resourceMap[id & 0x7fff];
        }
        byte[] data = null;
        Integer key = new Integer(id);
        Object cached;
        if ((cached = resourceCache.get(key)) instanceof byte[]) {
            data = (byte[]) cached;
        }
        DataInputStream din;
        if (data == null && (din = openResource(id)) != null) {
            try {
                if (packData != null) {
                    data = packData;
                    din.close();
                } else if (resourceLength >= 0) {
                    data = readFixedBytes(din, resourceLength);
                } else {
                    ByteArrayOutputStream bout = new ByteArrayOutputStream();
                    int read;
                    while ((read = din.read(readBuffer)) != -1) {
                        bout.write(readBuffer, 0, read);
                    }
                    data = bout.toByteArray();
                    bout.close();
                    din.close();
                }
                if (data != null) {
                    resourceCache.put(key, data);
                }
            } catch (IOException exc) {
            }
        }
        if (noCache) {
            resourceCache.remove(key);
        }
        return data;
    }

    public static DataInputStream openResource(int id) {
        if ((id & 0x1f000000) == 100663296) {
            id = resourceMap[id & 0x7fff];
        }
        resourceLength = -1;
        packData = null;
        try {
            Integer key = new Integer(id);
            byte[] cached = null;
            if ((id & 0x1f000000) != 16777216) {
                cached = (byte[]) resourceCache.get(key);
            }
            if (noCache) {
                resourceCache.remove(key);
            }
            if (cached != null) {
                resourceLength = cached.length;
                return new DataInputStream(new ByteArrayInputStream(cached));
            }
            if ((id & 0x20000000) != 0) {
                // Read the entry from a resource pack
                int pack = id >>> 16 & 0xff;
                int entry = id & 0x7fff;
                if (pack == 255) {
                    pack = localeIds[localeIndex] & 0x7fff;
                }
                if (pack != currentPack) {
                    openPack(pack);
                }
                int index;
                for (index = 0; index < packIds.length && (packIds[index] & 0x7fff) != entry; index++) {
                }
                int offset = packOffsets[index];
                int length = packOffsets[index + 1] - offset;
                if (offset < packOffset) {
                    openPack(pack);
                }
                int skip;
                if ((skip = offset - packOffset) > 0) {
                    readFixedBytes(packStream, skip);
                }
                if (length == 0) {
                    packData = new byte[1];
                } else {
                    packData = readFixedBytes(packStream, length);
                }
                DataInputStream din = new DataInputStream(new ByteArrayInputStream(packData));
                packOffset += skip + length;
                return din;
            }
            String path;
            InputStream in;
            if ((in = GameUtil.class.getResourceAsStream(path = "/" + Integer.toHexString(id & 0x7fff))) == null) {
                return null;
            }
            return new DataInputStream(in);
        } catch (IOException exc) {
            return null;
        }
    }

    private static void openPack(int pack) {
        try {
            if (packStream != null) {
                packStream.close();
            }
            int header;
            boolean sequential = ((header = (packStream = openResource(currentPack = pack & 0x7fff))
                    .readUnsignedShort()) & 0x8000) != 0;
            boolean wideOffsets = (header & 0x4000) != 0;
            int count;
            packIds = new int[count = packStream.readUnsignedShort()];
            packOffsets = new int[count + 1];
            packOffset = 4 + (count << 1) + 4;
            if (wideOffsets) {
                packOffset += count << 1;
            }
            int firstId = 0;
            if (sequential) {
                firstId = packStream.readUnsignedShort();
                packOffset += 2;
            }
            for (int i = 0; i < count; i++) {
                if (sequential) {
                    packIds[i] = firstId + i;
                } else {
                    packIds[i] = packStream.readUnsignedShort();
                    packOffset += 2;
                }
                packIds[i] |= currentPack << 16 | 0x20000000;
                packOffsets[i] = wideOffsets ? packStream.readInt() : packStream.readUnsignedShort();
            }
            packOffsets[count] = packStream.readInt();
        } catch (IOException exc) {
        }
    }

    public static String getString(int id) {
        if (testLocalisation && (id & 0x20000000) != 0 && (id >> 16 & 0xff) == 255) {
            return String.valueOf(id);
        }
        if (id != 0 && id != 32767) {
            try {
                Integer key = new Integer(id);
                Object cached;
                if ((cached = resourceCache.get(key)) instanceof String) {
                    return (String) cached;
                }
                byte[] data;
                if ((data = (byte[]) cached) == null) {
                    data = loadRawResourceBytes(id);
                }
                String text;
                if (data.length == 1 && data[0] == 0) {
                    text = "";
                } else {
                    text = new String(data, "UTF-8");
                }
                if (noCache) {
                    resourceCache.remove(key);
                } else {
                    resourceCache.put(key, text);
                }
                return text;
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    private static int[] loadIntArray(int id) {
        if ((id & 0x1f000000) == 83886080) {
            try {
                DataInputStream din = openResource(id);
                short count;
                int[] values = new int[count = din.readShort()];
                for (int i = 0; i < count; i++) {
                    values[i] = din.readInt();
                }
                din.close();
                return values;
            } catch (Exception e) {
            }
        }
        if ((id & 0x1f000000) == 134217728) {
            openPack(id);
            return packIds;
        }
        return new int[]{id};
    }

    private static byte[][] loadResourceBatch(int[] ids) {
        byte[][] data = new byte[ids.length][];
        loadedCount = 0;
        while (loadedCount < ids.length) {
            while (loadPaused) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                }
            }
            data[loadedCount] = loadRawResourceBytes(ids[loadedCount]);
            if (loadedCount % 5 == 0) {
                Thread.yield();
            }
            loadedCount++;
        }
        return data;
    }

    private static void evictResource(int id) {
        resourceCache.remove(new Integer(id));
    }

    public static boolean spritesLoaded() {
        if (animLoaded != null) {
            return true;
        }
        return false;
    }

    public static void loadSpriteTables() {
        if (spritesLoaded()) {
            return;
        }
        try {
            DataInputStream din = openResource(50332177);
            evictResource(50332177);
            imageGroupSizes = new short[36];
            for (int i = 0; i < 36; i++) {
                imageGroupSizes[i] = din.readShort();
            }
            images = new GameUtil[569];
            frameImages = new short[969];
            frameFlags = new byte[969];
            for (int i = 0; i < 969; i++) {
                frameImages[i] = din.readShort();
                frameFlags[i] = din.readByte();
            }
            animLoaded = new boolean[52];
            animFrameCount = new short[52];
            frameParts = new byte[52][];
            framePartIds = new short[52][][];
            framePartOffsets = new int[52][][];
            animSeqCount = new short[52];
            animSeqLength = new short[52][];
            animSeqFrames = new short[52][][];
            animSeqTimes = new int[52][][];
            animSetCount = new byte[52];
            animSetLoaded = new boolean[52][];
            animSetMasks = new byte[52][][];
            din.close();
        } catch (Exception e) {
        }
    }

    public static boolean isAnimLoaded(int anim, int set) {
        if (animLoaded[anim]) {
            return animSetLoaded[anim][set];
        }
        return false;
    }

    public static void loadAnimation(int anim, int set) {
        try {
            if (!animLoaded[anim]) {
                animLoaded[anim] = true;
                DataInputStream din = openResource(anim + 50332178);
                evictResource(anim + 50332178);
                short frameCount = din.readShort();
                animFrameCount[anim] = frameCount;
                frameParts[anim] = new byte[frameCount];
                framePartIds[anim] = new short[frameCount][];
                framePartOffsets[anim] = new int[frameCount][];
                for (int frame = 0; frame < frameCount; frame++) {
                    byte parts = din.readByte();
                    frameParts[anim][frame] = parts;
                    framePartIds[anim][frame] = new short[parts];
                    framePartOffsets[anim][frame] = new int[parts];
                    for (int part = 0; part < parts; part++) {
                        framePartIds[anim][frame][part] = din.readShort();
                        framePartOffsets[anim][frame][part] = din.readShort() << 16 | 0xffff & din.readShort();
                    }
                }
                short sequenceCount = din.readShort();
                animSeqCount[anim] = sequenceCount;
                animSeqLength[anim] = new short[sequenceCount];
                animSeqFrames[anim] = new short[sequenceCount][];
                animSeqTimes[anim] = new int[sequenceCount][];
                for (int seq = 0; seq < sequenceCount; seq++) {
                    byte length = din.readByte();
                    animSeqLength[anim][seq] = (short) length;
                    animSeqFrames[anim][seq] = new short[length];
                    animSeqTimes[anim][seq] = new int[length];
                    for (int step = 0; step < length; step++) {
                        animSeqFrames[anim][seq][step] = din.readShort();
                        animSeqTimes[anim][seq][step] = 10 * din.readShort();
                    }
                }
                byte setCount = din.readByte();
                animSetCount[anim] = setCount;
                animSetLoaded[anim] = new boolean[setCount];
                animSetMasks[anim] = new byte[setCount][];
                for (int s = 0; s < setCount; s++) {
                    int bits;
                    byte[] mask;
                    writeShortAt(mask = new byte[(bits = din.readUnsignedShort()) + 4], 0, (short) bits);
                    din.readFully(mask, 2, 2 + (bits + 7) / 8);
                    animSetMasks[anim][s] = mask;
                }
                din.close();
            }
        } catch (Exception e) {
        }
        if (!animSetLoaded[anim][set]) {
            animSetLoaded[anim][set] = true;
            // Bit set of the images still to be loaded, with their count at offset 2
            byte[] needed;
            writeShortAt(needed = new byte[76], 0, (short) 569);
            int[] ids = null;
            for (int pass = 0; pass < 2; pass++) {
                for (int frame = 0; frame < 969; frame++) {
                    if (isBitSet(animSetMasks[anim][set], frame)) {
                        short imageIndex = frameImages[frame];
                        GameUtil frameImage = getFrameImage(frame, true);
                        byte flagBits = frameFlags[frame];
                        if ((frameImage.packedSize & 1 << flagBits + 24) == 0) {
                            if (pass == 0) {
                                if (frameImage.image == null) {
                                    int added = 0;
                                    int byteIndex = 4 + imageIndex / 8;
                                    byte current = needed[byteIndex];
                                    if (!isBitSet(needed, imageIndex)) {
                                        needed[byteIndex] = (byte) (current | 1 << imageIndex % 8);
                                        added = 1;
                                    }
                                    writeShortAt(needed, 2, (short) (readFlagWord(needed) + added));
                                } else {
                                    frameImage.loadImageBytes(null, flagBits);
                                }
                            } else {
                                frameImage.loadImageBytes(loadRawResourceBytes(imageResourceId(imageIndex)), flagBits);
                            }
                        }
                    }
                }
                if (pass == 0) {
                    ids = new int[readFlagWord(needed)];
                    int slot = 0;
                    for (int i = 0; i < 569; i++) {
                        if (isBitSet(needed, i)) {
                            ids[slot++] = imageResourceId(i);
                        }
                    }
                    loadResourceBatch(ids);
                } else {
                    for (int i = 0; i < ids.length; i++) {
                        if ((ids[i] & 0x40000000) == 0) {
                            evictResource(ids[i]);
                        }
                    }
                }
            }
        }
    }

    public static void releaseAnimation(int anim, int set) {
        if (animLoaded[anim]) {
            boolean released;
            if (animSetLoaded[anim][set]) {
                animSetLoaded[anim][set] = false;
                for (int frame = 0; frame < 969; frame++) {
                    GameUtil frameImage;
                    if ((frameImage = getFrameImage(frame, false)) != null) {
                        // Keep images that another loaded set still uses
                        boolean inUse = false;
                        for (int other = 0; other < 52 && !inUse; other++) {
                            if (animLoaded[other]) {
                                for (int s = 0; s < animSetCount[other]; s++) {
                                    if (animSetLoaded[other][s] && isBitSet(animSetMasks[other][s], frame)) {
                                        inUse = true;
                                        break;
                                    }
                                }
                            }
                        }
                        if (!inUse) {
                            byte flagBits = frameFlags[frame];
                            frameImage.packedSize &= ~(1 << flagBits + 24);
                            if (!frameImage.hasFlagBits()) {
                                frameImage.image = null;
                            }
                            if (!frameImage.hasFlagBits()) {
                                setFrameImage(frame, null);
                            }
                        }
                    }
                }
                released = true;
            } else {
                released = false;
            }
            if (released) {
                boolean anySet = false;
                for (int s = 0; s < animSetCount[anim]; s++) {
                    if (animSetLoaded[anim][s]) {
                        anySet = true;
                        break;
                    }
                }
                if (!anySet && animLoaded[anim]) {
                    animLoaded[anim] = false;
                    frameParts[anim] = null;
                    framePartIds[anim] = null;
                    framePartOffsets[anim] = null;
                    animSeqLength[anim] = null;
                    animSeqFrames[anim] = null;
                    animSeqTimes[anim] = null;
                    animSetLoaded[anim] = null;
                    animSetMasks[anim] = null;
                }
            }
        }
    }

    static int getFrameSize(int frame) {
        GameUtil frameImage = getFrameImage(frame, false);
        int width;
        int height;
        if ((frameFlags[frame] & 4) == 0) {
            width = frameImage.getWidth();
            height = frameImage.getHeight();
        } else {
            width = frameImage.getHeight();
            height = frameImage.getWidth();
        }
        return width << 16 | height;
    }

    private static void setFrameImage(int frame, GameUtil frameImage) {
        images[frameImages[frame]] = frameImage;
    }

    static GameUtil getFrameImage(int frame, boolean create) {
        GameUtil frameImage = images[frameImages[frame]];
        if (create && frameImage == null) {
            frameImage = new GameUtil();
            setFrameImage(frame, frameImage);
        }
        return frameImage;
    }

    static byte getFrameFlags(int frame) {
        return frameFlags[frame];
    }

    private static int imageResourceId(int index) {
        int group = 0;
        for (int rest = index; rest >= imageGroupSizes[group]; rest -= imageGroupSizes[group], group++) {
        }
        return 571343430 + (group << 16) + index;
    }

    private static void resetDialogue() {
        if (currentRoom != -1 && currentRoom != 0) {
            for (int s = 0; s < groupSlots[currentRoom].length; s++) {
                if (slotAnimIds[s] != -1) {
                    releaseAnimation(slotAnimIds[s], 0);
                }
                slotAnimIds[s] = -1;
            }
            currentRoom = -1;
        }
        typingText = null;
        activeTextKey = -1;
        homeImage = null;
    }

    private static void setupRoom(int room) {
        currentRoom = room;
        if (room != 0) {
            for (int s = 0; s < groupSlots[currentRoom].length; s++) {
                slotAnimIds[s] = slotSpriteIds[groupSlots[currentRoom][s]];
                loadAnimation(slotAnimIds[s], 0);
                slotSprites[s] = new Sprite(slotAnimIds[s], 0);
            }
        }
    }

    public static void startDialogue(int textId, int room, int x, int y) {
        if (room != 0 || typingTicks >= 200) {
            currentRoom = room;
            waveStep = 0;
            if (currentRoom == 0) {
                typingText = formatMessage(getString(textId), menuTextBlock).toCharArray();
            } else {
                typingText = getString(textId).toCharArray();
            }
            if ((lineCount = wrapLines(typingText, stringLines, wordFont, 0, textWidth)) != 0) {
                activeTextKey = textId;
                typedWords = 0;
                typingTicks = 0;
                totalTicksCount = 0;
                originX = x;
                originY = y;
                if (currentRoom == 0) {
                    typingPhase = 1;
                    return;
                }
                typingPhase = 0;
                for (int s = 0; s < groupSlots[currentRoom].length; s++) {
                    int slotIndex = groupSlots[currentRoom][s];
                    slotX[s] = originX;
                    slotY[s] = originY;
                    slotHeights[s] = waveHeights[s];
                    slotSprites[s].play(slotAnims[slotIndex][typingPhase], slotLoops[slotIndex][typingPhase],
                            slotTransforms[slotIndex][typingPhase]);
                }
                if (currentRoom == 3 || currentRoom == 4) {
                    homeImage = new GameUtil(loadRawResourceBytes(33554917));
                }
            }
        }
    }

    /** Fills in the line start offsets and returns the number of lines, or 0 at the end of the text. */
    private static int wrapLines(char[] text, int[] lines, BitmapFont lineFont, int start, int maxWidth) {
        int pos = start;
        boolean hasBreak = false;
        lines[0] = start;
        int line = 1;
        if (pos < text.length && text[pos] != '\n') {
            int width = lineFont.charWidth(text[pos]);
            while (true) {
                pos++;
                if (pos >= text.length) {
                    lines[line] = pos;
                    return line;
                }
                if (text[pos] == '\n') {
                    break;
                }
                width += lineFont.charWidth(text[pos]);
                if (text[pos] == ' ') {
                    if (hasBreak && width > maxWidth) {
                        continue;
                    }
                    lines[line] = pos + 1;
                    hasBreak = true;
                    continue;
                }
                if (width > maxWidth) {
                    if (line == lines.length - 1) {
                        return line;
                    }
                    line++;
                    hasBreak = false;
                    pos = lines[line - 1];
                    width = lineFont.charWidth(text[pos]);
                    lines[line] = pos + 1;
                }
            }
            lines[line] = pos + 1;
            return line;
        }
        return 0;
    }

    public static boolean isDialogueActive() {
        if (activeTextKey != -1) {
            return true;
        }
        return false;
    }

    private static void drawBubble(Graphics g, int x, int y) {
        int bw = textWidth + 2 * bubblePad;
        int bh = lineCount * wordFont.getHeight() + 2 * bubblePad;
        int bx;
        int by;
        if (x > halfWidth) {
            int tipX;
            bx = (tipX = x - bubblePad) - bw + bubblePad;
            if ((by = y - bh - 2 * bubblePad) < 0) {
                by = 2;
                bubbleBelow = true;
            } else {
                bubbleBelow = false;
            }
            int tailX = bx;
            if (bx < 2) {
                bx = 2;
            }
            g.setColor(bubbleColor);
            g.fillRoundRect(bx, by, bw, bh, bubblePad, bubblePad >> 1);
            g.setColor(0);
            g.drawRoundRect(bx, by, bw, bh, bubblePad, bubblePad >> 1);
            if (!bubbleBelow) {
                g.setColor(bubbleColor);
                g.fillTriangle(tailX + bw - 2 * bubblePad, by + bh, tipX, y, tailX + bw - bubblePad, by + bh);
                g.setColor(0);
                g.drawLine(tailX + bw - 2 * bubblePad, by + bh, tipX, y);
                g.drawLine(tipX, y, tailX + bw - bubblePad, by + bh);
            }
        } else {
            int tipX;
            bx = (tipX = x + bubblePad) - bubblePad;
            if ((by = y - bh - 2 * bubblePad) < 0) {
                by = 2;
                bubbleBelow = true;
            } else {
                bubbleBelow = false;
            }
            int tailX = bx;
            if (bx + bw > screenWidth - 2) {
                bx = screenWidth - 2 - bw;
            }
            g.setColor(bubbleColor);
            g.fillRoundRect(bx, by, bw, bh, bubblePad, bubblePad);
            g.setColor(0);
            g.drawRoundRect(bx, by, bw, bh, bubblePad, bubblePad);
            if (!bubbleBelow) {
                g.setColor(bubbleColor);
                g.fillTriangle(tailX + bubblePad, by + bh, tipX, y, tailX + 2 * bubblePad, by + bh);
                g.setColor(0);
                g.drawLine(tailX + bubblePad, by + bh, tipX, y);
                g.drawLine(tipX, y, tailX + 2 * bubblePad, by + bh);
            }
        }
        for (int s = 0; s < lineCount; s++) {
            wordFont.drawCharsInClip(g, typingText, stringLines[s], stringLines[s + 1] - stringLines[s],
                    bx + 2 * bubblePad, by + bubblePad + s * wordFont.getHeight(), bx, by, bw, bh,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    private static void drawDialogue(Graphics g) {
        if (isDialogueActive()) {
            if (homeImage != null) {
                homeImage.draw(g, 0, 0);
            }
            // Letterbox bars grow during the first 600 ms
            int ticks;
            if ((ticks = totalTicksCount) > 600) {
                ticks = 600;
            }
            int bottomBar;
            int topBar = (bottomBar = (ticks << 4) / 600) << 1;
            g.setColor(0);
            g.fillRect(0, screenHeight - bottomBar, screenWidth, bottomBar);
            g.fillRect(0, 0, screenWidth, topBar);
            g.setColor(0xffffff);
            g.drawLine(0, screenHeight - bottomBar, screenWidth, screenHeight - bottomBar);
            g.drawLine(0, topBar, screenWidth, topBar);
            if (currentRoom != 0) {
                for (int s = 0; s < groupSlots[currentRoom].length; s++) {
                    slotSprites[s].draw(g, slotX[s], slotY[s]);
                }
            }
            int speaker = waveSequences[currentRoom][waveStep];
            if (typingPhase == 1) {
                if (currentRoom != 4) {
                    drawBubble(g, originX, originY - waveHeights[waveSequences[currentRoom][waveStep]]);
                    return;
                }
                drawBubble(g, slotX[speaker - 1],
                        slotY[speaker - 1] - waveHeights[waveSequences[currentRoom][waveStep]]);
            }
        }
    }

    private static void updateDialogue(int elapsed) {
        typingTicks += elapsed;
        if (isDialogueActive()) {
            totalTicksCount += elapsed;
            if (currentRoom != 0) {
                for (int s = 0; s < groupSlots[currentRoom].length; s++) {
                    slotSprites[s].update(elapsed);
                    int slotIndex = groupSlots[currentRoom][s];
                    switch (typingPhase) {
                        case 0:
                            switch (slotIndex) {
                                case 1:
                                    if (slotSprites[s].isFinished()) {
                                        typingPhase = 1;
                                        if (currentRoom == 4) {
                                            slotSprites[1].play(slotAnims[2][typingPhase],
                                                    slotLoops[2][typingPhase], slotTransforms[2][typingPhase]);
                                            slotSprites[2].play(slotAnims[3][typingPhase],
                                                    slotLoops[3][typingPhase], slotTransforms[3][typingPhase]);
                                        }
                                        slotSprites[s].play(slotAnims[slotIndex][typingPhase],
                                                slotLoops[slotIndex][typingPhase],
                                                slotTransforms[slotIndex][typingPhase]);
                                    }
                                    continue;
                                case 2:
                                    if (typingTicks > 2000) {
                                        slotX[s] = originX;
                                        typingPhase = 1;
                                        slotSprites[s].play(slotAnims[slotIndex][typingPhase],
                                                slotLoops[slotIndex][typingPhase],
                                                slotTransforms[slotIndex][typingPhase]);
                                        continue;
                                    }
                                    slotX[s] = originX + (screenWidth - originX) * (2000 - typingTicks) / 2000;
                                    continue;
                                case 3:
                                    if (typingTicks > 2000) {
                                        slotX[s] = originX;
                                        typingPhase = 1;
                                        slotSprites[s].play(slotAnims[slotIndex][typingPhase],
                                                slotLoops[slotIndex][typingPhase],
                                                slotTransforms[slotIndex][typingPhase]);
                                        continue;
                                    }
                                    slotX[s] = originX - originX * (2000 - typingTicks) / 2000;
                                    continue;
                                default:
                                    continue;
                            }
                        case 2:
                            switch (slotIndex) {
                                case 1:
                                case 3:
                                    if (currentRoom != 4 && slotSprites[s].isFinished()) {
                                        activeTextKey = -1;
                                    }
                                    continue;
                                case 2:
                                    if (typingTicks > 1500) {
                                        activeTextKey = -1;
                                        continue;
                                    }
                                    slotX[s] = originX + (screenWidth - originX) * typingTicks / 1500;
                                    continue;
                                default:
                                    continue;
                            }
                        default:
                            break;
                    }
                }
            }
        }
    }

    private static void readHighScores(DataInputStream din) throws IOException {
        saveVersion = din.readInt();
        for (int i = 0; i < 5; i++) {
            highScoreNames[i] = din.readUTF();
            highScores[i] = din.readInt();
        }
    }

    private static void writeHighScores(DataOutputStream dout) throws IOException {
        dout.writeInt(saveVersion);
        for (int i = 0; i < 5; i++) {
            dout.writeUTF(highScoreNames[i]);
            dout.writeInt(highScores[i]);
        }
    }

    private static void resetHighScores() {
        for (int i = 0; i < 5; i++) {
            highScores[i] = (5 - i) * 10;
            highScoreNames[i] = defaultNameCopy + " " + (i + 1);
        }
    }

    public static int combineTransform(int word, int rule) {
        return rule ^ (word & 4 | word << (rule >> 2) & 2 | word >> (rule >> 2) & 1);
    }

    private static int levelMenuHeight() {
        return 5 * menuFont.getHeight() + menuFont.getHeight() / 2 - 1;
    }

    private static void changeState(int nextState) {
        if (stateRestore) {
            healthBarImage = null;
            pickupIcon = null;
            hudFrameImage = null;
            specialIcon = null;
            hudOverlayImage = null;
            releaseAnimation(36, 0);
            transitionSprite = null;
            if (player != null) {
                player.release();
                player = null;
            }
            releaseAnimation(49, 0);
            loadingSprite = null;
            System.gc();
            pendingMessage = null;
            pauseMessages = null;
            if (mapLevel != null) {
                mapLevel.release();
                mapLevel = null;
            }
            if (levelObjects != null) {
                for (int index = levelObjects.length - 1; index >= 0; index--) {
                    levelObjects[index].release();
                    levelObjects[index] = null;
                }
                levelObjects = null;
            }
            resetDialogue();
            stringLines = null;
            stateRestore = false;
            System.gc();
        }
        int selection = 0;
        // Leave the current state
        switch (menuState) {
            case 23:
                saveGame();
                break;
            case 30:
                menuStrings[0] = null;
                menuSelection = 0;
                defaultNextState = 1;
                break;
            default:
                break;
        }
        int optionFlags = 0;
        hasLockIcons = false;
        switch (nextState) {
            case 1: {
                // Pop the previous state and its selected item
                int entry;
                nextState = (entry = stateStack[--stackDepth]) & 0xffff;
                selection = entry >>> 16;
                break;
            }
            case 6:
                menuSelection = 7;
                defaultNextState = 8;
                menuStrings[0] = getString(570360146);
                nextState = 30;
                break;
            case 14:
                if (panelIndex < panelFrames.length) {
                    activePanel = panelFrames[panelIndex];
                    panelIndex++;
                    break;
                }
                panelFrames = null;
                panelIndex = 0;
                activePanel = null;
                nextState = 17;
                break;
            case 24:
                deleteRecordStore(1);
                deleteRecordStore(0);
                resetHighScores();
                resetProgress();
                nextState = 1;
                break;
            case 27:
                if (featureFlags[2]) {
                    if (demoPlayLimit != 0 && demoRemaining <= 0) {
                        nextState = 33;
                        break;
                    }
                    nextState = 31;
                }
                break;
            case 34:
                infoMessage = upsellUrl;
                if ("2".equals(wapType)) {
                    String launchMsg = getString(570360316);
                    setBox(halfWidth, halfHeight, 0, 0, 240);
                    showMessage(launchMsg, null, null);
                    optionFlags = 1;
                    break;
                }
                nextState = 35;
                break;
            default:
                break;
        }
        if (nextState >= 100) {
            if (nextState == 100) {
                stopSound();
                musicStarted = false;
            }
            stackDepth = 0;
            pausedFlag = false;
            switch (nextState) {
                case 100:
                    if (!menuInitDone) {
                        menuInitDone = true;
                        messageFlags = new boolean[2];
                        pauseMessages = new String[]{getString(570360132), getString(570360166),
                                getString(570360163), getString(570360309)};
                        loadSpriteTables();
                        loadingTexts = new String[]{getString(570360318), getString(570360233), getString(570360258),
                                getString(570360165), getString(570360201)};
                        clearText = getString(570360244);
                        gameOverText = getString(570360178);
                        failedText = getString(570360324);
                    }
                    setPhase(108);
                    if (featureFlags[2]) {
                        demoGamesPlayed++;
                        demoRemaining--;
                    }
                    setSoftkeys(0);
                    break;
                case 101:
                    boxReady = false;
                    if (phaseId != 111 && phaseId != 123 && phaseId != 108 && phaseId != 120 && phaseId != 118) {
                        setSoftkeys(8);
                        break;
                    }
                    setSoftkeys(0);
                    break;
                case 103:
                    pendingMessage = pauseMessages[1];
                case 104:
                    if (pendingMessage == null) {
                        pendingMessage = pauseMessages[0];
                    }
                    setSoftkeys(0);
                    needsBackground = true;
                    break;
                default:
                    break;
            }
            if (pendingMessage != null) {
                boxReady = true;
                setBox(screenWidth >>> 1, screenHeight >>> 1, 0, 0, 432);
                showMessage(pendingMessage, null, null);
                setSoftkeys(0);
                messageFlags[0] = true;
            }
        } else {
            switch (nextState) {
                case 4:
                    setMenuBox(halfWidth, halfHeight, 0, 0, 240);
                    textItems = processMenuItem(0, 0, new Object[]{localeIds,
                            new int[]{bitMask(localeIds.length), bitMask(localeIds.length), -1, selection}, null},
                            null);
                    optionFlags = 1;
                    break;
                case 9: {
                    boxReady = false;
                    int height = headerImage.getHeight();
                    (panelFrames = new GameUtil[3])[0] = new GameUtil(headerImage, 0, 0, 60, height);
                    panelFrames[1] = new GameUtil(headerImage, 0, 0, 79, height);
                    panelFrames[2] = headerImage;
                    slideTicks = 0;
                    slideCenterX = screenWidth + headerImage.getWidth() >> 1;
                    waveAmp = (screenHeight - height) / 2;
                    homeX = (screenWidth - headerImage.getWidth()) / 2;
                    homeY = waveAmp;
                    playSound(184549760, false);
                    break;
                }
                case 10:
                    slideTicks = 0;
                    drawX = homeX;
                    drawY = homeY;
                    startChannel(1, 250);
                    channelReload[1] = 250;
                    break;
                case 11:
                    activePanel = headerImage;
                    startChannel(1, 800);
                    break;
                case 12: {
                    setBox(halfWidth, homeY + headerImage.getHeight() + menuFont.getHeight() + 10,
                            headerImage.getWidth(), 10, 16);
                    String loadingText = getString(570360292);
                    setTextMode(3);
                    waitMs = 0;
                    setHeaderText(loadingText, null);
                    flushText();
                    workers[0] = new Thread(midlet);
                    workers[0].start();
                    break;
                }
                case 13:
                    slideTicks = 0;
                    boxReady = false;
                    startChannel(1, 1000);
                    stopSound();
                    playSound(184549754, true);
                    musicStarted = true;
                    break;
                case 14:
                    if (activePanel != null) {
                        setBox(halfWidth, halfHeight, 0, 0, 240);
                        GameUtil panel = activePanel;
                        setTextMode(4);
                        highlightTarget = panel;
                        waitMs = 3000;
                        flushText();
                    }
                    break;
                case 18: {
                    setMenuBox(halfWidth, layoutX + (screenHeight - layoutY - layoutX) / 2, (screenWidth << 3) / 10,
                            6 * menuFont.getHeight() + menuFont.getHeight() / 2 + 2, 48);
                    int optFlags = packFlags(new boolean[]{featureFlags[2], true, featureFlags[0], false, true, true,
                            true, featureFlags[1], true});
                    int playId = 570360224;
                    if (featureFlags[2]) {
                        playId = 570360286;
                    }
                    textItems = processMenuItem(0, 0, new Object[]{new int[]{-3, playId, 570360230, 570360172,
                            570360151, 570360124, 570360171, 0, 570360138}, new int[]{optFlags, optFlags, -2,
                            selection}, new int[]{0, 32767}}, null);
                    infoMessage = null;
                    optionFlags = 3;
                    stackDepth = 0;
                    break;
                }
                case 20: {
                    setBox(halfWidth, halfHeight, screenWidth * 3 / 4, 0, 176);
                    String[] names = highScoreNames;
                    int[] scores = highScores;
                    setTextMode(5);
                    textEntries = names;
                    itemValues = scores;
                    setHeaderText(null, null);
                    flushText();
                    if (menuState == 28) {
                        stackDepth = 0;
                        optionFlags = 1;
                    }
                    break;
                }
                case 23:
                    setPhaseMenu(-5, selection);
                    optionFlags = 4;
                    break;
                case 25: {
                    int top = titleImage.getHeight() + 2;
                    setBox(0, top, 0, screenHeight - top, 260);
                    showMessage(formatMessage(getString(570360242), menuTextBlock) + getString(570360229), null,
                            null);
                    break;
                }
                case 26: {
                    String output = formatMessage(getString(570360325), new String[]{"", appVersion,
                            getString(570360294), getString(570360199), getString(570360148), ""});
                    int top = titleImage.getHeight() + 2;
                    setBox(0, top, 0, screenHeight - top, 260);
                    showMessage(output, null, null);
                    break;
                }
                case 27:
                    stackDepth = 0;
                    keysHeld = 0;
                    break;
                case 29:
                    if (menuState > 100) {
                        System.currentTimeMillis();
                    }
                    setMenuBox(halfWidth, layoutX + (screenHeight - layoutY - layoutX) / 2
                            + menuFont.getHeight() / 2, (screenWidth << 3) / 10,
                            5 * menuFont.getHeight() + menuFont.getHeight() / 2 + 2, 48);
                    if (featureFlags[2]) {
                        textItems = processMenuItem(0, 0, new Object[]{new int[]{570360214, 570360151, 570360124,
                                570360268}, new int[]{31, 31, -3, selection}, new int[]{570360265, 32767}}, null);
                    } else {
                        textItems = processMenuItem(0, 0, new Object[]{new int[]{570360214, 570360167, 570360151,
                                570360124, 570360268}, new int[]{31, 31, -3, selection},
                                new int[]{570360265, 32767}}, null);
                    }
                    optionFlags = 1;
                    break;
                case 30: {
                    // Split the question into two title lines at '|'
                    String question;
                    String line1 = question = menuStrings[0];
                    String line2 = null;
                    int bar;
                    if (question != null && (bar = question.indexOf('|')) != -1) {
                        line1 = question.substring(0, bar);
                        line2 = question.substring(bar + 1);
                    }
                    menuStrings[1] = line1;
                    menuStrings[2] = line2;
                    int width = screenWidth / 3;
                    setMenuBox(halfWidth, halfHeight + (line2 == null ? menuFont.getHeight()
                            : 2 * menuFont.getHeight()), width, 0, 176);
                    textItems = processMenuItem(0, 0, new Object[]{new int[]{570360181, 570360290},
                            new int[]{3, 3, -6, selection}, new int[]{-1, -2}}, null);
                    optionFlags = 1;
                    break;
                }
                case 31: {
                    String[] parts = {String.valueOf(demoGameLimit), String.valueOf(demoTimeLimit / 1000),
                            String.valueOf(demoRemaining)};
                    String launchMsg = formatMessage(demoInfo = replaceAll(demoInfo, "|", "\n"), parts);
                    setBox(halfWidth, halfHeight + 20, 0, 0, 240);
                    showMessage(launchMsg, null, null);
                    optionFlags = 1;
                    break;
                }
                case 32: {
                    infoMessage = demoUrl;
                    String launchMsg = getString(570360316);
                    setBox(halfWidth, halfHeight, 0, 0, 240);
                    showMessage(launchMsg, null, null);
                    optionFlags = 3;
                    break;
                }
                case 33: {
                    String launchMsg = replaceAll(playExpMsg, "|", "\n");
                    setBox(halfWidth, halfHeight, 0, 0, 240);
                    showMessage(launchMsg, null, null);
                    stackDepth = 0;
                    optionFlags = 3;
                    break;
                }
                case 35: {
                    String launchMsg = replaceAll(getString(570360336), "|", "\n");
                    launchMsg = replaceAll(launchMsg, "%0s", infoMessage);
                    setBox(halfWidth, halfHeight, 0, 0, 240);
                    showMessage(launchMsg, null, null);
                    break;
                }
                case 38:
                    if (featureFlags[2] && demoPlayLimit > 0) {
                        writeRecordStore(2, 1, new byte[]{(byte) demoRemaining});
                    }
                case 36:
                    boxReady = false;
                    stackDepth = 0;
                    break;
                case 43: {
                    hasLockIcons = true;
                    setMenuBox(halfWidth, screenHeight - layoutY - levelMenuHeight(), (screenWidth << 3) / 10,
                            levelMenuHeight(), 20);
                    int listFlags = packFlags(new boolean[]{true, true, true, true, true, true, true, true, true,
                            true, true, true, true, true, true, true});
                    textItems = processMenuItem(0, 0, new Object[]{new int[]{570360169, 570360196, 570360253,
                            570360223, 570360306, 570360279, 570360143, 570360323, 570360191, 570360254, 570360227,
                            570360314, 570360270, 570360137, 570360330, 570360182}, new int[]{listFlags, listFlags,
                            -6, selection}, new int[]{570360237, 32767}}, null);
                    optionFlags = 1;
                    break;
                }
                case 44:
                    setBox(halfWidth, halfHeight, 0, 0, 240);
                    showMessage(getString(570360316), null, null);
                    optionFlags = 3;
                    stackDepth = 0;
                    break;
                default:
                    break;
            }
            if (stackDepth > 0) {
                optionFlags |= 2;
            }
            setSoftkeys(optionFlags);
            boxPositioned = true;
            needsBackground = true;
        }
        if (nextState == 1) {
            changeState(nextState);
            return;
        }
        menuState = nextState;
    }

    private static int languageIndex(String language) {
        String[] locales = {"en", "fr", "de", "es", "it", "pt"};
        for (int i = 0; i < locales.length; i++) {
            if (language.equals(locales[i])) {
                return i;
            }
        }
        return 0;
    }

    private static void pushMenuState() {
        // Store the state with its selected item in the upper 16 bits
        stateStack[stackDepth++] = menuState | ((int[]) textItems[1])[3] << 16;
    }

    private static void toggleVibration(boolean enabled) {
        boolean sound = soundOn;
        boolean vibration = vibrationOn;
        soundOn = (enabled && sound) || (!enabled && !sound);
        vibrationOn = (!enabled && vibration) || (enabled && !vibration);
        if (enabled && !vibration) {
            if (vibrationOn) {
                display.vibrate(800);
            }
            return;
        }
        if (!enabled) {
            if (sound) {
                stopSound();
                return;
            }
            if (musicPreset) {
                playSound(184549754, true);
                musicStarted = true;
                return;
            }
            playSound(184549760, false);
        }
    }

    public static void initResources() {
        try {
            Thread.sleep(20L);
        } catch (Exception e) {
        }
        int[] ids = loadIntArray(624034102);
        totalResources = 5;
        loadResourceBatch(ids);
        noCache = true;
        panelFrames = new GameUtil[]{new GameUtil(loadResourceBytes(587137426))};
        noCache = false;
        defaultName = getString(570360285);
    }

    private static Object[] buildMenuText(int unused, int requestState, Object[] request) {
        if (requestState == 0) {
            int mode = ((int[]) request[1])[2];
            int[] items;
            int count;
            String[] formatted = new String[count = (items = (int[]) request[0]).length];
            for (int s = 0; s < count; s++) {
                String item = null;
                if (mode == -1) {
                    item = localeNames[s];
                } else if (mode == -5) {
                    // Option entries show their current setting
                    if (s == 0) {
                        item = getString(570360159) + " " + (soundOn ? getString(570360173) : getString(570360303));
                    } else if (s == 1) {
                        item = getString(570360161) + " "
                                + (fxSetting == 1 ? getString(570360170) : getString(570360282));
                    }
                }
                if (item == null) {
                    int itemParam;
                    item = (itemParam = items[s]) >= 0 ? getString(itemParam) : menuStrings[-itemParam];
                }
                formatted[s] = item;
            }
            return formatted;
        }
        if (requestState == 1) {
            Object titles;
            if ((titles = request[5]) == null) {
                return null;
            }
            int[] line;
            int titleId = (line = (int[]) titles)[0];
            int footerId = line[1];
            String title = titleId >= 0 ? getString(titleId) : menuStrings[-titleId];
            String footer = footerId >= 0 ? getString(footerId) : menuStrings[-footerId];
            return new String[]{title, footer};
        }
        return null;
    }

    private static Object[] setMenuBox(int x, int y, int w, int h, int flags) {
        return processMenuItem(0, 1, new Object[]{new int[]{x, y, w, h, flags}}, textItems);
    }

    private static void setPhaseMenu(int unused, int selection) {
        int mode = packFlags(new boolean[]{true, true, musicPreset});
        setMenuBox(halfWidth, layoutX + (screenHeight - layoutY - layoutX) / 2 + menuFont.getHeight() / 2,
                (screenWidth << 3) / 10, 3 * menuFont.getHeight() + menuFont.getHeight() / 2 + 2, 48);
        textItems = processMenuItem(0, 0, new Object[]{new int[]{570360159, 570360161, 570360301},
                new int[]{mode, mode, -5, selection}, new int[]{570360151, 32767}}, null);
    }

    private static void setTextMode(int mode) {
        boxReady = false;
        boxKind = mode;
        if (drawReady) {
            boxX = 0;
            boxY = 0;
            boxWidth = screenWidth;
            boxHeight = screenHeight;
            boxFlags = 0;
        } else {
            drawReady = true;
        }
        highlightTarget = null;
        textEntries = null;
        wrappedText = null;
        progressPercent = 0;
        setHeaderText(null, null);
    }

    private static void setHeaderText(String main, String header) {
        sharedText = null;
        headerText = null;
        if (main != null) {
            sharedText = main.toCharArray();
        }
        if (header != null) {
            headerText = header.toCharArray();
        }
    }

    private static void showMessage(String msg, String header, String footer) {
        setTextMode(2);
        textEntries = new String[]{msg};
        setHeaderText(header, footer);
        flushText();
    }

    private static void flushText() {
        String msg = null;
        switch (boxKind) {
            case 1: {
                StringBuffer buf = new StringBuffer(200);
                for (int i = 0; i < textEntries.length; i++) {
                    buf.append('\u000b').append(textEntries[i]).append('\n');
                }
                msg = buf.toString();
                break;
            }
            case 2:
                msg = (String) textEntries[0];
                break;
            case 3:
                resizeBox(boxWidth, boxHeight);
                break;
            case 4:
                resizeBox(highlightTarget.getWidth(), highlightTarget.getHeight());
                break;
            case 5:
                msg = layoutTextColumns();
                break;
            default:
                break;
        }
        if (msg != null) {
            setBoxText(msg);
        }
        boxReady = true;
    }

    private static String layoutTextColumns() {
        int charWidth = font.charWidth(' ');
        StringBuffer buf = new StringBuffer(200);
        String[] ranks = new String[itemValues.length];
        int maxWidth = 0;
        for (int i = 0; i < itemValues.length; i++) {
            ranks[i] = String.valueOf(i + 1);
            maxWidth = Math.max(maxWidth, font.stringWidth(ranks[i]));
        }
        int rankWidth = maxWidth + font.stringWidth(". ");
        for (int i = 0; i < itemValues.length; i++) {
            String score = String.valueOf(itemValues[i]);
            int extraWidth = textAreaWidth() - 1 - rankWidth - font.stringWidth((String) textEntries[i])
                    - font.stringWidth(score);
            // Pad the rank to the maximum width.
            int w = maxWidth - font.stringWidth(ranks[i]);
            while (--w >= 0) {
                buf.append('\u0002');
            }
            buf.append(ranks[i]).append(". ").append(textEntries[i]);
            int spaces = extraWidth / charWidth;
            int pixels = extraWidth - spaces * charWidth;
            while (--spaces >= 0) {
                buf.append(' ');
            }
            while (--pixels >= 0) {
                buf.append('\u0002');
            }
            buf.append(score).append('\n');
        }
        return buf.toString();
    }

    private static void setBoxText(String msg) {
        if (msg != null) {
            int totalLines;
            visibleLines = Math.min(totalLines = (wrappedText = font.wrapText(msg,
                    boxKind == 1 ? Integer.MAX_VALUE : textAreaWidth()))[1].length,
                    (boxHeight - 8) / font.getHeight());
            totalTextHeight = totalLines * font.getHeight();
            scrollOffset = 0;
            int width = 0;
            if ((boxFlags & 0x40) != 0) {
                for (int i = 0; i < wrappedText[3].length; i++) {
                    width = Math.max(wrappedText[3][i], width);
                }
            } else {
                width = boxWidth;
            }
            resizeBox(width + 8 + 4, visibleLines * font.getHeight() + 8);
        }
    }

    private static void selectItem(int index) {
        if (boxKind == 1) {
            selectedIndex = (index + textEntries.length) % textEntries.length;
            selectedScroll = 0;
            // Scroll so that the selected item is visible
            if (totalTextHeight > boxHeight - 8) {
                int itemHeight = font.getHeight();
                int offset = scrollOffset % itemHeight;
                int top;
                int bottom = (top = scrollOffset / itemHeight + (offset > 0 ? 1 : 0))
                        + (visibleLines - ((itemHeight - offset) % itemHeight > (boxHeight - 8) % itemHeight ? 2 : 1));
                if (selectedIndex < top) {
                    scrollOffset = selectedIndex * itemHeight;
                    return;
                }
                if (selectedIndex > bottom) {
                    scrollOffset = (selectedIndex + 1) * itemHeight - (boxHeight - 8);
                }
            }
        }
    }

    private static void drawText(Graphics g) {
        if (!boxReady) {
            return;
        }
        if (!boxPositioned) {
            try {
                Thread.sleep(85L);
                return;
            } catch (Exception e) {
                return;
            }
        }
        int x = boxX;
        int y = boxY;
        int w = boxWidth;
        int h = boxHeight;
        if (boxKind != 3) {
            if (boxKind != 4) {
                fillScreen(g, 10485760);
            } else {
                fillScreen(g, 0);
            }
        }
        if ((boxKind == 1 || boxKind == 2) && menuState > 5) {
            if (titleImage == null) {
                titleImage = new GameUtil(loadResourceBytes(587137426));
            }
            titleImage.draw(g, halfWidth, 0, Graphics.TOP | Graphics.HCENTER, 0);
        }
        int headerY = y;
        if (sharedText != null || headerText != null) {
            int vSpace = font.getHeight() + 2;
            int xMiddle = x + (w >> 1);
            if (headerText != null) {
                headerY -= vSpace;
                font.drawChars(g, headerText, xMiddle, headerY);
            }
            if (sharedText != null) {
                int len;
                if ((len = font.charsWidth(sharedText, 0, sharedText.length)) > screenWidth) {
                    // Scroll text that is wider than the screen
                    if (++headerScroll == len) {
                        headerScroll = -len;
                    }
                    xMiddle -= headerScroll;
                }
                font.drawChars(g, sharedText, xMiddle, headerY - vSpace);
            }
        }
        if (boxKind != 4 && boxKind != 3) {
            g.setColor(16773614);
            g.fillRect(x, y, w - 1, h - 1);
            g.setColor(0);
            g.drawRect(x, y, w - 1, h - 1);
            g.setColor(0xffffff);
            y += 4;
            h -= 8;
            x += 4;
            w -= 8;
        }
        g.setClip(x, y, w, h);
        switch (boxKind) {
            case 1: {
                int cursorWidth = w;
                if (totalTextHeight > h) {
                    cursorWidth -= 4;
                }
                g.setColor(0xff0000);
                g.fillRect(x + 1, y + selectedIndex * font.getHeight() - scrollOffset, cursorWidth - 3,
                        font.getHeight() - 1);
                g.setColor(0);
                g.drawRect(x + 1, y + selectedIndex * font.getHeight() - scrollOffset, cursorWidth - 3,
                        font.getHeight() - 1);
                g.setClip(0, 0, screenWidth, screenHeight);
                if (featureFlags[2] && menuState == 18) {
                    font.drawStringAligned(g, getString(570360296), halfWidth, screenHeight - font.getHeight(),
                            Graphics.TOP | Graphics.HCENTER);
                }
                break;
            }
            case 2:
            case 5:
                break;
            case 3:
                g.setColor(0);
                g.fillRect(x, y, w - 1, h - 1);
                g.setColor(15906560);
                g.drawRect(x, y, w - 1, h - 1);
                g.fillRect(x + 2, y + 2, (w - 4) * progressPercent / 100, h - 4);
                boxPositioned = true;
                return;
            case 4:
                highlightTarget.draw(g, x, y);
            default:
                return;
        }
        if (wrappedText != null) {
            // Render a scroll bar.
            if (totalTextHeight > h) {
                int sliderLen = Math.max(10, (h << 10) / totalTextHeight * h >> 10);
                int sliderX = x + w - 4 + 1;
                int sliderY = y + ((scrollOffset << 10) / (totalTextHeight - h) * (h - sliderLen) >> 10);
                g.setColor(0);
                g.fillRect(sliderX, sliderY, 3, sliderLen);
            }
            int left = boxKind == 1 ? x + (w - textAreaWidth()) / 2 : x;
            int textWidth = boxKind == 1 ? menuState == 43 ? textAreaWidth() - 4 : textAreaWidth() : w;
            int maxTextHeight = font.getHeight();
            int yOffset = scrollOffset % maxTextHeight;
            int top = y - yOffset;
            int first;
            int last = (first = scrollOffset / maxTextHeight) + visibleLines;
            if (yOffset > 0) {
                last++;
            }
            if (wrappedText[1].length > visibleLines) {
                if ((maxTextHeight - yOffset) % maxTextHeight < h % maxTextHeight) {
                    last++;
                }
                textWidth -= 4;
            }
            for (int i = first; i < last; i++) {
                boolean draw = true;
                int anchor = Graphics.TOP | Graphics.LEFT;
                int lastCharIndex = 0;
                int nextLeft = x;
                currentLine = i;
                char[] words = wrappedText[0];
                char[] indexes = wrappedText[1];
                char[] widths = wrappedText[2];
                // Leading control characters set blinking and alignment
                while (true) {
                    boolean done = false;
                    switch (words[indexes[i] + lastCharIndex]) {
                        case '\u0003':
                            draw = animTicks % 500 < 250;
                            break;
                        case '\u000b':
                            anchor = Graphics.TOP | Graphics.HCENTER;
                            nextLeft = x + (w >> 1) - (w % 2 << 1);
                            break;
                        case '\f':
                            anchor = Graphics.TOP | Graphics.RIGHT;
                            nextLeft += textAreaWidth();
                            break;
                        default:
                            done = true;
                            break;
                    }
                    if (done) {
                        break;
                    }
                    lastCharIndex++;
                }
                if (draw) {
                    if (hasLockIcons && !isLevelUnlocked(i)) {
                        g.setColor(0);
                        if (lockImage == null) {
                            lockImage = new GameUtil(loadResourceBytes(33554872));
                        }
                        if (i != selectedIndex || animTicks % 800 < 500) {
                            lockImage.draw(g, x + 3, top + 1, Graphics.TOP | Graphics.LEFT, 0);
                            lockImage.draw(g, x + w - 7, top + 1, Graphics.TOP | Graphics.RIGHT, 0);
                        }
                        if (boxKind == 1) {
                            left = x + 5 + 12;
                            textWidth = w - 16 - 10;
                        }
                        if (boxKind == 1) {
                            left = x + 5 + 12;
                            textWidth = w - 32 - 10;
                        }
                    }
                    int stringLen;
                    if ((stringLen = font.charsWidth(words, indexes[i] + lastCharIndex,
                            widths[i] - lastCharIndex)) > textWidth && selectedIndex == currentLine) {
                        // Pan the selected line when it is too wide
                        if (++selectedScroll == stringLen) {
                            selectedScroll = -stringLen;
                        }
                        nextLeft -= selectedScroll;
                    }
                    font.drawCharsInClip(g, words, indexes[i] + lastCharIndex, widths[i] - lastCharIndex, nextLeft,
                            top, left, y, textWidth, h, anchor);
                }
                top += maxTextHeight;
            }
        }
    }

    private static int textAreaWidth() {
        return boxWidth - 8 - 4;
    }

    private static void setBox(int x, int y, int w, int h, int flags) {
        boxReady = false;
        boxX = x;
        boxY = y;
        boxWidth = w;
        boxHeight = h;
        boxFlags = flags;
        placeOnAxis(boxX, boxWidth, screenWidth, (boxFlags & 0x10) != 0, (boxFlags & 2) != 0,
                (boxFlags & 0x100) != 0, (boxFlags & 0x40) != 0);
        boxX = layoutResult[0];
        boxWidth = layoutResult[1];
        placeOnAxis(boxY, boxHeight, screenHeight, (boxFlags & 0x20) != 0, (boxFlags & 8) != 0,
                (boxFlags & 0x200) != 0, (boxFlags & 0x80) != 0);
        boxY = layoutResult[0];
        boxHeight = layoutResult[1];
        drawReady = false;
    }

    private static void resizeBox(int w, int h) {
        fitOnAxis(boxX, boxWidth, w, (boxFlags & 0x10) != 0, (boxFlags & 2) != 0, (boxFlags & 0x40) != 0);
        boxX = layoutResult[0];
        boxWidth = layoutResult[1];
        fitOnAxis(boxY, boxHeight, h, (boxFlags & 0x20) != 0, (boxFlags & 8) != 0, (boxFlags & 0x80) != 0);
        boxY = layoutResult[0];
        boxHeight = layoutResult[1];
        boxFlags = 0;
    }

    private static void placeOnAxis(int coordinate, int dimension, int target, boolean centered, boolean fromEnd,
            boolean fill, boolean shrink) {
        if (fill || shrink) {
            if (centered) {
                dimension = target;
            } else if (fromEnd) {
                dimension = coordinate;
            } else {
                dimension = target - coordinate;
            }
        }
        if (centered) {
            coordinate -= dimension >> 1;
        } else if (fromEnd) {
            coordinate -= dimension;
        }
        layoutResult[0] = coordinate;
        layoutResult[1] = dimension;
    }

    private static void fitOnAxis(int coordinate, int dimension, int target, boolean centered, boolean fromEnd,
            boolean shrink) {
        if (shrink) {
            if (centered) {
                coordinate += dimension - target >> 1;
            } else if (fromEnd) {
                coordinate = dimension - target;
            }
            dimension = target;
        }
        layoutResult[0] = coordinate;
        layoutResult[1] = dimension;
    }
}
