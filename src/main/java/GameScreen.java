/*
 * Runs a vertical jump-between-platforms game as a screen-state machine on a canvas. update stores
 * the frame delay in tick, swaps key states and, unless the camera is scrolling, calls
 * updateState, which acts on input for the current session.screenState. renderFrame then draws
 * that same state: state 1 loads a level's resources a few per frame and state 2 draws the world.
 * startLevel fills the platform, enemy and pickup rows. Each row owns an animation slot found by
 * adding its index to an offset: 230, 631 and 1100 for platform layers, 1500 for enemies, 1900 for
 * pickups, with 0 for the player. Mode 1, 2 or 3 selects the level data, sheets and scoring.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Input handling and drawing talk through these fields, so a value set during one frame's
 * updateState is what the next renderFrame sees. The session object carries the screen state
 * number, menu layout, records and the images and fonts the menus draw.
 */
public final class GameScreen extends BaseCanvas {

    /**
     * Source for randomRange, which feeds transition codes, particle placement, mode 3 platform x
     * positions and the mode 3 choice of sheet for each enemy.
     */
    private Random random;
    /**
     * Flipped by the options menu (state 9) and set by the answer in state 18. In states 0, 9, 13
     * and 22, renderFrame draws nothing while this is true and the resource reader is not ready.
     */
    public boolean soundOff;
    boolean active = true;
    private BasicAuthBuilder authBuilder;
    /**
     * Loaded at loading step 5. drawWorld draws element 0 six times per frame: at x 0 and, with
     * transform 2, at x 176, once for each of three vertical bands.
     */
    private TileSprite[] backgroundTiles;
    /**
     * Added to the level resource ids in startLevel. Mode 1 starts at 0 and mode 2 at 5, and state
     * 3 increments it before the next level loads. Mode 1 ends the game after level 4 and mode 2
     * after level 9.
     */
    public byte level = 0;
    /**
     * Tile sheets indexed by role. This file uses 0 (player, platforms, goal), 4 and 12, 7 and 9
     * (enemy sheets), 10 (pickups and pooled objects) and 1. clearLevelArrays drops most of them,
     * and leaving a level also drops index 1.
     */
    public TileSprite[][] frames;
    public int tick = 0;
    /**
     * Set in startLevel from the type 3 enemy's position and then moved by that animation's deltas
     * in drawCloud. Only cloudY feeds the drawn position.
     */
    private int cloudX;
    private int cloudY;
    /**
     * Set to 1 by drawWorld while the camera is still climbing to the player's new platform, and
     * back to 0 when the climb is used up. While it is 1, update skips updateState, so key presses
     * are ignored, and drawPlatforms stops moving the sliding platforms.
     */
    private byte scrolling;
    /**
     * Index of the platform the player stands on or last landed on. syncToPlatform, the shake
     * offset and the camera scroll amount all read the row at this index.
     */
    public int activeIndex;
    /**
     * One int row per platform: [0] type, [1] x, [2] world y, [3] slide direction (0 moves right,
     * 4 moves left), [4] camera climb still owed, [5] copy of [4] kept for mode 3 reuse, [6] right
     * limit, [7] left limit, [8] slide speed.
     */
    private int[][] platforms;
    /**
     * One int row per enemy: [0] type 0 to 7, [1] x, [2] world y, [3] facing (1 or -1), [4] a
     * per-type value (the goal's anchor y, or the walker's right turn x), [5] start x (the
     * walker's left turn x), [6] state, [7] sheet id in mode 3.
     */
    private int[][] enemies;
    /**
     * One int row per pickup: [0] index of the platform it rides on, [1] x, [2] y, [3] 0 while
     * waiting, 1 while its collect animation runs, 2 once gone.
     */
    private int[][] pickups;
    public int difficulty = 1;
    /**
     * Last player animation frame seen in state 7. A change resets the drawn lift to 0 and re-pins
     * the player's x to the platform.
     */
    private int lastFrame = -1;
    /**
     * World coordinates of the player. The drawn y is playerY minus scrollOffset, minus a lift of
     * up to 7 pixels from updatePlayer.
     */
    public int playerX;
    public int playerY;
    /**
     * Player states as handled in updatePlayer: 1 just landed, 2 taking off, 3 airborne, 4 lost a
     * life, 5 intro, 6 standing ready, 7 placed back on a platform, 8 hit, 9 thrown by a walker.
     * Each state change goes through setPlayerState so that the animation restarts with it.
     */
    public byte playerState = 0;
    /**
     * 0 when the last landing was on a platform of a type other than 2 or 3, and 1 when it was on
     * one of those types. It selects jump animation 15 or 17, and frame 13 or 15 as the moment the
     * player becomes airborne.
     */
    byte variant;
    /**
     * While true, drawWorld also draws the walk layer (slot 631 plus index) of every visible
     * platform. Landing and respawning set it, and it is cleared once a jump rises more than 25
     * pixels above the platform.
     */
    boolean alerted;
    private GameScreens session;
    /**
     * Horizontal and vertical spacing of the life-slot cursor: slotX = countX + col * (18 + 11).
     * For example, column 2 lands 58 pixels right of countX.
     */
    private int columnStep = 18;
    private int rowStep = 3;
    /**
     * Column (0 to 5) and row of the life-slot cursor over session.scoreGrid. resetTally starts
     * both at -1, each loss advances the cursor and each collected pickup moves it back.
     */
    public byte slotCol = 0;
    public byte slotRow = 0;
    /**
     * Each death since the last stage start costs 100 points in the stage-end score. It is reset
     * to 0 whenever the next level starts or a new game begins.
     */
    public int deaths;
    /**
     * score accumulates across stages. stageBonus is earned per landing in the current stage.
     * extraBonus is the time bonus given when the goal is reached.
     */
    int score = 0;
    int stageBonus = 0;
    int extraBonus = 0;
    private int slotX;
    private int slotY;
    /**
     * Index of the highest platform landed on. A landing counts only on a platform whose index is
     * above it, so falling back onto a lower platform scores nothing.
     */
    public int nearestIndex = 0;
    /**
     * Camera position in world y. It starts at 0 and goes down by 2 per frame while the camera
     * climbs, so screen y = world y - scrollOffset and higher platforms have smaller world y.
     */
    public int scrollOffset;

    /**
     * -1 until a game mode is picked. State 5 sets 1 or 2, and drawing, scoring and loading branch
     * on 1, 2 and 3.
     */
    byte mode = -1;
    private Image background;
    /**
     * Set when a mode is picked in state 5. The end of updateState uses it to move on to the intro
     * text and then clears it.
     */
    private boolean choiceMade = false;
    public TextLayout textLayout;
    public MIDlet midlet;
    private String authUser = "acornmafiaIG";
    private String authPassword = "acornmafia";
    private static boolean finished = false;
    /**
     * Highlighted entry of whichever menu is open. Each menu state wraps it within its own range.
     */
    public int menuIndex = 0;

    /**
     * Frames since the jump started and frames since the landing. drawPlatforms reads both to time
     * the brief shake of the active platform.
     */
    private int idleTicks = 0;
    private int actionTicks = 0;
    /**
     * Set when the menu key is pressed in play. It is acted on after clearKeys at the end of
     * updateState, so the pause menu opens on the next frame.
     */
    private boolean pausePending;
    /**
     * 1 when the player is drawn and can collide. 2 when an enemy has taken the player, which
     * hides the player and stops updatePlayer moving or drawing it.
     */
    byte playerVisible;
    /**
     * Separate animation played while the goal enemy runs its end-of-stage sequence. It is built
     * at loading step 25 and dropped when a level ends or play is left.
     */
    private AnimatedSprite playerAnim;
    /**
     * Player box refreshed by getFrameBox every world frame. Elements 2 and 3 are its size, and
     * every collision test requires both to be positive.
     */
    private int[] hitBox = new int[4];
    /**
     * Random value from 0 to 5 chosen whenever play is entered. Mode 3 turns a 1 into a 2.
     */
    private int transitionCode;
    /**
     * World y of the two background bands above the first one, 204 pixels apart. During a climb,
     * topBound - scrollOffset rises by 2 per frame from -204, so it reaches exactly 204 when the
     * band leaves the bottom of the screen and can be moved back to the top.
     */
    public int topBound;
    public int bottomBound;
    /**
     * Mode 3 only: nextPlatform is the first of the next pair of platform rows to reuse, and
     * ringLast is the row placed highest so far. Rows 1 to ringSize - 1 are reused in turn.
     */
    private int nextPlatform = 1;
    /**
     * Eight particles with a random kind from 0 to 3, x from 276 to 576 in steps of 100, and y
     * stepped 150 pixels apart upward from 0. They are set in startLevel and again at loading step
     * 15.
     */
    private int[] particleKind = new int[8];
    private int[] particleX = new int[8];
    private int[] particleY = new int[8];
    private int ringSize = 399;
    private int ringLast = ringSize - 1;
    /**
     * Checked against 1 in drawWorld, which then sets it to 2 and reuses the next pair of platform
     * rows in mode 3.
     */
    private byte scrollPhase;
    /**
     * Extra y added when drawing the active platform's layers, so a jump or landing briefly jolts
     * it.
     */
    private static int shakeOffset = 0;

    private int[] ringIndex;   // free list
    private int[][] objects;   // pooled objects: type, animation slot, x, y and three cleared words
    /**
     * objHead and objTail only increase. Their difference is the number of pool slots in use, and
     * each is taken modulo 512 to index the free ring.
     */
    private int objHead = 0;   // next free
    private int objTail = 0;   // next used


    /**
     * Only stores the midlet. Everything else is built when handleEvent receives 0.
     */
    public GameScreen(MIDlet midlet) {
        super(midlet);
        this.midlet = midlet;
    }

    /**
     * Prepares the main menu: loads any overlay, banner or font images that were dropped, and
     * places the cursor. With no saved game the menu starts 8 pixels higher and selection starts
     * at 1, skipping the continue entry at 0.
     */
    private void resetMenu() {
        if (session.overlay == null) {
            session.overlay = ResourceLoader.loadImage(0x405);
        }
        if (session.banner == null) {
            session.banner = ResourceLoader.loadImage(0x409);
        }
        if (session.splashFont == null) {
            session.splashFont = GlyphFont.create(ResourceLoader.loadTiles(0x800));
        }
        if (session.bigFont == null) {
            session.bigFont = GlyphFont.create(ResourceLoader.loadTiles(0x801));
        }
        GameScreens.menuSpacing = 17;
        session.isReady = false;
        GameScreens.scrollOffset = 0;
        GameScreens.scrollBase = 0;
        if (session.canContinue) {
            GameScreens.menuTop = 53;
            menuIndex = 0;
            difficulty = 0;
        } else {
            GameScreens.menuTop = 45;
            menuIndex = 1;
            difficulty = 1;
        }
        GameScreens.selectionY = GameScreens.menuTop - 1;
    }


    /**
     * The parameter shadows the mode field. 0 builds the session, object pool, frame slots and
     * text layout and reads the stored records. 1 while playing (state 2) opens the pause menu.
     * Both then pass on to the base class.
     */
    public final void handleEvent(int mode) {
        if (mode == 0) {
            resetDelay();

            // The session must exist before the record syncs and the menu calls below, since they
            // all go through it.
            session = new GameScreens(this);
            loadStrings();
            {
                // Every pool slot starts free: the ring holds 0 to 511 in order, and head and tail
                // both start at 0.
                this.objects = new int[512][7];
                this.ringIndex = new int[512];
                objHead = 0;
                objTail = 0;
                // Fill free list with all indices
                for (int i = 0; i < 512; i++) {
                    ringIndex[i] = i;
                }
            }
            frames = new TileSprite[13][];
            armVibration();
            textLayout = new TextLayout();
            random = new Random();
            // Across this file, argument 0 is passed where stored values are wanted (startup,
            // continue) and 1 after values have changed (level end, reset, checkpoint).
            session.syncGameRecord((byte) 0);
            // The stored table is read before anything can save or rank against it; the deaths
            // count it also holds is left to record 10, as the start had it.
            session.syncScoreRecord((byte) 0);
            deaths = 0;
            session.syncOptionsRecord((byte) 0);
            resetTally();
            authBuilder = new BasicAuthBuilder();
            authBuilder.setBasicAuth(authUser, authPassword);
        } else if (mode == 1 && session.screenState == 2) {
            session.isReady = false;
            menuIndex = 0;
            session.menuY = 100;
            GameScreens.selectionY = session.menuY - 2;
            session.screenState = 13;
            resetMenu();
            pausePending = false;
        }
        super.handleEvent(mode);
    }

    /**
     * Clears the confirmed flag and moves the highlight to the first entry.
     */
    private void resetSelection() {
        session.isReady = false;
        menuIndex = 0;
    }


    /**
     * Drops the level's sheet slots and its platform and enemy rows. Slots 1, 2, 3 and 6 are not
     * touched here, so callers that leave play also null frames[1] themselves.
     */
    private void clearLevelArrays() {
        frames[0] = null;
        frames[10] = null;
        frames[4] = null;
        frames[12] = null;
        frames[5] = null;
        frames[7] = null;
        frames[9] = null;
        frames[8] = null;
        frames[11] = null;
        platforms = null;
        enemies = null;
        compact();
    }

