/*
 * Runs a turn-based grid game on a fixed 176x208 screen, and all game logic runs inside paint. A
 * thread started by startThread repaints about every 100 ms, and each paint both advances and
 * draws the screen that is current. Key events set bits in keys and pressedKeys; paint reads them
 * through consumeKey and clears them with clearKeys, and every paint ends by zeroing pressedKeys.
 * On the game screen a state machine steps through intro pages and the placing of the player's
 * units on ownGrid. It then alternates shots: the player fires at targetGrid, and the computer
 * fires back at ownGrid, hunting around a hit cell, with one airstrike per stage when its
 * conditions are met. Up to five name and score pairs are kept in a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {

    // 按键位
    private static final byte BIT_NUM1 = 1, BIT_NUM5 = 5, BIT_NUM7 = 7,
            BIT_LEFT = 10, BIT_UP = 11, BIT_RIGHT = 12, BIT_DOWN = 13, BIT_FIRE = 14,
            BIT_SOFT_LEFT = 17, BIT_SOFT_RIGHT = 18, BIT_SELECT = 19;

    // 画面
    private static final byte SCREEN_LOADING = 1, SCREEN_LOGO = 2, SCREEN_TITLE = 3, SCREEN_GAME = 4,
            SCREEN_RECORD = 5, SCREEN_HELP = 6, SCREEN_SOUND = 7, SCREEN_ABOUT = 8, SCREEN_RANKING = 9,
            SCREEN_NAME_ENTRY = 10, SCREEN_PAUSE = 11, SCREEN_PRESS_KEY = 12;

    // 游戏状态
    private static final short STATE_INTRO = 0, STATE_MODE_SELECT = 4, STATE_PLACING = 5, STATE_AUTO_PLACED = 6,
            STATE_PLACE_CONFIRM = 7, STATE_BATTLE = 10, STATE_AIRSTRIKE = 15, STATE_RESULT = 20,
            STATE_BATTLE_HINT = 50;

    // 单位形状
    private static final byte SHAPE_SINGLE = 1, SHAPE_H2 = 2, SHAPE_V2 = 3, SHAPE_H3 = 4, SHAPE_V3 = 5,
            SHAPE_SQUARE = 6;

    // 敌方追击的方向与阶段
    private static final byte MODE_HUNT_LINE_UP = 0, MODE_HUNT_LINE_RIGHT = 1, MODE_HUNT_LINE_DOWN = 2,
            MODE_HUNT_LINE_LEFT = 3;
    /**
     * Hunt phases stored in huntPhase, where 0 means no phase. The phases reuse the numbers 1 to 3
     * of the direction constants but live in a different field, so the two sets are never compared
     * with each other.
     */
    private static final byte MODE_HUNT_ADJACENT = 1, MODE_HUNT_LINE = 2, MODE_HUNT_CONTINUE = 3;

    /**
     * Static, so it survives newGame. Stages 1 to 5 are boards to play. The intro code for stage 6
     * shows two closing pages, then resets stage to 1 and returns to the logo. stagePositions is
     * indexed by this value for stages 1 to 5.
     */
    private static int stage = 1;
    /**
     * Board size in cells per side. The constructor and newStage both set 10, and the grid arrays,
     * the placement loops and the hard-coded 9 in the airstrike bounds all assume this size.
     */
    public static int mapWidth;
    public static int mapHeight;
    /**
     * Enemy board, indexed [column][row], holding the ships. newStage replaces every Cell, and the
     * player's shots and the airstrike mark cells here.
     */
    public static Cell[][] targetGrid;
    /**
     * Player board, indexed [column][row], holding the planes. resetOwnBoard replaces every Cell,
     * and the computer's shots mark cells here.
     */
    public static Cell[][] ownGrid;
    /**
     * Horizontal pixel offset of the battlefield. 0 shows the target board, and 224 shows the own
     * board, because ownBoardX is 232 and 232 - 224 puts it at x 8, the same place as
     * targetBoardX.
     */
    public static int scrollX;
    /**
     * Vertical pixel offset used only by shakeScreen, which cycles it through 2, 0, 1, 0.
     */
    public static int scrollY;
    /**
     * Screen origins in pixels of the two boards before scrolling. The target board starts at x 8,
     * and the own board starts 14 columns (224 px) further right; both start at y 24.
     */
    public static int targetBoardX;
    public static int targetBoardY;
    public static int ownBoardX;
    public static int ownBoardY;
    /**
     * The ten enemy units on targetGrid. newStage fills every slot (1 square, 2 triples, 3
     * doubles, 4 singles), so loops over ships.length can read each slot without a null check.
     */
    private Ship[] ships;
    /**
     * The player's units on ownGrid. The battle is entered only with planeCount at 10, and the
     * computer's shot loops read every slot, so all ten must be filled by then.
     */
    private Plane[] planes;
    /**
     * Units left to place, by type: index 0 is the 2x2 square, 1 the three-cell unit, 2 the
     * two-cell unit and 3 the single cell. initShipTypeCounts sets them to 1, 2, 3 and 4.
     */
    private byte[] typeCounts = new byte[4]; // 各种单位剩余数量
    /**
     * Unit counts that are set to 10 once a side's fleet is placed. endTurn and the result screen
     * treat 0 as a side with nothing left, and planeCount 0 at the result means the player lost.
     */
    public static byte shipCount;
    public static byte planeCount;
    /**
     * gridWidth is the number of 16-pixel columns spanning both boards and the gap between them.
     * The own board therefore begins at column gridWidth - mapWidth = 14. gridHeight bounds the
     * cursor row during battle and targeting.
     */
    private short gridWidth, gridHeight; // 战场的格子的区域
    private short cursorX, cursorY;
    /**
     * Centre cell of the airstrike, copied from the cursor when the player confirms a target.
     * runBombingSequence spreads its rings from here.
     */
    private short lastX, lastY; // 轰炸目标
    /**
     * Frame counter shared by the placement confirm, the player and enemy fire sequences, the
     * airstrike timeline and the result screen. Each of them sets it back to 0 when it finishes,
     * because only one of them runs at a time.
     */
    private int tick;
    /**
     * Slide-in steps, 0 to 7, of the two airstrike banners. At step 7 a banner stops moving and
     * its text is drawn.
     */
    private int bombingStep, reportStep;
    private boolean bombingBanner, reportBanner, bombingBannerDone, reportBannerDone, targetingPending;
    /**
     * Counts how many times the enemy handed the turn back to the player in this stage. An
     * airstrike becomes available once it exceeds 3.
     */
    private int turnCount;
    /**
     * Airstrikes left in this stage. newStage sets it to 1, and the battle state decrements it
     * when it switches to STATE_AIRSTRIKE.
     */
    private byte bombsLeft;
    /**
     * Consecutive hits in the current turn. endTurn resets it when the turn passes, and the battle
     * screen draws it as a number when it exceeds 1.
     */
    private byte hitCount;
    private boolean hitFlash;
    /**
     * placingShip is true while a unit is being moved on the board, and false while a type is
     * being chosen. placeConfirm is true during the few frames after a valid drop, while the Plane
     * is created.
     */
    private boolean placingShip; // 单位摆放状态
    private boolean placeConfirm; // 单位落点
    /**
     * scanX/scanY is the cell of the computer's latest shot. anchorX/anchorY is the first hit that
     * started a hunt, and anchorX2/anchorY2 is the second hit, found next to it.
     */
    private int scanX, scanY, anchorX, anchorY, anchorX2, anchorY2;
    /**
     * huntMode turns on at the computer's first hit. huntPhase then picks which hunt method fires
     * the next enemy shot; newStage resets both.
     */
    public static boolean huntMode = false;
    public static byte huntPhase = 0;
    /**
     * Exit flag of the shot-search loops, which draw or step cells until one that is not yet shot
     * has been fired at.
     */
    private boolean searchDone = false;
    /**
     * direction is the random step that found the second hit in huntAdjacent. lastDirection is the
     * direction huntLine and huntContinue are now following, and huntLine turns it when the way is
     * blocked.
     */
    private byte direction, lastDirection;
    /**
     * Unit sprites that loadAssets loads in steps 1 to 3. Each group is loaded only while its
     * first image is null, so a second game reuses them.
     */
    public static Image playerTank41, playerTank42H, playerTank42V, playerTank43H, playerTank43V, playerTank44;
    public static Image enemyTank51, enemyTank52H, enemyTank52V, enemyTank53H, enemyTank53V, enemyTank54;
    public static Image playerTank51, playerTank52H, playerTank52V, playerTank53H, playerTank53V, playerTank54;
    public static Image hitGround;
    private Image selectorImage, selectorNImage, selectorYImage, selectorAImage, selectorBImage;
    /**
     * Image drawn in the fire strip. The player and enemy sequences point it at playerFireImage or
     * enemyFireImage.
     */
    private static Image fireFrame;
    public static Image fireImage, bombImage, brushImage;
    private static Image playerFireImage, enemyFireImage;
    /**
     * Three crater images, filled at load step 7.
     */
    public static Image[] craters;
    private Image groundImage, // 地面图片
            backgroundTop, // 上部背景图片
            backgroundBottom; // 下部背景图片
    private Image matrixImage;
    private Image helpImage;
    private Image unitImage1, unitImage2, unitImage3, unitImage4;
    private Image leftArrowImage, rightArrowImage;
    private Image pconImage, pointImage, point2Image;
    private Image planeImage, talkImage, ren01Image, ren02Image;
    private Image numImage, batterImage;
    private Image mapImage; // 地图图片
    private Image gameAccImage, gameFailedImage;
    /**
     * Current step of the game screen, using the STATE_ constants.
     */
    private short state; // 游戏状态机
    /**
     * Whether the grid overlay image is drawn over both boards. Key 7 toggles it during battle and
     * targeting.
     */
    public static boolean matrixVisible;
    /**
     * playerTurn selects who shoots. fireVisible draws fireFrame in the band from y 100 to 160.
     * hitPending is set by a shot that hit, so endTurn keeps the same side shooting. fireRequested
     * starts the player's fire sequence.
     */
    private boolean playerTurn, fireVisible, hitPending, fireRequested;
    /**
     * Whether the title menu's item 1 (continue) can be chosen. It turns on when a game starts and
     * off after a defeat or the closing intro.
     */
    private boolean continueEnabled = false; // 继续游戏是否可用
    private CovertMIDlet midlet = null;
    private Font font;
    private byte screen = 0;
    /**
     * Start time of the current frame in run, then reused to hold the frame's duration.
     */
    private long frameTime;
    /**
     * volatile so that run sees stopThread's null promptly. run loops only while this still refers
     * to the running thread.
     */
    private volatile Thread thread;
    /**
     * keys holds the bits of keys held down; keyPressed sets them and keyReleased clears them.
     * pressedKeys is a copy taken at each press that consumeKey uses up bit by bit and that paint
     * zeroes after each frame.
     */
    private int keys = 0; // 按住的键
    private int pressedKeys = 0; // 本帧按下的键
    private Image logoImage = null;
    /**
     * Frames shown on the logo screen, from 0 to 40.
     */
    private byte logoFrame = 0;
    private Image titleImage = null;
    /**
     * On the press-any-key screen, keyPending is set by the first key press. countdown then runs
     * 16 frames before the title, and blinkPhase alternates with the frame so the prompt blinks
     * meanwhile.
     */
    private boolean keyPending = false;
    private byte blinkPhase = 0;
    private byte countdown = 16;
    /**
     * Index into GameUtil.menuLabels on the title screen. In keyPressed, 0 starts a game, 1
     * continues, 2 opens sound, 3 help, 4 about and 5 quits.
     */
    private byte menuIndex = 0;
    /**
     * Sound setting saved on entering the sound screen, so that CANCEL can put it back after left
     * and right have changed it.
     */
    private boolean savedSound; // 保存是否有声音的选项
    /**
     * Load step, advanced once per paint of the loading screen, which picks the group of assets
     * loadAssets handles.
     */
    private byte loadStep = 0; // 载入进度
    /**
     * Set by load step 12. The next loading-screen paint then starts the game instead of loading
     * more.
     */
    private boolean loadPending = false;
    /**
     * Six ranking slots. Only the first five are drawn, saved and loaded; name entry writes a new
     * name into the sixth before saveRanks sorts all six.
     */
    private String[] rankNames = {"AAA", "AAA", "AAA", "AAA", "AAA", "AAA"};
    private int[] rankScores = {1000, 800, 600, 400, 200, 100};
    /**
     * Name being entered, three characters long. nameCursor is the slot written next (0 to 2).
     * letterIndex is the highlighted cell of the 28-cell grid: 0 to 25 are A to Z, 26 is '_' and
     * 27 steps back.
     */
    private char[] nameChars;
    private byte nameCursor;
    private byte letterIndex;
    private Form helpForm = null;
    private Form aboutForm = null;
    /**
     * Intro page state. introStep is the page number. introReveal counts frames of text reveal,
     * and introLength is the page's line count used to decide when the reveal is done.
     * introX/introY place the text image.
     */
    private byte introStep;
    private Image introImage = null;
    private boolean introTextDone = false;
    private boolean introPanelOn = false;
    private int introX, introY, introReveal, introLength;
    /**
     * Map marker positions in pixels, indexed by stage 1 to 5; slot 0 is a placeholder pair so
     * that the stage number can be used as the index.
     */
    private int[][] stagePositions = {new int[2], {71, 146}, {61, 114}, {90, 105}, {121, 98}, {145, 56}};
    /**
     * Y coordinate of the highlight on two-option panels, either 119 (first option) or 133 (second
     * option), 14 pixels apart like the bar's height. The mode panel, the select panel and the
     * sound screen share it; the sound screen also uses it to place its box at x menuY - 31.
     */
    private int menuY = 119;
    /**
     * Footprint of the unit being placed. shapeWidth and shapeHeight are in cells, and extraCols
     * and extraRows are each one less, used to keep the whole shape on the board. shapeType is the
     * typeCounts index of the shape.
     */
    private int extraCols, extraRows, shapeWidth, shapeHeight;
    private short shapeType;
    /**
     * Whether every cell under the unit being placed is free, recomputed each frame. A drop is
     * accepted only while it is true.
     */
    private boolean canPlace = true;
    private Image shipPreview;
    /**
     * typeCounts index of the unit type shown in the selection box, from 0 to 3.
     */
    private int selectedType = 0;
    private byte placingShape;
    private Image[] typeIcons = new Image[4];
    private Image[] panelImages = new Image[5];
    private byte fireBand = 0;
    /**
     * shaking runs shakeScreen's four-step offset cycle, and shakeStep is its position within that
     * cycle.
     */
    private boolean shaking; // 震屏
    private byte shakeStep = 0;
    /**
     * Current ring of the airstrike, in cells from the target. It grows by one on each strike
     * frame and returns to 0 after the ninth ring.
     */
    private byte blastRadius = 0; // 打击范围（半径格子数）
    /**
     * Airstrike plane sprite, which moves left 15 px per frame from x 176 while planeFlying is
     * set.
     */
    private boolean planeFlying = false;
    private byte bombBannerY = 0, reportBannerY = 0;
    private int planeX, planeY;
    private Image panelImage;
    /**
     * MIDI player created once at load step 10, or null if creation failed. startMusic checks for
     * null.
     */
    private Player music = null;

    /**
     * Prepares fixed values and empty arrays, then shows the logo screen. The board Cells, fleets
     * and stage images are built later, by newGame once loading finishes.
     */
    public GameCanvas(CovertMIDlet midlet) {
        setFullScreenMode(true);
        this.midlet = midlet;
        setFullScreenMode(true);
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // setScreen also calls clearKeys, so any key state from before the canvas was shown is
        // dropped.
        setScreen(SCREEN_LOGO);
        GameUtil.soundOn = true;
        GameUtil.animFrame = 0;
        // Overwrites the first five default ranking slots when a saved ranking exists; the sixth
        // slot keeps its default.
        loadRanks();
        gridWidth = 24;
        gridHeight = 10;
        mapWidth = 10;
        mapHeight = 10;
        // Only the arrays are created here. Their Cells come from newStage() and
        // resetOwnBoard(), so neither board may be read before newGame() has run.
        targetGrid = new Cell[mapWidth][mapHeight];
        ownGrid = new Cell[mapWidth][mapHeight];
        ships = new Ship[10];
        planes = new Plane[10];
        shipCount = 0;
        planeCount = 0;
        cursorX = 5;
        cursorY = 5;
        scrollX = 0;
        scrollY = 0;
        targetBoardX = 8;
        // The minus binds tighter than the shift, so this is 8 + ((24 - 10) << 4) = 8 + 224 = 232.
        // That is why a scrollX of 224 brings the own board to screen x 8.
        ownBoardX = 8 + (gridWidth - mapWidth << 4);
        ownBoardY = 24;
        targetBoardY = 24;
        tick = 0;
        bombingStep = 0;
        reportStep = 0;
        turnCount = 0;
        bombsLeft = 1;
        bombingBanner = false;
        reportBanner = false;
        bombingBannerDone = false;
        reportBannerDone = false;
        targetingPending = false;
        placingShip = false;
        placeConfirm = false;
        craters = new Image[3];
        matrixVisible = true;
        playerTurn = true;
        fireVisible = false;
        hitPending = false;
        fireRequested = false;
    }

    /**
     * Switches screens and prepares what the new screen needs on its first paint: the title image
     * loaded on demand, or a blank three-character name. Keys are cleared last, so the press that
     * caused the switch is not read again by the new screen.
     */
    private void setScreen(byte screen) {
        this.screen = screen;

        switch (this.screen) {
            case SCREEN_TITLE:
                if (titleImage == null)
                    titleImage = GameUtil.loadImage("/title.png");
                break;
            case SCREEN_NAME_ENTRY:
                nameChars = new char[]{'_', '_', '_'};
                nameCursor = 0;
                letterIndex = 0;
                break;
            default:
                break;
        }

        clearKeys();
    }

    /**
     * Advances and draws one frame of the current screen, so game speed is tied to the repaint
     * rate set by run. Any exception thrown while a frame is handled is dropped, and that frame
     * ends early. The finally block zeroes pressedKeys, so a press counts as new for one frame
     * only, while held keys stay in keys.
     */
    public final void paint(Graphics g) {
        try {
            g.setFont(font);
            // All drawing assumes a 176x208 area; the clip is reset here because screens below
            // narrow it.
            g.setClip(0, 0, 176, 208);

            switch (screen) {
                // Each frame loads one group through loadAssets and grows the bar by 10 px, capped
                // at 100 px. Step 12 sets loadPending, so on the frame after that, with loadStep
                // at 13, this branch builds the game and switches to the game screen instead.
                case SCREEN_LOADING:
                    if (loadPending) {
                        loadStep = 0;
                        newGame();
                        continueEnabled = true;
                        setScreen(SCREEN_GAME);
                        break;
                    }
                    loadAssets();
                    loadStep++;

                    g.setColor(0);
                    g.fillRect(0, 0, 176, 208);
                    g.setColor(0xffffff);
                    g.drawString(GameUtil.text(18), 88, 60, Graphics.HCENTER | Graphics.TOP);
                    g.fillRect(38, 100, (loadStep > 10 ? 10 : loadStep) * 10, 5);
                    break;

                case SCREEN_LOGO:
                    // Forty frames of logo, after which the press-key screen starts with its
                    // countdown reset to 16 and blinking off.
                    if (logoFrame == 40) {
                        if (logoImage != null) {
                            logoImage = null;
                            System.gc();
                        }

                        logoFrame = 0;
                        countdown = 16;
                        blinkPhase = 0;
                        keyPending = false;

                        setScreen(SCREEN_PRESS_KEY);
                        clearKeys();
                        break;
                    }

                    // The logo is loaded on frames 0 and 20 and set to null right after it is
                    // drawn, so the screen is redrawn only on those two frames.
                    switch (logoFrame) {
                        case 0:
                            logoImage = GameUtil.loadImage("/logo_0.png");
                            break;
                        case 20:
                            logoImage = GameUtil.loadImage("/logo_1.png");
                            break;
                        default:
                            break;
                    }

                    if (logoImage != null) {
                        g.setColor(0xffffff);
                        g.fillRect(0, 0, 176, 208);
                        g.drawImage(logoImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
                        logoImage = null;
                    }

                    logoFrame++;
                    break;

                case SCREEN_TITLE:
                    // 绘制标题画面
                    g.setColor(0);
                    g.fillRect(0, 0, 176, 208);
                    g.drawImage(titleImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);

                    g.setColor(0x404040);
                    g.fillRect(0, 176, 176, 19);

                    g.setColor(0xffff00);
                    // Item 1 is greyed out while continue is unavailable; keyPressed also skips it
                    // when moving through the menu.
                    if (!continueEnabled && menuIndex == 1)
                        g.setColor(0x939393);

                    g.drawString(GameUtil.text(GameUtil.menuLabels[menuIndex]), 88, 177, Graphics.HCENTER | Graphics.TOP);
                    break;

                case SCREEN_GAME:
                    // Called every frame. startMusic starts the player only when it is not already
                    // playing.
                    if (GameUtil.soundOn)
                        startMusic();

                    // Soft left leaves the game for the title with item 1 (continue) preselected;
                    // soft right opens the pause screen. Game state is left as it is, so
                    // continuing resumes the same frame.
                    if (consumeKey(BIT_SOFT_LEFT)) {
                        setScreen(SCREEN_TITLE);
                        menuIndex = 1;
                        break;
                    }
                    if (consumeKey(BIT_SOFT_RIGHT)) {
                        setScreen(SCREEN_PAUSE);
                        break;
                    }

                    switch (state) {
                        case STATE_INTRO:
                            // The && binds before the ||, so the current page keeps running unless
                            // fire or 5 is pressed and the text is fully shown. A press made while
                            // text is still revealing is consumed and ignored: the first
                            // consumeKey call clears the press bit before !introTextDone decides.
                            if (!consumeKey(BIT_FIRE) && !consumeKey(BIT_NUM5) || !introTextDone) {
                                // Each stage has its own page list. Pages with text load their
                                // image only while introImage is null, and advancing a page nulls
                                // it, so each page loads its image once. The last page of stages 1
                                // to 5 frees the map images and moves to mode selection; stage 6's
                                // last page ends the game.
                                switch (stage) {
                                    case 1:
                                        switch (introStep) {
                                            case 0:
                                                introPanelOn = false;
                                                if (introImage == null)
                                                    introImage = GameUtil.loadImage("/intro011.png");
                                                introX = 10;
                                                introY = 70;
                                                introLength = 5;
                                                break;
                                            case 1:
                                                if (introImage == null)
                                                    introImage = GameUtil.loadImage("/intro012.png");
                                                introX = 10;
                                                introY = 56;
                                                introLength = 7;
                                                break;
                                            case 2:
                                                if (introImage == null)
                                                    introImage = GameUtil.loadImage("/intro013.png");
                                                introX = 10;
                                                introY = 98;
                                                introLength = 2;
                                                break;
                                            case 3:
                                                introPanelOn = true;
                                                break;
                                            case 4:
                                                introPanelOn = false;
                                                mapImage = null;
                                                pointImage = null;
                                                point2Image = null;
                                                state = STATE_MODE_SELECT;
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case 2:
                                        switch (introStep) {
                                            case 0:
                                                introPanelOn = true;
                                                break;
                                            case 1:
                                                introPanelOn = false;
                                                mapImage = null;
                                                pointImage = null;
                                                point2Image = null;
                                                state = STATE_MODE_SELECT;
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case 3:
                                        switch (introStep) {
                                            case 0:
                                                introPanelOn = true;
                                                break;
                                            case 1:
                                                introPanelOn = false;
                                                mapImage = null;
                                                pointImage = null;
                                                point2Image = null;
                                                state = STATE_MODE_SELECT;
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case 4:
                                        switch (introStep) {
                                            case 0:
                                                introPanelOn = true;
                                                break;
                                            case 1:
                                                introPanelOn = false;
                                                mapImage = null;
                                                pointImage = null;
                                                point2Image = null;
                                                state = STATE_MODE_SELECT;
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case 5:
                                        switch (introStep) {
                                            case 0:
                                                introPanelOn = true;
                                                if (introImage == null)
                                                    introImage = GameUtil.loadImage("/intro031.png");
                                                setIntroTop();
                                                break;
                                            case 1:
                                                if (introImage == null)
                                                    introImage = GameUtil.loadImage("/intro032.png");
                                                setIntroBottom();
                                                break;
                                            case 2:
                                                if (introImage == null)
                                                    introImage = GameUtil.loadImage("/intro033.png");
                                                setIntroTop();
                                                break;
                                            case 3:
                                                if (introImage == null)
                                                    introImage = GameUtil.loadImage("/intro034.png");
                                                setIntroTop();
                                                break;
                                            case 4:
                                                if (introImage == null)
                                                    introImage = GameUtil.loadImage("/intro035.png");
                                                setIntroBottom();
                                                break;
                                            case 5:
                                                if (introImage == null)
                                                    introImage = GameUtil.loadImage("/intro036.png");
                                                setIntroBottom();
                                                break;
                                            case 6:
                                                introPanelOn = false;
                                                mapImage = null;
                                                pointImage = null;
                                                point2Image = null;
                                                state = STATE_MODE_SELECT;
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case 6:
                                        switch (introStep) {
                                            case 0:
                                                introPanelOn = false;
                                                if (introImage == null)
                                                    introImage = GameUtil.loadImage("/intro041.png");
                                                introX = 10;
                                                introY = 70;
                                                introLength = 6;
                                                break;
                                            case 1:
                                                if (introImage == null)
                                                    introImage = GameUtil.loadImage("/intro042.png");
                                                introX = 10;
                                                introY = 98;
                                                introLength = 1;
                                                break;
                                            case 2:
                                                // After the closing pages the stage counter restarts
                                                // and continue is disabled, so only a new game can
                                                // follow.
                                                stage = 1;
                                                setScreen(SCREEN_LOGO);
                                                menuIndex = 0;
                                                continueEnabled = false;
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                // 翻到下一页
                                introImage = null;
                                // Starts the next page's reveal from nothing. introReveal becomes
                                // 0 on the next frame's increment, and the page code then sets
                                // position and length again.
                                introReveal = -1;
                                introLength = 0;
                                introX = 0;
                                introY = -10;
                                introTextDone = false;
                                introStep++;
                                clearKeys();
                            }

                            g.setColor(0);
                            g.fillRect(0, 0, 176, 208);
                            g.setColor(0xffffff);

                            // Map pages show the stage map with a blinking marker at the current
                            // stage. Stage 5 shows two portrait boxes at the top and bottom (y 0
                            // and 170) instead of a stage title; their text lines come from
                            // setIntroTop and setIntroBottom.
                            if (introPanelOn) {
                                g.setClip(0, 0, 176, 208);
                                g.drawImage(mapImage, 0, 38, 0);

                                if (stage == 5) {
                                    g.drawImage(talkImage, 0, 0, 0);
                                    g.drawImage(ren01Image, 3, 3, 0);
                                    g.drawImage(talkImage, 0, 170, 0);
                                    g.drawImage(ren02Image, 3, 173, 0);
                                } else {
                                    g.drawString("STAGE " + stage, 88, 20, Graphics.HCENTER | Graphics.TOP);
                                }

                                switch (stage) {
                                    case 1:
                                        if (introStep == 3) {
                                            if (GameUtil.animFrame % 2 == 0)
                                                g.drawImage(pointImage, stagePositions[stage][0], stagePositions[stage][1], Graphics.HCENTER | Graphics.VCENTER);
                                        }
                                        break;
                                    default:
                                        // Earlier stages get the steady marker, and the current
                                        // one blinks because animFrame cycles 0 to 3 and even
                                        // frames draw it. For example, at stage 3, steady markers
                                        // go at stagePositions[1] and [2].
                                        for (byte i = 1; i < stage; i++) {
                                            g.drawImage(point2Image, stagePositions[i][0], stagePositions[i][1], Graphics.HCENTER | Graphics.VCENTER);
                                        }

                                        if (GameUtil.animFrame % 2 == 0)
                                            g.drawImage(pointImage, stagePositions[stage][0], stagePositions[stage][1], Graphics.HCENTER | Graphics.VCENTER);
                                        break;
                                }
                            }

                            g.setColor(0xffffff);
                            // Text counts as shown once introReveal exceeds twice the line count.
                            // For example, introLength 5 finishes when introReveal reaches 11, and
                            // the blinking prompt is then drawn at y introY + 5 * 14 - 2, which
                            // for introY 70 is 138.
                            if (++introReveal > introLength << 1 && introStep < 7) {
                                introTextDone = true;
                                if (GameUtil.animFrame % 2 == 0)
                                    g.drawImage(pconImage, 166, introY + introLength * 14 - 2, 0);
                            }

                            // 文字逐行显示
                            g.setClip(0, introY, 176, introReveal << 3);
                            g.drawImage(introImage, introX, introY, Graphics.TOP | Graphics.LEFT);
                            break;

                        case STATE_MODE_SELECT:
                            // Shows the own board side while choosing between automatic and manual
                            // placement.
                            scrollX = 224;
                            drawBackground(g);
                            drawForeground(g);
                            drawModePanel(g);
                            break;

                        case STATE_PLACING:
                            scrollX = 224;
                            drawBackground(g);

                            if (placingShip) {
                                // 旋转单位
                                if (consumeKey(BIT_NUM7)) {
                                    if (placingShape == SHAPE_H2) {
                                        placingShape = SHAPE_V2;
                                    } else if (placingShape == SHAPE_V2) {
                                        placingShape = SHAPE_H2;
                                    } else if (placingShape == SHAPE_H3) {
                                        placingShape = SHAPE_V3;
                                    } else if (placingShape == SHAPE_V3) {
                                        placingShape = SHAPE_H3;
                                    }
                                    clearKeys();
                                }

                                // Maps the shape to its typeCounts index and its size in cells.
                                // For example, SHAPE_V3 gives index 1, one column and three rows,
                                // with extraRows 2.
                                switch (placingShape) {
                                    case SHAPE_SINGLE:
                                        shapeType = 3;
                                        extraRows = 0;
                                        extraCols = 0;
                                        shapeHeight = 1;
                                        shapeWidth = 1;
                                        break;
                                    case SHAPE_H2:
                                        shapeType = 2;
                                        extraCols = 1;
                                        shapeWidth = 2;
                                        extraRows = 0;
                                        shapeHeight = 1;
                                        break;
                                    case SHAPE_V2:
                                        shapeType = 2;
                                        extraRows = 1;
                                        shapeHeight = 2;
                                        extraCols = 0;
                                        shapeWidth = 1;
                                        break;
                                    case SHAPE_H3:
                                        shapeType = 1;
                                        extraCols = 2;
                                        shapeWidth = 3;
                                        extraRows = 0;
                                        shapeHeight = 1;
                                        break;
                                    case SHAPE_V3:
                                        shapeType = 1;
                                        extraRows = 2;
                                        shapeHeight = 3;
                                        extraCols = 0;
                                        shapeWidth = 1;
                                        break;
                                    case SHAPE_SQUARE:
                                        shapeType = 0;
                                        extraRows = 1;
                                        extraCols = 1;
                                        shapeHeight = 2;
                                        shapeWidth = 2;
                                        break;
                                    default:
                                        break;
                                }

                                // 检查光标位置
                                if (cursorY > mapHeight - extraRows - 1)
                                    cursorY = (short) (mapHeight - extraRows - 1);

                                if (cursorX > mapWidth - extraCols - 1)
                                    cursorX = (short) (mapWidth - extraCols - 1);

                                // A drop takes five frames. Frame 1 creates the Plane at the
                                // cursor and uses up one unit of its type. Frame 5 either moves to
                                // the confirm panel once all ten are placed, or goes back to type
                                // selection. While placeConfirm is set the cursor ignores keys.
                                if (placeConfirm) {
                                    tick++;

                                    switch (tick) {
                                        case 1:
                                            planes[planeCount] = new Plane(placingShape, cursorX, cursorY);
                                            typeCounts[shapeType]--;
                                            planeCount++;
                                            break;
                                        case 5:
                                            if (planeCount == 10) {
                                                state = STATE_PLACE_CONFIRM;
                                            } else {
                                                placingShip = false;
                                                placeConfirm = false;

                                                // 跳过已用完的种类
                                                if (typeCounts[selectedType] == 0)
                                                    selectedType = (selectedType + 1) % 4;

                                                if (typeCounts[selectedType] == 0)
                                                    selectedType = (selectedType + 1) % 4;

                                                if (typeCounts[selectedType] == 0)
                                                    selectedType = (selectedType + 1) % 4;
                                            }

                                            tick = 0;
                                            break;
                                        default:
                                            break;
                                    }
                                } else {
                                    // 根据按键移动光标
                                    if (consumeKey(BIT_UP)) {
                                        if (cursorY > 0)
                                            cursorY--;
                                    } else if (consumeKey(BIT_DOWN) && cursorY < mapHeight - extraRows - 1) {
                                        cursorY++;
                                    }

                                    if (consumeKey(BIT_LEFT)) {
                                        if (cursorX > 0)
                                            cursorX--;
                                    } else if (consumeKey(BIT_RIGHT) && cursorX < mapWidth - extraCols - 1) {
                                        cursorX++;
                                    }

                                    // 检查确认按键
                                    if (consumeKey(BIT_FIRE) || consumeKey(BIT_NUM5)) {
                                        if (canPlace) {
                                            placeConfirm = true;
                                        }
                                        clearKeys();
                                    }

                                    // Key 1 opens the confirm panel before all units are placed,
                                    // where the first option restarts placement and the second
                                    // returns to it.
                                    if (consumeKey(BIT_NUM1)) {
                                        state = STATE_PLACE_CONFIRM;
                                        clearKeys();
                                    }
                                }

                                // 检查区域可用状态
                                switch (placingShape) {
                                    case SHAPE_SINGLE:
                                        canPlace = ownGrid[cursorX][cursorY].free;
                                        break;
                                    case SHAPE_H2:
                                        canPlace = ownGrid[cursorX][cursorY].free && ownGrid[cursorX + 1][cursorY].free;
                                        break;
                                    case SHAPE_V2:
                                        canPlace = ownGrid[cursorX][cursorY].free && ownGrid[cursorX][cursorY + 1].free;
                                        break;
                                    case SHAPE_H3:
                                        canPlace = ownGrid[cursorX][cursorY].free && ownGrid[cursorX + 1][cursorY].free
                                                && ownGrid[cursorX + 2][cursorY].free;
                                        break;
                                    case SHAPE_V3:
                                        canPlace = ownGrid[cursorX][cursorY].free && ownGrid[cursorX][cursorY + 1].free
                                                && ownGrid[cursorX][cursorY + 2].free;
                                        break;
                                    case SHAPE_SQUARE:
                                        canPlace = ownGrid[cursorX][cursorY].free && ownGrid[cursorX + 1][cursorY].free
                                                && ownGrid[cursorX][cursorY + 1].free && ownGrid[cursorX + 1][cursorY + 1].free;
                                        break;
                                    default:
                                        break;
                                }

                                // 绘制指针
                                g.setClip((cursorX << 4) + ownBoardX - scrollX, (cursorY << 4) + targetBoardY, 16 * shapeWidth, 16 * shapeHeight);
                                g.drawImage(canPlace ? selectorYImage : selectorNImage, (cursorX << 4) + ownBoardX - scrollX - GameUtil.animFrame, (cursorY << 4) + targetBoardY, 0);

                                g.setClip(0, 0, 176, 208);
                                // Help bar and the placement panel are drawn only while a unit is
                                // being moved.
                                g.drawImage(helpImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                                g.drawImage(panelImages[2], 88, 2, Graphics.HCENTER | Graphics.TOP);
                            }

                            drawOwnBoard(g);

                            // Type selection. Keys are cleared every frame here, so each press
                            // moves the choice by one even when held. Confirm opens placement at
                            // cell (4, 4) only when units of that type remain.
                            if (!placingShip) {
                                // 根据按键更新选中单位类型
                                if (consumeKey(BIT_LEFT)) {
                                    if (selectedType > 0)
                                        selectedType--;
                                } else if (consumeKey(BIT_RIGHT) && selectedType < 3) {
                                    selectedType++;
                                }

                                if ((consumeKey(BIT_FIRE) || consumeKey(BIT_NUM5)) && typeCounts[selectedType] > 0) {
                                    cursorY = 4;
                                    cursorX = 4;
                                    placingShip = true;
                                }

                                clearKeys();

                                // Runs every frame, so a unit always starts horizontal when
                                // placement opens; rotation applies only while placing.
                                switch (selectedType) {
                                    case 0:
                                        shipPreview = unitImage4;
                                        placingShape = SHAPE_SQUARE;
                                        break;
                                    case 1:
                                        shipPreview = unitImage3;
                                        placingShape = SHAPE_H3;
                                        break;
                                    case 2:
                                        shipPreview = unitImage2;
                                        placingShape = SHAPE_H2;
                                        break;
                                    case 3:
                                        shipPreview = unitImage1;
                                        placingShape = SHAPE_SINGLE;
                                        break;
                                    default:
                                        break;
                                }

                                // 绘制选择对话框
                                g.setColor(0);
                                g.fillRect(0, 40, 176, 60);
                                g.drawImage(shipPreview, 20, 45, 0);
                                g.setColor(0xffffff);
                                g.drawImage(typeIcons[selectedType], 90, 45, Graphics.TOP | Graphics.LEFT);
                                g.drawImage(panelImages[0], 90, 62, Graphics.TOP | Graphics.LEFT);
                                // 4 - selectedType is the cell count of the type: 4 for the
                                // square, 3, 2, then 1 for the single cell. The number below it is
                                // how many units of that type remain.
                                g.drawString("" + (4 - selectedType), 120, 62, Graphics.HCENTER | Graphics.TOP);
                                g.drawString("" + typeCounts[selectedType], 145, 79, Graphics.HCENTER | Graphics.TOP);

                                if (selectedType > 0)
                                    g.drawImage(leftArrowImage, 10, 70, Graphics.HCENTER | Graphics.VCENTER);

                                if (selectedType < 3)
                                    g.drawImage(rightArrowImage, 166, 70, Graphics.HCENTER | Graphics.VCENTER);
                            }

                            drawForeground(g);
                            break;

                        case STATE_AUTO_PLACED:
                            scrollX = 224;
                            drawBackground(g);
                            drawOwnBoard(g);
                            drawForeground(g);

                            // Units were placed at random. Key 7 clears the board and places a new
                            // random set; fire or 5 accepts the layout and starts the battle with
                            // the target board in view.
                            if (!consumeKey(BIT_FIRE) && !consumeKey(BIT_NUM5)) {
                                // 重新随机摆放
                                if (consumeKey(BIT_NUM7)) {
                                    resetOwnBoard();
                                    placeEnemyFleet();
                                    clearKeys();
                                }

                                g.drawImage(helpImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                                g.drawImage(panelImages[0], 88, 2, Graphics.HCENTER | Graphics.TOP);
                                break;
                            }

                            panelImages[0] = null;
                            // Stage 1 shows a hint panel before the first shot; later stages go
                            // straight to battle.
                            state = stage == 1 ? STATE_BATTLE_HINT : STATE_BATTLE;
                            scrollX = 0;
                            cursorY = 5;
                            cursorX = 5;
                            clearKeys();
                            break;

                        case STATE_PLACE_CONFIRM:
                            drawSelectPanel(g);
                            break;

                        case STATE_BATTLE:
                            // An airstrike begins at the start of a player turn once the enemy has
                            // handed the turn back four times, on stages 1 to 3. With one bomb per
                            // stage it happens at most once per stage.
                            if (turnCount > 3 && playerTurn && bombsLeft > 0 && stage < 4) {
                                state = STATE_AIRSTRIKE;
                                bombsLeft--;
                            }

                            if (playerTurn) {
                                // Player shot sequence: frame 1 shows the fire strip, frame 7
                                // hides it, frame 12 resolves the shot and frame 22 hands over or
                                // keeps the turn. Movement is ignored meanwhile because this
                                // branch skips the cursor code.
                                if (fireRequested) {
                                    tick++;
                                    switch (tick) {
                                        case 1:
                                            fireFrame = playerFireImage;
                                            fireVisible = true;
                                            fireBand = 0;
                                            break;
                                        case 7:
                                            fireVisible = false;
                                            break;
                                        case 12:
                                            fireAtTarget();
                                            break;
                                        case 22:
                                            endTurn();
                                            tick = 0;
                                            fireRequested = false;
                                            hitFlash = false;
                                            break;
                                        default:
                                            break;
                                    }
                                } else {
                                    // Rows stop at gridHeight - 1 and columns at mapWidth - 1,
                                    // both 9, so the cursor stays on the target board.
                                    if (consumeKey(BIT_UP)) {
                                        if (cursorY > 0)
                                            cursorY--;
                                    } else if (consumeKey(BIT_DOWN) && cursorY < gridHeight - 1) {
                                        cursorY++;
                                    }

                                    if (consumeKey(BIT_LEFT)) {
                                        if (cursorX > 0)
                                            cursorX--;
                                    } else if (consumeKey(BIT_RIGHT) && cursorX < mapWidth - 1) {
                                        cursorX++;
                                    }

                                    // Firing is accepted only on a cell not yet shot, so every
                                    // shot marks a new cell.
                                    if (consumeKey(BIT_FIRE) || consumeKey(BIT_NUM5)) {
                                        if (!targetGrid[cursorX][cursorY].shot) {
                                            fireRequested = true;
                                        }
                                        clearKeys();
                                    }

                                    if (consumeKey(BIT_NUM7)) {
                                        matrixVisible = !matrixVisible;
                                        clearKeys();
                                    }

                                    // 让光标保持在画面内
                                    if (playerTurn) {
                                        if (cursorX - (scrollX >> 4) < 0) {
                                            scrollX = cursorX << 4;
                                        } else if (cursorX - (scrollX >> 4) >= 10) {
                                            scrollX = cursorX - 10 + 1 << 4;
                                        }
                                    }
                                }
                            } else {
                                // Enemy shot sequence: frame 3 shows the enemy fire strip, frame 9
                                // hides it, frame 14 fires, and frame 24 ends the turn. endTurn
                                // keeps the enemy shooting after a hit, so the sequence repeats.
                                tick++;
                                switch (tick) {
                                    case 3:
                                        fireFrame = enemyFireImage;
                                        fireVisible = true;
                                        fireBand = 0;
                                        break;
                                    case 9:
                                        fireVisible = false;
                                        break;
                                    case 14:
                                        // While hunting, huntPhase picks the method. The break
                                        // leaves the tick switch, so a random shot is never fired
                                        // in the same frame as a hunt shot.
                                        if (huntMode) {
                                            switch (huntPhase) {
                                                case MODE_HUNT_ADJACENT:
                                                    huntAdjacent();
                                                    break;
                                                case MODE_HUNT_LINE:
                                                    huntLine();
                                                    break;
                                                case MODE_HUNT_CONTINUE:
                                                    huntContinue();
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        }
                                        if (!huntMode) {
                                            randomEnemyShot();
                                        }
                                        break;
                                    case 24:
                                        endTurn();
                                        tick = 0;
                                        hitFlash = false;
                                        break;
                                    default:
                                        break;
                                }
                            }

                            // Runs before drawing so that this frame's scrollY offset shakes both
                            // boards.
                            shakeScreen();

                            // 绘制背景
                            drawBackground(g);
                            drawTargetBoard(g);
                            drawOwnBoard(g);
                            drawForeground(g);

                            if (playerTurn) {
                                g.drawImage(selectorImage, (cursorX << 4) + targetBoardX - scrollX - 1, (cursorY << 4) + targetBoardY - 1, 0);

                                // The animated ring appears only over cells that can still be
                                // fired at. The 23x23 clip shows one 23-pixel band of the image,
                                // moved down by animFrame bands each frame.
                                if (!targetGrid[cursorX][cursorY].shot) {
                                    g.setClip((cursorX << 4) + targetBoardX - scrollX - 3, (cursorY << 4) + targetBoardY - 3, 23, 23);
                                    g.drawImage(selectorAImage, (cursorX << 4) + targetBoardX - scrollX - 3, (cursorY << 4) + targetBoardY - 3 - GameUtil.animFrame * 23, 0);
                                }
                            }

                            // Drawn after the boards and foreground so shot marks stay on top.
                            drawShots(g);

                            if (fireVisible) {
                                g.setClip(0, 100, 176, 60);
                                g.drawImage(fireFrame, 0, 100, 0);
                                fireBand++;
                            }

                            // Shows the hit streak from the second hit on. Its y rises one pixel
                            // per tick above the shot cell. On the enemy turn scrollX is 224, so
                            // (scanX << 4) + targetBoardX is the same screen x as the own board's
                            // column scanX.
                            if (hitFlash && hitCount > 1) {
                                int originX, originY;

                                if (playerTurn) {
                                    originX = (cursorX << 4) + targetBoardX - scrollX;
                                    originY = (cursorY << 4) + targetBoardY - tick + 8;
                                } else {
                                    originX = (scanX << 4) + targetBoardX;
                                    originY = (scanY << 4) + targetBoardY - tick + 10;
                                }

                                // Keeps the streak number and its label inside the screen, between
                                // x 24 and 140.
                                if (originX > 140) {
                                    originX = 140;
                                }

                                if (originX < 24) {
                                    originX = 24;
                                }

                                g.drawImage(batterImage, originX + 1, originY, Graphics.LEFT | Graphics.VCENTER);
                                // Each 11x14 clip shows one digit, with the image moved 11 pixels
                                // per digit value. For example, hitCount 12 draws 2 in the right
                                // window and, because it is at least 10, 1 in the window 11 pixels
                                // to its left.
                                g.setClip(originX - 12, originY - 7, 11, 14);
                                g.drawImage(numImage, originX - 1 + hitCount % 10 * 11, originY, Graphics.RIGHT | Graphics.VCENTER);
                                if (hitCount >= 10) {
                                    g.setClip(originX - 23, originY - 7, 11, 14);
                                    g.drawImage(numImage, originX - 12 + hitCount / 10 * 11, originY, Graphics.RIGHT | Graphics.VCENTER);
                                }
                            }
                            break;

                        case STATE_AIRSTRIKE:
                            drawBackground(g);
                            drawTargetBoard(g);
                            drawOwnBoard(g);

                            // The bombing timeline runs only while no target is being chosen. At
                            // its frame 65 it sets targetingPending, and then stands still until
                            // fire or 5 picks the centre here, after which the timeline resumes
                            // from that frame.
                            if (!targetingPending) {
                                runBombingSequence();
                            } else {
                                // 根据按键移动目标光标
                                if (consumeKey(BIT_UP)) {
                                    if (cursorY > 0)
                                        cursorY--;
                                } else if (consumeKey(BIT_DOWN) && cursorY < gridHeight - 1) {
                                    cursorY++;
                                }

                                if (consumeKey(BIT_LEFT)) {
                                    if (cursorX > 0)
                                        cursorX--;
                                } else if (consumeKey(BIT_RIGHT) && cursorX < mapWidth - 1) {
                                    cursorX++;
                                }

                                if (consumeKey(BIT_FIRE) || consumeKey(BIT_NUM5)) {
                                    lastX = cursorX;
                                    lastY = cursorY;
                                    targetingPending = false;
                                    clearKeys();
                                }

                                if (consumeKey(BIT_NUM7)) {
                                    matrixVisible = !matrixVisible;
                                    clearKeys();
                                }

                                g.setClip((cursorX << 4) + targetBoardX - scrollX - 3, (cursorY << 4) + targetBoardY - 3, 23, 23);
                                g.drawImage(selectorBImage, (cursorX << 4) + targetBoardX - scrollX - 3, (cursorY << 4) + targetBoardY - 3 - GameUtil.animFrame * 23, 0);
                                g.setClip(0, 0, 176, 208);
                            }

                            drawForeground(g);
                            drawShots(g);

                            // The top banner slides in 6 px a frame for six frames, then 2 px
                            // once, which brings bombBannerY to 38 and puts the 38-pixel-offset
                            // box at y 0. Its text shows from step 7. Once marked done it slides
                            // back 6 px a frame until the offset reaches 0 or below.
                            if (bombingBanner) {
                                if (bombingBannerDone) {
                                    if (bombBannerY <= 0) {
                                        bombBannerY = 0;
                                        bombingBanner = false;
                                        bombingBannerDone = false;
                                    } else {
                                        bombBannerY -= 6;
                                        bombingStep = 0;
                                    }
                                } else {
                                    if (bombingStep < 6) {
                                        bombingStep++;
                                        bombBannerY += 6;
                                    } else if (bombingStep < 7) {
                                        bombingStep++;
                                        bombBannerY += 2;
                                    }
                                }

                                g.drawImage(talkImage, 0, bombBannerY - 38, 0);
                                g.drawImage(ren01Image, 3, bombBannerY - 35, 0);

                                if (bombingStep >= 7)
                                    g.drawString("Bombing request!", 40, 5, Graphics.TOP | Graphics.LEFT);
                            }

                            // The bottom banner uses the same steps from the bottom edge, ending
                            // at y 208 - 38 = 170.
                            if (reportBanner) {
                                if (reportBannerDone) {
                                    if (reportBannerY <= 0) {
                                        reportBannerY = 0;
                                        reportBanner = false;
                                        reportBannerDone = false;
                                    } else {
                                        reportBannerY -= 6;
                                        reportStep = 0;
                                    }
                                } else {
                                    if (reportStep < 6) {
                                        reportStep++;
                                        reportBannerY += 6;
                                    } else if (reportStep < 7) {
                                        reportStep++;
                                        reportBannerY += 2;
                                    }
                                }

                                g.drawImage(talkImage, 0, 208 - reportBannerY, 0);
                                g.drawImage(ren02Image, 3, 208 - reportBannerY + 3, 0);

                                if (reportStep >= 7)
                                    g.drawString("Report on the targets!", 40, 180, Graphics.TOP | Graphics.LEFT);
                            }

                            // The plane crosses from x 176 at 15 px a frame and stops being drawn
                            // once it is past x -60.
                            if (planeFlying) {
                                planeX -= 15;
                                g.drawImage(planeImage, planeX, planeY, 0);
                                if (planeX < -60)
                                    planeFlying = false;
                            }
                            break;

                        case STATE_RESULT:
                            // Shows the defeat or success image for 39 frames. After that, defeat
                            // returns to the title with continue disabled; success builds the next
                            // stage and starts its intro. planeCount 0 marks defeat.
                            if (++tick < 40) {
                                if (planeCount == 0) {
                                    if (gameFailedImage == null)
                                        gameFailedImage = loadImage("/gamefailed.png");

                                    g.drawImage(gameFailedImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
                                    break;
                                }

                                if (gameAccImage == null)
                                    gameAccImage = loadImage("/gameacc.png");

                                g.drawImage(gameAccImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
                                break;
                            }

                            if (planeCount == 0) {
                                setScreen(SCREEN_TITLE);
                                menuIndex = 0;
                                continueEnabled = false;
                                break;
                            }

                            stage++;
                            newStage();
                            state = STATE_INTRO;
                            break;

                        case STATE_BATTLE_HINT:
                            drawBackground(g);
                            drawTargetBoard(g);
                            drawOwnBoard(g);
                            drawForeground(g);

                            // The hint panel is loaded on first need and freed when the player
                            // dismisses it.
                            if (panelImages[0] == null)
                                panelImages[0] = loadImage("/panel011.png");

                            if (consumeKey(BIT_FIRE) || consumeKey(BIT_NUM5)) {
                                panelImages[0] = null;
                                state = STATE_BATTLE;
                                clearKeys();
                            }

                            g.setColor(0);
                            g.fillRect(0, 116, 176, 80);
                            g.drawImage(panelImages[0], 88, 120, Graphics.HCENTER | Graphics.TOP);
                            break;

                        default:
                            break;
                    }
                    break;

                case SCREEN_RECORD:
                    if (consumeKey(BIT_SOFT_LEFT)) {
                        setScreen(SCREEN_TITLE);
                    }

                    g.setColor(0);
                    g.fillRect(0, 0, 176, 208);
                    g.setColor(0xffffff);
                    g.drawString("读取记录，按左软键返回", 10, 10, Graphics.TOP | Graphics.LEFT);
                    break;

                case SCREEN_HELP:
                    // Builds the help form once. The canvas is set back to the title right away,
                    // so when commandAction returns the display here, the title is what paints.
                    if (helpForm == null) {
                        helpForm = new Form(GameUtil.text(2));
                        helpForm.append(GameUtil.text(9));
                        helpForm.addCommand(new Command(GameUtil.text(20), Command.OK, 1));
                        helpForm.setCommandListener(this);
                    }

                    midlet.display.setCurrent(helpForm);
                    setScreen(SCREEN_TITLE);
                    break;

                case SCREEN_SOUND:
                    // Soft left or fire keeps the current sound setting; soft right restores the
                    // one saved when the screen opened. Left and right change GameUtil.soundOn at
                    // once, moving the box between x 88 (menuY 119) and x 102 (menuY 133).
                    if (!consumeKey(BIT_SOFT_LEFT) && !consumeKey(BIT_FIRE)) {
                        // 右软键取消
                        if (consumeKey(BIT_SOFT_RIGHT)) {
                            panelImage = null;
                            GameUtil.soundOn = savedSound;
                            setScreen(SCREEN_TITLE);
                            clearKeys();
                            break;
                        }

                        g.setColor(0);
                        g.fillRect(0, 0, 176, 208);

                        if (consumeKey(BIT_LEFT) && menuY == 133) {
                            GameUtil.soundOn = true;
                            menuY = 119;
                            clearKeys();
                        }

                        if (consumeKey(BIT_RIGHT) && menuY == 119) {
                            GameUtil.soundOn = false;
                            menuY = 133;
                            clearKeys();
                        }

                        g.setColor(0x15341C);
                        g.fillRect(0, 74, 176, 60);
                        g.setColor(0x56665E);
                        g.fillRect(menuY - 31, 97, 15, 14);
                        g.setColor(0xffffff);
                        g.drawRect(menuY - 31, 97, 15, 14);
                        if (panelImage == null)
                            panelImage = loadImage("/panel010.png");

                        g.drawImage(panelImage, 85, 79, Graphics.HCENTER | Graphics.TOP);

                        // 绘制软键标签
                        g.setColor(0);
                        g.fillRect(0, 192, 176, 16);
                        g.setColor(0xffffff);
                        g.drawString("OK", 0, 208, Graphics.LEFT | Graphics.BOTTOM);
                        g.drawString("CANCEL", 176, 208, Graphics.RIGHT | Graphics.BOTTOM);
                        break;
                    }

                    panelImage = null;
                    setScreen(SCREEN_TITLE);
                    clearKeys();
                    break;

                case SCREEN_ABOUT:
                    if (aboutForm == null) {
                        aboutForm = new Form(GameUtil.text(5));
                        aboutForm.append(GameUtil.text(8));
                        aboutForm.addCommand(new Command(GameUtil.text(20), Command.OK, 1));
                        aboutForm.setCommandListener(this);
                    }

                    midlet.display.setCurrent(aboutForm);
                    setScreen(SCREEN_TITLE);
                    break;

                case SCREEN_RANKING:
                    drawRanking(g);
                    break;

                case SCREEN_NAME_ENTRY:
                    drawNameEntry(g);
                    break;

                case SCREEN_PAUSE:
                    // Soft right quits to the title with continue selected; soft left resumes the
                    // game as it was.
                    if (consumeKey(BIT_SOFT_RIGHT)) {
                        setScreen(SCREEN_TITLE);
                        menuIndex = 1;
                    } else if (consumeKey(BIT_SOFT_LEFT)) {
                        setScreen(SCREEN_GAME);
                    }

                    clearKeys();

                    g.setColor(0xffffff);
                    g.fillRect(50, 60, 76, 25);
                    g.fillRect(0, 189, 176, 1);

                    g.setColor(0xbbbbbb);
                    g.fillRect(0, 190, 176, 18);
                    g.setColor(0);

                    if (GameUtil.animFrame % 2 == 0)
                        g.drawString("PAUSE", 88, 64, Graphics.HCENTER | Graphics.TOP);

                    g.drawString("Continue", 0, 207, Graphics.LEFT | Graphics.BOTTOM);
                    g.drawString("Quit", 176, 207, Graphics.RIGHT | Graphics.BOTTOM);
                    break;

                case SCREEN_PRESS_KEY:
                    // Any press starts a 16-frame countdown to the title. During it, blinkPhase
                    // follows animFrame % 2, so the prompt blinks every frame; before a press it
                    // stays 0 and the prompt is steady.
                    if (pressedKeys != 0) {
                        keyPending = true;
                    }

                    if (keyPending) {
                        blinkPhase = (byte) (GameUtil.animFrame % 2);
                        countdown--;
                        if (countdown == 0) {
                            setScreen(SCREEN_TITLE);
                            clearKeys();
                            break;
                        }
                    }

                    if (titleImage == null)
                        titleImage = GameUtil.loadImage("/title.png");

                    g.setColor(0);
                    g.fillRect(0, 0, 176, 208);
                    g.setClip(0, 0, 176, 208);
                    g.drawImage(titleImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
                    g.setColor(0xffffff);
                    if (blinkPhase == 0)
                        g.drawString("Press any key", 88, 140, Graphics.HCENTER | Graphics.TOP);
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
        } finally {
            // Runs after every frame, whatever happened in it, so a press is reported as new only
            // once.
            pressedKeys = 0;
        }

        // Widens the clip below the 208-pixel play area so the 20-pixel strip under it is filled
        // black.
        g.setClip(0, 0, 176, 208 + 20);
        g.setColor(0);
        g.fillRect(0, 208, 176, 20);
    }

    public final synchronized void startThread() {
        thread = new Thread(this);
        thread.start();
    }

    public final synchronized void stopThread() {
        thread = null;
    }

    // 线程运行方法
    public final void run() {
        // The loop runs while thread still refers to this thread, so stopThread or a new
        // startThread ends it after the current frame.
        final Thread currentThread = Thread.currentThread();

        while (currentThread == thread) {
            try {
                // animFrame cycles 0, 1, 2, 3; the blink and sprite effects use it modulo 2 or as
                // a band index.
                if (++GameUtil.animFrame == 4)
                    GameUtil.animFrame = 0;

                // 记录开始时间
                frameTime = System.currentTimeMillis();

                // 重绘画面
                if (isShown()) {
                    // serviceRepaints waits for paint to finish, so the frame's duration measured
                    // below includes the drawing.
                    repaint();
                    serviceRepaints();
                }

                // 计算剩余时间，控制帧率
                frameTime = System.currentTimeMillis() - frameTime;
                // Frames are padded to 100 ms. For example, a 30 ms frame waits 70 ms. The strict
                // less-than keeps the wait at 1 ms or more, because wait(0) would block until
                // notified.
                if (frameTime < 100L) {
                    synchronized (this) {
                        wait(100L - frameTime);
                    }
                } else
                    Thread.yield();

            } catch (Exception e) {}
        }
    }

    /**
     * Records the key in keys by raw code and also by game action, so one key can set both a digit
     * bit and a direction bit. pressedKeys then copies all held bits. The title and name-entry
     * screens act on keys here, while the game screen reads them in paint.
     */
    public final void keyPressed(int keyCode) {

        switch (keyCode) {
            case 20:
                keys |= 1 << 19;
                break;
            case 21:
                keys |= 1 << 17;
                break;
            case 22:
                keys |= 1 << 18;
                break;
            case KEY_POUND:
                keys |= 1 << 16;
                break;
            case KEY_STAR:
                keys |= 1 << 15;
                break;
            case KEY_NUM0:
                keys |= 1;
                break;
            case KEY_NUM1:
                keys |= 1 << 1;
                break;
            case KEY_NUM2:
                keys |= 1 << 2;
                break;
            case KEY_NUM3:
                keys |= 1 << 3;
                break;
            case KEY_NUM4:
                keys |= 1 << 4;
                break;
            case KEY_NUM5:
                keys |= 1 << 5;
                break;
            case KEY_NUM6:
                keys |= 1 << 6;
                break;
            case KEY_NUM7:
                keys |= 1 << 7;
                break;
            case KEY_NUM8:
                keys |= 1 << 8;
                break;
            case KEY_NUM9:
                keys |= 1 << 9;
                break;
            default:
                break;
        }

        switch (getGameAction(keyCode)) {
            case UP:
                keys |= 1 << 11;
                break;
            case LEFT:
                keys |= 1 << 10;
                break;
            case RIGHT:
                keys |= 1 << 12;
                break;
            case DOWN:
                keys |= 1 << 13;
                break;
            case FIRE:
                keys |= 1 << 14;
                break;
            default:
                break;
        }

        // Copies every held bit, so a key already held also reads as newly pressed.
        pressedKeys = keys;

        switch (screen) {
            case SCREEN_TITLE:
                // Fire or soft right activates the highlighted menu item. Starting a game resets
                // the stage and clears loadPending before loading.
                if (consumeKey(BIT_FIRE) || consumeKey(BIT_SOFT_RIGHT)) {
                    switch (menuIndex) {
                        case 0:
                            stage = 1;
                            loadPending = false;
                            setScreen(SCREEN_LOADING);
                            break;
                        case 1:
                            if (continueEnabled)
                                setScreen(SCREEN_GAME);
                            break;
                        case 2:
                            savedSound = GameUtil.soundOn;
                            menuY = savedSound ? 119 : 133;
                            setScreen(SCREEN_SOUND);
                            break;
                        case 3:
                            setScreen(SCREEN_HELP);
                            break;
                        case 4:
                            setScreen(SCREEN_ABOUT);
                            break;
                        case 5:
                            stopThread();
                            WRAPPER.quit(midlet);
                            break;
                        default:
                            break;
                    }
                } else if (consumeKey(BIT_LEFT) || consumeKey(BIT_UP)) {
                    // Moving wraps around the menu and steps over item 1 when continue is
                    // unavailable. For example, going up from 2 gives 1, which is skipped to 0;
                    // going up from 0 gives -1, which wraps to the last item.
                    menuIndex--;
                    if (!continueEnabled && menuIndex == 1)
                        menuIndex--;

                    if (menuIndex < 0)
                        menuIndex = (byte) (GameUtil.menuLabels.length - 1);

                } else if (consumeKey(BIT_RIGHT) || consumeKey(BIT_DOWN)) {
                    menuIndex++;
                    if (!continueEnabled && menuIndex == 1)
                        menuIndex++;

                    if (menuIndex == GameUtil.menuLabels.length)
                        menuIndex = 0;
                }

                clearKeys();
                return;

            case SCREEN_GAME:
                return;

            case SCREEN_NAME_ENTRY:
                // Soft left, select or 5 confirm the highlighted cell of the letter grid; soft
                // right saves the name and the other keys move the highlight.
                if (!consumeKey(BIT_SOFT_LEFT) && !consumeKey(BIT_SELECT) && !consumeKey(BIT_NUM5)) {
                    if (consumeKey(BIT_SOFT_RIGHT)) {
                        // 保存成绩
                        setScreen(SCREEN_RANKING);

                        // The entered name goes into the sixth slot with a score of 0. saveRanks
                        // then sorts all six slots and writes the first five.
                        rankNames[rankNames.length - 1] = String.valueOf(nameChars);
                        rankScores[rankScores.length - 1] = 0;

                        saveRanks();
                        nameChars = null;
                    } else if (consumeKey(BIT_LEFT)) {
                        // The 28 cells form four rows of seven. Left and right wrap over the whole
                        // grid, and up and down move by seven with wraparound. For example, up
                        // from 3 gives -4, which becomes 24; down from 24 gives 31, which becomes
                        // 3.
                        letterIndex--;
                        if (letterIndex < 0)
                            letterIndex = 27;
                    } else if (consumeKey(BIT_RIGHT)) {
                        letterIndex++;
                        if (letterIndex >= 28)
                            letterIndex = 0;
                    } else if (consumeKey(BIT_UP)) {
                        letterIndex -= 7;
                        if (letterIndex < 0)
                            letterIndex += 28;
                    } else if (consumeKey(BIT_DOWN)) {
                        letterIndex += 7;
                        if (letterIndex >= 28)
                            letterIndex -= 28;
                    }
                } else {
                    // 确认选择字母
                    switch (letterIndex) {
                        // Cell 26 writes '_' and advances. Cell 27 only moves the cursor back
                        // without erasing. Letters write 'A' + index. The cursor stops at 2, so
                        // extra letters overwrite the last character.
                        case 26:
                            nameChars[nameCursor] = '_';
                            if (nameCursor < 2)
                                nameCursor++;
                            break;
                        case 27:
                            // 退格
                            if (nameCursor > 0)
                                nameCursor--;
                            break;
                        default:
                            nameChars[nameCursor] = (char) (letterIndex + 'A');
                            if (nameCursor < 2)
                                nameCursor++;
                            break;
                    }
                }

                clearKeys();
                break;

            default:
                break;
        }
    }

    /**
     * Clears the bits set by keyPressed for the same key. pressedKeys keeps its copy until
     * consumed or until the frame ends.
     */
    public final void keyReleased(int keyCode) {

        switch (keyCode) {
            case 20:
                keys &= ~(1 << 19);
                break;
            case 21:
                keys &= ~(1 << 17);
                break;
            case 22:
                keys &= ~(1 << 18);
                break;
            case KEY_POUND:
                keys &= ~(1 << 16);
                break;
            case KEY_STAR:
                keys &= ~(1 << 15);
                break;
            case KEY_NUM0:
                keys &= ~1;
                break;
            case KEY_NUM1:
                keys &= ~(1 << 1);
                break;
            case KEY_NUM2:
                keys &= ~(1 << 2);
                break;
            case KEY_NUM3:
                keys &= ~(1 << 3);
                break;
            case KEY_NUM4:
                keys &= ~(1 << 4);
                break;
            case KEY_NUM5:
                keys &= ~(1 << 5);
                break;
            case KEY_NUM6:
                keys &= ~(1 << 6);
                break;
            case KEY_NUM7:
                keys &= ~(1 << 7);
                break;
            case KEY_NUM8:
                keys &= ~(1 << 8);
                break;
            case KEY_NUM9:
                keys &= ~(1 << 9);
                break;
            default:
                break;
        }

        switch (getGameAction(keyCode)) {
            case UP:
                keys &= ~(1 << 11);
                break;
            case LEFT:
                keys &= ~(1 << 10);
                break;
            case RIGHT:
                keys &= ~(1 << 12);
                break;
            case DOWN:
                keys &= ~(1 << 13);
                break;
            case FIRE:
                keys &= ~(1 << 14);
                break;
            default:
                return;
        }
    }

    /**
     * Reports a key once as a new press by clearing its bit in pressedKeys, and then keeps
     * reporting true for as long as it is held in keys. For example, with fire held, every frame's
     * consumeKey(BIT_FIRE) is true, so code that must act once per press calls clearKeys
     * afterwards.
     */
    private boolean consumeKey(byte key) {
        if (((pressedKeys >>> key) & 1) == 1) {
            pressedKeys &= ~(1 << key);
            return true;
        } else if (((keys >>> key) & 1) == 1) {
            return true;
        }
        return false;
    }

    private void clearKeys() {
        // Clears held keys too, so a key still down reads as not pressed until keyPressed sets it
        // again.
        keys = pressedKeys = 0;
    }

    /**
     * An OK on the about or help form returns the display to this canvas. Both branches set
     * aboutForm to null, while helpForm is kept for later visits.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (displayable == aboutForm) {
            if (command.getCommandType() == Command.OK) {
                midlet.display.setCurrent(this);
                aboutForm = null;
            }
        } else if (displayable == helpForm) {
            if (command.getCommandType() == Command.OK) {
                midlet.display.setCurrent(this);
                aboutForm = null;
            }
        }
    }

    /**
     * Whenever the canvas is hidden it falls back to the title. If a game was showing, continue is
     * preselected, so returning does not lose the game state.
     */
    public final void hideNotify() {
        if (screen == SCREEN_GAME) {
            menuIndex = 1;
        }

        setScreen(SCREEN_TITLE);
    }

    // 加载图片，失败时返回 null
    private static Image loadImage(String path) {
        Image image = null;
        try {
            image = Image.createImage(path);
        } catch (Exception e) {
        }
        return image;
    }

    /**
     * Places a two-line text strip beside the top portrait box (drawn at y 0) for stage 5's intro.
     * setIntroBottom does the same for the bottom box at y 170.
     */
    private void setIntroTop() {
        introX = 40;
        introY = 4;
        introLength = 2;
    }

    private void setIntroBottom() {
        introX = 40;
        introY = 174;
        introLength = 2;
    }

    /**
     * Choice between automatic (menuY 119) and manual (menuY 133) placement. Until fire or 5 is
     * pressed it only moves and draws the highlight. Automatic placement fills ownGrid at random
     * and shows the layout. Manual placement loads the placement images once and opens type
     * selection.
     */
    private void drawModePanel(Graphics g) {
        if (!consumeKey(BIT_FIRE) && !consumeKey(BIT_NUM5)) {
            if (consumeKey(BIT_UP) && menuY == 133) {
                menuY = 119;
                clearKeys();
            }

            if (consumeKey(BIT_DOWN) && menuY == 119) {
                menuY = 133;
                clearKeys();
            }

            // 绘制选项
            g.setColor(0);
            g.fillRect(0, 95, 176, 60);
            g.setColor(0x666666);
            g.fillRect(20, menuY, 136, 14);
            g.setColor(0xffffff);
            g.drawRect(20, menuY, 136, 14);

            if (panelImages[0] == null)
                panelImages[0] = loadImage("/panel001.png");

            g.drawImage(panelImages[0], 88, 100, Graphics.HCENTER | Graphics.TOP);
            return;
        }

        // placeEnemyFleet expects planeCount at 0; newStage's resetOwnBoard has just ensured that.
        if (menuY == 119) {
            // 自动摆放
            placeEnemyFleet();
            state = STATE_AUTO_PLACED;
            panelImages[0] = loadImage("/panel002.png");
        } else if (menuY == 133) {
            // 手动摆放
            if (unitImage1 == null) {
                unitImage1 = loadImage("/unit01.png");
                unitImage2 = loadImage("/unit02.png");
                unitImage3 = loadImage("/unit03.png");
                unitImage4 = loadImage("/unit04.png");
                leftArrowImage = loadImage("/pleft.png");
                rightArrowImage = loadImage("/pright.png");
                panelImages[0] = loadImage("/panel004.png");
                panelImages[1] = loadImage("/panel003.png");
                panelImages[2] = loadImage("/panel005.png");
                panelImages[3] = loadImage("/panel006.png");
                panelImages[4] = loadImage("/panel007.png");
                for (int i = 0; i < typeIcons.length; i++) {
                    typeIcons[i] = GameUtil.loadImage("/tanin0" + (i + 1) + "1.png");
                }
            }

            state = STATE_PLACING;
            // Resets the highlight so the confirm panel later opens on its first option.
            menuY = 119;
        }

        clearKeys();
    }

    /**
     * Panel shown after manual placement. With all ten units placed, the first option starts the
     * battle after freeing the placement images, and the second clears the board to place again.
     * With fewer placed, the first option starts over and the second returns to placing. Up and
     * down redraw on the next frame.
     */
    private void drawSelectPanel(Graphics g) {
        if (!consumeKey(BIT_FIRE) && !consumeKey(BIT_NUM5)) {
            if (consumeKey(BIT_UP) && menuY == 133) {
                menuY = 119;
                clearKeys();
                return;
            }

            if (consumeKey(BIT_DOWN) && menuY == 119) {
                menuY = 133;
                clearKeys();
                return;
            }

            g.setColor(0);
            g.fillRect(0, 95, 176, 60);
            g.setColor(0x666666);
            g.fillRect(20, menuY, 136, 14);
            g.setColor(0xffffff);
            g.drawRect(20, menuY, 136, 14);
            g.drawImage(planeCount == 10 ? panelImages[4] : panelImages[3], 88, 100, Graphics.HCENTER | Graphics.TOP);
            return;
        }

        if (menuY == 119) {
            if (planeCount == 10) {
                // 释放摆放用的图片
                if (unitImage1 != null) {
                    unitImage1 = null;
                    unitImage2 = null;
                    unitImage3 = null;
                    unitImage4 = null;

                    leftArrowImage = null;
                    rightArrowImage = null;

                    panelImages[0] = null;
                    panelImages[1] = null;
                    panelImages[2] = null;
                    panelImages[3] = null;
                    panelImages[4] = null;
                    for (int i = 0; i < typeIcons.length; i++)
                        typeIcons[i] = null;
                }

                state = stage == 1 ? STATE_BATTLE_HINT : STATE_BATTLE;
                scrollX = 0;
                cursorY = 5;
                cursorX = 5;
            } else {
                resetOwnBoard();
                initShipTypeCounts();
                placingShip = false;
                selectedType = 0;
                state = STATE_PLACING;
            }
        } else if (menuY == 133) {
            if (planeCount == 10) {
                resetOwnBoard();
                initShipTypeCounts();
                placingShip = false;
                placeConfirm = false;
                selectedType = 0;
            }

            state = STATE_PLACING;
            menuY = 119;
        }

        clearKeys();
    }

    /**
     * Draws the own board in three passes: base images of shot cells, then the planes, then
     * overlays of shot cells, so shot cells can be drawn both under and over a unit. Cells are
     * drawn at columns 14 to 23 (gridWidth - mapWidth + i), which is where ownBoardX places the
     * board.
     */
    private void drawOwnBoard(Graphics g) {
        for (int i = 0; i < mapWidth; i++) {
            for (int j = 0; j < mapHeight; j++) {
                if (ownGrid[i][j].shot)
                    ownGrid[i][j].drawBase(g, gridWidth - mapWidth + i, j);
            }
        }

        for (int i = 0; i < planes.length; i++) {
            if (planes[i] != null) {
                Plane plane = planes[i];

                // Orientation 0 takes the horizontal image. The offsets shift the sprite relative
                // to its top-left cell, and adding scrollY makes units shake with the board.
                g.drawImage(plane.orientation == 0 ? plane.imageH : plane.imageV, (plane.col << 4) + ownBoardX - scrollX - plane.offX, (plane.row << 4) + ownBoardY + scrollY - plane.offY, 0);
            }
        }

        for (int i = 0; i < mapWidth; i++) {
            for (int j = 0; j < mapHeight; j++) {
                if (ownGrid[i][j].shot)
                    ownGrid[i][j].drawOverlay(g, gridWidth - mapWidth + i, j);
            }
        }
    }

    /**
     * Draws marks of cells flagged dirty on both boards, offsetting own-board columns by 14 as
     * drawOwnBoard does.
     */
    private void drawShots(Graphics g) {
        for (int i = 0; i < mapWidth; i++) {
            for (int j = 0; j < mapHeight; j++) {
                if (targetGrid[i][j].dirty)
                    targetGrid[i][j].drawMark(g, i, j);

                if (ownGrid[i][j].dirty)
                    ownGrid[i][j].drawMark(g, gridWidth - mapWidth + i, j);
            }
        }
    }

    /**
     * Ends the match if either side has no units left. Otherwise a shot that hit keeps the same
     * side shooting, and a miss hands over: the hit streak resets, the view scrolls to the board
     * being fired at next, and turnCount rises when the player gets the turn back.
     */
    private void endTurn() {
        if (planeCount == 0 || shipCount == 0) {
            state = STATE_RESULT;
            return;
        }

        // 命中则继续本方回合
        if (!hitPending) {
            hitCount = 0;
            if (playerTurn) {
                playerTurn = false;
                scrollX = 224;
            } else {
                playerTurn = true;
                scrollX = 0;
                turnCount++;
            }
        }
    }

    /**
     * Resolves the player's shot at the cursor. The cell is marked shot, marked and dirty, and
     * every ship whose rectangle holds it gets hit(); a ship at column 3 with width 2 covers
     * columns 3 and 4. A hit keeps the turn, starts a shake and raises the streak.
     */
    private void fireAtTarget() {
        hitPending = false;
        if (!targetGrid[cursorX][cursorY].shot) {
            targetGrid[cursorX][cursorY].shot = true;
            targetGrid[cursorX][cursorY].marked = true;
            targetGrid[cursorX][cursorY].dirty = true;

            for (int i = 0; i < ships.length; i++) {
                if (cursorX >= ships[i].col && cursorX <= ships[i].col + ships[i].width - 1 && cursorY >= ships[i].row && cursorY <= ships[i].row + ships[i].height - 1) {
                    ships[i].hit();
                    shakeStep = 0;
                    shaking = true;
                    hitPending = true;
                    hitCount++;
                    hitFlash = true;
                }
            }
        }
    }

    /**
     * Each call advances the shake one step: scrollY goes 2, 0, 1, then 0, and the shake stops
     * with shakeStep back at 0.
     */
    private void shakeScreen() {
        if (shaking)
            switch (shakeStep++) {
                case 0:
                    scrollY = 2;
                    return;
                case 1:
                    scrollY = 0;
                    return;
                case 2:
                    scrollY = 1;
                    return;
                case 3:
                    scrollY = 0;
                    shakeStep = 0;
                    shaking = false;
                    break;
                default:
                    break;
            }
    }

    /**
     * Draws random cells until it finds one not yet shot, then fires there. Every planes slot is
     * read, so all ten must be placed. A hit starts hunt mode, with that cell as the anchor for
     * huntAdjacent.
     */
    private void randomEnemyShot() {
        hitPending = false;
        searchDone = false;
        while (!searchDone) {
            scanX = GameUtil.random() % mapWidth;
            scanY = GameUtil.random() % mapHeight;

            if (!ownGrid[scanX][scanY].shot) {
                ownGrid[scanX][scanY].shot = true;
                ownGrid[scanX][scanY].marked = true;
                ownGrid[scanX][scanY].dirty = true;
                searchDone = true;
                for (int i = 0; i < planes.length; i++) {
                    if (scanX >= planes[i].col && scanX <= planes[i].col + planes[i].width - 1 && scanY >= planes[i].row
                            && scanY <= planes[i].row + planes[i].height - 1) {
                        // 命中后转入追击
                        huntMode = true;
                        huntPhase = MODE_HUNT_ADJACENT;
                        anchorX = scanX;
                        anchorY = scanY;
                        planes[i].hit();
                        shaking = true;
                        hitPending = true;
                        hitCount++;
                        hitFlash = true;
                    }
                }
            }
        }
    }

    /**
     * Fires next to the first hit. A random direction moves the scan one cell only if that
     * neighbour is on the board and not yet shot; otherwise the scan stays on the anchor, which is
     * already shot, so the loop draws again. A hit stores the direction and the cell and moves to
     * huntLine; a miss leaves the phase as it is for the next enemy turn.
     */
    private void huntAdjacent() {
        hitPending = false;
        searchDone = false;
        scanX = anchorX;
        scanY = anchorY;
        while (!searchDone) {
            direction = (byte) (GameUtil.random() % 4);
            switch (direction) {
                case MODE_HUNT_LINE_UP:
                    if (anchorY != 0 && !ownGrid[scanX][scanY - 1].shot)
                        scanY = anchorY - 1;
                    break;
                case MODE_HUNT_LINE_RIGHT:
                    if (anchorX != mapWidth - 1 && !ownGrid[scanX + 1][scanY].shot)
                        scanX = anchorX + 1;
                    break;
                case MODE_HUNT_LINE_DOWN:
                    if (anchorY != mapHeight - 1 && !ownGrid[scanX][scanY + 1].shot)
                        scanY = anchorY + 1;
                    break;
                case MODE_HUNT_LINE_LEFT:
                    if (anchorX != 0 && !ownGrid[scanX - 1][scanY].shot)
                        scanX = anchorX - 1;
                    break;
                default:
                    break;
            }
            if (!ownGrid[scanX][scanY].shot) {
                ownGrid[scanX][scanY].shot = true;
                ownGrid[scanX][scanY].marked = true;
                ownGrid[scanX][scanY].dirty = true;

                for (int i = 0; i < planes.length; i++) {
                    if (scanX >= planes[i].col && scanX <= planes[i].col + planes[i].width - 1 && scanY >= planes[i].row
                            && scanY <= planes[i].row + planes[i].height - 1) {
                        huntPhase = MODE_HUNT_LINE;
                        lastDirection = direction;
                        anchorX2 = scanX;
                        anchorY2 = scanY;
                        planes[i].hit();
                        shaking = true;
                        hitPending = true;
                        hitCount++;
                        hitFlash = true;
                    }
                }
                searchDone = true;
            }
        }
    }

    /**
     * Fires around the second hit. While lastDirection equals direction, it continues one cell
     * beyond that hit, and turns around when blocked. Turned around, it jumps two cells back, past
     * the first hit. Blocked there too, it turns clockwise and tries one cell beside the second
     * hit. Each blocked case only changes lastDirection, and the loop tries again.
     */
    private void huntLine() {
        hitPending = false;
        searchDone = false;
        scanX = anchorX2;
        scanY = anchorY2;
        while (!searchDone) {
            if (lastDirection == direction) {
                // 沿命中方向继续，受阻则掉头
                switch (direction) {
                    case MODE_HUNT_LINE_UP:
                        if (anchorY2 != 0 && !ownGrid[scanX][scanY - 1].shot) {
                            scanY = anchorY2 - 1;
                        } else {
                            lastDirection = MODE_HUNT_LINE_DOWN;
                        }
                        break;
                    case MODE_HUNT_LINE_RIGHT:
                        if (anchorX2 != mapWidth - 1 && !ownGrid[scanX + 1][scanY].shot) {
                            scanX = anchorX2 + 1;
                        } else {
                            lastDirection = MODE_HUNT_LINE_LEFT;
                        }
                        break;
                    case MODE_HUNT_LINE_DOWN:
                        if (anchorY2 != mapHeight - 1 && !ownGrid[scanX][scanY + 1].shot) {
                            scanY = anchorY2 + 1;
                        } else {
                            lastDirection = MODE_HUNT_LINE_UP;
                        }
                        break;
                    case MODE_HUNT_LINE_LEFT:
                        if (anchorX2 != 0 && !ownGrid[scanX - 1][scanY].shot) {
                            scanX = anchorX2 - 1;
                        } else {
                            lastDirection = MODE_HUNT_LINE_RIGHT;
                        }
                        break;
                    default:
                        break;
                }
            } else if (lastDirection == (direction + 2) % 4) {
                // 掉头后越过起点两格
                switch (lastDirection) {
                    case MODE_HUNT_LINE_UP:
                        if (anchorY2 > 1 && !ownGrid[scanX][scanY - 2].shot) {
                            scanY = anchorY2 - 2;
                        } else {
                            lastDirection = MODE_HUNT_LINE_RIGHT;
                        }
                        break;
                    case MODE_HUNT_LINE_RIGHT:
                        if (anchorX2 < mapWidth - 2 && !ownGrid[scanX + 2][scanY].shot) {
                            scanX = anchorX2 + 2;
                        } else {
                            lastDirection = MODE_HUNT_LINE_DOWN;
                        }
                        break;
                    case MODE_HUNT_LINE_DOWN:
                        if (anchorY2 < mapHeight - 2 && !ownGrid[scanX][scanY + 2].shot) {
                            scanY = anchorY2 + 2;
                        } else {
                            lastDirection = MODE_HUNT_LINE_LEFT;
                        }
                        break;
                    case MODE_HUNT_LINE_LEFT:
                        if (anchorX2 > 1 && !ownGrid[scanX - 2][scanY].shot) {
                            scanX = anchorX2 - 2;
                        } else {
                            lastDirection = MODE_HUNT_LINE_UP;
                        }
                        break;
                    default:
                        break;
                }
            } else {
                // Any other direction is tried one cell from the second hit, turning to the
                // opposite side when blocked.
                switch (lastDirection) {
                    case MODE_HUNT_LINE_UP:
                        if (anchorY2 != 0 && !ownGrid[scanX][scanY - 1].shot) {
                            scanY = anchorY2 - 1;
                        } else {
                            lastDirection = MODE_HUNT_LINE_DOWN;
                        }
                        break;
                    case MODE_HUNT_LINE_RIGHT:
                        if (anchorX2 != mapWidth - 1 && !ownGrid[scanX + 1][scanY].shot) {
                            scanX = anchorX2 + 1;
                        } else {
                            lastDirection = MODE_HUNT_LINE_LEFT;
                        }
                        break;
                    case MODE_HUNT_LINE_DOWN:
                        if (anchorY2 != mapHeight - 1 && !ownGrid[scanX][scanY + 1].shot) {
                            scanY = anchorY2 + 1;
                        } else {
                            lastDirection = MODE_HUNT_LINE_UP;
                        }
                        break;
                    case MODE_HUNT_LINE_LEFT:
                        if (anchorX2 != 0 && !ownGrid[scanX - 1][scanY].shot) {
                            scanX = anchorX2 - 1;
                        } else {
                            lastDirection = MODE_HUNT_LINE_RIGHT;
                        }
                        break;
                    default:
                        break;
                }
            }

            // On a hit the next enemy turn uses huntContinue; on a miss the phase stays and
            // lastDirection is kept as updated above.
            if (!ownGrid[scanX][scanY].shot) {
                ownGrid[scanX][scanY].shot = true;
                ownGrid[scanX][scanY].marked = true;
                ownGrid[scanX][scanY].dirty = true;

                for (int i = 0; i < planes.length; i++) {
                    if (scanX >= planes[i].col && scanX <= planes[i].col + planes[i].width - 1 && scanY >= planes[i].row
                            && scanY <= planes[i].row + planes[i].height - 1) {
                        huntPhase = MODE_HUNT_CONTINUE;
                        planes[i].hit();
                        shaking = true;
                        hitPending = true;
                        hitCount++;
                        hitFlash = true;
                    }
                }
                searchDone = true;
            }
        }
    }

    /**
     * Each call targets the cell next to the first hit (anchorX, anchorY) in lastDirection, and
     * fires once that cell is not yet shot. A hit calls hit() and keeps the enemy shooting; the
     * phase itself does not change here.
     */
    private void huntContinue() {
        hitPending = false;
        searchDone = false;
        while (!searchDone) {
            switch (lastDirection) {
                case MODE_HUNT_LINE_UP:
                    scanX = anchorX;
                    scanY = anchorY - 1;
                    break;
                case MODE_HUNT_LINE_RIGHT:
                    scanX = anchorX + 1;
                    scanY = anchorY;
                    break;
                case MODE_HUNT_LINE_DOWN:
                    scanX = anchorX;
                    scanY = anchorY + 1;
                    break;
                case MODE_HUNT_LINE_LEFT:
                    scanX = anchorX - 1;
                    scanY = anchorY;
                    break;
                default:
                    continue;
            }
            if (!ownGrid[scanX][scanY].shot) {
                ownGrid[scanX][scanY].shot = true;
                ownGrid[scanX][scanY].marked = true;
                ownGrid[scanX][scanY].dirty = true;

                for (int i = 0; i < planes.length; i++) {
                    if (scanX >= planes[i].col && scanX <= planes[i].col + planes[i].width - 1 && scanY >= planes[i].row
                            && scanY <= planes[i].row + planes[i].height - 1) {
                        planes[i].hit();
                        shaking = true;
                        hitPending = true;
                        hitCount++;
                        hitFlash = true;
                    }
                }

                searchDone = true;
            }
        }
    }

    /**
     * Draws the stage's scenery across three screen widths, 528 px, enough for scrollX 0 to 224
     * plus the 176-pixel view. Stage 1 tiles 22-pixel ground under a tree strip. Stages 2 and 4
     * fill white and add top and bottom strips, the bottom one at y 174. Stages 3 and 5 tile
     * 21-pixel ground shifted 13 px left and 30 px down. The grid image goes over both boards
     * last.
     */
    private void drawBackground(Graphics g) {
        g.setColor(0xffffff);

        switch (stage) {
            case 1:
                for (byte i = 0; i < 19; i++) {
                    for (byte j = 0; j < 10; j++) {
                        g.drawImage(groundImage, -scrollX + i * 22, scrollY + j * 22, 0);
                    }
                }

                for (byte i = 0; i < 3; i++) {
                    g.drawImage(backgroundTop, -scrollX + i * 176, scrollY, 0);
                }
                break;
            case 2:
            case 4:
                g.fillRect(0, 0, 176, 208);
                for (byte i = 0; i < 3; i++) {
                    g.drawImage(backgroundTop, -scrollX + i * 176, scrollY, 0);
                    g.drawImage(backgroundBottom, -scrollX + i * 176, scrollY + 208 - 34, 0);
                }
                break;
            case 3:
            case 5:
                for (byte i = 0; i < 20; i++) {
                    for (byte j = 0; j < 7; j++) {
                        g.drawImage(groundImage, -scrollX + i * 21 - 13, scrollY + j * 21 + 30, 0);
                    }
                }

                for (byte i = 0; i < 3; i++) {
                    g.drawImage(backgroundTop, -scrollX + i * 176, scrollY, 0);
                    g.drawImage(backgroundBottom, -scrollX + i * 176, scrollY + 208 - 34, 0);
                }
                break;
            default:
                break;
        }

        if (matrixVisible) {
            g.drawImage(matrixImage, targetBoardX - scrollX, targetBoardY + scrollY, 0);
            // Uses targetBoardY for the own board's y too; both are 24.
            g.drawImage(matrixImage, ownBoardX - scrollX, targetBoardY + scrollY, 0);
        }
    }

    /**
     * On stage 1 the tree strip is drawn again over the boards, 33 px from the bottom, so it
     * overlaps board content.
     */
    private void drawForeground(Graphics g) {
        if (stage == 1) {
            g.setClip(0, 0, 176, 208);

            for (byte i = 0; i < 3; i++) {
                g.drawImage(backgroundBottom, -scrollX + i * 176, scrollY + 208 - 33, 0);
            }
        }
    }

    /**
     * Same three-pass order as drawOwnBoard, on the target board at columns 0 to 9. A ship's image
     * is drawn only while its hitState is 0.
     */
    private void drawTargetBoard(Graphics g) {
        for (int i = 0; i < mapWidth; i++) {
            for (int j = 0; j < mapHeight; j++) {
                if (targetGrid[i][j].shot)
                    targetGrid[i][j].drawBase(g, i, j);
            }
        }

        for (int i = 0; i < ships.length; i++) {
            Ship ship = ships[i];

            if (ship.hitState == 0) {
                g.drawImage(ship.image, (ship.col << 4) + targetBoardX - scrollX - ship.offX, (ship.row << 4) + targetBoardY + scrollY - ship.offY, 0);
            }
        }

        for (int i = 0; i < mapWidth; i++) {
            for (int j = 0; j < mapHeight; j++) {
                if (targetGrid[i][j].shot)
                    targetGrid[i][j].drawOverlay(g, i, j);
            }
        }
    }

    /**
     * Airstrike timeline, one tick per call, called only while no target is being chosen. Frames 1
     * to 65 run the two banners, and frame 65 waits for a target. The plane flies from frame 80,
     * and the strike starts at frame 90 on the centre. Rings then spread one cell at a time along
     * the centre's row and column, up to radius 9. Frame 120 ends the turn and returns to battle
     * or to the result.
     */
    private void runBombingSequence() {
        shakeScreen();

        switch (++tick) {
            case 1:
                bombingBanner = true;
                return;
            case 30:
                bombingBannerDone = true;
                reportBanner = true;
                return;
            case 60:
                reportBannerDone = true;
                return;
            case 65:
                targetingPending = true;
                return;
            case 80:
                planeX = 176;
                // Places the plane 50 px above the target row, which is at y 24 + lastY * 16.
                planeY = targetBoardY - 50 + (lastY << 4);
                planeFlying = true;
                return;
            case 90:
                // Strike cells are always flagged dirty so their mark is drawn, but only cells not
                // yet shot are marked and checked against ships. Airstrike hits neither keep the
                // turn nor raise the streak.
                shaking = true;
                targetGrid[lastX][lastY].dirty = true;
                if (!targetGrid[lastX][lastY].shot) {
                    targetGrid[lastX][lastY].shot = true;
                    targetGrid[lastX][lastY].marked = true;
                    for (int i = 0; i < ships.length; i++) {
                        if (lastX >= ships[i].col && lastX <= ships[i].col + ships[i].width - 1 && lastY >= ships[i].row
                                && lastY <= ships[i].row + ships[i].height - 1) {
                            ships[i].hit();
                        }
                    }
                }
                blastRadius++;
                return;
            // Each ring hits up to four cells at distance blastRadius along the row and column,
            // skipping those off the 10-cell board (indices 0 to 9). For example, a strike at (2,
            // 5) with radius 1 hits (1, 5), (3, 5), (2, 4) and (2, 6); at radius 3 the left cell,
            // column -1, is skipped.
            case 92:
                shaking = true;
                if (lastX - blastRadius >= 0) {
                    targetGrid[lastX - blastRadius][lastY].dirty = true;
                    if (!targetGrid[lastX - blastRadius][lastY].shot) {
                        targetGrid[lastX - blastRadius][lastY].shot = true;
                        targetGrid[lastX - blastRadius][lastY].marked = true;
                        for (int i = 0; i < ships.length; i++) {
                            if (lastX - blastRadius >= ships[i].col && lastX - blastRadius <= ships[i].col + ships[i].width - 1
                                    && lastY >= ships[i].row && lastY <= ships[i].row + ships[i].height - 1) {
                                ships[i].hit();
                            }
                        }
                    }
                }
                if (lastX + blastRadius <= 9) {
                    targetGrid[lastX + blastRadius][lastY].dirty = true;
                    if (!targetGrid[lastX + blastRadius][lastY].shot) {
                        targetGrid[lastX + blastRadius][lastY].shot = true;
                        targetGrid[lastX + blastRadius][lastY].marked = true;
                        for (int i = 0; i < ships.length; i++) {
                            if (lastX + blastRadius >= ships[i].col && lastX + blastRadius <= ships[i].col + ships[i].width - 1
                                    && lastY >= ships[i].row && lastY <= ships[i].row + ships[i].height - 1) {
                                ships[i].hit();
                            }
                        }
                    }
                }
                if (lastY - blastRadius >= 0) {
                    targetGrid[lastX][lastY - blastRadius].dirty = true;
                    if (!targetGrid[lastX][lastY - blastRadius].shot) {
                        targetGrid[lastX][lastY - blastRadius].shot = true;
                        targetGrid[lastX][lastY - blastRadius].marked = true;
                        for (int i = 0; i < ships.length; i++) {
                            if (lastX >= ships[i].col && lastX <= ships[i].col + ships[i].width - 1
                                    && lastY - blastRadius >= ships[i].row && lastY - blastRadius <= ships[i].row + ships[i].height - 1) {
                                ships[i].hit();
                            }
                        }
                    }
                }
                if (lastY + blastRadius <= 9) {
                    targetGrid[lastX][lastY + blastRadius].dirty = true;
                    if (!targetGrid[lastX][lastY + blastRadius].shot) {
                        targetGrid[lastX][lastY + blastRadius].shot = true;
                        targetGrid[lastX][lastY + blastRadius].marked = true;
                        for (int i = 0; i < ships.length; i++) {
                            if (lastX >= ships[i].col && lastX <= ships[i].col + ships[i].width - 1
                                    && lastY + blastRadius >= ships[i].row && lastY + blastRadius <= ships[i].row + ships[i].height - 1) {
                                ships[i].hit();
                            }
                        }
                    }
                }
                blastRadius++;
                return;
            case 94:
                shaking = true;
                if (lastX - blastRadius >= 0) {
                    targetGrid[lastX - blastRadius][lastY].dirty = true;
                    if (!targetGrid[lastX - blastRadius][lastY].shot) {
                        targetGrid[lastX - blastRadius][lastY].shot = true;
                        targetGrid[lastX - blastRadius][lastY].marked = true;
                        for (int i = 0; i < ships.length; i++) {
                            if (lastX - blastRadius >= ships[i].col && lastX - blastRadius <= ships[i].col + ships[i].width - 1
                                    && lastY >= ships[i].row && lastY <= ships[i].row + ships[i].height - 1) {
                                ships[i].hit();
                            }
                        }
                    }
                }
                if (lastX + blastRadius <= 9) {
                    targetGrid[lastX + blastRadius][lastY].dirty = true;
                    if (!targetGrid[lastX + blastRadius][lastY].shot) {
                        targetGrid[lastX + blastRadius][lastY].shot = true;
                        targetGrid[lastX + blastRadius][lastY].marked = true;
                        for (int i = 0; i < ships.length; i++) {
                            if (lastX + blastRadius >= ships[i].col && lastX + blastRadius <= ships[i].col + ships[i].width - 1
                                    && lastY >= ships[i].row && lastY <= ships[i].row + ships[i].height - 1) {
                                ships[i].hit();
                            }
                        }
                    }
                }
                if (lastY - blastRadius >= 0) {
                    targetGrid[lastX][lastY - blastRadius].dirty = true;
                    if (!targetGrid[lastX][lastY - blastRadius].shot) {
                        targetGrid[lastX][lastY - blastRadius].shot = true;
                        targetGrid[lastX][lastY - blastRadius].marked = true;
                        for (int i = 0; i < ships.length; i++) {
                            if (lastX >= ships[i].col && lastX <= ships[i].col + ships[i].width - 1
                                    && lastY - blastRadius >= ships[i].row && lastY - blastRadius <= ships[i].row + ships[i].height - 1) {
                                ships[i].hit();
                            }
                        }
                    }
                }
                if (lastY + blastRadius <= 9) {
                    targetGrid[lastX][lastY + blastRadius].dirty = true;
                    if (!targetGrid[lastX][lastY + blastRadius].shot) {
                        targetGrid[lastX][lastY + blastRadius].shot = true;
                        targetGrid[lastX][lastY + blastRadius].marked = true;
                        for (int i = 0; i < ships.length; i++) {
                            if (lastX >= ships[i].col && lastX <= ships[i].col + ships[i].width - 1
                                    && lastY + blastRadius >= ships[i].row && lastY + blastRadius <= ships[i].row + ships[i].height - 1) {
                                ships[i].hit();
                            }
                        }
                    }
                }
                blastRadius++;
                return;
            case 96:
                shaking = true;
                if (lastX - blastRadius >= 0) {
                    targetGrid[lastX - blastRadius][lastY].dirty = true;
                    if (!targetGrid[lastX - blastRadius][lastY].shot) {
                        targetGrid[lastX - blastRadius][lastY].shot = true;
                        targetGrid[lastX - blastRadius][lastY].marked = true;
                        for (int i = 0; i < ships.length; i++) {
                            if (lastX - blastRadius >= ships[i].col && lastX - blastRadius <= ships[i].col + ships[i].width - 1
                                    && lastY >= ships[i].row && lastY <= ships[i].row + ships[i].height - 1) {
                                ships[i].hit();
                            }
                        }
                    }
                }
                if (lastX + blastRadius <= 9) {
                    targetGrid[lastX + blastRadius][lastY].dirty = true;
                    if (!targetGrid[lastX + blastRadius][lastY].shot) {
                        targetGrid[lastX + blastRadius][lastY].shot = true;
                        targetGrid[lastX + blastRadius][lastY].marked = true;
                        for (int i = 0; i < ships.length; i++) {
                            if (lastX + blastRadius >= ships[i].col && lastX + blastRadius <= ships[i].col + ships[i].width - 1
                                    && lastY >= ships[i].row && lastY <= ships[i].row + ships[i].height - 1) {
                                ships[i].hit();
                            }
                        }
                    }
                }
                if (lastY - blastRadius >= 0) {
                    targetGrid[lastX][lastY - blastRadius].dirty = true;
                    if (!targetGrid[lastX][lastY - blastRadius].shot) {
                        targetGrid[lastX][lastY - blastRadius].shot = true;
                        targetGrid[lastX][lastY - blastRadius].marked = true;
                        for (int i = 0; i < ships.length; i++) {
                            if (lastX >= ships[i].col && lastX <= ships[i].col + ships[i].width - 1
                                    && lastY - blastRadius >= ships[i].row && lastY - blastRadius <= ships[i].row + ships[i].height - 1) {
                                ships[i].hit();
                            }
                        }
                    }
                }
                if (lastY + blastRadius <= 9) {
                    targetGrid[lastX][lastY + blastRadius].dirty = true;
                    if (!targetGrid[lastX][lastY + blastRadius].shot) {
                        targetGrid[lastX][lastY + blastRadius].shot = true;
                        targetGrid[lastX][lastY + blastRadius].marked = true;
                        for (int i = 0; i < ships.length; i++) {
                            if (lastX >= ships[i].col && lastX <= ships[i].col + ships[i].width - 1
                                    && lastY + blastRadius >= ships[i].row && lastY + blastRadius <= ships[i].row + ships[i].height - 1) {
                                ships[i].hit();
                            }
                        }
                    }
                }
                // The break, unlike the returns, falls through to the ring code after the switch,
                // so frame 96 hits rings 3 and 4 and frame 98 hits ring 5.
                blastRadius++;
                break;
            case 98:
                break;
            // Frames 102 to 108 hit rings 6 to 9. After ring 9 the radius resets for the next
            // airstrike.
            case 102:
                shaking = true;
                if (lastX - blastRadius >= 0) {
                    targetGrid[lastX - blastRadius][lastY].dirty = true;
                    if (!targetGrid[lastX - blastRadius][lastY].shot) {
                        targetGrid[lastX - blastRadius][lastY].shot = true;
                        targetGrid[lastX - blastRadius][lastY].marked = true;
                        for (int i = 0; i < ships.length; i++) {
                            if (lastX - blastRadius >= ships[i].col && lastX - blastRadius <= ships[i].col + ships[i].width - 1
                                    && lastY >= ships[i].row && lastY <= ships[i].row + ships[i].height - 1) {
                                ships[i].hit();
                            }
                        }
                    }
                }
                if (lastX + blastRadius <= 9) {
                    targetGrid[lastX + blastRadius][lastY].dirty = true;
                    if (!targetGrid[lastX + blastRadius][lastY].shot) {
                        targetGrid[lastX + blastRadius][lastY].shot = true;
                        targetGrid[lastX + blastRadius][lastY].marked = true;
                        for (int i = 0; i < ships.length; i++) {
                            if (lastX + blastRadius >= ships[i].col && lastX + blastRadius <= ships[i].col + ships[i].width - 1
                                    && lastY >= ships[i].row && lastY <= ships[i].row + ships[i].height - 1) {
                                ships[i].hit();
                            }
                        }
                    }
                }
                if (lastY - blastRadius >= 0) {
                    targetGrid[lastX][lastY - blastRadius].dirty = true;
                    if (!targetGrid[lastX][lastY - blastRadius].shot) {
                        targetGrid[lastX][lastY - blastRadius].shot = true;
                        targetGrid[lastX][lastY - blastRadius].marked = true;
                        for (int i = 0; i < ships.length; i++) {
                            if (lastX >= ships[i].col && lastX <= ships[i].col + ships[i].width - 1
                                    && lastY - blastRadius >= ships[i].row && lastY - blastRadius <= ships[i].row + ships[i].height - 1) {
                                ships[i].hit();
                            }
                        }
                    }
                }
                if (lastY + blastRadius <= 9) {
                    targetGrid[lastX][lastY + blastRadius].dirty = true;
                    if (!targetGrid[lastX][lastY + blastRadius].shot) {
                        targetGrid[lastX][lastY + blastRadius].shot = true;
                        targetGrid[lastX][lastY + blastRadius].marked = true;
                        for (int i = 0; i < ships.length; i++) {
                            if (lastX >= ships[i].col && lastX <= ships[i].col + ships[i].width - 1
                                    && lastY + blastRadius >= ships[i].row && lastY + blastRadius <= ships[i].row + ships[i].height - 1) {
                                ships[i].hit();
                            }
                        }
                    }
                }
                blastRadius++;
                return;
            case 104:
                shaking = true;
                if (lastX - blastRadius >= 0) {
                    targetGrid[lastX - blastRadius][lastY].dirty = true;
                    if (!targetGrid[lastX - blastRadius][lastY].shot) {
                        targetGrid[lastX - blastRadius][lastY].shot = true;
                        targetGrid[lastX - blastRadius][lastY].marked = true;
                        for (int i = 0; i < ships.length; i++) {
                            if (lastX - blastRadius >= ships[i].col && lastX - blastRadius <= ships[i].col + ships[i].width - 1
                                    && lastY >= ships[i].row && lastY <= ships[i].row + ships[i].height - 1) {
                                ships[i].hit();
                            }
                        }
                    }
                }
                if (lastX + blastRadius <= 9) {
                    targetGrid[lastX + blastRadius][lastY].dirty = true;
                    if (!targetGrid[lastX + blastRadius][lastY].shot) {
                        targetGrid[lastX + blastRadius][lastY].shot = true;
                        targetGrid[lastX + blastRadius][lastY].marked = true;
                        for (int i = 0; i < ships.length; i++) {
                            if (lastX + blastRadius >= ships[i].col && lastX + blastRadius <= ships[i].col + ships[i].width - 1
                                    && lastY >= ships[i].row && lastY <= ships[i].row + ships[i].height - 1) {
                                ships[i].hit();
                            }
                        }
                    }
                }
                if (lastY - blastRadius >= 0) {
                    targetGrid[lastX][lastY - blastRadius].dirty = true;
                    if (!targetGrid[lastX][lastY - blastRadius].shot) {
                        targetGrid[lastX][lastY - blastRadius].shot = true;
                        targetGrid[lastX][lastY - blastRadius].marked = true;
                        for (int i = 0; i < ships.length; i++) {
                            if (lastX >= ships[i].col && lastX <= ships[i].col + ships[i].width - 1
                                    && lastY - blastRadius >= ships[i].row && lastY - blastRadius <= ships[i].row + ships[i].height - 1) {
                                ships[i].hit();
                            }
                        }
                    }
                }
                if (lastY + blastRadius <= 9) {
                    targetGrid[lastX][lastY + blastRadius].dirty = true;
                    if (!targetGrid[lastX][lastY + blastRadius].shot) {
                        targetGrid[lastX][lastY + blastRadius].shot = true;
                        targetGrid[lastX][lastY + blastRadius].marked = true;
                        for (int i = 0; i < ships.length; i++) {
                            if (lastX >= ships[i].col && lastX <= ships[i].col + ships[i].width - 1
                                    && lastY + blastRadius >= ships[i].row && lastY + blastRadius <= ships[i].row + ships[i].height - 1) {
                                ships[i].hit();
                            }
                        }
                    }
                }
                blastRadius++;
                return;
            case 106:
                shaking = true;
                if (lastX - blastRadius >= 0) {
                    targetGrid[lastX - blastRadius][lastY].dirty = true;
                    if (!targetGrid[lastX - blastRadius][lastY].shot) {
                        targetGrid[lastX - blastRadius][lastY].shot = true;
                        targetGrid[lastX - blastRadius][lastY].marked = true;
                        for (int i = 0; i < ships.length; i++) {
                            if (lastX - blastRadius >= ships[i].col && lastX - blastRadius <= ships[i].col + ships[i].width - 1
                                    && lastY >= ships[i].row && lastY <= ships[i].row + ships[i].height - 1) {
                                ships[i].hit();
                            }
                        }
                    }
                }
                if (lastX + blastRadius <= 9) {
                    targetGrid[lastX + blastRadius][lastY].dirty = true;
                    if (!targetGrid[lastX + blastRadius][lastY].shot) {
                        targetGrid[lastX + blastRadius][lastY].shot = true;
                        targetGrid[lastX + blastRadius][lastY].marked = true;
                        for (int i = 0; i < ships.length; i++) {
                            if (lastX + blastRadius >= ships[i].col && lastX + blastRadius <= ships[i].col + ships[i].width - 1
                                    && lastY >= ships[i].row && lastY <= ships[i].row + ships[i].height - 1) {
                                ships[i].hit();
                            }
                        }
                    }
                }
                if (lastY - blastRadius >= 0) {
                    targetGrid[lastX][lastY - blastRadius].dirty = true;
                    if (!targetGrid[lastX][lastY - blastRadius].shot) {
                        targetGrid[lastX][lastY - blastRadius].shot = true;
                        targetGrid[lastX][lastY - blastRadius].marked = true;
                        for (int i = 0; i < ships.length; i++) {
                            if (lastX >= ships[i].col && lastX <= ships[i].col + ships[i].width - 1
                                    && lastY - blastRadius >= ships[i].row && lastY - blastRadius <= ships[i].row + ships[i].height - 1) {
                                ships[i].hit();
                            }
                        }
                    }
                }
                if (lastY + blastRadius <= 9) {
                    targetGrid[lastX][lastY + blastRadius].dirty = true;
                    if (!targetGrid[lastX][lastY + blastRadius].shot) {
                        targetGrid[lastX][lastY + blastRadius].shot = true;
                        targetGrid[lastX][lastY + blastRadius].marked = true;
                        for (int i = 0; i < ships.length; i++) {
                            if (lastX >= ships[i].col && lastX <= ships[i].col + ships[i].width - 1
                                    && lastY + blastRadius >= ships[i].row && lastY + blastRadius <= ships[i].row + ships[i].height - 1) {
                                ships[i].hit();
                            }
                        }
                    }
                }
                blastRadius++;
                return;
            case 108:
                shaking = true;
                if (lastX - blastRadius >= 0) {
                    targetGrid[lastX - blastRadius][lastY].dirty = true;
                    if (!targetGrid[lastX - blastRadius][lastY].shot) {
                        targetGrid[lastX - blastRadius][lastY].shot = true;
                        targetGrid[lastX - blastRadius][lastY].marked = true;
                        for (int i = 0; i < ships.length; i++) {
                            if (lastX - blastRadius >= ships[i].col && lastX - blastRadius <= ships[i].col + ships[i].width - 1
                                    && lastY >= ships[i].row && lastY <= ships[i].row + ships[i].height - 1) {
                                ships[i].hit();
                            }
                        }
                    }
                }
                if (lastX + blastRadius <= 9) {
                    targetGrid[lastX + blastRadius][lastY].dirty = true;
                    if (!targetGrid[lastX + blastRadius][lastY].shot) {
                        targetGrid[lastX + blastRadius][lastY].shot = true;
                        targetGrid[lastX + blastRadius][lastY].marked = true;
                        for (int i = 0; i < ships.length; i++) {
                            if (lastX + blastRadius >= ships[i].col && lastX + blastRadius <= ships[i].col + ships[i].width - 1
                                    && lastY >= ships[i].row && lastY <= ships[i].row + ships[i].height - 1) {
                                ships[i].hit();
                            }
                        }
                    }
                }
                if (lastY - blastRadius >= 0) {
                    targetGrid[lastX][lastY - blastRadius].dirty = true;
                    if (!targetGrid[lastX][lastY - blastRadius].shot) {
                        targetGrid[lastX][lastY - blastRadius].shot = true;
                        targetGrid[lastX][lastY - blastRadius].marked = true;
                        for (int i = 0; i < ships.length; i++) {
                            if (lastX >= ships[i].col && lastX <= ships[i].col + ships[i].width - 1
                                    && lastY - blastRadius >= ships[i].row && lastY - blastRadius <= ships[i].row + ships[i].height - 1) {
                                ships[i].hit();
                            }
                        }
                    }
                }
                if (lastY + blastRadius <= 9) {
                    targetGrid[lastX][lastY + blastRadius].dirty = true;
                    if (!targetGrid[lastX][lastY + blastRadius].shot) {
                        targetGrid[lastX][lastY + blastRadius].shot = true;
                        targetGrid[lastX][lastY + blastRadius].marked = true;
                        for (int i = 0; i < ships.length; i++) {
                            if (lastX >= ships[i].col && lastX <= ships[i].col + ships[i].width - 1
                                    && lastY + blastRadius >= ships[i].row && lastY + blastRadius <= ships[i].row + ships[i].height - 1) {
                                ships[i].hit();
                            }
                        }
                    }
                }
                blastRadius = 0;
                return;
            // The ternary sets the state after endTurn, so the battle resumes unless a side has no
            // units left.
            case 120:
                endTurn();
                tick = 0;
                targetingPending = false;
                state = planeCount != 0 && shipCount != 0 ? STATE_BATTLE : STATE_RESULT;
                return;
            default:
                return;
        }

        // 第 96 与 98 帧在这里再扩大一圈
        shaking = true;
        if (lastX - blastRadius >= 0) {
            targetGrid[lastX - blastRadius][lastY].dirty = true;
            if (!targetGrid[lastX - blastRadius][lastY].shot) {
                targetGrid[lastX - blastRadius][lastY].shot = true;
                targetGrid[lastX - blastRadius][lastY].marked = true;
                for (int i = 0; i < ships.length; i++) {
                    if (lastX - blastRadius >= ships[i].col && lastX - blastRadius <= ships[i].col + ships[i].width - 1
                            && lastY >= ships[i].row && lastY <= ships[i].row + ships[i].height - 1) {
                        ships[i].hit();
                    }
                }
            }
        }
        if (lastX + blastRadius <= 9) {
            targetGrid[lastX + blastRadius][lastY].dirty = true;
            if (!targetGrid[lastX + blastRadius][lastY].shot) {
                targetGrid[lastX + blastRadius][lastY].shot = true;
                targetGrid[lastX + blastRadius][lastY].marked = true;
                for (int i = 0; i < ships.length; i++) {
                    if (lastX + blastRadius >= ships[i].col && lastX + blastRadius <= ships[i].col + ships[i].width - 1
                            && lastY >= ships[i].row && lastY <= ships[i].row + ships[i].height - 1) {
                        ships[i].hit();
                    }
                }
            }
        }
        if (lastY - blastRadius >= 0) {
            targetGrid[lastX][lastY - blastRadius].dirty = true;
            if (!targetGrid[lastX][lastY - blastRadius].shot) {
                targetGrid[lastX][lastY - blastRadius].shot = true;
                targetGrid[lastX][lastY - blastRadius].marked = true;
                for (int i = 0; i < ships.length; i++) {
                    if (lastX >= ships[i].col && lastX <= ships[i].col + ships[i].width - 1
                            && lastY - blastRadius >= ships[i].row && lastY - blastRadius <= ships[i].row + ships[i].height - 1) {
                        ships[i].hit();
                    }
                }
            }
        }
        if (lastY + blastRadius <= 9) {
            targetGrid[lastX][lastY + blastRadius].dirty = true;
            if (!targetGrid[lastX][lastY + blastRadius].shot) {
                targetGrid[lastX][lastY + blastRadius].shot = true;
                targetGrid[lastX][lastY + blastRadius].marked = true;
                for (int i = 0; i < ships.length; i++) {
                    if (lastX >= ships[i].col && lastX <= ships[i].col + ships[i].width - 1
                            && lastY + blastRadius >= ships[i].row && lastY + blastRadius <= ships[i].row + ships[i].height - 1) {
                        ships[i].hit();
                    }
                }
            }
        }
        blastRadius++;
    }

    /**
     * Starts a new game: frees intro and panel images, then builds the stage through newStage().
     */
    private void newGame() {
        // Frees the intro and panel images of the previous game before the stage is built.
        GameUtil.counter = 0;
        introImage = null;

        for (byte i = 0; i < 4; i++) {
            typeIcons[i] = null;
            panelImages[i] = null;
        }

        panelImages[4] = null;
        newStage();
    }

    /**
     * Builds the enemy fleet on a fresh targetGrid, clears the own board, and resets every
     * per-stage field. The square goes into slot 0, and later units use the pre-increment, so they
     * fill slots 1 to 9. The final increment brings shipCount to 10. For each unit, random cells
     * are drawn until the cells it needs read free.
     */
    private void newStage() {
        introStep = 0;

        for (int i = 0; i < planes.length; i++) {
            ships[i] = null;
        }

        shipCount = 0;

        int tripleCount = 0, doubleCount = 0, singleCount = 0, cellX, cellY, squareCount = 0;

        for (int i = 0; i < mapWidth; i++) {
            for (int j = 0; j < mapHeight; j++) {
                targetGrid[i][j] = new Cell();
            }
        }

        while (squareCount < 1) {
            // The random ranges keep every unit on the board. The square's top-left column is 0 to
            // 8, so its 2x2 block ends by column 9; a horizontal triple starts at 0 to 7.
            cellX = GameUtil.random() % (mapWidth - 1);
            cellY = GameUtil.random() % (mapHeight - 1);
            if (targetGrid[cellX][cellY].free) {
                ships[shipCount] = new Ship(SHAPE_SQUARE, cellX, cellY);
                squareCount++;
            }
        }

        while (tripleCount < 2) {
            if (GameUtil.random() % 2 == 0) {
                cellX = GameUtil.random() % (mapWidth - 2);
                cellY = GameUtil.random() % mapHeight;

                if (!targetGrid[cellX][cellY].free || !targetGrid[cellX + 1][cellY].free || !targetGrid[cellX + 2][cellY].free) {
                    continue;
                } else {
                    ships[++shipCount] = new Ship(SHAPE_H3, cellX, cellY);
                }
            } else {
                cellX = GameUtil.random() % mapWidth;
                cellY = GameUtil.random() % (mapHeight - 2);

                if (!targetGrid[cellX][cellY].free || !targetGrid[cellX][cellY + 1].free || !targetGrid[cellX][cellY + 2].free) {
                    continue;
                } else {
                    ships[++shipCount] = new Ship(SHAPE_V3, cellX, cellY);
                }
            }
            tripleCount++;
        }

        while (doubleCount < 3) {
            if (GameUtil.random() % 2 == 0) {
                cellX = GameUtil.random() % (mapWidth - 1);
                cellY = GameUtil.random() % mapHeight;

                if (!targetGrid[cellX][cellY].free || !targetGrid[cellX + 1][cellY].free) {
                    continue;
                } else {
                    ships[++shipCount] = new Ship(SHAPE_H2, cellX, cellY);
                }
            } else {
                cellX = GameUtil.random() % mapWidth;
                cellY = GameUtil.random() % (mapHeight - 1);
                if (!targetGrid[cellX][cellY].free || !targetGrid[cellX][cellY + 1].free) {
                    continue;
                } else {
                    ships[++shipCount] = new Ship(SHAPE_V2, cellX, cellY);
                }
            }
            doubleCount++;
        }

        while (singleCount < 4) {
            cellX = GameUtil.random() % mapWidth;
            cellY = GameUtil.random() % mapHeight;
            if (targetGrid[cellX][cellY].free) {
                ships[++shipCount] = new Ship(SHAPE_SINGLE, cellX, cellY);
                singleCount++;
            }
        }

        shipCount++;

        resetOwnBoard();
        initShipTypeCounts();
        gridWidth = 24;
        gridHeight = 10;
        mapWidth = 10;
        mapHeight = 10;
        cursorX = 5;
        cursorY = 5;
        scrollX = 0;
        scrollY = 0;
        targetBoardX = 8;
        ownBoardX = 8 + (gridWidth - mapWidth << 4);
        ownBoardY = 24;
        targetBoardY = 24;
        tick = 0;
        bombingStep = 0;
        reportStep = 0;
        turnCount = 0;
        bombsLeft = 1;
        hitCount = 0;
        hitFlash = false;
        bombingBanner = false;
        reportBanner = false;
        bombingBannerDone = false;
        reportBannerDone = false;
        targetingPending = false;
        placingShip = false;
        placeConfirm = false;
        matrixVisible = true;
        playerTurn = true;
        fireVisible = false;
        hitPending = false;
        fireRequested = false;
        // Each stage starts without a hunt; one left from the last board would aim at its cells.
        huntMode = false;
        huntPhase = 0;

        // Map images freed by the previous intro's last page are reloaded for this stage's intro.
        if (mapImage == null) {
            mapImage = loadImage("/map.png");
            pointImage = loadImage("/point.png");
            point2Image = loadImage("/point2.png");
            pconImage = loadImage("/pcon.png");
        }

        // Loads the scenery for this stage. Stage 6 keeps whatever is loaded and returns, since it
        // shows only intro pages.
        switch (stage) {
            case 1:
                groundImage = loadImage("/ground.png");
                backgroundTop = loadImage("/treebg.png");
                backgroundBottom = loadImage("/treefg.png");
                break;
            case 2:
            case 4:
                groundImage = null;
                backgroundTop = null;
                backgroundBottom = null;
                backgroundTop = loadImage("/snowup.png");
                backgroundBottom = loadImage("/snowdn.png");
                break;
            case 3:
            case 5:
                groundImage = null;
                backgroundTop = null;
                backgroundBottom = null;
                groundImage = loadImage("/ground2.png");
                backgroundTop = loadImage("/baseup.png");
                backgroundBottom = loadImage("/basedn.png");
                break;
            default:
                return;
        }
    }

    // 每帧载入一部分资源
    private void loadAssets() {
        // One group of assets per loading frame, so the loading bar moves between them. Most
        // groups are skipped when already loaded, so a later game loads little; the fire images
        // are reloaded every time.
        switch (loadStep) {
            case 0:
                if (matrixImage == null) {
                    matrixImage = loadImage("/matrix.png");
                    helpImage = loadImage("/help.png");
                }
                break;

            case 1:
                if (playerTank41 == null) {
                    playerTank41 = loadImage("/ptank41.png");
                    playerTank42H = loadImage("/ptank42h.png");
                    playerTank42V = loadImage("/ptank42v.png");
                    playerTank43H = loadImage("/ptank43h.png");
                    playerTank43V = loadImage("/ptank43v.png");
                    playerTank44 = loadImage("/ptank44.png");
                }
                break;

            case 2:
                if (enemyTank51 == null) {
                    enemyTank51 = loadImage("/tank51.png");
                    enemyTank52H = loadImage("/tank52h.png");
                    enemyTank52V = loadImage("/tank52v.png");
                    enemyTank53H = loadImage("/tank53h.png");
                    enemyTank53V = loadImage("/tank53v.png");
                    enemyTank54 = loadImage("/tank54.png");
                }
                break;

            case 3:
                if (playerTank51 == null) {
                    playerTank51 = loadImage("/ptank51.png");
                    playerTank52H = loadImage("/ptank52h.png");
                    playerTank52V = loadImage("/ptank52v.png");
                    playerTank53H = loadImage("/ptank53h.png");
                    playerTank53V = loadImage("/ptank53v.png");
                    playerTank54 = loadImage("/ptank54.png");
                }
                break;

            case 4:
                if (hitGround == null) {
                    hitGround = loadImage("/hitground.png");
                }
                break;

            case 5:
                if (selectorImage == null) {
                    selectorImage = loadImage("/sel.png");
                    selectorNImage = loadImage("/seln.png");
                    selectorYImage = loadImage("/sely.png");
                    selectorAImage = loadImage("/sela.png");
                    loadImage("/selx.png");
                    selectorBImage = loadImage("/selb.png");
                }
                break;

            case 6:
                playerFireImage = loadImage("/ptankfire.png");
                enemyFireImage = loadImage("/etankfire.png");
                break;

            case 7:
                if (craters[0] == null) {
                    for (byte i = 0; i < craters.length; i++)
                        craters[i] = loadImage("/crater0" + (i + 1) + ".png");
                }
                break;

            case 8:
                if (fireImage == null) {
                    fireImage = loadImage("/fire.png");
                    bombImage = loadImage("/bomb.png");
                    brushImage = loadImage("/brush.png");
                }
                break;

            case 9:
                if (talkImage == null) {
                    talkImage = loadImage("/talk.png");
                    ren01Image = loadImage("/ren01.png");
                    ren02Image = loadImage("/ren02.png");
                    planeImage = loadImage("/plane.png");
                }
                break;

            case 10:
                // A later game's loading keeps the player it has.
                if (music != null)
                    break;
                try {
                    InputStream is = getClass().getResourceAsStream("/fight.mid");

                    // The stream is closed only after realize and prefetch have run. Any failure
                    // leaves music null and is printed, and startMusic then does nothing.
                    music = Manager.createPlayer(is, "audio/midi");

                    music.realize();
                    music.prefetch();

                    is.close();
                } catch (Exception e) {
                    System.out.println("sound create fail");
                }
                break;

            case 11:
                if (numImage == null) {
                    numImage = loadImage("/num.png");
                    batterImage = loadImage("/batter.png");
                }
                break;

            case 12:
                // Last step: the game starts at the intro, and the flag makes the next loading
                // frame call newGame.
                state = STATE_INTRO;
                loadPending = true;
                break;

            default:
                break;
        }
    }

    /**
     * One square, two triples, three doubles and four singles: ten units, which is the planeCount
     * of 10 that the placement code and the confirm panel check for.
     */
    private void initShipTypeCounts() {
        typeCounts[0] = 1;
        typeCounts[1] = 2;
        typeCounts[2] = 3;
        typeCounts[3] = 4;
    }

    /**
     * Replaces every own-board Cell and empties the planes, so placement can start over with
     * planeCount at 0.
     */
    private void resetOwnBoard() {
        for (int i = 0; i < mapWidth; i++)
            for (int j = 0; j < mapHeight; j++)
                ownGrid[i][j] = new Cell();

        for (int i = 0; i < planes.length; i++)
            planes[i] = null;

        planeCount = 0;
    }

    /**
     * Despite its name, places the player's ten units at random on ownGrid, using the same order
     * and ranges as newStage uses for the ships. It needs planeCount at 0 on entry, since the
     * square goes into planes[planeCount] and later units pre-increment it; the last increment
     * brings it to 10.
     */
    private void placeEnemyFleet() {
        int tripleCount = 0, doubleCount = 0, singleCount = 0, cellX, cellY, squareCount = 0;

        while (squareCount < 1) {
            cellX = GameUtil.random() % (mapWidth - 1);
            cellY = GameUtil.random() % (mapHeight - 1);

            if (ownGrid[cellX][cellY].free) {
                planes[planeCount] = new Plane(SHAPE_SQUARE, cellX, cellY);
                squareCount++;
            }
        }

        while (tripleCount < 2) {
            if (GameUtil.random() % 2 == 0) {
                cellX = GameUtil.random() % (mapWidth - 2);
                cellY = GameUtil.random() % mapHeight;

                if (!ownGrid[cellX][cellY].free || !ownGrid[cellX + 1][cellY].free || !ownGrid[cellX + 2][cellY].free) {
                    continue;
                } else {
                    planes[++planeCount] = new Plane(SHAPE_H3, cellX, cellY);
                }
            } else {
                cellX = GameUtil.random() % mapWidth;
                cellY = GameUtil.random() % (mapHeight - 2);

                if (!ownGrid[cellX][cellY].free || !ownGrid[cellX][cellY + 1].free || !ownGrid[cellX][cellY + 2].free) {
                    continue;
                } else {
                    planes[++planeCount] = new Plane(SHAPE_V3, cellX, cellY);
                }
            }

            tripleCount++;
        }

        while (doubleCount < 3) {
            if (GameUtil.random() % 2 == 0) {
                cellX = GameUtil.random() % (mapWidth - 1);
                cellY = GameUtil.random() % mapHeight;

                if (!ownGrid[cellX][cellY].free || !ownGrid[cellX + 1][cellY].free) {
                    continue;
                } else {
                    planes[++planeCount] = new Plane(SHAPE_H2, cellX, cellY);
                }
            } else {
                cellX = GameUtil.random() % mapWidth;
                cellY = GameUtil.random() % (mapHeight - 1);

                if (!ownGrid[cellX][cellY].free || !ownGrid[cellX][cellY + 1].free) {
                    continue;
                } else {
                    planes[++planeCount] = new Plane(SHAPE_V2, cellX, cellY);
                }
            }

            doubleCount++;
        }

        while (singleCount < 4) {
            cellX = GameUtil.random() % mapWidth;
            cellY = GameUtil.random() % mapHeight;

            if (ownGrid[cellX][cellY].free) {
                planes[++planeCount] = new Plane(SHAPE_SINGLE, cellX, cellY);
                singleCount++;
            }
        }

        planeCount++;
    }

    // 绘制排行榜
    private void drawRanking(Graphics g) {
        if (!consumeKey(BIT_SOFT_RIGHT) && !consumeKey(BIT_SOFT_LEFT) && !consumeKey(BIT_FIRE)) {
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            g.setColor(0xffffff);
            g.drawString(GameUtil.text(3), 88, 10, Graphics.HCENTER | Graphics.TOP);
            for (int i = 0; i < 5; i++) {
                g.drawString(String.valueOf(i + 1), 10, 60 + i * 25, Graphics.TOP | Graphics.LEFT);
                g.drawString(rankNames[i], 40, 60 + i * 25, Graphics.TOP | Graphics.LEFT);
                g.drawString(String.valueOf(rankScores[i]), 166, 60 + i * 25, Graphics.RIGHT | Graphics.TOP);
            }
            return;
        }

        setScreen(SCREEN_TITLE);
        clearKeys();
    }

    // 按分数从高到低排序
    private void sortRanks(int l, int r) {
        int i = l;
        int j = r;
        int pivot = rankScores[i];

        while (i < j) {
            while (rankScores[i] > pivot) {
                i++;
            }
            while (rankScores[j] < pivot) {
                j--;
            }

            if (i <= j) {
                int tmpScore = rankScores[i];
                rankScores[i] = rankScores[j];
                rankScores[j] = tmpScore;

                String tmpName = rankNames[i];
                rankNames[i] = rankNames[j];
                rankNames[j] = tmpName;

                i++;
                j--;
            }
        }

        if (j > l) {
            sortRanks(l, j);
        }

        if (i < r)
            sortRanks(i, r);
    }

    /**
     * Reads five UTF name and int score pairs from the "rank" store. If reading fails part way,
     * the slots already read keep their new values, and the rest keep their defaults.
     */
    private void loadRanks() {
        byte[] records;

        if ((records = GameUtil.recordStore(true, null, "rank")) != null) {
            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(records);
                DataInputStream dis = new DataInputStream(bais);
                for (int i = 0; i < 5; i++) {
                    rankNames[i] = dis.readUTF();
                    rankScores[i] = dis.readInt();
                }
                bais.close();
                dis.close();
            } catch (Exception e) {}
        }
    }

    /**
     * Sorts all six slots, so the entry in the sixth slot takes its place by score, then writes
     * the first five in the same format loadRanks reads. Any failure is ignored, and the previous
     * record stays.
     */
    private void saveRanks() {
        sortRanks(0, rankNames.length - 1);
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            for (int i = 0; i < 5; i++) {
                dos.writeUTF(rankNames[i]);
                dos.writeInt(rankScores[i]);
            }

            GameUtil.recordStore(false, baos.toByteArray(), "rank");
            dos.close();
            baos.close();
        } catch (Exception e) {}
    }

    // 绘制名字输入界面
    private void drawNameEntry(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);

        g.setColor(255, 157, 17);
        g.drawString(GameUtil.text(21), 15, 15, Graphics.TOP | Graphics.LEFT);

        // 绘制名称字符
        for (int i = 0; i < 3; i++)
            if (i != nameCursor || GameUtil.animFrame % 2 == 0)
                g.drawChar(nameChars[i], 100 + i * 15, 15, Graphics.TOP | Graphics.LEFT);

        // 绘制字母选择
        for (int i = 0; i < 28; i++) {
            if (i == letterIndex) {
                g.setColor(0xffffff);
            }

            switch (i) {
                case 26:
                    g.drawChar('_', 15 + i % 7 * 22, 50 + i / 7 * 30, Graphics.TOP | Graphics.LEFT);
                    break;
                case 27:
                    g.drawString(GameUtil.text(23), 9 + i % 7 * 22, 50 + i / 7 * 30, Graphics.TOP | Graphics.LEFT);
                    break;
                default:
                    g.drawChar((char) (i + 'A'), 15 + i % 7 * 22, 50 + i / 7 * 30, Graphics.TOP | Graphics.LEFT);
                    break;
            }
            if (i == letterIndex) {
                g.setColor(255, 157, 17);
            }
        }

        // 绘制软键标签
        g.setColor(0xffff00);
        g.drawString(GameUtil.text(22), 10, 203, Graphics.LEFT | Graphics.BOTTOM);
        g.drawString(GameUtil.text(19), 166, 203, Graphics.RIGHT | Graphics.BOTTOM);
    }

    /**
     * Starts the prefetched player only when it exists and is not already playing, so calling it
     * every game frame does not restart the music. MediaException is ignored.
     */
    private void startMusic() {
        if (music != null && music.getState() != Player.STARTED) {
            try {
                music.start();
            } catch (MediaException e) {}
        }
    }
}
