/**
 * Stationary enemy of type 12 with one health point that uses animation set 15. In state 7 it
 * waits on a countdown, and turns toward the player when the player is in range. It then switches
 * to state 21, where it spawns its effect at the player on frame 7 of the animation. Hit reactions
 * (state 22) keep the current state and play an animation on the second sprite, unless health has
 * run out. The death sequence (27) ends in state 28 once the body animation finishes.
 */
final class TitleScene extends Enemy
{
    protected final void init(final int posX, final int posY) {
        this.spriteId = 15;
        this.type = 12;
        super.load();
        this.targetSpeed = 0;
        this.health = 1;
        this.posX = posX;
        this.posY = posY;
        this.velocityX = 0;
        this.velocityY = 0;
        super.guarding = true;
        (super.effect = new Effect(this, 2)).init();
        this.setState(7);
    }
    
    protected final void update(final int time, final int delta, final int playerX, final int playerY) {
        if (super.effect != null) {
            super.effect.update(80);
        }
        super.animate(80, playerX, playerY);
        switch (super.state) {
            case 7: {
                if (this.isInRange(playerX, playerY, 10240, 3072)) {
                    this.checkTurn(playerX);
                }
                // setState(7) sets the timer to 2014; it drops below zero after 26 decrements
                // (2014 - 26 * 80 = -66), and the next update switches to state 21.
                if (this.timer >= 0) {
                    this.timer -= 80;
                    break;
                }
                this.setState(21);
                break;
            }
            case 21: {
                this.handleBlock(7);
                // A spawn happens on every update in which frame 7 shows and the player is within
                // the 10240 by 3072 range.
                if (this.isInRange(playerX, playerY, 10240, 3072) && super.bodySprite.getFrameIndex() == 7) {
                    super.effect.spawn(playerX, playerY);
                    break;
                }
                break;
            }
            case 27: {
                // Once the death animation ends, the second sprite plays animation 10 and the
                // state moves straight to 28.
                if (super.bodySprite.isFinished()) {
                    super.shadowSprite.play(10, false);
                    super.state = 28;
                    break;
                }
                break;
            }
        }
        super.hitWall = false;
        // Terrain checks stop once the state reaches 28.
        if (super.state != 28) {
            super.grounded = this.checkTerrain();
        }
    }
    
    protected final void setState(final int newState) {
        super.prevState = super.state;
        super.state = newState;
        int animation = -1;
        int effectAnimation = -1;
        boolean facingRight = false;
        switch (super.state) {
            case 7: {
                this.timer = 2014;
                animation = 0;
                break;
            }
            case 21: {
                if (this.turnPending) {
                    super.facingRight = !super.facingRight;
                    this.turnPending = false;
                }
                facingRight = true;
                animation = 0;
                break;
            }
            case 22: {
                if (super.health <= 0) {
                    this.setState(27);
                    break;
                }
                // A hit that does not kill restores the previous state, so the current behaviour
                // goes on while the second sprite plays animation 2.
                super.state = super.prevState;
                effectAnimation = 2;
                break;
            }
            case 27: {
                animation = 1;
                this.velocityY = 0;
                this.velocityX = 0;
                effectAnimation = 5;
                break;
            }
        }
        if (animation != -1) {
            super.bodySprite.play(animation, facingRight, super.facingRight ? 0 : 2);
            // The anchor is taken from bounds 4 and 5 of the new animation's frame.
            super.bodySprite.updateFrameBounds();
            super.anchorX = Sprite.frameBounds[4];
            super.anchorY = Sprite.frameBounds[5];
        }
        if (effectAnimation != -1) {
            super.shadowSprite.play(effectAnimation, false, super.facingRight ? 0 : 2);
        }
    }
    
    protected final void release() {
        GameUtil.releaseAnimation(15, 0);
    }
}
