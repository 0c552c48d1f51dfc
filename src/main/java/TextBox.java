/*
 * Keeps one open box at a time in static state. open() records its mode, title, bounds and colors
 * and clears the old content. Then setEntry() fills a list, or setText() wraps text into pages of
 * lines. turnPage() moves through those pages and counts frames for the blinking arrow, and
 * paint() draws the list or the current page inside the box's clip. Each change sets
 * GameState.needsRepaint so that the next frame redraws the box.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The text box, the list box and the text of a dialog. One box is open at a time; its text is
 * word-wrapped to the box and split into pages (the two characters \p start a new page).
 */
public class TextBox {

    /** The open box's x, y, width and height. */
    public static int boxX, boxY, boxWidth, boxHeight;

    /**
     * paint() draws nothing in CLOSED mode; LIST selects list drawing, and any other mode draws
     * text pages.
     */
    private static final int CLOSED = -1;
    private static final int LIST = 0;
    /**
     * These pixel bands stay free above and below the text when the box has a title; without one,
     * INSET is used there and also on the left and right of each line.
     */
    private static final int TITLE_BAND = 24;
    private static final int SOFT_KEY_BAND = 16;
    private static final int INSET = 4;
    /**
     * Text, fill and frame colors in that order, as ARGB; paint() masks off the top byte before
     * use.
     */
    private static final int[] DEFAULT_COLORS = { 0xFF000000, 0xFFFFFFFF, 0xFF7F7F7F };

    private static int boxMode = CLOSED;
    private static String boxTitle;
    private static int[] boxColors = DEFAULT_COLORS;
    /**
     * Entry labels of an open list, null for other boxes.
     */
    private static String[] entries;
    /**
     * Pages of the open box, each a String[] of wrapped lines.
     */
    private static Vector pages = new Vector();
    private static int page;
    /**
     * Counts every turnPage() call, including those with no key, and drives the arrow blink.
     */
    private static int frameCount;
    private static Font textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    /** Opens a list of count entries with a title. */
    public static void openList(int count, Image img, String title, int mode, int x, int y, int w, int h,
            int[] colors) {
        open(title, mode, x, y, w, h, colors);
        // Must come after open(), which sets entries to null.
        entries = new String[count];
    }

    /** Sets a list entry's text. */
    public static void setEntry(int index, Image img, String text, int flags) {
        entries[index] = text;
    }

    /** Opens a text page with a title. */
    public static void openPage(Image img, String title, int mode, int x, int y, int w, int h, int[] colors) {
        open(title, mode, x, y, w, h, colors);
    }

    /** Opens a dialog's text area inside a frame that the caller draws. */
    public static void openDialog(int x, int y, int w, int h, int unused, int mode, int[] colors) {
        open(null, mode, x, y, w, h, colors);
    }

    /**
     * Clears the entries and pages of any earlier box and starts again at page 0.
     */
    private static void open(String title, int mode, int x, int y, int w, int h, int[] colors) {
        boxMode = mode;
        boxTitle = title;
        boxX = x;
        boxY = y;
        boxWidth = w;
        boxHeight = h;
        boxColors = colors != null ? colors : DEFAULT_COLORS;
        entries = null;
        pages.removeAllElements();
        page = 0;
        GameState.needsRepaint = true;
    }

    private static int textTop() {
        return boxY + (boxTitle != null ? TITLE_BAND : INSET);
    }

    private static int textBottom() {
        return boxY + boxHeight - (boxTitle != null ? SOFT_KEY_BAND : INSET);
    }

    /** Sets the open box's text, wrapped and split into pages. */
    public static void setText(String text) {
        pages.removeAllElements();
        page = 0;
        // Example: a box 160 high with a title leaves 160 - 24 - 16 = 120 pixels, so a font 14
        // pixels high gives 8 lines; at least one line is kept on tiny boxes.
        int linesPerPage = (textBottom() - textTop()) / textFont.getHeight();
        if (linesPerPage < 1) {
            linesPerPage = 1;
        }
        int from = 0;
        // The <= lets the last segment after the final \p marker, even an empty one, still become
        // a page; from = to + 2 steps past the two marker characters.
        while (from <= text.length()) {
            int to = text.indexOf("\\p", from);
            if (to < 0) {
                to = text.length();
            }
            // Each segment is trimmed and wrapped to the box width less INSET on both sides.
            String[] lines = wrap(text.substring(from, to).trim(), boxWidth - (INSET << 1), textFont);
            // Cuts the lines into pages of linesPerPage each; 7 lines at 3 per page give pages of
            // 3, 3 and 1. The first == 0 test makes every segment yield at least one page.
            for (int first = 0; first < lines.length || first == 0; first += linesPerPage) {
                int count = Math.min(linesPerPage, lines.length - first);
                String[] pageLines = new String[count];
                System.arraycopy(lines, first, pageLines, 0, count);
                pages.addElement(pageLines);
            }
            from = to + 2;
        }
        GameState.needsRepaint = true;
    }

    /** 1 turns to the next page, -1 to the previous one, 0 is a frame with no key. */
    public static void turnPage(int dir) {
        frameCount++;
        if (dir != 0) {
            // Clamps to the first and last page, so turning past either end keeps the page; with
            // no pages the result is 0.
            page = Math.max(0, Math.min(pages.size() - 1, page + dir));
            GameState.needsRepaint = true;
        }
    }

    /** True on the last page. */
    public static boolean isLastPage() {
        // Also true when there are no pages, because page 0 is not below -1.
        return page >= pages.size() - 1;
    }

    /** Closes the box. */
    public static void close() {
        // After this, paint() returns at once until a box is opened again.
        boxMode = CLOSED;
        pages.removeAllElements();
        entries = null;
    }

