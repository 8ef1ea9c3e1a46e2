/**
 * A patrolling guard, level object type 1, 10 or 11 by variant 0, 1 or 2. It walks its floor,
 * turns toward a player on its level, staggers when hurt and dies. A type 1 guard keeps its guard
 * up while it patrols (guarding), so plain shots glance off it.
 */
final class Guard extends Enemy {
    private static final int[] TYPES = {1, 10, 11};

    Guard(int variant) {
        this.type = TYPES[variant];
    }

    protected final void init(int x1, int y1) {
        this.spriteId = 13;
        super.load();
        // Java's % keeps the sign of nextInt(), so the remainder lies in -1023..1023 before
        // absFixed; added to the 1024 base, it varies the patrol speed from guard to guard.
        this.baseSpeed = 1024 + GameUtil.absFixed(GameUtil.random.nextInt() % 1024);
        this.targetSpeed = this.baseSpeed;
        this.posX = x1;
        this.posY = y1;
        this.velocityX = 0;
        this.velocityY = 0;
        this.setState(9);
    }

    protected final void update(int dt, int step, int tx, int ty) {
        // Off screen the guard is frozen: no animation, no movement and no terrain check.
        if (this.isOnScreen()) {
            super.animate(80, tx, ty);
            // This is the speed cap of 2048 scaled by the frame step; the patrol clamps velocityX
            // to it, and the stagger uses half of it.
            int maxSpeed = GameUtil.fixedMultiply(2048, step);
            this.guarding = this.type == 1 && this.state == 9;
            switch (this.state) {
                case 4:
                    this.attack(step);
                    break;
                case 9:
                    // A near player behind the guard (to its left while it faces right, or the
                    // reverse) flags a turn; if a turn is already flagged and the player is ahead
                    // or level, the guard stands still this frame and skips acceleration.
                    if (this.isNear(tx, ty)) {
                        int dx = this.posX - tx;
                        if (this.facingRight && dx > 0 || !this.facingRight && dx < 0) {
                            this.turnPending = true;
                        } else if (this.turnPending) {
                            this.velocityX = 0;
                            this.velocityY = 0;
                            break;
                        }
                    }
                    // setState(9) consumes the flag: it flips facingRight, clears turnPending,
                    // zeroes velocity and reverses targetSpeed, so the walk restarts from rest the
                    // other way.
                    if (this.turnPending) {
                        this.setState(9);
                    }
                    // velocityX grows each frame by targetSpeed scaled by the step, so the guard
                    // speeds up toward the cap in the direction it faces.
                    this.velocityX += GameUtil.fixedMultiply(GameUtil.fixedMultiply(this.targetSpeed, step), 1024);
                    if (this.velocityX > maxSpeed) {
                        this.velocityX = maxSpeed;
                    } else if (this.velocityX < -maxSpeed) {
                        this.velocityX = -maxSpeed;
                    }
                    break;
                case 21:
                    this.handleBlock(9);
                    break;
                case 22:
                    this.setVelocity(-maxSpeed / 2, 0);
                    // The stagger lasts one play of the hurt animation; then the guard dies or
                    // goes back to its patrol.
                    if (super.bodySprite.isFinished()) {
                        if (this.health <= 0) {
                            this.setState(27);
                        } else {
                            this.setState(9);
                        }
                    }
                    break;
                case 27:
                    if (super.bodySprite.isFinished()) {
                        this.setState(28);
                    }
                    break;
                default:
                    break;
            }
            this.hitWall = false;
            this.posX += this.velocityX;
            this.posY += this.velocityY;
            // From state 28 on, the terrain check is skipped and grounded keeps its last value.
            if (this.state != 28) {
                this.grounded = this.checkTerrain();
            }
        }
    }

    protected final void setState(int state) {
        this.prevState = this.state;
        this.state = state;
        int animID = -1;
        boolean loop = false;
        switch (this.state) {
            case 4:
                this.velocityX = 0;
                this.velocityY = 0;
                this.target = 0;
                animID = 0;
                break;
            case 9:
                if (this.turnPending) {
                    this.facingRight = !this.facingRight;
                    this.turnPending = false;
                }
                this.targetSpeed = this.facingRight ? this.baseSpeed : -this.baseSpeed;
                this.velocityX = 0;
                this.velocityY = 0;
                animID = 2;
                loop = true;
                break;
            case 21:
                // No block while falling.
                if (this.prevState == 4) {
                    // The state goes back to 4 and the method returns before any animation change,
                    // so prevState also reads 4.
                    this.state = this.prevState;
                    return;
                }
                // A pending turn flips facing and speed here but the flag stays set, so the next
                // setState(9) flips facingRight once more.
                if (this.turnPending) {
                    this.facingRight = !this.facingRight;
                    this.targetSpeed = -this.targetSpeed;
                }
                this.velocityX = 0;
                this.velocityY = 0;
                animID = 3;
                break;
            case 22:
                this.velocityX = 0;
                this.velocityY = 0;
                animID = 1;
                break;
            case 27:
                this.velocityX = 0;
                this.velocityY = 0;
                animID = this.hitFlag ? 5 : 4;
                break;
            default:
                break;
        }
        if (animID != -1) {
            // Transform 2 mirrors every part about the draw point, so a guard facing left is drawn
            // flipped.
            super.bodySprite.play(animID, loop, this.facingRight ? 0 : 2);
            super.bodySprite.updateFrameBounds();
            // The anchor is the new frame's width and height, measured after play so that it uses
            // the new transform.
            this.anchorX = Sprite.frameBounds[4];
            this.anchorY = Sprite.frameBounds[5];
        }
    }
}
