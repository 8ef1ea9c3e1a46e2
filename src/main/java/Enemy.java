/*
 * Shared behaviour for all enemy types. load() sets defaults and loads animation 37, and
 * subclasses override init, update and setState while calling these helpers from their state
 * machines. Hits arrive through jumpAttack() and takeDamage(), which may lower health and enter
 * state 22. checkTerrain() runs after each move: it snaps to tiles, sets turnPending at ledges and
 * tiles ahead, and sends an unsupported enemy to state 4, where accelerate() builds velocityY
 * until hitWall. Types 18, 5, 19, 3 and 12 always count as on screen and are always drawn.
 */
import javax.microedition.lcdui.Graphics;

abstract class Enemy extends Entity {
    protected boolean chasing;
    /**
     * Reported by isMoving(); Boss raises it for a single frame per step of attack phase 3.
     */
    protected boolean moving;
    /**
     * Set by jumpAttack(); Walker.setState picks animation 5 over 4 when it is true.
     */
    protected boolean hitFlag;
    public boolean visible;
    protected boolean guarding;
    /**
     * Animation-37 sprite that handleInput() plays; while it is active and unfinished, paint()
     * draws it instead of the body. It is separate from the bar that drawHealthBar() draws.
     */
    private Sprite healthBar;
    /**
     * Distance above the screen Y of posY at which drawHealthBar() places the bar.
     */
    protected int healthBarY;

    protected final boolean isChasing() {
        return this.chasing;
    }

    protected final boolean isMoving() {
        return this.moving;
    }

    /**
     * Subclasses call this first and then overwrite what they need; energy is the maximum that the
     * health bar divides by.
     */
    protected final void load() {
        super.load();
        this.health = 2;
        this.energy = 2;
        this.tag = 2;
        this.ammo = 1;
        this.target = 8192;
        this.counter = 1024;
        GameUtil.loadAnimation(37, 0);
        this.healthBar = new Sprite(37, 0);
        this.healthBarY = 0;
        this.visible = false;
    }

    protected abstract void update(int dt, int step, int targetX, int targetY);

    protected final void animate(int dt, int targetX, int targetY) {
        super.animate(dt, targetX, targetY);

        if (this.healthBar.isActive() && !this.healthBar.isFinished()) {
            this.healthBar.update(dt);
        }

    }

    protected void paint(Graphics g) {
        byte visible;
        // The culling margin is half the anchor size on each side: with anchorX 40 the enemy is
        // drawn while screenX lies strictly between -20 and screenWidth + 20.
        if (this.type != 18 && this.type != 5 && this.type != 19 && this.type != 3 && this.type != 12) {
            int screenX = GameUtil.mapLevel.worldToScreenX(this.posX);
            int screenY = GameUtil.mapLevel.worldToScreenY(this.posY);
            visible = (byte) (screenX > -(this.anchorX >> 1) && screenX < GameUtil.screenWidth + (this.anchorX >> 1) && screenY > -(this.anchorY >> 1) && screenY < GameUtil.screenHeight + (this.anchorY >> 1) ? 1 : 0);
        } else {
            visible = 1;
        }

        if (visible != 0) {
            if (this.healthBar.isActive() && !this.healthBar.isFinished()) {
                this.healthBar.draw(g, this.getScreenX(), this.getScreenY());
                // Returning here skips the body, so the two sprites are never drawn together.
                return;
            }
            super.paint(g);
        }

    }

    /**
     * Called each frame in a blocking state: hitting a wall flips the facing and sets turnPending,
     * and either the wall or the end of the animation moves to nextState.
     */
    protected final void handleBlock(int nextState) {
        if (this.hitWall) {
            this.facingRight = !this.facingRight;
            this.turnPending = true;
        }

        if (this.hitWall || super.bodySprite.isFinished()) {
            this.setState(nextState);
        }

    }

    protected final void handleInput(int command) {
        // These types ignore commands; for the others, command 7 plays animation 1 and command 8
        // plays animation 0 on the extra sprite, with transform 0.
        if (this.type == 5 || this.type == 18 || this.type == 19 || this.type == 3) {
            return;
        }
        int anim = -1;

        switch (command) {
            case 7:
                anim = 1;
                break;
            case 8:
                anim = 0;
                break;
            default:
                break;
        }

        if (anim != -1) {
            this.healthBar.play(anim, false, 0);
        }

    }

