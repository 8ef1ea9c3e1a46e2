/**
 * Moves a ground enemy with one health. State 9 paces with acceleration factor 1536 and speed
 * limits widened by a random jitter each frame, and turns when the target is behind it on the same
 * row and more than 512 away. Without support, checkTerrain() sends it to state 4, where
 * accelerate() starts after animation 0 finishes; hitting a wall then leads to state 16 and back
 * to 9. setState() turns both 22 and 27 into 27, so any hit ends it, using animation 5 after
 * jumpAttack() and animation 4 otherwise; when that animation ends it stays in state 28 with no
 * further terrain checks.
 */
final class Walker extends Enemy {
    protected final void init(int x1, int y1) {
        this.spriteId = 12;
        this.type = 0;
        super.load();
        this.baseSpeed = 1024 + GameUtil.absFixed(GameUtil.random.nextInt() % 1024);
        this.targetSpeed = this.baseSpeed;
        this.health = 1;
        this.posX = x1;
        this.posY = y1;
        this.velocityX = 0;
        this.velocityY = 0;
        this.setState(9);
    }

    /**
     * Skipped entirely off screen; animation uses a fixed 80 and velocities use step.
     */
    protected final void update(int dt, int step, int tx, int ty) {
        if (this.isOnScreen()) {
            super.animate(80, tx, ty);
            int maxSpeed = GameUtil.fixedMultiply(3072, step);
            int minSpeed = -maxSpeed;
            // random jitter on the speed limits
            int jitter = GameUtil.absFixed(GameUtil.random.nextInt() % (maxSpeed / 10));
            int upperLimit = maxSpeed + jitter;
            int lowerLimit = minSpeed - jitter;
            switch (this.state) {
                case 4:
                    // accelerate() starts only after animation 0 has finished, and hitting a wall
                    // then moves to state 16.
                    if (super.bodySprite.isFinished()) {
                        this.accelerate(step, 16);
                    }
                    break;
                case 9:
                    int dx;
                    // The 512 dead zone means a dx of 400 skips the turn test, so the walker does
                    // not flip while it is nearly level with the target in X.
                    if (this.isNear(tx, ty) && GameUtil.absFixed(dx = this.posX - tx) > 512) {
                        if (this.facingRight && dx > 0 || !this.facingRight && dx < 0) {
                            this.turnPending = true;
                        } else if (this.turnPending) {
                            this.velocityX = 0;
                            this.velocityY = 0;
                            break;
                        }
                    }

                    if (this.turnPending) {
                        this.setState(9);
                    }

                    // Acceleration uses factor 1536 and clamps to the jittered limits.
                    this.velocityX += GameUtil.fixedMultiply(GameUtil.fixedMultiply(this.targetSpeed, step), 1536);
                    if (this.velocityX > upperLimit) {
                        this.velocityX = upperLimit;
                    } else if (this.velocityX < lowerLimit) {
                        this.velocityX = lowerLimit;
                    }
                    break;
                case 16:
                    if (super.bodySprite.isFinished()) {
                        this.setState(9);
                    }
                    break;
                case 21:
                    this.handleBlock(9);
                    break;
                case 27:
                    if (super.bodySprite.isFinished()) {
                        // Set directly, so no animation starts; state 28 is then excluded from
                        // checkTerrain().
                        this.state = 28;
                    }
                    break;
                default:
                    break;
            }

            this.hitWall = false;
            this.posX += this.velocityX;
            this.posY += this.velocityY;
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
                animID = 0;
                // target 0 makes accelerate() ramp up from 512.
                this.target = 0;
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
            case 16:
                animID = 1;
                break;
            case 21:
                // A block during state 4 is refused; break, not return, reaches the end with
                // animID still -1, so no animation starts.
                if (this.prevState == 4) {
                    this.state = this.prevState;
                    break;
                }

                if (this.turnPending) {
                    this.facingRight = !this.facingRight;
                    this.targetSpeed = -this.targetSpeed;
                }

                this.velocityX = 0;
                this.velocityY = 0;
                animID = 3;
                break;
            case 22:
            case 27:
                // hitFlag from jumpAttack() selects animation 5, and any other entry uses 4.
                if (this.hitFlag) {
                    animID = 5;
                } else {
                    animID = 4;
                }

                // Both 22 and 27 end in state 27, so a single hit is fatal.
                this.state = 27;
                this.velocityX = 0;
                this.velocityY = 0;
                break;
            default:
                break;
        }

        // Anchors are refreshed only when an animation starts.
        if (animID != -1) {
            super.bodySprite.play(animID, loop, this.facingRight ? 0 : 2);
            super.bodySprite.updateFrameBounds();
            this.anchorX = Sprite.frameBounds[4];
            this.anchorY = Sprite.frameBounds[5];
        }

    }

    protected final void release() {
        GameUtil.releaseAnimation(12, 0);
    }
}
