/*
 * Runs a boss through a state machine. init sets its stats and builds a type 5 Effect for its
 * shots. update ticks that effect and the animation on or off screen with a fixed 80 ms tick, then
 * walks (9), fires a volley (21), staggers (22) or dies (27, 28). setState zeroes motion and
 * starts each state's animation, and for a hit it also plays the shadow sprite.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A boss, level object type 5. It paces its floor, turning at walls, and stops at intervals to fire
 * a volley of aimed shots (Effect type 5) at the player. Its guard is up while it fires. It shows a
 * health bar and, once beaten, stays drawn as a wreck in state 28.
 */
final class Trap extends Enemy {
    private int attackTimer;
    private int attackCount;

    protected final void init(int x1, int y1) {
        this.spriteId = 47;
        this.type = 5;
        super.load();
        this.baseSpeed = 1024 + GameUtil.absFixed(GameUtil.random.nextInt() % 1024);
        this.targetSpeed = -this.baseSpeed;
        this.health = 45;
        this.energy = 45;
        this.ammo = 5;
        super.guarding = true;
        this.facingRight = false;
        this.posX = x1;
        this.posY = y1;
        this.velocityX = 0;
        this.velocityY = 0;
        this.effect = new Effect(this, 5);
        this.effect.init();
        this.attackTimer = 5035;
        this.setState(9);
    }

    protected final void update(int dt, int step, int tx, int ty) {
        this.effect.update(80);
        super.animate(80, tx, ty);
        int maxSpeed = GameUtil.fixedMultiply(2048, step);
        // The guard is up by default; only walking (9) and staggering (22) lower it, so it stays
        // up while the boss fires and while it dies.
        super.guarding = true;
        switch (this.state) {
            case 9:
                super.guarding = false;
                // At 80 per update, the countdown from 5035 drops below zero on the 63rd update
                // (5035 - 63*80 = -5).
                this.attackTimer -= 80;
                if (this.attackTimer < 0) {
                    // It turns to face the player before the volley.
                    this.facingRight = tx > this.posX;
                    this.attackTimer = 5035;
                    this.setState(21);
                    break;
                }
                if (this.checkTileAhead()) {
                    // When there is a tile ahead, the boss faces right only if turnState is 1;
                    // setTransform mirrors it without restarting the walk animation.
                    this.facingRight = this.turnState == 1;
                    this.targetSpeed = this.facingRight ? this.baseSpeed : -this.baseSpeed;
                    super.bodySprite.setTransform(this.facingRight ? 0 : 2);
                }
                this.velocityX += GameUtil.fixedMultiply(GameUtil.fixedMultiply(this.targetSpeed, step), 1024);
                if (this.velocityX > maxSpeed) {
                    this.velocityX = maxSpeed;
                } else if (this.velocityX < -maxSpeed) {
                    this.velocityX = -maxSpeed;
                }
                break;
            case 21:
                // A shot every 503 until the volley is spent.
                this.timer -= 80;
                if (this.timer < 0) {
                    // Post-decrement from 3 fires three shots, each after seven 80 ms updates (503
                    // - 7*80 < 0); the fourth expiry sees 0 and returns to walking.
                    if (this.attackCount-- <= 0) {
                        this.setState(9);
                    } else {
                        // Each shot is aimed at the player's current position.
                        this.effect.spawn(tx, ty);
                        this.timer = 503;
                    }
                }
                break;
            case 22:
                super.guarding = false;
                if (super.bodySprite.isFinished()) {
                    this.setState(this.health <= 0 ? 27 : 9);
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
        // Only x moves and no terrain check is made, so the vertical position stays where the boss
        // was placed.
        this.posX += this.velocityX;
        // The bounds are measured again every frame because setState plays animations without
        // measuring them; the health bar sits at the frame's height plus 10.
        super.bodySprite.updateFrameBounds();
        this.anchorX = Sprite.frameBounds[4];
        this.anchorY = Sprite.frameBounds[5];
        this.healthBarY = this.anchorY + 10;
    }

    protected final void setState(int state) {
        this.prevState = this.state;
        this.state = state;
        int animID = -1;
        int shadowAnim = -1;
        boolean loop = false;
        switch (this.state) {
            case 9:
                // The sign of targetSpeed follows facingRight, and zero velocity restarts the walk
                // from rest.
                this.targetSpeed = this.facingRight ? this.baseSpeed : -this.baseSpeed;
                this.velocityX = 0;
                animID = 0;
                loop = true;
                break;
            case 21:
                this.velocityX = 0;
                this.attackCount = 3;
                this.timer = 503;
                animID = 4;
                break;
            case 22:
                // A hit counts once until the stagger is over, and not while dying.
                if (this.prevState == 22 || this.prevState == 27 || this.prevState == 28) {
                    this.state = this.prevState;
                    return;
                }
                this.velocityX = 0;
                animID = 6;
                shadowAnim = 5;
                break;
            case 27:
                this.velocityX = 0;
                animID = 7;
                break;
            case 28:
                // Animation 8 plays once, and velocity is left as it is.
                animID = 8;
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
        super.paint(g);
        // The bar is drawn after the body so that it sits on top.
        this.drawHealthBar(g);
    }
}
