/*
 * Drives an enemy that patrols back and forth, stops now and then to fire type 3 effects toward
 * the position passed to update, and plays death animations once health runs out. start must run
 * first: it loads the sprite, seeds speed and timers and creates the Effect. update runs each
 * frame; it steps the effect, animation and timers by a fixed 80, runs the current state's logic
 * and then moves the unit. setState picks the animation and timers for each state, and state 0 is
 * a play-once transition that hands over to nextState.
 */
import javax.microedition.lcdui.Graphics;

final class PlayerVehicle extends Enemy
{
    private boolean shotPending;
    private int direction;
    private int timer;
    private int phase;
    private int nextState;

    protected final void init( int startX, int startY )
    {
        spriteId = 14;
        type = 3;
        super.load();
        // Each unit gets its own speed: 1024 plus GameUtil.absFixed of a random remainder between
        // -1023 and 1023.
        baseSpeed = 1024 + GameUtil.absFixed( GameUtil.random.nextInt() % 1024 );
        targetSpeed = baseSpeed;
        health = 50;
        energy = 50;
        ammo = 5;
        shotPending = true;
        guarding = true;
        facingRight = false;
        posX = startX;
        posY = startY;
        velocityX = 0;
        velocityY = 0;
        // This timer, separate from super.timer, counts down the patrol before a firing stop; the
        // value 5035 also shows setState(21) that the countdown was just restarted.
        timer = 5035;
        phase = 0;
        // The effect is this unit's shot pool, so it must exist before the first update.
        effect = new Effect( this, 3 );
        effect.init();
        // setState(9) below toggles direction 1 to 0 and flips the facing, so the unit actually
        // starts facing right with a positive target speed.
        direction = 1;
        setState( 9 );
    }
    
    protected final void update( int dt, int step, int tx, int ty )
    {
        // step only scales speed; every update uses 80 ticks for the effect, animation and timers.
        if( effect != null )
        {
            effect.update( 80 );
        }
        super.animate( 80, tx, ty );
        // This frame's speed cap, applied as plus or minus maxSpeed when clamping velocityX while
        // patrolling.
        int maxSpeed = GameUtil.fixedMultiply( 2048, step );
        int minSpeed = -maxSpeed;
        switch( state )
        {
            // The unit stands still until the one-shot animation ends, then enters nextState, or
            // state 27 if health has dropped.
            case 0:
                velocityX = 0;
                velocityY = 0;
                if( bodySprite.isFinished() )
                {
                    checkTurn( tx );
                    if( health <= 0 )
                    {
                        setState( 27 );
                    }
                    else
                    {
                        setState( nextState );
                    }
                }
                break;
            case 4:
                attack( step );
                break;
            case 9:
                super.timer -= 80;
                // At 80 per step the 5035 countdown runs out on the 63rd patrol step (5035 - 63*80
                // = -5) and the unit stops to fire; super.timer, set to 2014 by setState(9),
                // reverses the patrol after 26 steps.
                timer -= 80;
                if( health <= 0 )
                {
                    setState( 27 );
                    break;
                }
                if( timer < 0 )
                {
                    // A turn is requested only when direction is 0, and setState(21) turns the
                    // unit if the flag is still set then.
                    turnPending = direction == 0;
                    timer = 5035;
                    checkTurn( tx );
                    setState( 21 );
                }
                else
                {
                    // The heading is facingRight, inverted when direction is 0; a near target
                    // behind that heading restarts the patrol, which reverses it.
                    if( isNear( tx, ty ) && ( ( direction == 0 ? !facingRight : facingRight ) && posX - tx > 0 || !( direction == 0 ? !facingRight : facingRight ) && posX - tx < 0 ) )
                    {
                        setState( 9 );
                    }
                    if( super.timer < 0 || turnPending )
                    {
                        setState( 9 );
                    }
                }
                // Velocity grows by targetSpeed scaled by step each update and is clamped to plus
                // or minus maxSpeed.
                velocityX += GameUtil.fixedMultiply( GameUtil.fixedMultiply( targetSpeed, step ), 1024 );
                if( velocityX > maxSpeed )
                {
                    velocityX = maxSpeed;
                }
                else if( velocityX < minSpeed )
                {
                    velocityX = minSpeed;
                }
                break;
            case 21:
                if( health <= 0 )
                {
                    setState( 27 );
                }
                else
                {
                    super.timer -= 80;
                    if( hitWall )
                    {
                            facingRight = !facingRight;
                            turnPending = true;
                        }
                    // A target more than 12288 units to the left of the unit ends the firing stop
                    // and patrol resumes.
                    if( posX - tx > 12288 )
                    {
                        setState( 9 );
                    }
                    // Shots go out only in phase 1, once per animation cycle: a shot fires when
                    // the body sprite reaches frame 0 with shotPending set, and any other frame
                    // re-arms shotPending.
                    if( phase == 1 )
                    {
                        if( bodySprite.getFrameIndex() == 0 )
                        {
                            if( shotPending )
                            {
                                effect.spawn( tx, ty );
                            }
                            shotPending = false;
                        }
                        else
                        {
                            shotPending = true;
                        }
                    }
                    // The stop ends when super.timer (3021 from setState, so 38 steps) expires or
                    // a wall is hit; in phase 1 the one-shot animation 7 plays through state 0
                    // before state 25.
                    if( super.timer < 0 || hitWall )
                    {
                        if( phase == 1 )
                        {
                            nextState = 25;
                            state = 0;
                            bodySprite.play( 7, false, facingRight ? 0 : 2 );
                        }
                        else
                        {
                            setState( 25 );
                        }
                    }
                }
                break;
            case 22:
                if( health <= 0 )
                {
                    setState( 27 );
                }
                else if( bodySprite.isFinished() )
                {
                    checkTurn( tx );
                    // super.timer is cleared and state 9 is queued behind the one-shot animation
                    // 3, with any pending turn applied.
                    super.timer = 0;
                    nextState = 9;
                    state = 0;
                    bodySprite.play( 3, false, facingRight ? 0 : 2 );
                    if( turnPending )
                    {
                        facingRight = !facingRight;
                    }
                }
                else
                {
                    super.timer -= 80;
                }
                break;
            case 25:
                // State 25 waits out the 5035 set by setState(25), 63 steps, before patrolling
                // again.
                super.timer -= 80;
                if( super.timer < 0 )
                {
                    setState( 9 );
                }
                break;
            case 26:
                updateDying();
                break;
            case 27:
                if( bodySprite.isFinished() )
                {
                    setState( 28 );
                }
                break;
        }
        // hitWall is cleared here each step, so state 21 only sees a wall flag raised after this
        // point of the previous step.
        hitWall = false;
        posX += velocityX;
        posY += velocityY;
        // Terrain is no longer checked once the unit is in state 28.
        if( state != 28 )
        {
            grounded = checkTerrain();
        }
        // Anchors are refreshed from the current frame after bodySprite.reset; Effect.spawn and
        // probe read them for muzzle offsets and hit boxes, and the health bar sits 10 above the
        // anchor height.
        bodySprite.updateFrameBounds();
        anchorX = Sprite.frameBounds[4];
        anchorY = Sprite.frameBounds[5];
        healthBarY = anchorY + 10;
    }
    
