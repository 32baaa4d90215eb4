/*
 * Draws the game's menu, dialog, splash, score and HUD screens on a 176 by 204 canvas, and keeps
 * the state those screens share: the high-score table, the play timer, the bonus countdown and
 * several saved records. Most screen methods fill the background, draw text with one of the
 * GlyphFonts, and finish with soft-key labels from drawTextAt and drawTextRightAligned, whose font
 * depends on whether screenState is 22. Longer text goes through drawTextBlock, which lays out a
 * StringTable entry with the game's textLayout and keeps its scroll position in static fields. The
 * sync*Record methods move fields through BaseCanvas's static byte buffers in a fixed order, so
 * each load must read in exactly the order its store wrote. drawSplash counts frames, starts one
 * background HTTP request, then moves screenState to 22.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreens {
    /**
     * Sub-second accumulator for the HUD timer: drawHud adds 3 on each playing frame and turns
     * every 99 into one second, so a second passes every 33 frames.
     */
    int tickCount;
    /**
     * Saved beside game.deaths in record 10 by syncOptionsRecord.
     */
    boolean canContinue;
    /**
     * Selects behaviour in several draw methods: 22 switches the soft-key labels to bigFont, 2
     * runs the HUD timer, scrolling and bonus countdown, 23 and 24 pick the stage message texts,
     * and 1 sets the player state after a saved game loads. It starts at 6, and drawSplash sets 22
     * when it ends.
     */
    public byte screenState;
    public boolean isReady;
    public GlyphFont bigFont;
    public GlyphFont smallFont;
    public GlyphFont splashFont;

    /**
     * Elapsed play time shown by the HUD and the stage score screen; it is saved in record 8, and
     * its total in seconds is subtracted from stageBonus on the score screen.
     */
    int hours;
    int minutes;
    int seconds;

    public Image backGroundImage;
    public Image overlay;
    public Image banner;
    private StringTable textEntries;
    private GameScreen game;

    /**
     * While this is between 1 and 45, drawSplash clears the screen to white and restarts the
     * progress bar at zero.
     */
    public int fadeFrames;

    /**
     * Shown under the "DOLL COUNT" label in the HUD; it starts at 12 and is saved in record 8.
     */
    public int dollarCount;
    /**
     * Parallel five-entry arrays sorted highest first; insertScore shifts both together so each
     * name stays beside its score, and record 9 stores them.
     */
    public String[] highScoreNames;
    public int[] highScores;
    public String playerName;
    /**
     * Text drawn inside the name-entry box; caretPos picks which of its characters gets the
     * blinking underline.
     */
    public static String nameText = "AAAA";
    public static StringBuffer nameBuffer = new StringBuffer("AAAA");
    public static int caretPos;
    /**
     * Counts drawNameEntry frames; the caret is drawn only on even counts, so it blinks every
     * other frame.
     */
    private static int blinkTick = 0;
    public static char defaultChar = 'A';
    /**
     * StringTable key drawn by drawPopupMessage; keys 5 and 6 get a taller text area.
     */
    public int selectedRow;
    /**
     * Only entries 0 to 4 go into record 8, and a fresh level clears entries 0 to 3.
     */
    public int[] levelFlags;
    public boolean bonusDone;
    public int frameCount;
    /**
     * Static title and body positions; each titled screen sets both before drawing.
     */
    private static int titleY = 10;
    private static int bodyY = 30;
    int optionTicks;
    /**
     * Top of the two-row menus; the options, mode and choice menus each set it before drawing
     * their rows.
     */
    public int menuY;
    private int progressWidth;
    /**
     * Static frame counter for drawSplash; it returns to 0 at frame 90, so a later splash starts
     * from the beginning.
     */
    private static int transitionTick = 0;
    private Image splashImage;
    private Image splashImage2;
    private Image splashImage3;
    /**
     * These are shared by the splash request thread and its finally block, which closes whichever
     * of the stream and connection were opened.
     */
    private HttpConnection adConnection;
    private DataInputStream adInput;
    private ByteArrayOutputStream adBuffer;
    private String adText;
    /**
     * Identifier of the last ad received; it starts as "0", can be loaded from record 11, and is
     * sent as the lastad query value.
     */
    private String lastAd;
    /**
     * Static menu geometry; drawMainMenu places row r at menuTop + r * menuSpacing + 1, and the
     * options and mode menus overwrite menuSpacing through the instance.
     */
    public static int menuTop;
    public static int menuSpacing;
    public static int selectionY;
    /**
     * Top-left anchor of the dollar count label; its value is drawn 18 pixels right and 15 pixels
     * lower than the label.
     */
    public int countX;
    public int countY;
    /**
     * Positions that drawHud shifts by the game's per-frame delta: the slot pair on every HUD
     * frame, scrollX and scrollY only while screenState is 2.
     */
    public int scrollX;
    public int scrollY;
    public int slotX1;
    public int slotY1;
    public int slotX2;
    public int slotY2;
    /**
     * Six rows of two ints each, saved and loaded row by row in record 8; scoreGrid is sized from
     * these two counts.
     */
    public int rowCount;
    public int columnCount;
    public int[][] scoreGrid;
    /**
     * The bonus countdown in drawBonusBar runs only while this is 0.
     */
    public byte powerState;
    /**
     * -1 when idle; while above 0 it drops by one every 21 bar frames and is also the bar width in
     * pixels.
     */
    public int bonusTimer;
    /**
     * Points paid when the countdown ends: pendingBonus times 100, added to game.stageBonus.
     */
    public int bonusPoints;
    public int countdownTick;
    /**
     * Raised by addLife up to 4; with no timer running the bar is 14 pixels wide per unit.
     */
    public byte lives;
    public byte pendingBonus;
    /**
     * Static scroll state for drawTextBlock: while scrollOffset is 0 the text top is reset from
     * the block's top, and visibleLines against linesPerPage + scrollOffset decides the more-text
     * indicator.
     */
    public static int scrollOffset;
    public static int scrollBase;
    public static int visibleLines;
    public static int linesPerPage;
    
    public GameScreens(GameScreen game) {
    	// Initial screen state is 6; drawSplash later moves it to 22.
    	screenState = 6;
    	isReady = false;
    	dollarCount = 12;
    	highScoreNames = (new String[]{
            "XXXX", "XXXX", "XXXX", "XXXX", "XXXX"
        });
    	highScores = new int[5];
    	playerName = "";
    	selectedRow = -1;
    	levelFlags = new int[8];
    	frameCount = 0;
    	menuY = 100;
    	lastAd = "0";
    	adText = " ";
    	adConnection = null;
    	countX = 50;
        countY = 2;
        scrollX = 200;
        scrollY = 447;
        slotX1 = -76;
        slotY1 = 405;
        slotX2 = 128;
        slotY2 = 403;
        rowCount = 6;
        columnCount = 2;
        // Sized from rowCount and columnCount, so those two must be assigned before this
        // allocation.
        scoreGrid = new int[rowCount][columnCount];
    	powerState = 0;
    	bonusTimer = -1;
    	bonusPoints = 0;
        countdownTick = 0;
        lives = 0;
        pendingBonus = 0;
        scrollX = 200;
        scrollY = 447;
        hours = 0;
        minutes = 0;
        seconds = 0;
        tickCount = 0;
    	this.game = game;
    	splashImage = ResourceLoader.loadImage(0x406);
    	
    	// A new object's font fields are null, so these guards load all three fonts here; the draw
    	// methods repeat the same lazy check for splashFont and bigFont.
    	if (splashFont == null)
            splashFont = GlyphFont.create(ResourceLoader.loadTiles(0x800));
        if (bigFont == null)
            bigFont = GlyphFont.create(ResourceLoader.loadTiles(0x801));
        if (smallFont == null)
            smallFont = GlyphFont.create(ResourceLoader.loadTiles(0x802));

        textEntries = new StringTable((byte)0);
        if (overlay == null){
            overlay = ResourceLoader.loadImage(0x405);
        }
        if (banner == null) {
            banner = ResourceLoader.loadImage(0x409);
        }
        splashImage2 = ResourceLoader.loadImage(0x402);
        splashImage3 = ResourceLoader.loadImage(0x403);
    }

    /**
     * Shows the win text, the mode line and the final score, with the label for key 72 at the
     * bottom.
     */
    public final void drawWinScreen(Graphics g) {
        if (splashFont == null) {
            splashFont = GlyphFont.create(ResourceLoader.loadTiles(0x800));
        }
        if (bigFont == null) {
            bigFont = GlyphFont.create(ResourceLoader.loadTiles(0x801));
        }

        fillBackground(g);

        bigFont.drawString(g, "Congratulation!!!", 88, 30, 17);
        bigFont.drawString(g, "YOU WIN", 88, 50, 17);
        bigFont.drawString(g, "You have ", 88, 90, 17);
        bigFont.drawString(g, "completed the game", 88, 110, 17);

        // Only modes 1 and 2 print a mode line; any other mode leaves that row empty.
        if (game.mode == 1) {
            bigFont.drawString(g, "in Easy mode.", 88, 130, 17);
        } else if (game.mode == 2) {
            bigFont.drawString(g, "in Hard mode.", 88, 130, 17);
        }

        bigFont.drawString(g, "Your Score is  " + game.score + " pts.", 88, 170, 17);

        if (screenState == 22) {
            bigFont.drawString(g, game.getText(72), 88, 191, 17);
        } else {
            smallFont.drawString(g, game.getText(72), 88, 191, 17);
        }
    }

    /**
     * Draws the name-entry box with the current name in bigFont and a blinking caret under the
     * character at caretPos.
     */
    public final void drawNameEntry(Graphics g) {
        int i = 0;
        fillBackground(g);
        blinkTick++;

        smallFont.measureWidth("WWWW");
        int h = 0;
        int gh = 0;

        // tallest glyph of the sample text sets the height of the entry box
        GlyphFont.copyToCharBuffer("WWWW", 0, "WWWW".length());
        // With tile glyphs the height is the largest offsetY + height among the glyphs found for
        // the sample; glyphs with no tile are skipped. Without glyphs the system font's height is
        // used, and if neither exists the height stays 0.
        if (smallFont.glyphs != null) {
            h = 0;
            for (i = 0; i < "WWWW".length(); i++) {
                TileSprite s = smallFont.glyphFor(GlyphFont.charBuffer[i]);
                if (s == null) {
                    continue;
                }
                gh = s.offsetY + s.height;
                if (h < gh) {
                    h = gh;
                }
            }
        } else if (smallFont.font != null) {
            h = smallFont.font.getHeight();
        }

        int textHeight = h;

        smallFont.drawString(g, "Enter your Name", 88, 72, 17);

        g.setColor(0);
        // The box spans x 38 to 138, centred on 88. With a text height of 12 the box top is 102 -
        // 6 - 7 + 10 = 99 and the name is drawn from y 106.
        g.drawRect(38, 102 - textHeight / 2 - 7 + 10, 100, 25);
        bigFont.drawString(g, nameText, 88, 102 - textHeight / 2 + 10, 17);

        if (blinkTick % 2 == 0) {
            int w = smallFont.measureWidth(nameText);
            g.setColor(-1);
            // The caret x is the text's centred left edge plus the width of the characters before
            // caretPos, and its width is that of the character at caretPos, all measured with
            // smallFont; it is 3 pixels tall and sits just below the text.
            g.fillRect(88 - w / 2 + smallFont.measureWidthRange(nameText, 0, caretPos), 102 + textHeight / 2 + 13, smallFont.measureWidthRange(nameText, caretPos, 1), 3);
        }

        drawTextAt(g, 65, 10);
        frameCount++;

    }

    /**
     * Confirmation dialog: text key 59 in a block from y 82, 176 wide and 100 high, with labels
     * for keys 20 and 21 at the bottom corners.
     */
    public final void drawExitQuestion(Graphics g) {
        fillBackground(g);
        drawTextBlock(g, 59, 82, 176, 100);
        drawTextAt(g, 20, 10);
        drawTextRightAligned(g, 21, 10);
    }

    /**
     * Same layout as the exit dialog but with text key 66, and it fills with its own brighter red
     * instead of calling fillBackground.
     */
    public final void drawSoundQuestion(Graphics g) {
        g.setColor(196, 37, 43);
        g.fillRect(0, 0, 176, 204);
        drawTextBlock(g, 66, 82, 176, 100);
        drawTextAt(g, 20, 10);
        drawTextRightAligned(g, 21, 10);
    }

    /**
     * Draws text entry key with its horizontal centre at x on the bottom row (y 191); anchor 17 is
     * HCENTER | TOP, so x is the centre, not the left edge.
     */
    private void drawTextAt(Graphics g, int key, int x) {
        if (screenState == 22) {
            bigFont.drawString(g, game.getText(key), x, 191, 17);
        } else {
            smallFont.drawString(g, game.getText(key), x, 191, 17);
        }
    }

    /**
     * Mirror of drawTextAt: the text's centre sits offset pixels in from the right edge of the
     * 176-pixel screen.
     */
    private void drawTextRightAligned(Graphics g, int key, int offset) {
        if (screenState == 22) {
            bigFont.drawString(g, game.getText(key), 176 - offset, 191, 17);
        } else {
            smallFont.drawString(g, game.getText(key), 176 - offset, 191, 17);
        }
    }

    /**
     * Draws the game world, then a red box and the popup text for selectedRow over it, followed by
     * text key 8.
     */
    public final void drawPopupMessage(Graphics g) {
        game.drawWorld(g);
        // The two opposite translations cancel, so the box and text are drawn in the caller's
        // coordinates; the final translate leaves the origin 80 pixels higher when the method
        // returns.
        g.translate(0, -80);

        int innerY = 80;
        int innerH = 157;
        // Keys 5 and 6 move the text top from 80 to -10 and raise its height from 142 to 186
        // pixels.
        if (selectedRow == 5 || selectedRow == 6) {
            innerY -= 90;
            innerH = 201;
        }

        g.translate(0, 80);
        g.setColor(196, 37, 43);
        g.fillRect(25, 80, 124, 70);

        // Arguments are top, then width, then height: this block is 100 wide and innerH - 15 high.
        drawTextBlock(g, selectedRow, innerY, 100, innerH - 15);
        drawTextBlock(g, 8, innerH - 20, 166, 100);
        g.translate(0, -80);
    }

    /**
     * Clears the frame count and the static scroll state, so the next drawTextBlock places text
     * from its own top again.
     */
    public final void resetLayout() {
        this.frameCount = 0;
        scrollOffset = 0;
        scrollBase = 0;
    }

    /**
     * Help screen: title from key 13 and body key 9 from y 65, with a height of 204 - (60 + 25) =
     * 119 pixels.
     */
    public final void drawHelpScreen(Graphics g) {
        titleY = 20;
        bodyY = 60;
        fillBackground(g);
        // Anchor 17 centres the title on x 88, the middle of the screen.
        bigFont.drawString(g, this.textEntries.getString(13), 88, titleY, 17);

        drawTextBlock(g, 9, bodyY + 5, 156, 204 - (bodyY + 25));
        drawTextRightAligned(g, 68, 15);
        frameCount++;
    }

    /**
     * Static, so it can clear the screen without an instance.
     */
    public static void drawBlankScreen(Graphics g) {
        fillBackground(g);

    }

    /**
     * Same layout as the help screen with title key 16 and body key 22.
     */
    public final void drawAboutScreen(Graphics g) {
        titleY = 20;
        bodyY = 60;
        fillBackground(g);
        bigFont.drawString(g, this.textEntries.getString(16), 88, titleY, 17);
        drawTextBlock(g, 22, bodyY + 5, 156, 204 - (bodyY + 25));
        drawTextRightAligned(g, 68, 15);
    }

    /**
     * Puts game.score into the table at the first slot whose score is not higher, so a tie goes
     * above the older entry. For scores 500, 300, 300, 100, 0 and a score of 300, the index is 1,
     * entries shift to 500, 300, 300, 300, 100, the 0 is dropped, and record 9 is saved. Returns
     * false, leaving the table unchanged, when every stored score is higher.
     */
    public final boolean insertScore() {
        byte index = -1;

        for (byte slot = 0; slot < this.highScores.length; slot++) {
            if (this.highScores[slot] > this.game.score) {
                continue;
            }
            index = slot;
            break;
        }

        if (index == -1) {
            return false;
        }

        // Shifts from the bottom up so no entry is overwritten before it has been copied one place
        // down.
        for (int slot = this.highScores.length - 1; slot > index; slot--) {
            this.highScores[slot] = this.highScores[slot - 1];
            this.highScoreNames[slot] = this.highScoreNames[slot - 1];
        }

        this.highScores[index] = this.game.score;
        this.highScoreNames[index] = this.playerName;
        syncScoreRecord((byte) 1);
        return true;
    }

    /**
     * Returns 1 only when the score is above 0 and strictly above at least one of the five
     * entries; with a score of 0, or one that only ties the lowest entry, it returns 0.
     */
    public final byte qualifiesForScore() {
        if (this.game.score == 0) {
            return 0;
        }
        byte rank = 0;

        do {
            if (rank >= 5) {
                return 0;
            }
            if (this.highScores[rank] < this.game.score && this.game.score != 0) {
                return 1;
            }
            rank++;
        } while (true);
    }

    /**
     * Draws the five names and scores under two headings, from text keys 30 and 31.
     */
    public final void drawHighScores(Graphics g) {
        titleY = 20;
        bodyY = 60;
        fillBackground(g);
        bigFont.drawString(g, this.textEntries.getString(15), 88, titleY, 17);

        // Shifts the table 45 left and 35 up, so names start at x 39 and the first row lands at y
        // 82; the opposite translate comes before the bottom label so the label is not shifted.
        g.translate(-45, -35);
        bigFont.drawString(g, this.game.getText(30), 84, 97, 20);
        bigFont.drawString(g, this.game.getText(31), 139, 97, 20);

        for (int row = 0; row < 5; row++) {
            smallFont.drawString(g, this.highScoreNames[row], 84, 117 + row * 20, 20);
            // Scores use anchor 17 and are centred on x 156 before the shift, while names use
            // anchor 20 (TOP | LEFT) and are left-aligned.
            smallFont.drawString(g, "" + this.highScores[row], 156, 117 + row * 20, 17);
        }

        g.translate(45, 35);
        drawTextRightAligned(g, 69, 15);
    }

    /**
     * Two-row options menu; the row equal to game.menuIndex is drawn in bigFont and the other in
     * smallFont.
     */
    public final void drawOptionsMenu(Graphics g) {
        this.menuY = 75;
        this.menuSpacing = 30;
        fillBackground(g);

        for (int row = 0; row < 2; row++) {
            if (row == 0) {
                if (row == this.game.menuIndex) {
                    // The first row shows "Sound On" when sound is off and "Sound Off" when it is
                    // on.
                    if (this.game.soundOff) {
                        bigFont.drawString(g, "Sound On", 88, this.menuY + row * this.menuSpacing + 1, 17);
                    } else {
                        bigFont.drawString(g, "Sound Off", 88, this.menuY + row * this.menuSpacing + 1, 17);
                    }
                } else if (this.game.soundOff) {
                    smallFont.drawString(g, "Sound On", 88, this.menuY + row * this.menuSpacing + 1, 17);
                } else {
                    smallFont.drawString(g, "Sound Off", 88, this.menuY + row * this.menuSpacing + 1, 17);
                }
            } else if (row == this.game.menuIndex) {
                bigFont.drawString(g, "Reset Scores", 88, this.menuY + row * this.menuSpacing + 1, 17);
            } else {
                smallFont.drawString(g, "Reset Scores", 88, this.menuY + row * this.menuSpacing + 1, 17);
            }
        }

        drawTextAt(g, 67, 20);
        drawTextRightAligned(g, 68, 15);
    }

    /**
     * Mode menu with labels from keys 63 and 64, 23 pixels apart from y 70.
     */
    public final void drawModeMenu(Graphics g) {
        if (splashFont == null) {
            splashFont = GlyphFont.create(ResourceLoader.loadTiles(0x800));
        }
        if (bigFont == null) {
            bigFont = GlyphFont.create(ResourceLoader.loadTiles(0x801));
        }

        // menuIndex resets to 0 only while optionTicks is 0; the increment at the end keeps later
        // frames from undoing the player's choice.
        if (this.optionTicks == 0) {
            this.game.menuIndex = 0;
        }

        this.menuY = 70;
        this.menuSpacing = 23;
        fillBackground(g);

        for (int row = 0; row < 2; row++) {
            if (row == this.game.menuIndex) {
                bigFont.drawString(g, this.textEntries.getString(row + 63), 88, this.menuY + row * this.menuSpacing + 1, 17);
            } else {
                smallFont.drawString(g, this.textEntries.getString(row + 63), 88, this.menuY + row * this.menuSpacing + 1, 17);
            }
        }

        drawTextAt(g, 67, 20);
        this.optionTicks++;
    }

    /**
     * Confirmation dialog with text key 28, in a block 166 wide and 100 high from y 82.
     */
    public final void drawQuitQuestion(Graphics g) {

        fillBackground(g);
        drawTextBlock(g, 28, 82, 166, 100);
        drawTextAt(g, 20, 10);
        drawTextRightAligned(g, 21, 10);
    }

    /**
     * Confirmation dialog with text key 42, laid out like the quit dialog.
     */
    public final void drawResetScoresQuestion(Graphics g) {
        fillBackground(g);
        drawTextBlock(g, 42, 82, 166, 100);
        drawTextAt(g, 20, 10);
        drawTextRightAligned(g, 21, 10);
    }

    /**
     * Confirmation dialog with text key 29, laid out like the quit dialog.
     */
    public final void drawOverwriteQuestion(Graphics g) {
        fillBackground(g);
        drawTextBlock(g, 29, 82, 166, 100);
        drawTextAt(g, 20, 10);
        drawTextRightAligned(g, 21, 10);
    }

    public final void drawBackgroundScreen(Graphics g) {

        // Loaded on first use and kept afterwards, so later frames reuse the same image.
        if (backGroundImage == null) {
            backGroundImage = ResourceLoader.loadImage(0x404);
        }
        g.drawImage(backGroundImage, 0, 0, 20);
        drawTextAt(g, 65, 10);
    }

    /**
     * Stage message screen; the title and body depend on screenState and game.mode.
     */
    public final void drawStageMessageScreen(Graphics g) {
        titleY = 20;
        bodyY = 60;
        fillBackground(g);

        // Title key 77 appears only in state 24 with mode 3; every other case uses key 73.
        if (screenState == 24 && game.mode == 3) {
            bigFont.drawString(g, this.textEntries.getString(77), 88, titleY, 17);
        } else {
            bigFont.drawString(g, this.textEntries.getString(73), 88, titleY, 17);
        }

        // State 23 shows body key 74 and state 24 shows 76 in mode 3 or 75 otherwise; any other
        // state draws no body.
        if (screenState == 23) {
            drawTextBlock(g, 74, bodyY, 156, 204 - (bodyY + 25));
        } else if (screenState == 24) {
            if (game.mode == 3) {
                drawTextBlock(g, 76, bodyY, 156, 204 - (bodyY + 25));
            } else {
                drawTextBlock(g, 75, bodyY, 156, 204 - (bodyY + 25));
            }
        }
        drawTextAt(g, 65, 10);
    }

    /**
     * Two-row menu like the mode menu, with labels from keys 60 and 61.
     */
    public final void drawChoiceMenu(Graphics g) {
        this.menuY = 70;
        this.menuSpacing = 23;
        fillBackground(g);

        for (int row = 0; row < 2; row++) {
            if (row == this.game.menuIndex) {
                bigFont.drawString(g, this.textEntries.getString(row + 60), 88, this.menuY + row * this.menuSpacing + 1, 17);
            } else {
                smallFont.drawString(g, this.textEntries.getString(row + 60), 88, this.menuY + row * this.menuSpacing + 1, 17);
            }
        }
        drawTextAt(g, 67, 20);
        drawTextRightAligned(g, 68, 15);
    }

    /**
     * Shows the game-over text and the total score; the left label for key 71 is left out in mode
     * 3.
     */
    public final void drawGameOver(Graphics g) {
        if (splashFont == null) {
            splashFont = GlyphFont.create(ResourceLoader.loadTiles(0x800));
        }
        if (bigFont == null) {
            bigFont = GlyphFont.create(ResourceLoader.loadTiles(0x801));
        }

        fillBackground(g);

        bigFont.drawString(g, "All lives lost.", 88, 102, 17);

        bigFont.drawString(g, "GAME OVER.", 88, 77, 17);
        bigFont.drawString(g, "Total Score:  " + game.score + " pts.", 88, 127, 17);

        if (game.mode != 3) {
            drawTextAt(g, 71, 15);
        }
        drawTextRightAligned(g, 69, 15);
    }

    /**
     * Stage result screen: time bonus, extra bonus, death penalty, elapsed time and total score,
     * one row every 20 pixels from y 70.
     */
    public final void drawStageScoreScreen(Graphics g) {
        if (splashFont == null) {
            splashFont = GlyphFont.create(ResourceLoader.loadTiles(0x800));
        }
        if (bigFont == null) {
            bigFont = GlyphFont.create(ResourceLoader.loadTiles(0x801));
        }
        titleY = 20;
        bodyY = 60;

        fillBackground(g);
        bigFont.drawString(g, textEntries.getString(25), 88, titleY, 17);

        // The time bonus is stageBonus minus the elapsed time in seconds: 5000 with 00:02:30 gives
        // 5000 - 150 = 4850. It is only displayed; no score field changes here.
        smallFont.drawString(g, this.game.getText(37) + " " + (this.game.stageBonus - (3600 * hours + 60 * minutes + seconds)) + " pts.", 88, 70, 17);

        smallFont.drawString(g, this.game.getText(38) + " " + game.extraBonus + " pts.", 88, 90, 17);

        // The penalty of deaths times 100 is text only; with 3 deaths the row ends "= -300 pts.".
        if (game.deaths > 0) {
            smallFont.drawString(g, this.game.getText(39) + " X " + game.deaths + " = -" + game.deaths * 100 + " pts.", 88, 110, 17);
        } else {
            smallFont.drawString(g, this.game.getText(39) + " X " + game.deaths + " = 0 pts.", 88, 110, 17);
        }
        String hoursStr = "" + hours;
        String minutesStr = "" + minutes;
        String secondsStr = "" + seconds;

        // Values below 10 get a leading zero, so 5 prints as "05"; larger values print unchanged.
        if (hours < 10) {
            hoursStr = "0" + hours;
        }
        if (minutes < 10) {
            minutesStr = "0" + minutes;
        }
        if (seconds < 10) {
            secondsStr = "0" + seconds;
        }
        smallFont.drawString(g, this.game.getText(40) + " " + hoursStr + ":" + minutesStr + ":" + secondsStr, 88, 130, 17);

        smallFont.drawString(g, this.game.getText(41) + " " + game.score + " pts.", 88, 150, 17);
        drawTextAt(g, 65, 15);
    }

    /**
     * Driven by transitionTick, one call per frame: frames 1 to 45 show the two logo images,
     * frames 46 to 90 show splashImage with a progress bar, frame 50 starts the ad request, and
     * frame 90 ends the splash.
     */
    public final void drawSplash(Graphics g) {
        if (fadeFrames > 0 && fadeFrames <= 45) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, 176, 204);
            progressWidth = 0;
        }
        
        // Both images use anchor 17 with a centre around x 88, one placed 30 pixels above the
        // vertical middle (102) and the other 40 below.
        g.drawImage(this.splashImage2, 88 - splashImage3.getWidth() / 20, 102 - splashImage3.getHeight() / 2 - 30, 17);
        g.drawImage(this.splashImage3, 88 - this.splashImage2.getWidth() / 20, 102 - this.splashImage2.getHeight() / 2 + 30 + 10, 17);
        
        transitionTick++;
        if (transitionTick > 45) {
            if (transitionTick <= 90) {
                g.setColor(0xffffff);
                g.fillRect(0, 0, 176, 204);
                g.drawImage(this.splashImage, 88 - splashImage.getWidth() / 20, 102 - splashImage.getHeight() / 2, 17);
                g.setColor(0);
                g.fillRect(14, 150, 148, 7);
                g.setColor(196, 37, 43);
                // The bar width is progressWidth - 30, and fillRect draws nothing at zero or less,
                // so the bar shows from frame 54 (width 2) and reaches 146 of the 148-pixel track
                // at frame 90.
                g.fillRect(14, 150, progressWidth - 30, 7);
                progressWidth += 4;
            }
        }
        // The network fetch starts on exactly one frame, 50, inside the 45 to 90 window while the
        // progress bar is drawn, so it runs once per splash. It runs on a thread of its own, so
        // the paint goes on while the server answers.
        if (transitionTick == 50) {
            new Thread() { public void run() {
            try {
                // Loads record 11 before the URL is built, so the query carries the stored ad id
                // rather than the default.
                syncAdRecord((byte) 0);
                
                // The request URL is the GAME-NAME application property followed by query values
                // for the MIDlet version, the last ad id and the device id.
                String url = game.midlet.getAppProperty("GAME-NAME") + "&appversion=" + game.midlet.getAppProperty("MIDlet-Version") + "&lastad=" + lastAd + "&imei=" + BaseCanvas.getImei();
                System.out.println("name  " + url);
                adConnection = (HttpConnection) Connector.open(url);
                System.out.println("hCon  " + adConnection);
                
                // Only an HTTP 200 reply is read. Otherwise adText keeps its earlier value, and if
                // that has no '~', indexOf returns -1, substring throws, the catch logs it, and
                // lastAd stays unchanged.
                if (adConnection.getResponseCode() == HttpConnection.HTTP_OK) {
                    adInput = adConnection.openDataInputStream();
                    adBuffer = new ByteArrayOutputStream();
                    int c;
                    // Reads one byte at a time until read returns -1 at the end of the stream.
                    for (; (c = adInput.read()) != -1; adBuffer.write(c));
                    adText = adBuffer.toString();
                    
                    System.out.println("here new link text " + adText);
                    adBuffer.close();
                    adConnection.close();
                    adInput.close();
                }
                // the reply starts with the ad id, terminated by '~'
                int lastAdEnd = adText.indexOf('~', 0);
                lastAd = adText.substring(0, lastAdEnd);
                System.out.println("lastAd  " + lastAd);
                // The new id is stored, so the next launch reports it as lastad; the game thread
                // stores it, as it does every record, so the shared record buffers are not raced.
                BaseCanvas.postTask(new Runnable() { public void run() { syncAdRecord((byte) 1); } });
                adText = null;
            } catch (Exception ex) {
                System.out.println("here we arrived  " + ex);
            } finally {
                // Whatever the answer, the stream and the connection are closed.
                try {
                    if (adInput != null) adInput.close();
                    if (adConnection != null) adConnection.close();
                } catch (Exception ex) {
                }
            }
            } }.start();
        }
        
        // At frame 90 the splash hands over to state 22 and drops its three images; transitionTick
        // is static and is reset here.
        if (transitionTick >= 90) {
            screenState = 22;
            splashImage = null;
            splashImage2 = null;
            splashImage3 = null;
            transitionTick = 0;
        }
    }

    /**
     * Main menu: rows from game.difficulty up to 6, with labels from keys row + 11.
     */
    public final void drawMainMenu(Graphics g) {
        fillBackground(g);

        // Rows below difficulty are skipped, but the remaining rows keep their positions: with
        // difficulty 1, row 0's slot at menuTop + 1 stays empty.
        for (int row = game.difficulty; row < 7; row++) 
        {
            if (row == this.game.menuIndex) {
                bigFont.drawString(g, this.textEntries.getString(row + 11), 88, this.menuTop + row * this.menuSpacing + 1, 17);
            } else {
                smallFont.drawString(g, this.textEntries.getString(row + 11), 88, this.menuTop + row * this.menuSpacing + 1, 17);
            }
        }
        drawTextAt(g, 67, 20);
    }

    /**
     * Shows game.stageBonus, not game.score, under the "SCORE" label.
     */
    private void drawScoreLabel(Graphics g) {
        smallFont.drawString(g, "SCORE", 8, 8, 20);
        smallFont.drawString(g, "" + game.stageBonus, 23, 22, 17);
    }

    /**
     * Draws the 44-pixel HUD strip with the dollar count, the timer and the score, and moves the
     * tracked positions by the game's delta.
     */
    public final void drawHud(Graphics g) {
        g.setColor(115, 108, 74);
        g.fillRect(0, 0, 176, 44);

        if (screenState == 2) {
            scrollX += game.getDeltaX();
            scrollY += game.getDeltaY();
        }

        slotX1 += game.getDeltaX();
        slotY1 += game.getDeltaY();
        slotX2 += game.getDeltaX();
        slotY2 += game.getDeltaY();

        smallFont.drawString(g, "DOLL COUNT", countX - 4, countY + 6, 20);
        smallFont.drawString(g, "" + dollarCount, countX + 18, countY + 21, 20);

        if (screenState == 2) 
        {
            // Three ticks per frame against a limit of 99 makes one second every 33 frames.
            tickCount += 3;
            if (tickCount >= 99) 
            {
                tickCount = 0;
                // The post-increment compares the old value: when seconds was 59 it is set to 0
                // and a minute is added, so the display runs 00 to 59. Reaching 60 minutes adds an
                // hour.
                if (seconds++ >= 59) 
                {
                    seconds = 0;
                    minutes++;
                    if (minutes >= 60) 
                    {
                        hours++;
                        minutes = 0;
                        seconds = 0;
                    }
                }
            }
        }

        String secondsStr = "" + seconds;
        String minutesStr = "" + minutes;
        String hoursStr = "" + hours;

        if (seconds < 10) {
            secondsStr = "0" + seconds;
        }
        if (minutes < 10) {
            minutesStr = "0" + minutes;
        }
        if (hours < 10) {
            hoursStr = "0" + hours;
        }
        smallFont.drawString(g, "TIMER", 127, 8, 20);
        smallFont.drawString(g, hoursStr + ":" + minutesStr + ":" + secondsStr, 122, 23, 20);

        drawScoreLabel(g);
    }

    /**
     * Raises lives to at most 4, since the check allows values up to 3 before the increment, and
     * spawns object index lives; going from 0 to 1 spawns index 1.
     */
    public final void addLife() {
        if (lives <= 3) 
        {
            lives++;
            game.spawnObject(1 + (lives - 1), 15, 10, 124);
        }
    }

    /**
     * Draws the bonus bar, and while playing with powerState 0 runs its countdown.
     */
    public final void drawBonusBar(Graphics g) {
        g.setColor(13107);
        g.fillRect(113, 16, 11, 6);

        if (screenState == 2 && powerState == 0) 
        {
            if (bonusTimer > 0) 
            {
                // The post-increment passes 20 only on the 21st frame, so bonusTimer drops once
                // every 21 frames.
                if (countdownTick++ >= 20) {
                    bonusTimer--;
                    countdownTick = 0;

                    // When the timer runs out, lives are cleared, an object spawns if any bonus is
                    // pending, and pendingBonus times 100 is added to stageBonus: 3 pending gives
                    // 300.
                    if (bonusTimer <= 0) 
                    {
                        lives = 0;
                        if (pendingBonus > 0) 
                        {
                            game.spawnObject(5, 16, 121, -41);
                        }
                        bonusPoints = pendingBonus * 100;
                        game.stageBonus += bonusPoints;
                        pendingBonus = 0;
                    }
                }
            } 
            else 
            {
                // With no timer running, the state resets to idle on every playing frame.
                lives = 0;
                bonusTimer = -1;
            }
        }

        // While the timer runs, the bar is bonusTimer pixels wide; otherwise it is 14 pixels per
        // life, so 0 lives draw nothing.
        if (bonusTimer > 0) 
        {
            g.setColor(16750848);
            g.fillRect(113, 16, bonusTimer, 6);
        } 
        else 
        {
            g.setColor(16750848);
            g.fillRect(113, 16, lives * 14, 6);
        }

        if (lives > 0) {
            ((TileSprite) null).renderAt(g, 264, 23, 0);
        }

        // Advances animation 10 with the game tick before drawing its current frame.
        game.advanceAnimation(10, game.tick);
        game.drawAnimation(g, game.frames[1], 10, 108, 27, 0);
    }

    /**
     * Full-screen dark red fill used as the backdrop by most screens.
     */
    public static void fillBackground(Graphics g) {
        g.setColor(149, 19, 22);
        g.fillRect(0, 0, 176, 204);
    }

    public final void playSoundIfEnabled() {
        // Vibrates only while game.active is true; otherwise nothing happens.
        if (game.active) {
            game.vibrate();
        }
    }

    public final void clearKeys() {
        game.clearKeyStates();
    }

    /**
     * Each of these key helpers asks the game about one fixed key code.
     */
    public final boolean isStartPressed() {
        return game.isKeyPressed((byte) 21);
    }

    public final boolean isLeftSoftKeyPressed() {
        return game.isKeyPressed((byte) 16);
    }

    public final boolean isUpPressed() {
        return game.isKeyPressed((byte) 1);
    }

    public final boolean isDownPressed() {
        return game.isKeyPressed((byte) 6);
    }

    public final boolean isLeftPressed() {
        return game.isKeyPressed((byte) 2);
    }

    public final boolean isRightPressed() {
        return game.isKeyPressed((byte) 5);
    }

    public final boolean isMenuPressed() {
        return game.isKeyPressed((byte) 27);
    }

    public final boolean isFirePressed() {
        return game.isKeyPressed((byte) 29);
    }

    public final boolean isPausePressed() {
        return game.isKeyPressed((byte) 8);
    }

    public final boolean isPowerPressed() {
        return game.isKeyPressed((byte) 15);
    }

    // mode 0 loads the record, mode 1 stores it
    private void syncAdRecord(byte mode) {
        // If record 11 is missing, lastAd keeps its current value; a stored "0" is reported as
        // "999".
        if (mode == 0) {
            BaseCanvas.inputBytes = BaseCanvas.loadRecords(11);
            BaseCanvas.readPos = 0;
            if (BaseCanvas.inputBytes != null) {
                lastAd = BaseCanvas.readString();
                if ("0".equals(lastAd)) {
                    lastAd = "999";
                }
            }
        } else if (mode == 1) {
            // Record 11 holds only the lastAd string, written into a fresh 1024-byte buffer that
            // is dropped after saving.
            BaseCanvas.outputBytes = new byte[1024];
            BaseCanvas.writePos = 0;
            BaseCanvas.writeString(lastAd);
            BaseCanvas.saveRecords(0xb, BaseCanvas.outputBytes);
            BaseCanvas.outputBytes = null;
        }
    }

    /**
     * Record 9 layout: game.deaths, then the five names, then the five scores. Loading when the
     * record is missing leaves the current table, with placeholder names and zeros, as it is.
     */
    public final void syncScoreRecord(byte mode) {
        if (mode == 0) {
            BaseCanvas.inputBytes = BaseCanvas.loadRecords(9);
            BaseCanvas.readPos = 0;

            if (BaseCanvas.inputBytes != null) {
                // Record 10 also stores game.deaths, so whichever record loads last sets the
                // value.
                game.deaths = BaseCanvas.readInt();
                for (byte entry = 0; entry < this.highScoreNames.length; entry++) {
                    this.highScoreNames[entry] = BaseCanvas.readString();
                }

                for (byte entry = 0; entry < this.highScores.length; entry++) {
                    this.highScores[entry] = BaseCanvas.readInt();
                }
            }
        } else if (mode == 1) {
            BaseCanvas.outputBytes = new byte[1024];
            BaseCanvas.writePos = 0;
            BaseCanvas.writeInt(game.deaths);
            for (byte entry = 0; entry < this.highScoreNames.length; entry++) {
                BaseCanvas.writeString(this.highScoreNames[entry]);
            }
            for (byte entry = 0; entry < this.highScores.length; entry++) {
                BaseCanvas.writeInt(this.highScores[entry]);
            }
            BaseCanvas.saveRecords(9, BaseCanvas.outputBytes);
            BaseCanvas.outputBytes = null;
        }
    }

    public final void syncOptionsRecord(byte mode) {
        if (mode == 0) {

            // Record 10 holds only the deaths count and canContinue, in that order.
            BaseCanvas.inputBytes = BaseCanvas.loadRecords(10);
            BaseCanvas.readPos = 0;
            if (BaseCanvas.inputBytes != null) {
                game.deaths = BaseCanvas.readInt();
                canContinue = BaseCanvas.readBoolean();
            }
        } else if (mode == 1) {
            // Writes the same two fields, in the same order, that the load branch reads.
            BaseCanvas.outputBytes = new byte[1024];
            BaseCanvas.writePos = 0;
            BaseCanvas.writeInt(game.deaths);
            BaseCanvas.writeBoolean(canContinue);
            BaseCanvas.saveRecords(10, BaseCanvas.outputBytes);
            BaseCanvas.outputBytes = null;
        }
    }

    /**
     * Loads or stores the saved game in record 8; both branches handle the same fields in the same
     * order, so any new field must be added at the same point in both.
     */
    public final void syncGameRecord(byte mode) {
        if (mode == 0) {

            BaseCanvas.inputBytes = BaseCanvas.loadRecords(8);
            BaseCanvas.readPos = 0;
            if (BaseCanvas.inputBytes != null) {
                game.mode = BaseCanvas.readByte();
                game.level = BaseCanvas.readByte();
                game.activeIndex = BaseCanvas.readInt();
                game.nearestIndex = BaseCanvas.readInt();
                game.scrollOffset = BaseCanvas.readInt();
                game.playerX = BaseCanvas.readInt();
                game.playerY = BaseCanvas.readInt();
                hours = BaseCanvas.readInt();
                minutes = BaseCanvas.readInt();
                seconds = BaseCanvas.readInt();
                tickCount = BaseCanvas.readInt();
                game.stageBonus = BaseCanvas.readInt();
                game.score = BaseCanvas.readInt();
                game.alerted = BaseCanvas.readBoolean();
                game.variant = BaseCanvas.readByte();
                game.playerState = BaseCanvas.readByte();
                dollarCount = BaseCanvas.readInt();
                game.topBound = BaseCanvas.readInt();
                game.bottomBound = BaseCanvas.readInt();
                game.slotCol = BaseCanvas.readByte();
                game.slotRow = BaseCanvas.readByte();
                bonusDone = BaseCanvas.readBoolean();
                // Five level flags, entries 0 to 4, follow the bonusDone flag.
                for (int i = 0; i <= 4; i++) {
                    levelFlags[i] = BaseCanvas.readInt();
                }

                // Twelve grid ints, row by row, are the last values in the record.
                for (int y = 0; y < rowCount; y++) {
                    for (int x = 0; x < columnCount; x++) {
                        scoreGrid[y][x] = BaseCanvas.readInt();
                    }
                }

                // After loading into state 1 the player starts in state 0 (argument 2) when
                // activeIndex is 0, and in state 7 (argument 0) otherwise, and is made visible.
                if (screenState == 1) {
                    if (game.activeIndex == 0) {
                        game.setPlayerState((byte) 0, 2);
                    } else {
                        game.setPlayerState((byte) 7, 0);
                    }
                    game.playerVisible = 1;
                    return;
                }
            } else {
                // With no saved game a fresh level starts, and the level flags and bonusDone are
                // cleared.
                game.startLevel();
                if (screenState == 1) {
                    game.setPlayerState((byte) 0, 2);
                }

                for (int i = 0; i <= 3; i++) {
                    levelFlags[i] = 0;
                }
                bonusDone = false;
            }
        } else {
            if (mode == 1) {
                // A fresh 1024-byte buffer is written from position 0 and released after saving.
                BaseCanvas.outputBytes = new byte[1024];
                BaseCanvas.writePos = 0;
                BaseCanvas.writeByte(game.mode);
                BaseCanvas.writeByte(game.level);
                BaseCanvas.writeInt(game.activeIndex);
                BaseCanvas.writeInt(game.nearestIndex);
                BaseCanvas.writeInt(game.scrollOffset);
                BaseCanvas.writeInt(game.playerX);
                BaseCanvas.writeInt(game.playerY);
                BaseCanvas.writeInt(hours);
                BaseCanvas.writeInt(minutes);
                BaseCanvas.writeInt(seconds);
                BaseCanvas.writeInt(tickCount);
                BaseCanvas.writeInt(game.stageBonus);
                BaseCanvas.writeInt(game.score);
                BaseCanvas.writeBoolean(game.alerted);
                BaseCanvas.writeByte(game.variant);
                BaseCanvas.writeByte(game.playerState);
                BaseCanvas.writeInt(dollarCount);
                BaseCanvas.writeInt(game.topBound);
                BaseCanvas.writeInt(game.bottomBound);
                BaseCanvas.writeByte(game.slotCol);
                BaseCanvas.writeByte(game.slotRow);
                BaseCanvas.writeBoolean(bonusDone);
                for (int i = 0; i <= 4; i++) {
                    BaseCanvas.writeInt(levelFlags[i]);
                }

                for (int y = 0; y < rowCount; y++) {
                    for (int x = 0; x < columnCount; x++) {
                        BaseCanvas.writeInt(scoreGrid[y][x]);
                    }

                }

                BaseCanvas.saveRecords(8, BaseCanvas.outputBytes);
                BaseCanvas.outputBytes = null;
            }
        }
    }

    /**
     * Lays out one StringTable entry at the given width and draws it clipped to the rows that fit
     * in height, then shows the overlay image when text remains below and the banner when scrolled
     * down.
     */
    private void drawTextBlock(Graphics g, int key, int top, int width, int height) {
        game.textLayout.setContent(this.smallFont, this.textEntries.getString(key), width);
        // The text top is reset only while unscrolled; while scrollOffset is above 0, scrollBase
        // keeps its earlier value.
        if (scrollOffset == 0) {
            scrollBase = top + 5;
        }

        // clip to whole text rows only
        int visibleHeight = (height / this.game.textLayout.getRowHeight()) * this.game.textLayout.getRowHeight();
        // With a height of 119 and 12-pixel rows, 9 rows fit, so the clip is 108 + 2 pixels tall;
        // the full-screen clip is restored right after drawing.
        g.setClip(0, top, 176, visibleHeight + 2);
        this.game.textLayout.render(g, 88 - this.game.textLayout.getWidth() / 2, scrollBase - 3);
        g.setClip(0, 0, 176, 204);
        visibleLines = this.game.textLayout.getRowCount();
        linesPerPage = height / this.game.textLayout.getRowHeight();

        // With 15 rows, 9 per page and an offset of 0 the overlay appears; at an offset of 6, 15
        // is not above 15 and it is hidden. Both images use anchor 24 (TOP | RIGHT).
        if (visibleLines > linesPerPage + scrollOffset) {
            g.drawImage(this.overlay, 88, top + height + 8, 24);
        }

        if (scrollOffset > 0) {
            g.drawImage(this.banner, 100, top + height + 8, 24);
        }
    }
}
