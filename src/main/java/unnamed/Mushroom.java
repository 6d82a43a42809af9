/*
 * Standing enemy with 20 health that never moves: each frame it sets the player's reverseTimer to
 * 60 while their bodies overlap, and it swaps between two images each 100 units of the screen's
 * animClock.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Standing enemy; touching it reverses the player's walking for a while.
 */
public final class Mushroom extends GameObject implements GameListener {
    public Mushroom(int x, int y, GameScreen owner) {
        super(x, y, GameListener.sizes[8], GameListener.sizes[9], 4, owner);
        health = 20;
    }

    public final void update() {
        if (touchesPlayer()) {
            super.screen.player.reverseTimer = 60;
        }
    }

    public final void paint(Graphics g) {
        drawBody(g, super.screen.mushroomImages[(super.screen.animClock / 100) & 1]);
    }
}
