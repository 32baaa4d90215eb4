/*
 * Drives a fresh MIDlet from the splash through each menu item to Exit. The tests run in name
 * order, and each leaves the menu where the next one expects it. start serves the ad request
 * itself, recording every query string and answering with id 41, so the splash test can check that
 * exactly one request was made and that the id was stored in record 11. Returning to the menu from
 * a screen puts the cursor on item 1. Later tests therefore move from 1 or set menuIndex directly.
 */
import static org.junit.Assert.*;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import com.sun.net.httpserver.HttpServer;

/** Jobs 1, 2, 8 (table from the menu), 9, 10 and 13, in the order a player meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartMenuTest {

    /**
     * Filled on the server's handler thread and read by the splash test.
     */
    static final List<String> adQueries = new ArrayList<String>();

    @BeforeClass
    public static void start() throws Exception {
        // In place of the ad-link stand-in: records what the splash asks and answers id 41.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", AdLinkServer.PORT), 0);
        server.createContext("/", exchange -> {
            adQueries.add(exchange.getRequestURI().getQuery());
            // Gives the same answer whatever lastad the query sends.
            byte[] body = "41~An ad".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        Emulator.start();
    }

    @Test
    public void a_splashAsksTheAdServerOnceKeepsTheIdThenTitleAndMenu() throws Exception {
        // Both 6 and 22 are waited for; getting 6 back shows the splash state comes first.
        assertEquals(6, Emulator.waitFor(20000, 6, 22));
        Emulator.waitFor(20000, 22);
        assertEquals(1, adQueries.size());
        assertTrue(adQueries.get(0), adQueries.get(0).contains("appversion=1.0.0&lastad=0&imei="));
        BaseCanvas.inputBytes = BaseCanvas.loadRecords(11);
        BaseCanvas.readPos = 0;
        // Record 11 keeps the id that comes before the '~' in the answer.
        assertEquals("41", BaseCanvas.readString());
        Emulator.press("SOFT1");
        Emulator.waitFor(3000, 0);
    }

    @Test
    public void b_menuWrapsAndHidesContinueWithoutASavedGame() throws Exception {
        // Without a saved game the menu starts on item 1, and UP wraps to 6, skipping Continue at
        // 0. DOWN from 6 wraps back to 1.
        assertEquals(1, Emulator.game.menuIndex);
        Emulator.press("UP");
        assertEquals(6, Emulator.game.menuIndex);
        Emulator.press("DOWN");
        assertEquals(1, Emulator.game.menuIndex);
        Emulator.press("DOWN");
        assertEquals(2, Emulator.game.menuIndex);
    }

    @Test
    public void c_helpScrollsAndGoesBack() throws Exception {
        Emulator.press("SELECT");
        Emulator.waitFor(3000, 7);
        Thread.sleep(300);
        // The help text is longer than a page, so it can scroll.
        assertTrue(GameScreens.visibleLines > GameScreens.linesPerPage);
        int base = GameScreens.scrollBase;
        Emulator.press("DOWN");
        assertEquals(1, GameScreens.scrollOffset);
        // One step down moves the drawing base up by one step of the text layout.
        assertEquals(base - Emulator.game.textLayout.getStep(), GameScreens.scrollBase);
        Emulator.press("UP");
        assertEquals(0, GameScreens.scrollOffset);
        // At the top, UP leaves the offset at 0.
        Emulator.press("UP");
        assertEquals(0, GameScreens.scrollOffset);
        Emulator.press("SOFT2");
        Emulator.waitFor(3000, 0);
    }

    @Test
    public void d_aboutShowsAndGoesBack() throws Exception {
        // Back from help the cursor is on 1, so UP wraps to 6 and the next UP reaches 5.
        Emulator.press("UP");
        Emulator.press("UP");
        assertEquals(5, Emulator.game.menuIndex);
        Emulator.press("SELECT");
        Emulator.waitFor(3000, 8);
        Emulator.press("SOFT2");
        Emulator.waitFor(3000, 0);
    }

    @Test
    public void e_resetScoresAsksThenSavesFiveEmptyEntries() throws Exception {
        // A non-zero top score shows whether declining kept the table and confirming cleared it.
        Emulator.screens.highScores[0] = 500;
        assertEquals(1, Emulator.game.menuIndex);
        Emulator.press("DOWN");
        Emulator.press("DOWN");
        assertEquals(3, Emulator.game.menuIndex);
        Emulator.press("SELECT");
        Emulator.waitFor(3000, 20);
        Emulator.press("SOFT2");
        Emulator.waitFor(3000, 0);
        // SOFT2 declined the reset, so the 500 remains.
        assertEquals(500, Emulator.screens.highScores[0]);
        // Set directly, since the menu came back on item 1.
        Emulator.game.menuIndex = 3;
        Emulator.press("SELECT");
        Emulator.waitFor(3000, 20);
        Emulator.press("SELECT");
        Emulator.waitFor(3000, 10);
        assertEquals(0, Emulator.screens.highScores[0]);
        // Record 9 holds one int, then five names, then five scores; the reset writes XXXX and 0
        // for each entry.
        BaseCanvas.inputBytes = BaseCanvas.loadRecords(9);
        BaseCanvas.readPos = 0;
        BaseCanvas.readInt();
        for (int i = 0; i < 5; i++) {
            assertEquals("XXXX", BaseCanvas.readString());
        }
        for (int i = 0; i < 5; i++) {
            assertEquals(0, BaseCanvas.readInt());
        }
        Emulator.press("SOFT2");
        Emulator.waitFor(3000, 0);
    }

    @Test
    public void f_highScoresFromTheMenu() throws Exception {
        Emulator.game.menuIndex = 4;
        Emulator.press("SELECT");
        Emulator.waitFor(3000, 10);
        Emulator.press("SOFT2");
        Emulator.waitFor(3000, 0);
    }

    @Test
    public void g_exitAsksThenEndsTheMidlet() throws Exception {
        javax.microedition.midlet.MIDlet midlet = Emulator.game.midlet;
        Emulator.game.menuIndex = 6;
        Emulator.press("SELECT");
        Emulator.waitFor(3000, 21);
        Emulator.press("SOFT2");
        Emulator.waitFor(3000, 0);
        // Declining the exit question leaves the MIDlet running.
        assertNotNull(MIDletBridge.getMIDletContext(midlet));
        Emulator.game.menuIndex = 6;
        Emulator.press("SELECT");
        Emulator.waitFor(3000, 21);
        Emulator.press("SELECT");
        long end = System.currentTimeMillis() + 5000;
        // Polls every 50 ms, for up to 5 seconds, until the emulator drops the MIDlet's context.
        while (MIDletBridge.getMIDletContext(midlet) != null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertNull(MIDletBridge.getMIDletContext(midlet));
        // the ended frame loop lets go of the canvas, so no task is posted to it
        assertNull(BaseCanvas.instance);
    }
}
