/*
 * Runs a two-board grid battle game on a 176 × 220 full-screen MIDP canvas as a state machine. The
 * thread from startThread repaints about every 100 ms, and each paint both advances the current
 * state and draws it. Key events set bits that isKeyPressed reads, while the title menu and name
 * entry act on keys inside keyPressed itself. In state 4, sceneState walks through a stage intro,
 * deployment of the player's units on enemyCells, shots against the fleet on playerCells, a
 * computer that hunts around its hits, an air strike and the stage result. newGame fills both
 * boards and the fleet, so it must run before battle.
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

/**
 * Runnable supplies the frame loop in run. CommandListener receives the OK command of the help and
 * about forms that paint states 6 and 8 put on the display.
 */
public final class BattleCanvas extends Canvas implements Runnable,
        CommandListener {

    // 当前关卡
    private static int stage = 1;
    // 棋盘的列数与行数
    public static int gridCols, gridRows;
    // 双方棋盘格子数据
    public static Cell[][] playerCells, enemyCells;
    // 视口水平/垂直滚动偏移
    public static int scrollX, scrollY;
    // 棋盘在画布上的原点坐标（像素）
    public static int playerOriginX, playerOriginY, enemyOriginX, enemyOriginY;
    /**
     * Ten ships placed at random on playerCells by newGame: index 0 is the square and indices 1 to
     * 9 hold the rest. bombCell and the air strike test each shot against every entry's col, row,
     * width and height, so all ten slots must be filled before battle. The board the player aims
     * at is playerCells; the player's own units live on enemyCells.
     */
    private Ship[] fleet;
    /**
     * The player's own units on enemyCells. placeEnemyFleet fills them all at once; manual
     * placement adds them one by one and leaves unused slots null. drawBoard skips nulls, but the
     * computer's shot routines read every entry, so battle is entered only once all ten are
     * placed.
     */
    private Boat[] boats;
    // 各型单位剩余可部署数量
    private byte[] typeCounts = new byte[4];
    /**
     * Counts of placed ships and units. Both finish at 10 after a full placement, and advanceTurn
     * ends the stage when either reads 0 at its next call. They are public and static, so other
     * classes can reach them.
     */
    public static byte shipCount, boatCount;
    /**
     * mapWidth is 24 columns of 16 px, covering both boards and the gap between them; mapHeight 10
     * caps cursorRow while aiming. cursorCol and cursorRow are shared by manual placement, the
     * player's aim and the air strike aim. lastCol and lastRow keep the air strike target once
     * fire confirms it.
     */
    private short mapWidth, mapHeight, cursorCol, cursorRow, lastCol, lastRow;
    // 帧计数器与空袭提示框动画计时
    private int frameTick, bombTimer, reportTimer;
    // 空袭提示框是否显示
    private boolean bombingRequest, reportRequest;
    // 空袭提示框是否开始收回 / 是否在选择轰炸目标
    private boolean bombingDone, reportDone, aimActive;
    // 玩家回合计数
    private int turnCount;
    // 剩余空袭次数
    private byte bonusCharges;
    // 当前回合连续命中数
    private byte hitCount;
    /**
     * hitFlag is set by any hit and cleared when a shot sequence ends, and it gates the combo
     * counter. placingBoat is true while the cursor carries a unit. fireRequested starts the short
     * tick timeline that drops that unit.
     */
    private boolean hitFlag, placingBoat, fireRequested;
    /**
     * targetCol and targetRow are the computer's current target, which the combo counter also
     * reads. hitCol and hitRow keep the first hit from randomShot. boatHitCol and boatHitRow keep
     * the neighbouring hit found by huntAdjacent.
     */
    private int targetCol, targetRow, hitCol, hitRow, boatHitCol, boatHitRow;
    // === 敌方 AI 状态 ===
    public static boolean huntMode = false;
    /**
     * Chooses the computer's follow-up once huntMode is on: 1 probes next to the first hit, 2
     * follows a line from the second hit, 3 continues after a third. The shot routines set it, and
     * only newGame puts it back to 0.
     */
    public static byte aiMode = 0;
    /**
     * Exit flag of the targeting loops: each loop keeps choosing until it finds a cell not yet
     * shot, then sets this.
     */
    private boolean searchDone = false;
    // 方向：0=上 1=右 2=下 3=左
    private byte direction, lastDirection;
    /**
     * These sprite groups are loaded once by loadAssets steps 1, 2 and 3. They are public and
     * static so other classes can read them, and the null test at the head of each step skips
     * reloading them in later games.
     */
    public static Image playerTank41, playerTank42h, playerTank42v, playerTank43h,
            playerTank43v, playerTank44;
    public static Image enemyTank51, enemyTank52h, enemyTank52v, enemyTank53h,
            enemyTank53v, enemyTank54;
    public static Image playerTank51, playerTank52h, playerTank52v,
            playerTank53h, playerTank53v, playerTank54;
    public static Image hitGround;
    /**
     * selectCursor frames the aimed cell. selectCursorY and selectCursorN show whether a unit fits
     * during placement. selectCursorA and selectCursorB are strips of 23-px frames for the battle
     * aim and the air strike aim, stepped by GameUtil.frame.
     */
    private Image selectCursor, selectCursorN, selectCursorY, selectCursorA,
            selectCursorB;
    /**
     * fireFrame is the strip picked for the current shot from playerFireFrames or enemyFireFrames.
     * It is drawn over fireBack inside a 60-px band across the middle of the screen.
     */
    private static Image fireFrame, fireBack;
    public static Image fireImg, bombImg, brushImg;
    // 玩家/敌方开火动画帧
    private static Image[] playerFireFrames, enemyFireFrames;
    // 弹坑图
    public static Image[] craterFrames;
    /**
     * Terrain for the current stage, loaded by newGame. Stage 1 uses all three tiles, stages 2 and
     * 4 use only backTile and frontTile, and stages 3 and 5 use all three with a different ground.
     */
    private Image groundTile, backTile, frontTile;
    /**
     * matrixImg is the grid overlay drawn at both board origins while showGrid is set. helpImg is
     * drawn at the top-left during manual placement and on the automatic confirm screen. unitImg1
     * to unitImg4 are the picker icons, from the single unit up to the square.
     */
    private Image matrixImg, helpImg, unitImg1, unitImg2, unitImg3, unitImg4;
    /**
     * The arrows appear beside the unit picker when more types lie on that side. pconImg is the
     * blinking marker that shows once an intro page may be turned.
     */
    private Image panelLeftArrow, panelRightArrow, pconImg;
    /**
     * pointImg blinks on the current stage's map position and pointImg2 marks stages already
     * passed. planeImg crosses the screen during the air strike. talkImg is the box drawn behind
     * renImg1 and renImg2, which sit 3 px inside it.
     */
    private Image pointImg, pointImg2, planeImg, talkImg;
    /**
     * mapImg is the stage map. accImg and failedImg are the stage result pictures, each loaded on
     * first use. numImg is the digit strip of the combo counter, and batterImg is drawn just right
     * of its digits.
     */
    private Image renImg1, renImg2, mapImg, accImg, failedImg, numImg, batterImg;
    // 游戏场景内的子状态
    private short sceneState;
    /**
     * Toggled by key 7 while aiming. drawBackground reads it to draw or hide the grid overlays.
     */
    public static boolean showGrid;
    /**
     * hitPending makes advanceTurn keep the turn with the side that just hit. pendingShot starts
     * the player's shot timeline. fireVisible shows the fire animation band.
     */
    private boolean playerTurn, fireVisible, hitPending, pendingShot;
    /**
     * Set when the first load finishes, which makes the continue item selectable. It is cleared
     * when a stage is lost or when the closing script ends.
     */
    private boolean gameStarted = false;
    private CovertMIDlet midlet = null;
    private Font font;
    /**
     * Top-level state changed through setState: 1 load, 2 logo, 3 menu, 4 game, 5 a text-only
     * records screen, 6 help form, 7 sound options, 8 about form, 9 high scores, 10 name entry, 11
     * pause, 12 title screen.
     */
    private byte state = 0;
    /**
     * Time the last repaint took. run uses it to sleep for the rest of a 100 ms frame.
     */
    private long frameMillis;
    /**
     * Volatile so that run sees stopThread's null, or a newer thread, and leaves its loop.
     */
    private volatile Thread gameThread;
    /**
     * Bits of the keys currently held. keyPressed sets them; keyReleased or clearKeys clears them.
     */
    private int keyState = 0;
    /**
     * Copy of keyState taken at each press. isKeyPressed consumes one bit per read, and paint
     * zeroes the copy afterwards, so a press is only reported by the paint that follows it.
     */
    private int pressedKeys = 0;
    private Image logoImage = null;
    /**
     * Counts logo paints from 0 to 40. The two logo images load at paints 0 and 20.
     */
    private byte logoFrame = 0;
    private Image titleImage = null;
    /**
     * Set once any key reaches the title screen. The prompt then blinks for titleTimer paints
     * before the menu opens.
     */
    private boolean keyPending = false;
    private byte blinkPhase = 0;
    /**
     * 16 paints, about 1.6 s at the 100 ms frame.
     */
    private byte titleTimer = 16;
    /**
     * Index into GameUtil.menuItems, as keyPressed handles it: 0 new game, 1 continue, 2 sound
     * options, 3 helpForm, 4 aboutForm, 5 exit.
     */
    private byte menuIndex = 0;
    /**
     * Sound setting at the moment the options screen opened; cancel restores it.
     */
    private boolean soundWasOn;
    /**
     * Loading step, advanced once per paint in state 1. loadDone turns true at step 12.
     */
    private byte loadStep = 0;
    private boolean loadDone = false;
    /**
     * Six slots, although only five are shown and saved. Name entry writes into the last slot, and
     * saveScores sorts all six before writing the top five.
     */
    private String[] rankNames = { "AAA", "AAA", "AAA", "AAA", "AAA", "AAA" };
    private int[] rankScores = { 1000, 800, 600, 400, 200, 100 };
    /**
     * The three characters being entered. nameCursor (0 to 2) is the slot being edited, and
     * letterIndex (0 to 27) is the highlighted picker item.
     */
    private char[] nameChars;
    private byte nameCursor, letterIndex;
    /**
     * Built on first use in paint states 6 and 8.
     */
    private Form helpForm = null;
    private Form aboutForm = null;
    /**
     * Page index within the current stage's intro script. newGame resets it to 0.
     */
    private byte introStep;
    /**
     * Page image of the current intro step. It is set to null on each page turn, so the next step
     * loads its own image.
     */
    private Image introImage = null;
    /**
     * introDone allows the page turn once the text has fully unrolled. mapVisible shows the stage
     * map behind the text or in place of it.
     */
    private boolean introDone = false, mapVisible = false;
    /**
     * Page position, the number of paint ticks since the page began unrolling, and the page length
     * in 14-px lines.
     */
    private int introX, introY, introTicks, introLength;
    /**
     * Map marker centres, indexed by stage. Row 0 is never read because stages start at 1, and
     * stage 6 never sets mapVisible, so no row 6 is needed.
     */
    private int[][] stagePositions = {
            new int[2],
            {
                    71, 146 },
            {
                    61, 114 },
            {
                    90, 105 },
            {
                    121, 98 },
            {
                    145, 56 } };
    /**
     * Holds 119 or 133 and serves both as the chosen option and as the y of the 14-px highlight
     * bar, so the two bars sit one above the other. The sound screen reuses it: its box x is
     * optionSelector - 31, which is 88 for on and 102 for off.
     */
    private int optionSelector = 119;
    /**
     * Footprint of the unit on the cursor during manual placement, set from boatKind on every
     * placement paint.
     */
    private int extraCols, extraRows, boatW, boatH;
    /**
     * typeCounts index of the unit on the cursor: 0 square, 1 three-cell, 2 two-cell, 3 single.
     */
    private short boatSize;
    /**
     * Whether every cell of the footprint is free. It is recomputed on each placement paint and
     * checked when fire is pressed.
     */
    private boolean canPlace = true;
    private Image unitIcon;
    /**
     * Unit type chosen in the picker, 0 to 3 from the largest unit to the single. It indexes
     * typeCounts and taninImages.
     */
    private int boatPick = 0;
    /**
     * Kind code passed to Boat: 1 single; 2 and 3 the two-cell unit across and down; 4 and 5 the
     * three-cell unit across and down; 6 the 2 × 2 square. newGame passes the same codes to Ship
     * with the same footprints.
     */
    private byte boatKind;
    /**
     * taninImages holds one picker picture per unit type. panelImages holds the deployment panels,
     * and slot 0 is reused for whichever single panel the current screen shows.
     */
    private Image[] taninImages = new Image[4], panelImages = new Image[5];
    /**
     * Which 60-px band of fireFrame is shown; it restarts at 0 with each shot.
     */
    private byte fireBand = 0;
    /**
     * Set by any hit. updateShake plays its four steps and then clears it.
     */
    private boolean shaking;
    // 震动动画步数
    private byte shakeStep = 0;
    // 十字扩散的当前半径
    private byte shotSpreadStep = 0;
    /**
     * While planeFlying is set, planeX moves 15 px left per paint until it passes -60.
     */
    private boolean planeFlying = false;
    /**
     * Banner slide offsets in pixels: 0 when hidden, 38 when fully in.
     */
    private byte bombBannerY = 0;
    private byte reportBannerY = 0;
    private int planeX, planeY;
    /**
     * Sound options panel, loaded on entry to the screen and dropped on leaving it.
     */
    private Image optionsImage;
    /**
     * Stays null if the music could not be created; both music methods return early in that case.
     */
    private Player audioPlayer = null;

    /**
     * Leaves the canvas in logo state 2 with sound on and both boards allocated but empty. Frames
     * advance only once startThread runs the loop.
     */
    public BattleCanvas(CovertMIDlet midlet) {
        try {
            // Any failure while creating the music is only logged, and the game then runs without
            // sound.
            InputStream resourceAsStream = this.getClass().getResourceAsStream(
                    "/fight.mid");
            this.audioPlayer = Manager.createPlayer(resourceAsStream,
                    "audio/midi");
            // realize and prefetch acquire the player's resources up front, so the start call in
            // startMusic has less work to do on the paint path.
            this.audioPlayer.realize();
            this.audioPlayer.prefetch();
            resourceAsStream.close();
        } catch (Exception e) {
            System.out.println("sound create fail");
        }

        setFullScreenMode(true);

        this.midlet = midlet;
        setFullScreenMode(true);
        // Small system font for every string drawn. paint applies it at the start of each call.
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // The game opens at the logo, which leads to the title screen and then the menu.
        setState((byte) 2);
        GameUtil.soundOn = true;
        GameUtil.frame = 0;
        // Replaces the default table only if a saved record exists and reads cleanly.
        loadScores();

        // newGame sets the same values again at each stage. The constructor needs them here to
        // size the boards and to place the right-hand origin.
        mapWidth = 24;
        mapHeight = 10;
        gridCols = 10;
        gridRows = 10;

        // Both boards are indexed [column][row]. The first index is bounded by gridCols and the
        // second by gridRows, and both are 10. The cells stay null until newGame and
        // resetEnemyGrid fill them. The loading path runs resetGame before the first switch to
        // state 4.
        playerCells = new Cell[gridCols][gridRows];
        enemyCells = new Cell[gridCols][gridRows];
        // Both arrays have ten slots, one per unit of the fixed mix: 1 square, 2 three-cell, 3
        // two-cell and 4 single units.
        fleet = new Ship[10];
        boats = new Boat[10];
        shipCount = 0;
        boatCount = 0;

        // The cursor starts near the middle of the 10 × 10 board.
        cursorCol = 5;
        cursorRow = 5;
        scrollX = 0;
        scrollY = 0;
        playerOriginX = 8;
        // Precedence makes this 8 + ((24 - 10) << 4) = 232, so the right board begins 14 columns
        // of 16 px after the left one. With scrollX at 224 it lands at screen x 8, the same place
        // the left board takes at scrollX 0.
        enemyOriginX = 8 + (mapWidth - gridCols << 4);
        enemyOriginY = 24;
        playerOriginY = 24;

        // Tick counters and air strike state start idle. newGame repeats these resets at every
        // stage.
        frameTick = 0;
        bombTimer = 0;
        reportTimer = 0;
        turnCount = 0;
        // One air strike per stage; newGame sets this back to 1.
        bonusCharges = 1;
        bombingRequest = false;
        reportRequest = false;
        bombingDone = false;
        reportDone = false;
        aimActive = false;
        placingBoat = false;
        fireRequested = false;

        // These are new empty arrays. loadAssets steps 6 and 7 test slot 0 for null, so they load
        // the frames again for this canvas.
        playerFireFrames = new Image[4];
        enemyFireFrames = new Image[4];
        craterFrames = new Image[3];

        // Battle begins on the player's turn with the grid overlay shown.
        showGrid = true;
        playerTurn = true;
        fireVisible = false;
        hitPending = false;
        pendingShot = false;
    }

    /**
     * 切换游戏状态
     */
    private void setState(byte state) {
        // Every state change passes through here, so music, lazily loaded images and key bits are
        // handled in one place.
        this.state = state;
        // Music plays only in state 4. Leaving it for any other state stops and rewinds the
        // player, and the paint of state 4 starts it again while sound is on.
        if (this.state != 4) {
            stopMusic();
        }
        switch (this.state) {
            // The menu background is loaded once, and title state 12 shares it.
            case 3:
                if (titleImage == null) {
                    titleImage = GameUtil.loadImage("/title.png");
                }
                break;
            // Name entry opens with three blank slots, the cursor on the first slot and the picker
            // on A.
            case 10:
                nameChars = new char[] { '_', '_', '_' };
                nameCursor = 0;
                letterIndex = 0;
                break;
        }
        // Clearing both key words keeps the key that caused the switch from acting again in the
        // new state, even while it is still held.
        clearKeys();
    }

    // ════════ 渲染 ════════
    public final void paint(Graphics graphics) {
        // Any exception in a frame is swallowed, and finally clears pressedKeys. A press not read
        // during this paint is therefore dropped, while a held key keeps reporting through
        // keyState.
        try {
            graphics.setFont(this.font);
            // 176 × 220 is the screen area all drawing here assumes. The clip is reset at the
            // start of every frame.
            graphics.setClip(0, 0, 176, 220);
            // A state changed during a paint is drawn from the next paint on, because this switch
            // has already chosen its branch.
            switch (this.state) {
                // ---- 加载资源 ----
                case 1:
                    // Resources load one loadAssets step per paint. Step 12 sets loadDone, and the
                    // paint after that builds a new game and enters state 4.
                    if (this.loadDone) {
                        // loadStep is reset so a later new game loads again from step 0, where the
                        // null tests in loadAssets skip groups already loaded.
                        this.loadStep = 0;
                        // resetGame builds stage 1's boards and fleet before state 4 first draws
                        // them.
                        resetGame();
                        // From now on the menu's continue item returns to this game.
                        this.gameStarted = true;
                        setState((byte) 4);
                    } else {
                        loadAssets();
                        this.loadStep++;
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 176, 220);
                        graphics.setColor(0xFFFFFF);
                        graphics.drawString(GameUtil.getText(18), 88, 60,
                                Graphics.HCENTER | Graphics.TOP);
                        // The bar grows 10 px per step, up to 100 px from x 38. At full length it
                        // is centred on the 176-px screen, with 38 px on each side.
                        graphics.fillRect(38, 100, (this.loadStep > 10 ? 10
                                : this.loadStep) * 10, 5);
                    }
                    break;
                // ---- Logo ----
                case 2:
                    // The logo plays for 40 paints, about 4 s, whatever keys are pressed, then
                    // hands over to the title screen.
                    if (this.logoFrame == 40) {
                        if (this.logoImage != null) {
                            this.logoImage = null;
                            System.gc();
                        }
                        this.logoFrame = 0;
                        // The title screen starts with its countdown, blink and key flag fresh.
                        this.titleTimer = 16;
                        this.blinkPhase = 0;
                        this.keyPending = false;
                        setState((byte) 12);
                        clearKeys();
                    } else {
                        // The logo images are loaded only at paints 0 and 20 and dropped after one
                        // draw, so only those two paints draw anything.
                        switch (this.logoFrame) {
                            case 0:
                                this.logoImage = GameUtil.loadImage("/logo_0.png");
                                break;
                            case 20:
                                this.logoImage = GameUtil.loadImage("/logo_1.png");
                                break;
                        }
                        if (this.logoImage != null) {
                            // White background with the logo centred on the screen.
                            graphics.setColor(0xFFFFFF);
                            graphics.fillRect(0, 0, 176, 220);
                            graphics.drawImage(this.logoImage, 88, 110,
                                    Graphics.HCENTER | Graphics.VCENTER);
                            this.logoImage = null;
                        }
                        this.logoFrame++;
                    }
                    break;
                // ---- 标题菜单 ----
                case 3:
                    // The menu only draws here; moving and choosing happen in keyPressed for state
                    // 3.
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 220);
                    graphics.drawImage(this.titleImage, 88, 110,
                            Graphics.HCENTER | Graphics.VCENTER);

                    // A grey strip near the bottom holds the one menu item currently selected.
                    graphics.setColor(64, 64, 64);
                    graphics.fillRect(0, 188, 176, 19);
                    graphics.setColor(255, 255, 0);
                    // 未开始游戏时“继续”项显示为灰色
                    if (!this.gameStarted && this.menuIndex == 1) {
                        graphics.setColor(147, 147, 147);
                    }
                    // menuItems maps each menu position to a text id for GameUtil.getText.
                    graphics.drawString(GameUtil.getText(GameUtil.menuItems[this.menuIndex]),
                            88, 189, Graphics.HCENTER | Graphics.TOP);
                    break;
                // ---- 游戏主场景 ----
                case 4:
                    // Called on every paint; startMusic returns at once while the player is
                    // already started.
                    if (GameUtil.soundOn) {
                        startMusic();
                    }
                    // Bit 18 is the right soft key (-7 or -11 in keyPressed); it returns to the
                    // menu with continue selected. Bit 17, the left soft key, opens the pause
                    // screen.
                    if (isKeyPressed((byte) 18)) {
                        setState((byte) 3);
                        this.menuIndex = 1;
                    } else if (isKeyPressed((byte) 17)) {
                        setState((byte) 11);
                    } else {
                        // sceneState values: 0 intro, 4 deployment choice, 5 manual placement, 6
                        // automatic placement, 7 placement confirm, 10 battle, 15 air strike, 20
                        // stage result, 50 first-stage hint panel.
                        switch (this.sceneState) {
                            case 0: // 关卡介绍
                                // Bits 14 and 5 are the fire action and key 5. They turn the page
                                // only after the text has fully unrolled.
                                if ((isKeyPressed((byte) 14) || isKeyPressed((byte) 5))
                                        && this.introDone) {
                                    // The next step starts unrolling from tick 0, reached at the end
                                    // of this frame, and loads its own page image on the next one.
                                    this.introImage = null;
                                    this.introTicks = -1;
                                    this.introLength = 0;
                                    this.introX = 0;
                                    this.introY = -10;
                                    this.introDone = false;
                                    this.introStep++;
                                    clearKeys();
                                } else {
                                    // Each stage's script sets the page image and text box for the
                                    // current step. Because introImage is cleared on a page turn,
                                    // each page image is loaded once for its step.
                                    switch (stage) {
                                        case 1:
                                            switch (this.introStep) {
                                                case 0:
                                                    // Stage 1 has three text pages, then the map with
                                                    // its blinking marker, then deployment.
                                                    this.mapVisible = false;
                                                    if (this.introImage == null) {
                                                        this.introImage = GameUtil
                                                                .loadImage("/intro011.png");
                                                    }
                                                    this.introX = 10;
                                                    this.introY = 70;
                                                    this.introLength = 5;
                                                    break;
                                                case 1:
                                                    if (this.introImage == null) {
                                                        this.introImage = GameUtil
                                                                .loadImage("/intro012.png");
                                                    }
                                                    this.introX = 10;
                                                    this.introY = 56;
                                                    this.introLength = 7;
                                                    break;
                                                case 2:
                                                    if (this.introImage == null) {
                                                        this.introImage = GameUtil
                                                                .loadImage("/intro013.png");
                                                    }
                                                    this.introX = 10;
                                                    this.introY = 98;
                                                    this.introLength = 2;
                                                    break;
                                                case 3:
                                                    // Step 3 shows the map with stage 1's marker.
                                                    this.mapVisible = true;
                                                    break;
                                                case 4:
                                                    this.mapVisible = false;
                                                    this.mapImg = null;
                                                    this.pointImg = null;
                                                    this.pointImg2 = null;
                                                    // Leaving the intro drops the map images. newGame
                                                    // reloads them only while mapImg is null, which this
                                                    // guarantees for the next stage's intro.
                                                    this.sceneState = 4;
                                                    break;
                                            }
                                            break;
                                        case 2:
                                            switch (this.introStep) {
                                                case 0:
                                                    // Stages 2 to 4 show only the map, then go to
                                                    // deployment.
                                                    this.mapVisible = true;
                                                    break;
                                                case 1:
                                                    this.mapVisible = false;
                                                    this.mapImg = null;
                                                    this.pointImg = null;
                                                    this.pointImg2 = null;
                                                    this.sceneState = 4;
                                                    break;
                                            }
                                            break;
                                        case 3:
                                            switch (this.introStep) {
                                                case 0:
                                                    this.mapVisible = true;
                                                    break;
                                                case 1:
                                                    this.mapVisible = false;
                                                    this.mapImg = null;
                                                    this.pointImg = null;
                                                    this.pointImg2 = null;
                                                    this.sceneState = 4;
                                                    break;
                                            }
                                            break;
                                        case 4:
                                            switch (this.introStep) {
                                                case 0:
                                                    this.mapVisible = true;
                                                    break;
                                                case 1:
                                                    this.mapVisible = false;
                                                    this.mapImg = null;
                                                    this.pointImg = null;
                                                    this.pointImg2 = null;
                                                    this.sceneState = 4;
                                                    break;
                                            }
                                            break;
                                        case 5:
                                            switch (this.introStep) {
                                                case 0:
                                                    // Stage 5 lays six pages over the map, in top or
                                                    // bottom boxes, before deployment.
                                                    this.mapVisible = true;
                                                    if (this.introImage == null) {
                                                        this.introImage = GameUtil
                                                                .loadImage("/intro031.png");
                                                    }
                                                    setIntroTop();
                                                    break;
                                                case 1:
                                                    if (this.introImage == null) {
                                                        this.introImage = GameUtil
                                                                .loadImage("/intro032.png");
                                                    }
                                                    setIntroBottom();
                                                    break;
                                                case 2:
                                                    if (this.introImage == null) {
                                                        this.introImage = GameUtil
                                                                .loadImage("/intro033.png");
                                                    }
                                                    setIntroTop();
                                                    break;
                                                case 3:
                                                    if (this.introImage == null) {
                                                        this.introImage = GameUtil
                                                                .loadImage("/intro034.png");
                                                    }
                                                    setIntroTop();
                                                    break;
                                                case 4:
                                                    if (this.introImage == null) {
                                                        this.introImage = GameUtil
                                                                .loadImage("/intro035.png");
                                                    }
                                                    setIntroBottom();
                                                    break;
                                                case 5:
                                                    if (this.introImage == null) {
                                                        this.introImage = GameUtil
                                                                .loadImage("/intro036.png");
                                                    }
                                                    setIntroBottom();
                                                    break;
                                                case 6:
                                                    this.mapVisible = false;
                                                    this.mapImg = null;
                                                    this.pointImg = null;
                                                    this.pointImg2 = null;
                                                    this.sceneState = 4;
                                                    break;
                                            }
                                            break;
                                        case 6:
                                            switch (this.introStep) {
                                                case 0:
                                                    // Stage 6 is the closing script: two pages, then the
                                                    // game resets to stage 1, goes back through the logo
                                                    // and no longer counts as started.
                                                    this.mapVisible = false;
                                                    if (this.introImage == null) {
                                                        this.introImage = GameUtil
                                                                .loadImage("/intro041.png");
                                                    }
                                                    this.introX = 10;
                                                    this.introY = 70;
                                                    this.introLength = 6;
                                                    break;
                                                case 1:
                                                    if (this.introImage == null) {
                                                        this.introImage = GameUtil
                                                                .loadImage("/intro042.png");
                                                    }
                                                    this.introX = 10;
                                                    this.introY = 98;
                                                    this.introLength = 1;
                                                    break;
                                                case 2:
                                                    stage = 1;
                                                    setState((byte) 2);
                                                    this.menuIndex = 0;
                                                    this.gameStarted = false;
                                                    break;
                                            }
                                            break;
                                    }
                                }

                                // The screen is cleared on every intro paint, so the map, the
                                // blinking markers and the unrolled text are redrawn each frame.
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, 176, 220);
                                if (this.mapVisible) {
                                    // 地图与关卡位置标记
                                    graphics.setClip(0, 0, 176, 220);
                                    // The map sits at y 38, below the title line.
                                    graphics.drawImage(this.mapImg,
                                            0, 38, 0);
                                    // Stage 5 shows the two talkImg boxes with renImg1 and renImg2
                                    // instead of the stage title.
                                    if (stage == 5) {
                                        graphics.drawImage(this.talkImg, 0, 0, 0);
                                        graphics.drawImage(this.renImg1, 3, 3, 0);
                                        graphics.drawImage(this.talkImg, 0, 182, 0);
                                        graphics.drawImage(this.renImg2, 3, 185, 0);
                                    } else {
                                        graphics.setColor(0xFFFFFF);
                                        // Stages other than 5 show their number above the map.
                                        graphics.drawString("STAGE " + stage, 88, 20,
                                                Graphics.HCENTER | Graphics.TOP);
                                    }
                                    // Stage 1 blinks its marker only on its map step. Later stages
                                    // mark every earlier stage with pointImg2 and blink the
                                    // current one, which is visible on even values of
                                    // GameUtil.frame, so every other frame.
                                    switch (stage) {
                                        case 1:
                                            switch (this.introStep) {
                                                case 3:
                                                    if (GameUtil.frame % 2 == 0) {
                                                        graphics.drawImage(
                                                                this.pointImg,
                                                                this.stagePositions[stage][0],
                                                                this.stagePositions[stage][1],
                                                                Graphics.HCENTER | Graphics.VCENTER);
                                                    }
                                                    break;
                                            }
                                            break;
                                        default:
                                            // j runs over the stages already passed, from 1 up to
                                            // stage - 1.
                                            for (byte j = 1; j < stage; j++) {
                                                graphics.drawImage(this.pointImg2,
                                                        this.stagePositions[j][0],
                                                        this.stagePositions[j][1],
                                                        Graphics.HCENTER | Graphics.VCENTER);
                                            }
                                            if (GameUtil.frame % 2 == 0) {
                                                graphics.drawImage(this.pointImg,
                                                        this.stagePositions[stage][0],
                                                        this.stagePositions[stage][1],
                                                        Graphics.HCENTER | Graphics.VCENTER);
                                            }
                                    }
                                }
                                graphics.setColor(0xFFFFFF);
                                // 文字逐行展开，展开完成后才允许翻页
                                if (++this.introTicks > this.introLength << 1
                                        && this.introStep < 7) {
                                    // Once done, the page may be turned and the marker starts
                                    // blinking.
                                    this.introDone = true;
                                    if (GameUtil.frame % 2 == 0) {
                                        // The turn-page marker blinks at x 166 just under the last
                                        // line, at y = introY + introLength * 14 - 2. For example,
                                        // 70 + 70 - 2 = 138.
                                        graphics.drawImage(this.pconImg,
                                                166, this.introY
                                                        + this.introLength
                                                        * 14
                                                        - 2, 0);
                                    }
                                }
                                // The page unrolls 8 px per paint, and a page is read as
                                // introLength lines of 14 px. With introLength 5 the page counts as
                                // done at tick 11, when 88 px are visible, more than the 70 px of
                                // five lines.
                                graphics.setClip(0, this.introY, 176,
                                        this.introTicks << 3);
                                // Drawn inside the clip just set, so only the unrolled height of
                                // the page shows.
                                graphics.drawImage(this.introImage, this.introX,
                                        this.introY, Graphics.TOP | Graphics.LEFT);
                                break;
                            // Deployment happens on the right-hand board, which scrollX 224 brings
                            // on screen.
                            case 4: // 部署方式选择
                                scrollX = 224;
                                drawBackground(graphics);
                                drawFooter(graphics);
                                // drawMenuPanel both reads the choice keys and draws the automatic
                                // or manual choice.
                                drawMenuPanel(graphics);
                                break;
                            case 5: // 手动部署
                                scrollX = 224;
                                drawBackground(graphics);
                                // While a unit is on the cursor, keys move, rotate and drop it.
                                // Otherwise the picker below chooses a type.
                                if (this.placingBoat) {
                                    // 旋转：横向与纵向互换
                                    if (isKeyPressed((byte) 7)) {
                                        // Kinds 1 and 6 have no rotated form, since a 1 × 1 or 2 ×
                                        // 2 footprint is the same either way.
                                        if (this.boatKind == 2) {
                                            this.boatKind = 3;
                                        } else if (this.boatKind == 3) {
                                            this.boatKind = 2;
                                        } else if (this.boatKind == 4) {
                                            this.boatKind = 5;
                                        } else if (this.boatKind == 5) {
                                            this.boatKind = 4;
                                        }
                                        // Keys are cleared so that one press rotates once.
                                        clearKeys();
                                    }
                                    // extraCols and extraRows are how far the unit reaches past the
                                    // anchor cell (width - 1 and height - 1). boatW and boatH are
                                    // the full footprint in cells, and boatSize is the typeCounts
                                    // index.
                                    switch (this.boatKind) {
                                        case 1:
                                            this.boatSize = 3;
                                            this.extraRows = this.extraCols = 0;
                                            this.boatW = (this.boatH = 1);
                                            break;
                                        case 2:
                                            this.boatSize = 2;
                                            this.extraCols = 1;
                                            this.boatW = 2;
                                            this.extraRows = 0;
                                            this.boatH = 1;
                                            break;
                                        case 3:
                                            this.boatSize = 2;
                                            this.extraRows = 1;
                                            this.boatH = 2;
                                            this.extraCols = 0;
                                            this.boatW = 1;
                                            break;
                                        case 4:
                                            this.boatSize = 1;
                                            this.extraCols = 2;
                                            this.boatW = 3;
                                            this.extraRows = 0;
                                            this.boatH = 1;
                                            break;
                                        case 5:
                                            this.boatSize = 1;
                                            this.extraRows = 2;
                                            this.boatH = 3;
                                            this.extraCols = 0;
                                            this.boatW = 1;
                                            break;
                                        case 6:
                                            // The square reaches one cell right and one cell down,
                                            // so the clamp below keeps its anchor at column and
                                            // row 8 or less.
                                            this.boatSize = 0;
                                            this.extraRows = 1;
                                            this.extraCols = 1;
                                            this.boatW = (this.boatH = 2);
                                            break;
                                    }
                                    // The clamp must come before the free checks, because they
                                    // read up to two cells right of and below the cursor. A
                                    // vertical three-cell unit (extraRows 2) can start no lower
                                    // than row 10 - 2 - 1 = 7.
                                    if (cursorRow > gridRows - this.extraRows
                                            - 1) {
                                        cursorRow = (short) (gridRows
                                                - this.extraRows - 1);
                                    }
                                    if (cursorCol > gridCols - this.extraCols
                                            - 1) {
                                        cursorCol = (short) (gridCols
                                                - this.extraCols - 1);
                                    }
                                    // After fire, the unit is dropped on tick 1 and the next type
                                    // is chosen on tick 5. Movement keys are not read until then,
                                    // because this branch replaces the key handling.
                                    if (this.fireRequested) {
                                        this.frameTick++;
                                        switch (this.frameTick) {
                                            case 1: // 放下单位
                                                // boatCount is the next free slot, 0 to 9, so the
                                                // unit count and the array fill together.
                                                this.boats[boatCount] = new Boat(
                                                        this.boatKind,
                                                        cursorCol, cursorRow);
                                                this.typeCounts[this.boatSize]--;
                                                boatCount++;
                                                break;
                                            case 5: // 全部放完或选择下一种单位
                                                // Ten units complete the quota of 1 + 2 + 3 + 4 and
                                                // go straight to the confirm panel.
                                                if (boatCount == 10) {
                                                    this.sceneState = 7;
                                                } else {
                                                    this.placingBoat = false;
                                                    this.fireRequested = false;
                                                    // Up to three advances, wrapping at 4, move the
                                                    // picker to the next type with stock. With stock {0,
                                                    // 2, 3, 4} after the square is placed, boatPick
                                                    // moves from 0 to 1 and stops. While fewer than ten
                                                    // units are placed some type still has stock, and it
                                                    // is at most three positions away.
                                                    if (this.typeCounts[this.boatPick] == 0) {
                                                        this.boatPick = ++this.boatPick % 4;
                                                    }
                                                    if (this.typeCounts[this.boatPick] == 0) {
                                                        this.boatPick = ++this.boatPick % 4;
                                                    }
                                                    if (this.typeCounts[this.boatPick] == 0) {
                                                        this.boatPick++;
                                                    }
                                                    this.boatPick = this.boatPick % 4;
                                                }
                                                // frameTick returns to 0 so the next drop starts its
                                                // own timeline.
                                                this.frameTick = 0;
                                                break;
                                        }
                                    } else {
                                        // Arrow bits: 11 up, 13 down, 10 left, 12 right. The lower
                                        // and right limits keep the whole footprint on the board.
                                        if (isKeyPressed((byte) 11)) {
                                            if (cursorRow > 0) {
                                                cursorRow--;
                                            }
                                        } else if (isKeyPressed((byte) 13)
                                                && cursorRow < gridRows
                                                        - this.extraRows - 1) {
                                            cursorRow++;
                                        }

                                        if (isKeyPressed((byte) 10)) {
                                            if (cursorCol > 0) {
                                                cursorCol--;
                                            }
                                        } else if (isKeyPressed((byte) 12)
                                                && cursorCol < gridCols
                                                        - this.extraCols - 1) {
                                            cursorCol++;
                                        }
                                        // Fire drops the unit only while canPlace is set;
                                        // otherwise the keys are just cleared.
                                        if (isKeyPressed((byte) 14)
                                                || isKeyPressed((byte) 5)) {
                                            if (this.canPlace) {
                                                this.fireRequested = true;
                                            }
                                            clearKeys();
                                        }
                                        // Key 1 stops placing early and opens the confirm panel.
                                        // With fewer than ten units, that panel offers either
                                        // restarting or carrying on.
                                        if (isKeyPressed((byte) 1)) {
                                            this.sceneState = 7;
                                            clearKeys();
                                        }
                                    }
                                    // 检查目标格子是否都空闲
                                    switch (this.boatKind) {
                                        // The free checks read the anchor plus extraCols cells to
                                        // the right and extraRows below; the clamp above keeps all
                                        // of them inside the 10 × 10 board.
                                        case 1:
                                            this.canPlace = enemyCells[cursorCol][cursorRow].free;
                                            break;
                                        case 2:
                                            this.canPlace = (enemyCells[cursorCol][cursorRow].free && enemyCells[cursorCol + 1][cursorRow].free);
                                            break;
                                        case 3:
                                            this.canPlace = (enemyCells[cursorCol][cursorRow].free && enemyCells[cursorCol][cursorRow + 1].free);
                                            break;
                                        case 4:
                                            this.canPlace = (enemyCells[cursorCol][cursorRow].free
                                                    && enemyCells[cursorCol + 1][cursorRow].free && enemyCells[cursorCol + 2][cursorRow].free);
                                            break;
                                        case 5:
                                            this.canPlace = (enemyCells[cursorCol][cursorRow].free
                                                    && enemyCells[cursorCol][cursorRow + 1].free && enemyCells[cursorCol][cursorRow + 2].free);
                                            break;
                                        case 6:
                                            this.canPlace = (enemyCells[cursorCol][cursorRow].free
                                                    && enemyCells[cursorCol + 1][cursorRow].free
                                                    && enemyCells[cursorCol][cursorRow + 1].free && enemyCells[cursorCol + 1][cursorRow + 1].free);
                                            break;
                                    }
                                    // The clip limits the animated cursor to the footprint. The
                                    // sprite slides left by GameUtil.frame pixels, 0 to 3, to
                                    // animate inside it.
                                    graphics.setClip((cursorCol << 4) + enemyOriginX
                                            - scrollX, (cursorRow << 4)
                                            + playerOriginY, 16 * this.boatW,
                                            16 * this.boatH);
                                    graphics.drawImage(
                                            (this.canPlace ? this.selectCursorY
                                                    : this.selectCursorN),
                                            (cursorCol << 4) + enemyOriginX
                                                            - scrollX
                                                            - GameUtil.frame,
                                            (cursorRow << 4) + playerOriginY, 0);
                                    // The clip is reset before the overlays, which span the full
                                    // width.
                                    graphics.setClip(0, 0, 176, 220);
                                    // The help overlay and the placement panel are drawn over the
                                    // top of the screen while a unit is being placed.
                                    graphics.drawImage(this.helpImg, 0, 0,
                                            Graphics.TOP | Graphics.LEFT);
                                    // panelImages[2] is the placement panel loaded by
                                    // drawMenuPanel.
                                    graphics.drawImage(this.panelImages[2], 88,
                                            2, Graphics.HCENTER | Graphics.TOP);
                                }
                                drawBoard(graphics);
                                // In the picker, left and right step boatPick between 0 and 3
                                // without wrapping. Fire takes a unit of that type onto the cursor
                                // if any remain.
                                if (!this.placingBoat) {
                                    if (isKeyPressed((byte) 10)) {
                                        if (this.boatPick > 0) {
                                            this.boatPick--;
                                        }
                                    } else if (isKeyPressed((byte) 12)
                                            && this.boatPick < 3) {
                                        this.boatPick++;
                                    }
                                    if (isKeyPressed((byte) 14)
                                            || isKeyPressed((byte) 5)) {
                                        if (this.typeCounts[this.boatPick] > 0) {
                                            // Each unit starts at (4, 4), where even the square
                                            // and a three-cell unit fit before any clamp, since 4
                                            // + 2 = 6 is within the board.
                                            cursorRow = 4;
                                            cursorCol = 4;
                                            this.placingBoat = true;
                                        }
                                    }
                                    // Clearing the keys every paint means a held arrow moves the
                                    // picker only once per press.
                                    clearKeys();
                                    // boatPick runs from the largest unit to the smallest, in the
                                    // same order as the typeCounts slots. typeCounts[boatPick] is
                                    // therefore the stock of the type shown.
                                    switch (this.boatPick) {
                                        case 0:
                                            this.unitIcon = this.unitImg4;
                                            this.boatKind = 6;
                                            break;
                                        case 1:
                                            this.unitIcon = this.unitImg3;
                                            this.boatKind = 4;
                                            break;
                                        case 2:
                                            this.unitIcon = this.unitImg2;
                                            this.boatKind = 2;
                                            break;
                                        case 3:
                                            this.unitIcon = this.unitImg1;
                                            this.boatKind = 1;
                                            break;
                                    }
                                    // The picker panel shows the type's icon, its taninImages
                                    // picture, its size and its remaining stock, in a black band
                                    // from y 40 to 100.
                                    graphics.setColor(0);
                                    graphics.fillRect(0, 40, 176, 60);
                                    graphics.drawImage(this.unitIcon, 20, 45, 0);
                                    graphics.setColor(0xFFFFFF);
                                    graphics.drawImage(
                                            this.taninImages[this.boatPick],
                                            90, 45, Graphics.TOP | Graphics.LEFT);
                                    graphics.drawImage(this.panelImages[0], 90,
                                            62, Graphics.TOP | Graphics.LEFT);
                                    // 4 - boatPick is the number of cells the type covers: 4 for
                                    // the square, down to 1 for the single.
                                    graphics.drawString(String.valueOf(4 - this.boatPick),
                                            120, 59, Graphics.HCENTER | Graphics.TOP);
                                    // Remaining stock of this type, read from typeCounts.
                                    graphics.drawString(
                                            String.valueOf(this.typeCounts[this.boatPick]),
                                            145, 76, Graphics.HCENTER | Graphics.TOP);
                                    // Each arrow appears only when the picker can move that way.
                                    if (this.boatPick > 0) {
                                        graphics.drawImage(this.panelLeftArrow,
                                                10, 70, Graphics.HCENTER | Graphics.VCENTER);
                                    }
                                    if (this.boatPick < 3) {
                                        graphics.drawImage(this.panelRightArrow,
                                                166, 70, Graphics.HCENTER | Graphics.VCENTER);
                                    }
                                }
                                drawFooter(graphics);
                                break;
                            // Shows the computer-made layout. Fire accepts it; key 7 throws it
                            // away and places a fresh one.
                            case 6: // 自动部署确认
                                scrollX = 224;
                                drawBackground(graphics);
                                drawBoard(graphics);
                                drawFooter(graphics);
                                if (isKeyPressed((byte) 14)
                                        || isKeyPressed((byte) 5)) {
                                    this.panelImages[0] = null;
                                    // Stage 1 shows a hint panel (scene 50) before the first shot,
                                    // and later stages go straight to battle. The aim starts at
                                    // the board centre with the left board on screen.
                                    this.sceneState = ((stage == 1) ? (short) 50
                                            : (short) 10);
                                    scrollX = 0;
                                    cursorRow = (cursorCol = 5);
                                    clearKeys();
                                } else {
                                    if (isKeyPressed((byte) 7)) {
                                        // The board and the units are cleared before placing
                                        // again, because placeEnemyFleet starts filling at the
                                        // current boatCount.
                                        resetEnemyGrid();
                                        placeEnemyFleet();
                                        clearKeys();
                                    }
                                    // helpImg and the confirm panel stay over the top of the
                                    // screen until fire is pressed.
                                    graphics.drawImage(this.helpImg, 0, 0,
                                            Graphics.TOP | Graphics.LEFT);
                                    graphics.drawImage(this.panelImages[0], 88,
                                            2, Graphics.HCENTER | Graphics.TOP);
                                }
                                break;
                            case 7: // 部署完成确认
                                drawConfirmPanel(graphics);
                                break;
                            // Both sides' shots run here as tick timelines driven by frameTick;
                            // the turn changes only through advanceTurn.
                            case 10: // 双方轮流射击
                                // turnCount rises each time the turn comes back to the player.
                                // From the fourth return on, with a charge left and in stages 1 to
                                // 3, the player's turn becomes the air strike. With one charge per
                                // stage, this happens at most once a stage.
                                if (this.turnCount > 3 && this.playerTurn
                                        && this.bonusCharges > 0
                                        && stage < 4) {
                                    this.sceneState = 15;
                                    this.bonusCharges--;
                                }
                                if (this.playerTurn) {
                                    // The player's shot: the fire animation shows on tick 1, hides
                                    // on tick 7, the cell is resolved on tick 12 and the turn is
                                    // settled on tick 22. The aim keys are ignored meanwhile.
                                    if (this.pendingShot) {
                                        this.frameTick++;
                                        switch (this.frameTick) {
                                            case 1:
                                                // 随机选一帧开火动画
                                                fireFrame = playerFireFrames[(GameUtil.random() % 4)];
                                                this.fireVisible = true;
                                                // fireBand restarts so the strip plays from its
                                                // first band.
                                                this.fireBand = 0;
                                                break;
                                            case 7:
                                                this.fireVisible = false;
                                                break;
                                            case 12:
                                                bombCell();
                                                break;
                                            case 22:
                                                // advanceTurn keeps the turn after a hit, so the
                                                // player aims again with hitFlag cleared and the
                                                // combo count kept.
                                                advanceTurn();
                                                this.frameTick = 0;
                                                // With pendingShot off the player is back to aiming.
                                                // If the turn passed, the computer branch runs from
                                                // the next paint.
                                                this.pendingShot = false;
                                                this.hitFlag = false;
                                                break;
                                        }
                                    } else {
                                        // The aim stays on the 10 × 10 board: mapHeight - 1 and
                                        // gridCols - 1 are both 9.
                                        if (isKeyPressed((byte) 11)) {
                                            if (cursorRow > 0) {
                                                cursorRow--;
                                            }
                                        } else if (isKeyPressed((byte) 13)
                                                && cursorRow < mapHeight - 1) {
                                            cursorRow++;
                                        }
                                        if (isKeyPressed((byte) 10)) {
                                            if (cursorCol > 0) {
                                                cursorCol--;
                                            }
                                        } else if (isKeyPressed((byte) 12)
                                                && cursorCol < gridCols - 1) {
                                            cursorCol++;
                                        }
                                        if (isKeyPressed((byte) 14)
                                                || isKeyPressed((byte) 5)) {
                                            // Only cells not yet shot accept fire; firing on a
                                            // used cell just clears the keys.
                                            if (!playerCells[cursorCol][cursorRow].shot) {
                                                this.pendingShot = true;
                                            }
                                            clearKeys();
                                        }
                                        if (isKeyPressed((byte) 7)) {
                                            // Key 7 toggles the grid overlays without using up the
                                            // turn.
                                            showGrid = !showGrid;
                                            clearKeys();
                                        }
                                        // Keeps the cursor column among the ten visible from
                                        // scrollX, in 16-px steps. With scrollX 32 and cursorCol
                                        // 1, 1 - 2 = -1, so scrollX becomes 16.
                                        if (this.playerTurn) {
                                            if (cursorCol - (scrollX >> 4) < 0) {
                                                scrollX = cursorCol << 4;
                                            } else
                                                if (cursorCol - (scrollX >> 4) >= 10) {
                                                    scrollX = (cursorCol
                                                            - 10 + 1) << 4;
                                                }
                                        }
                                    }
                                } else {
                                    // 敌方回合
                                    this.frameTick++;
                                    // The computer's shot: the fire animation shows on tick 3,
                                    // hides on tick 9, the target is chosen and resolved on tick
                                    // 14 and the turn is settled on tick 24. After a hit,
                                    // frameTick restarts and the computer fires again.
                                    switch (this.frameTick) {
                                        case 3:
                                            // 随机选一帧开火动画
                                            fireFrame = enemyFireFrames[(GameUtil.random() % 4)];
                                            this.fireVisible = true;
                                            this.fireBand = 0;
                                            break;
                                        case 9:
                                            this.fireVisible = false;
                                            break;
                                        case 14:
                                            // The first random hit sets huntMode, and from then on
                                            // aiMode picks the follow-up. Mode 1 probes a
                                            // neighbour of the first hit, mode 2 follows a
                                            // confirmed line, and mode 3 is set by a further hit
                                            // in mode 2.
                                            if (huntMode) {
                                                switch (aiMode) {
                                                    case 1:
                                                        huntAdjacent();
                                                        break;
                                                    case 2:
                                                        huntLine();
                                                        break;
                                                    case 3:
                                                        huntContinue();
                                                        break;
                                                }
                                            } else {
                                                // Until the first hit, shots land on random cells
                                                // not yet shot.
                                                randomShot();
                                            }
                                            break;
                                        case 24:
                                            advanceTurn();
                                            // frameTick restarts at 0 so the next computer shot,
                                            // or the next player turn, begins its own timeline.
                                            this.frameTick = 0;
                                            this.hitFlag = false;
                                            break;
                                    }
                                }
                                // The shake offset is updated before drawing, so this frame's
                                // boards already move.
                                updateShake();
                                // Layer order: background, the left board with sunk ships, the
                                // right board with units, front scenery, cursor, effects, the fire
                                // animation and the combo counter.
                                drawBackground(graphics);
                                drawShips(graphics);
                                drawBoard(graphics);
                                drawFooter(graphics);
                                if (this.playerTurn) {
                                    // The aim cursor is drawn one pixel up and left of the cell so
                                    // that it frames it.
                                    graphics.drawImage(this.selectCursor,
                                            (cursorCol << 4) + playerOriginX
                                                    - scrollX - 1,
                                            (cursorRow << 4) + playerOriginY
                                                    - 1, 0);
                                    // The animated 23-px strip shows only on cells that can still
                                    // be fired at; GameUtil.frame picks which 23-px frame sits
                                    // under the clip.
                                    if (!playerCells[cursorCol][cursorRow].shot) {
                                        graphics.setClip((cursorCol << 4) + playerOriginX
                                                - scrollX - 3, (cursorRow << 4)
                                                + playerOriginY - 3, 23, 23);
                                        graphics.drawImage(this.selectCursorA,
                                                (cursorCol << 4) + playerOriginX
                                                        - scrollX - 3,
                                                (cursorRow << 4) + playerOriginY
                                                        - 3 - GameUtil.frame * 23,
                                                0);
                                    }
                                }
                                drawEffects(graphics);
                                // fireFrame is a vertical strip of 60-px bands, and fireBand
                                // moves one band per paint. Both sides get six paints between
                                // showing and hiding, so bands 0 to 5 are shown.
                                if (this.fireVisible) {
                                    // fireBack fills the band first. The chosen strip is then slid
                                    // up 60 px per band under the same 60-px clip.
                                    graphics.setClip(0, 100, 176, 60);
                                    graphics.drawImage(fireBack, 0, 100, 0);
                                    graphics.drawImage(fireFrame, 0, 100
                                            - this.fireBand * 60, 0);
                                    this.fireBand++;
                                }
                                // 连击数显示
                                if (this.hitFlag && this.hitCount > 1) {
                                    int x;
                                    int y;
                                    // The player's counter follows the cursor. The computer's
                                    // counter uses playerOriginX, which is the screen x of the
                                    // right board, because enemyOriginX - scrollX = 232 - 224 = 8.
                                    if (this.playerTurn) {
                                        x = (cursorCol << 4) + playerOriginX
                                                - scrollX;
                                        // Subtracting frameTick lifts the counter by one pixel per
                                        // paint of the shot.
                                        y = (cursorRow << 4) + playerOriginY
                                                - this.frameTick + 8;
                                    } else {
                                        x = (this.targetCol << 4)
                                                + playerOriginX;
                                        y = (this.targetRow << 4)
                                                + playerOriginY
                                                - this.frameTick + 10;
                                    }
                                    // x is kept between 24 and 140 so that the two digit cells on
                                    // its left and batterImg on its right stay on the 176-px
                                    // screen.
                                    if (x > 140) {
                                        x = 140;
                                    }
                                    if (x < 24) {
                                        x = 24;
                                    }
                                    // batterImg is drawn just right of x, and the digits to its
                                    // left.
                                    graphics.drawImage(this.batterImg, x + 1, y,
                                            Graphics.VCENTER | Graphics.LEFT);
                                    // Each digit is an 11 × 14 cell of numImg. Shifting the strip
                                    // by 11 px per digit value brings the wanted cell under the
                                    // clip: the units digit sits just left of x, and the tens
                                    // digit one cell further left.
                                    graphics.setClip(x - 12, y - 7, 11, 14);
                                    graphics.drawImage(this.numImg, x - 1
                                            + this.hitCount % 10 * 11, y,
                                            Graphics.VCENTER | Graphics.RIGHT);
                                    // The tens digit appears only from 10 hits on.
                                    if (this.hitCount >= 10) {
                                        graphics.setClip(x - 23, y - 7, 11, 14);
                                        graphics.drawImage(this.numImg, x - 12
                                                + this.hitCount / 10 * 11, y,
                                                Graphics.VCENTER | Graphics.RIGHT);
                                    }
                                }
                                break;
                            // The air strike takes the player's turn. runBombingSequence advances
                            // its timeline except while the target is being chosen.
                            case 15: // 空袭
                                drawBackground(graphics);
                                drawShips(graphics);
                                drawBoard(graphics);
                                // While aiming, runBombingSequence is not called, so frameTick
                                // stays at 65 and the banners and the plane wait until fire
                                // confirms the target.
                                if (!this.aimActive) {
                                    runBombingSequence();
                                } else {
                                    // The air strike aim uses the same limits as the battle aim.
                                    if (isKeyPressed((byte) 11)) {
                                        if (cursorRow > 0) {
                                            cursorRow--;
                                        }
                                    } else if (isKeyPressed((byte) 13)
                                            && cursorRow < mapHeight - 1) {
                                        cursorRow++;
                                    }
                                    if (isKeyPressed((byte) 10)) {
                                        if (cursorCol > 0) {
                                            cursorCol--;
                                        }
                                    } else if (isKeyPressed((byte) 12)
                                            && cursorCol < gridCols - 1) {
                                        cursorCol++;
                                    }

                                    if (isKeyPressed((byte) 14)
                                            || isKeyPressed((byte) 5)) {
                                        // The confirmed cell goes to lastCol and lastRow, which
                                        // the plane and the cross strike read later.
                                        this.lastCol = cursorCol;
                                        this.lastRow = cursorRow;
                                        this.aimActive = false;
                                        clearKeys();
                                    }
                                    // Key 7 also toggles the grid while the air strike is being
                                    // aimed.
                                    if (isKeyPressed((byte) 7)) {
                                        showGrid = !showGrid;
                                        clearKeys();
                                    }
                                    // The 23 × 23 clip shows one frame of selectCursorB around the
                                    // cell, chosen by GameUtil.frame.
                                    graphics.setClip((cursorCol << 4)
                                            + playerOriginX - scrollX - 3,
                                            (cursorRow << 4) + playerOriginY
                                                    - 3, 23, 23);
                                    graphics.drawImage(this.selectCursorB,
                                            (cursorCol << 4) + playerOriginX
                                                    - scrollX - 3,
                                            (cursorRow << 4) + playerOriginY
                                                    - 3 - GameUtil.frame * 23,
                                            0);
                                    graphics.setClip(0, 0, 176, 220);
                                }
                                // Scenery, effects, banners and the plane are drawn over the
                                // boards, in that order.
                                drawFooter(graphics);
                                drawEffects(graphics);
                                // 上方提示框滑入/滑出
                                if (this.bombingRequest) {
                                    // Six paints of 6 px and one of 2 px bring the banner from 0
                                    // to 38, where its box at bombBannerY - 38 reaches y 0 and the
                                    // text appears. On retract it drops 6 px a paint, from 38 and
                                    // 32 down to 2 and then -4. The next paint then resets it and
                                    // hides the banner.
                                    if (this.bombingDone) {
                                        if (this.bombBannerY <= 0) {
                                            this.bombBannerY = 0;
                                            this.bombingRequest = false;
                                            this.bombingDone = false;
                                        } else {
                                            this.bombBannerY -= 6;
                                            this.bombTimer = 0;
                                        }
                                    } else if (this.bombTimer < 6) {
                                        this.bombTimer++;
                                        this.bombBannerY += 6;
                                    } else if (this.bombTimer < 7) {
                                        this.bombTimer++;
                                        this.bombBannerY += 2;
                                    }
                                    // The box slides down from above, with renImg1 3 px inside it.
                                    graphics.drawImage(this.talkImg, 0,
                                            this.bombBannerY - 38, 0);
                                    graphics.drawImage(this.renImg1, 3,
                                            this.bombBannerY - 35, 0);
                                    if (this.bombTimer >= 7) {
                                        graphics.drawString(
                                                "Bombing request!", 40, 5,
                                                Graphics.TOP | Graphics.LEFT);
                                    }
                                }
                                // 下方提示框滑入/滑出
                                if (this.reportRequest) {
                                    // The same slide from the bottom edge: at 38 the box sits at y
                                    // 220 - 38 = 182, the place the stage 5 intro also uses.
                                    if (this.reportDone) {
                                        if (this.reportBannerY <= 0) {
                                            this.reportBannerY = 0;
                                            this.reportRequest = false;
                                            this.reportDone = false;
                                        } else {
                                            this.reportBannerY -= 6;
                                            this.reportTimer = 0;
                                        }
                                    } else if (this.reportTimer < 6) {
                                        this.reportTimer++;
                                        this.reportBannerY += 6;
                                    } else if (this.reportTimer < 7) {
                                        this.reportTimer++;
                                        this.reportBannerY += 2;
                                    }
                                    graphics.drawImage(this.talkImg, 0,
                                            220 - this.reportBannerY, 0);
                                    graphics.drawImage(this.renImg2, 3, 220
                                            - this.reportBannerY + 3, 0);
                                    if (this.reportTimer >= 7) {
                                        graphics.drawString("Report on the", 40,
                                                182, Graphics.TOP | Graphics.LEFT);
                                        graphics.drawString("targets!", 40, 200,
                                                Graphics.TOP | Graphics.LEFT);
                                    }
                                }
                                // The plane enters at x 176 and moves 15 px a paint, so it is gone
                                // after 16 paints, at 176 - 240 = -64.
                                if (this.planeFlying) {
                                    this.planeX -= 15;
                                    graphics.drawImage(this.planeImg, this.planeX,
                                            this.planeY, 0);
                                    if (this.planeX < -60) {
                                        this.planeFlying = false;
                                    }
                                }
                                break;
                            // The result picture shows for 39 paints, since frameTick arrives here
                            // at 0. After that, a loss returns to the menu and a win starts the
                            // next stage.
                            case 20: // 关卡结果
                                this.frameTick++;
                                if (this.frameTick < 40) {
                                    // The stage ended because boatCount or shipCount reached 0.
                                    // boatCount 0 selects the failure picture; any other value
                                    // means shipCount did.
                                    if (boatCount == 0) {
                                        if (this.failedImg == null) {
                                            // Result images load on first use and are kept.
                                            this.failedImg = loadImage("/gamefailed.png");
                                        }
                                        graphics.drawImage(this.failedImg, 88,
                                                110, Graphics.HCENTER | Graphics.VCENTER);
                                    } else {
                                        if (this.accImg == null) {
                                            this.accImg = loadImage("/gameacc.png");
                                        }
                                        graphics.drawImage(this.accImg, 88,
                                                110, Graphics.HCENTER | Graphics.VCENTER);
                                    }
                                } else if (boatCount == 0) {
                                    // A loss ends the game: the menu opens on new game and
                                    // continue is no longer offered.
                                    setState((byte) 3);
                                    this.menuIndex = 0;
                                    this.gameStarted = false;
                                } else {
                                    // newGame clears the player's units as well, so each new stage
                                    // goes through its intro and a fresh deployment.
                                    stage++;
                                    newGame();
                                    // The next paint starts the new stage's intro.
                                    this.sceneState = 0;
                                }
                                break;
                            // The hint panel sits over the finished board; fire releases it and
                            // starts the battle.
                            case 50: // 提示面板
                                drawBackground(graphics);
                                drawShips(graphics);
                                drawBoard(graphics);
                                drawFooter(graphics);
                                if (this.panelImages[0] == null) {
                                    // Loaded on the first paint and released when fire is pressed.
                                    this.panelImages[0] = loadImage("/panel011.png");
                                }
                                if (isKeyPressed((byte) 14)
                                        || isKeyPressed((byte) 5)) {
                                    this.panelImages[0] = null;
                                    this.sceneState = 10;
                                    clearKeys();
                                }
                                graphics.setColor(0);
                                // The panel sits in a black band from y 116 to 196, over the lower
                                // part of the boards.
                                graphics.fillRect(0, 116, 176, 80);
                                graphics.drawImage(this.panelImages[0], 88, 120,
                                        Graphics.HCENTER | Graphics.TOP);
                        }
                    }
                    break;
                // ---- 读取记录 ----
                case 5:
                    // Bit 17, the left soft key, returns to the menu; this screen only shows its
                    // text.
                    if (isKeyPressed((byte) 17)) {
                        setState((byte) 3);
                    }
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 220);
                    graphics.setColor(0xFFFFFF);
                    graphics.drawString("读取记录，按左软键返回", 10, 10,
                            Graphics.TOP | Graphics.LEFT);
                    break;
                // ---- Form 页面 ----
                case 6:
                    // The help form is built once. After showing it, the canvas goes back to the
                    // menu state, so OK returns to the menu; the form also hides the canvas, which
                    // calls hideNotify.
                    if (this.helpForm == null) {
                        this.helpForm = new Form(GameUtil.getText(2));
                        this.helpForm.append(GameUtil.getText(9));
                        this.helpForm.addCommand(new Command(
                                GameUtil.getText(20), Command.OK, 1));
                        this.helpForm.setCommandListener(this);
                    }
                    this.midlet.display.setCurrent(this.helpForm);
                    setState((byte) 3);
                    break;
                // ---- 声音设置 ----
                case 7:
                    // Bit 17 or fire keeps the setting as it now stands. Bit 18 restores the value
                    // saved when the screen opened.
                    if (isKeyPressed((byte) 17) || isKeyPressed((byte) 14)) {
                        // The panel image is released on either exit.
                        this.optionsImage = null;
                        setState((byte) 3);
                        clearKeys();
                    } else if (isKeyPressed((byte) 18)) {
                        this.optionsImage = null;
                        GameUtil.soundOn = this.soundWasOn;
                        setState((byte) 3);
                        clearKeys();
                    } else {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 176, 220);
                        // Left and right change GameUtil.soundOn at once, not only on confirm.
                        if (isKeyPressed((byte) 10)
                                && this.optionSelector == 133) {
                            GameUtil.soundOn = true;
                            this.optionSelector = 119;
                            clearKeys();
                        }
                        if (isKeyPressed((byte) 12)
                                && this.optionSelector == 119) {
                            GameUtil.soundOn = false;
                            this.optionSelector = 133;
                            clearKeys();
                        }
                        graphics.setClip(0, 0, 176, 220);
                        graphics.setColor(0x15341C);
                        // The options band spans y 74 to 134, with the selection box inside it.
                        graphics.fillRect(0, 74, 176, 60);
                        graphics.setColor(0x56665E);
                        graphics.fillRect(this.optionSelector - 31, 97, 15, 14);
                        graphics.setColor(0xFFFFFF);
                        graphics.drawRect(this.optionSelector - 31, 97, 15, 14);
                        if (this.optionsImage == null) {
                            this.optionsImage = loadImage("/panel010.png");
                        }
                        graphics.drawImage(this.optionsImage, 85, 79,
                                Graphics.HCENTER | Graphics.TOP);
                        graphics.setColor(0);
                        // A black footer band holds the two soft-key labels.
                        graphics.fillRect(0, 204, 176, 16);
                        graphics.setColor(0xFFFFFF);
                        // The labels sit in the bottom corners of the screen.
                        graphics.drawString("OK", 0, 220, Graphics.BOTTOM | Graphics.LEFT);
                        graphics.drawString("CANCEL", 176, 220, Graphics.BOTTOM | Graphics.RIGHT);
                    }
                    break;
                // ---- Form 页面 ----
                case 8:
                    // Same pattern as the help form, with the about text.
                    if (this.aboutForm == null) {
                        this.aboutForm = new Form(GameUtil.getText(5));
                        this.aboutForm.append(GameUtil.getText(8));
                        this.aboutForm.addCommand(new Command(
                                GameUtil.getText(20), Command.OK, 1));
                        this.aboutForm.setCommandListener(this);
                    }
                    this.midlet.display.setCurrent(this.aboutForm);
                    setState((byte) 3);
                    break;
                // ---- 最高分 ----
                case 9:
                    drawHighScores(graphics);
                    break;
                // ---- 输入名字 ----
                case 10:
                    drawNameEntry(graphics);
                    break;
                // ---- 暂停 ----
                case 11:
                    // Bit 18 quits to the menu with continue selected, and bit 17 resumes. The
                    // keys are cleared every paint, so a held key acts only once.
                    if (isKeyPressed((byte) 18)) {
                        setState((byte) 3);
                        this.menuIndex = 1;
                    } else if (isKeyPressed((byte) 17)) {
                        setState((byte) 4);
                    }
                    clearKeys();
                    graphics.setColor(0xFFFFFF);
                    // A white box for the blinking word, and a grey footer for the two soft-key
                    // labels.
                    graphics.fillRect(50, 60, 76, 25);
                    graphics.fillRect(0, 201, 176, 1);
                    graphics.setColor(0xBBBBBB);
                    graphics.fillRect(0, 202, 176, 18);
                    graphics.setColor(0);
                    // The word shows on even GameUtil.frame values, every other frame.
                    if (GameUtil.frame % 2 == 0) {
                        graphics.drawString("Pause", 88, 64, Graphics.HCENTER | Graphics.TOP);
                    }
                    graphics.drawString("Continue", 0, 219, Graphics.BOTTOM | Graphics.LEFT);
                    graphics.drawString("Quit", 176, 219, Graphics.BOTTOM | Graphics.RIGHT);
                    break;
                // ---- 标题画面 ----
                case 12:
                    // pressedKeys is non-zero only if a key went down since the last paint, so any
                    // key starts the countdown.
                    if (this.pressedKeys != 0) {
                        this.keyPending = true;
                    }
                    if (this.keyPending) {
                        // During the countdown the prompt blinks, hidden on odd frames, until
                        // titleTimer reaches 0 and the menu opens.
                        this.blinkPhase = (byte) (GameUtil.frame % 2);
                        if (--this.titleTimer == 0) {
                            setState((byte) 3);
                            clearKeys();
                            break;
                        }
                    }
                    // The title screen comes before the menu, so it loads the shared image itself
                    // while that is still null.
                    if (this.titleImage == null) {
                        this.titleImage = GameUtil.loadImage("/title.png");
                    }
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 220);
                    graphics.setClip(0, 0, 176, 220);
                    graphics.drawImage(this.titleImage, 88, 110,
                            Graphics.HCENTER | Graphics.VCENTER);
                    graphics.setColor(0xFFFFFF);
                    if (this.blinkPhase == 0) {
                        graphics.drawString("Press any key", 88, 140,
                                Graphics.HCENTER | Graphics.TOP);
                    }
            }
        } catch (Exception e) {
        } finally {
            this.pressedKeys = 0;
        }
    }

    // -- 线程 --
    public final synchronized void startThread() {
        // A new thread replaces any earlier one in gameThread; the older loop sees the change and
        // stops.
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }

    public final synchronized void stopThread() {
        // run checks gameThread every frame, so clearing it stops the loop after the current
        // frame.
        this.gameThread = null;
    }

    public final void run() {
        // The loop belongs to the thread that started it and ends once gameThread names another
        // thread or none.
        Thread currentThread = Thread.currentThread();
        while (currentThread == this.gameThread) {
            try {
                // GameUtil.frame counts 0 to 3 and wraps; blinking and strip animations read it.
                ++GameUtil.frame;
                if (GameUtil.frame == 4) {
                    GameUtil.frame = 0;
                }
                this.frameMillis = System.currentTimeMillis();
                // serviceRepaints waits for paint to finish, so one frame's logic runs per pass of
                // the loop, and only while the canvas is shown.
                if (this.isShown()) {
                    this.repaint();
                    this.serviceRepaints();
                }
                this.frameMillis = System.currentTimeMillis()
                        - this.frameMillis;
                // Sleeps for the rest of a 100 ms frame: a paint of 30 ms waits 70 ms.
                if (this.frameMillis < 100L) {
                    synchronized (this) {
                        // The wait holds this object's monitor, as Object.wait requires. Nothing
                        // in this class notifies it, so it ends on its timeout unless another
                        // class notifies this canvas.
                        this.wait(100L - this.frameMillis);
                    }
                } else {
                    // A frame of 100 ms or more only yields, and the next frame starts at once.
                    Thread.yield();
                }
            } catch (Exception ex) {}
        }
    }

    // ════════ 按键事件处理 ════════
    public final void keyPressed(int keyCode) {
        // Each key sets its own bit: digits use bits 0 to 9, star 15, pound 16, left soft 17,
        // right soft 18 and select 19. isKeyPressed takes these bit numbers.
        switch (keyCode) {
            case KEY_NUM0:
                this.keyState |= 1; // 数字键 0
                break;
            case KEY_NUM1:
                this.keyState |= 2; // 数字键 1
                break;
            case KEY_NUM2:
                this.keyState |= 4; // 数字键 2
                break;
            case KEY_NUM3:
                this.keyState |= 8; // 数字键 3
                break;
            case KEY_NUM4:
                this.keyState |= 16; // 数字键 4
                break;
            case KEY_NUM5:
                this.keyState |= 32; // 数字键 5
                break;
            case KEY_NUM6:
                this.keyState |= 64; // 数字键 6
                break;
            case KEY_NUM7:
                this.keyState |= 128; // 数字键 7
                break;
            case KEY_NUM8:
                this.keyState |= 256; // 数字键 8
                break;
            case KEY_NUM9:
                this.keyState |= 512; // 数字键 9
                break;
            case KEY_POUND:
                this.keyState |= 65536; // 井号 (#)
                break;
            case KEY_STAR:
                this.keyState |= 32768; // 星号 (*)
                break;
            case -6:
                this.keyState |= 131072; // 左软键 (Left Softkey)
                break;
            case -7:
            case -11:
                this.keyState |= 262144; // 右软键 (Right Softkey)
                break;
            case -5:
                this.keyState |= 524288; // 确认键 (Select / Center)
                break;
        }

        // Soft-key codes skip the game-action mapping, so they set only their own bits. Other keys
        // may also set an arrow bit (10 to 13) or the fire bit (14).
        if (keyCode != -6 && keyCode != -7 && keyCode != -11) {
            switch (this.getGameAction(keyCode)) {
                case UP:
                    this.keyState |= 2048; // 上移 (Up)
                    break;
                case DOWN:
                    this.keyState |= 8192; // 下移 (Down)
                    break;
                case LEFT:
                    this.keyState |= 1024; // 左移 (Left)
                    break;
                case RIGHT:
                    this.keyState |= 4096; // 右移 (Right)
                    break;
                case FIRE:
                    this.keyState |= 16384; // 开火 (Fire)
                    break;
            }
        }

        // The press copy takes every held bit, not only the new key, so keys held from before
        // count as pressed again here.
        this.pressedKeys = this.keyState;
        // Only the menu and name entry act on keys here; other states read the bits in paint.
        switch (this.state) {
            case 3: // ---- 标题菜单导航 ----
                // Fire or the left soft key chooses the current item.
                if (isKeyPressed((byte) 14) || isKeyPressed((byte) 17)) {
                    switch (this.menuIndex) {
                        case 0:
                            // A new game starts at stage 1 and reloads through state 1; loadAssets
                            // skips whatever is already loaded.
                            stage = 1;
                            this.loadDone = false;
                            setState((byte) 1);
                            break;
                        case 1:
                            // Continue works only once a game has started.
                            if (this.gameStarted) {
                                setState((byte) 4);
                            }
                            break;
                        case 2:
                            // The current sound setting is saved for cancel, and the highlight
                            // starts on it.
                            this.soundWasOn = GameUtil.soundOn;
                            this.optionSelector = (this.soundWasOn ? 119 : 133);
                            setState((byte) 7);
                            break;
                        case 3:
                            setState((byte) 6);
                            break;
                        case 4:
                            setState((byte) 8);
                            break;
                        case 5:
                            // Exit stops the loop before asking the midlet to leave.
                            this.stopThread();
                            this.midlet.exit();
                            break;
                    }
                } else if (isKeyPressed((byte) 10)
                        || isKeyPressed((byte) 11)) {
                    // Moving skips continue while no game has started, and wraps at both ends.
                    --this.menuIndex;
                    if (!this.gameStarted && this.menuIndex == 1) {
                        --this.menuIndex;
                    }
                    if (this.menuIndex < 0) {
                        // menuIndex is a byte; it reaches -1 before this wraps it to the last
                        // item.
                        this.menuIndex = (byte) (GameUtil.menuItems.length - 1);
                    }
                } else if (isKeyPressed((byte) 12)
                        || isKeyPressed((byte) 13)) {
                    ++this.menuIndex;
                    if (!this.gameStarted && this.menuIndex == 1) {
                        ++this.menuIndex;
                    }
                    // Moving past the last item returns to new game.
                    if (this.menuIndex == GameUtil.menuItems.length) {
                        this.menuIndex = 0;
                    }
                }
                // Clearing the bits here keeps paint from seeing the same press again.
                clearKeys();
                break;
            case 4: // ---- 游戏进行中按键在 paint 中处理 ----
                break;
            case 10: // ---- 输入名字 ----
                // Bits 17, 19 and 5 pick the highlighted item. A letter is written at the cursor,
                // which then moves right; item 26 writes '_' and moves right; item 27 only moves
                // the cursor left. The cursor stops at 2 and at 0.
                if (isKeyPressed((byte) 17) || isKeyPressed((byte) 19)
                        || isKeyPressed((byte) 5)) {
                    switch (this.letterIndex) {
                        case 26:
                            this.nameChars[this.nameCursor] = '_';
                            if (this.nameCursor < 2) {
                                this.nameCursor++;
                            }
                            break;
                        case 27:
                            if (this.nameCursor > 0) {
                                this.nameCursor--;
                            }
                            break;
                        default:
                            this.nameChars[this.nameCursor] = (char) (this.letterIndex + 65);
                            if (this.nameCursor < 2) {
                                this.nameCursor++;
                            }
                            break;
                    }
                } else if (isKeyPressed((byte) 18)) {
                    // Bit 18 saves: the name goes into the sixth slot with score 0, the table is
                    // sorted and its top five are written, and the high scores are shown.
                    setState((byte) 9);
                    this.rankNames[this.rankNames.length - 1] = String
                            .valueOf(this.nameChars);
                    this.rankScores[this.rankScores.length - 1] = 0;
                    saveScores();
                    // nameChars is dropped once saved; setState(10) builds a fresh one for the
                    // next entry.
                    this.nameChars = null;
                } else if (isKeyPressed((byte) 10)) {
                    // Left and right step one item with wrap; up and down move a whole row of 7.
                    --this.letterIndex;
                    if (this.letterIndex < 0) {
                        this.letterIndex = 27;
                    }
                } else if (isKeyPressed((byte) 12)) {
                    ++this.letterIndex;
                    if (this.letterIndex >= 28) {
                        this.letterIndex = 0;
                    }
                } else if (isKeyPressed((byte) 11)) {
                    // From item 3 (D), up gives 3 - 7 = -4, which adding 28 wraps to 24 (Y), in
                    // the same column on the last letter row.
                    this.letterIndex -= 7;
                    if (this.letterIndex < 0) {
                        this.letterIndex = (byte) (this.letterIndex + 28);
                    }
                } else if (isKeyPressed((byte) 13)) {
                    // Down adds 7 and wraps: from item 24 (Y) it gives 31 - 28 = 3 (D).
                    this.letterIndex += 7;
                    if (this.letterIndex >= 28) {
                        this.letterIndex = (byte) (this.letterIndex - 28);
                    }
                }
                // Keys are cleared after each action, so a held key acts once.
                clearKeys();
                break;
        }
    }

    public final void keyReleased(int keyCode) {
        switch (keyCode) {
            case KEY_NUM0:
                // Each mask is the complement of the bit that keyPressed sets for the same code.
                this.keyState &= ~1;
                break;
            case KEY_NUM1:
                this.keyState &= ~2;
                break;
            case KEY_NUM2:
                this.keyState &= ~4;
                break;
            case KEY_NUM3:
                this.keyState &= ~8;
                break;
            case KEY_NUM4:
                this.keyState &= ~16;
                break;
            case KEY_NUM5:
                this.keyState &= ~32;
                break;
            case KEY_NUM6:
                this.keyState &= ~64;
                break;
            case KEY_NUM7:
                this.keyState &= ~128;
                break;
            case KEY_NUM8:
                this.keyState &= ~256;
                break;
            case KEY_NUM9:
                this.keyState &= ~512;
                break;
            case KEY_POUND:
                this.keyState &= ~65536;
                break;
            case KEY_STAR:
                this.keyState &= ~32768;
                break;
            case -6:
                this.keyState &= ~131072;
                break;
            case -7:
            case -11:
                this.keyState &= ~262144;
                break;
            case -5:
                this.keyState &= ~524288;
                break;
        }

        // The same soft-key exclusion as in keyPressed, so releasing a key clears the bits its
        // press set.
        if (keyCode != -6 && keyCode != -7 && keyCode != -11) {
            switch (this.getGameAction(keyCode)) {
                case UP:
                    this.keyState &= ~2048;
                    break;
                case DOWN:
                    this.keyState &= ~8192;
                    break;
                case LEFT:
                    this.keyState &= ~1024;
                    break;
                case RIGHT:
                    this.keyState &= ~4096;
                    break;
                case FIRE:
                    this.keyState &= ~16384;
                    break;
            }
        }
    }

    // 按下过的键只报告一次；仍按住的键持续报告
    private boolean isKeyPressed(byte b) {
        // A press is reported once from pressedKeys and then consumed. Further calls in the same
        // paint still see the key while keyState holds it: with fire held, the first call returns
        // true from the copy and later ones from keyState, until release or clearKeys.
        if ((this.pressedKeys >>> b & 1) == 1) {
            this.pressedKeys &= ~(1 << b);
            return true;
        }
        return (this.keyState >>> b & 1) == 1;
    }

    private void clearKeys() {
        // Clearing keyState also forgets keys still held down; they report again only after a new
        // press.
        this.pressedKeys = 0;
        this.keyState = 0;
    }

    // ════════ Command 回调 ════════
    public final void commandAction(Command command, Displayable displayable) {
        // The OK command brings this canvas back. The about form is dropped and rebuilt
        // on its next visit.
        if (displayable == this.aboutForm) {
            if (command.getCommandType() == Command.OK) {
                this.midlet.display.setCurrent(this);
                this.aboutForm = null;
            }
        } else if (displayable == this.helpForm) {
            if (command.getCommandType() == Command.OK) {
                this.midlet.display.setCurrent(this);
                this.aboutForm = null;
            }
        }
    }

    // 画布被隐藏时回到标题菜单
    public final void hideNotify() {
        // The platform calls this whenever the canvas leaves the screen, including when the help
        // or about form is shown. A running game is parked on the menu with continue selected, and
        // setState stops the music.
        if (this.state == 4) {
            this.menuIndex = 1;
        }
        setState((byte) 3);
    }

    // ════════ 私有辅助方法 ════════
    private static Image loadImage(String name) {
        // Returns null when the image cannot be created. Callers keep the result in fields and
        // test those for null to decide whether to load.
        Image img = null;
        try {
            img = Image.createImage(name);
        } catch (Exception e) {
        }
        return img;
    }

    private void setIntroTop() {
        // A two-line box at the top of the screen. Its text starts at x 40, right of renImg1 or
        // renImg2, which are drawn at x 3.
        this.introX = 40;
        this.introY = 4;
        this.introLength = 2;
    }

    private void setIntroBottom() {
        // The same box at the bottom of the screen, at y 174.
        this.introX = 40;
        this.introY = 174;
        this.introLength = 2;
    }

    /**
     * The deployment choice: fire acts on the highlighted option; otherwise up and down move the
     * highlight and the panel is drawn.
     */
    private void drawMenuPanel(Graphics graphics) {
        if (isKeyPressed((byte) 14) || isKeyPressed((byte) 5)) {
            // Automatic placement fills the right board at once and opens the confirm screen with
            // its own panel.
            if (this.optionSelector == 119) {
                placeEnemyFleet();
                this.sceneState = 6;
                // panelImages[0] now holds the automatic confirm panel for scene 6, which drops it
                // when the layout is accepted.
                this.panelImages[0] = loadImage("/panel002.png");
            } else if (this.optionSelector == 133) {
                // The manual-deployment images are loaded once and kept until drawConfirmPanel
                // releases them.
                if (this.unitImg1 == null) {
                    this.unitImg1 = loadImage("/unit01.png");
                    this.unitImg2 = loadImage("/unit02.png");
                    this.unitImg3 = loadImage("/unit03.png");
                    this.unitImg4 = loadImage("/unit04.png");
                    this.panelLeftArrow = loadImage("/pleft.png");
                    this.panelRightArrow = loadImage("/pright.png");
                    this.panelImages[0] = loadImage("/panel004.png");
                    this.panelImages[1] = loadImage("/panel003.png");
                    this.panelImages[2] = loadImage("/panel005.png");
                    this.panelImages[3] = loadImage("/panel006.png");
                    this.panelImages[4] = loadImage("/panel007.png");
                    // One picker picture per unit type, named tanin011 to tanin041.
                    for (int i = 0; i < this.taninImages.length; i++) {
                        this.taninImages[i] = GameUtil
                                .loadImage("/tanin0" + (i + 1) + "1.png");
                    }
                }
                // optionSelector is reset so the later confirm panel opens on its first option.
                this.sceneState = 5;
                this.optionSelector = 119;
            }
            clearKeys();
        } else {
            // Up and down act only when they move the highlight, then clear the keys so the move
            // happens once per press.
            if (isKeyPressed((byte) 11) && this.optionSelector == 133) {
                this.optionSelector = 119;
                clearKeys();
            }
            if (isKeyPressed((byte) 13) && this.optionSelector == 119) {
                this.optionSelector = 133;
                clearKeys();
            }
            // The two options are drawn in a black band from y 95 to 155, with the highlight bar
            // on the chosen one.
            graphics.setColor(0);
            graphics.fillRect(0, 95, 176, 60);
            graphics.setColor(0x666666);
            graphics.fillRect(20, this.optionSelector, 136, 14);
            graphics.setColor(0xFFFFFF);
            graphics.drawRect(20, this.optionSelector, 136, 14);
            // Loaded on first draw into slot 0, which the automatic path then overwrites with its
            // own panel.
            if (this.panelImages[0] == null) {
                this.panelImages[0] = loadImage("/panel001.png");
            }
            graphics.drawImage(this.panelImages[0], 88, 100, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Confirm screen after manual placement. With ten units, the first option starts the battle
     * and the second starts over; with fewer, the first starts over and the second returns to
     * placing.
     */
    private void drawConfirmPanel(Graphics graphics) {
        if (isKeyPressed((byte) 14) || isKeyPressed((byte) 5)) {
            if (this.optionSelector == 119) {
                if (boatCount == 10) {
                    // The manual-placement images are released once the layout is accepted.
                    if (this.unitImg1 != null) {
                        this.unitImg1 = null;
                        this.unitImg2 = null;
                        this.unitImg3 = null;
                        this.unitImg4 = null;
                        this.panelLeftArrow = null;
                        this.panelRightArrow = null;
                        this.panelImages[0] = null;
                        this.panelImages[1] = null;
                        this.panelImages[2] = null;
                        this.panelImages[3] = null;
                        this.panelImages[4] = null;
                        for (int i = 0; i < this.taninImages.length; i++) {
                            this.taninImages[i] = null;
                        }
                    }
                    // As on the automatic path, stage 1 goes through the hint panel first.
                    this.sceneState = (stage == 1 ? (short) 50
                            : (short) 10);
                    scrollX = 0;
                    // The battle opens on the left board with the aim in its middle.
                    cursorRow = (cursorCol = 5);
                } else {
                    // Restarting from a partial layout clears the board, the stock and the picker.
                    resetEnemyGrid();
                    resetTypeCounts();
                    this.placingBoat = false;
                    this.boatPick = 0;
                    this.sceneState = 5;
                }
            } else if (this.optionSelector == 133) {
                // Starting over from a full layout does the same reset. From a partial layout,
                // this option simply returns to placing.
                if (boatCount == 10) {
                    resetEnemyGrid();
                    resetTypeCounts();
                    this.placingBoat = false;
                    this.fireRequested = false;
                    this.boatPick = 0;
                }
                this.sceneState = 5;
                // The highlight returns to the first option for the next visit.
                this.optionSelector = 119;
            }
            clearKeys();
        } else {
            // A highlight move returns before drawing, so that paint draws nothing for this panel.
            if (isKeyPressed((byte) 11) && this.optionSelector == 133) {
                this.optionSelector = 119;
                clearKeys();
                return;
            }
            if (isKeyPressed((byte) 13) && this.optionSelector == 119) {
                this.optionSelector = 133;
                clearKeys();
                return;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 95, 176, 60);
            graphics.setColor(0x666666);
            graphics.fillRect(20, this.optionSelector, 136, 14);
            graphics.setColor(0xFFFFFF);
            graphics.drawRect(20, this.optionSelector, 136, 14);
            // The panel picture depends on whether all ten units are placed.
            graphics.drawImage(
                    (boatCount == 10 ? this.panelImages[4] : this.panelImages[3]),
                    88, 100, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Draws the right board in three passes: backs of shot cells, then the units, then fronts of
     * shot cells, so each unit sits between the two layers of the shot cells.
     */
    private void drawBoard(Graphics graphics) {
        Cell cell;
        for (int i = 0; i < gridCols; i++) {
            for (int j = 0; j < gridRows; j++) {
                cell = enemyCells[i][j];
                if (cell.shot) {
                    // Cells are passed map column 14 + i, the same 14-column shift that places
                    // enemyOriginX.
                    cell.drawBack(graphics, mapWidth - gridCols + i, j);
                }
            }
        }
        // Null slots are skipped, so a partly placed layout still draws.
        for (int i = 0; i < boats.length; i++) {
            Boat boat = boats[i];
            if (boat != null) {
                // Unit sprites are shifted up and left by xOffset/yOffset, and down by scrollY
                // during the shake.
                graphics.drawImage(
                        (boat.cellCount == 0 ? boat.ruinImage : boat.image),
                        (boat.col << 4) + enemyOriginX - scrollX - boat.xOffset,
                        (boat.row << 4) + enemyOriginY + scrollY - boat.yOffset, 0);
            }
        }
        for (int i = 0; i < gridCols; i++) {
            for (int j = 0; j < gridRows; j++) {
                cell = enemyCells[i][j];
                if (cell.shot) {
                    cell.drawFront(graphics, mapWidth - gridCols + i, j);
                }
            }
        }
    }

    /**
     * Runs after both boards so the effects layer over units and cells. The right board uses the
     * same 14-column shift as drawBoard.
     */
    private void drawEffects(Graphics graphics) {
        for (int i = 0; i < gridCols; i++) {
            for (int j = 0; j < gridRows; j++) {
                Cell cell1 = playerCells[i][j];
                if (cell1.effect) {
                    cell1.drawEffect(graphics, i, j);
                }
                Cell cell2 = enemyCells[i][j];
                if (cell2.effect) {
                    cell2.drawEffect(graphics, mapWidth - gridCols + i, j);
                }
            }
        }
    }

    // 一方全灭则结束关卡；未命中时交换回合
    private void advanceTurn() {
        // The end test comes first, so a hit that empties a side ends the stage even though
        // hitPending is set.
        if (boatCount == 0 || shipCount == 0) {
            this.sceneState = 20;
            return;
        }
        // After a hit the same side shoots again, and hitCount keeps growing.
        if (this.hitPending) {
            return;
        }
        // hitCount restarts with each change of turn.
        this.hitCount = 0;
        if (this.playerTurn) {
            this.playerTurn = false;
            // scrollX 224 shows the right board for the computer's shots; 0 shows the left board
            // for the player's.
            scrollX = 224;
        } else {
            this.playerTurn = true;
            scrollX = 0;
            // turnCount counts how many times the turn has come back to the player. The air strike
            // in scene 10 waits for it to pass 3.
            this.turnCount++;
        }
    }

    private void bombCell() {
        // hitPending is cleared first, so a miss hands the turn over in advanceTurn.
        this.hitPending = false;
        // The aim keys allow only unshot cells, so this guard keeps a cell from being resolved
        // twice.
        if (playerCells[cursorCol][cursorRow].shot) {
            return;
        }
        // shot blocks any further shot at this cell; marked and effect are set along with it.
        playerCells[cursorCol][cursorRow].shot = true;
        playerCells[cursorCol][cursorRow].marked = true;
        playerCells[cursorCol][cursorRow].effect = true;
        // Every ship whose rectangle, col to col + width - 1 and row to row + height - 1, covers
        // the cell is hit. For example, a three-cell ship across at col 3 covers columns 3 to 5.
        for (int i = 0; i < fleet.length; i++) {
            if (cursorCol >= fleet[i].col
                    && cursorCol <= fleet[i].col
                            + fleet[i].width - 1
                    && cursorRow >= fleet[i].row
                    && cursorRow <= fleet[i].row
                            + fleet[i].height - 1) {
                fleet[i].hit();
                // shakeStep restarts so each hit plays the full four-step shake.
                this.shakeStep = 0;
                this.shaking = true;
                this.hitPending = true;
                // hitCount counts hits in a row for the combo counter.
                this.hitCount++;
                this.hitFlag = true;
            }
        }
    }

    // 命中后画面上下震动
    private void updateShake() {
        // Four paints move the boards down by 2, 0, 1 and 0 px, then the shake ends.
        if (!this.shaking) {
            return;
        }
        // The post-increment reads the current step and advances it in one go.
        switch (this.shakeStep++) {
            case 0:
                scrollY = 2;
                break;
            case 1:
                scrollY = 0;
                break;
            case 2:
                scrollY = 1;
                break;
            case 3:
                scrollY = 0;
                this.shakeStep = 0;
                this.shaking = false;
                break;
        }
    }

    private void randomShot() {
        // Draws random cells until one is not yet shot. On a hit it records the cell and switches
        // the computer to probing its neighbours.
        this.hitPending = false;
        this.searchDone = false;
        while (!this.searchDone) {
            // Both coordinates come from GameUtil.random() modulo the board size.
            this.targetCol = GameUtil.random() % gridCols;
            this.targetRow = GameUtil.random() % gridRows;
            if (!enemyCells[this.targetCol][this.targetRow].shot) {
                enemyCells[this.targetCol][this.targetRow].shot = true;
                enemyCells[this.targetCol][this.targetRow].marked = true;
                enemyCells[this.targetCol][this.targetRow].effect = true;
                this.searchDone = true;
                for (int i = 0; i < boats.length; i++) {
                    if (this.targetCol >= boats[i].col
                            && this.targetCol <= boats[i].col
                                    + boats[i].width - 1
                            && this.targetRow >= boats[i].row
                            && this.targetRow <= boats[i].row
                                    + boats[i].height - 1) {
                        // The hit cell becomes the centre for huntAdjacent.
                        huntMode = true;
                        aiMode = 1;
                        this.hitCol = this.targetCol;
                        this.hitRow = this.targetRow;
                        boats[i].hit();
                        this.shaking = true;
                        this.hitPending = true;
                        this.hitCount++;
                        this.hitFlag = true;
                    }
                }
            }
        }
    }

    private void huntAdjacent() {
        // Picks random directions from the first hit until it finds a neighbour that is on the
        // board and not yet shot, then fires there.
        this.hitPending = false;
        this.searchDone = false;
        this.targetCol = this.hitCol;
        this.targetRow = this.hitRow;
        while (!this.searchDone) {
            this.direction = (byte) (GameUtil.random() % 4);
            switch (this.direction) {
                case 0:
                    // Each branch moves the target only when that neighbour exists and is unshot.
                    // Otherwise the target stays on the already shot hit cell, and the loop picks
                    // again.
                    if (this.hitRow != 0
                            && !enemyCells[this.targetCol][this.targetRow - 1].shot) {
                        this.targetRow = this.hitRow - 1;
                    }
                    break;
                case 2:
                    if (this.hitRow != gridRows - 1
                            && !enemyCells[this.targetCol][this.targetRow + 1].shot) {
                        this.targetRow = this.hitRow + 1;
                    }
                    break;
                case 1:
                    if (this.hitCol != gridCols - 1
                            && !enemyCells[this.targetCol + 1][this.targetRow].shot) {
                        this.targetCol = this.hitCol + 1;
                    }
                    break;
                case 3:
                    if (this.hitCol != 0
                            && !enemyCells[this.targetCol - 1][this.targetRow].shot) {
                        this.targetCol = this.hitCol - 1;
                    }
                    break;
            }
            // The cell is fired on only once the target has moved off the already shot hit cell.
            if (!enemyCells[this.targetCol][this.targetRow].shot) {
                enemyCells[this.targetCol][this.targetRow].shot = true;
                enemyCells[this.targetCol][this.targetRow].marked = true;
                enemyCells[this.targetCol][this.targetRow].effect = true;
                for (int i = 0; i < boats.length; i++) {
                    if (this.targetCol >= boats[i].col
                            && this.targetCol <= boats[i].col
                                    + boats[i].width - 1
                            && this.targetRow >= boats[i].row
                            && this.targetRow <= boats[i].row
                                    + boats[i].height - 1) {
                        // A second hit fixes the line: lastDirection remembers the direction from
                        // the first hit to this one.
                        aiMode = 2;
                        this.lastDirection = this.direction;
                        this.boatHitCol = this.targetCol;
                        this.boatHitRow = this.targetRow;
                        boats[i].hit();
                        this.shaking = true;
                        this.hitPending = true;
                        this.hitCount++;
                        this.hitFlag = true;
                    }
                }
                // searchDone is set after firing, whether the shot hit or missed.
                this.searchDone = true;
            }
        }
    }

    private void huntLine() {
        // Extends the line found by huntAdjacent from the second hit. Each pass tries one cell;
        // when that cell is off the board or already shot, lastDirection turns and the next pass
        // tries another.
        this.hitPending = false;
        this.searchDone = false;
        // The target starts on the second hit, which is already shot, so a pass that finds nothing
        // leaves it there and the loop tries again.
        this.targetCol = this.boatHitCol;
        this.targetRow = this.boatHitRow;
        while (!this.searchDone) {
            // Same direction as the line: one cell beyond the second hit. When that is blocked,
            // lastDirection turns to the opposite side.
            if (this.lastDirection == this.direction) {
                switch (this.direction) {
                    case 0:
                        if (this.boatHitRow != 0
                                && !enemyCells[this.targetCol][this.targetRow - 1].shot) {
                            this.targetRow = this.boatHitRow - 1;
                        } else {
                            this.lastDirection = 2;
                        }
                        break;
                    case 2:
                        if (this.boatHitRow != gridRows - 1
                                && !enemyCells[this.targetCol][this.targetRow + 1].shot) {
                            this.targetRow = this.boatHitRow + 1;
                        } else {
                            this.lastDirection = 0;
                        }
                        break;
                    case 1:
                        if (this.boatHitCol != gridCols - 1
                                && !enemyCells[this.targetCol + 1][this.targetRow].shot) {
                            this.targetCol = this.boatHitCol + 1;
                        } else {
                            this.lastDirection = 3;
                        }
                        break;
                    case 3:
                        if (this.boatHitCol != 0
                                && !enemyCells[this.targetCol - 1][this.targetRow].shot) {
                            this.targetCol = this.boatHitCol - 1;
                        } else {
                            this.lastDirection = 1;
                        }
                        break;
                }
            } else if (this.lastDirection == (this.direction + 2) % 4) {
                // 反方向：越过首次命中点，隔两格射击
                switch (this.lastDirection) {
                    // Opposite direction: two cells back from the second hit, which is one cell
                    // past the first hit. With the first hit at (3, 4) and the second at (4, 4),
                    // direction 1 blocked at (5, 4) turns to 3, and this pass targets (2, 4). When
                    // blocked, it turns to a perpendicular direction.
                    case 0:
                        if (this.boatHitRow <= 1
                                || enemyCells[this.targetCol][this.targetRow - 2].shot) {
                            this.lastDirection = 1;
                        } else {
                            this.targetRow = this.boatHitRow - 2;
                        }
                        break;
                    case 2:
                        if (this.boatHitRow >= gridRows - 2
                                || enemyCells[this.targetCol][this.targetRow + 2].shot) {
                            this.lastDirection = 3;
                        } else {
                            this.targetRow = this.boatHitRow + 2;
                        }
                        break;
                    case 1:
                        if (this.boatHitCol >= gridCols - 2
                                || enemyCells[this.targetCol + 2][this.targetRow].shot) {
                            this.lastDirection = 2;
                        } else {
                            this.targetCol = this.boatHitCol + 2;
                        }
                        break;
                    case 3:
                        if (this.boatHitCol <= 1
                                || enemyCells[this.targetCol - 2][this.targetRow].shot) {
                            this.lastDirection = 0;
                        } else {
                            this.targetCol = this.boatHitCol - 2;
                        }
                        break;
                }
            } else {
                // Perpendicular direction: one cell beside the second hit, flipping to the other
                // side when blocked.
                switch (this.lastDirection) {
                    case 0:
                        if (this.boatHitRow != 0
                                && !enemyCells[this.targetCol][this.targetRow - 1].shot) {
                            this.targetRow = this.boatHitRow - 1;
                        } else {
                            this.lastDirection = 2;
                        }
                        break;
                    case 2:
                        if (this.boatHitRow != gridRows - 1
                                && !enemyCells[this.targetCol][this.targetRow + 1].shot) {
                            this.targetRow = this.boatHitRow + 1;
                        } else {
                            this.lastDirection = 0;
                        }
                        break;
                    case 1:
                        if (this.boatHitCol != gridCols - 1
                                && !enemyCells[this.targetCol + 1][this.targetRow].shot) {
                            this.targetCol = this.boatHitCol + 1;
                        } else {
                            this.lastDirection = 3;
                        }
                        break;
                    case 3:
                        if (this.boatHitCol != 0
                                && !enemyCells[this.targetCol - 1][this.targetRow].shot) {
                            this.targetCol = this.boatHitCol - 1;
                        } else {
                            this.lastDirection = 1;
                        }
                        break;
                }
            }
            // A hit on the line moves the computer on to huntContinue.
            if (!enemyCells[this.targetCol][this.targetRow].shot) {
                enemyCells[this.targetCol][this.targetRow].shot = true;
                enemyCells[this.targetCol][this.targetRow].marked = true;
                enemyCells[this.targetCol][this.targetRow].effect = true;
                for (int i = 0; i < boats.length; i++) {
                    if (this.targetCol >= boats[i].col
                            && this.targetCol <= boats[i].col
                                    + boats[i].width - 1
                            && this.targetRow >= boats[i].row
                            && this.targetRow <= boats[i].row
                                    + boats[i].height - 1) {
                        aiMode = 3;
                        boats[i].hit();
                        this.shaking = true;
                        this.hitPending = true;
                        this.hitCount++;
                        this.hitFlag = true;
                    }
                }
                this.searchDone = true;
            }
        }
    }

    private void huntContinue() {
        // Aims one cell from the first hit (hitCol, hitRow) in lastDirection; the loop ends once
        // that cell is fired on.
        this.hitPending = false;
        this.searchDone = false;
        while (!this.searchDone) {
            switch (this.lastDirection) {
                case 0:
                    this.targetCol = this.hitCol;
                    this.targetRow = this.hitRow - 1;
                    break;
                case 2:
                    this.targetCol = this.hitCol;
                    this.targetRow = this.hitRow + 1;
                    break;
                case 1:
                    this.targetCol = this.hitCol + 1;
                    this.targetRow = this.hitRow;
                    break;
                case 3:
                    this.targetCol = this.hitCol - 1;
                    this.targetRow = this.hitRow;
                    break;
            }
            if (!enemyCells[this.targetCol][this.targetRow].shot) {
                enemyCells[this.targetCol][this.targetRow].shot = true;
                enemyCells[this.targetCol][this.targetRow].marked = true;
                enemyCells[this.targetCol][this.targetRow].effect = true;
                for (int i = 0; i < boats.length; i++) {
                    if (this.targetCol >= boats[i].col
                            && this.targetCol <= boats[i].col
                                    + boats[i].width - 1
                            && this.targetRow >= boats[i].row
                            && this.targetRow <= boats[i].row
                                    + boats[i].height - 1) {
                        boats[i].hit();
                        this.shaking = true;
                        this.hitPending = true;
                        this.hitCount++;
                        this.hitFlag = true;
                    }
                }
                this.searchDone = true;
            }
        }
    }

    // ════════ 背景渲染 ════════
    private void drawBackground(Graphics graphics) {
        // Draws the stage terrain shifted by scrollX and scrollY, then the grid overlays. The
        // tiles cover the widest view: scrollX reaches 224, so 400 px are needed, and stage 1's 19
        // ground tiles of 22 px give 418.
        graphics.setColor(0xFFFFFF);
        switch (stage) {
            case 1:
                for (byte b1 = 0; b1 < 19; ++b1) {
                    for (byte b2 = 0; b2 < 10; ++b2) {
                        graphics.drawImage(
                                this.groundTile,
                                -scrollX + b1 * 22, scrollY + b2 * 22, 0);
                    }
                }
                // Three 176-px strips cover 528 px, past the 400 px the view can reach.
                for (byte b1 = 0; b1 < 3; b1++) {
                    graphics.drawImage(this.backTile, -scrollX + b1 * 176,
                            scrollY, 0);
                }
                break;
            case 2:
            case 4:
                // Stages 2 and 4 have no ground tiles and start from a white fill.
                graphics.fillRect(0, 0, 176, 220);
                for (byte b = 0; b < 3; b++) {
                    graphics.drawImage(this.backTile,
                            -scrollX + b * 176, scrollY, 0);
                    // frontTile is drawn 34 px above the bottom edge and scrolls with the boards.
                    graphics.drawImage(this.frontTile,
                            -scrollX + b * 176, scrollY + 220 - 34, 0);
                }
                break;
            case 3:
            case 5:
                // 20 tiles of 21 px from x -13 reach 407 px; seven rows from y 30 stop at 177,
                // leaving the top and bottom to the scenery strips.
                for (byte b1 = 0; b1 < 20; ++b1) {
                    for (byte b2 = 0; b2 < 7; ++b2) {
                        graphics.drawImage(this.groundTile,
                                -scrollX + b1 * 21 - 13, scrollY + b2 * 21 + 30,
                                0);
                    }
                }
                for (byte b = 0; b < 3; b++) {
                    graphics.drawImage(this.backTile,
                            -scrollX + b * 176, scrollY, 0);
                    graphics.drawImage(this.frontTile,
                            -scrollX + b * 176, scrollY + 220 - 34, 0);
                }
                break;
        }
        // Both overlays use playerOriginY; enemyOriginY is also 24, so the two grids line up.
        if (showGrid) {
            graphics.drawImage(this.matrixImg, playerOriginX - scrollX,
                    playerOriginY + scrollY, 0);
            graphics.drawImage(this.matrixImg, enemyOriginX - scrollX,
                    playerOriginY + scrollY, 0);
        }
    }

    /**
     * Only stage 1 draws its front scenery here, after the boards; the other stages draw theirs in
     * drawBackground.
     */
    private void drawFooter(Graphics graphics) {
        if (stage == 1) {
            graphics.setClip(0, 0, 176, 220);
            for (byte b1 = 0; b1 < 3; b1++) {
                // Stage 1's front strip sits 33 px above the bottom edge.
                graphics.drawImage(this.frontTile,
                        -scrollX + b1 * 176, scrollY + 220 - 33, 0);
            }
        }
    }

    // ════════ 战船渲染 ════════
    private void drawShips(Graphics graphics) {
        // Uses the same three-pass order for the cursor board. Ships are drawn only once
        // destroyed (cellCount 0), and fleet must hold all ten ships, as newGame provides.
        for (int i = 0; i < gridCols; i++) {
            for (int j = 0; j < gridRows; j++) {
                Cell cell = playerCells[i][j];
                if (cell.shot) {
                    cell.drawBack(graphics, i, j);
                }
            }
        }
        for (int i = 0; i < fleet.length; i++) {
            Ship fleetShip = fleet[i];
            if (fleetShip.cellCount == 0) {
                graphics.drawImage(fleetShip.image, (fleetShip.col << 4)
                        + playerOriginX - scrollX - fleetShip.xOffset, (fleetShip.row << 4)
                        + playerOriginY + scrollY - fleetShip.yOffset, 0);
            }
        }
        for (int i = 0; i < gridCols; i++) {
            for (int j = 0; j < gridRows; j++) {
                Cell cell = playerCells[i][j];
                if (cell.shot) {
                    cell.drawFront(graphics, i, j);
                }
            }
        }
    }

    // 空袭流程：提示框、选择目标、飞机飞过、十字扩散轰炸
    private void runBombingSequence() {
        // Advances the air strike one tick per paint. The shake step runs here because scene 15
        // does not otherwise call updateShake.
        this.updateShake();
        this.frameTick++;
        switch (this.frameTick) {
            // Ticks 1 to 65 run the two banners and then aiming. Tick 80 launches the plane, ticks
            // 90 to 108 strike a cross that grows by one cell per step, and tick 120 hands the
            // turn on.
            case 1:
                // Tick 1 starts the top banner sliding in.
                this.bombingRequest = true;
                break;
            case 30:
                // Tick 30 retracts the top banner and starts the bottom one.
                this.bombingDone = true;
                this.reportRequest = true;
                break;
            case 60:
                // Tick 60 retracts the bottom banner.
                this.reportDone = true;
                break;
            case 65:
                this.aimActive = true;
                break;
            case 80:
                this.planeX = 176;
                this.planeY = playerOriginY - 50 + (this.lastRow << 4);
                this.planeFlying = true;
                break;
            case 90:
                this.shaking = true;
                playerCells[this.lastCol][this.lastRow].effect = true;
                if (!playerCells[this.lastCol][this.lastRow].shot) {
                    playerCells[this.lastCol][this.lastRow].shot = true;
                    playerCells[this.lastCol][this.lastRow].marked = true;
                    for (byte b = 0; b < this.fleet.length; b++) {
                        if (this.lastCol >= this.fleet[b].col
                                && this.lastCol <= this.fleet[b].col
                                        + this.fleet[b].width - 1
                                && this.lastRow >= this.fleet[b].row
                                && this.lastRow <= this.fleet[b].row
                                        + this.fleet[b].height - 1) {
                            this.fleet[b].hit();
                        }
                    }
                }
                this.shotSpreadStep++;
                break;
            case 92:
                this.shaking = true;
                if (this.lastCol - this.shotSpreadStep >= 0) {
                    playerCells[this.lastCol - this.shotSpreadStep][this.lastRow].effect = true;
                    if (!playerCells[this.lastCol - this.shotSpreadStep][this.lastRow].shot) {
                        playerCells[this.lastCol - this.shotSpreadStep][this.lastRow].shot = true;
                        playerCells[this.lastCol - this.shotSpreadStep][this.lastRow].marked = true;
                        for (byte b = 0; b < this.fleet.length; b++) {
                            if (this.lastCol - this.shotSpreadStep >= this.fleet[b].col
                                    && this.lastCol - this.shotSpreadStep <= this.fleet[b].col
                                            + this.fleet[b].width - 1
                                    && this.lastRow >= this.fleet[b].row
                                    && this.lastRow <= this.fleet[b].row
                                            + this.fleet[b].height - 1) {
                                this.fleet[b].hit();
                            }
                        }
                    }
                }
                if (this.lastCol + this.shotSpreadStep <= 9) {
                    playerCells[this.lastCol + this.shotSpreadStep][this.lastRow].effect = true;
                    if (!playerCells[this.lastCol + this.shotSpreadStep][this.lastRow].shot) {
                        playerCells[this.lastCol + this.shotSpreadStep][this.lastRow].shot = true;
                        playerCells[this.lastCol + this.shotSpreadStep][this.lastRow].marked = true;
                        for (byte b = 0; b < this.fleet.length; b++) {
                            if (this.lastCol + this.shotSpreadStep >= this.fleet[b].col
                                    && this.lastCol + this.shotSpreadStep <= this.fleet[b].col
                                            + this.fleet[b].width - 1
                                    && this.lastRow >= this.fleet[b].row
                                    && this.lastRow <= this.fleet[b].row
                                            + this.fleet[b].height - 1) {
                                this.fleet[b].hit();
                            }
                        }
                    }
                }
                if (this.lastRow - this.shotSpreadStep >= 0) {
                    playerCells[this.lastCol][this.lastRow - this.shotSpreadStep].effect = true;
                    if (!playerCells[this.lastCol][this.lastRow - this.shotSpreadStep].shot) {
                        playerCells[this.lastCol][this.lastRow
                                - this.shotSpreadStep].shot = true;
                        playerCells[this.lastCol][this.lastRow
                                - this.shotSpreadStep].marked = true;
                        for (byte b = 0; b < this.fleet.length; b++) {
                            if (this.lastCol >= this.fleet[b].col
                                    && this.lastCol <= this.fleet[b].col
                                            + this.fleet[b].width - 1
                                    && this.lastRow - this.shotSpreadStep >= this.fleet[b].row
                                    && this.lastRow - this.shotSpreadStep <= this.fleet[b].row
                                            + this.fleet[b].height - 1) {
                                this.fleet[b].hit();
                            }
                        }
                    }
                }
                if (this.lastRow + this.shotSpreadStep <= 9) {
                    playerCells[this.lastCol][this.lastRow + this.shotSpreadStep].effect = true;
                    if (!playerCells[this.lastCol][this.lastRow + this.shotSpreadStep].shot) {
                        playerCells[this.lastCol][this.lastRow
                                + this.shotSpreadStep].shot = true;
                        playerCells[this.lastCol][this.lastRow
                                + this.shotSpreadStep].marked = true;
                        for (byte b = 0; b < this.fleet.length; b++) {
                            if (this.lastCol >= this.fleet[b].col
                                    && this.lastCol <= this.fleet[b].col
                                            + this.fleet[b].width - 1
                                    && this.lastRow + this.shotSpreadStep >= this.fleet[b].row
                                    && this.lastRow + this.shotSpreadStep <= this.fleet[b].row
                                            + this.fleet[b].height - 1) {
                                this.fleet[b].hit();
                            }
                        }
                    }
                }
                this.shotSpreadStep++;
                break;
            case 94:
                this.shaking = true;
                if (this.lastCol - this.shotSpreadStep >= 0) {
                    playerCells[this.lastCol - this.shotSpreadStep][this.lastRow].effect = true;
                    if (!playerCells[this.lastCol - this.shotSpreadStep][this.lastRow].shot) {
                        playerCells[this.lastCol - this.shotSpreadStep][this.lastRow].shot = true;
                        playerCells[this.lastCol - this.shotSpreadStep][this.lastRow].marked = true;
                        for (byte b = 0; b < this.fleet.length; b++) {
                            if (this.lastCol - this.shotSpreadStep >= this.fleet[b].col
                                    && this.lastCol - this.shotSpreadStep <= this.fleet[b].col
                                            + this.fleet[b].width - 1
                                    && this.lastRow >= this.fleet[b].row
                                    && this.lastRow <= this.fleet[b].row
                                            + this.fleet[b].height - 1) {
                                this.fleet[b].hit();
                            }
                        }
                    }
                }
                if (this.lastCol + this.shotSpreadStep <= 9) {
                    playerCells[this.lastCol + this.shotSpreadStep][this.lastRow].effect = true;
                    if (!playerCells[this.lastCol + this.shotSpreadStep][this.lastRow].shot) {
                        playerCells[this.lastCol + this.shotSpreadStep][this.lastRow].shot = true;
                        playerCells[this.lastCol + this.shotSpreadStep][this.lastRow].marked = true;
                        for (byte b = 0; b < this.fleet.length; b++) {
                            if (this.lastCol + this.shotSpreadStep >= this.fleet[b].col
                                    && this.lastCol + this.shotSpreadStep <= this.fleet[b].col
                                            + this.fleet[b].width - 1
                                    && this.lastRow >= this.fleet[b].row
                                    && this.lastRow <= this.fleet[b].row
                                            + this.fleet[b].height - 1) {
                                this.fleet[b].hit();
                            }
                        }
                    }
                }
                if (this.lastRow - this.shotSpreadStep >= 0) {
                    playerCells[this.lastCol][this.lastRow - this.shotSpreadStep].effect = true;
                    if (!playerCells[this.lastCol][this.lastRow - this.shotSpreadStep].shot) {
                        playerCells[this.lastCol][this.lastRow
                                - this.shotSpreadStep].shot = true;
                        playerCells[this.lastCol][this.lastRow
                                - this.shotSpreadStep].marked = true;
                        for (byte b = 0; b < this.fleet.length; b++) {
                            if (this.lastCol >= this.fleet[b].col
                                    && this.lastCol <= this.fleet[b].col
                                            + this.fleet[b].width - 1
                                    && this.lastRow - this.shotSpreadStep >= this.fleet[b].row
                                    && this.lastRow - this.shotSpreadStep <= this.fleet[b].row
                                            + this.fleet[b].height - 1) {
                                this.fleet[b].hit();
                            }
                        }
                    }
                }
                if (this.lastRow + this.shotSpreadStep <= 9) {
                    playerCells[this.lastCol][this.lastRow + this.shotSpreadStep].effect = true;
                    if (!playerCells[this.lastCol][this.lastRow + this.shotSpreadStep].shot) {
                        playerCells[this.lastCol][this.lastRow
                                + this.shotSpreadStep].shot = true;
                        playerCells[this.lastCol][this.lastRow
                                + this.shotSpreadStep].marked = true;
                        for (byte b = 0; b < this.fleet.length; b++) {
                            if (this.lastCol >= this.fleet[b].col
                                    && this.lastCol <= this.fleet[b].col
                                            + this.fleet[b].width - 1
                                    && this.lastRow + this.shotSpreadStep >= this.fleet[b].row
                                    && this.lastRow + this.shotSpreadStep <= this.fleet[b].row
                                            + this.fleet[b].height - 1) {
                                this.fleet[b].hit();
                            }
                        }
                    }
                }
                this.shotSpreadStep++;
                break;
            case 96:
                this.shaking = true;
                if (this.lastCol - this.shotSpreadStep >= 0) {
                    playerCells[this.lastCol - this.shotSpreadStep][this.lastRow].effect = true;
                    if (!playerCells[this.lastCol - this.shotSpreadStep][this.lastRow].shot) {
                        playerCells[this.lastCol - this.shotSpreadStep][this.lastRow].shot = true;
                        playerCells[this.lastCol - this.shotSpreadStep][this.lastRow].marked = true;
                        for (byte b = 0; b < this.fleet.length; b++) {
                            if (this.lastCol - this.shotSpreadStep >= this.fleet[b].col
                                    && this.lastCol - this.shotSpreadStep <= this.fleet[b].col
                                            + this.fleet[b].width - 1
                                    && this.lastRow >= this.fleet[b].row
                                    && this.lastRow <= this.fleet[b].row
                                            + this.fleet[b].height - 1) {
                                this.fleet[b].hit();
                            }
                        }
                    }
                }
                if (this.lastCol + this.shotSpreadStep <= 9) {
                    playerCells[this.lastCol + this.shotSpreadStep][this.lastRow].effect = true;
                    if (!playerCells[this.lastCol + this.shotSpreadStep][this.lastRow].shot) {
                        playerCells[this.lastCol + this.shotSpreadStep][this.lastRow].shot = true;
                        playerCells[this.lastCol + this.shotSpreadStep][this.lastRow].marked = true;
                        for (byte b = 0; b < this.fleet.length; b++) {
                            if (this.lastCol + this.shotSpreadStep >= this.fleet[b].col
                                    && this.lastCol + this.shotSpreadStep <= this.fleet[b].col
                                            + this.fleet[b].width - 1
                                    && this.lastRow >= this.fleet[b].row
                                    && this.lastRow <= this.fleet[b].row
                                            + this.fleet[b].height - 1) {
                                this.fleet[b].hit();
                            }
                        }
                    }
                }
                if (this.lastRow - this.shotSpreadStep >= 0) {
                    playerCells[this.lastCol][this.lastRow - this.shotSpreadStep].effect = true;
                    if (!playerCells[this.lastCol][this.lastRow - this.shotSpreadStep].shot) {
                        playerCells[this.lastCol][this.lastRow
                                - this.shotSpreadStep].shot = true;
                        playerCells[this.lastCol][this.lastRow
                                - this.shotSpreadStep].marked = true;
                        for (byte b = 0; b < this.fleet.length; b++) {
                            if (this.lastCol >= this.fleet[b].col
                                    && this.lastCol <= this.fleet[b].col
                                            + this.fleet[b].width - 1
                                    && this.lastRow - this.shotSpreadStep >= this.fleet[b].row
                                    && this.lastRow - this.shotSpreadStep <= this.fleet[b].row
                                            + this.fleet[b].height - 1) {
                                this.fleet[b].hit();
                            }
                        }
                    }
                }
                if (this.lastRow + this.shotSpreadStep <= 9) {
                    playerCells[this.lastCol][this.lastRow + this.shotSpreadStep].effect = true;
                    if (!playerCells[this.lastCol][this.lastRow + this.shotSpreadStep].shot) {
                        playerCells[this.lastCol][this.lastRow
                                + this.shotSpreadStep].shot = true;
                        playerCells[this.lastCol][this.lastRow
                                + this.shotSpreadStep].marked = true;
                        for (byte b = 0; b < this.fleet.length; b++) {
                            if (this.lastCol >= this.fleet[b].col
                                    && this.lastCol <= this.fleet[b].col
                                            + this.fleet[b].width - 1
                                    && this.lastRow + this.shotSpreadStep >= this.fleet[b].row
                                    && this.lastRow + this.shotSpreadStep <= this.fleet[b].row
                                            + this.fleet[b].height - 1) {
                                this.fleet[b].hit();
                            }
                        }
                    }
                }
                this.shotSpreadStep++;
                // 继续执行下一圈扩散
            case 98:
                this.shaking = true;
                if (this.lastCol - this.shotSpreadStep >= 0) {
                    playerCells[this.lastCol - this.shotSpreadStep][this.lastRow].effect = true;
                    if (!playerCells[this.lastCol - this.shotSpreadStep][this.lastRow].shot) {
                        playerCells[this.lastCol - this.shotSpreadStep][this.lastRow].shot = true;
                        playerCells[this.lastCol - this.shotSpreadStep][this.lastRow].marked = true;
                        for (byte b = 0; b < this.fleet.length; b++) {
                            if (this.lastCol - this.shotSpreadStep >= this.fleet[b].col
                                    && this.lastCol - this.shotSpreadStep <= this.fleet[b].col
                                            + this.fleet[b].width - 1
                                    && this.lastRow >= this.fleet[b].row
                                    && this.lastRow <= this.fleet[b].row
                                            + this.fleet[b].height - 1) {
                                this.fleet[b].hit();
                            }
                        }
                    }
                }
                if (this.lastCol + this.shotSpreadStep <= 9) {
                    playerCells[this.lastCol + this.shotSpreadStep][this.lastRow].effect = true;
                    if (!playerCells[this.lastCol + this.shotSpreadStep][this.lastRow].shot) {
                        playerCells[this.lastCol + this.shotSpreadStep][this.lastRow].shot = true;
                        playerCells[this.lastCol + this.shotSpreadStep][this.lastRow].marked = true;
                        for (byte b = 0; b < this.fleet.length; b++) {
                            if (this.lastCol + this.shotSpreadStep >= this.fleet[b].col
                                    && this.lastCol + this.shotSpreadStep <= this.fleet[b].col
                                            + this.fleet[b].width - 1
                                    && this.lastRow >= this.fleet[b].row
                                    && this.lastRow <= this.fleet[b].row
                                            + this.fleet[b].height - 1) {
                                this.fleet[b].hit();
                            }
                        }
                    }
                }
                if (this.lastRow - this.shotSpreadStep >= 0) {
                    playerCells[this.lastCol][this.lastRow - this.shotSpreadStep].effect = true;
                    if (!playerCells[this.lastCol][this.lastRow - this.shotSpreadStep].shot) {
                        playerCells[this.lastCol][this.lastRow
                                - this.shotSpreadStep].shot = true;
                        playerCells[this.lastCol][this.lastRow
                                - this.shotSpreadStep].marked = true;
                        for (byte b = 0; b < this.fleet.length; b++) {
                            if (this.lastCol >= this.fleet[b].col
                                    && this.lastCol <= this.fleet[b].col
                                            + this.fleet[b].width - 1
                                    && this.lastRow - this.shotSpreadStep >= this.fleet[b].row
                                    && this.lastRow - this.shotSpreadStep <= this.fleet[b].row
                                            + this.fleet[b].height - 1) {
                                this.fleet[b].hit();
                            }
                        }
                    }
                }
                if (this.lastRow + this.shotSpreadStep <= 9) {
                    playerCells[this.lastCol][this.lastRow + this.shotSpreadStep].effect = true;
                    if (!playerCells[this.lastCol][this.lastRow + this.shotSpreadStep].shot) {
                        playerCells[this.lastCol][this.lastRow
                                + this.shotSpreadStep].shot = true;
                        playerCells[this.lastCol][this.lastRow
                                + this.shotSpreadStep].marked = true;
                        for (byte b = 0; b < this.fleet.length; b++) {
                            if (this.lastCol >= this.fleet[b].col
                                    && this.lastCol <= this.fleet[b].col
                                            + this.fleet[b].width - 1
                                    && this.lastRow + this.shotSpreadStep >= this.fleet[b].row
                                    && this.lastRow + this.shotSpreadStep <= this.fleet[b].row
                                            + this.fleet[b].height - 1) {
                                this.fleet[b].hit();
                            }
                        }
                    }
                }
                this.shotSpreadStep++;
                break;
            case 102:
                this.shaking = true;
                if (this.lastCol - this.shotSpreadStep >= 0) {
                    playerCells[this.lastCol - this.shotSpreadStep][this.lastRow].effect = true;
                    if (!playerCells[this.lastCol - this.shotSpreadStep][this.lastRow].shot) {
                        playerCells[this.lastCol - this.shotSpreadStep][this.lastRow].shot = true;
                        playerCells[this.lastCol - this.shotSpreadStep][this.lastRow].marked = true;
                        for (byte b = 0; b < this.fleet.length; b++) {
                            if (this.lastCol - this.shotSpreadStep >= this.fleet[b].col
                                    && this.lastCol - this.shotSpreadStep <= this.fleet[b].col
                                            + this.fleet[b].width - 1
                                    && this.lastRow >= this.fleet[b].row
                                    && this.lastRow <= this.fleet[b].row
                                            + this.fleet[b].height - 1) {
                                this.fleet[b].hit();
                            }
                        }
                    }
                }
                if (this.lastCol + this.shotSpreadStep <= 9) {
                    playerCells[this.lastCol + this.shotSpreadStep][this.lastRow].effect = true;
                    if (!playerCells[this.lastCol + this.shotSpreadStep][this.lastRow].shot) {
                        playerCells[this.lastCol + this.shotSpreadStep][this.lastRow].shot = true;
                        playerCells[this.lastCol + this.shotSpreadStep][this.lastRow].marked = true;
                        for (byte b = 0; b < this.fleet.length; b++) {
                            if (this.lastCol + this.shotSpreadStep >= this.fleet[b].col
                                    && this.lastCol + this.shotSpreadStep <= this.fleet[b].col
                                            + this.fleet[b].width - 1
                                    && this.lastRow >= this.fleet[b].row
                                    && this.lastRow <= this.fleet[b].row
                                            + this.fleet[b].height - 1) {
                                this.fleet[b].hit();
                            }
                        }
                    }
                }
                if (this.lastRow - this.shotSpreadStep >= 0) {
                    playerCells[this.lastCol][this.lastRow - this.shotSpreadStep].effect = true;
                    if (!playerCells[this.lastCol][this.lastRow - this.shotSpreadStep].shot) {
                        playerCells[this.lastCol][this.lastRow
                                - this.shotSpreadStep].shot = true;
                        playerCells[this.lastCol][this.lastRow
                                - this.shotSpreadStep].marked = true;
                        for (byte b = 0; b < this.fleet.length; b++) {
                            if (this.lastCol >= this.fleet[b].col
                                    && this.lastCol <= this.fleet[b].col
                                            + this.fleet[b].width - 1
                                    && this.lastRow - this.shotSpreadStep >= this.fleet[b].row
                                    && this.lastRow - this.shotSpreadStep <= this.fleet[b].row
                                            + this.fleet[b].height - 1) {
                                this.fleet[b].hit();
                            }
                        }
                    }
                }
                if (this.lastRow + this.shotSpreadStep <= 9) {
                    playerCells[this.lastCol][this.lastRow + this.shotSpreadStep].effect = true;
                    if (!playerCells[this.lastCol][this.lastRow + this.shotSpreadStep].shot) {
                        playerCells[this.lastCol][this.lastRow
                                + this.shotSpreadStep].shot = true;
                        playerCells[this.lastCol][this.lastRow
                                + this.shotSpreadStep].marked = true;
                        for (byte b = 0; b < this.fleet.length; b++) {
                            if (this.lastCol >= this.fleet[b].col
                                    && this.lastCol <= this.fleet[b].col
                                            + this.fleet[b].width - 1
                                    && this.lastRow + this.shotSpreadStep >= this.fleet[b].row
                                    && this.lastRow + this.shotSpreadStep <= this.fleet[b].row
                                            + this.fleet[b].height - 1) {
                                this.fleet[b].hit();
                            }
                        }
                    }
                }
                this.shotSpreadStep++;
                break;
            case 104:
                this.shaking = true;
                if (this.lastCol - this.shotSpreadStep >= 0) {
                    playerCells[this.lastCol - this.shotSpreadStep][this.lastRow].effect = true;
                    if (!playerCells[this.lastCol - this.shotSpreadStep][this.lastRow].shot) {
                        playerCells[this.lastCol - this.shotSpreadStep][this.lastRow].shot = true;
                        playerCells[this.lastCol - this.shotSpreadStep][this.lastRow].marked = true;
                        for (byte b = 0; b < this.fleet.length; b++) {
                            if (this.lastCol - this.shotSpreadStep >= this.fleet[b].col
                                    && this.lastCol - this.shotSpreadStep <= this.fleet[b].col
                                            + this.fleet[b].width - 1
                                    && this.lastRow >= this.fleet[b].row
                                    && this.lastRow <= this.fleet[b].row
                                            + this.fleet[b].height - 1) {
                                this.fleet[b].hit();
                            }
                        }
                    }
                }
                if (this.lastCol + this.shotSpreadStep <= 9) {
                    playerCells[this.lastCol + this.shotSpreadStep][this.lastRow].effect = true;
                    if (!playerCells[this.lastCol + this.shotSpreadStep][this.lastRow].shot) {
                        playerCells[this.lastCol + this.shotSpreadStep][this.lastRow].shot = true;
                        playerCells[this.lastCol + this.shotSpreadStep][this.lastRow].marked = true;
                        for (byte b = 0; b < this.fleet.length; b++) {
                            if (this.lastCol + this.shotSpreadStep >= this.fleet[b].col
                                    && this.lastCol + this.shotSpreadStep <= this.fleet[b].col
                                            + this.fleet[b].width - 1
                                    && this.lastRow >= this.fleet[b].row
                                    && this.lastRow <= this.fleet[b].row
                                            + this.fleet[b].height - 1) {
                                this.fleet[b].hit();
                            }
                        }
                    }
                }
                if (this.lastRow - this.shotSpreadStep >= 0) {
                    playerCells[this.lastCol][this.lastRow - this.shotSpreadStep].effect = true;
                    if (!playerCells[this.lastCol][this.lastRow - this.shotSpreadStep].shot) {
                        playerCells[this.lastCol][this.lastRow
                                - this.shotSpreadStep].shot = true;
                        playerCells[this.lastCol][this.lastRow
                                - this.shotSpreadStep].marked = true;
                        for (byte b = 0; b < this.fleet.length; b++) {
                            if (this.lastCol >= this.fleet[b].col
                                    && this.lastCol <= this.fleet[b].col
                                            + this.fleet[b].width - 1
                                    && this.lastRow - this.shotSpreadStep >= this.fleet[b].row
                                    && this.lastRow - this.shotSpreadStep <= this.fleet[b].row
                                            + this.fleet[b].height - 1) {
                                this.fleet[b].hit();
                            }
                        }
                    }
                }
                if (this.lastRow + this.shotSpreadStep <= 9) {
                    playerCells[this.lastCol][this.lastRow + this.shotSpreadStep].effect = true;
                    if (!playerCells[this.lastCol][this.lastRow + this.shotSpreadStep].shot) {
                        playerCells[this.lastCol][this.lastRow
                                + this.shotSpreadStep].shot = true;
                        playerCells[this.lastCol][this.lastRow
                                + this.shotSpreadStep].marked = true;
                        for (byte b = 0; b < this.fleet.length; b++) {
                            if (this.lastCol >= this.fleet[b].col
                                    && this.lastCol <= this.fleet[b].col
                                            + this.fleet[b].width - 1
                                    && this.lastRow + this.shotSpreadStep >= this.fleet[b].row
                                    && this.lastRow + this.shotSpreadStep <= this.fleet[b].row
                                            + this.fleet[b].height - 1) {
                                this.fleet[b].hit();
                            }
                        }
                    }
                }
                this.shotSpreadStep++;
                break;
            case 106:
                this.shaking = true;
                if (this.lastCol - this.shotSpreadStep >= 0) {
                    playerCells[this.lastCol - this.shotSpreadStep][this.lastRow].effect = true;
                    if (!playerCells[this.lastCol - this.shotSpreadStep][this.lastRow].shot) {
                        playerCells[this.lastCol - this.shotSpreadStep][this.lastRow].shot = true;
                        playerCells[this.lastCol - this.shotSpreadStep][this.lastRow].marked = true;
                        for (byte b = 0; b < this.fleet.length; b++) {
                            if (this.lastCol - this.shotSpreadStep >= this.fleet[b].col
                                    && this.lastCol - this.shotSpreadStep <= this.fleet[b].col
                                            + this.fleet[b].width - 1
                                    && this.lastRow >= this.fleet[b].row
                                    && this.lastRow <= this.fleet[b].row
                                            + this.fleet[b].height - 1) {
                                this.fleet[b].hit();
                            }
                        }
                    }
                }
                if (this.lastCol + this.shotSpreadStep <= 9) {
                    playerCells[this.lastCol + this.shotSpreadStep][this.lastRow].effect = true;
                    if (!playerCells[this.lastCol + this.shotSpreadStep][this.lastRow].shot) {
                        playerCells[this.lastCol + this.shotSpreadStep][this.lastRow].shot = true;
                        playerCells[this.lastCol + this.shotSpreadStep][this.lastRow].marked = true;
                        for (byte b = 0; b < this.fleet.length; b++) {
                            if (this.lastCol + this.shotSpreadStep >= this.fleet[b].col
                                    && this.lastCol + this.shotSpreadStep <= this.fleet[b].col
                                            + this.fleet[b].width - 1
                                    && this.lastRow >= this.fleet[b].row
                                    && this.lastRow <= this.fleet[b].row
                                            + this.fleet[b].height - 1) {
                                this.fleet[b].hit();
                            }
                        }
                    }
                }
                if (this.lastRow - this.shotSpreadStep >= 0) {
                    playerCells[this.lastCol][this.lastRow - this.shotSpreadStep].effect = true;
                    if (!playerCells[this.lastCol][this.lastRow - this.shotSpreadStep].shot) {
                        playerCells[this.lastCol][this.lastRow
                                - this.shotSpreadStep].shot = true;
                        playerCells[this.lastCol][this.lastRow
                                - this.shotSpreadStep].marked = true;
                        for (byte b = 0; b < this.fleet.length; b++) {
                            if (this.lastCol >= this.fleet[b].col
                                    && this.lastCol <= this.fleet[b].col
                                            + this.fleet[b].width - 1
                                    && this.lastRow - this.shotSpreadStep >= this.fleet[b].row
                                    && this.lastRow - this.shotSpreadStep <= this.fleet[b].row
                                            + this.fleet[b].height - 1) {
                                this.fleet[b].hit();
                            }
                        }
                    }
                }
                if (this.lastRow + this.shotSpreadStep <= 9) {
                    playerCells[this.lastCol][this.lastRow + this.shotSpreadStep].effect = true;
                    if (!playerCells[this.lastCol][this.lastRow + this.shotSpreadStep].shot) {
                        playerCells[this.lastCol][this.lastRow
                                + this.shotSpreadStep].shot = true;
                        playerCells[this.lastCol][this.lastRow
                                + this.shotSpreadStep].marked = true;
                        for (byte b = 0; b < this.fleet.length; b++) {
                            if (this.lastCol >= this.fleet[b].col
                                    && this.lastCol <= this.fleet[b].col
                                            + this.fleet[b].width - 1
                                    && this.lastRow + this.shotSpreadStep >= this.fleet[b].row
                                    && this.lastRow + this.shotSpreadStep <= this.fleet[b].row
                                            + this.fleet[b].height - 1) {
                                this.fleet[b].hit();
                            }
                        }
                    }
                }
                this.shotSpreadStep++;
                break;
            case 108:
                this.shaking = true;
                if (this.lastCol - this.shotSpreadStep >= 0) {
                    playerCells[this.lastCol - this.shotSpreadStep][this.lastRow].effect = true;
                    if (!playerCells[this.lastCol - this.shotSpreadStep][this.lastRow].shot) {
                        playerCells[this.lastCol - this.shotSpreadStep][this.lastRow].shot = true;
                        playerCells[this.lastCol - this.shotSpreadStep][this.lastRow].marked = true;
                        for (byte b = 0; b < this.fleet.length; b++) {
                            if (this.lastCol - this.shotSpreadStep >= this.fleet[b].col
                                    && this.lastCol - this.shotSpreadStep <= this.fleet[b].col
                                            + this.fleet[b].width - 1
                                    && this.lastRow >= this.fleet[b].row
                                    && this.lastRow <= this.fleet[b].row
                                            + this.fleet[b].height - 1) {
                                this.fleet[b].hit();
                            }
                        }
                    }
                }
                if (this.lastCol + this.shotSpreadStep <= 9) {
                    playerCells[this.lastCol + this.shotSpreadStep][this.lastRow].effect = true;
                    if (!playerCells[this.lastCol + this.shotSpreadStep][this.lastRow].shot) {
                        playerCells[this.lastCol + this.shotSpreadStep][this.lastRow].shot = true;
                        playerCells[this.lastCol + this.shotSpreadStep][this.lastRow].marked = true;
                        for (byte b = 0; b < this.fleet.length; b++) {
                            if (this.lastCol + this.shotSpreadStep >= this.fleet[b].col
                                    && this.lastCol + this.shotSpreadStep <= this.fleet[b].col
                                            + this.fleet[b].width - 1
                                    && this.lastRow >= this.fleet[b].row
                                    && this.lastRow <= this.fleet[b].row
                                            + this.fleet[b].height - 1) {
                                this.fleet[b].hit();
                            }
                        }
                    }
                }
                if (this.lastRow - this.shotSpreadStep >= 0) {
                    playerCells[this.lastCol][this.lastRow - this.shotSpreadStep].effect = true;
                    if (!playerCells[this.lastCol][this.lastRow - this.shotSpreadStep].shot) {
                        playerCells[this.lastCol][this.lastRow
                                - this.shotSpreadStep].shot = true;
                        playerCells[this.lastCol][this.lastRow
                                - this.shotSpreadStep].marked = true;
                        for (byte b = 0; b < this.fleet.length; b++) {
                            if (this.lastCol >= this.fleet[b].col
                                    && this.lastCol <= this.fleet[b].col
                                            + this.fleet[b].width - 1
                                    && this.lastRow - this.shotSpreadStep >= this.fleet[b].row
                                    && this.lastRow - this.shotSpreadStep <= this.fleet[b].row
                                            + this.fleet[b].height - 1) {
                                this.fleet[b].hit();
                            }
                        }
                    }
                }
                if (this.lastRow + this.shotSpreadStep <= 9) {
                    playerCells[this.lastCol][this.lastRow + this.shotSpreadStep].effect = true;
                    if (!playerCells[this.lastCol][this.lastRow + this.shotSpreadStep].shot) {
                        playerCells[this.lastCol][this.lastRow
                                + this.shotSpreadStep].shot = true;
                        playerCells[this.lastCol][this.lastRow
                                + this.shotSpreadStep].marked = true;
                        for (byte b = 0; b < this.fleet.length; b++) {
                            if (this.lastCol >= this.fleet[b].col
                                    && this.lastCol <= this.fleet[b].col
                                            + this.fleet[b].width - 1
                                    && this.lastRow + this.shotSpreadStep >= this.fleet[b].row
                                    && this.lastRow + this.shotSpreadStep <= this.fleet[b].row
                                            + this.fleet[b].height - 1) {
                                this.fleet[b].hit();
                            }
                        }
                    }
                }
                this.shotSpreadStep = 0;
                break;
            case 120:
                advanceTurn();
                this.frameTick = 0;
                this.aimActive = false;
                this.sceneState = (byte) ((boatCount == 0
                        || shipCount == 0) ? 20 : 10);
        }
    }

    // ════════ 开始新游戏 ════════
    private void resetGame() {
        GameUtil.counter = 0;
        this.introImage = null;
        for (byte b = 0; b < 4; b++) {
            this.taninImages[b] = null;
            this.panelImages[b] = null;
        }
        this.panelImages[4] = null;
        newGame();
    }

    // 随机布置电脑方船只并重置关卡状态
    private void newGame() {
        this.introStep = 0;
        for (int i = 0; i < this.boats.length; i++) {
            this.fleet[i] = null;
        }
        shipCount = 0;
        int singleCount = 0;
        int doubleCount = 0;
        int tripleCount = 0;
        int squareCount = 0;
        for (int i = 0; i < gridCols; ++i) {
            for (int j = 0; j < gridRows; ++j) {
                playerCells[i][j] = new Cell();
            }
        }
        while (squareCount < 1) {
            final int col = GameUtil.random() % (gridCols - 1);
            final int row = GameUtil.random() % (gridRows - 1);
            if (playerCells[col][row].free) {
                this.fleet[shipCount] = new Ship((short) 6, col, row);
                ++squareCount;
            }
        }
        while (tripleCount < 2) {
            if (GameUtil.random() % 2 == 0) {
                final int col = GameUtil.random() % (gridCols - 2);
                final int row = GameUtil.random() % gridRows;
                if (playerCells[col][row].free && playerCells[col + 1][row].free
                        && playerCells[col + 2][row].free) {
                    this.fleet[++shipCount] = new Ship((short) 4, col, row);
                    ++tripleCount;
                }
            } else {
                final int col = GameUtil.random() % gridCols;
                final int row = GameUtil.random() % (gridRows - 2);
                if (playerCells[col][row].free && playerCells[col][row + 1].free
                        && playerCells[col][row + 2].free) {
                    this.fleet[++shipCount] = new Ship((short) 5, col, row);
                    ++tripleCount;
                }
            }
        }
        while (doubleCount < 3) {
            if (GameUtil.random() % 2 == 0) {
                final int col = GameUtil.random() % (gridCols - 1);
                final int row = GameUtil.random() % gridRows;
                if (playerCells[col][row].free && playerCells[col + 1][row].free) {
                    this.fleet[++shipCount] = new Ship((short) 2, col, row);
                    ++doubleCount;
                }
            } else {
                final int col = GameUtil.random() % gridCols;
                final int row = GameUtil.random() % (gridRows - 1);
                if (playerCells[col][row].free && playerCells[col][row + 1].free) {
                    this.fleet[++shipCount] = new Ship((short) 3, col, row);
                    ++doubleCount;
                }
            }
        }
        while (singleCount < 4) {
            final int col = GameUtil.random() % gridCols;
            final int row = GameUtil.random() % gridRows;
            if (playerCells[col][row].free) {
                this.fleet[++shipCount] = new Ship((short) 1, col, row);
                ++singleCount;
            }
        }
        ++shipCount;
        resetEnemyGrid();
        resetTypeCounts();
        mapWidth = 24;
        mapHeight = 10;
        gridCols = 10;
        gridRows = 10;
        cursorCol = 5;
        cursorRow = 5;
        scrollX = 0;
        scrollY = 0;
        playerOriginX = 8;
        enemyOriginX = 8 + (mapWidth - gridCols << 4);
        enemyOriginY = 24;
        playerOriginY = 24;
        frameTick = 0;
        bombTimer = 0;
        reportTimer = 0;
        turnCount = 0;
        bonusCharges = 1;
        hitCount = 0;
        hitFlag = false;
        bombingRequest = false;
        reportRequest = false;
        bombingDone = false;
        reportDone = false;
        aimActive = false;
        placingBoat = false;
        fireRequested = false;
        showGrid = true;
        playerTurn = true;
        fireVisible = false;
        hitPending = false;
        pendingShot = false;
        // The computer starts each stage without a hunt; one left from the last board would aim
        // at its cells.
        huntMode = false;
        aiMode = 0;
        if (mapImg == null) {
            mapImg = loadImage("/map.png");
            pointImg = loadImage("/point.png");
            pointImg2 = loadImage("/point2.png");
            pconImg = loadImage("/pcon.png");
        }
        switch (stage) {
            case 1:
                groundTile = loadImage("/ground.png");
                backTile = loadImage("/treebg.png");
                frontTile = loadImage("/treefg.png");
                break;
            case 2:
            case 4:
                groundTile = null;
                backTile = null;
                frontTile = null;
                backTile = loadImage("/snowup.png");
                frontTile = loadImage("/snowdn.png");
                break;
            case 3:
            case 5:
                groundTile = null;
                backTile = null;
                frontTile = null;
                groundTile = loadImage("/ground2.png");
                backTile = loadImage("/baseup.png");
                frontTile = loadImage("/basedn.png");
                break;
        }
    }

    // ════════ 分步加载资源 ════════
    private void loadAssets() {
        switch (loadStep) {
            case 0:
                if (this.matrixImg == null) {
                    this.matrixImg = loadImage("/matrix.png");
                    this.helpImg = loadImage("/help.png");
                }
                break;
            case 1:
                if (playerTank41 == null) {
                    playerTank41 = loadImage("/ptank41.png");
                    playerTank42h = loadImage("/ptank42h.png");
                    playerTank42v = loadImage("/ptank42v.png");
                    playerTank43h = loadImage("/ptank43h.png");
                    playerTank43v = loadImage("/ptank43v.png");
                    playerTank44 = loadImage("/ptank44.png");
                }
                break;
            case 2:
                if (enemyTank51 == null) {
                    enemyTank51 = loadImage("/tank51.png");
                    enemyTank52h = loadImage("/tank52h.png");
                    enemyTank52v = loadImage("/tank52v.png");
                    enemyTank53h = loadImage("/tank53h.png");
                    enemyTank53v = loadImage("/tank53v.png");
                    enemyTank54 = loadImage("/tank54.png");
                }
                break;
            case 3:
                if (playerTank51 == null) {
                    playerTank51 = loadImage("/ptank51.png");
                    playerTank52h = loadImage("/ptank52h.png");
                    playerTank52v = loadImage("/ptank52v.png");
                    playerTank53h = loadImage("/ptank53h.png");
                    playerTank53v = loadImage("/ptank53v.png");
                    playerTank54 = loadImage("/ptank54.png");
                }
                break;
            case 4:
                if (hitGround == null) {
                    hitGround = loadImage("/hitground.png");
                }
                break;
            case 5:
                if (this.selectCursor == null) {
                    this.selectCursor = loadImage("/sel.png");
                    this.selectCursorN = loadImage("/seln.png");
                    this.selectCursorY = loadImage("/sely.png");
                    this.selectCursorA = loadImage("/sela.png");
                    loadImage("/selx.png");
                    this.selectCursorB = loadImage("/selb.png");
                }
                break;
            case 6:
                if (playerFireFrames[0] == null) {
                    for (byte b = 0; b < playerFireFrames.length; b++) {
                        playerFireFrames[b] = loadImage("/ptankfire0" + (b + 1) + ".png");
                        enemyFireFrames[b] = loadImage("/etankfire0" + (b + 1) + ".png");
                    }
                }
                break;
            case 7:
                if (craterFrames[0] == null) {
                    for (byte b = 0; b < craterFrames.length; b++) {
                        craterFrames[b] = loadImage("/crater0" + (b + 1) + ".png");
                    }
                }
                break;
            case 8:
                if (fireBack == null) {
                    fireBack = loadImage("/fireback01.png");
                    fireImg = loadImage("/fire.png");
                    bombImg = loadImage("/bomb.png");
                    brushImg = loadImage("/brush.png");
                }
                break;
            case 9:
                if (this.talkImg == null) {
                    this.talkImg = loadImage("/talk.png");
                    this.renImg1 = loadImage("/ren01.png");
                    this.renImg2 = loadImage("/ren02.png");
                    this.planeImg = loadImage("/plane.png");
                }
                break;
            case 11:
                if (this.numImg == null) {
                    this.numImg = loadImage("/num.png");
                    this.batterImg = loadImage("/batter.png");
                }
                break;
            case 12:
                this.sceneState = 0;
                this.loadDone = true;
                break;
        }
    }

    private void resetTypeCounts() {
        this.typeCounts[0] = 1;
        this.typeCounts[1] = 2;
        this.typeCounts[2] = 3;
        this.typeCounts[3] = 4;
    }

    private void resetEnemyGrid() {
        for (int i = 0; i < gridCols; i++) {
            for (int j = 0; j < gridRows; j++) {
                enemyCells[i][j] = new Cell();
            }
        }
        for (int i = 0; i < this.boats.length; i++) {
            this.boats[i] = null;
        }
        boatCount = 0;
    }

    private void placeEnemyFleet() {
        int singleCount = 0, doubleCount = 0, tripleCount = 0, squareCount = 0;
        while (squareCount < 1) {
            final int col = GameUtil.random() % (gridCols - 1);
            final int row = GameUtil.random() % (gridRows - 1);
            if (enemyCells[col][row].free) {
                this.boats[boatCount] = new Boat((short) 6, col, row);
                squareCount++;
            }
        }
        while (tripleCount < 2) {
            if (GameUtil.random() % 2 == 0) {
                final int col = GameUtil.random() % (gridCols - 2);
                final int row = GameUtil.random() % gridRows;
                if (!enemyCells[col][row].free || !enemyCells[col + 1][row].free
                        || !enemyCells[col + 2][row].free) {
                    continue;
                }
                this.boats[++boatCount] = new Boat((short) 4, col, row);
                tripleCount++;
            } else {
                final int col = GameUtil.random() % gridCols;
                final int row = GameUtil.random() % (gridRows - 2);
                if (!enemyCells[col][row].free || !enemyCells[col][row + 1].free
                        || !enemyCells[col][row + 2].free) {
                    continue;
                }
                this.boats[++boatCount] = new Boat((short) 5, col, row);
                tripleCount++;
            }
        }
        while (doubleCount < 3) {
            if (GameUtil.random() % 2 == 0) {
                final int col = GameUtil.random() % (gridCols - 1);
                final int row = GameUtil.random() % gridRows;
                if (!enemyCells[col][row].free
                        || !enemyCells[col + 1][row].free) {
                    continue;
                }
                this.boats[++boatCount] = new Boat((short) 2, col, row);
                doubleCount++;
            } else {
                final int col = GameUtil.random() % gridCols;
                final int row = GameUtil.random() % (gridRows - 1);
                if (!enemyCells[col][row].free
                        || !enemyCells[col][row + 1].free) {
                    continue;
                }
                this.boats[++boatCount] = new Boat((short) 3, col, row);
                doubleCount++;
            }
        }
        while (singleCount < 4) {
            final int col = GameUtil.random() % gridCols;
            final int row = GameUtil.random() % gridRows;
            if (enemyCells[col][row].free) {
                this.boats[++boatCount] = new Boat((short) 1, col, row);
                singleCount++;
            }
        }
        ++boatCount;
    }

    // ════════ 绘制排行榜 ════════
    private void drawHighScores(Graphics graphics) {
        if (isKeyPressed((byte) 18) || isKeyPressed((byte) 17)
                || isKeyPressed((byte) 14)) {
            setState((byte) 3);
            clearKeys();
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 220);
            graphics.setColor(0xFFFFFF);
            graphics.drawString(GameUtil.getText(3), 88, 10, Graphics.HCENTER | Graphics.TOP);
            for (int i = 0; i < 5; ++i) {
                graphics.drawString(String.valueOf(i + 1), 10, 60 + i * 25,
                        Graphics.TOP | Graphics.LEFT);
                graphics.drawString(this.rankNames[i], 40, 60 + i * 25,
                        Graphics.TOP | Graphics.LEFT);
                graphics.drawString(String.valueOf(this.rankScores[i]), 166,
                        60 + i * 25, Graphics.TOP | Graphics.RIGHT);
            }
        }
    }

    // ════════ 按分数降序快速排序 ════════
    private void sortScores(int low, int high) {
        int i = low;
        int j = high;
        final int pivot = this.rankScores[i];
        while (i < j) {
            while (this.rankScores[i] > pivot) {
                ++i;
            }
            while (this.rankScores[j] < pivot) {
                --j;
            }
            if (i <= j) {
                final int tmp = this.rankScores[i];
                this.rankScores[i] = this.rankScores[j];
                this.rankScores[j] = tmp;
                final String name = this.rankNames[i];
                this.rankNames[i] = this.rankNames[j];
                this.rankNames[j] = name;
                ++i;
                --j;
            }
        }
        if (j > low) {
            this.sortScores(low, j);
        }
        if (i < high) {
            this.sortScores(i, high);
        }
    }

    // 读取排行榜记录
    private void loadScores() {
        final byte[] data;
        if ((data = GameUtil.accessRecord(true, null, "rank")) != null) {
            try {
                final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
                        data);
                final DataInputStream dataInputStream = new DataInputStream(
                        byteArrayInputStream);
                for (int i = 0; i < 5; ++i) {
                    this.rankNames[i] = dataInputStream.readUTF();
                    this.rankScores[i] = dataInputStream.readInt();
                }
                byteArrayInputStream.close();
                dataInputStream.close();
            } catch (Exception ex) {
            }
        }
    }

    // 排序后保存排行榜记录
    private void saveScores() {
        this.sortScores(0, this.rankNames.length - 1);
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(
                    byteArrayOutputStream);
            for (int i = 0; i < 5; ++i) {
                dataOutputStream.writeUTF(this.rankNames[i]);
                dataOutputStream.writeInt(this.rankScores[i]);
            }
            GameUtil.accessRecord(false, byteArrayOutputStream.toByteArray(),
                    "rank");
            dataOutputStream.close();
            byteArrayOutputStream.close();
        } catch (Exception ex) {
        }
    }

    // 名字输入界面
    private void drawNameEntry(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 220);
        graphics.setColor(255, 157, 17);
        graphics.drawString(GameUtil.getText(21), 15, 15, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < 3; i++) {
            if (i != this.nameCursor || GameUtil.frame % 2 == 0) {
                graphics.drawChar(this.nameChars[i], 100 + i * 15, 15,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
        for (int i = 0; i < 28; i++) {
            if (i == this.letterIndex) {
                graphics.setColor(0xFFFFFF);
            }
            switch (i) {
                case 26:
                    graphics.drawChar('_', 15 + i % 7 * 22, 50 + i / 7 * 30,
                            Graphics.TOP | Graphics.LEFT);
                    break;
                case 27:
                    graphics.drawString(GameUtil.getText(23), 9 + i % 7 * 22,
                            50 + i / 7 * 30, Graphics.TOP | Graphics.LEFT);
                    break;
                default:
                    graphics.drawChar((char) (i + 65), 15 + i % 7 * 22,
                            50 + i / 7 * 30, Graphics.TOP | Graphics.LEFT);
                    break;
            }
            if (i == this.letterIndex) {
                graphics.setColor(255, 157, 17);
            }
        }
        graphics.setColor(255, 255, 0);
        graphics.drawString(GameUtil.getText(22), 10, 215, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString(GameUtil.getText(19), 166, 215, Graphics.BOTTOM | Graphics.RIGHT);
    }

    // 播放背景音乐
    private void startMusic() {
        if (this.audioPlayer == null)
            return;
        if (this.audioPlayer.getState() == Player.STARTED)
            return;
        try {
            this.audioPlayer.start();
        } catch (MediaException mex) {
        }
    }

    public final void stopMusic() {
        if (this.audioPlayer == null)
            return;
        if (this.audioPlayer.getState() == Player.STARTED) {
            try {
                this.audioPlayer.stop();
                this.audioPlayer.setMediaTime(0L);
            } catch (MediaException mex) {
            }
        }
    }
}
