package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Shot of a Turret (type 13) or a Soldier (type 14): flies straight, hurts the player it meets and
 * is finished at a wall, off the map or on a hit.
 */
public final class Projectile extends GameObject {
    public Projectile(int x, int y, int projectileType, int direction, GameScreen owner) {
        // The body is 8 by 4 pixels.
        super(x, y, 8, 4, projectileType, owner);
        heading = direction;
    }

    public final void update() {
        // 4 pixels a frame; the wall test comes first, so a shot that ends in a wall cannot also
        // hurt the player that frame.
        posX += 4 * heading;
        if (super.screen.isBlocked(posX, posY) != 0) {
            finished = true;
        } else if (touchesPlayer()) {
            super.screen.player.takeHit(10);
            finished = true;
        }
    }

    public final void paint(Graphics g) {
        drawBody(g, type == 13 ? super.screen.turretShotImage : super.screen.soldierShotImage);
    }
}
