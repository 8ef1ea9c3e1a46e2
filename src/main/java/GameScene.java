/*
 * Enemy of type 19 that uses animation set 45 and runs a state machine. It patrols in state 9 and
 * attacks in state 21 with one of three phases. State 22 is a reaction, state 5 rises, and state
 * 27 falls and plays the death animation before settling in state 28. update advances timers and
 * sprites by a fixed step of 80 and scales movement by delta. It then moves the actor, checks the
 * wall ahead and derives the anchor and health-bar offsets from the current frame bounds. setState
 * plays the animation for the new state, and it can redirect or refuse a requested state, so other
 * code changes state through it, except for the direct switch to 28. init must run before update,
 * because it loads the sprites and creates the effect.
 */
import javax.microedition.lcdui.Graphics;

final class GameScene extends Enemy
{
    /**
     * Attack pattern that setState(21) chooses: 0 is a single animation, 1 holds still and then
     * plays animations 4 and 5, and 2 fires repeatedly.
     */
    private int phase;
    /**
     * Patrol countdown. 10070 is both the reset value and the marker that setState(21) tests to
     * pick a random pattern.
     */
    private int cooldown;
    /**
     * State that state 0 moves to once its animation ends; setState(22) sets it to 21.
     */
    private int nextState;
    /**
     * Hold updates left in phase 1, or spawns left in phase 2.
     */
    private int count;
    /**
     * Time spent in state 22. It builds up over several reactions and resets only once it reaches
     * 4028.
     */
    private int elapsed;
    
    protected final void init(final int posX, final int posY) {
        this.spriteId = 45;
        this.type = 19;
        super.load();
        // Speed magnitude 1024 plus a random term derived from nextInt() % 1024; setState(9)
        // copies it into targetSpeed with the sign of the facing.
        this.baseSpeed = 1024 + GameUtil.absFixed(GameUtil.random.nextInt() % 1024);
        this.targetSpeed = this.baseSpeed;
        this.health = 50;
        super.energy = 50;
        super.ammo = 6;
        super.guarding = true;
        super.facingRight = true;
        this.posX = posX;
        this.posY = posY;
        this.velocityX = 0;
        this.velocityY = 0;
        (super.effect = new Effect(this, 6)).init();
        this.elapsed = 0;
        this.cooldown = 10070;
        this.setState(9);
    }
    