    /** Paints the open box. */
    public static void paint(Graphics g) {
        if (boxMode == CLOSED) {
            return;
        }
        // Clipped to the box so long lines and titles are cut at its edge; the clip is reset to
        // the full screen at the end.
        g.setClip(boxX, boxY, boxWidth, boxHeight);
        if (boxTitle != null) {
            g.setFont(titleFont);
            int titleX = boxX + (boxWidth >> 1);
            // The title is drawn twice, black one pixel down and right and then white, as a
            // shadow, and is centred in the title band less 4 pixels.
            int titleY = boxY + ((TITLE_BAND - 4 - titleFont.getHeight()) >> 1);
            g.setColor(0x000000);
            g.drawString(boxTitle, titleX + 1, titleY + 1, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0xFFFFFF);
            g.drawString(boxTitle, titleX, titleY, Graphics.TOP | Graphics.HCENTER);
        }
        g.setFont(textFont);
        int lineH = textFont.getHeight();
        if (boxMode == LIST) {
            int rowH = lineH + 6;
            // Rows are lineH + 6 high, centred vertically in the text area, 3/4 of the box wide
            // and starting at 1/8 of it; for example, 4 rows of 20 in a 120 pixel area start 20
            // pixels below textTop().
            int y = textTop() + ((textBottom() - textTop() - entries.length * rowH) >> 1);
            int x = boxX + (boxWidth >> 3);
            int w = boxWidth - (boxWidth >> 2);
            for (int i = 0; i < entries.length; i++) {
                // The row whose index equals GameState.selection gets a fixed highlight fill
                // instead of the fill color.
                g.setColor(i == GameState.selection ? 0xFFE63F : boxColors[1] & 0xFFFFFF);
                g.fillRect(x, y, w, rowH - 2);
                g.setColor(boxColors[2] & 0xFFFFFF);
                g.drawRect(x, y, w, rowH - 2);
                g.setColor(boxColors[0] & 0xFFFFFF);
                if (entries[i] != null) {
                    g.drawString(entries[i], x + (w >> 1), y + 2, Graphics.TOP | Graphics.HCENTER);
                }
                y += rowH;
            }
        } else if (pages.size() > 0) {
            int x = boxX + INSET;
            int y = textTop();
            // A titled page gets a filled, framed panel behind its lines; an untitled one, such as
            // a dialog area, gets only text.
            if (boxTitle != null) {
                g.setColor(boxColors[1] & 0xFFFFFF);
                g.fillRect(boxX + 2, y - 2, boxWidth - 4, textBottom() - y + 2);
                g.setColor(boxColors[2] & 0xFFFFFF);
                g.drawRect(boxX + 2, y - 2, boxWidth - 5, textBottom() - y + 1);
            }
            g.setColor(boxColors[0] & 0xFFFFFF);
            String[] lines = (String[]) pages.elementAt(page);
            for (int i = 0; i < lines.length; i++) {
                g.drawString(lines[i], x, y, Graphics.TOP | Graphics.LEFT);
                y += lineH;
            }
            // A down arrow in the lower right shows that more pages follow.
            if (!isLastPage()) {
                paintArrow(g, boxX + boxWidth - INSET - 8, textBottom() - 6, true);
            }
        }
        g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
    }

    /** The small blinking "more / press" arrow at x, y. */
    public static void paintArrow(Graphics g, int x, int y, boolean down) {
        // Visible while bit 3 of frameCount is clear, so it shows for 8 frames and hides for the
        // next 8: frames 0 to 7 are shown and 8 to 15 are hidden.
        if ((frameCount >> 3 & 1) != 0) {
            return;
        }
        g.setColor(0x000000);
        if (down) {
            g.fillTriangle(x, y, x + 8, y, x + 4, y + 5);
        } else {
            g.fillTriangle(x, y + 5, x + 8, y + 5, x + 4, y);
        }
    }

    /** The text wrapped into lines no wider than width in that font. */
    public static String[] wrap(String text, int width, Font font) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int at = 0;
        // Splits at each space or newline; the <= runs the loop once more at the end so the last
        // word, or an empty text, is still handled.
        while (at <= text.length()) {
            int end = at;
            while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\n') {
                end++;
            }
            String word = text.substring(at, end);
            String joined = line.length() == 0 ? word : line.toString() + " " + word;
            // The word joins the current line when the line plus a space plus the word still fits;
            // otherwise the line is flushed and the word starts a new one.
            if (font.stringWidth(joined) <= width) {
                line.setLength(0);
                line.append(joined);
            } else {
                if (line.length() > 0) {
                    lines.addElement(line.toString());
                }
                line.setLength(0);
                // a word wider than the box is broken where it has to be
                while (font.stringWidth(word) > width && word.length() > 1) {
                    int cut = word.length() - 1;
                    // Shortens the piece one character at a time until it fits, but never below
                    // one character, so each pass makes progress even when a single character is
                    // wider than width.
                    while (cut > 1 && font.stringWidth(word.substring(0, cut)) > width) {
                        cut--;
                    }
                    lines.addElement(word.substring(0, cut));
                    word = word.substring(cut);
                }
                line.append(word);
            }
            // A newline ends the line even if it is empty, so blank lines in the text stay as
            // empty lines.
            if (end < text.length() && text.charAt(end) == '\n') {
                lines.addElement(line.toString());
                line.setLength(0);
            }
            at = end + 1;
        }
        // The result always has at least one line; an empty text gives one empty string.
        if (line.length() > 0 || lines.size() == 0) {
            lines.addElement(line.toString());
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
