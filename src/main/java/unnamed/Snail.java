package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Enemy that crawls along its ledge; touching it slows the player down for a while.
 */
public final class Snail extends GameObject implements GameListener {
    public Snail(int x, int y, GameScreen owner) {
        super(x, y, GameListener.sizes[10], GameListener.sizes[11], 5, owner);
        health = 30;
        heading = 1;
    }

    /** Crawls 1 pixel a frame and turns at a wall or where the ledge ends. */
    public final void update() {
        // Probe one pixel past the body's edge in the crawl direction.
        int ahead = posX + heading * (bodyWidth / 2 + 1);
        // Moves only if the spot ahead is free above the feet and has ground 5 pixels below them;
        // otherwise it turns in place.
        if ((super.screen.isBlocked(ahead, posY - 1) == 0) && (super.screen.isBlocked(ahead, posY + 5) != 0)) {
            posX += heading;
        } else {
            heading = -heading;
        }
        if (touchesPlayer()) {
            super.screen.player.slowTimer = 60;
        }
    }

    public final void paint(Graphics g) {
        // Heading -1 picks images 0 and 1, heading 1 picks 2 and 3.
        drawBody(g, super.screen.snailImages[heading + 1 + ((super.screen.animClock / 100) & 1)]);
    }
}
