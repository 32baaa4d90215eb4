import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The BaseCanvas rules the jobs rest on: records, key states and the frame loop's task queue. */
public class BaseCanvasTest {

    /** A canvas that is never shown, so its frame loop never swaps or clears its keys. */
    static final class IdleCanvas extends BaseCanvas {
        IdleCanvas() {
            super(Emulator.game.midlet);
        }

        public void renderFrame(Graphics g) {}

        public void update() {}
    }

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.waitFor(20000, 22);
    }

    @Test
    public void recordsSplitAcrossStoresAndComeBackWhole() throws Exception {
        byte[] data = new byte[20000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7);
        }
        assertTrue(BaseCanvas.saveRecords(1, data));
        assertTrue(BaseCanvas.saveRecords(12, new byte[] {5}));
        List<String> names = Arrays.asList(RecordStore.listRecordStores());
        assertTrue(names.toString(), names.contains("1.0") && names.contains("1.1") && !names.contains("1.2"));
        assertArrayEquals(data, BaseCanvas.loadRecords(1));
        // a smaller save drops the stores it no longer needs; id 1 leaves the stores of id 12
        assertTrue(BaseCanvas.saveRecords(1, new byte[] {1, 2, 3}));
        assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("1.1"));
        assertArrayEquals(new byte[] {1, 2, 3}, BaseCanvas.loadRecords(1));
        assertTrue(BaseCanvas.deleteRecords(1));
        assertNull(BaseCanvas.loadRecords(1));
        assertArrayEquals(new byte[] {5}, BaseCanvas.loadRecords(12));
    }

    @Test
    public void bufferCursorsReadBackWhatWasWritten() {
        BaseCanvas.outputBytes = new byte[64];
        BaseCanvas.writePos = 0;
        BaseCanvas.writeInt(-123456);
        BaseCanvas.writeString("AbZ");
        BaseCanvas.writeBoolean(true);
        BaseCanvas.inputBytes = BaseCanvas.outputBytes;
        BaseCanvas.readPos = 0;
        assertEquals(-123456, BaseCanvas.readInt());
        assertEquals("AbZ", BaseCanvas.readString());
        assertTrue(BaseCanvas.readBoolean());
        assertEquals(BaseCanvas.writePos, BaseCanvas.readPos);
    }

    @Test
    public void keyPressesCountFromTheNextSwapAndClearDropsThem() throws Exception {
        BaseCanvas game = BaseCanvas.instance;
        IdleCanvas canvas = new IdleCanvas();
        try {
            byte up = 1;
            // a press and release within one frame still shows as held for that frame
            canvas.keyPressed(1);
            canvas.keyReleased(1);
            assertFalse(canvas.isKeyPressed(up));
            canvas.swapKeyStates();
            assertTrue(canvas.isKeyPressed(up));
            canvas.swapKeyStates();
            assertFalse(canvas.isKeyPressed(up));
            // a key held across frames stays held; clearing drops it and marks it released
            canvas.keyPressed(53);
            canvas.swapKeyStates();
            canvas.swapKeyStates();
            assertTrue(canvas.isKeyPressed((byte) 21));
            canvas.clearKeyStates();
            assertFalse(canvas.isKeyPressed((byte) 21));
            canvas.swapKeyStates();
            assertFalse(canvas.isKeyPressed((byte) 21));
            // a code that is in no slot changes nothing
            canvas.keyPressed(99);
            canvas.swapKeyStates();
            for (byte slot = 1; slot < 64; slot++) {
                assertFalse(canvas.isKeyPressed(slot));
            }
        } finally {
            BaseCanvas.instance = game;
        }
    }

    @Test
    public void postedTasksRunInOrderOnTheGameThread() throws Exception {
        final Vector<String> ran = new Vector<String>();
        final Thread test = Thread.currentThread();
        for (final String name : new String[] {"a", "b", "c"}) {
            BaseCanvas.postTask(() -> ran.add(Thread.currentThread() == test ? "test thread" : name));
        }
        long end = System.currentTimeMillis() + 3000;
        while (ran.size() < 3 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(Arrays.asList("a", "b", "c"), ran);
    }
}
