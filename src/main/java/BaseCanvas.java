/*
 * Runs a game canvas whose own thread waits until the canvas is first shown, then repeats a frame
 * loop: handle pause and resume, measure frame time, run tasks posted from other threads, call the
 * subclass's update, and drive paint through a handshake flag so that renderFrame runs once per
 * frame. Around that loop sit shared helpers: big-endian byte-buffer readers and writers on static
 * cursors, record-store saving split across numbered stores, and a UTF-8 string table. A packed
 * animation system keeps parallel per-object tables that loadSheet fills, prepareSheets and compact
 * prune, and setAnimation, advanceAnimation and the draw methods play for each actor. Key events go into a
 * second buffer under frameLock and are exchanged by swapKeyStates.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Base canvas for the game.
 */
public abstract class BaseCanvas extends Canvas implements Runnable {
    /**
     * Set by the constructor and cleared when the loop ends after shutdown; postTask dereferences
     * it, so calling postTask before a canvas exists throws.
     */
    public static BaseCanvas instance;
    /**
     * Movement from the last advance or setFrame call, as the difference between the new and the
     * previous stored position; getDeltaX and getDeltaY read it.
     */
    private int deltaX;
    private int deltaY;
    private static Thread thread;
    /**
     * Lifecycle value shared by all code: 0 after construction, 3 once run starts its loop, 4
     * after shutdown, which makes the loop exit and later visibility events do nothing.
     */
    private static volatile byte state;
    private static volatile boolean visible;
    private long lastFrameTime;
    private MIDlet midlet;
    /**
     * FIFO of Runnables added by postTask from any thread and drained on the game thread before
     * each update; guarded by the object from getLock.
     */
    private Vector pendingTasks;
    private volatile boolean hasPendingTasks;
    private Object lock = new Object();
    /**
     * Static buffers with their cursors readPos and writePos; callers set the array and position
     * first, and every read or write moves the cursor with no check beyond the array's own bounds.
     */
    public static byte[] inputBytes;
    public static byte[] outputBytes;
    public static int readPos;
    public static int writePos;
    private boolean loaded;
    private boolean ready;
    private byte[] stringData;
    private char[] stringOffsets;
    /**
     * One entry per loaded object slot: the low 15 bits hold the object id, and the sign bit marks
     * a slot that compact keeps. Row i of every other per-object table below belongs to the same
     * slot i.
     */
    private short[] objectFlags;
    /**
     * Per slot, one int per sequence: bits 16 and up hold the sequence's first frame in the frame
     * tables, bits 10 to 15 a signed 6-bit loop count, and bits 0 to 9 the frame count.
     */
    private int[][] indexTable;
    private byte[][] indices;
    /**
     * Per slot, one int per frame: bits 22 and up hold the group drawn for that frame, bits 12 to
     * 21 a signed 10-bit X, bits 2 to 11 a signed 10-bit Y, and bits 0 to 1 a flag that turns on
     * interpolation in advance.
     */
    private int[][] packedDeltas;
    private char[][] firstIndex;
    private int[][] sequenceRanges;
    /**
     * Per slot, one int per drawn part: bits 22 and up index the tiles array, bits 12 to 21 and 2
     * to 11 are signed X and Y offsets, and bits 0 to 1 are the part's flip bits.
     */
    private int[][] pointIndices;
    /**
     * Per slot, one int per point: a signed 11-bit X in bits 21 to 31, a signed 11-bit Y in bits
     * 10 to 20, and a 10-bit value in bits 0 to 9, which getCollisionBox unpacks.
     */
    private int[][] vertexRaw;
    private char[][] vertexTags;
    private char[][] weights;
    private DataInputStream input;
    private short[] animationStates;
    private int currentGroup;
    /**
     * Serialises key changes made on the event thread with the swap and clear done on the game
     * thread.
     */
    private Object frameLock = new Object();
    /**
     * Maps a key slot from 1 to 63 to the raw key code that setKey compares against; slots 16 to
     * 25 hold the digit keys 0 to 9, and slots left at 0 never match, because setKey ignores code
     * 0.
     */
    private static final int[] keyCodes;
    /**
     * Per slot: bit 64 means held, the low 6 bits count presses, and bit 128 marks a release.
     * keyStates is read by the game, while prevKeyStates collects new events from setKey until
     * swapKeyStates exchanges the two arrays.
     */
    private byte[] keyStates = new byte[64];
    private byte[] prevKeyStates = new byte[64];
    /**
     * currentDelay is the clamped frame time that getDelay hands out; minDelay and maxDelay bound
     * it and are derived from targetDelay and fallbackDelay by updateBounds.
     */
    private int currentDelay;
    private int minDelay;
    private int maxDelay;
    private boolean resetTiming;
    /**
     * Milliseconds by which recent frames ran faster than minDelay, kept between -500 and 500;
     * once it passes 40 the loop sleeps part of it off.
     */
    private int lagAccumulator;
    private int targetDelay;
    private int fallbackDelay;
    private int screenWidth;
    private int screenHeight;
    private int offsetX;
    private int offsetY;
    /**
     * -1 when no visibility change is pending, 1 after hideNotify and 2 after showNotify; run
     * consumes it, and changes to it are synchronised on the thread object.
     */
    private volatile int pauseState;
    /**
     * needsRepaint copies dirty at the start of each paint so that the border bars are filled;
     * painting is the handshake flag that run sets and paint clears after rendering once.
     */
    private volatile boolean needsRepaint;
    private volatile boolean dirty;
    private volatile boolean painting;
    private volatile long pauseTime;
    private int lastMode;
    static Hashtable configHashTable;

    static {
        // Unlisted slots stay 0 and so can never match a key.
        keyCodes = new int[64];
        keyCodes[1] = Canvas.UP;
        keyCodes[2] = Canvas.LEFT;
        keyCodes[3] = Canvas.KEY_POUND;
        keyCodes[5] = Canvas.RIGHT;
        keyCodes[6] = Canvas.DOWN;
        keyCodes[7] = 23;
        keyCodes[8] = 20;
        keyCodes[9] = -10;
        keyCodes[10] = Canvas.KEY_STAR;
        for (int i = 0; i < 10; i++) {
            keyCodes[i + 16] = Canvas.KEY_NUM0 + i;
        }
        keyCodes[27] = 21;
        keyCodes[29] = 22;
    }

    public abstract void renderFrame(Graphics graphics);

    public abstract void update();

    /**
     * Made with the canvas, so two first posts lock the same object; postTask and the
     * task-draining step in run both lock on it.
     */
    private Object getLock() {
        if (this.lock == null) {
            this.lock = new Object();
        }
        return this.lock;
    }

    /**
     * May be called from any thread; the task runs on the game thread before the next update, in
     * the order posted.
     */
    public static void postTask(Runnable task) {
        synchronized (instance.getLock()) {
            instance.hasPendingTasks = true;
            if (instance.pendingTasks == null) {
                instance.pendingTasks = new Vector();
            }
            instance.pendingTasks.addElement(task);
        }
    }

    /**
     * Zero or negative values return at once; waits of 50 ms or more yield first, and an interrupt
     * ends the wait early without notice.
     */
    public static void sleep(int milliseconds) {
        if (milliseconds > 0) {
            if (milliseconds >= 50) {
                Thread.yield();
            }
            try {
                Thread.sleep(milliseconds);
            } catch (InterruptedException e) {
            }
        }
    }

    public static void writeBoolean(boolean value) {
        writeByte((byte) (value ? 1 : 0));
    }

    public static void writeByte(byte value) {
        outputBytes[writePos] = value;
        writePos++;
    }

