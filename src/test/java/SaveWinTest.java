/*
 * Walks one game session through pausing, quitting to the menu, the new-game question, continuing
 * a saved game and winning, then has the host end the MIDlet. The tests run in name order, and
 * each starts on the screen the previous one left, so none of them can run alone. start plays a
 * new game until the save platform's pop-up is confirmed, which leaves the saved game that the
 * later tests find in record 8.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Jobs 11 (pause), 12 (Continue), 3 (the question before a new game), 7 (win) and 13 (the host
 * ends the MIDlet).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveWinTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.startAtMenu();
        Emulator.newGame(false);
        // Plays until the active index reaches 4; the Continue test expects to come back to this
        // index.
        Emulator.play(60000, true, () -> Emulator.game.activeIndex == 4);
        // the save platform's pop-up comes once the view has scrolled
        Emulator.play(5000, true, () -> Emulator.screens.screenState == 19);
        Emulator.press("SELECT");
        Emulator.waitFor(3000, 2);
    }

    @Test
    public void a_theRightSoftKeyAndTheHostPausingOpenThePauseMenu() throws Exception {
        Emulator.press("SOFT2");
        Emulator.waitFor(3000, 13);
        Emulator.press("SELECT");
        Emulator.waitFor(3000, 2);
        MIDletAccess host = MIDletBridge.getMIDletAccess(Emulator.game.midlet);
        // Pausing from the host reaches the same state 13 as the right soft key.
        host.pauseApp();
        Emulator.waitFor(3000, 13);
        host.startApp();
        Thread.sleep(500);
        Emulator.press("SELECT");
        Emulator.waitFor(3000, 2);
    }

    @Test
    public void b_quitFromThePauseMenuAsksThenGoesToTheMenuWithContinue() throws Exception {
        Emulator.press("SOFT2");
        Emulator.waitFor(3000, 13);
        Emulator.press("DOWN");
        Emulator.press("SELECT");
        Emulator.waitFor(3000, 14);
        // Declining the question returns to state 13.
        Emulator.press("SOFT2");
        Emulator.waitFor(3000, 13);
        // Set directly to item 1, the item DOWN reached above, so this time the question can be
        // confirmed.
        Emulator.game.menuIndex = 1;
        Emulator.press("SELECT");
        Emulator.waitFor(3000, 14);
        Emulator.press("SELECT");
        Emulator.waitFor(3000, 0);
        assertEquals(0, Emulator.game.menuIndex);
        Emulator.press("UP");
        // With a saved game, Continue at index 0 is in the menu: UP then DOWN comes back to 0.
        Emulator.press("DOWN");
        assertEquals(0, Emulator.game.menuIndex);
    }

    @Test
    public void c_newGameWithASavedGameAsksFirst() throws Exception {
        Emulator.press("DOWN");
        Emulator.press("SELECT");
        Emulator.waitFor(3000, 15);
        // Declining keeps the saved game in record 8.
        Emulator.press("SOFT2");
        Emulator.waitFor(3000, 0);
        assertNotNull(BaseCanvas.loadRecords(8));
    }

    @Test
    public void d_continueReloadsTheSavedLevelWithItsScore() throws Exception {
        assertEquals(0, Emulator.game.menuIndex);
        Emulator.press("SELECT");
        Emulator.waitFor(3000, 1);
        Emulator.waitFor(20000, 2);
        assertEquals(0, Emulator.game.level);
        assertEquals(4, Emulator.game.activeIndex);
        assertEquals(550, Emulator.game.stageBonus);
        // saved on landing, before the view scrolled up to the platform
        assertEquals(-210, Emulator.game.scrollOffset);
    }

    @Test
    public void e_theGoalOfLevelFourInEasyWinsAndClearsTheSavedGame() throws Exception {
        // Jumping to level 4 lets play reach the goal state 16.
        Emulator.game.level = 4;
        Emulator.play(60000, true, () -> Emulator.screens.screenState == 16);
        // Winning removes the saved game: Continue is gone and record 8 is null.
        assertFalse(Emulator.screens.canContinue);
        assertNull(BaseCanvas.loadRecords(8));
        Emulator.press("SELECT");
        Emulator.waitFor(3000, 17);
        Emulator.press("SELECT");
        Emulator.waitFor(3000, 10);
        Emulator.press("SOFT2");
        Emulator.waitFor(3000, 0);
        // Without a saved game, the menu comes back on item 1.
        assertEquals(1, Emulator.game.menuIndex);
    }

    @Test
    public void f_theHostDestroyingTheMidletTakesTheExitPath() throws Exception {
        javax.microedition.midlet.MIDlet midlet = Emulator.game.midlet;
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        long end = System.currentTimeMillis() + 5000;
        // Polls every 50 ms, for up to 5 seconds, until the emulator drops the MIDlet's context.
        while (MIDletBridge.getMIDletContext(midlet) != null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }
}
