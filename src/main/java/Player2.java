/*
 * Runs the player character. Each tick it reads the keys into flags, moves through a numbered
 * state machine that sets velocities, clamps the body inside the level, applies pickups and
 * terrain damage, and draws the body, a swing line, the sub actors and a timed message.
 * updateState is the hub: the input flags and slideMode feed its transition block, setState
 * switches state and chooses body and shadow animations from the animation tables, and a per-state
 * switch then turns target and targetSpeed into velocities. checkGround, tryClimb and
 * applyTerrainDamage probe the level every tick and may call setState themselves. loadStep(13)
 * must create bodySprite before init, and createSubActors must run before the first updateState,
 * which uses dustEffect without a null check.
 */
import javax.microedition.lcdui.Graphics;

public final class Player2 extends Entity {

    /**
     * 0 means no attack, 1 means the attack key is down this tick, 2 means it has been held past
     * holdLimit with at least one sub stacked. updateState recomputes it each tick and sets it
     * back to 0 at the end of the tick.
     */
    private int slideMode;
    private boolean actionHeld;
    private boolean swapPending;
    boolean animPending;
    boolean attackQueued;
    private boolean airborne;
    private boolean onSlope;
    boolean stunned;
    boolean transitioning;
    private boolean atLedge;
    private boolean leaping;
    /**
     * Set to 2014 on entering state 2 or 22 and when state 2 finishes. While it is above zero,
     * setState rejects state 22. It counts down by elapsed each tick except in states 27 and 28.
     */
    int cooldownTicks;
    private boolean bumpedHead;
    private boolean flashing;
    private int flashTimer;
    /**
     * restart subtracts one life. A life is added for every 60 code-0 pickups and for object 14.
     * Nothing in this class acts when the count reaches zero.
     */
    int lives;
    int pickupCount;
    /**
     * Respawn point that restart returns to. init stores the spawn position here, and checkGround
     * replaces it when it meets object 11.
     */
    private int startX;
    private int startY;
    /**
     * Vertical bound that ends state 5. checkGround sets it from the level for object 12 and to 0
     * for object 13. State 5 stops once posY passes it in the direction given by onSlope.
     */
    private int slopeDrift;
    /**
     * Counted down by elapsed each tick. While it is non-zero, the jump key in states 14 to 16
     * cannot start a leap (state 13). It is set to 503 after a landing and to 1007 when a leap
     * starts.
     */
    private int idleDelay;
    private int surfaceType;
    /** Debug mode, switched by the in-level cheat key. */
    private boolean debug;
    private Sprite dustEffect;
    boolean submerged;
    private int submergeTicks;
    private Effect idleState;
    private Effect swimState;
    /**
     * Three Effects with ids 7, 8 and 9, created in createSubActors. They are updated in reverse
     * order and painted in forward order every tick.
     */
    protected Effect[] subActors;
    int activeSub;
    int subCount;
    /**
     * Stack of collected sub indices, at most 3 deep. subCount is its depth and activeSub is its
     * top, or -1 when it is empty. Pickups push onto it and a finished state 2 pops it. Duplicates
     * are not filtered.
     */
    int[] subStack;
    private boolean rightPressed;
    private boolean leftPressed;
    private boolean jumpPressed;
    private boolean crouchPressed;
    private boolean attackPressed;
    private boolean actionBuffered;
    /**
     * holdTicks adds up elapsed while the attack key is held. holdExceeded becomes true once the
     * total would pass holdLimit, and stays true until the key is released.
     */
    private int holdTicks;
    private int holdLimit = 700;
    private boolean holdExceeded;
    /**
     * Swing radius: the player's screen Y at the moment a leap starts.
     */
    private int lungeRange;
    /**
     * Fixed anchor of the swing, placed ahead of and above the player in setState(13). paint also
     * draws the line from it.
     */
    private int targetX;
    private int targetY;
    /**
     * Offset of the body from the swing anchor. updateSwing rewrites it whenever a leap starts and
     * on every leaping tick; the value init computes is only a starting value.
     */
    private int camX;
    private int camY;
    /**
     * Phase of the swing, advanced by 6144 on each updateSwing call. Its cosine drives the actual
     * arc angle.
     */
    private int swingAngle = 0;
    private int currentAnim;
    /**
     * Key-repeat gate for actionBuffered. inputTicks counts time since the last pulse, and
     * attackWindow is how long the next pulse must wait (0 at first, then 1007, then 50).
     */
    private int inputTicks = 0;
    private int attackWindow = 0;
    // Animation tables indexed by animation id: sequence, image set and image variant.
    private int[] animSequences = {0, 1, 0, 1, 1, 0, 0, 1, 1, 0, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 1};
    private int[] animImageSets = {0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 3};
    private int[] animImageVariants = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Text shown at the bottom of the screen while flashing is true. It is loaded in
     * createSubActors and cleared in release.
     */
    private String message;

    /**
     * Loads resources by step. Steps 0 to 11 activate the sprite frame group with that number,
     * which matches the image sets in animImageSets. Step 13 creates bodySprite and step 14
     * activates group 36 and creates shadowSprite. Only step 14 returns true; step 12 and all
     * others fall to default and return false with nothing done.
     */
    protected final boolean loadStep(int step) {
        boolean handled = false;
        switch (step) {
            case 0: {
                GameUtil.loadAnimation(0, 0);
                return handled;
            }
            case 1: {
                GameUtil.loadAnimation(1, 0);
                return handled;
            }
            case 2: {
                GameUtil.loadAnimation(2, 0);
                return handled;
            }
            case 3: {
                GameUtil.loadAnimation(3, 0);
                return handled;
            }
            case 4: {
                GameUtil.loadAnimation(4, 0);
                return handled;
            }
            case 5: {
                GameUtil.loadAnimation(5, 0);
                return handled;
            }
            case 6: {
                GameUtil.loadAnimation(6, 0);
                return handled;
            }
            case 7: {
                GameUtil.loadAnimation(7, 0);
                return handled;
            }
            case 8: {
                GameUtil.loadAnimation(8, 0);
                return handled;
            }
            case 9: {
                GameUtil.loadAnimation(9, 0);
                return handled;
            }
            case 10: {
                GameUtil.loadAnimation(10, 0);
                return handled;
            }
            case 11: {
                GameUtil.loadAnimation(11, 0);
                return handled;
            }
            case 13: {
                // Calling step 13 again keeps the existing body sprite and does not replace it.
                if (super.bodySprite == null) {
                    super.bodySprite = new Sprite(0, 0);
                    return handled;
                }
                return handled;
            }
            case 14: {
                GameUtil.loadAnimation(36, 0);
                if (super.shadowSprite == null) {
                    super.shadowSprite = new Sprite(36, 0);
                }
                handled = true;
                return handled;
            }
            default: {
                return handled;
            }
        }
    }

