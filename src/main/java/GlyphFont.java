import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Packed-glyph bitmap font used for in-game text. Each font
 * carries an array of {@link TileSprite} glyphs sorted by character
 * code. Falls back to the system {@link Font} via
 * {@link Graphics#drawChars} when no glyph data is set.
 */
public final class GlyphFont {

    /** Shared scratch buffer for char[] conversion of strings. */
    public static char[] charBuffer;

    /**
     * Glyph records, sorted by character code for binary search. The
     * {@code flags} values of the leading entries hold font metrics:
     * [0] line height, [1] baseline, [2] advance for missing glyphs,
     * [3] 255 while offsets are still unprocessed, [6] non-zero for
     * advance-based width measuring. Null when the system font is used.
     */
    public TileSprite[] glyphs;

    /** Fallback J2ME font used when no glyph data is loaded. */
    public Font font;

    public GlyphFont() {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                Font.SIZE_MEDIUM);
    }

    /**
     * Build a font from an array of glyphs. When the glyph data is
     * still unprocessed, the packed values are converted into a
     * running sum stored in {@code cumulativeX}, which the glyph
     * lookup searches by.
     */
    public static GlyphFont create(TileSprite[] glyphs) {
        // A new GlyphFont is always returned; the glyph array is shared, not copied, so the
        // conversion below changes the caller's TileSprite records in place.
        GlyphFont gf = new GlyphFont();
        gf.glyphs = glyphs;
        // Clearing the marker to 0 before the loop means a second call on the same array skips the
        // conversion instead of summing the running values again.
        if (gf.glyphs != null && glyphs[3].flags == 255) {
            glyphs[3].flags = 0;
            short accX = 0;
            for (int i = 0; i < glyphs.length; i++) {
                TileSprite g = glyphs[i];
                // Each record adds offsetX * 256 plus the low byte of offsetY to the sum; for
                // example offsetX 1 and offsetY 2 add 258. The short sum wraps silently past
                // 32767.
                accX += (g.offsetX << 8) + (g.offsetY & 0xFF);
                // The old offsetX/offsetY values are replaced by record values [6] and [7], and
                // the running sum takes the place of [6].
                g.offsetX = g.cumulativeX;
                g.offsetY = g.cumulativeY;
                g.cumulativeX = accX;
            }

        }
        return gf;
    }

    /** Binary search for the glyph of {@code c}; null when absent. */
    public final TileSprite glyphFor(char c) {
        if (glyphs == null) {
            return null;
        }
        // This assumes the running sums rise with the array index; the search gives wrong misses
        // if they do not.
        int lo = 0;
        int hi = glyphs.length - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >> 1;
            // The cast to char reads the short sum as unsigned, so sums that wrapped past 32767
            // still compare as high character codes.
            char midVal = (char) glyphs[mid].cumulativeX;
            if (midVal < c) {
                lo = mid + 1;
            } else if (midVal > c) {
                hi = mid - 1;
            } else {
                return glyphs[mid];
            }
        }
        return null;
    }

    /** Line height in pixels. */
    public final int getLineHeight() {
        if (glyphs != null) {
            // The glyph path reads metric [0] whatever glyphs[0] holds, so the array must have at
            // least seven entries for the metric reads in this class.
            return glyphs[0].flags;
        }
        return font == null ? 0 : font.getHeight();
    }

    /** Measure the pixel width of {@code s}. */
    public final int measureWidth(String s) {
        return measureWidthRange(s, 0, s.length());
    }

    /** Measure the pixel width of {@code len} chars of {@code s} starting at {@code start}. */
    public final int measureWidthRange(String s, int start, int len) {
        copyToCharBuffer(s, start, len);
        // The measurement reads the shared buffer from index 0, so the range is first copied to
        // the front of charBuffer.
        return measureChars(charBuffer, 0, len);
    }

    public final int measureChars(char[] chars, int start, int count) {
        if (glyphs != null) {
            int width = 0;
            // The loop stops at count, not start + count, so a non-zero start measures count -
            // start characters.
            for (int i = start; i < count; i++) {
                TileSprite g = glyphFor(chars[i]);
                // A character with no glyph still moves the cursor by the missing-glyph advance in
                // metric [2].
                width += g != null ? g.advance : glyphs[2].flags;
            }
            return width;
        }
        if (count != 0 && font != null) {
            // The system-font path ignores start and always measures from index 0.
            return font.charsWidth(chars, 0, count);
        }
        return 0;
    }

    /**
     * Draw {@code text} with the given J2ME anchor point.
     */
    public final void drawString(Graphics g, String text,
            int x, int y, int anchor) {
        int len = text.length();
        copyToCharBuffer(text, 0, len);
        drawChars(g, charBuffer, 0, len, x, y, anchor);
    }

    public final void drawChars(Graphics g, char[] chars, int start, int count,
            int x, int y, int anchor) {
        int lineHeight = 0;
        // BASELINE lifts y by the baseline and BOTTOM by the full line height, so the text is drawn
        // from its top edge afterwards.
        if ((anchor & Graphics.BASELINE) != 0) {
            if (glyphs != null) {
                lineHeight = glyphs[1].flags;
            } else if (font != null) {
                lineHeight = font.getBaselinePosition();
            }
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            lineHeight = getLineHeight();
        }
        y -= lineHeight;

        // The shift below takes half the width for HCENTER (bit 1) and the whole width for RIGHT.
        if ((anchor & (Graphics.HCENTER | Graphics.RIGHT)) != 0) {
            int leftBearing = 0;
            TileSprite g0;
            // The left bearing comes from chars[0] even when start is not 0.
            if (glyphs != null && 0 < chars.length
                    && (g0 = glyphFor(chars[0])) != null) {
                leftBearing = g0.offsetX;
            }
            boolean fixedWidth = glyphs != null && glyphs[6].flags != 0;
            int width = fixedWidth ? measureChars(chars, 0, count) : 0;
            if (!fixedWidth) {
                if (glyphs != null) {
                    // Right edge of the last drawn glyph
                    int right = 0;
                    int adv = 0;
                    for (int i = 0; i < count; i++) {
                        TileSprite g2;
                        if ((g2 = glyphFor(chars[i])) != null) {
                            // Without the metric [6] flag, width is the right edge of the last
                            // visible glyph rather than the sum of advances, so trailing missing
                            // glyphs add nothing.
                            right = adv + (g2.offsetX + g2.width);
                            adv += g2.advance;
                        } else {
                            adv += glyphs[2].flags;
                        }
                    }
                    if (leftBearing < 0) {
                        // A negative bearing on the first glyph widens the text, so centring and
                        // right alignment include the overhang.
                        right -= leftBearing;
                    }
                    width = right;
                } else {
                    width = measureChars(chars, 0, count);
                }
            }
            x -= width >> (anchor & 1);
        }

        if (glyphs != null) {
            for (int i = start; i < count; i++) {
                TileSprite gi = glyphFor(chars[i]);
                int adv = 0;
                if (gi != null) {
                    gi.renderAt(g, x, y, 0);
                    adv = gi.advance;
                } else {
                    adv = glyphs[2].flags;
                }
                x += adv;
            }
        } else if (count != 0 && font != null) {
            // setFont is skipped when the font is already set.
            if (g.getFont() != font) {
                g.setFont(font);
            }
            // Glyph pictures carry their own colours; the system font is drawn in white, so that it
            // shows on the screens' filled backgrounds, and the caller's colour is kept.
            int colour = g.getColor();
            g.setColor(0xFFFFFF);
            // TOP|LEFT, because the vertical and horizontal alignment has already been applied to x
            // and y above.
            g.drawChars(chars, 0, count, x, y, Graphics.TOP | Graphics.LEFT);
            g.setColor(colour);
        }
    }

    static void ensureCharBuffer(int n) {
        // The buffer only grows and is shared by every font, so it is not safe to use from more
        // than one thread at once.
        if (charBuffer == null || charBuffer.length < n) {
            charBuffer = new char[n];
        }
    }

    public static void copyToCharBuffer(String s, int start, int len) {
        ensureCharBuffer(len);
        // The characters go to index 0 of the buffer whatever start is.
        s.getChars(start, start + len, charBuffer, 0);
    }
}
