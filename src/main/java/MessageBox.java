import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A box of text, laid out in lines that fit its width in the current font (DataUtil.setFontSize).
 * Colours are ARGB; one whose alpha byte is 0 is not drawn. The mode says how the text goes on:
 * 0 and 1 a page at a time, on key presses; 2 scrolling up from the bottom of the box by itself, a
 * key skipping a box height; 3 the same, starting over once the text has passed.
 */
public final class MessageBox {
    // Select, the other soft key and 5: the keys that page on.
    private static final int NEXT_KEYS = 393248;

    public int mode;
    /** Pixels between lines. */
    public int spacing;
    /** Fills the box behind the text. */
    public int fillColor;
    private int width;
    private int height;
    private int textColor;
    private int outlineColor;
    // A Graphics anchor for the text in the box: HCENTER or RIGHT for each line, VCENTER or
    // BOTTOM for a page's lines (paging modes).
    private int align;
    private String[] lines = new String[0];
    // Paging modes: the first line of the page shown.
    private int firstLine;
    // Scrolling modes: the text's top relative to the box's top.
    private int scroll;
    private boolean done;

    public MessageBox(int mode, int width, int height, int textColor, int fillColor, int outlineColor, int align) {
        this.mode = mode;
        this.width = width;
        this.height = height;
        this.textColor = textColor;
        this.fillColor = fillColor;
        this.outlineColor = outlineColor;
        this.align = align;
    }

    /**
     * Breaks text into lines no wider than the box, at spaces where it can and at '\n' always,
     * and starts it from its first page (or, scrolling, below the box).
     */
    public void setText(String text) {
        Vector out = new Vector();
        if (text != null) {
            String[] paragraphs = DataUtil.split(text, '\n');
            for (int p = 0; p < paragraphs.length; p++) {
                String s = paragraphs[p];
                do {
                    int end = s.length();
                    while (end > 1 && DataUtil.stringWidth(s.substring(0, end)) > width) {
                        int space = s.lastIndexOf(' ', end - 1);
                        end = space > 0 ? space : end - 1;
                    }
                    out.addElement(s.substring(0, end));
                    s = s.substring(end).trim();
                } while (s.length() > 0);
            }
        }
        lines = new String[out.size()];
        out.copyInto(lines);
        firstLine = 0;
        scroll = height;
        done = false;
    }

    private int lineHeight() {
        return DataUtil.fontHeight + spacing;
    }

    private int linesPerPage() {
        return Math.max(1, (height + spacing) / lineHeight());
    }

    private int pageLines() {
        return Math.min(linesPerPage(), lines.length - firstLine);
    }

    /**
     * Runs once a frame. True once the text is done: at once when there is none, after a key on
     * the last page, or when the scrolling text has passed the top of the box (never in mode 3).
     */
    public boolean update() {
        if (lines.length == 0) {
            return true;
        }
        boolean next = GameCanvas.isPressed(NEXT_KEYS);
        if (mode >= 2) {
            scroll -= next ? height : 1;
            if (scroll <= -lines.length * lineHeight()) {
                if (mode == 3) {
                    scroll = height;
                } else {
                    scroll = -lines.length * lineHeight();
                    done = true;
                }
            }
        } else if (next) {
            if (firstLine + linesPerPage() < lines.length) {
                firstLine += linesPerPage();
            } else {
                done = true;
            }
        }
        return done;
    }

    /**
     * Draws the box with its top-left corner at x, y; the text is clipped to the box.
     */
    public void paint(Graphics g, int x, int y) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(x, y, width, height);
        if ((fillColor >>> 24) != 0) {
            DataUtil.fillRect(g, x, y, width, height, fillColor);
        }
        int first = 0;
        int count = lines.length;
        int top = y + scroll;
        if (mode < 2) {
            first = firstLine;
            count = pageLines();
            top = y;
            if ((align & Graphics.VCENTER) != 0) {
                top += (height - count * lineHeight() + spacing) >> 1;
            } else if ((align & Graphics.BOTTOM) != 0) {
                top += height - count * lineHeight() + spacing;
            }
        }
        for (int i = 0; i < count; i++) {
            String line = lines[first + i];
            int left = x;
            if ((align & Graphics.HCENTER) != 0) {
                left += (width - DataUtil.stringWidth(line)) >> 1;
            } else if ((align & Graphics.RIGHT) != 0) {
                left += width - DataUtil.stringWidth(line);
            }
            drawLine(g, line, left, top + i * lineHeight());
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    private void drawLine(Graphics g, String line, int x, int y) {
        if ((outlineColor >>> 24) != 0) {
            DataUtil.drawString(g, line, x - 1, y, outlineColor, 0, 0);
            DataUtil.drawString(g, line, x + 1, y, outlineColor, 0, 0);
            DataUtil.drawString(g, line, x, y - 1, outlineColor, 0, 0);
            DataUtil.drawString(g, line, x, y + 1, outlineColor, 0, 0);
        }
        DataUtil.drawString(g, line, x, y, textColor, 0, 0);
    }

    /**
     * Draws the box placed inside the rectangle by a Graphics anchor, as DrawItem.setPlacement.
     */
    public void paintIn(Graphics g, int x, int y, int w, int h, int anchor) {
        paint(g, DataUtil.alignX(x, w, width, anchor), DataUtil.alignY(y, h, height, anchor));
    }
}
