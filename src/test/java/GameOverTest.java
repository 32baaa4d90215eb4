/*
 * Drives one emulated game through a Hard run, a game over, a retry, name entry and the high-score
 * record. The tests share that game and run in name order, each starting on the screen the one
 * before left, so renaming or reordering them breaks the chain.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 3 and 4 in Hard, 6 (game over: retry, then the menu key) and 8 (name entry). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameOverTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.startAtMenu();
    }

    @Test
    public void a_hardStartsAtLevelFiveAndALandingScores150() throws Exception {
        Emulator.newGame(true);
        assertEquals(2, Emulator.game.mode);
        assertEquals(5, Emulator.game.level);
        // The first landing in Hard adds 150 to the stage bonus.
        Emulator.play(30000, true, () -> Emulator.game.activeIndex == 1);
        assertEquals(150, Emulator.game.stageBonus);
    }

    @Test
    public void b_withNoDollarsLeftTheGameIsOverAndRetryPlaysTheLevelAgain() throws Exception {
        // One miss takes the dollars from 12 to 11; forcing the count to 1 makes the next fall end
        // the game on screen state 4.
        Emulator.play(30000, false, () -> Emulator.screens.dollarCount == 11);
        Emulator.screens.dollarCount = 1;
        Emulator.play(30000, false, () -> Emulator.screens.screenState == 4);
        assertEquals(0, Emulator.screens.dollarCount);
        assertEquals(150, Emulator.game.score);
        assertEquals(1, Emulator.game.deaths);
        // SELECT on game over retries: loading (1), then play (2), with 12 dollars again and level
        // 5 kept.
        Emulator.press("SELECT");
        Emulator.waitFor(3000, 1);
        Emulator.waitFor(20000, 2);
        assertEquals(12, Emulator.screens.dollarCount);
        assertEquals(5, Emulator.game.level);
    }

    @Test
    public void c_theMenuKeyAfterAGameOverWithAScoreOpensNameEntry() throws Exception {
        landThenLoseToNameEntry();
        // The test expects these presses, from the name editor's start, to spell DZAA.
        Emulator.press("UP");
        Emulator.press("UP");
        Emulator.press("RIGHT");
        Emulator.press("DOWN");
        Emulator.press("LEFT");
        Emulator.press("LEFT");
        Emulator.press("UP");
        assertEquals("DZAA", GameScreens.nameText);
        Emulator.press("SELECT");
        Emulator.waitFor(3000, 10);
        assertEquals("DZAA", Emulator.screens.highScoreNames[0]);
        assertEquals(150, Emulator.screens.highScores[0]);
        // Record 9 holds the high scores; the first name is read after skipping four bytes.
        BaseCanvas.inputBytes = BaseCanvas.loadRecords(9);
        BaseCanvas.readPos = 4;
        assertEquals("DZAA", BaseCanvas.readString());
        Emulator.press("SOFT2");
        Emulator.waitFor(3000, 0);
    }

    @Test
    public void d_afterAFreshStartAGameOverRanksAmongTheStoredEntries() throws Exception {
        // The restart keeps the records, so record 9 still holds DZAA.
        Emulator.restart();
        Emulator.newGame(true);
        landThenLoseToNameEntry();
        Emulator.press("SELECT");
        Emulator.waitFor(3000, 10);
        BaseCanvas.inputBytes = BaseCanvas.loadRecords(9);
        BaseCanvas.readPos = 4;
        // The name just entered is read first and DZAA second, so the stored entry survived the
        // restart and the save.
        assertEquals(GameScreens.nameText, BaseCanvas.readString());
        assertEquals("DZAA", BaseCanvas.readString());
    }

    /** Lands once for 150, loses the last dollar, then the menu key opens name entry. */
    private static void landThenLoseToNameEntry() throws Exception {
        Emulator.play(30000, true, () -> Emulator.game.activeIndex == 1);
        Emulator.screens.dollarCount = 1;
        Emulator.play(30000, false, () -> Emulator.screens.screenState == 4);
        // Because the score is 150, SOFT2 on game over opens name entry (17) rather than the menu.
        Emulator.press("SOFT2");
        Emulator.waitFor(3000, 17);
    }
}
