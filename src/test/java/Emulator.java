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
                    return s;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("screen state " + screens.screenState + ", waited for "
                + java.util.Arrays.toString(states));
    }
}