    /**
     * Puts the entity at (x, y) with every motion value, flag and key flag cleared. It finishes in
     * idle state 7. Because setState plays an animation, bodySprite must already exist.
     */
    protected final void init(final int x, final int y) {
        super.timer = 320;
        super.limit = 120;
        this.grounded = false;
        this.turnPending = false;
        this.reachedGoal = false;
        this.hitWall = false;
        // The same 20 goes into three fields. energy acts as the maximum (see getMaxHealth and the
        // percent damage). tag keeps the health at the last hit, which setState(22) compares
        // against.
        final int health = 20;
        super.tag = health;
        super.energy = health;
        super.health = health;
        super.targetSpeed = 0;
        super.velocityY = 0;
        super.velocityX = 0;
        this.posX = (this.startX = x);
        super.posY = (this.startY = y);
        // counter, scaled by step, becomes the horizontal speed limit each tick. target is the
        // vertical drive that each state entry rewrites.
        super.counter = 7168;
        super.target = 4096;
        this.facingRight = true;
        this.bumpedHead = false;
        this.airborne = false;
        this.onSlope = false;
        this.slopeDrift = 0;
        this.attackQueued = false;
        this.turnPending = false;
        this.stunned = false;
        this.submerged = false;
        this.submergeTicks = 0;
        this.transitioning = false;
        this.leaping = false;
        this.atLedge = false;
        this.cooldownTicks = 0;
        this.animPending = false;
        this.swapPending = false;
        this.slideMode = 0;
        this.actionBuffered = false;
        this.idleDelay = 0;
        this.attackPressed = false;
        this.crouchPressed = false;
        this.jumpPressed = false;
        this.leftPressed = false;
        this.rightPressed = false;
        // Half the screen height is divided by the cosine of the angle and multiplied by its sine,
        // using the same angle 20480 for both. The result shifts camX left of the screen centre.
        final int offset = GameUtil.fixedMultiply(GameUtil.fixedDivide(GameUtil.screenHeight << 9, GameUtil.cosFixed(20480)), GameUtil.sinFixed(20480));
        this.camX = GameUtil.screenWidth / 2 - offset;
        this.camY = GameUtil.screenHeight / 2;
        this.surfaceType = GameUtil.currentSurface;

        // Called last so the idle animation 1 plays with the facing just set. prevState receives
        // whatever state the object held before init.
        this.setState(7);
    }

    /**
     * Sets up everything that lives for the whole level: base speed 2048, ammo 1, 3 lives, the
     * dust sprite, the idle and swim effects, and the three sub actors. idleState becomes the
     * active effect.
     */
    protected final void createSubActors() {
        super.baseSpeed = 2048;
        super.ammo = 1;
        this.lives = 3;
        this.pickupCount = 0;
        GameUtil.loadAnimation(18, 0);
        this.dustEffect = new Sprite(18, 0);
        (this.idleState = new Effect(this, 0)).init();
        (this.swimState = new Effect(this, 1)).init();
        super.effect = this.idleState;
        (this.subActors = new Effect[] { new Effect(this, 7), new Effect(this, 8), new Effect(this, 9) })[2].init();
        this.subActors[1].init();
        this.subActors[0].init();
        this.subStack = new int[3];
        // activeSub -1 with subCount 0 marks an empty stack. State 2 indexes subActors[activeSub],
        // and slideMode 2 is only chosen when subCount is above 0.
        this.activeSub = -1;
        this.subCount = 0;
        this.message = GameUtil.getString(570360295);
    }

    /**
     * Returns to the respawn point with full health and one life fewer.
     */
    public final void restart() {
        this.posX = this.startX;
        super.posY = this.startY;
        super.velocityY = (super.velocityX = 0);
        this.leaping = false;
        super.health = 20;
        -- this.lives;
        // The state is written directly rather than through setState, so prevState keeps its old
        // value. turnPending, targetSpeed and limit are also left untouched, unlike in
        // setState(7).
        super.state = 7;
        this.playAnimation(1, true, 0);
    }

