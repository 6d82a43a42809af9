package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws text from a bitmap font: one strip of equal cells for the characters 32 to 126, light
 * glyphs on a clear background.
 */
public final class TextRenderer {
    /**
     * Static: bind serves every renderer, and drawLine draws with whatever was bound last.
     */
    private static Graphics graphics;
    private Image font;
    private int charWidth = 6;
    public int lineHeight = 10;

    /** Binds the Graphics of the frame being painted. */
    public static void bind(Graphics g) {
        graphics = g;
    }

    public static DataInputStream wrapStream(InputStream in) {
        return new DataInputStream(in);
    }

    public void loadFont(String name) throws java.io.IOException {
        font = Image.createImage("/res/" + name + ".png");
        // 95 cells for characters 32 to 126: a strip 570 pixels wide gives 6-pixel cells.
        charWidth = font.getWidth() / 95;
        lineHeight = font.getHeight();
    }

    public void drawText(String text, int x, int y, int anchor) {
        drawLine(text.getBytes(), x, y, anchor);
    }

    /**
     * Splits the text at newlines, and at spaces where a line would be wider than width.
     */
    public byte[][] wrapText(String text, int width) {
        // Characters per line: width 120 with 6-pixel cells gives 20.
        int max = width / charWidth;
        Vector lines = new Vector();
        byte[] chars = text.getBytes();
        int start = 0;
        while (start < chars.length) {
            int end = start;
            int cut = -1;
            // Scans to a newline, the end of the text or max characters, remembering the last
            // space.
            while ((end < chars.length) && (chars[end] != '\n') && (end - start < max)) {
                if (chars[end] == ' ') {
                    cut = end;
                }
                end++;
            }
            // Breaks at the last space only when the scan stopped inside a word; a word longer
            // than max is cut at max. A space at the line start is no break.
            if ((end < chars.length) && (chars[end] != '\n') && (chars[end] != ' ') && (cut > start)) {
                end = cut;
            }
            byte[] line = new byte[end - start];
            System.arraycopy(chars, start, line, 0, line.length);
            lines.addElement(line);
            start = end;
            // Drops the one newline or space at the break; any further spaces begin the next line.
            if ((start < chars.length) && ((chars[start] == '\n') || (chars[start] == ' '))) {
                start++;
            }
        }
        byte[][] result = new byte[lines.size()][];
        lines.copyInto(result);
        return result;
    }

    /**
     * Draws the lines from y + offsetY down, lineHeight apart; with wholeOnly, only the lines
     * whose place lies inside the height from y.
     */
    public void drawWrapped(byte[][] lines, int x, int y, int height, int offsetY, int anchor, boolean wholeOnly) {
        for (int i = 0; i < lines.length; i++) {
            int lineY = y + offsetY + i * lineHeight;
            // With wholeOnly, a line partly outside the box is skipped, not clipped.
            if (!wholeOnly || ((lineY >= y) && (lineY + lineHeight <= y + height))) {
                drawLine(lines[i], x, lineY, anchor);
            }
        }
    }

    /** Draws one glyph at a time through its cell, then gives the caller its clip back. */
    private void drawLine(byte[] chars, int x, int y, int anchor) {
        Graphics g = graphics;
        if ((anchor & Graphics.HCENTER) != 0) {
            // Every cell is equally wide, so the line width is the count times charWidth.
            x -= chars.length * charWidth / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= chars.length * charWidth;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= lineHeight / 2;
        } else if ((anchor & Graphics.BASELINE) != 0) {
            // The baseline lies 2 pixels above the cell's bottom.
            y -= lineHeight - 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= lineHeight;
        }
        // Saved so the clip can be restored after each glyph.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        for (int i = 0; i < chars.length; i++) {
            int glyph = chars[i] - 32;
            // Skips the space, which leaves its cell empty, and bytes outside the strip; bytes
            // above 127 are negative in Java.
            if ((glyph > 0) && (glyph < 95)) {
                g.setClip(x + i * charWidth, y, charWidth, lineHeight);
                // Shifts the whole strip so that the glyph's cell falls under the clip: 'A' is
                // glyph 33, drawn 33 cells left of its place.
                g.drawImage(font, x + (i - glyph) * charWidth, y, Graphics.TOP | Graphics.LEFT);
                g.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        }
    }
}
