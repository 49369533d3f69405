import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A block of text wrapped to a width in GameCanvas2.defaultFont and shown a page of rows at a
 * time.
 */
public final class TextDialog {

    int x;
    int y;
    int width;
    int rows = 1;
    int page;
    String[] lines;

    /**
     * centred is false at every caller: lines start at x.
     */
    public TextDialog(String text, boolean centred, int x, int y, int width) {
        this.x = x;
        this.y = y;
        this.width = width;
        Vector wrapped = new Vector();
        int start = 0;
        // Greedy wrap: once text[start..i] would be wider than width, the line breaks before i. i
        // > start keeps at least one character per line, even if that character is wider than
        // width.
        for (int i = 0; i < text.length(); i++) {
            if (i > start && GameCanvas2.defaultFont.substringWidth(text, start, i + 1 - start) > width) {
                wrapped.addElement(text.substring(start, i));
                start = i;
            }
        }
        // The rest always becomes the last line, so empty text gives one empty line.
        wrapped.addElement(text.substring(start));
        lines = new String[wrapped.size()];
        wrapped.copyInto(lines);
    }

    final void setRows(int rows) {
        this.rows = rows;
        // A new row count starts again at the first page.
        page = 0;
    }

    /**
     * Moves to the next page; false when this was the last one.
     */
    final boolean nextPage() {
        // Example: 10 lines, 4 rows give pages 0 to 2. At page 2, 3 * 4 = 12 >= 10, so there is no
        // next page.
        if ((page + 1) * rows >= lines.length) {
            return false;
        }
        page++;
        return true;
    }

    final int height() {
        return rows * GameCanvas2.defaultFont.getHeight();
    }

    final void draw(Graphics g) {
        g.setFont(GameCanvas2.defaultFont);
        g.setColor(0);
        int h = GameCanvas2.defaultFont.getHeight();
        // The last page may hold fewer than rows lines.
        for (int i = page * rows; i < (page + 1) * rows && i < lines.length; i++) {
            g.drawString(lines[i], x, y + (i - page * rows) * h, Graphics.TOP | Graphics.LEFT);
        }
    }
}