    /**
     * One tick. In order: animations, input, the state transitions, timers, per-state physics,
     * speed clamp, movement, pickups, level-edge clamp, ground check, then health, cooldown and
     * sub actors.
     */
    protected final void updateState(int elapsed, final int step) {
        if (super.effect != null) {
            super.effect.update(elapsed);
        }
        super.animate(elapsed, this.posX, super.posY);
        if (this.dustEffect.isActive() && !this.dustEffect.isFinished()) {
            this.dustEffect.update(elapsed);
        }
        // While GameUtil.isDialogueActive() returns true, only the animations above advance. Input,
        // physics and collision are skipped for the tick.
        if (GameUtil.isDialogueActive()) {
            return;
        }
        // actionBuffered is a one-tick pulse. Holding a key from t=0 with elapsed 50 pulses at
        // t=0, sets the window to 1007 and pulses again at t=1050. From then on the window is 50,
        // so it pulses every tick. Releasing all keys sets the window back to 0.
        this.actionBuffered = false;
        this.leftPressed = (GameUtil.isKeyHeld(16384) || GameUtil.isKeyHeld(32));
        this.rightPressed = (GameUtil.isKeyHeld(65536) || GameUtil.isKeyHeld(64));
        this.jumpPressed = (GameUtil.isKeyHeld(262144) || GameUtil.isKeyHeld(256));
        this.crouchPressed = (GameUtil.isKeyHeld(4096) || GameUtil.isKeyHeld(128));
        this.attackPressed = (GameUtil.isKeyHeld(32768) || GameUtil.isKeyHeld(16));
        this.inputTicks += elapsed;
        if (this.leftPressed || this.rightPressed || this.jumpPressed || this.crouchPressed || this.attackPressed) {
            if (this.inputTicks >= this.attackWindow) {
                this.actionBuffered = true;
                if (this.attackWindow == 0) {
                    this.attackWindow = 1007;
                }
                else {
                    this.attackWindow = 50;
                }
                this.inputTicks = 0;
            }
        }
        else {
            this.attackWindow = 0;
        }
        // In states 13, 14, 15 and 18, and on the tick after leaving 18, held keys count only on
        // pulse ticks. Holding a key there therefore acts once, then again only after the 1007
        // delay.
        if ((this.state == 18 || this.prevState == 18 || this.state == 15 || this.state == 13 || this.state == 14) && !this.actionBuffered) {
            this.leftPressed = false;
            this.rightPressed = false;
            this.jumpPressed = false;
            this.crouchPressed = false;
            this.attackPressed = false;
        }
        // With elapsed 50, holdTicks reaches 700 after 14 ticks. On the 15th tick 700 + 50 > 700,
        // so holdExceeded becomes true.
        if (this.attackPressed) {
            if (this.holdTicks + elapsed > this.holdLimit) {
                this.holdExceeded = true;
            }
            this.holdTicks += elapsed;
        }
        else {
            this.holdExceeded = false;
            this.holdTicks = 0;
        }
        // The slide mode is decided once per tick. Holding attack long enough with a sub stacked
        // turns it into a sub use (mode 2), except while state 2 is already running.
        if (this.subCount > 0 && this.holdExceeded && this.state != 2) {
            this.slideMode = 2;
        }
        else if (this.attackPressed) {
            this.slideMode = 1;
        }
        else {
            this.slideMode = 0;
        }
        // When control mode 1 is on, jumps and leap releases also give horizontal speed toward the
        // facing direction.
        this.actionHeld = (GameUtil.fxSetting == 1);
        final boolean grounded = this.grounded;
        // No voluntary transitions happen while dying (27, 28), in 29, while hit (22), during an
        // attack (21), while using a sub (2), after a head bump (34), or while a crouch is queued.
        if (this.state != 28 && this.state != 27 && this.state != 29 && this.state != 22 && this.state != 21 && this.state != 2 && this.state != 34 && !this.attackQueued) {
            if (this.jumpPressed) {
                // A jump is ignored while airborne (during state 5).
                if (!this.airborne) {
                    if (this.state == 18) {
                        this.setState(7);
                    }
                    else if (this.state != 9 && this.state != 7 && !this.hitWall) {
                        // Pressing jump in the air (14, 15, 16) tries a leap, but only when not
                        // grounded and idleDelay has run out. setState(13) can still reject it.
                        if ((this.state == 15 || this.state == 16 || this.state == 14) && !this.grounded && this.idleDelay == 0) {
                            this.setState(13);
                        }
                        else if (this.state == 13) {
                            // Pressing jump again while leaping releases into state 14. With
                            // actionHeld set, it also gets full base speed in the facing
                            // direction.
                            if (this.actionHeld) {
                                super.targetSpeed = (this.facingRight ? super.baseSpeed : (-super.baseSpeed));
                            }
                            this.setState(14);
                        }
                    }
                    else {
                        // Jumping from walk, idle or against a wall enters state 15. Against a
                        // wall in 15, 16 or 17 the facing flips first, so the jump leaves the
                        // wall. The 256 side speed is applied when actionHeld is set or a wall is
                        // touched.
                        if (this.hitWall && (this.state == 17 || this.state == 16 || this.state == 15)) {
                            this.facingRight = !this.facingRight;
                        }
                        if (this.actionHeld || this.hitWall) {
                            super.targetSpeed = (this.facingRight ? 256 : (-256));
                        }
                        this.setState(15);
                    }
                }
            }
            else if (this.crouchPressed && this.state != 16 && this.state != 15 && this.state != 14 && this.state != 5 && this.state != 6) {
                if (this.state == 13) {
                    this.setState(16);
                    this.grounded = false;
                    this.leaping = false;
                }
                else {
                    this.attackQueued = true;
                }
                // Crouching in 18 moves the body 1170 units down and into a fall, so it drops
                // below the current footing.
                if (this.state == 18 && !this.reachedGoal) {
                    super.posY += 1170;
                    this.setState(16);
                    this.grounded = false;
                }
            }
            else {
                // A tick with no jump and no crouch clears any queued crouch.
                this.attackQueued = false;
                if (this.state == 13) {
                    // While leaping, a direction key lets go into a fall. An attack in that state
                    // re-enters the leap as an attack, because setState(21) restores state 13 and
                    // sets leaping again.
                    if (this.rightPressed || this.leftPressed) {
                        this.setState(16);
                        this.grounded = false;
                        this.leaping = false;
                    }
                    if (this.slideMode == 1) {
                        this.setState(21);
                    }
                }
                // Air and slope states are steered by the keys. On the ground (not airborne and
                // not in 14), an attack takes priority over steering.
                if (this.state == 16 || this.state == 15 || this.state == 14 || this.state == 5 || this.state == 6) {
                    if (this.slideMode == 1 && !this.airborne && this.state != 14) {
                        this.setState(21);
                    }
                    else {
                        boolean facingRight = this.facingRight;
                        // leftPressed sets facingRight true, nudges posX by +170 and sets a
                        // positive targetSpeed, unless turnState is 2. rightPressed mirrors this
                        // using turnState 1. When both are held, the second block wins.
                        if (this.leftPressed) {
                            super.targetSpeed = 0;
                            if (this.turnState != 2) {
                                this.posX += 170;
                                super.targetSpeed = super.baseSpeed;
                            }
                            facingRight = true;
                        }
                        if (this.rightPressed) {
                            super.targetSpeed = 0;
                            if (this.turnState != 1) {
                                this.posX -= 170;
                                super.targetSpeed = -super.baseSpeed;
                            }
                            facingRight = false;
                        }
                        // A change of facing during a fall re-enters 16 to refresh the animation.
                        // targetSpeed is then negated, because setState(16) leaves it as it was.
                        if (facingRight != this.facingRight && this.state == 16) {
                            this.facingRight = facingRight;
                            this.setState(16);
                            super.targetSpeed = -super.targetSpeed;
                        }
                        // In states 15 and 14 only the sprite is mirrored (transform 0 or 2), so
                        // the rising jump animation keeps playing.
                        if ((facingRight != this.facingRight && this.state == 15) || this.state == 14) {
                            this.facingRight = facingRight;
                            super.bodySprite.setTransform(this.facingRight ? 0 : 2);
                        }
                        this.facingRight = facingRight;
                    }
                }
                else if (this.slideMode == 1) {
                    if (this.state != 21 && this.state != 15 && this.state != 16 && this.state != 14) {
                        this.setState(21);
                    }
                }
                else if (this.slideMode == 2) {
                    if (!this.airborne && this.state != 2 && this.state != 15 && this.state != 16 && this.state != 14 && this.state != 17 && this.state != 13) {
                        this.setState(2);
                    }
                }
                else if (this.leftPressed && grounded) {
                    if (this.state == 18 && !this.facingRight) {
                        this.facingRight = true;
                        this.setState(18);
                    }
                    else {
                        // A fresh walk (or a reversal) zeroes velocity and clears hitWall when
                        // turning away from the old facing. It keeps targetSpeed at 0 if a wall is
                        // still touching.
                        if (this.state != 9 || !this.facingRight) {
                            this.velocityX = 0;
                            this.velocityY = 0;
                            if (!this.facingRight) {
                                this.hitWall = false;
                            }
                            this.facingRight = true;
                            this.setState(9);
                            if (this.hitWall) {
                                super.targetSpeed = 0;
                            }
                            super.timer = 80;
                        }
                        super.timer += 80;
                        if (super.timer > 640) {
                            super.timer = 640;
                        }
                    }
                }
                else if (this.rightPressed && grounded) {
                    if (this.state == 18 && this.facingRight) {
                        this.facingRight = false;
                        this.setState(18);
                    }
                    else {
                        if (this.state != 9 || this.facingRight) {
                            this.velocityX = 0;
                            this.velocityY = 0;
                            if (this.facingRight) {
                                this.hitWall = false;
                            }
                            this.facingRight = false;
                            this.setState(9);
                            if (this.hitWall) {
                                super.targetSpeed = 0;
                            }
                            super.timer = 80;
                        }
                        super.timer += 80;
                        if (super.timer > 640) {
                            super.timer = 640;
                        }
                    }
                }
                else if (this.state == 9) {
                    this.setState(7);
                }
            }
        }
        // The time spent submerged counts only while the game is unpaused. After more than 20000
        // units of elapsed, submersion ends.
        if (this.submerged && !GameUtil.paused) {
            this.submergeTicks += elapsed;
            if (this.submergeTicks > 20000) {
                this.setSubmerged(false);
            }
        }
        if (super.timer > 0) {
            super.timer -= elapsed;
        }
        if (this.idleDelay > 0) {
            this.idleDelay -= elapsed;
        }
        else {
            this.idleDelay = 0;
        }
        // A pending attack or stun animation hands control back to prevState once it ends. 15 is
        // mapped to 16 so a jump attack resumes as a fall. While leaping, the state is left as it
        // is.
        if ((this.animPending || this.swapPending) && super.bodySprite.isFinished()) {
            this.animPending = false;
            this.swapPending = false;
            if (this.prevState == 15) {
                this.prevState = 16;
            }
            if (!this.leaping) {
                this.setState(this.prevState);
            }
        }
        this.bumpedHead = false;
        final int maxSpeed = GameUtil.fixedMultiply(super.counter, step);
        final int minSpeed = -GameUtil.fixedMultiply(super.counter, step);
        // The message shows for 3000 units of elapsed after flashing is set, then the timer
        // resets.
        if (this.flashing) {
            this.flashTimer += elapsed;
            if (!(this.flashing = (this.flashTimer < 3000))) {
                this.flashTimer = 0;
            }
        }
        switch (this.state) {
            // Using a sub: the entity stands still while timer (2000, set on entry) counts down.
            case 2: {
                super.velocityX = 0;
                super.targetSpeed = 0;
                if (super.timer <= 0) {
                    this.holdExceeded = false;
                    this.holdTicks = 0;
                    // When the timer runs out, the sub is spent. It is reset, popped from
                    // subStack, and the new top (or -1) becomes active before returning to idle
                    // with a cooldown.
                    this.subActors[this.activeSub].reset();
                    -- this.subCount;
                    if (this.subCount > 0) {
                        this.activeSub = this.subStack[this.subCount - 1];
                    }
                    else {
                        this.activeSub = -1;
                    }
                    super.shadowSprite.stop();
                    this.setState(7);
                    this.cooldownTicks = 2014;
                    break;
                }
                // Releasing the attack key early cancels the use without popping the sub.
                if (!this.holdExceeded) {
                    super.shadowSprite.stop();
                    this.setState(7);
                    break;
                }
                break;
            }
            // Slope movement. velocityY is the negated scaled target, so target -2048 (onSlope)
            // moves down and 2048 moves up. It ends on ground or once posY crosses slopeDrift.
            case 5: {
                super.velocityY = -GameUtil.fixedMultiply(super.target, step);
                if (this.grounded || (super.posY < this.slopeDrift && !this.onSlope) || (super.posY > this.slopeDrift && this.onSlope)) {
                    this.setState(6);
                    break;
                }
                break;
            }
            case 6: {
                if (super.bodySprite.isFinished()) {
                    this.setState(7);
                    break;
                }
                break;
            }
            case 7: {
                super.velocityY = (super.velocityX = 0);
                break;
            }
            // Falling: target grows by 32768 scaled by step each tick, up to 9216. Passing the cap
            // switches to the looping animation 12.
            case 16: {
                if (super.target < 9216) {
                    super.target += GameUtil.fixedMultiply(32768, step);
                }
                if (super.target > 9216) {
                    if (this.currentAnim != 12 && !this.grounded) {
                        this.playAnimation(12, true, this.facingRight ? 0 : 2);
                    }
                    super.target = 9216;
                }
                // On landing, animation 12 gives way to landing animation 7. When that finishes
                // the entity idles with idleDelay 503, or walks if a direction key is held.
                this.grounded = this.snapToGround();
                if (this.grounded) {
                    if (this.currentAnim == 12) {
                        this.playAnimation(7, false, this.facingRight ? 0 : 2);
                    }
                    super.velocityY = (super.velocityX = 0);
                    if (super.bodySprite.isFinished()) {
                        if (!this.rightPressed && !this.leftPressed) {
                            this.setState(7);
                            this.idleDelay = 503;
                            break;
                        }
                        this.setState(9);
                        break;
                    }
                    break;
                }
                else {
                    // In the air a wall contact turns the fall into a wall cling (17). targetSpeed
                    // keeps adding to velocityX.
                    this.checkTileAhead();
                    if (this.hitWall) {
                        this.setState(17);
                    }
                    super.velocityX += GameUtil.fixedMultiply(super.targetSpeed, step);
                    super.velocityY = GameUtil.fixedMultiply(super.target, step);
                    break;
                }
            }
            case 9: {
                super.velocityX += GameUtil.fixedMultiply(super.targetSpeed, step);
                super.velocityY = 0;
                break;
            }
            case 18: {
                super.velocityY = (super.velocityX = 0);
                break;
            }
            // Leap: the body eases a third of the gap each tick toward the anchor plus the swing
            // offset divided by 32. For example, a gap of 300 units moves 100, then about 66 on
            // the next tick.
            case 13: {
                final int offsetX = (this.camX << 10) / 32 >> 10;
                final int offsetY = (this.camY + super.anchorY / 2 << 10) / 32 >> 10;
                this.posX += (this.targetX + offsetX - this.posX) / 3;
                super.posY += (this.targetY + offsetY - super.posY) / 3;
                super.velocityY = (super.velocityX = 0);
                if (this.checkGround()) {
                    this.setState(7);
                    break;
                }
                if (this.hitWall) {
                    this.setState(17);
                    break;
                }
                break;
            }
            // Rising: target starts at 8192 and drops by 16384 scaled by step each tick. While
            // positive it lifts the body. At zero the body hovers while limit (60) runs down, then
            // falls.
            case 15:
            case 14: {
                super.target -= GameUtil.fixedMultiply(16384, step);
                if (super.target <= 0) {
                    if (super.limit < 0) {
                        this.setState(16);
                    }
                    else {
                        super.target = 0;
                        super.limit -= elapsed;
                    }
                    super.velocityY = 0;
                    break;
                }
                super.velocityX += GameUtil.fixedMultiply(super.targetSpeed, step);
                super.velocityY = -GameUtil.fixedMultiply(super.target, step);
                break;
            }
            // When the attack animation finishes, the entity returns to the state it attacked
            // from, with horizontal drive cleared.
            case 21: {
                if (super.bodySprite.isFinished()) {
                    super.targetSpeed = 0;
                    this.setState(this.prevState);
                    break;
                }
                break;
            }
            // Knockback pushes against the facing at half the speed limit, and half of that for
            // the lighter animation 10. With maxSpeed 2000 and facing right, pushX is -1000, or
            // -500 for animation 10. It ends when limit (120) has run out and the animation has
            // finished.
            case 22: {
                int pushX = maxSpeed / 2;
                if (this.facingRight) {
                    pushX = -pushX;
                }
                if (this.currentAnim == 10) {
                    pushX /= 2;
                }
                this.setVelocity(pushX, 0);
                this.checkTileAhead();
                if (super.limit <= 0 && super.bodySprite.isFinished()) {
                    super.velocityY = 0;
                    if (!this.rightPressed && !this.leftPressed) {
                        this.setState(7);
                    }
                    else {
                        this.setState(9);
                    }
                }
                else {
                    super.limit -= elapsed;
                }
                super.velocityX += GameUtil.fixedMultiply(super.targetSpeed, step);
                super.velocityY = GameUtil.fixedMultiply(super.target, step);
                break;
            }
            case 17: {
                super.timer -= elapsed;
                super.velocityY = (super.velocityX = 0);
                if (super.timer < 0 && !this.animPending && !this.swapPending) {
                    this.setState(16);
                    break;
                }
                break;
            }
            // Dying: the entity falls with target growing uncapped and a reversed transform on
            // animation 12. On the ground it plays animation 15 and, once that ends, writes 28
            // directly without setState.
            case 27: {
                this.grounded = this.snapToGround();
                if (this.grounded) {
                    if (super.velocityY != 0) {
                        if (this.currentAnim != 15) {
                            this.playAnimation(15, false, this.facingRight ? 0 : 2);
                        }
                        super.velocityY = (super.velocityX = 0);
                    }
                    if (super.bodySprite.isFinished()) {
                        super.state = 28;
                    }
                    break;
                }
                if (this.currentAnim != 12) {
                    this.playAnimation(12, false, this.facingRight ? 2 : 0);
                }
                if (this.checkTileAhead()) {
                    super.velocityX = 0;
                }
                else {
                    super.velocityX += GameUtil.fixedMultiply(super.targetSpeed, step);
                }
                super.target += GameUtil.fixedMultiply(32768, step);
                super.velocityY = GameUtil.fixedMultiply(super.target, step);
                break;
            }
        }
        // The extra sign tests make each bound apply only to motion in its own direction.
        if (super.velocityX > maxSpeed && super.velocityX > 0) {
            super.velocityX = maxSpeed;
        }
        if (super.velocityX < minSpeed && super.velocityX < 0) {
            super.velocityX = minSpeed;
        }
        this.posX += super.velocityX;
        super.posY += super.velocityY;
        // Pickups are skipped while dying. collectPickup gets the position divided by 32: posX 10240
        // becomes 10240 << 5 >> 10 = 320. The last argument tells it whether health is below
        // maximum.
        if (super.state != 27 && super.state != 28) {
            final int pickup = GameUtil.mapLevel.collectPickup(this.posX << 5 >> 10, super.posY << 5 >> 10, super.anchorX, super.anchorY, super.health < super.energy);
            switch (pickup) {
                case 0: {
                    ++ this.pickupCount;
                    if (this.pickupCount == 60) {
                        this.pickupCount = 0;
                        ++ this.lives;
                        break;
                    }
                    break;
                }
                case 1: {
                    this.setSubmerged(true);
                    break;
                }
                // Health is capped at 20 after a heal: 17 + 6 = 23 becomes 20.
                case 8: {
                    super.health += 6;
                    if (super.health >= 20) {
                        super.health = 20;
                        break;
                    }
                    break;
                }
                case 5: {
                    super.effect = this.swimState;
                    break;
                }
                // Codes 2, 3 and 4 push sub 0, 2 and 1. Once three are stacked, more pickups are
                // ignored.
                case 2:
                case 3:
                case 4: {
                    if (this.subCount < 3) {
                        switch (pickup) {
                            case 2: {
                                this.activeSub = 0;
                                break;
                            }
                            case 3: {
                                this.activeSub = 2;
                                break;
                            }
                            case 4: {
                                this.activeSub = 1;
                                break;
                            }
                        }
                        this.subStack[this.subCount] = this.activeSub;
                        ++ this.subCount;
                    }
                    break;
                }
            }
        }
        // 1 = above, 2 = below, 3 = left of, 4 = right of the level
        int edge = 0;
        // positions share the level grid scale, so getWidth() << 10 is the right boundary; an edge
        // is chosen with left/right taking priority over top/bottom.
        if (this.posX < 0) {
            edge = 3;
        }
        else if (this.posX > GameUtil.mapLevel.getMapWidth() << 10) {
            edge = 4;
        }
        else if (super.posY < 0) {
            edge = 1;
        }
        else if (super.posY > GameUtil.mapLevel.getMapHeight() << 10) {
            edge = 2;
        }
        // Below the level while airborne (and not rising in 15), the entity stops and is put in
        // state 28 directly. The break skips the atLedge update.
        edgeCheck: {
            if (edge == 2) {
                if (!this.grounded && this.state != 15) {
                    super.velocityY = (super.velocityX = 0);
                    if (this.state != 28) {
                        super.state = 28;
                        break edgeCheck;
                    }
                    break edgeCheck;
                }
            }
            // Above the level, the entity is pushed back 1024 units and made to fall.
            if (edge == 1) {
                super.posY += 1024;
                this.setState(16);
            }
            else if (edge == 3 || edge == 4) {
                this.atLedge = true;
                if (edge == 3) {
                    this.posX = 256;
                }
                else {
                    this.posX = (GameUtil.mapLevel.getMapWidth() << 10) - 256;
                }
                if (this.state == 13) {
                    this.setState(16);
                }
            }
            else {
                this.atLedge = false;
            }
        }
        // The ground flag is refreshed every tick except when finished dying or leaping.
        // checkGround can itself change state.
        if (this.state != 28 && this.state != 13) {
            this.grounded = this.checkGround();
        }
        // Losing footing while idle, walking, crouching or hit starts a fall. The early return
        // skips the head-bump, death, cooldown and sub-actor steps for this tick.
        if (!this.atLedge && !this.grounded && (this.state == 9 || this.state == 7 || this.state == 18 || this.state == 22)) {
            this.playAnimation(7, false, this.facingRight ? 0 : 2);
            this.setState(16);
            return;
        }
        if (this.bumpedHead) {
            this.setState(34);
        }
        // Death is triggered once: states 27 and 28 are excluded, so setState(27) does not repeat.
        if (super.health <= 0 && super.state != 27 && super.state != 28) {
            this.setState(27);
        }
        if (this.cooldownTicks > 0 && super.state != 27 && super.state != 28) {
            this.cooldownTicks -= elapsed;
        }
        else {
            this.cooldownTicks = 0;
        }
        // slideMode and stunned are cleared so they act for a single tick only.
        this.slideMode = 0;
        this.stunned = false;
        if (this.leaping) {
            this.updateSwing();
        }
        if (this.subActors != null) {
            for (int i = this.subActors.length - 1; i >= 0; --i) {
                this.subActors[i].update(elapsed);
            }
        }
    }