    /**
     * Handles one frame of input for the current screen state. Each case reads key queries on the
     * session. After the switch, clearKeys consumes this frame's presses, then a deferred pause
     * and the mode-choice hand-off are applied.
     */
    private void updateState() {
        switch (session.screenState) {
            case 0:
                if (session.isLeftSoftKeyPressed() || session.isStartPressed()) {
                    if (!session.isReady) {
                        System.out.println("selection_Y = " + GameScreens.selectionY + " id = " + menuIndex);
                        session.isReady = true;
                    }
                } else if (session.isUpPressed() && !session.isReady) {
                    System.out.println("selection_Y######## = " + GameScreens.selectionY + " id = " + menuIndex);
                    if (session.canContinue) {
                        if (menuIndex > 0) {
                            menuIndex--;
                        } else {
                            menuIndex = 6;
                        }
                    } else if (menuIndex > 1) {
                        menuIndex--;
                    } else {
                        menuIndex = 6;
                    }
                } else if (session.isDownPressed() && !session.isReady) {
                    System.out.println("selection_Y$$$$$$$$$ = " + GameScreens.selectionY + " id = " + menuIndex);
                    if (menuIndex < 6) {
                        menuIndex++;
                    } else if (session.canContinue) {
                        menuIndex = 0;
                    } else {
                        menuIndex = 1;
                    }
                }
                // Confirmed entries: 0 continue, 1 new game, 2 help (7), 3 reset scores (20), 4
                // high scores (10), 5 about (8), 6 exit (21). isReady is cleared afterwards so one
                // press acts once.
                if (session.isReady) {
                    switch (menuIndex) {
                        case 0:
                            System.out.println("continue");
                            session.resetLayout();
                            // Continue reloads the saved game and score table before entering the
                            // loading state (1). The level and mode already held are what the
                            // loader uses.
                            session.syncGameRecord((byte) 0);
                            session.screenState = 1;
                            session.syncScoreRecord((byte) 0);
                            transitionCode = randomRange(0, 5);
                            break;

                        case 1:
                            System.out.println("new game");
                            session.menuY = 100;
                            GameScreens.selectionY = session.menuY - 2;
                            // With a saved game, a new game first asks whether to overwrite it
                            // (state 15). Otherwise it goes straight to the intro text (23).
                            if (session.canContinue) {
                                session.resetLayout();
                                session.screenState = 15;
                            } else {
                                session.resetLayout();
                                session.screenState = 23;
                                resetSelection();
                                System.out.println("new game&&&&&&&&&&&&&&&&&&&");
                            }
                            session.fadeFrames = 0;
                            System.gc();
                            session.clearKeys();
                            break;

                        case 2:
                            session.resetLayout();
                            session.screenState = 7;
                            break;

                        case 3:
                            session.isReady = false;
                            menuIndex = 0;
                            session.menuY = 100;
                            GameScreens.selectionY = session.menuY - 2;
                            session.screenState = 20;
                            break;

                        case 4:
                            session.resetLayout();
                            session.syncScoreRecord((byte) 0);
                            session.screenState = 10;
                            break;

                        case 5:
                            session.resetLayout();
                            session.screenState = 8;
                            break;

                        case 6:
                            session.resetLayout();
                            session.screenState = 21;
                            session.clearKeys();
                            break;
                    }
                    session.isReady = false;
                }
                break;

            case 2:
                // Pressing the menu key in play is deferred to the end of the frame
                // (pausePending), which then opens the pause menu in state 13.
                if (session.isMenuPressed()) {
                    session.isReady = false;
                    menuIndex = 0;
                    session.frameCount = 0;
                    session.menuY = 100;
                    GameScreens.selectionY = session.menuY - 2;
                    pausePending = true;
                } else if (session.isStartPressed() || session.isFirePressed()) {
                    // Jump: accepted only when the player is standing (6), has stood for at least
                    // 100 ms and the camera has stopped. Variant picks animation 15 or 17.
                    if (playerState == 6) {
                        if (getAnimTime(0) >= 100 && scrolling == 0) {
                            idleTicks = 0;
                            if (variant == 0) {
                                setPlayerState((byte) 2, 15);
                            } else if (variant == 1) {
                                setPlayerState((byte) 2, 17);
                            }
                        }
                    }
                } else {
                    // In mode 3, a charged power counter can be spent. The bonus timer is set to
                    // 14 per life (3 lives give 42), the counters restart, and popup row 7 is
                    // shown and marked as seen.
                    if (mode == 3 && session.isPowerPressed() && session.powerState > 0) {
                        session.powerState = 0;
                        session.bonusTimer = 14 * session.lives;
                        session.countdownTick = 0;
                        session.bonusPoints = 0;
                        session.selectedRow = 7;
                        session.levelFlags[7] = 1;
                        session.screenState = 19;
                    }
                }
                break;

            case 3:
                if (session.isLeftSoftKeyPressed() || session.isStartPressed()) {
                    // Advancing runs startLevel right away with the incremented level, so the
                    // saved records written next hold the new level. deaths is cleared after
                    // startLevel runs.
                    level++;
                    startLevel();
                    deaths = 0;
                    session.syncGameRecord((byte) 1);
                    session.syncScoreRecord((byte) 1);
                    session.resetLayout();
                    playerAnim = null;
                    session.screenState = 1;
                    transitionCode = randomRange(0, 5);
                }
                break;

            case 4:
                // Game over: outside mode 3, confirming retries the same level through the loading
                // state. The menu key leaves play and offers name entry when qualifiesForScore
                // returns nonzero.
                if (mode != 3 && (session.isLeftSoftKeyPressed() || session.isStartPressed())) {
                    session.resetLayout();
                    session.screenState = 1;
                    transitionCode = randomRange(0, 5);
                    session.syncGameRecord((byte) 0);
                } else if (session.isMenuPressed()) {
                    clearLevelArrays();
                    frames[1] = null;
                    backgroundTiles = null;
                    playerAnim = null;
                    background = null;
                    if (session.qualifiesForScore() != 0) {
                        pausePending = false;
                        resetNameEntry();
                        session.screenState = 17;
                    } else {
                        clearLevelArrays();
                        session.screenState = 0;
                        resetMenu();
                    }
                }
                break;

            case 5:
                // Two entries: up and down both toggle between 0 and 1.
                if (session.isUpPressed() && !session.isReady) {
                    if (menuIndex > 0) {
                        menuIndex--;
                    } else {
                        menuIndex = 1;
                    }
                } else if (session.isDownPressed() && !session.isReady) {
                    if (menuIndex > 0) {
                        menuIndex = 0;
                    } else {
                        menuIndex++;
                    }
                } else if (session.isLeftSoftKeyPressed() || session.isStartPressed() && !session.isReady) {
                    session.isReady = true;
                } else if (session.isMenuPressed() && !session.isReady) {
                    session.screenState = 0;
                    resetMenu();
                }
                // Entry 0 starts mode 1 at level 0 and entry 1 starts mode 2 at level 5. The
                // switch to the intro text happens after clearKeys at the end of this method.
                if (session.isReady) {
                    switch (menuIndex) {
                        case 0:
                            System.out.println("selection_Y = " + GameScreens.selectionY + " id = " + menuIndex);
                            level = 0;
                            menuIndex = 0;
                            mode = 1;
                            choiceMade = true;
                            break;

                        case 1:
                            level = 5;
                            menuIndex = 0;
                            mode = 2;
                            choiceMade = true;
                            break;
                    }
                    session.isReady = false;
                }
                break;

            case 7:
                if (session.isMenuPressed()) {
                    session.screenState = 0;
                    resetMenu();
                } else if (session.isDownPressed()) {
                    // Scrolls text down one line at a time while lines remain below the page. With
                    // 12 lines and 8 per page, scrollOffset can reach 4. scrollBase moves by one
                    // text step each way.
                    if (GameScreens.visibleLines > GameScreens.linesPerPage + GameScreens.scrollOffset) {
                        GameScreens.scrollOffset++;
                        GameScreens.scrollBase = GameScreens.scrollBase - textLayout.getStep();
                    }
                } else if (session.isUpPressed() && GameScreens.scrollOffset > 0) {
                    GameScreens.scrollOffset--;
                    GameScreens.scrollBase = GameScreens.scrollBase + textLayout.getStep();
                }
                break;

            case 8:
                if (session.isMenuPressed()) {
                    session.screenState = 0;
                    resetMenu();
                } else if (session.isDownPressed()) {
                    if (GameScreens.visibleLines > GameScreens.linesPerPage + GameScreens.scrollOffset) {
                        GameScreens.scrollOffset++;
                        GameScreens.scrollBase = GameScreens.scrollBase - textLayout.getStep();
                    }
                } else if (session.isUpPressed() && GameScreens.scrollOffset > 0) {
                    GameScreens.scrollOffset--;
                    GameScreens.scrollBase = GameScreens.scrollBase + textLayout.getStep();
                }
                break;

            case 9:
                if (session.isUpPressed()) {
                    if (menuIndex > 0) {
                        menuIndex--;
                    } else {
                        menuIndex = 1;
                    }
                } else if (session.isDownPressed()) {
                    if (menuIndex > 0) {
                        menuIndex = 0;
                    } else {
                        menuIndex++;
                    }
                } else if (session.isLeftSoftKeyPressed() || session.isStartPressed()) {
                    switch (menuIndex) {
                        case 0:
                            // Entry 0 toggles sound and stays in the menu. Entry 1 opens the
                            // reset-scores question (state 20).
                            if (!soundOff) {
                                soundOff = true;
                            } else {
                                soundOff = false;
                            }
                            break;

                        case 1:
                            session.resetLayout();
                            session.screenState = 20;
                            break;
                    }
                } else if (session.isMenuPressed()) {
                    session.screenState = 0;
                    resetMenu();
                }
                break;

            case 10:
                if (session.isMenuPressed()) {
                    session.screenState = 0;
                    clearLevelArrays();
                    resetMenu();
                }
                break;

            case 11:
                if (session.isPausePressed()) {
                    session.screenState = 0;
                    resetMenu();
                }
                break;

            case 13:
                if (session.isUpPressed()) {
                    if (menuIndex > 0) {
                        menuIndex--;
                    } else {
                        menuIndex = 1;
                    }
                } else if (session.isDownPressed()) {
                    if (menuIndex > 0) {
                        menuIndex = 0;
                    } else {
                        menuIndex++;
                    }
                } else if (session.isLeftSoftKeyPressed() || session.isStartPressed()) {
                    // Resume drops the cached resources and the menu images and fonts before
                    // returning to play. resetMenu reloads them the next time the main menu opens.
                    switch (menuIndex) {
                        case 0:
                            ResourceLoader.freeCache();
                            session.frameCount = 0;
                            session.screenState = 2;
                            session.splashFont = null;
                            session.bigFont = null;
                            session.overlay = null;
                            session.banner = null;
                            break;

                        case 1:
                            session.resetLayout();
                            session.screenState = 14;
                            break;
                    }
                }
                break;

            case 14:
                if (session.isLeftSoftKeyPressed() || session.isStartPressed()) {
                    // Quit confirmed. In mode 3 the stage's landing points become the score and
                    // can be entered in the table. Other modes reset the life tally and return to
                    // the menu without a score.
                    if (mode == 3) {
                        clearLevelArrays();
                        frames[1] = null;
                        backgroundTiles = null;
                        playerAnim = null;
                        background = null;
                        score = stageBonus;
                        if (session.qualifiesForScore() != 0) {
                            pausePending = false;
                            resetNameEntry();
                            session.screenState = 17;
                        } else {
                            session.screenState = 0;
                            resetMenu();
                        }
                    } else {
                        clearLevelArrays();
                        frames[1] = null;
                        backgroundTiles = null;
                        playerAnim = null;
                        background = null;
                        resetTally();
                        session.screenState = 0;
                        resetMenu();
                    }
                } else if (session.isMenuPressed()) {
                    session.isReady = false;
                    menuIndex = 0;
                    session.menuY = 100;
                    GameScreens.selectionY = session.menuY - 2;
                    session.screenState = 13;
                }
                break;

            case 15:
                if (session.isLeftSoftKeyPressed() || session.isStartPressed()) {
                    // Overwrite confirmed: the saved game is deleted and level, score, deaths and
                    // bonuses are zeroed before the intro text (23) leads to the mode menu.
                    BaseCanvas.deleteRecords(8);
                    menuIndex = 0;
                    session.resetLayout();
                    session.screenState = 23;
                    resetSelection();
                    session.canContinue = false;
                    level = 0;
                    score = 0;
                    deaths = 0;
                    session.syncOptionsRecord((byte) 1);
                    stageBonus = 0;
                    extraBonus = 0;
                } else if (session.isMenuPressed()) {
                    session.screenState = 0;
                    resetMenu();
                }
                break;

            case 16:
                if (session.isStartPressed()) {
                    // Win screen: the saved game is removed, since the run is complete, before the
                    // name entry or the main menu.
                    clearLevelArrays();
                    frames[1] = null;
                    backgroundTiles = null;
                    playerAnim = null;
                    background = null;
                    session.canContinue = false;
                    BaseCanvas.deleteRecords(8);
                    session.syncOptionsRecord((byte) 1);
                    if (session.qualifiesForScore() != 0) {
                        pausePending = false;
                        resetNameEntry();
                        session.screenState = 17;
                    } else {
                        session.screenState = 0;
                        resetMenu();
                    }
                }
                break;

            case 17:
                // high score name entry
                if (session.isUpPressed()) {
                    // Up and down step the letter under the caret through A to Z, wrapping at
                    // either end (Z goes up to A), and write it into the 4-letter name.
                    if (GameScreens.defaultChar < 'Z') {
                        GameScreens.defaultChar++;
                    } else {
                        GameScreens.defaultChar = 'A';
                    }
                    GameScreens.nameBuffer.setCharAt(GameScreens.caretPos, GameScreens.defaultChar);
                    GameScreens.nameText = GameScreens.nameBuffer.toString();
                } else if (session.isDownPressed()) {
                    if (GameScreens.defaultChar > 'A') {
                        GameScreens.defaultChar--;
                    } else {
                        GameScreens.defaultChar = 'Z';
                    }
                    GameScreens.nameBuffer.setCharAt(GameScreens.caretPos, GameScreens.defaultChar);
                    GameScreens.nameText = GameScreens.nameBuffer.toString();
                } else if (session.isLeftPressed() && GameScreens.caretPos > 0) {
                    GameScreens.caretPos--;
                    GameScreens.defaultChar = GameScreens.nameBuffer.charAt(GameScreens.caretPos);
                } else if (session.isRightPressed() && GameScreens.caretPos < 3) {
                    GameScreens.caretPos++;
                    GameScreens.defaultChar = GameScreens.nameBuffer.charAt(GameScreens.caretPos);
                } else if (session.isLeftSoftKeyPressed() || session.isStartPressed()) {
                    GameScreens.nameText = GameScreens.nameBuffer.toString();
                    session.playerName = GameScreens.nameText;
                    session.insertScore();
                    session.resetLayout();
                    playerAnim = null;
                    clearLevelArrays();
                    session.screenState = 10;
                }
                break;

            case 18:
                if (session.isMenuPressed()) {
                    // Either answer sets finished. The menu key leaves sound on and the other key
                    // turns it off. The check after the switch then moves on to state 22.
                    soundOff = false;
                    finished = true;
                } else if (session.isLeftSoftKeyPressed() || session.isStartPressed()) {
                    soundOff = true;
                    finished = true;
                }
                break;

            case 19:
                if (session.isStartPressed()) {
                    // After popup row 5 has been seen, row 6 is shown once as a follow-up.
                    // Otherwise play resumes and the menu images and fonts are released.
                    if (session.levelFlags[5] == 1 && session.levelFlags[6] == 0) {
                        session.selectedRow = 6;
                        session.levelFlags[6] = 1;
                        session.screenState = 19;
                    } else {
                        session.screenState = 2;
                        session.splashFont = null;
                        session.bigFont = null;
                        session.overlay = null;
                        session.banner = null;
                    }
                }
                break;

            case 20:
                if (session.isLeftSoftKeyPressed() || session.isStartPressed()) {
                    session.resetLayout();
                    session.screenState = 10;

                    // Resetting writes 5 placeholder names and zero scores, saves them and shows
                    // the emptied table.
                    session.highScoreNames[0] = "XXXX";
                    session.highScoreNames[1] = "XXXX";
                    session.highScoreNames[2] = "XXXX";
                    session.highScoreNames[3] = "XXXX";
                    session.highScoreNames[4] = "XXXX";
                    session.highScores[0] = 0;
                    session.highScores[1] = 0;
                    session.highScores[2] = 0;
                    session.highScores[3] = 0;
                    session.highScores[4] = 0;
                    session.syncScoreRecord((byte) 1);
                } else if (session.isMenuPressed()) {
                    menuIndex = 0;
                    resetMenu();
                    session.screenState = 0;
                }
                break;

            case 21:
                if (session.isLeftSoftKeyPressed() || session.isStartPressed()) {
                    handleVisibility(3);
                } else if (session.isMenuPressed()) {
                    session.screenState = 0;
                    resetMenu();
                }
                break;

            case 22:
                if (session.isLeftSoftKeyPressed() || session.isStartPressed()) {
                    session.backGroundImage = null;
                    session.screenState = 0;
                    resetMenu();
                }
                break;

            // Intro text done: on to the mode menu (5) with the highlight on the first entry.
            case 23:
                if (session.isLeftSoftKeyPressed() || session.isStartPressed()) {
                    session.resetLayout();
                    menuIndex = 0;
                    session.screenState = 5;
                    resetSelection();
                } else if (session.isDownPressed()) {
                    if (GameScreens.visibleLines > GameScreens.linesPerPage + GameScreens.scrollOffset) {
                        GameScreens.scrollOffset++;
                        GameScreens.scrollBase = GameScreens.scrollBase - textLayout.getStep();
                    }
                } else if (session.isUpPressed() && GameScreens.scrollOffset > 0) {
                    GameScreens.scrollOffset--;
                    GameScreens.scrollBase = GameScreens.scrollBase + textLayout.getStep();
                }
                break;

            case 24:
                // Level intro done: enter the loading state (1) with the text scroll reset for the
                // next text screen.
                if (session.isLeftSoftKeyPressed() || session.isStartPressed()) {
                    menuIndex = 0;
                    session.screenState = 1;
                    resetSelection();
                    GameScreens.scrollOffset = 0;
                    GameScreens.scrollBase = 0;
                } else if (session.isDownPressed()) {
                    if (GameScreens.visibleLines > GameScreens.linesPerPage + GameScreens.scrollOffset) {
                        GameScreens.scrollOffset++;
                        GameScreens.scrollBase = GameScreens.scrollBase - textLayout.getStep();
                    }
                } else if (session.isUpPressed() && GameScreens.scrollOffset > 0) {
                    GameScreens.scrollOffset--;
                    GameScreens.scrollBase = GameScreens.scrollBase + textLayout.getStep();
                }
                break;

        }
        // Clearing here means any key press is acted on in at most one frame, including by the
        // deferred pause below.
        session.clearKeys();
        // The pause chosen in state 2 is applied here, after the play case has finished, opening
        // the pause menu (13) with a freshly reset main-menu layout.
        if (pausePending) {
            session.isReady = false;
            menuIndex = 0;
            session.menuY = 100;
            GameScreens.selectionY = session.menuY - 2;
            session.screenState = 13;
            resetMenu();
            pausePending = false;
        }
        if (session.screenState == 18) {
            // The condition holds whenever finished is true, whatever soundOff is. The method
            // returns early only when sound was turned off.
            if (!soundOff && finished || soundOff && finished) {
                session.screenState = 22;
                if (soundOff) {
                    return;
                }
            }
        } else if (session.screenState == 5 && (mode == 1 && choiceMade || mode == 2 && choiceMade || mode == 3 && choiceMade)) {
            playerAnim = null;
            session.resetLayout();
            session.screenState = 24;
            transitionCode = randomRange(0, 5);
            if (mode == 3 && transitionCode == 1) {
                transitionCode = 2;
            }
            choiceMade = false;
            session.isReady = false;
            menuIndex = 0;
            session.menuY = 100;
            GameScreens.selectionY = session.menuY - 2;
        }
    }

