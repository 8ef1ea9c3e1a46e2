/*
 * Drives a boss enemy through a state machine. It patrols in state 9 while counting attackTimer
 * down, picks one of three attacks in setState(21), returns in state 5 with negative velocityY to
 * the height kept in startX, and then patrols again. update() runs once per frame: it lets the
 * current state set the velocity, moves the body, and refreshes the anchors from the frame bounds.
 * setState() chooses the animation and may refuse or redirect a transition. savedState,
 * attackPhase and attackCount carry an attack across a pause in state 0, and zero health leads
 * through state 27 to state 28.
 */
import javax.microedition.lcdui.Graphics;

final class Boss extends Enemy {
    /**
     * Which attack setState(21) chose: 1 spawns effects on a timer, 2 moves with positive
     * velocityY until grounded, 3 raises moving on a timer, and 0 only plays animation 5 and then
     * leaves for state 5.
     */
    private int attackPhase;
    /**
     * Starts at 5035 and loses 80 per update in state 9, so an attack begins on the 63rd update
     * (5035 - 63*80 = -5); setState(21) rolls a new attack only while it still equals 5035.
     */
    private int attackTimer;
    /**
     * Gains 80 per update spent in state 22 and is not cleared between visits, so after 63 such
     * updates (5040) the next finished hit animation starts an attack instead of going to state 5.
     */
    private int idleTimer;
    /**
     * Holds a Y position despite its name: setState copies posY into it while it is zero, and
     * states 5 and 22 move back toward it.
     */
    private int startX;
    /**
     * State to return to when the pause in state 0 ends; attacks 0 and 2 set it to 21 in setState.
     */
    private int savedState;
    /**
     * Repeats left in attack phases 1 and 3; each phase ends once a check finds it below zero.
     */
    private int attackCount;

    /**
     * super.load() runs first so the values below replace its defaults; posY must be set before
     * setState(9), because setState copies it into startX.
     */
    protected final void init(int x1, int y1) {
        this.spriteId = 46;
        this.type = 18;
        super.load();
        // The boss starts at 45 of 45 health and is always guarding during updates, except in
        // states 5, 9 and 22.
        this.baseSpeed = 1024 + GameUtil.absFixed(GameUtil.random.nextInt() % 1024);
        this.targetSpeed = this.baseSpeed;
        this.health = 45;
        this.energy = 45;
        this.ammo = 4;
        super.guarding = true;
        this.facingRight = false;
        this.posX = x1;
        this.posY = y1;
        this.velocityX = 0;
        this.velocityY = 0;
        // The effect is advanced at the start of every update(), and attack phase 1 calls its
        // spawn().
        this.effect = new Effect(this, 4);
        this.effect.init();
        super.chasing = true;
        // Starting at 5035 makes the first setState(21) roll a random attack.
        this.attackTimer = 5035;
        this.idleTimer = 0;
        this.setState(9);
    }