    /**
     * Big-endian: 0x01020304 is stored as the bytes 01 02 03 04 from writePos onward, and readInt
     * puts them back together the same way.
     */
    public static void writeInt(int value) {
        outputBytes[writePos] = (byte) (value >> 24);
        writePos++;
        outputBytes[writePos] = (byte) (value >> 16);
        writePos++;
        outputBytes[writePos] = (byte) (value >> 8);
        writePos++;
        outputBytes[writePos] = (byte) value;
        writePos++;
    }

    /**
     * Writes a 16-bit big-endian length followed by the low 8 bits of each char, which is the
     * layout readString expects.
     */
    public static void writeString(String value) {
        int length = value.length();
        short sizeValue = (short) length;
        outputBytes[writePos] = (byte) (sizeValue >> 8);
        writePos++;
        outputBytes[writePos] = (byte) sizeValue;
        writePos++;
        for (int i = 0; i < length; i++) {
            outputBytes[writePos] = (byte) value.charAt(i);
            writePos++;
        }
    }

    public static boolean readBoolean() {
        return readByte() != 0;
    }

    public static byte readByte() {
        return inputBytes[readPos++];
    }

    /**
     * Big-endian and signed; the first byte keeps its sign through the shift, and the second is
     * masked to 0..255.
     */
    public static short readShort() {
        return (short) ((inputBytes[readPos++] << 8) | (inputBytes[readPos++] & 255));
    }

    public static int readInt() {
        return ((inputBytes[readPos++] << 24) | ((inputBytes[readPos++] & 255) << 16)
                | ((inputBytes[readPos++] & 255) << 8) | (inputBytes[readPos++] & 255));
    }

    /**
     * The length is read as an unsigned 16-bit value through the char cast, so lengths up to 65535
     * work; each byte is widened to a char from 0 to 255.
     */
    public static String readString() {
        char length = (char) readShort();
        char[] resultChars = new char[length];
        for (int i = 0; i < length; i++) {
            resultChars[i] = (char) (inputBytes[readPos + i] & 255);
        }
        readPos += length;
        return new String(resultChars);
    }

    /**
     * Same 16-bit length prefix as readString, but the bytes go through StringTable.decodeUtf8,
     * and the cursor moves by the byte length, not by the number of chars produced.
     */
    public static String readUTF() {
        char length = (char) readShort();
        StringBuffer buffer = new StringBuffer();
        StringTable.decodeUtf8(inputBytes, readPos, length, buffer, 0);
        readPos += length;
        return buffer.toString();
    }

    /**
     * Strict comparisons: rectangles that only share an edge, or have zero width or height, do not
     * count as overlapping.
     */
    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /**
     * Returns the first property value that is not blank after trimming, or null if none of the
     * names gives one.
     */
    public static String getImei() {
        String[] props = new String[] {"IMEI", "com.motorola.IMEI", "device.imei"};
        for (int i = 0; i < props.length; i++) {
            String prop = props[i];
            // Splits at the last dot and tries the part after it in upper case, then in lower
            // case, while the prefix stays as written; for example "device.imei" is tried as
            // "device.IMEI" and then as "device.imei".
            int lastDot = prop.lastIndexOf('.') + 1;
            String front = prop.substring(0, lastDot);
            String back = prop.substring(lastDot);
            String candidate = System.getProperty(new StringBuffer(front).append(back.toUpperCase()).toString());
            if (candidate != null && (candidate = candidate.trim()).length() != 0) {
                return candidate;
            }
            candidate = System.getProperty(new StringBuffer(front).append(back.toLowerCase()).toString());
            if (candidate != null && (candidate = candidate.trim()).length() != 0) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Appends the decimal form of number; digits are produced lowest first and each one is
     * inserted at the same position, so later, higher digits land in front, e.g. 345 gives 5, then
     * 45, then 345.
     */
    public static void appendNumber(StringBuffer buffer, int number) {
        int length = buffer.length();
        int digits = 0;
        if (number < 0) {
            number = -number;
            buffer.insert(length, '-');
            length++;
        }
        // Large values fall back to StringBuffer.insert, because the shortcut below is only exact
        // under 65536.
        if (number >= 65536) {
            buffer.insert(length, number);
            return;
        }
        do {
            // Division by 10 through multiply and shift, exact below 65536
            int quotient = (number * 52429) >>> 19;
            // quotient × 10 is built as (quotient << 3) + (quotient << 1); subtracting it from
            // number leaves the lowest digit, e.g. 345 − 340 = 5.
            char digit = (char) ('0' + (number - ((quotient << 3) + (quotient << 1))));
            buffer.insert(length, digit);
            digits--;
            number = quotient;
        } while (number != 0);
        while (digits > 0) {
            digits--;
            buffer.insert(length, '0');
        }
    }

    /**
     * Passing null makes saveRecords only delete the stores for this id, so this returns true even
     * when nothing existed.
     */
    public static boolean deleteRecords(int recordId) {
        return saveRecords(recordId, null);
    }

    /**
     * Joins the records of the stores named "<id>.0", "<id>.1" and so on, in order, stopping at
     * the first missing name. Returns null if "<id>.0" is missing, if there are no stores at all,
     * or on any error.
     */
    public static byte[] loadRecords(int recordId) {
        byte[] data = null;
        RecordStore store = null;
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            String[] recordStoreNames = RecordStore.listRecordStores();
            int index = 0;
            while (recordStoreNames != null) {
                String name = new StringBuffer(String.valueOf(recordId)).append(".").append(index).toString();
                boolean exists = false;
                for (int i = 0; i < recordStoreNames.length; i++) {
                    if (recordStoreNames[i].equals(name)) {
                        exists = true;
                        break;
                    }
                }
                // The first gap ends the scan: index 0 means nothing was saved, so data stays
                // null.
                if (!exists) {
                    if (index != 0) {
                        data = stream.toByteArray();
                    }
                    break;
                }
                store = RecordStore.openRecordStore(name, false);
                int recordCount = store.getNumRecords();
                // Records are read by ids 1 to getNumRecords, in the order saveRecords added them.
                for (int i = 1; i <= recordCount; i++) {
                    stream.write(store.getRecord(i));
                }
                store.closeRecordStore();
                store = null;
                index++;
            }
        } catch (Throwable ignored) {
            data = null;
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Throwable ignored) {
            }
        }
        return data;
    }