    // Advances the swing arc around (targetX, targetY).
    private void updateSwing() {
        // The arc angle swings back and forth as the cosine of the phase times
        // GameUtil.DEGREES_PER_RADIAN. The offset is that angle projected on a circle of radius
        // lungeRange, with the anchor above the body.
        final int angle = GameUtil.fixedMultiply(GameUtil.cosFixed(this.swingAngle), GameUtil.DEGREES_PER_RADIAN);
        this.camX = -this.lungeRange * GameUtil.sinFixed(angle);
        this.camY = this.lungeRange * GameUtil.cosFixed(angle);
        this.swingAngle += 6144;
        final int degrees = angle >> 10;
        // When the swing passes 56 in its integer part toward the back, the entity turns, reverses
        // targetSpeed and plays the turn animation 5. checkGround watches for animation 5.
        if ((degrees >= 56 && !this.facingRight) || (degrees <= -56 && this.facingRight)) {
            this.facingRight = !this.facingRight;
            super.targetSpeed = -super.targetSpeed;
            this.playAnimation(5, false, this.facingRight ? 0 : 2);
        }
    }

    /**
     * Records prevState, applies the entry effects of newState and then plays the chosen body and
     * shadow animations. Some entries (13, 21, 22, 34) may restore the old state or return early.
     */
    protected final void setState(int newState) {
        boolean loop = false;
        boolean shadowLoop = false;
        int anim = -1;
        int shadowAnim = -1;
        final int lastState = this.prevState;
        this.prevState = super.state;
        super.state = newState;
        // A hit during cooldown is refused: state and prevState keep their values.
        if (super.state == 22 && this.cooldownTicks > 0) {
            super.state = this.prevState;
            this.prevState = lastState;
        }
        else {
            // Every accepted transition clears leaping and airborne. Only the entries for 5, 13
            // and 21 set them again.
            this.leaping = false;
            this.airborne = false;
            switch (super.state) {
                // The sub index picks the shadow animation (3 or 9). All three loop body animation
                // 24 for timer 2000 and start the cooldown.
                case 2: {
                    super.velocityX = 0;
                    super.targetSpeed = 0;
                    switch (this.activeSub) {
                        case 0: {
                            anim = 24;
                            loop = true;
                            shadowAnim = 3;
                            shadowLoop = true;
                            super.timer = 2000;
                            break;
                        }
                        case 1: {
                            anim = 24;
                            shadowAnim = 9;
                            shadowLoop = true;
                            loop = true;
                            super.timer = 2000;
                            break;
                        }
                        case 2: {
                            anim = 24;
                            loop = true;
                            shadowAnim = 3;
                            shadowLoop = true;
                            super.timer = 2000;
                            break;
                        }
                    }
                    this.cooldownTicks = 2014;
                    break;
                }
                // On a slope the drive goes down with animation 14. Otherwise it goes up with
                // animation 23 and an immediate 1024-unit step, so the body leaves the contact
                // point at once.
                case 5: {
                    if (this.onSlope) {
                        anim = 14;
                        super.target = -2048;
                        super.velocityY = (super.velocityX = 0);
                    }
                    else {
                        anim = 23;
                        super.target = 2048;
                        super.velocityX = 0;
                        super.velocityY = -1024;
                    }
                    this.posX += super.velocityX;
                    super.posY += super.velocityY;
                    this.airborne = true;
                    loop = true;
                    break;
                }
                case 6: {
                    anim = (this.onSlope ? 17 : 13);
                    break;
                }
                // 31 is an idle variant with animation 21. Both end up as state 7, and a pending
                // turn is applied here.
                case 7:
                case 31: {
                    anim = ((super.state == 31) ? 21 : 1);
                    if (this.turnPending) {
                        this.facingRight = !this.facingRight;
                        this.turnPending = false;
                    }
                    super.state = 7;
                    loop = true;
                    super.targetSpeed = 0;
                    super.velocityY = (super.velocityX = 0);
                    super.limit = 0;
                    this.animPending = false;
                    this.swapPending = false;
                    break;
                }
                case 9: {
                    super.targetSpeed = (this.facingRight ? super.baseSpeed : (-super.baseSpeed));
                    anim = 0;
                    shadowAnim = 4;
                    loop = true;
                    break;
                }
                // The leap radius is the player's screen Y. Both reach values are derived from it
                // by fixedDivide with 32768, and the horizontal one from half of it. The anchor is
                // placed forward and above.
                case 13: {
                    final int screenY = GameUtil.mapLevel.worldToScreenY(super.posY) << 10;
                    this.lungeRange = screenY >> 10;
                    // A leap needs a radius of at least 50 and no wall, no side edge and no ground
                    // contact.
                    if (this.lungeRange >= 50 && !this.hitWall && !this.atLedge && !this.grounded) {
                        final int reachX = GameUtil.fixedDivide(screenY / 2, 32768);
                        final int reachY = GameUtil.fixedDivide(screenY, 32768);
                        this.targetX = this.posX + (this.facingRight ? reachX : (-reachX));
                        this.targetY = super.posY - reachY;
                        this.swingAngle = (this.facingRight ? 61440 : 245760);
                        this.updateSwing();
                        this.leaping = true;
                        anim = 4;
                        this.idleDelay = 1007;
                        break;
                    }
                    // A rejected leap restores the previous state and returns before any animation
                    // plays. leaping and airborne stay cleared.
                    super.state = this.prevState;
                    return;
                }
                // 15 is the plain jump (animation 2, once) and 14 the looping leap-jump (animation
                // 16). Both start with drive 8192 and a hover budget of 60.
                case 14:
                case 15: {
                    anim = 2;
                    if (super.state == 14) {
                        anim = 16;
                        loop = true;
                    }
                    super.limit = 60;
                    super.target = 8192;
                    break;
                }
                // A fall against a wall with no ground below faces the direction given by
                // turnState and uses the wall animation 18.
                case 16: {
                    super.target = 0;
                    if (this.hitWall && !this.snapToGround()) {
                        this.facingRight = (this.turnState == 2);
                        anim = 18;
                        break;
                    }
                    anim = 17;
                    break;
                }
                // Wall cling: the hold time is 2014 and the facing follows turnState. Coming from
                // a leap, the body drops 512 units.
                case 17: {
                    super.timer = 2014;
                    if (this.turnState == 2) {
                        this.facingRight = true;
                    }
                    if (this.turnState == 1) {
                        this.facingRight = false;
                    }
                    anim = 18;
                    super.velocityY = (super.velocityX = 0);
                    if (this.prevState == 13) {
                        super.posY += 512;
                        break;
                    }
                    break;
                }
                case 18: {
                    anim = 8;
                    break;
                }
                // The attack is an overlay: the state stays the one attacked from, and only 7 and
                // 9 become a real state 21 that returns to idle.
                case 21: {
                    super.state = this.prevState;
                    if (super.state == 13) {
                        this.leaping = true;
                    }
                    super.velocityX = 0;
                    super.velocityY = 0;
                    // While an attack or stun animation is still before frame 2, a new attack is
                    // ignored.
                    if (this.animPending || this.swapPending) {
                        if (super.bodySprite.getFrameIndex() < 2) {
                            return;
                        }
                    }
                    attack: {
                        // A stun plays animation 9, or 22 on a wall in state 17, and starts a dust
                        // effect on the current surface, mirrored away from a wall.
                        if (this.stunned) {
                            if (this.hitWall) {
                                if (super.state == 17) {
                                    anim = 22;
                                }
                            }
                            else {
                                anim = 9;
                            }
                            this.animPending = true;
                            if (super.state == 17) {
                                this.dustEffect.play(this.surfaceType, false, this.facingRight ? 2 : 0);
                            }
                            else {
                                this.dustEffect.play(this.surfaceType, false, this.facingRight ? 0 : 2);
                            }
                            break attack;
                        }
                        // Against a wall, only falls and clings can attack. They flip the facing
                        // while the animation is chosen. Other states stop here with swapPending
                        // set and no new animation.
                        this.swapPending = true;
                        final boolean facingRight = this.facingRight;
                        if (this.hitWall) {
                            if (super.state == 16 || super.state == 17) {
                                this.facingRight = !this.facingRight;
                            }
                            else {
                                break attack;
                            }
                        }
                        int attackAnim;
                        // The attack animation depends on the state: 11 on the ground, 19 on a
                        // wall, 6 while leaping, 20 in a jump or fall. Anything else stops and
                        // uses 11.
                        switch (super.state) {
                            case 7:
                            case 9: {
                                super.velocityY = (super.velocityX = 0);
                                attackAnim = 11;
                                super.state = 21;
                                this.prevState = 7;
                                break;
                            }
                            case 17: {
                                attackAnim = 19;
                                break;
                            }
                            case 13: {
                                attackAnim = 6;
                                break;
                            }
                            case 15:
                            case 16: {
                                attackAnim = 20;
                                break;
                            }
                            default: {
                                super.velocityY = (super.velocityX = 0);
                                attackAnim = 11;
                                break;
                            }
                        }
                        super.effect.reset();
                        this.facingRight = facingRight;
                        this.playAnimation(attackAnim, false, this.facingRight ? 0 : 2);
                    }
                    this.transitioning = false;
                    break;
                }
                // Hit reaction: off a wall, the entity is first moved 256 units clear. It is
                // knocked 512 units back when there is no tile ahead. All drive stops and a
                // cooldown of 2014 starts.
                case 22: {
                    if (this.prevState == 17) {
                        this.posX += (this.facingRight ? -256 : 256);
                    }
                    else if (this.turnPending) {
                        this.facingRight = !this.facingRight;
                        this.turnPending = false;
                    }
                    // A grounded hit that costs more than 4 since the last hit uses the heavy
                    // animation 3, otherwise 10. For example, tag 20 and health 14 gives 3, while
                    // health 17 gives 10. Airborne hits use 17.
                    if (!this.leaping && super.velocityY == 0) {
                        if (super.health < super.tag - 4) {
                            anim = 3;
                        }
                        else {
                            anim = 10;
                        }
                    }
                    else {
                        anim = 17;
                    }
                    super.tag = super.health;
                    shadowAnim = 0;
                    if (!this.checkTileAhead()) {
                        this.posX += (this.facingRight ? -512 : 512);
                    }
                    super.velocityY = (super.velocityX = 0);
                    super.targetSpeed = 0;
                    super.target = 0;
                    super.limit = 120;
                    this.cooldownTicks = 2014;
                    this.animPending = false;
                    this.swapPending = false;
                    break;
                }
                // Dying on the ground plays animation 15 at once. In the air it falls first with
                // drive 8192.
                case 27: {
                    if (this.grounded) {
                        super.velocityY = (super.velocityX = 0);
                        anim = 15;
                        break;
                    }
                    anim = 17;
                    super.limit = 120;
                    super.target = 8192;
                    break;
                }
                // Re-entering 34 from 34 returns early, so the velocities are not zeroed again.
                case 34: {
                    if (this.prevState == 34) {
                        return;
                    }
                    super.velocityY = (super.velocityX = 0);
                    break;
                }
            }
            // After the body animation changes, anchorX and anchorY are re-read from the new frame
            // bounds. Collision, pickups, climbing and the swing line all use them.
            if (anim != -1) {
                this.playAnimation(anim, loop, this.facingRight ? 0 : 2);
                super.bodySprite.updateFrameBounds();
                super.anchorX = Sprite.frameBounds[4];
                super.anchorY = Sprite.frameBounds[5];
            }
            // While submerged the shadow keeps its looping animation 11 and state changes do not
            // replace it.
            if (shadowAnim != -1 && !this.submerged) {
                super.shadowSprite.play(shadowAnim, shadowLoop, this.facingRight ? 0 : 2);
            }
        }
    }

