/*
 * Drives the menus from the main menu. The tests cover the path from the splash screens to the
 * menu, cursor wrap-around, each menu item's screen and the way back, and scrolling of the rules
 * and about texts. They also cover locked levels in the level list, the high-score table, and
 * progress that is saved on quitting and read by the next run. Some checks paint one frame into an
 * image and look for bright pixels where text rows should be.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;
import org.microemu.RecordStoreManager;

public class MenuTest {
    private Game game;

    @After
    public void stop() {
        if (game != null) {
            game.stop();
        }
    }

    @Test
    public void splashScreensAndLoadingLeadToTheMainMenu() {
        game = Game.atMenu(null);
        assertNotNull(game.get("background"));
        assertNotNull(game.get("arrowIcon"));
        assertEquals("Play", Game.get(((java.util.Vector) game.get("menuItems")).elementAt(0), "label"));
    }

    @Test
    public void upDownAndFirePickEachMenuItem() {
        game = Game.atMenu(null);
        game.press(Game.UP);
        game.waitFor(() -> game.getInt("menuCursor") == 3);
        game.press(Game.DOWN);
        game.waitFor(() -> game.getInt("menuCursor") == 0);
        // Screens opened by menu items 0 to 3: level list 110, rules 103, high scores 202, about
        // 104.
        int[] screens = {110, 103, 202, 104};
        for (int i = 0; i < 4; i++) {
            game.press(Game.FIRE);
            game.waitScreen(screens[i]);
            game.press(Game.BACK);
            game.waitScreen(1);
            game.press(Game.DOWN);
            int cursor = (i + 1) % 4;
            game.waitFor(() -> game.getInt("menuCursor") == cursor);
        }
    }

    @Test
    public void rulesAndAboutScrollAndGoBack() {
        game = Game.atMenu(null);
        for (int item = 1; item <= 3; item += 2) {
            game.set("menuCursor", item);
            game.press(Game.FIRE);
            game.waitScreen(item == 1 ? 103 : 104);
            int rows = ((byte[][]) game.get("wrappedText")).length;
            // The key stays down until the text has scrolled to its end, where scrollOffset equals
            // the wrapped rows minus the visible ones.
            game.display.keyPressed(Game.DOWN);
            game.waitFor(() -> game.getInt("scrollOffset") > 0 && !(Boolean) game.get("canScrollDown"));
            game.display.keyReleased(Game.DOWN);
            assertEquals(rows - game.getInt("visibleRows"), game.getInt("scrollOffset"));
            game.display.keyPressed(Game.UP);
            game.waitFor(() -> game.getInt("scrollOffset") == 0);
            game.display.keyReleased(Game.UP);
            game.press(Game.BACK);
            game.waitScreen(1);
        }
    }

    @Test
    public void levelListLocksLevelsWrapsAndGoesBack() {
        game = Game.atMenu(null);
        game.press(Game.FIRE);
        game.waitScreen(110);
        game.press(Game.UP);
        game.waitFor(() -> game.getInt("selectedLevel") == 7);
        game.press(Game.DOWN);
        game.waitFor(() -> game.getInt("selectedLevel") == 0);
        game.press(Game.DOWN);
        game.waitFor(() -> game.getInt("selectedLevel") == 1);
        // A fresh store unlocks only level 0, so choosing level 1 leaves the list open, and only
        // one row is painted as available.
        game.press(Game.FIRE);
        game.frames(3);
        assertEquals(110, game.getInt("screen"));
        assertEquals(1, countRows(36, 20, 10, 8));
        // countRows stopped the loop, so start is called to run it again before BACK is pressed.
        game.call(game.screen, "start");
        game.press(Game.BACK);
        game.waitScreen(1);
    }

    @Test
    public void highScoreTableShowsFiveRows() {
        game = Game.atMenu(null);
        game.set("menuCursor", 2);
        game.press(Game.FIRE);
        game.waitScreen(202);
        assertEquals(5, countRows(100, 26, 14, 5));
    }

    @Test
    public void backOnTheMainMenuSavesAndQuits() {
        game = Game.atMenu(null);
        // The record store manager is kept so that the next Game reads what quitting saved.
        RecordStoreManager records = game.common.getRecordStoreManager();
        ((byte[]) game.get(game.get("scoreStore"), "bytes"))[2] = 3;
        game.press(Game.BACK);
        game.waitFor(() -> game.get("thread") == null);
        game = Game.atMenu(records);
        game.press(Game.FIRE);
        game.waitScreen(110);
        assertEquals(3, game.getInt("maxLevel"));
    }

    /**
     * Stops the game loop, paints the screen once and counts the rows, lineStep apart from y, that
     * hold text in the 16 pixels right of x.
     */
    private int countRows(int x, int y, int lineStep, int rows) {
        // Once the loop is stopped and has had 200 ms to settle, paint draws a single frame that
        // the game thread does not change.
        game.set("thread", null);
        Game.sleep(200);
        Image image = Image.createImage(128, 128);
        game.call(game.screen, "paint", image.getGraphics());
        int count = 0;
        int[] pixels = new int[16 * 8];
        for (int i = 0; i < rows; i++) {
            image.getRGB(pixels, 0, 16, x, y + i * lineStep + 1, 16, 8);
            for (int p : pixels) {
                // Bits 8 to 15 are the green channel; a value above 0xa0 counts as a text pixel,
                // and one such pixel marks the row.
                if (((p >> 8) & 0xff) > 0xa0) {
                    count++;
                    break;
                }
            }
        }
        return count;
    }
}
