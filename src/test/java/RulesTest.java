/*
 * Checks the animation timing and high-score rules against the game's own sheet 17408 and its
 * saved score record, with the emulator running. One idle test canvas is built once and shared by
 * the animation tests, which set sequences on slot 0 or 1. The blending test patches the canvas's
 * packed deltas by reflection and puts them back in a finally block. The score test works on the
 * running game's screens.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The animation and high-score rules that play rests on, with the pack's own sheets. */
public class RulesTest {

    static BaseCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.waitFor(20000, 22);
        // The running game's canvas is held while the idle test canvas is built and then put back,
        // so BaseCanvas.instance stays the game's.
        BaseCanvas game = BaseCanvas.instance;
        canvas = new BaseCanvasTest.IdleCanvas();
        BaseCanvas.instance = game;
        canvas.loadSheet(17408);
    }

    @Test
    public void aSequenceThatPlaysOnceHoldsItsLastFrameAndItsTime() {
        canvas.setAnimation(0, 17408, 4);
        // Sequence 4 lasts 100: after 60 it is still running. The next 60 would make 120, but the
        // time stops at 100 and the call reports the end. Extra time changes nothing after that.
        assertTrue(canvas.advanceAnimation(0, 60));
        assertEquals(60, canvas.getAnimTime(0));
        assertFalse(canvas.advanceAnimation(0, 60));
        assertEquals(100, canvas.getAnimTime(0));
        assertFalse(canvas.advanceAnimation(0, 500));
        assertEquals(100, canvas.getAnimTime(0));
    }

    @Test
    public void aPriorityFrameIsNeverSkippedAndMotionIsTheChangeOfOffset() {
        canvas.setAnimation(0, 17408, 15);
        // Given 1000, playback stops on priority frame 13 instead of running past it.
        assertTrue(canvas.advanceAnimation(0, 1000));
        assertEquals(13, canvas.getFrame(0));
        assertEquals(-100, canvas.getDeltaY());
        // the time left over (1000 - 13 * 40) carries into the next call: twelve falling frames
        assertTrue(canvas.advanceAnimation(0, 0));
        // No new time is given, yet the carried 480 moves 12 frames of 40 each, from 13 to 25.
        assertEquals(25, canvas.getFrame(0));
        assertEquals(114, canvas.getDeltaY());
    }

    @Test
    public void aBlendingPriorityFrameIsTimedByItsOwnDurationAndStopsAtTheNextOffset() throws Exception {
        // the jump's frame 13 (priority 3) set to blend: the time past its end rests at frame 14
        java.lang.reflect.Field field = BaseCanvas.class.getDeclaredField("packedDeltas");
        field.setAccessible(true);
        int[][] deltas = (int[][]) field.get(canvas);
        int[][] kept = new int[deltas.length][];
        try {
            for (int i = 0; i < deltas.length; i++) {
                kept[i] = deltas[i].clone();
                for (int j = 0; j < deltas[i].length; j++) {
                    // Setting bit 0 on every packed delta marks each frame as blending; the cloned
                    // rows in kept let the shared canvas be restored.
                    deltas[i][j] |= 1;
                }
            }
            canvas.setAnimation(0, 17408, 15);
            assertTrue(canvas.advanceAnimation(0, 1000));
            assertEquals(13, canvas.getFrame(0));
            // Compare this with -100 in the test above, where frame 13 does not blend.
            assertEquals(-98, canvas.getDeltaY());
        } finally {
            System.arraycopy(kept, 0, deltas, 0, kept.length);
        }
        // the level-end sprite: 20 into a 40-long blending priority frame is halfway, 20 to 40
        SpriteRenderer table = new SpriteRenderer();
        table.durations = new char[] {10, 40};
        // The second frame's byte puts priority 3 above its low bits, which pick duration 40.
        // frameWords hold offsets shifted left by two, with bit 0 set for blending.
        table.frameIndices = new byte[] {0, (byte) (3 << 6 | 1), 0};
        table.frameWords = new int[] {0, 20 << 2 | 1, 40 << 2};
        AnimatedSprite sprite = new AnimatedSprite();
        sprite.tiles = table;
        sprite.length = 3;
        sprite.repeat = -1;
        // 30 spends 10 on the first frame and 20 in the 40-long blending one, so posY = 20 + (40 -
        // 20) * 20 / 40 = 30.
        assertTrue(sprite.advance(30));
        assertEquals(30, sprite.posY);
    }

    @Test
    public void aFinishedSequenceDoesNotMoveAndALoopingOneGoesOn() {
        canvas.setAnimation(1, 17408, 6);
        assertFalse(canvas.advanceAnimation(1, 1000));
        assertEquals(0, canvas.getDeltaX());
        canvas.setAnimation(1, 17408, 1);
        for (int i = 0; i < 20; i++) {
            assertTrue(canvas.advanceAnimation(1, 700));
        }
    }

    @Test
    public void aScoreMustBeatAnEntryAndIsInsertedAboveItsTies() throws Exception {
        GameScreens table = Emulator.screens;
        GameScreen game = Emulator.game;
        table.highScores = new int[] {500, 400, 300, 200, 100};
        game.score = 0;
        // A tie with the lowest entry, 100, does not qualify; 101 does.
        assertEquals(0, table.qualifiesForScore());
        game.score = 100;
        assertEquals(0, table.qualifiesForScore());
        game.score = 101;
        assertEquals(1, table.qualifiesForScore());
        game.score = 300;
        table.playerName = "NEW";
        // 300 ties the third entry and goes above it at index 2, pushing 300 and 200 down and
        // dropping 100.
        assertTrue(table.insertScore());
        assertArrayEquals(new int[] {500, 400, 300, 300, 200}, table.highScores);
        assertEquals("NEW", table.highScoreNames[2]);
        game.score = 50;
        assertFalse(table.insertScore());
        // Record 9 starts with a 4-byte int and then the names, so after skipping two strings the
        // third read is the name at index 2.
        BaseCanvas.inputBytes = BaseCanvas.loadRecords(9);
        BaseCanvas.readPos = 4;
        BaseCanvas.readString();
        BaseCanvas.readString();
        assertEquals("NEW", BaseCanvas.readString());
    }
}
