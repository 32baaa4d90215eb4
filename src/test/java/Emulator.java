import java.lang.reflect.Field;

import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts the game the way the README does, headless in MicroEmulator with the device profile and
 * the app descriptor, with the ad-link stand-in on this machine; presses the device's buttons and
 * reads the screen state.
 */
final class Emulator {

    static GameScreen game;
    static GameScreens screens;

    static synchronized void start() throws Exception {
        if (game != null) {
            return;
        }
        try {
            AdLinkServer.start(AdLinkServer.PORT);
        } catch (java.net.BindException alreadyRunning) {
        }
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--device", "org/microemu/device/default/delhibelly.xml",
                "--propertiesjad", "src/main/resources/DelhiBelly.jad", "DelhiBellyMIDlet"});
        awaitCanvas();
    }

    /** Quits from the menu's Exit and starts the game again on the same phone, whose records stay. */
    static void restart() throws Exception {
        game.menuIndex = 6;
        press("SELECT");
        waitFor(3000, 21);
        press("SELECT");
        while (BaseCanvas.instance != null) {
            Thread.sleep(20);
        }
        ((org.microemu.app.Common) org.microemu.MIDletBridge.getMicroEmulator()).initMIDlet(true);
        awaitCanvas();
        waitFor(20000, 22);
        press("SELECT");
        waitFor(3000, 0);
    }

    private static void awaitCanvas() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!(BaseCanvas.instance instanceof GameScreen) || field(BaseCanvas.instance, "session") == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game canvas did not start");
            }
            Thread.sleep(20);
        }
        game = (GameScreen) BaseCanvas.instance;
        screens = (GameScreens) field(game, "session");
    }

    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static int intField(Object owner, String name) throws Exception {
        return ((Number) field(owner, name)).intValue();
    }

    /** Presses and releases a button of the device: UP, DOWN, LEFT, RIGHT, SELECT, SOFT1, SOFT2. */
    static void press(String name) throws Exception {
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        J2SEButton button = null;
        for (Object b : DeviceFactory.getDevice().getButtons()) {
            if (((J2SEButton) b).getName().equals(name)) {
                button = (J2SEButton) b;
            }
        }
        input.buttonPressed(button, '\0');
        Thread.sleep(120);
        input.buttonReleased(button, '\0');
        Thread.sleep(150);
    }

    /** Waits until the screen state is one of the given ones and returns it. */
    static int waitFor(int timeoutMs, int... states) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            for (int s : states) {
                if (screens.screenState == s) {
                    // lets the frame that changed the state finish, as a player's eye would
                    Thread.sleep(100);
                    return s;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("screen state " + screens.screenState + ", waited for "
                + java.util.Arrays.toString(states));
    }

    /** Starts the game and goes past the splash and the title to the main menu. */
    static void startAtMenu() throws Exception {
        start();
        waitFor(20000, 22);
        press("SELECT");
        waitFor(3000, 0);
    }

    /** From the menu: New Game, the story, Easy or Hard, the level intro, loading, then play. */
    static void newGame(boolean hard) throws Exception {
        game.menuIndex = 1;
        press("SELECT");
        if (waitFor(3000, 15, 23) == 15) {
            press("SELECT");
        }
        waitFor(3000, 23);
        press("SELECT");
        waitFor(3000, 5);
        if (hard) {
            press("DOWN");
        }
        press("SELECT");
        waitFor(3000, 24);
        press("SELECT");
        waitFor(3000, 1);
        waitFor(20000, 2);
    }

    /** Where the platform will be after the given number of frames, bouncing at its limits. */
    static int platformXAfter(int[] p, int frames) {
        int x = p[1], dir = p[3];
        for (int i = 0; i < frames && p[0] >= 1 && p[0] <= 7; i++) {
            if (x >= p[6] && dir == 0 || x <= p[7] && dir == 4) {
                dir ^= 4;
            } else {
                x += dir == 4 ? -p[8] : p[8];
            }
        }
        return x;
    }

    /**
     * Plays: closes tutorial pop-ups and, while the player stands, jumps when the next platform
     * will be under the player (land) or will not (miss), until done holds.
     */
    static void play(int timeoutMs, boolean land, java.util.function.BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("still playing: screen " + screens.screenState + ", player "
                        + game.playerState + " on " + game.activeIndex);
            }
            if (screens.screenState == 19) {
                press("SELECT");
            } else if (screens.screenState == 2 && game.playerState == 6 && game.getAnimTime(0) >= 100
                    && ((Number) field(game, "scrolling")).intValue() == 0) {
                int[][] platforms = (int[][]) field(game, "platforms");
                boolean under = true;
                if (game.activeIndex + 1 < platforms.length) {
                    int[] next = platforms[game.activeIndex + 1];
                    for (int frames = 10; frames <= 22; frames += 4) {
                        int dx = platformXAfter(next, frames) - game.playerX;
                        under &= dx >= -45 && dx <= 8;
                    }
                }
                // and, near a hazard on the jump's path, jumps early in its rest or while it is far
                int[][] enemies = (int[][]) field(game, "enemies");
                for (int i = 0; i < enemies.length; i++) {
                    int[] e = enemies[i];
                    if (e[0] != 0 && e[0] != 3 && e[2] < game.playerY + 20 && e[2] > game.playerY - 140) {
                        boolean resting = e[0] != 2 && e[0] != 5 && game.getAnimTime(i + 1500) < 300;
                        under &= resting || Math.abs((e[0] == 2 ? e[1] + 80 : e[1]) - game.playerX) > 70;
                    }
                }
                boolean miss = true;
                if (!land) {
                    int[] next = platforms[game.activeIndex + 1];
                    for (int frames = 0; frames <= 40; frames += 4) {
                        int dx = platformXAfter(next, frames) - game.playerX;
                        miss &= dx <= -60 || dx >= 20;
                    }
                }
                if (land ? under : miss) {
                    press("SELECT");
                    continue;
                }
            }
            Thread.sleep(20);
        }
        Thread.sleep(100);
    }
}