    protected final void attack(int dt) {
        this.accelerate(dt, 9);
    }

    protected final void jumpAttack(int lastCommand, int cmd) {
        if (this.state != 22) {
            Object trail = null;
            // hitFlag is set even when the hit is dodged.
            this.hitFlag = true;
            // A guarding enemy dodges every command except 7, 8 and 9, but command 1 is never
            // dodged when the enemy is not guarding or is type 1.
            boolean shouldDodge = cmd != 9 && cmd != 8 && cmd != 7 && this.guarding;
            if (cmd == 1 && (!this.guarding || this.type == 1)) {
                shouldDodge = false;
            }

            if (!shouldDodge) {
                // Command 1 against type 1 or 5 costs one health; any other undodged hit costs
                // lastCommand, so 3 takes a 2-health enemy to -1, which subclasses treat as dead
                // through health <= 0.
                if (cmd == 1 && (this.type == 1 || this.type == 5)) {
                    --this.health;
                } else {
                    this.health -= lastCommand;
                }
            }

            // State 22 is requested even after a dodge, and Boss refuses it from states other than
            // 9 and 5.
            this.setState(22);
        }

    }

    protected final boolean isNear(int x, int y) {
        // A vertical range of 0 means posY must equal y exactly.
        return this.isInRange(x, y, 5120, 0);
    }

    protected final boolean isInRange(int x, int y, int rangeX, int rangeY) {
        // Both bounds are inclusive.
        return GameUtil.absFixed(this.posX - x) <= rangeX && GameUtil.absFixed(this.posY - y) <= rangeY;
    }

    protected final void drawHealthBar(Graphics g) {
        if (this.health > 0) {
            int screenX = GameUtil.mapLevel.worldToScreenX(this.posX);
            int screenY = GameUtil.mapLevel.worldToScreenY(this.posY) - this.healthBarY;
            g.setColor(0);
            g.fillRect(screenX - 32, screenY, 64, 5);
            // Thresholds use integer thirds of energy, with green 0x00FF00, yellow 0xFFFF00 and
            // red 0xFF0000: for Boss's 45 that is green above 30, yellow from 16 to 30 and red at
            // 15 or below. At health 20 the fill is 20*64/45 = 28 pixels of 64.
            if (this.health > this.energy * 2 / 3) {
                g.setColor(65280);
            } else if (this.health > this.energy / 3) {
                g.setColor(16776960);
            } else {
                g.setColor(16711680);
            }

            g.fillRect(screenX - 32, screenY, this.health * 64 / this.energy, 5);
            g.setColor(0);
            // The outline is drawn last, over the fill.
            g.drawRect(screenX - 32, screenY, 64, 5);
        }

    }

    protected void release() {
        GameUtil.releaseAnimation(37, 0);
        this.healthBar = null;
        super.release();
    }

    protected final void accelerate(int dt, int nextState) {
        // target grows by 512 per call up to 9216; starting from the 0 that Walker and Crawler set
        // in state 4, it reaches the cap on the 18th call.
        this.target += 512;
        if (this.target > 9216) {
            this.target = 9216;
        }

        // hitWall ends the motion: a living enemy goes to nextState and a dead one to 27.
        if (this.hitWall) {
            this.velocityX = 0;
            this.velocityY = 0;
            if (this.health > 0) {
                this.setState(nextState);
            } else {
                this.setState(27);
            }
        } else {
            // dt scales the speed here; callers pass either step or a fixed 80.
            this.velocityY = GameUtil.fixedMultiply(this.target, dt);
        }
    }

    /**
     * Holds still and counts timer down by 80: a timer of 201 runs out on the third call (121, 41,
     * -39), and then a living enemy turns and resumes state 9.
     */
    protected final void updateDying() {
        this.velocityX = 0;
        this.velocityY = 0;
        this.timer -= 80;
        if (this.timer < 0) {
            if (this.health <= 0) {
                this.setState(27);
            } else {
                this.timer = 0;
                this.turnPending = true;
                this.setState(9);
            }
        }

    }

