package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of everything in the level: position at the middle of the feet, a body box above it, and
 * the shared jump motion (gravity and landing).
 */
public abstract class GameObject {
    public GameScreen screen;
    /**
     * posX and posY are map pixels; screenX and screenY are set only by drawBody.
     */
    public int posX, posY, screenX, screenY, shakeX, shakeY, bodyWidth, bodyHeight, type;
    public int health, state, heading, hitTimer, imageIndex, animTime, vy, forcedDir;
    public int tileX, tileY, lives, queued;
    public boolean finished;

    public GameObject(int x, int y, int width, int height, int objectType, GameScreen owner) {
        posX = x;
        posY = y;
        bodyWidth = width;
        bodyHeight = height;
        type = objectType;
        screen = owner;
    }

    public abstract void paint(Graphics g);

    /**
     * Falls one pixel at a time while in the air (state 0) or without floor below, lands on a
     * solid tile (state 1) and stops rising at a ceiling. The fall of state 4 moves itself.
     */
    public void update() {
        // State 4 moves itself, so gravity and landing must not touch it.
        if (state == 4) {
            return;
        }
        // A standing or walking object with no solid tile at its feet starts falling from rest.
        if ((state != 0) && (screen.isBlocked(posX, posY) == 0)) {
            setState(0);
            vy = 0;
        }
        if (state != 0) {
            return;
        }
        // Moves one pixel per step, so a fall of up to 9 pixels a frame cannot pass through a
        // floor.
        for (int i = Math.abs(vy); i > 0; i--) {
            if ((vy > 0) && (screen.isBlocked(posX, posY) != 0)) {
                vy = 0;
                // Snaps the feet to the top of the 20-pixel tile: posY 387 becomes 380.
                posY -= posY % 20;
                setState(1);
                return;
            }
            // A bridge lets a jump through from below.
            if ((vy < 0) && (screen.isBlocked(posX, posY - bodyHeight) != 0) && (screen.tileValue != '-')) {
                vy = 0;
                break;
            }
            posY += vy > 0 ? 1 : -1;
        }
        // Gravity: a jump started with vy -10 rises 10 + 9 + ... + 1 = 55 pixels, then falls at
        // most 9 a frame.
        if (vy < 9) {
            vy++;
        }
    }

    public void setState(int newState) {
        state = newState;
    }

    /** Starts a jump with the given upward speed when standing or walking. */
    public void jump(int speed) {
        // Only states 1 and 2 may jump, so there is no second jump in the air.
        if ((state == 1) || (state == 2)) {
            setState(0);
            vy = speed;
        }
    }

    /** An enemy hit shakes the body; the defeat scores 25 and removes it. */
    public void takeHit(int damage) {
        // A defeated object takes no more hits, so it scores only once.
        if (health <= 0) {
            return;
        }
        // drawBody shakes the body for the next 7 paints.
        hitTimer = 7;
        health -= damage;
        if (health <= 0) {
            screen.addScore(25);
            finished = true;
        }
    }

    /** True when the screen point (x, y) is inside the body. */
    public boolean hit(int x, int y) {
        // Uses the screen coordinates of the last drawBody, so it is right only after a paint.
        return (x >= screenX - bodyWidth / 2) && (x <= screenX + bodyWidth / 2)
                && (y >= screenY - bodyHeight) && (y <= screenY);
    }

    /** True when the body overlaps the player's body. */
    public final boolean touchesPlayer() {
        Player p = screen.player;
        // Strict comparisons: bodies that only meet at an edge do not touch. Player 20 and bee 16
        // wide touch when their centres are under 18 apart.
        return (Math.abs(p.posX - posX) < (p.bodyWidth + bodyWidth) / 2)
                && (p.posY - p.bodyHeight < posY) && (posY - bodyHeight < p.posY);
    }

    /** Draws the image standing on the feet, shaking while hitTimer lasts. */
    public final void drawBody(Graphics g, Image image) {
        screenX = posX - screen.cameraX;
        screenY = posY - screen.cameraY;
        shakeX = 0;
        shakeY = 0;
        if (hitTimer > 0) {
            shakeX = GameScreen.randomInt(3) - 1;
            shakeY = GameScreen.randomInt(3) - 1;
            hitTimer--;
        }
        // Anchored at the bottom centre, so the image stands on the feet point.
        g.drawImage(image, screenX + shakeX, screenY + shakeY, Graphics.HCENTER | Graphics.BOTTOM);
    }
}
