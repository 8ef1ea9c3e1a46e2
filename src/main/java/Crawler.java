/**
 * Moves a ground enemy back and forth with a state machine. State 9 speeds up along its facing and
 * turns when the target is behind it on the same row or turnPending is set; state 21 waits through
 * handleBlock; state 22 pushes the body with setVelocity until the hit animation ends; state 27
 * runs the death animation before state 28. update() does nothing while isOnScreen() is false, and
 * after moving it calls checkTerrain(), which may set turnPending or switch to state 4. setState()
 * flips the facing on a pending turn and refreshes the anchors only when it starts an animation.
 */
final class Crawler extends Enemy {
    protected final void init(int x1, int y1) {
        this.spriteId = 16;
        this.type = 15;
        super.load();
        // nextInt() % 1024 lies in -1023..1023 before absFixed is applied, so baseSpeed differs
        // per instance.
        this.baseSpeed = 1024 + GameUtil.absFixed(GameUtil.random.nextInt() % 1024);
        this.targetSpeed = this.baseSpeed;
        this.health = 2;
        this.posX = x1;
        this.posY = y1;
        this.velocityX = 0;
        this.velocityY = 0;
        this.setState(9);
    }

    /**
     * Skipped entirely off screen, so position and timers freeze there; animation uses a fixed 80
     * and velocities use step.
     */
    protected final void update(int dt, int step, int tx, int ty) {
        if (this.isOnScreen()) {
            super.animate(80, tx, ty);
            int maxSpeed = GameUtil.fixedMultiply(1536, step);
            int minSpeed = -maxSpeed;
            switch (this.state) {
                case 4:
                    this.attack(step);
                    break;
                case 9:
                    // isNear needs an equal posY, so this only fires on the target's exact row
                    // within 5120 horizontally.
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

                    if (this.turnPending) {
                        // setState(9) flips the facing, clears turnPending and zeroes velocity
                        // before acceleration starts again.
                        this.setState(9);
                    }

                    // The gain per frame is targetSpeed scaled by step and 768, then clamped to
                    // plus or minus maxSpeed.
                    this.velocityX += GameUtil.fixedMultiply(GameUtil.fixedMultiply(this.targetSpeed, step), 768);
                    if (this.velocityX > maxSpeed) {
                        this.velocityX = maxSpeed;
                    } else if (this.velocityX < minSpeed) {
                        this.velocityX = minSpeed;
                    }
                    break;
                case 21:
                    this.handleBlock(9);
                    break;
                case 22:
                    // knocked back while hurt
                    this.setVelocity(-maxSpeed / 2, -maxSpeed / 2);
                    // Health is checked only after the hit animation has finished.
                    if (super.bodySprite.isFinished()) {
                        if (this.health <= 0) {
                            this.setState(27);
                        } else {
                            this.targetSpeed = this.facingRight ? this.baseSpeed : -this.baseSpeed;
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
            // State 28 skips terrain checks, because checkTerrain() would otherwise switch it to
            // state 4.
            if (this.state != 28) {
                this.grounded = this.checkTerrain();
            }

        }
    }

    protected final void setState(int state) {
        this.prevState = this.state;
        this.state = state;
        int animID = -1;
        int shadowAnim = -1;
        boolean loop = false;
        switch (this.state) {
            case 4:
                // target 0 makes accelerate(), reached through attack(step), ramp up from 512.
                this.target = 0;
                break;
            case 9:
                if (this.turnPending) {
                    this.facingRight = !this.facingRight;
                }

                this.targetSpeed = this.facingRight ? this.baseSpeed : -this.baseSpeed;
                this.turnPending = false;
                this.velocityX = 0;
                this.velocityY = 0;
                animID = 0;
                loop = true;
                break;
            case 21:
                // A block during state 4 is refused and state 4 is kept.
                if (this.prevState == 4) {
                    this.state = this.prevState;
                    return;
                }

                // turnPending stays set here, so the setState(9) that handleBlock later makes
                // reads it again.
                if (this.turnPending) {
                    this.facingRight = !this.facingRight;
                    this.targetSpeed = -this.targetSpeed;
                }

                this.velocityX = 0;
                this.velocityY = 0;
                animID = 1;
                break;
            case 22:
                this.velocityX = 0;
                this.velocityY = 0;
                this.timer = 201;
                animID = 2;
                shadowAnim = 5;
                break;
            case 27:
                this.velocityX = 0;
                this.velocityY = 0;
                animID = 3;
                this.state = 27;
                break;
            case 28:
                shadowAnim = 6;
                break;
            default:
                break;
        }

        // Anchors are refreshed only when an animation starts, not on every update.
        if (animID != -1) {
            super.bodySprite.play(animID, loop, this.facingRight ? 0 : 2);
            super.bodySprite.updateFrameBounds();
            this.anchorX = Sprite.frameBounds[4];
            this.anchorY = Sprite.frameBounds[5];
        }

        if (shadowAnim != -1) {
            super.shadowSprite.play(shadowAnim, false, this.facingRight ? 0 : 2);
        }

    }

    protected final void release() {
        GameUtil.releaseAnimation(16, 0);
    }
}