    protected final void setState( int s )
    {
        // prevState always takes the old state, even when the new state is redirected or refused
        // below.
        prevState = state;
        state = s;
        // A bodyAnim or shadowAnim of -1 leaves that sprite's current animation; loop makes the body
        // animation repeat.
        int bodyAnim = -1;
        int shadowAnim = -1;
        boolean loop = false;
        switch( state )
        {
            case 4:
                target = 0;
                break;
            case 9:
                guarding = true;
                velocityX = 0;
                velocityY = 0;
                super.timer = 2014;
                // A pending turn is applied first and targetSpeed follows that facing; then
                // direction toggles, and switching from 1 to 0 also flips the facing and negates
                // the speed, so the unit always moves the way it faces. The animation index equals
                // the new direction.
                if( turnPending )
                {
                    facingRight = !facingRight;
                    turnPending = false;
                }
                targetSpeed = facingRight ? baseSpeed : -baseSpeed;
                if( direction == 1 )
                {
                    direction = 0;
                    bodyAnim = 0;
                    targetSpeed = -targetSpeed;
                    facingRight = !facingRight;
                }
                else
                {
                    direction = 1;
                    bodyAnim = 1;
                }
                loop = true;
                break;
            case 21:
                loop = true;
                nextState = state;
                // Entering 21 from any state but 0 plays a one-shot transition first, as state 0
                // with nextState 21; when it ends, setState(21) runs again from state 0 and starts
                // the looping animation. From phase 0 this plays 6 then 8 and leaves phase 1 for
                // firing; from phase 1 it plays 10 then 9 and returns to phase 0.
                if( prevState != 0 )
                {
                    loop = false;
                    state = 0;
                    // phase is forced to 1 only when the patrol countdown was not just reset to
                    // 5035, that is when 21 is entered other than through the patrol timeout.
                    if( timer != 5035 )
                    {
                        phase = 1;
                    }
                }
                super.timer = 3021;
                if( turnPending )
                {
                    facingRight = !facingRight;
                }
                velocityX = 0;
                velocityY = 0;
                turnPending = false;
                if( phase == 0 )
                {
                    if( state == 0 )
                    {
                        bodyAnim = 6;
                    }
                    else
                    {
                        bodyAnim = 8;
                        phase = 1;
                    }
                }
                else if( state == 0 )
                {
                    bodyAnim = 10;
                }
                else
                {
                    bodyAnim = 9;
                    phase = 0;
                }
                break;
            case 22:
                // State 22 is accepted only after state 25; otherwise the old state is restored
                // and no animation changes.
                if( prevState != 25 )
                {
                    state = prevState;
                    return;
                }
                velocityX = 0;
                velocityY = 0;
                super.timer = 201;
                bodyAnim = 2;
                break;
            case 25:
                bodyAnim = 5;
                loop = true;
                super.timer = 5035;
                guarding = false;
                break;
            case 26:
                super.timer = 5035;
                bodyAnim = 10;
                loop = true;
                break;
            case 27:
                bodyAnim = 2;
                velocityX = 0;
                velocityY = 0;
                break;
            case 28:
                shadowAnim = 10;
                break;
        }
        if( bodyAnim != -1 )
        {
            // The third argument is 0 when facing right and 2 when facing left.
            bodySprite.play( bodyAnim, loop, facingRight ? 0 : 2 );
        }
        if( shadowAnim != -1 )
        {
            shadowSprite.play( shadowAnim, false, facingRight ? 0 : 2 );
        }
    }
    
    protected final void paint( Graphics g )
    {
        super.paint( g );
        drawHealthBar( g );
    }
    
    protected final void release()
    {
        super.release();
    }
}
