/*
 * Loads packed lookup tables from one resource and draws groups of TileSprite parts. load reads
 * them in a fixed order (sequences, frames, groups, per-group positions and chars, durations)
 * through a static reader that is cleared at the end. Numbers are stored as short codes:
 * readUnsigned takes one byte, or when that byte is 255 a following 16-bit char; readSigned takes
 * one signed byte, or when that byte is -128 a following short. Several values are packed into
 * each int with shifts. A failure during load is swallowed, so the renderer returned can be partly
 * filled.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class SpriteRenderer {

    private TileSprite[] sprites;
    public int[] sequences;
    public byte[] frameIndices;
    public int[] frameWords;
    private char[] charTable;
    private int[] groupCounts;
    private int[] groupStarts;
    private int[] positions;
    private char[] chars;
    char[] durations;

    private static DataInputStream reader;


    SpriteRenderer() {
    }

    public final void paint(Graphics g, int gfxIndex, int ax, int ay, int flags) {
        // The top 16 bits of groupCounts give the first groupStarts entry; the low 8 bits give the
        // number of parts.
        for (int i = groupCounts[gfxIndex] >>> 16, n = i + (groupCounts[gfxIndex] & 0xFF); i < n; ++i) {
            // Each groupStarts entry packs the sprite index in bits 22-31, signed dx in bits
            // 12-21, signed dy in bits 2-11 and flags in bits 0-1.
            int dx = groupStarts[i] << 10 >> 22;
            int dy = groupStarts[i] << 20 >> 22;
            TileSprite sprite = sprites[groupStarts[i] >>> 22];
            sprite.offsetX += dx;
            sprite.offsetY += dy;
            // The part's own two flag bits are XORed with the caller's flags.
            sprite.renderAt(g, ax, ay, groupStarts[i] & 3 ^ flags);
            sprite.offsetX -= dx;
            // Undoing the shift leaves the shared sprite as it was for the next part or caller.
            sprite.offsetY -= dy;
        }
    }

    public final void setSprites(TileSprite[] sprites) {
        this.sprites = sprites;
    }

    static SpriteRenderer load() {
        System.gc();

        final SpriteRenderer result = new SpriteRenderer();

        try {
            reader = ResourceLoader.open(17409);
            // The first byte is read and discarded.
            reader.read();

            char sequenceCount = reader.readChar();
            result.sequences = new int[sequenceCount];
            // readIndices returns the total count, which sizes the frame arrays.
            int frameCount = readIndices(result.sequences);

            for (int i = 0; i < sequenceCount; i++) {
                // Six bits of a signed value go into bits 10-15.
                result.sequences[i] |= (0x3F & readSigned()) << 10;
            }

            result.frameIndices = new byte[frameCount];
            result.frameWords = new int[frameCount];

            for (int i = 0, x; i < frameCount; i++) {
                x = readUnsigned();
                result.frameIndices[i] = (byte) x;
                // The low byte goes to frameIndices; the rest is kept in frameWords before
                // readLowBits adds its three fields.
                result.frameWords[i] = x >> 8;
            }

            readLowBits(result.frameWords);
            final int groupCount = reader.readChar();// per-gfx info:

            result.charTable = new char[groupCount];
            result.groupCounts = new int[groupCount];
            int groupStartCount = readIndices(result.groupCounts);
            result.groupStarts = new int[groupStartCount];
            int c = 0;
            int bits = 0;

            // two bits per entry, four entries per byte
            for (int i = 0; i < groupStartCount; ++i) {
                // Example: byte 0b11100100 yields entries 3, 2, 1, 0 in that order.
                if (c == 0) {
                    bits = readUnsigned();
                    c = 8;
                }
                c -= 2;
                result.groupStarts[i] = 3 & bits >> c;
            }

            readLowBits(result.groupStarts);
            int totalChars = 0;

            for (int i = 0; i < groupCount; ++i) {
                int groupSize = readUnsigned();
                result.groupCounts[i] |= groupSize << 8;
                // charTable holds each group's first index into positions and chars: sizes 4 and 3
                // give starts 0 and 4 and a total of 7.
                result.charTable[i] = (char) totalChars;
                totalChars += groupSize;
            }

            result.positions = new int[totalChars];
            result.chars = new char[totalChars];

            for (int i = 0; i < totalChars; i++) {
                // Three passes fill each position: bits 21-31, then bits 10-20, then an unsigned
                // value ORed into the low bits.
                result.positions[i] = readSigned() << 21;
            }

            for (int i = 0; i < totalChars; i++) {
                result.positions[i] |= readSigned() << 21 >>> 11;
            }

            for (int i = 0; i < totalChars; result.positions[i++] |= readUnsigned())
                ;

            for (int i = 0; i < totalChars; i++) {
                // Each char takes a first value shifted left 6, then a second ORed in below.
                result.chars[i] = (char) (readUnsigned() << 6);
            }

            for (int i = 0; i < totalChars; result.chars[i++] |= readUnsigned())
                ;

            char durationCount = reader.readChar();

            result.durations = new char[durationCount];

            for (int i = 0; i < durationCount; i++) {
                result.durations[i] = (char) readUnsigned();
            }
        } catch (Exception ignore) {

        }

        reader = null;

        return result;
    }

    private static int readUnsigned() throws IOException {
        int c;
        // Example: byte 5 gives 5; byte 0xFF followed by 0x01 0x2C gives 300.
        return (c = reader.read()) == 255 ? reader.readChar() : c;
    }

    private static int readSigned() throws IOException {
        byte s;
        // Example: byte -3 gives -3; byte -128 is followed by a 16-bit signed value.
        return (s = reader.readByte()) == -128 ? reader.readShort() : s;
    }

    private static int readIndices(int[] indices) throws IOException {
        int cursor = 0;
        // Each entry becomes start << 16 | count: counts 3 and 2 give 0x00000003 and 0x00030002
        // and a return of 5.
        for (int i = 0; i < indices.length; indices[i++] = cursor << 16 | readUnsigned(), cursor += indices[i - 1] & 65535)
            ;

        return cursor;
    }

    private static void readLowBits(int[] indices) throws IOException {
        int n = indices.length;
        int i = 0;

        // Three passes fill bits 22-31, then a signed value in bits 12-21, then a signed value in
        // bits 2-11.
        for (i = 0; i < n; indices[i++] |= readUnsigned() << 22)
            ;

        for (i = 0; i < n; indices[i++] |= readSigned() << 22 >>> 10)
            ;

        for (i = 0; i < n; indices[i++] |= readSigned() << 22 >>> 20)
            ;

    }
}
