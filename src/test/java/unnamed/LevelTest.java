/*
 * Plays through all eight levels in order. After the two opening dialogs it checks, for each
 * level, its number and that the player starts inside the 128-pixel view. It then moves the player
 * onto the letter tile of the level's last dialog, and expects that closing the dialog starts the
 * next level, or screen 121 after level 7, with level 7 saved as unlocked.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class LevelTest {
    private Game game;

    @After
    public void stop() {
        game.stop();
    }

    /** Puts the player on the letter tile that opens the dialog and waits for it. */
    private void walkOnto(int dialog) {
        // A letter tile holds 'A' plus its dialog number; the map is scanned as 120 columns by 20
        // rows, and the player is moved to the middle of the tile's 20-pixel column at its current
        // height.
        byte[][] tiles = (byte[][]) game.get("tiles");
        for (int x = 0; x < 120; x++) {
            for (int y = 0; y < 20; y++) {
                if (tiles[x][y] == 65 + dialog) {
                    Game.set(game.player(), "posX", 10 + x * 20);
                }
            }
        }
        game.waitFor(() -> game.getInt("screen") == 120 && game.getInt("currentDialog") == dialog);
    }

    @Test
    public void eachLevelStartsAndItsExitLetterLeadsToTheNext() {
        game = Game.atMenu(null);
        game.press(Game.FIRE);
        game.waitScreen(110);
        game.press(Game.FIRE);
        game.waitFor(() -> game.getInt("screen") == 120 && game.getInt("currentDialog") == 16);
        game.press(Game.BACK);
        game.waitFor(() -> game.getInt("screen") == 120 && game.getInt("currentDialog") == 10);
        game.press(Game.BACK);
        for (int level = 0; level < 8; level++) {
            int next = level + 1;
            game.waitFor(() -> game.getInt("screen") == 2);
            assertEquals(level, game.getInt("level"));
            Object player = game.player();
            int x = Game.getInt(player, "posX") - game.getInt("cameraX");
            int y = Game.getInt(player, "posY") - game.getInt("cameraY");
            assertTrue(x > 0 && x < 128 && y > 0 && y <= 128);
            int last = game.getInt("dialogCount");
            if (level == 0) {
                // Level 0 also has a letter for dialog 17, which is opened and closed first; after
                // it, the game opens the level's last dialog by itself.
                walkOnto(17);
                game.press(Game.BACK);
                game.waitFor(() -> game.getInt("screen") == 120 && game.getInt("currentDialog") == last);
            } else {
                walkOnto(last);
            }
            game.press(Game.BACK);
            game.waitFor(() -> game.getInt("screen") == (next < 8 ? 2 : 121) && game.getInt("level") == Math.min(next, 7));
        }
        assertEquals(7, ((byte[]) game.get(game.get("scoreStore"), "bytes"))[2]);
    }
}