    /**
     * First deletes every store whose name starts with "<id>.", then writes data as chunks into
     * new numbered stores. An empty non-null array creates no store and still returns true.
     */
    public static boolean saveRecords(int recordId, byte[] data) {
        String baseName = new StringBuffer(String.valueOf(recordId)).append(".").toString();
        try {
            String[] recordStoreNames = RecordStore.listRecordStores();
            // The trailing dot in the prefix keeps id 1 from matching the stores of id 12.
            for (int i = 0; recordStoreNames != null && i < recordStoreNames.length; i++) {
                if (recordStoreNames[i].startsWith(baseName)) {
                    RecordStore.deleteRecordStore(recordStoreNames[i]);
                }
            }
        } catch (Throwable ignored) {
        }
        boolean success = true;
        // Delete errors above are ignored; only the write phase decides the result.
        if (data != null) {
            RecordStore store = null;
            try {
                int offset = 0;
                int storeIndex = 0;
                // Data is split over several stores, each filled with records up to a size budget
                while (data.length - offset > 0) {
                    store = RecordStore.openRecordStore(new StringBuffer(String.valueOf(baseName)).append(storeIndex).toString(), true);
                    // Each record costs 40 from the store's budget plus its size, and no record
                    // exceeds 7392. For 20000 bytes: store 0 takes 7392 and then 2897, store 1
                    // takes 7392 and then the last 2319.
                    int remaining = 10369;
                    while (data.length - offset > 0 && remaining > 40) {
                        remaining -= 40;
                        int chunk = data.length - offset;
                        if (chunk > 7392) {
                            chunk = 7392;
                        }
                        if (chunk > remaining) {
                            chunk = remaining;
                        }
                        store.addRecord(data, offset, chunk);
                        offset += chunk;
                        remaining -= chunk;
                    }
                    store.closeRecordStore();
                    store = null;
                    storeIndex++;
                }
                // True only when every byte was written; a failure part-way leaves the stores
                // written so far in place and returns false.
                success = offset == data.length;
            } catch (Throwable ignored) {
                success = false;
            }
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Throwable ignored) {
                }
            }
        }
        return success;
    }

    /**
     * Sets both flags on the first call only; later calls leave ready as it stands.
     */
    private synchronized void markReady() {
        if (!this.loaded) {
            this.loaded = true;
            this.ready = true;
        }
    }

    private boolean isReady() {
        markReady();
        return this.ready;
    }

    public final void armVibration() {
        if (!isReady()) {
            this.ready = true;
            markReady();
        }
    }

    /**
     * Asks the MIDlet's Display to vibrate for 300 ms when isReady is true; any failure from the
     * device is ignored.
     */
    public final void vibrate() {
        if (isReady()) {
            try {
                Display.getDisplay(this.midlet).vibrate(300);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Decodes the UTF-8 bytes between the offsets of index and index + 1, returning null if
     * decoding fails. With tables from loadStrings the first offset is 0, so the length is just
     * the difference of the neighbouring offsets.
     */
    public final String getText(int index) {
        int offset = this.stringOffsets[index];
        int length = this.stringOffsets[index + 1] - offset;
        if (this.stringOffsets[0] != 0) {
            length -= 2;
        }
        String result = null;
        try {
            result = new String(this.stringData, offset, length, "UTF-8");
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Loads resource 3072 as a count followed by length-prefixed strings. Both tables are cleared
     * first, so after a failure they may be null or only partly filled.
     */
    public final void loadStrings() {
        this.stringData = null;
        this.stringOffsets = null;
        ResourceLoader.reset();
        try {
            DataInputStream stream = ResourceLoader.open(3072);
            // One offset more than the count, so that getText can always read index + 1; the
            // last entry is the total byte count.
            this.stringOffsets = new char[stream.readShort() + 1];
            // The data size is the resource length minus the count short and one length short per
            // string. For two strings of 3 and 4 bytes the resource is 13 bytes, the offsets are
            // 0, 3 and 7, and the data is 13 − 6 = 7 bytes.
            this.stringData = new byte[ResourceLoader.getLength() - (this.stringOffsets.length << 1)];
            char offset = 0;
            int i = 0;
            while (i < this.stringOffsets.length - 1) {
                this.stringOffsets[i] = offset;
                int length;
                if ((length = stream.readShort()) > 0) {
                    stream.readFully(this.stringData, offset, length);
                }
                offset = (char) (offset + length);
                i++;
            }
            this.stringOffsets[i] = offset;
        } catch (Exception ignored) {
        }
    }

    /**
     * Adds one slot for objectId to every per-object table. An id that is already loaded returns
     * at once, and since the match ignores the keep bit, a marked object is never loaded twice.
     */
    public final void loadSheet(int objectId) {
        System.gc();
        if (this.objectFlags != null) {
            for (int i = 0; i < this.objectFlags.length; i++) {
                if (objectId == (this.objectFlags[i] & 32767)) {
                    return;
                }
            }
        }
        // The new slot is registered before parsing starts, so the id counts as loaded even if
        // reading fails afterwards.
        short marker = (short) objectId;
        short[] tempStates = this.objectFlags;
        if (this.objectFlags == null) {
            tempStates = new short[0];
        }
        short[] temp = new short[tempStates.length + 1];
        System.arraycopy(tempStates, 0, temp, 0, tempStates.length);
        temp[tempStates.length] = marker;
        this.objectFlags = temp;
        int slot = this.objectFlags.length - 1;
        try {
            this.input = ResourceLoader.open(objectId);
            // The first byte of the resource is skipped.
            this.input.read();
            char sequenceCount = this.input.readChar();
            this.indexTable = growIntRows(this.indexTable, sequenceCount);
            int[] indexRow = this.indexTable[slot];
            // readOffsets sets each sequence's start and frame count and returns the total number
            // of frames, which sizes the per-frame tables.
            int frameCount = readOffsets(indexRow);
            for (int i = 0; i < sequenceCount; i++) {
                // The loop count sits in bits 10 to 15 of the entry; setAnimation reads it back
                // sign-extended, so 63 becomes −1.
                int loops = 63 & readSigned();
                indexRow[i] |= loops << 10;
            }
            if (this.indices == null) {
                this.indices = new byte[0][];
            }
            byte[][] tempBytes = new byte[this.indices.length + 1][];
            System.arraycopy(this.indices, 0, tempBytes, 0, this.indices.length);
            tempBytes[this.indices.length] = new byte[frameCount];
            this.indices = tempBytes;
            byte[] indexBytes = this.indices[slot];
            this.packedDeltas = growIntRows(this.packedDeltas, frameCount);
            int[] packedRow = this.packedDeltas[slot];
            // Each frame value keeps its low byte in indices, where bits 0 to 5 pick a duration in
            // weights and bits 6 and 7 give a priority. Values escaped past 255 also put their
            // high bits into the low bits of packedDeltas.
            for (int i = 0; i < frameCount; i++) {
                int index;
                indexBytes[i] = (byte) (index = readUnsigned());
                packedRow[i] = index >> 8;
            }
            // readDeltas then ORs in the group and the signed X and Y above those low bits.
            readDeltas(packedRow);
            char groupCount = this.input.readChar();
            this.firstIndex = growCharRows(this.firstIndex, groupCount);
            this.sequenceRanges = growIntRows(this.sequenceRanges, groupCount);
            // The second count is of drawn groups; readOffsets gives each group's range of parts
            // and returns the total number of parts.
            int totalParts = readOffsets(this.sequenceRanges[slot]);
            this.pointIndices = growIntRows(this.pointIndices, totalParts);
            int[] pointIndexRow = this.pointIndices[slot];
            int bitsLeft = 0;
            int flagByte = 0;
            // Four 2-bit flags are packed into each byte
            for (int i = 0; i < totalParts; i++) {
                if (bitsLeft == 0) {
                    // Two bits are taken from the top of each byte first, so the byte 0b11010010
                    // gives the flips 3, 1, 0, 2.
                    flagByte = readUnsigned();
                    bitsLeft = 8;
                }
                bitsLeft -= 2;
                pointIndexRow[i] = 3 & (flagByte >> bitsLeft);
            }
            // The tile index and the X and Y offsets are added above the flip bits.
            readDeltas(pointIndexRow);
            int totalPoints = 0;
            // Reads each group's point count into bits 8 to 15 of its range and keeps a running
            // start in firstIndex. For counts 2, 0 and 3 the starts are 0, 2 and 2, and the total
            // is 5.
            for (int i = 0; i < groupCount; i++) {
                int points = readUnsigned();
                this.sequenceRanges[slot][i] |= points << 8;
                this.firstIndex[slot][i] = (char) totalPoints;
                totalPoints += points;
            }
            this.vertexRaw = growIntRows(this.vertexRaw, totalPoints);
            this.vertexTags = growCharRows(this.vertexTags, totalPoints);
            int[] vertexRow = this.vertexRaw[slot];
            char[] tagRow = this.vertexTags[slot];
            // The point fields come as separate passes over all points: X, then Y, then the 10-bit
            // value, then the two halves of the tag.
            for (int i = 0; i < totalPoints; i++) {
                vertexRow[i] = readSigned() << 21;
            }
            for (int i = 0; i < totalPoints; i++) {
                // Shifting left by 21 and then right by 11 without sign places the low 11 bits of
                // Y at bits 10 to 20, below X.
                vertexRow[i] |= (readSigned() << 21) >>> 11;
            }
            for (int i = 0; i < totalPoints; i++) {
                vertexRow[i] |= readUnsigned();
            }
            // The tag keeps its first value above bit 6 and its second in the low 6 bits;
            // getCollisionBox splits them the same way.
            for (int i = 0; i < totalPoints; i++) {
                tagRow[i] = (char) (readUnsigned() << 6);
            }
            for (int i = 0; i < totalPoints; i++) {
                tagRow[i] = (char) (tagRow[i] | (char) readUnsigned());
            }
            // Duration table that the low 6 bits of each frame byte index into.
            char weightCount = this.input.readChar();
            this.weights = growCharRows(this.weights, weightCount);
            for (int i = 0; i < weightCount; i++) {
                this.weights[slot][i] = (char) readUnsigned();
            }
        } catch (Exception ignored) {
        }
        // The stream is only needed while parsing; readUnsigned and readSigned depend on it being
        // set.
        this.input = null;
    }

    /**
     * Packs (running start << 16) | length into each entry and returns the sum; lengths 4 and 6
     * give 0x00000004 and 0x00040006, and a total of 10.
     */
    private int readOffsets(int[] offsets) throws IOException {
        int total = 0;
        int i = 0;
        while (i < offsets.length) {
            int length = readUnsigned();
            offsets[i++] = (total << 16) | length;
            total += length;
        }
        return total;
    }

    /**
     * Three passes fill the same array: an unsigned value at bits 22 and up, then signed 10-bit
     * values at bits 12 to 21 and at bits 2 to 11, each masked by the shifts.
     */
    private void readDeltas(int[] deltas) throws IOException {
        int count = deltas.length;
        for (int i = 0; i < count; i++) {
            deltas[i] |= readUnsigned() << 22;
        }
        for (int i = 0; i < count; i++) {
            deltas[i] |= (readSigned() << 22) >>> 10;
        }
        for (int i = 0; i < count; i++) {
            deltas[i] |= (readSigned() << 22) >>> 20;
        }
    }

    /**
     * 0 to 254 are literal; 255 escapes to the next two bytes read as an unsigned 16-bit value, so
     * FF 01 2C gives 300. A stream end returns −1.
     */
    private int readUnsigned() throws IOException {
        int value = input.read();
        if (value == 255) {
            return input.readChar();
        }
        return value;
    }

    /**
     * −127 to 127 are literal; −128 escapes to the next two bytes read as a signed 16-bit value.
     */
    private int readSigned() throws IOException {
        byte value = input.readByte();
        if (value == -128) {
            return input.readShort();
        }
        return value;
    }

    /**
     * Returns a new outer array one row longer with a zero-filled row of the given length at the
     * end; the existing rows are shared, not copied. A null input counts as empty.
     */
    private static int[][] growIntRows(int[][] rows, int length) {
        int[][] source = rows;
        if (source == null) {
            source = new int[0][];
        }
        int[][] result = new int[source.length + 1][];
        System.arraycopy(source, 0, result, 0, source.length);
        result[source.length] = new int[length];
        return result;
    }

    private static char[][] growCharRows(char[][] rows, int length) {
        char[][] source = rows;
        if (source == null) {
            source = new char[0][];
        }
        char[][] result = new char[source.length + 1][];
        System.arraycopy(source, 0, result, 0, source.length);
        result[source.length] = new char[length];
        return result;
    }

    /**
     * Sets the keep bit on the loaded object 11264 so that compact retains it; that object must be
     * loaded, or the scan runs past the end of the array and throws.
     */
    public final void prepareSheets() {
        int i = 0;
        while (11264 != (this.objectFlags[i] & 32767)) {
            i++;
        }
        this.objectFlags[i] |= 32768;
    }

    /**
     * Copies row references only: target row i becomes source row map[i].
     */
    private static void remapChars(char[][] source, char[] map, char[][] target) {
        for (int i = 0; i < map.length; i++) {
            target[i] = source[map[i]];
        }
    }

    private static void remapInts(int[][] source, char[] map, int[][] target) {
        for (int i = 0; i < map.length; i++) {
            target[i] = source[map[i]];
        }
    }

    /**
     * Keeps only the slots with the keep bit (a negative short) in their original order and
     * rebuilds every per-object table to match. If no slot is marked, everything is dropped,
     * including the actor states.
     */
    public final void compact() {
        int count = 0;
        if (this.objectFlags != null) {
            for (int i = 0; i < this.objectFlags.length; i++) {
                if (this.objectFlags[i] < 0) {
                    count++;
                }
            }
        }
        if (count > 0) {
            System.gc();
            char[] map = new char[count];
            short[] temp = this.objectFlags;
            this.objectFlags = new short[count];
            int j = 0;
            // map[j] holds the old slot that becomes new slot j; e.g. if slots 1 and 3 are kept,
            // the map is 1, 3.
            for (int i = 0; i < temp.length; i++) {
                if (temp[i] < 0) {
                    map[j] = (char) i;
                    this.objectFlags[j] = temp[i];
                    j++;
                }
            }
            int[][] oldIndexTable = this.indexTable;
            this.indexTable = new int[count][];
            remapInts(oldIndexTable, map, this.indexTable);
            byte[][] oldIndices = this.indices;
            this.indices = new byte[count][];
            for (int i = 0; i < map.length; i++) {
                this.indices[i] = oldIndices[map[i]];
            }
            int[][] oldPackedDeltas = this.packedDeltas;
            this.packedDeltas = new int[count][];
            remapInts(oldPackedDeltas, map, this.packedDeltas);
            char[][] oldFirstIndex = this.firstIndex;
            this.firstIndex = new char[count][];
            remapChars(oldFirstIndex, map, this.firstIndex);
            int[][] oldSequenceRanges = this.sequenceRanges;
            this.sequenceRanges = new int[count][];
            remapInts(oldSequenceRanges, map, this.sequenceRanges);
            int[][] oldPointIndices = this.pointIndices;
            this.pointIndices = new int[count][];
            remapInts(oldPointIndices, map, this.pointIndices);
            int[][] oldVertexRaw = this.vertexRaw;
            this.vertexRaw = new int[count][];
            remapInts(oldVertexRaw, map, this.vertexRaw);
            char[][] oldVertexTags = this.vertexTags;
            this.vertexTags = new char[count][];
            remapChars(oldVertexTags, map, this.vertexTags);
            char[][] oldWeights = this.weights;
            this.weights = new char[count][];
            remapChars(oldWeights, map, this.weights);
        } else {
            this.objectFlags = null;
            this.indexTable = null;
            this.indices = null;
            this.packedDeltas = null;
            this.firstIndex = null;
            this.sequenceRanges = null;
            this.pointIndices = null;
            this.vertexRaw = null;
            this.vertexTags = null;
            this.weights = null;
            this.animationStates = null;
        }
        System.gc();
    }

    /**
     * Binds actor actorId to a sequence of an already loaded object and restarts it at frame 0.
     * The slot search throws if objectId is not loaded.
     */
    public final void setAnimation(int actorId, int objectId, int sequenceIndex) {
        int objectIndex = 0;
        while (objectId != (this.objectFlags[objectIndex] & 32767)) {
            objectIndex++;
        }
        // Each actor owns 8 shorts: object, sequence, frame, loops, time, x, y, shown frame
        int baseIndex = actorId << 3;
        int required = baseIndex + 8;
        short[] states = this.animationStates;
        if (this.animationStates == null) {
            states = new short[0];
        }
        // Grows the shared state array only when needed, keeping the other actors' entries.
        if (required > states.length) {
            short[] temp = new short[required];
            System.arraycopy(states, 0, temp, 0, states.length);
            states = temp;
        }
        this.animationStates = states;
        this.animationStates[baseIndex] = (short) objectIndex;
        this.animationStates[baseIndex + 1] = (short) sequenceIndex;
        this.animationStates[baseIndex + 2] = 0;
        // Takes bits 10 to 15 as a signed value: 2 plays the sequence twice, a negative count
        // never reaches zero in advance and so loops forever, and 0 means the sequence is already
        // finished.
        this.animationStates[baseIndex + 3] = (short) (((int) (this.indexTable[objectIndex][sequenceIndex] << 16)) >> 26);
        this.animationStates[baseIndex + 4] = 0;
        this.animationStates[baseIndex + 5] = 0;
        this.animationStates[baseIndex + 6] = 0;
        this.animationStates[baseIndex + 7] = 0;
    }

    /**
     * Returns the current frame within the actor's sequence.
     */
    public final int getFrame(int actorId) {
        return this.animationStates[(actorId << 3) + 2];
    }

    /**
     * Jumps to frameIndex, sets the stored position to that frame's offset, clears the time spent
     * in the frame, and shows the frame at once; deltaX and deltaY take the jump in position.
     */
    public final void setFrame(int actorId, int frameIndex) {
        int baseIndex = actorId << 3;
        int objectIndex = this.animationStates[baseIndex];
        int indexPayload = this.indexTable[objectIndex][this.animationStates[baseIndex + 1]];
        int packedDelta = this.packedDeltas[objectIndex][(indexPayload >>> 16) + frameIndex];
        // The shift pairs sign-extend the X field at bits 12 to 21 and the Y field at bits 2 to
        // 11.
        int asX = (packedDelta << 10) >> 22;
        int asY = (packedDelta << 20) >> 22;
        this.animationStates[baseIndex + 2] = (short) frameIndex;
        this.animationStates[baseIndex + 4] = 0;
        this.deltaX = asX - this.animationStates[baseIndex + 5];
        this.deltaY = asY - this.animationStates[baseIndex + 6];
        this.animationStates[baseIndex + 5] = (short) asX;
        this.animationStates[baseIndex + 6] = (short) asY;
        this.animationStates[baseIndex + 7] = (short) frameIndex;
    }

    /**
     * Time elapsed in the sequence: the durations of all earlier frames plus the time spent in the
     * current frame. For durations 3, 5, 2 on frame 2 with 1 unit spent, this gives 3 + 5 + 1 = 9.
     */
    public final int getAnimTime(int actorId) {
        int baseIndex = actorId << 3;
        int totalWeight = this.animationStates[baseIndex + 4];
        if (getFrameCount(actorId) > 0) {
            int objectIndex = this.animationStates[baseIndex];
            int sequenceStart = this.indexTable[objectIndex][this.animationStates[baseIndex + 1]] >>> 16;
            int frameCount = this.animationStates[baseIndex + 2];
            for (int frame = frameCount - 1; frame >= 0; frame--) {
                totalWeight += this.weights[objectIndex][this.indices[objectIndex][sequenceStart + frame] & 63];
            }
        }
        return totalWeight;
    }

    /**
     * Moves the actor's clock forward by delta time units, stepping through frames and loops. It
     * stores the new frame, leftover time, position and shown frame, and sets deltaX and deltaY to
     * the motion since the last call. Returns false once the loops run out.
     */
    public final boolean advanceAnimation(int actorId, int delta) {
        int baseIndex = actorId << 3;
        int loopsRemaining = this.animationStates[baseIndex + 3];
        // A finished sequence reports no motion and leaves its state as it is.
        if (loopsRemaining == 0) {
            this.deltaX = 0;
            this.deltaY = 0;
            return false;
        }
        int objectIndex = this.animationStates[baseIndex];
        int frameIndex = this.animationStates[baseIndex + 2];
        // The leftover time is read without sign so that it adds onto delta.
        int remainingDelta = delta + (this.animationStates[baseIndex + 4] & 65535);
        int prevX = this.animationStates[baseIndex + 5];
        int prevY = this.animationStates[baseIndex + 6];
        int indexEntry = this.indexTable[objectIndex][this.animationStates[baseIndex + 1]];
        int sequenceStart = indexEntry >>> 16;
        int frameCount = indexEntry & 1023;
        int bestFrame = frameIndex;
        // The shown frame is the highest-priority frame passed in this call. If the current frame
        // has already been shown it starts at 0, so any later frame can replace it.
        int bestPriority = frameIndex == this.animationStates[baseIndex + 7] ? 0
                : (this.indices[objectIndex][sequenceStart + frameIndex] >> 6) & 3;
        int duration;
        // Consumes whole frame durations. With durations of 2 and priorities 0, 3, 0, a delta of 5
        // from frame 0 stops on frame 1 with 3 left over, which the next call uses.
        while (remainingDelta >= (duration = this.weights[objectIndex][this.indices[objectIndex][sequenceStart + frameIndex] & 63])) {
            remainingDelta -= duration;
            frameIndex++;
            // When the sequence wraps, a positive count is decremented. The last loop stays on its
            // final frame with the leftover set to that full duration, so the position stays at
            // the end.
            if (frameIndex == frameCount) {
                if (loopsRemaining > 0 && --loopsRemaining == 0) {
                    remainingDelta = duration;
                    frameIndex--;
                    break;
                }
                frameIndex = 0;
                // On wrapping, the previous position is moved back by the final frame's offset, so
                // motion continues smoothly across the loop instead of jumping back.
                int loopDelta = this.packedDeltas[objectIndex][sequenceStart + frameCount - 1];
                prevX -= (loopDelta << 10) >> 22;
                prevY -= (loopDelta << 20) >> 22;
            }
            // A lower priority is passed over without being shown; priority 3 is shown and stops
            // the stepping, so such frames are never skipped.
            int priority = (this.indices[objectIndex][sequenceStart + frameIndex] >> 6) & 3;
            if (priority < bestPriority) {
                continue;
            }
            bestPriority = priority;
            bestFrame = frameIndex;
            if (priority == 3) {
                // The blend below is timed by this frame's own duration.
                duration = this.weights[objectIndex][this.indices[objectIndex][sequenceStart + frameIndex] & 63];
                break;
            }
        }
        int packedDelta = this.packedDeltas[objectIndex][sequenceStart + frameIndex];
        int currentX = (packedDelta << 10) >> 22;
        int currentY = (packedDelta << 20) >> 22;
        // A frame whose low two bits are set moves toward the next frame's offset in proportion to
        // the time spent in it, except on the last frame of the final loop.
        if ((packedDelta & 3) > 0 && loopsRemaining != 0) {
            if ((frameIndex + 1 != frameCount) || loopsRemaining != 1) {
                int baseX = 0;
                int baseY = 0;
                int nextFrame = frameIndex + 1;
                // From the last frame the target is this frame's offset plus frame 0's offset,
                // continuing the motion into the next loop.
                if (frameIndex + 1 == frameCount) {
                    int hold = this.packedDeltas[objectIndex][sequenceStart + frameIndex];
                    baseX = (hold << 10) >> 22;
                    baseY = (hold << 20) >> 22;
                    nextFrame = 0;
                }
                int next = this.packedDeltas[objectIndex][sequenceStart + nextFrame];
                int nextX = baseX + ((next << 10) >> 22);
                int nextYAdjusted = baseY + ((next << 20) >> 22);
                // 12-bit fixed point: X 10 toward 20 with 1 of 4 units spent gives progress 1024
                // and (10 × 1024) >> 12 = 2, so X becomes 12. Time past the frame's end (after a
                // priority 3 stop) rests at the next offset, never beyond it.
                int progress = (Math.min(remainingDelta, duration) << 12) / duration;
                currentX += ((nextX - currentX) * progress) >> 12;
                currentY += ((nextYAdjusted - currentY) * progress) >> 12;
            }
        }
        // The motion since the last call, read through getDeltaX and getDeltaY.
        this.deltaX = currentX - prevX;
        this.deltaY = currentY - prevY;
        this.animationStates[baseIndex + 2] = (short) frameIndex;
        this.animationStates[baseIndex + 3] = (short) loopsRemaining;
        this.animationStates[baseIndex + 4] = (short) remainingDelta;
        this.animationStates[baseIndex + 5] = (short) currentX;
        this.animationStates[baseIndex + 6] = (short) currentY;
        this.animationStates[baseIndex + 7] = (short) bestFrame;
        return loopsRemaining != 0;
    }

    /**
     * Writes into bounds the box x, y, width and height around actor 0's shown group, moved by
     * baseX and baseY. It returns without writing if the actor's sequence has no frames.
     */
    public final void getFrameBox(TileSprite[] tiles, int baseX, int baseY, int[] bounds) {
        if (getFrameCount(0) <= 0) {
            return;
        }
        int frameIndex = selectGroup(0);
        // selectGroup has just set currentGroup; the low 8 bits give the group's part count.
        int indexEntry = this.sequenceRanges[this.currentGroup][frameIndex];
        int sequenceStart = indexEntry >>> 16;
        int[] points = this.pointIndices[this.currentGroup];
        int end = sequenceStart + (indexEntry & 255);
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        while (sequenceStart < end) {
            int packed = points[sequenceStart++];
            int flips = packed & 3;
            // A part's box starts at the tile's own offset plus the part's offset, and is then
            // flipped by selectX and selectY.
            TileSprite tile = tiles[packed >>> 22];
            int left = tile.offsetX + ((packed << 10) >> 22);
            int top = tile.offsetY + ((packed << 20) >> 22);
            int x0 = selectX(left, top, tile.width, tile.height, flips);
            int y0 = selectY(left, top, tile.width, tile.height, flips);
            // Bit 4 of the flips would swap width and height as the axes swap.
            int x1 = x0 + ((flips & 4) == 0 ? tile.width : tile.height);
            int y1 = y0 + ((flips & 4) == 0 ? tile.height : tile.width);
            minX = Math.min(minX, x0);
            minY = Math.min(minY, y0);
            maxX = Math.max(maxX, x1);
            maxY = Math.max(maxY, y1);
        }
        // Width and height come from the extremes before the base position is added.
        bounds[0] = minX;
        bounds[1] = minY;
        bounds[2] = maxX - minX;
        bounds[3] = maxY - minY;
        bounds[0] += baseX;
        bounds[1] += baseY;
    }

    /**
     * Draws the actor's shown group at x and y; transform is combined with each part's own flips.
     * It does nothing when the sequence has no frames.
     */
    public final void drawAnimation(Graphics g, TileSprite[] tiles, int actorId, int x, int y, int transform) {
        if (getFrameCount(actorId) == 0) {
            return;
        }
        drawParts(g, tiles, selectGroup(actorId), x, y, transform);
    }

    /**
     * Draws group frameId of the loaded object 17408 without any actor state; that object must be
     * loaded, or the lookup with index −1 throws.
     */
    public final void drawFrame(Graphics g, TileSprite[] tiles, int frameId, int x, int y) {
        int objectIndex = -1;
        for (int i = 0; i < this.objectFlags.length; i++) {
            if (17408 == (this.objectFlags[i] & 32767)) {
                objectIndex = i;
                break;
            }
        }
        this.currentGroup = objectIndex;
        drawParts(g, tiles, frameId, x, y, 0);
    }

    /**
     * Draws each part of group index of currentGroup, so callers must set currentGroup first.
     */
    private void drawParts(Graphics g, TileSprite[] tiles, int index, int x, int y, int transform) {
        int range = this.sequenceRanges[this.currentGroup][index];
        int sequenceStart = range >>> 16;
        int[] points = this.pointIndices[this.currentGroup];
        int end = sequenceStart + (range & 255);
        while (sequenceStart < end) {
            int part = points[sequenceStart++];
            int deltaX = (part << 10) >> 22;
            int deltaY = (part << 20) >> 22;
            TileSprite tile = tiles[part >>> 22];
            // The tile objects are shared, so each part's offset is added only for the one draw
            // and removed straight after.
            tile.offsetX += deltaX;
            tile.offsetY += deltaY;
            // XOR merges the part's flip bits with the caller's transform, so flipping twice
            // cancels out.
            tile.renderAt(g, x, y, (part & 3) ^ transform);
            tile.offsetX -= deltaX;
            tile.offsetY -= deltaY;
        }
    }

    /**
     * Writes five shorts per point of the actor's shown group (X, Y, the 10-bit value and the two
     * tag halves) and returns the number of points written.
     */
    public final int getCollisionBox(short[] outValues, int actorId) {
        int count = 0;
        if (getFrameCount(actorId) > 0) {
            int frameIndex = selectGroup(actorId);
            int index = this.firstIndex[this.currentGroup][frameIndex];
            int end = index + ((this.sequenceRanges[this.currentGroup][frameIndex] >> 8) & 255);
            int outIndex = 0;
            // Stops early when fewer than five slots remain, so a short array gets only whole
            // points.
            while (index < end && outIndex + 4 < outValues.length) {
                int rawX = this.vertexRaw[this.currentGroup][index];
                int x = rawX >> 21;
                int y = (rawX << 11) >> 21;
                int rawA = rawX & 1023;
                int rawB = this.vertexTags[this.currentGroup][index++];
                int a = rawB >> 6;
                int b = rawB & 63;
                count++;
                outValues[outIndex++] = (short) x;
                outValues[outIndex++] = (short) y;
                outValues[outIndex++] = (short) rawA;
                outValues[outIndex++] = (short) a;
                outValues[outIndex++] = (short) b;
            }
        }
        return count;
    }

    /**
     * Sets currentGroup to the actor's object slot, which drawParts, getCollisionBox and getFrameBox read
     * next, and returns the group id from the top bits of the shown frame's entry.
     */
    private int selectGroup(int actorId) {
        int baseIndex = actorId << 3;
        this.currentGroup = this.animationStates[baseIndex];
        int sequenceIndex = this.animationStates[baseIndex + 1];
        int sequenceStart = this.indexTable[this.currentGroup][sequenceIndex] >>> 16;
        int frameIndex = sequenceStart + this.animationStates[baseIndex + 7];
        // Uses the shown frame (state index 7), not the current one; during a catch-up, advance
        // may show an earlier frame of higher priority.
        return this.packedDeltas[this.currentGroup][frameIndex] >>> 22;
    }

    /**
     * Returns the frame count of the actor's current sequence; callers treat 0 as nothing to draw
     * or sum.
     */
    private int getFrameCount(int actorId) {
        int baseIndex = actorId << 3;
        int objectGroup = this.animationStates[baseIndex];
        int sequenceIndex = this.animationStates[baseIndex + 1];
        return this.indexTable[objectGroup][sequenceIndex] & 1023;
    }

    /**
     * With transform 0 these return deltaX and deltaY unchanged.
     */
    public final int getDeltaX() {
        return selectX(this.deltaX, this.deltaY, 0, 0, 0);
    }

    public final int getDeltaY() {
        return selectY(this.deltaX, this.deltaY, 0, 0, 0);
    }

    /**
     * Maps a box's origin through the flip bits: 2 mirrors X to −(x + w), 1 mirrors Y to −(y + h),
     * and 4 swaps the axes first.
     */
    private static int selectX(int x1, int y1, int w, int h, int transform) {
        int x2;
        if ((transform & 4) != 0) {
            if ((transform & 1) == 0) {
                x2 = y1;
            } else {
                x2 = -(y1 + h);
            }
        } else {
            x2 = (transform & 2) == 0 ? x1 : -(x1 + w);
        }
        return x2;
    }

    /**
     * Y counterpart of selectX with the same bit meanings.
     */
    private static int selectY(int x1, int y1, int w, int h, int transform) {
        int y2;
        if ((transform & 4) != 0) {
            y2 = (transform & 2) == 0 ? x1 : -(x1 + w);
        } else {
            y2 = (transform & 1) == 0 ? y1 : -(y1 + h);
        }
        return y2;
    }

    /**
     * Called on the game thread: the array of collected events becomes the one the game reads, and
     * the other array becomes the new collection buffer.
     */
    public final void swapKeyStates() {
        synchronized (frameLock) {
            byte[] tmp = this.keyStates;
            this.keyStates = this.prevKeyStates;
            this.prevKeyStates = tmp;
            for (int i = 0; i < 64; i++) {
                // The new buffer keeps only the held bit, so a key still down is not counted again
                // by setKey until it is released.
                this.prevKeyStates[i] = (byte) (this.keyStates[i] & 64);
                // Any press makes the key count as held for this frame, even if it was released
                // again, so a quick tap is never lost. A press followed by a release gives 0x81,
                // and the game sees 0xC1.
                if ((this.keyStates[i] & 63) != 0) {
                    this.keyStates[i] = (byte) (this.keyStates[i] | 64);
                }
            }
        }
    }

    /**
     * Drops every key from the game's view. Keys that were held leave only a release mark (−128)
     * in the collection buffer, so the next swap shows them as released.
     */
    public final void clearKeyStates() {
        synchronized (frameLock) {
            for (int i = 1; i < 64; i++) {
                if ((this.keyStates[i] & 64) != 0) {
                    this.prevKeyStates[i] = -128;
                } else {
                    this.prevKeyStates[i] = 0;
                }
                this.keyStates[i] = 0;
            }
        }
    }

    /**
     * Reads only the game's array, so new presses count from the next swap onward; codes outside 1
     * to 63 return false.
     */
    public final boolean isKeyPressed(byte keyCode) {
        int index = -1;
        if (keyCode != 0 && keyCode < 64 && keyCode >= 0) {
            index = keyCode < 0 ? 63 - keyCode : keyCode;
        }
        byte state = 0;
        if (index >= 0) {
            state = this.keyStates[index];
        }
        return (state & 64) != 0;
    }

    protected void keyPressed(int keyCode) {
        setKey(keyCode, true);
        super.keyPressed(keyCode);
    }

    protected void keyReleased(int keyCode) {
        setKey(keyCode, false);
        super.keyReleased(keyCode);
    }

    protected void keyRepeated(int keyCode) {
        super.keyRepeated(keyCode);
    }

    /**
     * Runs on the event thread and only touches the collection buffer; key code 0 is ignored.
     */
    private void setKey(int keyCode, boolean isDown) {
        if (keyCode == 0) {
            return;
        }
        synchronized (frameLock) {
            for (int i = 1; i < 64; i++) {
                // Repeated presses while the key is held are ignored; a release is always handled.
                if (keyCodes[i] == keyCode && (!isDown || (this.prevKeyStates[i] & 64) == 0)) {
                    byte count = (byte) (this.prevKeyStates[i] & 63);
                    if (isDown) {
                        if (count < 63) {
                            count++;
                        }
                        // The press count stops at 63, and the held bit is set.
                        this.prevKeyStates[i] = (byte) (count | 64);
                    } else if ((this.prevKeyStates[i] & 64) != 0) {
                        // The release mark replaces the held bit and keeps the press count; a
                        // release for a key that was not held does nothing.
                        this.prevKeyStates[i] = (byte) ((count | -128));
                    }
                }
            }
        }
    }

    /**
     * With the constructor's fallback of 100, this makes the frame delay range 30 to 100.
     */
    public final void resetDelay() {
        this.targetDelay = 30;
        updateBounds();
    }

    public final int getDelay() {
        return this.currentDelay;
    }

    /**
     * The lower bound is the smaller of target and fallback but at least 0, and the upper bound is
     * the larger but at least 1.
     */
    private void updateBounds() {
        this.minDelay = Math.min(this.targetDelay, this.fallbackDelay);
        this.minDelay = Math.max(this.minDelay, 0);
        this.maxDelay = Math.max(this.targetDelay, this.fallbackDelay);
        this.maxDelay = Math.max(this.maxDelay, 1);
    }

    /**
     * Renders only when run has asked for a frame; a paint while hidden or without Graphics marks
     * the screen dirty so the next frame redraws everything.
     */
    public final void paint(Graphics g) {
        if (!isShown() || g == null) {
            this.dirty = true;
            return;
        }
        // Paints requested by the system outside the handshake are skipped.
        if (!this.painting) {
            return;
        }
        // At exactly 176 × 204 the game area fills the screen and no bars or translation are
        // needed.
        boolean fitsScreen = (176 == screenWidth && 204 == screenHeight);
        if (!fitsScreen) {
            if (this.needsRepaint) {
                // The bar sizes round up: a height of 200 gives bars of (204 − 200 + 1) >>> 1 = 2
                // pixels; −16777216 has zero in its low 24 bits, which setColor draws as black.
                int barHeight = (204 - screenHeight + 1) >>> 1;
                g.setColor(-16777216);
                if (barHeight > 0) {
                    if (this.offsetY > 0) {
                        g.fillRect(0, 0, 176, this.offsetY);
                    }
                    g.fillRect(0, 204 - barHeight, 176, barHeight);
                }
                int barWidth = (176 - screenWidth + 1) >>> 1;
                if (barWidth > 0) {
                    if (this.offsetX > 0) {
                        g.fillRect(0, this.offsetY, this.offsetX, this.screenHeight);
                    }
                    g.fillRect(176 - barWidth, this.offsetY, barWidth, this.screenHeight);
                }
            }
            // Moves the origin so renderFrame always draws from 0, 0 inside the centred area.
            g.translate(this.offsetX, this.offsetY);
        }
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        renderFrame(g);
        this.painting = false;
        // While a hide or show is pending, the frame just rendered is covered by a full-screen
        // white fill, since −1 has all 24 colour bits set.
        if (this.pauseState == 1 || this.pauseState == 2) {
            g.setColor(-1);
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, 0, 176, 204);
            g.fillRect(0, 0, 176, 204);
        }
    }

    /**
     * The next frame draws the border bars again.
     */
    protected void sizeChanged(int w, int h) {
        this.dirty = true;
    }

    /**
     * 3 shuts down once: the state becomes 4, the thread reference is cleared, resources are
     * released, and a configuration table is passed to a manager object shown at the end. 0, 1 and
     * 2 force a full redraw, a timing reset and cleared keys; other values do nothing here.
     */
    public void handleEvent(int state) {
        if (state == 3) {
            if (this.state == 4) {
                return;
            }
            this.state = 4;
            // Clearing the thread reference makes the pause loop in run stop and handleVisibility
            // skip its lock.
            thread = null;
            ResourceLoader.release();
            configHashTable = new Hashtable();
            configHashTable.put("showAt", "both");
            configHashTable.put("appId_end", "YOUR_APP_ID");
            configHashTable.put("categoryId", "20");
            configHashTable.put("viewMandatory_end", "true");
            new VservManager(this.midlet, configHashTable).showAtEnd();
            return;
        }
        // Each start, pause or resume makes stale input and frame timing irrelevant.
        if (state == 0 || state == 1 || state == 2) {
            this.dirty = true;
            this.resetTiming = true;
            clearKeyStates();
        }
    }

    /**
     * 1 records a hide for run to process.
     */
    public final void hideNotify() {
        handleVisibility(1);
    }

    /**
     * Setting visible also lets a waiting run start its first frame.
     */
    public final void showNotify() {
        handleVisibility(2);
        visible = true;
    }

    /**
     * Hide and show are only recorded, as pauseState and time, once the loop is running (state 3)
     * and are ignored before that; 3 shuts down, and other values go straight to handleEvent.
     */
    public final void handleVisibility(int state) {
        if (this.state == 4) {
            return;
        }
        if (state == 3) {
            handleEvent(state);
            return;
        }
        if (state == 1 || state == 2) {
            // Synchronised on the thread object so that run's read-and-reset of pauseState cannot
            // lose a change.
            if (this.state == 3) {
                if (thread == null) {
                    this.pauseState = state;
                    this.pauseTime = System.currentTimeMillis();
                    return;
                }
                synchronized (thread) {
                    this.pauseState = state;
                    this.pauseTime = System.currentTimeMillis();
                }
            }
            return;
        }
        handleEvent(state);
    }

    /**
     * Waits until the canvas is first shown, then runs frames until the state becomes 4.
     */
    public final void run() {
        while (!visible) {
            sleep(50);
        }
        // From here, hide and show events are recorded for the loop.
        this.state = 3;
        handleEvent(0);
        while (this.state != 4) {
            // A hide sends event 1 once, since lastMode blocks repeats, and clears the flag. A
            // later show waits until the canvas is really shown before sending events 2 and 5.
            while (this.pauseState != -1) {
                if (this.lastMode != 1) {
                    handleEvent(1);
                    this.lastMode = 1;
                }
                // A null thread means shutdown has begun, so pause handling stops.
                Thread lockObj = thread;
                if (lockObj == null) {
                    break;
                }
                synchronized (lockObj) {
                    if (this.pauseState == 1) {
                        this.pauseState = -1;
                    }
                }
                // Resumes only once the display reports the canvas as shown.
                while (this.pauseState == 2 && !isShown()) {
                    sleep(50);
                }
                while (this.pauseState == 2 && isShown()) {
                    synchronized (lockObj) {
                        if (this.pauseState != 2) {
                            continue;
                        }
                        this.pauseState = -1;
                    }
                    handleEvent(2);
                    this.lastMode = 2;
                    handleEvent(5);
                }
            }
            // While hidden, no update runs and timing restarts on return, so the time spent hidden
            // is not fed to update as one huge step.
            if (!isShown()) {
                sleep(100);
                this.resetTiming = true;
                Thread.yield();
                continue;
            }
            long nowMs = System.currentTimeMillis();
            // After a reset the first frame uses minDelay and the lag is cleared.
            if (this.resetTiming) {
                this.resetTiming = false;
                this.currentDelay = this.minDelay;
                this.lagAccumulator = 0;
            } else {
                // delta is never below minDelay, so diff is never negative: with minDelay 30 and
                // 10 ms elapsed, diff is 20.
                int elapsed = (int) (nowMs - this.lastFrameTime);
                int delta = Math.max(elapsed, this.minDelay);
                if (elapsed < 0) {
                    elapsed = 0;
                }
                int diff = delta - elapsed;
                if (diff > 250) {
                    diff = 250;
                } else if (diff < -250) {
                    diff = -250;
                }
                this.lagAccumulator += diff;
                if (this.lagAccumulator > 500) {
                    this.lagAccumulator = 500;
                } else if (this.lagAccumulator < -500) {
                    this.lagAccumulator = -500;
                }
                // Lag above 40 is slept off in part: at 60 lag and 10 ms elapsed it sleeps (60 +
                // 10) / 8 = 8 ms, then subtracts the whole time since the last frame.
                if (this.lagAccumulator > 40) {
                    this.lagAccumulator += elapsed;
                    sleep(this.lagAccumulator / 8);
                    nowMs = System.currentTimeMillis();
                    int slept = Math.max((int) (nowMs - this.lastFrameTime), 0);
                    this.lagAccumulator -= slept;
                }
                // The step for update is capped: a 150 ms stall with a maximum of 100 gives 100.
                if (delta > this.maxDelay) {
                    this.currentDelay = this.maxDelay;
                } else {
                    this.currentDelay = delta;
                }
            }
            this.lastFrameTime = nowMs;
            // The unlocked flag check skips the lock on most frames; it is checked again under the
            // lock.
            if (this.hasPendingTasks) {
                synchronized (getLock()) {
                    if (this.hasPendingTasks && this.pendingTasks != null) {
                        // Tasks run while the lock is held; a task that posts another one from
                        // this thread enters the same lock again, and the new task runs in this
                        // same pass.
                        while (!this.pendingTasks.isEmpty()) {
                            Runnable task = (Runnable) this.pendingTasks.elementAt(0);
                            this.pendingTasks.removeElementAt(0);
                            task.run();
                        }
                        this.hasPendingTasks = false;
                    }
                }
            }
            // Game logic runs before the frame is painted, and a shutdown during update ends the
            // loop without painting.
            update();
            if (this.state == 4) {
                break;
            }
            sleep(20);
            if (this.state == 4) {
                break;
            }
            // Paint handshake: set painting, ask for a repaint, and retry until paint clears the
            // flag, giving up after 250 ms or when hidden.
            if (isShown()) {
                this.needsRepaint = this.dirty;
                this.dirty = false;
                // needsRepaint takes this frame's dirty flag, so bars are drawn only when
                // something caused a full redraw.
                this.painting = true;
                long paintBudget = System.currentTimeMillis();
                while (true) {
                    repaint();
                    serviceRepaints();
                    if (!this.painting) {
                        break;
                    }
                    long waited = System.currentTimeMillis() - paintBudget;
                    // A frame that times out is marked dirty, so the next paint draws everything.
                    if ((int) waited > 250 || !isShown()) {
                        this.dirty = true;
                        break;
                    }
                    Thread.yield();
                    if (!this.painting) {
                        break;
                    }
                    sleep(20);
                    if (!this.painting) {
                        break;
                    }
                }
                // Cleared in every case, so a late system paint cannot render a stale frame.
                this.painting = false;
            }
            Thread.yield();
        }
        // Clears the static instance, so postTask cannot reach a finished canvas.
        if (this.state == 4) {
            instance = null;
        }
    }

    /**
     * Sets up timing and the screen, registers itself as instance and starts the game thread; the
     * thread does nothing until showNotify sets visible.
     */
    public BaseCanvas(MIDlet midlet) {
        this.currentDelay = 10;
        this.minDelay = 10;
        this.maxDelay = 100;
        this.targetDelay = this.minDelay;
        this.fallbackDelay = this.maxDelay;
        this.pauseState = -1;
        this.lastMode = 2;
        setFullScreenMode(true);
        instance = this;
        this.midlet = midlet;
        this.state = 0;
        visible = false;
        // The thread starts before the rest of the fields are set; it only waits on visible until
        // the first show.
        thread = new Thread(this);
        thread.start();
        updateBounds();
        this.dirty = true;
        this.screenWidth = 176;
        this.screenHeight = 204;
        // Centres the 176 × 204 area: each offset is half the spare space, and a negative odd
        // difference is moved toward zero first, so −3 becomes −2 and then −1.
        this.offsetX = (176 - this.screenWidth);
        this.offsetY = (204 - this.screenHeight);
        if (this.offsetX < 0) {
            this.offsetX++;
        }
        if (this.offsetY < 0) {
            this.offsetY++;
        }
        this.offsetX >>= 1;
        this.offsetY >>= 1;
    }
}
