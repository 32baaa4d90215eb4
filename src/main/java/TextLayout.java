import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Lays a string out in rows that fit a width with a {@link GlyphFont}, breaking between words and
 * at line feeds, and draws the rows centred under each other.
 */
public final class TextLayout {

    private GlyphFont font;
    private final Vector rows = new Vector();
    private int width;

    public final void setContent(GlyphFont font, String text, int maxWidth) {
        this.font = font;
        rows.removeAllElements();
        width = 0;
        StringBuffer row = new StringBuffer();
        String[] lines = StringTable.split(text == null ? "" : text, "\n");
        for (int i = 0; i < lines.length; i++) {
            String[] words = StringTable.split(lines[i], " ");
            row.setLength(0);
            for (int j = 0; j < words.length; j++) {
                int start = row.length();
                if (start > 0) {
                    row.append(' ');
                }
                row.append(words[j]);
                // A word that does not fit starts the next row, unless it is alone in its row.
                if (start > 0 && font.measureWidth(row.toString()) > maxWidth) {
                    row.setLength(start);
                    addRow(row.toString());
                    row.setLength(0);
                    row.append(words[j]);
                }
            }
            addRow(row.toString());
        }
    }

    private void addRow(String row) {
        rows.addElement(row);
        width = Math.max(width, font.measureWidth(row));
    }

    /** Draws the rows from (x, y), each centred in the width of the widest row. */
    public final void render(Graphics g, int x, int y) {
        for (int i = 0; i < rows.size(); i++) {
            font.drawString(g, (String) rows.elementAt(i), x + width / 2, y + i * getRowHeight(),
                    Graphics.TOP | Graphics.HCENTER);
        }
    }

    /** Width of the widest row. */
    public final int getWidth() {
        return width;
    }

    public final int getRowCount() {
        return rows.size();
    }

    public final int getRowHeight() {
        return font.getLineHeight();
    }

    /** The scroll step: one row. */
    public final int getStep() {
        return getRowHeight();
    }
}
