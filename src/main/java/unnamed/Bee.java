package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Enemy that flies to and fro; touching it drains the player's energy.
 */
public final class Bee extends GameObject implements GameListener {
    public Bee(int x, int y, GameScreen owner) {
        super(x, y, GameListener.sizes[12], GameListener.sizes[13], 6, owner);
        health = 10;
        heading = 1;
    }

    /** Flies 2 pixels a frame and turns every 40 frames or at a wall. */
    public final void update() {
        animTime++;
        // The probe looks 2 pixels past the body's edge in the flight direction, one above the
        // feet; a turning frame does not move.
        if ((animTime % 40 == 0) || (super.screen.isBlocked(posX + heading * (bodyWidth / 2 + 2), posY - 1) != 0)) {
            heading = -heading;
        } else {
            posX += 2 * heading;
        }
        if (touchesPlayer()) {
            super.screen.player.drainEnergy(2);
        }
    }

    public final void paint(Graphics g) {
        // Heading -1 picks row 0 and heading 1 row 1; the frame flips every 100 ticks of
        // animClock.
        drawBody(g, super.screen.beeImages[(heading + 1) / 2][(super.screen.animClock / 100) & 1]);
    }
}