    protected final boolean isOnScreen() {
        // For the other types, state 27 always counts as on screen; otherwise the screen position
        // must lie within a quarter of the screen width and an eighth of its height beyond the
        // edges, so a width of 240 allows screenX from -59 to 299.
        if (this.type != 18 && this.type != 5 && this.type != 19 && this.type != 3 && this.type != 12) {
            if (this.state == 27) {
                return true;
            } else if (GameUtil.mapLevel.worldToScreenX(this.posX) > -(GameUtil.screenWidth >> 2) && GameUtil.mapLevel.worldToScreenX(this.posX) < GameUtil.screenWidth + (GameUtil.screenWidth >> 2) && GameUtil.mapLevel.worldToScreenY(this.posY) > -(GameUtil.screenHeight >> 3) && GameUtil.mapLevel.worldToScreenY(this.posY) < GameUtil.screenHeight + (GameUtil.screenHeight >> 3)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    protected final boolean checkTerrain() {
        boolean isStopped = false;
        // State 15 skips all terrain handling and reports not stopped.
        if (this.state == 15) {
            return isStopped;
        } else {
            int terrain = GameUtil.mapLevel.getTileType(this.posX, this.posY);
            // reachedGoal is true only on tile type 4.
            this.reachedGoal = terrain == 4;
            this.snapToGround();
            int dx;
            int nextX;
            switch (terrain) {
                case 3:
                case 4:
                    isStopped = true;
                    // snap onto the top of the current tile
                    this.posY = (this.posY >> 10 << 10) + 256;
                    // The probe looks 512 ahead in the facing direction, or behind it while in
                    // state 22.
                    if (!this.facingRight && this.state != 22 || this.facingRight && this.state == 22) {
                        dx = -512;
                    } else {
                        dx = 512;
                    }

                    int x = this.posX >> 10;
                    // Only a probe that lands in another cell is checked: posX 2000 with dx 512
                    // moves from cell 1 to cell 2, while posX 1200 stays in cell 1.
                    if ((nextX = this.posX + dx >> 10) != x) {
                        // turn around at ledges ahead
                        int aheadTerrain = GameUtil.mapLevel.getTileType(this.posX + dx, this.posY);
                        int aheadY = this.posY >> 10;
                        // A turn is set when the cell ahead is not tile type 3 or 4, or when the
                        // low byte of its cell data is 3.
                        if (aheadTerrain != 3 && aheadTerrain != 4 || (GameUtil.mapLevel.getCellData(nextX, aheadY) & 255) == 3) {
                            this.turnPending = true;
                        }
                    }
                    break;
                default:
                    break;
            }

            // A true checkTileAhead() also counts as stopped, and states 9, 12 and 21 then set
            // turnPending.
            if (this.checkTileAhead()) {
                if (this.state == 9 || this.state == 12 || this.state == 21) {
                    this.turnPending = true;
                }

                isStopped = true;
            } else if (!isStopped && this.state != 4 && this.state != 22 && this.state != 27 && this.state != 26 && this.state != 21 && this.state != 15 && this.state != 16) {
                // An unsupported enemy in any state other than 4, 15, 16, 21, 22, 26 and 27
                // switches to state 4.
                this.setState(4);
            }

            return isStopped;
        }
    }

    /**
     * Uses the same behind test that the subclasses write inline: facing right with posX 3000 and
     * newX 2000 gives 1000 > 0, which sets a turn.
     */
    protected final void checkTurn(int newX) {
        if (this.facingRight && this.posX - newX > 0 || !this.facingRight && this.posX - newX < 0) {
            this.turnPending = true;
        }

    }

    /**
     * On a safe map a guarding enemy is only staggered and loses no health; anywhere else, or when
     * not guarding, force is taken off health.
     */
    protected final void takeDamage(int force) {
        if (!GameUtil.mapLevel.isSafe()) {
            // Outside a safe map, a hit during state 22 is ignored entirely.
            if (this.state != 22) {
                this.health -= force;
                this.setState(22);
            }
        } else if (this.guarding) {
            if (this.state != 22) {
                this.setState(22);
            }
        } else {
            // Not guarding on a safe map, damage is applied even when the enemy is already hurt.
            this.setState(22);
            this.health -= force;
        }

    }
}
