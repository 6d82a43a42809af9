/*
 * Checks with JUnit the rules of the text renderer, the score store and an object's hit box.
 * Before drawing, a Recorder subclass of Graphics is bound with TextRenderer.bind. Each test then
 * reads back the first glyph cell's clip, the number of cells drawn and the clip left at the end.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The rules that the menus rest on: text wrapping and anchors, the score table, the body box. */
public class RulesTest {
    /** Keeps the first glyph cell drawn, the number of cells and the clip left at the end. */
    static final class Recorder extends Graphics {
        /**
         * cellX starts at -1 so the first setClip stands out. The clip fields start at 1, 2, 3, 4
         * so a test can see whether the renderer put the caller's clip back.
         */
        int cellX = -1, cellY, cells, clipX = 1, clipY = 2, clipWidth = 3, clipHeight = 4;

        public void setClip(int x, int y, int width, int height) {
            // Only the first clip is kept as the first cell's position; later calls just overwrite
            // the clip.
            if (cellX < 0) {
                cellX = x;
                cellY = y;
            }
            clipX = x;
            clipY = y;
            clipWidth = width;
            clipHeight = height;
        }

        public void drawImage(Image image, int x, int y, int anchor) {
            cells++;
        }

        public int getClipX() { return clipX; }
        public int getClipY() { return clipY; }
        public int getClipWidth() { return clipWidth; }
        public int getClipHeight() { return clipHeight; }
    }

    private static String[] lines(byte[][] wrapped) {
        String[] result = new String[wrapped.length];
        for (int i = 0; i < wrapped.length; i++) {
            // Decodes each row with the platform default charset, which is enough for the ASCII
            // test text.
            result[i] = new String(wrapped[i]);
        }
        return result;
    }

    @Test
    public void wrapBreaksAtSpacesNewlinesAndTheWidth() {
        TextRenderer text = new TextRenderer();
        assertArrayEquals(new String[] {"one", "two", "three"}, lines(text.wrapText("one two three", 30)));
        assertArrayEquals(new String[] {"a b", "cd"}, lines(text.wrapText("a b\ncd", 30)));
        // Eight glyphs at width 24 split four and four, matching the 6-pixel cell width seen in
        // the anchor cases.
        assertArrayEquals(new String[] {"abcd", "efgh"}, lines(text.wrapText("abcdefgh", 24)));
    }

    @Test
    public void anchorsPlaceTheTextAndTheCallersClipIsKept() {
        // Each row holds an anchor and the expected first cell x and y for "abcd" at (64, 50).
        // Four cells span 24 pixels, so HCENTER gives 64 - 12 = 52 and RIGHT gives 64 - 24 = 40.
        // VCENTER lifts the row by 5 and BASELINE by 8.
        int[][] cases = {
            {0, 64, 50},
            {Graphics.HCENTER | Graphics.TOP, 52, 50},
            {Graphics.RIGHT | Graphics.TOP, 40, 50},
            {Graphics.HCENTER | Graphics.VCENTER, 52, 45},
            {Graphics.HCENTER | Graphics.BASELINE, 52, 42},
        };
        for (int[] c : cases) {
            Recorder g = new Recorder();
            TextRenderer.bind(g);
            new TextRenderer().drawText("abcd", 64, 50, c[0]);
            assertEquals(c[1], g.cellX);
            assertEquals(c[2], g.cellY);
            assertEquals(4, g.cells);
            // These pass only if the renderer restored the clip it found before drawing.
            assertEquals(1, g.clipX);
            assertEquals(4, g.clipHeight);
        }
    }

    @Test
    public void wrappedTextDrawsOnlyTheLinesInsideItsBox() {
        Recorder g = new Recorder();
        TextRenderer.bind(g);
        new TextRenderer().drawWrapped(new byte[][] {"a".getBytes(), "b".getBytes(), "c".getBytes()},
                7, 20, 20, -10, Graphics.TOP | Graphics.LEFT, true);
        // Of three one-glyph lines only two cells are drawn, the first at y 20.
        assertEquals(2, g.cells);
        assertEquals(20, g.cellY);
    }

    @Test
    public void aScoreTakesItsPlaceAndTheLowestDropsOut() {
        ScoreStore store = new ScoreStore();
        store.scores = new int[] {50, 40, 30, 20, 10};
        byte[] name = {1, 2};
        // 35 lands at index 2, the lower scores shift down and 10 drops off. The name array is
        // kept by reference at the same index.
        store.insertScore(35, name);
        assertArrayEquals(new int[] {50, 40, 35, 30, 20}, store.scores);
        assertTrue(store.names[2] == name);
        // A score below the lowest changes nothing.
        store.insertScore(5, new byte[0]);
        assertArrayEquals(new int[] {50, 40, 35, 30, 20}, store.scores);
        store.insertScore(60, new byte[0]);
        assertEquals(60, store.scores[0]);
        assertEquals(30, store.scores[4]);
    }

    @Test
    public void theBodyBoxStandsOnTheFeet() {
        GameObject body = new Mushroom(0, 0, null);
        body.screenX = 50;
        body.screenY = 100;
        // With the feet at (50, 100) the box runs from x 40 to 60 and from y 70 to 100, edges
        // included. Points at 39, 101 and 69 fall just outside.
        assertTrue(body.hit(40, 70));
        assertTrue(body.hit(60, 100));
        assertFalse(body.hit(39, 90));
        assertFalse(body.hit(50, 101));
        assertFalse(body.hit(50, 69));
    }
}
