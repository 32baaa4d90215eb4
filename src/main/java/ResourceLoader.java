import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * Static front of the one {@link ResourceReader} that reads the resource pack /RP<block>.rp.
 * A resource id is (block << 10) | index.
 */
public final class ResourceLoader {

    /** The reader every resource goes through. */
    static final ResourceReader reader = new ResourceReader();

    private ResourceLoader() {}

    public static Image loadImage(int id) {
        return reader.getImage(id, null);
    }

    /**
     * Tiles: the id of their picture as a short, then ten shorts per tile in
     * {@link TileSprite#setFromArray} order. A resource with no tiles, such as a font without
     * glyphs, gives null.
     */
    public static TileSprite[] loadTiles(int id) {
        DataInputStream in = open(id);
        try {
            int imageId = in.readUnsignedShort();
            TileSprite[] tiles = new TileSprite[(in.available()) / 20];
            if (tiles.length == 0) {
                return null;
            }
            short[] raw = new short[10];
            for (int i = 0; i < tiles.length; i++) {
                for (int j = 0; j < 10; j++) {
                    raw[j] = in.readShort();
                }
                tiles[i] = new TileSprite();
                tiles[i].setFromArray(raw);
            }
            TileSprite.setImages(tiles, imageId);
            return tiles;
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    public static byte[] loadData(int id) {
        return reader.getBytes(id);
    }

    public static DataInputStream open(int id) {
        return reader.getStream(id);
    }

    /** Length of the string table, resource 3072. */
    public static int getLength() {
        return reader.getCount();
    }

    public static void reset() {
        reader.reset();
    }

    /** Drops the loaded block and collects it. */
    public static void freeCache() {
        reader.reset();
        releaseMemory();
    }

    public static void release() {
        freeCache();
    }

    public static void releaseMemory() {
        System.gc();
    }

    static Image createImage(byte[] data, int offset, int length) {
        return Image.createImage(data, offset, length);
    }

    static DataInputStream streamOf(byte[] data, int offset, int length) {
        return new DataInputStream(new ByteArrayInputStream(data, offset, length));
    }
}