    /**
     * Timers and animation always advance by a fixed 80, while step only scales velocities; tx and
     * ty are the target position. guarding is reset to true and moving to false before the switch,
     * so only the states that change them differ for this frame.
     */
    protected final void update(int dt, int step, int tx, int ty) {
        if (this.effect != null) {
            this.effect.update(80);
        }

        super.animate(80, tx, ty);
        // Horizontal speed limit for state 9, scaled by step.
        int maxSpeed = GameUtil.fixedMultiply(2048, step);
        int minSpeed = -maxSpeed;
        super.guarding = true;
        this.moving = false;
        switch (this.state) {
            case 0:
                // pause between attack rounds
                this.velocityX = 0;
                this.velocityY = 0;
                if (this.health <= 0) {
                    this.setState(27);
                } else if (super.bodySprite.isFinished()) {
                    // The target is behind the boss when it faces right with posX above tx, or
                    // faces left with posX below tx; turnPending then makes setState(21) flip the
                    // facing.
                    if ((this.facingRight && this.posX - tx > 0) || (!this.facingRight && this.posX - tx < 0)) {
                        this.turnPending = true;
                    }
                    // savedState is 21 here, so setState(21) sees prevState 0 and resumes the
                    // chosen phase with its looping animation.
                    this.setState(this.savedState);
                }
                break;
            case 4:
                this.attack(80);
                break;
            case 5:
                super.guarding = false;
                if (this.health <= 0) {
                    this.setState(27);
                } else if (this.posY <= this.startX) {
                    this.setState(9);
                } else {
                    this.velocityX = 0;
                    // setState(5) set target to 2048, so this is a steady speed scaled by step.
                    this.velocityY = -GameUtil.fixedMultiply(this.target, step);
                }
                break;
            case 9:
                super.guarding = false;
                this.attackTimer -= 80;
                if (this.health <= 0) {
                    this.setState(27);
                    break;
                }
                if (this.attackTimer < 0) {
                    if ((this.facingRight && this.posX - tx > 0) || (!this.facingRight && this.posX - tx < 0)) {
                        this.turnPending = true;
                    }
                    this.attackTimer = 5035;
                    // attackTimer was just reset to 5035, so setState(21) rolls a random attack
                    // rather than taking its phase-0 branch.
                    this.setState(21);
                } else {
                    // Within 5120 horizontally and 3072 vertically of the target, a pending turn
                    // stops the boss and skips acceleration for this frame.
                    if (this.isInRange(tx, ty, 5120, 3072)) {
                        if (this.turnPending) {
                            this.velocityX = 0;
                            this.velocityY = 0;
                            break;
                        }
                        if ((this.facingRight && this.posX - tx > 0) || (!this.facingRight && this.posX - tx < 0)) {
                            this.turnPending = true;
                        }
                    }
                    if (this.checkTileAhead()) {
                        // Facing follows turnState when a tile lies ahead; targetSpeed and the
                        // sprite transform (0 facing right, 2 facing left) change only when the
                        // facing actually changes.
                        boolean faceRight = this.turnState == 1;
                        if (this.facingRight != faceRight) {
                            this.facingRight = faceRight;
                            this.targetSpeed = this.facingRight ? this.baseSpeed : -this.baseSpeed;
                            super.bodySprite.setTransform(this.facingRight ? 0 : 2);
                        }
                    }
                }
                // Speeds up toward the facing direction every frame, then clamps to plus or minus
                // maxSpeed.
                this.velocityX += GameUtil.fixedMultiply(GameUtil.fixedMultiply(this.targetSpeed, step), 1024);
                if (this.velocityX > maxSpeed) {
                    this.velocityX = maxSpeed;
                } else if (this.velocityX < minSpeed) {
                    this.velocityX = minSpeed;
                }
                break;
            case 21:
                switch (this.attackPhase) {
                    case 0:
                        // Phase 0 only waits for animation 5 to finish.
                        if (super.bodySprite.isFinished()) {
                            this.setState(5);
                        }
                        break;
                    case 1:
                        // Phase 1: timer starts at 503 and loses 80 per frame, so spawn() fires
                        // every 8th frame (503 down to -57 takes 7 drops). With attackCount 3 it
                        // fires five times, and the fifth spawn finds -1 and leaves for state 5.
                        if (this.timer < 0) {
                            this.effect.spawn(tx, ty);
                            if (this.attackCount < 0) {
                                this.setState(5);
                            } else {
                                this.attackCount--;
                            }
                            this.timer = 503;
                            break;
                        }
                        this.timer -= 80;
                        break;
                    case 2:
                        // Phase 2 moves at target 4096 until snapToGround() reports ground, then
                        // state 5 returns the boss toward startX.
                        if (this.snapToGround()) {
                            this.setState(5);
                        } else {
                            this.velocityX = 0;
                            this.velocityY = GameUtil.fixedMultiply(this.target, step);
                        }
                        break;
                    case 3:
                        // Phase 3 waits 503, then 1007 between steps; moving is true only on the
                        // frames where attackCount drops, five times starting from 4, and state 5
                        // follows once it is below zero.
                        if (this.timer < 0) {
                            if (this.attackCount < 0) {
                                this.setState(5);
                            } else {
                                this.attackCount--;
                                this.timer = 1007;
                                this.moving = true;
                            }
                        } else {
                            this.timer -= 80;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 22:
                this.idleTimer += 80;
                super.guarding = false;
                // Rises only while posY is greater than startX; otherwise velocity keeps the zero
                // that setState(22) left.
                if (this.posY > this.startX) {
                    this.velocityX = 0;
                    this.velocityY = -GameUtil.fixedMultiply(this.target, step);
                }
                // When the hit animation ends, a dead boss goes to 27 and a living one to state 5,
                // unless idleTimer has reached 5035, which starts a fresh random attack.
                if (super.bodySprite.isFinished()) {
                    if (this.health <= 0) {
                        this.setState(27);
                    } else if (this.idleTimer < 5035) {
                        this.setState(5);
                    } else {
                        this.idleTimer = 0;
                        this.attackTimer = 5035;
                        this.setState(21);
                    }
                }
                break;
            case 26:
                this.updateDying();
                break;
            case 27:
                // In the air the boss moves by target (4096, set by setState(27)); on landing,
                // animation 7 plays once and target is zeroed, so it is not restarted.
                if (this.snapToGround()) {
                    if (super.bodySprite.animation != 7) {
                        if (this.target != 0) {
                            super.bodySprite.play(7, false, this.facingRight ? 0 : 2);
                            this.target = 0;
                        }
                    }
                    if (super.bodySprite.isFinished()) {
                        // Assigned directly instead of through setState, so no transition logic
                        // runs; state 28 then plays animation 8 once.
                        this.state = 28;
                    }
                    this.velocityX = 0;
                    this.velocityY = 0;
                } else {
                    this.velocityX = 0;
                    this.velocityY = GameUtil.fixedMultiply(this.target, step);
                }
                break;
            case 28:
                if (super.bodySprite.animation != 8) {
                    super.bodySprite.play(8, false);
                }
                break;
            default:
                break;
        }
        this.hitWall = false;
        this.posX += this.velocityX;
        this.posY += this.velocityY;
        super.bodySprite.updateFrameBounds();
        // Anchors come from frame bounds 4 and 5 after every move, and the health bar sits 10
        // above anchorY.
        this.anchorX = Sprite.frameBounds[4];
        this.anchorY = Sprite.frameBounds[5];
        this.healthBarY = this.anchorY + 10;
    }

    /**
     * Records prevState before switching; cases 21 and 22 may restore it and return early, leaving
     * both fields equal to the old state. animID -1 keeps the current animation.
     */
    protected final void setState(int state) {
        this.prevState = this.state;
        this.state = state;
        int animID = -1;
        int shadowAnim = -1;
        boolean loop = false;
        // startX is filled from posY only while it is zero, so the first setState call normally
        // captures it.
        if (this.startX == 0) {
            this.startX = this.posY;
        }
        switch (this.state) {
            case 5:
                animID = 0;
                loop = true;
                this.target = 2048;
                break;
            case 9:
                this.moving = false;
                this.state = 9;
                this.velocityX = 0;
                this.velocityY = 0;
                // Direction comes from turnState when a tile lies ahead; otherwise it depends on
                // whether absFixed of a random int is odd.
                if (this.checkTileAhead()) {
                    this.facingRight = this.turnState != 1;
                } else {
                    this.facingRight = GameUtil.absFixed(GameUtil.random.nextInt()) % 2 == 1;
                }
                this.targetSpeed = this.facingRight ? this.baseSpeed : -this.baseSpeed;
                animID = 0;
                loop = true;
                break;
            case 21:
                // Entering 21 again during an attack, or from the return in state 5, is ignored.
                if (this.prevState == 21 || this.prevState == 5) {
                    this.state = this.prevState;
                    return;
                }
                if (this.turnPending) {
                    this.facingRight = !this.facingRight;
                    this.turnPending = false;
                }
                this.velocityX = 0;
                this.velocityY = 0;
                if (this.prevState == 0) {
                    // resuming an attack after a pause
                    switch (this.attackPhase) {
                        case 1:
                            animID = 5;
                            loop = true;
                            break;
                        case 3:
                            animID = 2;
                            loop = true;
                            break;
                        default:
                            break;
                    }
                } else if (this.attackTimer == 5035) {
                    // pick a random attack
                    int roll = GameUtil.absFixed(GameUtil.random.nextInt()) % 3;
                    if (roll == 2 && !GameUtil.randomBoolean()) {
                        roll = 1;
                    }
                    switch (roll) {
                        case 0:
                            // Attacks 0 and 2 first pause in state 0 for their opening animation;
                            // saving 21 makes the end of the pause resume them.
                            this.attackPhase = 1;
                            animID = 4;
                            this.savedState = this.state;
                            this.state = 0;
                            this.attackCount = 3;
                            this.timer = 503;
                            break;
                        case 1:
                            loop = true;
                            this.attackPhase = 2;
                            animID = 3;
                            this.attackCount = 0;
                            this.timer = 0;
                            // Phase 2 starts at once, using target 4096 as its speed.
                            this.target = 4096;
                            break;
                        case 2:
                            this.attackPhase = 3;
                            animID = 1;
                            this.savedState = this.state;
                            this.state = 0;
                            this.attackCount = 4;
                            this.timer = 503;
                            break;
                        default:
                            break;
                    }
                } else {
                    // Any entry that does not come from state 0 while attackTimer is not 5035 only
                    // plays animation 5, and phase 0 then goes to state 5 when it ends.
                    this.attackPhase = 0;
                    animID = 5;
                }
                break;
            case 22:
                // State 22 is accepted only from 9 or 5; from 22 it is ignored, and from any other
                // state the previous state is restored, so attacks and death continue.
                if (this.prevState == 22) {
                    this.state = this.prevState;
                    return;
                } else if (this.prevState == 9 || this.prevState == 5) {
                    this.velocityX = 0;
                    this.velocityY = 0;
                    animID = 6;
                    this.target = 2048;
                    // The shadow sprite plays animation 5 once alongside the body animation.
                    shadowAnim = 5;
                } else {
                    this.state = this.prevState;
                    return;
                }
                break;
            case 27:
                // On the ground, animation 7 plays at once; in the air, looping animation 3 runs
                // with target 4096, and update() plays 7 on landing.
                if (this.snapToGround()) {
                    animID = 7;
                    this.velocityX = 0;
                    this.velocityY = 0;
                } else {
                    animID = 3;
                    this.target = 4096;
                    loop = true;
                }
                break;
            default:
                break;
        }
        if (animID != -1) {
            super.bodySprite.play(animID, loop, this.facingRight ? 0 : 2);
        }
        if (shadowAnim != -1) {
            super.shadowSprite.play(shadowAnim, false, this.facingRight ? 0 : 2);
        }
    }

    protected final void paint(Graphics g) {
        // Enemy.paint always draws type 18, and the health bar is then drawn over the sprite.
        super.paint(g);
        this.drawHealthBar(g);
    }

    protected final void release() {
        super.release();
    }
}
