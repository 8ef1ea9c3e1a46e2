/**
 * A moving hazard, level object type 4. Its spawn record's target byte names one of the level's
 * paths, which it travels back and forth point by point; its param byte sets the speed. With no
 * path (target -1) it stays where it was placed. It hurts on contact and can be beaten.
 */
final class Platform extends Enemy {
    private int path;
    private int point;
    private int pointStep = 1;

    Platform(int target, int param) {
        this.path = target;
        this.baseSpeed = (param + 1) << 6;
    }

    protected final void init(int x1, int y1) {
        this.spriteId = 17;
        this.type = 4;
        super.load();
        this.posX = x1;
        this.posY = y1;
        this.velocityX = 0;
        this.velocityY = 0;
        this.setState(9);
    }

    protected final void update(int dt, int step, int tx, int ty) {
        if (this.isOnScreen()) {
            super.animate(80, tx, ty);
            switch (this.state) {
                case 9:
                    if (this.path >= 0) {
                        this.moveAlongPath();
                    }
                    break;
                case 21:
                    if (super.bodySprite.isFinished()) {
                        this.setState(9);
                    }
                    break;
                case 22:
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
        }
    }

    // Steps toward the current path point and turns at either end of the path.
    private void moveAlongPath() {
        int dx = GameUtil.mapLevel.getPathX(this.path, this.point) - this.posX;
        int dy = GameUtil.mapLevel.getPathY(this.path, this.point) - this.posY;
        if (GameUtil.absFixed(dx) <= this.baseSpeed && GameUtil.absFixed(dy) <= this.baseSpeed) {
            this.posX += dx;
            this.posY += dy;
            int size = GameUtil.mapLevel.getPathSize(this.path);
            if (this.point + this.pointStep < 0 || this.point + this.pointStep >= size) {
                this.pointStep = -this.pointStep;
            }
            if (size > 1) {
                this.point += this.pointStep;
            }
            return;
        }
        this.posX += dx > this.baseSpeed ? this.baseSpeed : dx < -this.baseSpeed ? -this.baseSpeed : dx;
        this.posY += dy > this.baseSpeed ? this.baseSpeed : dy < -this.baseSpeed ? -this.baseSpeed : dy;
    }

    protected final void setState(int state) {
        this.prevState = this.state;
        this.state = state;
        int animID = -1;
        switch (this.state) {
            case 9:
                animID = this.path >= 0 ? 1 : 0;
                break;
            case 21:
                animID = 0;
                break;
            case 22:
                animID = 2;
                break;
            case 27:
                animID = 3;
                break;
            default:
                break;
        }
        if (animID != -1) {
            super.bodySprite.play(animID, this.state == 9, 0);
            super.bodySprite.updateFrameBounds();
            this.anchorX = Sprite.frameBounds[4];
            this.anchorY = Sprite.frameBounds[5];
        }
    }
}
