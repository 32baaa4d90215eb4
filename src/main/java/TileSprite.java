import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A single sprite slice &mdash; a rectangular region of a source
 * {@link Image} that can be drawn with an optional transform flag
 * (flip / rotate) and an advance value used by the text-rendering
 * loops. Used as the per-glyph record in {@link GlyphFont}.
 */
public final class TileSprite extends Renderable {

    /** Draw offset from the caller's origin. */
    public short offsetX;
    public short offsetY;

    /** Width / height of the region to blit. Zero size means "skip". */
    public short width;
    public short height;

    /**
     * Record values [6] and [7]. {@link GlyphFont} replaces
     * {@code cumulativeX} with the running sum its glyph lookup
     * searches by.
     */
    public short cumulativeX;
    public short cumulativeY;

    /**
     * Horizontal advance the caller should add to its text cursor
     * after drawing this slice. Not used by {@link #renderAt}.
     */
    public short advance;

    /** Metric value; {@link GlyphFont} reads font metrics from it. */
    public short flags;

    // Source region inside {@link #image}, filled by {@link #setFromArray}.
    private short regionX;
    private short regionY;
    private Image image;

    TileSprite() {}

    /**
     * Draw this sprite at ({@code x}, {@code y}) with the
     * {@link Graphics#drawRegion} transform {@code flags}; the
     * offsets are mirrored or swapped to match the transform.
     */
    public final void renderAt(Graphics g, int x, int y, int flags) {
        // Bit 4 swaps the axes, so the Y offset becomes the X shift. Bits 2 and 1 mirror
        // horizontally and vertically, and a mirrored offset becomes -(offset + size) so the
        // flipped region keeps the same anchor.
        int destX = x + ((flags & 4) != 0
                ? ((flags & 1) == 0 ? offsetY : -(offsetY + height))
                : ((flags & 2) == 0 ? offsetX : -(offsetX + width)));
        int destY = y + ((flags & 4) != 0
                ? ((flags & 2) == 0 ? offsetX : -(offsetX + width))
                : ((flags & 1) == 0 ? offsetY : -(offsetY + height)));
        // A zero-size slice, such as a space glyph, still gives its advance to text loops but
        // draws nothing.
        if (width > 0 && height > 0) {
            g.drawRegion(image, regionX, regionY, width, height,
                    flags, destX, destY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Bind every sprite in {@code slices} to image resource
     * {@code resId}. The resource is fetched from
     * {@link ResourceLoader} and the same
     * {@link Image} reference is shared across the array.
     */
    static void setImages(TileSprite[] slices, int resId) {
        // The image is loaded once and shared by every slice in the array.
        Image img = ResourceLoader.loadImage(resId);
        for (int i = 0; i < slices.length; i++) {
            slices[i].image = img;
        }
    }

    /**
     * Copy ten shorts from {@code raw} into the sprite's fields:
     *
     * <pre>
     *   [0] offsetX       [1] offsetY
     *   [2] regionX       [3] regionY
     *   [4] width         [5] height
     *   [6] cumulativeX   [7] cumulativeY
     *   [8] advance       [9] flags
     * </pre>
     */
    final void setFromArray(short[] raw) {
        offsetX = raw[0];
        offsetY = raw[1];
        regionX = raw[2];
        regionY = raw[3];
        width = raw[4];
        height = raw[5];
        cumulativeX = raw[6];
        cumulativeY = raw[7];
        // The top bit is masked off, so advance is never negative.
        advance = (short) (raw[8] & 0x7FFF);
        flags = raw[9];
    }

}
