/*
 * Runs a walking enemy that, at random intervals, fires two projectiles at once, one to each side.
 * State 2 walks and state 3 shoots, both timed by timer, which rises 50 per update unless hitTimer
 * is set. Defeat keeps state 2 with threshold 15, slides the body away from the player, and then
 * marks it finished. paint always uses the same image row and shakes the sprite while it is hit.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Turret extends GameObject implements GameListener {
    public int timer, delay, threshold, width, fireTimer, moveTimer, dir, nextX;

    public Turret(int x, int y, GameScreen owner) {
        super(x, y, GameListener.sizes[4], GameListener.sizes[5], 2, owner);
        timer = 0;
        delay = 0;
        threshold = 2;
        width = 65;
        fireTimer = 20;
        moveTimer = 0;
        dir = 0;
        nextX = 0;
        health = 40;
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
                int f = timer / 100;
                if (f > 5) {
                    f = 5;
                }
                if (threshold == 15) {
                    f = 2;
                }
                // The walk strip uses 64 by 42 cells, centered on posX; the firing state's clip is
                // 65 wide.
                g.setClip((screenX - 32) + shakeX, (screenY - 42) + shakeY, 64, 42);
                g.drawImage(super.screen.turretImages[0][1],
                        ((screenX - 32) - f * 64) + shakeX, (screenY - 42) + shakeY, 0);
                break;

            case 3:
                f = 0;
                g.setClip((screenX - width / 2) + shakeX, (screenY - 42) + shakeY, width, 42);
                g.drawImage(super.screen.turretImages[0][1],
                        ((screenX - width / 2) - f * width) + shakeX, (screenY - 42) + shakeY, 0);
                break;
        }
        // Restores a full-screen clip after drawing.
        g.setClip(0, 0, 128, 128);
    }

    public final void update() {
        switch (state) {
            case 2:
                if (fireTimer > 0 && health > 0) {
                    fireTimer--;
                    if (fireTimer == 0) {
                        setState(3);
                        // The next volley waits 20 updates plus randomInt(40).
                        fireTimer = GameScreen.randomInt(40) + 20;
                        timer = 0;
                        return;
                    }
                }
                delay = 50;
                if (hitTimer == 0) {
                    timer += delay;
                }
                // With threshold 2 this only restarts the timer. After defeat sets threshold 15,
                // reaching it marks the object finished.
                if ((timer / 100) == threshold) {
                    if (threshold > 10) {
                        finished = true;
                        setState(4);
                    }
                    timer = 0;
                    return;
                }
                // The defeat slide moves 3 pixels per update for five updates once timer is at
                // least 400.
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
                // The volley fires once, when timer passes 300 with no hit active: one projectile
                // 32 pixels right and 37 up heading right, one 32 left and 25 up heading left.
                if ((timer == 300) && (hitTimer <= 0)) {
                    super.screen.gameObjects.addElement(new Projectile(posX + 32, posY - 37, 13, 1, super.screen));
                    super.screen.gameObjects.addElement(new Projectile(posX - 32, posY - 25, 13, -1, super.screen));
                }
                // Returns to walking at 400, two updates after the volley.
                if ((timer / 100) == 4) {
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

    /**
     * Unlike Soldier, a turret does not turn toward the player when hit; it only shakes, pauses
     * and loses health.
     */
    public final void takeHit(int damage) {
        if (health <= 0) {
            return;
        }
        hitTimer = 7;
        health -= damage;
        if (health <= 0) {
            defeat();
        }
    }

    public final void defeat() {
        setState(2);
        threshold = 15;
        // Timer is set after setState zeroes it, so the count to 1500 takes 22 updates.
        timer = 400;
        heading = 0;
        moveTimer = 5;
        dir = posX > super.screen.player.posX ? 1 : -1;
        super.screen.addScore(25);
    }

    /**
     * Walks 2 pixels per update. It moves only when the spot ahead at body height is free or a
     * bridge and there is ground 5 pixels below; otherwise it reverses heading.
     */
    private void move(int speed) {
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