    /**
     * Prepares name entry: an empty stored name, a displayed "AAAA", and the caret on the first
     * letter with A as its current letter.
     */
    private void resetNameEntry() {
        session.playerName = "";
        session.resetLayout();
        GameScreens.defaultChar = 'A';
        GameScreens.nameText = "AAAA";
        GameScreens.caretPos = 0;
    }

    /**
     * Milliseconds of animation after which an enemy in its timed state moves on. The value
     * depends on type, state and mode, and in mode 3 on the sheet in [7]. It returns 0 when
     * nothing matches, so a timed check against it passes on the first frame. For example, type 6
     * in state 2 waits 1900 ms in mode 1 and 1000 ms in mode 2.
     */
    private int getEnemyThreshold(int index) {
        int threshold = 0;
        switch (enemies[index][0]) {
            case 0:
                switch (enemies[index][6]) {
                    case 1:
                        if (mode == 1) {
                            threshold = 1201;
                        } else if (mode == 2) {
                            threshold = 1201;
                        }
                        break;
                }
                break;
            case 1:
                switch (enemies[index][6]) {
                    case 1:
                        if (mode == 1 || mode == 3 && enemies[index][7] == 0x2400) {
                            threshold = 2160;
                        } else if (mode == 2 || mode == 3 && enemies[index][7] == 0x3c00) {
                            threshold = 2160;
                        }
                        break;
                }
                break;
            case 2:
                switch (enemies[index][6]) {
                    case 3:
                        if (mode == 1 || mode == 3 && enemies[index][7] == 0x2400) {
                            if (enemies[index][3] == 1) {
                                threshold = 100;
                            } else {
                                threshold = 100;
                            }
                        } else if (mode == 2 || mode == 3 && enemies[index][7] == 0x3c00) {
                            if (enemies[index][3] == 1) {
                                threshold = 100;
                            } else {
                                threshold = 100;
                            }
                        }
                        break;
                }
                break;
            case 3:
                switch (enemies[index][6]) {
                    case 1:
                        if (mode == 1) {
                            threshold = 1201;
                        } else if (mode == 2) {
                            threshold = 1201;
                        }
                        break;
                }
                break;
            case 4:
                switch (enemies[index][6]) {
                    case 1:
                        if (mode == 1 || mode == 3 && enemies[index][7] == 0x2400) {
                            threshold = 2160;
                        } else if (mode == 2 || mode == 3 && enemies[index][7] == 0x3c00) {
                            threshold = 2160;
                        }
                        break;
                }
                break;
            case 5:
                switch (enemies[index][6]) {
                    case 1:
                        if (mode == 1 || mode == 3 && enemies[index][7] == 0x2400) {
                            threshold = 800;
                        } else if (mode == 2 || mode == 3 && enemies[index][7] == 0x3c00) {
                            threshold = 800;
                        }
                        break;
                }
                break;
            case 6:
                switch (enemies[index][6]) {
                    case 2:
                        if (mode == 1 || mode == 3 && enemies[index][7] == 0x2400) {
                            threshold = 1900;
                        } else if (mode == 2 || mode == 3 && enemies[index][7] == 0x3c00) {
                            threshold = 1000;
                        }
                        break;
                }
                break;
        }
        return threshold;
    }

    /**
     * Mode 3 frames slot for an enemy: 12 for type 0, and for types 1 to 6 slot 7 or 9 depending
     * on which sheet [7] holds. Other types return -1.
     */
    private int getEnemyFrame(int index) {
        int frame = -1;
        if (enemies[index][0] == 0) {
            frame = 12;
        }
        if (enemies[index][0] < 7 && enemies[index][0] != 0) {
            if (enemies[index][7] == 0x2400) {
                frame = 7;
            } else {
                frame = 9;
            }
        }
        return frame;
    }

