/*
 * Moves a slow enemy of type 7, 8 or 9 that paces near its spawn X and stops beside the target.
 * State 9 speeds up along its facing, state 7 waits, and setState() always restarts looping
 * animation 0 with zero velocity. Within 2048 of the target on both axes, with its posY not less
 * than the target's, it waits in state 7 and may show an icon. Away from the target it walks until
 * it is 2048 past startX, waits 26 frames and walks back. A static icon built from a resource
 * serves every instance, and startDialogue() passes textId to GameUtil.
 */
import javax.microedition.lcdui.Graphics;

final class Flyer extends Enemy {
    private int startX;
    private boolean iconShown;
    private int waitTimer;
    private int textId;
    /**
     * Shared by every Flyer; the first init() builds it and any release() sets it to null.
     */
    private static GameUtil sharedIcon;

    /**
     * type is set here, before init() picks the sprite from it.
     */
    public Flyer(int type, int textId) {
        this.type = type;
        this.textId = textId;
    }

    /**
     * Uses a strict 2048 box on both axes, and is true only when posY is at least y.
     */
    public final boolean isNearTarget(int x, int y) {
        return GameUtil.absFixed(this.posX - x) < 2048 && GameUtil.absFixed(this.posY - y) < 2048 && this.posY >= y;
    }

    protected final void init(int x1, int y1) {
        switch (this.type) {
            case 7:
                this.spriteId = 41;
                break;
            case 8:
                this.spriteId = 42;
                break;
            case 9:
                this.spriteId = 43;
                break;
            default:
                // Types other than 7, 8 and 9 keep whatever spriteId already holds.
                break;
        }

        super.load();
        this.baseSpeed = 1024 + GameUtil.absFixed(GameUtil.random.nextInt() % 1024);
        this.targetSpeed = this.baseSpeed;
        this.health = 2;
        // startX stores the spawn X that limits pacing in state 9.
        this.startX = x1;
        this.posX = x1;
        this.posY = y1;
        this.velocityX = 0;
        this.velocityY = 0;
        this.waitTimer = 0;
        if (sharedIcon == null) {
            sharedIcon = new GameUtil(GameUtil.loadRawResourceBytes(33554752));
        }

        this.setState(9);
    }

    public final void startDialogue() {
        GameUtil.startDialogue(this.textId, 0, GameUtil.mapLevel.worldToScreenX(this.posX), GameUtil.mapLevel.worldToScreenY(this.posY));
        this.iconShown = false;
    }

    protected final void update(int dt, int step, int tx, int ty) {
        if (this.isOnScreen()) {
            // State 7 does not advance animations.
            if (this.state != 7) {
                super.animate(80, tx, ty);
            }

            int maxSpeed = GameUtil.fixedMultiply(512, step);
            int minSpeed = -maxSpeed;
            switch (this.state) {
                case 7:
                    // waiting near the player
                    if (this.isNearTarget(tx, ty)) {
                        int dx = this.posX - tx;
                        if (this.facingRight && dx > 0 || !this.facingRight && dx < 0) {
                            this.turnPending = true;
                            // Turns to face the target through setState, which also zeroes
                            // velocity and restarts animation 0.
                            this.setState(this.state);
                        }

                        // iconShown is rolled again every frame while the target is near, so it
                        // can change on each frame.
                        this.iconShown = !GameUtil.randomBoolean();
                    } else {
                        this.iconShown = false;
                        this.waitTimer += 80;
                        // At 80 per frame, waitTimer passes 2000 on the 26th frame (2080); the
                        // flyer then turns and walks again.
                        if (this.waitTimer > 2000) {
                            this.turnPending = true;
                            this.setState(9);
                        }
                    }

                    this.velocityX = 0;
                    this.velocityY = 0;
                    break;
                case 9:
                    if (this.turnPending) {
                        // The flip and clear happen before setState, so setState does not flip a
                        // second time.
                        this.facingRight = !this.facingRight;
                        this.turnPending = false;
                        this.setState(this.state);
                    }

                    // Acceleration uses factor 256 and clamps to plus or minus maxSpeed, which is
                    // derived from 512.
                    this.velocityX += GameUtil.fixedMultiply(GameUtil.fixedMultiply(this.targetSpeed, step), 256);
                    if (this.velocityX > maxSpeed) {
                        this.velocityX = maxSpeed;
                    } else if (this.velocityX < minSpeed) {
                        this.velocityX = minSpeed;
                    }

                    if (this.isNearTarget(tx, ty)) {
                        this.setState(7);
                        this.iconShown = true;
                        this.waitTimer = 0;
                    } else if (GameUtil.absFixed(this.posX - tx) >= 2048 || GameUtil.absFixed(this.posY - ty) >= 2048) {
                        // stop once it has strayed too far from its start
                        if (this.facingRight && this.posX > this.startX + 2048 || !this.facingRight && this.posX < this.startX - 2048) {
                            // waitTimer restarts so that the full 26-frame wait applies.
                            this.waitTimer = 0;
                            this.setState(7);
                        }
                    }
                    break;
                default:
                    break;
            }

            this.hitWall = false;
            this.posX += this.velocityX;
            this.posY += this.velocityY;
            if (this.state != 28) {
                // checkTerrain() may set turnPending at ledges, and state 9 acts on it in the next
                // frame.
                this.grounded = this.checkTerrain();
            }
        }
    }

    /**
     * Every call, whatever the state, uses up a pending turn, restarts looping animation 0 and
     * zeroes velocity.
     */
    protected final void setState(int state) {
        this.prevState = this.state;
        this.state = state;
        if (this.turnPending) {
            this.facingRight = !this.facingRight;
            this.turnPending = false;
        }

        this.targetSpeed = this.facingRight ? this.baseSpeed : -this.baseSpeed;
        super.bodySprite.play(0, true, this.facingRight ? 0 : 2);
        super.bodySprite.updateFrameBounds();
        this.anchorX = Sprite.frameBounds[4];
        this.anchorY = Sprite.frameBounds[5];
        this.velocityX = 0;
        this.velocityY = 0;
    }

    protected final void release() {
        super.release();
        // Clearing the static icon makes the next init() load it again.
        sharedIcon = null;
    }

    protected final void paint(Graphics g) {
        super.paint(g);
        if (this.iconShown) {
            // The icon is drawn 48 pixels above the screen Y of posY, centred horizontally and
            // anchored at its bottom.
            sharedIcon.draw(g, GameUtil.mapLevel.worldToScreenX(this.posX), GameUtil.mapLevel.worldToScreenY(this.posY) - 48, Graphics.BOTTOM | Graphics.HCENTER, 0);
        }

    }
}
