/*
 * Abstract base for map actors that move in world units, where one tile spans 1024 units
 * (positions are rounded with >> 10 << 10). Subclasses set spriteId, then call load, which resets
 * the per-life flags and creates the body sprite and a second sprite built from animation 36. Each
 * frame a subclass calls animate and paint, and uses snapToGround and checkTileAhead to fit its
 * position to the tile grid of GameUtil.mapLevel. release frees both animations and clears the
 * sprites, so load must run again before the next animate or paint.
 */
import javax.microedition.lcdui.Graphics;

abstract class Entity
{
    protected int type;
    /**
     * Set to 0 by every checkTileAhead call, then to 1 for a type-2 tile ahead or to 2 for a
     * type-1 tile ahead.
     */
    protected int turnState;
    protected int prevState;
    protected int state;
    protected int posX;
    protected int posY;
    protected int velocityX;
    protected int velocityY;
    protected int targetSpeed;
    protected int baseSpeed;
    protected int health;
    protected int energy;
    protected int ammo;
    protected int counter;
    protected int target;
    protected int timer;
    protected int limit;
    protected int anchorX;
    protected int anchorY;
    protected int tag;
    protected boolean turnPending;
    protected boolean facingRight;
    protected boolean grounded;
    /**
     * Cleared and set by checkTileAhead; while it is true, setVelocity forces both velocity
     * components to zero.
     */
    protected boolean hitWall;
    /**
     * Set only when snapToGround lands on a type-4 tile; load clears it.
     */
    protected boolean reachedGoal;
    protected Sprite bodySprite;
    protected int spriteId;
    protected Sprite shadowSprite;
    protected Effect effect;
    
    void init(final int x, final int y) {
    }
    
    /**
     * The timer and limit values set here are defaults that a subclass's setState may overwrite.
     * Existing sprites are kept, so calling load again only reloads the animations.
     */
    void load() {
        this.timer = 320;
        this.limit = 120;
        this.grounded = false;
        this.turnPending = false;
        this.reachedGoal = false;
        this.hitWall = false;
        GameUtil.loadAnimation(this.spriteId, 0);
        if (this.bodySprite == null) {
            this.bodySprite = new Sprite(this.spriteId, 0);
        }
        GameUtil.loadAnimation(36, 0);
        if (this.shadowSprite == null) {
            this.shadowSprite = new Sprite(36, 0);
        }
    }
    
    /**
     * The second sprite is advanced only while it is active and not yet finished, so a finished
     * one-shot animation stays frozen.
     */
    void animate(final int delta, final int playerX, final int playerY) {
        this.bodySprite.update(delta);
        if (this.shadowSprite.isActive() && !this.shadowSprite.isFinished()) {
            this.shadowSprite.update(delta);
        }
    }
    
    void paint(final Graphics g) {
        final int screenX = GameUtil.mapLevel.worldToScreenX(this.posX);
        final int screenY = GameUtil.mapLevel.worldToScreenY(this.posY);
        // State 28 hides the body sprite, except for types 18, 5 and 3.
        if (this.state != 28 || this.type == 18 || this.type == 5 || this.type == 3) {
            this.bodySprite.draw(g, screenX, screenY);
        }
        if (this.shadowSprite.isActive() && !this.shadowSprite.isFinished()) {
            this.shadowSprite.draw(g, screenX, screenY);
        }
        if (this.effect != null) {
            this.effect.paint(g);
        }
    }
    
    abstract void setState(final int state);
    
    protected final int getState() {
        return this.state;
    }
    
    // Looks for floor tiles just below the entity and snaps onto the first one found
    protected final boolean snapToGround() {
        boolean snapped = false;
        for (int y = this.posY + 512; y >= this.posY && !snapped; y -= 512) {
            switch (GameUtil.mapLevel.getTileType(this.posX, y)) {
                case 3: {
                    this.posY = (y >> 10 << 10) + 256;
                    snapped = true;
                    continue;
                }
                case 4: {
                    this.reachedGoal = true;
                    this.posY = (y >> 10 << 10) + 256;
                    snapped = true;
                    continue;
                }
            }
        }
        return snapped;
    }
    
    // Stops the entity against a wall tile in its moving direction
    protected final boolean checkTileAhead() {
        boolean hitWall = false;
        int probeOffset = 341;
        int snapOffset = 1280;
        this.hitWall = false;
        if (this.velocityX < 0 || (this.velocityX == 0 && !this.facingRight)) {
            probeOffset = -341;
        }
        this.turnState = 0;
        int tile;
        if ((tile = GameUtil.mapLevel.getTileType(this.posX + probeOffset, this.posY)) == 1) {
            snapOffset = -256;
        }
        switch (tile) {
            case 1:
            case 2: {
                if (tile == 2) {
                    this.turnState = 1;
                }
                else {
                    this.turnState = 2;
                }
                this.velocityX = 0;
                this.velocityY = 0;
                this.targetSpeed = 0;
                this.hitWall = true;
                this.posX = (this.posX + probeOffset >> 10 << 10) + snapOffset;
                hitWall = true;
                break;
            }
        }
        return hitWall;
    }
    
    /**
     * The sign of velocityX follows targetSpeed and not the sign of speedX.
     */
    protected final void setVelocity(final int speedX, final int velocityY) {
        if (this.hitWall) {
            this.velocityX = 0;
            this.velocityY = 0;
            return;
        }
        if (this.targetSpeed < 0) {
            this.velocityX = -speedX;
        }
        else {
            this.velocityX = speedX;
        }
        this.velocityY = velocityY;
    }
    
    public final int getScreenX() {
        return GameUtil.mapLevel.worldToScreenX(this.posX);
    }
    
    public final int getScreenY() {
        return GameUtil.mapLevel.worldToScreenY(this.posY);
    }
    
    public int getPosX() {
        return this.posX;
    }
    
    public int getPosY() {
        return this.posY;
    }
    
    protected final int getAmmo() {
        return this.ammo;
    }
    
    protected final int getType() {
        return this.type;
    }
    
    /**
     * Nulling both sprites makes the next load create them again.
     */
    protected void release() {
        GameUtil.releaseAnimation(36, 0);
        this.shadowSprite = null;
        GameUtil.releaseAnimation(this.spriteId, 0);
        this.bodySprite = null;
        if (this.effect != null) {
            this.effect.release();
            this.effect = null;
        }
        System.gc();
    }
}
