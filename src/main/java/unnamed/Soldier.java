/*
 * Runs a patrolling enemy that walks back and forth, stopping at walls and ledges, and fires a
 * single projectile in the direction it faces at random intervals. update uses state 2 for walking
 * and state 3 for shooting, both timed by timer, which rises 50 per update except while hitTimer
 * is set. paint draws the cell for the current state with a shake while hit. takeHit turns the
 * soldier toward the player, and defeat reuses state 2 with threshold 15 for a short knockback
 * before the object is marked finished.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Soldier extends GameObject implements GameListener {
    /**
     * fireTimer counts updates until the next shot; moveTimer and dir drive the knockback after
     * defeat; threshold is the timer cell that ends a state 2 cycle.
     */
    public int timer, delay, threshold, width, height, frame, fireTimer, moveTimer, dir, nextX;

    public Soldier(int x, int y, GameScreen owner) {
        super(x, y, GameListener.sizes[6], GameListener.sizes[7], 3, owner);
        timer = 0;
        delay = 0;
        threshold = 2;
        width = 43;
        height = 50;
        frame = 0;
        fireTimer = 20;
        moveTimer = 0;
        dir = 0;
        nextX = 0;
        health = 50;
        setState(2);
        heading = 1;
    }

    public final void paint(Graphics g) {
        screenX = posX - super.screen.cameraX;
        screenY = posY - super.screen.cameraY;
        shakeX = 0;
        shakeY = 0;
        if (hitTimer > 0) {
            shakeX = GameScreen.randomInt(3) - 1;
            shakeY = GameScreen.randomInt(3) - 1;
            hitTimer--;
        }
        switch (state) {
            case 2:
                // During patrol, timer resets at 200, so the cell is 0 or 1; after defeat it is
                // pinned to cell 2.
                int f = timer / 100;
                if (f > 5) {
                    f = 5;
                }
                if (threshold == 15) {
                    f = 2;
                }
                g.setClip((screenX - width / 2) + shakeX, (screenY - height) + shakeY, width, height);
                g.drawImage(super.screen.soldierImages[0][frame],
                        ((screenX - width / 2) - f * width) + shakeX, (screenY - height) + shakeY, 0);
                break;

            case 3:
                f = 0;
                g.setClip((screenX - width / 2) + shakeX, (screenY - height) + shakeY, width, height);
                g.drawImage(super.screen.soldierImages[0][frame], ((screenX - width / 2) - f * width) + shakeX, (screenY - height) + shakeY, 0);
                break;
        }
        // Resets the clip to the full 128 by 128 area so that later drawing is not confined to
        // this sprite.
        g.setClip(0, 0, 128, 128);
    }

    public final void update() {
        if (heading == -1) {
            frame = 0;
        }
        if (heading == 1) {
            frame = 1;
        }
        switch (state) {
            case 2:
                // A defeated soldier never counts down to another shot.
                if (fireTimer > 0 && health > 0) {
                    fireTimer--;
                    if (fireTimer == 0) {
                        setState(3);
                        // The next shot waits 20 updates plus a random amount from randomInt(40).
                        fireTimer = GameScreen.randomInt(40) + 20;
                        timer = 0;
                        return;
                    }
                }
                delay = 50;
                if (hitTimer == 0) {
                    timer += delay;
                }
                // Threshold 2 only restarts the timer, but after defeat (threshold 15) it marks
                // the object finished at timer 1500.
                if ((timer / 100) == threshold) {
                    if (threshold > 10) {
                        finished = true;
                        setState(4);
                    }
                    timer = 0;
                    return;
                }
                // After defeat, timer starts at 400, so the first five updates push the body 3
                // pixels each, 15 in all, away from the player.
                if ((moveTimer > 0) && (timer >= 400)) {
                    moveTimer--;
                    posX += dir * 3;
                }
                move(heading);
                return;

            case 3:
                if (health <= 0) {
                    return;
                }
                delay = 50;
                if (hitTimer == 0) {
                    timer += delay;
                }
                // Timer moves in steps of 50 and stops while hit, so it equals 200 with no hit
                // active only once per burst, and one projectile is fired.
                if ((timer == 200) && (hitTimer <= 0)) {
                    super.screen.gameObjects.addElement(new Projectile(posX + (20 * heading), posY - 22, 14, heading, super.screen));
                }
                if ((timer / 100) == 3) {
                    setState(2);
                    timer = 0;
                    return;
                }
                return;
        }
    }

    public final void setState(int newState) {
        timer = 0;
        super.setState(newState);
    }

    public final void takeHit(int damage) {
        if (health <= 0) {
            return;
        }
        // Turns to face the player when struck from behind.
        if ((super.screen.player.posX > posX) && (heading == -1)) {
            heading = 1;
        }
        if ((super.screen.player.posX < posX) && (heading == 1)) {
            heading = -1;
        }
        // hitTimer 7 makes paint shake the sprite for seven paints, and it freezes timer and
        // walking meanwhile.
        hitTimer = 7;
        health -= damage;
        if (health <= 0) {
            defeat();
        }
    }

    public final void defeat() {
        // setState zeroes timer, so timer is set to 400 afterwards. Counting 50 per update up to
        // threshold 1500 then takes 22 updates, and heading 0 keeps move from walking.
        setState(2);
        threshold = 15;
        timer = 400;
        heading = 0;
        moveTimer = 5;
        dir = posX > super.screen.player.posX ? 1 : -1;
        super.screen.addScore(25);
    }

    /**
     * Walks 2 pixels per frame, turning at walls or ledges; a bridge counts as passable.
     */
    private void move(int speed) {
        // Both probes sit one pixel past the half body width ahead. The first, at body height,
        // must be free or a bridge. The second, 5 pixels below the feet, must be solid. Otherwise
        // the soldier turns around.
        if ((speed == 0) || (state == 3) || (hitTimer > 0)) {
            return;
        }
        nextX = posX;
        nextX += 2 * heading;
        if (((super.screen.isBlocked((nextX + heading * bodyWidth / 2) + heading, posY - 1) == 0)
                || (super.screen.tileValue == '-'))
                && ((super.screen.isBlocked((nextX + heading * bodyWidth / 2) + heading, posY + 5) != 0))) {
            posX = nextX;
            return;
        }
        heading = -heading;
    }
}
