/*
 * Plays one emulated Easy game from a new game to the next level, checking the dollars, stage
 * bonus, pop-ups, timer, scroll and saved records along the way. The tests share the game and run
 * in name order, each continuing from where the previous one stopped, so a change to one can move
 * the start of the next.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 3, 4 and 5 in Easy: new game, the intro, landing and scoring, a fall, a pickup, the goal. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.startAtMenu();
    }

    static byte[] record(int id) {
        // Loads record id into the shared read buffer and rewinds it, so the tests can call
        // readInt and readBoolean next; it returns null when there is no such record.
        BaseCanvas.inputBytes = BaseCanvas.loadRecords(id);
        BaseCanvas.readPos = 0;
        return BaseCanvas.inputBytes;
    }

    @Test
    public void a_newGameInEasyStartsLevelZeroWithTheIntro() throws Exception {
        Emulator.newGame(false);
        assertEquals(1, Emulator.game.mode);
        assertEquals(0, Emulator.game.level);
        assertEquals(12, Emulator.screens.dollarCount);
        // the launcher starts the intro, which puts the player on platform 0; then pop-up 0
        long end = System.currentTimeMillis() + 10000;
        boolean intro = false;
        while (Emulator.screens.screenState != 19 && System.currentTimeMillis() < end) {
            // The intro state 5 lasts only a few frames, so the loop samples it every 10 ms until
            // pop-up state 19 shows.
            intro |= Emulator.game.playerState == 5;
            Thread.sleep(10);
        }
        // lets the frame that raised the pop-up finish (it frees the cache and clears the keys)
        Thread.sleep(100);
        assertTrue(intro);
        assertEquals(19, Emulator.screens.screenState);
        assertEquals(0, Emulator.screens.selectedRow);
        assertEquals(6, Emulator.game.playerState);
        assertEquals(0, Emulator.game.activeIndex);
        Emulator.press("SELECT");
        Emulator.waitFor(3000, 2);
        // the timer shows minute 59 before the hour turns
        GameScreens hud = Emulator.screens;
        // From 58:59 the next second rolls over to 59:00, so the hour must stay 0 while the
        // minutes show 59; tickCount starts close to a tick so that the second turns within 300
        // ms.
        hud.minutes = 58;
        hud.seconds = 59;
        hud.tickCount = 98;
        Thread.sleep(300);
        assertEquals("0:59", hud.hours + ":" + hud.minutes);
        // Resets the minutes so the tests after this one run on a timer far from the hour.
        hud.minutes = 0;
    }

    @Test
    public void b_aLandingOnAHigherPlatformScoresAndScrollsTheView() throws Exception {
        Emulator.play(30000, true, () -> Emulator.game.activeIndex == 1);
        assertEquals(100, Emulator.game.stageBonus);
        assertEquals(1, Emulator.game.nearestIndex);
        // With platform 1 as the nearest one, the view scrolls until its offset reaches -70.
        Emulator.play(5000, true, () -> Emulator.game.scrollOffset == -70);
    }

    @Test
    public void c_aFallCostsADollarAndPutsThePlayerBack() throws Exception {
        // A miss costs one dollar (12 to 11); the player goes back to platform 1 and the bonus
        // stays at 100.
        Emulator.play(30000, false, () -> Emulator.screens.dollarCount == 11);
        assertEquals(1, Emulator.game.activeIndex);
        assertEquals(100, Emulator.game.stageBonus);
        Emulator.play(5000, true, () -> Emulator.game.playerState == 6);
    }

    @Test
    public void d_thePickupGivesTheDollarBackAndEachPopUpShowsOnce() throws Exception {
        Emulator.play(30000, true, () -> Emulator.game.activeIndex == 3);
        // The pickup on the way to platform 3 brings the dollars back to 12 and sets that level
        // flag to 1.
        assertEquals(12, Emulator.screens.dollarCount);
        assertEquals(1, Emulator.screens.levelFlags[3]);
        // landing on the bonus platform shows pop-up 1; it scores from the platform left
        Emulator.waitFor(5000, 19);
        assertEquals(1, Emulator.screens.selectedRow);
        // The bonus has grown from 100 to 300 over the landings on platforms 2 and 3.
        assertEquals(300, Emulator.game.stageBonus);
    }

    @Test
    public void e_theSavePlatformUnlocksContinueAndSaves() throws Exception {
        assertFalse(Emulator.screens.canContinue);
        // Neither Continue nor record 10 exists before the save platform.
        assertNull(record(10));
        Emulator.play(30000, true, () -> Emulator.game.activeIndex == 4);
        assertTrue(Emulator.screens.canContinue);
        record(10);
        BaseCanvas.readInt();
        assertTrue(BaseCanvas.readBoolean());
        // Record 8 stores the platform reached at byte 5 (2 + 3); record 10 holds an int, then
        // true.
        assertEquals(4, record(8)[2 + 3]);
        // from a bonus platform a landing scores 250
        assertEquals(550, Emulator.game.stageBonus);
    }

    @Test
    public void f_theGoalEndsTheLevelAndConfirmStartsTheNextOne() throws Exception {
        Emulator.play(60000, true, () -> Emulator.screens.screenState == 3);
        assertTrue(Emulator.game.score > 0);
        Emulator.press("SELECT");
        Emulator.waitFor(3000, 1);
        assertEquals(1, Emulator.game.level);
        // After the goal, record 8 holds the new level at byte 1 and record 9 now exists.
        assertEquals(1, record(8)[1]);
        assertNotNull(record(9));
        Emulator.waitFor(20000, 2);
        assertEquals(12, Emulator.screens.dollarCount);
    }
}