    /**
     * Sprites and effect always advance by 80, whatever delta is; only movement and the velocity
     * clamp use delta.
     */
    protected final void update(final int time, final int delta, final int playerX, final int playerY) {
        if (super.effect != null) {
            super.effect.update(80);
        }
        super.animate(80, playerX, playerY);
        final int approach;
        // Patrol velocity is clamped to the range from minApproach to approach.
        final int minApproach = -(approach = GameUtil.fixedMultiply(2048, delta));
        super.guarding = true;
        switch (super.state) {
            case 0: {
                if (super.health <= 0) {
                    this.setState(27);
                    break;
                }
                this.velocityX = 0;
                this.velocityY = 0;
                if (super.bodySprite.isFinished()) {
                    // Turns only when the player is more than 1024 units behind the facing
                    // direction.
                    if ((super.facingRight && this.posX - playerX > 1024) || (!super.facingRight && this.posX - playerX < -1024)) {
                        super.turnPending = true;
                    }
                    this.setState(this.nextState);
                    break;
                }
                break;
            }
            case 9: {
                if (super.health <= 0) {
                    this.setState(27);
                    break;
                }
                // Patrolling is the only state here that clears guarding; every other state keeps
                // the value set at the top of update.
                super.guarding = false;
                // Starting from 10070, the countdown drops below zero on the 126th patrol update
                // (10070 - 126 * 80 = -10), which starts an attack.
                this.cooldown -= 80;
                if (this.cooldown < 0) {
                    if ((super.facingRight && this.posX - playerX > 0) || (!super.facingRight && this.posX - playerX < 0)) {
                        super.turnPending = true;
                    }
                    this.cooldown = 10070;
                    this.setState(21);
                }
                else {
                    if (this.isInRange(playerX, playerY, 5120, 3072)) {
                        // With a turn pending near the player, the break skips the acceleration
                        // below, so the actor stands still.
                        if (super.turnPending) {
                            this.velocityX = 0;
                            this.velocityY = 0;
                            break;
                        }
                        if ((super.facingRight && this.posX - playerX > 1024) || (!super.facingRight && this.posX - playerX < -1024)) {
                            super.turnPending = true;
                        }
                    }
                    if (super.turnPending || super.hitWall) {
                        // Re-entering state 9 applies the pending turn and flips the sign of
                        // targetSpeed.
                        this.setState(9);
                    }
                }
                // Accelerate towards the target speed, clamped to the allowed range
                this.velocityX += GameUtil.fixedMultiply(GameUtil.fixedMultiply(this.targetSpeed, delta), 1024);
                if (this.velocityX > approach) {
                    this.velocityX = approach;
                    break;
                }
                if (this.velocityX < minApproach) {
                    this.velocityX = minApproach;
                    break;
                }
                break;
            }
            case 4: {
                this.attack(delta);
                break;
            }
            case 21: {
                switch (this.phase) {
                    case 0: {
                        if (super.bodySprite.isFinished()) {
                            this.setState(9);
                            break;
                        }
                        break;
                    }
                    case 1: {
                        this.velocityX = 0;
                        this.velocityY = 0;
                        // count starts at 5 and is decremented while it is 0 or more, so the actor
                        // holds for six updates before the animation sequence 3, 4, 5 goes on.
                        if (this.count >= 0) {
                            --this.count;
                            break;
                        }
                        if (super.bodySprite.animation == 3) {
                            super.bodySprite.play(4, false, super.facingRight ? 0 : 2);
                        }
                        if (super.bodySprite.isFinished()) {
                            if (super.bodySprite.animation != 5) {
                                super.bodySprite.play(5, false, super.facingRight ? 0 : 2);
                            }
                            else {
                                this.setState(9);
                                super.posY += 0;
                            }
                            break;
                        }
                        break;
                    }
                    case 2: {
                        this.velocityX = 0;
                        this.velocityY = 0;
                        // count starts at 8 and drops by one each time the firing animation
                        // finishes; patrol resumes on the update after count goes below zero.
                        if (this.count < 0) {
                            this.setState(9);
                            super.posY += 0;
                        }
                        if (super.bodySprite.isFinished()) {
                            super.effect.spawn(playerX, playerY);
                            super.bodySprite.play(2, false, super.facingRight ? 0 : 2);
                            --this.count;
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 22: {
                this.elapsed += 80;
                super.guarding = false;
                if (super.bodySprite.isFinished()) {
                    if (super.health <= 0) {
                        this.setState(27);
                        break;
                    }
                    // Under 4028 units of built-up reaction time, the actor returns to patrol. At
                    // 4028 or more, it resets the counters and counterattacks.
                    if (this.elapsed < 4028) {
                        this.setState(9);
                        break;
                    }
                    this.elapsed = 0;
                    this.cooldown = 10070;
                    this.setState(21);
                    break;
                }
                break;
            }
            case 5: {
                super.guarding = false;
                if (super.health <= 0) {
                    this.setState(27);
                    break;
                }
                if (this.posY <= 0) {
                    this.setState(9);
                    break;
                }
                this.velocityX = 0;
                // Rises at a speed scaled from target until posY reaches 0.
                this.velocityY = -GameUtil.fixedMultiply(super.target, delta);
                break;
            }
            case 26: {
                this.updateDying();
                break;
            }
            case 27: {
                if (this.snapToGround()) {
                    // Zeroing target after starting animation 7 keeps that animation from being
                    // restarted on later updates.
                    if (super.bodySprite.animation != 7 && super.target != 0) {
                        super.bodySprite.play(7, false, super.facingRight ? 0 : 2);
                        super.target = 0;
                    }
                    if (super.bodySprite.isFinished()) {
                        // Assigned directly, because setState has no case for 28.
                        super.state = 28;
                    }
                    this.velocityY = 0;
                    this.velocityX = 0;
                    break;
                }
                this.velocityX = 0;
                // Falls at target, which setState(27) sets to 4096 while the actor is airborne.
                this.velocityY = GameUtil.fixedMultiply(super.target, delta);
                break;
            }
        }
        // hitWall is cleared here, so state 9 sees only the value left by the previous update's
        // checkTileAhead.
        super.hitWall = false;
        this.posX += this.velocityX;
        this.posY += this.velocityY;
        // In states 9 and 12, hitting a wall queues a turn; in state 28, tile checks stop.
        if (super.state != 28 && this.checkTileAhead() && (super.state == 9 || super.state == 12)) {
            super.turnPending = true;
        }
        super.bodySprite.updateFrameBounds();
        // The horizontal anchor uses frame bound 0 when the player is to the left and frame bound
        // 2 otherwise.
        if (this.posX - playerX > 0) {
            super.anchorX = GameUtil.absFixed(2 * Sprite.frameBounds[0]);
        }
        else {
            super.anchorX = GameUtil.absFixed(2 * Sprite.frameBounds[2]);
        }
        super.anchorY = -Sprite.frameBounds[1];
        super.healthBarY = -Sprite.frameBounds[1] + 10;
    }
    
    /**
     * prevState always records the requested transition, even when the case below restores the old
     * state or redirects it. hitFlag is cleared on every call.
     */
    protected final void setState(final int newState) {
        super.prevState = super.state;
        super.state = newState;
        int animation = -1;
        boolean facingRight = false;
        switch (super.state) {
            case 9: {
                super.state = 9;
                this.velocityX = 0;
                this.velocityY = 0;
                if (super.turnPending) {
                    super.facingRight = !super.facingRight;
                    super.turnPending = false;
                }
                this.targetSpeed = (super.facingRight ? this.baseSpeed : (-this.baseSpeed));
                facingRight = true;
                animation = 0;
                break;
            }
            case 21: {
                // An attack request is ignored while the actor is already attacking or in state 5.
                if (super.prevState == 21 || super.prevState == 5) {
                    super.state = super.prevState;
                    return;
                }
                if (super.turnPending) {
                    super.facingRight = !super.facingRight;
                    super.turnPending = false;
                }
                this.velocityX = 0;
                this.velocityY = 0;
                // Only a full reset cooldown, as set by the patrol timeout and by state 22, leads
                // to a random pick. Any other value gives the single-animation phase 0 and resets
                // the cooldown.
                if (this.cooldown == 10070) {
                    // Randomly pick one of the two attack patterns
                    if (GameUtil.random.nextInt() > 0) {
                        super.posY += 0;
                        this.phase = 1;
                        animation = 3;
                        this.count = 5;
                        facingRight = true;
                        break;
                    }
                    super.posY += 0;
                    this.phase = 2;
                    animation = 2;
                    this.count = 8;
                    break;
                }
                else {
                    this.phase = 0;
                    animation = 2;
                    this.cooldown = 10070;
                    break;
                }
            }
            case 22: {
                if (super.prevState == 22) {
                    return;
                }
                // A reaction from any state other than patrol becomes state 0 with animation 1 and
                // queues an attack; from patrol, the actor stops and plays animation 6.
                if (super.prevState != 9) {
                    this.nextState = 21;
                    super.state = 0;
                    animation = 1;
                    break;
                }
                this.velocityX = 0;
                this.velocityY = 0;
                animation = 6;
                break;
            }
            case 27: {
                // On the ground, the death animation 7 starts at once; in the air, animation 6
                // plays and target 4096 drives the fall in update.
                if (this.snapToGround()) {
                    animation = 7;
                    this.velocityX = 0;
                    this.velocityY = 0;
                    super.target = 0;
                    break;
                }
                facingRight = true;
                animation = 6;
                super.target = 4096;
                break;
            }
        }
        super.hitFlag = false;
        if (animation != -1) {
            super.bodySprite.play(animation, facingRight, super.facingRight ? 0 : 2);
        }
    }
    
    protected final void paint(final Graphics g) {
        super.paint(g);
        this.drawHealthBar(g);
    }
    
    /**
     * Releases only animation set 45.
     */
    protected final void release() {
        GameUtil.releaseAnimation(45, 0);
    }
}
