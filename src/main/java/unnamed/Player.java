/*
 * Simulates and draws the hero character. update moves health toward energy and handles death,
 * respawn, walking, attack, swing and fall animations, and pickups from the tile under the
 * character. paint draws the current animation cell and the reverse overlay. Each animation is a
 * horizontal strip of cells: animTime / 100 picks the cell, and a clip rectangle shows only that
 * cell. setState, startAttack, queueAttack and launch switch between states 0 (attack), 1 (idle),
 * 2 (walk), 3 (swing) and 4 (fall). takeHit and drainEnergy lower energy, which health then
 * follows; timers, tiles, hearts and score live on the owning GameScreen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Player extends GameObject implements GameListener {
    // Frame sizes per animation
    public int idleWidth, idleHeight, attackWidth, attackHeight, swingWidth, swingHeight, jumpWidth, jumpHeight, stunWidth, stunHeight;
    /**
     * baseRange and animSpeed are the unboosted values; update copies them into range and
     * attackSpeed at the start of every update, before applying any attack boost.
     */
    public int baseRange, animSpeed, attackSpeed, range;
    /**
     * Width and height pairs in the order idle, attack, swing, stun, jump; the first ten match the
     * constructor defaults, and the last ten are the mode 1 set.
     */
    public byte[] frameTable = {
        42, 46, 39, 47, 44, 55, 37, 50, 52, 45,
        46, 46, 42, 47, 49, 55, 37, 50, 52, 45
    };
    public boolean active;
    /**
     * maxStep and stepSize drive the state 0 animation; startX and startY are the respawn point
     * used by reset.
     */
    public int maxStep, stepSize, startX, startY;
    /**
     * energy is the target that health moves toward by 2 per update; moveDir is -1 or 1, taken
     * from imageIndex; stunTimer is counted down by paint, not update.
     */
    public int mode, energy, moveDir, stunTimer;
    public boolean dead;
    /**
     * slowTimer and reverseTimer each count down once per update in which moveStep actually moves;
     * facing is -1 while reversed; nextX is moveStep's trial position.
     */
    public int slowTimer, nextX, facing, reverseTimer;
    /**
     * Set by startAttack; it lets the attack and swing also hit on their third cell.
     */
    public boolean attacking;

    public Player(int x, int y, int playerMode, GameScreen owner) {
        super(x, y, GameListener.sizes[0], GameListener.sizes[1], 0, owner);
        maxStep = stepSize = 0;
        baseRange = 15;
        nextX = 0;
        animSpeed = 10;
        attackSpeed = animSpeed;
        range = baseRange;
        slowTimer = 0;
        idleWidth = 42;
        idleHeight = 46;
        attackWidth = 39;
        attackHeight = 47;
        swingWidth = 44;
        swingHeight = 55;
        jumpWidth = 52;
        jumpHeight = 45;
        stunWidth = 37;
        stunHeight = 50;
        active = true;
        startX = x;
        startY = y;
        mode = playerMode;
        attacking = false;

        // mode ends as 1 whatever playerMode was, so the width swap below runs for every Player.
        mode = 1;
        if (mode == 1) {
            // Replaces the idle, attack and swing widths, e.g. idle becomes 46 instead of 42.
            idleWidth = frameTable[10];
            attackWidth = frameTable[12];
            swingWidth = frameTable[14];
        }
        // Entering state 0 also zeroes maxStep, so the attack animation holds on its first cell
        // until startAttack sets a step limit.
        setState(0);
        heading = 1;
        stunTimer = 0;
        health = 100;
        energy = health;
        active = true;
    }

    public final void paint(Graphics g) {
        // paint stores screenX and screenY, and update's swing hit reads them later, so the hit
        // uses the camera position from the last paint.
        screenX = posX - super.screen.cameraX;
        screenY = posY - super.screen.cameraY;

        // During spawn protection, drawing is skipped while animClock / 100 is 0 or 2, which makes
        // the character flicker.
        if ((super.screen.spawnTime > super.screen.now) && (((super.screen.animClock / 100) == 2) || ((super.screen.animClock / 100) == 0))) {
            return;
        }

        if (stunTimer <= 0) {
            switch (state) {
                case 0:
                    g.setClip(screenX - attackWidth / 2, screenY - attackHeight, attackWidth, attackHeight);
                    g.drawImage(super.screen.animFrames[1][imageIndex],
                            screenX - attackWidth / 2 - attackWidth * (animTime / 100),
                            screenY - attackHeight, 0);
                    // A hit is sent on cell 1 every time. On cell 2 it is sent only when attacking
                    // is set. The hit point is 20 pixels in front and 30 pixels below the top of
                    // the idle frame.
                    if ((animTime / 100 == 1) || ((animTime / 100 == 2) && attacking)) {
                        super.screen.hitObjectsAt(screenX + moveDir * 20, (screenY - idleHeight) + 30, range);
                    }
                    break;

                case 1:
                    g.setClip(screenX - idleWidth / 2, screenY - idleHeight, idleWidth, idleHeight);
                    // Idle always shows the strip's first cell, because this case has no animTime
                    // offset.
                    g.drawImage(super.screen.animFrames[0][imageIndex], screenX - idleWidth / 2, screenY - idleHeight, 0);
                    break;

                case 2:
                    g.setClip(screenX - idleWidth / 2, screenY - idleHeight, idleWidth, idleHeight);
                    // update steps animTime by 50, so each walk cell is shown for two updates.
                    g.drawImage(super.screen.animFrames[0][imageIndex],
                            screenX - idleWidth / 2 - idleWidth * (animTime / 100),
                            screenY - idleHeight, 0);
                    break;

                case 3:
                    // The swing clip moves left by 3 pixels when imageIndex is 1, matching the
                    // drawImage offset below.
                    g.setClip(screenX - swingWidth / 2 - (imageIndex * 3), screenY - swingHeight, swingWidth, swingHeight);
                    g.drawImage(super.screen.animFrames[2][imageIndex],
                            screenX - swingWidth / 2 - swingWidth * (animTime / 100) - (imageIndex * 3),
                            screenY - swingHeight, 0);
                    break;

                case 4:
                    g.setClip(screenX - jumpWidth / 2, screenY - jumpHeight, jumpWidth, jumpHeight);
                    // The fall strip has two cells, chosen by the parity of animClock / 100 rather
                    // than by animTime.
                    g.drawImage(super.screen.fallImage,
                            screenX - jumpWidth / 2 - jumpWidth * ((super.screen.animClock / 100) & 1),
                            screenY - jumpHeight, 0);
                    break;
            }
        } else {
            // The stun cell is (stunTimer / 100) & 3.
            g.setClip(screenX - stunWidth / 2, screenY - stunHeight, stunWidth, stunHeight);
            g.drawImage(super.screen.animFrames[3][imageIndex],
                    (screenX - stunWidth / 2) - ((stunTimer / 100) & 3) * stunWidth,
                    screenY - stunHeight, 0);
            // A stun of 200 lasts four paints, showing cells 2, 1, 1 and 0 as the timer drops 200,
            // 150, 100, 50.
            stunTimer -= 50;
        }

        if (reverseTimer > 0) {
            // The reverse overlay uses a 19 by 17 cell and alternates between two cells as
            // animClock / 100 changes.
            g.setClip(posX - super.screen.cameraX - 9, posY - super.screen.cameraY - overlayOffset, 19, 17);
            g.drawImage(super.screen.reverseImages[imageIndex],
                    posX - super.screen.cameraX - 19 * ((3 + super.screen.animClock / 100) & 1) - 9,
                    posY - super.screen.cameraY - overlayOffset, 0);
        }
    }

    /**
     * Respawns at the starting point with health 2, which then climbs by 2 per update toward
     * energy 100, protected for 3 seconds.
     */
    private void reset() {
        dead = false;
        posX = startX;
        posY = startY;
        health = 2;
        energy = 100;
        reverseTimer = 0;
        slowTimer = 0;
        stunTimer = 0;
        heading = 1;
        imageIndex = 1;
        state = 1;
        forcedDir = 0;
        // takeHit ignores damage until now passes spawnTime, and paint flickers until then.
        super.screen.spawnTime = super.screen.now + 3000L;
        super.screen.updateCamera();
        super.screen.setScreen(2);
    }

    public final void update() {
        // Runs the base update first; the range, speed and health adjustments below build on its
        // result.
        super.update();
        range = baseRange;
        attackSpeed = animSpeed;
        // While the attack boost lasts, range grows by a third (15 becomes 20), and attackSpeed is
        // cut to a third (10 becomes 3).
        if (super.screen.attackBoostUntil > super.screen.now) {
            range += baseRange / 3;
            attackSpeed = animSpeed / 3;
        }
        // With an odd gap the two checks can cancel: health 100 and energy 95 go 98, 96, and then
        // stay at 96, dropping to 94 and rising again in the same update.
        if (energy < health) {
            health -= 2;
        }
        if (energy > health) {
            health += 2;
        }
        // heading 0 leaves imageIndex unchanged, so a stopped or stunned character keeps facing
        // its last direction.
        if (heading == -1) {
            imageIndex = 0;
        }
        if (heading == 1) {
            imageIndex = 1;
        }
        // An inactive player still has health and facing updated but skips death, movement,
        // animation and pickups.
        if (!active) {
            return;
        }
        // Running out of health does not kill at once; it starts the fall state, and dead is set
        // only once the body drops off screen.
        if ((health <= 0) && (state != 4)) {
            launch();
            return;
        }
        moveDir = imageIndex == 0 ? -1 : 1;
        // Each death spends one heart and respawns; the last heart opens dialog 9 and sets game
        // over, and with none left the screen changes to 121.
        if (dead) {
            if (super.screen.heartCount > 1) {
                super.screen.heartCount--;
                reset();
                super.screen.openDialog(6 + GameScreen.randomInt(3));
                return;
            } else if (super.screen.heartCount == 1) {
                super.screen.heartCount--;
                super.screen.openDialog(9);
                super.screen.gameOver = true;
                return;
            } else if (super.screen.heartCount == 0) {
                super.screen.setScreen(121);
            }
            return;
        }
        // A non-zero forcedDir overrides the heading for movement.
        moveStep(forcedDir == 0 ? heading : forcedDir);
        switch (state) {
            case 0:
                // animTime advances until it reaches maxStep cells. With stepSize 25 and maxStep
                // 3, it takes 12 updates to reach 300 and then stops.
                if ((animTime / 100) < maxStep) {
                    animTime += stepSize;
                }
                break;

            case 1:
                if (heading != 0) {
                    setState(2);
                }
                break;

            case 2:
                animTime += 50;
                // The walk wraps when the cell index equals the strip width divided by idleWidth;
                // for a strip four cells wide, animTime returns to 0 on reaching 400.
                if ((animTime / 100) == (super.screen.animFrames[0][imageIndex].getWidth() / idleWidth)) {
                    animTime = 0;
                }
                if (heading == 0) {
                    setState(1);
                }
                break;

            case 3:
                // stepSize is forced to 50 here, replacing the 100 that startAttack sets, so each
                // swing cell lasts two updates.
                stepSize = 50;
                animTime += stepSize;
                if ((animTime / 100) == (super.screen.animFrames[2][imageIndex].getWidth() / swingWidth)) {
                    setState(1);
                }
                if (((animTime / 100) == 2) && attacking) {
                    super.screen.hitObjectsAt(screenX + 18 * moveDir, (screenY - idleHeight) + 21, range);
                }
                break;

            case 4:
                // Simple gravity: launch sets vy to -9, so the body rises 9, 8, 7 and so on
                // pixels, then falls faster each update.
                posY += vy;
                vy++;
                // Once the frame's top is more than 128 pixels down the screen, a random dialog
                // opens and the next update handles the death.
                if ((screenY - jumpHeight) > 128) {
                    super.screen.openDialog(GameScreen.randomInt(6));
                    dead = true;
                    return;
                }
                break;
        }
        // Letter tiles A to Z open dialog tileValue - 'A' and are cleared so that
        // this happens only once.
        if ((super.screen.isBlocked(posX, posY - 10) == 0)
                && ((super.screen.tileValue - 'A') >= 0)
                && ((super.screen.tileValue - 'A') < 26)) {
            super.screen.clearTileAt(posX, posY - 10);
            super.screen.openDialog(super.screen.tileValue - 'A');
        }
        // Any exception while reading the tile, such as an index past the map edge, is caught, and
        // that update simply skips pickups.
        try {
            // Tiles are 20 pixels square and probed 10 pixels above the feet; posX 45 and posY 70
            // give tile (2, 3).
            tileX = posX / 20;
            tileY = (posY - 10) / 20;
            switch (super.screen.tiles[tileX][tileY]) {
                case '0':
                    // Extends spawn protection by 10 seconds, counted from whichever is later: the
                    // current end or now. Writing 0 to the tile removes it.
                    super.screen.spawnTime = Math.max(super.screen.spawnTime, super.screen.now) + 10000L;
                    super.screen.tiles[tileX][tileY] = 0;
                    super.screen.addScore(15);
                    return;
                case '1':
                case '2':
                case '3':
                case '4':
                    super.screen.addScore(50);
                    // Four collected keys clear the map markers.
                    super.screen.keysCollected++;
                    super.screen.tiles[tileX][tileY] = 0;
                    if (super.screen.keysCollected == 4) {
                        super.screen.clearMapMarkers();
                    }
                    return;
                case '5':
                    // Hearts are only taken below 5, and otherwise the tile is left in place; the
                    // same holds for energy tiles at full energy.
                    if (super.screen.heartCount < 5) {
                        super.screen.blink = 15;
                        super.screen.heartCount++;
                        super.screen.tiles[tileX][tileY] = 0;
                        super.screen.addScore(25);
                        return;
                    }
                    return;
                case '6':
                    if (energy < 100) {
                        energy = 100;
                        super.screen.tiles[tileX][tileY] = 0;
                        super.screen.addScore(5);
                        return;
                    }
                    return;
                case '7':
                    if (energy < 100) {
                        // Adds 33 and caps at 100, so energy 80 becomes 100, not 113.
                        energy += 33;
                        if (energy > 100) {
                            energy = 100;
                        }
                        super.screen.tiles[tileX][tileY] = 0;
                        super.screen.addScore(25);
                        return;
                    }
                    return;
                case '8':
                    // Extends the attack boost by 10 seconds from the later of the current end or
                    // now.
                    super.screen.attackBoostUntil = Math.max(super.screen.attackBoostUntil, super.screen.now) + 10000L;
                    super.screen.tiles[tileX][tileY] = 0;
                    super.screen.addScore(15);
                    return;
                case '9':
                    super.screen.addScore(100);
                    super.screen.tiles[tileX][tileY] = 0;
                    return;
                case '?':
                    // Extends the double-score window in the same stacking way.
                    super.screen.doubleScoreUntil = Math.max(super.screen.doubleScoreUntil, super.screen.now) + 10000L;
                    super.screen.tiles[tileX][tileY] = 0;
                    super.screen.addScore(5);
                    return;
                case '~':
                    // Spike damage applies only while animClock / 100 is 0, not on every update
                    // spent on the tile.
                    if ((super.screen.animClock / 100) == 0) {
                        takeHit(5);
                    }
                    return;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Moves 3 pixels per frame, or 1 while slowTimer lasts. While reverseTimer lasts, the direction
     * is reversed.
     */
    private void moveStep(int dir) {
        // No movement while the direction is 0, or while swinging, stunned or falling.
        if ((dir == 0) || (state == 3)
                || (stunTimer > 0) || (state == 4)) {
            return;
        }

        facing = 1;
        if (reverseTimer > 0) {
            reverseTimer--;
            facing = -1;
        }
        // With bodyWidth 20, moving right from posX 100 gives nextX 103 and probes x 109 (103 + 5
        // + 1).
        nextX = posX;
        if (slowTimer > 0) {
            nextX += 1 * dir * facing;
            slowTimer--;
        } else {
            nextX += 3 * dir * facing;
        }

        // Probes one pixel past a quarter of the body width ahead. A bridge always lets the player
        // through.
        if ((super.screen.isBlocked((nextX + (dir * facing * (bodyWidth >> 2))) + dir * facing, posY - 1) == 0)
                || (super.screen.tileValue == '-')) {
            posX = nextX;
        }
    }

    /**
     * animTime is zeroed before the base setState, so every state change restarts its animation
     * from the first cell.
     */
    public final void setState(int newState) {
        animTime = 0;
        super.setState(newState);
        if (state == 0) {
            maxStep = 0;
        }
    }

    public final void startAttack() {
        if (state == 4) {
            return;
        }
        attacking = true;
        // In state 0, while not rising (vy >= 0), the attack plays three cells at 25 per update.
        if ((state == 0) && (vy >= 0)) {
            stepSize = 25;
            maxStep = 3;
        }
        // From idle or walking, the swing state starts; update then drives it and returns to idle
        // at the strip's end.
        if ((state == 1) || (state == 2)) {
            stepSize = 100;
            animTime = 0;
            setState(3);
        }
    }

    /**
     * vy must be set before setState(4), since state 4's update adds vy to posY right away.
     */
    public final void launch() {
        vy = -9;
        setState(4);
    }

    /**
     * Ignored during spawn protection. Otherwise it stuns for four paints, stops walking by
     * zeroing heading, and lowers energy, which health then follows.
     */
    public final void takeHit(int damage) {
        if (super.screen.spawnTime > super.screen.now) {
            return;
        }
        stunTimer = 200;
        heading = 0;
        energy -= damage;
    }

    /**
     * Unlike takeHit, this ignores spawn protection and causes no stun.
     */
    public final void drainEnergy(int amount) {
        energy -= amount;
    }

    public final void queueAttack(int attackRange) {
        if ((state == 3) || (stunTimer > 0)
                || (state == 4) || !active) {
            return;
        }
        // Refused while swinging, stunned, falling or inactive; otherwise it marks the attack
        // queued and starts it.
        queued = 1;
        startAttack();
    }
}