    /**
     * While leaping, draws a two-pixel line in two colours from the anchor to the body. The body,
     * the dust, the sub actors and the message are drawn on top of it.
     */
    protected final void paint(final Graphics graphics) {
        if (this.leaping) {
            final int lineStartX = GameUtil.mapLevel.worldToScreenX(this.targetX);
            final int lineStartY = GameUtil.mapLevel.worldToScreenY(this.targetY);
            final int lineEndX = GameUtil.mapLevel.worldToScreenX(this.posX);
            int lineEndY;
            if (this.currentAnim == 4) {
                lineEndY = GameUtil.mapLevel.worldToScreenY(super.posY) - super.anchorY;
            }
            else {
                lineEndY = GameUtil.mapLevel.worldToScreenY(super.posY) - 3 * super.anchorY / 4;
            }
            // The line ends at the top of the sprite for animation 4 and three quarters up
            // otherwise. It is hidden on the first frame of animation 4.
            if (this.currentAnim != 4 || super.bodySprite.getFrameIndex() >= 1) {
                graphics.setColor(11895102);
                graphics.drawLine(lineStartX, lineStartY, lineEndX, lineEndY);
                graphics.setColor(3678466);
                graphics.drawLine(lineStartX + 1, lineStartY, lineEndX + 1, lineEndY);
            }
        }
        super.paint(graphics);
        if (this.dustEffect.isActive() && !this.dustEffect.isFinished()) {
            this.dustEffect.draw(graphics, GameUtil.mapLevel.worldToScreenX(this.posX), GameUtil.mapLevel.worldToScreenY(super.posY));
        }
        if (this.subActors != null) {
            for (int i = 0; i < this.subActors.length; ++i) {
                this.subActors[i].paint(graphics);
            }
        }
        // The message is centred near the bottom edge using anchor value 33.
        if (this.flashing) {
            GameUtil.font.drawStringAligned(graphics, this.message, (GameUtil.screenWidth - GameUtil.font.getHeight() / 3) / 2, GameUtil.screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /**
     * Probes the level around the body and returns whether it stands on something. It may also
     * move the body, change state, set flags or update the respawn point and surface.
     */
    private boolean checkGround() {
        boolean grounded = false;
        this.reachedGoal = false;
        // While rising, hitting a tile ahead or a climbable tile overhead turns the jump into a
        // fall. tryClimb is only tried when no tile is ahead, and a rising body never counts as
        // grounded.
        if (this.state == 15 || this.state == 14) {
            if (this.checkTileAhead() || this.tryClimb(false)) {
                this.setState(16);
            }
            return false;
        }
        // A wall cling always counts as grounded. Only terrain damage is applied.
        if (this.state == 17) {
            this.applyTerrainDamage();
            return true;
        }
        this.checkTileAhead();
        grounded = this.snapToGround();
        // During the turn animation 5 only vertical climbing ends the leap. Facing is flipped to
        // test the tile behind, which turns the leap into a wall cling, and then restored.
        if (this.leaping) {
            if (this.currentAnim == 5) {
                if (this.tryClimb(true)) {
                    this.setState(16);
                    return false;
                }
                this.facingRight = !this.facingRight;
                if (this.checkTileAhead()) {
                    this.setState(17);
                    return false;
                }
                this.facingRight = !this.facingRight;
            }
            else {
                if (this.tryClimb(false)) {
                    this.setState(16);
                    return false;
                }
            }
        }
        // On a slope, reaching a climbable tile ends the ride with state 6.
        if (this.airborne) {
            if (this.tryClimb(false)) {
                this.setState(6);
            }
        }
        if (this.state != 28 && this.state != 27) {
            boolean slopeHit = false;
            // -1 and 15 mean nothing. Codes with no case of their own are surfaces: they are
            // capped at 2, stored globally for the dust effect, and also count as a head bump.
            final int objectType = GameUtil.mapLevel.collideObjects(this.posX, super.posY, super.anchorY);
            switch (objectType) {
                case -1:
                case 15: {
                    break;
                }
                // Updates startX and startY from the level trigger, so a later restart returns
                // there, and shows the message.
                case 11: {
                    this.flashing = true;
                    this.startX = GameUtil.fixedDivide(GameUtil.mapLevel.getTriggerX() << 10, 32768);
                    this.startY = GameUtil.fixedDivide(GameUtil.mapLevel.getTriggerY() << 10, 32768);
                    break;
                }
                case 10: {
                    this.bumpedHead = true;
                    break;
                }
                // 12 starts a downward slope ride bounded by the level's maximum camera Y; 13
                // starts an upward ride bounded by 0.
                case 12: {
                    this.onSlope = true;
                    if (this.state != 5 && this.state != 6) {
                        this.setState(5);
                    }
                    slopeHit = true;
                    this.slopeDrift = (GameUtil.mapLevel.getMaxCameraY() << 10) / 32 << 10;
                    break;
                }
                case 13: {
                    this.onSlope = false;
                    if (this.state != 5 && this.state != 6) {
                        this.setState(5);
                    }
                    slopeHit = true;
                    this.slopeDrift = 0;
                    break;
                }
                case 14: {
                    ++ this.lives;
                    break;
                }
                default: {
                    this.surfaceType = objectType;
                    if (this.surfaceType > 2) {
                        this.surfaceType = 2;
                    }
                    GameUtil.currentSurface = this.surfaceType;
                    this.bumpedHead = true;
                    break;
                }
            }
            // A slope contact counts as ground unless the slope state has just set airborne.
            if (slopeHit) {
                if (this.airborne) {
                    grounded = false;
                }
                else {
                    grounded = true;
                }
            }
        }
        // Falls try climbing first. Terrain damage is checked only if no climb took place, because
        // tryClimb may already have applied it.
        boolean climbed = false;
        if (this.state == 16) {
            climbed = this.tryClimb(false);
        }
        // Damaging terrain under a slope ride moves the body 256 units down and ends the ride.
        // Otherwise it counts as ground.
        if (!climbed && this.applyTerrainDamage()) {
            if (this.airborne) {
                super.posY += 256;
                this.setState(6);
                super.velocityY = (super.velocityX = 0);
            }
            else {
                grounded = true;
            }
        }
        // A crouch queued in updateState becomes state 18 here, after footing is known, unless the
        // entity is in the air.
        if (this.attackQueued) {
            if (this.crouchPressed && this.state != 15 && this.state != 16 && this.state != 14) {
                this.setState(18);
            }
            this.attackQueued = false;
        }
        return grounded;
    }

    /**
     * Damage is ignored while submerged. Health may drop below zero; updateState catches that on
     * the death check.
     */
    protected final void reduceHealth(final int amount) {
        if (!this.submerged) {
            super.health -= amount;
        }
    }

    public final int getHealth() {
        return super.health;
    }

    /**
     * energy is the maximum set to 20 in init, and the heal cap matches it.
     */
    public final int getMaxHealth() {
        return super.energy;
    }

    /**
     * Probes the tile half the sprite height above posY. With anchorY 40 that is (40 << 9) / 32 =
     * 640 units up. Types 5 and 6 nudge the body down, and 1 and 2 also shift it 512 units
     * sideways. verticalOnly skips the sideways types.
     */
    private boolean tryClimb(final boolean verticalOnly) {
        boolean climbed = false;
        switch (GameUtil.mapLevel.getTileType(this.posX, super.posY - (super.anchorY << 9) / 32)) {
            case 5:
            case 6: {
                super.posY += 256;
                climbed = true;
                break;
            }
            case 1: {
                if (verticalOnly) {
                    break;
                }
                this.posX -= 512;
                super.posY += 256;
                climbed = true;
                break;
            }
            case 2: {
                if (verticalOnly) {
                    break;
                }
                this.posX += 512;
                super.posY += 256;
                climbed = true;
                break;
            }
        }
        // If no tile matched, damaging terrain also counts as a climb, except while rising in 15.
        if (!climbed && this.state != 15 && this.applyTerrainDamage()) {
            climbed = true;
        }
        return climbed;
    }

    /**
     * Reads the cell under the body, or half a cell ahead of it on slopes and walls. Damages by a
     * percentage of max health, and returns true for damaging cell types even when no damage is
     * applied.
     */
    private boolean applyTerrainDamage() {
        boolean damaging = false;
        int cellX = this.posX >> 10;
        final int cellY = super.posY >> 10;
        if (this.state == 5 || this.state == 17) {
            if (!this.facingRight) {
                cellX = this.posX - 512 >> 10;
            }
            else {
                cellX = this.posX + 512 >> 10;
            }
        }
        // The low byte is the cell type and the bits above it are the damage percent.
        final int cellData = GameUtil.mapLevel.getCellData(cellX, cellY);
        final int cellType = cellData & 0xFF;
        final int damagePercent = cellData >> 8;
        switch (cellType) {
            case 3:
            case 4: {
                // The damage is a percentage of energy: energy 20 with percent 25 gives 5, and
                // percent 3 gives 0 after integer division.
                final int damage = super.energy * damagePercent / 100;
                if (!this.submerged && this.state != 27 && this.state != 22) {
                    this.reduceHealth(damage);
                    // A lethal hit nudges the body 512 units right and 256 units down.
                    if (super.health <= 0) {
                        this.posX += 512;
                        super.posY += 256;
                    }
                }
                damaging = true;
                break;
            }
        }
        return damaging;
    }

    /**
     * Places the body one cell (1024 units) to the left of the enemy, at the same height.
     */
    public final void setPositionFrom(final Enemy enemy) {
        this.posX = enemy.getPosX() - 1024;
        super.posY = enemy.getPosY();
    }

    /**
     * Undoes loadStep and createSubActors. The tables repeat image sets, so some groups are
     * deactivated more than once. After this, updateState and paint must not run, because
     * dustEffect is null.
     */
    protected final void release() {
        for (int i = this.animImageSets.length - 1; i >= 0; --i) {
            GameUtil.releaseAnimation(this.animImageSets[i], this.animImageVariants[i]);
        }
        super.bodySprite = null;
        GameUtil.releaseAnimation(18, 0);
        this.dustEffect = null;
        GameUtil.releaseAnimation(36, 0);
        super.shadowSprite = null;
        super.effect = null;
        this.idleState.release();
        this.idleState = null;
        this.swimState.release();
        this.swimState = null;
        for (int j = this.subActors.length - 1; j >= 0; --j) {
            this.subActors[j].release();
            this.subActors[j] = null;
        }
        this.subActors = null;
        this.message = null;
    }

    public final int getPosX() {
        return this.posX;
    }

    public final int getPosY() {
        return super.posY;
    }

    final void setDebug(final boolean debug) {
        this.debug = debug;
    }

    /**
     * Entering submersion loops shadow animation 11. Leaving stops the shadow only if it is still
     * showing 11. The timer restarts either way.
     */
    protected final void setSubmerged(final boolean submerged) {
        this.submerged = submerged;
        this.submergeTicks = 0;
        if (this.submerged) {
            super.shadowSprite.play(11, true, 0);
        }
        else if (super.shadowSprite.isActive() && super.shadowSprite.animation == 11) {
            super.shadowSprite.stop();
            super.shadowSprite.clear();
        }
    }

    /**
     * Maps an animation id (0 to 24) to an image set, a variant and a frame sequence. currentAnim
     * is the value the state code tests.
     */
    private void playAnimation(final int anim, final boolean loop, final int transform) {
        super.bodySprite.setImage(this.animImageSets[anim], this.animImageVariants[anim]);
        super.bodySprite.play(this.animSequences[anim], loop, transform);
        this.currentAnim = anim;
    }
}