    /**
     * Runs each on-screen enemy's state machine, moves it by its animation deltas, checks it
     * against the player and draws it. An enemy counts as on screen when its y lies from
     * scrollOffset to 240 below it. Type 6 is also kept up to 100 pixels above the screen. Type 0
     * is not handled here and is processed in drawWorld.
     */
    private void drawEnemies(Graphics graphics) {
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i][0] != 0) {
                if (enemies[i][0] != 6 && enemies[i][0] != 7 && enemies[i][2] > scrollOffset && enemies[i][2] < scrollOffset + 204 + 40 || enemies[i][0] == 6 && enemies[i][2] > scrollOffset - 100 && enemies[i][2] < scrollOffset + 204 + 40) {
                    switch (enemies[i][0]) {
                        case 1:
                            // Type 1 starts animation 1 once and restarts it each time the
                            // animation passes its threshold.
                            switch (enemies[i][6]) {
                                case 0:
                                    setEnemyState(i, 1, 1);
                                    break;

                                case 1:
                                    if (getAnimTime(i + 1500) >= getEnemyThreshold(i)) {
                                        setEnemyState(i, 1, 1);
                                    }
                                    break;
                            }
                            break;

                        case 2:
                            // Type 2 walks between [5] and [4]. State 0 picks its facing
                            // animation, state 1 walks, and state 2 walks carrying the player,
                            // which moves its turn points 30 pixels further.
                            switch (enemies[i][6]) {
                                case 0:
                                    if (enemies[i][3] == 1) {
                                        setEnemyState(i, 7, 1);
                                    } else {
                                        setEnemyState(i, 6, 1);
                                    }
                                    break;

                                case 1:
                                case 2:
                                    int extraI;
                                    if (enemies[i][6] == 2) {
                                        extraI = 30;
                                    } else {
                                        extraI = 0;
                                    }
                                    // At the right turn point a carrying walker throws the player:
                                    // the player is shown again beside the walker in state 9 and
                                    // the walker waits in state 3. An empty walker just reverses.
                                    if (enemies[i][1] + extraI + 88 >= enemies[i][4] && enemies[i][3] == 1 || enemies[i][1] + 80 - 15 <= enemies[i][5] + extraI && enemies[i][3] == -1) {
                                        System.out.println("in ENEMY_BALANCE_ACORN_THROW state is: " + enemies[i][6]);
                                        if (enemies[i][1] + 88 + extraI >= enemies[i][4]) {
                                            System.out.println("in ENEMY_BALANCE_ACORN_THROW state is 22222222: " + enemies[i][6]);
                                            if (enemies[i][6] == 2) {
                                                setEnemyState(i, 4, 3);
                                                playerVisible = 1;
                                                playerX = enemies[i][1] + 80 + 73;
                                                playerY = enemies[i][2] - 20 - -10 + 5;
                                                setPlayerState((byte) 9, 5);
                                                System.out.println("here i m in animation change 9999 " + playerX + "  " + playerY + "  " + getFrame(0));
                                            } else {
                                                System.out.println("here i m in animation change 2222 " + enemies[i][2]);
                                                enemies[i][3] = -enemies[i][3];
                                                setEnemyState(i, 6, 1);
                                            }
                                        } else if (enemies[i][1] <= enemies[i][5] + extraI) {
                                            System.out.println("in right dir");
                                            if (enemies[i][6] == 2) {
                                                System.out.println("here i m in animation change 1111 " + playerX + "  " + playerY);
                                                setEnemyState(i, 5, 3);
                                                playerVisible = 1;
                                                playerX = enemies[i][1] + 80 + 11;
                                                playerY = enemies[i][2] - 20 - -10;
                                                setPlayerState((byte) 9, 5);
                                            } else {
                                                System.out.println("here i m in animation change 44 " + enemies[i][2]);
                                                enemies[i][3] = -enemies[i][3];
                                                setEnemyState(i, 7, 1);
                                                System.out.println("here i m in animation change 55 " + enemies[i][2]);
                                            }
                                        }
                                    }
                                    break;

                                // After the throw animation passes its threshold, the walker
                                // reverses and walks on in state 1.
                                case 3:
                                    if (getAnimTime(i + 1500) >= getEnemyThreshold(i)) {
                                        enemies[i][3] = -enemies[i][3];
                                        if (enemies[i][3] == -1) {
                                            setEnemyState(i, 6, 1);
                                        } else {
                                            setEnemyState(i, 7, 1);
                                        }
                                        System.out.println("i m here in throw animaiton complete");
                                    }
                                    break;
                            }
                            drawFrame(graphics, frames[0], 39, 22, enemies[i][2] - scrollOffset);
                            break;

                        // Type 3 is the goal. States 0 and 1 draw its frame at [4], and in state 1
                        // the end sequence starts after the threshold: the player is hidden and
                        // the goal enters state 2.
                        case 3:
                            switch (enemies[i][6]) {
                                case 0:
                                    int anchorX = 1;
                                    if (mode == 2) {
                                        anchorX = 0;
                                    }
                                    drawFrame(graphics, frames[0], anchorX, 103, enemies[i][4] - 20 - scrollOffset);
                                    break;

                                case 1:
                                    anchorX = 1;
                                    if (mode == 2) {
                                        anchorX = 0;
                                    }
                                    drawFrame(graphics, frames[0], anchorX, 103, enemies[i][4] - 20 - scrollOffset);
                                    if (getAnimTime(i + 1500) >= getEnemyThreshold(i)) {
                                        playerVisible = 2;
                                        setEnemyState(i, 4, 2);
                                    }
                                    break;

                                // State 2 plays the end-of-stage animation. After 2000 ms the
                                // stage result is added to score and the next screen is chosen.
                                case 2:
                                    playerAnim.advance(tick);
                                    playerAnim.render(graphics);
                                    if (getAnimTime(i + 1500) >= 2000) {
                                        System.out.println(getAnimTime(i + 1500) + " here in over@@@@@@" + getEnemyThreshold(i));

                                        // Time bonus, only when the clock shows 0 hours. Mode 1
                                        // gives 1000 up to 2 minutes and 500 for 3 to 4 minutes.
                                        // Mode 2 adds 1000 up to 3 minutes and 500 for 4 to 5
                                        // minutes.
                                        if (mode == 1) {
                                            if (session.hours == 0) {
                                                if (session.minutes <= 2) {
                                                    extraBonus = 1000;
                                                } else if (session.minutes > 2 && session.minutes <= 4) {
                                                    extraBonus = 500;
                                                }
                                            }
                                        } else if (mode == 2 && session.hours == 0) {
                                            if (session.minutes <= 3) {
                                                extraBonus += 1000;
                                            } else if (session.minutes > 3 && session.minutes <= 5) {
                                                extraBonus += 500;
                                            }
                                        }

                                        // Stage result = landing points + time bonus - 100 per
                                        // death - elapsed seconds, and score is clamped at 0. For
                                        // example, 1200 + 1000 - 2*100 - 190 (3 minutes 10
                                        // seconds) adds 1810.
                                        score += stageBonus + extraBonus - deaths * 100 - (session.hours * 3600 + session.minutes * 60 + session.seconds);
                                        if (score <= 0) {
                                            score = 0;
                                        }

                                        // The last level of each mode ends the run: the saved game
                                        // is removed and the win screen (16) follows. Otherwise
                                        // the stage score screen (3) is shown.
                                        if (mode == 1 && level == 4 || mode == 2 && level == 9) {
                                            BaseCanvas.deleteRecords(8);
                                            session.canContinue = false;
                                            deaths = 0;
                                            session.syncOptionsRecord((byte) 1);
                                            session.screenState = 16;
                                        } else {
                                            session.resetLayout();
                                            session.screenState = 3;
                                        }

                                        scrolling = 0;
                                    }
                                    break;
                            }
                            drawFrame(graphics, frames[0], 39, 22, enemies[i][4] - scrollOffset);
                            break;

                        // Type 4 restarts animation 13 and clears [4] on start and whenever its
                        // timed state elapses.
                        case 4:
                            switch (enemies[i][6]) {
                                case 0:
                                    setEnemyState(i, 13, 1);
                                    enemies[i][4] = 0;
                                    break;

                                case 1:
                                    if (getAnimTime(i + 1500) >= getEnemyThreshold(i)) {
                                        enemies[i][4] = 0;
                                        setEnemyState(i, 13, 1);
                                    }
                                    break;
                            }
                            break;

                        case 5:
                            switch (enemies[i][6]) {
                                case 0:
                                    setEnemyState(i, 11, 1);
                                    break;

                                case 1:
                                    if (getAnimTime(i + 1500) >= getEnemyThreshold(i)) {
                                        setEnemyState(i, 11, 1);
                                    }
                                    break;
                            }
                            break;

                        // Type 6 takes the player. State 0 starts animation 15, and collision
                        // moves it to state 2. When that times out, one life is lost, the life
                        // slot advances and the player is placed back on the current platform.
                        case 6:
                            switch (enemies[i][6]) {
                                case 0:
                                    setEnemyState(i, 15, 1);
                                    break;

                                case 2:
                                    if (getAnimTime(i + 1500) >= getEnemyThreshold(i)) {
                                        session.dollarCount--;
                                        if (mode == 3) {
                                            session.powerState = 0;
                                            session.lives = 0;
                                            session.pendingBonus = 0;
                                            session.bonusTimer = -1;
                                        }
                                        // The slot cursor starts at -1,-1 (resetTally). The first
                                        // loss moves it to 0,0, and after column 5 it wraps to the
                                        // next row.
                                        if (slotCol == 5) {
                                            slotCol = 0;
                                            slotRow++;
                                        } else {
                                            if (slotRow == -1) {
                                                slotRow = 0;
                                            }
                                            slotCol++;
                                        }
                                        slotX = session.countX + slotCol * columnStep + 11 * slotCol;
                                        slotY = session.countY + slotRow * rowStep + 11 * slotRow;
                                        // updateTally clears the grid cell at the cursor and,
                                        // while lives remain, places the player back on a
                                        // platform. At zero lives it switches to game over (state
                                        // 4).
                                        updateTally(graphics);
                                        setEnemyState(i, 15, 1);
                                        landOnPlatform();
                                    }
                                    break;
                            }
                            break;

                        case 7:
                            drawFrame(graphics, frames[0], 39, 24, enemies[i][4] - scrollOffset);
                            break;
                    }
                    // Types 1, 4 and 5 face left by drawing with transform 2 when [3] is -1.
                    if (enemies[i][0] != 7) {
                        advanceAnimation(i + 1500, tick);
                        enemies[i][1] += getDeltaX();
                        enemies[i][2] += getDeltaY();
                    }
                    int flip = 0;
                    if (enemies[i][0] == 1 || enemies[i][0] == 4 || enemies[i][0] == 5) {
                        if (enemies[i][3] == 1) {
                            flip = 0;
                        } else if (enemies[i][3] == -1) {
                            flip = 2;
                        }
                    }
                    if (enemies[i][0] == 3) {
                        drawCloud(graphics);
                    }
                    // These offsets must match collidesWithPlayer so that the drawn sprite and its
                    // hit box line up: walkers are shifted 80 right and 20 up, the goal 5 right
                    // and 28 up.
                    int detOffsetX = 0;
                    int detOffsetY = 0;
                    if (enemies[i][0] == 2) {
                        detOffsetX = 80;
                        detOffsetY = 20;
                    } else if (enemies[i][0] == 3) {
                        detOffsetX = 5;
                        detOffsetY = 28;
                    }
                    // Frames slot outside mode 3: types 1, 2, 4, 5 and 6 use slot 7, types 0 and 3
                    // use slot 4, and any other type uses slot 6.
                    int frameIndex = 6;
                    if (enemies[i][0] != 0 && enemies[i][0] != 3) {
                        if (enemies[i][0] == 1 || enemies[i][0] == 4 || enemies[i][0] == 5 || enemies[i][0] == 6 || enemies[i][0] == 2) {
                            frameIndex = 7;
                        }
                    } else {
                        frameIndex = 4;
                    }

                    // No contact is taken while the player has just landed, is standing, is being
                    // placed back or is being thrown.
                    if (playerState != 1 && playerState != 6 && playerState != 7 && playerState != 9) {
                        if (playerVisible == 1 && collidesWithPlayer(i)) {
                            if (enemies[i][0] != 3) {
                                session.playSoundIfEnabled();
                            }
                            // Contact with type 1, 4 or 5 knocks the player into state 8, with
                            // animation 18 or 22 by the enemy's facing. Type 6 and the goal hide
                            // the player and start their own sequences.
                            if (enemies[i][0] == 4 || enemies[i][0] == 5 || enemies[i][0] == 1) {
                                if (enemies[i][3] == 1) {
                                    setPlayerState((byte) 8, 18);
                                } else if (enemies[i][3] == -1) {
                                    setPlayerState((byte) 8, 22);
                                }
                            } else if (enemies[i][0] == 6) {
                                playerVisible = 2;
                                setEnemyState(i, 16, 2);
                            } else if (enemies[i][0] == 3) {
                                playerVisible = 2;
                                setEnemyState(i, 3, 1);
                            } else if (enemies[i][0] == 2) {
                                System.out.println("here in ENEMY_BALANCE_LEFT_RIGHT_WALK_WITH_NUT");
                                playerVisible = 2;
                                int animVal = getFrame(i + 1500);
                                if (enemies[i][3] == 1) {
                                    setEnemyState(i, 8, 2);
                                } else {
                                    setEnemyState(i, 9, 2);
                                }
                                setFrame(i + 1500, animVal);
                            }
                        }
                    }
                    if (mode == 3) {
                        frameIndex = getEnemyFrame(i);
                    }
                    if (enemies[i][0] != 7) {
                        drawAnimation(graphics, frames[frameIndex], i + 1500, enemies[i][1] + detOffsetX, enemies[i][2] - detOffsetY - scrollOffset, flip);
                    }
                }
            }
        }
    }

    /**
     * Tests the enemy's current animation box against the player's box. For a left-facing enemy
     * the box is mirrored around x: it spans x - boxX - boxW to x - boxX, so x 100 with box x 10
     * and width 20 covers 70 to 90. A zero-sized box on either side gives false, and type 7 keeps
     * an all-zero box.
     */
    private boolean collidesWithPlayer(int enemyIndex) {
        boolean hit = false;
        switch (enemies[enemyIndex][0]) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                int detOffsetX = 0;
                int detOffsetY = 0;
                if (enemies[enemyIndex][0] == 2) {
                    detOffsetX = 80;
                    detOffsetY = 20;
                } else if (enemies[enemyIndex][0] == 3) {
                    detOffsetX = 5;
                    detOffsetY = 28;
                }

                short[] eHitBox = new short[5];
                if (enemies[enemyIndex][0] != 7) {
                    getCollisionBox(eHitBox, enemyIndex + 1500);
                }
                if (eHitBox[2] > 0 && eHitBox[3] > 0 && hitBox[2] > 0 && hitBox[3] > 0 && (enemies[enemyIndex][0] != 2 && (enemies[enemyIndex][3] == 1 && BaseCanvas.intersects(enemies[enemyIndex][1] + eHitBox[0] + detOffsetX, enemies[enemyIndex][2] + eHitBox[1] - detOffsetY, eHitBox[2], eHitBox[3], hitBox[0], hitBox[1], hitBox[2], hitBox[3]) || enemies[enemyIndex][3] == -1 && BaseCanvas.intersects(enemies[enemyIndex][1] - eHitBox[0] - eHitBox[2], enemies[enemyIndex][2] + eHitBox[1], eHitBox[2], eHitBox[3], hitBox[0], hitBox[1], hitBox[2], hitBox[3])) || enemies[enemyIndex][3] == 1 && BaseCanvas.intersects(enemies[enemyIndex][1] + eHitBox[0] + detOffsetX, enemies[enemyIndex][2] + eHitBox[1] - detOffsetY, eHitBox[2], eHitBox[3], hitBox[0], hitBox[1], hitBox[2], hitBox[3]) || enemies[enemyIndex][3] == -1 && BaseCanvas.intersects(enemies[enemyIndex][1] - eHitBox[0] - eHitBox[2] + detOffsetX, enemies[enemyIndex][2] + eHitBox[1] - detOffsetY, eHitBox[2], eHitBox[3], hitBox[0], hitBox[1], hitBox[2], hitBox[3]) || enemies[enemyIndex][0] == 2 && BaseCanvas.intersects(enemies[enemyIndex][1] + eHitBox[0] + detOffsetX, enemies[enemyIndex][2] + eHitBox[1] - detOffsetY, eHitBox[2], eHitBox[3], hitBox[0], hitBox[1], hitBox[2], hitBox[3]))) {
                    hit = true;
                }
                break;
        }
        return hit;
    }

    /**
     * Moves the cloud by the deltas of animation slot 0xb9 and draws it at a fixed x with cloudY
     * on screen.
     */
    private void drawCloud(Graphics graphics) {
        advanceAnimation(0xb9, tick);
        int dx = getDeltaX();
        int dy = getDeltaY();
        cloudX += dx;
        cloudY += dy;
        drawAnimation(graphics, frames[0], 0xb9, 0x23, cloudY - scrollOffset, 0);
    }

    /**
     * Sets the enemy's state and restarts its animation slot with the given animation. In modes 1
     * and 2 the sheet comes from getEnemyImage, and in mode 3 it comes from the sheet stored in
     * [7].
     */
    private void setEnemyState(int index, int animation, int state) {
        enemies[index][6] = state;
        if (mode == 1 || mode == 2) {
            int imgId = -1;
            if (enemies[index][0] == 0 || enemies[index][0] == 3) {
                imgId = getEnemyImage(index);
            }
            if (enemies[index][0] == 1 || enemies[index][0] == 2 || enemies[index][0] == 4 || enemies[index][0] == 6 || enemies[index][0] == 5) {
                imgId = getEnemyImage(index);
            }
            setAnimation(index + 1500, imgId, animation);
        } else {
            setAnimation(index + 1500, enemies[index][7], animation);
        }
        System.out.println("i " + index + " state " + state + " animation " + animation);
    }


    /**
     * The player uses animation slot 0 on sheet 0x4400, the same sheet loaded at loading step 25.
     */
    public final void setPlayerState(byte state, int animation) {
        playerState = state;
        setAnimation(0, 17408, animation);
    }


    /**
     * Draws the current screen state. Most states delegate to the session. State 1 shows a loading
     * message and loads one group of resources on set frames, and state 2 draws the world.
     */
    public final void renderFrame(Graphics graphics) {
        if (isShown()) {
            if (session.screenState == 22 || session.screenState == 0 || session.screenState == 9 || session.screenState == 13) {
                if (soundOff && !ResourceLoader.reader.isReady()) {
                    return;
                }
            }
            switch (session.screenState) {
                default:
                    return;

                case 0:
                    session.drawMainMenu(graphics);
                    return;

                case 1:
                    Graphics graphics2 = graphics;
                    GameScreen self = this;
                    GameScreens.fillBackground(graphics2);
                    self.session.smallFont.drawString(graphics2, "LOADING... ", 88, 102, 17);
                    // fadeFrames counts renders in state 1. It is incremented before the switch
                    // below reads it, so steps 2 to 65 each run once, and on the render after it
                    // reaches 81 it returns to 0 and play begins.
                    self.session.frameCount++;
                    if (self.session.fadeFrames > 80) {
                        ResourceLoader.freeCache();
                        self.session.screenState = 2;
                        self.session.splashFont = null;
                        self.session.bigFont = null;
                        self.session.overlay = null;
                        self.session.banner = null;
                        self.session.fadeFrames = 0;
                    } else {
                        self.session.fadeFrames++;
                    }
                    // resources are loaded a step at a time over the loading frames
                    int fade = self.session.fadeFrames;
                    // The order matters: step 2 runs startLevel before step 25 builds platform
                    // animations, step 35 places pickups on platforms, and step 65 starts the
                    // enemy animations, all of which read the rows startLevel builds.
                    switch (fade) {
                        case 65:
                            // Outside mode 3 the saved game is read again just before enemy setup.
                            // The score is zeroed only on each mode's first level, and on every
                            // level in mode 3.
                            if (self.mode != 3) {
                                self.session.syncGameRecord((byte) 0);
                            }
                            self.initEnemyAnimations();
                            if (self.level == 0 && self.mode == 1 || self.level == 5 && self.mode == 2 || self.mode == 3) {
                                self.score = 0;
                            }
                            return;
                        case 60:
                            if (self.mode == 3) {
                                return;
                            }
                            return;
                        case 55:
                            // Enemy sheets: mode 1 uses the first sheet, mode 2 the second, and
                            // mode 3 loads both because each enemy picks one at random.
                            if (self.mode == 1 && self.frames[7] == null) {
                                self.frames[7] = ResourceLoader.loadTiles(0x2401);
                                self.loadSheet(0x2400);
                            }

                            if (self.mode == 2 && self.frames[7] == null) {
                                self.frames[7] = ResourceLoader.loadTiles(0x3c01);
                                self.loadSheet(0x3c00);
                            }

                            if (self.mode == 3) {
                                if (self.frames[7] == null) {
                                    self.frames[7] = ResourceLoader.loadTiles(0x2401);
                                    self.loadSheet(0x2400);
                                }
                                if (self.frames[9] == null) {
                                    self.frames[9] = ResourceLoader.loadTiles(0x3c01);
                                    self.loadSheet(0x3c00);
                                    return;
                                }
                            }
                            return;
                        case 50:
                            return;
                        case 45:
                            if (self.mode == 2 && self.frames[4] == null) {
                                self.frames[4] = ResourceLoader.loadTiles(0x2c01);
                                self.loadSheet(0x2c00);
                                self.prepareSheets();
                            }
                            if (self.mode == 1 && self.frames[4] == null) {
                                self.frames[4] = ResourceLoader.loadTiles(0x2c01);
                                self.loadSheet(0x2c00);
                                self.prepareSheets();
                            }
                            if (self.mode == 3) {
                                if (self.frames[4] == null) {
                                    self.frames[4] = ResourceLoader.loadTiles(0x2c01);
                                    self.loadSheet(0x2c00);
                                }
                                if (self.frames[12] == null) {
                                    self.frames[12] = ResourceLoader.loadTiles(0x2c01);
                                    self.loadSheet(0x2c00);
                                    return;
                                }
                            }
                            return;
                        case 35:
                            if (self.frames[10] == null) {
                                self.frames[10] = ResourceLoader.loadTiles(0x3401);
                                self.loadSheet(0x3400);
                            }
                            // Every pickup starts animation 0 and is placed 29 pixels left of and
                            // 3 pixels below its platform's position.
                            for (int i = 0; i < self.pickups.length; i++) {
                                self.setAnimation(i + 1900, 0x3400, 0);
                                self.pickups[i][1] = self.platforms[self.pickups[i][0]][1] - 29;
                                self.pickups[i][2] = self.platforms[self.pickups[i][0]][2] + 3;
                            }
                            return;
                        case 25:
                            if (self.frames[0] == null) {
                                self.frames[0] = ResourceLoader.loadTiles(0x4402);
                                self.loadSheet(0x4400);
                            }
                            GameScreen self1 = self;
                            self.setPlayerState((byte) 0, 2);
                            // Each platform gets three layers: idle (slot 230 plus index), walk
                            // (631 plus index) and jump (1100 plus index). Their animations are 7,
                            // 10 and 13 for types 2 and 3, 8, 11 and 14 for type 7, and 6, 9 and
                            // 12 otherwise.
                            for (int i = 0; i < self1.platforms.length; i++) {
                                int idle, walk, jump;
                                if (self1.platforms[i][0] != 3 && self1.platforms[i][0] != 2) {
                                    if (self1.platforms[i][0] == 7) {
                                        idle = 8;
                                        walk = 11;
                                        jump = 14;
                                    } else {
                                        idle = 6;
                                        walk = 9;
                                        jump = 12;
                                    }
                                } else {
                                    idle = 7;
                                    walk = 10;
                                    jump = 13;
                                }
                                self1.setAnimation(i + 230, 0x4400, idle);
                                self1.setAnimation(i + 631, 0x4400, walk);
                                self1.setAnimation(i + 1100, 0x4400, jump);
                            }
                            if (self.playerAnim == null) {
                                TileSprite[] animTiles = ResourceLoader.loadTiles(0x4403);
                                SpriteRenderer spriteData = SpriteRenderer.load();
                                spriteData.setSprites(animTiles);
                                self.playerAnim = new AnimatedSprite();
                                self.playerAnim.tiles = spriteData;
                                // rewind the animation to its first frame
                                AnimatedSprite anim = self.playerAnim;
                                // Sequence header bits: the low 10 bits give the frame count, the
                                // top 16 bits the first frame, and bits 10 to 15 a signed repeat
                                // value.
                                int header = anim.tiles.sequences[0];
                                anim.length = (char) (header & 0x3ff);
                                anim.start = (char) (header >>> 16);
                                anim.repeat = (byte) (header << 16 >> 26);
                                // Frame offsets hold two signed 10-bit fields: x in bits 12 to 21
                                // and y in bits 2 to 11, each sign-extended by the paired shifts.
                                int offsets = anim.tiles.frameWords[anim.start];
                                int offsetX = offsets << 10 >> 22;
                                int offsetY = offsets << 20 >> 22;
                                anim.lastTime = '\0';
                                anim.prevX = (short) offsetX;
                                anim.prevY = (short) offsetY;
                                anim.frameIndex = 0;
                                anim.lastIndex = anim.frameIndex;
                                // Priority is bits 6 and 7 of the first frame's index entry.
                                anim.priority = (byte) (anim.tiles.frameIndices[anim.start + anim.lastIndex] >> 6 & 3);
                                anim.prevX = 0;
                                anim.prevY = 0;
                                // The animation is placed 20 pixels above the goal enemy's anchor
                                // in screen terms, which means startLevel must already have filled
                                // enemies.
                                self.playerAnim.posY = (short) (self.enemies[0][4] - 20 - self.scrollOffset);
                                return;
                            }
                            return;
                        case 15:
                            for (int i = 0; i < self.particleKind.length; i++) {
                                self.particleKind[i] = self.randomRange(0, 3);
                                if (i == 0) {
                                    self.particleX[0] = 176 + self.randomRange(1, 4) * 100;
                                    self.particleY[0] = 0;
                                } else {
                                    self.particleX[i] = 176 + self.randomRange(1, 4) * 100;
                                    self.particleY[i] = -(i * 150);
                                }
                            }
                            return;
                        case 5:
                            if (self.background == null) {
                                self.background = ResourceLoader.loadImage(0x401);
                            }
                            if (self.backgroundTiles == null) {
                                self.backgroundTiles = ResourceLoader.loadTiles(0x400);
                                return;
                            }
                            return;
                        case 2:
                            self.startLevel();
                            return;

                    }
                    return;

                case 2:
                    drawWorld(graphics);
                    return;

                case 3:
                    session.drawStageScoreScreen(graphics);
                    return;

                case 4:
                    session.drawGameOver(graphics);
                    return;

                case 5:
                    session.drawModeMenu(graphics);
                    return;

                case 6:
                    session.drawSplash(graphics);
                    return;

                case 7:
                    session.drawHelpScreen(graphics);
                    return;

                case 8:
                    session.drawAboutScreen(graphics);
                    return;

                case 9:
                    session.drawOptionsMenu(graphics);
                    return;

                case 10:
                    session.drawHighScores(graphics);
                    return;

                case 11:
                    GameScreens.drawBlankScreen(graphics);
                    return;

                case 13:
                    session.drawChoiceMenu(graphics);
                    return;

                case 14:
                    session.drawQuitQuestion(graphics);
                    return;

                case 15:
                    session.drawOverwriteQuestion(graphics);
                    return;

                case 16:
                    session.drawWinScreen(graphics);
                    return;

                case 17:
                    session.drawNameEntry(graphics);
                    return;

                case 18:
                    session.drawSoundQuestion(graphics);
                    return;

                case 19:
                    session.drawPopupMessage(graphics);
                    return;

                case 20:
                    session.drawResetScoresQuestion(graphics);
                    return;

                case 21:
                    session.drawExitQuestion(graphics);
                    return;

                case 22:
                    session.drawBackgroundScreen(graphics);
                    return;

                case 23:
                case 24:
                    session.drawStageMessageScreen(graphics);
            }
        }
    }

    /**
     * Refills lives to 12, marks every cell of the life grid as full and puts the slot cursor at
     * -1,-1, so the first loss lands on cell 0,0.
     */
    private void resetTally() {
        slotCol = -1;
        slotRow = -1;
        session.dollarCount = 12;
        for (int row = 0; row < session.rowCount; row++) {
            for (int col = 0; col < session.columnCount; col++) {
                session.scoreGrid[row][col] = 1;
            }
        }
    }

    /**
     * Resets the stage counters, particles, camera and background bands, then reads the level's
     * platform, enemy and pickup rows from resources chosen by mode and level. The player is
     * placed in the intro state. Nothing is read from disk here beyond those three resources.
     */
    public final void startLevel() {
        if (mode == 3) {
            session.bonusPoints = 0;
            session.countdownTick = 0;
            session.powerState = 0;
            session.lives = 0;
            session.pendingBonus = 0;
            session.bonusTimer = -1;
        }

        for (int i = 0; i < particleKind.length; i++) {
            particleKind[i] = randomRange(0, 3);
            if (i == 0) {
                particleX[0] = 176 + randomRange(1, 4) * 100;
                particleY[0] = 0;
            } else {
                particleX[i] = 176 + randomRange(1, 4) * 100;
                particleY[i] = -(i * 150);
            }
        }
        session.scrollX = 215;
        session.scrollY = 447;
        session.slotX1 = -76;
        session.slotY1 = 405;
        session.slotX2 = 128;
        session.slotY2 = 403;
        pausePending = false;
        topBound = -204;
        bottomBound = topBound - 204;
        stageBonus = 0;
        extraBonus = 0;
        alerted = false;
        activeIndex = 0;
        nearestIndex = 0;
        scrollOffset = 0;
        platforms = null;
        enemies = null;
        if (mode == 3) {
            GameScreen self = this;
            // Mode 3 data uses a short count followed by int fields. Modes 1 and 2 use a byte
            // count followed by short fields. Both store each platform as 9 values, each enemy as
            // 8 and each pickup as 4.
            BaseCanvas.inputBytes = ResourceLoader.loadData(self.level + 0x1000);
            BaseCanvas.readPos = 0;
            int objectCount = BaseCanvas.readShort();
            self.platforms = new int[objectCount][];
            for (int i = 0; i < objectCount; i++) {
                self.platforms[i] = new int[9];
                for (int j = 0; j < 9; j++) {
                    self.platforms[i][j] = BaseCanvas.readInt();
                }
                // The starting x becomes the limit on the side the platform moves away from: the
                // left limit when it starts moving right (direction 0), otherwise the right limit.
                if (self.platforms[i][3] == 0) {
                    self.platforms[i][7] = self.platforms[i][1];
                } else {
                    self.platforms[i][6] = self.platforms[i][1];
                }
                self.platforms[i][5] = self.platforms[i][4];
                // In mode 3, type 0 platforms after the first two get a random x from 40 to 100 in
                // steps of 10.
                if (self.platforms[i][0] == 0 && i > 1) {
                    self.platforms[i][1] = self.randomRange(4, 10) * 10;
                }
                // Sliding speeds 1 to 4 are raised by 2 in mode 3, so speed 3 becomes 5. Modes 1
                // and 2 raise them by 1.
                if (self.platforms[i][0] == 1 || self.platforms[i][0] == 3 || self.platforms[i][0] == 4 || self.platforms[i][0] == 2) {
                    if (self.platforms[i][8] == 1) {
                        self.platforms[i][8] += 2;
                    } else if (self.platforms[i][8] == 2) {
                        self.platforms[i][8] += 2;
                    } else if (self.platforms[i][8] == 3) {
                        self.platforms[i][8] += 2;
                    } else if (self.platforms[i][8] == 4) {
                        self.platforms[i][8] += 2;
                    }
                }
            }
            self = this;
            BaseCanvas.inputBytes = ResourceLoader.loadData(self.level + 4107);
            BaseCanvas.readPos = 0;
            objectCount = BaseCanvas.readShort();
            self.enemies = new int[objectCount][];
            for (int i = 0; i < objectCount; i++) {
                self.enemies[i] = new int[8];
                for (int j = 0; j < 8; j++) {
                    self.enemies[i][j] = BaseCanvas.readInt();
                }
                // Every enemy except type 6 remembers its starting x in [5], which the walker uses
                // as its left turn point.
                if (self.enemies[i][0] != 6) {
                    self.enemies[i][5] = self.enemies[i][1];
                }
                if (self.enemies[i][0] == 3) {
                    self.enemies[i][4] = self.enemies[i][2] - self.scrollOffset;
                    self.cloudX = self.enemies[i][1] + 80 + 60;
                    self.cloudY = self.enemies[i][2] - 90 - self.scrollOffset;
                }
            }
            GameScreen self1 = this;
            BaseCanvas.inputBytes = ResourceLoader.loadData(self1.level + 4108);
            BaseCanvas.readPos = 0;
            objectCount = BaseCanvas.readShort();
            self1.pickups = new int[objectCount][];
            for (int i = 0; i < objectCount; i++) {
                self1.pickups[i] = new int[4];
                for (int j = 0; j < 4; j++) {
                    self1.pickups[i][j] = BaseCanvas.readInt();
                }
            }
        } else {
            GameScreen self = this;
            BaseCanvas.inputBytes = ResourceLoader.loadData(self.level + 0x1c00);
            BaseCanvas.readPos = 0;
            byte objectCount = BaseCanvas.readByte();
            self.platforms = new int[objectCount][];
            for (int i = 0; i < objectCount; i++) {
                self.platforms[i] = new int[9];
                for (int j = 0; j < 9; j++) {
                    self.platforms[i][j] = BaseCanvas.readShort();
                }
                if (self.platforms[i][3] == 0) {
                    self.platforms[i][7] = self.platforms[i][1];
                } else {
                    self.platforms[i][6] = self.platforms[i][1];
                }
                if (self.platforms[i][0] == 1 || self.platforms[i][0] == 3 || self.platforms[i][0] == 4 || self.platforms[i][0] == 2) {
                    if (self.platforms[i][8] == 1) {
                        self.platforms[i][8]++;
                    } else if (self.platforms[i][8] == 2) {
                        self.platforms[i][8]++;
                    } else if (self.platforms[i][8] == 3) {
                        self.platforms[i][8]++;
                    } else if (self.platforms[i][8] == 4) {
                        self.platforms[i][8]++;
                    }
                }
            }
            self = this;
            BaseCanvas.inputBytes = ResourceLoader.loadData(self.level + 4097);
            BaseCanvas.readPos = 0;
            objectCount = BaseCanvas.readByte();
            self.enemies = new int[objectCount][];
            for (int i = 0; i < objectCount; i++) {
                self.enemies[i] = new int[8];
                for (int j = 0; j < 8; j++) {
                    self.enemies[i][j] = BaseCanvas.readShort();
                }
                if (self.enemies[i][0] != 6) {
                    self.enemies[i][5] = self.enemies[i][1];
                }
                if (self.enemies[i][0] == 3) {
                    self.enemies[i][4] = self.enemies[i][2] - self.scrollOffset;
                    self.cloudX = self.enemies[i][1] + 80 + 60;
                    self.cloudY = self.enemies[i][2] - 90 - self.scrollOffset;
                }
            }
            GameScreen self1 = this;
            BaseCanvas.inputBytes = ResourceLoader.loadData(self1.level + 0x3000);
            BaseCanvas.readPos = 0;
            objectCount = BaseCanvas.readByte();
            self1.pickups = new int[objectCount][];
            for (int i = 0; i < objectCount; i++) {
                self1.pickups[i] = new int[4];
                for (int j = 0; j < 4; j++) {
                    self1.pickups[i][j] = BaseCanvas.readShort();
                }
            }
        }
        // Each level starts in the intro state with the player visible and the clock at zero.
        // resetTally refills dollars to 12.
        playerX = 156;
        playerY = 485;
        playerState = 5;
        variant = 0;
        session.hours = 0;
        session.minutes = 0;
        session.seconds = 0;
        session.tickCount = 0;
        playerVisible = 1;
        resetTally();
    }

    /**
     * Inclusive range: the remainder by (max - min + 1) is made non-negative and then shifted. For
     * example, (0, 5) gives 0 to 5, and (4, 10) gives 4 to 10.
     */
    private int randomRange(int min, int max) {
        return Math.abs(random.nextInt() % (max + 1 - min)) + min;
    }

    /**
     * Puts the player on the active platform: 11 pixels right of its x and 5 pixels above its y.
     */
    private void syncToPlatform() {
        playerX = platforms[activeIndex][1] + 11;
        playerY = platforms[activeIndex][2] - 5;
    }

    /**
     * Places the player back on the active platform in state 7 and makes the player visible again
     * after a loss or an enemy sequence.
     */
    private void landOnPlatform() {
        syncToPlatform();
        alerted = true;
        setPlayerState((byte) 7, 0);
        playerVisible = 1;
    }

    /**
     * Advances the player's state, moves the player by animation deltas unless pinned to a
     * platform (states 6 and 7), refreshes hitBox and draws the player. drawWorld calls this after
     * the platforms, so landings found in drawPlatforms take effect here in the same frame.
     */
    private void updatePlayer(Graphics graphics) {
        int currentFrame = 7;
        switch (playerState) {
            case 1:
                actionTicks++;
                playerX = platforms[activeIndex][1] + 6;
                if (getAnimTime(0) >= 500) {
                    setPlayerState((byte) 6, 4);
                }
                break;

            case 2:
                idleTicks++;
                // Rising 25 pixels above the platform turns off the walk-layer drawing.
                if (playerY < platforms[activeIndex][2] - 25) {
                    alerted = false;
                }
                // When the take-off reaches frame 13 (variant 0) or 15 (variant 1), the player
                // becomes airborne, continuing from frame 14 of animation 15.
                if (variant == 0 && getFrame(0) == 13 || variant == 1 && getFrame(0) == 15) {
                    setPlayerState((byte) 3, 15);
                    setFrame(0, 14);
                }
                break;

            case 3:
            case 9:
            case 10:
                // An airborne player lost once more than 20 pixels below the bottom of the screen,
                // or a thrown player after 900 ms, loses a life. The state moves to 4 and the life
                // slot advances as described at the type 6 enemy.
                if (playerState == 3 && playerY > scrollOffset + 204 + 20 || playerState != 3 && playerState == 9 && getAnimTime(0) >= 900 || playerState != 3 && playerState == 10 && getAnimTime(0) >= 900) {
                    setPlayerState((byte) 4, 4);
                    session.dollarCount--;
                    if (mode == 3) {
                        session.powerState = 0;
                        session.lives = 0;
                        session.pendingBonus = 0;
                        session.bonusTimer = -1;
                    }
                    if (slotCol == 5) {
                        slotCol = 0;
                        slotRow++;
                    } else {
                        if (slotRow == -1) {
                            slotRow = 0;
                        }
                        slotCol++;
                    }
                    slotX = session.countX + slotCol * columnStep + 11 * slotCol;
                    slotY = session.countY + slotRow * rowStep + 11 * slotRow;
                }
                break;

            case 4:
                // Each frame in state 4 runs the tally: game over at zero lives, otherwise the
                // player is placed back on the platform.
                updateTally(graphics);
                break;

            case 5:
                // The intro lasts 1615 ms, then the player stands on platform 0 and the first
                // tutorial popup is allowed.
                if (getAnimTime(0) >= 1615) {
                    alerted = true;
                    activeIndex = 0;
                    setPlayerState((byte) 6, 4);
                    syncToPlatform();
                    session.bonusDone = true;
                }
                break;

            case 6:
                playerX = platforms[activeIndex][1] + 6;
                playerY = platforms[activeIndex][2] - 5;
                // Once standing and the camera has stopped, at most one tutorial popup (rows 0 to
                // 4) is shown. Each row is shown once because its flag is set when shown. Row 1 is
                // for the first landing on a type 2 or 3 platform, and row 2 for type 7.
                if (scrolling == 0 && getAnimTime(0) >= 100) {
                    if (session.bonusDone) {
                        session.bonusDone = false;
                        if (session.levelFlags[0] == 0) {
                            session.selectedRow = 0;
                            session.levelFlags[0] = 1;
                            session.screenState = 19;
                        }
                    } else if (platforms[activeIndex][0] != 2 && platforms[activeIndex][0] != 3 || session.levelFlags[1] != 0) {
                        if (platforms[activeIndex][0] == 7 && session.levelFlags[2] == 0) {
                            session.selectedRow = 2;
                            session.levelFlags[2] = 1;
                            session.screenState = 19;
                        } else if (activeIndex == pickups[0][0] - 1 && session.levelFlags[3] == 0) {
                            session.selectedRow = 3;
                            session.levelFlags[3] = 1;
                            session.screenState = 19;
                        } else if (session.levelFlags[4] == 0 && (mode == 1 && level == 1 && activeIndex == 8 || mode == 2 && level == 5 && activeIndex == 4)) {
                            menuIndex = 0;
                            session.selectedRow = 4;
                            session.levelFlags[4] = 1;
                            session.screenState = 19;
                        }
                    } else {
                        session.selectedRow = 1;
                        session.levelFlags[1] = 1;
                        session.screenState = 19;
                    }
                    ResourceLoader.freeCache();
                }
                break;

            case 7:
                int frame = getFrame(0);
                // On each new frame of the place-back animation the drawn lift drops to 0 and x is
                // re-pinned. After 800 ms the player stands again.
                if (frame != lastFrame) {
                    currentFrame = 0;
                    playerX = platforms[activeIndex][1] + 11;
                    lastFrame = frame;
                }
                if (getAnimTime(0) >= 800) {
                    setPlayerState((byte) 6, 4);
                    syncToPlatform();
                }
                break;

            case 8:
                // A knock-back lasts 1150 ms before the life is lost.
                if (getAnimTime(0) >= 1150) {
                    setPlayerState((byte) 4, 4);
                    session.dollarCount--;
                    if (mode == 3) {
                        session.powerState = 0;
                        session.lives = 0;
                        session.pendingBonus = 0;
                        session.bonusTimer = -1;
                    }
                    if (slotCol == 5) {
                        slotCol = 0;
                        slotRow++;
                    } else {
                        if (slotRow == -1) {
                            slotRow = 0;
                        }
                        slotCol++;
                    }
                    slotX = session.countX + slotCol * columnStep + 11 * slotCol;
                    slotY = session.countY + slotRow * rowStep + 11 * slotRow;
                }
                break;
        }
        if (playerVisible == 1) {
            advanceAnimation(0, tick);
        }
        if (playerState != 6 && playerState != 7 && playerVisible == 1) {
            playerX += getDeltaX();
            playerY += getDeltaY();
        }
        // The box is computed even while the player is hidden, so later tests in the frame see
        // current values.
        getFrameBox(frames[0], playerX, playerY, hitBox);
        if (playerVisible == 1) {
            drawAnimation(graphics, frames[0], 0, playerX, playerY - currentFrame - scrollOffset, 0);
        }
    }

    /**
     * Slides the on-screen platforms, detects landings by an airborne player and draws each
     * platform's idle layer with the shake offset on the active one. A platform is on screen when
     * its y lies from scrollOffset to 214 below it.
     */
    private void drawPlatforms(Graphics graphics) {
        int length = platforms.length;
        for (int i = 0; i < length; i++) {
            if (platforms[i][2] > scrollOffset && platforms[i][2] < scrollOffset + 204 + 10) {
                switch (platforms[i][0]) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        if (scrolling == 0) {
                            // Direction flips when a limit is reached, and the platform waits one
                            // frame at the limit before moving the other way by its speed.
                            if (platforms[i][1] >= platforms[i][6] && platforms[i][3] == 0 || platforms[i][1] <= platforms[i][7] && platforms[i][3] == 4) {
                                platforms[i][3] ^= 4;
                            } else if (platforms[i][3] == 4) {
                                platforms[i][1] -= platforms[i][8];
                            } else if (platforms[i][3] == 0) {
                                platforms[i][1] += platforms[i][8];
                            }
                        }
                        break;
                }
                short[] pHitBox = new short[5];
                getCollisionBox(pHitBox, i + 230);
                pHitBox[0] += platforms[i][1];
                pHitBox[1] += platforms[i][2];
                if (playerVisible == 1) {
                    // A landing needs an airborne player whose box, trimmed by 3 pixels, touches
                    // the platform box, on a platform above the highest one landed on so far, and
                    // with the player on screen.
                    if (playerState == 3 && hitBox[2] > 0 && hitBox[3] > 0 && BaseCanvas.intersects(pHitBox[0], pHitBox[1], pHitBox[2], pHitBox[3], hitBox[0] + 3, hitBox[1] + 3, hitBox[2] - 3, hitBox[3] - 3) && i > nearestIndex) {
                        if ((playerY - scrollOffset) >= 0 && (playerY - scrollOffset) <= 204) {
                            if (mode == 3) {
                                // The mode 3 power counter rises per landing only while the power
                                // timer is not running, up to 100.
                                if (session.bonusTimer <= 0 && session.powerState < 100) {
                                    session.powerState++;
                                    // Lives are awarded only when the counter is exactly 10, 20,
                                    // 50 or 100, on the landing that raised it there. The counter
                                    // stops at 100 and only rises while the power timer is not
                                    // running, so each threshold is met on one landing only.
                                    if (session.powerState == 10 || session.powerState == 20 || session.powerState == 50 || session.powerState == 100) {
                                        session.addLife();
                                    }
                                }
                            }
                            // Points depend on the platform being left, since nearestIndex still
                            // holds the previous landing here. Types 2 and 3 pay more: 250 or 300
                            // against 100 or 150 in modes 1 and 2. In mode 3, while the bonus
                            // timer runs, landings feed pendingBonus.
                            if (platforms[nearestIndex][0] != 2 && platforms[nearestIndex][0] != 3) {
                                if (mode == 1) {
                                    stageBonus += 100;
                                } else if (mode == 2) {
                                    stageBonus += 150;
                                } else if (mode == 3) {
                                    if (session.bonusTimer < 0) {
                                        stageBonus += 50;
                                    } else {
                                        stageBonus += 50;
                                        session.pendingBonus++;
                                    }
                                }
                            } else {
                                if (mode == 1) {
                                    stageBonus += 250;
                                } else if (mode == 2) {
                                    stageBonus += 300;
                                } else if (mode == 3) {
                                    if (session.bonusTimer < 0) {
                                        stageBonus += 100;
                                    } else {
                                        session.pendingBonus++;
                                    }
                                }
                            }
                            alerted = true;
                            activeIndex = i;
                            nearestIndex = activeIndex;
                            syncToPlatform();
                            setPlayerState((byte) 1, 16);
                            actionTicks = 0;
                            if (platforms[activeIndex][0] != 2 && platforms[activeIndex][0] != 3) {
                                variant = 0;
                            } else {
                                variant = 1;
                            }
                            // Outside mode 3, landing on a type 7 platform saves the game so that
                            // Continue resumes from it.
                            if (platforms[activeIndex][0] == 7 && mode != 3) {
                                session.canContinue = true;
                                session.syncOptionsRecord((byte) 1);
                                session.syncGameRecord((byte) 1);
                            }
                        }
                    }
                }

                // The idle layer is drawn only while advanceAnimation returns false for its slot.
                if (!advanceAnimation(i + 230, tick)) {
                    if (i == activeIndex) {
                        if (playerState == 2) {
                            // A jump jolts the active platform 15 pixels down for its first two
                            // frames, and a landing jolts it 4 pixels from the second to the
                            // fourth frame.
                            if (idleTicks == 0) {
                                shakeOffset = 15;
                            }
                            if (idleTicks == 2) {
                                shakeOffset = 0;
                            }
                        } else if (playerState == 1) {
                            if (actionTicks == 2) {
                                shakeOffset = 4;
                            }
                            if (actionTicks == 4) {
                                shakeOffset = 0;
                            }
                        }
                        if (playerState == 4 || playerState == 7 || playerState == 6) {
                            shakeOffset = 0;
                        }
                    }
                    drawAnimation(graphics, frames[0], i + 230, platforms[i][1], platforms[i][2] - scrollOffset + (i == activeIndex ? shakeOffset : 0), 0);
                }
            }
        }
    }

    /**
     * Keeps waiting pickups attached to their platforms, collects one when the player touches it
     * and fewer than 12 lives remain, then plays its collect animation and hides it when that
     * animation ends.
     */
    private void drawPickups(Graphics graphics) {
        for (int i = 0; i < pickups.length; i++) {
            if (pickups[i][2] > scrollOffset - 100 && pickups[i][2] <= scrollOffset + 204) {
                if (pickups[i][3] == 0) {
                    // A pickup can be collected only while the count is below 12, which is the
                    // maximum set in resetTally. A pickup touched at 12 stays in place.
                    if (session.dollarCount < 12) {
                        short[] cHitBox = new short[5];
                        getCollisionBox(cHitBox, i + 1900);
                        if (cHitBox[2] > 0 && cHitBox[3] > 0 && hitBox[2] > 0 && hitBox[3] > 0 && BaseCanvas.intersects(pickups[i][1] + cHitBox[0], pickups[i][2] + cHitBox[1] - 20, cHitBox[2], cHitBox[3], hitBox[0], hitBox[1], hitBox[2], hitBox[3])) {
                            pickups[i][3] = 1;
                            GameScreen self = this;
                            if (session.dollarCount < 12) {
                                self.session.dollarCount++;
                                // Collecting undoes the last loss: one life back, the grid cell at
                                // the cursor refilled, and the cursor stepped back a column, or to
                                // column 5 of the row above. For example, after one loss at 0,0,
                                // cell 0,0 is refilled and the cursor returns to column 5 of row
                                // -1, so the next loss lands on 0,0 again.
                                if (self.slotCol < 0) {
                                    self.slotCol = 5;
                                    self.slotRow--;
                                }
                                if (self.slotRow <= 0) {
                                    self.slotRow = 0;
                                    if (self.slotCol <= 0) {
                                        self.slotCol = 0;
                                    }
                                }
                                self.session.scoreGrid[self.slotCol][self.slotRow] = 1;
                                self.slotCol--;
                                if (self.slotCol < 0) {
                                    self.slotRow--;
                                    self.slotCol = 5;
                                }
                            }
                            setAnimation(i + 1900, 0x3400, 1);
                        }
                    }
                }
                boolean result = advanceAnimation(i + 1900, tick);
                if (pickups[i][3] == 0) {
                    pickups[i][1] = platforms[pickups[i][0]][1] - 29;
                    pickups[i][2] = platforms[pickups[i][0]][2] + 3;
                } else if (pickups[i][3] == 1) {
                    pickups[i][1] += getDeltaX();
                    pickups[i][2] += getDeltaY();
                }
                if (pickups[i][3] == 1) {
                    if (!result) {
                        pickups[i][3] = 2;
                    }
                }
                if (pickups[i][3] != 2) {
                    drawAnimation(graphics, frames[10], i + 1900, pickups[i][1], pickups[i][2] - scrollOffset, 0);
                }
            }
        }
    }

    /**
     * Settles a life loss. With no lives left, the grid cell is cleared, the stage's landing
     * points are added to score, a death is counted and the game-over state (4) begins. Otherwise
     * the cell is cleared and the player is placed back on the active platform.
     */
    private void updateTally(Graphics graphics) {
        slotY = scrollOffset + 204 + 20;
        if (slotY >= scrollOffset + 204 + 20) {
            GameScreen self = this;
            boolean isDead = false;
            if (self.session.dollarCount <= 0) {
                isDead = true;
            }
            if (isDead) {
                if (session.scoreGrid[slotCol][slotRow] == 1) {
                    session.scoreGrid[slotCol][slotRow] = 0;
                }
                score += stageBonus;
                deaths++;
                session.screenState = 4;
                session.screenState = 4;
            } else {
                landOnPlatform();
                if (session.scoreGrid[slotCol][slotRow] == 1) {
                    session.scoreGrid[slotCol][slotRow] = 0;
                }
                slotX += getDeltaX();
                slotY += getDeltaY();
            }
        } else {
            slotY += 10;
            drawFrame(graphics, frames[0], 21, slotX, slotY);
        }
    }

    /**
     * Called each frame before drawing. Input is handled only when the camera is not scrolling.
     */
    public final void update() {
        tick = getDelay();
        swapKeyStates();
        if (scrolling == 0) {
            updateState();
        }
    }


    /**
     * Draws one play frame in layers: sky, background, type 0 enemies, background bands, camera
     * climb (and platform reuse in mode 3), platform layers, player, pickups, walk layer, other
     * enemies, HUD and pooled objects. The screen is 176 by 204 pixels.
     */
    public final void drawWorld(Graphics graphics) {
        Graphics graphics2 = graphics;
        GameScreen self = this;
        graphics2.setColor(60, 145, 217);
        graphics2.fillRect(0, 0, 176, 204);
        graphics2.drawImage(self.background, 26, 0 - self.scrollOffset, 20);
        Graphics graphics3 = graphics2;
        GameScreen self1 = self;
        // Type 0 enemies run here, behind the background bands. In state 1, once their animation
        // reaches frame 21 and is not on frame 44, they start the player's intro state (5).
        for (int i = 0; i < self.enemies.length; i++) {
            if (self1.enemies[i][0] == 0) {
                if (self1.enemies[i][0] != 6 && self1.enemies[i][2] > self1.scrollOffset && self1.enemies[i][2] < self1.scrollOffset + 204 + 40 || self1.enemies[i][0] == 6 && self1.enemies[i][2] > self1.scrollOffset - 100 && self1.enemies[i][2] < self1.scrollOffset + 204 + 40) {
                    switch (self1.enemies[i][0]) {
                        case 0:
                            switch (self1.enemies[i][6]) {
                                case 0:
                                    self1.setEnemyState(i, 1, 1);
                                    break;

                                case 1:
                                    if (self1.playerState != 5 && self1.getFrame(i + 1500) >= 21 && self1.getFrame(i + 1500) != 44) {
                                        self1.setPlayerState((byte) 5, 3);
                                    }
                                    break;
                            }
                            break;
                    }
                }
                self1.advanceAnimation(i + 1500, self1.tick);
                self1.enemies[i][1] += self1.getDeltaX();
                self1.enemies[i][2] += self1.getDeltaY();
                int enemyFrame = 4;
                if (self1.mode == 3) {
                    enemyFrame = self1.getEnemyFrame(i);
                }
                self1.drawAnimation(graphics3, self1.frames[enemyFrame], i + 1500, self1.enemies[i][1], self1.enemies[i][2] - self1.scrollOffset, 0);
            }
        }

        self.backgroundTiles[0].renderAt(graphics2, 0, 0 - self.scrollOffset, 0);
        self.backgroundTiles[0].renderAt(graphics2, 176, 0 - self.scrollOffset, 2);
        self.backgroundTiles[0].renderAt(graphics2, 0, self.topBound - self.scrollOffset, 0);
        self.backgroundTiles[0].renderAt(graphics2, 176, self.topBound - self.scrollOffset, 2);
        self.backgroundTiles[0].renderAt(graphics2, 0, self.bottomBound - self.scrollOffset, 0);
        self.backgroundTiles[0].renderAt(graphics2, 176, self.bottomBound - self.scrollOffset, 2);
        // While the player stands, the camera climbs 2 pixels per frame until the platform's owed
        // climb [4] is used up. A band that leaves the bottom of the screen is moved 204 pixels
        // above the other band.
        if (self.mode != 3) {
            if (self.playerState == 6) {
                if (self.platforms[self.activeIndex][4] > 0) {
                    self.scrolling = 1;
                    self.platforms[self.activeIndex][4] -= 2;
                    self.scrollOffset -= 2;
                    if (self.topBound - self.scrollOffset == 204) {
                        self.topBound = self.scrollOffset - 204;
                    }
                    if (self.bottomBound - self.scrollOffset == 204) {
                        self.bottomBound = self.topBound - 204;
                    }
                } else {
                    self.platforms[self.activeIndex][4] = 0;
                    self.scrolling = 0;
                }
            }
        } else {
            if (self.playerState == 6) {
                if (self.platforms[self.activeIndex][4] > 0) {
                    self.scrolling = 1;
                    self.platforms[self.activeIndex][4] -= 2;
                    self.scrollOffset -= 2;
                    if (self.topBound - self.scrollOffset == 204) {
                        self.topBound = self.scrollOffset - 204;
                    }
                    if (self.bottomBound - self.scrollOffset == 204) {
                        self.bottomBound = self.topBound - 204;
                    }
                } else {
                    self.platforms[self.activeIndex][4] = 0;
                    self.scrolling = 0;
                }
            }
            if (self.scrollPhase == 1) {
                self.scrollPhase = 2;
                if (self.mode == 3) {
                    // Mode 3 reuses platform rows: the next two are placed 60 pixels above the
                    // highest one, with their climb restored from [5], and type 0 rows get a
                    // random x from 40 to 250. The platform table needs at least ringSize rows for
                    // this.
                    for (int i = self.nextPlatform; i <= self.nextPlatform + 1; i++) {
                        self.platforms[i][2] = self.platforms[self.ringLast][2] - 60;
                        self.platforms[i][4] = self.platforms[i][5];
                        if (self.platforms[i][0] == 0) {
                            self.platforms[i][1] = self.randomRange(4, 25) * 10;
                        }
                        self.ringLast = i;
                        // When the last reused row is reached, numbering restarts at row 1, and
                        // all platforms, the player and the camera are shifted so the camera sits
                        // at -405. This keeps world y values from growing without bound.
                        if (self.ringLast == self.ringSize - 1) {
                            self.ringLast = 1;
                            self.platforms[self.ringLast][2] = self.platforms[self.ringSize - 1][2] - 60;
                            self.nextPlatform = 1;
                            for (int j = 0; j < self.platforms.length; j++) {
                                self.platforms[j][2] -= self.scrollOffset + 405;
                            }
                            self.topBound = -204;
                            self.bottomBound = self.topBound - 204;
                            self.playerY -= self.scrollOffset;
                            self.scrollOffset = -405;
                        }
                        // Each reused row's sliding speed is raised again in the same way as in
                        // startLevel, so a platform speeds up each time it is reused.
                        if (self.platforms[i][0] == 1 || self.platforms[i][0] == 3 || self.platforms[i][0] == 4 || self.platforms[i][0] == 2) {
                            if (self.platforms[i][8] == 1) {
                                self.platforms[i][8] += 2;
                            } else if (self.platforms[i][8] == 2) {
                                self.platforms[i][8] += 2;
                            } else if (self.platforms[i][8] == 3) {
                                self.platforms[i][8] += 2;
                            } else if (self.platforms[i][8] == 4) {
                                self.platforms[i][8] += 2;
                            }
                        }
                    }
                    if (self.ringLast != 0) {
                        self.nextPlatform = self.ringLast + 1;
                    }
                }
            }
        }
        drawPlatforms(graphics);
        Graphics graphics4 = graphics;
        GameScreen self2 = this;
        for (int i = 0; i < platforms.length; i++) {
            // Jump layer: drawn 17 pixels above the platform, only while its animation returns
            // false.
            if (self2.platforms[i][2] > self2.scrollOffset && self2.platforms[i][2] < self2.scrollOffset + 204 + 10 && !self2.advanceAnimation(i + 1100, self2.tick)) {
                self2.drawAnimation(graphics4, self2.frames[0], i + 1100, self2.platforms[i][1], self2.platforms[i][2] - self2.scrollOffset - 17 + (i == self2.activeIndex ? shakeOffset : 0), 0);
            }
        }

        updatePlayer(graphics);
        drawPickups(graphics);


        if (alerted || playerState == 1 || playerState == 5) {
            Graphics graphics5 = graphics;
            GameScreen self3 = this;
            for (int i = 0; i < platforms.length; i++) {
                if (self3.platforms[i][2] > self3.scrollOffset && self3.platforms[i][2] < self3.scrollOffset + 204 && !self3.advanceAnimation(i + 631, self3.tick)) {
                    self3.drawAnimation(graphics5, self3.frames[0], i + 631, self3.platforms[i][1], self3.platforms[i][2] - self3.scrollOffset + (i == self3.activeIndex ? shakeOffset : 0), 0);
                }
            }
        }

        drawEnemies(graphics);

        session.drawHud(graphics);

        if (mode == 3) {
            session.drawBonusBar(graphics);
        }

        // Pooled objects are drawn with the origin shifted 80 pixels down, and the shift is undone
        // after the loop.
        graphics.translate(0, 80);
        if (mode == 3) {
            Graphics graphics6 = graphics;
            GameScreen self4 = this;
            for (int i = 0; i < 512; i++) {
                int[] pObj;
                if ((pObj = self4.objects[i])[0] != 0) {
                    // Types 1 to 4 share animation slot 15 and are removed when it ends, the first
                    // removal showing popup row 5. Type 5 uses slot 16 and moves with its deltas.
                    // Word 1 of each object is passed as the animation slot to draw.
                    switch (pObj[0]) {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            if (self4.advanceAnimation(15, self4.tick)) {
                                self4.drawAnimation(graphics6, self4.frames[10], pObj[1], pObj[2] + 20, pObj[3] - 80, 0);
                            } else {
                                self4.releaseObject(i);
                                if (self4.session.levelFlags[5] == 0 && self4.mode == 3) {
                                    self4.session.selectedRow = 5;
                                    self4.session.levelFlags[5] = 1;
                                    self4.session.screenState = 19;
                                }
                            }
                            break;

                        case 5:
                            if (self4.advanceAnimation(16, self4.tick)) {
                                pObj[2] += self4.getDeltaX();
                                pObj[3] += self4.getDeltaY();
                                self4.drawAnimation(graphics6, self4.frames[10], pObj[1], pObj[2], pObj[3], 0);
                            } else {
                                self4.releaseObject(i);
                            }
                            break;
                    }
                }
            }
        }
        graphics.translate(0, -80);
        graphics.setColor(16711680);
        // Five lines of shrinking width at y 197 to 201 form a small red triangle pointing down at
        // bottom right. The top line spans x 166 to 176 and the bottom one spans 170 to 172.
        for (int i = 0; i < 5; i++) {
            graphics.drawLine(171 - (5 - i), i + 197, 171 + (5 - i), i + 197);
        }
    }

    /**
     * Sheet for an enemy in modes 1 and 2: types 0 and 3 use 0x2c00, and types 1, 2, 4, 5 and 6
     * use 0x2400 in mode 1 or 0x3c00 in mode 2. Any other mode or type gives -1.
     */
    private int getEnemyImage(int index) {
        int imgId = -1;
        if (mode == 1) {
            if (enemies[index][0] == 0 || enemies[index][0] == 3) {
                imgId = 0x2c00;
            }
            if (enemies[index][0] == 1 || enemies[index][0] == 2 || enemies[index][0] == 4 || enemies[index][0] == 6 || enemies[index][0] == 5) {
                imgId = 0x2400;
            }
        } else if (mode == 2) {
            if (enemies[index][0] == 0 || enemies[index][0] == 3) {
                imgId = 0x2c00;
            }
            if (enemies[index][0] == 1 || enemies[index][0] == 2 || enemies[index][0] == 4 || enemies[index][0] == 6 || enemies[index][0] == 5) {
                imgId = 0x3c00;
            }
        }
        return imgId;
    }

    /**
     * Starts the cloud animation and each enemy's first animation. By type these are 0 for types 0
     * and 1, 2 for types 2 and 3, 12 for type 4, 10 for type 5 and 14 for type 6. In mode 3 each
     * enemy first picks one of two sheets at random and stores it in [7].
     */
    private void initEnemyAnimations() {
        setAnimation(0xb9, 17408, 1);
        for (int i = 0; i < enemies.length; i++) {
            if (mode == 3) {
                int rand = randomRange(1, 2);
                if (enemies[i][0] < 7 && enemies[i][0] != 0) {
                    if (rand == 1) {
                        rand = 0x2400;
                    }
                    if (rand == 2) {
                        rand = 0x3c00;
                    }
                    enemies[i][7] = rand;
                }
                // Type 0 maps either random pick to the same sheet.
                if (enemies[i][0] == 0) {
                    if (rand == 1) {
                        rand = 0x2c00;
                    }
                    if (rand == 2) {
                        rand = 0x2c00;
                    }
                    enemies[i][7] = rand;
                }
                if (enemies[i][0] == 0) {
                    setAnimation(i + 1500, enemies[i][7], 0);
                }
                if (enemies[i][0] == 1) {
                    setAnimation(i + 1500, enemies[i][7], 0);
                }
                if (enemies[i][0] == 2) {
                    setAnimation(i + 1500, enemies[i][7], 2);
                }
                if (enemies[i][0] == 3) {
                    setAnimation(i + 1500, enemies[i][7], 2);
                }
                if (enemies[i][0] == 4) {
                    setAnimation(i + 1500, enemies[i][7], 12);
                }
                if (enemies[i][0] == 5) {
                    setAnimation(i + 1500, enemies[i][7], 10);
                }
                if (enemies[i][0] == 6) {
                    setAnimation(i + 1500, enemies[i][7], 14);
                }
            } else {
                System.out.println("12initialiseEnemies seesaw heree " + i);
                if (enemies[i][0] == 0) {
                    setAnimation(i + 1500, getEnemyImage(i), 0);
                }
                if (enemies[i][0] == 1) {
                    setAnimation(i + 1500, getEnemyImage(i), 0);
                }
                if (enemies[i][0] == 2) {
                    setAnimation(i + 1500, getEnemyImage(i), 2);
                }
                if (enemies[i][0] == 3) {
                    setAnimation(i + 1500, getEnemyImage(i), 2);
                }
                if (enemies[i][0] == 4) {
                    setAnimation(i + 1500, getEnemyImage(i), 12);
                }
                if (enemies[i][0] == 5) {
                    setAnimation(i + 1500, getEnemyImage(i), 10);
                }
                if (enemies[i][0] == 6) {
                    setAnimation(i + 1500, getEnemyImage(i), 14);
                }
            }
        }
    }

    /**
     * Takes a slot from the free ring and fills it, clearing its last three words. When all 512
     * slots are in use the request is dropped. The arguments land in words 0 to 3 in order.
     */
    final void spawnObject(int type, int x, int y, int anim) {
        if (objHead >= objTail + 512) return; // pool full, drop
        int slot = ringIndex[objHead++ % 512];
        int[] objs = objects[slot];
        objs[0] = type;
        objs[1] = x;
        objs[2] = y;
        objs[3] = anim;
        objs[4] = 0;
        objs[5] = 0;
        objs[6] = 0;
    }

    /**
     * Marks the object free by zeroing its type, which the draw loop skips, and returns its index
     * to the free ring for reuse.
     */
    private void releaseObject(int index) {
        objects[index][0] = 0;
        ringIndex[objTail++ % 512] = index;
    }
}
