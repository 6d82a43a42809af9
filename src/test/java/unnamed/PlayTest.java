/*
 * Plays levels through the running game: walking, jumping, attacks and the attack boost, bridges
 * and walls, scoring for defeated enemies, each enemy kind's effect, pick-up and letter tiles,
 * dialogs, lost hearts, pausing, losing the display, and a high score that survives a restart. The
 * helpers start a level, hold keys for a number of frames, put a tile under the player, and
 * replace the level's objects with one chosen object.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.microemu.RecordStoreManager;

public class PlayTest {
    private Game game;
    private Object player;

    @After
    public void stop() {
        game.stop();
    }

    private void start(int level) {
        game = Game.atLevel(level);
        player = game.player();
        // State 1 is standing on the ground, as GameObject.update sets it on landing.
        game.waitFor(() -> player("state") == 1);
    }

    private int player(String field) {
        return Game.getInt(player, field);
    }

    private void hold(int key, int frames) {
        game.display.keyPressed(key);
        game.frames(frames);
        game.display.keyReleased(key);
    }

    /** Puts the tile where the player stands and lets the game take it. */
    private void stepOn(char tile) {
        byte[][] tiles = (byte[][]) game.get("tiles");
        // The tile is the 20-pixel cell just above the feet, since posY is the foot line: posX 70
        // and posY 380 give tiles[3][18].
        tiles[player("posX") / 20][(player("posY") - 10) / 20] = (byte) tile;
        game.frames(3);
    }

    private boolean under(char tile) {
        return ((byte[][]) game.get("tiles"))[player("posX") / 20][(player("posY") - 10) / 20] == tile;
    }

    /** Leaves only the player and the given object of the game's class in the level. */
    private Object alone(String className, Object... args) {
        Vector objects = (Vector) game.get("gameObjects");
        Object object = game.create(className, args);
        // Holding the Vector's own lock makes the clear and both adds one step for any other code
        // that locks it.
        synchronized (objects) {
            objects.removeAllElements();
            objects.addElement(object);
            objects.addElement(player);
        }
        return object;
    }

    @Test
    public void arrowsWalkUpJumpsAndFireSwingsOrStrikes() {
        start(0);
        int x = player("posX");
        int y = player("posY");
        hold(Game.RIGHT, 5);
        assertTrue(player("posX") > x);
        x = player("posX");
        hold(Game.LEFT, 3);
        assertTrue(player("posX") < x);
        game.press(Game.UP);
        game.waitFor(() -> player("posY") < y - 30);
        game.waitFor(() -> player("posY") == y && player("state") == 1);
        int before = player("posX");
        // Key '1' jumps up and to the left, so the player lands left of where it started.
        game.press('1');
        game.waitFor(() -> player("posY") < y - 30);
        game.waitFor(() -> player("state") == 1);
        assertTrue(player("posX") < before);
        Object mushroom = alone("Mushroom", player("posX") - 25, y, game.screen);
        game.press(Game.FIRE);
        game.waitFor(() -> player("state") == 3);
        game.waitFor(() -> player("state") == 1);
        assertEquals(5, Game.getInt(mushroom, "health"));
        game.set("attackBoostUntil", System.currentTimeMillis() + 10000);
        game.press(Game.FIRE);
        game.waitFor(() -> player("state") == 3);
        game.waitFor(() -> player("state") == 1);
        // takeHit subtracts the whole damage before checking for zero, so health can end below
        // zero, here 5 - 26.
        assertEquals(5 - 26, Game.getInt(mushroom, "health"));
        game.press(Game.UP);
        game.waitFor(() -> player("vy") > 0);
        game.press(Game.FIRE);
        game.waitFor(() -> player("state") == 0 && player("maxStep") == 3);
    }

    @Test
    public void jumpsLandOnBridgesAndWallsStopTheWalk() {
        start(0);
        Game.set(player, "posX", 20 * 22 + 10);
        game.press(Game.UP);
        // Column 22 holds a bridge; the jump passes it from below and lands on it at posY 340.
        game.waitFor(() -> player("state") == 1 && player("posY") == 340);
        Game.set(player, "posX", 20 * 3 + 10);
        Game.set(player, "posY", 380);
        // Starting in column 3 on the floor, 25 frames of walking left are enough to reach the
        // wall.
        hold(Game.LEFT, 25);
        // the wall tile ends at 20; a step stops where its probe, 6 pixels ahead, would enter it
        assertEquals(28, player("posX"));
    }

    @Test
    public void defeatedEnemiesScoreAndAreRemoved() {
        start(7);
        Vector objects = (Vector) game.get("gameObjects");
        int enemies = 0;
        for (int i = 0; i < objects.size(); i++) {
            Object enemy = objects.elementAt(i);
            // Only objects with health above zero count; each is hit 5 pixels above its on-screen
            // feet with 100 damage, and each defeat scores 25 through takeHit.
            if (enemy != player && Game.getInt(enemy, "health") > 0) {
                enemies++;
                game.call(game.screen, "hitObjectsAt", Game.getInt(enemy, "screenX"),
                        Game.getInt(enemy, "screenY") - 5, 100);
            }
        }
        assertEquals(6, enemies);
        assertEquals(6 * 25, game.getInt("score"));
        // Finished objects leave the list on a later frame, until only the player is left.
        game.waitFor(() -> objects.size() == 1);
    }

    @Test
    public void attackBoostAddsAThirdToTheDamage() {
        start(0);
        Object mushroom = alone("Mushroom", 1000, 380, game.screen);
        // Two frames let drawBody set the mushroom's screenX and screenY, which hit compares
        // against.
        game.frames(2);
        int x = Game.getInt(mushroom, "screenX");
        int y = Game.getInt(mushroom, "screenY") - 5;
        game.call(game.screen, "hitObjectsAt", x, y, 9);
        // 9 damage takes 20 to 11; with the boost, 9 plus a third (3) makes 12, which takes 11 to
        // -1.
        assertEquals(11, Game.getInt(mushroom, "health"));
        game.set("attackBoostUntil", System.currentTimeMillis() + 10000);
        game.call(game.screen, "hitObjectsAt", x, y, 9);
        assertEquals(-1, Game.getInt(mushroom, "health"));
    }

    @Test
    public void shotsHurtAndEachEnemyKindHasItsEffect() {
        start(7);
        int x = player("posX");
        // A soldier shot (type 14) starts 40 pixels left of the player and moves right at 4 pixels
        // a frame, so it meets the player and takes 10 energy.
        Object shot = alone("Projectile", x - 40, 360, 14, 1, game.screen);
        game.waitFor(() -> (Boolean) Game.get(shot, "finished"));
        assertEquals(90, player("energy"));

        alone("Mushroom", x, 380, game.screen);
        game.waitFor(() -> player("reverseTimer") > 0);
        hold(Game.RIGHT, 5);
        assertTrue(player("posX") < x);

        x = player("posX");
        alone("Snail", x, 380, game.screen);
        game.waitFor(() -> player("slowTimer") > 0);
        Game.set(player, "reverseTimer", 0);
        hold(Game.RIGHT, 4);
        // reverseTimer is cleared so that RIGHT moves right; with slowTimer set, 4 frames move the
        // player at most 5 pixels.
        assertTrue(player("posX") > x && player("posX") <= x + 5);

        alone("Bee", player("posX"), 360, game.screen);
        // The bee drains 2 energy on each frame that it overlaps the player.
        game.waitFor(() -> player("energy") < 85);
    }

    @Test
    public void pickUpsAndLettersDoWhatTheySay() {
        start(2);
        game.set("heartCount", 3);
        // '5' adds a heart, '6' refills energy to 100, and '7' adds 33 (40 becomes 73).
        stepOn('5');
        assertEquals(4, game.getInt("heartCount"));
        Game.set(player, "energy", 40);
        stepOn('6');
        assertEquals(100, player("energy"));
        Game.set(player, "energy", 40);
        stepOn('7');
        assertEquals(73, player("energy"));
        // Between them, '0', '8' and '?' push spawnTime, attackBoostUntil and doubleScoreUntil
        // more than 5 seconds ahead.
        for (char tile : new char[] {'0', '8', '?'}) {
            stepOn(tile);
        }
        long now = System.currentTimeMillis();
        assertTrue(game.getLong("spawnTime") > now + 5000);
        assertTrue(game.getLong("attackBoostUntil") > now + 5000);
        assertTrue(game.getLong("doubleScoreUntil") > now + 5000);
        int score = game.getInt("score");
        stepOn('9');
        assertEquals(score + 200, game.getInt("score"));
        for (char key = '1'; key <= '4'; key++) {
            // Tile [104][5] stays a '/' until all four keys '1' to '4' are taken; then both its
            // tile and its collision entry become 0.
            assertTrue(((byte[][]) game.get("tiles"))[104][5] == '/');
            stepOn(key);
        }
        assertEquals(4, game.getInt("keysCollected"));
        assertEquals(0, ((byte[][]) game.get("tiles"))[104][5]);
        assertEquals(0, ((byte[][]) game.get("collision"))[104][5]);
        // spawnTime, which the earlier pick-ups pushed ahead, is reset before '~' is checked for
        // draining energy.
        game.set("spawnTime", 0L);
        Game.set(player, "energy", 100);
        stepOn('~');
        game.waitFor(() -> player("energy") < 100);
        stepOn('C');
        game.waitFor(() -> game.getInt("screen") == 120 && game.getInt("currentDialog") == 2);
        // Letter 'C' opens dialog 2 ('A' + 2), and its tile is taken off the map.
        assertTrue(!under('C'));
    }

    @Test
    public void pickUpsStopAtTheirCaps() {
        start(1);
        game.set("heartCount", 5);
        stepOn('5');
        // At the caps of 5 hearts and 100 energy, a pick-up is left in place; '7' taken at 80
        // energy stops at 100.
        assertEquals(5, game.getInt("heartCount"));
        assertTrue(under('5'));
        Game.set(player, "energy", 80);
        stepOn('7');
        assertEquals(100, player("energy"));
        stepOn('6');
        assertTrue(under('6'));
        stepOn('7');
        assertTrue(under('7'));
    }

    @Test
    public void dialogsPageScrollAndClose() {
        game = Game.atLevel(0);
        game.call(game.screen, "openDialog", 16);
        // Dialog 16 changes speaker page by page (bear, rabbit, bear), and DOWN scrolls the text
        // by one 10-pixel line.
        assertEquals(game.get("bearPortrait"), game.get("portrait"));
        game.press(Game.CONFIRM);
        game.waitFor(() -> game.get("portrait") == game.get("rabbitPortrait"));
        game.press(Game.DOWN);
        game.waitFor(() -> game.getInt("dialogScroll") == -10);
        game.press(Game.UP);
        game.waitFor(() -> game.getInt("dialogScroll") == 0);
        game.press(Game.CONFIRM);
        game.waitFor(() -> game.get("portrait") == game.get("bearPortrait"));
        game.press(Game.CONFIRM);
        game.waitScreen(2);
        game.call(game.screen, "openDialog", 13);
        game.press(Game.CONFIRM);
        // After its first page, dialog 13 shows the fox on side 1, and BACK closes it at once.
        game.waitFor(() -> game.get("portrait") == game.get("foxPortrait") && game.getInt("portraitSide") == 1);
        game.press(Game.BACK);
        game.waitScreen(2);
    }

    @Test
    public void emptyEnergySpendsAHeartAndTheLastEndsTheGame() {
        start(1);
        int startX = player("posX");
        hold(Game.RIGHT, 5);
        Game.set(player, "energy", 0);
        // At 0 energy the player enters state 4, its fall, and a dialog below 6 follows; closing
        // it shows one from 6 up, with a heart spent and the player back at its start column.
        game.waitFor(() -> player("state") == 4);
        game.waitFor(() -> game.getInt("screen") == 120 && game.getInt("currentDialog") < 6);
        game.press(Game.BACK);
        game.waitFor(() -> game.getInt("screen") == 120 && game.getInt("currentDialog") >= 6);
        assertEquals(2, game.getInt("heartCount"));
        assertEquals(startX, player("posX"));
        assertTrue(game.getLong("spawnTime") > System.currentTimeMillis());
        game.press(Game.BACK);
        game.set("heartCount", 1);
        Game.set(player, "energy", 0);
        game.set("spawnTime", 0L);
        game.waitFor(() -> game.getInt("screen") == 120 && game.getInt("currentDialog") < 6);
        game.press(Game.BACK);
        game.waitFor(() -> game.getInt("screen") == 120 && game.getInt("currentDialog") == 9);
        assertEquals(0, game.getInt("heartCount"));
        game.press(Game.BACK);
        game.waitScreen(121);
    }

    @Test
    public void backPausesAndTheQuitQuestionLeadsToTheMenu() {
        start(1);
        // Each pair is a key and the screen it leads to: BACK pauses (119) and resumes (2), and
        // CONFIRM on the pause screen asks to quit (203); there, CONFIRM returns to play and BACK
        // goes to the menu (1).
        int[][] steps = {{Game.BACK, 119}, {Game.BACK, 2}, {Game.BACK, 119}, {Game.CONFIRM, 203},
            {Game.CONFIRM, 2}, {Game.BACK, 119}, {Game.CONFIRM, 203}, {Game.BACK, 1}};
        for (int[] step : steps) {
            game.press(step[0]);
            game.waitScreen(step[1]);
        }
    }

    @Test
    public void losingTheDisplayDuringPlayGoesToTheMenu() {
        start(1);
        // Showing another Displayable takes the display away from the game, which then falls back
        // to the main menu.
        game.display.getDisplay().setCurrent(new javax.microedition.lcdui.Form(""));
        game.waitScreen(1);
    }

    @Test
    public void aHighScoreTakesANameAndStaysAfterQuitting() {
        start(7);
        game.set("score", 500);
        // Closing the last level's final dialog ends the game at screen 121; CONFIRM there leads
        // to name entry, screen 201.
        game.call(game.screen, "openDialog", game.getInt("dialogCount"));
        game.press(Game.BACK);
        game.waitScreen(121);
        game.press(Game.CONFIRM);
        game.waitScreen(201);
        // These key presses on the name entry must leave the typed name "JA".
        int[] keys = {Game.RIGHT, Game.DOWN, Game.FIRE, Game.LEFT, Game.FIRE, Game.BACK, Game.UP, Game.FIRE};
        for (int key : keys) {
            game.press(key);
        }
        game.waitFor(() -> "JA".equals(game.get("typedName")));
        game.press(Game.CONFIRM);
        game.waitScreen(202);
        game.press(Game.BACK);
        game.waitScreen(1);
        RecordStoreManager records = game.common.getRecordStoreManager();
        game.press(Game.BACK);
        game.waitFor(() -> game.get("thread") == null);
        // A new Game on the same record store manager checks that the score, the name and the
        // progress byte were saved.
        game = Game.atMenu(records);
        Object store = game.get("scoreStore");
        assertEquals(500, ((int[]) Game.get(store, "scores"))[0]);
        assertEquals("JA", game.call(game.screen, "decodeText", ((byte[][]) Game.get(store, "names"))[0]));
        assertNotEquals(0, ((byte[]) Game.get(store, "bytes"))[2]);
    }
}
